package app.barcode;

/** An unsigned integer of BIT_COUNT bits, stored as an array of bits
 * with the least significant bit first. */
class BigNumber {
  /**
   * 104 bits is the 13 bytes read by checkCrc.
   */
  private static final int BIT_COUNT = 104;
  private int[] bits = new int[BIT_COUNT];

  BigNumber() { }

  BigNumber(int initialValue) {
    this();
    int runningResidual = initialValue;
    for(int i = 0; i < BIT_COUNT; ++i) {
      bits[i] = runningResidual & 1;
      // The arithmetic shift copies the sign bit, so a negative value sets every bit above 31.
      runningResidual >>= 1;
    }
  }

  BigNumber(BigNumber initialNumber) {
    this();
    for(int i = 0; i < BIT_COUNT; ++i)
      bits[i] = initialNumber.bits[i];
  }

  /** Returns the sum of this number and the supplied
   * <code>number</code> shifted left by <code>shift</code> bits; a
   * carry out of the top bit is dropped.  Does not modify this
   * number. */
  BigNumber addShifted(BigNumber number, int shift)
  {
    BigNumber result = new BigNumber();
    int carry = 0;
    for(int i = 0; i < BIT_COUNT; ++i) {
      int shiftedIndex = i - shift;
      int sum = bits[i] + carry;
      if(shiftedIndex >= 0) sum += number.bits[shiftedIndex];
      // The sum can reach 3 (two bits plus a carry).
      if(sum == 2 || sum == 3) { sum -= 2; carry = 1; }
      else carry = 0;
      result.bits[i] = sum;
    }
    return result;
  }

  /** Returns the quotient and the remainder of this number divided by
   * <code>divisor</code>. */
  BigNumber[] divideRemainder(int divisor) {
    // Counts the divisor's bit length, so divisor 5 gives 3 and a window of 4. The divisor must be
    // positive.
    int residual = divisor;
    int divisorLength = 0;
    while(residual != 0) {
      residual >>= 1;
      ++divisorLength;
    }
    
    // The window is one bit wider than the divisor.
    ++divisorLength;
    BigNumber quotient = new BigNumber();
    BigNumber base2 = new BigNumber(2);
    // Work on a copy of the dividend.
    BigNumber dividend = new BigNumber(this);

    // Long division, one quotient bit per step.
    for(int i = BIT_COUNT; i >= divisorLength; --i)
    {
      int windowValue = 0, currentPlace = 1;
      for(int j = 0; j < divisorLength; ++j) {
        // Construct window of dividend that matches divisor's width.
        if(dividend.bits[i - divisorLength + j] != 0) windowValue += currentPlace;
        currentPlace <<= 1;
      }
      
      // Shifts the quotient left one bit before its next bit is set.
      quotient = quotient.multiply(base2);
      if(windowValue >= divisor) {
        // The residual left after the last step, where i equals divisorLength, is the remainder.
        residual = windowValue - divisor;
        quotient.bits[0] = 1;
        // Write the difference back into the window.
        int subtractionResult = windowValue - divisor;
        currentPlace = 1;
        for(int j = 0; j < divisorLength; ++j)
        {
          if((subtractionResult & 1) != 0)
            dividend.bits[i - divisorLength + j] = 1;
          else
            dividend.bits[i - divisorLength + j] = 0;
          subtractionResult >>= 1;
          currentPlace <<= 1;
        }
      } else {
        residual = windowValue;
      }
    }

    // Quotient and remainder.
    BigNumber[] result = new BigNumber[2];
    result[0] = quotient; result[1] = new BigNumber(residual);
    return result;
  }

  /** Returns the value of the least significant 4 bits of this
   * number. */
  int getLow4Bits()
  {
    int result = 0;
    int placeValue = 1;
    for(int i = 0; i < 4; ++i) {
      if(this.bits[i] != 0) result += placeValue;
      placeValue <<= 1;
    }
    return result;
  }

  /** Returns the value of the least significant 40 bits of this
   * number. */
  long getLongValue() {
    long result = 0, placeValue = 1;
    // Bits 40 and above are ignored.
    for(int i = 0; i < 40; ++i) {
      if(this.bits[i] != 0) result += placeValue;
      placeValue <<= 1;
    }
    return result;
  }

  /** Returns the product of the receiver and the supplied parameter,
   * and does not attempt to store the value to the object's state. */
  BigNumber multiply(BigNumber factor) {
    BigNumber product = new BigNumber();
    for(int j = 0; j < BIT_COUNT; ++j)
      if(this.bits[j] != 0) product = product.addShifted(factor, j);
    return product;
  }

  /** Returns true if the 11-bit CRC computed over this number's 13
   * bytes equals <code>expectedCrc</code>. */
  boolean checkCrc(int expectedCrc) {
    int[] candidateByteArray = new int[13];
    int candidateByteArrayIndex = 0;
    // Byte 0 takes bits 96..103, so bytes run from most significant.
    for(int i = BIT_COUNT; i > 0; i -= 8)
    {
      int currentByte = 0, currentPlace = 1;
      // Unpack the bits into bytes, most significant byte first.
      for(int j = 0; j < 8; ++j)
      {
        if(this.bits[i - 8 + j] != 0) currentByte += currentPlace;
        currentPlace <<= 1;
      }
      
      candidateByteArray[candidateByteArrayIndex++] = currentByte;
    }
    
    int crc = 0x7ff, firstByteIndex = 0, byteCount = 13;
    // The shift by 5 aligns bit 5 of the first byte with the register's top bit 0x400. Bits 6 and
    // 7 never enter.
    int shiftedByte = candidateByteArray[firstByteIndex] << 5;
    int usCRCPolynomial = 3893;
    // Only the low 6 bits of the first byte enter the CRC.
    for(int bit = 2; bit < 8; bit += 1) {
      crc = ((crc ^ shiftedByte) & 0x400) != 0 ? (crc << 1) ^ usCRCPolynomial : crc << 1;
      // Keep 11 bits.
      crc &= 0x7ff;
      shiftedByte <<= 1;
    }

    for(int i = 1; i < byteCount; i += 1) {
      // The shift by 3 aligns bit 7 with 0x400. Together with the first byte, 102 bits enter the
      // CRC.
      shiftedByte = candidateByteArray[i] << 3;
      for(int bit = 0; bit < 8; bit += 1) {
        crc = ((crc ^ shiftedByte) & 0x400) != 0 ? (crc << 1) ^ usCRCPolynomial : crc << 1;
        crc &= 0x7ff;
        shiftedByte <<= 1;
      }
    }
    
    return crc == expectedCrc;
  }

  // Returns this number as hexadecimal digits, most significant
  // first.
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // Gives 26 hex digits, the last from bits 0..3.
    for(int i = BIT_COUNT - 1; i > 0; i -= 4)
    {
      int digit = this.bits[i - 3] != 0 ? 1 : 0;
      if(this.bits[i - 2] != 0) digit += 2;
      if(this.bits[i - 1] != 0) digit += 4;
      if(this.bits[i] != 0) digit += 8;
      buffer.append(digit > 9 ? (char) ('A' + digit - 10) : (char) ('0' + digit));
    }
    
    return new String(buffer);
  }

}

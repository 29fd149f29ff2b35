/*
 * Decodes one symbol from a run of bar and space widths by rounding each width to a whole number
 * of modules and looking up the resulting digit pattern in a map supplied by the subclass. Up to
 * four rounding attempts are made, and the first whose mapped index falls inside the caller's
 * range is returned. The scratch arrays are fields, so length may not exceed 10 and calls on one
 * instance must not overlap.
 */
package app.barcode;

import java.util.HashMap;

abstract class ValueMapDecoder extends LineTracker {
   private static final boolean verbose = false;

   /**
    * Maps a pattern of module counts to a symbol index; the pattern is written as a decimal number
    * with the first run as the leading digit.
    */
   private HashMap valueMap;

   private int[] scaledCounts = new int[10];
   private int[] workBuffer = new int[10];
   private int[] remainders = new int[10];

   ValueMapDecoder(HashMap valueMap, DebugOverlay overlay) {
      super(overlay);
      this.valueMap = valueMap;
   }
 
   // Rounds the scaled run widths to module counts and looks the resulting pattern up,
   // trying left-to-right and right-to-left rounding with and without re-rounding the
   // element that had the largest remainder.
   protected final int decodeSymbol(int[] row, int offset, int length, int moduleCount, int rangeFirst, int rangeLast) {
      // base is the symbol's total width, so each scaled count divided by base is that run's width
      // in modules; base must be positive, or the division throws.
      int base = 0;
      for (int c = 0; c < length; c++) {
          scaledCounts[c] = row[offset + c] * moduleCount;
          base += row[offset + c];
      }

      for (int c = 0; c < length; c++)
          workBuffer[c] = scaledCounts[c];

      // Runs of 5, 2, 2, 5 with moduleCount 7 give base 14: 35/14 is 2 with 7 left over, which
      // stays down and is carried, so the middle runs read 21/14 = 1 and the last reads 42/14 = 3,
      // giving 2113.
      for (int c = 0; c < length; c++) {
          int digit = workBuffer[c] / base;
          int rem = workBuffer[c] % base;
          if (digit == 0 || rem > base / 2) {
              digit++;
              rem -= base;
          }

          remainders[c] = rem;
          // The signed remainder, which is negative after rounding up, is added to the next run so
          // that run absorbs this one's rounding error.
          if (c != length - 1)
              workBuffer[c + 1] += rem;

          workBuffer[c] = digit;
      }

      Object found = null;
      int placeValue = 1;
      int result = 0;
      // Digits are packed most significant first, so modules 2, 1, 1, 3 become the key 2113.
      for (int c = 0; c < length; c++) {
          result += workBuffer[length - c - 1] * placeValue;
          placeValue *= 10;
      }

      found = valueMap.get(new Integer(result));
      int index;
      if (found != null)
          index = ((Integer) found).intValue();
      else
          index = -1;
      if (index >= rangeFirst && index <= rangeLast)
          return index;
      // Only indexes 0 to length-2 are compared; the element with the largest absolute remainder
      // is rounded the other way in the retry.
      int maxRemPos = 0;
      int maxRem = Math.abs(remainders[0]);
      for (int i = 1; i < length - 1; i++)
          if (Math.abs(remainders[i]) > maxRem)
          {
              maxRem = Math.abs(remainders[i]);
              maxRemPos = i;
          }

      for (int i = 0; i < length; i++)
          workBuffer[i] = scaledCounts[i];

      for (int i = 0; i < length; i++)
      {
          int digit2 = workBuffer[i] / base;
          int rem = workBuffer[i] % base;
          if (digit2 == 0){
              digit2++;
              rem -= base;
          } else if (i == maxRemPos) {
              // This element rounds up when at most half a module remains and stays down
              // otherwise, the reverse of the rule applied to the others.
              if (rem <= base / 2) {
                 digit2++;
                 rem -= base;
              }
          } else if (rem > base / 2) {
              digit2++;
              rem -= base;
          }
          if (i != length - 1)
              workBuffer[i + 1] += rem;

          workBuffer[i] = digit2;
      }

      int placeValue3 = 1;
      int result3 = 0;
      for (int i = 0; i < length; i++)
      {
          result3 += workBuffer[length - i - 1] * placeValue3;
          placeValue3 *= 10;
      }

      found = valueMap.get(new Integer(result3));
      int index3;
      if (found != null)
          index3 = ((Integer) found).intValue();
      else
          index3 = -1;
      if (index3 >= rangeFirst && index3 <= rangeLast)
          return index3;
      for (int i = 0; i < length; i++)
          workBuffer[i] = scaledCounts[i];

      // Repeats the rounding from the last element back to the first, carrying remainders toward
      // the start so the bias falls the other way.
      for (int i = length - 1; i >= 0; i--)
      {
          int rdigit3 = workBuffer[i] / base;
          int rem3 = workBuffer[i] % base;
          if (rdigit3 == 0 || rem3 > base / 2)
          {
              rdigit3++;
              rem3 -= base;
          }
          remainders[i] = rem3;
          if (i != 0)
              workBuffer[i - 1] += rem3;
          workBuffer[i] = rdigit3;
      }

      int placeValue4 = 1;
      int result4 = 0;
      for (int i = 0; i < length; i++)
      {
          result4 += workBuffer[length - i - 1] * placeValue4;
          placeValue4 *= 10;
      }

      found = valueMap.get(new Integer(result4));
      int index4;
      if (found != null)
          index4 = ((Integer) found).intValue();
      else
          index4 = -1;
      if (index4 >= rangeFirst && index4 <= rangeLast)
          return index4;
      // Here the search covers indexes length-1 down to 1, leaving out the first element.
      int maxRemPos4 = length - 1;
      int maxRem4 = Math.abs(remainders[length - 1]);
      for (int i = length - 1; i > 0; i--)
          if (Math.abs(remainders[i]) > maxRem4)
          {
              maxRem4 = Math.abs(remainders[i]);
              maxRemPos4 = i;
          }

      for (int i = 0; i < length; i++)
          workBuffer[i] = scaledCounts[i];

      for (int i = length - 1; i >= 0; i--)
      {
          int rdigit4 = workBuffer[i] / base;
          int rem4 = workBuffer[i] % base;
          if (rdigit4 == 0){
              rdigit4++;
              rem4 -= base;
          } else if (i == maxRemPos4) {
              if (rem4 <= base / 2) {
                 rdigit4++;
                 rem4 -= base;
              }
          } else if (rem4 > base / 2) {
              rdigit4++;
              rem4 -= base;
          }
          if (i != 0)
              workBuffer[i - 1] += rem4;
          workBuffer[i] = rdigit4;
      }

      int placeValue5 = 1;
      int result5 = 0;
      for (int i = 0; i < length; i++)
      {
          result5 += workBuffer[length - i - 1] * placeValue5;
          placeValue5 *= 10;
      }

      found = valueMap.get(new Integer(result5));
      int index5;
      if (found != null)
          index5 = ((Integer) found).intValue();
      else
          index5 = -1;
      // Every attempt either found no pattern or mapped outside the range.
      if (index5 >= rangeFirst && index5 <= rangeLast)
          return index5;
      else
          return -1;
   }
}

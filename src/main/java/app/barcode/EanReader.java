package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/** Reads Interleaved 2 of 5 two-digit bar groups from a scan line. */
class EanReader extends LineTracker {
  private static final boolean debug = false;

  /**
   * Each code has exactly two '1's, which is why decodeDigitPattern marks exactly two widest runs
   * per parity.
   */
  private static final String[] digitCodes = {
    "00110", "10001", "01001", "11000", "00101",
    "10100", "01100", "00011", "10010", "01010"
  };
  private static HashMap codeLookup = null;
  // Build the pattern-to-digit lookup.
  static {
    codeLookup = new HashMap();
    for(int i = 0; i < digitCodes.length; ++i)
      codeLookup.put(digitCodes[i], new Integer(i));
  }

  private ArrayList decodedDigits;
  private boolean useChecksum;
  private boolean i2of5;
  private boolean itf14;
  /** The mode reported by getMode(): 8, or 23 once a 14-digit key
   * has been accepted. */
  private int mode = BarCode.I2OF5;
  /**
   * Scratch buffers reused and overwritten by every decodeDigitPattern call on this instance.
   */
  private char[] pattern = new char[14];	// full binary representation
  private char[] oddChars = new char[5];
  private char[] evenChars = new char[5];
  private int[] runWidths = new int[14];
  private int scale;

  EanReader(DebugOverlay debugOverlay, boolean useChecksum, boolean i2of5, boolean itf14, int scale) {
    super(debugOverlay);
    decodedDigits = new ArrayList();
    this.useChecksum = useChecksum;
    this.i2of5 = i2of5;
    this.itf14 = itf14;
    this.scale = scale;
  }

  int getMode() { return mode; }
  int symbolLength(int runCount) {
    // Only lengths ending in 7 qualify. For example, 37 gives 2 and 47 gives 4, while 17 gives -2.
    return (((runCount >= 17) && (runCount % 10 == 7))
    ?
    ((runCount - 27) / 5)
    : -1);
  }
  
  boolean isComplete() { return useChecksum; }
  double getThreshold() { return 0; }
  double getRatio() { return 0; }

  final int computeRun(int x, int y, int runCount, int[] runs, int direction, int bwBound) {
    int run;
    if(runs[0] == 0) run = 3;
    else run = 1;
    int patternWidth = 14;
    int windowWidth = runs[run];
    for(int j = 1; j < patternWidth; ++j) windowWidth += runs[run + j];
    int smallestWidth = Integer.MAX_VALUE, key;
    int pixelWidthFilter = 2 * scale;
    while(run + patternWidth - 1 < runCount) {
      // Width of the window's first 13 runs, used for the right-aligned group.
      int windowWidth13 = windowWidth - runs[run + patternWidth - 1];
      // Left-aligned group: start guard and two digits.
      if(run + (patternWidth) < runCount
	&& (run == 1 || runs[run - 1] > (windowWidth / pixelWidthFilter))
	&& runs[run + patternWidth] < (windowWidth / 2)) {
	// A key of 256..511 marks a start-guard group. A first digit of 10 (a tie) is not recorded as
	// a blob.
	if((key = decodeDigitPattern(runs, run, 14, 18, windowWidth, 256, 511))
	   != -1) {
	  if((key - 256) / 16 < 10) {
	    findOrAddBlobPerThread(x, y, runs, run, patternWidth, direction, (key - 256) / 16, true, bwBound);
	    if(windowWidth < smallestWidth) smallestWidth = windowWidth;
	  }
	}
      // Right-aligned group: two digits and end guard.
      } else if(runs[run - 1] < (windowWidth13 / 2)
		&& (run + patternWidth - 1 == runCount - 1
		|| runs[run + patternWidth - 1] > (windowWidth13 / pixelWidthFilter))) {
	// The right-aligned group spans 13 runs and keys 512..767. Only a second digit below 10 is
	// recorded.
	if((key = decodeDigitPattern(runs, run, 13, 18, windowWidth13, 512, 767))
	   != -1) {
	  if((key - 512) % 16 < 10) {
	    findOrAddBlobPerThread(x, y, runs, run, patternWidth - 1, direction, (key - 512) % 16, false, bwBound);
	    if(windowWidth < smallestWidth) smallestWidth = windowWidth;
	  }
	}
      }
      
      // In this increment step, we throw away the left two bins and
      // pick up the right two bins.
      windowWidth -= runs[run] + runs[run + 1];
      run += 2;
      windowWidth += runs[run + patternWidth - 2] + runs[run + patternWidth - 1];
    }
    return smallestWidth;
  }

  boolean decodeLine(int runCount, int[] runs, ScanEdge startEdge, ScanEdge endEdge) {
    // The order is a 14-run start group, then 10-run middle groups, then a 13-run end group that
    // must finish exactly at run runCount - 1. Any other position or a failed match returns false.
    int runIndex = 0;
    while(true) {
      if(runIndex == 0) {
	// Start guard followed by the first two digits.
	int key = decodeDigitPattern(runs, runIndex, 14, 18, -1, 256, 511);
	runIndex += 14;
	if(key >= 256 && key < 512) {
	  // Digits are cleared only when a start group matches, so earlier digits stay until then.
	  decodedDigits.clear();
	  int codeBits = key - 256;
	  // Packing is first * 16 + second; codeBits 55 gives digits 3 and 7.
	  key = codeBits / 16;
	  int n = codeBits % 16;
	  // Map barcode "P" characters to 0xffff.
	  if(key == 10) key = 0xffff;
	  if(n == 10) n = 0xffff;
	  decodedDigits.add(new Integer(key));
	  decodedDigits.add(new Integer(n));
	  continue;
	}
      } else if(runIndex + 12 == runCount - 1) {
	// Last two digits followed by the end guard.
	int key = decodeDigitPattern(runs, runIndex, 13, 18, -1, 512, 767);
	if(key >= 512 && key < 768) {
	  int codeBits = key - 512;
	  key = codeBits / 16;
	  int n = codeBits % 16;
	  if(key == 10) key = 0xffff;
	  if(n == 10) n = 0xffff;
	  decodedDigits.add(new Integer(key));
	  decodedDigits.add(new Integer(n));
	  // When transformKey verifies the check digit (checksums on, or ITF-14), the index of the last
	  // digit is passed; otherwise -1.
	  int minCheckableDigitIndex = (useChecksum || itf14 ? decodedDigits.size() - 1 : -1);
	  findOrAddLink(decodedDigits, minCheckableDigitIndex, -1, startEdge, endEdge);
	  return true;
	}
      } else if(runIndex + 12 <= runCount - 1) {
	// Two middle digits.
	int key = decodeDigitPattern(runs, runIndex, 10, 14, -1, 0x00, 0xff);
	runIndex += 10;
	if(key >= 0 && key < 256) {
	  // The high nibble is added first, keeping digits in bar order.
	  int n = key / 16;
	  key = key % 16;
	  // Map barcode "P" characters to 0xffff.
	  if(n == 10) n = 0xffff;
	  if(key == 10) key = 0xffff;
	  decodedDigits.add(new Integer(n));
	  decodedDigits.add(new Integer(key));
	  continue;
	}
      }
      return false;
    }
  }

  private boolean checksumValid(String key) {
    // S sums every second value leftward from just before the check digit, and T the values
    // between. The key must be non-empty. Digits 0,3,6,0,0,0,2,9,1,4,5,2 give S=14, T=16, and
    // 14*3+16+2=60, which is valid.
    int S = 0, T = 0;
    char lastChar = key.charAt(key.length() - 1);
    for(int p = key.length() - 2; p >= 0; p -= 2)
      S += key.charAt(p);
    
    for(int p = key.length() - 3; p >= 0; p -= 2)
      T += key.charAt(p);
    
    return (S * 3 + T + lastChar) % 10 == 0;
  }

  // Decodes 14 runs (start guard and two digits), 13 runs (two digits
  // and end guard) or 10 runs (two digits). Returns the digits packed
  // as first * 16 + second, plus 256 for 14 runs or 512 for 13 runs,
  // or -1 if the runs do not match.
  private final int decodeDigitPattern(int[] runs, int index, int runCount, int moduleCount, int runsLength, int minKey, int maxKey) {
    if(runsLength == -1) {
      runsLength = 0;
      for(int k = 0; k < runCount; ++k)
        runsLength += runs[index + k];
    }
    
    // Runs must lie within unit/3 and unit*4. For 14 runs with moduleCount 18 and a runsLength of
    // 180, unit = 15, so each run must be 5..60.
    int unit = ((runsLength) * 3) / (2 * moduleCount);
    // Check we're well within validity
    for(int k = 0; k < runCount; ++k) {
      int run = runs[index + k];
      if(run < (unit / 3))
        return -1;
      else if(run > (unit * 4))
        return -1;
    }

    for(int k = 0; k < runCount; ++k) {
      runWidths[k] = runs[index + k];
      pattern[k] = '0';
    }

    int oddDigit;
    // A 13-run group picks three wide even-index runs: two for the digit and one that must be the
    // end guard's run 10.
    int maxBits = runCount == 13 ? 3 : 2;
    boolean oddTie = false;
    int width = 0;
    int positionIndex = 0;
    // Mark off black bars for the odd fields 0, 2, 4
    for(int k = 0; k < maxBits; ++k) {
      width = 0;
      positionIndex = 0;
      for(int i = 0; i < runCount; i += 2)
        if(runWidths[i] > width) {
          width = runWidths[i];
          positionIndex = i;
        }
      // A picked run is set to -1 so the next pass finds the next widest. Equal widths go to the
      // lowest index.
      runWidths[positionIndex] = -1;
      pattern[positionIndex] = '1';
    }

    // Note if there are any ties
    for(int i = 0; i < runCount; i += 2)
      if(runWidths[i] == width)
        oddTie = true;

    maxBits = 2;
    boolean evenTie = false;
    // Mark off black bars for the even fields 1, 3, 5
    for(int k = 0; k < maxBits; ++k) {
      width = 0;
      positionIndex = 0;
      for(int i = 1; i < runCount; i += 2)
        if(runWidths[i] > width) {
          width = runWidths[i];
          positionIndex = i;
        }
      runWidths[positionIndex] = -1;
      pattern[positionIndex] = '1';
    }

    // Note if there are any ties
    for(int i = 1; i < runCount; i += 2)
      if(runWidths[i] == width)
        evenTie = true;

    // Canonicalize a left-aligned EAN guess as the lowest 10 bits
    // of the 14 bits returned.
    if(runCount == 14) {
      // The four start-guard runs must all be narrow. The digits then move down to positions 0..9.
      for(int k = 0; k < 4; ++k) {
        if(pattern[k] != '0')
          return -1;
      }
      for(int k = 4; k < 14; ++k)
        pattern[k - 4] = pattern[k];
      // Canonicalize a right-aligned UPC sequence as its high-order
      // 10 bits of the 13 bits returned.
    } else if(runCount == 13) {
      if(pattern[10] != '1' || pattern[11] != '0' || pattern[12] != '0')
        return -1;
    }
    
    // Even positions form the first digit, odd positions the second. "1101000010" splits into
    // "10001"=1 and "11000"=3, giving 19, or 275 for 14 runs.
    for(int k = 0; k < 10; k += 10 / 5) {
      oddChars[k / 2] = pattern[k];
      evenChars[k / 2] = pattern[k + 1];
    }
    
    String oddChars5String = new String(oddChars);
    String evenChars5String = new String(evenChars);
    
    // A tie decodes as 10, the "P" character.
    if(oddTie)
      oddDigit = 10;
    else {
      Object value = codeLookup.get(oddChars5String);
      if(value == null) return -1;
      oddDigit = ((Integer) value).intValue();
    }
    int evenDigit;
    if(evenTie)
      evenDigit = 10;
    else {
      Object value = codeLookup.get(evenChars5String);
      if(value == null) return -1;
      evenDigit = ((Integer) value).intValue();
    }
    
    // Pack the decoded scan id into our representation.
    int key = oddDigit * 16 + evenDigit;
    // Digits are at most 10, so the packed value stays below 256 and the offsets cannot collide.
    if(runCount == 14) key += 256;
    else if(runCount == 13) key += 512;
    return key;
  }

  String transformKey(String key) {
    // The checksum runs on raw digit values, before they become characters.
    if((itf14 || useChecksum) && !checksumValid(key))
      return null;
    StringBuffer text = new StringBuffer();
    // The key holds digit values; turn them into digit characters.
    for(int i = 0; i < key.length(); ++i)
      text.append((char) ('0' + key.charAt(i)));
    // Mode 23 is set only for 14-digit keys. An ITF-14-only reader rejects any other length. With
    // neither flag set, mode is left unchanged.
    if(i2of5 && itf14) {
      if(key.length() == 14)
        mode = BarCode.ITF14;
      else
        mode = BarCode.I2OF5;
    } else if(i2of5) {
      mode = BarCode.I2OF5;
    } else if(itf14) {
      if(key.length() != 14)
        return null;
      mode = BarCode.ITF14;
    }
    return new String(text);
  }

}

package app.barcode;

import java.util.ArrayList;

/**
 * Reads Telepen symbols from run-length scans. Each character is 16 modules of narrow (1) and
 * wide (3) bars and spaces carrying eight bits, the ASCII value low bit first and an even parity
 * bit; a mod 127 check character precedes the stop. DLE switches between ASCII and numeric mode,
 * where one character holds two digits.
 */
class MicroQrReader extends LineTracker {
  /** Start '_' as run widths, 16 modules. */
  private static final String START_PATTERN = "111111111133";
  /** Stop 'z' without its last narrow space, which joins the quiet zone: 15 modules. */
  private static final String STOP_PATTERN = "33111111111";
  private static final int DLE = 16;

  private ArrayList decodedChars = new ArrayList();
  /** Scale factor for the quiet-zone width filter. */
  private int scale;

  MicroQrReader(DebugOverlay debugOverlay, int scale) {
    super(debugOverlay);
    this.scale = scale;
  }

  int getMode() { return BarCode.TELEPEN; }
  int symbolLength(int length) {
    // Start and stop take 12 + 11 runs and each character an even count of at least 6, so the
    // count is odd and a data character plus the check give at least 35.
    return (length >= 35 && length % 2 == 1) ? length : -1;
  }

  boolean isComplete() { return true; }
  double getThreshold() { return 0; }
  double getRatio() { return 0; }

  final int computeRun(int x, int y, int runCount, int[] runs, int angle, int threshold) {
    int run = (runs[0] == 0) ? 3 : 1;
    int stopWidth = 0;
    for(int k = 0; k < STOP_PATTERN.length(); ++k) stopWidth += runs[run + k];
    int minWidth = Integer.MAX_VALUE;
    int pixelWidthFilter = 2 * scale;
    while(run + STOP_PATTERN.length() < runCount) {
      int startWidth = stopWidth + runs[run + START_PATTERN.length() - 1];
      // A start has the quiet zone before it, a stop after it.
      if(run + START_PATTERN.length() <= runCount
         && (run == 1 || runs[run - 1] > startWidth / pixelWidthFilter)
         && matchesPattern(runs, run, START_PATTERN, startWidth)) {
        findOrAddBlob(x, y, runs, run, START_PATTERN.length(), angle, '_', true, threshold);
        if(startWidth < minWidth) minWidth = startWidth;
      }
      if((run + STOP_PATTERN.length() == runCount - 1 || runs[run + STOP_PATTERN.length()] > stopWidth / pixelWidthFilter)
         && runs[run - 1] < stopWidth / 2
         && matchesPattern(runs, run, STOP_PATTERN, stopWidth)) {
        findOrAddBlob(x, y, runs, run, STOP_PATTERN.length(), angle, 'z', false, threshold);
        if(stopWidth < minWidth) minWidth = stopWidth;
      }

      // Slides the window two runs right: the two leftmost runs leave and the next two enter.
      stopWidth -= runs[run] + runs[run + 1];
      run += 2;
      stopWidth += runs[run + STOP_PATTERN.length() - 2] + runs[run + STOP_PATTERN.length() - 1];
    }
    return minWidth;
  }

  /**
   * Reads the characters between start and stop pair by pair. A narrow bar and narrow space is
   * bit 1, wide bar and narrow space 00, wide bar and wide space 010; a narrow bar and wide space
   * opens a block 01 and the next one closes it with 10, narrow pairs in between being 1s. Each
   * character's width resets the module size; a bad parity gives 0xFFFF, lost sync fails the read.
   */
  boolean decodeLine(int length, int[] runs, ScanEdge startEdge, ScanEdge stopEdge) {
    int stopAt = length - STOP_PATTERN.length();
    int charWidth = 0;
    int stopWidth = 0;
    for(int k = 0; k < START_PATTERN.length(); ++k) charWidth += runs[k];
    for(int k = stopAt; k < length; ++k) stopWidth += runs[k];
    if(!matchesPattern(runs, 0, START_PATTERN, charWidth) || !matchesPattern(runs, stopAt, STOP_PATTERN, stopWidth))
      return false;

    decodedChars.clear();
    int pos = START_PATTERN.length();
    while(pos < stopAt) {
      int bits = 0, count = 0, width = 0;
      boolean open = false;
      while(count < 8) {
        if(pos + 1 >= stopAt) return false;
        // A run of two modules or more is wide; the module is an eighth of the last character.
        boolean wideBar = runs[pos] * 8 >= charWidth;
        boolean wideSpace = runs[pos + 1] * 8 >= charWidth;
        width += runs[pos] + runs[pos + 1];
        pos += 2;
        if(!wideBar && !wideSpace) {
          bits |= 1 << count;
          count += 1;
        } else if(!wideBar) {
          bits |= 1 << (open ? count : count + 1);
          count += 2;
          open = !open;
        } else if(open) {
          return false;
        } else if(!wideSpace) {
          count += 2;
        } else {
          bits |= 1 << (count + 1);
          count += 3;
        }
      }
      if(count != 8 || open) return false;
      charWidth = width;
      decodedChars.add(new Integer(Integer.bitCount(bits) % 2 == 0 ? bits & 0x7f : BarCode.NO_CHAR));
    }
    if(pos != stopAt || decodedChars.size() < 2) return false;
    findOrAddLink(decodedChars, -1, -1, startEdge, stopEdge);
    return true;
  }

  /** True when each run has the pattern's width, narrow under two modules and wide up to five. */
  private final boolean matchesPattern(int[] runs, int offset, String pattern, int total) {
    int modules = 0;
    for(int k = 0; k < pattern.length(); ++k) modules += pattern.charAt(k) - '0';
    for(int k = 0; k < pattern.length(); ++k) {
      int units2 = 2 * runs[offset + k] * modules;
      if(units2 < total || units2 > 10 * total) return false;
      if((units2 >= 4 * total) != (pattern.charAt(k) == '3')) return false;
    }
    return true;
  }

  String transformKey(String key) {
    // The check character makes the sum of all values a multiple of 127; it is not part of the
    // text.
    int sum = 0;
    for(int i = 0; i < key.length(); ++i) sum += key.charAt(i);
    if(sum % 127 != 0) return null;
    StringBuffer text = new StringBuffer();
    boolean numeric = false;
    for(int i = 0; i < key.length() - 1; ++i) {
      int c = key.charAt(i);
      if(c == DLE) {
        numeric = !numeric;
      } else if(!numeric) {
        text.append((char) c);
      } else if(c >= 27) {
        // 27..126 hold the digit pairs 00..99, 17..26 a digit followed by X.
        text.append((char) ('0' + (c - 27) / 10)).append((char) ('0' + (c - 27) % 10));
      } else if(c >= 17) {
        text.append((char) ('0' + c - 17)).append('X');
      } else {
        return null;
      }
    }
    return text.toString();
  }
}

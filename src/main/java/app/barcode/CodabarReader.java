package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/** Reads single-character patch markers of seven runs each from a
 * scan line. */
class CodabarReader extends LineTracker {
  /**
   * Unused: both branches it would guard are absent, so setting it changes nothing.
   */
  private static final boolean debug4 = false;
  /** Width of the pattern without separators. */
  private static final int patternLength = 7;
  /**
   * Indexed by patch number 0..5, one character per entry of patterns.
   */
  private static final String alphabet = "12346T";
  /** Run-width signatures (1 = narrow, 2 = wide), indexed by patch
   * number. */
  private static final int[] patterns = { 
    2121111,
    2111112,
    2111211,
    1121211,
    1111212,
    1121112
  };

  private static HashMap patternIndex = null;
  static {
    patternIndex = new HashMap();
    // Keys are the decimal signatures built by decodePattern. A duplicate signature would keep
    // only the later index.
    for(int i = 0; i < patterns.length; ++i)
      patternIndex.put(new Integer(patterns[i]), new Integer(i));
  }
  /** Scale factor for the quiet-zone width filter. */
  private int scale;

  CodabarReader(DebugOverlay debugOverlay, int scale) {
    super(debugOverlay);
    this.scale = scale;
  }

  int getMode() { return BarCode.PATCH; }
  int symbolLength(int length) {
    // Only the seven runs of one patch, traced from its first bar to its last, map to length 1.
    return (length == patternLength) ? 1 : -1;
  }

  boolean isComplete() { return false; }
  double getThreshold() { return 1.0; }
  double getRatio() { return 1.0; }

  final int computeRun(int x, int y, int runCount, int[] runs, int direction, int threshold) {
    int run;
    // Either way the first window starts at an odd index. Stepping by two keeps every window on
    // that same parity.
    if(runs[0] == 0) run = 3;
    else run = 1;
    int windowWidth = runs[run];
    for(int j = 1; j < patternLength; ++j) windowWidth += runs[run + j];
    int smallestWidth = Integer.MAX_VALUE;
    // The preceding run must be wider than the window width divided by this, so scale must be
    // positive.
    int pixelWidthFilter = 2 * scale;
    while(run + patternLength <= runCount) {
      // The first window (run 1) skips the leading quiet-zone test.
      if(run == 1 || runs[run - 1] > (windowWidth / pixelWidthFilter)) {
        // The trailing run must exceed half the window width, unless the window ends at the last
        // logical run.
        if((run + patternLength == runCount - 1) || runs[run + patternLength] > (windowWidth / 2)) {
          int searchKey = decodePattern(runs, run, patternLength, 12);
          if(searchKey != -1) {
            findOrAddBlobPerThread(x, y, runs, run, patternLength, direction, searchKey, true, threshold);
            // smallestWidth keeps the narrowest matched window width. It stays Integer.MAX_VALUE when
            // nothing matched.
            if(windowWidth < smallestWidth) smallestWidth = windowWidth;
            
            findOrAddBlobPerThread(x, y, runs, run, patternLength, direction, searchKey, false, threshold);
            if(windowWidth < smallestWidth) smallestWidth = windowWidth;
          }
        }
      }

      // Slides the window two runs right: the two leftmost runs leave and the next two enter.
      windowWidth -= runs[run] + runs[run + 1];
      run += 2;
      windowWidth += runs[run + patternLength - 2] + runs[run + patternLength - 1];
    }
    return smallestWidth;
  }

  boolean decodeLine(int runCount, int[] runs, ScanEdge startEdge, ScanEdge endEdge) {
    int key = decodePattern(runs, 0, patternLength, 12);
    if(key != -1) {
      ArrayList decodedChars = new ArrayList(1);
      decodedChars.add(new Integer(key));
      findOrAddLink(decodedChars, -1, -1, startEdge, endEdge);
      return true;
    }
    return false;
  }

  // Returns the index 0..5 of the matched pattern, or -1 for invalid
  // patterns.
  private final int decodePattern(int[] runs, int offset, int runCount, int unused) {
    int total = 0;
    for(int k = 0; k < runCount; ++k) total += runs[offset + k];

    // Too narrow.  Must be a lump of noise.
    if(total < 4 * 10) return -1;

    // Individual runs must be at least a quarter of the average
    // width and at most four times it.
    int unitWidth = total / (runCount - 1);

    // Match each run against an integer magnitude.
    int bitPattern = 0;
    // Each run becomes one decimal digit: 1 if at most the unit, 2 if wider. The unit is total /
    // 6. Runs 10,5,10,5,5,5,5 sum to 45 with unit 7, giving 2121111 and index 0.
    for(int k = 0; k < runCount; ++k) {
      bitPattern *= 10;
      if(runs[offset + k] < (unitWidth / 4))
        return -1;
      else if(runs[offset + k] <= unitWidth)
        ++bitPattern;
      else if(runs[offset + k] > (unitWidth * 4))
        return -1;
      else
        bitPattern += 2;
    }

    // Any signature not in patterns yields -1.
    Object matchedPattern = patternIndex.get(new Integer(bitPattern));
    if(matchedPattern == null) return -1;

    return ((Integer) matchedPattern).intValue();
  }

  String transformKey(String key) {
    // The first character's code, not a digit glyph, indexes alphabet, so it must be 0..5.
    return new StringBuffer().append("Patch ").append(alphabet.charAt(key.charAt(0))).toString();
  }

}

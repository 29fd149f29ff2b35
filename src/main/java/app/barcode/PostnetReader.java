package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/** Reads Codabar symbols from a scan line: characters of seven narrow or wide runs, one gap run
 * apart, between a start and a stop character A..D. */
class PostnetReader extends LineTracker {
  /** Width of the pattern without separators. */
  private static final int patternLength = 7;
  /** One character per entry of patterns; A..D are the start and stop characters. */
  private static final String alphabet = "0123456789-$:/.+ABCD";
  /**
   * Index of A in alphabet; keys from here up are the start and stop characters A..D.
   */
  private static final int START_INDEX = 16;
  /** Run-width signatures (1 = narrow, 2 = wide), indexed like alphabet. */
  private static final int[] patterns = {
    1111122, 1111221, 1112112, 2211111, 1121121, 2111121, 1211112, 1211211, 1221111, 2112111,
    1112211, 1122111, 2111212, 2121112, 2121211, 1121212, 1122121, 1212112, 1112122, 1112221
  };

  private static HashMap patternIndex = null;
  static {
    patternIndex = new HashMap();
    // Keys are the signatures read as decimal numbers, so decodePattern finds a window with one
    // lookup.
    for(int i = 0; i < patterns.length; ++i)
      patternIndex.put(new Integer(patterns[i]), new Integer(i));
  }
  private ArrayList characters = new ArrayList();
  /** Scale factor for the quiet-zone width filter. */
  private int scale;

  PostnetReader(DebugOverlay debugOverlay, int scale) {
    super(debugOverlay);
    this.scale = scale;
  }

  int getMode() { return BarCode.CODABAR; }
  int symbolLength(int length) {
    // n characters span 8n - 1 runs; start, one character and stop at least.
    return (length >= 23 && length % 8 == 7) ? (length + 1) / 8 : -1;
  }

  boolean isComplete() { return false; }
  double getThreshold() { return 0; }
  double getRatio() { return 0; }

  final int computeRun(int x, int y, int runCount, int[] runs, int direction, int threshold) {
    int run;
    // Windows always start on an odd run, so runs[run - 1] exists for the quiet-zone test. An
    // empty first run moves the first window two runs on.
    if(runs[0] == 0) run = 3;
    else run = 1;
    int smallestWidth = Integer.MAX_VALUE;
    // A run counts as a quiet zone when wider than windowWidth / (2 * scale) in integer division.
    // For example, a 70 pixel window with scale 5 needs a run wider than 7 pixels.
    int pixelWidthFilter = 2 * scale;
    while(run + patternLength <= runCount) {
      int windowWidth = 0;
      for(int j = 0; j < patternLength; ++j) windowWidth += runs[run + j];
      // A quiet zone before makes a start character, one after a stop character.
      boolean start = run == 1 || runs[run - 1] > (windowWidth / pixelWidthFilter);
      // When the window ends one run before the last, the next run is the last of the line and
      // counts as a quiet zone at any width.
      boolean stop = (run + patternLength == runCount - 1) || runs[run + patternLength] > (windowWidth / pixelWidthFilter);
      int key;
      // decodePattern runs only next to a quiet zone, and only A..D keys are kept.
      if((start || stop) && (key = decodePattern(runs, run)) >= START_INDEX) {
        findOrAddBlob(x, y, runs, run, patternLength, direction, key, start, threshold);
        // A window with quiet zones on both sides is recorded once as a start and once as a stop.
        if(start && stop)
          findOrAddBlob(x, y, runs, run, patternLength, direction, key, false, threshold);
        // Only A..D windows count, so the result stays Integer.MAX_VALUE when none is found.
        if(windowWidth < smallestWidth) smallestWidth = windowWidth;
      }
      // Steps by two so every window starts on the same parity as the first.
      run += 2;
    }
    return smallestWidth;
  }

  // The key holds the alphabet index of every character, start and stop included; 0xffff marks an
  // unread character.
  boolean decodeLine(int runCount, int[] runs, ScanEdge startEdge, ScanEdge endEdge) {
    // Both ends of the line must read as A..D.
    if(decodePattern(runs, 0) < START_INDEX || decodePattern(runs, runCount - patternLength) < START_INDEX)
      return false;
    characters.clear();
    // Each character is 7 runs plus one gap. With 23 runs, characters start at 0, 8 and 16, and 16
    // is runCount - 7.
    for(int run = 0; run < runCount; run += patternLength + 1) {
      int key = decodePattern(runs, run);
      // A..D inside the symbol is no data character.
      if(key == -1 || (key >= START_INDEX && run != 0 && run != runCount - patternLength)) key = BarCode.NO_CHAR;
      characters.add(new Integer(key));
    }
    findOrAddLink(characters, -1, -1, startEdge, endEdge);
    return true;
  }

  // Returns the alphabet index of the matched pattern, or -1. Each character has narrow and wide
  // runs, so runs wider than the middle of the narrowest and the widest are wide.
  private final int decodePattern(int[] runs, int offset) {
    int narrow = Integer.MAX_VALUE;
    int wide = 0;
    for(int k = 0; k < patternLength; ++k) {
      narrow = Math.min(narrow, runs[offset + k]);
      wide = Math.max(wide, runs[offset + k]);
    }
    int bitPattern = 0;
    for(int k = 0; k < patternLength; ++k)
      bitPattern = bitPattern * 10 + (2 * runs[offset + k] > narrow + wide ? 2 : 1);
    Object matchedPattern = patternIndex.get(new Integer(bitPattern));
    if(matchedPattern == null) return -1;
    return ((Integer) matchedPattern).intValue();
  }

  // The start and stop characters are left out of the text, as the other readers do.
  String transformKey(String key) {
    StringBuffer text = new StringBuffer();
    // Key characters are alphabet indexes, not text; a key shorter than three gives an empty
    // string.
    for(int i = 1; i < key.length() - 1; ++i)
      text.append(alphabet.charAt(key.charAt(i)));
    return text.toString();
  }

}

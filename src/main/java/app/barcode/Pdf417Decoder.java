package app.barcode;

import java.util.ArrayList;

import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;

/**
 * PDF417 reader. The start patterns of the rows make the primary edge and the stop patterns the
 * secondary edge; the symbol between them is cut from the image and decoded by the zxing PDF417
 * decoder (codewords, error correction and compaction modes).
 */
class Pdf417Decoder extends LineTracker {

  // Module widths of the start pattern (17 modules) and of the stop pattern (18 modules).
  private static final int[] START_PATTERN = { 8, 1, 1, 1, 1, 1, 1, 3 };
  private static final int[] STOP_PATTERN = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

  /** Quiet zone divisor. */
  private int scale;
  /** Image of the current pass, kept by filterCandidates for decodeLine. */
  private GrayImage image;

  Pdf417Decoder(DebugOverlay debugOverlay, int scale) {
    super(debugOverlay);
    this.scale = scale;
  }

  int getMode() { return BarCode.PDF417; }

  int symbolLength(int length) {
    // A row is the start (8 runs), codewords of 8 runs and the stop (9 runs); at least the two row
    // indicators and one data codeword.
    if (length < 41 || (length - 17) % 8 != 0) return -1;
    return (length - 17) / 8;
  }

  // The codewords carry Reed-Solomon error correction.
  boolean isComplete() { return true; }
  double getThreshold() { return 0; }
  double getRatio() { return 0; }

  final int computeRun(int x, int y, int runCount, int[] runs, int angle, int threshold) {
    int narrowest = Integer.MAX_VALUE;
    // Windows start on a bar, so at odd indexes; a bar that starts the line has no quiet zone.
    for (int i = (runs[0] == 0 ? 3 : 1); i + 8 <= runCount; i += 2) {
      int total = matchPattern(runs, i, START_PATTERN, 17);
      // The start pattern needs a quiet zone before it, about 2 modules.
      if (total > 0 && runs[i - 1] > total / (9 * scale)) {
        findOrAddBlob(x, y, runs, i, 8, angle, 0, true, threshold);
        if (total < narrowest) narrowest = total;
      }
      if (i + 9 > runCount) continue;
      total = matchPattern(runs, i, STOP_PATTERN, 18);
      // The stop pattern needs a quiet zone after it, or the end of the line.
      if (total > 0 && (i + 9 == runCount || runs[i + 9] > total / (9 * scale))) {
        findOrAddBlob(x, y, runs, i, 9, angle, 0, false, threshold);
        if (total < narrowest) narrowest = total;
      }
    }
    return narrowest;
  }

  /** Width of the runs at pos if each lies within half a module of the pattern, else 0. */
  private static int matchPattern(int[] runs, int pos, int[] pattern, int modules) {
    int total = 0;
    for (int k = 0; k < pattern.length; k++) total += runs[pos + k];
    for (int k = 0; k < pattern.length; k++) {
      if (Math.abs(runs[pos + k] * modules - pattern[k] * total) * 2 > total) return 0;
    }
    return total;
  }

  /** Keeps the image, from which decodeLine cuts the symbols; the rows are read there, not from runs. */
  void filterCandidates(GrayImage image, int[] runs) {
    this.image = image;
  }

  /**
   * Cuts the symbol between the start edge and the stop edge from the image, turned so that it
   * reads left to right, and decodes it. A start edge linked to itself (no stop pattern, as in
   * compact PDF417) gives the decoder no right side.
   */
  boolean decodeLine(int runCount, int[] runs, ScanEdge start, ScanEdge stop) {
    int dir = start.getDirection();
    int width = start.getWidth();
    double[][] left = toSymbol(dir, start);
    double[][] right = (stop == start) ? null : toSymbol(dir, stop);
    int stopWidth = (stop == start) ? width * 18 / 17 : stop.getWidth();

    int margin = width / 2;
    int u0 = (int) Math.min(left[0][0], left[1][0]) - margin;
    int u1 = (right == null) ? u0 + 35 * width : (int) Math.max(right[0][0], right[1][0]) + margin;
    int v0 = (int) Math.min(left[0][1], right == null ? left[0][1] : right[0][1]) - margin;
    int v1 = (int) Math.max(left[1][1], right == null ? left[1][1] : right[1][1]) + margin;
    int bound = (start.getBwBound() + stop.getBwBound()) / 2;

    BitMatrix bits = new BitMatrix(u1 - u0 + 1, v1 - v0 + 1);
    for (int v = v0; v <= v1; v++) {
      for (int u = u0; u <= u1; u++) {
        // Inverse of toSymbol.
        int x = u;
        int y = v;
        if (dir == 270) { x = -u; y = -v; }
        else if (dir == 180) { x = -v; y = u; }
        else if (dir == 360) { x = v; y = -u; }
        if (image.pixelAt(x, y) < bound) bits.set(u - u0, v - v0);
      }
    }

    // The decoder takes the inner corners: where the start pattern ends and the stop pattern
    // begins.
    ResultPoint topLeft = new ResultPoint((float) (left[0][0] + width - u0), (float) (left[0][1] - v0));
    ResultPoint bottomLeft = new ResultPoint((float) (left[1][0] + width - u0), (float) (left[1][1] - v0));
    ResultPoint topRight = null;
    ResultPoint bottomRight = null;
    if (right != null) {
      topRight = new ResultPoint((float) (right[0][0] - stopWidth + 1 - u0), (float) (right[0][1] - v0));
      bottomRight = new ResultPoint((float) (right[1][0] - stopWidth + 1 - u0), (float) (right[1][1] - v0));
    }
    // A codeword is 17 modules wide, as the start pattern; the stop pattern is 18.
    int codewordWidth = stopWidth * 17 / 18;
    try {
      String text = PDF417ScanningDecoder.decode(bits, topLeft, bottomLeft, topRight, bottomRight,
          Math.min(width, codewordWidth), Math.max(width, codewordWidth)).getText();
      ArrayList chars = new ArrayList(text.length());
      for (int i = 0; i < text.length(); i++) chars.add(new Integer(text.charAt(i)));
      findOrAddLink(chars, -1, -1, start, stop);
      return true;
    } catch (ReaderException re) {
      return false;
    }
  }

  /**
   * End points of an edge in the frame of the symbol (u along the scan, v down the symbol), the
   * upper one first.
   */
  private static double[][] toSymbol(int dir, ScanEdge edge) {
    DoublePoint[] ends = { edge.getStartPoint(), edge.getEndPoint() };
    double[][] points = new double[2][];
    for (int i = 0; i < 2; i++) {
      double x = ends[i].getXCoord();
      double y = ends[i].getYCoord();
      if (dir == 270) points[i] = new double[] { -x, -y };
      else if (dir == 180) points[i] = new double[] { y, -x };
      else if (dir == 360) points[i] = new double[] { -y, x };
      else points[i] = new double[] { x, y };
    }
    if (points[0][1] > points[1][1]) {
      double[] upper = points[1];
      points[1] = points[0];
      points[0] = upper;
    }
    return points;
  }

  // The key is the decoded text itself, already checked by the error correction.
  String transformKey(String key) {
    return key;
  }
}

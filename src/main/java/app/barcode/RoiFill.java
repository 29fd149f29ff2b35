/*
 * Accumulates one region's pixels in per-column and per-row counts, together with each column's
 * lowest and highest y and each row's lowest and highest x. It covers a band of rows starting at
 * offsetY: column arrays are indexed by absolute x, and row arrays by y minus offsetY. Pixels come
 * in through addFill and regions can be combined with merge. buildRoi then filters the region by
 * size, fill density and aspect ratio, trims faint edges from the counts and passes the remaining
 * outline pixels to a Roi. reset clears only the bounding range touched since the previous reset.
 */
package app.barcode;

import java.awt.Color;
import java.util.Arrays;
import java.util.Stack;

class RoiFill {
  private static final boolean debug = false;
  private Stack stack;
  /**
   * The bounding box of the added pixels, held at MAX_VALUE/MIN_VALUE sentinels while empty.
   */
  private int minX, maxX, minY, maxY, pixelCount;
  private int[] minXPerY, maxYPerX, countsX, minYPerX, maxXPerY, countsY;
  private int offsetY;
  private DebugOverlay image;

  /**
   * The bounds start at the full array range so the reset call below fills every slot with its
   * sentinel. After that, reset clears only what addFill touched.
   */
  RoiFill(int offsetY, int countX, int countY, DebugOverlay image) {
    this.offsetY = offsetY;
    countsX = new int[countX];
    countsY = new int[countY];
    maxXPerY = new int[countY];
    minXPerY = new int[countY];
    minYPerX = new int[countX];
    maxYPerX = new int[countX];
    minX = 0;
    maxX = countX - 1;
    minY = offsetY;
    maxY = offsetY + countY - 1;
    reset();
  }

  void reset() {
    pixelCount = 0;
    // After a reset with nothing added since, the bounds are still sentinels and the arrays are
    // already clear, so the fill is skipped.
    if (minX != Integer.MAX_VALUE && minY != Integer.MAX_VALUE &&
        maxX != Integer.MIN_VALUE && maxY != Integer.MIN_VALUE) {
      Arrays.fill(countsX, minX, maxX + 1, 0);
      Arrays.fill(countsY, minY - offsetY, maxY + 1 - offsetY, 0);
      Arrays.fill(maxXPerY, minY - offsetY, maxY + 1 - offsetY, Integer.MIN_VALUE);
      Arrays.fill(minXPerY, minY - offsetY, maxY + 1 - offsetY, Integer.MAX_VALUE);
      Arrays.fill(minYPerX, minX, maxX + 1, Integer.MAX_VALUE);
      Arrays.fill(maxYPerX, minX, maxX + 1, Integer.MIN_VALUE);
      minX = minY = Integer.MAX_VALUE;
      maxX = maxY = Integer.MIN_VALUE;
    }
  }

  /**
   * x must lie in 0..countX-1 and y in offsetY..offsetY+countY-1, or the array access throws
   * ArrayIndexOutOfBoundsException. A pixel added twice is counted twice.
   */
  void addFill(int x, int y) {
    countsX[x]++;
    countsY[y - offsetY]++;
    if (x < minX) minX = x;
    if (y < minY) minY = y;
    if (x > maxX) maxX = x;
    if (y > maxY) maxY = y;
    if (x > maxXPerY[y - offsetY]) {
      maxXPerY[y - offsetY] = x;
    }
    if (x < minXPerY[y - offsetY]) {
      minXPerY[y - offsetY] = x;
    }
    if (y > maxYPerX[x]) {
      maxYPerX[x] = y;
    }
    if (y < minYPerX[x]) {
      minYPerX[x] = y;
    }
    pixelCount++;
  }

  /**
   * Returns the live array, in which columns without pixels hold Integer.MIN_VALUE.
   */
  int[] getMaxYPerX() {
    return maxYPerX;
  }

  int[] getMinYPerX() {
    return minYPerX;
  }

  /**
   * Both fills must share the same x range. other's own offsetY is used to read its arrays, while
   * this offsetY is used to write into ours.
   */
  void merge(RoiFill other) {

    pixelCount += other.pixelCount;

    if (other.minX < minX) minX = other.minX;
    if (other.minY < minY) minY = other.minY;
    if (other.maxX > maxX) maxX = other.maxX;
    if (other.maxY > maxY) maxY = other.maxY;
    int newVal;
    for (int x = other.minX; x <= other.maxX; x++) {
      countsX[x] += other.countsX[x];
      newVal = other.minYPerX[x];
      // Columns that are empty in other hold sentinels and leave ours unchanged.
      if (newVal < Integer.MAX_VALUE && newVal < minYPerX[x]) minYPerX[x] = newVal;
      newVal = other.maxYPerX[x];
      if (newVal > Integer.MIN_VALUE && newVal > maxYPerX[x]) maxYPerX[x] = newVal;
    }
    for (int y = other.minY; y <= other.maxY; y++) {
      countsY[y - offsetY] += other.countsY[y - other.offsetY];
      newVal = other.minXPerY[y - other.offsetY];
      if (newVal < Integer.MAX_VALUE && newVal < minXPerY[y - offsetY]) minXPerY[y - offsetY] = newVal;
      newVal = other.maxXPerY[y - other.offsetY];
      if (newVal > Integer.MIN_VALUE && newVal > maxXPerY[y - offsetY]) maxXPerY[y - offsetY] = newVal;
    }
  }

  /**
   * Returns false as soon as any filter fails. Only on success does it call roi.addPixel,
   * numbering pixels from 0 so the first call seeds the Roi's extremes.
   */
  boolean buildRoi(int format, Roi roi) {
    boolean returnCode = true;

    final int minPixelCount;
    final int minSpan;
    final int minDensity;
    final int maxDensity;
    final double maxAspectRatio;

    // Data Matrix needs at least 80 pixels and a span of 19, and allows up to 100 percent density
    // and a 5:1 shape. Other formats need 36 pixels and a span of 10, and allow up to 60 percent
    // and 1.5:1.
    if (format == BarCode.DATAMATRIX) {
      minPixelCount = 80;
      minSpan = 19;
      minDensity = 30;
      maxDensity = 100;
      maxAspectRatio = 5;
    }
    else {
      minPixelCount = 36;
      minSpan = 10;
      minDensity = 20;
      maxDensity = 60;
      maxAspectRatio = 1.5;
    }
    Color color = Color.red;

    // pixelCount is compared with minPixelCount here, while the span checks below use
    // minSpan.
    if (pixelCount < minPixelCount) {
      returnCode = false;
    }
    else if (maxX - minX < minSpan || maxY - minY < minSpan) {
      returnCode = false;
    }
    else if (format == BarCode.QR) {
      // QR regions also have upper limits: more than 60000 pixels, or a span over 350 on either
      // axis, rejects them.
      if (pixelCount > 60000 ||
          maxX - minX > 350 || maxY - minY > 350) {
        returnCode = false;
      }
    }

    int lineLength = 0, count = 0;
    if (returnCode) {
      // Columns without pixels hold sentinels and are skipped. Each other column adds its span
      // from lowest to highest y, and the total count over the total span gives the density.
      for (int x = minX; x <= maxX; x++) {
        if (minYPerX[x] == Integer.MAX_VALUE ||
            maxYPerX[x] == Integer.MIN_VALUE) {
          continue;
        }
        lineLength += (maxYPerX[x] - minYPerX[x] + 1);
        count += countsX[x];
      }
      int xDefault = 50, xDensity;
      if (lineLength > 0) {
        // Fill density is given as a percentage of the covered column or row spans. It is rejected
        // when both axes are very sparse (below minDensity) or both very dense (above maxDensity).
        xDensity = count * 100 / lineLength;
      }
      else {
        // With no span the density defaults to 50, which lies inside both formats' ranges, so it
        // never causes a rejection on its own.
        xDensity = xDefault;
      }
      lineLength = 0;
      count = 0;
      for (int y = minY; y <= maxY; y++) {
        if (minXPerY[y - offsetY] == Integer.MAX_VALUE ||
            maxXPerY[y - offsetY] == Integer.MIN_VALUE) {
          continue;
        }
        lineLength += maxXPerY[y - offsetY] - minXPerY[y - offsetY] + 1;
        count += countsY[y - offsetY];
      }
      int yDensity, yDefault = 50;
      if (lineLength > 0) {
        // Example: rows spanning 200 pixels in total that hold 90 pixels give 90 * 100 / 200 = 45
        // percent.
        yDensity = count * 100 / lineLength;
      }
      else {
        yDensity = yDefault;
      }
      if ((yDensity < minDensity) && (xDensity < minDensity)) {
        returnCode = false;
        color = Color.yellow;
      }
      else if ((yDensity > maxDensity) && (xDensity > maxDensity)) {
        returnCode = false;
        color = Color.orange;
      }
    }

    int threshold = 1, xLow = -1, yLow = -1, xHigh = -1, yHigh = -1,
        halfPeakIndex, half;
    int y, x, peak = 0, yLength, xLength;
    double ratio;

    if (returnCode) {
      for (x = minX; x <= maxX; x++) {
        if (countsX[x] > peak)
          peak = countsX[x];
      }
      // threshold is 1 plus a 24th of the peak column count: a peak of 48 gives 3, and half
      // becomes 24.
      threshold = 1 + (peak / 24);
      xLow = minX;
      // Scans inward from minX to the first column meeting the threshold, then to the first
      // reaching half the peak. The peak column meets both bounds, so both loops stop.
      while (true) {
        if (countsX[xLow] >= threshold)
          break;
        xLow++;
      }
      halfPeakIndex = xLow;
      while (true) {
        if (countsX[halfPeakIndex] >= (half = peak / 2))
          break;
        halfPeakIndex++;
      }
      // The edge is extrapolated to a count of zero along the line through (xLow, threshold) and
      // (halfPeakIndex, half). Example: xLow 10, halfPeakIndex 14, threshold 3 and half 24 give
      // (240 - 42) / 21 = 9. The guard prevents division by zero.
      if (half != threshold)
        xLow = (xLow * half - halfPeakIndex * threshold) / (half - threshold);

      // The extrapolated edge is clamped to column 0, then moved inward past empty columns so it
      // lands on a column with pixels.
      if (xLow < 0)
        xLow = 0;
      while (countsX[xLow] == 0) {
        xLow++;
      }
      // The high edge mirrors this: it scans down from maxX and is clamped to the last column.
      xHigh = maxX;
      while (true) {
        if (countsX[xHigh] >= threshold)
          break;
        xHigh--;
      }
      halfPeakIndex = xHigh;
      while (true) {
        if (countsX[halfPeakIndex] >= (half = peak / 2))
          break;
        halfPeakIndex--;
      }
      if (half != threshold)
        xHigh = (xHigh * half - halfPeakIndex * threshold) / (half - threshold);

      if (xHigh >= countsX.length)
        xHigh = countsX.length - 1;
      while ((xHigh > 0) && (countsX[xHigh] == 0))
        xHigh--;
      peak = 0;
      // Rows go through the same trimming, with indexes shifted by offsetY and clamped to the
      // band.
      for (y = minY; y <= maxY; y++) {
        if (countsY[y - offsetY] > peak) peak = countsY[y - offsetY];
      }
      threshold = 1 + (peak / 24);
      yLow = minY;
      while (true) {
        if (countsY[yLow - offsetY] >= threshold)
          break;
        yLow++;
      }
      halfPeakIndex = yLow;
      while (true) {
        if (countsY[halfPeakIndex - offsetY] >= (half = peak / 2))
          break;
        halfPeakIndex++;
      }
      if (half != threshold)
        yLow = (yLow * half - halfPeakIndex * threshold) / (half - threshold);

      if (yLow < offsetY)
        yLow = offsetY;
      while (((yLow - offsetY) >= 0) && (countsY[yLow - offsetY] == 0)) {
        yLow++;
      }
      yHigh = maxY;
      while (true) {
        if (countsY[yHigh - offsetY] >= threshold)
          break;
        yHigh--;
      }
      halfPeakIndex = yHigh;
      while (true) {
        if (countsY[halfPeakIndex - offsetY] >= (half = peak / 2))
          break;
        halfPeakIndex--;
      }
      if (half != threshold)
        yHigh = (yHigh * half - halfPeakIndex * threshold) / (half - threshold);

      if ((yHigh - offsetY) >= countsY.length)
        yHigh = countsY.length - 1 + offsetY;
      while (((yHigh - offsetY) > 0) && (countsY[yHigh - offsetY] == 0)) {
        yHigh--;
      }
      // Both lengths include their edges: xLow 9 and xHigh 58 give 50.
      yLength = yHigh - yLow + 1;
      xLength = xHigh - xLow + 1;
      // The trimmed extent must not exceed maxAspectRatio: 5 for format 5 and 1.5 otherwise.
      ratio = (double) Math.max(yLength, xLength) / Math.min(yLength, xLength);
      if (ratio > maxAspectRatio) {
        returnCode = false;
        color = Color.cyan;
      }
    }
    count = 0;
    if (returnCode) {
      // Only each column's top and bottom pixel, and then each row's leftmost and rightmost pixel,
      // are sent to the Roi, and only when they fall inside the trimmed window.
      for (x = xLow; x <= xHigh; x++) {
        if (minYPerX[x] != Integer.MAX_VALUE) {
          if (minYPerX[x] >= yLow && minYPerX[x] <= yHigh) {
            roi.addPixel(x, minYPerX[x], count++);
          }
        }
        if (maxYPerX[x] != Integer.MIN_VALUE) {
          if (maxYPerX[x] >= yLow && maxYPerX[x] <= yHigh) {
            roi.addPixel(x, maxYPerX[x], count++);
          }
        }
      }

      for (y = yLow; y <= yHigh; y++) {
        // Rows outside the array are skipped here; yLow and yHigh are clamped to it above.
        if ((y - offsetY) < 0 || (y - offsetY) >= minXPerY.length) continue;
        if (minXPerY[y - offsetY] != Integer.MAX_VALUE) {
          if (minXPerY[y - offsetY] >= xLow && minXPerY[y - offsetY] <= xHigh) {
            roi.addPixel(minXPerY[y - offsetY], y, count++);
          }
        }
        if (maxXPerY[y - offsetY] != Integer.MIN_VALUE) {
          if (maxXPerY[y - offsetY] >= xLow && maxXPerY[y - offsetY] <= xHigh) {
            roi.addPixel(maxXPerY[y - offsetY], y, count++);
          }
        }
      }
    }
    return returnCode;
  }

  public String toString() {
    return "ROIfill:  xMin = " + minX + "  yMin = " + minY + "  xMax = " + maxX + "  yMax = " + maxY;
  }
}

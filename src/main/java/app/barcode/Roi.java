/*
 * Collects one candidate barcode region and reduces it to a four-sided polygon. Pixels arrive
 * through add, which hands them to the RoiFill when one is set. split then has the fill filter the
 * region and push its outline pixels back through addPixel, which tracks eight extreme points: the
 * lowest and highest x, y, x+y and x-y, each with the other coordinate of the pixel where it
 * occurred. computeCorners fits up to two parallelograms to those points. split stores the first
 * on this object and the second on a clone, adding each to a list while holding the list's lock.
 */
package app.barcode;

import java.util.ArrayList;

/**
 * Cloneable lets split copy a region through Object.clone, a shallow copy, so the clone shares
 * fill and the debug overlay with the original.
 */
class Roi implements Cloneable {
  private static final boolean debug = false;
  private RoiFill fill;
  private DebugOverlay image;
  /**
   * Set only by split, to the parallelogram accepted for this region; null until then.
   */
  private PolygonRegion polygon;

  //Important positional fields
  private int minX, yAtMinX, xAtMinY, minY, maxX, yAtMaxX, xAtMaxY, maxY,
      maxDiffX, maxDiffY, maxSumX, maxSumY, minDiffX, minDiffY,
      minSumX, minSumY;
  /**
   * Set by computeCorners when an accepted polygon's longer side is under 1.5 times its shorter
   * side.
   */
  private boolean degenerate;
  /**
   * Running minimums of the distances reported through the two update methods.
   */
  private int topEdgeDistance, bottomEdgeDistance;

  /**
   * reset puts the bounds at sentinel values and zeroes pixelCount before any pixel arrives.
   */
  Roi(RoiFill fill, DebugOverlay image) {
    this.fill = fill;
    this.image = image;
    reset();
  }

  /**
   * The sentinels let the first comparison in any min or max update replace them. The diagonal
   * extremes are left alone here because addPixel overwrites all of them when its pixel index is
   * 0.
   */
  private void resetFields() {
    minX = Integer.MAX_VALUE;
    maxX = Integer.MIN_VALUE;
    minY = Integer.MAX_VALUE;
    maxY = Integer.MIN_VALUE;
    pixelCount = 0;
    // Both start at 100 so that any updateTopEdgeDistance or updateBottomEdgeDistance value below 100 replaces them.
    bottomEdgeDistance = topEdgeDistance = 100;
  }

  void reset() {
    resetFields();
  }

  void updateTopEdgeDistance(int distance) {
    if (distance < topEdgeDistance) topEdgeDistance = distance;
  }

  void updateBottomEdgeDistance(int distance) {
    if (distance < bottomEdgeDistance) bottomEdgeDistance = distance;
  }

  int getTopEdgeDistance() {
    return topEdgeDistance;
  }

  int getBottomEdgeDistance() {
    return bottomEdgeDistance;
  }

  /** Ratio of the smaller to the larger axis extent of a line **/
  private double ratio(int line1X1, int line1Y1,
                     int line1X2, int line1Y2) {
    int line1DX = Math.abs(line1X1 - line1X2);

    int line1DY = Math.abs(line1Y1 - line1Y2);

    int lineMinD = Math.min(line1DX, line1DY);

    int lineMaxD = Math.max(line1DX, line1DY);

    double ratio;

    // Coincident endpoints give Double.MAX_VALUE, which passes the > .5 test and fails the < .5
    // test in computeCorners. Example: (0,0) to (10,5) gives 5 / 10 = 0.5.
    if (lineMaxD == 0) {
      ratio = Double.MAX_VALUE;
    }
    else {
      ratio = (double) lineMinD / lineMaxD;
    }
    return ratio;
  }

  /**
   * Counts pixels added through add only when there is no fill, and is summed by merge.
   */
  int pixelCount;

  /**
   * Midpoint of the pixel bounding box, treating each pixel as one unit wide: minX 0 and maxX 9
   * give x 5.0.
   */
  DoublePoint centroid() {
    return new DoublePoint(((minX + maxX + 1) / 2.0),
                           ((minY + maxY + 1) / 2.0));
  }

  /**
   * Measured along y: minY 0 and maxY 9 give 10.
   */
  int width() {
    return maxY - minY + 1;
  }

  int height() {
    return maxX - minX + 1;
  }

  /**
   * Returns the fill's own array, indexed by absolute x, so later changes to the fill show
   * through.
   */
  int[] getMaxYPerX() {
    return fill.getMaxYPerX();
  }

  int[] getMinYPerX() {
    return fill.getMinYPerX();
  }

  /**
   * Both coordinate gaps must be within nearness, inclusive, so this tests a square neighbourhood
   * rather than a circle.
   */
  private boolean isNear(int x1, int y1, int x2, int y2, int nearness) {
    return (Math.abs(x1 - x2) <= nearness &&
            Math.abs(y1 - y2) <= nearness);
  }

  /**
   * Picks the longest of four candidate diagonals (longestDiagonal 0..3) among the extreme points, then tries
   * each remaining corner as the right-angle vertex and completes the parallelogram from it. At
   * most two polygons are returned, and slot 0 is null when none fits.
   */
  private PolygonRegion[] computeCorners(int format) {
    // Ratios A to D follow the outline through the four axis extremes in turn, and E to H through
    // the four diagonal extremes. A ratio near 1 means the segment runs near 45 degrees; a ratio
    // near 0 means it runs near an axis.
    double lineRatioA, lineRatioB, lineRatioC, lineRatioD;

    lineRatioA = ratio(xAtMinY, minY, maxX, yAtMaxX);
    lineRatioB = ratio(maxX, yAtMaxX, xAtMaxY, maxY);
    lineRatioC = ratio(xAtMaxY, maxY, minX, yAtMinX);
    lineRatioD = ratio(minX, yAtMinX, xAtMinY, minY);

    double lineRatioE, lineRatioF, lineRatioG, lineRatioH;
    lineRatioE = ratio(minSumX, minSumY,
                       maxDiffX, maxDiffY);

    lineRatioF = ratio(maxDiffX, maxDiffY,
                       maxSumX, maxSumY);
    lineRatioG = ratio(maxSumX, maxSumY,
                       minDiffX, minDiffY);
    lineRatioH = ratio(minDiffX, minDiffY,
                       minSumX, minSumY);

    int triangle = 0;

    // Determine if triangle
    int Ax = minX;
    int Ay = minY;
    int Bx = maxX;
    int By = minY;
    int Cx = maxX;
    int Cy = maxY;
    int Dx = minX;
    int Dy = maxY;

    // The tolerance is one plus an eighth of the larger spread: an x spread of 80 and a y spread
    // of 40 give 1 + 80 / 8 = 11 pixels.
    int nearness = 1 + Math.max(maxX - minX, maxY - minY) / 8;

    // Counts the bounding-box corners that have the matching x+y or x-y extreme close by.
    int nearCorners = 0;
    int longestDiagonal = 0;
    if (isNear(Ax, Ay, minSumX, minSumY, nearness)) {
      nearCorners++;
    }
    if (isNear(Bx, By, maxDiffX, maxDiffY, nearness)) {
      nearCorners++;
    }
    if (isNear(Cx, Cy, maxSumX, maxSumY, nearness)) {
      nearCorners++;
    }
    if (isNear(Dx, Dy, minDiffX, minDiffY, nearness)) {
      nearCorners++;
    }

    int maxLen;
    // With three or four near corners, only the diagonals joining the x-y extremes (2) and the x+y
    // extremes (3) are compared. Lengths stay squared, so no square root is needed.
    if ( nearCorners >= 3) {
      triangle = 1;
      // diagonal pair tends to be the longest length
      int lenA = minDiffX - maxDiffX;
      int lenB = minDiffY - maxDiffY;
      maxLen = lenA * lenA + lenB * lenB;
      longestDiagonal = 2;
      lenA = maxSumX - minSumX;
      lenB = maxSumY - minSumY;
      int currentLen = lenA * lenA + lenB * lenB;
      if (currentLen > maxLen) {
        longestDiagonal = 3;
        maxLen = currentLen;
      }
    }
    else if (lineRatioA > .5 && lineRatioB > .5 &&
             lineRatioC > .5 && lineRatioD > .5) {
      // probably really square
      int lenA = minX - maxX;
      // Every side between axis extremes has its shorter extent over half its longer one, so the
      // diagonals joining the x extremes (0) and the y extremes (1) are compared.
      int lenB = yAtMinX - yAtMaxX;
      maxLen = lenA * lenA + lenB * lenB;
      longestDiagonal = 0;
      lenA = xAtMinY - xAtMaxY;
      lenB = minY - maxY;
      int currentLen = lenA * lenA + lenB * lenB;
      if (currentLen > maxLen) {
        longestDiagonal = 1;
        maxLen = currentLen;
      }
    }
    else if (lineRatioE < .5 && lineRatioF < .5 &&
             lineRatioG < .5 && lineRatioH < .5) {
      // probably really diamond shaped
      int lenA = maxDiffX - minDiffX;
      // Every side between diagonal extremes runs within a ratio of .5 of an axis, so the x-y
      // diagonal (2) and the x+y diagonal (3) are compared.
      int lenB = maxDiffY - minDiffY;
      maxLen = lenA * lenA + lenB * lenB;
      longestDiagonal = 2;
      lenA = minSumX - maxSumX;
      lenB = minSumY - maxSumY;
      int currentLen = lenA * lenA + lenB * lenB;
      if (currentLen > maxLen) {
        longestDiagonal = 3;
        maxLen = currentLen;
      }
    }
    else {
      // probably square, but rotated
      int lenA = minX - maxX;
      // Neither pattern held, so all four diagonals compete. Each test is strict, so on a tie the
      // lower index is kept.
      int lenB = yAtMinX - yAtMaxX;
      maxLen = lenA * lenA + lenB * lenB;
      longestDiagonal = 0;
      lenA = xAtMinY - xAtMaxY;
      lenB = minY - maxY;
      int currentLen = lenA * lenA + lenB * lenB;
      if (currentLen > maxLen) {
        maxLen = currentLen;
        longestDiagonal = 1;
      }
      lenA = maxDiffX - minDiffX;
      lenB = maxDiffY - minDiffY;
      currentLen = lenA * lenA + lenB * lenB;
      if (currentLen > maxLen) {
        maxLen = currentLen;
        longestDiagonal = 2;
      }
      lenA = minSumX - maxSumX;
      lenB = minSumY - maxSumY;
      currentLen = lenA * lenA + lenB * lenB;
      if (currentLen > maxLen) {
        maxLen = currentLen;
        longestDiagonal = 3;
      }
    }

    // Here minXCorner/minYCorner and maxXCorner/maxYCorner are the two ends of the chosen
    // diagonal, and the other pairs are the two points tried as the third corner.
    int minXCorner, minYCorner, maxXCorner, maxYCorner;
    int otherMinXCorner, otherMinYCorner, otherMaxXCorner, otherMaxYCorner;

    // The longest diagonal pair, plus the two remaining candidate corners
    if (longestDiagonal == 0) {
      minXCorner = minX;
      minYCorner = yAtMinX;
      maxXCorner = maxX;
      maxYCorner = yAtMaxX;
      otherMinXCorner = xAtMinY;
      otherMinYCorner = minY;
      otherMaxXCorner = xAtMaxY;
      otherMaxYCorner = maxY;
    }
    else if (longestDiagonal == 1) {
      minXCorner = xAtMinY;
      minYCorner = minY;
      maxXCorner = xAtMaxY;
      maxYCorner = maxY;
      otherMinXCorner = maxX;
      otherMinYCorner = yAtMaxX;
      otherMaxXCorner = minX;
      otherMaxYCorner = yAtMinX;
    }
    else if (longestDiagonal == 2) {
      minXCorner = maxDiffX;
      minYCorner = maxDiffY;
      maxXCorner = minDiffX;
      maxYCorner = minDiffY;
      otherMinXCorner = maxSumX;
      otherMinYCorner = maxSumY;
      otherMaxXCorner = minSumX;
      otherMaxYCorner = minSumY;

    }
    else {
      minXCorner = minSumX;
      minYCorner = minSumY;
      maxXCorner = maxSumX;
      maxYCorner = maxSumY;
      otherMinXCorner = maxDiffX;
      otherMinYCorner = maxDiffY;
      otherMaxXCorner = minDiffX;
      otherMaxYCorner = minDiffY;
    }

    // The two sides meeting at a remaining corner must be nearly perpendicular
    int dxA = otherMaxXCorner - minXCorner;
    // These are vectors from the candidate vertex to both diagonal ends. By Thales' theorem their
    // dot product is near zero when the vertex sees the diagonal at a right angle.
    int dxB = otherMaxXCorner - maxXCorner;
    int dyA = otherMaxYCorner - minYCorner;
    int dyB = otherMaxYCorner - maxYCorner;
    int dot = Math.abs(dxA * dxB + dyA * dyB);

    // number of polygons stored so far
    int found = 0;

    PolygonRegion[] polygons = new PolygonRegion[2];

    // Data Matrix uses a tighter right-angle tolerance: the dot product must stay under a 25th of
    // the squared diagonal, against a 9th for other formats. Example: diagonal (0,0)-(10,10) gives
    // maxLen 200 and a Data Matrix limit of 200 / 25 = 8.
    int divisor = format == BarCode.DATAMATRIX ? 25 : 9;

    double distance, distance2;

    if (dot < maxLen / divisor) {
      distance = Math.sqrt(dxA * dxA + dyA * dyA);
      distance2 = Math.sqrt(dxB * dxB + dyB * dyB);
      // distance2 becomes the longer-to-shorter side ratio, so it is at least 1. A zero-length
      // side gives infinity or NaN, which fails every range test below.
      distance2 = Math.max(distance, distance2) /
                          Math.min(distance, distance2);
      // Data Matrix accepts near-square sides (up to 1.3) or rectangles from 1.7 to 4.8, and QR
      // accepts only up to 1.5. Any other format never yields a polygon here.
      if ((format == BarCode.DATAMATRIX && (distance2 <= 1.3 || distance2 >= 1.7 && distance2 <= 4.8)) ||
          (format == BarCode.QR && distance2 <= 1.5)) {
        int[] x = new int[4];
        int[] y = new int[4];

        x[0] = minXCorner;
        y[0] = minYCorner;

        x[2] = maxXCorner;
        y[2] = maxYCorner;

        x[3] = otherMaxXCorner;
        y[3] = otherMaxYCorner;

        // The fourth corner completes a parallelogram opposite the candidate. With diagonal
        // (0,0)-(10,10) and candidate (10,0) at index 3, index 1 becomes (0+10-10, 0+10-0) =
        // (0,10).
        x[1] = x[0] + x[2] - x[3];
        y[1] = y[0] + y[2] - y[3];

        if (distance2 < 1.5) {
          degenerate = true;
        }
        polygons[found] = new PolygonRegion(x, y, 4);
        found++;
      }
    }

    // The other candidate gets the same test. Here it takes index 1, the computed corner takes
    // index 3, and the polygon goes into the next free slot.
    dxA = otherMinXCorner - minXCorner;
    dxB = otherMinXCorner - maxXCorner;
    dyA = otherMinYCorner - minYCorner;
    dyB = otherMinYCorner - maxYCorner;

    if (Math.abs(dxA * dxB + dyA * dyB) < maxLen / divisor) {
      distance = Math.sqrt(dxA * dxA + dyA * dyA);
      distance2 = Math.sqrt(dxB * dxB + dyB * dyB);
      distance2 = Math.max(distance, distance2) / Math.min(distance, distance2);
      if ((format == BarCode.DATAMATRIX && (distance2 <= 1.3 || distance2 >= 1.7 && distance2 <= 4.8)) ||
          (format == BarCode.QR && distance2 <= 1.5)) {
        int[] x = new int[4];
        int[] y = new int[4];

        x[0] = minXCorner;
        y[0] = minYCorner;

        x[2] = maxXCorner;
        y[2] = maxYCorner;

        x[1] = otherMinXCorner;
        y[1] = otherMinYCorner;

        x[3] = x[0] + x[2] - x[1];
        y[3] = y[0] + y[2] - y[1];

        if (distance2 < 1.5) {
          degenerate = true;
        }
        polygons[found] = new PolygonRegion(x, y, 4);
        // When PolygonRegion.equals reports both fits equal, slot 1 is cleared so split adds the
        // region only once.
        if (polygons[0].equals(polygons[1])) {
          polygons[1] = null;
        }
      }
    }
    return polygons;
  }

  /**
   * With a fill, pixels only reach the fill's histograms. Without one, each pixel updates the
   * extremes directly, and pixelCount supplies the index 0 that seeds them.
   */
  void add(int x, int y) {
    if (fill != null) {
      fill.addFill(x, y);
    }
    else {
      addPixel(x, y, pixelCount);
      pixelCount++;
    }
  }

  // called by buildRoi
  void addPixel(int x, int y, int pixel) {
    // Index 0 seeds every extreme with the first pixel; later indices only compare.
    if (pixel == 0) {
      minSumX = maxSumX = minDiffX = maxDiffX = maxX = minX =
          xAtMaxY = xAtMinY = x;
      minSumY = minDiffY = maxSumY = maxDiffY = yAtMaxX = yAtMinX =
          maxY = minY = y;
    }

    if (y < minY) {
      minY = y;
      xAtMinY = x;
    }
    if (y > maxY) {
      maxY = y;
      xAtMaxY = x;
    }
    if (x < minX) {
      minX = x;
      yAtMinX = y;
    }
    if (x > maxX) {
      maxX = x;
      yAtMaxX = y;
    }
    // The diagonal tests use <= and >=, so the last pixel with an equal x+y or x-y wins. The
    // strict axis tests above keep the first.
    if (x + y <= minSumX + minSumY) {
      minSumX = x;
      minSumY = y;
    }
    if (x + y >= maxSumX + maxSumY) {
      maxSumX = x;
      maxSumY = y;
    }
    if (x - y <= minDiffX - minDiffY) {
      minDiffX = x;
      minDiffY = y;
    }
    if (x - y >= maxDiffX - maxDiffY) {
      maxDiffX = x;
      maxDiffY = y;
    }
  }

  /**
   * Both regions need fills. Only the count and the fill data are combined; the extreme points are
   * rebuilt when split runs buildRoi.
   */
  void merge(Roi roi2) {
    pixelCount += roi2.pixelCount;
    fill.merge(roi2.fill);
  }

  /**
   * Each add locks on roisFound itself. Returns false when the fill rejects the region or no
   * parallelogram fits.
   */
  boolean split(int format, ArrayList roisFound) {

    boolean returnCode = fill.buildRoi(format, this);
    
    if (returnCode) {
      PolygonRegion[] polygons = computeCorners(format);
      if (polygons[0] == null) returnCode = false;

      if (polygons[0] != null) {
        this.polygon = polygons[0];
        synchronized (roisFound) {
          roisFound.add(this);
        }
      }
      if (polygons[1] != null) {
        try {
          // A second fit becomes its own Roi through a shallow clone that differs only in polygon.
          // The catch block is empty because Cloneable lets Object.clone succeed.
          Roi roi2 = (Roi) clone();
          roi2.polygon = polygons[1];
          synchronized (roisFound) {
            roisFound.add(roi2);
          }
        }
        catch (CloneNotSupportedException e) {}
      }
    }
    return returnCode;
  }

  boolean isDegenerate() {
    return degenerate;
  }

  PolygonRegion getPolygon() {
    return polygon;
  }

  public String toString() {
    return "ROI: pixelCount = " + pixelCount + fill;
  }
}

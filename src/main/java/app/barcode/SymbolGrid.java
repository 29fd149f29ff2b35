/*
 * Maps QR module coordinates to image pixel positions. For version 1, mapPoint uses an affine map
 * built from the three finder centres alone. For higher versions, the constructor builds a grid
 * with one row and one column per alignment coordinate. Each cell's image position is predicted
 * from already placed neighbours and then corrected by searching the thresholded image for an
 * alignment pattern. mapPoint then interpolates bilinearly between the four cells around the
 * point.
 */
package app.barcode;

import com.google.zxing.qrcode.decoder.Version;

class SymbolGrid
{
   private int version;
   /**
    * Gray level below which a pixel counts as dark, both when scoring alignment patterns and when
    * taking the dark-pixel centroid.
    */
   private int threshold;
   private FinderPattern topLeft;
   private FinderPattern topRight;
   private FinderPattern bottomLeft;
   private GrayImage image;
   private DebugOverlay hint;
   /**
    * Indexed grid[y][x]; each cell pairs a module point with an image point. Stays null for
    * version 1.
    */
   private ScanContext[][] grid;
   private final static boolean debugFlag = false;

   SymbolGrid(int version, GrayImage image, int threshold, FinderPattern fpTopLeft, FinderPattern fpTopRight, FinderPattern fpBottomLeft, DebugOverlay debugOverlay)
   {
      this.version = version;
      this.image = image;
      this.threshold = threshold;
      topLeft = fpTopLeft;
      topRight = fpTopRight;
      bottomLeft = fpBottomLeft;
      hint = debugOverlay;

      if (version == 1) {
         return;
      }

      // Versions 2 to 6 have two alignment coordinates, so their grid is 2x2: the finder centres
      // sit at three corners and the single alignment pattern at [1][1].
      int dim = Version.getVersionForNumber(version).getAlignmentPatternCenters().length;

      grid = new ScanContext[dim][dim];
      for (int y=0; y<dim; y++) {
         for (int x=0; x<dim; x++) {
            grid[y][x] = new ScanContext(getCoordinate(x, y));
         }
      }
      grid[0][0] = new ScanContext(getCoordinate(0, 0));
      grid[0][dim-1] = new ScanContext(getCoordinate(dim-1, 0));
      grid[dim-1][0] = new ScanContext(getCoordinate(0, dim-1));

      grid[0][0].setImagePoint(topLeft.getCenter());
      grid[0][dim-1].setImagePoint(topRight.getCenter());
      grid[dim-1][0].setImagePoint(bottomLeft.getCenter());

      if (version < 7) {
         // The lone alignment pattern is predicted from the three finder centres and then searched
         // for.
         refineCell(grid[1][1], grid[0][0], grid[0][1], grid[1][0], true);

      }
      else {
         // Each cell is refined from three neighbours already holding an imagePoint, so the order of
         // these calls is required: row 0 and column 0 first, then the rest of row and column q.
         refineCell(grid[0][1], grid[0][0], grid[0][dim-1], grid[dim-1][0], true);
         refineCell(grid[1][0], grid[0][0], grid[0][dim-1], grid[dim-1][0], true);
         refineCell(grid[1][1], grid[0][0], grid[0][1], grid[1][0], true);

         for (int q=2; q<dim; q++) {
            // At q = dim-1 the edge cells are the finder corners and are left alone. At q = dim-2,
            // the next cell along the edge is that corner and serves as a reference. Smaller q use
            // cells of row or column 1 placed in earlier passes.
            if (q==dim-2) {
               refineCell(grid[0][q], grid[0][q-1], grid[0][q+1], grid[1][q-1], true);
               refineCell(grid[q][0], grid[q-1][0], grid[q+1][0], grid[q-1][1], true);
            }
            else if (q<dim-2) {
               refineCell(grid[0][q], grid[0][q-1], grid[1][q-2], grid[1][q-1], true);
               refineCell(grid[q][0], grid[q-1][0], grid[q-2][1], grid[q-1][1], true);
            }

            // Fills the rest of column q and row q toward the diagonal. Each cell uses the
            // diagonal predecessor plus two neighbours placed earlier in this pass or in a
            // previous one.
            for (int r=1; r<q; r++) {
               refineCell(grid[r][q], grid[r-1][q-1], grid[r-1][q], grid[r][q-1], true);
               refineCell(grid[q][r], grid[q-1][r-1], grid[q-1][r], grid[q][r-1], true);
            }
            refineCell(grid[q][q], grid[q-1][q-1], grid[q-1][q], grid[q][q-1], true);
         }
      }

      // improve finder pattern points
      if (version < 7) {
         // Replaces grid[1][1] with an unsearched prediction 3 modules further along both axes. In
         // version 2 (alignment centre 18, size 25), this lands on (21, 21) = (size-4, size-4),
         // mirroring the finder centres.
         ScanContext ctx = new ScanContext(new CrossPoint(grid[1][1].getModulePoint().x + 3, grid[1][1].getModulePoint().y + 3));
         refineCell(ctx, grid[1][1], grid[0][1], grid[1][0], false);
         // Assigned only after refineCell, since the old grid[1][1] is the origin of its
         // replacement.
         grid[1][1] = ctx;
      }
      else {
         // Moves each finder corner 3 modules inward, e.g. (3, 3) to (6, 6), onto the first and
         // last alignment coordinates. Every cell's module point then matches the anchors used by
         // interpolatePoint to choose a cell.
         ScanContext ctx = new ScanContext(new CrossPoint(grid[0][0].getModulePoint().x + 3, grid[0][0].getModulePoint().y + 3));
         refineCell(ctx, grid[0][0], grid[0][1], grid[1][0], false);
         grid[0][0] = ctx;

         ctx = new ScanContext(new CrossPoint(grid[0][dim-1].getModulePoint().x - 3, grid[0][dim-1].getModulePoint().y + 3));
         refineCell(ctx, grid[0][dim-1], grid[0][dim-2], grid[1][dim-1], false);
         grid[0][dim-1] = ctx;

         ctx = new ScanContext(new CrossPoint(grid[dim-1][0].getModulePoint().x + 3, grid[dim-1][0].getModulePoint().y - 3));
         refineCell(ctx, grid[dim-1][0], grid[dim-2][0], grid[dim-1][1], false);
         grid[dim-1][0] = ctx;
      }
   }

   /**
    * Module position of grid cell (ix, iy): an alignment pattern centre, except at the three
    * finder corners, which hold the finder centres.
    */
   private CrossPoint getCoordinate(int ix, int iy)
   {
      int[] anchors = Version.getVersionForNumber(version).getAlignmentPatternCenters();
      int last = anchors.length - 1;
      int size = 17 + 4 * version;
      if (ix == 0 && iy == 0) return new CrossPoint(3, 3);
      if (ix == last && iy == 0) return new CrossPoint(size - 4, 3);
      if (ix == 0 && iy == last) return new CrossPoint(3, size - 4);
      return new CrossPoint(anchors[ix], anchors[iy]);
   }

   /**
    * Predicts cellNew's image point with the linear map that sends cellLeft and cellTop, taken
    * relative to cellOrigin, exactly onto their image points. When movePoint is set, it then
    * searches around the prediction for the best alignment-pattern match. The three reference
    * cells need image points and must not be collinear in module space, since det is their cross
    * product.
    */
   private void refineCell(ScanContext cellNew, ScanContext cellOrigin, ScanContext cellTop, ScanContext cellLeft, boolean movePoint)
   {
      // compute linear transform
      int bx = cellOrigin.getModulePoint().x;
      int by = cellOrigin.getModulePoint().y;
      double a11 = cellLeft.getModulePoint().x - bx;
      double a21 = cellTop.getModulePoint().x - bx;
      double a12 = cellLeft.getModulePoint().y - by;
      double a22 = cellTop.getModulePoint().y - by;
      double det = a11 * a22 - a12 * a21;

      double originX = cellOrigin.getImagePoint().xCoord;
      double originY = cellOrigin.getImagePoint().yCoord;
      double b11 = cellTop.getImagePoint().xCoord - originX;
      double b21 = cellLeft.getImagePoint().xCoord - originX;
      double b12 = cellTop.getImagePoint().yCoord - originY;
      double b22 = cellLeft.getImagePoint().yCoord - originY;

      // Solves for the 2x2 map M. Check: applying M to cellLeft's module offset (a11, a12) gives
      // (b21, b22), its image offset.
      double m11 = (b21 * a22 - b11 * a12) / det;
      double m12 = (b11 * a11 - b21 * a21) / det;
      double m21 = (b22 * a22 - b12 * a12) / det;
      double m22 = (b12 * a11 - b22 * a21) / det;

      double posX = cellNew.getModulePoint().x;
      double posY = cellNew.getModulePoint().y;

      double offsetX = posX - bx;
      double offsetY = posY - by;

      double predictedX = originX + m11 * offsetX + m12 * offsetY;
      double predictedY = originY + m21 * offsetX + m22 * offsetY;
      cellNew.setImagePoint(new DoublePoint(predictedX, predictedY));

      if (!movePoint) {
         return;
      }

      // check imagePoint position
      DoublePoint[][] samplePoints = new DoublePoint[5][5];
      for (int relY=-2; relY<=2; relY++) {
         for (int relX=-2; relX<=2; relX++) {
            double curPosX = originX + m11*(offsetX+relX) + m12*(offsetY+relY);
            double curPosY = originY + m21*(offsetX+relX) + m22*(offsetY+relY);
            samplePoints[2+relY][2+relX] = new DoublePoint(curPosX, curPosY);
         }
      }

      // (sx, sy) spirals in half-module steps along M's axes. Its segment lengths run 1, 1, 2, 2 …
      // 6, 6, and the loop ends at the turn where len reaches 7.
      int len = 1;
      int ptr = 0;
      int dir = 0;
      double sx = 0;
      double sy = 0;
      DoublePoint bestPoint = null;
      int bestScore = Integer.MIN_VALUE;

      // search outward in a spiral for the offset whose 5x5 pattern fits best
      do {
         int score = 0;
         for (int relY=-2; relY<=2; relY++) {
            for (int relX=-2; relX<=2; relX++) {
               int sampleX = (int)(samplePoints[2+relY][2+relX].xCoord + sx);
               int sampleY = (int)(samplePoints[2+relY][2+relX].yCoord + sy);

               boolean isDark = image.pixelAt(sampleX, sampleY) < threshold;

               // The dark outer ring and centre and the light inner ring each score +1 on a match
               // and -1 otherwise, so 25 means every sample matched.
               if (isDark && (relY == -2 || relY == 2 || relX == -2 || relX == 2 || (relX == 0 && relY == 0))) {
                  score++;
               }
               else if (!isDark && relY >= -1 && relY <= 1 && relX >= -1 && relX <= 1 && !(relX == 0 && relY == 0)) {
                  score++;
               }
               else {
                  score--;
               }
            }
         }

         // Strict comparison keeps the earliest, nearest offset on ties; the first pass always
         // sets bestPoint.
         if (score > bestScore) {
            bestScore = score;
            bestPoint = new DoublePoint(predictedX + sx, predictedY + sy);
         }
         if (score == 25) {
            break;
         }

         ptr++;
         if (ptr > len) {
            ptr = 1;
            dir++;
            if (dir == 4) {
               dir = 0;
            }
            if (dir % 2 == 0) {
               len++;
            }
         }

         if (dir == 0) {
            sx += m11 / 2.0;
            sy += m21 / 2.0;
         }
         else if (dir == 1) {
            sx -= m12 / 2.0;
            sy -= m22 / 2.0;
         }
         else if (dir == 2) {
            sx -= m11 / 2.0;
            sy -= m21 / 2.0;
         }
         else if (dir == 3) {
            sx += m12 / 2.0;
            sy += m22 / 2.0;
         }
      }
      while (len < 7);

      // amp is the largest absolute entry of M, roughly pixels per module. Above 3, the best point
      // becomes the centroid of dark pixels within ±amp pixels; amp 4 scans about a 9x9 square.
      double dx = Math.max(Math.abs(m11), Math.abs(m12));
      double dy = Math.abs(m21);

      double amp = Math.max(Math.abs(Math.max(dx, dy)), Math.abs(m22));
      if (amp > 3) {
         int startY = (int)(bestPoint.yCoord - amp);
         int endY = (int)(bestPoint.yCoord + amp);

         int startX = (int)(bestPoint.xCoord - amp);
         int endX = (int) (bestPoint.xCoord + amp);

         int sumX = 0;
         int sumY = 0;
         int sumWeight = 0;
         for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
               if (image.pixelAt(x, y) < threshold) {
                  sumX += x;
                  sumY += y;
                  sumWeight++;
               }
            }
         }
         if (sumWeight > 0) {
            bestPoint.xCoord = sumX / (double)sumWeight;
            bestPoint.yCoord = sumY / (double)sumWeight;
         }
      }

      cellNew.setImagePoint(bestPoint);
   }

   /**
    * Writes into targetPoint when one is given, so callers can reuse it; alignmentOffset matters
    * only for version 1.
    */
   CrossPoint mapPoint(CrossPoint point, CrossPoint targetPoint, CrossPoint alignmentOffset)
   {
      if (targetPoint == null) {
         targetPoint = new CrossPoint();
      }

      if (version == 1) {
         return mapPointDirect(point, targetPoint, alignmentOffset);
      }
      else {
         return interpolatePoint(point, targetPoint);
      }
   }

   private CrossPoint interpolatePoint(CrossPoint point, CrossPoint targetPoint)
   {
      int cellX = 0;
      int cellY = 0;
      // Picks the last anchor below the point, capped at the second-to-last so index+1 exists.
      // With version 7 anchors 6, 22, 38, both x = 30 and x = 40 give cell 1, and x = 40
      // extrapolates.
      if (version >= 7) {
         int[] anchors = Version.getVersionForNumber(version).getAlignmentPatternCenters();
         for (int i=anchors.length-2; i>=0; i--) {
            if (point.x > anchors[i]) {
               cellX = i;
               break;
            }
         }
         for (int i=anchors.length-2; i>=0; i--) {
            if (point.y > anchors[i]) {
               cellY = i;
               break;
            }
         }
      }

      ScanContext fineTopLeft = grid[cellY][cellX];
      ScanContext fineTopRight = grid[cellY][cellX+1];
      ScanContext fineBottomLeft = grid[cellY+1][cellX];
      ScanContext fineBottomRight = grid[cellY+1][cellX+1];

      double posX = point.x;
      double posY = point.y;
      double x1 = fineTopLeft.getModulePoint().x;
      double x2 = fineTopRight.getModulePoint().x;
      double y1 = fineTopLeft.getModulePoint().y;
      double y2 = fineBottomLeft.getModulePoint().y;

      // Bilinear weights inside the cell; points outside the cell extrapolate.
      double rightWeight = (posX - x1) / (x2 - x1);
      double leftWeight = 1 - rightWeight;
      double bottomWeight = (posY - y1) / (y2 - y1);
      double topWeight = 1 - bottomWeight;

      // Both sums are the same bilinear blend, grouped differently; a point midway in the cell
      // takes 0.25 of each corner.
      double realPosX = (fineTopLeft.getImagePoint().xCoord * leftWeight + fineTopRight.getImagePoint().xCoord * rightWeight) * topWeight +
         (fineBottomLeft.getImagePoint().xCoord * leftWeight + fineBottomRight.getImagePoint().xCoord * rightWeight) * bottomWeight;
      double realPosY = (fineTopLeft.getImagePoint().yCoord * topWeight + fineBottomLeft.getImagePoint().yCoord * bottomWeight) * leftWeight +
         (fineTopRight.getImagePoint().yCoord * topWeight + fineBottomRight.getImagePoint().yCoord * bottomWeight) * rightWeight;

      // Casting truncates toward zero rather than rounding.
      targetPoint.x = (int)realPosX;
      targetPoint.y = (int)realPosY;

      return targetPoint;
   }

   private CrossPoint mapPointDirect(CrossPoint point, CrossPoint targetPoint, CrossPoint alignmentOffset)
   {
      boolean xMajor = false;
      double width = topRight.getCenter().xCoord - topLeft.getCenter().xCoord;
      double height = topRight.getCenter().yCoord - topLeft.getCenter().yCoord;
      // xMajor only chooses the order of terms; both branches compute the same affine map from
      // the finder centers.
      if (Math.abs(width) > Math.abs(height)) {
         xMajor = true;
      }

      // distance in modules between the finder pattern centers
      int sideLength = 10 + version * 4;
      double finalPosX, finalPosY;
      double b1, b2, t1, t2;

      if (xMajor) {
         b1 = topRight.getCenter().xCoord - topLeft.getCenter().xCoord;
         b2 = topRight.getCenter().yCoord - topLeft.getCenter().yCoord;
         t1 = bottomLeft.getCenter().xCoord - topLeft.getCenter().xCoord;
         t2 = bottomLeft.getCenter().yCoord - topLeft.getCenter().yCoord;

         // Module (3, 3) maps to the top-left centre. In version 1, sideLength is 14, so module
         // (10, 3) lands halfway toward the top-right centre.
         finalPosX = topLeft.getCenter().xCoord + b1 * (point.x - 3) / sideLength + (point.y - 3) * t1 / sideLength;
         finalPosY = topLeft.getCenter().yCoord + (point.y - 3) * t2 / sideLength + b2 * (point.x - 3) / sideLength;
      }
      else {
         b1 = bottomLeft.getCenter().xCoord - topLeft.getCenter().xCoord;
         b2 = bottomLeft.getCenter().yCoord - topLeft.getCenter().yCoord;
         t1 = topRight.getCenter().xCoord - topLeft.getCenter().xCoord;
         t2 = topRight.getCenter().yCoord - topLeft.getCenter().yCoord;

         finalPosX = topLeft.getCenter().xCoord + (point.y - 3) * b1 / sideLength + t1 * (point.x - 3) / sideLength;
         finalPosY = topLeft.getCenter().yCoord + t2 * (point.x - 3) / sideLength + (point.y - 3) * b2 / sideLength;
      }

      if (alignmentOffset != null) {
         // Adds a correction proportional to the distance from the finder, scaled by alignmentOffset
         // and both side lengths.
         finalPosX += alignmentOffset.x * b1 * (point.x - 3) / (2 * (10 + 4 * version) * (17 + 4 * version));
         // At point.y - 3 = 14 in version 1, this adds alignmentOffset.y * t2 / 42, since 14 / (2
         // * 14 * 21) = 1/42.
         finalPosY += alignmentOffset.y * t2 * (point.y - 3) / (2 * (10 + 4 * version) * (17 + 4 * version));
      }

      targetPoint.x = (int)finalPosX;
      targetPoint.y = (int)finalPosY;

      return targetPoint;
   }
}

/*
 * Builds one straight edge of a barcode from scan rectangles, fits a line to it, and then tests,
 * compares or extends that line. For directions 90 and 270 the line is x = gradient*y + intercept;
 * for the others it is y = gradient*x + intercept. addScan takes one point from each rectangle and
 * adds it to running sums. matchesScan does a trial least-squares fit on those sums to decide
 * whether a new scan continues the edge. fitLine then fixes gradient, intercept and line, dropping
 * outliers, before canJoin pairs edges, isNear compares them and trace lengthens the line by
 * sampling a GrayImage across it.
 */
package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An edge.
 */
class ScanEdge
{
   private static final boolean verbose = false;
   static final int SIDE_LEFT = 0;
   static final int SIDE_TOP = 1;
   static final int SIDE_RIGHT = 2;
   static final int SIDE_BOTTOM = 3;
   private DebugOverlay overlay;
   /**
    * Only 90, 180, 270 and 360 are handled. The values 90 and 270 are treated as vertical edges (x
    * depends on y), and 180 and 360 as horizontal ones.
    */
   private int direction;
   private int origin;
   /**
    * Set by fitLine, which stores each pass's values here. Read by matchesScan's callers, canJoin,
    * shiftLine and trace as the line's slope and offset in the form chosen by direction.
    */
   private double gradient;
   private double intercept;
   private ArrayList scans;
   private boolean fitted;
   /**
    * Running sums over the one point per scan picked in addScan. They stay in step with scans,
    * because fitLine subtracts a point whenever it removes that scan.
    */
   private double sumX = 0.0;
   private double sumY = 0.0;
   private double sumXY = 0.0;
   private double sumXX = 0.0;
   private double sumYY = 0.0;
   int edgeCount;
   boolean finished;
   /**
    * Union of all scans, built on the first getBounds call and returned unchanged afterwards.
    */
   private Rectangle bounds;
   private int expectedWidth;
   private LineSegment line;
   /**
    * -1 means getWidth averages the scans; any other value is returned as the width directly.
    */
   private int fixedWidth;
   /**
    * Chooses which side of each scan rectangle gives the edge point, and which way trace's
    * sampling span points.
    */
   private boolean reversed;
   /**
    * Sum of scan widths for vertical edges or heights for horizontal ones. It is divided by the
    * scan count in getWidth.
    */
   private int totalWidth;
   /**
    * Expected gap between paired edges in multiples of width, used by canJoin. A value of 0.0 on
    * either edge skips that test.
    */
   private double tolerance;
   /**
    * Threshold passed twice to GrayImage.traceLine. canJoin's modes 1 and 2 also compare it
    * between edges.
    */
   private int bwBound;
   /**
    * Width samples fed through addWidth, kept apart from totalWidth and the scans.
    */
   private int widthSum = 0;
   private int widthCount = 0;
   private Linkage chain;
   private ArrayList neighbours = null;

   /**
    * Integer average that truncates, so widths 7 and 8 give 15/2 = 7. It is 0 when no width has
    * been added.
    */
   int averageWidth()
   {
      if (widthCount == 0) return 0;
      return widthSum / widthCount;
   }

   void addWidth(int width)
   {
      widthSum += width;
      widthCount ++;
   }

   /**
    * Constructor.
    */
   ScanEdge(int direction, int origin, Rectangle initialScan, boolean reversed, double tolerance, int expectedWidth, int bwBound)
   {
      // Every field must be set before addScan runs, because addScan reads direction and reversed
      // and appends to scans and totalWidth. This means an edge built here never starts with an
      // empty scan list.
      this.origin = origin;
      this.direction = direction;
      this.reversed = reversed;
      this.tolerance = tolerance;
      this.expectedWidth = expectedWidth;
      this.bwBound = bwBound;
      finished = false;
      fitted = false;
      scans = new ArrayList();
      totalWidth = 0;
      fixedWidth = -1;
      addScan(initialScan);
   }

   ScanEdge(int direction, int origin, Rectangle initialScan, boolean reversed, double tolerance, int expectedWidth, int bwBound, DebugOverlay overlay)
   {
      this(direction, origin, initialScan, reversed, tolerance, expectedWidth, bwBound);
      this.overlay = overlay;
   }

   /**
    * Constructor to create new edge from an existing one.
    */
   ScanEdge(int digitCount, ScanEdge edge)
   {
      // Copies only direction and the line. The scan list stays null, so only methods that work on
      // the line can be used on the result.
      direction = edge.direction;
      reversed = false;

      // The offset is fixedWidth times 20/11 for digitCount 2, otherwise times 47/11; for a width of 11
      // that is 20 or 47 pixels. The product is taken in integers before it is stored as a double.
      int scale = (digitCount == 2 ? 20 : 47);
      double distance = edge.fixedWidth * scale / 11;

      // Splits distance into two parts whose absolute values add up to distance. For example,
      // distance 47 with gradient 0.5 gives a main-axis part of 47/1.5 ≈ 31.3 and a cross part of
      // ≈ 15.7. For direction 90 that cross part becomes negative because the gradient is
      // positive.
      double invAngle = 1.0 + Math.abs(edge.gradient);

      double axisDx = 0.0;
      double axisDy = 0.0;

      // Any direction outside the four cases leaves both offsets at 0, so the line is copied
      // unmoved.
      switch (direction)
      {
         case 90:
            axisDx = distance / invAngle;
            axisDy = distance - axisDx;
            if (edge.gradient > 0.0) axisDy = -axisDy;
            break;
         case 270:
            axisDx = -(distance / invAngle);
            axisDy = distance + axisDx;
            if (edge.gradient < 0.0) axisDy = -axisDy;
            break;
         case 180:
            axisDy = distance / invAngle;
            axisDx = distance - axisDy;
            if (edge.gradient > 0.0) axisDx = -axisDx;
            break;
         case 360:
            axisDy = -(distance / invAngle);
            axisDx = distance + axisDy;
            if (edge.gradient < 0.0) axisDx = -axisDx;
            break;
      }
      // The same offset is added to both endpoints, so the new line is parallel to the old one and
      // has the same length.
      line = new LineSegment(edge.line.getAX() + axisDx,
                             edge.line.getAY() + axisDy,
                             edge.line.getBX() + axisDx,
                             edge.line.getBY() + axisDy);
      fitted = false;
   }

   /**
    * finished is set, so trace returns at once, and the width is frozen at the original's width.
    * original must have scans or a fixed width, otherwise getWidth divides by zero.
    */
   ScanEdge(ScanEdge original, LineSegment line, int bwBound)
   {
      reversed = false;
      this.line = line;
      fixedWidth = original.getWidth();
      finished = true;
      fitted = false;
      this.bwBound = bwBound;
   }

   /**
    * Only the line and the threshold are set. Direction, gradient and fixedWidth keep their zero
    * defaults.
    */
   ScanEdge(LineSegment line, int bwBound)
   {
      this.line = line;
      this.bwBound = bwBound;
   }

   /**
    * Freeze the width at its current value.
    */
   void fixWidth()
   {
      // From here on getWidth ignores scans added or removed later. If the width is not yet fixed,
      // the edge needs at least one scan.
      fixedWidth = getWidth();
   }

   /**
    * Decommission a scanned edge.
    */
   void clearScans()
   {
      // Afterwards scans is null, so addScan, matchesScan, getBounds and an unfixed getWidth throw
      // NullPointerException. toString still works.
      scans.clear();
      scans = null;
      if (neighbours != null)
      {
         neighbours.clear();
         neighbours = null;
      }
   }

   int getBwBound()
   {
      return bwBound;
   }

   int getDirection()
   {
      return direction;
   }

   int getOrigin()
   {
      return origin;
   }

   /**
    * Get the scans.
    */
   ArrayList getScans()
   {
      return scans;
   }

   /**
    * Get bounds of the scans that make up this edge.
    */
   Rectangle getBounds()
   {
      // Needs at least one scan. Scans added after the first call are not part of the cached
      // union.
      if (bounds == null)
      {
         bounds = (Rectangle)scans.get(0);
         Iterator iterator = scans.iterator();
         while (iterator.hasNext()) bounds = bounds.union((Rectangle)iterator.next());
      }
      return bounds;
   }

   /**
    * Query the edge line.
    */
   LineSegment getLine()
   {
      return line;
   }

   DoublePoint getStartPoint()
   {
      return line.getPointA();
   }

   DoublePoint getEndPoint()
   {
      return line.getPointB();
   }

   /**
    * Get bounds of the edge line.
    */
   Rectangle getLineBounds()
   {
      return line.getBoundingBox();
   }

   void setChain(Linkage chain)
   {
      this.chain = chain;
   }

   Linkage getChain()
   {
      return chain;
   }

   /**
    * Convert to string format for debugging traces.
    */
   public String toString()
   {
      // The gradient is shown times 100 and truncated, so 0.257 prints as 25.
      String result = (reversed ? "startEdge" : "endEdge") + " >> " +
                      "  direction=" + direction +
                      "  gradient=" + (int)(gradient * 100.0) +
                      "  intercept=" + (int)intercept;
      if (line != null) result += "  line=(" + (int)line.getAX() + " , " + (int)line.getAY() + " )" +
                                  "  (" + (int)line.getBX() + " , " + (int)line.getBY() + " )";
      result +=   "  bwBound = " + bwBound +
                  (scans == null ? "" : "  scans=" + scans.size());
      if (chain != null) result += "\r\n" + chain;
      return result;
   }

   /**
    * Add a scan to the edge.
    */
   void addScan(Rectangle scan)
   {
      // Only the scan added just before is checked. A rectangle with the same x and y as that one
      // is ignored, so the sums and width count it once.
      if (scans.size() > 0)
      {
         Rectangle lastRect = (Rectangle)scans.get(scans.size() - 1);
         if ((lastRect.x == scan.x) && (lastRect.y == scan.y)) return;
      }
      // The width counted is the extent across the edge: rectangle width for 90/270 and height for
      // 180/360.
      totalWidth += (direction == 90) || (direction == 270) ? scan.width : scan.height;
      int x = 0;
      int y = 0;
      // Picks the rectangle side the edge runs along. For 90 when not reversed, a scan at x=10
      // with width 5 gives x=14; when reversed it gives x=10. Direction 270 takes the opposite
      // sides.
      switch (direction)
      {
         case 90:
            x = scan.x;
            if (!reversed) x += scan.width - 1;
            y = scan.y;
            break;
         case 270:
            x = scan.x;
            if (reversed) x += scan.width - 1;
            y = scan.y;
            break;
         case 180:
            x = scan.x;
            y = scan.y;
            if (!reversed) y += scan.height - 1;
            break;
         case 360:
            x = scan.x;
            y = scan.y;
            if (reversed) y += scan.height - 1;
            break;
      }
      // x*y and the squares are multiplied as int before being added to the double sums.
      sumX += x;
      sumY += y;
      sumXY += x * y;
      sumXX += x * x;
      sumYY += y * y;
      scans.add(scan);
   }

   /**
    * Get the current width of the edge.
    */
   int getWidth()
   {
      // Truncating average, so a total of 23 over 4 scans gives 5. With no scans and no fixed
      // width this divides by zero.
      return (fixedWidth == -1 ? totalWidth / scans.size() : fixedWidth);
   }

   /**
    * Check if a scan matches the current ending of the edge.
    */
   boolean matchesScan(Rectangle scan, boolean stringent)
   {
      // Only the last scan added, and the sums of all scans so far, are compared with the
      // candidate.
      boolean vertical = (direction == 90) || (direction == 270);
      Rectangle lastScan = (Rectangle)scans.get(scans.size() - 1);
      // The tolerance is width/divisor in integer division. For width 12 that is 2 pixels when
      // stringent and 6 otherwise.
      int divisor = (stringent ? 6 : 2);
      if (vertical)
      {
         // Along the edge the candidate must sit within the tolerance of the last scan: rows for
         // vertical edges, columns for horizontal ones.
         if (Math.abs(scan.y - lastScan.y) > getWidth() / divisor) return false;
      }
      else if (Math.abs(scan.x - lastScan.x) > getWidth() / divisor) return false;
      int scanCount = scans.size();
      // A single point gives a zero denominator, so no line can be fitted. The scan is compared
      // directly with the last one instead.
      if (scanCount == 1)
      {
         if (!stringent)
         {
            // Non-stringent: accepted when the two rectangles' extents across the edge overlap by
            // at least one pixel.
            if (vertical) return ((scan.x + scan.width - 1) >= lastScan.x) &&
                                 (scan.x <= (lastScan.x + lastScan.width - 1));
            else return ((scan.y + scan.height - 1) >= lastScan.y) &&
                        (scan.y <= (lastScan.y + lastScan.height - 1));
         }
         // Stringent: both the start position and the extent must differ by strictly less than
         // width/6.
         if (vertical) return (Math.abs(scan.x - lastScan.x) < getWidth() / divisor) &&
                              (Math.abs(scan.width - lastScan.width) < getWidth() / divisor);
         else return (Math.abs(scan.y - lastScan.y) < getWidth() / divisor) &&
                     (Math.abs(scan.height - lastScan.height) < getWidth() / divisor);
      }
      // Least-squares regression of the dependent coordinate on the other one: gradient = (nΣxy −
      // ΣxΣy)/(nΣy² − (Σy)²) for vertical edges, with x and y swapped for horizontal ones.
      double numerator = scanCount * sumXY - sumX * sumY;
      double denominator = 0.0;
      double interceptValue = 0.0;
      if (vertical)
      {
         denominator = scanCount * sumYY - sumY * sumY;
         interceptValue = sumYY * sumX - sumXY * sumY;
      }
      else
      {
         denominator = scanCount * sumXX - sumX * sumX;
         interceptValue = sumXX * sumY - sumXY * sumX;
      }
      // Trial fit only; the edge's own gradient and intercept stay untouched.
      double lineGradient = numerator / denominator;
      double lineIntercept = interceptValue / denominator;
      if (vertical)
      {
         // Predicted x at the candidate's row. The candidate is measured on the same side that
         // addScan would use for it.
         double diff = lineGradient * scan.y + lineIntercept;
         // For example, a fit x = 0.1y + 5 at y = 50 predicts 10. A scan with x = 12 at width 12
         // misses when stringent (2 is not below 2) but passes otherwise (2 < 6).
         if (((direction == 90) && reversed) || ((direction == 270) && !reversed)) return (Math.abs(scan.x - diff) < getWidth() / divisor);
         else return (Math.abs(scan.x + scan.width - 1 - diff) < getWidth() / divisor);
      }
      else
      {
         double diff = lineGradient * scan.x + lineIntercept;
         if (((direction == 180) && reversed) || ((direction == 360) && !reversed)) return (Math.abs(scan.y - diff) < getWidth() / divisor);
         else return (Math.abs(scan.y + scan.height - 1 - diff) < getWidth() / divisor);
      }
   }

   /**
    * Move the line and its intercept by the given offset.
    */
   void shiftLine(int distanceX, int distanceY)
   {
      // The gradient is unchanged. The intercept is the offset of the dependent coordinate, so
      // only the x shift moves it for vertical edges and only the y shift for horizontal ones.
      line.translate(distanceX, distanceY);
      if ((direction == 90) || (direction == 270)) intercept += distanceX;
      else intercept += distanceY;
   }

   /**
    * Fit a straight line to the edge.
    */
   final boolean fitLine(int mode)
   {
      // The flag is set before fitting, so the fit runs once per edge.
      if (fitted) return true;
      fitted = true;
      // Mode PATCH needs at least 8 scans, others need 3; falling below this after outliers
      // are removed fails the fit.
      int minScans = (mode == BarCode.PATCH ? 8 : 3);
      // Range of the independent coordinate over the scans that survive. It is reset on each pass
      // and becomes the line's endpoints.
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      // Each pass refits from the current sums and finds the single scan farthest from that fit.
      // That scan is dropped if its residual exceeds width/4; otherwise the loop ends. The edge
      // fails once fewer than minScans scans remain.
      while (true)
      {
         int scanCount = scans.size();
         if (scanCount < minScans) return false;
         double numerator = scanCount * sumXY - sumX * sumY;
         double denominator = 0.0;
         double interceptValue = 0.0;
         if ((direction == 90) || (direction == 270))
         {
            denominator = scanCount * sumYY - sumY * sumY;
            interceptValue = sumYY * sumX - sumXY * sumY;
         }
         else
         {
            denominator = scanCount * sumXX - sumX * sumX;
            interceptValue = sumXX * sumY - sumXY * sumX;
         }
         gradient = numerator / denominator;
         intercept = interceptValue / denominator;
         double maxDiff = 0.0;
         double currentDiff = 0.0;
         int maxIndex = -1;
         int maxDiffX = -1;
         int maxDiffY = -1;
         int maxWidth = -1;
         minX = Integer.MAX_VALUE;
         minY = Integer.MAX_VALUE;
         maxX = Integer.MIN_VALUE;
         maxY = Integer.MIN_VALUE;
         for (int i = 0; i < scanCount; i ++)
         {
            int x = 0;
            int y = 0;
            int width = 0;
            Rectangle scan = (Rectangle)scans.get(i);
            switch (direction)
            {
               case 90:
                  x = scan.x;
                  width = scan.width;
                  if (!reversed) x += width - 1;
                  y = scan.y;
                  // Residual along x: the scan's edge point minus the fitted x at its row. Its
                  // sign does not matter below.
                  currentDiff = x - gradient * y - intercept;
                  if (y < minY) minY = y;
                  if (y > maxY) maxY = y;
                  break;
               case 270:
                  x = scan.x;
                  width = scan.width;
                  if (reversed) x += width - 1;
                  y = scan.y;
                  currentDiff = x - gradient * y - intercept;
                  if (y < minY) minY = y;
                  if (y > maxY) maxY = y;
                  break;
               case 180:
                  x = scan.x;
                  y = scan.y;
                  width = scan.height;
                  if (!reversed) y += width - 1;
                  currentDiff = y - gradient * x - intercept;
                  if (x < minX) minX = x;
                  if (x > maxX) maxX = x;
                  break;
               case 360:
                  x = scan.x;
                  y = scan.y;
                  width = scan.height;
                  if (reversed) y += width - 1;
                  currentDiff = y - gradient * x - intercept;
                  if (x < minX) minX = x;
                  if (x > maxX) maxX = x;
                  break;
            }
            // Strictly greater, so among equal residuals the first scan found is kept as the
            // worst.
            if (Math.abs(currentDiff) > maxDiff)
            {
               maxDiff = Math.abs(currentDiff);
               maxIndex = i;
               maxDiffX = x;
               maxDiffY = y;
               maxWidth = width;
            }
         }
         // Integer threshold, so width 12 gives 3 and a residual of 3.5 drops the scan. A residual
         // above this bound is above zero, so maxIndex has been set.
         if (maxDiff > getWidth() / 4)
         {
            // The removed point and width also come out of the sums and totalWidth. The next
            // pass's fit and an unfixed width then leave it out.
            scans.remove(maxIndex);
            sumX -= maxDiffX;
            sumY -= maxDiffY;
            sumXY -= maxDiffX * maxDiffY;
            sumXX -= maxDiffX * maxDiffX;
            sumYY -= maxDiffY * maxDiffY;
            totalWidth -= maxWidth;
         }
         else break;
      }
      // Endpoint A is at the smallest row (or column) of the kept scans, and B at the largest. For
      // example, rows 100 to 160 with x = 0.1y + 20 give (30,100) to (36,160).
      if ((direction == 90) || (direction == 270)) line = new LineSegment(gradient * minY + intercept, minY, gradient * maxY + intercept, maxY);
      else line = new LineSegment(minX, gradient * minX + intercept, maxX, gradient * maxX + intercept);
      return true;
   }

   /**
    * Query the gradient of the edge.
    */
   double getGradient()
   {
      return gradient;
   }

   double getIntercept()
   {
      return intercept;
   }

   /**
    * Test whether this edge lies in the same continuita as anoter edge.
    */
   boolean canJoin(ScanEdge other, int type, int mode, DebugOverlay debug)
   {
      // In mode 1 the bwBound values must be equal and not 128, and in mode 2 they must differ.
      // Other modes skip this test.
      if (direction != other.getDirection()) return false;
      int otherBound = other.getBwBound();
      if (mode == 1)
      {
         if (bwBound != otherBound) return false;
         if (bwBound == 128) return false;
      }
      else if (mode == 2)
      {
         if (bwBound == otherBound) return false;
      }
      // Midpoints of the two lines. They are used for ordering, spacing and projection below.
      double avgStartX = (getStartPoint().getXCoord() + getEndPoint().getXCoord()) / 2.0;
      double avgStartY = (getStartPoint().getYCoord() + getEndPoint().getYCoord()) / 2.0;
      double avgEndX = (other.getStartPoint().getXCoord() + other.getEndPoint().getXCoord()) / 2.0;
      double avgEndY = (other.getStartPoint().getYCoord() + other.getEndPoint().getYCoord()) / 2.0;
      // Orders the pair by direction. For 90 this edge's midpoint must be left of the other's, for
      // 270 right of it, for 180 above it, and for every other direction below it.
      if (direction == 90)
      {
         if (avgStartX >= avgEndX) return false;
      }
      else if (direction == 270)
      {
         if (avgStartX <= avgEndX) return false;
      }
      else if (direction == 180)
      {
         if (avgStartY >= avgEndY) return false;
      }
      else if (avgStartY <= avgEndY) return false;
      // The five postal types switch to stricter width ratios and spacing rules instead of the
      // projection test.
      boolean linCodeMode = false;
      if (type == BarCode.POSTNET) linCodeMode = true;
      else if (type == BarCode.PLANET) linCodeMode = true;
      else if (type == BarCode.RM4SCC) linCodeMode = true;
      else if (type == BarCode.AUSTRALIANPOST) linCodeMode = true;
      else if (type == BarCode.INTELLIGENTMAIL) linCodeMode = true;
      int widthVal = other.getWidth();
      int minWidthAllowed = 0;
      int maxWidthAllowed = 0;
      // The width must lie in a band around the other edge's width. For a width of 10 that is 8 to
      // 11 in postal mode and 6 to 20 otherwise.
      if (linCodeMode)
      {
         minWidthAllowed = 8 * widthVal / 10;
         maxWidthAllowed = 11 * widthVal / 10;
      }
      else
      {
         minWidthAllowed = 2 * widthVal / 3;
         maxWidthAllowed = 2 * widthVal;
      }
      if ((getWidth() < minWidthAllowed) || (getWidth() > maxWidthAllowed)) return false;
      if (!linCodeMode)
      {
         if (Math.abs(getGradient() - other.getGradient()) > 0.3) return false;
      }
      // Compares the two fitted lines at this edge's start point. That separation must be within 4
      // widths of width*tolerance for each edge; with width 10 and tolerance 5 this accepts 10 to
      // 90.
      if ((tolerance != 0.0) && (other.tolerance != 0.0))
      {
         double colinearX = 0.0;
         double colinearY = 0.0;
         double colinear = 0.0;
         if ((direction == 90) || (direction == 270)) colinearX = getGradient() * getStartPoint().getYCoord() + getIntercept() - other.getGradient() * getStartPoint().getYCoord() - other.getIntercept();
         else colinearX = getGradient() * getStartPoint().getXCoord() + getIntercept() - other.getGradient() * getStartPoint().getXCoord() - other.getIntercept();
         colinear = Math.abs(colinearX);
         if (Math.abs(colinear - getWidth() * tolerance) > 4 * getWidth()) return false;
         if (Math.abs(colinear - other.getWidth() * other.tolerance) > 4 * other.getWidth()) return false;
      }
      // Chains are compared only when both edges have one. A missing chain on either side skips
      // the test.
      if ((getChain() != null) && (other.getChain() != null))
      {
         Linkage link = getChain();
         Linkage otherLink = other.getChain();
         if ((link == null) || (otherLink == null)) return false;
         if (!link.isCompatible(otherLink)) return false;
      }
      // In postal mode the midpoints must be at least 65 pixels apart along the main axis. The
      // line joining them must have a slope of at most 0.175, and the spacing must then fit the
      // type's expected length.
      if (linCodeMode)
      {
         int distance = 0;
         double gradient = 0.0;
         if ((direction == 90) || (direction == 270))
         {
            distance = (int)Math.abs(avgEndX - avgStartX);
            if (Math.abs(avgEndX - avgStartX) < 65.0) return false;
            gradient = (avgEndY - avgStartY) / (avgEndX - avgStartX);
         }
         else
         {
            distance = (int)Math.abs(avgEndY - avgStartY);
            if (Math.abs(avgEndY - avgStartY) < 65.0) return false;
            gradient = (avgEndX - avgStartX) / (avgEndY - avgStartY);
         }
         if (Math.abs(gradient) > 0.175) return false;
         int size = (getWidth() + other.getWidth()) / 2;
         int minLengthChars = 0;
         int maxLengthChars = 1000;
         if (type == BarCode.POSTNET)
         {
            // Spacing is turned into a count as (17*distance/size)/2 − 1 in integers. For example,
            // size 17 and distance 128 give 128/2 − 1 = 63, which is accepted. Only counts near
            // 63, 103 or 123 pass.
            int multiplier = 17 * distance / size;
            multiplier = (multiplier / 2) - 1;
            if ((Math.abs(multiplier - 63) < 6) || (Math.abs(multiplier - 103) < 10) || (Math.abs(multiplier - 123) < 12)) return true;
            else return false;
         }
         // Accepted spacing runs from minLengthChars*size/5 to maxLengthChars*size/4. For PLANET
         // with size 10 that is 110 to 200 pixels.
         if (type == BarCode.PLANET)
         {
            minLengthChars = 55;
            maxLengthChars = 80;
         }
         else if (type == BarCode.RM4SCC)
         {
            minLengthChars = 30;
            maxLengthChars = 47;
         }
         else if (type == BarCode.AUSTRALIANPOST)
         {
            // Same count as for POSTNET, accepted near 73, 103 or 133 with narrower bands.
            int multiplier = 17 * distance / size;
            multiplier = (multiplier / 2) - 1;
            if ((Math.abs(multiplier - 73) < 3) || (Math.abs(multiplier - 103) < 5) || (Math.abs(multiplier - 133) < 6)) return true;
            else return false;
         }
         else if (type == BarCode.INTELLIGENTMAIL)
         {
            minLengthChars = 58;
            maxLengthChars = 72;
         }
         int minLength = minLengthChars * size / 5;
         int maxLength = maxLengthChars * size / 4;
         return ((distance >= minLength) && (distance <= maxLength));
      }
      // Projects this edge's midpoint onto the other edge's fitted line. It uses the
      // foot-of-perpendicular formula, but with this edge's gradient in place of the other's; the
      // two differ by at most 0.3 here.
      double projectedX = 0.0;
      double projectedY = 0.0;
      if ((direction != 90) && (direction != 270))
      {
         projectedX = ((getStartPoint().getXCoord() + getEndPoint().getXCoord()) / 2.0 +
                 getGradient() * (getStartPoint().getYCoord() + getEndPoint().getYCoord()) / 2.0 -
                 getGradient() * other.getIntercept()) / (1.0 + getGradient() * other.getGradient());
         projectedY = other.getGradient() * projectedX + other.getIntercept();
      }
      else
      {
         projectedY = ((getStartPoint().getYCoord() + getEndPoint().getYCoord()) / 2.0 +
                 getGradient() * (getStartPoint().getXCoord() + getEndPoint().getXCoord()) / 2.0 -
                 getGradient() * other.getIntercept()) / (1.0 + getGradient() * other.getGradient());
         projectedX = other.getGradient() * projectedY + other.getIntercept();
      }
      double otherLength = other.getStartPoint().distanceTo(other.getEndPoint());
      double startDistance = other.getStartPoint().distanceToCoords(projectedX, projectedY);
      double endDistance = other.getEndPoint().distanceToCoords(projectedX, projectedY);
      // Accepted when the projected point lies between the other edge's endpoints, or within one
      // width beyond either end.
      if ((startDistance < otherLength) && (endDistance < otherLength)) return true;
      if ((Math.abs(startDistance - otherLength) < getWidth()) || (Math.abs(endDistance - otherLength) < getWidth())) return true;
      return false;
   }

   final void addNeighbour(ScanEdge edge)
   {
      // The list is created on the first add, so getNeighbours returns null until then.
      if (neighbours == null) neighbours = new ArrayList();
      neighbours.add(edge);
   }

   void clearNeighbours()
   {
      // Empties the list but keeps it.
      if (neighbours != null) neighbours.clear();
   }

   ArrayList getNeighbours()
   {
      return neighbours;
   }

   boolean isNear(ScanEdge edge)
   {
      if (this == edge) return true;
      // The tolerance is a quarter of the frozen width, so it relies on fixedWidth having been
      // set.
      double epsilon = fixedWidth / 4.0;
      // Matches when both pairs of endpoints agree within the tolerance. Otherwise it checks
      // whether any endpoint of one line is within the tolerance of the other line by
      // projectionDistance.
      if ((Math.abs(line.getPointA().getXCoord() - edge.line.getPointA().getXCoord()) < epsilon) &&
          (Math.abs(line.getPointA().getYCoord() - edge.line.getPointA().getYCoord()) < epsilon) &&
          (Math.abs(line.getPointB().getXCoord() - edge.line.getPointB().getXCoord()) < epsilon) &&
          (Math.abs(line.getPointB().getYCoord() - edge.line.getPointB().getYCoord()) < epsilon)) return true;
      double dist1 = line.projectionDistance(edge.line.getPointA());
      double dist2 = line.projectionDistance(edge.line.getPointB());
      double dist3 = edge.line.projectionDistance(line.getPointA());
      double dist4 = edge.line.projectionDistance(line.getPointB());
      double minDist = Math.min(Math.min(dist1, dist2), Math.min(dist3, dist4));
      return (minDist < epsilon);
   }

   /**
    * Extend the line at both ends while the runs across it keep matching the edge profile.
    */
   void trace(GrayImage image, int[] buffer, boolean stringent, DebugOverlay debug)
   {
      // Runs at most once; both exits below set finished.
      if (finished) return;
      int divisor = (stringent ? 6 : 2);
      int matchDirection = 1;
      // (normX, normY) is the unit normal for the slope. fixed is the frozen width scaled by
      // normY², and the span (dx, dy) sets half of each sampling cut across the edge. For example,
      // gradient 0 and width 12 give dx=12, dy=0; gradient 1 gives fixed=6 and dy=6.
      double magnitude = Math.sqrt(gradient * gradient + 1.0);
      double normX = gradient / magnitude;
      double normY = 1.0 / magnitude;
      int fixed = (int)(fixedWidth * normY * normY);
      int dx = fixed;
      int dy = (int)(fixedWidth * normY * normX);
      // For 180 and 360 the span is rotated a quarter turn and the walk steps along x
      // (matchDirection 0) instead of y.
      switch (direction)
      {
         case 90:
            dy = -dy;
            break;
         case 180:
            matchDirection = 0;
            int temp = dx;
            dx = -dy;
            dy = temp;
            break;
         case 270:
            dx = -dx;
            break;
         case 360:
            matchDirection = 0;
            temp = dx;
            dx = dy;
            dy = -temp;
            break;
      }
      if (!reversed)
      {
         dx = -dx;
         dy = -dy;
      }
      // With a chain, the line is handed to the linkage offset by the span, doubled when not
      // reversed, and the image is not sampled.
      Linkage linkage = getChain();
      if (linkage != null)
      {
         if (!reversed)
         {
            dx *= 2;
            dy *= 2;
         }
         linkage.addOffset(line, -dx, -dy);
         finished = true;
         return;
      }
      // The walk runs over the current line's range of the stepping coordinate, truncated to int.
      int startCoord = 0;
      int endCoord = 0;
      if (matchDirection != 0)
      {
         startCoord = (int)line.getPointA().getYCoord();
         endCoord = (int)line.getPointB().getYCoord();
      }
      else
      {
         startCoord = (int)line.getPointA().getXCoord();
         endCoord = (int)line.getPointB().getXCoord();
      }
      // Holds the average widths of the expectedWidth−3 runs after the edge's run, so
      // expectedWidth must be at least 3.
      double[] rowTotals = new double[expectedWidth - 3];
      int totalRows = 0;
      for (int i = 0; i < expectedWidth - 3; i ++) rowTotals[i] = 0.0;
      // First pass over the existing line: each cut that checkRun accepts adds its run widths to
      // rowTotals and is counted.
      for (int i = startCoord; i <= endCoord; i ++)
      {
         int x = 0;
         int y = 0;
         if (matchDirection != 0)
         {
            y = i;
            x = (int)(gradient * y + intercept);
         }
         else
         {
            x = i;
            y = (int)(gradient * x + intercept);
         }
         int runCount = 0;
         runCount = image.traceLine(x - dx, y - dy, x + dx, y + dy, buffer, bwBound, bwBound);
         if (checkRun(-1, rowTotals, runCount, buffer, fixed, debug)) totalRows ++;
      }
      // With no accepted cut the totals stay 0 and totalRows is 0. checkRun then applies only its
      // run-count tests during the extension walks.
      if (totalRows > 0) for (int i = 0; i < expectedWidth - 3; i ++) rowTotals[i] /= totalRows;
      EdgeTracker startTracker = new EdgeTracker(startCoord, false);
      int index = startCoord;
      // Walks backwards from the start. A cut that matches the averaged profile is pushed; a
      // non-matching cut is skipped while it is within fixed/divisor steps of the tracker's peek.
      // For example, with fixed 12 and stringent, more than 2 steps away stops the walk.
      while (true)
      {
         int x = 0;
         int y = 0;
         if (matchDirection != 0)
         {
            y = index;
            x = (int)(gradient * y + intercept);
         }
         else
         {
            x = index;
            y = (int)(gradient * x + intercept);
         }
         int runCount = image.traceLine(x - dx, y - dy, x + dx, y + dy, buffer, bwBound, bwBound);
         if (checkRun(totalRows, rowTotals, runCount, buffer, fixed, debug)) startTracker.push(index);
         else if (startTracker.peek() - index <= (fixed / divisor)) {}
         else break;
         index --;
      }
      // The start point only ever moves outward. Its other coordinate is recomputed from the
      // fitted line.
      if (startTracker.peek() < startCoord)
      {
         if (matchDirection != 0)
         {
            line.setAX(gradient * startTracker.peek() + intercept);
            line.setAY(startTracker.peek());
         }
         else
         {
            line.setAY(gradient * startTracker.peek() + intercept);
            line.setAX(startTracker.peek());
         }
      }
      EdgeTracker endTracker = new EdgeTracker(endCoord, true);
      index = endCoord;
      // Mirrors the backward walk, stepping forwards from the end coordinate.
      while (true)
      {
         int x = 0;
         int y = 0;
         if (matchDirection != 0)
         {
            y = index;
            x = (int)(gradient * y + intercept);
         }
         else
         {
            x = index;
            y = (int)(gradient * x + intercept);
         }
         int runCount = image.traceLine(x - dx, y - dy, x + dx, y + dy, buffer, bwBound, bwBound);
         if (checkRun(totalRows, rowTotals, runCount, buffer, fixed, debug)) endTracker.push(index);
         else if (index - endTracker.peek() <= (fixed / divisor)) {}
         else break;
         index ++;
      }
      if (endTracker.peek() > endCoord)
      {
         if (matchDirection != 0)
         {
            line.setBX(gradient * endTracker.peek() + intercept);
            line.setBY(endTracker.peek());
         }
         else
         {
            line.setBY(gradient * endTracker.peek() + intercept);
            line.setBX(endTracker.peek());
         }
      }
      finished = true;
   }

   /**
    * Check one run across the edge. A negative row count accumulates the run widths into the totals,
    * a positive one compares the run against the averaged totals.
    */
   private final boolean checkRun(int totalRows, double rowTotals[], int runCount, int[] runs, int fixed, DebugOverlay debug)
   {
      // Finds the run in which the running total first reaches 3/4 of fixed; for fixed 12 that is
      // 9. Runs 5 and 6 reach it at index 1.
      int blackStart;
      int sum = 0;
      for (blackStart = 0; blackStart < runCount; blackStart ++)
      {
         sum += runs[blackStart];
         if (sum >= fixed * 3 / 4) break;
      }
      // The cut is rejected if the runs never reach that mark, if the mark falls in an
      // even-indexed run, or if that run is shorter than fixed/2.
      if (blackStart == runCount) return false;
      if (blackStart % 2 == 0) return false;
      if (runs[blackStart] < fixed / 2) return false;
      // The runs left after that run must number within 2 of expectedWidth. This also guarantees
      // the expectedWidth−3 runs read below exist.
      int blackWidth = runCount - blackStart - 1;
      if ((blackWidth < expectedWidth - 2) || (blackWidth > expectedWidth + 2)) return false;
      if (totalRows == 0) return true;
      if (totalRows > 0)
      {
         boolean acceptRun = true;
         // Each run is checked against half its average. A run differing by more than 2 fails only
         // if it is below half or above double the average. For example, with average 8, runs 3
         // and 10 pass, while 1 and 17 fail.
         for (int i = 0; i < expectedWidth - 3; i ++)
         {
            if (Math.abs(runs[i + blackStart + 1] - rowTotals[i] / 2.0) > 2.0)
            {
               if (runs[i + blackStart + 1] < rowTotals[i] / 2.0) acceptRun = false;
               else if (runs[i + blackStart + 1] > rowTotals[i] * 2.0) acceptRun = false;
            }
         }
         return acceptRun;
      }
      // Reached only for negative totalRows. It adds the expectedWidth−3 runs after the edge's run
      // into the totals for trace's first pass.
      for (int i = blackStart + 1; i < blackStart + expectedWidth - 2; i ++) rowTotals[i - blackStart - 1] += runs[i];
      return true;
   }
}

/*
 * Holds a point with double coordinates and measures the Euclidean distance from it to another
 * point or to a raw x, y pair.
 */
package app.barcode;

class DoublePoint {

   double  xCoord;
   double  yCoord;

   DoublePoint(double x, double y) {
      this.xCoord = x;
      this.yCoord = y;
   }

   private double squaredDistanceTo(DoublePoint point) {
      double dx = xCoord - point.xCoord;
      double dy = yCoord - point.yCoord;
      return dx*dx + dy*dy;
   }

   double distanceTo(DoublePoint point) {
      return Math.sqrt(squaredDistanceTo(point));
   }

   /**
    * Gives the same distance as distanceTo but takes raw coordinates; for example, (0,0) to (3,4)
    * gives 5.0.
    */
   double distanceToCoords(double x, double y) {
      double dx = x - xCoord;
      double dy = y - yCoord;
      return Math.sqrt(dx*dx + dy*dy);
   }

   double getXCoord() {
      return xCoord;
   }

   double getYCoord() {
      return yCoord;
   }

   public String toString() {
      return "PointDouble  x = " + xCoord + "  y = " + yCoord;
   }
}

package app.barcode;

import java.awt.Rectangle;

/** Represents a line segment in two-space. */
class LineSegment {
  private DoublePoint pointA;
  private DoublePoint pointB;

  LineSegment(double aX, double aY, double bX, double bY) {
    pointA = new DoublePoint(aX, aY);
    pointB = new DoublePoint(bX, bY);
  }

  DoublePoint getPointA() { return pointA; }
  DoublePoint getPointB() { return pointB; }
  double getAX() { return pointA.xCoord; }
  void setAX(double value) { pointA.xCoord = value; }
  double getAY() { return pointA.yCoord; }
  void setAY(double value) { pointA.yCoord = value; }
  double getBX() { return pointB.xCoord; }
  void setBX(double value) { pointB.xCoord = value; }
  double getBY() { return pointB.yCoord; }
  void setBY(double value) { pointB.yCoord = value; }

  /** Returns the bounding box of this line segment. */
  Rectangle getBoundingBox() {
    // Width and height come from truncated coordinates. A.x 1.7 and B.x 4.2 give x 1 and width 3.
    int x = (int) Math.min(getAX(), getBX());
    int y = (int) Math.min(getAY(), getBY());
    int width = Math.abs((int) getAX() - (int) getBX());
    int height = Math.abs((int) getAY() - (int) getBY
                          ());
    return new Rectangle(x, y, width, height);
  }

  /** Returns the projection of the supplied point onto the line
   * through this segment. */
  DoublePoint intersect(DoublePoint point) {
    double dropX = (pointA.xCoord - pointB.xCoord);
    double dropY = (pointA.yCoord - pointB.yCoord);
    double dropXX = dropX * dropX;
    double dropYY = dropY * dropY;
    // Divides by the squared segment length, so a segment with A equal to B yields NaN.
    double x = (dropYY * pointA.xCoord + dropXX * point.xCoord + dropX * dropY * (point.yCoord - pointA.yCoord)) / (dropXX + dropYY);
    double y = (dropXX * pointA.yCoord + dropYY * point.yCoord + dropX * dropY * (point.xCoord - pointA.xCoord)) / (dropXX + dropYY);
    return new DoublePoint(x, y);
  }
  
  /** Returns the distance between the projection of the supplied
   * point and the supplied point. */
  double projectionDistance(DoublePoint point) {
    return intersect(point).distanceTo(point);
  }

  void translate(int xOffset, int yOffset) {
    // Moves the shared point objects in place, so points obtained from getPointA and getPointB
    // move too.
    pointA.xCoord += xOffset;
    pointA.yCoord += yOffset;
    pointB.xCoord += xOffset;
    pointB.yCoord += yOffset;
  }

  /** Extends this segment so that it covers the projections of the
   * supplied segment's end points. */
  void adjustWith(LineSegment newLine) {
    // B is adjusted against the segment as already extended for A.
    adjustPoint(newLine.getPointA());
    adjustPoint(newLine.getPointB());
  }

  private void adjustPoint(DoublePoint point) {
    DoublePoint intersect = intersect(point);
    double d1 = intersect.distanceTo(pointA);
    double d2 = intersect.distanceTo(pointB);
    double d3 = pointA.distanceTo(pointB);
    // Only projections outside A..B move an end. For A(0,0), B(10,0) and point (15,3), the
    // projection is (15,0) with d1=15 and d2=5, so B becomes (15,0).
    if((d1 > d3) && (d1 > d2)) {
      // point C is not between point A and B, and further from A than B.
      pointB.xCoord = intersect.xCoord;
      pointB.yCoord = intersect.yCoord;
    }else if((d2 > d3) && (d2 > d1)) {
      // point C is not between point A and B, and further from B than A.
      pointA.xCoord = intersect.xCoord;
      pointA.yCoord = intersect.yCoord;
    }
  }

}

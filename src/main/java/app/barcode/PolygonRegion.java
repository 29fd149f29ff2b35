/*
 * Wraps java.awt.Polygon with the region tests used for hit-testing and overlap. Point containment
 * truncates double coordinates to int. The rectangle test accepts when the rectangle covers the
 * polygon's bounding box, or when a corner of the rectangle lies inside both the box and the
 * polygon. The polygon-overlap test rejects on disjoint bounding boxes, then checks vertices and
 * diagonal midpoints. Equality compares vertex lists as cyclic sequences in either winding
 * direction, and hashCode uses only the bounds so it agrees with equals.
 */
package app.barcode;

import java.awt.Polygon;
import java.awt.Rectangle;

class PolygonRegion extends Polygon {

  PolygonRegion(int xpoints[], int ypoints[], int npoints) {
    super(xpoints, ypoints, npoints);
  }

  boolean containsPoint(DoublePoint pt) {
    // The int cast truncates, so (2.9, 3.9) is tested as the point (2, 3).
    if (contains((int)pt.xCoord, (int)pt.yCoord))
      return true;
    return false;
  }

  boolean intersectsRect(Rectangle r) {
    Rectangle pr = getBounds();
    if (pr.intersects(r) == false)
      return false;
    // If clipping the bounds to r leaves them unchanged, r covers the whole bounding box and
    // therefore the whole polygon.
    if (pr.intersection(r).equals(pr))
      return true;
    // From here the result depends only on whether some corner of r falls inside the polygon; the
    // bounds check rejects corners outside the box before the exact polygon test.
    if (pr.contains(r.x, r.y) && contains(r.x, r.y))
      return true;
    if (pr.contains(r.x + r.width, r.y) && contains(r.x + r.width, r.y))
      return true;
    if (pr.contains(r.x, r.y + r.height) && contains(r.x, r.y + r.height))
      return true;
    if (pr.contains(r.x + r.width, r.y + r.height) && contains(r.x + r.width, r.y + r.height))
      return true;
    return false;
  }

  boolean overlaps(PolygonRegion pr) {
    // test for overlap
    if (getBounds().intersects(pr.getBounds() ) == false)
      return false;
    for (int i = 0; i < npoints; i++)
      if (pr.contains(xpoints[i], ypoints[i]))
        return true;
    for (int i = 0; i < pr.npoints; i++)
      if (contains(pr.xpoints[i], pr.ypoints[i]))
        return true;
    // The midpoint of vertices 0 and 2 catches shapes that cross without either holding a vertex
    // of the other; it needs at least three vertices in each polygon.
    if (pr.contains((xpoints[0] + xpoints[2])/2, (ypoints[0] + ypoints[2])/2))
      return true;
    if (contains((pr.xpoints[0] + pr.xpoints[2])/2, (pr.ypoints[0] + pr.ypoints[2])/2))
      return true;
    return false;
  }

  public boolean equals(Object obj) {
    if ((obj instanceof PolygonRegion) == false)
      return false;
    PolygonRegion pr = (PolygonRegion)obj;
    if (pr.getBounds().equals(getBounds()) == false)
      return false;
    if (pr.npoints != npoints)
      return false;
    // find reference coordinate
    int offset = 0;
    // Finds the index in pr of this polygon's first vertex; offset ends at npoints when no vertex
    // matches.
    while (offset < npoints) {
      if (pr.xpoints[offset] != xpoints[0] || pr.ypoints[offset] != ypoints[0]) 
        offset++;
      else
        break;
    }
    if (offset == npoints)
      return false;
    // check ascending
    int i = 1;
    while (i < npoints) {
      // Forward walk with wraparound: with npoints 4 and offset 3, vertex i=1 is compared with pr
      // index 0.
      int s = i + offset;
      if (s >= npoints)
        s = s - npoints;
      if (pr.xpoints[s] != xpoints[i] || pr.ypoints[s] != ypoints[i])
        break;
      i++;
    }
    if (i == npoints)
      return true;
    // descending
    int s = npoints - 1;
    // Accepts the same vertices listed in reverse winding: vertex s is compared with pr index
    // offset - s, wrapped, so with offset 0 and npoints 4, s=3 maps to pr index 1.
    while(s >= 0) {
      i = offset - s;
      if (i < 0)
        i = i + npoints;
      if (pr.xpoints[i] != xpoints[s] || pr.ypoints[i] != ypoints[s])
        return false;
      s--;
    }
    return true;
  }

  public int hashCode() {
    // Depends only on the bounds, which equal polygons share whatever their vertex order.
    return getBounds().hashCode();
  }

  public String toString() {
    // Each vertex is written as two spaces followed by "(x,y)".
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < npoints; i++)
      out.append("  ("+xpoints[i]+","+ypoints[i]+")");
    return new String(out);
  }
}

/*
 * Overwrites with 255 the row or column pixels that lie inside the polygon of each known barcode.
 * It also tests whether a scan edge's rectangles touch any such polygon. The region list is kept
 * by reference.
 */
package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Class to mask out pixels of rows and columns that lie inside
 * already known barcode regions.
 **/

class RegionMask {
	private ArrayList regions;
	
	RegionMask(ArrayList regionList) {
		regions = regionList;
	}
	
	void markRow(int y, int[] rowPixels) {
		for (int i = 0; i < regions.size(); i++) {
			BarCode b = (BarCode) regions.get(i);
			Rectangle r = b.getBoundingRect();
			// The span is narrowed from the bounding rectangle to the first and last x the polygon
			// contains on this row. Everything between them is filled. If no pixel is contained, e
			// ends below s and nothing is written.
			if ((y >= r.y) && (y < r.y + r.height)) {
				PolygonRegion pr = b.getPolygon();
				int s = r.x;
				while ((s < r.x + r.width) && (!pr.contains(s, y))) {
					s++;
				}
				int e = r.x + r.width - 1;
				while ((e >= r.x) && (!pr.contains(e, y))) {
					e--;
				}
				if (s < 0) s = 0;
				if (e >= rowPixels.length) e = rowPixels.length - 1;
				for (; s <= e; s++) {
					rowPixels[s] = 255;
				}
			}
		}
	}
	
	void markColumn(int x, int[] columnPixels) {
		for (int i = 0; i < regions.size(); i++) {
			BarCode b = (BarCode) regions.get(i);
			Rectangle r = b.getBoundingRect();
			// Mirrors markRow along y for column x, clamping the span to the array before filling.
			if ((x >= r.x) && (x < r.x + r.width)) {
				PolygonRegion pr = b.getPolygon();
				int s = r.y;
				while ((s < r.y + r.height) && (!pr.contains(x, s))) {
					s++;
				}
				int e = r.y + r.height - 1;
				while ((e >= r.y) && (!pr.contains(x, e))) {
					e--;
				}
				if (s < 0) s = 0;
				if (e >= columnPixels.length) e = columnPixels.length - 1;
				for (; s <= e; s++) {
					columnPixels[s] = 255;
				}
			}

		}
	}
	
	/**
	 * Returns true at the first scan rectangle of the edge that intersects any region polygon, and
	 * false if there are no regions or no scans.
	 */
	boolean intersects(ScanEdge e) {
		for (int i = 0; i < regions.size(); i++) {
			BarCode b = (BarCode) regions.get(i);
			PolygonRegion p = b.getPolygon();
			ArrayList scans = e.getScans();
			for (int j = 0; j < scans.size(); j++) {
				Rectangle r = (Rectangle) scans.get(j);
				if (p.intersectsRect(r)) {
					return true;
				}
			}
		}
		
		return false;
	}
}

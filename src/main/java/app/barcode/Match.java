package app.barcode;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Reads the Data Matrix symbol inside a RegionLocator polygon from its mask, pixels[x][y] over the
 * polygon's bounds with 0 for a dark pixel.
 */
class Match extends ModuleGrid {
	/** Angle tables, one step being pi / angleSteps; RegionLocator sets them. */
	static int angleSteps;
	static double[] sinTable, cosTable, tanTable;

	/** The BarCode side. */
	int barCodeSide;
	/** Structured append {position, count, sequence id}, or null. */
	int[] structuredAppend;
	private byte[][] mask;
	private Rectangle bounds;

	Match(Polygon polygon, byte[][] pixels, boolean skew, DebugOverlay hints) {
		mask = pixels;
		bounds = polygon.getBounds();
		read(polygon);
		barCodeSide = side;
		structuredAppend = append;
	}

	boolean isDark(int x, int y) {
		x -= bounds.x;
		y -= bounds.y;
		return x >= 0 && y >= 0 && x < bounds.width && y < bounds.height && mask[x][y] == 0;
	}

	void release() {
		mask = null;
	}
}

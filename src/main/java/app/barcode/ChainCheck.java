package app.barcode;

/**
 * Reads the Data Matrix symbol inside a ChainTracer polygon from the gray image, dark being below
 * the threshold.
 */
class ChainCheck extends ModuleGrid {
	String code;
	/** The BarCode side. */
	int barCodeSide;
	/** Structured append {position, count, sequence id}, or null. */
	int[] structuredAppend;
	private GrayImage image;
	private int threshold;

	ChainCheck(PolygonRegion polygon, GrayImage image, int threshold, DebugOverlay hints) {
		this.image = image;
		this.threshold = threshold;
		read(polygon);
		code = text;
		barCodeSide = side;
		structuredAppend = append;
	}

	boolean isDark(int x, int y) {
		return image.pixelAt(x, y) < threshold;
	}

	void dispose() {
		image = null;
	}
}

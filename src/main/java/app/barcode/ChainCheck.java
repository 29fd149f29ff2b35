package app.barcode;

/**
 * Reads the Data Matrix symbol inside a ChainTracer polygon from the gray image, dark being below
 * the threshold.
 */
class ChainCheck extends ModuleGrid {
	String code;
	/** The BarCode side. */
	int info;
	/** Structured append {position, count, sequence id}, or null. */
	int[] details;
	private GrayImage image;
	private int threshold;

	ChainCheck(PolygonRegion polygon, GrayImage image, int threshold, DebugOverlay hints) {
		this.image = image;
		this.threshold = threshold;
		read(polygon);
		code = text;
		info = side;
		details = append;
	}

	boolean isDark(int x, int y) {
		return image.pixelAt(x, y) < threshold;
	}

	void dispose() {
		image = null;
	}
}

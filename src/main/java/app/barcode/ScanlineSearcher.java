/*
 * Decodes Micro QR symbols over the whole image in a single call rather than from scan lines.
 * collectRegions copies the gray image into a detector image and runs the detector with a fixed
 * threshold. It then filters each message by the regex, rounds the four corner points into a
 * polygon, and reports each BarCode that the collector accepts without overlap. The line-reader
 * methods only return constants, so a scan-line pass gets no match from this class.
 */
package app.barcode;

import java.util.Iterator;

import boofcv.abst.fiducial.MicroQrCodeDetector;
import boofcv.alg.fiducial.microqr.MicroQrCode;
import boofcv.factory.fiducial.ConfigMicroQrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.factory.filter.binary.ConfigThreshold;
import boofcv.struct.image.GrayU8;
import georegression.struct.shapes.Polygon2D_F64;

/**
 * Finds and decodes Micro QR symbols in the whole image.
 */
class ScanlineSearcher extends LineTracker {

	/**
	 * collectRegions reads every pixel with x below width and y below height into the detector
	 * image.
	 */
	private int width, height;

	ScanlineSearcher(int cols, int rows, int lineWidth, DebugOverlay overlay) {
		super(overlay);
		width=cols;
		height=rows;
	}

	int getMode() { return BarCode.MICROQR; }
	boolean isComplete() { return true; }
	double getThreshold() { return 0; }
	double getRatio() { return 0; }

	int symbolLength(int runCount) { return -1; }
	String transformKey(String key) {
		return "";
	}
	// Segment engines never get line runs or line matches.
	final int computeRun(int x, int y, int runCount, int[] runs, int angle, int threshold) { return Integer.MAX_VALUE; }
	boolean decodeLine(int runCount, int[] runs, ScanEdge startEdge, ScanEdge endEdge) { return false; }

	void collectRegions(GrayImage image, int threshold, RegionCollector collector, Histogram histogram, String regex, int threads) {
		GrayU8 gray=new GrayU8(width, height);
		for(int y=0; y<height; y++) {
			for(int x=0; x<width; x++) {
				gray.set(x, y, image.pixelAt(x, y));
			}
		}
		// Pixels at or below the threshold are dark.
		ConfigMicroQrCode config=new ConfigMicroQrCode();
		config.threshold=ConfigThreshold.fixed(threshold);
		MicroQrCodeDetector<GrayU8> detector=FactoryFiducial.microqr(config, GrayU8.class);
		detector.process(gray);
		for(Iterator iter=detector.getDetections().iterator(); iter.hasNext();) {
			MicroQrCode symbol=(MicroQrCode) iter.next();
			try {
				// A null or empty regex keeps every message.
				if((regex !=null) && (regex.length()!=0) && !symbol.message.matches(regex)) {
					continue;
				}
				Polygon2D_F64 bounds=symbol.bounds;
				int[] xs=new int[4];
				int[] ys=new int[4];
				// Each corner is rounded to the nearest pixel, so 12.5 becomes 13.
				for(int i=0; i<4; i++) {
					xs[i]=(int) Math.round(bounds.get(i).x);
					ys[i]=(int) Math.round(bounds.get(i).y);
				}
				BarCode current=new BarCode(symbol.message, -1, new PolygonRegion(xs, ys, 4), 0, BarCode.MICROQR, threshold, null, debugOverlay);
				// onResult is called only for a code the collector took, so an overlapping
				// detection is neither reported nor kept.
				if(!collector.addIfNoOverlap(current)) {
					continue;
				}
				image.onResult(current);
			}
			catch(Exception e) {
				continue;
			}
		}
	}
}

/*
 * Reads the red component of one pixel. It allocates a data array that matches the raster's
 * transfer type so that the color model can interpret the raw elements.
 */
package app.barcode;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

/**
 * A pixel source that returns the red component of each pixel.
 **/

class ImageLuminance extends AbstractPixelSource {
	private int dataType;
	private int numElements;

	ImageLuminance(RenderedImage image) {
		super(image);

		numElements = raster.getNumDataElements();

		dataType = raster.getTransferType();
	}

	/**
	 * A fresh array of numElements entries is allocated on every call, with its type chosen from
	 * the transfer type read in the constructor.
	 */
	public int getSample(int x, int y) {
		Object data = null;

		if (dataType == DataBuffer.TYPE_BYTE) {
			data = new byte[numElements];
		} else if (dataType == DataBuffer.TYPE_USHORT) {
			data = new short[numElements];
		} else if (dataType == DataBuffer.TYPE_INT) {
			data = new int[numElements];
		} else if (dataType == DataBuffer.TYPE_SHORT) {
			data = new short[numElements];
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			data = new double[numElements];
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			data = new float[numElements];
		}

		raster.getDataElements(x, y, data);
		int red = colorModel.getRed(data);
		int green = colorModel.getGreen(data);
		int blue = colorModel.getBlue(data);
		
		return red;
	}
}

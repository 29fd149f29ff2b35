package app.barcode;

import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.RenderedImage;

/**
 * A pixel source which extracts gray values from packed bitmap rows.
 * This class requires an image with a 
 * MultiPixelPackedSampleModel.
 * <p>
 * Rows are assumed to be byte aligned.
 * <p>
 * This version does row cacheing for efficiency.
 * <p>
 * The current implementation assumes that the datatype is an even
 * multiple of pixels.	
 **/

class PackedBitmapRow extends AbstractPixelSource {
	private final int scanlineStride;
	private final int startOffset;
	private final int elementBits;
	private int bitsShift;
	private final int pixelBits;
	private final int[] grayLookup;
	private final int shift, mask;										
	private final int lastBitIndex;
	private final DataBuffer dataBuffer;

	PackedBitmapRow(RenderedImage image) {
		super(image);
		dataBuffer = raster.getDataBuffer();
		pixelBits = colorModel.getPixelSize();
		int mLen = 2;
		for (int i = 1; i < pixelBits; i++) {
			mLen *= 2;
		}
		grayLookup = new int[mLen];
		for (int i = 0; i < mLen; i ++) {
			grayLookup[i] = (colorModel.getBlue(i) + colorModel.getGreen(i) + colorModel.getRed(i)) / 3;
		}
		
		elementBits = DataBuffer.getDataTypeSize(dataBuffer.getDataType());

		scanlineStride = ((MultiPixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
		
		// Bit offset of the image origin within the data buffer
		startOffset = (-translateY * scanlineStride * elementBits) - (translateX * pixelBits);
		
		// From bit-offset into byte, get left shift
		shift = elementBits - pixelBits;											
		
		// Build mask for bits in each byte to use
		mask = (1 << pixelBits) - 1;												
		
		// Useful for bit pos and shift h/w
		lastBitIndex = elementBits - 1;
		
		// Shift converting a bit offset into an element index
		int bits = elementBits;
		bitsShift = 1;
		while ((bits >>= 1) > 1) bitsShift++;
	}

	@Override
	public final int getSample(int x, int y) {
		int offset = (startOffset + (x * pixelBits));
		int value = (dataBuffer.getElem((y * scanlineStride) + (offset >> bitsShift)) >> (shift - (offset & lastBitIndex))) & mask;
		return grayLookup[value];
	}
	
	@Override
	public void fillRow(int row, int[] data) {
		int datapos = 0;
		int scanlineOffset = row * scanlineStride;
		int bitOffset = startOffset;												
		int lastIndex = -1;
		int value = -1;
		
		for (int i = 0; i < width; i++) {
			int index = scanlineOffset + (bitOffset >> bitsShift);		
			if (index != lastIndex) {
				value = dataBuffer.getElem(index);
			}
			int pixVal = (value >> (shift - (bitOffset & lastBitIndex))) & mask;
			data[datapos++] = grayLookup[pixVal];
			bitOffset += pixelBits;
			lastIndex = index;
		}
	}
	
	@Override
	public void fillColumn(int col, int[] data) {
		int datapos = 0;
		int bitOffset = startOffset + (col * pixelBits);
		int index = bitOffset >> bitsShift;										
				
		for (int i = 0; i < height; i++) {
			int value = dataBuffer.getElem(index);
			int pixVal = ((value >> (shift - (bitOffset & lastBitIndex))) & mask);
			data[datapos++] = grayLookup[pixVal];
			index += scanlineStride;
		}
	}
}

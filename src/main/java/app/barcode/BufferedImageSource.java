package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

//======================================================================================
//===== BufferedImageSource
//
final class BufferedImageSource extends ImageSampler
{
//---------------------------------------------------------------------------------------------------------
	private final int[] grayLookup;

	private final DataBuffer dataBuffer;

	private final int elementBits;
	private final int pixelSize;

	private final int initialOffset;
	private final int shiftBase;
	private final int pixelMask;
	private final int bitIndexMask;
	private int bitShiftIndex;

//---------------------------------------------------------------------------------------------------------
	BufferedImageSource(BufferedImage image)
	{
		super(image);

		// Pixels are read straight from the raster's data buffer, with several pixels packed into
		// one element when pixelSize is below the element size.
		dataBuffer = image.getRaster().getDataBuffer();
		ColorModel colorModel = image.getColorModel();
		pixelSize = colorModel.getPixelSize();

		// One entry per possible pixel value (2 ^ pixelSize)
		int colorCount = 2;
		// 2 ^ pixelSize entries, e.g. 8-bit pixels give 256; each is the mean of red, green and
		// blue for that index.
		for (int i=1; i < pixelSize; i++) colorCount *= 2;

		grayLookup = new int[colorCount];
		for (int i=0; i < colorCount; i++)
		{
			grayLookup[i] = (colorModel.getBlue(i) + colorModel.getGreen(i) + colorModel.getRed(i)) / 3;
		}

		elementBits = DataBuffer.getDataTypeSize(dataBuffer.getDataType());
		// In bits
		initialOffset = -offsetY * stride * elementBits - offsetX * pixelSize;
		// Pixels are packed from the high end of each element, so the shift down is elementBits -
		// pixelSize - bit position.
		shiftBase = elementBits - pixelSize;
		pixelMask = (1 << pixelSize) - 1;
		bitIndexMask = elementBits - 1;
		int bits = elementBits;
		// bitShiftIndex is log2 of the element size, e.g. 8 bits gives 3, so offset >>
		// bitShiftIndex turns a bit offset into an element index.
		bitShiftIndex = 1;
		while ((bits >>= 1) > 1) bitShiftIndex++;
	}

//---------------------------------------------------------------------------------------------------------
	public final int getSample(int x, int y)
	{
		// offset is in bits
		int offset = initialOffset + x * pixelSize;
		int colorIndex = (dataBuffer.getElem(y * stride + (offset >> bitShiftIndex))
			// Move desired pixel to bottom of word
			>> (shiftBase - (offset & bitIndexMask)))
			// Mask intermediate protected bits
			& pixelMask;
		return grayLookup[colorIndex];
	}

	public void fillRow(int y, int[] buffer)
	{
		int image_width = getWidth();
		int rowStart = y * stride;
		int offset = initialOffset;
		// Last word index in which bits were placed
		int previousElement_index = -1;
		// Will be overwritten
		int word = -1;
		for (int x=0; x < image_width; x++)
		{
			// Index of the DataBuffer element in which the pixel at this x is placed
			int element_index = rowStart + (offset >> bitShiftIndex);
			// If it is not the same element as the previous iteration, get it again
			if (element_index != previousElement_index) word =
				dataBuffer.getElem(element_index);
			// Shift it right the right number of bits to put the desired pixel at the very bottom
			int colorIndex = (word >> (shiftBase - (offset & bitIndexMask))
				// Mask off intermediate protected bits
				& pixelMask);
			buffer[x] = grayLookup[colorIndex];
			offset += pixelSize;
			previousElement_index = element_index;
		}
	}

	public void fillColumn(int x, int[] buffer)
	{
		int image_height = getHeight();
		int offset = initialOffset + x * pixelSize;
		// Column reads move by one row stride per step; the bit position within the element is the
		// same for every row.
		int element_index = offset >> bitShiftIndex;
		for (int y=0; y < image_height; y++)
		{
			int colorIndex = (dataBuffer.getElem(element_index) >> (shiftBase - (offset &
				bitIndexMask)) & pixelMask);
			buffer[y] = grayLookup[colorIndex];
			element_index += stride;
		}
	}
}

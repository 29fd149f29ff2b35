/*
 * Turns each pixel of an int-packed BufferedImage into a gray sample from 0 to 255 by averaging
 * the three 8-bit channels in bits 16–23, 8–15 and 0–7, with the top byte masked off.
 */
package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

final class IntRgbSource extends ImageSampler
{
	private final int [] img;
	
	IntRgbSource( final BufferedImage bi )
	{
		super( bi );
		
		img = ((DataBufferInt)(bi.getRaster().getDataBuffer())).getData();
	}
	
   public final int getSample( int x, int y )
	{
		final int rgbData = img[startOffset + y * stride + x];
		// For 0x00FF8040 the channels are 255, 128 and 64, so the sum is 447 and the truncated
		// average is 149.
		return ( ( ( rgbData & 0x00FF0000 ) >> 16 )
				+ ( ( rgbData & 0x0000FF00 ) >> 8 )
				+ ( rgbData & 0x000000FF )) / 3;
	}
	 
	@Override
	public void fillRow( int y, int [] sampleBuf )
	{
		int rgbData;
		final int stop = getWidth();
		
		// The index starts at the row's first element and moves one element per pixel.
		for ( int x = 0, index = startOffset + y * stride; x < stop; x++ )
		{
			rgbData = img[index++];
			sampleBuf[x] = ( ( ( rgbData & 0x00FF0000 ) >> 16 )
					+ ( ( rgbData & 0x0000FF00 ) >> 8 )
					+ ( rgbData & 0x000000FF )) / 3;
		}
	}
	
	public void fillColumn( int x, int [] sampleBuf )
	{
		final int mark = getHeight();
		
		int rgbData;

		// Each step down a column moves one stride further in the same array.
		final int base = startOffset + x;
		for ( int y = 0; y < mark; y++ )
		{
			rgbData = img[ base + y * stride ];
			sampleBuf[y] = ( ( ( rgbData & 0x00FF0000 ) >> 16 )
					+ ( ( rgbData & 0x0000FF00 ) >> 8 )
					+ ( rgbData & 0x000000FF )) / 3;
		}
	}
}

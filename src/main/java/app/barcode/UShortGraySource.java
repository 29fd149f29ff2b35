/*
 * Reads 16-bit gray pixels from a BufferedImage backed by DataBufferUShort and scales each to an
 * 8-bit sample from 0 to 255 by keeping its high byte.
 */
package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

final class UShortGraySource extends ImageSampler
{
	private final short [] img;
	
	UShortGraySource( final BufferedImage bi )
	{
		super( bi );

		img = ((DataBufferUShort)bi.getRaster().getDataBuffer()).getData();
	}
	
	@Override
	public final int getSample( int x, int y )
	{
		int sample = img[startOffset + y * stride + x];
		// Java shorts are signed, so values from 32768 up come back negative. Adding 65536
		// restores them: -32768 becomes 32768, which shifts down to 128.
		if ( sample < 0 )
			sample += 65536;
		return sample >> 8; 
	}
	
	@Override
	public void fillRow( int y, int [] pixelData )
	{
		final int stop = getWidth();
		for ( int x = 0, index = startOffset + y * stride; x < stop; x++ )
		{
			int sample = img[index++];
			if ( sample < 0 )
				sample += 65536;

			pixelData[x] = sample >> 8; 
		}
	}
	
	@Override
	public void fillColumn( int x, int [] pixelData )
	{
		final int mark = getHeight();
		final int base = startOffset + x;
		for ( int y = 0; y < mark; y++ )
		{
			int sample = img[base + y * stride];
			if ( sample < 0 )
				sample += 65536;

			pixelData[y] = sample >> 8; 
		}
	}
}

package app.barcode;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * A class that feeds pixel data from an image
 */

abstract class AbstractPixelSource implements PixelSource
{
	protected Raster raster;
	protected ColorModel colorModel;
    protected final int width;
    protected final int height;
	
    protected final int translateX;
	protected final int translateY;

	AbstractPixelSource( final RenderedImage image )
	{
		// getData returns a Raster of the whole image; the translate values let subclasses map
		// image coordinates onto it.
		colorModel = image.getColorModel();
		raster = image.getData();
		width = image.getWidth();
		height = image.getHeight();
		
		translateX = raster.getSampleModelTranslateX();
		translateY = raster.getSampleModelTranslateY();
	}
	
	public abstract int getSample( int x, int y );
	
	public int getWidth() { return width; }
    public int getHeight() { return height; }
    
    /**
	 * This will fill in values for an entire row of
	 * pixels.
	 * @param y the vertical coordinate of the row to fill in
	 * @param rowData the array to fill in.
     */
    public void fillRow( final int y, final int [] rowData )
	{
        // rowData must hold at least width entries.
        for( int x = 0; x < width; x++ )
			rowData[x] = getSample( x, y );
	}
	
    /**
	 * This will fill in values for an entire column of
	 * pixels.
	 * @param x the horizontal coordinate of the column to fill in
	 * @param colData the array to fill in. The array must be
	 * at least as long as the PixelSource's height.
     */
    public void fillColumn( int x, int [] colData )
	{
        // colData must hold at least getHeight() entries or this throws.
        for( int y = 0, mark = getHeight(); y < mark; y++ )
			colData[y] = getSample( x, y );
	}
}

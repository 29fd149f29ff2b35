/*
 * Base for reading samples from a BufferedImage: subclasses supply getSample, and fillRow and
 * fillColumn copy a whole row or column through it. The main constructor records the raster
 * translation, scanline stride and a start offset for direct array access. It also allocates one
 * row buffer and one column buffer sized to the image.
 */
package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;

abstract class ImageSampler implements PixelSource {
	private BufferedImage image;

	protected final int stride, offsetX, offsetY;

	protected final int startOffset;

	protected int[] columnBuffer;
	protected int[] rowBuffer;

	ImageSampler(BufferedImage p_image) {
		image=p_image;
		Raster raster=image.getRaster();
		// these can be negative in subimage
		offsetX=raster.getSampleModelTranslateX();
		offsetY=raster.getSampleModelTranslateY();
		// "stride" necessary for direct access
		SampleModel model=image.getSampleModel();
		if(model instanceof SinglePixelPackedSampleModel) {
			stride=((SinglePixelPackedSampleModel) model).getScanlineStride();
		} else if(model instanceof ComponentSampleModel) {
			stride=((ComponentSampleModel) model).getScanlineStride();
		} else if(model instanceof MultiPixelPackedSampleModel) {
			stride=((MultiPixelPackedSampleModel) model).getScanlineStride();
		} else {
			stride=0;
		}
		// image type-dependent offset
		int bytesPerPixel = 1;
		int imageType = image.getType();
		if(imageType == BufferedImage.TYPE_4BYTE_ABGR || imageType == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
			bytesPerPixel = 4;
		} else if(imageType == BufferedImage.TYPE_3BYTE_BGR) {
			bytesPerPixel = 3;
		}
		// Image types other than the three listed count as 1 byte per pixel. With translation
		// (-10,-5), stride 400 and 3 bytes per pixel, this gives 5*400+10*3=2030.
		startOffset=-offsetY*stride-offsetX*bytesPerPixel;
		// prepare this once
		columnBuffer=new int[getHeight()];
		rowBuffer=new int[getWidth()];
	}

	// constructor without pixel layout data and buffers
	ImageSampler(BufferedImage image,boolean dummy) {
		this.image=image;
		stride=0;
		offsetX=offsetY=0;
		startOffset=0;
	}

	public abstract int getSample(int x, int y);

	public int getWidth() { return image.getWidth(); }
	public int getHeight() { return image.getHeight(); }
	/**
	 * Each pixel goes through getSample, so row must hold getWidth() entries, as column must hold
	 * getHeight() entries.
	 */
	public void fillRow(int iy,int[] row) {
		int w=getWidth();
		for(int ix=0;ix<w;ix++) {
			row[ix]=getSample(ix,iy);
		}
	}
	public void fillColumn(int ix,int[] column) {
		int h=getHeight();
		for(int iy=0;iy<h;iy++) {
			column[iy]=getSample(ix,iy);
		}
	}
}

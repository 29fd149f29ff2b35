/*
 * Turns the byte array behind a three-bytes-per-pixel BufferedImage into gray values, each the
 * mean of a pixel's three bytes. getSample reads one pixel, while fillRow and fillColumn fill a
 * caller's buffer with a whole row or column. All three index the shared array through the
 * inherited startOffset and stride.
 */
package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class ByteImageSource extends ImageSampler
{
   private final byte[] data;

   ByteImageSource(BufferedImage image)
   {
      super(image);
      // The cast requires a raster backed by DataBufferByte; any other buffer type throws
      // ClassCastException here.
      data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
   }

   public final int getSample(int x, int y)
   {
      int i = startOffset + y * stride + x * 3;

      int r = data[i++];
      // Java bytes are signed, so adding 256 restores the unsigned value, e.g. -1 becomes 255.
      if (r < 0) {
         r = 256 + r;
      }
      int g = data[i++];
      if (g < 0) {
         g = 256 + g;
      }
      int b = data[i];
      if (b < 0) {
         b = 256 + b;
      }
      return (r + g + b) / 3;
   }

   public void fillRow(int yPos, int[] buffer)
   {
      int width = getWidth();
      int i = startOffset + yPos * stride;
      for (int x = 0; x < width; x++) {
	      int r = data[i++];
	      if (r < 0) {
	         r = 256 + r;
	      }
	      int g = data[i++];
	      if (g < 0) {
	         g = 256 + g;
	      }
	      int b = data[i++];
	      if (b < 0) {
	         b = 256 + b;
	      }
	      buffer[x] = (r + g + b) / 3;
      }
   }

   public void fillColumn(int xPos, int[] buffer)
   {
      int height = getHeight();
      int i = startOffset + xPos * 3;
      for (int y = 0; y < height; y++) {
	      int r = data[i];
	      if (r < 0) {
	         r = 256 + r;
	      }
	      int g = data[i + 1];
	      if (g < 0) {
	         g = 256 + g;
	      }
	      int b = data[i + 2];
	      if (b < 0) {
	         b = 256 + b;
	      }
         buffer[y] = (r + g + b) / 3;
         i += stride;
      }
   }
}

/*
 * Converts an indexed-color image's one-byte pixels to gray levels through a 256-entry table,
 * built once from the color model as the mean of red, green and blue. Each reader addresses the
 * byte array as the inherited startOffset plus y times stride plus x.
 */
package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;

/** Thin wrapper around array-indexed color image data. */
final class IndexedLuminanceSource extends ImageSampler
{
  private final byte[] pixels;
  private final int[] luminanceTable;

  IndexedLuminanceSource(BufferedImage image)
  {
    super(image);
    this.pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    luminanceTable = new int[256];
    ColorModel colorMap = image.getColorModel();
    for(int i = 0; i < 256; ++i) {
      luminanceTable[i] = (colorMap.getBlue(i) + colorMap.getGreen(i) + colorMap.getRed(i)) / 3;
    }
  }

  public final int getSample(int x, int y)
  {
    int index = pixels[startOffset + (y * stride) + x];
    // Java bytes are signed, so a palette index such as -1 becomes 255.
    return luminanceTable[(index < 0) ? index + 256 : index];
  }

  public void fillRow(int y, int[] row)
  {
    int maxX = getWidth();
    int i = startOffset + (y * stride);
    for(int x = 0; x < maxX; ++x) {
      row[x] = luminanceTable[pixels[i++] & 0xff];
    }
  }

  public void fillColumn(int x, int[] column)
  {
    int maxY = getHeight();
    int i = startOffset + x;
    for(int y = 0; y < maxY; ++y) {
      column[y] = luminanceTable[pixels[i] & 0xff];
      // Adding stride keeps the same column and moves one row down.
      i += stride;
    }    
  }
}

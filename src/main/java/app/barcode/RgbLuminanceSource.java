package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Thin wrapper around RGB ARGB image data array. */
final class RgbLuminanceSource extends ImageSampler
{
  private final byte[] pixels;

  RgbLuminanceSource(BufferedImage image)
  {
    super(image);
    // The raster must be backed by a DataBufferByte with four bytes per pixel, alpha first, or the
    // cast throws.
    pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
  }

  public final int getSample(int x, int y)
  {
    // Four bytes per pixel; skip the alpha byte.
    int i = startOffset + (y * stride) + (4 * x) + 1;
    // Bytes are signed; bring them into 0..255.
    int r = pixels[i]; if(r < 0) r += 256;
    int g = pixels[i + 1]; if(g < 0) g += 256;
    int b = pixels[i + 2]; if(b < 0) b += 256;
    // Plain, unweighted mean of the three channels, in the range 0..255.
    return (r + g + b) / 3;
  }

  public void fillRow(int y, int[] row)
  {
    int maxX = getWidth();
    int i = startOffset + (y * stride);
    for(int x = 0; x < maxX; ++x) {
      ++i;                      // let i point to the byte just after the alpha channel
      int r = pixels[i++]; if(r < 0) r += 256;
      int g = pixels[i++]; if(g < 0) g += 256;
      int b = pixels[i++]; if(b < 0) b += 256;
      row[x] = (r + g + b) / 3; // i points to byte just after the blue channel
    }
  }

  public void fillColumn(int x, int[] column)
  {
    int maxY = getHeight();
    // The +1 skips the alpha byte of the column's first pixel.
    int i = startOffset + (x * 4) + 1;
    for(int y = 0; y < maxY; ++y) {
      int r = pixels[i]; if(r < 0) r += 256;
      int g = pixels[i + 1]; if(g < 0) g += 256;
      int b = pixels[i + 2]; if(b < 0) b += 256;
      column[y] = (r + g + b) / 3;
      
      // Move to the next row, in the same position
      i += stride;
    }    
  }
}

package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Reads the raw sample of an 8-bit gray image, one byte per pixel. */
final class ByteGraySource extends ImageSampler
{
  private final byte[] pixels;

  ByteGraySource(BufferedImage image)
  {
    super(image);
    this.pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
  }

  public final int getSample(int x, int y)
  {
    return pixels[startOffset + (y * stride) + x] & 0xff;
  }
}

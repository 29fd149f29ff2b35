/*
 * Turns 16-bit pixels packed as three 5-bit fields into gray values, each the mean of three colour
 * components. The constructor builds one 32-entry lookup table per field from the image's
 * DirectColorModel. getSample, fillRow and fillColumn then index the shared short array through
 * the inherited startOffset and stride and average the three table entries.
 */
package app.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

final class ShortImageSource extends ImageSampler
{
   private final short[] data;
   private final int[] redColor;
   private final int[] greenColor;
   private final int[] blueColor;

   ShortImageSource(BufferedImage image)
   {
      super(image);
      data = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();

      redColor = new int[32];
      greenColor = new int[32];
      blueColor = new int[32];

      DirectColorModel cm = (DirectColorModel)image.getColorModel();
      // Each table maps a 5-bit field value to the component the colour model reports when i is
      // placed at that field's bit position: bits 0-4, 5-9 or 10-14.
      for (int i=0; i<32; i++) {
         blueColor[i] = cm.getBlue(i);
         greenColor[i] = cm.getGreen(i << 5);
         redColor[i] = cm.getRed(i << 10);
      }
   }

   public final int getSample(int x, int y)
   {
      short color = data[startOffset + y * stride + x];
      // The shifts sign-extend a negative short, but the mask keeps only the 5 field bits, so
      // every index stays in 0..31.
      return (redColor[(color >> 10) & 31] + greenColor[(color >> 5) & 31] + blueColor[color & 31]) / 3;
   }

   public void fillRow(int yPos, int[] buffer)
   {
      int width = getWidth();
      int i = startOffset + yPos * stride;
      for (int x = 0; x < width; x++) {
         short color = data[i++];

         buffer[x] = (redColor[(color >> 10) & 31] + greenColor[(color >> 5) & 31] + blueColor[color & 31]) / 3;
      }
   }

   public void fillColumn(int xPos, int[] buffer)
   {
      int height = getHeight();
      int i = startOffset + xPos;
      for (int y = 0; y < height; y++) {
         short color = data[i];

         buffer[y] = (redColor[(color >> 10) & 31] + greenColor[(color >> 5) & 31] + blueColor[color & 31]) / 3;
         i += stride;
      }
   }
}

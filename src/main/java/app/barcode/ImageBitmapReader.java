/*
 * Pulls an AWT image through the ImageConsumer callbacks into one gray byte per pixel, then serves
 * those values as unsigned samples, rows and columns. The constructor registers this object with
 * the image's producer and blocks the calling thread until imageComplete interrupts it, so the
 * pixel array is filled before any getter runs. setDimensions must arrive before setPixels,
 * because it allocates the array that setPixels writes into.
 */
package app.barcode;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

class ImageBitmapReader implements PixelSource, ImageConsumer { 

   private ImageProducer producer;

   private int width;
   private int height;
   private byte  pixels[];
   private byte  palette[];

   private Thread waitingThread;

   ImageBitmapReader(Image image) {
      waitingThread = Thread.currentThread();
      producer = image.getSource();
      producer.startProduction(this);

      // Wait until imageComplete interrupts this thread.
      try {
         // If imageComplete already ran on this thread before the sleep, the pending interrupt
         // makes sleep throw at once, so the constructor still returns.
         Thread.sleep(Long.MAX_VALUE);
      } catch (InterruptedException ee) { }
   }

   public void imageComplete(int status) {
      // Detaching first stops further callbacks; the interrupt then wakes the constructor.
      producer.removeConsumer(this);
      waitingThread.interrupt();
   }

   public void setColorModel(ColorModel model) {
      if (model instanceof IndexColorModel) {
         int len = ((IndexColorModel) model).getMapSize();
         palette = new byte[len];
         for (int c = 0; c < len; c++) {
            int b = model.getBlue(c);
            int g = model.getGreen(c);
            int r = model.getRed(c);
            // Palette entries are reduced to the mean of red, green and blue. Byte pixels are
            // indexes into this table.
            palette[c] = (byte) ((r + g + b) / 3);
         }
      }
   }

   public void setDimensions(int width, int height) {
      this.width = width;
      this.height = height;
      pixels = new byte[width * height];
   }

   public void setHints(int i) { }

   public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] src, int off, int scansize) {
      // The model given with the pixels is the one they index, whatever setColorModel was told.
      setColorModel(model);
      int maxX = x + w;
      int maxY = y + h;
      for (int i = y; i < maxY; i++) {
         int srcPos = off + (i - y) * scansize;
         int dstPos = i * width;
         for (int j = x; j < maxX; j++) {
            int srcIndex = srcPos + j - x;
            int dstIndex = dstPos + j;
            // Byte indexes are signed in Java, so index 200 arrives as -56 and is shifted back to
            // 200 before the palette lookup.
            int index = src[srcIndex];
            if (index < 0)
                index += 256;

            pixels[dstIndex] = palette[index];
         }
      }
   }

   public void setPixels(int x, int y, int w, int h, ColorModel model, int[] src, int offset, int scansize) {
      int maxX = x + w;
      int maxY = y + h;
      for (int i = y; i < maxY; i++) {
         int srcPos = offset + (i - y) * scansize;
         int dstPos = i * width;
         for (int j = x; j < maxX; j++) {
            int srcIndex = srcPos + j - x;
            int dstIndex = dstPos + j;
            int rgb = src[srcIndex];
            // Each int is read as packed RGB and its channels are averaged; for example, 0x336699
            // gives (51 + 102 + 153) / 3 = 102.
            pixels[dstIndex] = (byte) ((((rgb & 0xff0000) >> 16) + ((rgb & 0xff00) >> 8) + (rgb & 0xff)) / 3);
         }

      }
   }

   public void setProperties(Hashtable table) { }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }
   
   public int getSample(int x, int y) {
      // Stored bytes are signed, so a gray of 200 reads back as -56 and is restored to the range
      // 0..255 here.
      int result = pixels[x + y * width];
      if (result < 0) {
          result += 256;
      }
   
      return result;
   }

   public void fillRow(int y, int[] row) {
      int width = getWidth();
      for (int x=0; x<width; x++) {
         row[x] = getSample(x, y);
      }
   }

   public void fillColumn(int x, int[] column) {
      int height = getHeight();
      for (int y=0; y<height; y++) {
         column[y] = getSample(x, y);
      }
   }
}

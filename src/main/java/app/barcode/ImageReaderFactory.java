/*
 * Picks a pixel source for a rendered image from the layout of its sample model.
 */
package app.barcode;

import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

class ImageReaderFactory {
   PixelSource createReader(RenderedImage image) {
      AbstractPixelSource result;
      
      SampleModel sampleModel = image.getSampleModel();
      
      // Packed layouts of up to 8 bits per pixel use PackedBitmapRow; any other layout uses
      // ImageLuminance.
      if (sampleModel instanceof MultiPixelPackedSampleModel && ((MultiPixelPackedSampleModel) sampleModel).getPixelBitStride() <= 8) {
         result = new PackedBitmapRow(image);
      } else {
         result = new ImageLuminance(image);
      }
      
      return result;
   }
}

/*
 * Draws one Code 39 symbol and copies it with Graphics2D into a BufferedImage of each of eleven
 * types. Every copy is decoded with GrayImage and must give the same single text. A final check
 * passes the drawn image through the java.awt.Image constructor instead.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code3Of9;

/** GrayImage reads each BufferedImage type through the source that fits its data layout. */
class ImageTypesTest {

    @Test
    void everyImageTypeReadsTheSameCode() {
        Code3Of9 symbol = new Code3Of9();
        symbol.setContent("TYPES1");
        BufferedImage drawn = SymbolImages.draw(symbol, 3, 30);
        int[] types = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB,
                BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_3BYTE_BGR,
                BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_USHORT_565_RGB,
                BufferedImage.TYPE_USHORT_555_RGB, BufferedImage.TYPE_BYTE_GRAY,
                BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_BYTE_BINARY,
                BufferedImage.TYPE_BYTE_INDEXED};
        for (int type : types) {
            // Each copy has the drawn image's size, and drawImage converts the gray pixels into
            // the target type's own layout, including the packed-binary and indexed ones.
            BufferedImage image = new BufferedImage(drawn.getWidth(), drawn.getHeight(), type);
            Graphics2D g = image.createGraphics();
            g.drawImage(drawn, 0, 0, null);
            g.dispose();
            Settings settings = SymbolImages.east();
            settings.code39 = true;
            BarCode[] codes = new GrayImage(image).decode(settings);
            // The type number in the message names which image type failed.
            assertEquals(1, codes.length, "type " + type);
            assertEquals("TYPES1", codes[0].getText(), "type " + type);
        }
        // The java.awt.Image constructor, which the server's imagefile message uses.
        Settings settings = SymbolImages.east();
        settings.code39 = true;
        // The cast selects the java.awt.Image constructor overload rather than the BufferedImage
        // one.
        BarCode[] codes = new GrayImage((java.awt.Image) drawn).decode(settings);
        assertEquals("TYPES1", codes[0].getText());
    }
}

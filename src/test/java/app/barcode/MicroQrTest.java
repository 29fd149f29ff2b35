/*
 * Draws Micro QR symbols of a chosen version at 4 pixels a module and decodes them with microQr
 * enabled. It checks the text, the symbology name and that the bounding rectangle matches the
 * drawn modules. A blank white image must give no code.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.MicroQrCode;

class MicroQrTest {

    private static BarCode[] read(BufferedImage image) {
        // Plain Settings with only microQr set are used here, with no direction flag turned on.
        Settings settings = new Settings();
        settings.microQr = true;
        return new GrayImage(image).decode(settings);
    }

    private static void assertReads(int version, String text, int modules) {
        MicroQrCode symbol = new MicroQrCode();
        symbol.setPreferredVersion(version);
        symbol.setContent(text);
        BarCode[] codes = read(SymbolImages.draw(symbol, 4, 20));
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertEquals("MICROQR", codes[0].getSymbologyName());
        // The symbol spans 20..20 + 4 * modules in both axes.
        Rectangle r = codes[0].getBoundingRect();
        // At 4 pixels a module, M2's 13 modules end at 72 and M4's 17 end at 88. Each edge may be
        // off by up to 3 pixels.
        int end = 20 + 4 * modules;
        assertEquals(20, r.x, 3);
        assertEquals(20, r.y, 3);
        assertEquals(end, r.x + r.width, 3);
        assertEquals(end, r.y + r.height, 3);
    }

    @Test
    void readsM2AndM4() {
        assertReads(2, "12345", 13);
        assertReads(4, "Micro QR 4", 17);
    }

    @Test
    void imageWithoutSymbolGivesNone() {
        BufferedImage blank = new BufferedImage(120, 120, BufferedImage.TYPE_BYTE_GRAY);
        java.awt.Graphics g = blank.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        assertEquals(0, read(blank).length);
    }
}

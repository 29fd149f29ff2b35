package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.QrCode;

/** QR codes drawn by okapibarcode, read through GrayImage.decode with option qr. */
class QrTest {

    /**
     * setPreferredVersion fixes the version, so the side is 17 + 4 * version modules: 21, 37 and
     * 45 for versions 1, 5 and 7.
     */
    private static BufferedImage image(String text, int version, int scale, int margin) {
        QrCode qr = new QrCode();
        qr.setPreferredVersion(version);
        qr.setContent(text);
        return SymbolImages.draw(qr, scale, margin);
    }

    /** Reads the image's one code and checks text, symbology and a bounding rectangle within a
     *  module of the symbol (side modules at scale pixels, margin pixels from the corner). */
    private static void check(BufferedImage image, String threads, String text, int side,
            int scale, int margin) {
        Settings settings = SymbolImages.east();
        settings.qr = true;
        if (threads != null) {
            settings.properties = new Properties();
            settings.properties.setProperty("threads", threads);
        }
        BarCode[] found = new GrayImage(image).decode(settings);
        assertEquals(1, found.length);
        assertEquals(text, found[0].getText());
        assertEquals("QR", found[0].getSymbologyName());
        Rectangle box = found[0].getBoundingRect();
        // The origin must lie within one module (scale pixels) of the margin, and width and height
        // within two; box.toString is the failure message.
        assertTrue(Math.abs(box.x - margin) <= scale && Math.abs(box.y - margin) <= scale
                && Math.abs(box.width - side * scale) <= 2 * scale
                && Math.abs(box.height - side * scale) <= 2 * scale, box.toString());
    }

    @Test
    void readsVersion1And5() {
        check(image("HELLO QR", 1, 4, 20), null, "HELLO QR", 21, 4, 20);
        // Version 5 has an alignment pattern.
        check(image("Version five", 5, 4, 20), null, "Version five", 37, 4, 20);
    }

    /**
     * The drawn image is square with equal margins, so after the quarter turn the box is still
     * expected at 20, 20.
     */
    @Test
    void readsVersion7TurnedQuarter() {
        // From version 7 on, the symbol carries version information and a grid of alignment patterns.
        check(SymbolImages.rotate(image("Version seven", 7, 4, 20), 1), null, "Version seven", 45, 4, 20);
    }

    @Test
    void readsThroughThreads() {
        // Both reads use the threads property 2; the second image is 21 * 2 + 2 * 49 = 140 pixels
        // high, and its bottom-left finder covers modules 14 to 20, pixels 49 + 28 = 77 to 90.
        check(image("Threads seven", 7, 4, 20), "2", "Threads seven", 45, 4, 20);
        // 140 rows make two bands split at row 80, which cuts the bottom-left finder (rows 77-90):
        // its two halves must be joined again.
        check(image("Threads", 1, 2, 49), "2", "Threads", 21, 2, 49);
    }
}

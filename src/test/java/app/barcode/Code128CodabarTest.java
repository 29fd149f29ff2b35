package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Codabar;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Symbol;

/** Code 128 (Code93Reader) and Codabar (PostnetReader) through GrayImage.decode. */
class Code128CodabarTest {

    private static BarCode[] read(Symbol symbol, Settings settings) {
        return new GrayImage(SymbolImages.draw(symbol, 2, 20)).decode(settings);
    }

    private static void assertRead(BarCode[] codes, String text, String symbology) {
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertEquals(symbology, codes[0].getSymbologyName());
        // Neither text holds a check character.
        assertEquals(-1, codes[0].getIndex());
    }

    @Test
    void code128CodeSetsShiftAndSwitches() {
        // STARTA 65 33 CODEB 66 67 SHFT 65 68 69 CODEC 12 34 56 CODEA 73 74
        String text = "\u0001Abc\u0001de123456\t\n";
        Code128 symbol = new Code128();
        symbol.setContent(text);
        Settings settings = SymbolImages.east();
        settings.fillDraw = true;
        assertRead(read(symbol, settings), text, "CODE128");
    }

    @Test
    void codabarDropsStartAndStop() {
        Codabar symbol = new Codabar();
        symbol.setContent("A40156B");
        Settings settings = SymbolImages.east();
        settings.codabar = true;
        assertRead(read(symbol, settings), "40156", "CODABAR");
    }

    @Test
    void code128WrongCheckCharacterNeedsNoChecksum() {
        // Start B, A, B, C, check 1, stop: the A is copied over the check character.
        Code128 symbol = new Code128();
        symbol.setContent("ABC");
        BufferedImage image = SymbolImages.draw(symbol, 2, 20);
        int x0 = 0;
        while (image.getRaster().getSample(x0, image.getHeight() / 2, 0) > 128) {
            x0++;
        }
        Graphics2D g = image.createGraphics();
        g.drawImage(image.getSubimage(x0 + 22, 0, 22, image.getHeight()), x0 + 88, 0, null);
        g.dispose();

        Settings settings = SymbolImages.east();
        settings.fillDraw = true;
        assertEquals(0, new GrayImage(image).decode(settings).length);
        settings.properties = new Properties();
        settings.properties.setProperty("noChecksum", "true");
        assertRead(new GrayImage(image).decode(settings), "ABC", "CODE128");
    }
}

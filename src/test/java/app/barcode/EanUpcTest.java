package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Upc;

/** EAN-13, EAN-8, UPC-A, UPC-E and the +2 / +5 supplements, read through GrayImage.decode. */
class EanUpcTest {

    private static Symbol ean(Ean.Mode mode, String content) {
        Ean symbol = new Ean(mode);
        symbol.setContent(content);
        return symbol;
    }

    private static Symbol upc(Upc.Mode mode, String content) {
        Upc symbol = new Upc(mode);
        symbol.setContent(content);
        return symbol;
    }

    private static BarCode[] read(BufferedImage image, Settings settings) {
        return new GrayImage(image).decode(settings);
    }

    private static void assertOne(BarCode[] codes, String text, String name, int checkIndex) {
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertEquals(name, codes[0].getSymbologyName());
        assertEquals(checkIndex, codes[0].getIndex());
    }

    @Test
    void ean13() {
        Settings s = SymbolImages.east();
        s.ean13 = true;
        assertOne(read(SymbolImages.draw(ean(Ean.Mode.EAN13, "400638133393"), 2, 20), s),
                "4006381333931", "EAN13", 12);
    }

    @Test
    void ean8() {
        Settings s = SymbolImages.east();
        s.ean8 = true;
        assertOne(read(SymbolImages.draw(ean(Ean.Mode.EAN8, "9638507"), 3, 20), s),
                "96385074", "EAN8", 7);
    }

    @Test
    void upcA() {
        Settings s = SymbolImages.east();
        s.upcA = true;
        assertOne(read(SymbolImages.draw(upc(Upc.Mode.UPCA, "03600029145"), 2, 20), s),
                "036000291452", "UPCA", 11);
    }

    @Test
    void upcE() {
        Settings s = SymbolImages.east();
        s.upcE = true;
        assertOne(read(SymbolImages.draw(upc(Upc.Mode.UPCE, "0123456"), 3, 20), s),
                "012345000065", "UPCE", 11);
    }

    private static BarCode supplement(String content, Settings s) {
        s.ean13 = true;
        BarCode[] codes = read(SymbolImages.draw(ean(Ean.Mode.EAN13, content), 2, 20), s);
        assertOne(codes, "4006381333931", "EAN13", 12);
        assertNotNull(codes[0].getNext());
        return codes[0].getNext();
    }

    @Test
    void plus2() {
        Settings s = SymbolImages.east();
        s.plus2 = true;
        BarCode next = supplement("400638133393+12", s);
        assertEquals("12", next.getText());
        assertEquals("PLUS2", next.getSymbologyName());
    }

    @Test
    void plus5() {
        Settings s = SymbolImages.east();
        s.plus5 = true;
        BarCode next = supplement("400638133393+52495", s);
        assertEquals("52495", next.getText());
        assertEquals("PLUS5", next.getSymbologyName());
    }

    @Test
    void rotatedCodeNeedsItsDirection() {
        BufferedImage image = SymbolImages.rotate(
                SymbolImages.draw(ean(Ean.Mode.EAN13, "400638133393"), 2, 20), 1);
        Settings s = SymbolImages.east();
        s.ean13 = true;
        assertEquals(0, read(image, s).length);
        s.readEast = false;
        s.readSouth = true;
        BarCode[] codes = read(image, s);
        assertOne(codes, "4006381333931", "EAN13", 12);
        assertEquals(180, codes[0].getPosition());
    }
}

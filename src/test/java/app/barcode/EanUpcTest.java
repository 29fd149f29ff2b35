/*
 * Draws EAN and UPC symbols, with and without +2/+5 supplements, into gray images through
 * SymbolImages and decodes them with GrayImage under east-reading Settings that have one symbology
 * flag set. Each test then checks the single result's text, symbology name and getIndex. The
 * helpers content, east and assertOne are package-visible and are reused by LinearCodesTest. One
 * test instead drives LinearBarcodeReader directly on a hand-built run array, and the last shows
 * that a quarter-turned symbol is read only once south reading is enabled.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Upc;

/** EAN-13, EAN-8, UPC-A, UPC-E and the +2 / +5 supplements, read through GrayImage.decode. */
class EanUpcTest {

    /**
     * Returns the same symbol it was given, so a symbol can be created and filled inside one
     * expression.
     */
    static Symbol content(Symbol symbol, String content) {
        symbol.setContent(content);
        return symbol;
    }

    private static Symbol ean(Ean.Mode mode, String content) {
        return content(new Ean(mode), content);
    }

    static Settings east(Consumer<Settings> flag) {
        Settings settings = SymbolImages.east();
        flag.accept(settings);
        return settings;
    }

    private static BarCode[] read(BufferedImage image, Settings settings) {
        return new GrayImage(image).decode(settings);
    }

    /**
     * Requires exactly one result. In this file getIndex is always the last character's position,
     * e.g. 12 for the 13 digits of 4006381333931.
     */
    static void assertOne(BarCode[] codes, String text, String name, int checkIndex) {
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertEquals(name, codes[0].getSymbologyName());
        assertEquals(checkIndex, codes[0].getIndex());
    }

    @Test
    void ean13() {
        // Twelve digits are drawn at 2 pixels a module, and the read text gains a thirteenth, the
        // check digit 1.
        assertOne(read(SymbolImages.draw(ean(Ean.Mode.EAN13, "400638133393"), 2, 20),
                east(s -> s.ean13 = true)),
                "4006381333931", "EAN13", 12);
    }

    @Test
    void ean8() {
        assertOne(read(SymbolImages.draw(ean(Ean.Mode.EAN8, "9638507"), 3, 20),
                east(s -> s.ean8 = true)),
                "96385074", "EAN8", 7);
    }

    /** End-guard blobs in EAN-8 96385074 runs that end the line, with after in the slot past them. */
    private static int ean8EndBlobs(int after) {
        int[] runs = {20, 2, 2, 2, 6, 2, 2, 4, 2, 2, 2, 8, 2, 8, 2, 2, 2, 4, 2, 6, 2, 2, 2, 2, 2,
            2, 4, 6, 2, 6, 4, 2, 2, 2, 6, 2, 4, 2, 2, 6, 4, 2, 2, 2, after, 0};
        LinearBarcodeReader reader = new LinearBarcodeReader(null, 1);
        // The third argument is 44, the index of after. The test below expects the same blob count
        // whether that slot holds 0 or 99.
        reader.computeRun(0, 0, runs.length - 2, runs, 90, 128);
        return reader.getSecondaryBlobs().size();
    }

    @Test
    void ean8SlotPastTheRunsIsNotRead() {
        assertEquals(ean8EndBlobs(0), ean8EndBlobs(99));
    }

    @Test
    void upcA() {
        assertOne(read(SymbolImages.draw(content(new Upc(Upc.Mode.UPCA), "03600029145"), 2, 20),
                east(s -> s.upcA = true)),
                "036000291452", "UPCA", 11);
    }

    @Test
    void upcE() {
        // Seven digits are drawn as UPC-E, but the read text is a 12-digit string with its check
        // digit at index 11.
        assertOne(read(SymbolImages.draw(content(new Upc(Upc.Mode.UPCE), "0123456"), 3, 20),
                east(s -> s.upcE = true)),
                "012345000065", "UPCE", 11);
    }

    /** The supplement read beside EAN-13 4006381333931 with the given plus flag set. */
    private static void assertSupplement(String digits, Consumer<Settings> plus, String name) {
        // ean13 is set as well because assertOne expects the EAN-13 symbol itself as the one
        // result.
        Settings s = east(plus);
        s.ean13 = true;
        BarCode[] codes = read(SymbolImages.draw(ean(Ean.Mode.EAN13, "400638133393+" + digits),
                2, 20), s);
        assertOne(codes, "4006381333931", "EAN13", 12);
        assertNotNull(codes[0].getNext());
        assertEquals(digits, codes[0].getNext().getText());
        assertEquals(name, codes[0].getNext().getSymbologyName());
    }

    @Test
    void plus2() {
        assertSupplement("12", s -> s.plus2 = true, "PLUS2");
    }

    @Test
    void plus5() {
        assertSupplement("52495", s -> s.plus5 = true, "PLUS5");
    }

    @Test
    void rotatedCodeNeedsItsDirection() {
        // After one clockwise quarter turn, east-only Settings find nothing. With readSouth set
        // instead, the code is found and reported at position 180.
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

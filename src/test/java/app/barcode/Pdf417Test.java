/*
 * Draws PDF417 symbols with a chosen column count at 2 pixels a module and expects GrayImage to
 * return exactly their content under pdf417. The symbols cover text, numeric and truncated forms.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Pdf417;

/** PDF417 through GrayImage.decode with option codepdf417. */
class Pdf417Test {

    private static void assertReads(Pdf417 symbol, String content, int columns) {
        // The column count goes to the encoder before the content is set. The tests use 2 or 3
        // columns.
        symbol.setDataColumns(columns);
        symbol.setContent(content);
        Settings settings = SymbolImages.east();
        settings.pdf417 = true;
        BarCode[] codes = new GrayImage(SymbolImages.draw(symbol, 2, 20)).decode(settings);
        assertEquals(1, codes.length);
        assertEquals(content, codes[0].getText());
        assertEquals("PDF417", codes[0].getSymbologyName());
    }

    @Test
    void readsTextCompaction() {
        assertReads(new Pdf417(), "PDF417 reads text, Rows and Columns", 3);
    }

    @Test
    void readsNumericCompaction() {
        assertReads(new Pdf417(), "12345678901234567890123456789", 2);
    }

    /** Compact PDF417 has no stop pattern: its start edge is linked to itself. */
    @Test
    void readsCompactWithoutStopPattern() {
        assertReads(new Pdf417(Pdf417.Mode.TRUNCATED), "Compact", 2);
    }
}

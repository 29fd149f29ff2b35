package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code11;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Telepen;

/** Telepen (MicroQrReader) and Code 11 (DotCodeReader) read through GrayImage.decode. */
class TelepenCode11Test {

    /** The one code read from the drawn symbol, as "text symbology checkPosition". */
    private static String read(Symbol symbol, Settings settings) {
        BarCode[] codes = new GrayImage(SymbolImages.draw(symbol, 2, 30)).decode(settings);
        assertEquals(1, codes.length);
        // Joins text, symbology name and index with spaces, so one string comparison checks all
        // three.
        return codes[0].getText() + " " + codes[0].getSymbologyName() + " " + codes[0].getIndex();
    }

    private static Settings telepen() {
        Settings settings = SymbolImages.east();
        settings.telepen = true;
        return settings;
    }

    private static Settings code11(boolean enforceChecksum) {
        Settings settings = SymbolImages.east();
        settings.code11 = true;
        settings.enforceChecksum = enforceChecksum;
        return settings;
    }

    private static Code11 code11Symbol(String content, int checkDigits) {
        Code11 symbol = new Code11();
        symbol.setCheckDigitCount(checkDigits);
        symbol.setContent(content);
        return symbol;
    }

    @Test
    void telepenAsciiKeepsTheMod127CheckOutOfTheText() {
        Telepen symbol = new Telepen();
        symbol.setContent("Hello, World!");
        // The mod 127 check character is not in the text, and the index is -1.
        assertEquals("Hello, World! TELEPEN -1", read(symbol, telepen()));
    }

    @Test
    void telepenDleSwitchesToDoubleDensityDigits() {
        // After DLE each character holds a digit pair (value - 27) or a digit and X (value - 17).
        Telepen symbol = new Telepen();
        symbol.setContent("AB\u0010" + (char) (12 + 27) + (char) (34 + 27) + (char) (5 + 17));
        assertEquals("AB12345X TELEPEN -1", read(symbol, telepen()));
    }

    @Test
    void code11WithOneAndTwoCheckDigitsUnderEnforceChecksum() {
        // C alone is the last character; C and K are the last two.
        assertEquals("123-455 CODE11 6", read(code11Symbol("123-45", 1), code11(true)));
        // In both reads the index is 6, the position of C right after the six data characters; K,
        // here 2, follows it only in the second.
        assertEquals("123-4552 CODE11 6", read(code11Symbol("123-45", 2), code11(true)));
    }

    @Test
    void code11CheckDigitsAreOnlyDataWithoutEnforceChecksum() {
        // Without enforceChecksum both check digits stay in the text as data, and the index is -1.
        assertEquals("123-4552 CODE11 -1", read(code11Symbol("123-45", 2), code11(false)));
    }
}

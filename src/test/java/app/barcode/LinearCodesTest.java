/*
 * Reads Code 39, Code 93, Code 32, Interleaved 2 of 5, ITF-14 and Patch symbols through GrayImage,
 * reusing EanUpcTest's helpers. Some tests redraw part of a symbol or paint Patch bars by hand.
 * One test calls LineTracker.removeOverlappingLinks directly on hand-made links.
 */
package app.barcode;

import static app.barcode.EanUpcTest.assertOne;
import static app.barcode.EanUpcTest.content;
import static app.barcode.EanUpcTest.east;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code32;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.Symbol;

/** Code 39, Code 93, Code 32, Interleaved 2 of 5, ITF-14 and Patch, read through GrayImage.decode. */
class LinearCodesTest {

    /**
     * Every symbol here is drawn at 2 pixels a module inside a 30-pixel margin, and code93WithStop
     * repeats that scale and margin in its own arithmetic.
     */
    static BarCode[] read(Symbol symbol, Settings settings) {
        return new GrayImage(SymbolImages.draw(symbol, 2, 30)).decode(settings);
    }

    static Symbol code39(String content, Code3Of9.CheckDigit check) {
        Code3Of9 symbol = new Code3Of9();
        symbol.setCheckDigit(check);
        return content(symbol, content);
    }

    @Test
    void code39() {
        assertOne(read(code39("ABC-12 $", Code3Of9.CheckDigit.NONE), east(s -> s.code39 = true)),
                "ABC-12 $", "CODE39", -1);
    }

    @Test
    void code39Mod43OnlyUnderEnforceChecksum() {
        Settings s = SymbolImages.east();
        s.code39 = true;
        // Under enforceChecksum, the symbol with a MOD43 check reads as ABC123 without the check
        // character, while the same content drawn without a check gives no code.
        s.enforceChecksum = true;
        assertOne(read(code39("ABC123", Code3Of9.CheckDigit.MOD43), s), "ABC123", "CODE39", -1);
        assertEquals(0, read(code39("ABC123", Code3Of9.CheckDigit.NONE), s).length);
    }

    @Test
    void code93FullAscii() {
        // Characters 0 through 127 are appended, so every control character must also come back
        // unchanged.
        StringBuilder all = new StringBuilder();
        for (char c = 0; c < 128; c++) {
            all.append(c);
        }
        assertOne(read(content(new Code93(), all.toString()), east(s -> s.code93 = true)),
                all.toString(), "CODE93", -1);
    }

    /** Code 93 "CODE93" whose stop guard and end bar are redrawn with the given pixel runs. */
    private static BarCode[] code93WithStop(int... stop) {
        Symbol symbol = content(new Code93(), "CODE93");
        BufferedImage image = SymbolImages.draw(symbol, 2, 30);
        Graphics2D g = image.createGraphics();
        // Finds the pixel x of the last ten modules: the 30-pixel margin plus (width - 10) modules
        // at 2 pixels each. Everything from there to the right edge is painted white.
        int x = 30 + (symbol.getWidth() - 10) * 2;
        g.setColor(Color.WHITE);
        g.fillRect(x, 0, image.getWidth() - x, image.getHeight());
        g.setColor(Color.BLACK);
        // Even-indexed runs are bars and odd ones are spaces, laid left to right from x. Bars
        // start at y 30 and are as tall as the drawn symbol.
        for (int i = 0; i < stop.length; x += stop[i++]) {
            if (i % 2 == 0) {
                g.fillRect(x, 30, stop[i], symbol.getHeight() * 2);
            }
        }
        g.dispose();
        return new GrayImage(image).decode(east(s -> s.code93 = true));
    }

    @Test
    void code93StopGuardReadOnRetry() {
        // The ten erased modules took 20 pixels, while these runs total 19 and 22 pixels.
        assertOne(code93WithStop(2, 2, 2, 2, 6, 2, 3), "CODE93", "CODE93", -1);
        assertOne(code93WithStop(3, 2, 3, 2, 8, 2, 2), "CODE93", "CODE93", -1);
    }

    @Test
    void code32() {
        assertOne(read(content(new Code32(), "01234567"), east(s -> s.showOutline = true)),
                "A012345676", "CODE32", -1);
    }

    @Test
    void interleaved2of5() {
        assertOne(read(content(new Code2Of5(Code2Of5.ToFMode.INTERLEAVED), "12345670"),
                east(s -> s.i2of5 = true)), "12345670", "I2OF5", -1);
    }

    @Test
    void itf14() {
        // Thirteen digits are drawn and fourteen are read, with the check digit at index 13.
        assertOne(read(content(new Code2Of5(Code2Of5.ToFMode.ITF14), "1540014128876"),
                east(s -> s.itf14 = true)), "15400141288763", "ITF14", 13);
    }

    /** A patch code link over the given box, read the given number of times. */
    private static BarCode patchLink(int x, int width, int reads) {
        // Builds a four-corner box spanning x to x + width and y 0 to 10.
        BarCode link = new BarCode("", -1, new PolygonRegion(new int[] {x, x + width, x + width, x},
                new int[] {0, 0, 10, 10}, 4), 0, BarCode.PATCH, 128, null, null);
        link.setReadCount(reads);
        return link;
    }

    @Test
    void droppedLinkRemovesNoLaterLink() {
        LineTracker tracker = new CodabarReader(null, 1);
        BarCode later = patchLink(40, 100, 5);
        BarCode apart = patchLink(0, 60, 1);
        tracker.getLinks().add(patchLink(0, 100, 3));
        tracker.getLinks().add(later);
        tracker.getLinks().add(apart);
        // The first link, with 3 reads, becomes null in place and the list keeps its three slots.
        // apart lies inside that dropped box and is still kept.
        tracker.removeOverlappingLinks();
        assertEquals(Arrays.asList(null, later, apart), tracker.getLinks());
    }

    /** A patch code: four bars, wide ones three times the narrow ones, as wide[k] says. */
    static BufferedImage patch(boolean... wide) {
        BufferedImage image = new BufferedImage(200, 160, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 160);
        g.setColor(Color.BLACK);
        // Bars start at x 50 and run from y 20 to 140, each followed by a 4-pixel space. For
        // example, {true, true, false, false} puts bars at 50, 66, 82 and 90.
        int x = 50;
        for (boolean w : wide) {
            g.fillRect(x, 20, w ? 12 : 4, 120);
            x += (w ? 12 : 4) + 4;
        }
        g.dispose();
        return image;
    }

    @Test
    void patchTypes() {
        Settings s = east(p -> p.patch = true);
        boolean[][] bars = {{true, true, false, false}, {true, false, false, true},
            {true, false, true, false}, {false, true, true, false}, {false, false, true, true},
            {false, true, false, true}};
        for (int k = 0; k < bars.length; k++) {
            BarCode[] codes = new GrayImage(patch(bars[k])).decode(s);
            // Pattern k reads as "Patch " plus the k-th character of 12346T, so the six patterns
            // map to 1, 2, 3, 4, 6 and T.
            assertOne(codes, "Patch " + "12346T".charAt(k), "PATCH", -1);
        }
    }
}

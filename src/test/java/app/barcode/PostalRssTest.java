/*
 * Draws Postnet, PLANET, RM4SCC, Australia Post, Intelligent Mail and RSS symbols and reads them
 * east. Each test expects one code with the given text and symbology name. Two tests alter the
 * drawn pixels: a Postnet image with two bars swapped must give nothing, and an Australia Post
 * image with one bar's top erased must still read correctly.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.AustraliaPost;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.DataBarLimited;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.RoyalMail4State;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.UspsOneCode;
import uk.org.okapibarcode.graphics.Rectangle;

/** Postal 4-state / height-modulated codes and RSS, read east at 3 pixels a module. */
class PostalRssTest {
    /**
     * Pixels per module for every drawing here except the Postnet check-digit test, which uses 4.
     */
    private static final int SCALE = 3;
    private static final int MARGIN = 20;

    private static Symbol symbol(Symbol symbol, String content) {
        symbol.setContent(content);
        return symbol;
    }

    private static BarCode[] decode(BufferedImage image, Settings settings) {
        return new GrayImage(image).decode(settings);
    }

    private static void assertRead(String text, String name, BarCode[] codes) {
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertEquals(name, codes[0].getSymbologyName());
    }

    /**
     * Draws the symbol at SCALE inside MARGIN and expects exactly one code with the given text and
     * name.
     */
    private static void assertRead(String text, String name, Symbol symbol, Settings settings) {
        assertRead(text, name, decode(SymbolImages.draw(symbol, SCALE, MARGIN), settings));
    }

    @Test
    void planet() {
        Settings settings = SymbolImages.east();
        settings.planet = true;
        assertRead("12345678901", "PLANET",
                symbol(new Postnet(Postnet.Mode.PLANET), "12345678901"), settings);
    }

    @Test
    void postnet() {
        Settings settings = SymbolImages.east();
        settings.postnet = true;
        assertRead("12345", "POSTNET", symbol(new Postnet(), "12345"), settings);
    }

    @Test
    void postnetWithWrongCheckDigitGivesNothing() {
        // 12345 has check digit 5 (bars 01010); swapping its third and fourth bar makes it 6. At 4
        // pixels a module the bars, 2.5 modules apart, start on whole pixels.
        Symbol postnet = symbol(new Postnet(), "12345");
        BufferedImage image = SymbolImages.draw(postnet, 4, MARGIN);
        List<Rectangle> bars = postnet.getRectangles();
        WritableRaster raster = image.getRaster();
        // One frame bar and 25 digit bars put the check digit at bars 26 to 30, so its third and
        // fourth bars are 28 and 29. Bar 28's width is used for both strips.
        int w = (int) (bars.get(28).width * 4);
        int x1 = MARGIN + (int) (bars.get(28).x * 4);
        int x2 = MARGIN + (int) (bars.get(29).x * 4);
        // Both full-height strips are copied out before either is written, so the second setPixels
        // does not read pixels the first one changed.
        int[] a = raster.getPixels(x1, 0, w, image.getHeight(), (int[]) null);
        int[] b = raster.getPixels(x2, 0, w, image.getHeight(), (int[]) null);
        raster.setPixels(x1, 0, w, image.getHeight(), b);
        raster.setPixels(x2, 0, w, image.getHeight(), a);
        Settings settings = SymbolImages.east();
        settings.postnet = true;
        // Once the check digit no longer matches, the decoder reports no code at all.
        assertEquals(0, decode(image, settings).length);
    }

    @Test
    void rm4scc() {
        Settings settings = SymbolImages.east();
        settings.rm4scc = true;
        assertRead("LE28HS9Z", "RM4SCC", symbol(new RoyalMail4State(), "LE28HS9Z"), settings);
    }

    @Test
    void australiaPost() {
        Settings settings = SymbolImages.east();
        settings.australiaPost = true;
        // FCC 11 (standard customer barcode), DPID, then the four check symbols.
        assertRead("11 39987520 50255250", "AUSTRALIAPOST",
                symbol(new AustraliaPost(), "39987520"), settings);
    }

    @Test
    void australiaPostCorrectsDamagedBar() {
        Symbol post = symbol(new AustraliaPost(), "39987520");
        BufferedImage image = SymbolImages.draw(post, SCALE, MARGIN);
        // Bar 11 is a full bar inside the DPID; erasing its ascender reads it as a descender.
        Rectangle bar = post.getRectangles().get(11);
        // A height of 8 confirms that bar 11 is a full bar before it is damaged.
        assertEquals(8, (int) bar.height);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // Whites out the top 3 modules, 9 pixels from the margin line down, across that bar's
        // columns. The cast applies to bar.x before it is scaled.
        g.fillRect(MARGIN + (int) bar.x * SCALE, MARGIN, (int) bar.width * SCALE, 3 * SCALE);
        g.dispose();
        Settings settings = SymbolImages.east();
        settings.australiaPost = true;
        // The damaged bar still yields the undamaged text, so the read corrects it.
        assertRead("11 39987520 50255250", "AUSTRALIAPOST", decode(image, settings));
    }

    @Test
    void intelligentMail() {
        // The hyphen between tracking and routing codes in the content does not appear in the read
        // text.
        Settings settings = SymbolImages.east();
        settings.intelligentMail = true;
        // Tracking code (20 digits) followed by the routing code (11 digits).
        assertRead("0123456709498765432101234567891", "INTELLIGENTMAIL",
                symbol(new UspsOneCode(), "01234567094987654321-01234567891"), settings);
    }

    @Test
    void intelligentMailWithInvertedTwoOfThirteenCharacter() {
        // The frame check inverts a 2-of-13 character of this code, giving 11 set bits.
        Settings settings = SymbolImages.east();
        settings.intelligentMail = true;
        // Only a 20-digit tracking code is encoded here, with no routing code.
        assertRead("53187485569898799948", "INTELLIGENTMAIL",
                symbol(new UspsOneCode(), "53187485569898799948"), settings);
    }

    @Test
    void rss14() {
        Settings settings = SymbolImages.east();
        settings.rss14 = true;
        // Thirteen digits go in and fourteen come out, the last one being the check digit 9.
        assertRead("20012345678909", "RSS14", symbol(new DataBar14(), "2001234567890"), settings);
    }

    @Test
    void rssLimited() {
        Settings settings = SymbolImages.east();
        settings.rssLimited = true;
        assertRead("15012345678907", "RSSLIMITED",
                symbol(new DataBarLimited(), "1501234567890"), settings);
    }

    @Test
    void rssLimitedCharacterOfGroupWithWideSpaces() {
        // The right character, 1500000, is in the group of 11 odd and 15 even modules, where only
        // the even elements must include a narrow one.
        Settings settings = SymbolImages.east();
        settings.rssLimited = true;
        // The read text is the 13 drawn digits followed by the check digit 2.
        assertRead("00000015000002", "RSSLIMITED",
                symbol(new DataBarLimited(), "0000001500000"), settings);
    }
}

/*
 * Checks the rules GrayImage.decode enforces on its settings and the behaviour its line readers
 * share, mostly on one image holding two Code 93 symbols. Invalid settings must throw
 * IllegalArgumentException with a fixed message. Valid runs compare sorted decoded texts, so the
 * order in which codes are found does not matter. Further cases cover the regex filter, extra
 * threads, the despeckleMore, noQuietZone and defaultIntensityGetter properties, the onResult
 * callback and the debug output targets.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code93;

/** The rules GrayImage.decode and scanPass apply to every line reader. */
class DecodeRulesTest {

    /** Two Code 93 symbols, "ABC" above "XYZ12". */
    private static BufferedImage twoCodes() {
        Code93 top = new Code93();
        top.setContent("ABC");
        Code93 bottom = new Code93();
        bottom.setContent("XYZ12");
        BufferedImage a = SymbolImages.draw(top, 2, 30);
        BufferedImage b = SymbolImages.draw(bottom, 2, 30);
        // The canvas is as wide as the wider symbol and as high as both together. It is filled
        // white so the strip beside the narrower symbol is not black.
        BufferedImage image = new BufferedImage(Math.max(a.getWidth(), b.getWidth()),
                a.getHeight() + b.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(a, 0, 0, null);
        g.drawImage(b, 0, a.getHeight(), null);
        g.dispose();
        return image;
    }

    private static Settings code93(String property, String value) {
        Settings s = SymbolImages.east();
        s.code93 = true;
        // With a null property no Properties object is set, so decode runs without extra
        // properties.
        if (property != null) {
            s.properties = new Properties();
            s.properties.setProperty(property, value);
        }
        return s;
    }

    private static String[] texts(BarCode[] codes) {
        String[] texts = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            texts[i] = codes[i].getText();
        }
        // Sorting makes the comparison independent of the order in which decode returns codes.
        Arrays.sort(texts);
        return texts;
    }

    private static String message(Settings s) {
        // Fails unless decode throws IllegalArgumentException, and returns its message for exact
        // comparison.
        return assertThrows(IllegalArgumentException.class,
                () -> new GrayImage(twoCodes()).decode(s)).getMessage();
    }

    @Test
    void noSymbology() {
        // east() alone sets a read direction but enables no symbology, so the symbology check is
        // the one that fails.
        assertEquals("No symbology specified.", message(SymbolImages.east()));
    }

    @Test
    void noDirection() {
        Settings s = code93(null, null);
        s.readEast = false;
        assertEquals("No read direction specified.", message(s));
    }

    @Test
    void scanIntervalBelowOne() {
        Settings s = code93(null, null);
        // A lineWidth of 0 is reported under the name scanInterval, with 1 as the smallest
        // accepted value.
        s.lineWidth = 0;
        assertEquals("ReadOptions.scanInterval out of allowed range (>=1).", message(s));
    }

    @Test
    void regexKeepsOnlyMatchingCodes() {
        assertArrayEquals(new String[] {"ABC", "XYZ12"},
                texts(new GrayImage(twoCodes()).decode(code93(null, null))));
        // The pattern "X.*" keeps XYZ12 and drops ABC.
        assertArrayEquals(new String[] {"XYZ12"},
                texts(new GrayImage(twoCodes()).decode(code93("regex", "X.*"))));
    }

    @Test
    void threadsFindTheSameCodes() {
        // Two threads must find the same two texts as the single-threaded run.
        assertArrayEquals(new String[] {"ABC", "XYZ12"},
                texts(new GrayImage(twoCodes()).decode(code93("threads", "2"))));
    }

    @Test
    void despeckleMoreKeepsTheRunCount() {
        Code2Of5 symbol = new Code2Of5(Code2Of5.ToFMode.INTERLEAVED);
        symbol.setContent("12345670");
        Settings s = SymbolImages.east();
        s.i2of5 = true;
        s.properties = new Properties();
        s.properties.setProperty("despeckleMore", "true");
        assertArrayEquals(new String[] {"12345670"},
                texts(new GrayImage(SymbolImages.draw(symbol, 3, 30)).decode(s)));
    }

    /** A tilted Code 128 with specks reaches the right border, so a fitted edge projects past it. */
    @Test
    void lineWalkSkipsPointsOffTheImage() {
        Code128 symbol = new Code128();
        symbol.setContent("ABC123");
        BufferedImage drawn = SymbolImages.draw(symbol, 2, 2);
        int w = drawn.getWidth();
        int h = drawn.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.rotate(Math.toRadians(10), w / 2.0, h / 2.0);
        g.drawImage(drawn, 0, 0, null);
        g.dispose();
        // The fixed seed 7 makes the speckle the same on every run. w * h / 30 samples get a
        // random gray, so a 300 by 60 image gets 600 of them.
        Random random = new Random(7);
        for (int n = 0; n < w * h / 30; n++) {
            image.getRaster().setSample(random.nextInt(w), random.nextInt(h), 0, random.nextInt(256));
        }
        Settings s = SymbolImages.east();
        s.fillDraw = true;
        s.properties = new Properties();
        s.properties.setProperty("noQuietZone", "true");
        // The generic reader throws for any sample outside the image.
        s.properties.setProperty("defaultIntensityGetter", "true");
        assertArrayEquals(new String[] {"ABC123"}, texts(new GrayImage(image).decode(s)));
    }

    @Test
    void onResultOncePerAcceptedCode() {
        ArrayList seen = new ArrayList();
        BufferedImage drawn = twoCodes();
        // A third gray level keeps the histogram from having two peaks, so passes 1 and 2 run too.
        drawn.getRaster().setSample(0, 0, 0, 128);
        GrayImage image = new GrayImage(drawn) {
            @Override
            protected void onResult(BarCode code) {
                seen.add(code);
            }
        };
        Settings s = code93(null, null);
        s.step = 3;
        BarCode[] codes = image.decode(s);
        assertEquals(2, codes.length);
        // List equality also checks order: onResult must run once for each code, in the order the
        // codes appear in the returned array.
        assertEquals(Arrays.asList(codes), seen);
    }

    @Test
    void debugData() {
        HashMap map = new HashMap();
        JTextArea area = new JTextArea();
        map.put("ta", area);
        // With a map holding a text area under "ta" and "on" set to TRUE, decode writes its timer
        // line into that area.
        map.put("on", Boolean.TRUE);
        Settings s = code93(null, null);
        s.data = map;
        assertArrayEquals(new String[] {"ABC", "XYZ12"}, texts(new GrayImage(twoCodes()).decode(s)));
        assertTrue(area.getText().startsWith("TIMER -> decode found 2 codes: "), area.getText());
        StringBuffer buffer = new StringBuffer();
        // A StringBuffer given as data must be left empty after a successful decode.
        s.data = buffer;
        assertArrayEquals(new String[] {"ABC", "XYZ12"}, texts(new GrayImage(twoCodes()).decode(s)));
        assertEquals("", buffer.toString());
    }
}

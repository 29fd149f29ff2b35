/*
 * Draws Data Matrix symbols with the okapi library and decodes them through GrayImage. Each read
 * checks the text and the symbology name. It also checks that the reported bounding rectangle lies
 * within 3 pixels of the drawn symbol area on every side. The embossed property switches decoding
 * to the second detector path, and square, rectangular, rotated and structured-append symbols are
 * each read this way.
 */
package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.DataMatrix;

/** Data Matrix through both detector paths: ChainTracer (default) and RegionLocator (embossed). */
class DataMatrixTest {

    private static DataMatrix symbol(String text, DataMatrix.ForceMode shape) {
        DataMatrix dm = new DataMatrix();
        dm.setForceMode(shape);
        dm.setContent(text);
        return dm;
    }

    /** Reads with option codedatamatrix and checks the single result against the symbol area. */
    private static BarCode read(BufferedImage image, boolean embossed, String text, Rectangle symbol) {
        // Starts from the east-reading settings and turns on Data Matrix; properties stay null
        // unless the embossed path is wanted.
        Settings settings = SymbolImages.east();
        settings.dataMatrix = true;
        if (embossed) {
            settings.properties = new Properties();
            settings.properties.setProperty("embossed", "true");
        }
        BarCode[] codes = new GrayImage(image).decode(settings);
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertEquals("DATAMATRIX", codes[0].getSymbologyName());
        Rectangle r = codes[0].getBoundingRect();
        Rectangle outer = new Rectangle(symbol);
        // The result must fit inside the area grown by 3 and must cover the area shrunk by 3. For
        // an area from 20 to 180, the left edge may lie from 17 to 23 and the right edge from 177
        // to 183.
        outer.grow(3, 3);
        Rectangle inner = new Rectangle(symbol);
        inner.grow(-3, -3);
        assertTrue(outer.contains(r) && r.contains(inner), r + " around " + symbol);
        return codes[0];
    }

    /** The symbol area of an image drawn with a margin of 20. */
    private static Rectangle area(BufferedImage image) {
        // The margin is taken off twice, once per side, so a 200-pixel-wide image gives a width of
        // 160.
        return new Rectangle(20, 20, image.getWidth() - 40, image.getHeight() - 40);
    }

    @Test
    void squareOnDefaultPath() {
        BufferedImage image = SymbolImages.draw(symbol("Hello Data Matrix", DataMatrix.ForceMode.SQUARE), 4, 20);
        read(image, false, "Hello Data Matrix", area(image));
    }

    @Test
    void squareEmbossed() {
        BufferedImage image = SymbolImages.draw(symbol("Hello Data Matrix", DataMatrix.ForceMode.SQUARE), 4, 20);
        read(image, true, "Hello Data Matrix", area(image));
    }

    @Test
    void rectangularOnBothPaths() {
        BufferedImage image = SymbolImages.draw(symbol("Rect 2024", DataMatrix.ForceMode.RECTANGULAR), 4, 20);
        // Confirms the drawn symbol really is rectangular, over twice as wide as it is high,
        // before both paths read the same image.
        assertTrue(image.getWidth() - 40 > 2 * (image.getHeight() - 40));
        read(image, false, "Rect 2024", area(image));
        read(image, true, "Rect 2024", area(image));
    }

    @Test
    void rotatedOnDefaultPath() {
        BufferedImage upright = SymbolImages.draw(symbol("Tilted 12345", DataMatrix.ForceMode.SQUARE), 5, 30);
        // A new TYPE_BYTE_GRAY image starts all zero, which is black, so it is filled white first
        // and the corners the turned symbol leaves uncovered stay background.
        BufferedImage image = new BufferedImage(upright.getWidth(), upright.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.rotate(Math.toRadians(4), image.getWidth() / 2.0, image.getHeight() / 2.0);
        g.drawImage(upright, 0, 0, null);
        g.dispose();
        // 4 degrees turn the 80-pixel symbol's bounds out by about 3 pixels a side.
        read(image, false, "Tilted 12345", new Rectangle(27, 27, 86, 86));
    }

    @Test
    void structuredAppend() {
        DataMatrix dm = symbol("Part two", DataMatrix.ForceMode.SQUARE);
        // getStructuredAppend must return this position and count exactly as set here, with a
        // sequenceId of 0x0101.
        dm.setStructuredAppendPosition(2);
        dm.setStructuredAppendTotal(3);
        dm.setStructuredAppendFileId(1);
        dm.setContent("Part two");
        BufferedImage image = SymbolImages.draw(dm, 4, 20);
        BarCode code = read(image, false, "Part two", area(image));
        assertEquals(2, code.getStructuredAppend().position);
        assertEquals(3, code.getStructuredAppend().count);
        assertEquals(0x0101, code.getStructuredAppend().sequenceId);
    }
}

package app.barcode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

/** Draws okapibarcode symbols into gray images for the reader tests. */
final class SymbolImages {
    private SymbolImages() {
    }

    /** The symbol at scale pixels a module, without text, inside a white margin. */
    static BufferedImage draw(Symbol symbol, int scale, int margin) {
        // Drops the human-readable text, so only the symbol is drawn and the size below holds.
        symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
        // A 21-module QR at scale 4 with margin 20 gives 21 * 4 + 40 = 124 pixels.
        int w = symbol.getWidth() * scale + 2 * margin;
        int h = symbol.getHeight() * scale + 2 * margin;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        // Puts the symbol's top-left corner at margin, margin.
        g.translate(margin, margin);
        new Java2DRenderer(g, scale, Color.WHITE, Color.BLACK).render(symbol);
        g.dispose();
        return image;
    }

    /** The image turned clockwise by quarter turns. */
    static BufferedImage rotate(BufferedImage image, int quarterTurns) {
        BufferedImage out = image;
        for (int t = 0; t < quarterTurns; t++) {
            // Width and height swap; pixel (x, y) goes to (h - 1 - y, x), so the top-left corner
            // lands at the top right.
            BufferedImage next = new BufferedImage(out.getHeight(), out.getWidth(),
                    BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < out.getHeight(); y++) {
                for (int x = 0; x < out.getWidth(); x++) {
                    // Only band 0 is copied; the images here are single-band gray.
                    next.getRaster().setSample(out.getHeight() - 1 - y, x, 0,
                            out.getRaster().getSample(x, y, 0));
                }
            }
            out = next;
        }
        return out;
    }

    /** Settings that read east with the given symbology flag set by the caller. */
    static Settings east() {
        // Only readEast is set; the symbology flag is left to the caller.
        Settings settings = new Settings();
        settings.readEast = true;
        return settings;
    }
}

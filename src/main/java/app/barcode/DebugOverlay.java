/*
 * Collects debug output for the barcode scan: text goes to a shared JTextArea, and drawings go to
 * one ARGB overlay image that createOverlay allocates and also stores in the settings map under
 * "overlay". Every output path checks that settings holds Boolean.TRUE under "on" and otherwise
 * does nothing, so output can be switched off by changing that entry in the shared map. While
 * output is on, createOverlay must run before any drawing call, since the drawing methods all
 * write into the image it allocates. The two show methods each open a separate non-modal dialog
 * holding a graph built pixel by pixel.
 */
package app.barcode;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JTextArea;

class DebugOverlay
{
	private JTextArea textArea;
	/**
	 * Shared with the caller: read for "ta" and "on", and written with the lists under "1" to "7"
	 * and the "overlay" image.
	 */
	private HashMap settings;

	/**
	 * Null until createOverlay runs with output on; every drawing method writes into it.
	 */
	private java.awt.image.BufferedImage overlay;
	/**
	 * Start of the current timing interval, set by logTimer.
	 */
	private java.util.Date lastTime;

	//CONSTRUCTORS
	//

	DebugOverlay(HashMap settingsMap)
	{
		// The map must hold a JTextArea under "ta"; it is read here before "on" is ever checked.
		textArea = (JTextArea)settingsMap.get("ta");
		settings = settingsMap;
		textArea.setTabSize(3);
		// Each of the keys "1" through "7" gets a new empty list, replacing whatever was stored
		// there.
		for (int x = 1; x < 8; ++x)
			settings.put(String.valueOf(x), new ArrayList());
		overlay = null;
	}

	/**
	 * Here "on" holds a StringBuffer, which never equals Boolean.TRUE, so every guarded call
	 * returns early and textArea, left null, is never touched.
	 */
	DebugOverlay(StringBuffer on)
	{
		settings = new HashMap();
		settings.put("on", on);
	}

	//NORMAL LOGGING
	//

	void log(String s)
	{
		if (settings.get("on").equals(Boolean.TRUE))
		{
			textArea.append(s);
		}
	}

	void logLine(String s)
	{
		log(s + "\n");
	}

	void logNewline()
	{
		log("\n");
	}

	/**
	 * Prints one tab-separated column per char of scans, reading each char as a count, with
	 * Character.MAX_VALUE shown as "?". For example chars 3 and MAX_VALUE with scale 2 give
	 * "\t3\t?   scans = 2".
	 */
	void logScanCounts(String scans, int scale)
	{
		for (int x = 0; x < scans.length(); ++x)
		{
			char c = scans.charAt(x);
			if (c == Character.MAX_VALUE)
			{
				log("\t?");
			}
			else
			{
				log("\t" + (int)c);
			}
		}
		logLine("   scans = " + scale);
	}

	/**
	 * Called with null, starts a new interval; called with a label, logs the milliseconds since
	 * the previous call and starts the next interval from now. A labelled call needs an earlier
	 * call to have set lastTime.
	 */
	void logTimer(String s)
	{
		if (s == null)
		{
			lastTime = new java.util.Date();
		}
		else
		{
			java.util.Date now = new java.util.Date();
			long millis = (now.getTime() - lastTime.getTime());
			logLine("TIMER -> " + s + ": " + millis + " millisec");
			lastTime = now;
		}
	}

	//IMAGE OVERLAYING
	//

	void drawSegments(int radius, ArrayList segs)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		// Successive edges cycle through three half-transparent colours (alpha 127), so
		// neighbouring edges can be told apart.
		Color[] colors = new Color[3];
		colors[0] = new Color(0, 255, 0, 127);
		colors[1] = new Color(0, 0, 255, 127);
		colors[2] = new Color(255, 0, 0, 127);
		int cc = 0;

		Graphics2D g2d = overlay.createGraphics();
		g2d.setStroke(new BasicStroke(1));
		if (segs == null)
		{
			return;
		}
		Iterator it = segs.iterator();
		while (it.hasNext())
		{
			g2d.setColor(colors[(cc++) % 3]);
			ScanEdge s = (ScanEdge)it.next();
			ArrayList scans = s.getScans();
			Rectangle r;
			Iterator it2 = scans.iterator();
			while (it2.hasNext())
			{
				r = (Rectangle)it2.next();
				// Only rectangles one pixel high or one pixel wide are drawn, as a horizontal or
				// vertical line; any other rectangle is skipped.
				if (r.height == 1)
				{
					g2d.drawLine(r.x, r.y, r.x + r.width, r.y);
				}
				else if (r.width == 1)
				{
					g2d.drawLine(r.x, r.y, r.x, r.y + r.height);
				}
			}
		}
	}

	void drawScanPoint(DoublePoint p, Color c)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		Graphics2D g2d = overlay.createGraphics();
		g2d.setPaintMode();
		g2d.setColor(c);
		// A zero-length line marks the single pixel at the truncated coordinates.
		g2d.drawLine((int)p.xCoord, (int)p.yCoord, (int)p.xCoord, (int)p.yCoord);
	}

	void drawTrace(int radius, String label, String countLabel, ArrayList segs)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		Graphics2D g2d = overlay.createGraphics();
		g2d.setStroke(new BasicStroke(3));
		g2d.setColor(new Color(0, 0, 255, 127));
		int size = segs.size();
		int piecesSize = 0;
		Iterator it = segs.iterator();
		ScanEdge s;
		LineSegment l;
		while (it.hasNext())
		{
			s = (ScanEdge)it.next();
			l = s.getLine();
			g2d.drawLine((int)l.getAX(), (int)l.getAY(),
									 (int)l.getBX(), (int)l.getBY());
			logLine(label + s);
			piecesSize += s.getScans().size();
		}
		logLine(countLabel + segs.size());
	}

	void drawCrossPoint(CrossPoint p)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		Graphics2D g2d = overlay.createGraphics();
		g2d.setStroke(new BasicStroke(1));
		g2d.setColor(new Color(255, 0, 0, 127));
		// A small plus sign: two 3-pixel lines crossing at the point.
		g2d.drawLine(p.x + 1, p.y, p.x - 1, p.y);
		g2d.drawLine(p.x, p.y + 1, p.x, p.y - 1);
	}

	void createOverlay(int width, int height)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		overlay = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		settings.put("overlay", overlay);
		// Every pixel is set to 0, which is fully transparent in an ARGB image.
		for (int x = 0; x < width; ++x)
		{
			for (int y = 0; y < height; ++y)
			{
				overlay.setRGB(x, y, 0);
			}
		}
	}

	void setOverlayPixelArgb(int x, int y, int rgb)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		// Pixels outside the overlay are dropped, which lets callers such as drawBorder run past
		// the image edge.
		if (x < 0 || y < 0 ||
				x >= overlay.getWidth() || y >= overlay.getHeight())
		{
			return;
		}
		overlay.setRGB(x, y, rgb);
	}

	void setOverlayColor(int x, int y, Color c)
	{
		int alpha = c.getAlpha();
		int red = c.getRed();
		int green = c.getGreen();
		int blue = c.getBlue();
		// Packs the channels into one ARGB int; alpha 127 with red 255 and green and blue 0 gives
		// 0x7fff0000. With alpha 128 or more the product wraps to a negative int, which still has
		// the intended bit pattern.
		int rgb = alpha * 256 * 256 * 256 + red * 256 * 256 + green * 256 + blue;

		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		if (x < 0 || y < 0 ||
				x >= overlay.getWidth() || y >= overlay.getHeight())
		{
			return;
		}
		overlay.setRGB(x, y, rgb);
	}

	/**
	 * Paints a 10-pixel-thick frame inside r in half-transparent yellow (0x7fffff00): full-width
	 * top and bottom bands plus left and right bands between them. If r is under 20 pixels high
	 * the side loops run zero times and the top and bottom bands overlap.
	 */
	void drawBorder(Rectangle r)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		int rx = r.x;
		int ry = r.y;
		int width = r.width;
		int height = r.height;
		int size = 10;
		for (int y = ry; y < ry + size; ++y)
		{
			for (int x = rx; x < rx + width; ++x)
			{
				setOverlayPixelArgb(x, y, 0x7fffff00);
			}
		}
		for (int y = ry + size; y < ry + height - size; ++y)
		{
			for (int x = rx; x < rx + size; ++x)
			{
				setOverlayPixelArgb(x, y, 0x7fffff00);
			}
		}
		for (int y = ry + size; y < ry + height - size; ++y)
		{
			for (int x = rx + width - size; x < rx + width; ++x)
			{
				setOverlayPixelArgb(x, y, 0x7fffff00);
			}
		}
		for (int y = ry + height - size; y < ry + height; ++y)
		{
			for (int x = rx; x < rx + width; ++x)
			{
				setOverlayPixelArgb(x, y, 0x7fffff00);
			}
		}
	}

	void drawOutline(PolygonRegion r, Color c)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		java.awt.Graphics2D g2d = overlay.createGraphics();
		g2d.setColor(c);
		g2d.draw(r);
	}

	void drawPolygon(Polygon r, Color c)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		java.awt.Graphics2D g2d = overlay.createGraphics();
		g2d.setColor(c);
		g2d.draw(r);
	}

	void drawSegment(int sx, int sy, int ex, int ey, Color c)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		java.awt.Graphics2D g2d = overlay.createGraphics();
		g2d.setColor(c);
		g2d.drawLine(sx, sy, ex, ey);
	}

	void setOverlayPixel(int x, int y, Color c)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		// Clearing the top bit halves an opaque alpha: 0xffff0000 becomes 0x7fff0000, alpha 127.
		setOverlayPixelArgb(x, y, (c.getRGB() & 0x7fffffff));
	}

	void showHistogram(int windowX, int windowY, int angle, int[] val,
														 int strokes, int[] peaks, int fillStart, int fillColor)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		final JDialog f;

		int max = 0;
		int xsize = 1;
		int ysize = 256;

		for (int r = 0; r < val.length; ++r)
		{
			if (val[r] > max)
			{
				max = val[r];
			}
		}

		// An empty array or one with no positive entry leaves max at 0; returning here avoids
		// dividing by it below.
		if (max == 0)
		{
			return;
		}

		final int titleAngle = angle;
		final int titleMax = max;

		// The owner is the seventh ancestor of the text area, cast to Frame, so the text area must
		// be nested that deep inside a Frame.
		f = new JDialog((java.awt.Frame)textArea.getParent().getParent().getParent().getParent().getParent().getParent().getParent(),
										"angle=" + angle + "   max=" + max, false);

		java.awt.Container c = f.getContentPane();
		c.setLayout(new java.awt.GridLayout(0, 1));
		java.awt.image.BufferedImage im;
		im = new java.awt.image.BufferedImage(xsize * val.length, ysize,
									java.awt.image.BufferedImage.TYPE_INT_RGB);

		int acc = 0;
		for (int x = 0; x < val.length; ++x)
		{
			if (val[x] >= 0)
			{

				// Bar height is val[x]*256/max rows counted up from the bottom, so the largest
				// entry fills all 256 rows.
				for (int z = 0; z < val[x] * ysize / max;
						++z)
					for (int o = 0; o < xsize; ++o)
					{
						im.setRGB(x * xsize + o, ysize - 1 -
											z, 0xffff0000);
					}
				acc += val[x];
				// The white dot marks the running mean of the entries so far; negative entries add
				// nothing to acc but still count in x + 1. Division comes before scaling: for val
				// {4, 2}, column 1 has acc 6, mean 3, height 3*256/4 = 192, image row 63, while
				// column 0 gives height 256, row -1, which is skipped.
				int meanRow = acc / (x + 1) * ysize / max;
				meanRow = ysize - 1 - meanRow;
				if (meanRow >= 0)
				{
					im.setRGB(x * xsize, meanRow, 0xffffffff);
				}
				// Columns beyond fillStart get the space above their bar filled with fillColor.
				if (x > fillStart)
				{
					for (int z = val[x] * ysize / max; z <
							ysize; ++z)
						for (int o = 0; o < xsize; ++o)
						{
							im.setRGB(x * xsize + o,
												ysize - 1 - z,
												fillColor);
						}
				}
			}
		}

		// -1 means no stroke level. Otherwise a black horizontal line is drawn at strokes*256/max,
		// counted from the bottom row like the bars.
		if (strokes != -1)
		{
			for (int x = 0; x < val.length; ++x)
			{
				for (int o = 0; o < xsize; ++o)
				{
					im.setRGB(x * xsize + o, ysize - 1 -
										strokes * ysize / max,
										0xff000000);
				}
			}
		}

		if (peaks != null)
		{
			// peaks[0] holds the number of peaks and peaks[1..peaks[0]] their column indices; each
			// gets a 10-pixel tick at the bottom. A TYPE_INT_RGB image ignores the alpha byte, so
			// the tick shows as white.
			for (int z = 1; z <= peaks[0]; ++z)
			{
				logLine("i=" + z + "   peaks[ i ] " + peaks[z] + "   val.length=" + val.length);

				for (int o = 0; o < 10; ++o)
				{
					im.setRGB(peaks[z] * xsize, ysize - 1 - o,
										0x00ffffff);
				}
			}
		}
		// The canvas is the only component added, so getComponent(0) returns it; since each column
		// is one pixel wide, the mouse x is the column index shown in the title.
		c.add(new java.awt.Canvas()
		{
			public void paint(java.awt.Graphics g)
			{
				g.drawImage(im, 0, 0, this);
			}

			public java.awt.Dimension getPreferredSize()
			{
				return new java.awt.Dimension(1 * val.length, 256);
			}
		});
		((Canvas)c.getComponent(0)).addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
		{
			public void mouseMoved(java.awt.event.MouseEvent e)
			{
				final int r = e.getX() / 1;
				f.setTitle("angle=" + titleAngle + "   max=" + titleMax + "   r=" +
									 r);
			}
		}
		);

		f.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		f.pack();
		f.setLocation(windowX, windowY);
		f.setVisible(true);
	}

	void showIntensities(long[] intensities)
	{
		if (!settings.get("on").equals(Boolean.TRUE))
		{
			return;
		}

		final javax.swing.JDialog f;
		// max starts at 1, so an all-zero array draws an empty graph instead of dividing by zero.
		// Entries beyond index 255 fall outside the 256-pixel-wide image.
		long max = 1;
		for (int r = 0; r < intensities.length; ++r)
		{
			if (intensities[r] > max)
			{
				max = intensities[r];
			}
		}

		f = new javax.swing.JDialog((java.awt.Frame)textArea.getParent().getParent().getParent().getParent().getParent().getParent().getParent(), "intensities", false);
		java.awt.Container c = f.getContentPane();
		c.setLayout(new java.awt.GridLayout(0, 1));
		java.awt.image.BufferedImage im;
		im = new java.awt.image.BufferedImage(256, 1024,
									java.awt.image.BufferedImage.TYPE_INT_RGB);

		for (int x = 0; x < intensities.length; ++x)
		{
			// Scaling in long keeps intensities[x]*1024 from overflowing; value 50 with max 200
			// gives a bar 256 rows tall.
			long barHeight = intensities[x];
			barHeight *= 1024;
			barHeight /= max;
			int z;
			for (z = 0; z < (int)barHeight;
					++z)
			{
				im.setRGB(x, 1023 - z, 0x00ffffff);
			}
		}

		c.add(new java.awt.Canvas()
		{
			public void paint(java.awt.Graphics g)
			{
				g.drawImage(im, 0, 0, this);
			}

			public java.awt.Dimension getPreferredSize()
			{
				return new java.awt.Dimension(256, 1024);
			}
		});
		((Canvas)c.getComponent(0)).addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
		{
			public void mouseMoved(java.awt.event.MouseEvent e)
			{
				// The title reports the image column under the mouse, which is the index into
				// intensities.
				final int r = e.getX();
				f.setTitle("intense = " + r);
			}
		}
		);

		f.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		f.pack();
		f.setLocation(0, 0);
		f.setVisible(true);
	}
}

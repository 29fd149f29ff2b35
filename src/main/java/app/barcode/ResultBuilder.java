package app.barcode;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.qrcode.decoder.Decoder;

/**
 * Reads the QR symbol framed by three finder patterns: estimates the version, samples the modules
 * through a SymbolGrid and decodes them.
 */
class ResultBuilder
{
	private BarCode result;

	ResultBuilder(GrayImage image, int threshold, FinderPattern topLeft, FinderPattern topRight,
		FinderPattern bottomLeft, DebugOverlay hints) throws ScanException
	{
		// A finder pattern is 7 modules wide, and the finder centres are 10 + 4 * version
		// modules apart.
		double moduleSize = (patternWidth(topLeft) + patternWidth(topRight) +
			patternWidth(bottomLeft)) / 21.0;
		// Average of the top and left sides. Version 2 puts the centres 18 modules apart; at 4
		// pixels a module that is 72 pixels, and (72 / 4 - 10) / 4 gives 2.
		double distance = (topLeft.getCenter().distanceTo(topRight.getCenter()) +
			topLeft.getCenter().distanceTo(bottomLeft.getCenter())) / 2;
		int estimate = (int) Math.round((distance / moduleSize - 10) / 4);

		// The versions next to the estimate are tried too, as the module size is rough.
		int[] versions = { estimate, estimate - 1, estimate + 1 };
		for (int i = 0; i < versions.length; i++)
		{
			int version = versions[i];
			// An estimate of 0 leaves version 1 as the only one tried.
			if (version < 1 || version > 40)
			{
				continue;
			}
			SymbolGrid grid = new SymbolGrid(version, image, threshold, topLeft, topRight,
				bottomLeft, hints);
			// Version 1 gives 21 modules a side, version 40 gives 177.
			int size = 17 + 4 * version;
			BitMatrix bits = new BitMatrix(size);
			CrossPoint module = new CrossPoint();
			CrossPoint pixel = new CrossPoint();
			for (int y = 0; y < size; y++)
			{
				for (int x = 0; x < size; x++)
				{
					module.x = x;
					module.y = y;
					grid.mapPoint(module, pixel, null);
					// Modules darker than the threshold become set bits, which the zxing decoder
					// reads as dark.
					if (image.pixelAt(pixel.x, pixel.y) < threshold)
					{
						bits.set(x, y);
					}
				}
			}
			DecoderResult decoded;
			try
			{
				// A checksum or format failure moves on to the next candidate version instead of
				// failing.
				decoded = new Decoder().decode(bits);
			}
			catch (ChecksumException ex)
			{
				continue;
			}
			catch (FormatException ex)
			{
				continue;
			}

			// The outer corners lie half way between the corner modules and the modules
			// diagonally outside them; side 0 is the top edge.
			int[][] corners = { { 0, 0, -1, -1 }, { size - 1, 0, size, -1 },
				{ size - 1, size - 1, size, size }, { 0, size - 1, -1, size } };
			int[] xs = new int[4];
			int[] ys = new int[4];
			for (int c = 0; c < 4; c++)
			{
				CrossPoint inner = grid.mapPoint(new CrossPoint(corners[c][0], corners[c][1]), null, null);
				CrossPoint outer = grid.mapPoint(new CrossPoint(corners[c][2], corners[c][3]), null, null);
				// Integer average, so each corner may sit half a pixel off.
				xs[c] = (inner.x + outer.x) / 2;
				ys[c] = (inner.y + outer.y) / 2;
			}

			// The sequence byte holds the position and the count less one, a nibble each.
			int[] structuredAppend = null;
			if (decoded.hasStructuredAppend())
			{
				int sequence = decoded.getStructuredAppendSequenceNumber();
				// A sequence byte of 0x23 gives position 3 of 4.
				structuredAppend = new int[] { (sequence >> 4) + 1, (sequence & 0xF) + 1,
					decoded.getStructuredAppendParity() };
			}
			result = new BarCode(decoded.getText(), -1, new PolygonRegion(xs, ys, 4), 0,
				BarCode.QR, threshold, structuredAppend, hints);
			return;
		}
		// Reached only when none of the candidate versions decodes.
		throw new ScanException("no QR symbol at " + topLeft);
	}

	/** Width of a finder pattern in pixels, from its scan edges or else from its region. */
	private static double patternWidth(FinderPattern pattern)
	{
		if (pattern.getFirstRegion() != null)
		{
			return (pattern.getFirstRegion().getWidth() + pattern.getSecondRegion().getWidth()) / 2.0;
		}
		return (pattern.getBlobWidth() + pattern.getBlobHeight()) / 2.0;
	}

	BarCode getResult()
	{
		return result;
	}
}

package app.barcode;

import java.util.ArrayList;

/**
 * Reads Code 11 symbols from run-length scans: each character is five runs (bar, space, bar,
 * space, bar) with one or two of them wide, and characters are six runs apart because a gap run
 * follows each one. The check digits C and K are verified only when checksums are enforced.
 */
class DotCodeReader extends LineTracker
{
	/**
	 * Each entry lists the five run widths of one character as digits, 1 for narrow and 2 for
	 * wide; lookupPattern builds the same number from measured runs and looks it up here.
	 */
	private static final int[] PATTERNS = {
			11112, // 0 = 0
			21112, // 1 = 1
			12112, // 2 = 2
			22111, // 3 = 3
			11212, // 4 = 4
			21211, // 5 = 5
			12211, // 6 = 6
			11122, // 7 = 7
			21121, // 8 = 8
			21111, // 9 = 9
			11211, // - = 10
			11221  // start/stop = 11
		};

	private static final int START_CHAR_INDEX = 11;

	private static final int SPACING = 6;

	private ArrayList decodedChars = new ArrayList();

	private boolean usesChecksum;

	private int tolerance;

	DotCodeReader(DebugOverlay debugOverlay, boolean useChecksum, int scanTolerance)
	{
		super(debugOverlay);
		usesChecksum = useChecksum;
		tolerance = scanTolerance;
	}

	int getMode()
	{
		return BarCode.CODE11;
	}

	/**
	 * A symbol of n characters spans 6n - 1 runs, and holds at least the start, one character and
	 * the stop. For example, 29 runs gives 29 / 6 + 1 = 5 characters; anything else returns -1.
	 */
	int symbolLength(int totalLength)
	{
		if (totalLength >= 17 && totalLength % SPACING == 5)
		{
			return totalLength / SPACING + 1;
		}
		return -1;
	}

	boolean isComplete()
	{
		return usesChecksum;
	}

	double getThreshold()
	{
		return 0.0;
	}

	double getRatio()
	{
		return 0.0;
	}

	final int computeRun(int offsetX, int offsetY, int runCount, int[] runLengths, int orientation, int threshold)
	{
		int acceptedLength = Integer.MAX_VALUE;
		int i = (runLengths[0] == 0 ? 3 : 1);
		int totalWidth = 0;
		for (int k = 0; k < 5; k++)
		{
			totalWidth += runLengths[i + k];
		}
		// Start and stop share one pattern: a quiet zone before it makes it the start, a quiet zone
		// after it the stop. A larger tolerance lowers the quiet-zone limit.
		int factor = 2 * tolerance;
		while (i + 5 < runCount)
		{
			if (lookupPattern(runLengths, i) == START_CHAR_INDEX)
			{
				boolean start = (i == 1 || runLengths[i - 1] > totalWidth / factor) && 
					runLengths[i + 5] < totalWidth / 2;
				if (start || runLengths[i - 1] < totalWidth / 2 && 
					(i + 5 == runCount - 1 || runLengths[i + 5] > totalWidth / factor))
				{
					findOrAddBlob(offsetX, offsetY, runLengths, i, 5, orientation, START_CHAR_INDEX, 
						start, threshold);
					if (totalWidth < acceptedLength)
					{
						acceptedLength = totalWidth;
					}
				}
			}
			totalWidth += - runLengths[i] - runLengths[i + 1];
			i += 2;
			totalWidth += runLengths[i + 3] + runLengths[i + 4];
		}
		return acceptedLength;
	}

	/**
	 * Decodes the characters between start and stop; 0xFFFF marks one that matches no pattern. With
	 * checksums enforced only a read whose check digits hold is kept, and its check position is
	 * that of C: two check digits when C and K both hold, else one.
	 */
	boolean decodeLine(int length, int[] widths, ScanEdge startEdge, ScanEdge endEdge)
	{
		int numChars = symbolLength(length);
		if (lookupPattern(widths, 0) != START_CHAR_INDEX || 
			lookupPattern(widths, length - 5) != START_CHAR_INDEX)
		{
			return false;
		}
		decodedChars.clear();
		StringBuffer key = new StringBuffer();
		for (int k = 1; k < numChars - 1; k++)
		{
			int index = lookupPattern(widths, SPACING * k);
			if (index < 0 || index > 10)
			{
				index = BarCode.NO_CHAR;
			}
			decodedChars.add(new Integer(index));
			key.append((char)index);
		}
		int checkPos = -1;
		if (usesChecksum)
		{
			if (checksumValid(key, 2))
			{
				checkPos = key.length() - 2;
			}
			else if (checksumValid(key, 1))
			{
				checkPos = key.length() - 1;
			}
			else
			{
				return false;
			}
		}
		findOrAddLink(decodedChars, checkPos, -1, startEdge, endEdge);
		return true;
	}

	/**
	 * True when the last count characters are check digits. C weighs the characters before it 1
	 * to 10 from the right, K weighs C and the characters before it 1 to 9; both are the sum mod 11.
	 */
	private boolean checksumValid(CharSequence key, int count)
	{
		if (key.length() <= count)
		{
			return false;
		}
		for (int c = count; c > 0; c--)
		{
			int checkIndex = key.length() - c;
			int maxWeight = (c == count ? 10 : 9);
			int sum = 0;
			int weight = 1;
			for (int i = checkIndex - 1; i >= 0; i--)
			{
				sum += key.charAt(i) * weight;
				weight = weight % maxWeight + 1;
			}
			if (sum % 11 != key.charAt(checkIndex))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a PATTERNS index, -1 when the run proportions can't be Code 11, or 0xFFFF when they
	 * can but no character matches. Every character has a wide run, so runs wider than the middle
	 * of the narrowest and widest are wide.
	 */
	private final int lookupPattern(int[] runs, int offset)
	{
		int narrowWidth = Integer.MAX_VALUE;
		int wideWidth = Integer.MIN_VALUE;
		for (int k = 0; k < 5; k++)
		{
			narrowWidth = Math.min(narrowWidth, runs[offset + k]);
			wideWidth = Math.max(wideWidth, runs[offset + k]);
		}
		if (2 * wideWidth < 3 * narrowWidth || wideWidth > 5 * narrowWidth)
		{
			return -1;
		}
		int pattern = 0;
		for (int k = 0; k < 5; k++)
		{
			pattern = 10 * pattern + (2 * runs[offset + k] > narrowWidth + wideWidth ? 2 : 1);
		}
		for (int index = 0; index < PATTERNS.length; index++)
		{
			if (PATTERNS[index] == pattern)
			{
				return index;
			}
		}
		return BarCode.NO_CHAR;
	}

	String transformKey(String data)
	{
		if (usesChecksum && !checksumValid(data, 2) && !checksumValid(data, 1))
		{
			return null;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < data.length(); i++)
		{
			char ch = data.charAt(i);
			if (ch < 10)
			{
				result.append((char)('0' + ch));
			}
			else if (ch == 10)
			{
				result.append('-');
			}
		}
		return new String(result);
	}
}

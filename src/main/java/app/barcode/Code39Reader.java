/*
 * Reads symbols in which each character is nine runs (five bars at even positions and four spaces
 * at odd positions), each run narrow or wide, with one gap run between characters, so characters
 * start ten runs apart. computeRun slides a nine-run window along a scan line and hands start
 * characters (or, with noGuard, any recognised character) to findOrAddBlob. decodeLine checks a
 * whole run sequence, decodes it character by character into decodedChars and passes the list to
 * findOrAddLink. lookupPattern does all classification: it turns nine widths into a digit string
 * of 1s and 2s, maps it through patternToIndex, and uses the widths field as scratch, so one
 * instance decodes one window at a time. transformKey turns the stored indexes into text,
 * optionally verifying a mod 43 check character first.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

class Code39Reader extends LineTracker 
{
	private static final boolean DEBUG = false;
	
	/**
	 * Each entry lists the nine runs in scan order as digits, 1 for narrow and 2 for wide, and its
	 * array position is the index used everywhere else; lookupPattern rebuilds the same integer,
	 * e.g. classes 1,1,1,2,2,1,2,1,1 give 111221211 and index 0.
	 */
	private static final int[] PATTERNS = {
			111221211, // 0 = 0
			211211112, // 1 = 1
			112211112, // 2 = 2
			212211111, // 3 = 3
			111221112, // 4 = 4
			211221111, // 5 = 5
			112221111, // 6 = 6
			111211212, // 7 = 7
			211211211, // 8 = 8
			112211211, // 9 = 9
			211112112, // A = 10
			112112112, // B = 11
			212112111, // C = 12
			111122112, // D = 13
			211122111, // E = 14
			112122111, // F = 15
			111112212, // G = 16
			211112211, // H = 17
			112112211, // I = 18
			111122211, // J = 19
			211111122, // K = 20
			112111122, // L = 21
			212111121, // M = 22
			111121122, // N = 23
			211121121, // O = 24
			112121121, // P = 25
			111111222, // Q = 26
			211111221, // R = 27
			112111221, // S = 28
			111121221, // T = 29
			221111112, // U = 30
			122111112, // V = 31
			222111111, // W = 32
			121121112, // X = 33
			221121111, // Y = 34
			122121111, // Z = 35
			121111212, // - = 36
			221111211, // . = 37
			122111211, //   = 38
			121121211, // start/stop = 39
			121212111, // $ = 40
			121211121, // / = 41 
			121112121, // + = 42
			111212121  // % = 43
		};
	
	/**
	 * checksumValid also lowers indexes above this one by one when summing.
	 */
	private static final int START_CHAR_INDEX = 39;
	
	/**
	 * The nine runs of a character plus the one gap run that follows it.
	 */
	private static final int SPACING = 10;

	/**
	 * Filled once by the static block and only read afterwards.
	 */
	private static HashMap patternToIndex = null;
	
	/**
	 * Overwritten by every lookupPattern call, first with raw run widths and then with 1/2
	 * classes.
	 */
	private int[] widths = new int[9];

	/**
	 * Cleared when a start character is read in decodeLine, and passed to findOrAddLink once the
	 * last character closes the sequence.
	 */
	private ArrayList decodedChars = new ArrayList();
	
	/**
	 * When set, transformKey verifies and drops the check character, and isComplete reports true.
	 */
	private boolean usesChecksum;
	
	/**
	 * Accepts any recognised character in place of start/stop at both ends, lowers the minimum run
	 * count in symbolLength and turns off checksum verification.
	 */
	private boolean noGuard;
	
	/**
	 * In noGuard mode, limits the characters computeRun accepts to indexes 0 to 38 instead of 0 to
	 * 43.
	 */
	private boolean strictRange;
	
	/**
	 * Multiplied by four in computeRun to give the divisor for the narrow-neighbour limit, so it
	 * must be positive there.
	 */
	private int tolerance;
	
	static
	{
		patternToIndex = new HashMap();
		for (int i = 0; i < PATTERNS.length; i++)
		{
			patternToIndex.put(new Integer(PATTERNS[i]), new Integer(i));
		}
	}

	Code39Reader(DebugOverlay debugOverlay, boolean useChecksum, boolean code39NoGuard, boolean strictRangeMode, 
		int scanTolerance, boolean strictEdges)
	{
		super(debugOverlay, strictEdges);
		usesChecksum = useChecksum;
		noGuard = code39NoGuard;
		strictRange = strictRangeMode;
		tolerance = scanTolerance;
	}

	int getMode()
	{
		return BarCode.CODE39;
	}

	/**
	 * A symbol of n characters has 9n runs plus n - 1 gaps, i.e. 10n - 1 runs; e.g. 29 runs give
	 * 29 / 10 + 1 = 3 characters. More than 20 runs are needed, or more than 10 with noGuard; any
	 * other count gives -1.
	 */
	int symbolLength(int runCount)
	{
		if (runCount > (noGuard ? 10 : 20) && runCount % SPACING == 9)
		{
			return runCount / SPACING + 1;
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

	/**
	 * Slides a nine-run window two runs at a time, always starting on an odd index (3 instead of 1
	 * when the first run is zero), and returns the smallest accepted window width, or
	 * Integer.MAX_VALUE when none is accepted.
	 */
	final int computeRun(int offsetX, int offsetY, int runCount, int[] runLengths, int orientation, int threshold)
	{
		int acceptedLength = Integer.MAX_VALUE;
		int i = (runLengths[0] == 0 ? 3 : 1);
		int totalWidth = runLengths[i];
		for (int k = 1; k < 9; k++)
		{
			totalWidth += runLengths[i + k];
		}
		// With tolerance 2 the factor is 8, so for a 160-wide window a neighbour of at most 20
		// counts as narrow, while the half-width limit is 80.
		int factor = 4 * tolerance;
		while (i + 9 < runCount)
		{
			int delta;
			// Windows with a narrow preceding gap or a very wide following run are kept only if
			// the preceding run is under half the window and the window either ends the line or is
			// followed by a run wider than the narrow limit; findOrAddBlob then gets false, where
			// the other branch passes true.
			if (i != 1 && runLengths[i - 1] <= totalWidth / factor || runLengths[i + 9] >= totalWidth / 2)
			{
				delta = totalWidth / 2;
				if (runLengths[i - 1] < delta && (
					i + 9 == runCount - 1 || runLengths[i + 9] > totalWidth / factor))
				{
					int index = lookupPattern(runLengths, i, true);
					// Start/stop always qualifies; other indexes only in noGuard mode, and
					// lookupPattern's -1 and 0xFFFF fall outside both ranges.
					if (index == START_CHAR_INDEX || noGuard && index >= 0 && index <= 
						(strictRange ? 38 : 43))
					{
						findOrAddBlob(offsetX, offsetY, runLengths, i, 9, orientation, index, 
							false, threshold);
						if (totalWidth < acceptedLength)
						{
							acceptedLength = totalWidth;
						}	
					}
				}
			}
			else
			{
				int index = lookupPattern(runLengths, i, true);
				if (index == START_CHAR_INDEX || noGuard && index >= 0 && index <= 
					(strictRange ? 38 : 43))
				{
					findOrAddBlob(offsetX, offsetY, runLengths, i, 9, orientation, index, 
						true, threshold);
					if (totalWidth < acceptedLength)
					{
						acceptedLength = totalWidth;
					}
				}
			}
			
			// Keeps totalWidth equal to the sum of the nine runs at i: the two runs leaving the
			// window are subtracted and the two entering it are added.
			totalWidth += - runLengths[i] - runLengths[i + 1];
			i += 2;
			totalWidth += runLengths[i + 7] + runLengths[i + 8];
		}
		return acceptedLength;
	}
	
	/**
	 * Rejects the candidate unless every character has roughly the average width (within a fifth),
	 * then decodes from start to stop and succeeds only when the stop character ends exactly at
	 * runCount - 9.
	 */
	boolean decodeLine(int runCount, int[] runs, ScanEdge startEdge, ScanEdge endEdge)
	{
		int i = 0;
		// runCount is expected to be a length that symbolLength accepts, since numChars divides
		// totalWidth below.
		int numChars = symbolLength(runCount);

		int totalWidth = 0;
		for (int k = 0; k < runCount; k++)
		{
			totalWidth += runs[k];
		}
		
		int averageWidth = totalWidth / numChars;
		// Each character's width is its nine runs plus half a neighbouring gap (the following gap,
		// or the preceding one for the last character); e.g. with averageWidth 100, every
		// character must measure 80 to 120.
		for (int k = 0; k < numChars; k++)
		{
			int currWidth = 0;
			for (int j = 0; j < 9; j++)
			{
				currWidth += runs[SPACING * k + j];
			}
			if (k < numChars - 1)
			{
				currWidth += runs[SPACING * k + 9] / 2;
			}
			else
			{
				currWidth += runs[SPACING * k - 1] / 2;
			}
			if (Math.abs(currWidth - averageWidth) > averageWidth / 5)
			{
				return false;
			}
		}
		
		boolean foundStart = false;
		while (true)
		{
			int index;
			if (!foundStart)
			{
				// The first character must be start/stop unless noGuard is set; decodedChars is
				// cleared only here, so each attempt starts a fresh list.
				index = lookupPattern(runs, i, true);
				i += SPACING;
				foundStart = true;
				if (index == START_CHAR_INDEX || noGuard)
				{
					decodedChars.clear();
					decodedChars.add(new Integer(index));
				}
				else
				{
					break;
				}
			}
			else
			{
				// More than nine runs left means more characters follow; negative or out-of-table
				// indexes end the attempt, but the 0xFFFF unmatched marker is stored like a real
				// index.
				if (runCount - i > 9)
				{
					index = lookupPattern(runs, i, false);
					if (index < 0 || index > 43 && index != 0xFFFF)
					{
						break;
					}
					i += SPACING;
					decodedChars.add(new Integer(index));
				}
				else
				{
					// The last character must again be start/stop unless noGuard is set, and it
					// must end exactly at the last run, or the line is rejected.
					index = lookupPattern(runs, i, true);
					if (index != START_CHAR_INDEX && !noGuard)
					{
						break;
					}
					decodedChars.add(new Integer(index));
					if (i == runCount - 9)
					{
						findOrAddLink(decodedChars, -1, -1, startEdge, endEdge);
						return true;
					}
					else
					{
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The string holds character indexes, not text; the first character and the last two are left
	 * out of the sum. E.g. indexes 39,1,2,3,39 give sum 1 + 2 = 3 and check value 3, so 3 % 43 ==
	 * 3 is valid.
	 */
	private boolean checksumValid(String bc)
	{
		int sum = 0;
		for (int i = 1; i < bc.length() - 2; i++)
		{
			int ch = bc.charAt(i);
			if (ch > START_CHAR_INDEX)
			{
				ch--;
			}
			sum += ch;
		}
		int checkVal = bc.charAt(bc.length() - 2);
		if (checkVal > START_CHAR_INDEX)
		{
			checkVal--;
		}
		return (sum % 43 == checkVal);
	}

	/**
	 * Returns a PATTERNS index, -1 when the widths cannot be classified, or 0xFFFF when the
	 * classification matches no entry.
	 */
	private final int lookupPattern(int[] runs, int offset, boolean isStartStop)
	{
		int narrowWidth = Integer.MAX_VALUE;
		int wideWidth = Integer.MIN_VALUE;
		int total = 0;
		for (int i = 0; i < 9; i++)
		{
			widths[i] = runs[offset + i];
			total += runs[offset + i];
			if (widths[i] < narrowWidth)
			{
				narrowWidth = widths[i];
			}
			if (widths[i] > wideWidth)
			{
				wideWidth = widths[i];
			}
		}
		// Rejects a window when one run exceeds four ninths of the total or falls under a quarter
		// of the average run; e.g. a total of 180 rejects runs over 80 or under 5.
		if (wideWidth > 4 * total / 9 || narrowWidth < (total / 9) / 4)
		{
			return -1;
		}
		
		int narrowestSpace = Integer.MAX_VALUE;
		int narrowestSpaceIndex = NO_INDEX;
		for (int i = 1; i < 9; i += 2)
		{
			if (widths[i] < narrowestSpace)
			{
				narrowestSpace = widths[i];
				narrowestSpaceIndex = i;
			}
		}

		// Looks for a space, other than the narrowest, that is not wider than every bar; finding
		// one (k < 9) selects the one-wide-space, two-wide-bars case, while k reaching 9 means
		// three spaces outrank all bars.
		int k = 1;
		while (k < 9)
		{
			if (k != narrowestSpaceIndex)
			{
				int i = 0;
				while (i < 9)
				{
					if (widths[i] < widths[k])
					{
						i += 2;
					}
					else
					{
						break;
					}
				}
				if (i < 9)
				{
					break;
				}
			}
			k += 2;
		}
		if (k < 9)
		{
			boolean uniqueWidest = true;
			int widestSpace = Integer.MIN_VALUE;
			int widestSpaceIndex = NO_INDEX;
			for (int i = 1; i < 9; i += 2)
			{
				if (widths[i] > widestSpace)
				{
					widestSpaceIndex = i;
					widestSpace = widths[i];
					uniqueWidest = true;
				}
				else if (widths[i] == widestSpace)
				{
					uniqueWidest = false;
				}
			}
			// A tie for widest space is rejected, except for start/stop reads whose widest space
			// is found first at position 1.
			if (!uniqueWidest && (!isStartStop || isStartStop && widestSpaceIndex != 1))
			{
				return -1;
			}
			int widestBar = Integer.MIN_VALUE;
			int widestBarIndex = NO_INDEX;
			for (int i = 0; i < 9; i += 2)
			{
				if (widths[i] > widestBar)
				{
					widestBarIndex = i;
					widestBar = widths[i];
				}
			}
			// The widest bar is masked so the next scan finds the second widest, which must be
			// unique.
			widths[widestBarIndex] = Integer.MIN_VALUE;
			int secondBar = Integer.MIN_VALUE;
			int secondBarIndex = NO_INDEX;
			uniqueWidest = true;
			for (int i = 0; i < 9; i += 2)
			{
				if (widths[i] > secondBar)
				{
					secondBarIndex = i;
					secondBar = widths[i];
					uniqueWidest = true;
				}
				else if (widths[i] == secondBar)
				{
					uniqueWidest = false;
				}
			}
			if (!uniqueWidest)
			{
				return -1;
			}
			for (int i = 0; i < 9; i++)
			{
				widths[i] = 1;
			}
			widths[widestSpaceIndex] = 2;
			widths[secondBarIndex] = 2;
			widths[widestBarIndex] = 2;
		}
		else
		{
			// All bars are narrow here and every space except the narrowest is wide; another space
			// equal to the narrowest makes the choice ambiguous and gives -1.
			for (int i = 0; i < 9; i += 2)
			{
				widths[i] = 1;
			}
			for (int i = 1; i < 9; i += 2)
			{
				if (i == narrowestSpaceIndex)
				{
					widths[i] = 1;
				}
				else
				{
					if (widths[i] == narrowestSpace)
					{
						return -1;
					}
					widths[i] = 2;
				}
			}
		}
		
		// Packs the nine classes into a decimal integer with the first run as the most significant
		// digit, matching the PATTERNS keys.
		int index = 0;
		for (int i = 0; i < 9; i++)
		{
			index = 10 * index + widths[i];
		}

		Object val = patternToIndex.get(new Integer(index));
		if (val != null)
		{
			return ((Integer)val).intValue();
		}
		return 0xFFFF;
	}
	
	String transformKey(String data)
	{
		// In no-guard mode the checksum is never checked and nothing is trimmed from the end,
		// since k = 0.
		if (usesChecksum && !noGuard && !checksumValid(data))
		{
			return null;
		}
		StringBuffer result = new StringBuffer();
		// Number of trailing characters dropped: the stop character, plus the check character when
		// checksums are used.
		int k = (usesChecksum ? 2 : 1);
		if (noGuard)
		{
			k = 0;
		}
		// Index 39 and values outside 0 to 43 match no branch and add nothing, which is how the
		// leading start character disappears; e.g. 39,1,2,3,39 with checksum gives k = 2 and text
		// "12".
		for (int i = 0; i < data.length() - k; i++)
		{
			char ch = data.charAt(i);
			if (ch < 10)
			{
				result.append((char)('0' + ch));
			}
			else if (ch < 36) 
			{
				result.append((char)('A' + (ch - 10)));
			}
			else if (ch == 36)
			{
				result.append('-');
			}
			else if (ch == 37)
			{
				result.append('.');
			}
			else if (ch == 38)
			{
				result.append(' ');
			}
			else if (ch == 40)
			{
				result.append('$');
			}
			else if (ch == 41)
			{
				result.append('/');
			}
			else if (ch == 42)
			{
				result.append('+');
			}
			else if (ch == 43)
			{
				result.append('%');
			}
		}
		return new String(result);
	}
}

/*
 * Reads Code 32 symbols from arrays of run widths. Each character is nine runs, three of them
 * wide, followed by a one-run gap, and a line holds a start character, six data characters and a
 * stop character. computeRun slides a nine-run window along a scan line and reports windows that
 * classify as start/stop character 32 through findOrAddBlobPerThread. decodeLine checks that a
 * 79-run line has even character widths and narrow gaps, then reads its eight characters into
 * digits and calls findOrAddLink. transformKey turns the six data characters into a checked
 * nine-digit number. classifyPattern reuses the elementWidths and widestIndices scratch arrays on
 * every call.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

//======================================================================================
//===== WideBarDecoder
//
class WideBarDecoder extends LineTracker
{
	private final static boolean debug2 = false;
	//---------------------------------------------------------------------------------------------------------
	private final static int patternLength = 10;
	private final static int charCount = 32;
	/**
	 * Each pattern lists nine element widths as decimal digits from the first element, 1 for
	 * narrow and 2 for wide, and each has exactly three 2s, matching the keys classifyPattern
	 * builds.
	 */
	private final static int[] codePatterns = new int[] {
		//===== Widebar (Code32) character code patterns
		111221211, 211211112, 112211112, 212211111, 	// 0 -  3
		111221112, 211221111, 112221111, 111211212, 	// 4 -  7
		211211211, 112211211, 112112112, 212112111, 	// 8 - 11
		111122112, 112122111, 111112212, 211112211, 	// 12 - 15
		111122211, 211111122, 112111122, 212111121, 	// 16 - 19
		111121122, 112121121, 111111222, 211111221, 	// 20 - 23
		112111221, 111121221, 221111112, 122111112, 	// 24 - 27
		222111111, 121121112, 221121111, 122121111, 	// 28 - 31
		121121211 	// * (start/stop)					// 32
		};
	private int[] elementWidths = new int[9];
	private int[] widestIndices = new int[4];
	private static HashMap patternIndex = null;

	static
	{
		// Maps each pattern value to its position, so a lookup gives 0-31 for data characters and
		// 32 for the start/stop character.
		patternIndex = new HashMap();
		for (int i=0; i < codePatterns.length; i++)
		{
			patternIndex.put(new Integer(codePatterns[i]), new Integer(i));
		}
	}

	//---------------------------------------------------------------------------------------------------------
	// Pattern matching
	private ArrayList digits = new ArrayList();
	private int moduleWidth;

	//---------------------------------------------------------------------------------------------------------
	WideBarDecoder(DebugOverlay debugOverlay, int moduleWidth)
	{
		super(debugOverlay);
		this.moduleWidth = moduleWidth;
	}

	//---------------------------------------------------------------------------------------------------------
	int getMode() { return BarCode.CODE32; }

	//---------------------------------------------------------------------------------------------------------
	int symbolLength(int runCount) { return (runCount == 79? 8: -1); }

	//---------------------------------------------------------------------------------------------------------
	boolean isComplete() { return true; }

	//---------------------------------------------------------------------------------------------------------
	double getThreshold() { return 8.0; }

	//---------------------------------------------------------------------------------------------------------
	double getRatio() { return 8.0; }

	//---------------------------------------------------------------------------------------------------------
	final int computeRun(int x, int y, int runCount, int[] counts, int direction, int threshold)
	{
		// Starts on the second run, or on the fourth when the first count is zero, and steps by
		// two so each window starts on the same run colour.
		int index = (counts[0] == 0? 3: 1);

		int windowWidth = counts[index];
		for (int i=1; i < 9; i++) windowWidth += counts[index + i];

		int smallestWidth = Integer.MAX_VALUE;
		// Quiet-zone tests compare neighbours with windowWidth / (4 * moduleWidth); moduleWidth must
		// be non-zero or the divisions throw.
		int thresholdBase = 4 * moduleWidth;
		while (index + 9 < runCount)
		{
			// A narrow run before the window, or a run after it at least half the window wide,
			// marks a possible stop character. The inner test also requires the run before to be
			// under half the window, and the run after to be either the last run or wider than
			// windowWidth / thresholdBase; for a 120-pixel window with moduleWidth 3 that
			// threshold is 120 / 12 = 10.
			if ((index != 1 && counts[index - 1] <= windowWidth / thresholdBase) || counts[index + 9] >= windowWidth / 2)
			{
				if (counts[index - 1] < windowWidth/2 && (index + 9 == runCount - 1 || counts[index + 9] > windowWidth / thresholdBase))
				{
					int matchValue = classifyPattern(counts, index, 9, 12);
					if (matchValue == 32)
					{
						findOrAddBlobPerThread(x, y, counts, index, 9, direction, matchValue, 
							false, threshold);
						if (windowWidth < smallestWidth) smallestWidth = windowWidth;
					}
				}
			}
			else
			{
				// Otherwise the run before counts as a quiet zone (always so at index 1) and the
				// window is tried as a start character, flagged true.
				int matchValue = classifyPattern(counts, index, 9, 12);
				if (matchValue == 32)
				{
					findOrAddBlobPerThread(x, y, counts, index, 9, direction, matchValue, 
						true, threshold);
					if (windowWidth < smallestWidth) smallestWidth = windowWidth;
				}
			}

			// Slide the window two elements right: drop the two leftmost counts and add the two
			// that enter, so windowWidth stays the sum of counts[index..index+8].
			windowWidth -= counts[index] + counts[index + 1];
			index += 2;
			windowWidth += counts[index + 7] + counts[index + 8];
		}

		return smallestWidth;
	}

	//---------------------------------------------------------------------------------------------------------
	boolean decodeLine(int runCount, int[] counts, ScanEdge leftEdge, ScanEdge rightEdge)
	{
		int index = 0;
		int continuationCode = 0;
		// Only runCount 79 is accepted, giving 8 characters (8 * 10 - 1 counts, no gap after the
		// last); any other runCount yields -1 and the division below gives a negative or meaningless
		// average.
		int digitCount = symbolLength(runCount);

		// Global consistency check: standardize the bar widths and verify each digit is unit width
		int averageWidth = 0;
		// averageWidth is one character plus its gap. Each nine-run span must lie within a fifth
		// of it, and each gap except the last may be at most a quarter; a total of 800 gives 100,
		// so spans must be 80-120 and gaps at most 25.
		for (int i=0; i<runCount; i++) averageWidth += counts[i];
		averageWidth /= digitCount;

		for (int i=0; i<digitCount; i++)
		{
			int span = 0;
			for (int j=0; j < 9; j++) span += counts[i * patternLength + j];
			if (Math.abs(span - averageWidth) > averageWidth/5) return false;
			if (i < digitCount-1 && counts[i*patternLength + 9] > averageWidth/4) return false;
		}

		// Second pass: decode a digit pattern
		while (true)
		{
			// Steps ten runs per character. The first character must be 32; data characters are
			// then taken while more than nine runs remain (index 10 to 60 for 79 runs); the last
			// must be 32 and start exactly at runCount - 9. Any other outcome reaches return
			// false; digits is cleared only when a start character is found.
			if (continuationCode == 0)
			{
				// Try to decode the start character
				int decodedValue = classifyPattern(counts, index, 9, 12);
				index += patternLength;
				continuationCode = 1;
				if (decodedValue == 32)
				{
					digits.clear();
					digits.add(new Integer(decodedValue));
					continue;
				}
			}
			else if (runCount - index > 9)
			{
				// Try to decode the next digit
				int decodedValue = classifyPattern(counts, index, 9, 12);
				// A data character may be any pattern index except 32, or NO_CHAR from
				// classifyPattern; -1 ends the line.
				if (decodedValue != 32 && ((decodedValue >= 0 && decodedValue <= 43) || decodedValue == BarCode.NO_CHAR))
				{
					index += patternLength;
					continuationCode++;
					digits.add(new Integer(decodedValue));
					continue;
				}
			}
			else
			{
				// Try to decode the stop character
				int decodedValue = classifyPattern(counts, index, 9, 12);
				if (decodedValue == 32)
				{
					digits.add(new Integer(decodedValue));
					if (index == runCount - 9)
					{
						findOrAddLink(digits, -1, -1, leftEdge, rightEdge);
						return true;
					}
				}
			}
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------------------
	private boolean hasValidChecksum(String key)
	{
		// Checks the ninth digit against the first eight. Digits at positions 1, 3, 5 and 7 are
		// doubled and both decimal digits of each product are added, positions 0, 2, 4 and 6 are
		// added as they are, and the sum modulo 10 must equal position 8. For 000000051 only
		// position 7 counts: 2*5 = 10 adds 1 + 0, so the sum is 1 and the check passes.
		int f1 = 2 * (key.charAt(1) - '0');
		int f2 = 2 * (key.charAt(3) - '0');
		int f3 = 2 * (key.charAt(5) - '0');
		int f4 = 2 * (key.charAt(7) - '0');
		int checkSum = (f1/10 + f2/10 + f3/10 + f4/10 + (f1%10) + (f2%10) + (f3%10) + (f4%10) 
			+ (key.charAt(0)-'0') + (key.charAt(2)-'0') + (key.charAt(4)-'0')
			+ (key.charAt(6)-'0')) % 10;
		return (checkSum == key.charAt(8) - '0');
	}

	//---------------------------------------------------------------------------------------------------------
	private final int classifyPattern(int[] counts, int offset, int elementCount, int moduleCount)
	{
		// Copy the element widths of the pattern
		int totalWidth = 0;
		// Reduces nine runs to narrow or wide by picking the three widest, so no absolute module
		// size is needed. Returns -1 when the widest is more than twice the third widest, NO_CHAR
		// when a tie cannot be resolved or the result is not in the table, and otherwise the table
		// index.
		for (int i=0; i<9; i++)
		{
			elementWidths[i] = counts[offset + i];
			totalWidth += counts[offset + i];
		}

		// Find the widest four elements
		for (int i=0; i < 4; i++)
		{
			// Four passes each take the current maximum and blank it with -1, so widestIndices
			// ends in decreasing width order, with ties going to the lower index; the widths are
			// restored right after.
			int widestIndex = 0;
			for (int j=1; j < 9; j++)
			{
				if (elementWidths[j] > elementWidths[widestIndex]) widestIndex = j;
			}
			widestIndices[i] = widestIndex;
			elementWidths[widestIndex] = -1;
		}
		for (int i=0; i < 4; i++) elementWidths[widestIndices[i]] = counts[offset + widestIndices[i]];

		if (elementWidths[widestIndices[0]] > 2 * elementWidths[widestIndices[2]]) return -1;
		// When the third and fourth widest tie, index parity decides. If the first two have mixed
		// parity, the even-indexed candidate becomes third; if they share a parity, the
		// odd-indexed one does. The wide set therefore ends as two even indices and one odd, or
		// three odd. Candidates of the same parity give NO_CHAR.
		if (elementWidths[widestIndices[3]] == elementWidths[widestIndices[2]])
		{
			// Ambiguous widest index: infer from pattern which is the correct index choice
			if ((widestIndices[0]%2 == 1 && widestIndices[1]%2 == 0) || (widestIndices[0]%2 == 0 && widestIndices[1]%2 == 1))
			{
				if (widestIndices[2]%2 == 1 && widestIndices[3]%2 == 0) widestIndices[2] = widestIndices[3];
				else if (widestIndices[2]%2 == 0 && widestIndices[3]%2 == 1) widestIndices[2] = widestIndices[2];
				else return BarCode.NO_CHAR;
			}
			else if (widestIndices[0]%2 == 1 && widestIndices[1]%2 == 1)
			{
				if (widestIndices[2]%2 == 1 && widestIndices[3]%2 == 0) widestIndices[2] = widestIndices[2];
				else if (widestIndices[2]%2 == 0 && widestIndices[3]%2 == 1) widestIndices[2] = widestIndices[3];
				else return BarCode.NO_CHAR;
			}
			else if (widestIndices[0]%2 == 0 && widestIndices[1]%2 == 0)
			{
				if (widestIndices[2]%2 == 1 && widestIndices[3]%2 == 0) widestIndices[2] = widestIndices[2];
				else if (widestIndices[2]%2 == 0 && widestIndices[3]%2 == 1) widestIndices[2] = widestIndices[3];
				else return BarCode.NO_CHAR;
			}
			else return BarCode.NO_CHAR;
		}

		// The three chosen elements become 2 and the rest 1, and the digits form the lookup key
		// with the first element most significant; wide elements 3, 4 and 6 give 111221211, index
		// 0.
		for (int i=0; i<9; i++) elementWidths[i] = 1;
		for (int i=0; i < 3; i++) elementWidths[widestIndices[i]] = 2;

		// Try to match an existing pattern
		int integerValue = 0;
		for (int i=0; i < 9; i++) integerValue = integerValue * 10 + elementWidths[i];
		Object result = patternIndex.get(new Integer(integerValue));
		if (result == null) return BarCode.NO_CHAR;

		return ((Integer)result).intValue();
	}

	//---------------------------------------------------------------------------------------------------------
	String transformKey(String linkKey)
	{
		// The characters between the first and last of linkKey are read as a base-32 number, first
		// most significant, with each char's code as its value, then left-padded with zeros to
		// nine digits. Data values 0,0,0,0,1,19 give 1*32 + 19 = 51 and key 000000051, which
		// passes the checksum and returns A000000051.
		int integerValue = linkKey.charAt(linkKey.length()-2);
		int base = 32;

		for (int i=linkKey.length()-3; i >= 1; i--)
		{
			integerValue += linkKey.charAt(i) * base;
			base *= 32;
		}

		String key = "" + integerValue;
		while (key.length() < 9) key = "0" + key;

		if (!hasValidChecksum(key)) return null;
		else return "A" + key;
	}
}

/*
 * Decodes six-digit symbols made of a start guard, four-element digits and an end guard, reading
 * arrays of run widths that alternate bar and space. computeRun slides a seven- or ten-run window
 * along a scan line and reports windows that match start-guard-plus-digit or digit-plus-end-guard
 * through findOrAddBlobPerThread. decodeLine reads a whole 33-run line as six digit codes and
 * hands them to findOrAddLink. transformKey later turns such a code list into a checked 12-digit
 * number. All of these rely on matchDigitPattern, which rounds run widths to module counts and
 * looks the result up in the static tables.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

//======================================================================================
//===== EanUpcDecoder
//
class EanUpcDecoder extends LineTracker
{
	private final static boolean debug = false;
	//---------------------------------------------------------------------------------------------------------
	private final static long[] parityPatternsA = new long[] {3211L, 2221L, 2122L, 1411L, 1132L, 1231L, 1114L, 1312L, 1213L, 3112L};
	private final static long[] parityPatternsB = new long[] {1113211L, 1112221L, 1112122L, 1111411L, 1111132L, 1111231L, 1111114L, 1111312L, 1111213L, 1113112L};
	private final static long[] parityPatternsC = new long[] {3211111111L, 2221111111L, 2122111111L, 1411111111L, 1132111111L, 1231111111L, 1114111111L, 1312111111L, 1213111111L, 3112111111L};
	private final static long[] parityPatternsD = new long[] {1123L, 1222L, 2212L, 1141L, 2311L, 1321L, 4111L, 2131L, 3121L, 2113L};
	private final static long[] parityPatternsE = new long[] {1111123L, 1111222L, 1112212L, 1111141L, 1112311L, 1111321L, 1114111L, 1112131L, 1113121L, 1112113L};
	private final static long[] parityPatternsF = new long[] {1123111111L, 1222111111L, 2212111111L, 1141111111L, 2311111111L, 1321111111L, 4111111111L, 2131111111L, 3121111111L, 2113111111L};
	/**
	 * Parity strings for the six digits, with O for a digit from the first four-element set and E
	 * for one from the second. leftParities maps to 0-9 and rightParities to 10-19, so a lookup
	 * result yields two digits: its tens place and its units place.
	 */
	private final static String[] leftParities 
		= new String[] {"EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO", "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE"};
	private final static String[] rightParities 
		= new String[] {"OOOEEE", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE", "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO"};
	private static HashMap digitByPattern = null;
	private static HashMap patternCache = null;
	private static HashMap parityToDigit = null;
	static
	{
		// Codes are banded by table so callers can select one set with a range: 0-9 set A, 10-19
		// set D, 20-39 the seven-element start forms and 40-59 the ten-element end forms. Within
		// each band, value minus band base is 10 or more exactly for the D-derived tables, which
		// carries the parity.
		digitByPattern = new HashMap();
		patternCache = new HashMap();
		parityToDigit = new HashMap();
		for (int i=0; i < 10; i++) digitByPattern.put(new Long(parityPatternsA[i]), new Integer(i));
		for (int i=0; i < 10; i++) digitByPattern.put(new Long(parityPatternsD[i]), new Integer(i+10));
		for (int i=0; i < 10; i++) digitByPattern.put(new Long(parityPatternsB[i]), new Integer(i+20));
		for (int i=0; i < 10; i++) digitByPattern.put(new Long(parityPatternsE[i]), new Integer(i+30));
		for (int i=0; i < 10; i++) digitByPattern.put(new Long(parityPatternsC[i]), new Integer(i+40));
		for (int i=0; i < 10; i++) digitByPattern.put(new Long(parityPatternsF[i]), new Integer(i+50));
		for (int i=0; i < 10; i++) parityToDigit.put(leftParities[i], new Integer(i));
		for (int i=0; i < 10; i++) parityToDigit.put(rightParities[i], new Integer(i+10));
	}

	//---------------------------------------------------------------------------------------------------------
	// Pattern matching
	private ArrayList digits = new ArrayList();
	/**
	 * Scales the quiet-zone tests in computeRun, where a neighbouring run counts as wide when it
	 * exceeds the window limit divided by this value; zero makes those integer divisions throw.
	 */
	private int divisor;

	//---------------------------------------------------------------------------------------------------------
	EanUpcDecoder(DebugOverlay debugOverlay, int divisor)
	{
		super(debugOverlay);
		this.divisor = divisor;
	}

	//---------------------------------------------------------------------------------------------------------
	int getMode() { return BarCode.UPCE; }

	//---------------------------------------------------------------------------------------------------------
	int symbolLength(int runCount) { return (runCount == 33? 33: -1); }

	//---------------------------------------------------------------------------------------------------------
	boolean isComplete() { return true; }

	//---------------------------------------------------------------------------------------------------------
	double getThreshold() { return 5.1; }

	//---------------------------------------------------------------------------------------------------------
	double getRatio() { return 3.923076923076923; }

	//---------------------------------------------------------------------------------------------------------
	final int computeRun(int x, int y, int runCount, int[] counts, int direction, int bwBound)
	{
		// Starts on the second run, or on the fourth when the first count is zero, and steps by
		// two so every window begins on a run of the same colour.
		int index = (counts[0] == 0? 3: 1);

		int windowSum = counts[index]; // Left profile across data values
		for (int i=1; i < 7; i++) windowSum += counts[index + i];
		int tenRunSum = 0;

		int windowLimit;
		int smallestWidth = Integer.MAX_VALUE;
		while (index + 7 < runCount)
		{
			// From index 3 onward tenRunSum covers counts[index-3..index+6], the ten runs ending
			// where the seven-run window ends. It is rebuilt here at index 3 and afterwards kept
			// by the updates at the bottom of the loop, so a start at index 1 reaches this on its
			// second pass.
			if (index == 3)
			{
				tenRunSum = 0;
				for (int i = -3; i < 7; i++) tenRunSum += counts[index + i];
			}
			// Limits are integer fractions of the sums. A seven-run window of 70 pixels gives
			// windowLimit 49, and a ten-run window of 130 gives tenRunLimit 70; with divisor 2 the
			// run before a start must then exceed 24 pixels.
			windowLimit = windowSum * 7/10;
			int tenRunLimit = tenRunSum * 7/13;

			// Start case: the run before the window is wide enough to be a quiet zone, or is the
			// second run, and the run after it is under the limit. The window is then read as
			// start guard plus first digit, codes 20-39, and reported with the flag true.
			if ((index == 1 || counts[index - 1] > windowLimit / divisor) && counts[index + 7] < windowLimit)
			{
				// Start guard followed by a digit (7 elements)
				int matchValue = matchDigitPattern(counts, index, 7, 10, 20, 39);

				if (matchValue >= 0)
				{
					findOrAddBlobPerThread(x, y, counts, index, 7, direction, matchValue, 
						true, bwBound);
					// The smallest seven-run sum among all matches is returned, also for end-guard
					// matches; Integer.MAX_VALUE means nothing matched on this line.
					if (windowSum < smallestWidth) smallestWidth = windowSum;
				}
			}
			else if (index > 3 && index + 7 <= runCount && counts[index - 4] < tenRunLimit 
				&& (index + 7 == runCount - 1 || counts[index + 7] > tenRunLimit / divisor))
			{
				// Digit followed by the end guard (10 elements)
				int matchValue = matchDigitPattern(counts, index - 3, 10, 13, 40, 59);
				// End case: counts[index-4], just before the ten-run window, is under tenRunLimit,
				// and the run after the window is either the last run or wider than tenRunLimit /
				// divisor. Matches are codes 40-59 and are reported from index - 3 with the flag
				// false.
				if (matchValue >= 0)
				{
					findOrAddBlobPerThread(x, y, counts, index - 3, 10, direction, matchValue, 
						false, bwBound);
					if (windowSum < smallestWidth) smallestWidth = windowSum;
				}
			}

			// Slides both sums two runs right so each keeps its width. The tenRunSum updates are
			// gated so they only apply once it has been built at index 3.
			windowSum -= counts[index] + counts[index + 1];
			if (index >= 3) tenRunSum -= counts[index - 3] + counts[index - 2];

			index += 2;
			windowSum += counts[index + 5] + counts[index + 6];
			if (index >= 5) tenRunSum += counts[index + 5] + counts[index + 6];
		}

		return smallestWidth;
	}

	//---------------------------------------------------------------------------------------------------------
	boolean decodeLine(int runCount, int[] counts, ScanEdge leftEdge, ScanEdge rightEdge)
	{
		// A small state machine: continuationCode 0 reads the seven-run start form, 1-4 read
		// four-run middle digits, and 5 reads the ten-run end form. A success consumes 7 + 4*4 +
		// 10 = 33 runs and stores six codes 0-19 in digits, with 10-19 marking the second parity
		// set. Any failed match breaks out and returns false; digits is cleared only when a new
		// start matches.
		int index = 0;
		int continuationCode = 0;

		while (true)
		{
			if (continuationCode == 0)
			{
				// Try to decode a starting digit
				int decodedValue = matchDigitPattern(counts, index, 7, 10, 20, 39);
				if (decodedValue >= 20 && decodedValue < 40)
				{
					index += 7;
					continuationCode = 1;
					digits.clear();
					digits.add(new Integer(decodedValue - 20));
				}
				else break;
			}
			else if (continuationCode > 0 && continuationCode < 5)
			{
				// Try to decode the next digit
				int decodedValue = matchDigitPattern(counts, index, 4, 7, 0, 19);
				if (decodedValue >= 0 && decodedValue < 20)
				{
					index += 4;
					continuationCode++;
					digits.add(new Integer(decodedValue));
				}
				else break;
			}
			else if (continuationCode == 5)
			{
				// Try to decode the final digit
				int decodedValue = matchDigitPattern(counts, index, 10, 13, 40, 59);
				if (decodedValue >= 40)
				{
					digits.add(new Integer(decodedValue - 40));
					findOrAddLink(digits, 11, -1, leftEdge, rightEdge);
					return true;
				}
				break;
			}
		}

		return false;
	}

	//---------------------------------------------------------------------------------------------------------
	private boolean hasValidEanChecksum(String integerValue)
	{
		// Modulo-10 check over 12 digit characters. Positions 0, 2, ..., 10 weigh 3 and positions
		// 1, 3, ..., 9 weigh 1; the check digit at position 11 is the amount needed to bring the
		// sum to a multiple of ten, or 0 when it already is one.
		int checkSum, evenSum, oddSum;

		evenSum = oddSum = 0;
		for (int i=0; i <= 10; i++)
		{
			int digit = integerValue.charAt(i) - '0';
			if (i%2 == 0) evenSum += digit;
			else oddSum += digit;
		}
		evenSum *= 3;
		evenSum = evenSum + oddSum;
		if (evenSum % 10 == 0) checkSum = 0;
		else checkSum = 10 - (evenSum % 10);

		if (integerValue.charAt(11) == '0' + checkSum) return true;

		return false;
	}

	//---------------------------------------------------------------------------------------------------------
	String transformKey(String linkKey)
	{
		// linkKey holds six codes as char values 0-19. Each code of 10 or more is folded back to
		// 0-9 and marks E in the parity string, the others mark O. The parity string must be one
		// of the twenty in parityToDigit, or null is returned; its value gives the leading digit
		// (tens) and the check digit (units).
		StringBuffer codeBuffer = new StringBuffer();
		StringBuffer parityBuffer = new StringBuffer();

		for (int i=0; i < 6; i++)
		{
			int value = linkKey.charAt(i);
			if (value >= 10)
			{
				value -= 10;
				parityBuffer.append('E');
			}
			else parityBuffer.append('O');
			codeBuffer.append(value);
		}
		Object result = parityToDigit.get(new String(parityBuffer));
		if (result == null) return null;

		int parityValue = ((Integer)result).intValue();

		StringBuffer integerBuffer = new StringBuffer();
		integerBuffer.append(parityValue / 10);
		integerBuffer.append(codeBuffer.charAt(0));
		integerBuffer.append(codeBuffer.charAt(1));

		// The sixth digit selects the expansion to twelve digits, with the leading digit first and
		// the parity check digit last. Digits 1,2,3,4,5,0 give 0 12 0 0000 345; 1,2,3,4,5,3 give 0
		// 123 00000 45; 1,2,3,4,5,5 give 0 12345 0000 5.
		char type = codeBuffer.charAt(5);
		if (type == '0' || type == '1' || type == '2')
		{
			integerBuffer.append(type);
			integerBuffer.append("0000");
			integerBuffer.append(codeBuffer.charAt(2));
			integerBuffer.append(codeBuffer.charAt(3));
			integerBuffer.append(codeBuffer.charAt(4));
		}
		else if (type == '3')
		{
			integerBuffer.append(codeBuffer.charAt(2));
			integerBuffer.append("00000");
			integerBuffer.append(codeBuffer.charAt(3));
			integerBuffer.append(codeBuffer.charAt(4));
		}
		else if (type == '4')
		{
			integerBuffer.append(codeBuffer.charAt(2));
			integerBuffer.append(codeBuffer.charAt(3));
			integerBuffer.append("00000");
			integerBuffer.append(codeBuffer.charAt(4));
		}
		else
		{
			integerBuffer.append(codeBuffer.charAt(2));
			integerBuffer.append(codeBuffer.charAt(3));
			integerBuffer.append(codeBuffer.charAt(4));
			integerBuffer.append("0000");
			integerBuffer.append(type);
		}
		integerBuffer.append(parityValue % 10);

		String integerValue = new String(integerBuffer);

		// For parity EEEOOO (value 0) and digits 1,2,3,4,5,5 the result is 012345000050. Its
		// weighted sum is 3*(0+2+4+0+0+5) + (1+3+5+0+0) = 42, which needs check digit 8, so this
		// key returns null.
		if (!hasValidEanChecksum(integerValue)) return null;

		return integerValue;
	}

	//---------------------------------------------------------------------------------------------------------
	protected final int matchDigitPattern(int[] counts, int offset, int elementCount, int moduleCount, int lowBound, int highBound)
	{
		// Scale the pattern to be out of the digitized sum
		int[] scaledCounts = new int[elementCount];
		// Rounds each run to whole modules by comparing count * moduleCount with the total width,
		// so totalWidth must be non-zero. Up to four readings are tried in turn, and the first
		// whose code falls in [lowBound, highBound] wins: left-to-right, left-to-right with one
		// element rounded the other way, right-to-left, and right-to-left likewise; -1 if none
		// fits.
		int totalWidth = 0;
		for (int i=0; i < elementCount; i++)
		{
			scaledCounts[i] = counts[offset + i] * moduleCount;
			totalWidth += counts[offset + i];
		}

		// Extract the string of (integer-based) digits
		long integerKey = 0;
		long multiplier = 1;
		int[] residuals = new int[elementCount];
		int[] elementWidths = new int[elementCount];

		// Attempt to interpret the pattern left-justified, scanning from left to right
		for (int i=0; i < elementCount; i++) elementWidths[i] = scaledCounts[i];
		// Each element rounds to the nearest module but never below one, and its signed residual
		// is carried into the next element so errors do not build up. With counts 5,4,2,2 and 7
		// modules: total 13 and scaled 35,28,14,14. Then 35 gives 3 with residual -4; 24 gives 2
		// with residual -2; 12 is forced up to 1 with residual -1; 13 gives 1. The key 3211 is
		// digit 0 of set A.
		for (int i=0; i < elementCount; i++)
		{
			int elementWidth = elementWidths[i] / totalWidth;
			int residual = elementWidths[i] % totalWidth;
			if (elementWidth == 0 || residual > totalWidth / 2)
			{
				elementWidth++;
				residual -= totalWidth;
			}
			residuals[i] = residual;
			if (i < elementCount-1) elementWidths[i+1] += residual;
			elementWidths[i] = elementWidth;
		}

		// Try to match the pattern
		for (int i=0; i < elementCount; i++)
		{
			// The first element becomes the most significant decimal digit, so an element of ten
			// or more modules spills into the next place and cannot match any table entry.
			integerKey += elementWidths[elementCount-i-1] * multiplier;
			multiplier *= 10;
		}
		Object result = digitByPattern.get(new Long(integerKey));
		int integerValue = (result != null? ((Integer)result).intValue(): -1);
		if (integerValue >= lowBound && integerValue <= highBound)
		{
			return integerValue;
		}

		// Find the (non-boundary) segment with the largest error; align it differently
		int segment = 0;
		int error = Math.abs(residuals[0]);
		for (int i=1; i < elementCount-1; i++)
		{
			if (Math.abs(residuals[i]) > error)
			{
			   error = Math.abs(residuals[i]);
				segment = i;
			}
		}
		for (int i=0; i < elementCount; i++) elementWidths[i] = scaledCounts[i];

		// Redo scaling and error determination
		for (int i=0; i < elementCount; i++)
		{
			int elementWidth = elementWidths[i] / totalWidth;
			int residual = elementWidths[i] % totalWidth;
			if (elementWidth == 0)
			{
				elementWidth++;
				residual -= totalWidth;
			}
			else if (i == segment)
			{
				// Only the chosen element flips its rounding: a remainder at or below half now
				// rounds up, while one above half now stays rounded down.
				if (residual <= totalWidth / 2)
				{
					elementWidth++;
					residual -= totalWidth;
				}
			}
			else if (residual > totalWidth / 2)
			{
				elementWidth++;
				residual -= totalWidth;
			}
			if (i < elementCount-1) elementWidths[i+1] += residual;
			elementWidths[i] = elementWidth;
		}

		// Try to match the pattern
		integerKey = 0;
		multiplier = 1;
		for (int i=0; i < elementCount; i++)
		{
			integerKey += elementWidths[elementCount-i-1] * multiplier;
			multiplier *= 10;
		}
		result = digitByPattern.get(new Long(integerKey));
		integerValue = (result != null? ((Integer)result).intValue(): -1);
		if (integerValue >= lowBound && integerValue <= highBound)
		{
			return integerValue;
		}

		// Attempt to interpret the pattern right-justified, scanning from right to left
		for (int i=0; i < elementCount; i++) elementWidths[i] = scaledCounts[i];
		// Same rounding, but scanning from the last element and carrying each residual to the
		// element on its left, which can split the widths differently when the error sits near the
		// end.
		for (int i=elementCount-1; i >= 0; i--)
		{
			int elementWidth = elementWidths[i] / totalWidth;
			int residual = elementWidths[i] % totalWidth;
			if (elementWidth == 0 || residual > totalWidth / 2)
			{
				elementWidth++;
				residual -= totalWidth;
			}
			residuals[i] = residual;
			if (i > 0) elementWidths[i-1] += residual;
			elementWidths[i] = elementWidth;
		}

		// Try to match the pattern
		integerKey = 0;
		multiplier = 1;
		for (int i=0; i < elementCount; i++)
		{
			integerKey += elementWidths[elementCount-i-1] * multiplier;
			multiplier *= 10;
		}
		result = digitByPattern.get(new Long(integerKey));
		integerValue = (result != null? ((Integer)result).intValue(): -1);
		if (integerValue >= lowBound && integerValue <= highBound)
		{
			return integerValue;
		}

		// Find the (non-boundary) segment with the largest error; align it differently
		segment = elementCount-1;
		error = Math.abs(residuals[elementCount-1]);
		for (int i=elementCount-1; i > 0; i--)
		{
			if (Math.abs(residuals[i]) > error)
			{
				error = Math.abs(residuals[i]);
				segment = i;
			}
		}
		for (int i=0; i < elementCount; i++) elementWidths[i] = scaledCounts[i];

		// Redo scaling and error determination
		for (int i=elementCount-1; i >= 0; i--)
		{
			int elementWidth = elementWidths[i] / totalWidth;
			int residual = elementWidths[i] % totalWidth;
			if (elementWidth == 0)
			{
				elementWidth++;
				residual -= totalWidth;
			}
			else if (i == segment)
			{
				if (residual <= totalWidth / 2)
				{
					elementWidth++;
					residual -= totalWidth;
				}
			}
			else if (residual > totalWidth / 2)
			{
				elementWidth++;
				residual -= totalWidth;
			}
			if (i > 0) elementWidths[i-1] += residual;
			elementWidths[i] = elementWidth;
		}

		// Try to match the pattern
		integerKey = 0;
		multiplier = 1;
		for (int i=0; i < elementCount; i++)
		{
			integerKey += elementWidths[elementCount-i-1] * multiplier;
			multiplier *= 10;
		}
		result = digitByPattern.get(new Long(integerKey));
		integerValue = (result != null? ((Integer)result).intValue(): -1);
		if (integerValue >= lowBound && integerValue <= highBound)
		{
			return integerValue;
		}

		return -1;
	}
}

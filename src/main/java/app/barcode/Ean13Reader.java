/*
 * Decodes EAN-13 barcodes from tables of run widths. computeRun scans one row for the seven-run
 * groups at either end of a symbol and reports them through findOrAddBlob. decodeLine sums many
 * rows of equal run count and, when called with null runs, walks each summed table through
 * decodeRow's state machine, which reads thirteen digits and passes them to findOrAddLink.
 * transformKey checks the check digit and turns the internal codes into a digit string.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Ean13Reader extends ValueMapDecoder
{
	private static final boolean debugMode = false;

	/**
	 * Each pattern int holds one run width per decimal digit; the center guard is five runs of
	 * width 1.
	 */
	private static final int CENTER_GUARD_PATTERN = 11111;

	/**
	 * For digits 0 to 9 these tables give the widths of a digit's four runs; the expanded tables
	 * put the 1-1-1 edge guard in front and the right table appends it, so a whole seven-run end
	 * group matches one key.
	 */
	private final static int[] PATTERNS_ODD = new int[]
			{
				3211, 2221, 2122, 1411, 1132,
				1231, 1114, 1312, 1213, 3112
			};
	private final static int[] PATTERNS_ODD_EXPANDED = new int[]
			{
				1113211, 1112221, 1112122, 1111411, 1111132,
				1111231, 1111114, 1111312, 1111213, 1113112
			};
	private final static int[] PATTERNS_RIGHT = new int[]
			{
				3211111, 2221111, 2122111, 1411111, 1132111,
				1231111, 1114111, 1312111, 1213111, 3112111
			};

	private final static int[] PATTERNS_EVEN = new int[]
			{
				1123, 1222, 2212, 1141, 2311,
				1321, 4111, 2131, 3121, 2113
			};
	private final static int[] PATTERNS_EVEN_EXPANDED = new int[]
			{
				1111123, 1111222, 1112212, 1111141, 1112311,
				1111321, 1114111, 1112131, 1113121, 1112113
			};

	private final static String[] PARITY_PATTERNS = new String[]
			{
				"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB",
				"ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"
			};

	/**
	 * Codes: 0-9 odd parity, 10-19 even parity, 20-29 and 30-39 the same after the left guard,
	 * 40-49 a digit before the right guard, 50 the center guard. A left-half code of 10 or more
	 * marks even parity.
	 */
	private static HashMap codeToDigit = null;
	/**
	 * Maps the parity string of the six left digits (A odd, B even) to the leading digit they
	 * imply.
	 */
	private static HashMap parityToDigit = null;
	static
	{
		codeToDigit = new HashMap();
		parityToDigit = new HashMap();

		for (int z = 0; z < 10; ++z)
			codeToDigit.put(new Integer(PATTERNS_ODD[z]),
											new Integer(z));
		for (int z = 0; z < 10; ++z)
			codeToDigit.put(new Integer(PATTERNS_EVEN[z]),
											new Integer(z + 10));
		for (int z = 0; z < 10; ++z)
			codeToDigit.put(new Integer(PATTERNS_ODD_EXPANDED[z]),
											new Integer(z + 20));
		for (int z = 0; z < 10; ++z)
			codeToDigit.put(new Integer(PATTERNS_EVEN_EXPANDED[z]),
											new Integer(z + 30));
		for (int z = 0; z < 10; ++z)
			codeToDigit.put(new Integer(PATTERNS_RIGHT[z]),
											new Integer(z + 40));

		codeToDigit.put(new Integer(CENTER_GUARD_PATTERN), new Integer(50));

		for (int x = 0; x < 10; ++x)
		{
			parityToDigit.put(PARITY_PATTERNS[x], new Integer(x));
		}
	}

	/**
	 * Codes read so far for the current row; the first six keep their +10 parity flag.
	 */
	private ArrayList digits;
	private int ratio;

	/**
	 * Summed run tables, one per distinct run count, with rowCounts giving how many rows went into
	 * each.
	 */
	private ArrayList rows = null;
	private HashMap rowCounts;

	@Override
	int getMode()
	{
		return BarCode.EAN13;
	}

	@Override
	int symbolLength(int runCount)
	{
		// A full symbol has 3 guard runs, 6 digits of 4 runs, a 5-run center guard, 6 more digits
		// and 3 guard runs: 59.
		if (runCount == 59)
		{
			return 59;
		}
		else
		{
			return -1;
		}
	}

	@Override
	double getThreshold()
	{
		return 9.5;
	}

	@Override
	double getRatio()
	{
		return 9.5;
	}

	@Override
	boolean isComplete()
	{
		return true;
	}

	Ean13Reader(DebugOverlay overlay, int ratio)
	{
		super(codeToDigit, overlay);

		digits = new ArrayList();

		this.ratio = ratio;
	}

	@Override
	final int computeRun(int x, int y, int runCount, int[] runs, int direction, int bwBound)
	{
		// Stays Integer.MAX_VALUE when no end group decodes in this row.
		int smallestWidth = Integer.MAX_VALUE;

		int guardLimit;

		int pos;
		int rowSum = 0;
		// A zero first run moves the start from index 1 to index 3, keeping the start on an odd
		// index.
		if (runs[0] == 0)
		{
			pos = 3;
		}
		else
		{
			pos = 1;
		}
		// Sum of the seven runs starting at pos
		rowSum += runs[pos];
		rowSum += runs[pos + 1];
		rowSum += runs[pos + 2];
		rowSum += runs[pos + 3];
		rowSum += runs[pos + 4];
		rowSum += runs[pos + 5];
		rowSum += runs[pos + 6];

		while (pos + 7 < runCount)
		{
			// guardLimit is 70% of the window width. A left end group needs a wide quiet run
			// before it (wider than guardLimit/ratio, or the window at the row start) and a
			// following run narrower than guardLimit; a right end group mirrors this. For rowSum
			// 70 and ratio 5, guardLimit is 49 and the quiet threshold 9.
			guardLimit = 7 * rowSum / 10;
			if ((pos == 1 || runs[pos - 1] > guardLimit / ratio) && runs[pos + 7] < guardLimit)
			{
				// Left guard
				int code = decodeSymbol(runs, pos, 7, 10, 20, 39);
				if (code >= 0)
				{
					findOrAddBlob(x, y, runs, pos, 7, direction, code, true, bwBound);
					if (rowSum < smallestWidth)
					{
						smallestWidth = rowSum;
					}
				}
			}
			else if (runs[pos - 1] < guardLimit
							 && (pos + 7 == runCount - 1 || runs[pos + 7] > guardLimit / ratio))
			{
				// Right guard
				int code = decodeSymbol(runs, pos, 7, 10, 40, 49);
				if (code >= 0)
				{
					findOrAddBlob(x, y, runs, pos, 7, direction, code, false, bwBound);
					if (rowSum < smallestWidth)
					{
						smallestWidth = rowSum;
					}
				}
			}

			// Slides the window by one bar/space pair, keeping rowSum equal to the sum of
			// runs[pos..pos+6].
			rowSum -= (runs[pos] + runs[pos + 1]);
			pos += 2;
			rowSum += (runs[pos + 5] + runs[pos + 6]);
		}

		return smallestWidth;
	}

	@Override
	boolean decodeLine(int runCount, int[] runs, ScanEdge leftEdge, ScanEdge rightEdge)
	{
		// Accumulate successive run tables to compute a single view
		if (rows == null)
		{
			rows = new ArrayList();
		}
		if (rowCounts == null)
		{
			rowCounts = new HashMap();
		}
		// A non-null runs adds this row into the accumulator for its run count and returns true; a
		// null runs ends the batch.
		if (runs != null)
		{
			int[] cur;

			cur = null;
			// If no accumulator matches, cur is left on the last one in the list, which the length
			// check below catches.
			for (Iterator it = rows.iterator(); it
							 .hasNext();)
			{
				cur = (int[])it.next();
				if (cur.length == runCount)
				{
					break;
				}
			}
			// One accumulator is kept per distinct run count. The count key uses array
			// identity, not contents.
			if (cur == null || cur.length != runCount)
			{
				cur = new int[runCount];
				rows.add(cur);
				rowCounts.put(cur, new Integer(0));
			}
			for (int z = 0; z < runCount; ++z)
			{
				cur[z] += runs[z];
			}
			rowCounts.put(cur, new Integer(((Integer)rowCounts.get(cur)).intValue() + 1));

			return true;
		}

		// Each summed table is decoded once with the number of rows behind it, then all
		// accumulators are dropped for the next batch.
		for (Iterator it = rows.iterator(); it.hasNext();)
		{
			int[] cur = (int[])it.next();
			decodeRow(cur, leftEdge, rightEdge, ((Integer)rowCounts.get(cur)).intValue());
		}
		rows.clear();
		rowCounts.clear();
		return false;
	}

	private boolean decodeRow(int[] row, ScanEdge leftEdge, ScanEdge rightEdge, int readCount)
	{
		int pos = 0;

		// state counts symbols read: 0 seeks the left guard with the first digit, 1-5 read left
		// digits, 6 the center guard, 7-11 right digits, 12 the last digit with the right guard.
		// Any symbol that fails to decode ends the row with false.
		int state = 0;
		while (true)
		{
			int code;

			if (state == 0)
			{
				// seek left guard
				code = decodeSymbol(row, pos, 7, 10, 20, 39);
				if (code >= 20 && code < 40)
				{
					pos += 7;
					state = 1;
					// The first digit's code minus 20 keeps its parity flag: 0-9 odd, 10-19 even.
					digits.clear();
					digits.add(new Integer(code - 20));

					// Try to align left and right
					if (leftEdge.getBwBound() == rightEdge.getBwBound())
					{
						int correction = computeCorrection(row);
						if (correction != 0)
						{
							// Each run pair from index 7 gains the correction on its first run and
							// loses it on its second, so pair totals stay the same; 52 runs from
							// index 7 reach index 58, the last of a 59-run symbol.
							for (int z = pos; z < pos + 4 *
											 13; z += 2)
							{
								row[z] += correction;
								row[z + 1] -=
												correction;
							}
						}
					}
					continue;
				}
			}
			else if (state > 0 && state < 6)
			{
				// parse remaining left-half digits
				code = decodeSymbol(row, pos, 4, 7, 0, 19);
				if (code >= 0 && code < 20)
				{
					pos += 4;
					state += 1;
					digits.add(new Integer(code));
					continue;
				}
			}
			else if (state == 6)
			{
				// seek center guard
				code = decodeSymbol(row, pos, 5, 5, 50, 50);
				if (code == 50)
				{
					pos += 5;
					state = 7;
					continue;
				}
			}
			else if (state > 6 && state < 12)
			{
				// parse right-half digits
				code = decodeSymbol(row, pos, 4, 7, 0, 9);
				if (code >= 0 && code < 10)
				{
					pos += 4;
					state += 1;
					digits.add(new Integer(code));
					continue;
				}
			}
			else if (state == 12)
			{
				// seek right guard
				code = decodeSymbol(row, pos, 7, 10, 40, 49);
				if (code >= 40)
				{
					digits.add(new Integer(code - 40));

					StringBuffer buffer = new StringBuffer();

					// Parity letters come from the six left-half codes: 10 or more is B, otherwise
					// A.
					for (int y = 0; y < 6; ++y)
					{
						buffer.append(
						((Integer)digits.get(y)).intValue() >= 10 ? "B" : "A");
					}
					String par = new String(buffer);

					if (parityToDigit.get(par) != null)
					{
						// The leading digit goes in front, making thirteen entries; a parity
						// string with no match fails the row.
						digits.add(0,
											 parityToDigit.get(par));

						findOrAddLink(digits, 12, -1, leftEdge, rightEdge).setReadCount(readCount);
						return true;
					}
				}
			}

			return false;
		}
	}

	private int computeCorrection(int[] row)
	{
		// Half the gap between the mean of runs 0 and 2 and run 1: runs 10, 8, 12 give ((10+12)/2
		// - 8)/2 = 1.
		return ((row[0] + row[2]) / 2 - row[1]) / 2;
	}

	@Override
	protected boolean shouldSkip()
	{
		return true;
	}

	/**
	 * code holds raw codes as chars, whose +10 flag is removed before weighting. The check char is
	 * last; the loops weight positions length-2, length-4, ... by 3 and length-3, length-5, ... by
	 * 1, each stepping by two through the extra x--. For 4006381333931 the sum is 69 + 20 = 89 and
	 * 10 - 9 = 1, matching the check digit.
	 */
	private boolean checksumValid(String code)
	{
		int x = code.length() - 1;
		char check = code.charAt(x--);

		int sum = 0;
		for (; x >= 0; --x)
		{
			int cur = code.charAt(x);
			if (cur >= 10)
			{
				cur -= 10;
			}
			sum += cur * 3;
			x--;
		}
		for (x = code.length() - 3; x >= 0; --x)
		{
			int cur = code.charAt(x);
			if (cur >= 10)
			{
				cur -= 10;
			}
			sum += cur;
			x--;
		}

		// sum is now 1 to 10; 10 stands for a check digit of 0, which the second test accepts.
		sum = 10 - sum % 10;
		if (!(sum == check || (check == 0 && sum % 10 == 0)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the check digit fails, otherwise the codes as ASCII digits with the parity
	 * flag removed: codes 14 and 3 become "43".
	 */
	String transformKey(String code)
	{
		if (!checksumValid(code))
		{
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		for (int x = 0; x < code.length(); ++x)
		{
			char c = code.charAt(x);
			if (c >= 10)
			{
				c -= 10;
			}
			buffer.append((char)('0' + c));
		}
		code = new String(buffer);

		return code;
	}
}

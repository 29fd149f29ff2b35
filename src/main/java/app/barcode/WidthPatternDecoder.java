package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decodes width-pattern barcodes with optional modulo 47 check characters.
 **/

class WidthPatternDecoder extends LineTracker {
	private static final boolean verbose = false;

	private static final int PATTERN_LENGTH = 6;			// length of pattern
	private static final int GUARD_CODE_A = 47;		// guard pattern, A
	private static final int GUARD_CODE_B = 48;		// guard pattern, B
	private static final int patternCodes[] = 
			{
				131112, 111213, 111312, 111411, 121113, 121212, 121311, 111114, 131211, 141111,	// 0-9
				211113, 211212, 211311, 221112, 221211, 231111, 112113, 112212, 112311, 122112,	// A-J
				132111, 111123, 111222, 111321, 121122, 131121, 212112, 212211, 211122, 211221,	// K-T
				221121, 222111, 112122, 112221, 122121, 123111,					// U-Z
				121131, 311112, 311211, 321111, 112131, 113121, 211131,			// - . space $ / + %
				121221, 312111, 311121, 122211,						// ($) (%) (/) (+)
				111141, 1111411								// guards A and B
			};

	private static HashMap codeIndex = null;

	// Maps pattern values (stored as Integers) to their character index.

	static {
		codeIndex = new HashMap();
		for (int i = 0; i < patternCodes.length; i++) {
			codeIndex.put(new Integer(patternCodes[i]), new Integer(i));
		}
	}

	private ArrayList characters;
	private boolean checked;
	private int narrowRatio;	// ration of N to W
	private int[] scaledWidths = new int[7];
	private int[] workWidths = new int[7];
	private int[] errorWidths = new int[7];
	// Full ASCII: [letter A-Z][shift], shift 0 = (+), 1 = (/), 2 = (%), 3 = ($). (/)P-(/)Y are not
	// defined and give NUL.
	private static final char[][] extendedTable = 
			{
				{'a', '!', (char) 27, (char) 1},	// A
				{'b', '"', (char) 28, (char) 2},	// B
				{'c', '#', (char) 29, (char) 3},	// C
				{'d', '$', (char) 30, (char) 4},	// D
				{'e', '%', (char) 31, (char) 5},	// E
				{'f', '&', ';', (char) 6},	// F
				{'g', '\'', '<', (char) 7},	// G
				{'h', '(', '=', (char) 8},	// H
				{'i', ')', '>', (char) 9},	// I
				{'j', '*', '?', (char) 10},	// J
				{'k', '+', '[', (char) 11},	// K
				{'l', ',', '\\', (char) 12},	// L
				{'m', '-', ']', (char) 13},	// M
				{'n', '.', '^', (char) 14},	// N
				{'o', '/', '_', (char) 15},	// O
				{'p', (char) 0, '{', (char) 16},	// P
				{'q', (char) 0, '|', (char) 17},	// Q
				{'r', (char) 0, '}', (char) 18},	// R
				{'s', (char) 0, '~', (char) 19},	// S
				{'t', (char) 0, (char) 127, (char) 20},	// T
				{'u', (char) 0, (char) 0, (char) 21},	// U
				{'v', (char) 0, '@', (char) 22},	// V
				{'w', (char) 0, '`', (char) 23},	// W
				{'x', (char) 0, (char) 127, (char) 24},	// X
				{'y', (char) 0, (char) 127, (char) 25},	// Y
				{'z', ':', (char) 127, (char) 26},	// Z
			};

	WidthPatternDecoder(DebugOverlay debugOverlay, boolean addCheck, int nrRatio) {
		super(debugOverlay);
		characters = new ArrayList();
		checked = addCheck;
		narrowRatio = nrRatio;
	}

	int symbolLength(int runCount) {
		if (runCount < 19) return -1;
		if ((runCount % PATTERN_LENGTH) != 1) return -1;
		return runCount / PATTERN_LENGTH;
	}

	int getMode() {
		return BarCode.CODE93;
	}

	boolean isComplete() {
		return checked;
	}

	double getThreshold() {
		return 0.0;
	}

	double getRatio() {
		return 0.0;
	}

	final int computeRun(int x, int y, int runCount, int[] linewidths, int direction, int bwBound) {
		int pos, windowSum, w, code;
		int smallestWidth = Integer.MAX_VALUE;

		if (linewidths[0] == 0) pos = 3; else pos = 1;
		windowSum = linewidths[pos];
		for (w = 1; w < PATTERN_LENGTH; w++) {
			windowSum += linewidths[pos + w];
		}

		while ((pos + PATTERN_LENGTH + 1) < runCount) {
			// The surrounding gaps decide between the stop and the start guard.

			if (
				 (
					(pos != 1) && 
					(linewidths[pos - 1] <= (windowSum / (2 * narrowRatio)))
				 ) ||
				 (linewidths[pos + PATTERN_LENGTH] >= (windowSum / 2))
			) {
				if (
					(linewidths[pos - 1] < (windowSum / 2)) &&
					(
						(pos + PATTERN_LENGTH + 1 == runCount - 1) ||
						(linewidths[pos + PATTERN_LENGTH + 1] > (windowSum / (2 * narrowRatio)))
					)
				) {
					code = matchPattern(
						linewidths, pos, PATTERN_LENGTH + 1, 10, 
						GUARD_CODE_B, GUARD_CODE_B
					);
					if (code == GUARD_CODE_B) {
						findOrAddBlobPerThread(x, y, linewidths, pos, PATTERN_LENGTH + 1, direction, code, false, bwBound);
						if (windowSum < smallestWidth) smallestWidth = windowSum;
					}
				}
			} else {
				// Try to match the start guard at this position.
				code = matchPattern(
					linewidths, pos, PATTERN_LENGTH, PATTERN_LENGTH + 3, 
					GUARD_CODE_A, GUARD_CODE_A
				);
				if (code == GUARD_CODE_A) {
					findOrAddBlobPerThread(x, y, linewidths, pos, PATTERN_LENGTH, direction, code, true, bwBound);
					if (windowSum < smallestWidth) smallestWidth = windowSum;
				}
			}

			windowSum -= (linewidths[pos] + linewidths[pos + 1]);
			pos += 2;
			windowSum += (linewidths[pos + 4] + linewidths[pos + 5]);
		}

		return smallestWidth;
	}

	boolean decodeLine(int length, int linewidths[], ScanEdge startEdge, ScanEdge endEdge) {
		int seg;
		int pos = 0;
		int state = 0;

		while (true) {
			if (state == 0) {

				// The first pattern must be the start guard.

				int base = PATTERN_LENGTH;

				seg = matchPattern(linewidths, pos, base, PATTERN_LENGTH + 3, GUARD_CODE_A, GUARD_CODE_A);
				if (seg != GUARD_CODE_A) {
					break;
				}

				pos += base;
				state = 1;
				characters.clear();
				characters.add(new Integer(seg));

			} else if (length - pos > (PATTERN_LENGTH + 1)) {

				// Pattern. This is not the last pattern.
				int base = PATTERN_LENGTH;

				seg = matchPattern(linewidths, pos, base, PATTERN_LENGTH + 3, 0, 46);

				pos += base;
				state++;

				if ((seg < 0) || (seg > 46)) {
					characters.add(new Integer(0xffff));
					continue;
				} else {
					characters.add(new Integer(seg));
				}

			} else {
				// The last pattern must be the stop guard.

				seg = matchPattern(linewidths, pos, PATTERN_LENGTH + 1, 10, GUARD_CODE_B, GUARD_CODE_B);

				if (seg != GUARD_CODE_B) {
					break;
				}
				characters.add(new Integer(seg));
				if (pos == length - PATTERN_LENGTH - 1) {
					findOrAddLink(characters, -1, -1, startEdge, endEdge);
					return true;
				} else {
					break;
				}
			}
		} // WHILE

		return false;
	}

	private boolean checkSum47Valid(String key) {
		int i;
		int check = 0;

		// first check char

		{
			int w = 1;

			for (i = key.length() - 4; i > 0; i--) {
				check += key.charAt(i) * w;

				w++;
				if (w > 20) w = 1;
			}

			check = check % 47;
			if (check != key.charAt(key.length() - 3)) return false;
		}

		// second check char

		{
			int w = 1;
			check = 0;

			for (i = key.length() - 3; i > 0; i--) {
				check += key.charAt(i) * w;

				w++;
				if (w > 15) w = 1;
			}

			check = check % 47;
			if (check != key.charAt(key.length() - 2)) return false;
		}

		return true;
	}
	
	// If uncertain, deliver -1
	
	private final int matchPattern(int[] linewidths, int offset, int length, int moduleCount, int minVal, int maxVal) {
		int i, N;
		int totW = 0;
		int ret = -1;

		// Compute scale

		for (i = 0; i < length; i++) {
			scaledWidths[i] = linewidths[offset + i] * moduleCount;
			totW += linewidths[offset + i];
		}

		// Consider best width alternative. First, compute widths assuming that
		// the error is as low as possible.		

		for (i = 0; i < length; i++) {
			workWidths[i] = scaledWidths[i];
		}

		for (i = 0; i < length; i++) {
			N = workWidths[i] / totW;
			workWidths[i] = workWidths[i] % totW;
			if ((N == 0) || (workWidths[i] > (totW / 2))) {
				N++;
				workWidths[i] -= totW;
			}
			errorWidths[i] = workWidths[i];

			if (i < length - 1) workWidths[i + 1] += errorWidths[i];
			workWidths[i] = N;
		}

		N = 0;

		for (i = 0; i < length; i++) {
			N = N * 10 + workWidths[i];
		}
		Object key = codeIndex.get(new Integer(N));
		if (key != null) ret = ((Integer) key).intValue();

		if ((ret >= minVal) && (ret <= maxVal)) return ret;

		int maxError = 0;
		int maxErrorIndex = 0;

		// Find bar with most error. This guy may want to be wider. 

		maxError = Math.abs(errorWidths[0]);

		for (i = 1; i < PATTERN_LENGTH - 1; i++) {
			if (Math.abs(errorWidths[i]) > maxError) {
				maxError = Math.abs(errorWidths[i]);
				maxErrorIndex = i;
			}
		}

		// Compute widths again, this time also considering this guy...

		for (i = 0; i < length; i++) {
			workWidths[i] = scaledWidths[i];
		}

		for (i = 0; i < length; i++) {
			N = workWidths[i] / totW;
			workWidths[i] = workWidths[i] % totW;
			if (N == 0) {
				// Required to prevent deletion of white (or black) lines
				N++;
				workWidths[i] -= totW;
			} else if (i == maxErrorIndex) {
				// We want this one to be wider!
				if (workWidths[i] <= (totW / 2)) {
					N++;
					workWidths[i] -= totW;
				}
			} else {
				if (workWidths[i] > (totW / 2)) {
					N++;
					workWidths[i] -= totW;
				}
			}

			if (i < length - 1) workWidths[i + 1] += workWidths[i];
			workWidths[i] = N;
		}

		N = 0;

		for (i = 0; i < length; i++) {
			N = N * 10 + workWidths[i];
		}
		key = codeIndex.get(new Integer(N));
		if (key != null) ret = ((Integer) key).intValue();

		if ((ret >= minVal) && (ret <= maxVal)) return ret;

		// right to left

		for (i = 0; i < length; i++) {
			workWidths[i] = scaledWidths[i];
		}

		for (i = length - 1; i >= 0; i--) {
			N = workWidths[i] / totW;
			workWidths[i] = workWidths[i] % totW;
			if ((N == 0) || (workWidths[i] > (totW / 2))) {
				N++;
				workWidths[i] -= totW;
			}
			errorWidths[i] = workWidths[i];

			if (i > 0) workWidths[i - 1] += errorWidths[i];
			workWidths[i] = N;
		}

		N = 0;

		for (i = 0; i < length; i++) {
			N = N * 10 + workWidths[i];
		}
		key = codeIndex.get(new Integer(N));
		if (key != null) ret = ((Integer) key).intValue();

		if ((ret >= minVal) && (ret <= maxVal)) return ret;

		// Find bar with most error. This guy may want to be wider. 

		maxErrorIndex = PATTERN_LENGTH - 1;
		maxError = Math.abs(errorWidths[PATTERN_LENGTH - 1]);

		for (i = PATTERN_LENGTH - 1; i > 0; i--) {
			if (Math.abs(errorWidths[i]) > maxError) {
				maxError = Math.abs(errorWidths[i]);
				maxErrorIndex = i;
			}
		}

		// no match. Compute widths again, this time also considering this guy...

		for (i = 0; i < length; i++) {
			workWidths[i] = scaledWidths[i];
		}

		for (i = length - 1; i >= 0; i--) {
			N = workWidths[i] / totW;
			workWidths[i] = workWidths[i] % totW;
			if (N == 0) {
				// Required to prevent deletion of white (or black) lines
				N++;
				workWidths[i] -= totW;
			} else if (i == maxErrorIndex) {
				// We want this one to be wider!
				if (workWidths[i] <= (totW / 2)) {
					N++;
					workWidths[i] -= totW;
				}
			} else {
				if (workWidths[i] > (totW / 2)) {
					N++;
					workWidths[i] -= totW;
				}
			}

			if (i > 0) workWidths[i - 1] += workWidths[i];
			workWidths[i] = N;
		}

		N = 0;

		for (i = 0; i < length; i++) {
			N = N * 10 + workWidths[i];
		}
		key = codeIndex.get(new Integer(N));
		if (key != null) ret = ((Integer) key).intValue();

		if ((ret >= minVal) && (ret <= maxVal)) return ret;

		return -1;
	}

	String transformKey(String key) {
		int idx;
		int skip;
		int secCode = -1;
		StringBuffer buffer;

		// Verify check code. Only return if we have a valid key.

		if ((checked) && (!checkSum47Valid(key))) return null;

		buffer = new StringBuffer();

		// The two check characters are mandatory, so they are dropped with the stop guard even when
		// they are not verified.
		skip = 3;

		// Translate the characters between the start guard and the trailing codes

		for (idx = 1; idx < key.length() - skip; idx++) {
			int C = key.charAt(idx);

			if (secCode != -1) {
				// Shifted character - look it up in the extended table.
				if (C < 10) {
					// Not a valid shifted character
				} else if (C < 36) {
					C -= 10;
					buffer.append(extendedTable[C][secCode]);
				}
				secCode = -1;
			} else if (C < 10) {
				buffer.append((char) ('0' + C));
			} else if (C < 36) {
				buffer.append((char) ('A' + (C - 10)));
			} else if (C == 36) {
				buffer.append('-');
			} else if (C == 37) {
				buffer.append('.');
			} else if (C == 38) {
				buffer.append(' ');
			} else if (C == 39) {
				buffer.append('$');
			} else if (C == 40) {
				buffer.append('/');
			} else if (C == 41) {
				buffer.append('+');
			} else if (C == 42) {
				buffer.append('%');
			} else if (C == 43) {
				secCode = 3;
			} else if (C == 44) {
				secCode = 2;
			} else if (C == 45) {
				secCode = 1;
			} else if (C == 46) {
				secCode = 0;
			}
		}

		return new String(buffer);
	}
}

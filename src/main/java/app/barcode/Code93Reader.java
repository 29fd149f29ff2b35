package app.barcode;

import java.util.ArrayList;

/**
 * Decodes Code 128: six runs of eleven modules per character, a start character that picks code
 * set A, B or C, a modulo 103 check character and a stop of seven runs and thirteen modules.
 **/

class Code93Reader extends LineTracker {

	private static final int PATTERN_LENGTH = 6;			// length of pattern
	private static final int START_A = 103;		// start characters 103..105 pick code set A, B or C
	private static final int START_C = 105;
	private static final int STOP = 106;
	// Run widths in modules, indexed by character value.
	private static final int patternCodes[] = 
			{
			212222, 222122, 222221, 121223, 121322, 131222, 122213, 122312,
			132212, 221213, 221312, 231212, 112232, 122132, 122231, 113222,
			123122, 123221, 223211, 221132, 221231, 213212, 223112, 312131,
			311222, 321122, 321221, 312212, 322112, 322211, 212123, 212321,
			232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313,
			231113, 231311, 112133, 112331, 132131, 113123, 113321, 133121,
			313121, 211331, 231131, 213113, 213311, 213131, 311123, 311321,
			331121, 312113, 312311, 332111, 314111, 221411, 431111, 111224,
			111422, 121124, 121421, 141122, 141221, 112214, 112412, 122114,
			122411, 142112, 142211, 241211, 221114, 413111, 241112, 134111,
			111242, 121142, 121241, 114212, 124112, 124211, 411212, 421112,
			421211, 212141, 214121, 412121, 111143, 111341, 131141, 114113,
			114311, 411113, 411311, 113141, 114131, 311141, 411131, 211412,
			211214, 211232, 2331112
			};

	private ArrayList characters;
	private boolean noChecksum;
	private int quietZone;

	Code93Reader(DebugOverlay debugOverlay, boolean noCheck, int quietZoneMode, boolean strict) {
		super(debugOverlay, strict);
		characters = new ArrayList();
		noChecksum = noCheck;
		quietZone = quietZoneMode;
	}

	// Start, at least one character, check and stop: 6k + 1 runs.
	int symbolLength(int runCount) {
		if (runCount < 25) return -1;
		if ((runCount % PATTERN_LENGTH) != 1) return -1;
		return runCount / PATTERN_LENGTH;
	}

	int getMode() {
		return BarCode.CODE128;
	}

	boolean isComplete() {
		return !noChecksum;
	}

	double getThreshold() {
		return 0.0;
	}

	double getRatio() {
		return 0.0;
	}

	final int computeRun(int x, int y, int runCount, int[] linewidths, int direction, int bwBound) {
		int smallestWidth = Integer.MAX_VALUE;
		int pos = (linewidths[0] == 0) ? 3 : 1;

		while (pos + PATTERN_LENGTH + 1 < runCount) {
			int windowSum = 0;
			for (int w = 0; w < PATTERN_LENGTH; w++) {
				windowSum += linewidths[pos + w];
			}
			// A start character needs a quiet zone before it, the stop one after it.
			if ((pos == 1) || (linewidths[pos - 1] > windowSum / (2 * quietZone))) {
				int seg = matchPattern(linewidths, pos, START_A, START_C);
				if (seg != -1) {
					findOrAddBlob(x, y, linewidths, pos, PATTERN_LENGTH, direction, seg, true, bwBound);
					if (windowSum < smallestWidth) smallestWidth = windowSum;
				}
			}
			windowSum += linewidths[pos + PATTERN_LENGTH];
			if (
				(pos + PATTERN_LENGTH + 1 == runCount - 1) ||
				(linewidths[pos + PATTERN_LENGTH + 1] > windowSum / (2 * quietZone))
			) {
				if (matchPattern(linewidths, pos, STOP, STOP) == STOP) {
					findOrAddBlob(x, y, linewidths, pos, PATTERN_LENGTH + 1, direction, STOP, false, bwBound);
					if (windowSum < smallestWidth) smallestWidth = windowSum;
				}
			}
			pos += 2;
		}

		return smallestWidth;
	}

	// The key is the start character, the data characters and the check character; 0xffff marks
	// an unread one.
	boolean decodeLine(int length, int linewidths[], ScanEdge startEdge, ScanEdge endEdge) {
		int seg = matchPattern(linewidths, 0, START_A, START_C);
		if (seg == -1) return false;
		if (matchPattern(linewidths, length - PATTERN_LENGTH - 1, STOP, STOP) != STOP) return false;

		characters.clear();
		characters.add(new Integer(seg));
		for (int pos = PATTERN_LENGTH; pos < length - PATTERN_LENGTH - 1; pos += PATTERN_LENGTH) {
			seg = matchPattern(linewidths, pos, 0, START_A - 1);
			characters.add(new Integer((seg == -1) ? 0xffff : seg));
		}
		findOrAddLink(characters, -1, -1, startEdge, endEdge);
		return true;
	}

	// Returns the character in minVal..maxVal whose module widths lie nearest to the runs, or -1
	// when even that one is more than one and a half modules away in all.
	private final int matchPattern(int[] linewidths, int offset, int minVal, int maxVal) {
		int length = (minVal == STOP) ? PATTERN_LENGTH + 1 : PATTERN_LENGTH;
		int modules = (minVal == STOP) ? 13 : 11;
		int totW = 0;
		for (int i = 0; i < length; i++) {
			totW += linewidths[offset + i];
		}

		int ret = -1;
		int minError = Integer.MAX_VALUE;
		for (int c = minVal; c <= maxVal; c++) {
			// The error is in modules times totW.
			int error = 0;
			int code = patternCodes[c];
			for (int i = length - 1; i >= 0; i--) {
				error += Math.abs(linewidths[offset + i] * modules - (code % 10) * totW);
				code /= 10;
			}
			if (error < minError) {
				minError = error;
				ret = c;
			}
		}
		return (2 * minError <= 3 * totW) ? ret : -1;
	}

	String transformKey(String key) {
		int last = key.length() - 1;		// the check character

		if (!noChecksum) {
			int check = key.charAt(0);
			for (int i = 1; i < last; i++) {
				check += i * key.charAt(i);
			}
			if (check % 103 != key.charAt(last)) return null;
		}

		StringBuffer buffer = new StringBuffer();
		int set = key.charAt(0) - START_A;	// 0 = A, 1 = B, 2 = C
		boolean shift = false;

		for (int idx = 1; idx < last; idx++) {
			int C = key.charAt(idx);
			// A shift reads one character of A in B, or of B in A.
			int use = shift ? 1 - set : set;
			shift = false;

			if (use == 2) {
				if (C < 100) {
					buffer.append((char) ('0' + C / 10));
					buffer.append((char) ('0' + C % 10));
				} else if (C == 100) {
					set = 1;
				} else if (C == 101) {
					set = 0;
				}
			} else if (C < 64 || (use == 1 && C < 96)) {
				buffer.append((char) (C + 32));
			} else if (C < 96) {
				buffer.append((char) (C - 64));
			} else if (C == 98) {
				shift = true;
			} else if (C == 99) {
				set = 2;
			} else if (C == 100 + use) {
				set = 1 - use;
			}
			// FNC1 to FNC4 add nothing.
		}

		return new String(buffer);
	}
}

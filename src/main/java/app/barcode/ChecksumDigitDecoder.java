/*
 * Decodes a fixed 59-run barcode made of a start guard carrying a digit (7 widths over 10
 * modules), five 4-width left digits, a 5-width middle pattern, five right digits and an end guard
 * carrying a digit. computeRun slides a 7-width window over a scan line, picks end or start guard
 * codes from the neighbouring widths, and reports hits through findOrAddBlobPerThread. decodeLine
 * walks a whole run, collects twelve digit values in the shared digits list and hands them to
 * findOrAddLink. transformKey then checks the modulo 10 digit and turns the values into
 * characters.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decoder for UPC-style barcodes with a modulo 10 check digit.
 **/

class ChecksumDigitDecoder extends ValueMapDecoder {
	private static final boolean verbose = false;
	
	private static final int MIDDLE_CODE = 11111;					// Middle pattern
	private static final int oddPatterns[] = 
	{
		3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112
	};
	private static final int startPatterns[] = 
	{
		1113211, 1112221, 1112122, 1111411, 1111132, 1111231, 1111114, 1111312, 1111213, 1113112
	};
	private static final int endPatterns[] = 
	{
		3211111, 2221111, 2122111, 1411111, 1132111, 1231111, 1114111, 1312111, 1213111, 3112111
	};
	
	private static HashMap codeIndex = null;
	
	// Maps pattern values (stored as Integers) to symbol codes:
	// 0-9 odd, 10-19 start-guard digits, 20-29 end-guard digits, 30 the middle pattern.
		
	static {
		codeIndex = new HashMap();
		for (int i = 0; i < 10; i++) {
			codeIndex.put(new Integer(oddPatterns[i]), new Integer(i));
		}
		
		for (int i = 0; i < 10; i++) {
			codeIndex.put(new Integer(startPatterns[i]), new Integer(i + 10));
		}
		
		for (int i = 0; i < 10; i++) {
			codeIndex.put(new Integer(endPatterns[i]), new Integer(i + 20));
		}
		
		codeIndex.put(new Integer(MIDDLE_CODE), new Integer(30));
	}	
	
	private ArrayList digits;
	private int ratio;
	
	ChecksumDigitDecoder(DebugOverlay debugOverlay, int nrRatio) {
		super(codeIndex, debugOverlay);
		digits = new ArrayList();
		ratio = nrRatio;
	}
	
	/**
	 * 59 runs is exactly 7 + 5*4 + 5 + 5*4 + 7, the guard, digit and middle widths that decodeLine
	 * consumes.
	 */
	int symbolLength(int runCount) {
		if (runCount == 59) return 59;
		return -1;
	}
	
	int getMode() {
		return BarCode.UPCA;
	}
	
	final int computeRun(int x, int y, int runCount, int[] linewidths, int direction, int bwBound) {
		int pos, windowSum, w;
		int smallestWidth = Integer.MAX_VALUE;

		// Windows begin at an odd index and advance by two, so every window starts on runs of the
		// same colour.
		if (linewidths[0] == 0) pos = 3; else pos = 1;
		windowSum = linewidths[pos];
		for (w = 1; w < 7; w++) {
			windowSum += linewidths[pos + w];
		}

		while ((pos + 7) < runCount) {
			// The threshold is 70% of the window width, so a window summing to 70 gives 49. A
			// neighbouring run near this size counts as a wide gap, and one at or below
			// threshold/ratio counts as narrow.
			int threshold = 7 * windowSum / 10;
			
			// A narrow run just before the window or a wide run just after it marks an end guard,
			// which is decoded as codes 20-29. Anything else is tried as a start guard, codes
			// 10-19.
			if (
				 (
					(pos != 1) && 
					(linewidths[pos - 1] <= (threshold / ratio))
				 ) ||
				 (linewidths[pos + 7] >= threshold)
			) {
				if (
					(linewidths[pos - 1] < (threshold)) &&
					(
						(pos + 7 == runCount - 1) ||
						(linewidths[pos + 7] > (threshold / ratio))
					)
				) {
					w = decodeSymbol(linewidths, pos, 7, 10, 20, 29);
					if (w >= 0) {
						findOrAddBlobPerThread(x, y, linewidths, pos, 7, direction, w, false, bwBound);
						if (windowSum < smallestWidth) smallestWidth = windowSum;
					}
				}
			} else {
				w = decodeSymbol(linewidths, pos, 7, 10, 10, 19);
				if (w >= 0) {
					findOrAddBlobPerThread(x, y, linewidths, pos, 7, direction, w, true, bwBound);
					if (windowSum < smallestWidth) smallestWidth = windowSum;
				}
			}

			// The window slides by two runs. For pos 1, this drops widths 1 and 2 and adds 8 and
			// 9, so the sum covers 3..9 without being recomputed.
			windowSum -= (linewidths[pos] + linewidths[pos + 1]);
			pos += 2;
			windowSum += (linewidths[pos + 5] + linewidths[pos + 6]);
		}
		
		return smallestWidth;
	}
	
	boolean isComplete() {
		return true;
	}
	
	double getThreshold() {
		return 9.5;
	}
	
	double getRatio() {
		return 9.5;
	}
	
	boolean decodeLine(int length, int linewidths[], ScanEdge startEdge, ScanEdge endEdge) {
		int seg;
		int pos = 0;
		int state = 0;
		
		int PATTERN_A;
		int PATTERN_B;
		int PATTERN_C;
		
		PATTERN_A = 10;
		PATTERN_B = 20;
		PATTERN_C = 30;
		
		// States run from 0 (start guard) through 1-5 (left digits), 6 (middle), 7-11 (right
		// digits) to 12 (end guard). Any mismatch leaves the loop and returns false.
		while (true) {
			if (state == 0) {
				seg = decodeSymbol(linewidths, pos, 7, 10, PATTERN_A, PATTERN_B - 1);
				if ((seg < PATTERN_A) || (seg >= PATTERN_B)) break; // invalid start pattern
				
				pos += 7;
				state++;
				digits.clear();
				// A start guard code of 10-19 becomes its digit value by subtracting 10.
				digits.add(new Integer(seg - PATTERN_A));
			} else if ((state <= 5) && (state > 0)) {
				seg = decodeSymbol(linewidths, pos, 4, 7, 0, 9);
				if ((seg < 0) || (seg >= 10)) {
					break; // not in LHS pattern
				}
				pos += 4;
				state++;
				digits.add(new Integer(seg));
			} else if (state == 6) {
				// Middle pattern
				
				seg = decodeSymbol(linewidths, pos, 5, 5, PATTERN_C, PATTERN_C);
				if (seg != PATTERN_C) {
					break;
				}
				
				pos += 5;
				state++;
			} else if ((state > 6) && (state <= 11)) {
				seg = decodeSymbol(linewidths, pos, 4, 7, 0, 9);
				if ((seg < 0) || (seg >= 10)) {
					break; // not in RHS pattern
				}
				pos += 4;
				state++;
				
				digits.add(new Integer(seg));
			} else if (state == 12) {
				// Must match terminator

				seg = decodeSymbol(linewidths, pos, 7, 10, PATTERN_B, PATTERN_C-1);
				
				if (seg < PATTERN_B) {
					break; // not an end pattern
				}

				// The end guard's code minus 20 is the twelfth digit.
				digits.add(new Integer(seg - PATTERN_B));

				findOrAddLink(digits, 11, -1, startEdge, endEdge);

				return true;
			}
		} // WHILE

		return false;
	}
	
	/**
	 * Check if a decoded string has a valid modulo 10 check digit.
	 */
	
	private boolean checkDigitValid(String s) {
		// The string holds raw digit values 0-9, not ASCII characters; transformKey adds '0' only
		// after this check.
		int pos = s.length() - 1;	// offset for last digit
		char check = s.charAt(pos);
		int c = 0;			// checksum

		for (int i = pos - 1; i >= 0; i -= 2) {
			// Digits at odd distances before the check digit weigh 3, and the rest weigh 1. For
			// values {1,2,c}, the sum is 2*3 + 1 = 7, so c must be 3.
			c += s.charAt(i) * 3;
		}
		
		for (int i = pos - 2; i >= 0; i -= 2) {
			c += s.charAt(i);
		}
		
		// accept a check digit of 0 if the sum is a multiple of 10
		
		if ((10 - (c % 10) != check) && ((check != 0) || ((c % 10) != 0))) return false;

		return true;
	}
	
	String transformKey(String key) {
		// Verify check code
		if (!checkDigitValid(key)) return null;

		// Translate characters
		
		StringBuffer buffer = new StringBuffer();
		// Each value 0-9 maps to the character '0' through '9'.
		for (int i = 0; i < key.length(); i++) {
			buffer.append((char) ('0' + key.charAt(i)));
		}
		
		return new String(buffer);
	}
}

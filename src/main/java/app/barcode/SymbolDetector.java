package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detects and decodes barcode symbols from pairs of scanned segments.
 */
class SymbolDetector extends LineTracker {
    private static final boolean DEBUG = false;

    // Code values of the recognized three-run patterns; a pattern's digit
    // is its position in this table.
    private static final int CODE_VALUES[] = {
        382, 355, 337, 319, 274, 256, 238, 157, 139
    };

    // Map from a pattern's code value to its position in CODE_VALUES.
    private static HashMap valueIndex;

    static {
        valueIndex = null;
        valueIndex = new HashMap();
        for (int i = 0; i < 9; i++) {
            // Keys are digit triples read as decimal numbers, and every triple's digits sum to 13,
            // for example 3 + 8 + 2 for 382.
            valueIndex.put(new Integer(CODE_VALUES[i]), new Integer(i));
        }
    }

    // Checksum weights of the eight runs, one row per run type.
    private static final int WEIGHTS[][] = {
        {  1,  3,  9, 27,  2,  6, 18, 54 },
        {  4, 12, 36, 29,  8, 24, 72, 58 },
        { 16, 48, 65, 37, 32, 17, 51, 74 },
        { 64, 34, 23, 69, 49, 68, 46, 59 }
    };

    // The entries created by this decoder.
    private ArrayList entries;

    // Fields used in walkEdge() and decodeRuns().
    private int[] runLengths = new int[8];
    private int[] normalizedRuns = new int[8];
    private int[] pairSums = new int[6];
    private int[] pairWidths = new int[6];

    // Fields used in lookupDigits().
    private int[] scaledTotals = new int[3];
    private int[] workBuf = new int[3];
    private int[] remainders = new int[3];

    /**
     * Create <CODE>SymbolDetector</CODE> instance.
     *
     * @param debugOverlay a DebugOverlay for drawing.
     */
    SymbolDetector(DebugOverlay debugOverlay) {
        super(debugOverlay);
        entries = new ArrayList();
    }

    int getMode() {
        return BarCode.RSS14;
    }

    int symbolLength(int runCount) {
        if (runCount == 27) {
            return 27;
        }

        return -1;
    }

    boolean isComplete() {
        return true;
    }

    double getThreshold() {
        return 0;
    }

    double getRatio() {
        return 0;
    }

    /**
     * Slides a five-run window over runs and decodes each position whose ratio lies in
     * 4..9. Even positions read forward; odd ones read reversed from index + 2. Returns the
     * smallest five-run total among decoded windows, or Integer.MAX_VALUE when none decodes.
     */
    final int computeRun(int x, int y, int runCount, int[] runs,
        int direction, int bwBound) {
        // Skips a zero-width first run; the parity of index then decides between forward and
        // reversed reads.
        int index = runs[0] == 0 ? 1 : 0;
        int total = runs[index];

        for (int i = 1; i < 5; i++) {
            total += runs[index + i];
        }

        int smallestTotal = Integer.MAX_VALUE;

        // The ratio uses integer division, so sums 18 over 4 give 4 and pass, while 9 over 4 gives
        // 2 and fails.
        while (index + 5 <= runCount) {
            if (index % 2 == 0) {
                // Get ratio for a forward read.
                int ratio = (runs[index + 1] + runs[index + 2]) /
                    (runs[index + 3] + runs[index + 4]);

                // If ratio is appropriate, try to decode a value for this
                // position.
                if ((ratio >= 4) && (ratio <= 9)) {
                    int decodedValue = lookupDigits(runs, index, true);

                    // If a decode is successful, make an entry.
                    if (decodedValue >= 0) {
                        findOrAddBlob(x, y, runs, index, 5, direction,
                            decodedValue, true, bwBound);

                        if (total < smallestTotal) {
                            smallestTotal = total;
                        }
                    }
                }
            } else {
                // Get ratio for a reversed read.
                int ratio = (runs[index + 2] + runs[index + 3]) /
                    (runs[index + 0] + runs[index + 1]);

                // If ratio is appropriate, try to decode a value for this
                // position.
                if ((ratio >= 4) && (ratio <= 9)) {
                    int decodedValue = lookupDigits(runs, index + 2, false);

                    // If a decode is successful, make an entry.
                    if (decodedValue >= 0) {
                        findOrAddBlob(x, y, runs, index, 5, direction,
                            decodedValue, false, bwBound);

                        if (total < smallestTotal) {
                            smallestTotal = total;
                        }
                    }
                }
            }

            // Move 1 pixel, adjusting total appropriately.
            total -= runs[index];
            total += runs[index + 5];
            index++;
        }

        return smallestTotal;
    }

    boolean decodeLine(int length, int[] runs, ScanEdge first, ScanEdge second) {
        // Each edgeCount keeps a checksum below 79 in its last two digits. The two checksums are
        // summed modulo 79 here.
        int checksum = ((first.edgeCount % 100) + (second.edgeCount % 100)) % 79;

        // The two bumps leave 8 and 72 unused, so 79 sums spread over 0..80. For example, 30
        // becomes 31, which must read as check values 31 / 9 = 3 and 31 % 9 = 4.
        if (checksum >= 8) {
            checksum++;
        }

        if (checksum >= 72) {
            checksum++;
        }

        if (((checksum / 9) != first.getOrigin()) ||
                ((checksum % 9) != second.getOrigin())) {
            return false;
        }

        // The long factor makes the multiply long, so the product cannot wrap. Dividing edgeCount
        // by 100 drops its checksum part.
        String dataString =
            Long.toString(((first.edgeCount / 100) * 4537077L) +
                (second.edgeCount / 100));
        getLinks().add(new BarCode(dataString, 13, -1, first, second, getMode(),
                debugOverlay));

        return true;
    }

    void pruneLinks() {
        super.pruneLinks();

        for (BarCode code : (ArrayList<BarCode>) getLinks()) {
            // Adjust lines to match each other, trimming to the
            // strict area of overlap.
            linkSegments(code.getFirstEdge(), code.getSecondEdge());
        }
    }

    private void linkSegments(ScanEdge primaryBlob, ScanEdge secondaryBlob) {
        // Get the lines of both segments.
        LineSegment primaryLine = primaryBlob.getLine();
        LineSegment secondaryLine = secondaryBlob.getLine();

        // Use each line to trim the other to the area of overlap.
        primaryLine.adjustWith(secondaryLine);
        // The secondary line is adjusted against the primary line after the primary has already
        // been trimmed.
        secondaryLine.adjustWith(primaryLine);

        // Move lines to correct positions.
        adjustOffset(primaryBlob, true);
        adjustOffset(secondaryBlob, false);
    }

    private void adjustOffset(ScanEdge blob, boolean ahead) {
        double slope = blob.getGradient();
        // Scaled by 20 / 15 with the multiply first, so width 30 gives 40 rather than 30.
        int offset = blob.getWidth();

        // Scale the width by 4/3.
        offset = offset * 20 / 15;

        int angle = blob.getDirection();
        int xDiff;
        int yDiff;
        double slopeDenom = Math.sqrt((slope * slope) + 1);
        double cosine = slope / slopeDenom;
        double sine = 1 / slopeDenom;

        // A slope of 0 puts the whole offset in x; a slope of 1 puts half of it in each of x and
        // y.
        xDiff = (int) (offset * sine * sine);
        yDiff = (int) (offset * sine * cosine);

        // Directions other than these four keep the shift as computed.
        switch (angle) {
            case 90:
                yDiff = -yDiff;

                break;

            case 180: {
                int swap = xDiff;

                xDiff = -yDiff;
                yDiff = swap;

                break;
            }

            case 270:
                xDiff = -xDiff;

                break;

            case 360: {
                int swap = xDiff;

                xDiff = yDiff;
                yDiff = -swap;

                break;
            }
        }

        // Lines marked ahead move the opposite way to the others.
        if (ahead) {
            xDiff = -xDiff;
            yDiff = -yDiff;
        }

        blob.shiftLine(xDiff, yDiff);
    }

    /**
     * Keeps only blobs whose refineSegment succeeds; that call also fills the edgeCount that
     * decodeLine reads.
     */
    void filterSegments(GrayImage scanner) {
        ArrayList newList = new ArrayList();

        for (ScanEdge current : (ArrayList<ScanEdge>) primaryBlobs) {
            if (refineSegment(current, true, scanner)) {
                newList.add(current);
            }
        }

        primaryBlobs = newList;

        ArrayList newList2 = new ArrayList();

        for (ScanEdge current2 : (ArrayList<ScanEdge>) secondaryBlobs) {
            if (refineSegment(current2, false, scanner)) {
                newList2.add(current2);
            }
        }

        secondaryBlobs = newList2;
    }

    /**
     * Traces lines shifted by the blob width, decodes both traces and packs the result into
     * edgeCount. Returns false if either trace fails, which drops the blob.
     */
    private boolean refineSegment(ScanEdge blob, boolean isPrimary, GrayImage scanner) {
        // Extract blob properties.
        int offset = blob.getWidth();
        int angle;
        DoublePoint topStart;
        DoublePoint topEnd;

        // "offset" is the distance, in pixels, by which the line is moved;
        // it points the other way for secondary lines.
        if (!isPrimary) {
            offset = -offset;
        }

        angle = blob.getDirection();

        DoublePoint original = blob.getLine().getPointA();
        DoublePoint altOriginal = blob.getLine().getPointB();
        double originalX = original.getXCoord();
        double originalY = original.getYCoord();
        double altOrigX = altOriginal.getXCoord();
        double altOrigY = altOriginal.getYCoord();

        topStart = null;
        topEnd = null;

        // Select proper angle case.
        switch (angle) {
            case 90:
                topStart = new DoublePoint(originalX + offset, originalY);
                topEnd = new DoublePoint(altOrigX + offset, altOrigY);

                break;

            case 180:
                topStart = new DoublePoint(originalX, originalY + offset);
                topEnd = new DoublePoint(altOrigX, altOrigY + offset);

                break;

            case 270:
                topStart = new DoublePoint(originalX - offset, originalY);
                topEnd = new DoublePoint(altOrigX - offset, altOrigY);

                break;

            case 360:
                topStart = new DoublePoint(originalX, originalY - offset);
                topEnd = new DoublePoint(altOrigX, altOrigY - offset);

                break;
        }

        // Select endpoints on either side of target segment.
        DoublePoint newTop = blob.getLine().intersect(topStart);
        DoublePoint newBot = blob.getLine().intersect(topEnd);

        // Scan line from top to bottom.
        int digitValue1 = traceLine(newTop, newBot, isPrimary, true, blob,
                scanner);

        if (digitValue1 == -1) {
            return false;
        }

        // Splits the value from its two-digit checksum part; -1 has already been rejected.
        int value = digitValue1 / 100;
        int checksum = digitValue1 % 100;

        // Select offset for bottom line.
        double diffX = original.getXCoord() - newTop.getXCoord();
        double diffY = original.getYCoord() - newTop.getYCoord();
        // The second trace starts from the offset points moved by the same amount the intersection
        // moved each endpoint.
        DoublePoint newTopStart = new DoublePoint(topStart.getXCoord() +
                diffX, topStart.getYCoord() + diffY);
        diffX = altOriginal.getXCoord() - newBot.getXCoord();
        diffY = altOriginal.getYCoord() - newBot.getYCoord();

        DoublePoint newBotEnd = new DoublePoint(topEnd.getXCoord() + diffX,
                topEnd.getYCoord() + diffY);

        // Scan line from bottom to top.
        int digitValue2 = traceLine(newTopStart, newBotEnd, isPrimary, false,
                blob, scanner);

        if (digitValue2 == -1) {
            return false;
        }

        checksum += digitValue2 % 100;

        // Both parts are below 79, so one subtraction keeps the sum modulo 79. For example, 50 +
        // 40 = 90 becomes 11.
        if (checksum >= 79) {
            checksum -= 79;
        }

        value = (1597 * value) + (digitValue2 / 100);
        // Packs both traces as 1597 * first + second, followed by two checksum digits. For
        // example, values 3 and 5 with checksum 11 give (4791 + 5) * 100 + 11 = 479611.
        blob.edgeCount = (value * 100) + checksum;

        return true;
    }

    /**
     * Steps along the segment one row or column at a time, decoding runs across it at each step.
     */
    private int traceLine(DoublePoint start, DoublePoint end, boolean isPrimary,
        boolean left, ScanEdge blob, GrayImage scanner) {
        int angle = blob.getDirection();
        BitBuffer buffer = new BitBuffer();

        // Scan along line, calculating row and column to run bar code
        // decoder on.
        double y = start.getYCoord();
        double x = start.getXCoord();
        double endY = end.getYCoord();
        double endX = end.getXCoord();
        double slope;

        // Safely handle vertical and horizontal lines.
        if ((angle == 90) || (angle == 270)) {
            slope = (endX - x) / (endY - y);

            double offset = x - (y * slope);
            // The walking direction flips for secondary lines, for directions 270 and 360, and for
            // the right-hand pass.
            int runSign = (isPrimary ? -1 : 1) *
                ((angle == 90) ? 1 : -1) * (left ? 1 : -1);
            int stepY = 0;
            int inc;

            if (endY > y) {
                inc = 1;
            } else {
                inc = -1;
            }

            for (int scanY = (int) y; (inc > 0) ? (scanY <= (int) endY) : (scanY >= (int) endY);
                    scanY += inc) {
                // Runs are walked along x from the point on the line.
                int current = walkEdge((int) (offset + (scanY * slope) + 0.5),
                        runSign, scanY, stepY, isPrimary, left, scanner, blob);

                if (current != -1) {
                    buffer.add(current);
                }
            }
        } else {
            slope = (endY - y) / (endX - x);

            double offset = y - (x * slope);
            int runSign = (isPrimary ? -1 : 1) *
                ((angle == 180) ? 1 : -1) * (left ? 1 : -1);
            int stepX = 0;
            int inc;

            if (endX > x) {
                inc = 1;
            } else {
                inc = -1;
            }

            for (int scanX = (int) x; (inc > 0) ? (scanX <= (int) endX) : (scanX >= (int) endX);
                    scanX += inc) {
                // Runs are walked along y from the point on the line.
                int current = walkEdge(scanX, stepX, (int) (offset +
                            (scanX * slope) + 0.5), runSign, isPrimary, left,
                        scanner, blob);

                if (current != -1) {
                    buffer.add(current);
                }
            }
        }

        int digitValue;

        // Any exception from getMostFrequent() counts as a failed trace.
        try {
            digitValue = buffer.getMostFrequent();
        } catch (Exception exc) {
            digitValue = -1;
        }

        return digitValue;
    }

    /**
     * From (curX, curY), stepping by (dX, dY), finds the start of a startColor run, measures eight
     * runs and decodes them. Returns -1 when the search or the scan runs too far.
     */
    private int walkEdge(int curX, int dX, int curY, int dY,
        boolean isPrimary, boolean isLeft, GrayImage scanner, ScanEdge blob) {
        // Select the weight row from line side and scan direction.
        int runType = isPrimary ? (isLeft ? 1 : 2) : (isLeft ? 3 : 4);
        int bwBound = blob.getBwBound();
        int blobWidth = blob.getWidth();
        // Primary traces start on dark pixels (0) and secondary traces on light ones (255). A
        // pixel below getBwBound counts as dark.
        int startColor = isPrimary ? 0 : 255;

        int currentPix = (scanner.pixelAt(curX, curY) < bwBound) ? 0 : 255;
        int steps = 0;

        // Advance until the expected color is reached.
        if (currentPix != startColor) {
            while (true) {
                curX += dX;
                curY += dY;
                currentPix = (scanner.pixelAt(curX, curY) < bwBound) ? 0
                                                                       : 255;

                if (currentPix == startColor) {
                    break;
                }

                steps++;

                // steps counts the moves of both searches together, so for width 40 a sixth move
                // gives up.
                if (steps > (blobWidth / 8)) {
                    return -1;
                }
            }
        }

        // Step back to the start of the current run.
        while (true) {
            currentPix = (scanner.pixelAt(curX - dX, curY - dY) < bwBound)
                ? 0 : 255;

            if (currentPix != startColor) {
                break;
            }

            curX -= dX;
            curY -= dY;
            steps++;

            if (steps > (blobWidth / 8)) {
                return -1;
            }
        }

        // Collect eight runs, filled from the last slot down.
        int pixelCount = 0;
        int[] runSegments = runLengths;
        int runIndex = 7;
        // Eight runs may span at most twice the blob width in pixels.
        int maxLength = blobWidth * 2;
        int scanLength;

        // Init current run count.
        runSegments[runIndex] = 0;

        // The first run has the start colour, so its first pixel makes it 1 wide.
        int active = startColor;

        while (true) {
            // Compute bit value of transition.
            currentPix = (scanner.pixelAt(curX, curY) < bwBound) ? 0 : 255;

            // Check for bar boundary.
            if (currentPix != active) {
                // Transition seen.  Fill in barcode segment and move
                // on to next segment.
                runIndex--;

                // A ninth transition ends the scan, leaving the first run in slot 7 and the eighth
                // in slot 0.
                if (runIndex < 0) {
                    break;
                }

                // Start next run.
                runSegments[runIndex] = 1;
                active = currentPix;
            } else {
                // Continue processing current run.
                runSegments[runIndex]++;
            }

            scanLength = ++pixelCount;

            // Give up if the scan runs too long.
            if (scanLength > maxLength) {
                return -1;
            }

            // Move to next pixel.
            curX += dX;
            curY += dY;
        }

        // Try full-decoding the segment.
        return decodeRuns(isLeft ? 16 : 15, runType);
    }

    /**
     * Turns the eight runLengths into module widths totalling moduleCount (16 or 15), checks
     * parity, and returns value * 100 + checksum, or -1.
     */
    private int decodeRuns(int moduleCount, int runType) {
        // Create normalized runs array.
        for (int i = 0; i < 8; i++) {
            normalizedRuns[i] = runLengths[i];
        }

        // Compute segment width.
        int width = normalizedRuns[0];

        for (int i = 1; i < 8; i++) {
            width += normalizedRuns[i];
        }

        {
            // Check to see if two consecutive segments are consistent.
            int[] twoWidths = pairSums;
            int[] pairCodes = pairWidths;

            // Each pair of neighbouring runs is rounded to modules and must be 2..9. For width 32
            // and moduleCount 16, a 9-pixel pair gives 144 / 32 = 4 remainder 16, which is not
            // over half, so the pair stays 4.
            for (int slot = 0; slot < 6; slot++) {
                // Compute total distance spanned by two segments.
                twoWidths[slot] = normalizedRuns[slot] +
                    normalizedRuns[slot + 1];

                // Compute the module count of the pair.  If value is
                // inappropriate, give up now.
                pairCodes[slot] = twoWidths[slot] * moduleCount / width;

                // Check for 1/2 rounding in codes.
                if (((twoWidths[slot] * moduleCount) % width) > (width / 2)) {
                    pairCodes[slot]++;
                }

                // Bail out if values fall outside of required range.
                if (pairCodes[slot] < 2) {
                    return -1;
                }

                if (pairCodes[slot] > 9) {
                    return -1;
                }
            }
        }

        // Set coordinate values for all parts.
        computeWidths(moduleCount, pairWidths, normalizedRuns);

        // Split runs into even and odd positions.
        int[] evenRuns = new int[4];
        int[] oddRuns = new int[4];
        int evenSum = 0;
        int oddSum = 0;

        // Even-position runs total evenSum and odd ones oddSum. Odd runs must total an even
        // number; even runs must total even for 16 modules and odd for 15.
        for (int i = 0; i < 4; i++) {
            evenRuns[i] = normalizedRuns[i * 2];
            oddRuns[i] = normalizedRuns[(i * 2) + 1];
            evenSum += evenRuns[i];
            oddSum += oddRuns[i];
        }

        // When the pair-based widths break the parity rules, widths are rounded directly from the
        // pixel runs instead. normalizeRuns overwrites runLengths in place.
        if (((oddSum % 2) != 0) ||
                ((moduleCount == 16) && ((evenSum % 2) != 0)) ||
                ((moduleCount == 15) && ((evenSum % 2) == 0))) {
            // Normalize segments.
            normalizeRuns(moduleCount, normalizedRuns, runLengths);

            // Repeat earlier test.
            evenSum = 0;
            oddSum = 0;

            for (int i = 0; i < 4; i++) {
                evenRuns[i] = normalizedRuns[i * 2];
                oddRuns[i] = normalizedRuns[(i * 2) + 1];
                evenSum += evenRuns[i];
                oddSum += oddRuns[i];
            }

            if ((oddSum % 2) != 0) {
                return -1;
            }

            if ((moduleCount == 16) && ((evenSum % 2) != 0)) {
                return -1;
            }

            if ((moduleCount == 15) && ((evenSum % 2) == 0)) {
                return -1;
            }
        }

        int value = -1;

        // Each accepted evenSum selects its limits, offset and multiplier; any other evenSum is
        // rejected.
        if (moduleCount == 15) {
            int count1;
            int count2;
            int range;
            int offset;

            // Compute coordinates.
            if (evenSum == 5) {
                count1 = 2;
                count2 = 7;
                range = 4;
                offset = 0;
            } else if (evenSum == 7) {
                count1 = 4;
                count2 = 5;
                range = 20;
                offset = 336;
            } else if (evenSum == 9) {
                count1 = 6;
                count2 = 3;
                range = 48;
                offset = 1036;
            } else if (evenSum == 11) {
                count1 = 8;
                count2 = 1;
                range = 81;
                offset = 1516;
            } else {
                return -1;
            }

            value = countCombinations(evenRuns, 4, count1, 0) + offset +
                (countCombinations(oddRuns, 4, count2, 1) * range);
        } else {
            int count1;
            int count2;
            int range;
            int offset;

            if (evenSum == 12) {
                count1 = 8;
                count2 = 1;
                range = 1;
                offset = 0;
            } else if (evenSum == 10) {
                count1 = 6;
                count2 = 3;
                range = 10;
                offset = 161;
            } else if (evenSum == 8) {
                count1 = 4;
                count2 = 5;
                range = 34;
                offset = 961;
            } else if (evenSum == 6) {
                count1 = 3;
                count2 = 6;
                range = 70;
                offset = 2015;
            } else if (evenSum == 4) {
                count1 = 1;
                count2 = 8;
                range = 126;
                offset = 2715;
            } else {
                return -1;
            }

            value = countCombinations(oddRuns, 4, count2, 0) + offset +
                (countCombinations(evenRuns, 4, count1, 1) * range);
        }

        // Append the weighted checksum part for this run type.
        if (value != -1) {
            int weightedSum = 0;
            int index = runType - 1;

            for (int i = 0; i < 8; i++) {
                weightedSum += normalizedRuns[i] * WEIGHTS[index][i];
            }

            // The result is value * 100 plus the weighted run sum modulo 79, so callers split it
            // with / 100 and % 100. runType 1..4 selects WEIGHTS rows 0..3.
            value = (value * 100) + (weightedSum % 79);
        }

        return value;
    }

    /**
     * Rebuilds the eight widths from six pair sums, starting from widths[0] = 1. widths[7] takes
     * whatever makes the total moduleCount.
     */
    private void computeWidths(int moduleCount, int[] pairs, int[] widths) {
        widths[0] = 1;

        int minOddWidth = 10;
        int minEvenWidth = 1;
        int total = 1;

        // For example, pair sums 3 and 5 give widths 1, 2, 3.
        for (int i = 1; i < 6; i += 2) {
            widths[i] = pairs[i - 1] - widths[i - 1];
            widths[i + 1] = pairs[i] - widths[i];
            total += (widths[i] + widths[i + 1]);

            if (widths[i] < minOddWidth) {
                minOddWidth = widths[i];
            }

            if (widths[i + 1] < minEvenWidth) {
                minEvenWidth = widths[i + 1];
            }
        }

        widths[7] = moduleCount - total;

        if (widths[7] < minOddWidth) {
            minOddWidth = widths[7];
        }

        int offset = 0;

        // Shift widths between neighbouring runs so that the narrowest
        // run has width 1.
        if ((moduleCount == 16) && (minOddWidth != 1)) {
            // For 16 modules, the narrowest odd-position run is moved to 1. For 15 modules,
            // even-position runs below 1 are lifted to 1. Each shift moves width between
            // neighbours, so the total stays moduleCount.
            offset = minOddWidth - 1;
        } else if ((moduleCount == 15) && (minEvenWidth != 1)) {
            offset = -minEvenWidth + 1;
        }

        if (offset != 0) {
            for (int i = 0; i < 8; i += 2) {
                widths[i] += offset;
                widths[i + 1] -= offset;
            }
        }
    }

    /**
     * Scales each run to moduleCount modules, at least 1 each, carrying the rounding error forward.
     * For example, with 32 pixels in total and moduleCount 16, a run of 3 gives 48 / 32 = 1 remainder
     * 16, which stays 1 and carries 16.
     */
    private void normalizeRuns(int moduleCount, int[] widths, int[] unnormalized) {
        int total = 0;

        for (int i = 0; i < 8; i++) {
            total += unnormalized[i];
            unnormalized[i] *= moduleCount;
        }

        for (int i = 0; i < 8; i++) {
            int modules = unnormalized[i] / total;
            int remainder = unnormalized[i] % total;

            // Use standard rounding.
            if ((modules == 0) || (remainder > (total / 2))) {
                modules++;
                remainder -= total;
            }

            // Carry the rounding error to the next run.
            if (i < 7) {
                unnormalized[i + 1] += remainder;
            }

            widths[i] = modules;
        }
    }

    private int countCombinations(int[] widths, int size, int maxWidth, int matchType) {
        int rank = 0;
        int value = 0;
        int sum = 0;
        int done = 0;

        // Sum the widths to determine set size.
        for (int i = 0; i < size; i++) {
            sum += widths[i];
        }

        // The last element is implied by the others.
        for (int i = 0; i < (size - 1); i++) {
            value = 1;
            done |= (1 << i);

            // Count the combinations below each width smaller than this
            // element's width.
            while (value < widths[i]) {
                // Counts sequences that hold this element at width value: the rest split sum - value
                // into size - i - 1 parts of at least 1.
                int combinations = binomial((sum - value) - 1, size - i - 2);

                // done is 0 only once this element and every earlier one have passed width 1. With
                // matchType 0, the combinations whose remaining elements are all at least 2 wide are
                // removed then, so sequences with no width-1 element are not counted.
                if ((matchType == 0) && (done == 0)) {
                    if (((sum - value) - (size - i - 1)) >= ((size - i) -
                                1)) {
                        combinations -= binomial((sum - value) - (size - i),
                                size - i - 2);
                    }
                }

                // Remove combinations whose remaining elements exceed the
                // maximum width.
                if (((size - i) - 1) > 1) {
                    int exclusions = 0;
                    int maxAmount = (sum - value) - ((size - i) - 2);

                    for (int k = maxAmount; k > maxWidth; k--) {
                        exclusions += binomial((sum - value) - k - 1, size - i -
                                3);
                    }

                    combinations -= (exclusions * (((size - 1) - i)));
                }

                else if ((sum - value) > maxWidth) {
                    combinations--;
                }

                rank += combinations;

                done &= ~(1 << i);

                value++;
            }

            // Drop this element's width from the remaining total.
            sum -= value;
        }

        // Return result.
        return rank;
    }

    private int binomial(int top, int bottom) {
        int bigVal;
        int smallVal;

        // C(top, bottom) equals C(top, top - bottom); the larger of the two sets where
        // multiplication stops.
        if ((top - bottom) > bottom) {
            smallVal = bottom;
            bigVal = top - bottom;
        } else {
            smallVal = top - bottom;
            bigVal = bottom;
        }

        int result = 1;
        int nextCol = 1;
        int nextRow;

        // Multiplying and dividing in turn keeps the intermediate small. Each division is exact
        // because k consecutive integers are divisible by k!. For example, C(6, 2) goes 6, 6 / 1 =
        // 6, 6 * 5 = 30, 30 / 2 = 15.
        for (nextRow = top; nextRow > bigVal;) {
            result *= nextRow--;

            if (nextCol <= smallVal) {
                result /= nextCol++;
            }
        }

        while (nextCol <= smallVal) {
            result /= nextCol++;
        }

        return result;
    }

    /**
     * Scales three runs at offset to 13 modules, reading them reversed when ascending is false.
     * Returns the triple's position in CODE_VALUES, or -1.
     */
    private final int lookupDigits(int[] runs, int offset, boolean ascending) {
        // Scale three runs to a total of 13 modules.
        int total = 0;

        for (int i = 0; i < 3; i++) {
            int index = ascending ? i : 2 - i;

            // scaledTotals follows the read direction, while total sums the same three runs in
            // either order.
            scaledTotals[i] = (13 * runs[offset + index]);
            total += runs[offset + i];
        }

        int outOfBounds = 0;

        // Normalize segments.
        for (int i = 0; i < 3; i++) {
            workBuf[i] = scaledTotals[i];
        }

        for (int i = 0; i < 3; i++) {
            int digit = workBuf[i] / total;
            int remainder = workBuf[i] % total;

            // Use standard rounding.
            if ((digit == 0) || (remainder > (total / 2))) {
                // A run never rounds to 0, and it rounds up only when the remainder is over half.
                // Rounding up makes the carried remainder negative.
                digit++;
                remainder -= total;
            }

            // Sanity check...
            if (i == 0) {
                // The first run is capped at 3 and the second at 8. A rounded 4 or 9 is pulled
                // down with its width carried on, while 5 or 10 rejects the read.
                if (digit >= 5) {
                    // Bail out.
                    outOfBounds = 1;

                    break;
                } else if (digit == 4) {
                    // Provide padding to make a four into a three.
                    digit = 3;
                    remainder += total;
                }
            } else if (i == 1) {
                if (digit >= 10) {
                    // Bail out.
                    outOfBounds = 1;

                    break;
                } else if (digit == 9) {
                    // Provide padding to make a nine into a eight.
                    digit = 8;
                    remainder += total;
                }
            }

            // Overall, illegal value...
            else if (digit >= 11) {
                // Bail out.
                outOfBounds = 1;
            }

            // Allow redistribution to make a ten into a valid value.
            else if (digit == 10) {
                digit = 9;
                workBuf[1]++;
            }

            // Ditto for a one.
            else if (digit == 1) {
                digit = 2;
                workBuf[1]--;
            }

            // Assign overflows onto next digit in series.
            remainders[i] = remainder;

            if (i < 2) {
                workBuf[i + 1] += remainder;
            }

            workBuf[i] = digit;
        }

        // Construct a key value for this barcode segment.
        if (outOfBounds == 0) {
            int keyVal = 0;

            for (int i = 0; i < 3; i++) {
                // For example, digits 3, 8, 2 give key 382, which is position 0.
                keyVal = (keyVal * 10) + workBuf[i];
            }

            Object position = valueIndex.get(new Integer(keyVal));

            if (position != null) {
                return (Integer) position;
            }
        }

        return -1;
    }

    /**
     * Left-pads with zeros to 13 digits and appends a check digit that weights even positions by
     * 3. For example, "1" gives weighted sum 3 and check 7, producing 00000000000017. Longer keys
     * get no padding, and only their first 13 digits enter the check.
     */
    String transformKey(String key) {
        StringBuffer finalKey = new StringBuffer();

        // Pad to 13 digits.
        int padCount = 13 - key.length();

        for (int i = 0; i < padCount; i++) {
            finalKey.append('0');
        }

        finalKey.append(key);

        // Append a check digit.
        int checkDigit = 0;

        for (int i = 0; i < 13; i++) {
            int digitVal = finalKey.charAt(i) - '0';

            if ((i % 2) == 0) {
                digitVal *= 3;
            }

            checkDigit += digitVal;
        }

        checkDigit %= 10;

        if (checkDigit != 0) {
            checkDigit = 10 - checkDigit;
        }

        finalKey.append((char) ('0' + checkDigit));

        return new String(finalKey);
    }
}

/*
 * Decodes 14-element width patterns from scan runs, pairs the decoded results into one number, and
 * refines edge positions by rescanning the image. computeRun slides a 14-run window over a
 * scanline, and decodeRow quantises each window against the encodedPatterns table. Each matching
 * window registers two mutually linked ScanEdge objects through findOrAddBlobPerThread.
 * adjustElements rescans every primary and secondary edge along its line, and the most frequent
 * decodeSegments result, a value times 100 plus a checksum mod 89, becomes the edge's edgeCount.
 * decodeLine combines two such edgeCounts into the final number. The int arrays are per-instance
 * scratch buffers that each decode overwrites.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Rss14Reader extends LineTracker {

  private static final boolean strictChecks = false;

  /**
   * Each entry is a 14-digit pattern with one digit per element; its position in this array is the
   * value decodeRow returns for it.
   */
  private static final long encodedPatterns[] = {
                                   11111111113311L,
                                   11111111123211L, 11111111133111L, 11111112113211L,
                                   11111112123111L, 11111113113111L, 11111211113211L,
                                   11111211123111L, 11111212113111L, 11111311113111L,
                                   11121111113211L, 11121111123111L, 11121112113111L,
                                   11121211113111L, 11131111113111L, 12111111113211L,
                                   12111111123111L, 12111112113111L, 12111211113111L,
                                   12121111113111L, 13111111113111L, 11111111212311L,
                                   11111111222211L, 11111111232111L, 11111112212211L,
                                   11111112222111L, 11111113212111L, 11111211212211L,
                                   11111211222111L, 11111212212111L, 11111311212111L,
                                   11121111212211L, 11121111222111L, 11121112212111L,
                                   11121211212111L, 11131111212111L, 12111111212211L,
                                   12111111222111L, 12111112212111L, 12111211212111L,
                                   12121111212111L, 13111111212111L, 11111111311311L,
                                   11111111321211L, 11111112311211L, 11121111311211L,
                                   12111111311211L, 11111121112311L, 11111121122211L,
                                   11111121132111L, 11111122112211L, 11121121112211L,
                                   11121121122111L, 11121122112111L, 11121221112111L,
                                   11131121112111L, 12111121112211L, 12111121122111L,
                                   12121121112111L, 11112111112311L, 11112111122211L,
                                   11112111132111L, 11112112112211L, 11112112122111L,
                                   11112211112211L, 12112111112211L, 12112111122111L,
                                   12112112112111L, 12112211112111L, 12122111112111L,
                                   13112111112111L, 11211111112311L, 11211111122211L,
                                   11211111132111L, 11211112112211L, 11211112122111L,
                                   11211113112111L, 11211211112211L, 11211211122111L,
                                   11221111112211L, 21111111122211L, 21111111132111L,
                                   21111112112211L, 21111112122111L, 21111113112111L,
                                   21111211122111L, 21111212112111L, 21121111122111L,
                                   21111111221211L
  };

  /**
   * Per-position weights for the checksum in decodeSegments; row 0 serves primary edges and row 1
   * secondary edges.
   */
  private static final int checksumWeights[][] = {
                                   { 1, 3, 9, 27, 81, 65, 17, 51, 64, 14, 42, 37, 22, 66 },
                                   { 20, 60, 2, 6, 18, 54, 73, 41, 34, 13, 39, 28, 84, 74 }
  };

  /**
   * Maps every encodedPatterns value to its index so that decodeRow finds a quantised key in one
   * lookup; it is filled once by the static block.
   */
  private static HashMap patternIndex = null;

  static {
    patternIndex = new HashMap();
    for (int i = 0; i < encodedPatterns.length; i++)
      patternIndex.put(new Long(encodedPatterns[i]), new Integer(i) );
  }
  private ArrayList candidates;
  /**
   * Pixel run lengths measured by scanSample: an inward scan fills indices 13 down to 0, any other
   * scan fills 0 up to 13.
   */
  private int elementWidths[] = new int[14];
  /**
   * Scratch buffers for decodeSegments and decodeRow; each call overwrites them, so their contents
   * are only meaningful during that call.
   */
  private int widths[] = new int[14];
  private int pairSums[] = new int[12];
  private int pairValues[] = new int[12];
  private int scaledWidths[] = new int[14];
  private int remainders[] = new int[14];
  private int offsets[] = new int[14];

  Rss14Reader(DebugOverlay dbgoverlay) {
    super(dbgoverlay);
    candidates = new ArrayList();
  }

  int getMode() {
    return BarCode.RSSLIMITED;
  }

  int symbolLength(int run_count) {
    // Only a line of exactly 27 runs counts as a full symbol; any other count gives -1.
    if (run_count == 27)
      return 27;
    return -1;
  }

  boolean isComplete() {
    return true;
  }

  double getThreshold() {
    return 0.0d;
  }

  double getRatio() {
    return 0.0d;
  }

  void linkBlobs(int link_mode) {
  }

  /**
   * Slides a 14-run window forward two runs at a time with a running sum, so each shift costs two
   * subtractions and two additions. The result is the smallest window sum among windows that
   * decoded, or Integer.MAX_VALUE if none did.
   */
  final int computeRun(int x, int y, int run_count, int run[], int direction, int threshold) {
    int start = 0;
    // A zero first run is skipped together with its partner, so the windows still move in steps of
    // two.
    if (run[0] == 0)
      start = 2;
    int sum = run[start];
    for (int i = 1; i < 14; i++)
      sum += run[start + i];
    int minsum = Integer.MAX_VALUE;
    while (start+14 <= run_count) {
      // Quick filter before decoding: the last two runs must each lie within sum/24 to sum/12, for
      // example 10 to 20 px when the sum is 240; failing windows just shift.
      if (run[start + 12] > (sum / 12) || run[start + 12] < (sum / 24) || run[start + 13] > (sum / 12) || run[start + 13] < (sum / 24)) {
        sum = sum - run[start] - run[start + 1];
        start += 2;
        sum = sum + run[start + 12] + run[start + 13];
        continue;
      }
      int key = decodeRow(run, start);
      if (key >= 0) {
        // The boolean selects which of the two edges the same window yields, and each edge gets
        // the other as a neighbour only once; the contains checks stop a repeated pairing from
        // adding a duplicate.
        ScanEdge firstedge = findOrAddBlobPerThread(x, y, run, start, 14, direction, key, true, threshold);
        ScanEdge secondedge = findOrAddBlobPerThread(x, y, run, start, 14, direction, key, false, threshold);
        if (firstedge.getNeighbours() == null || firstedge.getNeighbours().contains(secondedge) == false)
          firstedge.addNeighbour(secondedge);
        if (secondedge.getNeighbours() == null || secondedge.getNeighbours().contains(firstedge) == false)
          secondedge.addNeighbour(firstedge);
        if (sum < minsum)
          minsum = sum;
      }
      sum = sum - run[start] - run[start + 1];
      start += 2;
      sum = sum + run[start + 12] + run[start + 13];
    }
    return minsum;
  }

  boolean decodeLine(int run_count, int run[], ScanEdge firstedge, ScanEdge secondedge) {
    // Each edgeCount holds value * 100 + checksum; the two checksums are summed mod 89 and must
    // match both origins. For example, 37 and 70 give 107 % 89 = 18.
    int checksum = ((firstedge.edgeCount % 100) + (secondedge.edgeCount % 100)) % 89;
    if (checksum != firstedge.getOrigin() || checksum != secondedge.getOrigin())
      return false;
    // The first value (edgeCount / 100) is weighted by 2013571 and the second is added; a single
    // subtraction brings any result at or above 2015133531096 back below it.
    long value = 2013571L * (firstedge.edgeCount/100) + (secondedge.edgeCount/100);
    if (value >= 2015133531096L)
      value -= 2015133531096L;
    BarCode code = new BarCode(Long.toString(value), 13, -1, firstedge, secondedge, getMode(), debugOverlay);
    getLinks().add(code);
    return true;
  }

  void pruneLinks() {
    // After the base pruning, every remaining barcode has its edge pair realigned by linkPair.
    super.pruneLinks();
    ArrayList links = getLinks();
    for (int i = 0; i < links.size(); i++) {
      BarCode barcode = (BarCode)(links.get(i));
      linkPair(barcode.getFirstEdge(), barcode.getSecondEdge());
    }
  }

  private void linkPair(ScanEdge firstedge, ScanEdge secondedge) {
    LineSegment line = firstedge.getLine();
    LineSegment otherline = secondedge.getLine();
    // The two lines adjust against each other in turn, so the second call already sees the
    // adjusted first line.
    line.adjustWith(otherline);
    otherline.adjustWith(line);
    // The first edge is shifted with keep_same_side true and the second with false, so they move
    // in opposite senses.
    rotateElement(firstedge, true);
    rotateElement(secondedge, false);
  }

  private void rotateElement(ScanEdge edge, boolean keep_same_side) {
    double gradient = edge.getGradient();
    int element_width = edge.getWidth();
    // Integer scaling by 28/18: a width of 18 becomes 28, and 10 becomes 15.
    element_width = element_width * 28 / 18;
    int direction = edge.getDirection();
    // split the element width into x and y offsets along the gradient
    double h = Math.sqrt( gradient*gradient + 1.d );
    double a = gradient / h;
    double c = 1.d / h;
    // For gradient 0, c is 1 and a is 0, so x_offset is the full width and y_offset is 0; for
    // gradient 1, each offset is half the width.
    int x_offset = (int)( element_width * c * c );
    int y_offset = (int)( element_width * c * a );
    // Direction 90 flips y, and 270 flips x. Directions 180 and 360 swap the axes with opposite
    // signs, and any other direction leaves the offsets as computed.
    switch (direction) {
    case 90:
      y_offset = -y_offset;
      break;
    case 180:
      int temp = x_offset;
      x_offset = -y_offset;
      y_offset = temp;
      break;
    case 270:
      x_offset = -x_offset;
      break;
    case 360:
      temp = x_offset;
      x_offset = y_offset;
      y_offset = -temp;
      break;
    default:
      break;
    }
    if (keep_same_side) {
      x_offset = -1 * x_offset;
      y_offset = -1 * y_offset;
    }
    edge.shiftLine(x_offset, y_offset);
  }

  void adjustElements(GrayImage image) {
    // Each blob list is rebuilt from only the edges whose rescan produced a value; failed edges
    // are dropped from the list.
    ArrayList kept = new ArrayList();
    for (Iterator it = primaryBlobs.iterator(); it.hasNext(); ) {
      ScanEdge edge = (ScanEdge)(it.next());
      if (shiftElement(edge, true, image))
        kept.add(edge);
    }
    primaryBlobs = kept;
    kept = new ArrayList();
    for (Iterator it = secondaryBlobs.iterator(); it.hasNext(); ) {
      ScanEdge edge = (ScanEdge)(it.next());
      if (shiftElement(edge, false, image))
        kept.add(edge);
    }
    secondaryBlobs = kept;
  }

  /**
   * Moves both line endpoints by the element width along the axis chosen by direction, forward for
   * primary edges and backward for secondary ones. It projects them through segment.intersect,
   * then rescans between them. On success the rescan value replaces edgeCount; on failure
   * edgeCount is left unchanged and false is returned.
   */
  private boolean shiftElement(ScanEdge scanEdge, boolean is_primary, GrayImage data) {
    int element_width = scanEdge.getWidth();
    if (is_primary == false)
      element_width = -1 * element_width;
    int direction = scanEdge.getDirection();
    int bw_bound = scanEdge.getBwBound();
    DoublePoint point1 = scanEdge.getLine().getPointA();
    DoublePoint point2 = scanEdge.getLine().getPointB();
    double x1 = point1.getXCoord();
    double y1 = point1.getYCoord();
    double x2 = point2.getXCoord();
    double y2 = point2.getYCoord();
    DoublePoint new1 = null;
    DoublePoint new2 = null;
    switch (direction) {
      case 90:
        new1 = new DoublePoint(x1 + element_width, y1);
        new2 = new DoublePoint(x2 + element_width, y2);
        break;
      case 180:
        new1 = new DoublePoint(x1, y1 + element_width);
        new2 = new DoublePoint(x2, y2 + element_width);
        break;
      case 270:
        new1 = new DoublePoint(x1 - element_width, y1);
        new2 = new DoublePoint(x2 - element_width, y2);
        break;
      case 360:
        new1 = new DoublePoint(x1, y1 - element_width);
        new2 = new DoublePoint(x2, y2 - element_width);
        break;
      default:
        break;
    }
    LineSegment segment = scanEdge.getLine();
    // If the direction is not 90/180/270/360, new1 and new2 stay null when handed to intersect.
    new1 = segment.intersect(new1);
    new2 = segment.intersect(new2);
    // scan every pixel along the centre line
    int bits = scanEdge(new1, new2, is_primary, scanEdge, data);
    if (bits == -1)
      return false;
    scanEdge.edgeCount = bits;
    return true;
  }

  /**
   * Steps one pixel at a time between p1 and p2 along y for directions 90 and 270, and along x
   * otherwise. The other coordinate comes from the line equation. Every sample that decodes is
   * added to a BitBuffer, and the most frequent value wins; if getMostFrequent throws, -1 is
   * returned.
   */
  private int scanEdge(DoublePoint p1, DoublePoint p2, boolean shift_in, ScanEdge scanEdge, GrayImage data) {
    int direction = scanEdge.getDirection();
    BitBuffer bits = new BitBuffer();
    double x1 = p1.getXCoord();
    double y1 = p1.getYCoord();
    double x2 = p2.getXCoord();
    double y2 = p2.getYCoord();
    if (direction == 90 || direction == 270) {
      // The line is written as x = c + gradient * y, so each integer y yields one x.
      double gradient = (x2 - x1) / (y2 - y1);
      double c = x1 - gradient * y1;
      // scan along y-axis
      int x_inc = 1;
      // shift_in reverses the sampling step across the line, and direction 270 reverses it again,
      // giving +1 or -1.
      if (shift_in) 
        x_inc = -1;
      if (direction != 90)
        x_inc = -1 * x_inc;
      int y_inc = 0;
      int step = 1;
      if (y2 > y1)
        step = 1;
      else
        step = -1;
      // Both endpoints are included, and the loop runs in whichever order y1 and y2 were given.
      for (int y = (int)y1; step > 0 ? y <= (int)y2 : y >= (int)y2; y += step) {
        // The int cast truncates toward zero, so adding 0.5 rounds to the nearest pixel for
        // non-negative values.
        int xval = (int)(c + gradient * y + 0.5d);
        int element = scanSample(xval, x_inc, y, y_inc, shift_in, data, scanEdge);
        if (element != -1)
          bits.add(element);
      }
    }
    else {
      double gradient = (y2 - y1) / (x2 - x1);
      double c = y1 - gradient * x1;
      // scan along x axis
      int y_inc = 1;
      if (shift_in) 
        y_inc = -1;
      if (direction != 180)
        y_inc = -1 * y_inc;
      int x_inc = 0;
      int step = 1;
      if (x2 > x1)
        step = 1;
      else
        step = -1;
      for (int x = (int)x1; step > 0 ? x <= (int)x2 : x >= (int)x2; x += step) {
        int yval = (int)(c + gradient * x + 0.5);
        int element = scanSample(x, x_inc, yval, y_inc, shift_in, data, scanEdge);
        if (element != -1)
          bits.add(element);
      }
    }
    int result = -1;
    try {
      result = bits.getMostFrequent();
    }
    catch(Exception ex) {
      // no usable value, result stays -1
    }
    return result;
  }

  /**
   * Finds where a run of the scan colour starts near (x, y), then measures 14 consecutive runs
   * stepping by (x_inc, y_inc) and returns decodeSegments on them, or -1. Pixels at or above
   * bw_bound count as 255 and the rest as 0; the scan colour starts as 0 when shift_in is true and
   * 255 otherwise.
   */
  private int scanSample(int x, int x_inc, int y, int y_inc, boolean shift_in, GrayImage data, ScanEdge scanEdge) {
    // move to the start of the run in the scan colour
    int bw_bound = scanEdge.getBwBound();
    int element_width = scanEdge.getWidth();
    int scanvalue = 0;
    if (shift_in == false)
      scanvalue = 255;
    int pixel = data.pixelAt(x, y);
    int comp_val = 0;
    if (pixel >= bw_bound)
      comp_val = 255;
    // Starting off the scan colour, it steps forward for at most element_width / 8 + 1 pixels, for
    // example 6 when the width is 40, before giving up.
    if (comp_val != scanvalue) {
      int count = 0;
      do {
        x += x_inc;
        y += y_inc;
        pixel = data.pixelAt(x, y);
        comp_val = 0;
        if (pixel >= bw_bound)
          comp_val = 255;
        if (comp_val == scanvalue)
          break;
        count++;
      } while (count <= (element_width / 8));
      if (count > (element_width / 8))
        return -1;
    }
    else {
      // Starting on the scan colour, it backs up to the start of the run, and fails if that takes
      // more than element_width / 8 steps.
      int count = 0;
      while (true) {
        pixel = data.pixelAt(x - x_inc, y - y_inc);
        comp_val = 0;
        if (pixel >= bw_bound)
          comp_val = 255;
        if (comp_val != scanvalue)
          break;
        x -= x_inc;
        y -= y_inc;
        count++;
        if (count > (element_width / 8))
          return -1;
      }
    }
    // start counting the run length
    int count = 0;
    int index = 0;
    if (shift_in)
      index = 13;
    elementWidths[index] = 0;
    while (true) {
      pixel = data.pixelAt(x, y);
      comp_val = 0;
      if (pixel >= bw_bound)
        comp_val = 255;
      // Each colour change closes the current run. When the index moves past the 14th run, the
      // window is complete and decodes with 26 modules; the run in progress at that point is not
      // stored.
      if (comp_val != scanvalue) {
        if ((shift_in && --index < 0) ||
            (shift_in == false && ++index > 13))
          return decodeSegments(26, shift_in);
        elementWidths[index] = 1;
        scanvalue = comp_val;
      }
      else
        elementWidths[index] += 1;
      count++;
      // Fails once more than twice the element width in pixels has passed without completing 14
      // runs.
      if (count > (2 * element_width))
        return -1;
      x += x_inc;
      y += y_inc;
    }
  }

  /**
   * Converts the 14 pixel widths into module widths totalling modcnt, checks the parity of the bar
   * and space sums, and ranks each group with countCombinations. A two-digit checksum is then
   * appended. Any rejected step returns -1.
   */
  private int decodeSegments(int modcnt, boolean is_primary) {
    // get modules
    for (int i = 0; i < 14; i++)
      widths[i] = elementWidths[i];
    int run_sum = 0;
    for (int i = 0; i < 14; i++)
      run_sum += widths[i];
    // get pairs
    for (int i = 0; i < 12; i++) {
      // Adjacent pairs are rounded to modules: a 20 px pair with run_sum 130 and modcnt 26 gives
      // 520 / 130 = 4, while a 23 px pair gives 598 / 130 = 4 remainder 78, which exceeds 65 and
      // rounds up to 5; values outside 2 to 9 reject.
      pairSums[i] = widths[i] + widths[i + 1];
      // pair width values
      pairValues[i] = (pairSums[i] * modcnt) / run_sum;
      if (((pairSums[i] * modcnt) % run_sum) > run_sum / 2)
        pairValues[i]++;
      if (pairValues[i] < 2 || pairValues[i] > 9)
        return -1;
    }
    normalizeWidths(modcnt, pairValues, widths);
    int bars[] = new int[7];
    int spaces[] = new int[7];
    int bar_sum = 0;
    int space_sum = 0;
    for (int i = 0; i < 7; i++) {
      bars[i] = widths[i*2];
      spaces[i] = widths[(i*2)+1];
      bar_sum = bar_sum + bars[i];
      space_sum = space_sum + spaces[i];
    }
    // The even-index and odd-index sums must both be odd. If not, the widths are rounded again
    // straight from the pixel runs and rechecked; scaleWidths multiplies elementWidths by modcnt
    // in place, so those pixel widths are not reusable afterwards.
    if (bar_sum % 2 == 0 || space_sum % 2 == 0) {
      // rescale the measured widths
      scaleWidths(modcnt, widths, elementWidths);
      bar_sum = 0;
      space_sum = 0;
      for (int i = 0; i < 7; i++) {
        bars[i] = widths[i*2];
        spaces[i] = widths[(i*2)+1];
        bar_sum = bar_sum + bars[i];
        space_sum = space_sum + spaces[i];
      }
      if (bar_sum % 2 == 0 || space_sum % 2 == 0)
        return -1;
    }
    int bar_max;
    int space_max;
    int offset;
    int max_pos;
    // bar_sum selects one row of constants: the widest allowed bar and space, the value offset,
    // and the multiplier for the bar rank. Any other bar_sum rejects.
    if (bar_sum == 17) {
      bar_max = 6;
      space_max = 3;
      offset = 0;
      max_pos = 28;
    }
    else if (bar_sum == 13) {
      bar_max = 5;
      space_max = 4;
      offset = 183064;
      max_pos = 728;
    }
    else if (bar_sum == 9) {
      bar_max = 3;
      space_max = 6;
      offset = 820064;
      max_pos = 6454;
    }
    else if (bar_sum == 15) {
      bar_max = 5;
      space_max = 4;
      offset = 1000776;
      max_pos = 203;
    }
    else if (bar_sum == 11) {
      bar_max = 4;
      space_max = 5;
      offset = 1491021;
      max_pos = 2408;
    }
    else if (bar_sum == 19) {
      bar_max = 8;
      space_max = 1;
      offset = 1979845;
      max_pos = 1;
    }
    else if (bar_sum == 7) {
      bar_max = 1;
      space_max = 8;
      offset = 1996939;
      max_pos = 16632;
    }
    else
      return -1;
    int countA = countCombinations(bars, 7, bar_max, 1);
    int countB = countCombinations(spaces, 7, space_max, 0);
    // For example, with bar_sum 17, a bar rank of 2 and a space rank of 5 give 2 * 28 + 5 + 0 =
    // 61.
    int result = countA * max_pos + countB + offset;
    // get checksum
    if (result != -1) {
      int checksum = 0;
      int result_index = 0;
      if (is_primary == false)
        result_index = 1;
      // The weight row follows is_primary, matching the row that decodeLine's pairing expects for
      // each edge.
      for (int i = 0; i < 14; i++)
        checksum += widths[i] * checksumWeights[result_index][i];
      // Appends the weighted checksum mod 89 as the last two digits, the form that decodeLine
      // unpacks.
      result = (result * 100) + (checksum % 89);
    }
    return result;
  }

  /**
   * Rebuilds single widths from the pair sums: widths[0] starts at 1, each next width is its pair
   * value minus the previous width, and widths[13] takes what is left of modcnt. If the smallest
   * odd-index width is not 1, even-index widths grow and odd-index widths shrink by the
   * difference. That leaves the smallest odd width at 1 and every pair sum unchanged.
   */
  private void normalizeWidths(int modcnt, int pairvalues[], int widths[]) {
    int sum = 0;
    int bar_min = 10;
    int space_min = 1;
    widths[0] = 1;
    sum += widths[0];
    for (int i = 1; i < 12; i += 2) {
      widths[i] = pairvalues[i - 1] - widths[i - 1];
      widths[i + 1] = pairvalues[i] - widths[i];
      sum += widths[i];
      sum += widths[i + 1];
      if (widths[i] < bar_min)
        bar_min = widths[i];
      if (widths[i + 1] < space_min)
        space_min = widths[i + 1];
    }
    widths[13] = modcnt - sum;
    if (widths[13] < bar_min)
      bar_min = widths[13];
    int difference = 0;
    if (bar_min != 1)
      difference = bar_min - 1;
    if (difference != 0) {
      for (int i = 0; i < 14; i += 2) {
        widths[i] = widths[i] + difference;
        widths[i + 1] = widths[i + 1] - difference;
      }
    }
  }

  /**
   * Rounds each pixel width times modcnt / run_sum to modules and carries the rounding error into
   * the next element, so the rounded values follow the running total; a quotient of 0 is forced up
   * to 1. With modcnt 26 and run_sum 91, a 5 px run gives 130 / 91 = 1 remainder 39, which stays
   * at 1 and carries 39 forward. Only the first 12 outputs are written.
   */
  private void scaleWidths(int modcnt, int scaled_widths[], int widths[]) {
    int run_sum = 0;
    for (int i = 0; i < 14; i++) {
      run_sum += widths[i];
      widths[i] *= modcnt;
    }
    for (int i = 0; i < 12; i++) {
      int quotient = widths[i] / run_sum;
      int remainder = widths[i] % run_sum;
      if (quotient == 0 || remainder > run_sum / 2) {
        quotient++;
        remainder -= run_sum;
      }
      if (i < 11)
        widths[i + 1] += remainder;
      scaled_widths[i] = quotient;
    }
  }

  /**
   * Ranks this width sequence among sequences of size widths with the same total: for each
   * position it counts the sequences that hold a smaller width there after the same earlier
   * widths. Combinations in which a remaining width would exceed sum_target are subtracted. A
   * width of 1 at some position adds nothing for that position.
   */
  private int countCombinations(int counts[], int size, int sum_target, int match_type) {
    int result = 0;
    int trailing = 0;
    int full_set = 0;
    // get full set total
    for (int i = 0; i < size; i++)
      full_set += counts[i];
    // count the width combinations that precede this one
    for (int i = 0; i < size - 1; i++) {
      int value = 1;
      trailing |= 1<<i;
      for(; value < counts[i]; value++) {
        int increment = binomial(full_set - value - 1, size - i - 2);
        // The match_type 0 correction applies only while trailing is 0, that is, while none of the
        // widths fixed so far, including the candidate at this position, is 1.
        if (match_type == 0 && trailing == 0  && (full_set - value - (size - i - 1) >= (size - i - 1)))
          increment -= binomial(full_set - value - (size - i), size - i - 2);
        if (size - i - 1 > 1) {
          int exclusions = 0;
          for (int top = full_set - value - (size - i - 2); top > sum_target; top--)
            exclusions += binomial(full_set - value - top - 1, size - i - 3);
          increment -= exclusions * (size - 1 - i);
        }
        else if (full_set - value > sum_target)
          increment--;
        result += increment;
        trailing = trailing &~(1<<i);
      }
      // The width used is removed from the total, leaving the sum for the remaining positions.
      full_set -= value;
    }
    return result;
  }

  /**
   * Computes top choose bottom by multiplying down from top and dividing by 1, 2, ... along the
   * way, which keeps intermediate values small; each division is exact because k consecutive
   * integers are divisible by k factorial. For binomial(5, 2), the steps are 5 / 1 = 5, then 5 * 4
   * = 20, then 20 / 2 = 10.
   */
  private int binomial(int top, int bottom) {
    int least_result;
    int most_factors;
    if ((top - bottom) > bottom) {
      most_factors = top - bottom;
      least_result = bottom;
    }
    else {
      most_factors = bottom;
      least_result = top - bottom;
    }
    int result = 1;
    int count = 1;
    while (top > most_factors) {
      result *= top;
      if (count <= least_result) {
        result /= count;
        count++;
      }
      top--;
    }
    while (count <= least_result) {
      result /= count;
      count++;
    }
    return result;
  }

  /**
   * Quantises 14 runs to module widths totalling 18, carrying each rounding remainder into the
   * next run. A width of 5 or more rejects, and a width of 4 is capped at 3 with its excess
   * carried forward. With total 180, a 24 px run gives 432 / 180 = 2 remainder 72, which stays at
   * 2 and carries 72 on. Returns the table index of the resulting key, or -1.
   */
  private final int decodeRow(int run[],int offset) {
    int total = 0;
    for (int i = 0; i < 14; i++) {
      scaledWidths[i] = run[offset + i] * 18;
      total += run[offset + i];
    }
    for (int i = 0; i < 14; i++) {
      int val = run[i + offset];
      // Every run must lie within total/24 to total/4, which is 7 to 45 px when the total is 180.
      if (val < total / 24 || val > total / 4)
        return -1;
    }
    boolean too_wide = false;
    for (int i = 0; i < 14; i++)
      remainders[i] = scaledWidths[i];
    for (int i = 0; i < 14; i++) {
      int quotient = remainders[i] / total;
      int remainder = remainders[i] % total;
      if (quotient == 0 || remainder > total / 2) {
        quotient++;
        remainder -= total;
      }
      if (quotient >= 5) {
        too_wide = true;
        break;
      }
      if (quotient == 4) {
        quotient = 3;
        remainder += total;
      }
      offsets[i] = remainder;
      if (i < 13)
        remainders[i + 1] += remainder;
      remainders[i] = quotient;
    }
    if (too_wide == false) {
      long key = 0L;
      int value = -1;
      // Each quantised width is 1 to 3, so the 14 digits form a decimal key that fits in a long.
      for (int i = 0; i < 14; i++)
        key = (key * 10) + remainders[i];
      Object obj = patternIndex.get(new Long(key));
      if (obj != null) {
        value = ((Integer)obj).intValue();
      }
      return value;
    }
    return -1;
  }

  /**
   * Pads the key with leading zeros to 13 digits and appends a check digit. Digits at even
   * positions weigh 3 and the rest weigh 1, and the check digit brings the sum up to a multiple of
   * 10. For example, "1" pads to twelve zeros followed by 1; position 12 is even, so the sum is 3
   * and the check digit is 7.
   */
  String transformKey(String key) {
    // put leading zeros back in and append the check digit
    StringBuffer buffer = new StringBuffer();
    int prefix_length = 13 - key.length();
    for (int i = 0; i < prefix_length; i++)
      buffer.append('0');
    buffer.append(key);
    int sum = 0;
    for (int i = 0; i < 13; i++) {
      int digit = buffer.charAt(i) - '0';
      if ((i % 2) == 0)
        digit *= 3;
      sum += digit;
    }
    int checksum = sum % 10;
    if (checksum != 0)
      checksum = 10 - checksum;
    buffer.append((char)('0'+checksum));
    return new String(buffer);
  }

}

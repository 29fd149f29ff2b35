/*
 * Finds and decodes symbols that carry their data in bar heights, with the decoding chosen by the
 * mode given at construction. computeRun scans the runs of one line with a sliding eight-run
 * window and passes windows of near-equal bar-space pairs to findOrAddBlob. decodeSymbol and
 * decodeLine take the two edges of a candidate, project dark pixels into one or two profiles of
 * bar height along the symbol, and pick one peak per bar. Bar counts go through symbolLength, and
 * then the heights become text by mode: position weights with a modulo-10 check, base-6 pairs with
 * a parity character, base-4 states corrected through ReedSolomon in decodeDigits, or 13-bit
 * codewords turned into digits by decodeDataBits and findCodeword. Each successful decode adds one
 * BarCode to getLinks(), and any failed check returns false and adds nothing.
 */
package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;

// Decodes bar codes whose bars differ in height, reading one or two tracks along a scan line.
class SymbolDecoder extends LineTracker 
{
   private static final boolean DEBUG = false;

   // For each bar: codeword letter and bit of the lower track, then codeword letter and bit of the upper track
   private static final byte[][] ELEMENT_MAP = {{72, 2, 69, 3}, {66, 10, 65, 0}, {74, 12, 67, 8}, {70, 5, 71, 11},
         {73, 9, 68, 1}, {65, 1, 70, 12}, {67, 5, 66, 8}, {69, 4, 74, 11}, {71, 3, 73, 10}, {68, 9, 72, 6},
         {70, 11, 66, 4}, {73, 5, 67, 12}, {74, 10, 65, 2}, {72, 1, 71, 7}, {68, 6, 69, 9}, {65, 3, 73, 6},
         {71, 4, 67, 7}, {66, 1, 74, 9}, {72, 10, 70, 2}, {69, 0, 68, 8}, {71, 2, 65, 4}, {73, 11, 66, 0},
         {74, 8, 68, 12}, {67, 6, 72, 7}, {70, 1, 69, 10}, {66, 12, 71, 9}, {72, 3, 73, 0}, {70, 8, 74, 7},
         {69, 6, 67, 10}, {68, 4, 65, 5}, {73, 4, 70, 7}, {72, 11, 66, 9}, {71, 0, 74, 6}, {65, 6, 69, 8},
         {67, 1, 68, 2}, {70, 9, 73, 12}, {69, 11, 71, 1}, {74, 5, 72, 4}, {68, 3, 66, 2}, {65, 7, 67, 0},
         {66, 3, 69, 1}, {71, 10, 68, 5}, {73, 7, 74, 4}, {67, 11, 70, 6}, {65, 8, 72, 12}, {69, 2, 73, 1},
         {70, 10, 68, 0}, {74, 3, 65, 9}, {71, 5, 67, 4}, {72, 8, 66, 7}, {70, 0, 69, 5}, {67, 3, 65, 10},
         {71, 12, 74, 2}, {68, 11, 66, 6}, {73, 8, 72, 9}, {70, 4, 65, 11}, {66, 5, 67, 2}, {74, 1, 69, 12},
         {73, 3, 71, 6}, {72, 0, 68, 7}, {69, 7, 72, 5}, {65, 12, 66, 11}, {67, 9, 74, 0}, {71, 8, 70, 3},
         {68, 10, 73, 2}};

   private ArrayList links;

   // The mode that was passed in
   private int mode;

   // Ratio used to check the quiet zones around a run
   private int ratio;

   // Bitmap image
   private GrayImage bitmap;

   // Data format (B = Binary, N = Numeric, C = Character)
   private String format;

   // Characters for the character data format
   private char alphabet[] = {'A', 'B', 'C', ' ', 'D', 'E', 'F', '#', 'G', 'H', 'I', 'a', 'b', 'c', 'd', 'e', 
      'J', 'K', 'L', 'f', 'M', 'N', 'O', 'g', 'P', 'Q', 'R', 'h', 'i', 'j', 'k', 
      'l', 'S', 'T', 'U', 'm', 'V', 'W', 'X', 'n', 'Y', 'Z', '0', 'o', 'p', 'q', 
      'r', 's', '1', '2', '3', 't', '4', '5', '6', 'u', '7', '8', '9', 'v', 'w', 'x', 'y', 'z'};


   /**
    * Keeps the mode, ratio, image and format for the life of the decoder. Every decode path
    * branches on mode, computeRun is the only reader of ratio, the decode and bounds methods read
    * the image through pixelAt and traceLine, and only decodeDigits reads format.
    */
   SymbolDecoder(DebugOverlay debugOverlay, int mode, int ratio, GrayImage image, String format)
   {
      super(debugOverlay);

      this.mode = mode;
      links = new ArrayList();
      this.ratio = ratio;
      this.bitmap = image;
      this.format = format;
   }


   int getMode()
   {
      return mode;
   }


   boolean isComplete()
   {
      return true;
   }


   double getThreshold()
   {
      return 0;
   }


   double getRatio()
   {
      return 0;
   }


   protected boolean isStrictMode()
   {
      return true;
   }


   // Maps the element count of a symbol to its length, or -1 when the count is not valid for the mode
   int symbolLength(int runCount)
   {
      // Element counts are odd because n bars have n - 1 spaces between them, so 32 bars give 63
      // elements, which maps to 6 under POSTNET. The callers in this class only test for -1. A
      // count accepted by one mode is refused by the others unless it is listed there too, as 123
      // is for both POSTNET and PLANET.
      if (mode == BarCode.POSTNET) 
      {
         if (runCount == 63)
         {
            return 6;
         }
         if (runCount == 103)
         {
            return 10;
         }
         if (runCount == 123)
         {
            return 12;
         }
      }
      else if (mode == BarCode.PLANET) 
      {
         if (runCount == 123)
         {
            return 12;
         }
         if (runCount == 143)
         {
            return 14;
         }
      }
      else if (mode == BarCode.RM4SCC) 
      {
         if (runCount == 67) 
         {
            return 8;
         }
         if (runCount == 75) 
         {
            return 9;
         }
         if (runCount == 83) 
         {
            return 10;
         }
      }
      else if (mode == BarCode.AUSTRALIANPOST) 
      {
         if (runCount == 73)
         {
            return 8;
         }
         if (runCount == 103)
         {
            return 9;
         }
         if (runCount == 133)
         {
            return 10;
         }
      }
      else if (mode == BarCode.INTELLIGENTMAIL) 
      {
         if (runCount == 129)
         {
            return 32;
         }
      }
      // An unlisted mode, or a count that is not listed for its mode, falls through to -1, and
      // both decode methods then drop the candidate.
      return -1;
   }


   String transformKey(String key)
   {
      return key;
   }


   /**
    * Moves an eight-run window along the runs of one scan line, two runs at a time, so start stays
    * odd and the window keeps the same alternation of runs. Each position is tested twice: as the
    * start of a symbol, which needs a wide run before it, and as the end, which needs a wide run
    * after nine runs. Returns Integer.MAX_VALUE when no start window matched, otherwise one eighth
    * of the sum of a matched start window.
    */
   final int computeRun(int x, int y, int runCount, int[] run, int angle, int threshold)
   {
      // Check starting space
      int start = run[0] == 0 ? 3 : 1;

      // When run[0] is zero the first window opens at index 3 instead of 1. The initial sum covers
      // run[start] through run[start + 7].
      int sum = run[start];

      for (int j = 1; j < 8; ++j)
      {
         sum += run[start + j];
      }

      int minWidth = Integer.MAX_VALUE;
      // limit sets how wide a quiet run must be against the window. With ratio 3 it is 6, so a
      // window summing 80 needs a neighbouring run wider than 13.
      int limit = 2 * ratio;

      // Both tests read run[start + 8], so the window stops before that index would reach
      // runCount.
      while (start + 8 < runCount)
      {
         // Start test: the run just before the window must exceed sum / limit, unless the window
         // opens at index 1, and the run right after the eight must be under a quarter of the
         // window. Example: sum 80 and ratio 3 need a run before it over 13 and a run after it
         // under 20.
         if ((start == 1 || run[start - 1] > sum / limit) && run[start + 8] < sum / 4)
         {
            // matchElements returns 1 on a match and 0 otherwise, so key > 0 means the eight runs
            // passed its width tests.
            int key = matchElements(run, start, 8, 0);

            if (key > 0)
            {
               // The true flag marks a window accepted by the start test; the end-test call below
               // passes false and a length of 9.
               findOrAddBlob(x, y, run, start, 8, angle, key, true, threshold);

               if (sum < minWidth)
               {
                  minWidth = sum / 8;
               }
            }
         }

         // End test: the run before the window must be under a quarter of the sum, and the run
         // after the nine runs must exceed (sum + run[start + 8]) / limit unless it is the last
         // run on the line. Example: sum 80, run[start + 8] 10 and ratio 3 need a trailing run
         // over 15.
         if (run[start - 1] < sum / 4 && (start + 8 + 1 == runCount - 1 || run[start + 8 + 1] > (sum + run[start + 8]) / limit))
         {
            int key = matchElements(run, start, 9, 0);

            if (key > 0)
            {
               findOrAddBlob(x, y, run, start, 9, angle, key, false, threshold);
            }
         }

         // Slide down the scanline 2 at a time, updating the sum.
         int rest = sum - (run[start] + run[start + 1]);
         start += 2;
         // The window sum is updated by dropping the two runs that left and adding the two that
         // entered. Bounds checks depend on runCount leaving room for index start+8+1.
         sum = rest + (run[start + 8 - 2] + run[start + 8 - 1]);
      }
      // A result of Integer.MAX_VALUE tells the caller that no start window matched on this line.
      return minWidth;
   }


   /**
    * Accepts eight runs as four bar-space pairs of near-equal width. Any single run over a fifth
    * of the total fails at once. Then the four aligned pair sums and the three pair sums shifted
    * by one run must each lie strictly between 7/32 and 11/32 of the total, around the ideal 8/32.
    * Example: eight runs of 10 give a total of 80, and every pair sum of 20 passes; widening one
    * run to 17 fails the fifth test, since 17 > 16.
    */
   private final int matchElements(int[] run, int start, int length, int c)
   {
      int sum1 = (run[start + 0] + run[start + 1]);
      int sum2 = (run[start + 2] + run[start + 3]);
      int sum3 = (run[start + 4] + run[start + 5]);
      int sum4 = (run[start + 6] + run[start + 7]);
      int sum = sum1 + sum2 + sum3 + sum4;

      // No single element may be wider than a fifth of the whole
      for (int t = start; t < start + 8; ++t)
      {
         if (run[t] > sum / 5)
         {
            return 0;
         }
      }

      int sum12 = (run[start + 1] + run[start + 2]);
      int sum23 = (run[start + 3] + run[start + 4]);
      int sum34 = (run[start + 5] + run[start + 6]);

      // Integer division truncates both bounds, so a total of 80 gives 17 and 27 rather than 17.5
      // and 27.5.
      int min = sum * 7 / 32;
      int max = sum * 11 / 32;

      if (sum1 < max && sum1 > min && 
         sum2 < max && sum2 > min && 
         sum3 < max && sum3 > min && 
         sum4 < max && sum4 > min && 
         sum12 < max && sum12 > min && 
         sum23 < max && sum23 > min && 
         sum34 < max && sum34 > min)
      {      
         return 1;
      }
      return 0;
   }


   /**
    * Projects the dark pixels across the bars into the profile along the symbol. Each peak in the
    * profile is one bar, and its height is the bar length. Double-track modes build a second
    * profile, profile2, from a rectangle offset to the other side. Each column's threshold is interpolated
    * between the two edges' gray bounds.
    */
   boolean decodeSymbol(int runCount, int[] run, ScanEdge leadingEdge, ScanEdge trailingEdge)
   {
      // Each edge's gray bound is the dark cutoff at that end. When both are equal the threshold
      // stays fixed; otherwise it is recomputed for each profile position below.
      int startThreshold = leadingEdge.getBwBound();
      int stopThreshold = trailingEdge.getBwBound();
      int threshold = startThreshold;
      boolean sameThreshold = startThreshold == stopThreshold;

      // The rectangles are copied because they are widened below; the edges' own bounds stay as
      // they were.
      Rectangle leadingEdgeBounds = new Rectangle(leadingEdge.getLineBounds());
      Rectangle trailingEdgeBounds = new Rectangle(trailingEdge.getLineBounds());
      int[] profile2 = null;
      Rectangle leadingEdgeBounds2 = null;
      Rectangle trailingEdgeBounds2 = null;

      int dir = leadingEdge.getDirection();
      int[] profile;

      // Directions 90 and 270 step the profile along x and count dark pixels down each column in
      // y. Every other direction swaps the two axes.
      if (dir == 90 || dir == 270)
      {
         // The band grows by twice the edge's thickness across the bars. Example: an edge 5 pixels
         // high gives a border of 10, so in direction 90 the rectangle moves up 10 and grows to a
         // height of 15.
         int border = 2 * leadingEdgeBounds.height;

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            // The second-track rectangles start as copies of the unwidened bounds and are widened
            // to the opposite side, up for 270 and down for 90, so the two tracks lie on either
            // side of the edge line.
            leadingEdgeBounds2 = new Rectangle(leadingEdgeBounds);
            trailingEdgeBounds2 = new Rectangle(trailingEdgeBounds);
         }

         if (dir == 90)
         {
            leadingEdgeBounds.y -= border;
         }
         leadingEdgeBounds.height += border;

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            leadingEdgeBounds2.height += border;

            if (dir == 270)
            {
               leadingEdgeBounds2.y -= border;
            }
         }

         border = 2 * trailingEdgeBounds.height;

         if (dir == 90)
         {
            trailingEdgeBounds.y -= border;
         }
         trailingEdgeBounds.height += border;

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            trailingEdgeBounds2.height += border;

            if (dir == 270)
            {
               trailingEdgeBounds2.y -= border;
            }
         }

         // Start and end points, and range
         int startX = leadingEdgeBounds.x;

         // For 270 the columns are walked from the leading rectangle's right side toward smaller
         // x; for 90 they are walked from its left side toward larger x.
         if (dir == 270)
         {
            startX += leadingEdgeBounds.width;
         }

         // range is the span from the leading left side to the trailing right side, plus 2. The
         // profiles get range + 1 entries but the loop fills only the first range of them, so the
         // last entry stays zero and still counts in the average below.
         int range = Math.abs((trailingEdgeBounds.x + trailingEdgeBounds.width) - leadingEdgeBounds.x) + 2;
         profile = new int[range + 1];

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            profile2 = new int[range + 1];
         }

         for (int pos = 0; pos < range; ++pos)
         {
            // The threshold moves from startThreshold at pos 0 toward stopThreshold at pos range.
            // Example: 120 and 100 over a range of 200 give 100 + 20 * 150 / 200 = 115 at pos 50.
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - pos)) / range);
            }

            // begin and end shift the counted y span linearly from the leading rectangle's extent
            // at pos 0 toward the trailing one's, following a tilted symbol.
            int begin = trailingEdgeBounds.y + (((leadingEdgeBounds.y - trailingEdgeBounds.y) * (range - pos)) / range);
            int end = trailingEdgeBounds.y + trailingEdgeBounds.height + (((leadingEdgeBounds.y + leadingEdgeBounds.height - trailingEdgeBounds.y - trailingEdgeBounds.height) * (range - pos)) / range);

            for (int y = begin; y < end; ++y)
            {
               // Each pixel darker than the threshold adds one to this position, so a profile
               // entry is the count of dark pixels across the bars there.
               if (bitmap.pixelAt(startX + (dir == 90 ? pos : -pos), y) < threshold)
               {
                  ++profile[pos];
               }
            }

            // Second track
            if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
            {
               // The second track uses the same column and the same threshold, with the span taken
               // from the second pair of rectangles.
               begin = trailingEdgeBounds2.y + (((leadingEdgeBounds2.y - trailingEdgeBounds2.y) * (range - pos)) / range);
               end = trailingEdgeBounds2.y + trailingEdgeBounds2.height + (((leadingEdgeBounds2.y + leadingEdgeBounds2.height - trailingEdgeBounds2.y - trailingEdgeBounds2.height) * (range - pos)) / range);

               for (int y = begin; y < end; ++y)
               {
                  if (bitmap.pixelAt(startX + (dir == 90 ? pos : -pos), y) < threshold)
                  {
                     ++profile2[pos];
                  }
               }
            }
         }
      }
      else 
      {
         // Add border the size of the bars, on the primary and secondary tracks
         int border = 2 * leadingEdgeBounds.width;

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            leadingEdgeBounds2 = new Rectangle(leadingEdgeBounds);
            trailingEdgeBounds2 = new Rectangle(trailingEdgeBounds);
         }

         // Across x, direction 360 widens the main band toward smaller x and the second band
         // toward larger x; 180 does the reverse.
         if (dir == 360)
         {
            leadingEdgeBounds.x -= border;
         }
         leadingEdgeBounds.width += border;

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            leadingEdgeBounds2.width += border;

            if (dir == 180)
            {
               leadingEdgeBounds2.x -= border;
            }
         }

         border = 2 * trailingEdgeBounds.width;

         if (dir == 360)
         {
            trailingEdgeBounds.x -= border;
         }
         trailingEdgeBounds.width += border;

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            trailingEdgeBounds2.width += border;

            if (dir == 180)
            {
               trailingEdgeBounds2.x -= border;
            }
         }

         // Start and end points, and range
         int startY = leadingEdgeBounds.y;

         // For 360 the rows are walked upward from the leading rectangle's bottom; otherwise they
         // are walked downward from its top.
         if (dir == 360)
         {
            startY += leadingEdgeBounds.height;
         }

         // Same span rule as on the other axis: trailing bottom minus leading top, plus 2.
         int range = Math.abs((trailingEdgeBounds.y + trailingEdgeBounds.height) - leadingEdgeBounds.y) + 2;
         profile = new int[range + 1];

         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            profile2 = new int[range + 1];
         }

         for (int pos = 0; pos < range; ++pos)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - pos)) / range);
            }

            int begin = trailingEdgeBounds.x + (((leadingEdgeBounds.x - trailingEdgeBounds.x) * (range - pos)) / range);
            int end = trailingEdgeBounds.x + trailingEdgeBounds.width + (((leadingEdgeBounds.x + leadingEdgeBounds.width - trailingEdgeBounds.x - trailingEdgeBounds.width) * (range - pos)) / range);

            for (int x = begin; x < end; ++x)
            {
               if (bitmap.pixelAt(x, startY + (dir == 360 ? -pos : pos)) < threshold)
               {
                  ++profile[pos];
               }
            }

            // Second track
            if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
            {
               begin = trailingEdgeBounds2.x + (((leadingEdgeBounds2.x - trailingEdgeBounds2.x) * (range - pos)) / range);
               end = trailingEdgeBounds2.x + trailingEdgeBounds2.width + (((leadingEdgeBounds2.x + leadingEdgeBounds2.width - trailingEdgeBounds2.x - trailingEdgeBounds2.width) * (range - pos)) / range);

               for (int x = begin; x < end; ++x)
               {
                  if (bitmap.pixelAt(x, startY + (dir == 360 ? -pos : pos)) < threshold)
                  {
                     ++profile2[pos];
                  }
               }
            }
         }
      }

      // Find max
      int maxVal = profile[0];
      int maxLoc = 0;
      int average = profile[0];
      int length = profile.length;

      for (int c = 1; c < length; ++c)
      {
         if (profile[c] > maxVal)
         {
            maxLoc = c;
            maxVal = profile[c];
         }
         average += profile[c];
      }
      // average is the integer mean over every entry, including the unfilled last one.
      average /= length;

      // Avoid non-symbol edges, and lower quality images
      if (average * 20 < maxVal) 
      {
         // A maximum more than 20 times the mean means a few tall columns on an otherwise empty
         // profile. Example: an average of 4 rejects any maximum over 80, and an average of 0
         // rejects any nonzero maximum.
         return false;
      }

      // Find max modules in a symbol
      int maxModules = 0;

      // maxModules caps how many bars are collected. The arrays hold one more, so barCount can
      // reach maxModules + 1 before collection stops. An unlisted mode leaves 0, which gives room
      // for a single bar.
      if (mode == BarCode.POSTNET)
      {
         maxModules = 62;
      }
      else if (mode == BarCode.PLANET)
      {
         maxModules = 72;
      }
      else if (mode == BarCode.RM4SCC)
      {
         maxModules = 42;
      }
      else if (mode == BarCode.AUSTRALIANPOST)
      {
         maxModules = 67;
      }
      else if (mode == BarCode.INTELLIGENTMAIL)
      {
         maxModules = 65;
      }

      int[] peaks = new int[maxModules + 1];
      int[] barHeights = new int[maxModules + 1];
      int barCount = 0;
      int lastX = -1;

      // Create list of modules
      for (int t = 0; t < length - 1; ++t)
      {
         // A bar starts where the profile rises to at least half the average, or at index 0 when
         // the profile already starts at or above that cutoff. Example: an average of 10 gives a
         // cutoff of 5, so the run 2, 6, 9, 7, 3 opens a bar at the 6.
         if ((t == 0 || profile[t - 1] < average / 2) && profile[t] >= average / 2)
         {
            lastX = t;
         }

         // A bar ends at its last entry at or above the cutoff, or at length - 2 if the next entry
         // is still at or above it. The tallest entry in between becomes the bar's height, 9 in
         // the example above. With an average under 2 the cutoff is 0, so the whole profile
         // becomes one bar and the length check then rejects it.
         if (profile[t] >= average / 2 && profile[t + 1] < average / 2 || t == length - 2 && profile[t + 1] >= average / 2)
         {
            int finalX = t;
            int maxItem = profile[lastX];
            int maxLoc2 = lastX;

            for (int w = lastX; w <= finalX; ++w)
            {
               if (profile[w] > maxItem)
               {
                  maxLoc2 = w;
                  maxItem = profile[w];
               }
            }
            peaks[barCount] = maxLoc2;
            barHeights[barCount] = maxItem;
            barCount++;

            // Too many modules
            if (barCount >= peaks.length)
            {
               // Stopping here leaves barCount at maxModules + 1, and symbolLength then judges
               // that count like any other.
               break;
            }
         }
      }

      // With barCount bars, the symbol has 2*barCount-1 bars and spaces, and only the element counts known for
      // the mode are accepted.
      if (symbolLength(barCount * 2 - 1) == -1)
      {
         return false;
      }

      int[] barHeights2 = null;
      int barCount2 = 0;

      // Second track
      if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
      {
         // The second track repeats the mean, spike and peak tests on profile2 with its own
         // average, and its count must also pass symbolLength. The two counts are not compared at
         // this point.
         int maxVal2 = profile2[0];
         int maxLoc3 = 0;
         int average2 = profile2[0];

         for (int c = 1; c < length; ++c)
         {
            if (profile2[c] > maxVal2)
            {
               maxLoc3 = c;
               maxVal2 = profile2[c];
            }
            average2 += profile2[c];
         }
         average2 /= length;

         // Avoid non-symbol edges, and lower quality images
         if (average2 * 20 < maxVal2) 
         {
            return false;
         }

         int[] peaks2 = new int[maxModules + 1];
         barHeights2 = new int[maxModules + 1];
         int lastX2 = -1;

         // Create list of modules
         for (int t = 0; t < length - 1; ++t)
         {
            if ((t == 0 || profile2[t - 1] < average2 / 2) && profile2[t] >= average2 / 2)
            {
               lastX2 = t;
            }

            if (profile2[t] >= average2 / 2 && profile2[t + 1] < average2 / 2 || t == length - 2 && profile2[t + 1] >= average2 / 2)
            {
               int finalX = t;
               int maxItem = profile2[lastX2];
               int maxLoc2 = lastX2;

               for (int w = lastX2; w <= finalX; ++w)
               {
                  if (profile2[w] > maxItem)
                  {
                     maxLoc2 = w;
                     maxItem = profile2[w];
                  }
               }
               peaks2[barCount2] = maxLoc2;
               barHeights2[barCount2] = maxItem;
               barCount2++;

               // Too many modules
               if (barCount2 >= peaks2.length)
               {
                  break;
               }
            }
         }

         if (symbolLength(barCount2 * 2 - 1) == -1)
         {
            return false;
         }
      }

      // sb collects the decoded text, and digitSum is used only by the POSTNET and PLANET branch.
      StringBuffer sb = new StringBuffer();
      int digitSum = 0;

      if (mode != BarCode.POSTNET && mode != BarCode.PLANET)
      {
         if (mode == BarCode.RM4SCC)
         {
            int parity1 = 0;
            int parity2 = 0;

            // Each character is 4 bars, two of them long on each track
            for (int c = 1; c + 4 < barCount; c += 4)
            {
               // c starts at 1 to skip the first bar, and the loop ends while four bars remain
               // before the last, so the outer bar at each end is never read as data. Example: 34
               // bars give c = 1, 5, ..., 29, which is eight characters, the last being the check
               // character.
               int first = 0;
               int second = 0;
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 4; ++t)
               {
                  if (barHeights[c + t] > maxVal2)
                  {
                     first = t;
                     maxVal2 = barHeights[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && barHeights[c + t] > maxVal2)
                  {
                     second = t;
                     maxVal2 = barHeights[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 4; ++t)
               {
                  // The second tallest bar must be at least half again as tall as each short bar.
                  // Example: heights 30, 12, 28, 10 pick bars 0 and 2 and pass, since 28 is not
                  // below 18 or 15; heights 30, 20, 28, 10 fail, since 28 < 30.
                  if (t != first && t != second && barHeights[c + second] < 3 * barHeights[c + t] / 2)
                  {
                     return false;
                  }
               }

               // Weights come from position: index 0, 1, 2, 3 gives 3, 2, 1, 0, and 3 is raised to
               // 4, so the weights are 4, 2, 1, 0. Any two distinct weights sum to 1 through 6. In
               // the example above, 4 + 1 gives a value of 5.
               int weight1 = 3 - first;
               int weight2 = 3 - second;

               if (weight1 == 3)
               {
                  weight1 = 4;
               }
               if (weight2 == 3)
               {
                  weight2 = 4;
               }
               int value1 = weight1 + weight2;
               parity1 += value1;

               int first2 = 0;
               int second2 = 0;
               int maxVal3 = 0;

               // Find first max of the second track
               for (int t = 0; t < 4; ++t)
               {
                  if (barHeights2[c + t] > maxVal3)
                  {
                     first2 = t;
                     maxVal3 = barHeights2[c + t];
                  }
               }
               maxVal3 = 0;

               // Find second max of the second track
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && barHeights2[c + t] > maxVal3)
                  {
                     second2 = t;
                     maxVal3 = barHeights2[c + t];
                  }
               }

               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && t != second2 && barHeights2[c + second2] < 3 * barHeights2[c + t] / 2)
                  {
                     return false;
                  }
               }

               int weight3 = 3 - first2;
               int weight4 = 3 - second2;

               if (weight3 == 3)
               {
                  weight3 = 4;
               }
               if (weight4 == 3)
               {
                  weight4 = 4;
               }
               int value2 = weight3 + weight4;
               parity2 += value2;

               // value1 and value2 each run from 1 to 6, so digit covers 0 to 35. Values 0 to 9
               // become '0' to '9' and 10 to 35 become 'A' to 'Z'. Example: value1 5 and value2 3
               // give 4 * 6 + 2 = 26, which is 'Q'.
               int digit = (value1 - 1) * 6 + value2 - 1;
               char ch;

               if (digit < 10)
               {
                  ch = (char)(48 + digit);
               }
               else 
               {
                  ch = (char)(65 + digit - 10);
               }

               // The last character, read once c reaches barCount - 5, is not appended; it is
               // checked instead.
               if (c < barCount - 5)
               {
                  sb.append(ch);
               }
               else 
               {
                  // Last character is the check character
                  int rest1 = parity1 - value1;
                  // The check character's own values were already added to the parity sums, so
                  // they are taken back out. The rest of the sum modulo 6, with 0 read as 6, must
                  // equal the check values. Example: data values summing to 20 need a check value
                  // of 2, and a sum of 24 needs 6.
                  int rest2 = parity2 - value2;

                  parity1 = rest1 % 6;

                  if (parity1 == 0)
                  {
                     parity1 = 6;
                  }
                  parity2 = rest2 % 6;

                  if (parity2 == 0)
                  {
                     parity2 = 6;
                  }

                  if (parity1 != value1 || parity2 != value2)
                  {
                     return false;
                  }
               }
            }
         }
         else if (mode == BarCode.AUSTRALIANPOST)
         {
            // Both tracks must give the same number of bars, because the states pair their heights
            // by index.
            if (barCount2 != barCount)
            {
               return false;
            }
            // The reference level comes from the first track only: the mean of its first two bars,
            // blended by position toward the mean of its last two.
            int startLevel = (barHeights[0] + barHeights[1]) / 2;
            int endLevel = (barHeights[barCount - 1] + barHeights[barCount - 2]) / 2;
            int[] states = new int[barCount];

            // Bar state from both tracks, against a level interpolated along the symbol
            for (int c = 0; c < barCount; ++c)
            {
               // Example: 37 bars, a start level of 40, an end level of 30 and bar 10 give (40 *
               // 27 + 30 * 10) / 37 = 37.
               int level = (startLevel * (barCount - c) + endLevel * c) / barCount;
               // The state starts at 3 and drops by 2 for a tall first-track bar and by 1 for a
               // tall second-track bar. That gives 0 when both are tall, 1 or 2 when only one is,
               // and 3 when neither is.
               int state = 3;

               if (barHeights[c] > level)
               {
                  state -= 2;
               }
               if (barHeights2[c] > level)
               {
                  state--;
               }
               states[c] = state;
            }
            // decodeDigits returns null when correction or the layout check fails, and that
            // rejects the symbol.
            sb = decodeDigits(states);

            if (sb == null)
            {
               return false;
            }
         }
         else
         {
            // Mode 26 is decoded by decodeLine only; here it gives no code.
            return false;
         }
      }
      else 
      {
         // Each digit is 5 bars, two of them different
         for (int c = 1; c + 5 < barCount; c += 5)
         {
            // Digits use the same layout with five bars per digit. Example: 32 bars give c = 1, 6,
            // ..., 26, which is six digits, the last being a check digit.
            int first = 0;
            int second = 0;

            if (mode == BarCode.POSTNET)
            {
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 5; ++t)
               {
                  if (barHeights[c + t] > maxVal2)
                  {
                     first = t;
                     maxVal2 = barHeights[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && barHeights[c + t] > maxVal2)
                  {
                     second = t;
                     maxVal2 = barHeights[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && t != second && barHeights[c + second] < 3 * barHeights[c + t] / 2)
                  {
                     return false;
                  }
               }
            }
            else if (mode == BarCode.PLANET)
            {
               // PLANET picks the two shortest bars instead, and the second shortest may be at
               // most two thirds of each remaining bar. Example: heights 10, 30, 12, 28, 29 pick
               // bars 0 and 2, and 12 is not above 20, 18 or 19.
               int minVal = Integer.MAX_VALUE;

               // Find first min
               for (int t = 0; t < 5; ++t)
               {
                  if (barHeights[c + t] < minVal)
                  {
                     first = t;
                     minVal = barHeights[c + t];
                  }
               }
               minVal = Integer.MAX_VALUE;

               // Find second min
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && barHeights[c + t] < minVal)
                  {
                     second = t;
                     minVal = barHeights[c + t];
                  }
               }

               // Compare second min to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && t != second && barHeights[c + second] > 2 * barHeights[c + t] / 3)
                  {
                     return false;
                  }
               }
            }

            // Index 0 to 4 gives 4, 3, 2, 1, 0, with 3 raised to 4 and 4 raised to 7, so the
            // weights are 7, 4, 2, 1, 0. Each pair of distinct weights has its own sum from 1 to
            // 11, and the sum 11, from bars 0 and 1, stands for 0. Example: bars 1 and 3 give 4 +
            // 1 = 5.
            int weight1 = 4 - first;

            if (weight1 == 3)
            {
               weight1 = 4;
            }
            else if (weight1 == 4)
            {
               weight1 = 7;
            }

            int weight2 = 4 - second;

            if (weight2 == 3)
            {
               weight2 = 4;
            }
            else if (weight2 == 4)
            {
               weight2 = 7;
            }

            int sum = weight1 + weight2;

            if (sum == 11)
            {
               sum = 0;
            }
            // Every digit, the final check digit included, is added to digitSum, but only digits
            // read before barCount - 6 are appended.
            digitSum += sum;

            if (c < barCount - 6)
            {
               sb.append((char)(48 + sum));
            }
         }

         if (digitSum % 10 != 0)
         {
            // The total must be a multiple of 10. Example: data digits 1, 2, 3, 4, 5 sum to 15, so
            // only a check digit of 5 passes.
            return false;
         }
      }
      // Every rejection above returns before this point, so a BarCode holding the text, both edges
      // and the mode is added only after all checks have passed.
      getLinks().add(new BarCode(sb.toString(), -1, -1, leadingEdge, trailingEdge, getMode(), debugOverlay));

      return true;
   }


   /**
    * Like decodeSymbol, except that the bounds come from expandBounds and both tracks are read
    * from one band. Dark pixels before testCenter count toward profile, and pixels from testCenter on
    * count toward profile2. In mode 26 the split follows a least-squares line through all the dark
    * pixels, and counts are shifted along that line's slope.
    */
   boolean decodeLine(int runCount, int[] run, ScanEdge leadingEdge, ScanEdge trailingEdge)
   {
      int startThreshold = leadingEdge.getBwBound();
      int stopThreshold = trailingEdge.getBwBound();
      int threshold = startThreshold;
      boolean sameThreshold = startThreshold == stopThreshold;

      int dir = leadingEdge.getDirection();
      Rectangle leadingEdgeBounds = new Rectangle(leadingEdge.getLineBounds());
      Rectangle trailingEdgeBounds = new Rectangle(trailingEdge.getLineBounds());

      // Unlike decodeSymbol, both tracks come from one band. expandBounds widens the copies in
      // place, and a false result ends the decode before any pixel is counted.
      if (!expandBounds(leadingEdgeBounds, trailingEdgeBounds, dir, run, startThreshold, stopThreshold))
      {
         return false;
      }

      int[] profile2 = null;
      // doubleTrack decides whether profile2 exists and whether each column is split into two
      // halves.
      boolean doubleTrack = mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL;
      int[] profile;

      if (dir == 90 || dir == 270)
      {
         int startX = leadingEdgeBounds.x;

         if (dir == 270)
         {
            startX += leadingEdgeBounds.width;
         }

         // Start and end points, and range
         int range = Math.abs((trailingEdgeBounds.x + trailingEdgeBounds.width) - leadingEdgeBounds.x) + 2;
         profile = new int[range + 1];

         if (doubleTrack)
         {
            profile2 = new int[range + 1];
         }

         // slope and offset stay 0 except under INTELLIGENTMAIL, so in other modes no counts are
         // shifted and the split stays at the band's middle.
         double slope = 0, offset = 0;

         if (mode == BarCode.INTELLIGENTMAIL)
         {
            // Fit a line through the dark pixels to split the two tracks
            LeastSquaresFit fit = new LeastSquaresFit();

            // This first pass visits the same pixels as the main pass and feeds each dark one's
            // (pos, y) into the fit. The result, y = slope * pos + offset, is the line that
            // separates the tracks.
            for (int pos = 0; pos < range; ++pos)
            {
               if (!sameThreshold)
               {
                  threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - pos)) / range);
               }

               int begin = trailingEdgeBounds.y + (((leadingEdgeBounds.y - trailingEdgeBounds.y) * (range - pos)) / range);
               int end = trailingEdgeBounds.y + trailingEdgeBounds.height + (((leadingEdgeBounds.y + leadingEdgeBounds.height - trailingEdgeBounds.y - trailingEdgeBounds.height) * (range - pos)) / range);

               for (int y = begin; y < end; ++y)
               {
                   if (bitmap.pixelAt(startX + (dir == 90 ? pos : -pos), y) < threshold)
                   {
                      fit.accumulate(pos, y);
                   }
               }
            }
            slope = fit.slope();
            offset = fit.intercept();
         }

         for (int pos = 0; pos < range; ++pos)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - pos)) / range);
            }

            int begin = trailingEdgeBounds.y + (((leadingEdgeBounds.y - trailingEdgeBounds.y) * (range - pos)) / range);
            int end = trailingEdgeBounds.y + trailingEdgeBounds.height + (((leadingEdgeBounds.y + leadingEdgeBounds.height - trailingEdgeBounds.y - trailingEdgeBounds.height) * (range - pos)) / range);

            // Integer.MIN_VALUE can never equal a y, so single-track modes count every pixel into
            // profile. If the midpoint or the fitted center falls outside begin to end, no pixel
            // in that column reaches profile2.
            int testCenter = doubleTrack ? (begin + end) / 2 : Integer.MIN_VALUE;

            if (mode == BarCode.INTELLIGENTMAIL)
            {
               testCenter = (int)((slope * pos) + offset);
            }
            // Each column starts on profile and switches to profile2, for the rest of the column,
            // once y reaches the center.
            int[] track = profile;

            for (int y = begin; y < end; ++y)
            {
               // Past the center the second track is counted
               if (y == testCenter)
               {
                  track = profile2;
               } 

               if (bitmap.pixelAt(startX + (dir == 90 ? pos : -pos), y) < threshold)
               {
                  // Each dark pixel is moved along the fitted slope by its distance from the
                  // center, so a tilted bar lands in one position. Example: slope 0.02 and a pixel
                  // 50 rows before the center give (int)(-1.0) = -1, so the pixel counts at pos -
                  // 1. Positions outside the profile are dropped.
                  int newX = pos + (int)((y - testCenter) * slope);

                  if (newX >= 0 && newX <= track.length - 1)
                  {
                     ++track[newX];
                  }
               }
            }
         }

         // For this direction the scan reaches the tracks in the opposite order, so they are
         // swapped to keep profile as the same track.
         if (dir == 270 && doubleTrack)
         {
            int[] swap = profile;
            profile = profile2;
            profile2 = swap;
         }
      }
      else 
      {
         int startY = leadingEdgeBounds.y;

         if (dir == 360)
         {
            startY += leadingEdgeBounds.height;
         }

         // Start and end points, and range
         int range = Math.abs((trailingEdgeBounds.y + trailingEdgeBounds.height) - leadingEdgeBounds.y) + 2;
         profile = new int[range + 1];

         if (doubleTrack)
         {
            profile2 = new int[range + 1];
         }

         double slope = 0, offset = 0;

         if (mode == BarCode.INTELLIGENTMAIL)
         {
            // Fit a line through the dark pixels to split the two tracks
            LeastSquaresFit fit = new LeastSquaresFit();

            for (int pos = 0; pos < range; ++pos)
            {
               if (!sameThreshold)
               {
                  threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - pos)) / range);
               }

               int begin = trailingEdgeBounds.x + (((leadingEdgeBounds.x - trailingEdgeBounds.x) * (range - pos)) / range);
               int end = trailingEdgeBounds.x + trailingEdgeBounds.width + (((leadingEdgeBounds.x + leadingEdgeBounds.width - trailingEdgeBounds.x - trailingEdgeBounds.width) * (range - pos)) / range);

               for (int x = begin; x < end; ++x)
               {
                  if (bitmap.pixelAt(x, startY + (dir == 180 ? pos : -pos)) < threshold)
                  {
                     fit.accumulate(pos, x);
                  }
               }
            }
            slope = fit.slope();
            offset = fit.intercept();
         }

         for (int pos = 0; pos < range; ++pos)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - pos)) / range);
            }

            int begin = trailingEdgeBounds.x + (((leadingEdgeBounds.x - trailingEdgeBounds.x) * (range - pos)) / range);
            int end = trailingEdgeBounds.x + trailingEdgeBounds.width + (((leadingEdgeBounds.x + leadingEdgeBounds.width - trailingEdgeBounds.x - trailingEdgeBounds.width) * (range - pos)) / range);

            // The same split rule applies here, with testCenter taken as an x value.
            int testCenter = doubleTrack ? (begin + end) / 2 : Integer.MIN_VALUE;

            if (mode == BarCode.INTELLIGENTMAIL)
            {
               testCenter = (int)((slope * pos) + offset);
            }
            // Here too the column starts on profile and moves to profile2 when x reaches the
            // center.
            int[] track = profile;

            // The scan runs from end down to begin so that, as in the other direction, pixels
            // before testCenter go to profile.
            for (int x = end; x > begin; --x)
            {
               // Past the center the second track is counted
               if (x == testCenter)
               {
                   track = profile2;
               } 

               if (bitmap.pixelAt(x, startY + (dir == 360 ? -pos : pos)) < threshold)
               {
                  // The shift uses the x distance from the center, scaled by the same slope.
                  int newY = pos + (int)((x - testCenter) * slope);

                  if (newY >= 0 && newY <= track.length - 1)
                  {
                     ++track[newY];
                  }
               }
            }
         }

         // This direction also reaches the tracks in reverse order, so the profiles are swapped as
         // for direction 270.
         if (dir == 360 && doubleTrack)
         {
            int[] swap = profile;
            profile = profile2;
            profile2 = swap;
         }
      }

      // Find max
      int maxVal = profile[0];
      int maxLoc = 0;
      int average = profile[0];
      int length = profile.length;

      for (int c = 1; c < length; ++c)
      {
         if (profile[c] > maxVal)
         {
            maxLoc = c;
            maxVal = profile[c];
         }
         average += profile[c];
      }
      // From here on, the mean and spike test, the peak finder and the symbolLength checks work as
      // in decodeSymbol.
      average /= length;

      // Avoid non-symbol edges, and lower quality images
      if (average * 20 < maxVal) 
      {
         return false;
      }

      // Find max modules in a symbol
      int maxModules = 0;

      if (mode == BarCode.POSTNET)
      {
         maxModules = 62;
      }
      else if (mode == BarCode.PLANET)
      {
         maxModules = 72;
      }
      else if (mode == BarCode.RM4SCC)
      {
         maxModules = 42;
      }
      else if (mode == BarCode.AUSTRALIANPOST)
      {
         maxModules = 67;
      }
      else if (mode == BarCode.INTELLIGENTMAIL)
      {
         maxModules = 65;
      }
      int[] peaks = new int[maxModules + 1];
      int[] barHeights = new int[maxModules + 1];
      int barCount = 0;
      int lastX = -1;

      // Create list of modules
      for (int t = 0; t < length - 1; ++t)
      {
         if ((t == 0 || profile[t - 1] < average / 2) && profile[t] >= average / 2)
         {
            lastX = t;
         }

         if (profile[t] >= average / 2 && profile[t + 1] < average / 2 || t == length - 2 && profile[t + 1] >= average / 2)
         {
            int finalX = t;
            int maxItem = profile[lastX];
            int maxLoc2 = lastX;

            for (int w = lastX; w <= finalX; ++w)
            {
               if (profile[w] > maxItem)
               {
                  maxLoc2 = w;
                  maxItem = profile[w];
               }
            }
            peaks[barCount] = maxLoc2;
            barHeights[barCount] = maxItem;
            barCount++;

            // Too many modules
            if (barCount >= peaks.length)
            {
               break;
            }
         }
      }

      if (symbolLength(barCount * 2 - 1) == -1)
      {
         return false;
      }

      int[] barHeights2 = null;
      int barCount2 = 0;

      // Second track
      if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
      {
         int maxVal2 = profile2[0];
         int maxLoc3 = 0;
         int average2 = profile2[0];

         for (int c = 1; c < length; ++c)
         {
            if (profile2[c] > maxVal2)
            {
               maxLoc3 = c;
               maxVal2 = profile2[c];
            }
            average2 += profile2[c];
         }
         average2 /= length;

         // Avoid non-symbol edges, and lower quality images
         if (average2 * 20 < maxVal2) 
         {
            return false;
         }

         int[] peaks2 = new int[maxModules + 1];
         barHeights2 = new int[maxModules + 1];
         int lastX2 = -1;

         // Create list of modules
         for (int t = 0; t < length - 1; ++t)
         {
            if ((t == 0 || profile2[t - 1] < average2 / 2) && profile2[t] >= average2 / 2)
            {
               lastX2 = t;
            }

            if (profile2[t] >= average2 / 2 && profile2[t + 1] < average2 / 2 || t == length - 2 && profile2[t + 1] >= average2 / 2)
            {
               int finalX = t;
               int maxItem = profile2[lastX2];
               int maxLoc2 = lastX2;

               for (int w = lastX2; w <= finalX; ++w)
               {
                  if (profile2[w] > maxItem)
                  {
                     maxLoc2 = w;
                     maxItem = profile2[w];
                  }
               }
               peaks2[barCount2] = maxLoc2;
               barHeights2[barCount2] = maxItem;
               barCount2++;

               // Too many modules
               if (barCount2 >= peaks2.length)
               {
                  break;
               }
            }
         }

         if (symbolLength(barCount2 * 2 - 1) == -1)
         {
            return false;
         }
      }
      StringBuffer sb = new StringBuffer();
      int digitSum = 0;

      if (mode != BarCode.POSTNET && mode != BarCode.PLANET)
      {
         if (mode == BarCode.RM4SCC)
         {
            int parity1 = 0;
            int parity2 = 0;

            // Each character is 4 bars, two of them long on each track
            for (int c = 1; c + 4 < barCount; c += 4)
            {
               // This block and the POSTNET and PLANET block below follow decodeSymbol exactly,
               // including their rejection rules.
               int first = 0;
               int second = 0;
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 4; ++t)
               {
                  if (barHeights[c + t] > maxVal2)
                  {
                     first = t;
                     maxVal2 = barHeights[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && barHeights[c + t] > maxVal2)
                  {
                     second = t;
                     maxVal2 = barHeights[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && t != second && barHeights[c + second] < 3 * barHeights[c + t] / 2)
                  {
                     return false;
                  }
               }

               int weight1 = 3 - first;
               int weight2 = 3 - second;

               if (weight1 == 3)
               {
                  weight1 = 4;
               }
               if (weight2 == 3)
               {
                  weight2 = 4;
               }
               int value1 = weight1 + weight2;
               parity1 += value1;

               int first2 = 0;
               int second2 = 0;
               int maxVal3 = 0;

               // Find first max of the second track
               for (int t = 0; t < 4; ++t)
               {
                  if (barHeights2[c + t] > maxVal3)
                  {
                     first2 = t;
                     maxVal3 = barHeights2[c + t];
                  }
               }
               maxVal3 = 0;

               // Find second max of the second track
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && barHeights2[c + t] > maxVal3)
                  {
                     second2 = t;
                     maxVal3 = barHeights2[c + t];
                  }
               }

               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && t != second2 && barHeights2[c + second2] < 3 * barHeights2[c + t] / 2)
                  {
                     return false;
                  }
               }

               int weight3 = 3 - first2;
               int weight4 = 3 - second2;

               if (weight3 == 3)
               {
                  weight3 = 4;
               }
               if (weight4 == 3)
               {
                  weight4 = 4;
               }
               int value2 = weight3 + weight4;
               parity2 += value2;

               int digit = (value1 - 1) * 6 + value2 - 1;
               char ch;

               if (digit < 10)
               {
                  ch = (char)(48 + digit);
               }
               else 
               {
                  ch = (char)(65 + digit - 10);
               }

               if (c < barCount - 5)
               {
                  sb.append(ch);
               }
               else 
               {
                  // Last character is the check character
                  int rest1 = parity1 - value1;
                  int rest2 = parity2 - value2;

                  parity1 = rest1 % 6;

                  if (parity1 == 0)
                  {
                     parity1 = 6;
                  }
                  parity2 = rest2 % 6;

                  if (parity2 == 0)
                  {
                     parity2 = 6;
                  }

                  if (parity1 != value1 || parity2 != value2)
                  {
                     return false;
                  }
               }
            }
         }
         else if (mode == BarCode.AUSTRALIANPOST)
         {
            if (barCount2 != barCount)
            {
               return false;
            }
            int startLevel = (barHeights[0] + barHeights[1]) / 2;
            int endLevel = (barHeights[barCount - 1] + barHeights[barCount - 2]) / 2;
            int[] states = new int[barCount];

            // Bar state from both tracks, against a level interpolated along the symbol
            for (int c = 0; c < barCount; ++c)
            {
               int level = (startLevel * (barCount - c) + endLevel * c) / barCount;
               int state = 3;

               if (barHeights[c] > level)
               {
                  state -= 2;
               }
               if (barHeights2[c] > level)
               {
                  state--;
               }
               states[c] = state;
            }
            sb = decodeDigits(states);

            if (sb == null)
            {
               return false;
            }
         }
         else 
         {
            // The remaining modes read each bar as one bit on each track, which needs equal bar
            // counts on both.
            if (barCount2 != barCount)
            {
               return false;
            }
            // Each track uses its own cutoff of three quarters of its tallest bar. Example: a
            // tallest bar of 40 gives 30, so a bar of 31 sets its bit and a bar of 30 does not.
            int maxVal2 = 0;

            for (int c = 0; c < barCount; ++c)
            {
               if (barHeights[c] > maxVal2)
               {
                  maxVal2 = barHeights[c];
               }
            }
            int level = maxVal2 * 3 / 4;
            int[] codewords = new int[10];

            // Long bars of the first track set their codeword bits
            for (int c = 0; c < barCount; ++c)
            {
               if (barHeights[c] > level)
               {
                  // Columns 2 and 3 of ELEMENT_MAP, indexed by bar position, name the codeword and
                  // bit for a long first-track bar. Subtracting 65 turns the entry into an index
                  // into codewords.
                  int index = ELEMENT_MAP[c][2] - 65;
                  byte bit = ELEMENT_MAP[c][3];
                  codewords[index] |= 1 << bit;
               }
            }
            int maxVal3 = 0;

            for (int c = 0; c < barCount; ++c)
            {
               if (barHeights2[c] > maxVal3)
               {
                  maxVal3 = barHeights2[c];
               }
            }
            int level2 = maxVal3 * 3 / 4;

            // Long bars of the second track set their codeword bits
            for (int c = 0; c < barCount; ++c)
            {
               if (barHeights2[c] > level2)
               {
                  // The second track reads columns 0 and 1 and sets bits in the same ten
                  // codewords, so one codeword can collect bits from both tracks.
                  int index = ELEMENT_MAP[c][0] - 65;
                  byte bit = ELEMENT_MAP[c][1];
                  codewords[index] |= 1 << bit;
               }
            }
            // decodeDataBits returns null when a bit count or the check fails, and that rejects
            // the symbol.
            sb = decodeDataBits(codewords);

            if (sb == null)
            {
               return false;
            }
         }
      }
      else 
      {
         // Each digit is 5 bars, two of them different
         for (int c = 1; c + 5 < barCount; c += 5)
         {
            int first = 0;
            int second = 0;

            if (mode == BarCode.POSTNET)
            {
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 5; ++t)
               {
                  if (barHeights[c + t] > maxVal2)
                  {
                     first = t;
                     maxVal2 = barHeights[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && barHeights[c + t] > maxVal2)
                  {
                     second = t;
                     maxVal2 = barHeights[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && t != second && barHeights[c + second] < 3 * barHeights[c + t] / 2)
                  {
                     return false;
                  }
               }
            }
            else if (mode == BarCode.PLANET)
            {
               int minVal = Integer.MAX_VALUE;

               // Find first min
               for (int t = 0; t < 5; ++t)
               {
                  if (barHeights[c + t] < minVal)
                  {
                     first = t;
                     minVal = barHeights[c + t];
                  }
               }
               minVal = Integer.MAX_VALUE;

               // Find second min
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && barHeights[c + t] < minVal)
                  {
                     second = t;
                     minVal = barHeights[c + t];
                  }
               }

               // Compare second min to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != first && t != second && barHeights[c + second] > 2 * barHeights[c + t] / 3)
                  {
                     return false;
                  }
               }
            }

            int weight1 = 4 - first;

            if (weight1 == 3)
            {
               weight1 = 4;
            }
            else if (weight1 == 4)
            {
               weight1 = 7;
            }

            int weight2 = 4 - second;

            if (weight2 == 3)
            {
               weight2 = 4;
            }
            else if (weight2 == 4)
            {
               weight2 = 7;
            }

            int sum = weight1 + weight2;

            if (sum == 11)
            {
               sum = 0;
            }
            digitSum += sum;

            if (c < barCount - 6)
            {
               sb.append((char)(48 + sum));
            }
         }

         if (digitSum % 10 != 0)
         {
            return false;
         }
      }

      getLinks().add(new BarCode(sb.toString(), -1, -1, leadingEdge, trailingEdge, getMode(), debugOverlay));
      return true;
   }


   /**
    * INTELLIGENTMAIL measures its band from the image through expandBoundsScan. Every other mode
    * gets a fixed widening of twice the edge thickness, on one side for single-track modes and on
    * both sides for RM4SCC and AUSTRALIANPOST, and this path always returns true.
    */
   private boolean expandBounds(Rectangle leadingEdgeBounds, Rectangle trailingEdgeBounds, int dir, int[] run, int startThreshold, int stopThreshold)
   {
      if (mode == BarCode.INTELLIGENTMAIL)
      {
         return expandBoundsScan(leadingEdgeBounds, trailingEdgeBounds, dir, run, startThreshold, stopThreshold);
      }

      if (dir == 90 || dir == 270)
      {
         int border = 2 * leadingEdgeBounds.height;
         int border2 = 2 * trailingEdgeBounds.height;

         if (dir == 90)
         {
            // Example: an edge 4 pixels high in direction 90 moves up 8 and grows to 12. A
            // double-track mode then grows 8 more downward, leaving 8 above, the edge itself, and
            // 8 below, for a height of 20.
            leadingEdgeBounds.y -= border;
            trailingEdgeBounds.y -= border2;
         }
         leadingEdgeBounds.height += border;
         trailingEdgeBounds.height += border2;

         // Room for the second track
         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            if (dir == 270)
            {
               leadingEdgeBounds.y -= border;
               trailingEdgeBounds.y -= border2;
            }
            leadingEdgeBounds.height += border;
            trailingEdgeBounds.height += border2;
         }
      }
      else 
      {
         int border = 2 * leadingEdgeBounds.width;
         int border2 = 2 * trailingEdgeBounds.width;

         // Across x, direction 360 widens toward smaller x first; 180 widens toward larger x, and
         // double-track modes then add the other side.
         if (dir == 360)
         {
            leadingEdgeBounds.x -= border;
            trailingEdgeBounds.x -= border2;
         }
         leadingEdgeBounds.width += border;
         trailingEdgeBounds.width += border2;

         // Room for the second track
         if (mode == BarCode.RM4SCC || mode == BarCode.AUSTRALIANPOST || mode == BarCode.INTELLIGENTMAIL)
         {
            if (dir == 180)
            {
               leadingEdgeBounds.x -= border;
               trailingEdgeBounds.x -= border2;
            }
            leadingEdgeBounds.width += border;
            trailingEdgeBounds.width += border2;
         }
      } 

      return true;
   }


   // Widens the bounds step by step on both sides until the bars end; fails if no end is found within the limit
   private boolean expandBoundsScan(Rectangle leadingEdgeBounds, Rectangle trailingEdgeBounds, int dir, int[] run, int startThreshold, int stopThreshold)
   {
      // The search limit is 9/129 of the symbol span, and it is stepped in tenths of that plus
      // one. For example, a 430 pixel span gives searchLimit 30 and a step of 4. The loop keeps going
      // while a line parallel to the bars still crosses at least 8 transitions, so it stops on the
      // first line past the bar ends.
      if (dir == 90 || dir == 270)
      {
         // The span runs from the leading left side to the trailing right side. A span under 29
         // pixels gives a limit of at most 1, which the first step already reaches, so the method
         // then always fails. A boundary found on the very step that reaches the limit also counts
         // as a failure.
         int searchLimit = Math.abs((trailingEdgeBounds.x + trailingEdgeBounds.width) - leadingEdgeBounds.x) * 9 / 129;

         int step = searchLimit / 10 + 1;
         int topGrowth = 0;

         do 
         {
            topGrowth += step;
         } while (bitmap.traceLine(leadingEdgeBounds.x, leadingEdgeBounds.y - topGrowth, trailingEdgeBounds.x + trailingEdgeBounds.width, trailingEdgeBounds.y - topGrowth, run, startThreshold, stopThreshold) >= 8 && topGrowth < searchLimit);

         // If topGrowth reaches the limit, the bars never ended inside the allowed band, so no usable
         // bounds exist and the candidate is dropped.
         if (topGrowth >= searchLimit)
         {
            return false;
         }
         int bottomGrowth = 0;

         do 
         {
            bottomGrowth += step;
         } while (bitmap.traceLine(leadingEdgeBounds.x, leadingEdgeBounds.y + leadingEdgeBounds.height + bottomGrowth, trailingEdgeBounds.x + trailingEdgeBounds.width, trailingEdgeBounds.y + trailingEdgeBounds.height + bottomGrowth, run, startThreshold, stopThreshold) >= 8 && bottomGrowth < searchLimit);

         if (bottomGrowth >= searchLimit)
         {
            return false;
         }

         // Both rectangles get the same growth. y moves up by topGrowth and the height grows by
         // both amounts. Example: y 100, height 5, top 8 and bottom 12 give y 92 and height 25.
         leadingEdgeBounds.height += topGrowth + bottomGrowth;
         trailingEdgeBounds.height += topGrowth + bottomGrowth;
         leadingEdgeBounds.y -= topGrowth;
         trailingEdgeBounds.y -= topGrowth;
      }
      else 
      {
         int searchLimit = Math.abs((trailingEdgeBounds.y + trailingEdgeBounds.height) - leadingEdgeBounds.y) * 9 / 129;

         int step = searchLimit / 10 + 1;
         int rightGrowth = 0;

         do 
         {
            // The probe line is the far side of the band shifted outward by rightGrowth at both
            // ends, so it stays parallel to the bars' ends.
            rightGrowth += step;
         } while (bitmap.traceLine(leadingEdgeBounds.x + leadingEdgeBounds.width + rightGrowth, leadingEdgeBounds.y, trailingEdgeBounds.x + trailingEdgeBounds.width + rightGrowth, trailingEdgeBounds.y + trailingEdgeBounds.height, run, startThreshold, stopThreshold) >= 8 && rightGrowth < searchLimit);

         if (rightGrowth >= searchLimit)
         {
            // Right boundary not found
            return false;
         }
         int leftGrowth = 0;

         do 
         {
            leftGrowth += step;
         } while (bitmap.traceLine(leadingEdgeBounds.x - leftGrowth, leadingEdgeBounds.y, trailingEdgeBounds.x - leftGrowth, trailingEdgeBounds.y + trailingEdgeBounds.height, run, startThreshold, stopThreshold) >= 8 && leftGrowth < searchLimit);

         if (leftGrowth >= searchLimit)
         {
            // Left boundary not found
            return false;
         }

         // Growth is applied in one step once both boundaries are found. The far side adds to the
         // width only, while the near side also shifts x back by leftGrowth.
         leadingEdgeBounds.width += rightGrowth + leftGrowth;
         trailingEdgeBounds.width += rightGrowth + leftGrowth;
         leadingEdgeBounds.x -= leftGrowth;
         trailingEdgeBounds.x -= leftGrowth;
      }
      return true;
   }


   private StringBuffer decodeDigits(int[] states) 
   {
      // The first two states and at least the last two lie outside the codewords. Example: 37
      // states give 11 codewords, taken from states 2 to 34.
      int codewordCount = (states.length - 4) / 3;
      int[] codeWord = new int[codewordCount];

      // Three bar states make one codeword
      for (int c = 0; c < codewordCount; ++c)
      {
         // Each codeword packs three states as base-4 digits, giving 0 to 63. Example: states 1,
         // 2, 3 give 16 + 8 + 3 = 27.
         codeWord[c] = states[c * 3 + 2] * 16 + states[c * 3 + 3] * 4 + states[c * 3 + 4];
      }

      // correct gets the codewords, the number of data codewords in front, and 4 check codewords.
      // A negative result rejects the symbol, and a positive one means codeWord was changed.
      int corrected = new ReedSolomon(25).correct(codeWord, codewordCount - 4, 4);

      if (corrected < 0)
      {
         return null;
      }

      if (corrected > 0)
      {
         // Corrected codewords are unpacked back into states, so every later read sees them.
         // Example: 27 splits into 27 >> 4 = 1, (27 >> 2) & 3 = 2 and 27 & 3 = 3.
         for (int c = 0; c < codewordCount; ++c)
         {
            states[c * 3 + 2] = codeWord[c] >> 4;
            states[c * 3 + 3] = codeWord[c] >> 2 & 3;
            states[c * 3 + 4] = codeWord[c] & 3;
         }
      }
      StringBuffer sb = new StringBuffer();
      // type and value1 read pairs of states as base-3 numbers and are appended as decimal text
      // followed by a space. Combined as type * 10 + value1, they pick the layout.
      int type = states[2] * 3 + states[3];
      int value1 = states[4] * 3 + states[5];

      sb.append(type);
      sb.append(value1);
      sb.append(' ');

      int lookup = type * 10 + value1;
      int startOfCheckDigits = -1;
      int endOfCheckDigits = -1;

      // Lookups 11, 87, 45, 92 and 44 need 37 states, with check codewords from state 23. Lookup
      // 59 needs 52 states from state 38, and 62 needs 67 states from state 53. Any other lookup,
      // or a states array of any other length, returns null.
      if (lookup != 11 && lookup != 87 && lookup != 45 && lookup != 92 && lookup != 44)
      {
         if (lookup == 59)
         {
            startOfCheckDigits = 38;
            endOfCheckDigits = 52;
         }
         else if (lookup == 62)
         {
            startOfCheckDigits = 53;
            endOfCheckDigits = 67;
         }
      }
      else 
      {
         startOfCheckDigits = 23;
         endOfCheckDigits = 37;
      }

      // In each layout the check states are the last four codewords. For 37 states these are
      // codewords 7 to 10, right after the codewordCount - 4 data codewords given to the
      // corrector.
      if (startOfCheckDigits != -1 && states.length == endOfCheckDigits)
      {
         // Eight more base-3 pairs, from states 6 to 21, are appended with no separator between
         // the values.
         for (int z = 0; z < 8; ++z)
         {
            sb.append(states[6 + z * 2] * 3 + states[6 + z * 2 + 1]);
         }
         sb.append(' ');

         // Only the 52-state and 67-state layouts carry a further field starting at state 22, read
         // the way format says.
         if (endOfCheckDigits == 52 || endOfCheckDigits == 67)
         {
            if (format.equals("B"))
            {
               // B copies 16 or 31 raw states, each a digit from 0 to 3.
               int max = endOfCheckDigits == 52 ? 16 : 31;

               for (int z = 0; z < max; ++z)
               {
                  sb.append(states[22 + z]);
               }
            }
            else if (format.equals("N"))
            {
               // N reads up to 8 or 15 base-3 pairs and stops at the first value above 9, so that
               // value and everything after it are left out.
               int max = endOfCheckDigits == 52 ? 8 : 15;

               for (int z = 0; z < max; ++z)
               {
                  int value = states[22 + z * 2] * 3 + states[22 + z * 2 + 1];

                  if (value > 9)
                  {
                     break;
                  }
                  sb.append(value);
               }
            }
            else if (format.equals("C"))
            {
               // C reads up to 5 or 10 base-4 triplets, each 0 to 63, and uses each one as an
               // index into the 64-entry alphabet.
               int max = endOfCheckDigits == 52 ? 5 : 10;

               for (int z = 0; z < max; ++z)
               {
                  int place = states[22 + z * 3] * 16 + states[22 + z * 3 + 1] * 4 + states[22 + z * 3 + 2];

                  sb.append(alphabet[place]);
               }
            }
            sb.append(' ');
         }

         // The four check codewords are appended as two-digit numbers, with a leading zero below
         // 10: 7 becomes 07 and 27 stays 27.
         for (int c = 0; c < 4; ++c)
         {
            int value = (states[startOfCheckDigits + (c * 3)] * 16) 
               + (states[startOfCheckDigits + (c * 3) + 1] * 4) + states[startOfCheckDigits + (c * 3) + 2];

            if (value < 10)
            {
               sb.append('0');
            }
            sb.append(value);
         }
         return sb;
      }
      return null;
   }


   /**
    * Each of the 10 codewords is a 13 bit pattern with 2, 5, 8 or 11 set bits. A pattern with 8
    * or 11 bits is inverted to 5 or 2 bits, and its position is recorded in invertedFlags. Any other bit
    * count rejects the symbol. Bit 10 of invertedFlags is set when the first value is 659 or more.
    */
   private StringBuffer decodeDataBits(int[] codewords)
   {
      // values gets one index per codeword, power walks the flag bit for each position, and
      // invertedFlags gathers those bits for checkCrc.
      int[] values = new int[10];
      int invertedFlags = 0;
      int power = 1;

      for (int c = 0; c < 10; c++)
      {
         // 13 bit patterns
         int mask = 1;
         int bitCount = 0;

         for (int c2 = 0; c2 < 13; ++c2)
         {
            if ((codewords[c] & mask) != 0)
            {
               ++bitCount;
            }
            mask <<= 1;
         }

         // XOR with 0x1FFF flips all 13 bits, so 8 set bits become 5 and 11 become 2. Example:
         // inverting codeword 2 sets flag bit 4.
         if (bitCount == 8 || bitCount == 11)
         {
            // Inverted pattern
            codewords[c] ^= 0x1FFF;
            invertedFlags |= power;
            bitCount = 13 - bitCount;
         }
         else if (bitCount != 5 && bitCount != 2)
         {
            return null;
         }
         power <<= 1;
         // findCodeword turns the 5-bit or 2-bit pattern into its index, and that index becomes
         // one digit of the mixed-radix number below.
         values[c] = findCodeword(codewords[c], bitCount);
      }

      // A first value of 659 or more is reduced by 659, and this overflow is recorded as bit 10
      // beside the ten inversion flags.
      if (values[0] >= 659)
      {
         values[0] -= 659;
         invertedFlags |= 0x400;
      }
      // The last value is halved before use, so an odd value loses its low bit.
      values[9] /= 2;

      // Combine the codewords into one number
      BigNumber combined = new BigNumber(values[0]);
      // The number is mixed-radix: value 0, then values 1 to 8 each in base 1365, then value 9 in
      // base 636. Example with two values: 2 and 3 in base 1365 give 2 * 1365 + 3 = 2733.
      BigNumber modulus = new BigNumber(1365);

      for (int c = 1; c < 9; ++c)
      {
         combined = combined.multiply(modulus).addShifted(new BigNumber(values[c]), 0);
      }

      BigNumber total = combined.multiply(new BigNumber(636)).addShifted(new BigNumber(values[9]), 0);
      total.toString();

      // checkCrc receives all 11 flag bits, and a false result rejects the symbol before any
      // digits are produced.
      if (!total.checkCrc(invertedFlags))
      {
         return null;
      }

      char[] digits = new char[20];

      for (int c = 0; c < 20; ++c)
      {
         digits[c] = '0';
      }
      BigNumber[] q = new BigNumber[2];
      q[0] = total;

      // The low 18 decimal digits fill digits[19] down to digits[2]. Then one base-5 digit and one more
      // decimal digit fill digits[1] and digits[0]. Whatever is left over is the extra-length field.
      for (int c = 0; c < 18; ++c)
      {
         // Each division by 10 peels off the lowest decimal digit. q[0] carries the quotient on,
         // and q[1] is the remainder from 0 to 9, which fits in the low 4 bits.
         q = q[0].divideRemainder(10);
         digits[19 - c] = (char)(48 + q[1].getLow4Bits());
      }
      // digits[1] is a base-5 digit, so it is always 0 to 4.
      BigNumber[] q1 = q[0].divideRemainder(5);

      digits[1] = (char)(48 + q1[1].getLow4Bits());
      BigNumber[] q2 = q1[0].divideRemainder(10);

      digits[0] = (char)(48 + q2[1].getLow4Bits());
      new String(digits);

      long rest = q2[0].getLongValue();
      long extraValue;
      int extraLength;

      // The rest holds a number of 0, 5, 9 or 11 digits
      if (rest >= 1000100001L)
      {
         // The offsets split rest into back-to-back ranges: 1 starts the 5-digit range, 100001 (1
         // + 10^5) starts the 9-digit range, and 1000100001 (100001 + 10^9) starts the 11-digit
         // range. Example: rest 43 gives the 5 digits 00042, and rest 100050 gives the 9 digits
         // 000000049.
         extraValue = rest - 1000100001L;
         extraLength = 11;
      }
      else if (rest >= 100001L)
      {
         extraValue = rest - 100001L;
         extraLength = 9;
      }
      else if (rest >= 1L)
      {
         extraValue = rest - 1L;
         extraLength = 5;
      }
      else 
      {
         extraValue = 0L;
         extraLength = 0;
      }

      // out is filled with zeros and the 20 fixed digits are copied in first. The extra value is
      // then written right-aligned, so its leading zeros come from the fill.
      char[] out = new char[20 + extraLength]; 

      for (int c = 0; c < out.length; ++c)
      {
         out[c] = '0';
      }

      for (int c = 0; c < 20; ++c)
      {
         out[c] = digits[c];
      }

      String extraText = new StringBuffer().append("").append(extraValue).toString();

      if (extraLength > 0)
      {
         for (int c = 0; c < extraText.length(); c++)
         {
            out[out.length - 1 - c] = extraText.charAt(extraText.length() - 1 - c);
         }
      }

      StringBuffer sb = new StringBuffer();

      for (int c = 0; c < out.length; c++) 
      {
         sb.append(out[c]);
      }
      return sb;
   }


   // Index of a 13 bit pattern among all patterns with the same number of set bits
   private int findCodeword(int pattern, int oneBits)
   {
      // Walks every 13-bit value in increasing order, keeping those with oneBits set bits. A
      // pattern and its bit reversal are numbered together when the smaller one is met and take
      // the next two indices, while a pattern equal to its own reversal is numbered downward from
      // the top. The 1287 five-bit patterns get 0 to 1286 and the 78 two-bit patterns get 1287 to
      // 1364, which matches the 1365 radix in decodeDataBits.
      int count = 0;
      int symmetricIndex = oneBits == 2 ? 77 : 1286;
      int offset = oneBits == 2 ? 1287 : 0;

      for (int c = 0; c < 8192; ++c)
      {
         int bits = 0, mask = 1;

         for (int c2 = 0; c2 < 13; ++c2)
         {
            if ((c & mask) != 0)
            {
               ++bits;
            }
            mask <<= 1;
         }

         if (bits == oneBits) 
         {
            // Bit mirror of the pattern
            int mirror = 0, remaining = c; 

            // Reversing 16 bits and shifting right by 3 reverses the 13 low bits. Example: 3
            // reverses to 6144, which is 1100000000000 in binary.
            for (int d = 0; d < 16; ++d)
            {
               mirror = mirror << 1 | remaining & 1;
               remaining >>= 1;
            }
            int mirror2 = mirror >> 3;

            // Only the smaller member of a pair passes, so each pair is numbered once. Example: 3
            // is the first 2-bit value, so it gets 0 + 1287 = 1287 and 6144 gets 1288.
            if (mirror2 >= c)
            {
               if (c == mirror2)
               {
                  // Symmetric patterns are numbered from the end
                  if (c == pattern)
                  {
                     return symmetricIndex + offset;
                  }
                  symmetricIndex--;
               }
               else 
               {
                  if (c == pattern)
                  {
                     return count + offset;
                  }
                  count++;

                  if (mirror2 == pattern)
                  {
                     return count + offset;
                  }
                  count++;
               }
            }
         }
      }
      // -1 means no value with oneBits set bits equals the pattern.
      return -1;
   }
}

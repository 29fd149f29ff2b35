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
   int resolveMode(int runNumber)
   {
      if (mode == 21) 
      {
         if (runNumber == 63)
         {
            return 6;
         }
         if (runNumber == 103)
         {
            return 10;
         }
         if (runNumber == 123)
         {
            return 12;
         }
      }
      else if (mode == 20) 
      {
         if (runNumber == 123)
         {
            return 12;
         }
         if (runNumber == 143)
         {
            return 14;
         }
      }
      else if (mode == 22) 
      {
         if (runNumber == 67) 
         {
            return 8;
         }
         if (runNumber == 75) 
         {
            return 9;
         }
         if (runNumber == 83) 
         {
            return 10;
         }
      }
      else if (mode == 25) 
      {
         if (runNumber == 73)
         {
            return 8;
         }
         if (runNumber == 103)
         {
            return 9;
         }
         if (runNumber == 133)
         {
            return 10;
         }
      }
      else if (mode == 26) 
      {
         if (runNumber == 129)
         {
            return 32;
         }
      }
      return -1;
   }


   String transformKey(String key)
   {
      return key;
   }


   /**
    * Slides an 8-run window two runs at a time, so it always starts on the same bar/space phase.
    * An 8-run window is tried when the preceding space is wide relative to the window and the
    * following run is narrow. A 9-run window is tried under the reverse conditions. The result is
    * sum/8 of the first accepted window, or Integer.MAX_VALUE if none was accepted.
    */
   final int computeRun(int x, int y, int runLength, int[] run, int av, int linkStart)
   {
      // Check starting space
      int start = run[0] == 0 ? 3 : 1;

      int sum = run[start];

      for (int j = 1; j < 8; ++j)
      {
         sum += run[start + j];
      }

      int threshold = Integer.MAX_VALUE;
      int limit = 2 * ratio;

      while (start + 8 < runLength)
      {
         if ((start == 1 || run[start - 1] > sum / limit) && run[start + 8] < sum / 4)
         {
            int bucketWidth = matchElements(run, start, 8, 0);

            if (bucketWidth > 0)
            {
               findOrAddBlob(x, y, run, start, 8, av, bucketWidth, true, linkStart);

               if (sum < threshold)
               {
                  threshold = sum / 8;
               }
            }
         }

         if (run[start - 1] < sum / 4 && (start + 8 + 1 == runLength - 1 || run[start + 8 + 1] > (sum + run[start + 8]) / limit))
         {
            int bucketWidth = matchElements(run, start, 9, 0);

            if (bucketWidth > 0)
            {
               findOrAddBlob(x, y, run, start, 9, av, bucketWidth, false, linkStart);
            }
         }

         // Slide down the scanline 2 at a time, updating the sum.
         int rest = sum - (run[start] + run[start + 1]);
         start += 2;
         // The window sum is updated by dropping the two runs that left and adding the two that
         // entered. Bounds checks depend on runLength leaving room for index start+8+1.
         sum = rest + (run[start + 8 - 2] + run[start + 8 - 1]);
      }
      return threshold;
   }


   /**
    * Accepts a window when every adjacent pair of runs sums to between 7/32 and 11/32 of the
    * total. For example, with a total of 320, each pair must be strictly between 70 and 110. This
    * holds for both the aligned pairs and the offset pairs, so the pitch is roughly even. The
    * length and c parameters are not read here.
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
    * Projects the dark pixels across the bars into a profile b along the symbol. Each peak in the
    * profile is one bar, and its height is the bar length. Double-track modes build a second
    * profile b2 from a rectangle offset to the other side. Each column's threshold is interpolated
    * between the two edges' gray bounds.
    */
   boolean decodeSymbol(int startCoord, int[] run, ScanEdge ave, ScanEdge trailingEdge)
   {
      int startThreshold = ave.getBwBound();
      int stopThreshold = trailingEdge.getBwBound();
      int threshold = startThreshold;
      boolean sameThreshold = startThreshold == stopThreshold;

      Rectangle aveBounds = new Rectangle(ave.getLineBounds());
      Rectangle trailingEdgeBounds = new Rectangle(trailingEdge.getLineBounds());
      int[] b2 = null;
      Rectangle aveBounds2 = null;
      Rectangle trailingEdgeBounds2 = null;

      int dir = ave.getDirection();
      int[] b;

      if (dir == 90 || dir == 270)
      {
         int start = 2 * aveBounds.height;

         if (mode == 22 || mode == 25 || mode == 26)
         {
            aveBounds2 = new Rectangle(aveBounds);
            trailingEdgeBounds2 = new Rectangle(trailingEdgeBounds);
         }

         if (dir == 90)
         {
            aveBounds.y -= start;
         }
         aveBounds.height += start;

         if (mode == 22 || mode == 25 || mode == 26)
         {
            aveBounds2.height += start;

            if (dir == 270)
            {
               aveBounds2.y -= start;
            }
         }

         start = 2 * trailingEdgeBounds.height;

         if (dir == 90)
         {
            trailingEdgeBounds.y -= start;
         }
         trailingEdgeBounds.height += start;

         if (mode == 22 || mode == 25 || mode == 26)
         {
            trailingEdgeBounds2.height += start;

            if (dir == 270)
            {
               trailingEdgeBounds2.y -= start;
            }
         }

         // Start and end points, and range
         int startX = aveBounds.x;

         if (dir == 270)
         {
            startX += aveBounds.width;
         }

         // The +2 and the +1 in the array size give room past the trailing edge so the last bar's
         // falloff is seen.
         int range = Math.abs((trailingEdgeBounds.x + trailingEdgeBounds.width) - aveBounds.x) + 2;
         b = new int[range + 1];

         if (mode == 22 || mode == 25 || mode == 26)
         {
            b2 = new int[range + 1];
         }

         for (int b1 = 0; b1 < range; ++b1)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - b1)) / range);
            }

            // The scan band is interpolated linearly between the trailing and leading rectangles,
            // which follows a tilted symbol.
            int begin = trailingEdgeBounds.y + (((aveBounds.y - trailingEdgeBounds.y) * (range - b1)) / range);
            int end = trailingEdgeBounds.y + trailingEdgeBounds.height + (((aveBounds.y + aveBounds.height - trailingEdgeBounds.y - trailingEdgeBounds.height) * (range - b1)) / range);

            for (int yyy = begin; yyy < end; ++yyy)
            {
               if (bitmap.pixelAt(startX + (dir == 90 ? b1 : -b1), yyy) < threshold)
               {
                  ++b[b1];
               }
            }

            // Second track
            if (mode == 22 || mode == 25 || mode == 26)
            {
               begin = trailingEdgeBounds2.y + (((aveBounds2.y - trailingEdgeBounds2.y) * (range - b1)) / range);
               end = trailingEdgeBounds2.y + trailingEdgeBounds2.height + (((aveBounds2.y + aveBounds2.height - trailingEdgeBounds2.y - trailingEdgeBounds2.height) * (range - b1)) / range);

               for (int yyy = begin; yyy < end; ++yyy)
               {
                  if (bitmap.pixelAt(startX + (dir == 90 ? b1 : -b1), yyy) < threshold)
                  {
                     ++b2[b1];
                  }
               }
            }
         }
      }
      else 
      {
         // Add border the size of the bars, on the primary and secondary tracks
         int start = 2 * aveBounds.width;

         if (mode == 22 || mode == 25 || mode == 26)
         {
            aveBounds2 = new Rectangle(aveBounds);
            trailingEdgeBounds2 = new Rectangle(trailingEdgeBounds);
         }

         if (dir == 360)
         {
            aveBounds.x -= start;
         }
         aveBounds.width += start;

         if (mode == 22 || mode == 25 || mode == 26)
         {
            aveBounds2.width += start;

            if (dir == 180)
            {
               aveBounds2.x -= start;
            }
         }

         start = 2 * trailingEdgeBounds.width;

         if (dir == 360)
         {
            trailingEdgeBounds.x -= start;
         }
         trailingEdgeBounds.width += start;

         if (mode == 22 || mode == 25 || mode == 26)
         {
            trailingEdgeBounds2.width += start;

            if (dir == 180)
            {
               trailingEdgeBounds2.x -= start;
            }
         }

         // Start and end points, and range
         int y = aveBounds.y;

         if (dir == 360)
         {
            y += aveBounds.height;
         }

         int range = Math.abs((trailingEdgeBounds.y + trailingEdgeBounds.height) - aveBounds.y) + 2;
         b = new int[range + 1];

         if (mode == 22 || mode == 25 || mode == 26)
         {
            b2 = new int[range + 1];
         }

         for (int b1 = 0; b1 < range; ++b1)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - b1)) / range);
            }

            int begin = trailingEdgeBounds.x + (((aveBounds.x - trailingEdgeBounds.x) * (range - b1)) / range);
            int end = trailingEdgeBounds.x + trailingEdgeBounds.width + (((aveBounds.x + aveBounds.width - trailingEdgeBounds.x - trailingEdgeBounds.width) * (range - b1)) / range);

            for (int xxx = begin; xxx < end; ++xxx)
            {
               if (bitmap.pixelAt(xxx, y + (dir == 360 ? -b1 : b1)) < threshold)
               {
                  ++b[b1];
               }
            }

            // Second track
            if (mode == 22 || mode == 25 || mode == 26)
            {
               begin = trailingEdgeBounds2.x + (((aveBounds2.x - trailingEdgeBounds2.x) * (range - b1)) / range);
               end = trailingEdgeBounds2.x + trailingEdgeBounds2.width + (((aveBounds2.x + aveBounds2.width - trailingEdgeBounds2.x - trailingEdgeBounds2.width) * (range - b1)) / range);

               for (int xxx = begin; xxx < end; ++xxx)
               {
                  if (bitmap.pixelAt(xxx, y + (dir == 360 ? -b1 : b1)) < threshold)
                  {
                     ++b2[b1];
                  }
               }
            }
         }
      }

      // Find max
      int maxVal = b[0];
      int maxLoc = 0;
      int average = b[0];
      int length = b.length;

      for (int c = 1; c < length; ++c)
      {
         if (b[c] > maxVal)
         {
            maxLoc = c;
            maxVal = b[c];
         }
         average += b[c];
      }
      average /= length;

      // Avoid non-symbol edges, and lower quality images
      if (average * 20 < maxVal) 
      {
         return false;
      }

      // Find max modules in a symbol
      int maxModules = 0;

      if (mode == 21)
      {
         maxModules = 62;
      }
      else if (mode == 20)
      {
         maxModules = 72;
      }
      else if (mode == 22)
      {
         maxModules = 42;
      }
      else if (mode == 25)
      {
         maxModules = 67;
      }
      else if (mode == 26)
      {
         maxModules = 65;
      }

      int[] peaks = new int[maxModules + 1];
      int[] vals = new int[maxModules + 1];
      int x = 0;
      int lastX = -1;

      // Create list of modules
      for (int t = 0; t < length - 1; ++t)
      {
         // A bar spans a run of profile values at or above half the mean. Its height is taken as
         // the maximum within that run. A run that touches the profile's end is closed at
         // length-2. The count is capped at maxModules+1 so the arrays cannot overflow.
         if ((t == 0 || b[t - 1] < average / 2) && b[t] >= average / 2)
         {
            lastX = t;
         }

         if (b[t] >= average / 2 && b[t + 1] < average / 2 || t == length - 2 && b[t + 1] >= average / 2)
         {
            int finalX = t;
            int maxItem = b[lastX];
            int maxLoc2 = lastX;

            for (int w = lastX; w <= finalX; ++w)
            {
               if (b[w] > maxItem)
               {
                  maxLoc2 = w;
                  maxItem = b[w];
               }
            }
            peaks[x] = maxLoc2;
            vals[x] = maxItem;
            x++;

            // Too many modules
            if (x >= peaks.length)
            {
               break;
            }
         }
      }

      // With x bars, the symbol has 2x-1 bars and spaces, and only the element counts known for
      // the mode are accepted.
      if (resolveMode(x * 2 - 1) == -1)
      {
         return false;
      }

      int[] vals2 = null;
      int x2 = 0;

      // Second track
      if (mode == 22 || mode == 25 || mode == 26)
      {
         int maxVal2 = b2[0];
         int maxLoc3 = 0;
         int average2 = b2[0];

         for (int c = 1; c < length; ++c)
         {
            if (b2[c] > maxVal2)
            {
               maxLoc3 = c;
               maxVal2 = b2[c];
            }
            average2 += b2[c];
         }
         average2 /= length;

         // Avoid non-symbol edges, and lower quality images
         if (average2 * 20 < maxVal2) 
         {
            return false;
         }

         int[] peaks2 = new int[maxModules + 1];
         vals2 = new int[maxModules + 1];
         int lastX2 = -1;

         // Create list of modules
         for (int t = 0; t < length - 1; ++t)
         {
            if ((t == 0 || b2[t - 1] < average2 / 2) && b2[t] >= average2 / 2)
            {
               lastX2 = t;
            }

            if (b2[t] >= average2 / 2 && b2[t + 1] < average2 / 2 || t == length - 2 && b2[t + 1] >= average2 / 2)
            {
               int finalX = t;
               int maxItem = b2[lastX2];
               int maxLoc2 = lastX2;

               for (int w = lastX2; w <= finalX; ++w)
               {
                  if (b2[w] > maxItem)
                  {
                     maxLoc2 = w;
                     maxItem = b2[w];
                  }
               }
               peaks2[x2] = maxLoc2;
               vals2[x2] = maxItem;
               x2++;

               // Too many modules
               if (x2 >= peaks2.length)
               {
                  break;
               }
            }
         }

         if (resolveMode(x2 * 2 - 1) == -1)
         {
            return false;
         }
      }

      StringBuffer sb = new StringBuffer();
      int checkDigit = 0;

      if (mode != 21 && mode != 20)
      {
         if (mode == 22)
         {
            int parity1 = 0;
            int parity2 = 0;

            // Each character is 4 bars, two of them long on each track
            for (int c = 1; c + 4 < x; c += 4)
            {
               int first = 0;
               int second = 0;
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 4; ++t)
               {
                  if (vals[c + t] > maxVal2)
                  {
                     first = t;
                     maxVal2 = vals[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && vals[c + t] > maxVal2)
                  {
                     second = t;
                     maxVal2 = vals[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && t != second && vals[c + second] < 3 * vals[c + t] / 2)
                  {
                     return false;
                  }
               }

               // The first three positions carry weights 3, 2, 1, and the fourth, 0, is remapped
               // to 4. Two long bars therefore give a sum from 1 to 7 with no collisions. For
               // example, long bars in positions 0 and 3 give 3+4 = 7.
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
                  if (vals2[c + t] > maxVal3)
                  {
                     first2 = t;
                     maxVal3 = vals2[c + t];
                  }
               }
               maxVal3 = 0;

               // Find second max of the second track
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && vals2[c + t] > maxVal3)
                  {
                     second2 = t;
                     maxVal3 = vals2[c + t];
                  }
               }

               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && t != second2 && vals2[c + second2] < 3 * vals2[c + t] / 2)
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

               // The two tracks' values combine base 6 into one character: 0 to 9 become digits
               // and higher values become letters.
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

               if (c < x - 5)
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
         else if (mode == 25)
         {
            if (x2 != x)
            {
               return false;
            }
            // The interpolated level corrects for bar height that drifts along the symbol. States
            // are 0 to 3 and depend on which tracks carry a long bar.
            int startLevel = (vals[0] + vals[1]) / 2;
            int endLevel = (vals[x - 1] + vals[x - 2]) / 2;
            int[] states = new int[x];

            // Bar state from both tracks, against a level interpolated along the symbol
            for (int c = 0; c < x; ++c)
            {
               int level = (startLevel * (x - c) + endLevel * c) / x;
               int state = 3;

               if (vals[c] > level)
               {
                  state -= 2;
               }
               if (vals2[c] > level)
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
            // Mode 26 is decoded by decodeLine only; here it gives no code.
            return false;
         }
      }
      else 
      {
         // Each digit is 5 bars, two of them different
         for (int c = 1; c + 5 < x; c += 5)
         {
            int c2 = 0;
            int c3 = 0;

            if (mode == 21)
            {
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 5; ++t)
               {
                  if (vals[c + t] > maxVal2)
                  {
                     c2 = t;
                     maxVal2 = vals[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && vals[c + t] > maxVal2)
                  {
                     c3 = t;
                     maxVal2 = vals[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && t != c3 && vals[c + c3] < 3 * vals[c + t] / 2)
                  {
                     return false;
                  }
               }
            }
            else if (mode == 20)
            {
               // In this mode the two marked bars are the short ones, so the search looks for
               // minima, and the others must be at least 3/2 taller.
               int maxVal2 = Integer.MAX_VALUE;

               // Find first min
               for (int t = 0; t < 5; ++t)
               {
                  if (vals[c + t] < maxVal2)
                  {
                     c2 = t;
                     maxVal2 = vals[c + t];
                  }
               }
               maxVal2 = Integer.MAX_VALUE;

               // Find second min
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && vals[c + t] < maxVal2)
                  {
                     c3 = t;
                     maxVal2 = vals[c + t];
                  }
               }

               // Compare second min to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && t != c3 && vals[c + c3] > 2 * vals[c + t] / 3)
                  {
                     return false;
                  }
               }
            }

            // The bar positions get weights 4, 3, 2, 1, 0, remapped to 7, 4, 2, 1, 0. Two marked
            // bars give a digit, and 7+4 = 11 stands for 0. The final group is the check digit,
            // which is left out of the text, and the total must be divisible by 10.
            int weight1 = 4 - c2;

            if (weight1 == 3)
            {
               weight1 = 4;
            }
            else if (weight1 == 4)
            {
               weight1 = 7;
            }

            int weight2 = 4 - c3;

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
            checkDigit += sum;

            if (c < x - 6)
            {
               sb.append((char)(48 + sum));
            }
         }

         if (checkDigit % 10 != 0)
         {
            return false;
         }
      }
      getLinks().add(new BarCode(sb.toString(), -1, -1, ave, trailingEdge, getMode(), source));

      return true;
   }


   /**
    * Like decodeSymbol, except that the bounds come from expandBounds and both tracks are read
    * from one band. Dark pixels before testCenter count toward b, and pixels from testCenter on
    * count toward b2. In mode 26 the split follows a least-squares line through all the dark
    * pixels, and counts are shifted along that line's slope.
    */
   boolean decodeLine(int startCoord, int[] run, ScanEdge ave, ScanEdge trailingEdge)
   {
      int startThreshold = ave.getBwBound();
      int stopThreshold = trailingEdge.getBwBound();
      int threshold = startThreshold;
      boolean sameThreshold = startThreshold == stopThreshold;

      int dir = ave.getDirection();
      Rectangle aveBounds = new Rectangle(ave.getLineBounds());
      Rectangle trailingEdgeBounds = new Rectangle(trailingEdge.getLineBounds());

      if (!expandBounds(aveBounds, trailingEdgeBounds, dir, run, startThreshold, stopThreshold))
      {
         return false;
      }

      int[] b2 = null;
      boolean doubleTrack = mode == 22 || mode == 25 || mode == 26;
      int[] b;

      if (dir == 90 || dir == 270)
      {
         int startX = aveBounds.x;

         if (dir == 270)
         {
            startX += aveBounds.width;
         }

         // Start and end points, and range
         int range = Math.abs((trailingEdgeBounds.x + trailingEdgeBounds.width) - aveBounds.x) + 2;
         b = new int[range + 1];

         if (doubleTrack)
         {
            b2 = new int[range + 1];
         }

         double m = 0, offset = 0;

         if (mode == 26)
         {
            // Fit a line through the dark pixels to split the two tracks
            LeastSquaresFit f = new LeastSquaresFit();

            for (int b1 = 0; b1 < range; ++b1)
            {
               if (!sameThreshold)
               {
                  threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - b1)) / range);
               }

               int begin = trailingEdgeBounds.y + (((aveBounds.y - trailingEdgeBounds.y) * (range - b1)) / range);
               int end = trailingEdgeBounds.y + trailingEdgeBounds.height + (((aveBounds.y + aveBounds.height - trailingEdgeBounds.y - trailingEdgeBounds.height) * (range - b1)) / range);

               for (int y = begin; y < end; ++y)
               {
                   if (bitmap.pixelAt(startX + (dir == 90 ? b1 : -b1), y) < threshold)
                   {
                      f.accumulate(b1, y);
                   }
               }
            }
            m = f.slope();
            offset = f.intercept();
         }

         for (int b1 = 0; b1 < range; ++b1)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - b1)) / range);
            }

            int begin = trailingEdgeBounds.y + (((aveBounds.y - trailingEdgeBounds.y) * (range - b1)) / range);
            int end = trailingEdgeBounds.y + trailingEdgeBounds.height + (((aveBounds.y + aveBounds.height - trailingEdgeBounds.y - trailingEdgeBounds.height) * (range - b1)) / range);

            int testCenter = doubleTrack ? (begin + end) / 2 : Integer.MIN_VALUE;

            if (mode == 26)
            {
               testCenter = (int)((m * b1) + offset);
            }
            int[] t = b;

            for (int y = begin; y < end; ++y)
            {
               // Past the center the second track is counted
               if (y == testCenter)
               {
                  t = b2;
               } 

               if (bitmap.pixelAt(startX + (dir == 90 ? b1 : -b1), y) < threshold)
               {
                  int newX = b1 + (int)((y - testCenter) * m);

                  if (newX >= 0 && newX <= t.length - 1)
                  {
                     ++t[newX];
                  }
               }
            }
         }

         // For this direction the scan reaches the tracks in the opposite order, so they are
         // swapped to keep b as the same track.
         if (dir == 270 && doubleTrack)
         {
            int[] swap = b;
            b = b2;
            b2 = swap;
         }
      }
      else 
      {
         int int0 = aveBounds.y;

         if (dir == 360)
         {
            int0 += aveBounds.height;
         }

         // Start and end points, and range
         int range = Math.abs((trailingEdgeBounds.y + trailingEdgeBounds.height) - aveBounds.y) + 2;
         b = new int[range + 1];

         if (doubleTrack)
         {
            b2 = new int[range + 1];
         }

         double m = 0, offset = 0;

         if (mode == 26)
         {
            // Fit a line through the dark pixels to split the two tracks
            LeastSquaresFit f = new LeastSquaresFit();

            for (int b1 = 0; b1 < range; ++b1)
            {
               if (!sameThreshold)
               {
                  threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - b1)) / range);
               }

               int begin = trailingEdgeBounds.x + (((aveBounds.x - trailingEdgeBounds.x) * (range - b1)) / range);
               int end = trailingEdgeBounds.x + trailingEdgeBounds.width + (((aveBounds.x + aveBounds.width - trailingEdgeBounds.x - trailingEdgeBounds.width) * (range - b1)) / range);

               for (int x = begin; x < end; ++x)
               {
                  if (bitmap.pixelAt(x, int0 + (dir == 180 ? b1 : -b1)) < threshold)
                  {
                     f.accumulate(b1, x);
                  }
               }
            }
            m = f.slope();
            offset = f.intercept();
         }

         for (int b1 = 0; b1 < range; ++b1)
         {
            if (!sameThreshold)
            {
               // Interpolate the threshold between both edges
               threshold = stopThreshold + (((startThreshold - stopThreshold) * (range - b1)) / range);
            }

            int begin = trailingEdgeBounds.x + (((aveBounds.x - trailingEdgeBounds.x) * (range - b1)) / range);
            int end = trailingEdgeBounds.x + trailingEdgeBounds.width + (((aveBounds.x + aveBounds.width - trailingEdgeBounds.x - trailingEdgeBounds.width) * (range - b1)) / range);

            int testCenter = doubleTrack ? (begin + end) / 2 : Integer.MIN_VALUE;

            if (mode == 26)
            {
               testCenter = (int)((m * b1) + offset);
            }
            int[] t = b;

            // The scan runs from end down to begin so that, as in the other direction, pixels
            // before testCenter go to b.
            for (int x = end; x > begin; --x)
            {
               // Past the center the second track is counted
               if (x == testCenter)
               {
                   t = b2;
               } 

               if (bitmap.pixelAt(x, int0 + (dir == 360 ? -b1 : b1)) < threshold)
               {
                  int newY = b1 + (int)((x - testCenter) * m);

                  if (newY >= 0 && newY <= t.length - 1)
                  {
                     ++t[newY];
                  }
               }
            }
         }

         if (dir == 360 && doubleTrack)
         {
            int[] swap = b;
            b = b2;
            b2 = swap;
         }
      }

      // Find max
      int maxVal = b[0];
      int maxLoc = 0;
      int average = b[0];
      int length = b.length;

      for (int c = 1; c < length; ++c)
      {
         if (b[c] > maxVal)
         {
            maxLoc = c;
            maxVal = b[c];
         }
         average += b[c];
      }
      average /= length;

      // Avoid non-symbol edges, and lower quality images
      if (average * 20 < maxVal) 
      {
         return false;
      }

      // Find max modules in a symbol
      int maxModules = 0;

      if (mode == 21)
      {
         maxModules = 62;
      }
      else if (mode == 20)
      {
         maxModules = 72;
      }
      else if (mode == 22)
      {
         maxModules = 42;
      }
      else if (mode == 25)
      {
         maxModules = 67;
      }
      else if (mode == 26)
      {
         maxModules = 65;
      }
      int[] peaks = new int[maxModules + 1];
      int[] vals = new int[maxModules + 1];
      int x = 0;
      int lastX = -1;

      // Create list of modules
      for (int t = 0; t < length - 1; ++t)
      {
         if ((t == 0 || b[t - 1] < average / 2) && b[t] >= average / 2)
         {
            lastX = t;
         }

         if (b[t] >= average / 2 && b[t + 1] < average / 2 || t == length - 2 && b[t + 1] >= average / 2)
         {
            int finalX = t;
            int maxItem = b[lastX];
            int maxLoc2 = lastX;

            for (int w = lastX; w <= finalX; ++w)
            {
               if (b[w] > maxItem)
               {
                  maxLoc2 = w;
                  maxItem = b[w];
               }
            }
            peaks[x] = maxLoc2;
            vals[x] = maxItem;
            x++;

            // Too many modules
            if (x >= peaks.length)
            {
               break;
            }
         }
      }

      if (resolveMode(x * 2 - 1) == -1)
      {
         return false;
      }

      int[] vals2 = null;
      int x2 = 0;

      // Second track
      if (mode == 22 || mode == 25 || mode == 26)
      {
         int maxVal2 = b2[0];
         int maxLoc3 = 0;
         int average2 = b2[0];

         for (int c = 1; c < length; ++c)
         {
            if (b2[c] > maxVal2)
            {
               maxLoc3 = c;
               maxVal2 = b2[c];
            }
            average2 += b2[c];
         }
         average2 /= length;

         // Avoid non-symbol edges, and lower quality images
         if (average2 * 20 < maxVal2) 
         {
            return false;
         }

         int[] peaks2 = new int[maxModules + 1];
         vals2 = new int[maxModules + 1];
         int lastX2 = -1;

         // Create list of modules
         for (int t = 0; t < length - 1; ++t)
         {
            if ((t == 0 || b2[t - 1] < average2 / 2) && b2[t] >= average2 / 2)
            {
               lastX2 = t;
            }

            if (b2[t] >= average2 / 2 && b2[t + 1] < average2 / 2 || t == length - 2 && b2[t + 1] >= average2 / 2)
            {
               int finalX = t;
               int maxItem = b2[lastX2];
               int maxLoc2 = lastX2;

               for (int w = lastX2; w <= finalX; ++w)
               {
                  if (b2[w] > maxItem)
                  {
                     maxLoc2 = w;
                     maxItem = b2[w];
                  }
               }
               peaks2[x2] = maxLoc2;
               vals2[x2] = maxItem;
               x2++;

               // Too many modules
               if (x2 >= peaks2.length)
               {
                  break;
               }
            }
         }

         if (resolveMode(x2 * 2 - 1) == -1)
         {
            return false;
         }
      }
      StringBuffer sb = new StringBuffer();
      int checkDigit = 0;

      if (mode != 21 && mode != 20)
      {
         if (mode == 22)
         {
            int parity1 = 0;
            int parity2 = 0;

            // Each character is 4 bars, two of them long on each track
            for (int c = 1; c + 4 < x; c += 4)
            {
               int first = 0;
               int second = 0;
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 4; ++t)
               {
                  if (vals[c + t] > maxVal2)
                  {
                     first = t;
                     maxVal2 = vals[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && vals[c + t] > maxVal2)
                  {
                     second = t;
                     maxVal2 = vals[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first && t != second && vals[c + second] < 3 * vals[c + t] / 2)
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
                  if (vals2[c + t] > maxVal3)
                  {
                     first2 = t;
                     maxVal3 = vals2[c + t];
                  }
               }
               maxVal3 = 0;

               // Find second max of the second track
               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && vals2[c + t] > maxVal3)
                  {
                     second2 = t;
                     maxVal3 = vals2[c + t];
                  }
               }

               for (int t = 0; t < 4; ++t)
               {
                  if (t != first2 && t != second2 && vals2[c + second2] < 3 * vals2[c + t] / 2)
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

               if (c < x - 5)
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
         else if (mode == 25)
         {
            if (x2 != x)
            {
               return false;
            }
            int startLevel = (vals[0] + vals[1]) / 2;
            int endLevel = (vals[x - 1] + vals[x - 2]) / 2;
            int[] states = new int[x];

            // Bar state from both tracks, against a level interpolated along the symbol
            for (int c = 0; c < x; ++c)
            {
               int level = (startLevel * (x - c) + endLevel * c) / x;
               int state = 3;

               if (vals[c] > level)
               {
                  state -= 2;
               }
               if (vals2[c] > level)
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
            if (x2 != x)
            {
               return false;
            }
            int maxVal2 = 0;

            for (int c = 0; c < x; ++c)
            {
               if (vals[c] > maxVal2)
               {
                  maxVal2 = vals[c];
               }
            }
            // A bar counts as long when it exceeds 3/4 of the tallest bar on its track. Each long
            // bar sets one bit of one of the 10 codewords, taking the letter and bit from
            // ELEMENT_MAP. Letter 65 is index 0.
            int level = maxVal2 * 3 / 4;
            int[] codewords = new int[10];

            // Long bars of the first track set their codeword bits
            for (int c = 0; c < x; ++c)
            {
               if (vals[c] > level)
               {
                  int index = ELEMENT_MAP[c][2] - 65;
                  byte bit = ELEMENT_MAP[c][3];
                  codewords[index] |= 1 << bit;
               }
            }
            int maxVal3 = 0;

            for (int c = 0; c < x; ++c)
            {
               if (vals2[c] > maxVal3)
               {
                  maxVal3 = vals2[c];
               }
            }
            int level2 = maxVal3 * 3 / 4;

            // Long bars of the second track set their codeword bits
            for (int c = 0; c < x; ++c)
            {
               if (vals2[c] > level2)
               {
                  int index = ELEMENT_MAP[c][0] - 65;
                  byte bit = ELEMENT_MAP[c][1];
                  codewords[index] |= 1 << bit;
               }
            }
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
         for (int c = 1; c + 5 < x; c += 5)
         {
            int c2 = 0;
            int c3 = 0;

            if (mode == 21)
            {
               int maxVal2 = 0;

               // Find first max
               for (int t = 0; t < 5; ++t)
               {
                  if (vals[c + t] > maxVal2)
                  {
                     c2 = t;
                     maxVal2 = vals[c + t];
                  }
               }
               maxVal2 = 0;

               // Find second max
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && vals[c + t] > maxVal2)
                  {
                     c3 = t;
                     maxVal2 = vals[c + t];
                  }
               }

               // Compare second max to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && t != c3 && vals[c + c3] < 3 * vals[c + t] / 2)
                  {
                     return false;
                  }
               }
            }
            else if (mode == 20)
            {
               int maxVal2 = Integer.MAX_VALUE;

               // Find first min
               for (int t = 0; t < 5; ++t)
               {
                  if (vals[c + t] < maxVal2)
                  {
                     c2 = t;
                     maxVal2 = vals[c + t];
                  }
               }
               maxVal2 = Integer.MAX_VALUE;

               // Find second min
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && vals[c + t] < maxVal2)
                  {
                     c3 = t;
                     maxVal2 = vals[c + t];
                  }
               }

               // Compare second min to others for reasonable difference
               for (int t = 0; t < 5; ++t)
               {
                  if (t != c2 && t != c3 && vals[c + c3] > 2 * vals[c + t] / 3)
                  {
                     return false;
                  }
               }
            }

            int weight1 = 4 - c2;

            if (weight1 == 3)
            {
               weight1 = 4;
            }
            else if (weight1 == 4)
            {
               weight1 = 7;
            }

            int weight2 = 4 - c3;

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
            checkDigit += sum;

            if (c < x - 6)
            {
               sb.append((char)(48 + sum));
            }
         }

         if (checkDigit % 10 != 0)
         {
            return false;
         }
      }

      getLinks().add(new BarCode(sb.toString(), -1, -1, ave, trailingEdge, getMode(), source));
      return true;
   }


   /**
    * Pads the edge rectangles across the bars by twice their own thickness so each scan line
    * covers the full bar height; double-track modes get the same padding again on the far side so
    * the second track is inside the rectangle too. The rectangles are changed in place and this
    * always returns true, except in mode 26, which hands off to expandBoundsScan.
    */
   private boolean expandBounds(Rectangle aveBounds, Rectangle trailingEdgeBounds, int dir, int[] run, int startThreshold, int stopThreshold)
   {
      if (mode == 26)
      {
         return expandBoundsScan(aveBounds, trailingEdgeBounds, dir, run, startThreshold, stopThreshold);
      }

      if (dir == 90 || dir == 270)
      {
         int start = 2 * aveBounds.height;
         int start2 = 2 * trailingEdgeBounds.height;

         if (dir == 90)
         {
            aveBounds.y -= start;
            trailingEdgeBounds.y -= start2;
         }
         aveBounds.height += start;
         trailingEdgeBounds.height += start2;

         // Room for the second track
         if (mode == 22 || mode == 25 || mode == 26)
         {
            if (dir == 270)
            {
               aveBounds.y -= start;
               trailingEdgeBounds.y -= start2;
            }
            aveBounds.height += start;
            trailingEdgeBounds.height += start2;
         }
      }
      else 
      {
         int start = 2 * aveBounds.width;
         int start2 = 2 * trailingEdgeBounds.width;

         if (dir == 360)
         {
            aveBounds.x -= start;
            trailingEdgeBounds.x -= start2;
         }
         aveBounds.width += start;
         trailingEdgeBounds.width += start2;

         // Room for the second track
         if (mode == 22 || mode == 25 || mode == 26)
         {
            if (dir == 180)
            {
               aveBounds.x -= start;
               trailingEdgeBounds.x -= start2;
            }
            aveBounds.width += start;
            trailingEdgeBounds.width += start2;
         }
      } 

      return true;
   }


   // Widens the bounds step by step on both sides until the bars end; fails if no end is found within the limit
   private boolean expandBoundsScan(Rectangle aveBounds, Rectangle trailingEdgeBounds, int dir, int[] run, int startThreshold, int stopThreshold)
   {
      // The search limit is 9/129 of the symbol span, and it is stepped in tenths of that plus
      // one. For example, a 430 pixel span gives level 30 and a step of 4. The loop keeps going
      // while a line parallel to the bars still crosses at least 8 transitions, so it stops on the
      // first line past the bar ends.
      if (dir == 90 || dir == 270)
      {
         int level = Math.abs((trailingEdgeBounds.x + trailingEdgeBounds.width) - aveBounds.x) * 9 / 129;

         int cc = level / 10 + 1;
         int a = 0;

         do 
         {
            a += cc;
         } while (bitmap.traceLine(aveBounds.x, aveBounds.y - a, trailingEdgeBounds.x + trailingEdgeBounds.width, trailingEdgeBounds.y - a, run, startThreshold, stopThreshold) >= 8 && a < level);

         // If a reaches the limit, the bars never ended inside the allowed band, so no usable
         // bounds exist and the candidate is dropped.
         if (a >= level)
         {
            return false;
         }
         int b1 = 0;

         do 
         {
            b1 += cc;
         } while (bitmap.traceLine(aveBounds.x, aveBounds.y + aveBounds.height + b1, trailingEdgeBounds.x + trailingEdgeBounds.width, trailingEdgeBounds.y + trailingEdgeBounds.height + b1, run, startThreshold, stopThreshold) >= 8 && b1 < level);

         if (b1 >= level)
         {
            return false;
         }

         // The rectangles are only changed after both sides succeed, so a failure leaves the
         // caller's rectangles untouched.
         aveBounds.height += a + b1;
         trailingEdgeBounds.height += a + b1;
         aveBounds.y -= a;
         trailingEdgeBounds.y -= a;
      }
      else 
      {
         int level = Math.abs((trailingEdgeBounds.y + trailingEdgeBounds.height) - aveBounds.y) * 9 / 129;

         int cc = level / 10 + 1;
         int a = 0;

         do 
         {
            a += cc;
         } while (bitmap.traceLine(aveBounds.x + aveBounds.width + a, aveBounds.y, trailingEdgeBounds.x + trailingEdgeBounds.width + a, trailingEdgeBounds.y + trailingEdgeBounds.height, run, startThreshold, stopThreshold) >= 8 && a < level);

         if (a >= level)
         {
            // Right boundary not found
            return false;
         }
         int b1 = 0;

         do 
         {
            b1 += cc;
         } while (bitmap.traceLine(aveBounds.x - b1, aveBounds.y, trailingEdgeBounds.x - b1, trailingEdgeBounds.y + trailingEdgeBounds.height, run, startThreshold, stopThreshold) >= 8 && b1 < level);

         if (b1 >= level)
         {
            // Left boundary not found
            return false;
         }

         // Growth is applied in one step once both boundaries are found. The far side adds to the
         // width only, while the near side also shifts x back by b1.
         aveBounds.width += a + b1;
         trailingEdgeBounds.width += a + b1;
         aveBounds.x -= b1;
         trailingEdgeBounds.x -= b1;
      }
      return true;
   }


   /**
    * States come in groups of three, each state 0 to 3, packed as s0*16 + s1*4 + s2 into a 6 bit
    * codeword. Values start at index 2, after the leading bars. The last 4 codewords are
    * Reed-Solomon check words. For example, 37 states give (37-4)/3 = 11 codewords, 7 of data and
    * 4 of checks.
    */
   private StringBuffer decodeDigits(int[] vals) 
   {
      int r = (vals.length - 4) / 3;
      int[] codeWord = new int[r];

      // Three bar states make one codeword
      for (int c = 0; c < r; ++c)
      {
         codeWord[c] = vals[c * 3 + 2] * 16 + vals[c * 3 + 3] * 4 + vals[c * 3 + 4];
      }

      int correctable0 = new ReedSolomon(25).correct(codeWord, r - 4, 4);

      if (correctable0 < 0)
      {
         return null;
      }

      // The states are only rewritten from the codewords when the correction actually changed
      // something, so the field extraction below reads corrected values.
      if (correctable0 > 0)
      {
         for (int c = 0; c < r; ++c)
         {
            vals[c * 3 + 2] = codeWord[c] >> 4;
            vals[c * 3 + 3] = codeWord[c] >> 2 & 3;
            vals[c * 3 + 4] = codeWord[c] & 3;
         }
      }
      StringBuffer sb = new StringBuffer();
      // The first two pairs of states are read as base-3 digits. For example, states 1,2 give the
      // value 5, and lookup is type*10+value1. That pair selects the layout, and with it where the
      // check codewords sit and the total state count that must match.
      int type = vals[2] * 3 + vals[3];
      int value1 = vals[4] * 3 + vals[5];

      sb.append(type);
      sb.append(value1);
      sb.append(' ');

      int lookup = type * 10 + value1;
      int startOfCheckDigits = -1;
      int endOfCheckDigits = -1;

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

      // A layout is only accepted when the state count equals endOfCheckDigits exactly. An unknown
      // lookup or a wrong length returns null.
      if (startOfCheckDigits != -1 && vals.length == endOfCheckDigits)
      {
         for (int z = 0; z < 8; ++z)
         {
            sb.append(vals[6 + z * 2] * 3 + vals[6 + z * 2 + 1]);
         }
         sb.append(' ');

         // Only the two longer layouts carry a user data block starting at state 22. Its length
         // depends on the layout and on the format letter: B takes one state per character, N
         // takes two base-3 states per digit and stops at the first value above 9, and C takes
         // three states as a 6 bit index into alphabet, which has 64 entries.
         if (endOfCheckDigits == 52 || endOfCheckDigits == 67)
         {
            if (format.equals("B"))
            {
               int max = endOfCheckDigits == 52 ? 16 : 31;

               for (int z = 0; z < max; ++z)
               {
                  sb.append(vals[22 + z]);
               }
            }
            else if (format.equals("N"))
            {
               int max = endOfCheckDigits == 52 ? 8 : 15;

               for (int z = 0; z < max; ++z)
               {
                  int value = vals[22 + z * 2] * 3 + vals[22 + z * 2 + 1];

                  if (value > 9)
                  {
                     break;
                  }
                  sb.append(value);
               }
            }
            else if (format.equals("C"))
            {
               int max = endOfCheckDigits == 52 ? 5 : 10;

               for (int z = 0; z < max; ++z)
               {
                  int place = vals[22 + z * 3] * 16 + vals[22 + z * 3 + 1] * 4 + vals[22 + z * 3 + 2];

                  sb.append(alphabet[place]);
               }
            }
            sb.append(' ');
         }

         // Each check codeword is printed as two digits, zero-padded below 10. For example, 7 is
         // printed as 07.
         for (int c = 0; c < 4; ++c)
         {
            int value = (vals[startOfCheckDigits + (c * 3)] * 16) 
               + (vals[startOfCheckDigits + (c * 3) + 1] * 4) + vals[startOfCheckDigits + (c * 3) + 2];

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
    * or 11 bits is inverted to 5 or 2 bits, and its position is recorded in sgn0. Any other bit
    * count rejects the symbol. Bit 10 of sgn0 is set when the first value is 659 or more.
    */
   private StringBuffer decodeDataBits(int[] vals2)
   {
      int[] vals = new int[10];
      int sgn0 = 0;
      int power = 1;

      for (int c = 0; c < 10; c++)
      {
         // 13 bit patterns
         int p2 = 1;
         int states = 0;

         for (int c2 = 0; c2 < 13; ++c2)
         {
            if ((vals2[c] & p2) != 0)
            {
               ++states;
            }
            p2 <<= 1;
         }

         if (states == 8 || states == 11)
         {
            // Inverted pattern
            vals2[c] ^= 0x1FFF;
            sgn0 |= power;
            states = 13 - states;
         }
         else if (states != 5 && states != 2)
         {
            return null;
         }
         power <<= 1;
         vals[c] = findCodeword(vals2[c], states);
      }

      if (vals[0] >= 659)
      {
         vals[0] -= 659;
         sgn0 |= 0x400;
      }
      // The last codeword value is halved before it is combined.
      vals[9] /= 2;

      // Combine the codewords into one number
      BigNumber r = new BigNumber(vals[0]);
      BigNumber modulus = new BigNumber(1365);

      for (int c = 1; c < 9; ++c)
      {
         r = r.multiply(modulus).xorShifted(new BigNumber(vals[c]), 0);
      }

      BigNumber total = r.multiply(new BigNumber(636)).xorShifted(new BigNumber(vals[9]), 0);
      total.toString();

      // The inversion flags collected above must agree with the number, otherwise the decode
      // fails.
      if (!total.checkCrc(sgn0))
      {
         return null;
      }

      char[] val = new char[20];

      for (int c = 0; c < 20; ++c)
      {
         val[c] = '0';
      }
      BigNumber[] q = new BigNumber[2];
      q[0] = total;

      // The low 18 decimal digits fill val[19] down to val[2]. Then one base-5 digit and one more
      // decimal digit fill val[1] and val[0]. Whatever is left over is the extra-length field.
      for (int c = 0; c < 18; ++c)
      {
         q = q[0].divideRemainder(10);
         val[19 - c] = (char)(48 + q[1].getLow4Bits());
      }
      BigNumber[] q1 = q[0].divideRemainder(5);

      val[1] = (char)(48 + q1[1].getLow4Bits());
      BigNumber[] q2 = q1[0].divideRemainder(10);

      val[0] = (char)(48 + q2[1].getLow4Bits());
      new String(val);

      long partExtract = q2[0].getLongValue();
      long lengthExtract0;
      int extraLength;

      // The rest holds a number of 0, 5, 9 or 11 digits
      if (partExtract >= 1000100001L)
      {
         lengthExtract0 = partExtract - 1000100001L;
         extraLength = 11;
      }
      else if (partExtract >= 100001L)
      {
         lengthExtract0 = partExtract - 100001L;
         extraLength = 9;
      }
      else if (partExtract >= 1L)
      {
         lengthExtract0 = partExtract - 1L;
         extraLength = 5;
      }
      else 
      {
         lengthExtract0 = 0L;
         extraLength = 0;
      }

      char[] out = new char[20 + extraLength]; 

      for (int c = 0; c < out.length; ++c)
      {
         out[c] = '0';
      }

      for (int c = 0; c < 20; ++c)
      {
         out[c] = val[c];
      }

      String temp = new StringBuffer().append("").append(lengthExtract0).toString();

      if (extraLength > 0)
      {
         for (int c = 0; c < temp.length(); c++)
         {
            out[out.length - 1 - c] = temp.charAt(temp.length() - 1 - c);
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
   private int findCodeword(int val, int oneBits)
   {
      int count = 0;
      int p = oneBits == 2 ? 77 : 1286;
      int q = oneBits == 2 ? 1287 : 0;

      for (int c = 0; c < 8192; ++c)
      {
         int bits = 0, p2 = 1;

         for (int c2 = 0; c2 < 13; ++c2)
         {
            if ((c & p2) != 0)
            {
               ++bits;
            }
            p2 <<= 1;
         }

         if (bits == oneBits) 
         {
            // Bit mirror of the pattern
            int mirror = 0, p3 = c; 

            for (int d = 0; d < 16; ++d)
            {
               mirror = mirror << 1 | p3 & 1;
               p3 >>= 1;
            }
            // Reversing 16 bits and dropping the low 3 bits yields the mirror of the 13 bit
            // pattern. Only the smaller member of each pair is counted, so each pair is visited
            // once.
            int mirror2 = mirror >> 3;

            if (mirror2 >= c)
            {
               if (c == mirror2)
               {
                  // Symmetric patterns are numbered from the end
                  if (c == val)
                  {
                     return p + q;
                  }
                  p--;
               }
               else 
               {
                  if (c == val)
                  {
                     return count + q;
                  }
                  count++;

                  if (mirror2 == val)
                  {
                     return count + q;
                  }
                  count++;
               }
            }
         }
      }
      return -1;
   }
}

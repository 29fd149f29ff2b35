package app.barcode;

import java.awt.Rectangle;
import java.util.HashMap;

class RowDecoder extends LineTracker {
   private static final boolean verbose = false;

   private static final int guardValue = 112;
   private static final int checkValue = 1100;
  
   /**
    * Odd-parity digit patterns, each the module widths of four runs written as decimal digits. For
    * example 3211 is runs of 3,2,1,1 modules, and every entry totals 7. They map to values 0-9.
    */
   private static final int[] oddPatterns = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};  
   /**
    * Even-parity patterns map to values 10-19. Each one is an odd pattern read backwards, for
    * example 3211 becomes 1123.
    */
   private static final int[] evenPatterns = {1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};  
   /**
    * Indexed by the weighted check value 0-9. Entry k is the parity sequence that five digits must
    * show for that value.
    */
   private static final String[] checkPatterns = {"EEOOO", "EOEOO", "EOOEO", "EOOOE", "OEEOO", "OOEEO", "OOOEE", "OEOEO", "OEOOE", "OOEOE"};

   private static HashMap valueTable = null;


   private int digitCount;

   static {
      valueTable = new HashMap();

      for(int c=0; c<10; c++) {
         valueTable.put(new Integer(oddPatterns[c]), new Integer(c));
      }

      for(int c=0; c<10; c++) {
         valueTable.put(new Integer(evenPatterns[c]), new Integer(c+10));
      }
   }

   RowDecoder(int digitCount, DebugOverlay overlay) {
      super(overlay);
      this.digitCount = digitCount;
   }
   
   int computeRun(int x, int y, int runCount, int[] runs, int direction, int bwBound) { return Integer.MAX_VALUE; };
   boolean decodeLine(int runCount, int[] runs, ScanEdge first, ScanEdge second) { return false; };
   double getThreshold() {return 0;};
   double getRatio() {return 0;};
   /**
    * The modes are 11 and 12, and the run counts are 13 and 31. A two-digit read takes 3+4+2+4
    * runs and a five-digit read takes 3+4*5+2*4 runs.
    */
   int getMode() {return digitCount == 2 ? BarCode.PLUS2 : BarCode.PLUS5;};
   int symbolLength(int runCount) {if (digitCount == 2 && runCount == 13) {return 2;} if (digitCount == 5 && runCount == 31) {return 5;} return -1;};
   boolean isComplete() {return false;};
 
   void decodeImage(BarCode initCode, GrayImage image, int[] row, DebugOverlay overlay) {
      int i;
      int j;
      char parities[] = new char[digitCount];
      int          pos = initCode.getPosition();
      DoublePoint  pt1 = initCode.getSecondEdge().getStartPoint();
      DoublePoint  pt2 = initCode.getSecondEdge().getEndPoint();
      double        m1 = initCode.getSecondEdge().getGradient();
      double  offset1 = initCode.getSecondEdge().getIntercept();
      int    boxWidth = initCode.getSecondEdge().getWidth();

      Rectangle bb = initCode.getBoundingRect();
      int   maxDim = Math.max(bb.width, bb.height);

      int lineInc1;
      int lineInc2;
      int sampleInc1;
      int sampleInc2;
      int lineLen;
    
      // compute unit vector L at 90 degrees to line segment;
      double cc = Math.sqrt(m1 * m1 + 1);
      double m2 = m1/cc;
      double c2 = 1/cc;

      // maxDim is projected along and across the edge direction. c2 and m2 are the cosine and sine
      // of the edge slope.
      lineInc1   = (int) (maxDim * c2 * c2);
      lineInc2   = (int) (maxDim * c2 * m2);
    
      // sampleInc2 is the guide line's width projected across the line; it bounds
      // the widths of the bars and spaces read below.

      sampleInc1 = 1;
      sampleInc2 = (int) (boxWidth * c2);
    
      int borderThresh = initCode.getSecondEdge().getBwBound();

      // pos picks one of four rotations. The increments are swapped or negated so the scan always
      // runs away from the edge, and at 180 and 360 the edge is stepped along x instead of y.
      switch (pos) {
         case 90:
            lineInc2 = -lineInc2;
            break;
         case 180:
            sampleInc1 = 0;      
            i = lineInc1;
            lineInc1   = -lineInc2;
            lineInc2   = i;
            break;
         case 270:    
            lineInc1 = -lineInc1;
            break;
         case 360:
            sampleInc1 = 0;
            int temp   = lineInc1;
            lineInc1   = lineInc2;
            lineInc2   = -temp;
            break;
      }

      // Each scan is 1.5 times the projected box extent, so it runs past the end of the symbol.
      lineLen = lineInc1 + lineInc1/2;

      int y0, y1;

      // Record an x-y value and increment the x or y value (i in the loop below)
      // and find the y or x value using the linear function y-y1 = m(x-x1)
    
      if (sampleInc1 != 0) {
         // Step horizontally in image
         y0 = (int) pt1.getYCoord();
         y1 = (int) pt2.getYCoord();
      } else {
         // Step vertically in image
         y0 = (int) pt1.getXCoord();
         y1 = (int) pt2.getXCoord();
      }

      for (i = y0; i <= y1; i++) {
         int x;
         int y;
         int stripNum  = 0;
         
         if (sampleInc1 != 0) {
            // Step horizontally in image
            y = i;
            x = (int) (m1 * y + offset1);
         } else {
            // Step vertically in image
            x = i;
            y = (int) (m1 * x + offset1);
         }

         // row receives alternating run widths, and num is how many runs were found.
         int num = image.traceLine(x, y, x + lineLen, y + lineInc2, row, borderThresh, borderThresh);

         int bound = digitCount == 2 ? 13 : 31;
         // The scan needs at least bound+1 runs plus the gap checked below, or the fixed offsets
         // would read past the valid runs.
         if (num < bound + 1) {
            continue;
         }
         
         // Find the run at which the accumulated width first reaches half the
         // projected guide width.

         int aboveBlack = 0;
         
         int offset2;
         for (offset2=0;offset2<num;offset2++) {
            aboveBlack += row[offset2];
            if (aboveBlack >= sampleInc2/2) {
               break;
            }
         }

         if (offset2==num) {
            // At the end and no crossing ever occurred.  Try the next line scan.
            continue;
         }

         // Even indices are runs before the black start bar. Only an odd index lines up the guard
         // offsets below.
         if (offset2 % 2 == 0) {
            // This decoder requires a first black-space crossing.  Any other kind and the
            // decoder is "broken".  
            continue;
         }

         if (row[offset2] < sampleInc2/3) {
            // If the first bar is too narrow then just bail.
            continue;
         }

         // The run at offset2+bound+1 is the space after the last group, so it must exist.
         if (offset2 + bound + 2 > num) {
            continue;
         }

         if (row[offset2+bound+1] < sampleInc2/4) {
            // After the "dash" bar, there's a "gap" space.  It should be sufficiently wide.
            continue;
         }

         for (j=1; j<bound+1; j++) {
            if (row[offset2+j] > sampleInc2) {
               // All of the bars and spaces must be no wider than the projected guide width.
               break;
            }
         }

         if (j < bound+1) {
            // Didn't find all good cutoff.  Try the next scan line.
            continue;
         }
  
         // All tests so far are consistent with the presence of an overlay barcode.

         if (lookupGroupValue(0, row[offset2], row, offset2+1) != guardValue) {
            continue;
         }
           
         // found a copy of the leading guard pattern.  Values of 10 and above are
         // even-parity patterns; their digit is the value read less 10.
        
         int groupValue = lookupGroupValue(1, row[offset2], row, offset2+4);
         if (groupValue < 0) {
            continue;
         }
         
         // Digits build up in decimal as they are read. For example 4 then 7 gives key 47.
         int  key = groupValue < 10 ? groupValue : groupValue - 10;
         parities[0] = groupValue < 10 ? 'O' : 'E';
      
         // check to see if this next part is the check pattern.  If not then jump
         // to the next scan line.
        
         if (lookupGroupValue(2, row[offset2], row, offset2+8) != checkValue) {
            continue;
         };
      
         // found a copy of the check pattern.  
         groupValue = lookupGroupValue(3, row[offset2], row, offset2+10);
         if (groupValue < 0) {
            continue;
         }
         
         key  = (key*10) + (groupValue < 10 ? groupValue : groupValue - 10);
         parities[1] = groupValue < 10 ? 'O' : 'E';
         
         if (digitCount == 5) {
            if (lookupGroupValue(4, row[offset2], row, offset2+14) != checkValue) {
               continue;
            }
            
            groupValue = lookupGroupValue(5, row[offset2], row, offset2+16);
            if (groupValue < 0) {
               continue;
            }
      
            key  = (key*10) + (groupValue < 10 ? groupValue : groupValue - 10);
            parities[2] = groupValue < 10 ? 'O' : 'E';
            
            if (lookupGroupValue(6, row[offset2], row, offset2+20) != checkValue) {
               continue;
            }
            
            groupValue = lookupGroupValue(7, row[offset2], row, offset2+22);
            if (groupValue < 0) {
               continue;
            }
      
            key  = (key*10) + (groupValue < 10 ? groupValue : groupValue - 10);
            parities[3] = groupValue < 10 ? 'O' : 'E';
            
            if (lookupGroupValue(8, row[offset2], row, offset2+26) != checkValue) {
               continue;
            }
            
            groupValue = lookupGroupValue(9, row[offset2], row, offset2+28);
            if (groupValue < 0) {
               continue;
            }
      
            key  = (key*10) + (groupValue < 10 ? groupValue : groupValue - 10);
            parities[4] = groupValue < 10 ? 'O' : 'E';
         }
         
         boolean ok = false;
         
         if (digitCount == 2) {
            // For a two-digit read, key mod 4 selects the parity pair. For example 47 mod 4 is 3,
            // which requires E,E.
            int mod4 = key % 4;
            if (((mod4 == 0) && (parities[0] == 'O') && (parities[1] == 'O')) ||
                ((mod4 == 1) && (parities[0] == 'O') && (parities[1] == 'E')) ||
                ((mod4 == 2) && (parities[0] == 'E') && (parities[1] == 'O')) ||
                ((mod4 == 3) && (parities[0] == 'E') && (parities[1] == 'E'))) {
               ok = true;
            }
         } else {
            // Digits 1, 3 and 5 (from the low-order end) are weighted 3, digits 2 and 4 are weighted 9.
            int kTry = key;
            int oddSum = kTry % 10;    // low-order digit
            kTry = kTry / 10;
            int evenSum = kTry % 10;
            kTry = kTry / 10;
            oddSum += kTry % 10;
            kTry = kTry / 10;
            evenSum += kTry % 10;
            kTry = kTry / 10;
            oddSum += kTry % 10;
      
            // For example key 12345 gives oddSum 5+3+1=9 and evenSum 4+2=6, so (27+54)%10 is 1 and
            // the required parities are EOEOO.
            int totParity = ((oddSum*3)+(evenSum*9)) % 10;
         
            ok = new String(parities).equals(checkPatterns[totParity]);
         }
         
         if (ok == true) {
            int deltaX;
            int deltaY;
            int offset;
            
            if (sampleInc1 != 0) { // step horizontally in the image 
               // aboveBlack is split between the x and y steps by slope, so the blob is placed at
               // the start bar's crossing point instead of the scan start.
               offset = (int)(aboveBlack/(1 + Math.abs(m1)));
               deltaX = offset;
               deltaY = aboveBlack-offset;
            } else {
               // step vertically in the image
               offset = (int)(aboveBlack/(1 + Math.abs(m1)));
               deltaY = offset;
               deltaX = aboveBlack-offset;
            }
            if (lineInc1 < 0) {
               deltaX = -deltaX;
            }
            if (lineInc2 < 0) {
               deltaY = -deltaY;
            }
            findOrAddBlobPerThread(x + deltaX, y + deltaY, row, offset2 + 1, 
                                   7, pos, key, true, borderThresh);
         }
      }
    
      // The scans above were added per thread; they join the shared list here.
      clearScans();
      filterBlobs(-1);
      // If no scan decoded and agreed, no code is attached.
      if (getPrimaryBlobs().size() == 0) {
         return;
      }

      {
         int maxCount = 0;
         int maxIndex = 0;
      
         // The blob read by the most scans wins. On a tie the first one found is kept.
         for (i=0; i<getPrimaryBlobs().size(); i++) {
            int count = ((ScanEdge) getPrimaryBlobs().get(i)).getScans().size();
            if (count > maxCount) {
               maxCount = count;
               maxIndex = i;
            }
         }
      
         ScanEdge best = (ScanEdge) getPrimaryBlobs().get(maxIndex);
         getPrimaryBlobs().clear();
         getPrimaryBlobs().add(best);      
         best.fixWidth();
         best.trace(image, row, false, overlay);
         ScanEdge farEdge = new ScanEdge(digitCount, best);
      

         // The origin is taken as the decoded key. Zero-padding to digitCount digits keeps leading
         // zeros, for example 7 becomes "07".
         String text = transformKey(best.getOrigin()+"");
      
         BarCode code = new BarCode(text, -1, -1, best, farEdge, getMode(), overlay);
         code.setText(text);
         code.setReadCount(maxCount);
         code.updateBounds();
         // A code already attached is replaced only when the new read count is at least as high.
         if (initCode.getNext() == null || initCode.getNext().getReadCount() <= code.getReadCount()) {
            initCode.setNext( code );
         }
         return;
      }
   }
 
 
   /**
    * Decodes one group of runs into a value by rounding each run to whole modules. Position 0 is
    * three runs scaled to 4 modules, even positions are two runs scaled to 2, and odd positions
    * are four runs scaled to 7. Returns guardValue, checkValue, 0-19 for a digit, or -1 when
    * nothing matches.
    */
   private final int lookupGroupValue(int position, int boxWidth, int[] row, int offset) {
      int base = 0;
      
      int count;
      int scale;
      
      if (position == 0) {
         count = 3;
         scale = 4;
      } else {
         if (position % 2 == 0) {
            count = 2;
            scale = 2;
         } else {
            count = 4;
            scale = 7;
         }
      }
      
      int[]   scaledCounts   = new int[count];
      int[]   rems    = new int[count];
      
      for (int c=0; c<count; c++) {
         scaledCounts[c] = row[offset + c]*scale;
         base += row[offset + c];
         if (base > boxWidth) {
            // The symbol may not be wider than the projected boxWidth.
            return -1;
         }
      }
         
      int[]   workBuffer  = new int[count];

      System.arraycopy(scaledCounts, 0, workBuffer, 0, count);
      
      for (int c=0; c<count; c++) {
         // Each scaled run divided by the group's total width gives modules. For example runs
         // 6,3,3 scaled by 4 are 24,12,12 over base 12, which is 2,1,1, so the guard reads 211 and
         // not 112.
         int digit = workBuffer[c] / base;
         int rem   = workBuffer[c] % base;
         
         if (digit == 0 || rem > base/2) {
            // Every element is at least one module wide; a remainder above half a
            // module rounds up.
            digit++;
            rem = rem-base;
         }
            
         rems[c] = rem;
         if (c != count-1) {
            // alocate the remainder to the next block

            workBuffer[c+1] += rem;
         }
         workBuffer[c] = digit;
      }
      
      if (position == 0) {
         // first guard block
         return workBuffer[0]*100 + workBuffer[1]*10 + workBuffer[2] == 112 ? guardValue : -1;
      }
       
      if (position % 2 == 0) {
         // check block between digits
         return workBuffer[0]*10 + workBuffer[1]==11 ? checkValue : -1;
      }
      
      Object result;
      
      // Attempt to resolve any outstanding issues of ambiguity.  Not really
      // resolve the issues; but, instead, say "good" or "not good".
      
      result = valueTable.get(new Integer(workBuffer[0]*1000 + workBuffer[1]*100 + workBuffer[2]*10 + workBuffer[3]));
      
      if (result != null) {
         // Found a match...
         return ((Integer) result).intValue();
      }
      
      // Not found?  Then something is ambiguous.  Round the element with the
      // largest remainder the other way and try again.
      
      int maxIndex = 0;
      int maxRem   = Math.abs(rems[0]);
      
      // This loop never looks at the last run. Its remainder cannot be carried anywhere, so
      // flipping it would not change the earlier runs.
      for (int c=1; c < count-1; c++) {
         if (Math.abs(rems[c]) > maxRem) {
            maxIndex = c;
            maxRem   = Math.abs(rems[c]);
         }
      }

      System.arraycopy(scaledCounts, 0, workBuffer, 0, count);

      for (int c=0; c<count; c++) {
         int digit = workBuffer[c] / base;
         int rem   = workBuffer[c] % base;
         
         // The retry rounds the largest-remainder run the opposite way from the first pass. Every
         // other run is rounded as before.
         if (digit == 0) {
            // same case as before.
            digit++;
            rem = rem-base;
         } else if (c == maxIndex) {
            // round up unless more than half a module remains
               
            if (rem <= base/2) {
               digit++;
               rem = rem-base;
            }
         } else if (rem > base/2) {
            // other elements round up when more than half a module remains.
            digit++;
            rem = rem-base;
         }
            
         if (c != count-1) {
            // alocate the remainder to the next block
            workBuffer[c+1] += rem;
         }
         workBuffer[c] = digit;
      }
      
      result = valueTable.get(new Integer(workBuffer[0]*1000 + workBuffer[1]*100 + workBuffer[2]*10 + workBuffer[3]));
      if (result != null) {
         // Found a match...
         return ((Integer) result).intValue();
      }
      
      // Executing the algorithm right-to-left.  The same as left-to-right except 
      // that this reverses the bias left-to-right to right-to-left.  More brute force.
      
      System.arraycopy(scaledCounts, 0, workBuffer, 0, count);
      
      // The same rounding runs from the last run back to the first, so the carried error builds up
      // on the left instead of the right.
      for (int d=count-1; d>=0; d--) {
         int digit = workBuffer[d] / base;
         int rem   = workBuffer[d] % base;
         
         if (digit == 0 || rem > base/2) {
            // Every element is at least one module wide; a remainder above half a
            // module rounds up.
            digit++;
            rem = rem-base;
         }
            
         rems[d] = rem;
         if (d != 0) {
            // alocate the remainder to the previous block

            workBuffer[d-1] += rem;
         }
         workBuffer[d] = digit;
      }

      result = valueTable.get(new Integer(workBuffer[0]*1000 + workBuffer[1]*100 + workBuffer[2]*10 + workBuffer[3]));
      
      if (result != null) {
         // Found a match...
         return ((Integer) result).intValue();
      }
      
      maxIndex = count-1;
      maxRem   = Math.abs(rems[count-1]);
      
      // The loop stops before index 0, so the first run is never chosen here. That mirrors the
      // left-to-right search, which never chooses the last run.
      for (int c=count-1; c>0; c--) {
         if (Math.abs(rems[c]) > maxRem) {
            maxIndex = c;
            maxRem   = Math.abs(rems[c]);
         }
      }
      
      System.arraycopy(scaledCounts, 0, workBuffer, 0, count);
      
      for (int d=count-1; d>=0; d--) {
         int digit = workBuffer[d] / base;
         int rem   = workBuffer[d] % base;
         
         if (digit == 0) {
            // every element is at least one module wide
            digit++;
            rem = rem-base;
         } else if (d == maxIndex) {
            // round up unless more than half a module remains
            if (rem <= base/2) {
               digit++;
               rem = rem-base;
            }
         } else if (rem > base/2) {
            // other elements round up when more than half a module remains.
            digit++;
            rem = rem-base;
         }
            
         if (d != 0) {
            // alocate the remainder to the previous block

            workBuffer[d-1] += rem;
         }
         workBuffer[d] = digit;
      }

      result = valueTable.get(new Integer(workBuffer[0]*1000 + workBuffer[1]*100 + workBuffer[2]*10 + workBuffer[3]));
      
      if (result != null) {
         return ((Integer) result).intValue();
      }

      return -1;
   }
   
   String transformKey(String inKey) {
      String result = inKey;
      
      // Short keys are left-padded with zeros. Keys of digitCount length or longer come back
      // unchanged.
      while (result.length() < digitCount) {
          result = "0" + result;
      }
      return result;
   }
}

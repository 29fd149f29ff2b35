/*
 * Finds candidate bar regions in a grayscale image by flood-filling connected pixels darker than a
 * threshold. The constructor first calls refineThreshold, which samples the middle row of each
 * 20-pixel band, marks fully dark blocks, may move the threshold between two histogram peaks, and
 * tags solidly dark interior blocks that fills must not enter. It then either scans the bands
 * itself through findRegions, floodFill, fillRun and scanLine, or splits them among BarScanWorker
 * threads and merges their output through a ResultCollector. Both paths append Roi results to
 * regions, which getRegions exposes.
 */
package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

class BarRegionFinder {

  private static final boolean debug = false;
  /**
   * Side of the square blocks used for sampling and for the blocks grid; the sample row of block
   * row r is r * BLOCK_SIZE + 10.
   */
  static final int BLOCK_SIZE = 20;

  private DebugOverlay listener;
  private Histogram stats;
  private int width;
  private int height;
  private GrayImage image;
  private int threshold;
  private ArrayList regions;
  /**
   * Per-pixel fill marks indexed [y][x]: a pixel is set to 1 once it has been filled or used as a
   * fill start, so it is not seeded again.
   */
  private byte[][] visited;
  /**
   * Block grid indexed [block row][block column]: 0 unknown, 1 when the sampled row is dark across
   * all 20 pixels of that block, 2 when the block and all eight neighbours are nonzero; fills stop
   * at value-2 blocks.
   */
  private byte[][] blocks;
  /**
   * Seed points waiting to be filled, each packed as x << 16 | y, so y must stay below 65536 and x
   * below 32768 for the decode to give them back.
   */
  private Stack pending = new Stack();

  BarRegionFinder(int mode, int width, int height, GrayImage image, int threshold,
                  Histogram stats, int processorCount, DebugOverlay listener) {
    this.listener = listener;
    this.stats = stats;
    this.width = width;
    this.height = height;
    this.image = image;
    this.threshold = threshold;
    regions = new ArrayList();
    
    // Block rows round up so a partial band at the bottom still gets a row, while block columns
    // round down; e.g. an image 105 wide and 50 high gives 3 rows and 5 columns, and the grid gets
    // one spare row and column.
    int iRows = height / BLOCK_SIZE;
    if (height % BLOCK_SIZE > 0) iRows++;
    int iCols = width / BLOCK_SIZE;
    blocks = new byte[iRows + 1][iCols + 1];
    // Must run before scanning: it fills blocks and may replace the threshold, and it reads
    // this.threshold, which was set just above.
    this.threshold = refineThreshold(image, iRows, iCols, stats);
    visited = new byte[height][width];
    
    // A positive processor count splits the bands among threads; zero or less scans every band on
    // this thread.
    if (processorCount > 0) {
      scanInParallel(mode, image, iRows, iCols, processorCount);
    }
    else {
      findRegions(mode, image, iRows, iCols);
    }
    
  }

  // Refine the threshold on the basis of what is found in the centre of
  // each block on the image.  Also marks 'undoubtedly bar' blocks.
  private int refineThreshold(GrayImage image, int iRows, int iCols,
                               Histogram stats) {

    // Counts blocks marked 1; the second pass that promotes interior blocks runs only when at
    // least nine are found, the size of one 3 by 3 neighbourhood.
    int trueCount = 0;
    // While the histogram is not computed, every sampled pixel is also counted into it.
    boolean histogramComputed = stats.isComputed();

    for (int iRow = 0; iRow < iRows; iRow++) {
      int MidY = iRow * BLOCK_SIZE + 10;
      int iBlockCol = 0;
      int iBlockWidth = 0;
      int nBelowThreshold = 0;
      // Walks the whole row in 20-pixel segments; pixels that do not complete a segment are not
      // judged, e.g. a width of 105 leaves the last 5 unused.
      for (int iCol = 0; iCol < width; iCol++) {
        int val = image.pixelAt(iCol, MidY);
        if (!histogramComputed) stats.histogram[val]++;
        if (val < this.threshold) nBelowThreshold++;
        iBlockWidth++;
        if (iBlockWidth == BLOCK_SIZE) {
          if (nBelowThreshold == BLOCK_SIZE) {
            trueCount++;
            blocks[iRow][iBlockCol] = 1;
          }
          iBlockCol++;
          iBlockWidth = 0;
          nBelowThreshold = 0;
        }
      }
    }

    if (trueCount >= 9) {
      // Only interior blocks can be promoted, since their 3 by 3 neighbourhood must lie inside the
      // grid; cells already set to 2 still count as nonzero.
      for (int iRow = 1; iRow < iRows - 1; iRow++) {
        for (int iCol = 1; iCol < iCols - 1; iCol++) {
          boolean allTrue = true;
          for (int nRow = -1; nRow <= 1; nRow++) {
            for (int nCol = -1; nCol <= 1; nCol++) {
              if (blocks[iRow + nRow][iCol + nCol] == 0) {
                allTrue = false;
                break;
              }
            }
            if (!allTrue) break;
          }
          if (allTrue) blocks[iRow][iCol] = 2;
        }
      }
    }

    if (!stats.isComputed()) {
      stats.computePeaks();
      // The threshold changes only when the histogram has two peaks and clamping moves it;
      // threshold here is the field, so the new value is kept.
      if (stats.hasTwoPeaks() && stats.clampToPeakMidpoint(threshold) != threshold){
      	threshold = stats.clampToPeakMidpoint(threshold);
      	// Here we have a new threshold.  So redo the good patches as the old ones could
        // be wrong.
        
        for (int iRow = 0; iRow < iRows; iRow++) {
	        for (int iCol = 0; iCol < iCols; iCol++) {
	        	blocks[iRow][iCol] = 0;
	        }
        }
	      // Repeats the sampling with the new threshold to rebuild the marks; its return value is
	      // the same field, so it is not stored.
	      refineThreshold(image, iRows, iCols, stats);
      }
    }
    return threshold;
  }

  private void findRegions(int mode, GrayImage image, int iRows, int iCols) {
    //Creates a set of Roi in ArrayList regions
    Roi roi = null;
    // One fill helper serves every Roi made here and is reset after each seed's fill completes.
    RoiFill fill = new RoiFill(0, width, height, listener);

    for (int iRow = 0; iRow < iRows; iRow++) {
      int MidY = iRow * BLOCK_SIZE + 10;
      // Starting at 255 lets a dark pixel in column 0 count as a light-to-dark edge whenever the
      // threshold is at most 255.
      int prevval = 255;
      for (int iCol = 0; iCol < width; iCol++) {
        int ThisVal = image.pixelAt(iCol, MidY);
        // A fill starts only at the left edge of a dark run on the sampled row that no earlier
        // fill has reached.
        if (prevval >= threshold && ThisVal < threshold && visited[MidY][iCol] == 0) {
          if (roi == null) roi = new Roi(fill, listener);
          //Do a fill
          floodFill(iCol, MidY, roi, true);
          // Drains seeds found above and below each filled run until the connected dark area is
          // complete; e.g. x 5, y 3 is packed as 327683 and decoded back to 5 and 3.
          while (!pending.empty()) {
            int loc = ((Integer) pending.pop()).intValue();
            int Nx = loc >> 16;
            int Ny = loc & 0x0000FFFF;
            floodFill(Nx, Ny, roi, true);
          }
          // When split accepts the Roi into regions, a new Roi is made for the next seed;
          // otherwise the same one is reset and reused.
          if (roi.split(mode, regions)) {
            roi = null;
          }
          else {
            roi.reset();
          }
          fill.reset();
        }
        prevval = ThisVal;
      }
    }
  }

  /**
   * Rejects at once unless the pixel left of (x, y) is dark, then walks left to the start of that
   * dark run and refills the bar there without gap bridging. The bar passes only if its width and
   * height are both at least a quarter and under three quarters of the Roi's; e.g. a Roi 100 wide
   * and 40 high needs a bar width from 25 to 74 and a height from 10 to 29.
   */
  boolean isRegionValid(int x, int y, Roi roi) {

    //Is region valid?
    //  Head to the beginning, then fill the bar,
    //  and test if it covers between a quarter and three quarters of the region.
    if (image.pixelAt(x - 1, y) >= threshold) return false;
    int VisitX = x;
    while (image.pixelAt(VisitX - 1, y) < threshold) VisitX--;

    Rectangle rect = roi.getPolygon().getBounds();

    // Clip the bounds to the image.
    if (((rect.y < 0) || (rect.y + rect.height >= height)) ||
      ((rect.x < 0) || (rect.x + rect.width >= width))) {
      // Clipping keeps the clearing loop below inside the visited array.
      rect = rect.intersection(new Rectangle(0, 0, width, height));
    }

    // Clears fill marks inside the Roi's bounds so the bar's pixels can be filled again; marks
    // outside stay set.
    for (int Ny = rect.y; Ny < rect.y + rect.height; Ny++) {
      for (int Nx = rect.x; Nx < rect.x + rect.width; Nx++) {
        visited[Ny][Nx] = 0;
      }
    }

    //Fill the bar.
    Roi r = new Roi(null, listener);
    floodFill(VisitX, y, r, false);
    while (!pending.empty()) {
      int loc = ((Integer) pending.pop()).intValue();
      int Nx = loc >> 16;
      int Ny = loc & 0x0000FFFF;
      floodFill(Nx, Ny, r, false);
    }

    if (r.height() >= 3 * roi.height() / 4 || r.width() >= 3 * roi.width() / 4) return false;
    if (r.height() < roi.height() / 4 || r.width() < roi.width() / 4) return false;
    return true;
  }

  int getThreshold() {
    return this.threshold;
  }

  /**
   * Fills the run starting at (x, y), then pushes seeds from the rows just above and below; with
   * bridging on, a row with no edge in range sends the search one row further, so a one-row gap
   * does not split a bar. A row outside the image returns -1, not 0, so no further row is tried
   * there.
   */
  private void floodFill(int x, int y, Roi roi, boolean bUseHorzInterp) {
    if (visited[y][x] != 0) return;
    int maxright = fillRun(x, y, roi, bUseHorzInterp);
    if (scanLine(x, maxright, y - 1, bUseHorzInterp) == 0 && bUseHorzInterp)
      scanLine(x, maxright, y - 2, bUseHorzInterp);
    if (scanLine(x, maxright, y + 1, bUseHorzInterp) == 0 && bUseHorzInterp)
      scanLine(x, maxright, y + 2, bUseHorzInterp);
  }

  /**
   * Extends rightwards from x until the pixel is light or lies in a block marked 2, and returns
   * the last added column, or x - 1 when none was added; the start is marked visited even then.
   * With bridging on, a single light pixel followed by a dark one does not end the run.
   */
  private int fillRun(int x, int y, Roi roi, boolean bUseHorzInterp) {
    //fillRun fills in a horizontal run from x,y
    visited[y][x] = 1;
    int blockrow = y / BLOCK_SIZE;
    if (bUseHorzInterp) {
      while (blocks[blockrow][x / BLOCK_SIZE] != 2 &&
        (image.pixelAt(x, y) < threshold || image.pixelAt(x + 1, y) < threshold)) {
        visited[y][x] = 1;
        roi.add(x++, y);
      }
    }
    else {
      while (blocks[blockrow][x / BLOCK_SIZE] != 2 &&
        image.pixelAt(x, y) < threshold) {
        visited[y][x] = 1;
        roi.add(x++, y);
      }
    }
    return x - 1;
  }

  /**
   * Walks left from leftx to the start of the dark run there, then counts each light-to-dark edge
   * up to rightx, pushing only unvisited edge pixels as seeds but counting visited ones too. With
   * bridging on, an edge needs two light pixels before the dark one, matching the one-pixel gaps
   * fillRun crosses.
   */
  private int scanLine(int leftx, int rightx, int y, boolean bUseHorzInterp) {
    //scanLine counts the number of blobs to the row y between leftx and rightx
    if (y < 0 || y >= height) return -1;
    int nBlobs = 0;

    //  Step back to the beginning
    int tx = leftx;
    if (bUseHorzInterp) {
      while (image.pixelAt(tx - 1, y) < threshold ||
        image.pixelAt(tx - 2, y) < threshold) tx--;
    }
    else {
      while (image.pixelAt(tx - 1, y) < threshold) tx--;
    }

    //Now scan along the row looking for edges, and rightwards edges
    //to create seed points.
    if (bUseHorzInterp) {
      while (tx <= rightx) {
        if (image.pixelAt(tx - 2, y) >= threshold &&
          image.pixelAt(tx - 1, y) >= threshold &&
          image.pixelAt(tx, y) < threshold) {
          if (visited[y][tx] == 0) {
            int pos = tx << 16 | y;
            Integer Npos = new Integer(pos);
            pending.push(Npos);
          }
          nBlobs++;
        }
        tx++;
      }
    }
    else {
      while (tx <= rightx) {
        if (image.pixelAt(tx - 1, y) >= threshold &&
          image.pixelAt(tx, y) < threshold) {
          if (visited[y][tx] == 0) {
            int pos = tx << 16 | y;
            Integer Npos = new Integer(pos);
            pending.push(Npos);
          }
          nBlobs++;
        }
        tx++;
      }
    }
    return nBlobs;
  }

  Iterator getRegions() {
    return regions.iterator();
  }

  /**
   * Uses at most one thread per block row and spreads the block rows so the first leftover threads
   * get one extra; e.g. 10 rows on 4 processors give block rows 0 to 3, 3 to 6, 6 to 8 and 8 to
   * 10, end excluded, then times 20 pixels and capped at the image height.
   */
  private void scanInParallel(int mode, GrayImage image, int iRows, int iCols, int processorCount) {
    int tot_dims = iRows;
    int nThreads = tot_dims;
    if (tot_dims >= processorCount) nThreads = processorCount;
    int baseRows = tot_dims / nThreads;
    int leftover_dims = tot_dims % nThreads;
    int startRows[] = new int[nThreads];
    int endRows[] = new int[nThreads];
    
    for (int ii = 0; ii < nThreads; ii++) {
    	int istartrow = ii * baseRows + Math.min(ii, leftover_dims);
    	int iendrow = istartrow + baseRows;
    	if (ii < leftover_dims) iendrow++;
    	startRows[ii] = istartrow * BLOCK_SIZE;
    	endRows[ii] = iendrow * BLOCK_SIZE;
    	if (endRows[ii] > height) endRows[ii] = height;
    }

    Thread[] Threads = new Thread[nThreads];
    ResultCollector collector = new ResultCollector(nThreads, width, startRows, endRows, listener);
    for (int ii = 0; ii < nThreads; ii++) {
      // Each worker shares the blocks grid, the regions list and the collector, and keeps its own
      // visited marks and seed stack.
      BarScanWorker scanner = new BarScanWorker(width, height, startRows[ii], endRows[ii],
        image, threshold, ii, collector, blocks, mode, regions, listener);
      Threads[ii] = new Thread(scanner, "barscan"+ii);
    }
    
    for (int ii = 0; ii < nThreads; ii++) {
      Threads[ii].start();
    }
    
    // An interrupt does not end the wait for the workers; it is kept for the caller.
    boolean interrupted = false;
    // Waits for all workers before merging, since the collector needs the edge Rois of every band.
    for (int ii = 0; ii < nThreads; ii++) {
      while (Threads[ii].isAlive()) {
        try {
          Threads[ii].join();
        }
        catch (InterruptedException ee) {
          interrupted = true;
        }
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    
    // Joins Rois that touched band edges and adds the results to regions.
    collector.collectRegions(mode, regions);
    
  }
  
}

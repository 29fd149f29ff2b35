/*
 * Scans one horizontal band of the image on its own thread, running the same dark-pixel fill as
 * BarRegionFinder but limited to rows startRow to endRow - 1. run visits sample rows across the
 * band and fills each new dark run it meets. A finished Roi that comes within one row of a band
 * edge is passed to the shared ResultCollector under this band's index, and any other goes to
 * Roi.split, which may add it to the shared results list. Fill marks are stored per band, offset
 * by startRow.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A worker class that looks for bars in a horizontal band of the image.
 */

class BarScanWorker implements Runnable {

  private final static boolean verbose = false;
  private int width;
  private int height;
  private int startRow;
  private int endRow;
  private GrayImage image;
  private int threshold;
  private int index;
  private ResultCollector collector;
  /**
   * Band-local fill marks indexed [y - startRow][x], so bands do not see each other's fills.
   */
  private byte[][] visited;
  /**
   * The block grid built by BarRegionFinder, indexed by absolute block row and only read here.
   */
  private byte[][] blocks;
  private int mode;
  private ArrayList results;
  private DebugOverlay listener;
  private Stack pending;


  BarScanWorker(int width, int height, int start, int end,
                GrayImage image, int threshold, int index, ResultCollector collector,
                byte[][] blocks, int mode, ArrayList results, DebugOverlay listener) {
    this.width = width;
    this.height = height;
    this.startRow = start;
    this.endRow = end;
    this.image = image;
    this.threshold = threshold;
    this.index = index;
    this.collector = collector;
    this.blocks = blocks;
    this.mode = mode;
    this.results = results;
    this.listener = listener;
    pending = new Stack();
    int rows = end - start;
    visited = new byte[rows][width];
  }

  public void run() {
    int iBlockHeight = BarRegionFinder.BLOCK_SIZE;

    Roi roi = null;
    RoiFill fill = null;
    boolean bUseHorzInterp = true;

    // QR mode samples every 10 rows instead of 20 and turns off gap bridging.
    if (mode == BarCode.QR) {
      iBlockHeight = iBlockHeight / 2;
      bUseHorzInterp = false;
    }

    //Creates a set of Rois in ArrayList results
    int y = startRow;
    // Sample rows start at startRow and step by the block height, with endRow - 1 always scanned
    // last; e.g. a band of rows 60 to 119 with step 20 samples 60, 80, 100 and 119.
    while (true) {
      int prevval = 255;
      for (int iCol = 0; iCol < width; iCol++) {
        int ThisVal = image.pixelAt(iCol, y);
        if (prevval >= threshold && ThisVal < threshold && visited[y - startRow][iCol] == 0) {
          // The fill helper is made lazily with the band's offset and height; both helper and Roi
          // are dropped after an edge Roi is handed over, so that Roi keeps its own.
          if (fill == null) fill = new RoiFill(startRow, width, endRow - startRow, listener);
          if (roi == null) roi = new Roi(fill, listener);
          //Do a fill
          fillSeed(iCol, y, roi, bUseHorzInterp);
          while (!pending.empty()) {
            int loc = ((Integer) pending.pop()).intValue();
            int Nx = loc >> 16;
            int Ny = loc & 0x0000FFFF;
            fillSeed(Nx, Ny, roi, bUseHorzInterp);
          }
          //was edge?
          if (roi.getTopEdgeDistance() <= 1 || roi.getBottomEdgeDistance() <= 1) {
            collector.addEdgeRoi(index, roi);
            roi = null;
            fill = null;
          }
          else {
            if (roi.split(mode, results)) {
              roi = null;
            }
            else {
              roi.reset();
            }
            fill.reset();
          }
        }
        prevval = ThisVal;
      }
      if (y == (endRow - 1)) break;
      if ((y + iBlockHeight) > (endRow - 1)) {
        y = endRow - 1;
      }
      else {
        y = y + iBlockHeight;
      }
    }
  }

  /**
   * Keeps the search inside the band: at the band's first or last row, when that row is not the
   * image edge, it records an edge distance of 0; with bridging on, when the adjacent row holds no
   * edge and the row two away is outside the band, it records 1, since the gap might continue into
   * the next band.
   */
  private void fillSeed(int x, int y, Roi roi, boolean bHorzInterp) {
    if (visited[y - startRow][x] != 0) return;
    int maxright = fillRun(x, y, roi, bHorzInterp);
    //Take a look at the lines above and below, if any exist.
    //if an unfilled spot below or above is found, collect it in pending
    if (y > startRow) {
      if (scanLine(x, maxright, y - 1, bHorzInterp) == 0 && bHorzInterp) {
        if (y > startRow + 1)
          scanLine(x, maxright, y - 2, bHorzInterp);
        else
          roi.updateTopEdgeDistance(1);
      }
    }
    else {
      if (y > 0) roi.updateTopEdgeDistance(0);
    }
    if (y < endRow - 1) {
      if (scanLine(x, maxright, y + 1, bHorzInterp) == 0 && bHorzInterp) {
        if (y < endRow - 2)
          scanLine(x, maxright, y + 2, bHorzInterp);
        else
          roi.updateBottomEdgeDistance(1);
      }
    }
    else {
      if (y < (height - 1)) roi.updateBottomEdgeDistance(0);
    }
  }

  private int fillRun(int x, int y, Roi roi, boolean bUseHorzInterp) {
    //fillRun fills in a horizontal run from x,y
    visited[y - startRow][x] = 1;
    int blockrow = y / BarRegionFinder.BLOCK_SIZE;
    if (bUseHorzInterp) {
      while (blocks[blockrow][x / BarRegionFinder.BLOCK_SIZE] != 2 &&
        (image.pixelAt(x, y) < threshold || image.pixelAt(x + 1, y) < threshold)) {
        visited[y - startRow][x] = 1;
        roi.add(x++, y);
      }
    }
    else {
      while (blocks[blockrow][x / BarRegionFinder.BLOCK_SIZE] != 2 &&
        image.pixelAt(x, y) < threshold) {
        visited[y - startRow][x] = 1;
        roi.add(x++, y);
      }
    }
    return x - 1;
  }

  private int scanLine(int leftx, int rightx, int y, boolean bUseHorzInterp) {
    //scanLine counts the number of blobs in row y between leftx and rightx
    if (y < startRow || y >= endRow) return -1;
    int nBlobs = 0;
    //  Step back to the beginning of this row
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
          if (visited[y - startRow][tx] == 0) {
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
          if (visited[y - startRow][tx] == 0) {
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

  /**
   * Builds a text line naming the band index, the Roi and the collector.
   */
  public String describe(Roi roi) {
    return "Thread " + index + "  roi = " + roi + "  collider = " + collector.toString();
  }

}

package app.barcode;

import java.util.ArrayList;

/**
 * Collects the regions that the BarScanWorker threads found cut by the edge of their band, joins
 * those that touch across a band edge and splits each joined region as a whole.
 */
class ResultCollector {

  private int nThreads;
  private int width;
  private int[] startRows;
  private int[] endRows;
  private DebugOverlay listener;
  private ArrayList[] edgeRois;

  ResultCollector(int nThreads, int width, int[] startRows, int[] endRows, DebugOverlay listener) {
    this.nThreads = nThreads;
    this.width = width;
    this.startRows = startRows;
    this.endRows = endRows;
    this.listener = listener;
    // One list per band; addEdgeRoi is the only method that takes the lock.
    edgeRois = new ArrayList[nThreads];
    for (int i = 0; i < nThreads; i++) edgeRois[i] = new ArrayList();
  }

  // Called by the worker threads.
  synchronized void addEdgeRoi(int threadIndex, Roi roi) {
    edgeRois[threadIndex].add(roi);
  }

  // True when upper (band i, cut at its bottom) and lower (band i+1, cut at its top) touch:
  // some column of upper reaches the band edge next to a column of lower that does.
  private boolean touches(Roi upper, Roi lower, int band) {
    // Both regions must lie within one pixel of the band edge they were cut at.
    if (upper.getBottomEdgeDistance() > 1 || lower.getTopEdgeDistance() > 1) return false;
    int[] maxYPerX = upper.getMaxYPerX();
    int[] minYPerX = lower.getMinYPerX();
    for (int x = 0; x < width; x++) {
      // endRows is exclusive, so this keeps columns reaching the last two rows of band i.
      if (maxYPerX[x] < endRows[band] - 2) continue;
      // Neighbour columns are clipped to the image, so diagonal contact also joins regions.
      for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); nx++) {
        if (minYPerX[nx] <= startRows[band + 1] + 1) return true;
      }
    }
    return false;
  }

  private int root(int[] parent, int i) {
    while (parent[i] != i) i = parent[i];
    return i;
  }

  /** Called once all threads have ended. */
  void collectRegions(int mode, ArrayList regions) {
    ArrayList rois = new ArrayList();
    ArrayList bands = new ArrayList();
    for (int i = 0; i < nThreads; i++) {
      for (int j = 0; j < edgeRois[i].size(); j++) {
        rois.add(edgeRois[i].get(j));
        bands.add(new Integer(i));
      }
    }
    int n = rois.size();
    int[] parent = new int[n];
    for (int i = 0; i < n; i++) parent[i] = i;
    // Only pairs in adjacent bands are tested, with a as the upper region.
    for (int a = 0; a < n; a++) {
      int band = ((Integer) bands.get(a)).intValue();
      for (int b = 0; b < n; b++) {
        if (((Integer) bands.get(b)).intValue() != band + 1) continue;
        if (touches((Roi) rois.get(a), (Roi) rois.get(b), band)) {
          // Joining roots, not entries, keeps a region chain across several bands in one group.
          parent[root(parent, b)] = root(parent, a);
        }
      }
    }
    // Each group is merged into a fill spanning all bands, since a band's own fill only holds
    // its own rows.
    int height = endRows[nThreads - 1];
    for (int a = 0; a < n; a++) {
      // Only group roots build a region, so each group is split once. A region touching nothing
      // forms a group of one.
      if (root(parent, a) != a) continue;
      Roi joined = new Roi(new RoiFill(0, width, height, listener), listener);
      for (int b = 0; b < n; b++) {
        if (root(parent, b) == a) joined.merge((Roi) rois.get(b));
      }
      joined.split(mode, regions);
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("ResultCollector:");
    for (int i = 0; i < nThreads; i++) {
      sb.append(" band ").append(i).append(" [").append(startRows[i]).append(',')
        .append(endRows[i]).append(") ").append(edgeRois[i].size()).append(" edge rois");
    }
    return sb.toString();
  }
}

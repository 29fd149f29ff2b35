package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for the barcode line trackers.
 */
abstract class LineTracker {

  protected static final int  NO_INDEX  = -1;
  protected DebugOverlay      debugOverlay;

  private boolean strictMode;

  // Scan blobs, split into primary and secondary lists.
  protected ArrayList primaryBlobs;
  protected ArrayList secondaryBlobs;

  private ArrayList links;

  // Per-thread blob storage, keyed by thread name.
  // Each scan thread gets its own result lists, merged later by mergeThreadBlobs.
  private Hashtable primaryByThread;
  private Hashtable secondaryByThread;

  LineTracker(DebugOverlay debugOverlay) {
    this(debugOverlay, false);
  }
  LineTracker(DebugOverlay debugOverlay, boolean strict) {
    this.debugOverlay = debugOverlay;
    strictMode = strict;
    primaryBlobs = new ArrayList();
    secondaryBlobs = new ArrayList();
    links = new ArrayList();

    primaryByThread = new Hashtable();
    secondaryByThread = new Hashtable();
  }

  // ── Abstract methods that subclasses must implement ──

  abstract boolean isComplete();
  abstract int computeRun(int x, int y, int runCount, int[] runs, int direction, int bwBound);
  abstract boolean decodeLine(int runCount, int[] runs, ScanEdge first, ScanEdge second);
  abstract String transformKey(String key);
  abstract int getMode();
  abstract int symbolLength(int runCount);
  abstract double getThreshold();
  abstract double getRatio();

  /** Hook for subclasses; returns false by default. */
  protected boolean shouldSkip() {
    return false;
  }

  protected boolean isStrictMode() {
    return strictMode;
  }

  final ArrayList getPrimaryBlobs()   { return primaryBlobs; }
  final ArrayList getSecondaryBlobs() { return secondaryBlobs; }
  final ArrayList getLinks()          { return links; }
  void clearLinks() { links.clear(); }

  /** Finds the index of the largest value in the array. */
  int indexOfMax(int[] values) {
    int maxIdx = NO_INDEX;
    int maxVal = Integer.MIN_VALUE;
    for (int i = 0; i < values.length; i++) {
      if (values[i] > maxVal) {
        maxVal = values[i];
        maxIdx = i;
      }
    }
    return maxIdx;
  }

  /** Finds existing compatible blob or creates a new one. */
  protected final ScanEdge findOrAddBlob(int xOrigin, int northOrigin, int[] widths, int start, int count, int direction, int origin, boolean primary, int bwBound) {
    int totalWidth = 0;
    for (int i = 0; i < count; i++) {
      totalWidth += widths[start + i];
    }

    int offsetFromNorth = 0;
    // In modes 11 and 12 the offset stays 0, so the box starts at the origin itself, and the
    // matchesScan geometry test is also skipped below.
    if (getMode() != BarCode.PLUS2 && getMode() != BarCode.PLUS5) {
      for (int i = 0; i < start; i++) {
        offsetFromNorth += widths[i];
      }
    }

    Rectangle bbox = null;
    if (direction == 360) {
      // Vertical scan going up: the run ends offsetFromNorth pixels above northOrigin and extends
      // totalWidth upward, so top = north - offset - total + 1. With north 100, offset 5, total 10
      // the rect spans y 86..95, height 10.
      bbox = new Rectangle(xOrigin, northOrigin - offsetFromNorth - totalWidth + 1, 1, totalWidth);
    } else if (direction == 90) {
      bbox = new Rectangle(xOrigin + offsetFromNorth, northOrigin, totalWidth, 1);
    } else if (direction == 180) {
      bbox = new Rectangle(xOrigin, northOrigin + offsetFromNorth, 1, totalWidth);
    } else {
      // Any direction other than 360, 90 or 180 is treated as a leftward horizontal scan, mirrored
      // the same way as the upward case.
      bbox = new Rectangle(xOrigin - offsetFromNorth - totalWidth + 1, northOrigin, totalWidth, 1);
    }

    ArrayList blobList = primary ? primaryBlobs : secondaryBlobs;
    boolean merged = false;
    ScanEdge blob = null;
    // Searching from the newest blob backwards means the most recently created compatible blob
    // wins when several qualify.
    for (int i = blobList.size() - 1; i >= 0; i--) {
      blob = (ScanEdge) blobList.get(i);
      // A blob accepts the scan only if direction, origin and bound agree and its width lies
      // strictly between 2/3 and 3/2 of totalWidth, using integer division. For totalWidth 9 the
      // width must be 7 or 8.
      if (blob.getDirection() == direction &&
          blob.getOrigin() == origin &&
          blob.getBwBound() == bwBound &&
          blob.getWidth() > totalWidth * 2 / 3 &&
          blob.getWidth() < totalWidth * 3 / 2 &&
          (getMode() == BarCode.PLUS2 || getMode() == BarCode.PLUS5 || blob.matchesScan(bbox, isStrictMode()))) {
        blob.addScan(bbox);
        merged = true;
        break;
      }
    }
    if (!merged) {
      // Primary blobs take getThreshold and secondary blobs take getRatio as their tolerance.
      blob = new ScanEdge(direction, origin, bbox, primary, primary ? getThreshold() : getRatio(), count, bwBound, debugOverlay);
      blobList.add(blob);
    }
    return blob;
  }

  protected final ScanEdge findOrAddBlobPerThread(int xOrigin, int northOrigin, int[] widths, int start, int count, int direction, int origin, boolean primary, int bwBound) {
    // Lists are keyed by thread name, so two live threads sharing a name would write into the same
    // list.
    String threadName = Thread.currentThread().getName();

    int totalWidth = 0;
    for (int i = 0; i < count; i++) {
      totalWidth += widths[start + i];
    }

    int offsetFromNorth = 0;
    if (getMode() != BarCode.PLUS2 && getMode() != BarCode.PLUS5) {
      for (int i = 0; i < start; i++) {
        offsetFromNorth += widths[i];
      }
    }

    Rectangle bbox = null;
    if (direction == 360) {
      bbox = new Rectangle(xOrigin, northOrigin - offsetFromNorth - totalWidth + 1, 1, totalWidth);
    } else if (direction == 90) {
      bbox = new Rectangle(xOrigin + offsetFromNorth, northOrigin, totalWidth, 1);
    } else if (direction == 180) {
      bbox = new Rectangle(xOrigin, northOrigin + offsetFromNorth, 1, totalWidth);
    } else {
      bbox = new Rectangle(xOrigin - offsetFromNorth - totalWidth + 1, northOrigin, totalWidth, 1);
    }

    // Route to thread-local blob list - no contention with other threads
    ArrayList blobList;
    // The Hashtable get-then-put is not atomic as a pair. Only the per-thread list itself is
    // touched without contention.
    if (primary) {
      blobList = (ArrayList) primaryByThread.get(threadName);
      if (blobList == null) {
        blobList = new ArrayList();
        primaryByThread.put(threadName, blobList);
      }
    } else {
      blobList = (ArrayList) secondaryByThread.get(threadName);
      if (blobList == null) {
        blobList = new ArrayList();
        secondaryByThread.put(threadName, blobList);
      }
    }

    boolean merged = false;
    ScanEdge blob = null;
    for (int i = blobList.size() - 1; i >= 0; i--) {
      blob = (ScanEdge) blobList.get(i);
      if (blob.getDirection() == direction &&
          blob.getOrigin() == origin &&
          blob.getBwBound() == bwBound &&
          blob.getWidth() > totalWidth * 2 / 3 &&
          blob.getWidth() < totalWidth * 3 / 2 &&
          (getMode() == BarCode.PLUS2 || getMode() == BarCode.PLUS5 || blob.matchesScan(bbox, isStrictMode()))) {
        blob.addScan(bbox);
        merged = true;
        break;
      }
    }
    if (!merged) {
      blob = new ScanEdge(direction, origin, bbox, primary, primary ? getThreshold() : getRatio(), count, bwBound, debugOverlay);
      blobList.add(blob);
    }
    return blob;
  }

  protected final void mergeThreadBlobs() {
    // Per-thread lists are appended, not moved. Calling this twice without clearing the maps
    // duplicates every blob in the shared lists.
    Enumeration e = primaryByThread.elements();
    while (e.hasMoreElements()) {
      ArrayList t = (ArrayList) e.nextElement();
      primaryBlobs.addAll(t);
    }
    Enumeration e2 = secondaryByThread.elements();
    while (e2.hasMoreElements()) {
      ArrayList t = (ArrayList) e2.nextElement();
      secondaryBlobs.addAll(t);
    }
  }

  /** Moves the blobs found on the scan threads into the shared lists and empties the thread lists. */
  final void clearScans() {
    mergeThreadBlobs();
    primaryByThread.clear();
    secondaryByThread.clear();
  }

  /** Keeps only the blobs for which a line can be fitted. */
  final void filterBlobs(int threshold) {
    // New lists replace the fields, so references obtained earlier from getPrimaryBlobs or
    // getSecondaryBlobs keep the unfiltered contents.
    ArrayList filtered = new ArrayList();
    for (int i = 0; i < primaryBlobs.size(); i++) {
      ScanEdge e = (ScanEdge) primaryBlobs.get(i);
      if (e.fitLine(threshold)) {
        filtered.add(e);
      }
    }
    primaryBlobs = filtered;

    filtered = new ArrayList();
    for (int i = 0; i < secondaryBlobs.size(); i++) {
      ScanEdge e = (ScanEdge) secondaryBlobs.get(i);
      if (e.fitLine(threshold)) {
        filtered.add(e);
      }
    }
    secondaryBlobs = filtered;
  }

  /** Builds the graph connecting compatible primary and secondary blobs. */
  void linkBlobs(int linkMode) {
    // Neighbours are cleared first for link modes 1 and 2.
    if (linkMode == 1 || linkMode == 2) {
      for (int pn = 0; pn < primaryBlobs.size(); pn++) {
        ScanEdge p = (ScanEdge) primaryBlobs.get(pn);
        p.clearNeighbours();
      }
      for (int sn = 0; sn < secondaryBlobs.size(); sn++) {
        ScanEdge s = (ScanEdge) secondaryBlobs.get(sn);
        s.clearNeighbours();
      }
    }


    // Every primary is tested against every secondary, O(P*S), and joins are recorded on both
    // sides. For link modes other than 1 and 2, neighbours accumulate on top of earlier passes.
    for (int pn = 0; pn < primaryBlobs.size(); pn++) {
      ScanEdge p = (ScanEdge) primaryBlobs.get(pn);
      for (int sn = 0; sn < secondaryBlobs.size(); sn++) {
        ScanEdge s = (ScanEdge) secondaryBlobs.get(sn);
        if (p.canJoin(s, getMode(), linkMode, debugOverlay)) {
          p.addNeighbour(s);
          s.addNeighbour(p);
        }
      }
    }

    // In mode 10, a primary blob without any neighbours is
    // linked to itself (same object for primary/secondary).
    if (getMode() == BarCode.PDF417) {
      for (int pn = 0; pn < primaryBlobs.size(); pn++) {
        ScanEdge p = (ScanEdge) primaryBlobs.get(pn);
        // The list is null before the first link and empty after clearNeighbours.
        if (p.getNeighbours() == null || p.getNeighbours().isEmpty()) {
          p.addNeighbour(p);
        }
      }
    }
  }

  /** Attempts to decode each link, then zeros out weaker subsets. */
  void pruneLinks() {
    for (int i = 0; i < links.size(); i++) {
      BarCode l = (BarCode) links.get(i);
      // A failed decode zeroes the read count, which excludes the link from pruning and drops it
      // in the rewrite below.
      if (!l.decode(this)) {
        l.setReadCount(0);
      }
    }

    // Subset pruning: if edges connecting the same blobs appear multiple times,
    // keep the one with the higher read count.
    for (int i = 0; i < links.size(); i++) {
      BarCode l = (BarCode) links.get(i);

      if (l.getReadCount() == 0) {
        continue;
      }

      ScanEdge p1 = l.getFirstEdge();
      ScanEdge p2 = l.getSecondEdge();
      int readCount = l.getReadCount();

      for (int i2 = 0; i2 < links.size(); i2++) {
        BarCode l2 = (BarCode) links.get(i2);
        if (l2.getReadCount() == 0) continue;
        if (l == l2) continue;

        ScanEdge p1a = l2.getFirstEdge();
        ScanEdge p2a = l2.getSecondEdge();
        int readCount2 = l2.getReadCount();
        // Links match only when their edges are identical objects in the same order, so a reversed
        // pair is not a duplicate. On a tie the later-visited l2 is zeroed.
        if (p1a == p1 && p2a == p2) {
          // These are subsets - delete one with least read count.
          if (readCount < readCount2) {
            // After l is zeroed the inner loop still runs using the stale readCount, so it may
            // zero further l2 entries with lower counts.
            l.setReadCount(0);
          } else {
            l2.setReadCount(0);
          }
        }
      }
    }

    // Rewrite remaining links
    ArrayList tmpLinks = new ArrayList();
    for (int i = 0; i < links.size(); i++) {
      BarCode l = (BarCode) links.get(i);
      if (l.getReadCount() != 0) tmpLinks.add(l);
    }
    links = tmpLinks;
  }

  // Finds barcodes in the link list by matching the
  // edges and the read value.
  // If a link with the same edges has a similar read,
  // the character is recorded on it; otherwise a new link is added.
  final BarCode findOrAddLink(ArrayList chars, int index, int angle, ScanEdge startEdge, ScanEdge endEdge) {
    boolean addLink = true;
    StringBuffer sb = new StringBuffer(chars.size());
    for (int i = 0; i < chars.size(); i++) {
      // Each Integer is narrowed to a char, so values above 0xFFFF wrap.
      sb.append((char)(((Integer)chars.get(i)).intValue()));
    }
    String s = new String(sb);

    BarCode link = null;
    // Only an exact edge pair with a similar read is reused. Otherwise a new BarCode starts from
    // this read.
    for (int i = links.size() - 1; i >= 0; i--) {
      link = (BarCode) links.get(i);
      if (link.getFirstEdge() == startEdge  &&
          link.getSecondEdge() == endEdge &&
          link.hasSimilarRead(s)) {
        link.recordRead(s);
        addLink = false;
        break;
      }
    }
    if (addLink) {
      link = new BarCode(s, index, angle, startEdge, endEdge, getMode(), debugOverlay);
      links.add(link);
    }
    return link;
  }

  protected void finalize() throws Throwable {
    super.finalize();
  }

  /** If identified barcodes overlap, keep the barcode with the highest read count */
  void removeOverlappingLinks() {
    // Losers are replaced with null rather than removed, so indices stay stable during the scan.
    // Callers must skip null entries afterwards.
    for (int i = 0; i < links.size(); i++) {
      BarCode l1 = (BarCode) links.get(i);
      if (l1 == null) {
        continue;
      }
      for (int ii = i + 1; ii < links.size(); ii++) {
        BarCode l2 = (BarCode) links.get(ii);
        if (l2 == null) {
          continue;
        }

        if (l1.getBoundingRect().intersects(l2.getBoundingRect())) {
          // The cheap rectangle intersection test runs first, and the finer overlaps check is made
          // only on candidates that pass it.
          if (l1.overlaps(l2)) {
            if (l1.getReadCount() > l2.getReadCount()) {
              // remove the trailing one
              links.set(ii, null);
            } else {
              // On equal counts l1 is dropped; a dropped l1 removes no later entries.
              links.set(i, null);
              break;
            }
          }
        }
      }
    }
  }
}

/*
 * Locates finder patterns for the QR mode and hands triples of them to ResultBuilder. With threads
 * > 0, findSymbols defers to collectSymbols, which takes candidates from BarRegionFinder regions.
 * Otherwise it scans every row and then every column; computeRun feeds five-run windows that pass
 * matchFivePattern to findOrAddBlob, and the method keeps blobs whose scan count suits their width
 * and pairs row and column blobs that overlap almost fully into FinderPattern candidates. Both
 * paths then try triples, mark the three patterns used on success and add each result to the
 * collector unless it overlaps an earlier one, notifying the image. decodeLine always fails, so
 * results come only from these two methods.
 */
package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class PatternReader extends LineTracker
{
	private static final boolean DEBUG = false;
	
    private static final int MIN_COUNT = 1;	
    
	private int width;
	
	private int height;
	
	/**
	 * matchFivePattern copies the current window into the first five entries.
	 */
	private int[] window = new int[9];
	
	private int[] ratios = new int[4];
	
	PatternReader(int cols, int rows, int lineWidth, DebugOverlay debugOverlay)
	{
		super(debugOverlay);
		width = cols;
		height = rows;
	}
	
	int getMode()
	{
		return BarCode.QR;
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
	
	int symbolLength(int totalLength)
	{
		return -1;
	}
	
	protected boolean isStrictMode()
	{
		return true;
	}	

	String transformKey(String data)
	{
		return "";
	}

	/**
	 * Slides a five-run window two runs at a time from an odd index and returns the smallest
	 * accepted window width, or Integer.MAX_VALUE when none is accepted.
	 */
	final int computeRun(int offsetX, int offsetY, int runCount, int[] runLengths, 
		int orientation, int threshold)
	{
		int acceptedLength = Integer.MAX_VALUE;
		int i = (runLengths[0] == 0 ? 3 : 1);
        int totalWidth = runLengths[i];
        for (int j = 1; j < 5; j++)
        {
            totalWidth += runLengths[i + j];
        }
		while (i + 5 < runCount)
		{
			// A window is tried when it sits at either end of the line or a neighbouring run is at
			// least 2/7 of its width, e.g. 20 for a 70-wide window.
			if (i == 1 || runLengths[i - 1] >= totalWidth * 2 / 7 || 
				i + 5 == runCount - 1 || runLengths[i + 5] >= totalWidth * 2 / 7)
			{
				int index = matchFivePattern(runLengths, i, 5, 7);
				if (index == 1)
				{
					// The blob flag is true only for row scans (orientation 90).
					findOrAddBlob(offsetX, offsetY, runLengths, i, 5, orientation, index, 
						orientation == 90, threshold);	
					if (totalWidth < acceptedLength)
					{
						acceptedLength = totalWidth;
					}				
				}
			}

			// Drops the two runs leaving the window and adds the two entering it, so totalWidth
			// stays the five-run sum.
			totalWidth += - runLengths[i] - runLengths[i + 1];
			i += 2;
			totalWidth += runLengths[i + 3] + runLengths[i + 4];
		}
		return acceptedLength;
	}
	
	boolean decodeLine(int runCount, int[] runs, ScanEdge first, ScanEdge second)
	{
		return false;
	}

	/**
	 * Used when threads > 0: candidates come from region finding instead of run scans, and
	 * triples are accepted by distance instead of orientation.
	 */
	void collectSymbols(GrayImage image, int threshold, RegionCollector collector, 
			Histogram histogram, String matchExpr, int threads)
	{
		BarRegionFinder finder = new BarRegionFinder(BarCode.QR, width, height, image, 
			threshold, histogram, threads, debugOverlay);
		// ResultBuilder gets the finder's own threshold rather than the one passed in.
		int bitThreshold = finder.getThreshold();
		ArrayList matches = new ArrayList();
		Iterator iter = finder.getRegions();
		while (iter.hasNext())
		{
			Roi region = (Roi)iter.next();
			DoublePoint center = region.centroid();
			// Only regions whose centroid passes the finder's check become candidates.
			if (finder.isRegionValid((int)center.xCoord, (int)center.yCoord, region))
			{
				matches.add(new FinderPattern(region, debugOverlay));
			}
		}
		
	    int detected = matches.size();
	    // Needs at least three candidates; triples are tried in i, j, k order, skipping used
	    // patterns, and with more than 64 candidates a pair is skipped unless hasNoConflicts
	    // passes.
	    if (detected >= 3)
	    {
		    for (int i = 0; i < detected; i++)
		    {
			    FinderPattern pi = (FinderPattern)matches.get(i);
			    if (pi.isUsed())
			    {
			        continue;
			    }
			    for (int j = 0; j < detected; j++)
			    {
			    	if (i == j)
			    	{
			    		continue;
			    	}
			    	FinderPattern pj = (FinderPattern)matches.get(j);
			    	if (pj.isUsed())
			    	{
			    		continue;
			    	}
			    	if (detected > 64 && !pi.hasNoConflicts(pj, matches))
			    	{
			    		continue;
			    	}
			    	int k;
				    for (k = 0; k < detected; k++)
				    {
				    	if (i == k || j == k)
				    	{
				    		continue;
				    	}
				    	FinderPattern pk = (FinderPattern)matches.get(k);
				    	if (pk.isUsed())
				    	{
					    	continue;
				    	}
				    	if (pi.compareBlobDistance(pj, pk) == 1)
				    	{
				    		try
				    		{
					    		ResultBuilder rb = new ResultBuilder(image, bitThreshold, 
					    			pi, pj, pk, debugOverlay);
					    		try 
					    		{
					    			// A result whose text fails matchExpr leaves its patterns free
					    			// for other triples; an invalid expression throws and is
					    			// caught, so every triple is then skipped.
					    			if (matchExpr != null && matchExpr.length() != 0 && !rb.getResult().
						    			getText().matches(matchExpr))
				    				{
				    					continue;
				    				}
					    		} 
					    		catch (Exception ex) /* PatternSyntaxException */
					    		{
					    			continue;
					    		}
					    		// Marked before the overlap check, so the three patterns are spent
					    		// even if the collector rejects the result.
					    		pi.markUsed();
					    		pj.markUsed();
					    		pk.markUsed();
				    			BarCode barcode = rb.getResult();
				    			if (collector.addIfNoOverlap(barcode))
				    			{
				    				image.onResult(barcode);
				    			}
				    			// Leaving the k loop early (k < detected) also ends the j loop,
				    			// moving on to the next i.
				    			break;
					    	}
					    	catch (ScanException ex)
					    	{
					    		// A ResultBuilder failure just moves on to the next k.
					    		continue;
					    	}
				    	}
				    }
				    if (k < detected)
				    {
				    	break;
				    }
			    }
		    }
	    } 
	}
	
    void findSymbols(GrayImage image, int threshold, RegionCollector collector, Histogram histogram, String matchExpr, 
    	int threads)
    {
    	if (threads > 0)
    	{
    		collectSymbols(image, threshold, collector, histogram, matchExpr, threads);
    		return;
    	}
		// The run buffer holds at least 100 entries, or width + height for larger images.
		int scanLine[] = new int[width + height > 100 ?	width + height : 100];
		int[] projection = new int[Math.max(width, height)];
		for (int row = 0; row < height; row++)
		{
			int len = image.buildRuns(0, row, scanLine, threshold, 90, projection);
			computeRun(0, row, len, scanLine, 90, threshold);
		}

      	// On the first pass over this histogram, if it has two peaks and clamping moves the
      	// threshold, the rows are scanned again at the new threshold, which the column pass and
      	// ResultBuilder then also use.
      	if (!histogram.isComputed())
      	{
      		histogram.computePeaks();
      		if (histogram.hasTwoPeaks() && histogram.clampToPeakMidpoint(threshold) != threshold)
      		{
      			threshold = histogram.clampToPeakMidpoint(threshold);
	      		for (int row = 0; row < height; row++)
				{
					int len = image.buildRuns(0, row, scanLine, threshold, 90, projection);
					computeRun(0, row, len, scanLine, 90, threshold);
				}
      		}
      	}
	
		ArrayList[] rowBlobMap = new ArrayList[height];
		ArrayList topBlobs = new ArrayList();

		Iterator primaryIter = getPrimaryBlobs().iterator();
		while (primaryIter.hasNext())
		{
			ScanEdge blob = (ScanEdge)primaryIter.next();
			int blobWidth = blob.getWidth();
			int count = blob.getScans().size();
			// Keeps blobs scanned by between 1/7 and 5/7 as many lines as they are wide, e.g. 10
			// to 50 for width 70; rejected blobs have their scans cleared.
			if (count >= blobWidth / 7 && count <= blobWidth * 5 / 7)
			{
				topBlobs.add(blob);
				Rectangle rect = blob.getBounds();
				// Lists each kept row blob under every row it covers for the overlap search; its
				// bounds must lie within rows 0 to height - 1.
				for (int i = 0; i < rect.height; i++)
				{
					int y = rect.y + i;
					if (rowBlobMap[y] == null)
					{
						rowBlobMap[y] = new ArrayList();
					} 
					rowBlobMap[y].add(blob);
				}		
			} 
			else
			{
				blob.clearScans();
			}
		}
		primaryBlobs = topBlobs;

		// The column pass fills the secondary blob list.
		for (int col = 0; col < width; col++)
		{
			int len = image.buildRuns(col, 0, scanLine, threshold, 180, projection);	
			computeRun(col, 0, len, scanLine, 180, threshold);
		}

		ArrayList finderBlobs = new ArrayList();
		Iterator secondaryIter = getSecondaryBlobs().iterator();
		while (secondaryIter.hasNext())
		{
			ScanEdge blob = (ScanEdge)secondaryIter.next();
			int blobWidth = blob.getWidth();
			int count = blob.getScans().size();
			if (count >= blobWidth / 7 && count <= blobWidth * 5 / 7)
			{
				// A row blob spanning several rows appears in several rowBlobMap lists, so
				// alreadyChecked tests it only once per column blob.
				ArrayList alreadyChecked = new ArrayList();
				Rectangle blobBounds = blob.getBounds();
				for (int scanY = blobBounds.y; scanY < blobBounds.y + blobBounds.height; scanY++)
				{
					if (rowBlobMap[scanY] == null)
					{
						continue;
					}
					Iterator iter = rowBlobMap[scanY].iterator();
					while (iter.hasNext())
					{
						ScanEdge other = (ScanEdge)iter.next();
						if (alreadyChecked.contains(other))
						{
							continue;
						}
						alreadyChecked.add(other);
						
						Rectangle otherBounds = other.getBounds();
						int otherBlobWidth = other.getWidth();
						// Widths must differ by less than an eighth of their sum; e.g. 60 and 66
						// differ by 6, which is under 126 / 8 = 15.
						if (Math.abs(otherBlobWidth - blobWidth) < (otherBlobWidth + blobWidth) / 8 && 
							otherBounds.intersects(blobBounds))
						{
							Rectangle intRect = otherBounds.intersection(blobBounds);
							/* If the blobs intersect enough to cover both then we have a finder pattern */
							int intArea = intRect.width * intRect.height * 6;
							int blobArea = blobBounds.width * blobBounds.height;
							int otherArea = otherBounds.width * otherBounds.height;
							// Six times the overlap must exceed each bounding area, so the overlap
							// covers more than a sixth of both blobs.
							if (intArea > blobArea && intArea > otherArea)
							{
								blob.addNeighbour(other);
								if (!finderBlobs.contains(blob))
								{
									finderBlobs.add(blob);
								}
							}
						}
					}
				}
			} 
			else
			{
				blob.clearScans();
			}
		}
		// Only column blobs with at least one matching row blob reach the candidate stage.
		secondaryBlobs = finderBlobs;
		
		ArrayList matches = new ArrayList();
		Iterator iter = getSecondaryBlobs().iterator();
		while (iter.hasNext())
		{
			ScanEdge columnBlob = (ScanEdge)iter.next();
			Iterator neighbourIter = columnBlob.getNeighbours().iterator();
			while (neighbourIter.hasNext())
			{
				ScanEdge rowBlob = (ScanEdge)neighbourIter.next();
				// One candidate per row-and-column pair, so a column blob can yield several.
				matches.add(new FinderPattern(rowBlob, columnBlob, debugOverlay));
			}
		}
		
	    int detected = matches.size();	
	    if (detected >= 3)
	    {
		    for (int i = 0; i < detected; i++)
		    {
			    FinderPattern pi = (FinderPattern)matches.get(i);
			    if (pi.isUsed())
			    {
			        continue;
			    }
			    for (int j = 0; j < detected; j++)
			    {
			    	if (i == j)
			    	{
			    		continue;
			    	}
			    	FinderPattern pj = (FinderPattern)matches.get(j);
			    	if (pj.isUsed())
			    	{
			    		continue;
			    	}
			    	if (detected > 64 && !pi.hasNoConflicts(pj, matches))
			    	{
			    		continue;
			    	}
			    	int k;
				    for (k = 0; k < detected; k++)
				    {
				    	if (i == k || j == k)
				    	{
				    		continue;
				    	}
				    	FinderPattern pk = (FinderPattern)matches.get(k);
				    	if (pk.isUsed())
				    	{
					    	continue;
				    	}
				    	// Same triple search as in collectSymbols, but triples are accepted by
				    	// compareDistance and built with this method's threshold.
				    	if (pi.compareDistance(pj, pk) == 1)
				    	{
				    		try
				    		{
					    		ResultBuilder rb = new ResultBuilder(image, threshold, 
					    			pi, pj, pk, debugOverlay);
					    		try 
					    		{
					    			if (matchExpr != null && matchExpr.length() != 0 && !rb.getResult().
					    				getText().matches(matchExpr))
					    			{
					    				continue;
					    			}
					    		} 
					    		catch (Exception ex) /* PatternSyntaxException */
					    		{
					    			continue;
					    		}
				    			pi.markUsed();
					    		pj.markUsed();
					    		pk.markUsed();
				    			BarCode barcode = rb.getResult();
				    			if (collector.addIfNoOverlap(barcode))
				    			{
				    				image.onResult(barcode);
				    			}
				    			break;
					    	}
					    	catch (ScanException ex)
					    	{
					    		continue;
					    	}
				    	}
				    }
				    if (k < detected)
				    {
				    	break;
				    }
			    }
		    }
	    }
		// Cleared so the next call starts with no blobs from this one.
		secondaryBlobs.clear();
		primaryBlobs.clear();
    }
	
	private final int matchFivePattern(int[] runs, int offset, int length, int patternLength)
	{
        int total = 0;
		for (int i = 0; i < 5; i++)
		{
			window[i] = runs[offset + i];
			total += runs[offset + i];
		}
			
		int maxIndex = 0;
        for (int i = 0; i < 4; i++)
        {
            for (int j = 1; j < 9; j++)
            {
                if (window[j] > window[maxIndex])
                {
                    maxIndex = j;
                }
            }
        }
        
        // The centre run must be the widest.
        if (maxIndex != 2)
        {
    		return -1;
        }
        
        // solidWidth is 2/7 of the window; e.g. a total of 70 gives 20, so the centre must measure
        // 20 to 40 and each outer run 5 (70 / 14) to 20. Returns 1 on a match and -1 otherwise.
        int solidWidth = total * 2 / 7;
		if (window[2] < solidWidth || window[2] > solidWidth * 2)
		{
    		return -1;
		}
		
		if (window[0] > solidWidth || window[1] > solidWidth ||
			window[3] > solidWidth || window[4] > solidWidth)
		{
    		return -1;
		}

        int delta = total / 14;
		if (window[0] < delta || window[1] < delta ||
			window[3] < delta || window[4] < delta)
		{
    		return -1;
		}

        return 1;	
	}
}

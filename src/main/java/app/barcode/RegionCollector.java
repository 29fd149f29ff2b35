package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class collects BarCode objects whose
 * bounding rectangles do not overlap.
 */
class RegionCollector
{
    /**
     * the maximum number of codes to collect
     */
    private int maxSize;

    /**
     * List of already-found codes that should not be duplicated.
     */
    private ArrayList regions;

    /**
     * If full, further elements will not be accepted.
     */
    private boolean full;

    /**
     * @param maxSize the maximum number of codes to collect
	 * @param regions a list to append found codes to
     */
    RegionCollector ( int maxSize, ArrayList regions )
    {
        // The list is shared with the caller, who sees codes as they are added.
        setFull (false);
        this.maxSize = maxSize;
		this.regions = regions;
    }

    /**
     * determine if this collection is full and no longer accepting definitons
     */
    synchronized boolean isFull() { return full; }
	
    /**
     * set whether or not this collection is full.
     * @param trueFalse whether or not this collection is full.
     */
	  private synchronized void setFull( boolean trueFalse )	{ full = trueFalse; }
 
    /**
     * Add a code unless its bounding rectangle overlaps that of
     * a code already collected.
	 * @param newCode a new code to be added if it does not overlap an exisiting code.
	 * @return true if the code was added
     */
    synchronized boolean addIfNoOverlap ( BarCode newCode )
	{
		// The scan stops at the first overlap; touching edges do not count, since
		// Rectangle.intersects needs a shared interior.
		boolean goAhead = true;
		Rectangle newRect = newCode.getBoundingRect();

		{
			Iterator i = regions.iterator();
	
			while ( i.hasNext() && goAhead )
			{
				BarCode oldCode = (BarCode) i.next();
				Rectangle oldRect = oldCode.getBoundingRect();
				if ( oldRect.intersects( newRect	 ) )
				{
					goAhead = false;
				}
			}
		}

		if ( goAhead )
			regions.add( newCode );
		// Fullness is checked even when the code was rejected, so a list passed in already at
		// maxSize marks the collector full on the first call.
		if ( regions.size() >= maxSize )
       		setFull (true);
		
		return goAhead;
    }
}

package app.barcode;

import java.util.ArrayList;

/**
 * This class hold data about the distribution of luminance (gray-scale)
 * values in a region of the image. It can be used to find bi-modal
 * distributions which can later be thresholded into a bi-level image using
 * the mean, or another point between the two modes, to perform
 * the cut-off. The input data to this algorithm is an array of
 * byte values (zero to two-hundred and fifty-five). The results
 * of this algorithm are, among other things, the two lowest
 * occupied data values and the mean of all the data values.
 */
class Histogram
{
	private static final boolean debug = false;
	private boolean computed;
	long histogram[];	

	/*
	 * the number of data values with a non-zero count. 
	 */
	private int peakCount;
 
	/**
	 * the highest count of any data value in this histogram.
 	 */
	private long maxCount;

	/**
	 * overlay for debug output
	 */
	DebugOverlay debugOverlay;

	/**
	 * The lowest data value with a non-zero count, or 0 if no
	 * such value was found.
	 */
	private int peakLow = 0;

	/**
	 * The second lowest data value with a non-zero count, or 0 if no
	 * such value was found.
	 */
	private int peakHigh = 0;

	/** Mean of the histogram data */
	private int mean = 128;
	
	/**
	 * create an empty histogram with one count for each of the
	 * 256 possible data values.
	 */
    Histogram()
    {
        histogram = new long[256];
		this.computed = false;
		this.peakCount = 0;
    }
    
    /**
     * Return true if the stats for
     * this hostigram have been computed
     * and are ready to inspect.
     */
    boolean isComputed () { return computed; }
    
    /**
     * Return whether the histogram appears to have two peaks
     */
    boolean hasTwoPeaks()
    {
    	// Peak data is only valid once computePeaks has run; before that this is always false.
    	return computed && ( peakCount == 2 );
    }
    
    /**
     * If the histogram has two peaks and inVal does not lie strictly
     * between them, return their midpoint. Otherwise return 
     * inVal.
     */
    int clampToPeakMidpoint( int inVal )
    {
    	// With no two peaks the input passes through unchanged. A value equal to either peak
    	// counts as outside and is moved to the midpoint, e.g. peaks 40 and 200 give 120.
    	if ( !hasTwoPeaks() )
    		return inVal;
    	else if ( inVal > peakLow && inVal < peakHigh )
    		return inVal;
    	else
    		return ( peakLow + peakHigh ) / 2;
    }
    
    /**
     * annotate this histogram with peak and mean data.
     */
    void computePeaks()
    {
        // Statistics are computed once; counts added to the histogram afterwards are not reflected
        // unless computed is cleared.
        if (!computed)
        {
			peakCount = 0;	// assume no peaks unless determined otherwise
			maxCount = -1;	// clear max peak
			long totalCount;
			long weightedSum = 0;
			totalCount = 0;
            for (int i = 0; i < 256; i++)
			{
				if ( histogram[i] != 0 )
				{
					// Buckets are scanned upward, so the first two non-empty buckets become
					// peakLow and peakHigh; peakCount keeps counting every non-empty bucket, so
					// hasTwoPeaks holds only when exactly two values occur.
					if ( peakCount == 0 )
						peakLow = i;
					if ( peakCount == 1 )
						peakHigh = i;
					peakCount++;
					if ( histogram[i] > maxCount )
						maxCount = histogram[i];
                    // Weighted sum of values, e.g. counts 3 at 10 and 1 at 50 give 80 over 4, mean
                    // 20.
                    weightedSum += i * histogram[i];
                    totalCount += histogram[i];
                }
            }
            // An empty histogram keeps the previous mean, initially 128, instead of dividing by
            // zero.
            if ( totalCount > 0 )
            	mean = (int)(weightedSum / totalCount);
			computed = true;
		}
	}
	
	/**
	 * return the mean of the data, computing the statistics
	 * first if needed.
	 */
	int getMean ()
	{
		if ( !computed )
			computePeaks();
		return mean;
	}
	
	/**
	 * Return whether any count in the buckets from <code>from</code>
	 * towards <code>to</code>, excluding <code>to</code> itself,
	 * exceeds <code>limit</code>.
	 */
	private boolean existsAbove( int from, int to, long limit )
	{
		// The range is walked from the bucket next to to toward from, inclusive of from, in
		// whichever direction from lies.
		if ( from > to )
			for ( int l = to + 1; l <= from; l++ )
			{
				if ( histogram[l] > limit )
					return true;
			}
		else
			for ( int l = to - 1; l >= from; l-- )
			{
				if ( histogram[l] > limit)
					return true;
			}
		return false;
	}

	/**
	 * return an array of thershold values that might be useful as 
	 * thresholds to perform bi-level quantization on this histogram
	 */
	int[] getCandidateThresholds()
	{
		int[] outArray;

		if ( !computed )
			computePeaks();
		
		// Buckets holding less than about 1/1024 of the tallest bucket are treated as empty; with
		// maxCount below 1024 the limit is 0, so any non-zero count qualifies.
		long threshold = maxCount / 1024;
		{
			ArrayList<Integer> candidateList = new ArrayList<Integer> ();
			int step = 16;
	
			// The mean is offered only if some bucket between it and 128 is occupied; a mean of
			// exactly 128 checks an empty range and is never added.
			if ( 
				existsAbove(
					mean,
					128, 
					threshold
					) 
				)
			{
				candidateList.add( new Integer ( mean ) );
			}
	
			// 128/16 gives 8 steps: stepsUp runs 128, 144 up to 240, stepsDown runs 128, 112 down to 16.
			int stepsUp[] = new int[128/step];
			
			{
				for ( int l = 0; l < stepsUp.length; l++ )
					stepsUp[l] = 128 + l * step;
			}
				
			int stepsDown[] = new int[stepsUp.length];
			
			{
				for ( int l = 0; l < stepsDown.length; l++ )
					 stepsDown[l] = 128 - (l * step);
			}
	
			/* Note starts at 1, not 0, so that each step
			   is compared with the one before it.
			*/
	
			for ( int l = 1; l < stepsUp.length; l++ )
			{
				// A step is kept when any bucket in the 16-wide band since the previous step is
				// occupied, so candidates mark bands that hold data.
				if ( 
					existsAbove(
						stepsUp[l], 
						stepsUp[l - 1], 
						threshold
						)
				   )
					candidateList.add( new Integer ( stepsUp[l] ) );
				if ( 
					existsAbove(
						stepsDown[l], 
						stepsDown[l - 1],
						threshold
						)
				   )
					candidateList.add( new Integer ( stepsDown[l] ) );
			}
			outArray = new int[ candidateList.size() ];
			for ( int l = 0; l < candidateList.size(); l++ )
			{
				outArray[l] = candidateList.get(l).intValue();
			}
		}
		return outArray;
	}
}

package app.barcode;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A candidate finder pattern of a QR image
 */
class FinderPattern
{
    private static final boolean debug = false;
    /**
     * whether this pattern has already been used
     */
    private boolean used;
	
	/**
     * The two scan edges whose bounds intersect
     * at this pattern
     */
    private ScanEdge firstRegion;
	private ScanEdge secondRegion;
	
	/**
	 * the mid point of a presumed QR images finder
	 * pattern
	 */
	private DoublePoint center;

	/**
	 * ROI represented by this finder pattern
	 */
	private Roi blob;

	private DebugOverlay hints;

	FinderPattern( ScanEdge firstEdge, ScanEdge secondEdge, DebugOverlay hints )
	{
		// The center is the middle of the area where both edges' bounds overlap; disjoint bounds
		// give an empty rectangle and a meaningless center.
		Rectangle central = 
			firstEdge.getBounds().intersection( secondEdge.getBounds() );
				
		center = new DoublePoint( 
			central.x + central.width / 2.0,
			central.y + central.height / 2.0
			);
		used = false;
		firstRegion  = firstEdge;
		secondRegion = secondEdge;
		this.hints = hints;
    }
	
	/**
	 * initialize a FinderPattern from an ROI region
	 * @param region a wide open ROI blob
	 */
	FinderPattern( Roi region, DebugOverlay hints )
	{
		// This constructor leaves the scan edges null, so compareDistance and toString's full form
		// need the first constructor, and blob getters need this one.
		center = region.centroid();
		blob = region;
		this.hints = hints;
	}
	
	void markUsed() { used = true; }
    boolean isUsed() { return used; }
	DoublePoint getCenter() { return center; }
	int getBlobWidth(){ return blob.width(); }
	int getBlobHeight() { return blob.height(); }
	ScanEdge getFirstRegion() { return firstRegion; }
	ScanEdge getSecondRegion() { return secondRegion; }
	Roi getBlob() { return blob; }
	
	/**
	 * check whether this pattern and two others form the corners of
	 * one QR image, with this pattern at the right-angled corner.
	 * @param first another finder pattern
	 * @param second a further finder pattern
	 * @return 1 or -1 giving the orientation of the three patterns,
	 * or 0 if they do not fit together.
	 */
	int compareDistance
	( 
		final FinderPattern first, 
		final FinderPattern second 
	)
	{
		/* 
		 * the squares of closer finders should be bigger,
		 * representing a larger window. 
		 */
		int margin = (firstRegion .getWidth() + secondRegion.getWidth()) / 4;
		
		// The two arms from this corner must have nearly equal length, within twice margin.
		double armLength = center.distanceTo( first.center );
		
		if ( Math.abs( armLength - center.distanceTo( second.center ) ) 
				< 2.0 * margin )
		{
			final double diagonal = second.center.distanceTo( first.center );

			// The far pair must be about 1.4 times an arm, close to the square-root-of-two
			// diagonal of a right-angled corner.
			if ( Math.abs( diagonal - 1.4 * armLength ) < 2.0 * margin )
			{
				final double dx1 = first.center.xCoord - center.xCoord;
				final double dy1 = first.center.yCoord - center.yCoord;
				final double dx2 = second.center.xCoord - center.xCoord;
				final double dy2 = second.center.yCoord - center.yCoord;
				
				// The sign of the arms' cross terms tells which way the other patterns turn around
				// this corner; the larger axis of the first arm picks which product is used.
				if ( Math.abs( dx1 ) > Math.abs( dy1 ) )
					return ( (dx1 * dy2 > 0) ? 1 : -1 );
				else
					return ( (dy1 * dx2 > 0) ? -1 : 1 );
			}
		}

		return  0;
	} 
	
	/**
	 * check whether this pattern and two others form the corners of
	 * one QR image, using the size of the ROI blob as tolerance.
	 * @param first another finder pattern
	 * @param second a further finder pattern
	 * @return 1 or -1 giving the orientation of the three patterns,
	 * or 0 if they do not fit together.
	 */
	int compareBlobDistance
	( 
		final FinderPattern first, 
		final FinderPattern second 
	)
	{
		/* 
		 * the squares of closer finders should be bigger,
		 * representing a larger window. 
		 */
		int margin = (blob.width() + blob.height()) / 4;
		
		double armLength = center.distanceTo( first.center );
		
		if ( Math.abs( armLength - center.distanceTo( second.center ) ) 
				< 2.0 * margin )
		{
			final double diagonal = second.center.distanceTo( first.center );

			if ( Math.abs( diagonal - 1.4 * armLength ) < 2.0 * margin )
			{
				final double dx1 = first.center.xCoord - center.xCoord;
				final double dy1 = first.center.yCoord - center.yCoord;
				final double dx2 = second.center.xCoord - center.xCoord;
				final double dy2 = second.center.yCoord - center.yCoord;
				
				if ( Math.abs( dx1 ) > Math.abs( dy1 ) )
					return ( (dx1 * dy2 > 0) ? 1 : -1 );
				else
					return ( (dy1 * dx2 > 0) ? -1 : 1 );
			}
		}

		return  0;
	}
	 
	/**
	 * Return false if other finder patterns lie in the regions on
	 * both sides of the segment from this pattern to the given one.
	 * With three or fewer patterns in the list, always return true.
	 */
	boolean hasNoConflicts( FinderPattern other, ArrayList patterns )
	{
		// With three or fewer patterns there is nothing extra that could conflict.
		boolean noConflicts = true;
		
		if ( patterns.size() <= 3 )
			noConflicts = true;
		else
		{
			final double x1 = center.xCoord;
			final double y1 = center.yCoord;
		
			final double x2 = other.center.xCoord;
			final double y2 = other.center.yCoord;
		
			// leftX and leftY, swapped and negated, give a perpendicular two thirds of the segment
			// length, forming a rectangle on each side of the segment.
			final double leftX = ( x1 - x2 ) * 2.0 / 3.0;
			final double leftY = ( y1 - y2 ) * 2.0 / 3.0;
	
			final int leftXs[] = new int[4];
			final int leftYs[] = new int[4];
		
			{
				leftXs[0] = (int) x1;
				leftYs[0] = (int) y1;
				leftXs[1] = (int) x2;
				leftYs[1] = (int) y2;
				leftXs[2] = (int) (x2 - leftY);
				leftYs[2] = (int) (y2 + leftX);
				leftXs[3] = (int) (x1 - leftY);
				leftYs[3] = (int) (y1 + leftX);
			}
	
			final PolygonRegion leftRegion = new PolygonRegion( leftXs, leftYs, 4 );
	
			final int rightXs[] = new int[4];
			final int rightYs[] = new int[4];

			{
				rightXs[0] = (int) x1;
				rightYs[0] = (int) y1;
				rightXs[1] = (int) x2;
				rightYs[1] = (int) y2;
				rightXs[2] = (int) (x2 + leftY);
				rightYs[2] = (int) (y2 - leftX);
				rightXs[3] = (int) (x1 + leftY);
				rightYs[3] = (int) (y1 - leftX);
			}
	
			final PolygonRegion rightRegion = new PolygonRegion( rightXs, rightYs, 4 );
	
			boolean foundLeft = false;
			boolean foundRight = false;
			
			// Scanning stops once patterns have been found on both sides.
			for ( int l = 0; noConflicts && l < patterns.size(); l++ )
			{
				final FinderPattern candidate = (FinderPattern) patterns.get( l );
		
				// Comparison uses equals, so the two patterns being tested are excluded from the
				// conflict check.
				if ( !candidate.equals( this ) && !candidate.equals( other ) )
				{
					if ( !foundLeft )
					{
						foundLeft = leftRegion.containsPoint( candidate.center );
					}
			
					if ( !foundRight )
					{
						foundRight = rightRegion.containsPoint( candidate.center );
					}
	
					noConflicts = !( foundLeft && foundRight );
				}
			}
		}
		return noConflicts;
	}   
	
	public String toString()
	{
		// Patterns built from an ROI have no scan edges, so only the center is printed for them.
		if ( firstRegion != null )
			return 
				new StringBuffer( "QrFinderPattern (" )
					.append( center.xCoord )
					.append( "," )
					.append( center.yCoord )
					.append( ")   bwBound = " )
					.append( firstRegion.getBwBound() )
					.append( " width = " )
					.append( firstRegion.getWidth() )
					.append( " height = " )
					.append( secondRegion.getWidth() ).toString();
		else
			return 
				new StringBuffer( "QrFinderPattern (" )
					.append( center.xCoord )
					.append( "," )
					.append( center.yCoord )
					.append( ")" ).toString();
	}
 }

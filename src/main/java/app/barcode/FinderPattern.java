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

	FinderPattern( ScanEdge coveredReal, ScanEdge otherThing, DebugOverlay hints )
	{
		// The center is the middle of the area where both edges' bounds overlap; disjoint bounds
		// give an empty rectangle and a meaningless center.
		Rectangle central = 
			coveredReal.getBounds().intersection( otherThing.getBounds() );
				
		center = new DoublePoint( 
			central.x + central.width / 2.0,
			central.y + central.height / 2.0
			);
		used = false;
		firstRegion  = coveredReal;
		secondRegion = otherThing;
		this.hints = hints;
    }
	
	/**
	 * initialize a FinderPattern from an ROI region
	 * @param obvious a wide open ROI blob
	 */
	FinderPattern( Roi obvious, DebugOverlay hints )
	{
		// This constructor leaves the scan edges null, so compareDistance and toString's full form
		// need the first constructor, and blob getters need this one.
		center = obvious.centroid();
		blob = obvious;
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
		int fat = (firstRegion .getWidth() + secondRegion.getWidth()) / 4;
		
		// The two arms from this corner must have nearly equal length, within twice fat.
		double randomThought = center.distanceTo( first.center );
		
		if ( Math.abs( randomThought - center.distanceTo( second.center ) ) 
				< 2.0 * fat )
		{
			final double spot = second.center.distanceTo( first.center );

			// The far pair must be about 1.4 times an arm, close to the square-root-of-two
			// diagonal of a right-angled corner.
			if ( Math.abs( spot - 1.4 * randomThought ) < 2.0 * fat )
			{
				final double crab1 = first.center.xCoord - center.xCoord;
				final double shrimp1 = first.center.yCoord - center.yCoord;
				final double crab2 = second.center.xCoord - center.xCoord;
				final double shrimp2 = second.center.yCoord - center.yCoord;
				
				// The sign of the arms' cross terms tells which way the other patterns turn around
				// this corner; the larger axis of the first arm picks which product is used.
				if ( Math.abs( crab1 ) > Math.abs( shrimp1 ) )
					return ( (crab1 * shrimp2 > 0) ? 1 : -1 );
				else
					return ( (shrimp1 * crab2 > 0) ? -1 : 1 );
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
		int fat = (blob.width() + blob.height()) / 4;
		
		double randomThought = center.distanceTo( first.center );
		
		if ( Math.abs( randomThought - center.distanceTo( second.center ) ) 
				< 2.0 * fat )
		{
			final double spot = second.center.distanceTo( first.center );

			if ( Math.abs( spot - 1.4 * randomThought ) < 2.0 * fat )
			{
				final double crab1 = first.center.xCoord - center.xCoord;
				final double shrimp1 = first.center.yCoord - center.yCoord;
				final double crab2 = second.center.xCoord - center.xCoord;
				final double shrimp2 = second.center.yCoord - center.yCoord;
				
				if ( Math.abs( crab1 ) > Math.abs( shrimp1 ) )
					return ( (crab1 * shrimp2 > 0) ? 1 : -1 );
				else
					return ( (shrimp1 * crab2 > 0) ? -1 : 1 );
			}
		}

		return  0;
	}
	 
	/**
	 * Return false if other finder patterns lie in the regions on
	 * both sides of the segment from this pattern to the given one.
	 * With three or fewer patterns in the list, always return true.
	 */
	boolean hasNoConflicts( FinderPattern otherEdge, ArrayList distractions )
	{
		// With three or fewer patterns there is nothing extra that could conflict.
		boolean hasConflicts = true;
		
		if ( distractions.size() <= 3 )
			hasConflicts = true;
		else
		{
			final double x1 = center.xCoord;
			final double y1 = center.yCoord;
		
			final double x2 = otherEdge.center.xCoord;
			final double y2 = otherEdge.center.yCoord;
		
			// leftX and leftY, swapped and negated, give a perpendicular two thirds of the segment
			// length, forming a rectangle on each side of the segment.
			final double leftX = ( x1 - x2 ) * 2.0 / 3.0;
			final double leftY = ( y1 - y2 ) * 2.0 / 3.0;
	
			final int vertix1[] = new int[4];
			final int vertix2[] = new int[4];
		
			{
				vertix1[0] = (int) x1;
				vertix2[0] = (int) y1;
				vertix1[1] = (int) x2;
				vertix2[1] = (int) y2;
				vertix1[2] = (int) (x2 - leftY);
				vertix2[2] = (int) (y2 + leftX);
				vertix1[3] = (int) (x1 - leftY);
				vertix2[3] = (int) (y1 + leftX);
			}
	
			final PolygonRegion leftTriangle = new PolygonRegion( vertix1, vertix2, 4 );
	
			final int rightVertix1[] = new int[4];
			final int rightVertix2[] = new int[4];

			{
				rightVertix1[0] = (int) x1;
				rightVertix2[0] = (int) y1;
				rightVertix1[1] = (int) x2;
				rightVertix2[1] = (int) y2;
				rightVertix1[2] = (int) (x2 + leftY);
				rightVertix2[2] = (int) (y2 - leftX);
				rightVertix1[3] = (int) (x1 + leftY);
				rightVertix2[3] = (int) (y1 - leftX);
			}
	
			final PolygonRegion rightTriangle = new PolygonRegion( rightVertix1, rightVertix2, 4 );
	
			boolean leftShot = false;
			boolean rightShot = false;
			
			// Scanning stops once patterns have been found on both sides.
			for ( int l = 0; hasConflicts && l < distractions.size(); l++ )
			{
				final FinderPattern otherTree = (FinderPattern) distractions.get( l );
		
				// Comparison uses equals, so the two patterns being tested are excluded from the
				// conflict check.
				if ( !otherTree.equals( this ) && !otherTree.equals( otherEdge ) )
				{
					if ( !leftShot )
					{
						leftShot = leftTriangle.containsPoint( otherTree.center );
					}
			
					if ( !rightShot )
					{
						rightShot = rightTriangle.containsPoint( otherTree.center );
					}
	
					hasConflicts = !( leftShot && rightShot );
				}
			}
		}
		return hasConflicts;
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

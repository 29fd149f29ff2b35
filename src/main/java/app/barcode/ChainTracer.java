/*
 * Finds Data Matrix candidates. A region finder supplies rough quadrilaterals and a threshold, and
 * each quadrilateral is refined against the gray image until its corners settle. ChainCheck then
 * checks and decodes the settled shape. A code that matches the optional pattern and does not
 * overlap a collected region is added and reported to the image. The inherited line-scanning hooks
 * only return fixed values.
 */
package app.barcode;

import java.awt.Polygon;
import java.util.Iterator;

class ChainTracer extends LineTracker {
	private static final boolean DEBUG=false;

	private int imageWidth, imageHeight;

	ChainTracer(int width, int height, int stepSize, DebugOverlay overlay) {
		super(overlay);
		imageWidth=width;
		imageHeight=height;
	}

	int getMode() { return BarCode.DATAMATRIX; }
	boolean isComplete() { return true; }
	double getThreshold() { return 0; }
	double getRatio() { return 0; }

	int symbolLength(int runCount) { return -1; }
	String transformKey(String key) {
		return "";
	}
	final int computeRun(int x, int y, int runCount, int[] runs, int direction, int bwBound) { return Integer.MAX_VALUE; }
	boolean decodeLine(int runCount, int[] runs, ScanEdge startEdge, ScanEdge endEdge) { return false; }

	void traceChains(GrayImage image, int level, RegionCollector regCollector, Histogram histogram, String dataPattern, int threads) {
		histogram.isComputed();
		BarRegionFinder rf=new BarRegionFinder(BarCode.DATAMATRIX, imageWidth, imageHeight, image, level, histogram, threads, debugOverlay);
		int myThreshold=rf.getThreshold();
		for(Iterator iter=rf.getRegions(); iter.hasNext();) {
			Roi roi= (Roi) iter.next();
			PolygonRegion polygon=trackPolygon(image, myThreshold, roi.getPolygon(), roi.isDegenerate());
			if(polygon==null) {
				continue;
			}
			ChainCheck chain= new ChainCheck(polygon, image, myThreshold, debugOverlay);
			// Candidates that fail the check or decode to empty text are released and skipped.
			if((!chain.isValid())||chain.code.length()==0) {
				chain.dispose();
				chain=null;
				continue;
			}
			try {
				// A null or empty pattern accepts every code; otherwise the whole code must match
				// the regular expression.
				if((dataPattern !=null) && (dataPattern.length()!=0) && !chain.code.matches(dataPattern)) {
					continue;
				}
				BarCode current= new BarCode(chain.code, -1, polygon, chain.barCodeSide, BarCode.DATAMATRIX, myThreshold, chain.structuredAppend, debugOverlay);
				if(!regCollector.addIfNoOverlap(current)) {
					continue;
				}
				image.onResult(current);
			}
			catch(Exception e) {
				continue;
			}
			chain.dispose();
			chain=null;
		}
	}

	/**
	 * Feeds each refinement back in and returns it once the summed absolute change of all eight
	 * corner coordinates is at most 8. Returns null if a refinement fails, or if the sixth
	 * refinement still moves more, since safety reaches 6 on that pass.
	 */
	private PolygonRegion trackPolygon(GrayImage image, int threshold, Polygon p, boolean isDegenerate) {
		Polygon poly1=p;
		for(int safety=1;;) {
			PolygonRegion poly2=refinePolygon(image, threshold, poly1, isDegenerate);
			if(poly2==null) {
				return null;
			}
			if(Math.abs(poly1.xpoints[0]-poly2.xpoints[0])+Math.abs(poly1.xpoints[1]-poly2.xpoints[1])
			  +Math.abs(poly1.xpoints[2]-poly2.xpoints[2])+Math.abs(poly1.xpoints[3]-poly2.xpoints[3])
			  +Math.abs(poly1.ypoints[0]-poly2.ypoints[0])+Math.abs(poly1.ypoints[1]-poly2.ypoints[1])
			  +Math.abs(poly1.ypoints[2]-poly2.ypoints[2])+Math.abs(poly1.ypoints[3]-poly2.ypoints[3])<=8) {
				return poly2;
			}
			poly1=poly2;
			if(safety++>=6) {
				return null;
			}
		}
	}

	/**
	 * Moves each corner: a small square is laid at it, the square's center becomes the base point,
	 * and offsets toward both adjacent sides are added. Only the first three points size the
	 * sides; any missing offset makes the whole result null.
	 */
	private PolygonRegion refinePolygon(GrayImage image,int threshold,Polygon p,boolean isDegenerate) {
		DoublePoint dp0=new DoublePoint(p.xpoints[0],p.ypoints[0]);
		DoublePoint dp1=new DoublePoint(p.xpoints[1],p.ypoints[1]);
		// we don't use the 4th point here
		DoublePoint dp2=new DoublePoint(p.xpoints[2],p.ypoints[2]);
		double dv0=dp0.distanceTo(dp1);
		double dv1=dp1.distanceTo(dp2);
		int maxLength=dv0 < dv1 ? (int) dv1 : (int) dv0;
		boolean secondSideLonger=(dv1>dv0);
		int[] closeXs=new int[4];
		int[] closeYs=new int[4];
		int[] crossXs=new int[4];
		int[] crossYs=new int[4];
		int[] lineXs1=new int[4];
		int[] lineYs1=new int[4];
		int[] lineXs2=new int[4];
		int[] lineYs2=new int[4];
		// The probe step is a third of the reference side for outlines whose longer side is under
		// 200, a quarter otherwise; for example, a 120-pixel side gives 40.
		int div=(maxLength<200)?3:4;
		// compute a refined point for each of the 4 corners
		for(int i=0; i<4; i++) {
			// next, opposite and previous are the corners one, two and three places on cyclically;
			// for i=2 they are 3, 0 and 1.
			int next = i+1;
			if(next==4) {
				next=0;
			}
			int opposite = next+1;
			if(opposite==4) {
				opposite=0;
			}
			int previous = opposite+1;
			if(previous==4) {
				previous=0;
			}
			// corner cutting points
			crossXs[0]=p.xpoints[i];
			crossYs[0]=p.ypoints[i];
			// first determine rough furthest crossing point
			int dx=(p.xpoints[secondSideLonger?3:1]-p.xpoints[0])/div;
			int dy=(p.ypoints[secondSideLonger?3:1]-p.ypoints[0])/div;
			if((i==2)||(i==3)) {
				dx = -dx;
				dy = -dy;
			}			if((i==1)||(i==3)) {
				int dd=dx;
				dx=-dy;
				dy=dd;
			}
			if(secondSideLonger) {
				int dd=dx;
				dx=dy;
				dy=-dd;
			}
			// The square spans the corner, the corner plus d, plus d and its perpendicular
			// (-dy,dx), and plus that perpendicular alone.
			crossXs[1]=p.xpoints[i]+dx;
			crossYs[1]=p.ypoints[i]+dy;
			crossXs[2]=p.xpoints[i]+dx-dy;
			crossYs[2]=p.ypoints[i]+dx+dy;
			crossXs[3]=p.xpoints[i]-dy;
			crossYs[3]=p.ypoints[i]+dx;
			// shift the square back by a fifth of its diagonal
			int deltax=(crossXs[2]-crossXs[0])/5;
			int deltay=(crossYs[2]-crossYs[0])/5;
			for(int l=0; l<4;l++) {
				crossXs[l]-=deltax;
				crossYs[l]-=deltay;
			}
			// build the two half-squares used as cutting lines
			lineXs1[0]=crossXs[0];
			lineYs1[0]=crossYs[0];
			lineXs1[3]=(crossXs[0]+crossXs[1])/2;
			lineYs1[3]=(crossYs[0]+crossYs[1])/2;
			lineXs1[2]=(crossXs[3]+crossXs[2])/2;
			lineYs1[2]=(crossYs[3]+crossYs[2])/2;
			lineXs1[1]=crossXs[3];
			lineYs1[1]=crossYs[3];
			lineXs2[0]=crossXs[0];
			lineYs2[0]=crossYs[0];
			lineXs2[1]=crossXs[1];
			lineYs2[1]=crossYs[1];
			lineXs2[2]=(crossXs[1]+crossXs[2])/2;
			lineYs2[2]=(crossYs[1]+crossYs[2])/2;
			lineXs2[3]=(crossXs[0]+crossXs[3])/2;
			lineYs2[3]=(crossYs[0]+crossYs[3])/2;
			PolygonRegion linep=new PolygonRegion(lineXs1,lineYs1,4);
			// locate nearest approaching pattern
			int off_x = (linep.xpoints[2]+linep.xpoints[3])/2;
			int off_y = (linep.ypoints[2]+linep.ypoints[3])/2;
			LineSegment edge = new LineSegment(p.xpoints[i], p.ypoints[i], p.xpoints[previous], p.ypoints[previous]);
			DoublePoint midpoint = new DoublePoint(off_x,off_y);
			// The center's projected distance onto this side is passed as the expected step count.
			int edgeDistance = (int) edge.projectionDistance(midpoint);
			int refPoint_dx = (p.xpoints[i] - p.xpoints[next]);
			int refPoint_dy = (p.ypoints[i] - p.ypoints[next]);
			DoublePoint dpoint;
			// For a non-degenerate outline, and only on the sides chosen by which side is longer,
			// the offset is the vector from the center to edge.intersect's result; otherwise it is
			// measured in the image.
			if (!isDegenerate && ((dv0 < dv1)&&((i==1)||(i==3))||(dv0>dv1)&&((i==0)||(i==2)))) {
				dpoint = edge.intersect(midpoint);
				dpoint.xCoord -= midpoint.xCoord;
				dpoint.yCoord -= midpoint.yCoord;
			} else {
				dpoint = computeOffset(image,threshold,linep, off_x, off_y, refPoint_dx, refPoint_dy, edgeDistance);
			}
			if (dpoint == null) {
				return null;
			}
			// similar for the perpendicular side
			linep=new PolygonRegion(lineXs2,lineYs2,4);
			edge = new LineSegment(p.xpoints[i], p.ypoints[i], p.xpoints[next], p.ypoints[next]);
			midpoint = new DoublePoint(off_x,off_y);
			edgeDistance = (int) edge.projectionDistance(midpoint);
			refPoint_dx = (p.xpoints[i] - p.xpoints[previous]);
			refPoint_dy = (p.ypoints[i] - p.ypoints[previous]);
			DoublePoint dpoint2;
			if (!isDegenerate && ((dv0 > dv1)&&((i==1)||(i==3))||(dv0<dv1)&&((i==0)||(i==2)))) {
				dpoint2 = edge.intersect(midpoint);
				dpoint2.xCoord -= midpoint.xCoord;
				dpoint2.yCoord -= midpoint.yCoord;
			} else {
				dpoint2 = computeOffset(image,threshold,linep, off_x, off_y, refPoint_dx, refPoint_dy, edgeDistance);
			}
			if (dpoint2 == null) {
				return null;
			}
			closeXs[i] = off_x+(int) (dpoint.xCoord+dpoint2.xCoord);
			closeYs[i] = off_y+(int) (dpoint.yCoord+dpoint2.yCoord);
		}
		return new PolygonRegion(closeXs, closeYs, 4);
	}


	/**
	 * Steps from the start one unit at a time along (dirX,dirY) for the probe's depth. At each
	 * step it counts pixels darker than the threshold on a perpendicular line of 2*halfWidth+1
	 * samples. It returns the step vector of the chosen falling edge, or null if none is found.
	 */
	private DoublePoint computeOffset(GrayImage image, int threshold, PolygonRegion polygon, int startX, int startY, int dirX, int dirY, int expected) {
		int[] edges=new int[5];
		int edgeCount=0;
		double dist=Math.sqrt(dirX*dirX+dirY*dirY);
		double unitY = dirY/dist;
		double unitX = dirX/dist;
		CrossPoint corner0= new CrossPoint(polygon.xpoints[0], polygon.ypoints[0]);
		CrossPoint corner1= new CrossPoint(polygon.xpoints[1], polygon.ypoints[1]);
		double depth = corner0.distance(new CrossPoint(polygon.xpoints[3], polygon.ypoints[3]));
		double width=corner0.distance(corner1);
		int steps=(int) depth+1;
		// Half the probe width; each cross line samples 2*halfWidth+1 pixels perpendicular to the
		// direction.
		int halfWidth=(int) width/2;
		int[] darkCounts=new int[steps];
		double x=unitX;
		double y=unitY;
		double addx=unitY;
		double addy=-unitX;
		int maxDark=-1;
		// count dark samples on each cross line along the direction
		for(int step=1;step<steps;step++) {
			int dark=0;
			double x0=startX;
			double y0=startY;
			double ddx0=x0+step*x;
			double ddy0=y0+step*y;
			for(int offset=-halfWidth;offset<=halfWidth;offset++) {
				if(image.pixelAt((int) (ddx0+offset*addx+.5), (int) (ddy0+offset*addy+.5))<threshold) {
					dark++;
				}
			}
			darkCounts[step]=dark;
			if(dark>maxDark) {
				maxDark=dark;
			}
		}
		// collect up to 5 falling edges below a third of the maximum
		for(int step=1;step<steps;step++) {
			if(darkCounts[step-1]>(maxDark/3)&&darkCounts[step]<=(maxDark/3)) {
				edges[edgeCount]=step;
				edgeCount++;
				if(edgeCount>=edges.length){
					break;
				}
			}
		}
		if(edgeCount==0) {
			return null;
		}
		// Keeps the edge nearest the expected step; on a tie the earlier one wins.
		int best=edges[0];
		for(int f=1;f<edgeCount;f++) {
			if(Math.abs(expected-edges[f])<Math.abs(expected-best)) {
				best=edges[f];
			}
		}
		return new DoublePoint(best*x, best*y);
	}
}

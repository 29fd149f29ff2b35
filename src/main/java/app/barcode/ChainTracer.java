package app.barcode;

import java.awt.Polygon;
import java.util.Iterator;

class ChainTracer extends LineTracker {
	private static final boolean DEBUG=false;

	private int originX, originY;

	ChainTracer(int x, int y, int imageType, DebugOverlay p_overlay) {
		super(p_overlay);
		originX=x;
		originY=y;
	}

	int getMode() { return 5; }
	boolean isComplete() { return true; }
	double getThreshold() { return 0; }
	double getRatio() { return 0; }

	int resolveMode(int modeValue) { return -1; }
	String transformKey(String key) {
		return "";
	}
	final int computeRun(int position, int index, int height, int[] runs, int start, int limit) { return Integer.MAX_VALUE; }
	boolean decodeLine(int position, int[] runs, ScanEdge startEdge, ScanEdge endEdge) { return false; }

	void traceChains(GrayImage image, int mode, RegionCollector regCollector, Histogram histogram, String dataPattern, int minCodeLength) {
		histogram.isComputed();
		BarRegionFinder rf=new BarRegionFinder(5, originX, originY, image, mode, histogram, minCodeLength, source);
		int myThreshold=rf.getThreshold();
		for(Iterator iter=rf.getRegions(); iter.hasNext();) {
			Roi roi= (Roi) iter.next();
			PolygonRegion polygon=trackPolygon(image, myThreshold, roi.getPolygon(), roi.isDegenerate());
			if(polygon==null) {
				continue;
			}
			ChainCheck chain= new ChainCheck(polygon, image, myThreshold, source);
			// Chains that fail the check or decode to an empty code are dropped before any pattern
			// or overlap test.
			if((!chain.isValid())||chain.code.length()==0) {
				chain.dispose();
				chain=null;
				continue;
			}
			try {
				// An empty or null pattern accepts every code; otherwise the whole code must
				// match.
				if((dataPattern !=null) && (dataPattern.length()!=0) && !chain.code.matches(dataPattern)) {
					continue;
				}
				BarCode current= new BarCode(chain.code, -1, polygon, chain.info, 5, myThreshold, chain.details, source);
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

	private PolygonRegion trackPolygon(GrayImage image, int threshold, Polygon p, boolean isDegenerate) {
		Polygon poly1=p;
		// The polygon is refined at most 6 times, and the result is null if it has not settled by
		// then.
		for(int safety=1;;) {
			PolygonRegion poly2=refinePolygon(image, threshold, poly1, isDegenerate);
			if(poly2==null) {
				return null;
			}
			// The refined quadrilateral counts as converged once the corners have moved 8 pixels
			// or less in total, summed over x and y.
			if(Math.abs(poly1.xpoints[0]-poly2.xpoints[0])+Math.abs(poly1.xpoints[1]-poly2.xpoints[1])
			  +Math.abs(poly1.xpoints[2]-poly2.xpoints[2])+Math.abs(poly1.xpoints[3]-poly2.xpoints[3])
			  +Math.abs(poly1.ypoints[0]-poly2.ypoints[0])+Math.abs(poly1.ypoints[1]-poly2.ypoints[1])
			  +Math.abs(poly1.ypoints[2]-poly2.ypoints[2])+Math.abs(poly1.ypoints[3]-poly2.ypoints[3])<=8) {
				return poly2;
			}
			poly1=poly2;
			// Post-increment compares the old value, so the check fails for 1 through 5 and gives
			// up on the sixth pass.
			if(safety++>=6) {
				return null;
			}
		}
	}

	private PolygonRegion refinePolygon(GrayImage image,int threshold,Polygon p,boolean isDegenerate) {
		DoublePoint dp0=new DoublePoint(p.xpoints[0],p.ypoints[0]);
		DoublePoint dp1=new DoublePoint(p.xpoints[1],p.ypoints[1]);
		// we don't use the 4th point here
		DoublePoint dp3=new DoublePoint(p.xpoints[2],p.ypoints[2]);
		double dv0=dp0.distanceTo(dp1);
		double dv1=dp1.distanceTo(dp3);
		int maxLength=dv0 < dv1 ? (int) dv1 : (int) dv0;
		boolean bbs=(dv1>dv0);
		int[] closeXs=new int[4];
		int[] closeYs=new int[4];
		int[] crossXs=new int[4];
		int[] crossYs=new int[4];
		int[] lineXs1=new int[4];
		int[] lineYs1=new int[4];
		int[] lineXs2=new int[4];
		int[] lineYs2=new int[4];
		// Polygons with a long side shorter than 200 use steps of a third of the side, and longer
		// ones use steps of a quarter.
		int div=(maxLength<200)?3:4;
		// compute a refined point for each of the 4 corners
		for(int i=0; i<4; i++) {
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
			int dx=(p.xpoints[bbs?3:1]-p.xpoints[0])/div;
			int dy=(p.ypoints[bbs?3:1]-p.ypoints[0])/div;
			// The step is mirrored for corners 2 and 3 and turned a quarter turn for corners 1 and
			// 3, so the probe square points into the polygon from every corner.
			if((i==2)||(i==3)) {
				dx = -dx;
				dy = -dy;
			}			if((i==1)||(i==3)) {
				int dd=dx;
				dx=-dy;
				dy=dd;
			}
			if(bbs) {
				int dd=dx;
				dx=dy;
				dy=-dd;
			}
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
			LineSegment chainCode = new LineSegment(p.xpoints[i], p.ypoints[i], p.xpoints[previous], p.ypoints[previous]);
			DoublePoint insertPoint = new DoublePoint(off_x,off_y);
			int chainValue = (int) chainCode.projectionDistance(insertPoint);
			int refPoint_dx = (p.xpoints[i] - p.xpoints[next]);
			int refPoint_dy = (p.ypoints[i] - p.ypoints[next]);
			DoublePoint dpoint;
			// On the long sides of a non-degenerate polygon, the offset comes from the geometric
			// foot on the corner edge instead of from sampling the image.
			if (!isDegenerate && ((dv0 < dv1)&&((i==1)||(i==3))||(dv0>dv1)&&((i==0)||(i==2)))) {
				dpoint = chainCode.intersect(insertPoint);
				dpoint.xCoord -= insertPoint.xCoord;
				dpoint.yCoord -= insertPoint.yCoord;
			} else {
				dpoint = computeOffset(image,threshold,linep, off_x, off_y, refPoint_dx, refPoint_dy, chainValue);
			}
			// A null from any corner rejects the whole refinement.
			if (dpoint == null) {
				return null;
			}
			// similar for the perpendicular side
			linep=new PolygonRegion(lineXs2,lineYs2,4);
			chainCode = new LineSegment(p.xpoints[i], p.ypoints[i], p.xpoints[next], p.ypoints[next]);
			insertPoint = new DoublePoint(off_x,off_y);
			chainValue = (int) chainCode.projectionDistance(insertPoint);
			refPoint_dx = (p.xpoints[i] - p.xpoints[previous]);
			refPoint_dy = (p.ypoints[i] - p.ypoints[previous]);
			DoublePoint dpoint2;
			if (!isDegenerate && ((dv0 > dv1)&&((i==1)||(i==3))||(dv0<dv1)&&((i==0)||(i==2)))) {
				dpoint2 = chainCode.intersect(insertPoint);
				dpoint2.xCoord -= insertPoint.xCoord;
				dpoint2.yCoord -= insertPoint.yCoord;
			} else {
				dpoint2 = computeOffset(image,threshold,linep, off_x, off_y, refPoint_dx, refPoint_dy, chainValue);
			}
			if (dpoint2 == null) {
				return null;
			}
			// The corner is the probe midpoint moved by the sum of the two perpendicular offsets.
			closeXs[i] = off_x+(int) (dpoint.xCoord+dpoint2.xCoord);
			closeYs[i] = off_y+(int) (dpoint.yCoord+dpoint2.yCoord);
		}
		return new PolygonRegion(closeXs, closeYs, 4);
	}


	private DoublePoint computeOffset(GrayImage image, int threshold, PolygonRegion polygon, int startX, int startY, int dirX, int dirY, int expected) {
		int[] numbers=new int[5];
		int amount=0;
		// Unit direction of the reference edge; a zero-length edge gives a zero dist, and the
		// samples then become NaN.
		double dist=Math.sqrt(dirX*dirX+dirY*dirY);
		double ye2 = dirY/dist;
		double xe2 = dirX/dist;
		CrossPoint j1= new CrossPoint(polygon.xpoints[0], polygon.ypoints[0]);
		CrossPoint j2= new CrossPoint(polygon.xpoints[1], polygon.ypoints[1]);
		double bx = j1.distance(new CrossPoint(polygon.xpoints[3], polygon.ypoints[3]));
		double width=j1.distance(j2);
		int bmax=(int) bx+1;
		// Half the probe width; each cross line samples 2*me+1 pixels perpendicular to the
		// direction.
		int me=(int) width/2;
		int[] bxs=new int[bmax];
		double x=xe2;
		double y=ye2;
		double addx=ye2;
		double addy=-xe2;
		int maxb=-1;
		// count dark samples on each cross line along the direction
		for(int b=1;b<bmax;b++) {
			int ib=0;
			double x0=(double) startX;
			double y0=(double) startY;
			double ddx0=x0+(double) b*x;
			double ddy0=y0+(double) b*y;
			for(int le=-me;le<=me;le++) {
				if(image.pixelAt((int) (ddx0+(double) le*addx+.5), (int) (ddy0+(double) le*addy+.5))<threshold) {
					ib++;
				}
			}
			bxs[b]=ib;
			if(ib>maxb) {
				maxb=ib;
			}
		}
		// collect up to 5 falling edges below a third of the maximum
		for(int b=1;b<bmax;b++) {
			// A falling edge is a step where the dark count drops from above a third of the peak
			// to a third or less, so with a peak of 9 that means going from 4 or more to 3 or
			// less.
			if(bxs[b-1]>(maxb/3)&&bxs[b]<=(maxb/3)) {
				numbers[amount]=b;
				amount++;
				// Only the first 5 falling edges are recorded.
				if(amount>=numbers.length){
					break;
				}
			}
		}
		if(amount==0) {
			return null;
		}
		int e=numbers[0];
		for(int f=1;f<amount;f++) {
			// The candidate closest to the expected distance from the corner edge is picked, with
			// the first edge as the starting choice.
			if(Math.abs(expected-numbers[f])<Math.abs(expected-e)) {
				e=numbers[f];
			}
		}
		return new DoublePoint((double) e*x, (double) e*y);
	}
}

/*
 * Finds rotated rectangular symbol regions in a gray image and hands their thresholded pixels to
 * Match for DATAMATRIX decoding. In scan, the image is sampled into a grid of cells, and each cell
 * stores its share of light samples. Square windows of cells with mixed contrast raise a block
 * score, and the best-scoring cell is grown into a cell rectangle. Edge votes inside that
 * rectangle give a rotation, dark-pixel projections on two perpendicular axes give four side
 * distances, and buildRect turns these into a quadrilateral for buildCandidate; cells under a
 * tried or accepted shape are zeroed so the loop moves on until no score is left. scanAll instead
 * takes one edge vote over the whole image and tries each side-distance set that PeakIterator
 * yields. The static block fills the trig tables at class load and hands the same arrays to Match,
 * so both classes index angles the same way.
 */
package app.barcode;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

class RegionLocator extends LineTracker
{
	private static final boolean verbose = false;
	/**
	 * Angle steps per half turn: table index i stands for pi*i/angleSteps, so 50 steps make a
	 * quarter turn and the 200 entries reach just under a full turn.
	 */
	private static final int angleSteps = 100; 
	private static final int step = 1;
	
	/**
	 * Entries from angleSteps upward point the opposite way to the entries below it; the voting
	 * code files a negative projection under index + angleSteps, with its absolute distance.
	 */
	private static final double[] sinTable = new double[200],
								  cosTable = new double[200], tanTable = new double[200];
	
	/**
	 * Image size and grid cell size in pixels, set once by the constructor and read by scan,
	 * scanAll, fillCellDensity and the cell loops.
	 */
	private int width, height,
			cellWidth, cellHeight;
	
	/**
	 * Side numbers index the four-slot arrays in growRectangle, buildSlices and computeOffset;
	 * right is 0, bottom 1, left 2 and top 3.
	 */
	static final int SIDE_TOP = 3;
	static final int SIDE_RIGHT = 0;
	static final int SIDE_BOTTOM = 1;
	static final int SIDE_LEFT = 2;
	static final int SIDE_COUNT = 4;
	/**
	 * growRectangle only extends toward a neighbour strip whose folded mean, on a 0 to 127 scale
	 * where 127 is half light, reaches this value.
	 */
	private static final int MIN_CONTRAST = 50;
	
	static
	{
		// lookup tables over half a turn, shared with Match
		for (int index = 0; index < 2 * angleSteps; index++)
		{
			double t = (Math.PI * index) / angleSteps;
		
			sinTable[index] = Math.sin(t);
			cosTable[index] = Math.cos(t);
			tanTable[index] = Math.tan(t);
		}

		// Array references are assigned, so Match reads the same tables and the same step count.
		Match.angleSteps = angleSteps;
		Match.sinTable = sinTable;
		Match.cosTable = cosTable;
		Match.tanTable = tanTable;
	}
	
	/**
	 * This locator answers the line-scan hooks with fixed values: DATAMATRIX mode, complete, zero
	 * threshold and ratio, symbol length -1, an empty key, no run and no decoded line; detection
	 * goes through scan and scanAll.
	 */
	int getMode()
	{
		return BarCode.DATAMATRIX;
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
	
	int symbolLength(int runCount)
	{
		return -1;
	}
	
	String transformKey(String key)
	{
		return "";
	}
	
	final int computeRun(int x, int y, int runCount, int[] runs, int direction, int bwBound)
	{
		return Integer.MAX_VALUE;
	}
	
	boolean decodeLine(int runCount, int[] runs, ScanEdge edge1, ScanEdge edge2)
	{
		return false;
	}
	
	/**
	 * Cell size starts at 20 pixels, and a stepSize above 10 gives twice the step, so 15 gives 30.
	 * An image under 300 pixels in both directions gets 10 whatever the step, because that check
	 * comes last.
	 */
	RegionLocator(int width, int height, int stepSize, DebugOverlay debug)
	{
		super(debug);
		this.width = width;
		this.height = height;
		cellHeight = cellWidth = 20;
		
		if (stepSize > 10)
			cellHeight = cellWidth = stepSize * 2;
		
		if (width < 300 && height < 300)
			cellHeight = cellWidth = 10;
	}
	
	/**
	 * Runs until no cell has a block score left or growRectangle reports an empty rectangle, and
	 * reports each accepted code to shapes and image.onResult; a non-empty regex must match the
	 * whole decoded text.
	 */
	void scan(GrayImage image, int level, RegionCollector shapes, Histogram histogram, String regex)
	{
		// An image smaller than one cell yields nothing.
		if (width < cellWidth || height < cellHeight)
			return;
		
		// A partial last row is counted only when it holds at least two pixels: height 205 with
		// 20-pixel cells gives 11 rows, and height 201 gives 10. This keeps each cell's first
		// sample inside the height - 1 limit of fillCellDensity, so no cell ends with zero
		// samples.
		int rows = height / cellHeight;
		
		if (height % cellHeight > 1)
			rows++;
		
		int columns = width / cellWidth;
		
		if (width % cellWidth > 1)
			columns++;
		
		int[][] density = new int[rows][columns];
		// The returned level may differ from the one passed in once the histogram is known; every
		// later threshold in this call uses it.
		level = fillCellDensity(image, level, rows, columns, density, histogram);
		
		int[][] blocks = new int[rows][columns];
		// Window sides run from 1 cell up to the smaller grid side, capped at 10, and each size
		// adds its score into blocks, so a cell's score is summed over all window sizes that cover
		// it.
		int maxSubmatrix = Math.min(columns, rows);
		
		if (maxSubmatrix > 10)
			maxSubmatrix = 10;
		
		for (int len = 1; len <= maxSubmatrix; len++)
			accumulateBlocks(density, len, blocks);
		
		Rectangle region = new Rectangle(0, 0, width, height);
		// Cell picked in the previous round; it is zeroed at the top of the next round, so
		// findMaxCell cannot return it again after a round that ended in continue.
		int lastX = -1, lastY = -1;
		ArrayList<Polygon> shapeList = new ArrayList<>();
		ArrayList<Rectangle> candidateRegions = new ArrayList<>();
		
		while (true)
		{
			if (lastX != -1)
				blocks[lastY][lastX] = 0;
			
			Point point = findMaxCell(blocks);
			lastX = point.x;
			lastY = point.y;
			
			// findMaxCell gives (0,0) when nothing scores above zero, so the value at the returned
			// cell decides whether any work is left.
			if (blocks[lastY][lastX] == 0)
				break;
			
			// null means this cell's region lacked contrast, so the next cell is tried; a 0 by 0
			// rectangle means the grown area is almost uniform, and it ends the whole scan.
			Rectangle rect = growRectangle(lastX, lastY, density, histogram);
			
			if (rect == null)
				continue;
			
			if (rect.width == 0 && rect.height == 0)
				break;
			
			// Setting the iterator to null flags that an equal rectangle was already tried, so the
			// same region is not decoded twice.
			Iterator<Rectangle> it = candidateRegions.iterator();
			
			while (it.hasNext())
				if (it.next().equals(rect))
				{
					it = null;
					break;
				}
			
			if (it == null)
				continue;
			
			candidateRegions.add(rect);
			
			// Converts cell units to pixels; the intersection clips a last partial row or column
			// that reaches past the image.
			Rectangle bounds = new Rectangle(rect.x * cellWidth, rect.y * cellHeight, 
					rect.width * cellWidth, rect.height * cellHeight);
			bounds = bounds.intersection(region);
			
			// The origin is the pixel centre of the clipped bounds, and estimateAngle gives a
			// rotation index in 0 to 49. lines holds dark-pixel counts by distance along the
			// rotation axis (0), along the axis a quarter turn on (1), and along their opposite
			// directions (2 and 3).
			Point origin = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
			int rotation = estimateAngle(image, level, bounds, origin);
			int[][] lines = buildProjections(image, level, rotation, bounds, origin);
		
			Match match = null;
			PolygonRegion shape = null;
			Rectangle tile = null;
			
			// k is the countRun divisor: with 3 the cut-off is lower than with 2, so the second
			// pass may reach farther out when the first yields no code.
			for (int k = 2; k < 4; k++)
			{
				match = null;
				int[] coeff = new int[4];
			
				for (int i = 0; i < 4; i++)
					coeff[i] = countRun(lines[i], k);
				
				// Any non-zero bin past a side's distance means there are dark pixels beyond that
				// side within the bounds; the projection is then redone inside the first polygon
				// alone, and the distances are recomputed.
				boolean hasOutliers = false;
				
				for (int i = 0; i < 4; i++)
				{
					for (int j = coeff[i]; j < lines[i].length; j++)
						if (lines[i][j] > 0)
						{
							hasOutliers = true;
							break;
						}
					
					if (hasOutliers)
						break;
				}
				
				shape = buildRect(origin, rotation, coeff);
				
				if (hasOutliers)
				{
					// project again inside the first guess to drop outlying edges
					int[][] outline = buildProjections(image, level, rotation, shape, origin);
					
					for (int i = 0; i < 4; i++)
						coeff[i] = countRun(outline[i], k);
					
					shape = buildRect(origin, rotation, coeff);
				}
				
				double length1, length2;
				// Block scores of every cell touching the shape are cleared whether or not the
				// shape decodes, so later rounds start elsewhere.
				tile = new Rectangle(0, 0, cellWidth, cellHeight);
				
				for (int i = 0; i < columns; i++)
					for (int j = 0; j < rows; j++)
					{
						tile.x = i * cellWidth;
						tile.y = j * cellHeight;
						
						if (shape.intersectsRect(tile))
							blocks[j][i] = 0;
					}
				
				// length1 spans sides 0 and 2, and length2 spans sides 1 and 3. Both must reach 10
				// pixels, and the long-to-short ratio must be at most 1.3 or between 1.7 and 4.8:
				// 40 by 60 gives 1.5 and is dropped, while 40 by 100 gives 2.5 and goes on.
				length1 = coeff[0] + coeff[2];
				length2 = coeff[1] + coeff[3];
				
				if (length1 >= 10 && length2 >= 10)
				{
					double ratio = Math.max(length1, length2) / Math.min(length1, length2);
					
					if ((ratio <= 1.3 || ratio >= 1.7) && ratio <= 4.8)
					{
						// A shape overlapping one already accepted in this scan is not decoded.
						for (int i = 0; i < shapeList.size(); i++)
							if (polygonsOverlap(shapeList.get(i), shape))
							{
								shape = null;
								break;
							}
						
						if (shape != null)
						{
							shape.getBounds();
							match = buildCandidate(image, level, shape);
							
							// An invalid match, or one with empty text, is released so the next k
							// can try.
							if (match != null && (!match.isValid() || match.text.length() == 0))
							{
								match.release();
								match = null;
							}
						}
					}
				}
				
				if (match != null)
					break;
			}
			
			if (match == null)
				continue;
			
			// String.matches requires the whole text to match the pattern.
			if (regex != null && regex.length() > 0 && !match.text.matches(regex))
				continue;
			
			BarCode barCode = new BarCode(match.text, -1,
					shape, match.barCodeSide, BarCode.DATAMATRIX,
					level, match.structuredAppend, debugOverlay);
			
			// Only a code that shapes accepts without overlap reaches image.onResult and
			// shapeList.
			if (!shapes.addIfNoOverlap(barCode))
				continue;
			
			image.onResult(barCode);
			shapeList.add(shape);
			
			// Zeroing density under the accepted shape makes those cells read as having no light
			// samples, so growRectangle finds no contrast there in later rounds.
			for (int i = 0; i < columns; i++)
				for (int j = 0; j < rows; j++)
				{
					tile.x = i * cellWidth;
					tile.y = j * cellHeight;
					
					if (shape.intersectsRect(tile))
						density[j][i] = 0;
				}
			
			match.release();
		}
	}
	
	/**
	 * Votes once over the whole image with the origin at its centre, then tries each side-distance
	 * set from PeakIterator with the one shared rotation. Only valid matches whose text has
	 * exactly 10 characters are added to matches. A positive count stops the search once that many
	 * are found; zero or less means no limit.
	 */
	void scanAll(GrayImage image, int level, ArrayList<BarCode> matches, Histogram histogram, int count)
	{
		if (width < cellWidth || height < cellHeight)
			return;
		
		int rows = height / cellHeight;
		
		if (height % cellHeight > 1)
			rows++;
		
		int columns = width / cellWidth;
		
		if (width % cellWidth > 1)
			columns++;
		
		int[][] density = new int[rows][columns];
		// Called for the refined level it returns; the filled cells are not read afterwards in
		// this method.
		level = fillCellDensity(image, level, rows, columns, density, histogram);
		ArrayList<Polygon> shapeList = new ArrayList<>();
		int totalFound = 0;
		Rectangle region = new Rectangle(0, 0, width, height);
		Point origin = new Point(region.x + region.width / 2, region.y + region.height / 2);
		int[][] lines = accumulateLines(image, level, region, origin);
		// getPeakIndex is a rotation index in 0 to 49 that every candidate set uses.
		PeakIterator it = new PeakIterator(lines, origin);
		int rotation = it.getPeakIndex();
		
		while (it.hasNext())
		{
			int[] coeff = (int[]) it.next();
			
			// A zero distance on any side gives a degenerate shape, so the set is skipped.
			if (coeff[0] == 0 || coeff[1] == 0 || coeff[2] == 0 || coeff[3] == 0)
				continue;
			
			PolygonRegion shape = buildRect(origin, rotation, coeff);
			double length1 = coeff[0] + coeff[2];
			double length2 = coeff[1] + coeff[3];
			
			if (length1 < 10 || length2 < 10)
				continue;
			
			double ratio = Math.max(length1, length2) / Math.min(length1, length2);
			
			// The accepted ratio bands differ from scan's: 1.25 passes in scan but is dropped
			// here, while 1.15 passes both.
			if ((ratio > 1.2 && ratio < 1.7) || ratio > 4.8)
				continue;
			
			shape.getBounds();
			Match candidate = buildCandidate(image, level, shape);
			
			if (candidate == null)
				continue;
			
			if (candidate.isValid())
				;
			else
			{
				candidate.release();
				continue;
			}
			
			if (candidate.text.length() != 10)
				continue;
			
			matches.add(new BarCode(candidate.text, -1, 
					shape, candidate.barCodeSide, BarCode.DATAMATRIX, level, candidate.structuredAppend, debugOverlay));
			totalFound++;
			
			if (count > 0 && totalFound >= count)
				break;
			
			shapeList.add(shape);
			candidate.release();
		}
	}
	
	/**
	 * Edge vote over a window. Each dark pixel whose horizontal or vertical neighbour away from
	 * the origin is light votes, for each of the 100 half-turn angles, at its projected distance
	 * from the origin. A negative projection goes to the opposite angle row, giving
	 * counts[angle][distance] for PeakIterator.
	 */
	private int[][] accumulateLines(GrayImage image, int level, Rectangle window, Point origin)
	{
		int x1 = window.x;
		int y1 = window.y;
		int x2 = x1 + window.width;
		int y2 = y1 + window.height;
		int x3 = origin.x;
		int y3 = origin.y;
		
		// largest distance from the origin to an edge of the window
		int upper = x3 - x1;
		
		if (x2 - x3 > upper)
			upper = x2 - x3;
		
		if (y3 - y1 > upper)
			upper = y3 - y1;
		
		if (y2 - y3 > upper)
			upper = y2 - y3;
		
		// One more bin lets the farthest edge distance fit: a window 400 wide with origin 200
		// gives 201 bins. Corner pixels can still project past it and are skipped.
		upper++;
		int[][] counts = new int[2 * angleSteps][upper];
		// py and px are -1 before the origin row or column and 1 from it on, so the neighbour
		// tested always lies away from the origin.
		int py = -1;
		
		// Starting one pixel in and stopping two short keeps every tested neighbour inside the
		// window.
		for (int y = y1 + 1; y < y2 - 1; y++)
		{
			if (y == y3)
				py = 1;
			
			int px = -1;
			
			for (int x = x1 + 1; x < x2 - 1; x++)
			{
				if (x == x3)
					px = 1;
				
				if (image.pixelAt(x, y) >= level)
					continue;
				
				boolean right = image.pixelAt(x + px, y) >= level;
				boolean down = image.pixelAt(x, y + py) >= level;
				
				if (!right && !down)
					continue;
				
				for (int i = 0; i < angleSteps; i++)
				{
					double h = (x - x3) * cosTable[i] + (y - y3) * sinTable[i];
					int k = i;
					
					if (h < 0)
					{
						h = -h;
						k += angleSteps;
					}
					
					int index = (int) h;
					
					if (index >= upper)
						continue;
					
					counts[k / step][index]++;
				}
			}
		}
		
		return counts;
	}
	
	/**
	 * Returns a folded quarter-turn angle from edge votes; the result lies in 0 to 49 because
	 * pickPeakAngle is asked for the folded form.
	 */
	private int estimateAngle(GrayImage image, int level, Rectangle window, Point origin)
	{
		int[][][] lines = buildSlices(image, level, window, origin);
		return pickPeakAngle(lines, window, false) * step;
	}
	
	/**
	 * Each angle's height is the sum, over the four sides, of its tallest distance bin. sparse
	 * picks the single tallest angle. Otherwise, angles a quarter turn apart are added together,
	 * since a rectangle's four edges sit at i, i+50, i+100 and i+150.
	 */
	private int pickPeakAngle(int[][][] lines, Rectangle window, boolean sparse)
	{
		int largest = 0, sum, angle = 0, angleCount = lines[0].length;
		int[] angleHeights = new int[angleCount];
		
		for (int i = 0; i < angleCount; i++)
			for (int j = 0; j < SIDE_COUNT; j++)
			{
				int part = 0;
				
				for (int d = 0; d < lines[j][0].length; d++)
					if (lines[j][i][d] > part)
						part = lines[j][i][d];
				
				angleHeights[i] += part;
			}
		
		if (sparse)
		{
			for (int i = 0; i < angleCount; i++)
				if (angleHeights[i] > largest)
				{
					largest = angleHeights[i];
					angle = i;
				}
		}
		else
		{
			// fold the four quarter turns onto each other
			sum = 0;
			// With 200 angles, index 12 sums the heights at 12, 62, 112 and 162.
			int[] allSums = new int[angleCount / 4];
			
			for (int i = 0; i < angleCount / 4; i++)
			{
				allSums[i] = angleHeights[i] + 
					angleHeights[i + angleCount / 4] + angleHeights[i + angleCount / 2] + 
						angleHeights[i + 3 * angleCount / 4];
			}
			
			// Strict comparison keeps the lowest index on ties, and an all-zero table returns 0.
			for (int i = 0; i < angleCount / 4; i++)
			{
				if (allSums[i] > sum)
				{
					angle = i;
					sum = allSums[i];
				}
			}
		}
		
		return angle;
	}
	
	/**
	 * The bounding boxes must meet; then any vertex of either polygon lying inside the other
	 * counts as overlap.
	 */
	private boolean polygonsOverlap(Polygon poly1, Polygon poly2)
	{
		if (!poly1.getBounds().intersects(poly2.getBounds()))
			return false;
		
		for (int i = 0; i < poly1.npoints; i++)
			if (poly2.contains(poly1.xpoints[i], poly1.ypoints[i]))
				return true;
		
		for (int i = 0; i < poly2.npoints; i++)
			if (poly1.contains(poly2.xpoints[i], poly2.ypoints[i]))
				return true;
		
		return false;
	}
	
	/**
	 * Gives a side's extent from its counts by distance. It walks outward, adding bins while a bin
	 * beats a 25th of the running mean or the next bin reaches that value, which bridges one weak
	 * bin. It then averages over the j bins walked and returns one past the last bin above
	 * mean/factor. While the mean is under 25 the cut-off rounds to 0, so the walk runs to the
	 * array's end; for 10,10,10,10,0,0 with factor 2 the mean is 8, the last bin above 4 is index
	 * 3, and the result is 4.
	 */
	private int countRun(int[] counts, int factor)
	{
		int total = counts[0];
		int j = 1;
		
		for ( ; j < counts.length; j++)
		{
			int count = counts[j];
			
			if (count > (total / j) / 25 || (j < counts.length - 1 && counts[j + 1] >= (total / j) / 25))
			total += count;
			else
				break;
		}
		
		total /= j;
		
		while (--j >= 0)
			if (counts[j] > total / factor)
				break;
		
		return j + 1;
	}
	
	/**
	 * Corners are the origin plus signed distances along u = (cos, sin) and v = (-sin, cos).
	 * Corner 0 is d0 u + d1 v, corner 1 is -d2 u + d1 v, corner 2 is -d2 u - d3 v, and corner 3 is
	 * d0 u - d3 v. dists therefore follows the slot order of buildProjections.
	 */
	private PolygonRegion buildRect(Point origin, int rotation, int[] dists)
	{
		int[] xs = new int[4];
		int[] ys = new int[4];
		double ax, ay;
		double cosT = cosTable[rotation];
		double sinT = sinTable[rotation];
		
		ax = (dists[0] * cosT) - (dists[1] * sinT);
		
		// Rounding away from zero never pulls a corner toward the origin: 3.2 becomes 4 and -3.2
		// becomes -4.
		if (ax < 0)
			ax = (int) Math.floor(ax);
		else
			ax = (int) Math.ceil(ax);
			
		xs[0] = origin.x + (int) ax;
		
		ay = (dists[0] * sinT) + (dists[1] * cosT);
		
		if (ay < 0)
			ay = (int) Math.floor(ay);
		else
			ay = (int) Math.ceil(ay);
		
		ys[0] = origin.y + (int) ay;
		
		ax = -(dists[1] * sinT) - (dists[2] * cosT);
		
		if (ax < 0)
			ax = (int) Math.floor(ax);
		else
			ax = (int) Math.ceil(ax);
		
		xs[1] = origin.x + (int) ax;
		
		ay = (dists[1] * cosT) - (dists[2] * sinT);
		
		if (ay < 0)
			ay = (int) Math.floor(ay);
		else
			ay = (int) Math.ceil(ay);
			
		ys[1] = origin.y + (int) ay;
		
		ax = -(dists[2] * cosT) + (dists[3] * sinT);
		
		if (ax < 0)
			ax = (int) Math.floor(ax);
		else
			ax = (int) Math.ceil(ax);
			
		xs[2] = origin.x + (int) ax;
		
		ay = -(dists[2] * sinT) - (dists[3] * cosT);
		
		if (ay < 0)
			ay = (int) Math.floor(ay);
		else
			ay = (int) Math.ceil(ay);
			
		ys[2] = origin.y + (int) ay;
		
		ax = (dists[3] * sinT) + (dists[0] * cosT);
		
		if (ax < 0)
			ax = (int) Math.floor(ax);
		else
			ax = (int) Math.ceil(ax);
		
		xs[3] = origin.x + (int) ax;
		
		ay = -(dists[3] * cosT) + (dists[0] * sinT);
		
		if (ay < 0)
			ay = (int) Math.floor(ay);
		else
			ay = (int) Math.ceil(ay);
			
		ys[3] = origin.y + (int) ay;
		
		return new PolygonRegion(xs, ys, 4);
	}
	
	/**
	 * Fills cells with each cell's share of light samples on a 0 to 255 scale and returns the
	 * level used. Samples are taken every third pixel and never on the image's last row or column.
	 * A 20-pixel cell gives 7 by 7 samples, so 14 light ones give 14 * 255 / 49 = 72. The
	 * histogram is filled on the first pass only when it is not already computed.
	 */
	private int fillCellDensity(GrayImage image, int level, int rows, int columns, int[][] cells, Histogram histogram)
	{
		int x = 0, y = 0, count;
		boolean precomputed = histogram.isComputed();
		
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
			{
				count = 0;
				
				for (int index = 0; index < cellHeight; index += 3)
				{
					if (index == 0)
						y = i * cellHeight;
					else
						y += 3;
					
					if (y >= height - 1)
						break;
					
					for (int jndex = 0; jndex < cellWidth; jndex += 3)
					{
						if (jndex == 0)
							x = j * cellWidth;
						else
							x += 3;
						
						if (x >= width - 1)
							break;
						
						count++;
						int value = image.pixelAt(x, y);
						
						if (!precomputed)
							histogram.histogram[value]++;
						
						if (value >= level)
							cells[i][j] += 255;
					}
				}
				
				// count is at least 1 because scan adds a partial cell only when it has two or
				// more pixels.
				cells[i][j] /= count;
			}
		
		// After the first pass, peaks are found. If there are two peaks and the histogram would
		// clamp the level to a different value, the cells are zeroed and filled again with that
		// value, which the method then returns.
		if (!histogram.isComputed())
		{
			histogram.computePeaks();
			
			// redo the cells once with the level taken from the histogram
			if (histogram.hasTwoPeaks() && histogram.clampToPeakMidpoint(level) != level)
			{
				int refined = histogram.clampToPeakMidpoint(level);
				
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < columns; j++)
						cells[i][j] = 0;
				
				level = fillCellDensity(image, refined, rows, columns, cells, histogram);
			}
		}
		
		return level;
	}
	
	// scores square windows whose four quadrants all have mixed contrast
	private void accumulateBlocks(int[][] cells, int length, int[][] totals)
	{
		// Windows are split at half = length / 2, so odd sizes give unequal quadrants: length 3
		// has 1, 2, 2 and 4 cells. For length 1, only quadrant 3 holds a cell, and the empty
		// quadrants are skipped.
		int rows = cells.length,
				cols = cells[0].length;
		int[][] sums = new int[rows - length + 1][cols - length + 1];
		int[] quadrants = new int[4];
		int[] counts = new int[4];
		int area = length * length;
		int half = length / 2;
		
		for (int y = 0; y <= rows - length; y++)
		{
			for (int x = 0; x <= cols - length; x++)
			{
				boolean rejected;
				int fill;
				
				for (int i = 0; i < 4; i++)
				{
					quadrants[i] = 0;
					counts[i] = 0;
				}
				
				for (int dy = 0; dy < half; dy++)
				{
					for (int dx = 0; dx < half; dx++)
					{
						quadrants[0] += cells[y + dy][x + dx];
						counts[0]++;
					}
					
					for (int dx = half; dx < length; dx++)
					{
						quadrants[1] += cells[y + dy][x + dx];
						counts[1]++;
					}
				}
				
				for (int dy = half; dy < length; dy++)
				{
					for (int dx = 0; dx < length / 2; dx++)
					{
						quadrants[2] += cells[y + dy][x + dx];
						counts[2]++;
					}
					
					for (int dx = half; dx < length; dx++)
					{
						quadrants[3] += cells[y + dy][x + dx];
						counts[3]++;
					}
				}
				
				// A window is rejected when any quadrant mean is below 50 or above 205, that is,
				// almost all dark or almost all light.
				rejected = false;
				
				for (int i = 0; i < 4; i++)
					if (length == 1 && counts[i] == 0)
						continue;
					else
					{
						fill = quadrants[i] / counts[i];
						
						if (fill < 50 || fill > 205)
						{
							rejected = true;
							break;
						}
						
						sums[y][x] += quadrants[i];
					}
				
				if (rejected)
				{
					sums[y][x] = 0;
					continue;
				}
				
				// The mean over the window is folded so that 60 and 195 both count as 60, then
				// divided by the area again. For length 2 with cells 100, 150, 120 and 90, the sum
				// is 460 and the mean 115, so 115 / 4 = 28 is added to each of its four cells.
				sums[y][x] /= area;
				
				if (sums[y][x] > 127)
					sums[y][x] = 255 - sums[y][x];
				
				fill = sums[y][x] / area;
				
				for (int dy = 0; dy < length; dy++)
					for (int dx = 0; dx < length; dx++)
						totals[y + dy][x + dx] += fill;
			}
		}
	}
	
	/**
	 * Row-major scan with strict comparison: ties keep the first cell, and an all-zero grid
	 * returns (0,0).
	 */
	private Point findMaxCell(int[][] cells)
	{
		int max = 0, x, y;
		int rows = cells.length,
				cols = cells[0].length;
		x = y = 0;
		
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				if (cells[i][j] > max)
				{
					max = cells[i][j];
					x = j;
					y = i;
				}
		
		return new Point(x, y);
	}
	
	/**
	 * Grows a cell rectangle from (x, y), one cell per round, toward the neighbour strip with the
	 * highest folded mean; a strip outside the grid stays 0 and cannot win. When no strip reaches
	 * MIN_CONTRAST, a folded mean under 64 returns an empty rectangle, and a mean under the
	 * size-based minimum returns null. Otherwise the rectangle is padded by one cell on each side
	 * that still has room. The loop ends because each round adds a row or column, and a rectangle
	 * covering the grid has no strips left.
	 */
	private Rectangle growRectangle(int x, int y, int[][] cells, Histogram histogram)
	{
		int count;
		int rows = cells.length,
			cols = cells[0].length;
		int width = 1, height = 1, average;
		
		while (true)
		{
			count = 0;
			
			for (int i = y; i < y + height; i++)
				for (int j = x; j < x + width; j++)
					count += cells[i][j];
			
			average = count / (height * width);
			
			if (average > 127)
				average = 255 - average;
			
			int[] sides = new int[SIDE_COUNT];
			
			for (int i = x; i < x + width; i++)
			{
				if (y > 0)
					sides[SIDE_TOP] += cells[y - 1][i];
				
				if (y + height < rows)
					sides[SIDE_BOTTOM] += cells[y + height][i];
			}
			
			sides[SIDE_TOP] /= width;
			sides[SIDE_BOTTOM] /= width;
			
			for (int i = y; i < y + height; i++)
			{
				if (x > 0)
					sides[SIDE_LEFT] += cells[i][x - 1];
				if (x + width < cols)
					sides[SIDE_RIGHT] += cells[i][x + width];
			}
			
			sides[SIDE_LEFT] /= height;
			sides[SIDE_RIGHT] /= height;
			
			for (int i = 0; i < SIDE_COUNT; i++)
				if (sides[i] > 127)
					sides[i] = 255 - sides[i];
			
			int side = -1;
			count = 0;
			
			for (int i = 0; i < SIDE_COUNT; i++)
				if (sides[i] > count)
				{
					side = i;
					count = sides[i];
				}
			
			if (side == -1 || sides[side] < MIN_CONTRAST)
			{
				if (average < 64)
					return new Rectangle(0, 0, 0, 0);
				
				int minAverage;
				
				// Bigger rectangles need more contrast: 80 when either side is 5 cells or less, 85
				// up to 10, then 90, or 100 when the histogram has two peaks.
				if (width > 5 && height > 5)
				{
					if (width > 10 && height > 10)
					{
						if (histogram.hasTwoPeaks())
							minAverage = 100;
						else
							minAverage = 90;
					}
					else
						minAverage = 85;
				}
				else
					minAverage = 80;
				
				if (average < minAverage)
					return null;
				
				if (x > 0)
				{
					x--;
					width++;
				}
				
				if (y > 0)
				{
					y--;
					height++;
				}
				
				if (x + width < cols)
					width++;
				
				if (y + height < rows)
					height++;
				
				return new Rectangle(x, y, width, height);
			}
			
			switch (side)
			{
			case SIDE_LEFT:
				x--;
				width++;
				break;
				
			case SIDE_TOP:
				y--;
				height++;
				break;
				
			case SIDE_RIGHT:
				width++;
				break;
			case SIDE_BOTTOM:
				height++;
				break;
			}
		}
	}
	
	/**
	 * Moves each corner of a large candidate onto the edges seen in the image. For corner i, it
	 * builds a small quad from points a 1/divisor of the way toward the other three corners. It
	 * splits that quad into a strip along edge i to l and one along edge i to j, then adds both
	 * strips' computeOffset results to a point near the quad's middle.
	 */
	private Polygon refinePolygon(GrayImage image, int level, Polygon poly, int longSide)
	{	
		int divisor, px, py;
		PolygonRegion smallPoly1, smallPoly2;
	
		int[] xIntersect = new int[4];
		int[] yIntersect = new int[4];
		
		for (int i = 0; i < 4; i++)
		{
			if (longSide < 300)
				divisor = 3;
			else
				divisor = longSide / 100;
			
			int[] x = new int[4];
			int[] xs1 = new int[4];
			int[] ys1 = new int[4];
			int[] y = new int[4];
			int[] xs2 = new int[4];
			int[] ys2 = new int[4];
			
			int j = i == 3 ? 0 : i + 1;
			int k = j == 3 ? 0 : j + 1;
			int l = k == 3 ? 0 : k + 1;
			x[0] = poly.xpoints[i];
			// Integer division moves each corner a fraction 1/divisor of the way toward the other
			// corners; a divisor of 3 is used below a 300-pixel side, longSide / 100 above.
			x[1] = poly.xpoints[i] + (poly.xpoints[j] - poly.xpoints[i]) / divisor;
			x[2] = poly.xpoints[i] + (poly.xpoints[k] - poly.xpoints[i]) / divisor;
			x[3] = poly.xpoints[i] + (poly.xpoints[l] - poly.xpoints[i]) / divisor;
			y[0] = poly.ypoints[i];
			y[1] = poly.ypoints[i] + (poly.ypoints[j] - poly.ypoints[i]) / divisor;
			y[2] = poly.ypoints[i] + (poly.ypoints[k] - poly.ypoints[i]) / divisor;
			y[3] = poly.ypoints[i] + (poly.ypoints[l] - poly.ypoints[i]) / divisor;
			// Shifting all four points by a tenth of the step toward the opposite corner, in
			// reverse, pushes the quad outward past corner i.
			px = (x[2] - x[0]) / 10;
			py = (y[2] - y[0]) / 10;
			
			for (int index = 0; index < 4; index++)
			{
				x[index] -= px;
				y[index] -= py;
			}
			
			xs1[0] = x[0];
			ys1[0] = y[0];
			xs1[3] = (x[0] + x[1]) / 2;
			ys1[3] = (y[0] + y[1]) / 2;
			xs1[2] = (x[3] + x[2]) / 2;
			ys1[2] = (y[3] + y[2]) / 2;
			xs1[1] = x[3];
			ys1[1] = y[3];
			xs2[0] = x[0];
			ys2[0] = y[0];
			xs2[1] = x[1];
			ys2[1] = y[1];
			xs2[2] = (x[1] + x[2]) / 2;
			ys2[2] = (y[1] + y[2]) / 2;
			xs2[3] = (x[0] + x[3]) / 2;
			ys2[3] = (y[0] + y[3]) / 2;
			smallPoly1 = new PolygonRegion(xs1, ys1, 4);
			smallPoly2 = new PolygonRegion(xs2, ys2, 4);
			px = (smallPoly1.xpoints[2] + smallPoly1.xpoints[3]) / 2;
			py = (smallPoly1.ypoints[2] + smallPoly1.ypoints[3]) / 2;
			DoublePoint p0 = computeOffset(image, level, smallPoly1, px, py);
			DoublePoint p1 = computeOffset(image, level, smallPoly2, px, py);
			// Each offset is perpendicular to its own strip's edge, so adding both moves the point
			// across both edges at once.
			xIntersect[i] = px + (int) (p0.xCoord + p1.xCoord);
			yIntersect[i] = py + (int) (p0.yCoord + p1.yCoord);
		}
		
		return new Polygon(xIntersect, yIntersect, 4);
	}
	
	/**
	 * Uses the side ratio from corners 0, 1 and 2: under 1.3 is treated as square, 1.7 to 4.8 as
	 * rectangular with skew set, and anything else returns null. With sides 120 and 50 the ratio
	 * is 2.4, so skew is true, and since 120 > 100 the corners are refined first. The bitmap is
	 * indexed [x][y] from the bounds' corner, with 0 for a dark pixel inside the polygon and 1 for
	 * every other pixel.
	 */
	private Match buildCandidate(GrayImage image, int level, Polygon guide)
	{
		boolean skew;
		Polygon newPoly;
		DoublePoint p0 = new DoublePoint(guide.xpoints[0], guide.ypoints[0]);
		DoublePoint p1 = new DoublePoint(guide.xpoints[1], guide.ypoints[1]);
		DoublePoint p2 = new DoublePoint(guide.xpoints[2], guide.ypoints[2]);
		double d0 = p0.distanceTo(p1), d1 = p1.distanceTo(p2);
		double ratio = Math.max(d0, d1) / Math.min(d0, d1);
		
		if (ratio < 1.3)
			skew = false;
		else if (ratio < 1.7 || ratio > 4.8)
			return null;
		else
			skew = true;
		
		int longSide = Math.max((int) d0, (int) d1);
		
		if (longSide > 100)
			newPoly = refinePolygon(image, level, guide, longSide);
		else
			newPoly = guide;
		
		Rectangle bounds = newPoly.getBounds();
		byte[][] pixels = new byte[bounds.width][];
		
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = new byte[bounds.height];
		
		for (int i = 0; i < bounds.height; i++)
			for (int j = 0; j < bounds.width; j++)
				if (image.pixelAt(bounds.x + j, bounds.y + i) < level && newPoly.contains(bounds.x + j, bounds.y + i))
					pixels[j][i] = 0;
				else
					pixels[j][i] = 1;
		
		return new Match(newPoly, pixels, skew, debugOverlay);
	}
	
	/**
	 * Like accumulateLines, but the votes are split by side. A pixel whose light neighbour lies
	 * horizontally away from the centre votes into the left or right slot, and one with the light
	 * neighbour vertically into top or bottom, chosen by which side of the origin the pixel is on.
	 * rhos[side][angle][distance] feeds pickPeakAngle.
	 */
	private int[][][] buildSlices(GrayImage image, int level, Rectangle window, Point origin)
	{
		int nextRow, i, k, index;
		int x1 = window.x;
		int y1 = window.y;
		int width = window.width;
		int height = window.height;
		int x2 = x1 + window.width;
		int y2 = y1 + window.height;
		int x3 = origin.x;
		int y3 = origin.y;
		// Half the diagonal plus one bins covers a centred origin: 300 by 400 gives 251.
		int upper = ((int) Math.sqrt(width * width + height * height) + 1) / 2 + 1;
		int[][][] rhos = new int[SIDE_COUNT][2 * angleSteps][upper];
		// For windows over 100 in both directions, rows more than hBounds from the centre row only
		// scan columns within vBounds of the centre column, giving a cross-shaped area; height 400
		// gives hBounds 50 + 150 / 12 = 62.
		int hBounds = 50 + ((height / 2) - 50) / 12;
		int vBounds = 50 + ((width / 2) - 50) / 12;
		boolean largeWindow = height > 100 && width > 100;
		int py = -1;
		int vSlot = SIDE_TOP;
		
		for (int y = y1; y < y2; y++)
		{
			int ty = y - y3;
			
			if (ty == 0)
			{
				py = 1;
				vSlot = SIDE_BOTTOM;
			}
			
			// nextRow is the neighbouring row away from the centre.
			nextRow = y + py;
			
			int xStart;
			int xEnd;
			int px = -1;
			int hSlot = SIDE_LEFT;
			
			// large windows only scan a band around the centre away from the middle rows
			if (largeWindow && (y < y3 - hBounds || y > y3 + hBounds))
			{
				xStart = x3 - vBounds;
				xEnd = x3 + vBounds;
			}
			else
			{
				xStart = x1;
				xEnd = x2;
			}
			
			for (int x = xStart; x < xEnd; x++)
			{
				int tx = x - x3;
				
				if (tx == 0)
				{
					px = 1;
					hSlot = SIDE_RIGHT;
				}
				
				if (image.pixelAt(x, y) >= level)
					continue;
				
				boolean horizontalEdge = image.pixelAt(x + px, y) >= level;
				boolean verticalEdge = image.pixelAt(x, nextRow) >= level;
				
				if (!horizontalEdge && !verticalEdge)
					continue;
				
				for (i = 0; i < angleSteps; i++)
				{
					double rho = tx * cosTable[i] + ty * sinTable[i];
					k = i;
					
					if (rho < 0)
					{
						rho = -rho;
						k += angleSteps;
					}
					
					index = (int) rho;
					
					if (index >= upper)
						continue;
					
					// A pixel with both neighbours light votes in both of its slots.
					if (horizontalEdge)
						rhos[hSlot][k / step][index]++;
					
					if (verticalEdge)
						rhos[vSlot][k / step][index]++;
				}
			}
		}
		
		return rhos;
	}
	
	/**
	 * Measures where an edge lies within a strip, with edge 0 to 1 setting the strip's direction.
	 * If that edge is flatter than steep, columns are scanned from vertex 0's side toward vertex
	 * 3; otherwise rows are. On each line, the first light-to-dark step inside the polygon gives a
	 * distance from (x1, y1) perpendicular to the strip's direction, and that distance is counted.
	 */
	private DoublePoint computeOffset(GrayImage image, int level, PolygonRegion poly, int x1, int y1)
	{
		int sideSource;

		int dx = poly.xpoints[0] - poly.xpoints[1];
		int dy = poly.ypoints[0] - poly.ypoints[1];
		
		if (Math.abs(dy) < Math.abs(dx))
		{
			if (poly.ypoints[3] > poly.ypoints[0])
				sideSource = SIDE_TOP;
			else
				sideSource = SIDE_BOTTOM;
		}
		else
		{
			if (poly.xpoints[3] > poly.xpoints[0])
				sideSource = SIDE_LEFT;
			else
				sideSource = SIDE_RIGHT;
		}
		Rectangle box = poly.getBounds();
		int[] counts = new int[Math.max(box.width, box.height)];
		double tx, ty;
		
		if (sideSource == SIDE_TOP
			|| sideSource == SIDE_BOTTOM)
		{
			double angle;
			int started, ended, d;
			// The end row or column itself is not visited, because the loop stops on it.
			started = sideSource == SIDE_TOP ? box.y : box.y + box.height - 1;
			ended = sideSource == SIDE_BOTTOM ? box.y : box.y + box.height - 1;
			d = sideSource == SIDE_TOP ? 1 : -1;
			angle = Math.atan((double) dy / dx);
			tx = Math.cos(angle);
			ty = Math.sin(angle);
			
			for (int x = box.x; x < box.x + box.width; x++)
			{
				// prev starts at 255, so a first in-polygon pixel below level counts as a step
				// whenever level is at most 255.
				int prev = 255;
				
				for (int y = started; y != ended; y += d)
				{
					if (poly.contains(x, y))
						;
					else
						continue;
					
					int val = image.pixelAt(x, y);
					
					if (val < level && prev >= level)
					{
						double dist = -(x - x1) * ty + (y - y1) * tx;
						
						if (dist < 0)
							dist = -dist;
						
						if ((int) dist < counts.length)
							counts[(int) dist]++;
						
						break;
					}
					
					prev = val;
				}
			}
		}
		else
		{
			int started, ended, d;
			started  = sideSource == SIDE_LEFT ? box.x : box.x + box.width - 1;
			ended = sideSource == SIDE_RIGHT ? box.x : box.x + box.width - 1;
			d = sideSource == SIDE_LEFT ? 1 : -1;
			double angle;
			angle = Math.atan((double) dx / dy);
			tx = Math.cos(angle);
			ty = Math.sin(angle);
			
			for (int y = box.y; y < box.y + box.height; y++)
			{
				int prev;
				
				prev = 255;
				
				for (int x = started; x != ended; x += d)
				{
					if (poly.contains(x, y))
						;
					else
						continue;
					
					int val = image.pixelAt(x, y);
					
					if (val < level && prev >= level)
					{
						double dist = (x - x1) * tx - (y - y1) * ty;
						
						if (dist < 0)
							dist = -dist;
						
						if ((int) dist < counts.length)
							counts[(int) dist]++;
						
						break;
					}
					
					prev = val;
				}
			}
		}
		
		int distance = indexOfMax(counts);
		// For example, bins 2, 20, 0, 8 give a threshold of 7 and a distance of 3, so a weaker
		// edge farther out wins over a strong nearer one.
		int peakThreshold = counts[distance] * 35 / 100;
		
		// take the farthest distance still above 35% of the peak
		for (int i = distance + 1; i < counts.length; i++)
		{
			if (counts[i] > peakThreshold)
				distance = i;
		}
		
		DoublePoint offset = null;
		
		// The offset points along the strip's normal, signed by the side the scan started from.
		if (sideSource == SIDE_LEFT)
			offset = new DoublePoint(-distance * tx, distance * ty);
		else if (sideSource == SIDE_RIGHT)
			offset = new DoublePoint(distance * tx, -distance * ty);
		else if (sideSource == SIDE_TOP)
			offset = new DoublePoint(distance * ty, -distance * tx);
		else if (sideSource == SIDE_BOTTOM)
			offset = new DoublePoint(-distance * ty, distance * tx);
		
		return offset;
	}
	
	/**
	 * Counts dark pixels, only inside the polygon when region is a Polygon, by absolute distance
	 * from center along the rotation axis and along the axis a quarter turn on; negative
	 * projections go to slots 2 and 3. region must be a Polygon or a Rectangle, and rotation must
	 * stay under 150 so that rotation + 50 indexes the tables; scan passes 0 to 49.
	 */
	private int[][] buildProjections(GrayImage image, int level, int rotation, Shape region, Point center)
	{
		Rectangle window;
		boolean isPoly;
		
		if (region instanceof Polygon)
		{
			window = region.getBounds();
			isPoly = true;
		}
		else
		{
			window = (Rectangle) region;
			isPoly = false;
		}
		
		int x1 = window.x;
		int y1 = window.y;
		int width = window.width;
		int height = window.height;
		int x2 = x1 + window.width;
		int y2 = y1 + window.height;
		int x3 = center.x;
		int y3 = center.y;
		// Half the diagonal plus one bins; pixels projecting farther are dropped.
		int upper = ((int) Math.sqrt(width * width + height * height) + 1) / 2 + 1;
		int[][] counts = new int[4][upper];
		double rho;
		
		int xEnd = x2;
		int yEnd = y2;
		int xStart = x1;
		int yStart = y1;
		
		int angle = rotation;
		double cosT = cosTable[angle];
		double sinT = sinTable[angle];
		
		// second axis, a quarter turn further
		angle = rotation + 50;
		double cosE = cosTable[angle];
		double sinE = sinTable[angle];
		
			for (int y = yStart; y < yEnd; y++)
			{
				int ty = y - y3;
				double tySin = ty * sinT;
				double tySinE = ty * sinE;
				
				for (int x = xStart; x < xEnd; x++)
				{
					if (image.pixelAt(x, y) < level)
						;
					else
						continue;
					
					if (isPoly)
						if (((Polygon) region).contains(x, y))
							;
						else
							continue;
					
					int anglePart = 0;
					rho = (x - x3) * cosT + tySin;
									
					if (rho < 0)
					{
						rho = -rho;
						angle += angleSteps;
						anglePart = 2;
					}
					
					int index = (int) rho;
					
					if (Math.abs(index) < counts[0].length)
						counts[anglePart][index]++;
					
					anglePart = 1;
					rho = (x - x3) * cosE + tySinE;
					
					if (rho < 0)
					{
						rho = -rho;
						angle += angleSteps;
						anglePart = 3;
					}
					
					index = (int) rho;
					
					if (Math.abs(index) < counts[0].length)
						counts[anglePart][index]++;
				}
			}
		
		return counts;
	}
	
	/**
	 * Turns a vote table from accumulateLines into sets of four side distances. The strongest bin
	 * gives a line, and the tallest bins a quarter turn either way decide which perpendicular pair
	 * to use; peak is chosen so the cross line is always 50 steps after it. The directions a half
	 * turn on are then searched for falling edges, and each pair of opposite extents that nearly
	 * match becomes one set.
	 */
	class PeakIterator implements Iterator
	{
		private int peakIndex;
		private Iterator pending;
		
		int getPeakIndex()
		{
			return peakIndex;
		}
		
		PeakIterator(int[][] lines, Point origin)
		{
			int maxPeak = -1;
			int aPeak = -1;
			int aIndex = -1;
			
			for (int i = 0; i < 2 * angleSteps; i++)
				for (int j = 0; j < lines[0].length; j++)
					if (lines[i][j] > maxPeak)
					{
						maxPeak = lines[i][j];
						aPeak = i;
						aIndex = j;
					}
			
			// the two directions a quarter turn away from the strongest line
			int side = aPeak - (angleSteps / 2);
			if (side < 0)
				side += 2 * angleSteps;
			int side2 = aPeak + (angleSteps / 2);
			if (side2 >= 2 * angleSteps)
				side2 -= 2 * angleSteps;
			int sideMax = -1, bIndex = -1;
			
			for (int i = 0; i < lines[side].length; i++)
				if (lines[side][i] > sideMax)
				{
					bIndex = i;
					sideMax = lines[side][i];
				}
			
			int side2Max = -1, cIndex = -1;
			
			for (int i = 0; i < lines[side2].length; i++)
				if (lines[side2][i] > side2Max)
				{
					cIndex = i;
					side2Max = lines[side2][i];
				}
			
			int peakDist, crossDist, peak;
			
			if (sideMax > side2Max)
			{
				peakDist = bIndex;
				crossDist = aIndex;
				peak = side;
			}
			else
			{
				peakDist = aIndex;
				crossDist = cIndex;
				peak = aPeak;
			}
			
			// slot counts whole quarter turns in peak, so the peak distance lands in buildRect's
			// slot for its direction relative to peakIndex; peak 130 gives slot 2 and rotation 30.
			int slot = peak / (angleSteps / 2);
			peakIndex = peak % (angleSteps / 2);
			// side and side2 now point opposite peak and opposite the cross line.
			side = peak + angleSteps;
			side2 = side + (angleSteps / 2);
			
			if (side >= 2 * angleSteps)
				side -= 2 * angleSteps;
			
			if (side2 >= 2 * angleSteps)
				side2 -= 2 * angleSteps;
			
			int[] opposite = lines[side], crossOpposite = lines[side2];
			int oppositeMax, crossOppositeMax;
			oppositeMax = -1;
			
			for (int i = 0; i < opposite.length; i++)
				if (opposite[i] > oppositeMax)
					oppositeMax = opposite[i];

			crossOppositeMax = -1;
			
			for (int i = 0; i < crossOpposite.length; i++)
				if (crossOpposite[i] > crossOppositeMax)
					crossOppositeMax = crossOpposite[i];
						
			ArrayList<int[]> candidates = new ArrayList<>();
			int index1, index2;
			// Drop points are searched for at a sixth, a fifth and a quarter of the opposite
			// maximum; the loop stops before 3.
			int denominator = 6;
			int denomLimit = 3;
			
			do
			{
				for (int i = 1; i < opposite.length; i++)
					if (opposite[i - 1] > 1 && opposite[i - 1] >= oppositeMax / denominator && opposite[i] < oppositeMax / denominator)
					{
						index1 = peakDist + i;

						for (int j = 1; j < crossOpposite.length; j++)
							if (crossOpposite[j - 1] > 1 && crossOpposite[j - 1] >= crossOppositeMax / denominator && crossOpposite[j] < crossOppositeMax / denominator)
							{
								index2 = crossDist + j;

								// Full extents along the two axes must differ by less than a 20th
								// of their sum. For example, 40 + 42 = 82 and 38 + 45 = 83 differ
								// by 1, which is under 165 / 20 = 8, so the set is kept.
								if (Math.abs(index2 - index1) < (index2 + index1) / 20)
									;
								else
									continue;

								int[] out = new int[4];
								// Distances are written in quarter-turn order, starting at slot
								// and wrapping past 3.
								int k = slot;
								
								out[k] = peakDist;
								if (++k == 4)
									k = 0;
								out[k] = crossDist;
								if (++k == 4)
									k = 0;
								out[k] = i;
								if (++k == 4)
									k = 0;
								out[k] = j;
								k = 0;
								
								// A set equal to one already found at an earlier denominator is
								// not added again.
								for ( ; k < candidates.size(); k++)
									if (Arrays.equals(candidates.get(k), out))
										break;

								if (k >= candidates.size())
									candidates.add(out);
							}
					}
				
				denominator--;
			}
			while (denominator > denomLimit);
			
			pending = candidates.iterator();
		}
		
		/**
		 * Iteration hands out the collected sets in the order they were found; remove passes
		 * through to that list.
		 */
		public boolean hasNext()
		{
			return pending.hasNext();
		}

		public Object next()
		{
			return pending.next();
		}

		public void remove()
		{
			pending.remove();
		}
	}
}

/*
 * Represents one detected barcode. It is built either directly from a decoded four-corner polygon,
 * or step by step by a LineTracker from repeated scan reads. In tracking mode the first
 * constructor stores the first read, recordRead tallies later candidate strings in textCounts, and
 * hasSimilarRead decides whether a new read belongs to this code. decode() then takes a
 * per-character vote to fix the text and discards textCounts, so it must come after all tallying.
 * updateBounds rebuilds the rectangle and polygon from the two ScanEdges, and overlaps compares
 * two candidates.
 */
package app.barcode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BarCode
{
    private static final boolean DEBUG = false;

    //barcode constants -------------------------------------------------------
    public final static int CODABAR = 0;
    public final static int CODE11 = 1;
    public final static int CODE128 = 2;
    public final static int CODE39 = 3;
    public final static int CODE93 = 4;
    public final static int DATAMATRIX = 5;
    public final static int EAN13 = 6;
    public final static int EAN8 = 7;
    public final static int I2OF5 = 8;
    public final static int PATCH = 9;
    public final static int PDF417 = 10;
    public final static int PLUS2 = 11;
    public final static int PLUS5 = 12;
    public final static int TELEPEN = 13;
    public final static int UPCA = 14;
    public final static int UPCE = 15;
    public final static int CODE32 = 16;
    public final static int QR = 17;
    public final static int RSS14 = 18;
    public final static int RSSLIMITED = 19;
    public final static int PLANET = 20;
    public final static int POSTNET = 21;
    public final static int RM4SCC = 22;
    public final static int ITF14 = 23;
    public final static int MICROQR = 24;
    public final static int AUSTRALIANPOST = 25;
    public final static int INTELLIGENTMAIL = 26;

    /**
     * Indexed directly by the symbology constants above, so the array order must match the values
     * 0 to 26; getSymbologyName throws ArrayIndexOutOfBoundsException for any other value.
     */
    private final static String[] SYMBOLOGY_NAMES =
        { "CODABAR", "CODE11", "CODE128", "CODE39", "CODE93", "DATAMATRIX",
          "EAN13", "EAN8", "I2OF5", "PATCH", "PDF417", "PLUS2", "PLUS5",
          "TELEPEN", "UPCA", "UPCE", "CODE32", "QR", "RSS14", "RSSLIMITED",
          "PLANET", "POSTNET", "RM4SCC", "ITF14", "MICROQR",
          "AUSTRALIAPOST", "INTELLIGENTMAIL" };

    //private members corresponding to barcode properties ---------------------
    private String text;
    private int angle;
    private int symbology;
    private Rectangle boundingRect;
    private PolygonRegion polygon;
    /**
     * Index of the checksum character within text, or -1 when none is marked; toString uses it to
     * describe the checksum position.
     */
    private int index;
    /**
     * Scan direction taken from firstEdge, or -1 for polygon-built codes; toString maps 90, 180,
     * 270 and 360 to right, down, left and up.
     */
    private int position;
    private DebugOverlay debugOverlay;
    /**
     * Total reads including the first one, so it equals the sum of all counts in textCounts until
     * decode clears them.
     */
    private int readCount;
    /**
     * Maps each read string to an Integer count of how often it was seen; it is set to null by
     * decode.
     */
    private HashMap textCounts;
    /**
     * Length of the first read. hasSimilarRead rejects other lengths, and decode indexes every key
     * up to this length, so recorded strings must be this long.
     */
    private int length;

    //private members corresponding to tracking mechanism members -------------
    private ScanEdge firstEdge;
    private ScanEdge secondEdge;
    /**
     * Another BarCode chained after this one; toString reports its presence as supplemental.
     */
    private BarCode next;

    // marks a character position that could not be read
    static final char NO_CHAR = 0xffff;
    /**
     * Non-static inner class, so each instance is tied to the BarCode that created it.
     */
    public class StructuredAppend {

    	public int sequenceId;
    	public int position;
    	public int count;

    	/**
    	 * The parameter order is position, count, then sequenceId, which differs from the field
    	 * order; the polygon constructor passes array elements 0, 1 and 2 in this order.
    	 */
    	StructuredAppend (int position, int count, int sequenceId) {
    		this.sequenceId = sequenceId;
    		this.position = position;
    		this.count = count;
    	}
    }
    private StructuredAppend structuredAppend;

    /**
     * Tracking constructor: text stays null until decode() or setText(). The first read is stored
     * in textCounts with a count of 1.
     */
    BarCode(String text, int index, int angle,
            ScanEdge firstEdge, ScanEdge secondEdge, int symbology,
            DebugOverlay debugOverlay)
    {
        this.index = index;
        this.angle = angle;

        this.firstEdge = firstEdge;
        this.secondEdge = secondEdge;
        this.symbology = symbology;
        this.readCount = 1;
        this.next = null;
        // The scan direction comes from the first edge, since the tracker supplies no separate
        // value.
        this.position = firstEdge.getDirection();
        this.debugOverlay = debugOverlay;
        textCounts = new HashMap();
        textCounts.put(text, new Integer(1));
        // text must be non-null here, because text.length() dereferences it even though a HashMap
        // would accept a null key.
        length = text.length();
    }
    /**
     * Create a new bar code.
     */
    BarCode(String text, int angle, PolygonRegion polygon, int side,
            int symbology, int scanDirection, int[] structuredAppend,
            DebugOverlay debugOverlay)
    {
        this.text = text;
        this.angle = angle;
        boundingRect = polygon.getBounds();
        this.symbology = symbology;
        this.debugOverlay = debugOverlay;
        this.polygon = polygon;
        // -1 means no checksum position and no known direction, so toString adds neither a
        // checksum note nor a direction word.
        index = -1;
        position = -1;
        // side chooses which polygon side becomes the start edge, using vertices side and side+1
        // modulo 4, and the second edge is the opposite side. For example, side 3 gives a first
        // edge from vertex 3 to vertex 0 and a second edge from vertex 1 to vertex 2. The polygon
        // needs at least four points.
        this.firstEdge = new ScanEdge(new LineSegment(polygon.xpoints[side],
                                                      polygon.ypoints[side],
                                                      polygon.xpoints[(side + 1) % 4],
                                                      polygon.ypoints[(side + 1) % 4]),
                                      scanDirection);
        this.secondEdge = new ScanEdge(new LineSegment(polygon.xpoints[(side + 2) % 4],
                                                       polygon.ypoints[(side + 2) % 4],
                                                       polygon.xpoints[(side + 3) % 4],
                                                       polygon.ypoints[(side + 3) % 4]),
                                       scanDirection);
        // The array is read as position, count and sequence id, so it must hold at least three
        // elements.
        if (structuredAppend != null) {
            this.structuredAppend = new StructuredAppend(structuredAppend[0],
                                                         structuredAppend[1],
                                                         structuredAppend[2]);
        }
    }

    /**
     * Coordinates are cast to int, which truncates toward zero rather than rounding.
     */
    public Point[] getEndEdge()
    {
        Point[] points = new Point[2];
        LineSegment line = secondEdge.getLine();
        DoublePoint point = line.getPointA();
        points[0] = new Point((int)point.xCoord, (int)point.yCoord);
        point = line.getPointB();
        points[1] = new Point((int)point.xCoord, (int)point.yCoord);
        return points;
    }

    public Point[] getStartEdge()
    {
        Point[] points = new Point[2];
        LineSegment line = firstEdge.getLine();
        DoublePoint point = line.getPointA();
        points[0] = new Point((int)point.xCoord, (int)point.yCoord);
        point = line.getPointB();
        points[1] = new Point((int)point.xCoord, (int)point.yCoord);
        return points;
    }

    public Rectangle getBoundingRect()
    {
        return boundingRect;
    }

    PolygonRegion getPolygon()
    {
        return polygon;
    }

    public int getIndex()
    {
        return index;
    }

    public int getAngle()
    {
        return angle;
    }

    public int getPosition()
    {
        return position;
    }

    public String getText()
    {
        return text;
    }

    public BarCode.StructuredAppend getStructuredAppend() {

    	return structuredAppend;
    }

    public BarCode getNext()
    {
        return next;
    }

    public String getSymbologyName()
    {
        return SYMBOLOGY_NAMES[symbology];
    }

    public int getSymbology()
    {
        return symbology;
    }

    public boolean hasNext()
    {
        return next != null;
    }

    /**
     * Needs text and boundingRect to be non-null, so a tracked code must first be decoded or given
     * text with setText, and must have had updateBounds called.
     */
    public String toString()
    {
        int index = getIndex();
        String checksumLocation = "";
        if (index != -1)
        {
            // With text "12345", index 4 gives "last char is", index 3 gives "last two chars are",
            // and index 1 gives "char at index 1 is".
            if (index == getText().length() - 1)
                checksumLocation = "  (last char is";
            else if (index == getText().length() - 2)
                checksumLocation = "  (last two chars are";
            else
                checksumLocation = "  (char at index " +
                                   index + " is";
            if (checksumLocation.length() > 0)
                checksumLocation = checksumLocation + " checksum)";
        }
        String direction = null;
        // DataMatrix gets no direction. For other symbologies, a position outside 90, 180, 270 and
        // 360 (such as -1) leaves just the "scanned: " label with no direction word.
        if (getSymbology() == DATAMATRIX)
            direction = "";
        else
        {
            direction = "  scanned: ";
            if (getPosition() == 90)
                direction = direction + "right";
            else if (getPosition() == 180)
                direction = direction + "down";
            else if (getPosition() == 270)
                direction = direction + "left";
            else if (getPosition() == 360)
                direction = direction + "up";
        }
        String multiline = "";
        // Text containing a line feed is framed by newlines so that its lines start on their own
        // row.
        if (getText().indexOf(0x0a) == -1)
            multiline = "";
        else
            multiline = "\n";
        BarCode.StructuredAppend sa = getStructuredAppend();
        String appendStr = "";
        if (sa != null) {
        	appendStr =  "\n  Structured Append: position = " + sa.position +
        			" of " + sa.count +
        			" with sequence identifier: " +
        		    sa.sequenceId;
        }
        return "tasman.bars.BarCode " +
               " encoding: " +
               multiline +
               getText() +
               multiline +
               checksumLocation +
               "  symbology: " +
               getSymbologyName() +
               "  supplemental: " +
               hasNext() +
               direction +
               "  separatorIntensity: " +
               firstEdge.getBwBound() +
               "-" +
               secondEdge.getBwBound() +
               "\n  boundingRect: " +
               getBoundingRect().toString() +
               "  start edge: (" +
               getStartEdge()[0].x +
               "," +
               getStartEdge()[0].y +
               ")-(" +
               getStartEdge()[1].x +
               "," +
               getStartEdge()[1].y +
               ")" +
               "  end edge: (" +
               getEndEdge()[0].x +
               "," +
               getEndEdge()[0].y +
               ")-(" +
               getEndEdge()[1].x +
               "," +
               getEndEdge()[1].y +
               ")" +
			appendStr;
    }

    ScanEdge getFirstEdge()
    {
        return firstEdge;
    }

    ScanEdge getSecondEdge()
    {
        return secondEdge;
    }

    int getReadCount()
    {
        return readCount;
    }

    void setReadCount(int readCount)
    {
        this.readCount = readCount;
    }

    void setNext(BarCode next)
    {
        this.next = next;
    }

    void setText(String text)
    {
        this.text = text;
    }

    /**
     * Counts are boxed Integers and are replaced on each increment. For example, after a first
     * read "ABC" and two more reads of "ABC", readCount is 3 and textCounts holds ABC=3.
     */
    void recordRead(String possibleText)
    {
        readCount++;
        Object val = textCounts.get(possibleText);
        if (val == null)
            textCounts.put(possibleText, new Integer(1));
        else
        {
            textCounts.put(possibleText,
                           new Integer(((Integer) val).intValue() + 1));
        }
    }

    // allow for 50% errors
    boolean hasSimilarRead(String possibleText)
    {
        // A read of a different length can never be similar, which also keeps the charAt calls
        // below within range.
        if (possibleText.length() != length)
            return false;
        Iterator iter = textCounts.keySet().iterator();
        while (iter.hasNext())
        {
            String str = (String) iter.next();
            if (str.equals(possibleText))
                return true;
            int matchingChars = 0;
            // Counts positions where both strings are readable and agree, so unreadable positions
            // never count as matches.
            for (int i = 0; i < length; ++i)
            {
                if (possibleText.charAt(i) != NO_CHAR && str.charAt(i) != NO_CHAR
                        && possibleText.charAt(i) == str.charAt(i))
                    ++matchingChars;
            }
            // This uses integer division. With length 7, three matching characters are enough;
            // with length 1 the threshold is 0, so any same-length read is accepted.
            if (matchingChars >= length / 2)
                return true;
        }
        return false;
    }

    /**
     * Builds the text by majority vote per character position, weighted by each read's count, and
     * passes the voted string to lineTracker.transformKey, where a null result means failure. If
     * that fails on a complete line, it falls back to the most frequent whole read. In every case
     * it clears textCounts and copies the tracker's mode into symbology.
     */
    boolean decode(LineTracker lineTracker)
    {
        //construct character frequency counts for each character position
        BitBuffer[] frequencyCounters = new BitBuffer[length];
        for (int i = 0; i < length; ++i)
            frequencyCounters[i] = new BitBuffer();
        Iterator iter = textCounts.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            int count = ((Integer) textCounts.get(key)).intValue();
            for (int charPos = 0; charPos < length; ++charPos)
            {
                char decodedChar = key.charAt(charPos);
                // Unreadable positions add no vote, so a position can end up with no votes at all.
                if (decodedChar != NO_CHAR)
                    for (int i = 0; i < count; ++i)
                        frequencyCounters[charPos].add(decodedChar);
            }
        }
        boolean success = false;
        boolean bufferIntegrity = true;
        StringBuffer countBuffer = new StringBuffer(length);
        for (int charPos = 0; charPos < length; ++charPos)
        {
            int bufferItem = 0;
            // Any exception from getMostFrequent marks the voted string as unusable. Char 0 is
            // appended only to keep later positions aligned, and the first transform attempt is
            // skipped.
            try
            {
                bufferItem = frequencyCounters[charPos].getMostFrequent();
            }
            catch (Exception ex)
            {
                bufferIntegrity = false;
            }
            countBuffer.append((char) bufferItem);
        }
        if (bufferIntegrity)
        {
            text = lineTracker.transformKey(new String(countBuffer));
            if (text != null)
                success = true;
        }
        // If bufferIntegrity was false, text still holds its earlier value here, because only the
        // transform branch assigns it.
        if (!success && lineTracker.isComplete())
        {
            //decoded imperfectly, but was complete
            iter = textCounts.keySet().iterator();
            //remove all imperfect keys
            ArrayList<String> imperfects = new ArrayList<String>();
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                if (key.indexOf(NO_CHAR) == -1)
                {
                    //perfect key: try transforming it
                    if (lineTracker.transformKey(key) != null)
                        continue;
                }
                // either key is already imperfect,
                // or transformation wasnt successful => remove it
                imperfects.add(key);
            }
            iter = imperfects.iterator();
            while (iter.hasNext())
                textCounts.remove(iter.next());

            // Among the remaining keys, picks the one with the highest count above 10. For
            // example, with counts A=12, B=15 and C=8, B wins in any iteration order and C is
            // ignored. If every count is 10 or fewer, success stays false.
            if (!textCounts.isEmpty())
            {
                //now look through highest frequency textCounts
                int maxKeyCount = 0;
                iter = textCounts.keySet().iterator();
                while (iter.hasNext())
                {
                    //ignore keys with 10 or fewer reads
                    String key = (String) iter.next();
                    int keyCount = ( (Integer) textCounts.get(key)).intValue();
                    if (keyCount > 10 && keyCount > maxKeyCount)
                    {
                        maxKeyCount = keyCount;
                        text = lineTracker.transformKey(key);
                        success = true;
                    }
                }
            }
        }
        // After this, recordRead() and hasSimilarRead() would fail, because textCounts is
        // null.
        textCounts.clear();
        textCounts = null;
        // Runs on failure too, so symbology always reflects the tracker's final mode after decode.
        symbology = lineTracker.getMode();
        return success;
    }

    /**
     * The polygon corners go first-start, second-start, second-end, first-end. This traces the
     * quadrilateral in order when both edges run the same way, and the coordinates are truncated
     * to int.
     */
    void updateBounds()
    {
        boundingRect = firstEdge.getLineBounds().
                       union(secondEdge.getLineBounds());
        int[] xpoints = new int[4];
        int[] ypoints = new int[4];
        xpoints[0] = (int) firstEdge.getStartPoint().getXCoord();
        ypoints[0] = (int) firstEdge.getStartPoint().getYCoord();
        xpoints[1] = (int) secondEdge.getStartPoint().getXCoord();
        ypoints[1] = (int) secondEdge.getStartPoint().getYCoord();
        xpoints[2] = (int) secondEdge.getEndPoint().getXCoord();
        ypoints[2] = (int) secondEdge.getEndPoint().getYCoord();
        xpoints[3] = (int) firstEdge.getEndPoint().getXCoord();
        ypoints[3] = (int) firstEdge.getEndPoint().getYCoord();
        polygon = new PolygonRegion(xpoints, ypoints, 4);
    }

    boolean overlaps(BarCode otherBar)
    {
        // This is an identity comparison, so the two codes share the same ScanEdge object rather
        // than just an equal one.
        if (firstEdge == otherBar.firstEdge ||
            secondEdge == otherBar.secondEdge)
            return true;

        // Patch codes also overlap when this code's centre lies in the other's rectangle. For
        // example, a rect at (10,20) sized 40x10 has its centre at (30,25). Both bounding
        // rectangles must already be set.
        if (getSymbology() == PATCH)
        {
            Rectangle rect = getBoundingRect();
            Point center = new Point(rect.x + rect.width / 2,
                                             rect.y + rect.height / 2);
            if (otherBar.getBoundingRect().contains(center))
                return true;
        }

        //quick and dirty
        if (firstEdge.isNear(otherBar.firstEdge) &&
            secondEdge.isNear(otherBar.secondEdge))
            return true;
        // This covers the same pair of edges matched in swapped order, such as when the other code
        // was scanned from the opposite side.
        if (firstEdge.isNear(otherBar.secondEdge) &&
            secondEdge.isNear(otherBar.firstEdge))
            return true;
        return false;
    }
}

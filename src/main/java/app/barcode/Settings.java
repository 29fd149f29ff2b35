package app.barcode;

import java.io.Serializable;
import java.util.Properties;

/**
 * Settings comprise several boolean properties and some generic data
 * fields.
 */
public class Settings implements Serializable {

  /**
   * DebugLines means that detected lines are drawn in the image.
   */
  public boolean debugLines;

  /**
   * Draw the fill regions.
   */
  public boolean fillDraw;

  /**
   * Show the outline of detected areas.
   */
  public boolean showOutline;

  /**
   * Draw the corner of all detected shapes.
   */
  public boolean drawCorners;

  /**
   * Draw the centroid of all detected shapes.
   */
  public boolean drawCentroid;

  /**
   * Draw the outer bounds of all detected areas.
   */
  public boolean drawBounds;

  /**
   * Draw labels for all detected regions.
   */
  public boolean drawLabels;

  /**
   * Send debug output to a logfile
   */
  public boolean debugLog;

  /**
   * Log timings.
   */
  public boolean logTimings;

  /**
   * Save intermediate images.
   */
  public boolean saveImages;

  /**
   * Log verbose execution details.
   */
  public boolean verbose;

  /**
   * Copied by the copy constructor like every other flag.
   */
  public boolean traceLines;

  public boolean traceBlobs;

  /**
   * Draw links between detected regions.
   */
  public boolean drawLinks;

  /**
   * Draw the detected polygons.
   */
  public boolean drawPolygons;

  /**
   * Draw the text underneath the barcode.
   */
  public boolean drawText;

  /**
   * Draw greyscale histogram data.
   */
  public boolean drawHistogram;

  /**
   * Invert the image before processing.
   */
  public boolean invertImage;

  /**
   * Smooth the image before processing.
   */
  public boolean smoothImage;

  /**
   * Prefer the fast processing mode.
   */
  public boolean preferFast;

  /**
   * Cache pattern elements for faster lookups.
   */
  public boolean useCache;

  /**
   * Allow detection of slightly rotated barcodes.
   */
  public boolean allowRotation;

  /**
   * Draw the detected scan segments.
   */
  public boolean drawSegments;

  /**
   * Enable detection of PDF barcodes.
   */
  public boolean detectPdf;
  
  /**
   * Enable detection of EAN shape.
   */
  public boolean detectEan;

  /**
   * Enable detection of Code format.
   */
  public boolean detectCode;

  /**
   * Use a lookup table to improve speed of cell analysis.
   */
  public boolean useLookup;

  /**
   * Allow multiple barcodes to be detected in a single image.
   */
  public boolean multiRead;

  /**
   * Search for barcode in areas which do not have whitespace around the
   * region.
   */
  public boolean ignoreQuiet = true;

  /**
   * Trim excess whitespace around the selected region first.
   */
  public boolean trimMargins;

  /**
   * Only return correct results.
   */
  public boolean strictMode;

  /**
   * Send run output to the logfile.
   */
  public boolean logOutput;

  /**
   * Generic place to store an object.
   */
  public Object data;

  /**
   * Line width used when drawing; defaults to 5.
   */
  public int lineWidth = 5;
  
  /**
   * Scan line step; defaults to 1.
   */
  public int step = 1;
  
  /**
   * Threshold value; defaults to 128.
   */
  int threshold = 128;

  /**
   * Optional properties.
   */
  public Properties properties = null;

  /**
   * Default constructor
   */
  public Settings() {
  }

  /**
   * A simple copy constructor.
   * @param other the object to copy in this objects values
   */
  public Settings(Settings other) {
    // Every field is copied by assignment. data and properties end up referring to the same
    // objects as in other, so changes through either copy are seen by both.
    this();
    this.debugLines = other.debugLines;
    fillDraw = other.fillDraw;
    showOutline = other.showOutline;
    drawCorners = other.drawCorners;
    drawCentroid = other.drawCentroid;
    drawBounds = other.drawBounds;
    drawLabels = other.drawLabels;
    debugLog = other.debugLog;
    logTimings = other.logTimings;
    saveImages = other.saveImages;
    verbose = other.verbose;
    traceLines = other.traceLines;
    traceBlobs = other.traceBlobs;
    drawLinks = other.drawLinks;
    drawPolygons = other.drawPolygons;
    drawText = other.drawText;
    drawHistogram = other.drawHistogram;
    invertImage = other.invertImage;
    smoothImage = other.smoothImage;
    preferFast = other.preferFast;
    useCache = other.useCache;
    allowRotation = other.allowRotation;
    drawSegments = other.drawSegments;
    detectPdf = other.detectPdf;
    detectEan = other.detectEan;
    detectCode = other.detectCode;
    useLookup = other.useLookup;
    multiRead = other.multiRead;
    ignoreQuiet = other.ignoreQuiet;
    trimMargins = other.trimMargins;
    strictMode = other.strictMode;
    logOutput = other.logOutput;
    data = other.data;
    lineWidth = other.lineWidth;
    step = other.step;
    // Any new field must also be added here, or copies will silently fall back to its default.
    threshold = other.threshold;
    properties = other.properties;
  }
}

package app.barcode;

import java.io.Serializable;
import java.util.Properties;

/**
 * Settings comprise several boolean properties and some generic data
 * fields.
 */
public class Settings implements Serializable {

  /**
   * Read Code 11.
   */
  public boolean code11;

  /**
   * Read Code 128.
   */
  public boolean fillDraw;

  /**
   * Read Code 32 (Italian pharmacode).
   */
  public boolean showOutline;

  /**
   * Read Code 39.
   */
  public boolean code39;

  /**
   * Read Code 93.
   */
  public boolean code93;

  /**
   * Read Australia Post 4-state codes.
   */
  public boolean australiaPost;

  /**
   * Read Codabar.
   */
  public boolean codabar;

  /**
   * Read Data Matrix.
   */
  public boolean dataMatrix;

  /**
   * Read EAN-13.
   */
  public boolean ean13;

  /**
   * Read EAN-8.
   */
  public boolean ean8;

  /**
   * Read Interleaved 2 of 5.
   */
  public boolean i2of5;

  /**
   * Read USPS Intelligent Mail.
   */
  public boolean intelligentMail;

  /**
   * Read ITF-14.
   */
  public boolean itf14;

  /**
   * Read Patch codes.
   */
  public boolean patch;

  /**
   * Read PDF417.
   */
  public boolean pdf417;

  /**
   * Read Planet.
   */
  public boolean planet;

  /**
   * Read Postnet.
   */
  public boolean postnet;

  /**
   * Read QR codes.
   */
  public boolean qr;

  /**
   * Read Micro QR codes.
   */
  public boolean microQr;

  /**
   * Read RM4SCC (Royal Mail).
   */
  public boolean rm4scc;

  /**
   * Read RSS-14.
   */
  public boolean rss14;

  /**
   * Read RSS Limited.
   */
  public boolean rssLimited;

  /**
   * Read Telepen.
   */
  public boolean telepen;

  /**
   * Read UPC-A.
   */
  public boolean upcA;
  
  /**
   * Read UPC-E.
   */
  public boolean upcE;

  /**
   * Accept codes with an optional check character only when it is present and right.
   */
  public boolean enforceChecksum;

  /**
   * Look for a 2-digit supplement beside EAN and UPC codes.
   */
  public boolean plus2;

  /**
   * Look for a 5-digit supplement beside EAN and UPC codes.
   */
  public boolean plus5;

  /**
   * Read codes whose bars run from left to right.
   */
  public boolean readEast = true;

  /**
   * Read codes whose bars run from bottom to top.
   */
  public boolean readNorth;

  /**
   * Read codes whose bars run from top to bottom.
   */
  public boolean readSouth;

  /**
   * Read codes whose bars run from right to left.
   */
  public boolean readWest;

  /**
   * Debug log target: a HashMap with a JTextArea under "ta" logs there while "on" holds
   * Boolean.TRUE; a StringBuffer or any other object leaves the log off.
   */
  public Object data;

  /**
   * Interval in pixels between scanned lines; defaults to 5.
   */
  public int lineWidth = 5;
  
  /**
   * Number of codes wanted; further passes stop once this many are found; defaults to 1.
   */
  public int step = 1;
  
  /**
   * Threshold of the first scan; defaults to 128.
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
    this.code11 = other.code11;
    fillDraw = other.fillDraw;
    showOutline = other.showOutline;
    code39 = other.code39;
    code93 = other.code93;
    australiaPost = other.australiaPost;
    codabar = other.codabar;
    dataMatrix = other.dataMatrix;
    ean13 = other.ean13;
    ean8 = other.ean8;
    i2of5 = other.i2of5;
    intelligentMail = other.intelligentMail;
    itf14 = other.itf14;
    patch = other.patch;
    pdf417 = other.pdf417;
    planet = other.planet;
    postnet = other.postnet;
    qr = other.qr;
    microQr = other.microQr;
    rm4scc = other.rm4scc;
    rss14 = other.rss14;
    rssLimited = other.rssLimited;
    telepen = other.telepen;
    upcA = other.upcA;
    upcE = other.upcE;
    enforceChecksum = other.enforceChecksum;
    plus2 = other.plus2;
    plus5 = other.plus5;
    readEast = other.readEast;
    readNorth = other.readNorth;
    readSouth = other.readSouth;
    readWest = other.readWest;
    data = other.data;
    lineWidth = other.lineWidth;
    step = other.step;
    // Any new field must also be added here, or copies will silently fall back to its default.
    threshold = other.threshold;
    properties = other.properties;
  }
}

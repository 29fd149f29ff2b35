/*
 * Checks a license resource and stores the outcome as this exception's message, so it can be
 * thrown or printed after run finishes. run calls checkLicense, which loads the resource from the
 * class path or the temporary directory, decodes its body with a key held in the header, verifies
 * a weighted checksum, looks for files dated more than a day ahead of the clock, and tests the
 * license period. A zero result leaves the message empty; a nonzero code or an exception sets the
 * constructor's message, with the code appended when one is returned.
 */
package app.barcode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

// Error codes:
// 8:  system properties not readable
// 10: license file not available
// 20: license file could not be read
// 30: license file checksum mismatch
// 40: a file in a listed directory is dated more than a day ahead of the clock
// 50: license period has expired, or the clock is before its start


class LicenseCheck extends IllegalArgumentException implements Runnable {
  /**
   * Bytes before this offset form the header; the body after it is decoded and parsed.
   */
  private static final int HEADER_SIZE = 256;
  /**
   * Header bytes from this index to HEADER_SIZE - 1 serve in turn as the decoding key.
   */
  private static final int KEY_START = 97;
  private static final String SEPARATOR = "|";
  private String message;
  private String resourceName;

  LicenseCheck(String className, String productCode, String message) {
    super(message);
    // getMessage reports this field, so it is empty until run sets it, while the constructor's
    // text stays in super.getMessage().
    this.message = "";
    this.resourceName = className;
  }

  public void printStackTrace() {
    System.out.println(getMessage());
  }

  public void printStackTrace(PrintStream stream) {
    stream.println(getMessage());
  }

  public void printStackTrace(PrintWriter writer) {
    writer.println(getMessage());
  }

  boolean isMessageEmpty() {
    return this.getMessage().length() == 0;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * getMessage and isMessageEmpty only reflect the check after this has run; a parse or other
   * exception inside checkLicense gives the constructor's message without a code.
   */
  public void run() {
    String s = null;
    int errorCode = 0;
    String s1;
    try {
      int i = checkLicense();
      if (i == 0) {
        s1 = "";
      }
      else {
        s1 = super.getMessage() + "[error: " + i + "]";
      }
    }
    catch (Exception e) {
      s1 = super.getMessage();
    }
    message = s1;
  }

  private final int checkLicense() {
    long now = new Date().getTime();
    // dayMillis sets the future-file margin, the grace before the start and the 62-day period.
    long dayMillis = 0x5265c00L;
    //Read the license resource into a buffer
    InputStream in = ClassLoader.getSystemResourceAsStream(resourceName);
    //Fall back to the temporary directory
    if (in == null) {
      String path;
      String sep;
      try {
        path = System.getProperty("java.io.tmpdir");
        sep = System.getProperty("file.separator");
      }
      catch (Exception e) {
        return 8;
      }
      if (!path.endsWith(sep)) path = path + sep;
      path = path + resourceName;
      try {
        FileInputStream fileIn = new FileInputStream(new File(path));
        in = fileIn;
      }
      catch (FileNotFoundException ex) {
        System.out.println("See: http://www.vendor.example/bars/error" + 10 + ".html");
        return 10;
      }
    }
    int i = KEY_START;
    int j = HEADER_SIZE;
    byte buffer[] = null;
    try {
      DataInputStream stream = new DataInputStream(in);
      buffer = new byte[stream.available()];
      stream.readFully(buffer);
      stream.close();
    }
    catch (IOException ioexception) {
      return 20;
    }
    // Decode the body using the key bytes of the header.
    for (int k = j; k < buffer.length; k++) {
      int fix_num = buffer[i] - 32;
      int CharNum = buffer[k] - 32 - fix_num;
      if (CharNum < 0) CharNum += 94;

      CharNum += 32;
      buffer[k] = (byte) CharNum;
      i++;
      if (i == j) i = KEY_START;
    }

    String s = new String(buffer, HEADER_SIZE, buffer.length - HEADER_SIZE);
    int sepIndex = s.lastIndexOf(SEPARATOR) + 1;
    long storedSum = Long.parseLong(s.substring(sepIndex));
    long sum = 0L;

    // The checksum weights bytes by index mod 11 plus 1, over the whole header and the decoded
    // body up to and including its last separator, and must equal the number after that separator.
    for (int ii = 0; ii < j; ii++)
      sum += (long) ((ii % 11 + 1) * buffer[ii]);

    for (int ii = 0; ii < sepIndex; ii++)
      sum += (long) ((ii % 11 + 1) * buffer[ii + HEADER_SIZE]);

    if (storedSum != sum) return 30;
    StringTokenizer tokens = new StringTokenizer(s, SEPARATOR);
    // The first token names a property that is read but not used; the second names the property
    // whose value splits the path lists below.
    System.getProperty(tokens.nextToken());
    String pathSeparator = System.getProperty(tokens.nextToken());
    // Seven tokens name properties holding directory lists; at most 100 files per directory are
    // checked.
    for (int p = 0; p < 7; p++) {
      String pathList = System.getProperty(tokens.nextToken());
      if (pathList != null) {
        StringTokenizer dirTokens = new StringTokenizer(pathList, pathSeparator);
        while (dirTokens.hasMoreTokens()) {
          String dirName = dirTokens.nextToken();
          File dir = new File(dirName);
          if (dir.isDirectory()) {
            File files[] = dir.listFiles();
            int count = files.length;
            if (count > 100)
              count = 100;
            for (int f = 0; f < count; f++)
              if (files[f].lastModified() > now + dayMillis)
                return 40;

          }
        }
      }
    }

    String line1 = tokens.nextToken();
    String line2 = tokens.nextToken();
    String line3 = tokens.nextToken();
    long start = Long.parseLong(tokens.nextToken());
    // The license is valid from one day before start until 62 days after it, and on success the
    // three text tokens are printed with the expiry date.
    long expiry = start + dayMillis * 62L;
    Date date = new Date(expiry);
    if (now >= start - dayMillis && now <= expiry) {
      System.out.println(line1 + line3);
      System.out.println(line2 + date);
      return 0;
    }
    return 50;
  }

}

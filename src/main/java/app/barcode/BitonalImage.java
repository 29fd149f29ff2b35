package app.barcode;

/**
 * A thresholded image built from a GrayImage.  Each pixel keeps four bits,
 *  one for each threshold offset below the mean of the lines through its
 *  neighbourhood; setPixelMask selects which of these bits getSample reports.
 */
class BitonalImage implements PixelSource {

  private final static boolean verbose = true;
  private int width;
  private int height;
  private byte[][] bits;
  // pixelMask is used to switch between the different bit slices in our storage.
  private byte pixelMask;
  private int[] columnSums;
  private int[] rowSums;

  BitonalImage(int width, int height, GrayImage gray, RegionCollector collector, DebugOverlay listener) throws Exception {
    listener.logTimer("starting to make Bitonal.");
    final int WINSIZE = 15;
    final int nBITS = 4;
    this.width = width;
    this.height = height;

    bits = new byte[this.height][this.width];
    // Padding of WINSIZE on each side keeps the plus-or-minus 15 window loops in bounds. Padded
    // cells contribute nothing, so means near the image border come out lower.
    int temp_width = this.width + 2 * WINSIZE;
    int temp_height = this.height + 2 * WINSIZE;
    // Each entry sums the pixels on the horizontal, vertical and both diagonal
    // lines of the window centred on it.
    short[][] sums = new short[temp_height][temp_width];

    int left = -WINSIZE;
    int right = WINSIZE;
    for (int x = 0; x < this.width; x++) {
      // The collector is checked once per column, and the build ends with an Exception once it is
      // full.
      if (collector.isFull()) {
        listener.logLine("Aborting (1) make of Bitonal.");
        throw new Exception();
      }
      int x1 = x + WINSIZE;
      for (int y = 0; y < this.height; y++) {

        int val = (short) gray.pixelAt(x, y);
        int yone = y + WINSIZE;

        //horizontal
        for (int i = left; i <= right; i++) {
          sums[yone][x1 + i] = (short) (sums[yone][x1 + i] + val);
        }
        //vertical
        for (int j = left; j <= right; j++) {
          sums[yone + j][x1] = (short) (sums[yone + j][x1] + val);
        }
        //diagonal up and right
        for (int i = left; i <= right; i++) {
          sums[yone + i][x1 + i] = (short) (sums[yone + i][x1 + i] + val);
        }
        //diagonal up and left
        for (int i = left; i <= right; i++) {
          sums[yone + i][x1 - i] = (short) (sums[yone + i][x1 - i] + val);
        }
      }
    }

    // Each centre collects four lines of 31 pixels, so the divisor is 124. The largest sum is 124
    // × 255 = 31620, which still fits in a short.
    short divisor = (short) ((2 * WINSIZE + 1) * nBITS);
    for (int x = 0; x < this.width; x++) {
      if (collector.isFull()) {
        listener.logLine("Aborting (2) make of Bitonal.");
        throw new Exception();
      }
      int x1 = x + WINSIZE;
      for (int y = 0; y < this.height; y++) {
        int val = gray.pixelAt(x, y);
        int mean = sums[y + WINSIZE][x1] / divisor;
        // The bits mean: 15 if val is at or above the mean, 7 if within 5 below it, 3 if within
        // 10, 1 if within 15, and 0 otherwise. For a mean of 120 and a val of 112, the result is
        // 3, which is white under masks 2 and 1.
        if (val >= mean) {
          bits[y][x] = 15;
        }
        else if (val >= mean - 5) {
          bits[y][x] = 7;
        }
        else if (val >= mean - 10) {
          bits[y][x] = 3;
        }
        else if (val >= mean - 15) {
          bits[y][x] = 1;
        }
      }
    }
    columnSums = new int[this.width];
    rowSums = new int[this.height];
    listener.logTimer("made Bitonal ");
  }

  int getBitDepth() {
    return 4;
  }

  /**
   * Any other value leaves the mask unchanged. While the mask is 0, every sample is 0.
   */
  void setPixelMask(int i) {
    if (i == 0) pixelMask = 8;
    else if (i == 1) pixelMask = 4;
    else if (i == 2) pixelMask = 2;
    else if (i == 3) pixelMask = 1;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  /**
   * A set bit under the mask reads as 255 and a clear bit as 0.
   */
  public int getSample(int x, int y) {
    if ((bits[y][x] & pixelMask) == 0) return 0;
    return 255;
  }

  //Copies row y of the PixelSource into row[]
  public void fillRow(int y, int[] row) {
    for (int x = 0; x < width; x++)
      row[x] = getSample(x, y);
  }

  //Copies column x of the PixelSource into col[]
  public void fillColumn(int x, int[] col) {
    for (int y = 0; y < height; y++)
      col[y] = getSample(x, y);
  }

}

package app.barcode;

/**
 * Gray samples of an image, 0 to 255, read by GrayImage.
 */
public interface PixelSource {
    /**
     * Width and height bound the rows and columns that fillRow and fillColumn copy.
     */
    int getWidth();

    int getHeight();

    int getSample(int x, int y);

    /** row must hold at least getWidth() entries. */
    void fillRow(int y, int[] row);

    /** column must hold at least getHeight() entries. */
    void fillColumn(int x, int[] column);
}

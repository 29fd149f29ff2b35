package app.barcode;

import java.awt.Point;

/** A module position in a symbol grid, in whole pixels. */
class CrossPoint extends Point {
    CrossPoint() {
    }

    CrossPoint(int x, int y) {
        super(x, y);
    }
}

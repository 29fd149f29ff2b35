package app.barcode;

import java.util.ArrayList;

/**
 * A chain of edge lines that are moved together instead of being traced one by one.
 */
class Linkage {
    private final ArrayList lines = new ArrayList();

    /** Moves the line by (dx, dy) and adds it to this chain. */
    void addOffset(LineSegment line, int dx, int dy) {
        line.translate(dx, dy);
        lines.add(line);
    }

    /** Edges can be joined only within the same chain. */
    boolean isCompatible(Linkage other) {
        return other == this;
    }

    public String toString() {
        return "chain of " + lines.size() + " lines";
    }
}

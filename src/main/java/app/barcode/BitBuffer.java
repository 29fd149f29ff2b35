package app.barcode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Counts how often each value is added and gives the most frequent one, the first added winning
 * a tie.
 */
class BitBuffer {
    private final HashMap counts = new HashMap();
    private final ArrayList order = new ArrayList();

    void add(int value) {
        Integer key = Integer.valueOf(value);
        Integer count = (Integer) counts.get(key);
        if (count == null) {
            order.add(key);
            count = Integer.valueOf(0);
        }
        counts.put(key, Integer.valueOf(count.intValue() + 1));
    }

    /** @throws IllegalStateException when nothing was added */
    int getMostFrequent() {
        if (order.isEmpty()) {
            throw new IllegalStateException("no value added");
        }
        Integer best = (Integer) order.get(0);
        for (int i = 1; i < order.size(); i++) {
            Integer key = (Integer) order.get(i);
            if (((Integer) counts.get(key)).intValue() > ((Integer) counts.get(best)).intValue()) {
                best = key;
            }
        }
        return best.intValue();
    }
}

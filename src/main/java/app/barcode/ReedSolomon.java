package app.barcode;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * Reed-Solomon correction of Australia Post codewords: GF(64) with the primitive polynomial
 * x^6+x+1, check symbols from generator roots a^1 upwards.
 */
class ReedSolomon {
    private static final GenericGF AUSTRALIA_POST_FIELD = new GenericGF(0x43, 64, 1);
    private final ReedSolomonDecoder decoder;

    /** symbology is the BarCode constant of the caller; only Australia Post (25) uses this. */
    ReedSolomon(int symbology) {
        // symbology is not read; every instance corrects over the same field.
        decoder = new ReedSolomonDecoder(AUSTRALIA_POST_FIELD);
    }

    /**
     * Corrects codewords in place: dataCount data symbols followed by eccCount check symbols.
     * Returns the number of corrected symbols, 0 when nothing changed, -1 when it cannot correct.
     */
    int correct(int[] codewords, int dataCount, int eccCount) {
        try {
            // dataCount is not passed on: the decoder treats the whole array as one codeword with
            // eccCount check symbols at its end.
            return decoder.decodeWithECCount(codewords, eccCount);
        } catch (ReedSolomonException e) {
            return -1;
        }
    }
}

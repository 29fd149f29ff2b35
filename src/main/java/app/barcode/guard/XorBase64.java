/*
 * Encodes and decodes Base64-style text in which each 6-bit value is XORed with a key from 0 to 31
 * taken from a key string's hash code. Both public methods first decode the caller's token with
 * the class's own key source and compare it to a stored value. Only on a match do they run the
 * real encode or decode; otherwise they return null. The static initializer fills the alphabet and
 * decode table at class load, before any method can use them.
 */
package app.barcode.guard;

/**
 * Base64 variant whose 6-bit values are XORed with a key taken from the low
 * five bits of a string's hash code.
 */
public class XorBase64
{
    /**
     * Key source and comparison value for the token gate used by both public methods.
     */
    private static String secretKey = "krptptt";
    private static String expectedHash = "cqktrzy";
    private static char[] alphabet;
    private static byte[] decodeTable;
    
    private static char[] encodeChars(final char[] input, final int key) {
        // Output rounds up to whole groups of four chars, e.g. a 4-char input gives (4+2)/3*4 = 8
        // chars.
        final char[] output = new char[(input.length + 2) / 3 * 4];
        int inPos = 0;
        int outPos = 0;
        while (inPos < input.length) {
            final boolean hasSecond = inPos + 1 < input.length;
            final boolean hasThird = inPos + 2 < input.length;
            // Only the low byte of each char is kept, and a missing second or third byte counts as
            // zero.
            final int pair = ((0xFF & input[inPos]) << 8) | (hasSecond ? (0xFF & input[inPos + 1]) : 0);
            final int triple = pair << 8 | (hasThird ? (0xFF & input[inPos + 2]) : 0);
            // index 64 is the '=' padding character
            output[outPos + 3] = XorBase64.alphabet[hasThird ? (triple & 0x3F) ^ key : 64];
            output[outPos + 2] = XorBase64.alphabet[hasSecond ? ((triple >> 6) & 0x3F) ^ key : 64];
            // XOR with a key below 32 keeps each value in 0..63, so it never reaches the padding
            // index.
            output[outPos + 1] = XorBase64.alphabet[(triple >> 6 >> 6 & 0x3F) ^ key];
            output[outPos + 0] = XorBase64.alphabet[(triple >> 6 >> 6 >> 6 & 0x3F) ^ key];
            inPos += 3;
            outPos += 4;
        }
        return output;
    }
    
    private static String encodeString(final String text, final String keySource) {
        // A null key source gives key 0, which leaves values unchanged; otherwise only the low
        // five bits of the hash are used.
        return String.valueOf(encodeChars(text.toCharArray(), (keySource == null) ? 0 : (keySource.hashCode() & 0x1F)));
    }
    
    /** Encodes {@code text} only if {@code token} decodes to the expected value; otherwise returns null. */
    public static String encodeIfValid(final String token, final String text, final String keySource) {
        return decodeString(token, XorBase64.secretKey).equals(XorBase64.expectedHash) ? encodeString(text, keySource) : null;
    }
    
    private static char[] decodeChars(final char[] input, final int key) {
        // First pass counts only chars with a table entry, so '=', whitespace and chars above 255
        // add nothing to the output length.
        int validCount = input.length;
        for (int i = 0; i < input.length; ++i) {
            if (input[i] > '\u00ff' || XorBase64.decodeTable[input[i]] < 0) {
                --validCount;
            }
        }
        // Four valid chars yield three bytes; a remainder of 3 adds two, 2 adds one, 1 adds none,
        // e.g. 10 valid chars give 6 + 1 = 7.
        int outLength = validCount / 4 * 3;
        if (validCount % 4 == 3) {
            outLength += 2;
        }
        if (validCount % 4 == 2) {
            ++outLength;
        }
        final char[] output = new char[outLength];
        int buffer = 0;
        int bits = 0;
        int outPos = 0;
        for (int j = 0; j < input.length; ++j) {
            int value = (input[j] > '\u00ff') ? -1 : XorBase64.decodeTable[input[j]];
            // Key 0 skips the XOR, matching encoding where XOR with zero changes nothing; invalid
            // chars stay -1 and are skipped.
            if (key > 0 && value >= 0) {
                value ^= key;
            }
            if (value >= 0) {
                // Old high bits of the buffer shift out on long inputs, but only the byte just
                // below the remaining bit count is read.
                buffer <<= 6;
                bits += 6;
                buffer |= value;
                if (bits >= 8) {
                    output[outPos++] = (char)(buffer >> (bits -= 8) & 0xFF);
                }
            }
        }
        // Checks that the emit loop wrote exactly the pre-counted length, throwing Error rather
        // than an exception otherwise.
        if (outPos != output.length) {
            throw new Error(String.valueOf(String.valueOf(String.valueOf(String.valueOf("Miscalculated data length (wrote ".concat(String.valueOf(outPos))).concat(String.valueOf(" instead of "))).concat(String.valueOf(output.length))).concat(String.valueOf(")"))));
        }
        return output;
    }
    
    private static String decodeString(final String text, final String keySource) {
        return String.valueOf(decodeChars(text.toCharArray(), (keySource == null) ? 0 : (keySource.hashCode() & 0x1F)));
    }
    
    /** Decodes {@code text} only if {@code token} decodes to the expected value; otherwise returns null. */
    public static String decodeIfValid(final String token, final String text, final String keySource) {
        return decodeString(token, XorBase64.secretKey).equals(XorBase64.expectedHash) ? decodeString(text, keySource) : null;
    }
    
    static {
        // Index 64 '=' serves only as encoder padding; the decode table leaves it at -1, so
        // decoding ignores it.
        XorBase64.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
        XorBase64.decodeTable = new byte[256];
        // Any byte not set below stays -1, marking it as not a digit of this alphabet.
        for (int i = 0; i < 256; ++i) {
            XorBase64.decodeTable[i] = -1;
        }
        // Maps A-Z to 0-25, then a-z to 26-51, digits to 52-61, '+' to 62 and '/' to 63.
        for (int j = 65; j <= 90; ++j) {
            XorBase64.decodeTable[j] = (byte)(j - 65);
        }
        for (int k = 97; k <= 122; ++k) {
            XorBase64.decodeTable[k] = (byte)(26 + k - 97);
        }
        for (int l = 48; l <= 57; ++l) {
            XorBase64.decodeTable[l] = (byte)(52 + l - 48);
        }
        XorBase64.decodeTable[43] = 62;
        XorBase64.decodeTable[47] = 63;
    }
}

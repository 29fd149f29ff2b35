/*
 * Tests pin down the license error contract and the handling of property strings. Resolving a key
 * string against a past date must raise an expired error. Each numeric code given to raiseByCode
 * must yield a set exception class, code and message. Semicolon-separated key=value text must
 * parse into a map and join back. Messages are compared as exact text, so any change in wording or
 * separators fails these tests.
 */
package app.barcode.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class GuardTest {

    @Test
    void resolveWithAPastDateRaisesExpired() {
        ExpiredException e = assertThrows(ExpiredException.class,
                () -> new LicenseManager().resolve("user=a", new Date(0L)));
        assertEquals(LicenseException.EXPIRED, e.getCode());
        assertEquals("License has expired Expired on 1970-01-01", e.getMessage());
    }

    @Test
    void raiseByCodeGivesEachCodesClassAndMessage() {
        Object[][] cases = {
                {LicenseException.INVALID_KEY, InvalidKeyException.class, "Invalid license key"},
                {LicenseException.EXPIRED, ExpiredException.class, "License has expired"},
                {LicenseException.QUOTA_EXCEEDED, QuotaExceededException.class,
                        "License quota has been exceeded"},
                {LicenseException.INVALID_HOST, CodecError.class, "Invalid host / user / network name"},
                {LicenseException.INVALID_CUSTOM_KEY, InvalidCustomKeyException.class, "Invalid custom key"},
                {LicenseException.UNIMPLEMENTED, UnimplementedException.class,
                        "Unimplemented license management feature"},
                {LicenseException.KEY_GENERATION_ERROR, InternalException.class, "Error during key generation"},
                {LicenseException.VENDOR_KEY_PARSE_ERROR, InternalException.class, "Vendor key parse error"},
                {LicenseException.INTERNAL_ERROR, InternalException.class, "Internal exception condition"},
                {LicenseException.OS_ERROR, OsErrorException.class, "Operating system error condition"},
                {LicenseException.CONFIGURATION_ERROR, ConfigurationException.class, null},
                {LicenseException.NOT_LICENSED, NotLicensedException.class, null},
        };
        for (Object[] c : cases) {
            // The code is copied into a local so the lambda below can capture it.
            int code = (Integer) c[0];
            LicenseException e = assertThrows(LicenseException.class,
                    () -> LicenseException.raiseByCode(code, "x"));
            assertEquals(c[1], e.getClass());
            assertEquals(code, e.getCode());
            if (c[2] != null) {
                // For example, "Invalid license key" with detail "x" gives "Invalid license key
                // x".
                assertEquals(c[2] + " x", e.getMessage());
            }
        }
        // Code 99 has no row, so it falls back to an internal error that names the code, with no
        // suffix for the null detail.
        LicenseException unknown = assertThrows(LicenseException.class,
                () -> LicenseException.raiseByCode(99, null));
        assertEquals(InternalException.class, unknown.getClass());
        assertEquals(LicenseException.INTERNAL_ERROR, unknown.getCode());
        assertEquals("Unrecognized exception code: 99", unknown.getMessage());
    }

    @Test
    void propertiesParseAndJoinAgain() throws LicenseException {
        HashMap parsed = LicenseProperties.parse("user=ann;seats=3;trial");
        assertEquals("ann", parsed.get("user"));
        assertEquals("3", parsed.get("seats"));
        // "trial" has no '=' and is still stored as a key mapped to null, so the size is 3.
        assertNull(parsed.get("trial"));
        assertEquals(3, parsed.size());

        HashMap pairs = new HashMap();
        pairs.put("user", "ann");
        assertEquals("user=ann", LicenseProperties.toKeyString(pairs));
        pairs.put("seats", "3");
        // With two pairs the joined order may vary, so the round trip is compared as maps rather
        // than as strings.
        assertEquals(pairs, LicenseProperties.parse(LicenseProperties.toKeyString(pairs)));
        assertNull(LicenseProperties.toKeyString(null));
    }
}

/*
 * Parses a license key into static properties shared by all instances, and optionally rejects the
 * key once a given expiry Date has passed. resolve must run before getProperty or getLicenseKey
 * return anything but null, and each call replaces the state left by the previous call.
 */
package app.barcode.guard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LicenseManager implements ValueResolver
{
    private static HashMap properties = null;
    private static String licenseKey = null;
    private static Integer lock = new Integer(0);


    public LicenseManager()
    {
    }

    public int resolve(String licenseKey, Object objA) throws LicenseException
    {
        // The key and its parsed map are replaced together under the lock; a parse failure throws
        // before the expiry check runs.
        synchronized (lock) {
            LicenseManager.licenseKey = licenseKey;
            properties = LicenseProperties.parse(licenseKey);
        }

        int result = 0;

        // simple expiry date processing
        if (objA != null)
            if (objA instanceof Date) {
                Date now = new Date();
                Date expiration = (Date) objA;

                // The comparison is strict, so a check made at exactly the expiry instant still
                // passes.
                if (now.after(expiration)) {
                    Date expires = expiration;
                    LicenseException.raiseByCode(LicenseException.EXPIRED, "Expired on " + new SimpleDateFormat("yyyy-MM-dd").format(expires));
                }
            }

        return result;
    }

    public static String getLicenseKey()
    {
        return licenseKey;
    }

    public synchronized String getProperty(String name)
    {
        String value = null;
        if (properties == null)
            return null;
        value = (String) properties.get(name);
        return value;
    }
}

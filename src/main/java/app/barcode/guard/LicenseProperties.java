package app.barcode.guard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class LicenseProperties
{
    /**
     * Inverse of parse: joins name=value pairs with semicolons in HashMap iteration order. Returns
     * null for a null or empty map; a null value is written as the text null.
     */
    public static String toKeyString(HashMap properties)
    {
        String keyString = null;

        if (properties == null)
            properties = new HashMap();

        // (re)construct the key separating each key/value pair with a semicolon
        Set entrySet = properties.entrySet();

        for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
            String substr = null;
            Map.Entry entry = (Map.Entry) iterator.next();
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();

            substr = String.valueOf(name).concat("=").concat(String.valueOf(value));
            if (keyString == null)
                keyString = substr;
            else
                keyString = keyString.concat(";").concat(substr);
        }

        return keyString;
    }


    // Splits the license string into key/value pairs.
    // Each pair must be separated with a semicolon, for example:
    //		"pair1;pair2;pair3"
    // and each pair has the form key=value.
    // A pair without a value is stored with a null value.
    public static HashMap parse(String licenseString) throws LicenseException
    {
        String key = null;
        String value = null;

        if (licenseString == null)
            licenseString = "";
        HashMap properties = new HashMap();

        // StringTokenizer skips empty tokens, so "a=1;;b" yields two pairs.
        StringTokenizer stringTokenizer = new StringTokenizer(licenseString, ";");

        // this loop will execute once for each key
        while(stringTokenizer.hasMoreTokens()) {
            key = null;
            value = null;

            // each token is a key/value pair, separated with an equals sign
            String entry = null;
            entry = stringTokenizer.nextToken();

            // Only the first two tokens are used: "k=v=w" stores k with v, and "=v" stores key v
            // with a null value.
            StringTokenizer pairTokenizer = new StringTokenizer(entry, "=");

            if (pairTokenizer.hasMoreTokens()) {
                key = pairTokenizer.nextToken();
                if (key == null)
                    LicenseException.raiseByCode(LicenseException.INVALID_KEY, null);
            }

            if (pairTokenizer.hasMoreTokens()) {
                value = pairTokenizer.nextToken();
                if (value == null)
                    LicenseException.raiseByCode(LicenseException.INVALID_KEY, null);
            }

            // A repeated key overwrites the earlier value.
            properties.put(key, value);
        }

        return properties;
    }
}

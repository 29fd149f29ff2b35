/*
 * LicenseException subclass thrown for the key generation, vendor key parse, internal error and
 * failed-lookup cases.
 */
package app.barcode.guard;

public class InternalException extends LicenseException
{
    /** for non specific internal errors **/
    protected InternalException()
    {
        super();
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}

package app.barcode.guard;

/**
 * Raised for NOT_LICENSED; message and code are set after construction.
 */
public class NotLicensedException extends LicenseException
{
    /** you're not licensed to access this functionality **/
    protected NotLicensedException()
    {
        super();
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}

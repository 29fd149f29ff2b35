/*
 * LicenseException subclass that raiseWithMessage creates and throws for QUOTA_EXCEEDED.
 */
package app.barcode.guard;

public class QuotaExceededException extends LicenseException
{
    /** throw if quota size exceeded **/
    protected QuotaExceededException()
    {
        super();
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}

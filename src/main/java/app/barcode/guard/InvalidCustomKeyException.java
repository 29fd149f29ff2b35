/*
 * LicenseException subclass that raiseWithMessage creates and throws for INVALID_CUSTOM_KEY.
 */
package app.barcode.guard;

public class InvalidCustomKeyException extends LicenseException
{
    /** invalid custom key **/
    protected InvalidCustomKeyException()
    {
        super();
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}

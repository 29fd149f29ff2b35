/*
 * LicenseException subclass that raiseWithMessage creates and throws for the UNIMPLEMENTED code.
 */
package app.barcode.guard;

public class UnimplementedException extends LicenseException
{
    /** license management function unavailable **/
    protected UnimplementedException()
    {
        super();
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}

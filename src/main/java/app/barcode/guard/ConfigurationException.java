/*
 * LicenseException subclass that raiseWithMessage creates and throws for CONFIGURATION_ERROR.
 */
package app.barcode.guard;

public class ConfigurationException extends LicenseException
{
    /** invalid licensing configuration **/
    protected ConfigurationException()
    {
        super();
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}

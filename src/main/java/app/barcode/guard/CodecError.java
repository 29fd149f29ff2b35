/*
 * Defines a license exception subtype that only subclasses or same-package code can construct.
 */
package app.barcode.guard;

public class CodecError extends LicenseException
{
    protected CodecError() {}

    protected void finalize() throws Throwable {
        super.finalize();
    }
}

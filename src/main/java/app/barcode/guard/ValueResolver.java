/*
 * Declares a callback mapping a named value to an int, which may fail with a license exception.
 */
package app.barcode.guard;

public interface ValueResolver
{
    int resolve(final String name, final Object value) throws LicenseException;
}

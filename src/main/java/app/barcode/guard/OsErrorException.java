/*
 * A LicenseException subtype, creatable only within this package or by subclasses.
 */
package app.barcode.guard;

public class OsErrorException extends LicenseException {
	protected OsErrorException() {
		super();
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

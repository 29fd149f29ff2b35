/*
 * A LicenseException subtype whose protected constructor limits creation to this package and
 * subclasses.
 */
package app.barcode.guard;

public class ExpiredException extends LicenseException {
	protected ExpiredException() {
		super();
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

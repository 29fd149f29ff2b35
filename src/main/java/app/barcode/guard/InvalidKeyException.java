/*
 * A LicenseException subtype; its protected constructor restricts creation to this package and
 * subclasses.
 */
package app.barcode.guard;

public class InvalidKeyException extends LicenseException {
	protected InvalidKeyException() {
		super();
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

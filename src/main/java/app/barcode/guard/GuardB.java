package app.barcode.guard;

/**
 * The constructor is protected, so only this package or subclasses can create it.
 */
public class GuardB extends LicenseException {
	protected GuardB() {
		super();
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

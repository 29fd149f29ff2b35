package app.barcode.guard;

/**
 * The constructor is protected, so only this package or subclasses can create it.
 */
public class GuardC extends LicenseException {
	protected GuardC() {
		super();
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

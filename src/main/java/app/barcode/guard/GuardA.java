package app.barcode.guard;

/**
 * The constructor is protected, so only this package or subclasses can create it.
 */
public class GuardA extends LicenseException {
	protected GuardA() {
		super();
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

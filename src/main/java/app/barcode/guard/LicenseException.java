/*
 * Defines the base license exception, which carries a numeric code and a message, and the factory
 * that turns a code into the matching subclass and throws it. raiseByCode maps a code to a fixed
 * English message, appends any detail, and passes both to raiseWithMessage. raiseWithMessage picks
 * the subclass, stores the message and code on it, and throws it. Unknown codes are folded into
 * INTERNAL_ERROR, so callers can catch LicenseException and read getCode to tell failures apart.
 */
package app.barcode.guard;

import app.barcode.DebugFlags;

import java.io.PrintWriter;
import java.io.Serializable;

public class LicenseException extends java.lang.Exception implements Serializable
{
	/** no problem **/
	public static final int NONE = 0;
	public static final int INVALID_KEY = 1;
	/**  expiry date check failed **/
	public static final int EXPIRED = 2;
	public static final int QUOTA_EXCEEDED = 3;
	public static final int INVALID_HOST = 4;
	public static final int INVALID_CUSTOM_KEY = 5;
	/** usage error: license management function unavailable **/
	public static final int UNIMPLEMENTED = 6;
	/** internal error during key generation **/
	public static final int KEY_GENERATION_ERROR = 7;
	public static final int VENDOR_KEY_PARSE_ERROR = 8;
	/** unanticipated internal condition **/
	public static final int INTERNAL_ERROR = 9;
	public static final int OS_ERROR = 10;
	public static final int CONFIGURATION_ERROR = 11;
	/** you're not licensed to use this component or functional group **/
	public static final int NOT_LICENSED = 12;
	/**
	 * Powers of two, so they can be combined and tested as independent bits.
	 */
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;


    /**
     * Set only through the setters; the no-argument constructors leave message null and code 0
     * until raiseWithMessage fills them in.
     */
    private String message;
    private int code;


    /**
     * Overrides Throwable.getMessage to return the stored field.
     */
    public String getMessage()
    {
        return message;
    }

    public int getCode()
    {
        return code;
    }

    public void setMessage(String m)
    {
        message = m;
    }

    public void setCode(int c)
    {
        code = c;
    }

	/**
	 * Always ends by throwing via raiseWithMessage and never returns normally.
	 */
	public static void raiseByCode(int code, String detail) throws LicenseException {
		String message;

        switch (code) {
			case INVALID_KEY:
				message = "Invalid license key";
				break;

			case EXPIRED:
				message = "License has expired";
				break;

			case QUOTA_EXCEEDED:
				message = "License quota has been exceeded";
				break;

			case INVALID_HOST:
				message = "Invalid host / user / network name";
				break;

			case INVALID_CUSTOM_KEY:
				message = "Invalid custom key";
				break;

			case UNIMPLEMENTED:
				message = "Unimplemented license management feature";
				break;

			case KEY_GENERATION_ERROR:
				message = "Error during key generation";
				break;

			case VENDOR_KEY_PARSE_ERROR:
				message = "Vendor key parse error";
				break;

			case INTERNAL_ERROR:
				message = "Internal exception condition";
				break;

			case OS_ERROR:
				message = "Operating system error condition";
				break;

			case CONFIGURATION_ERROR:
				message = "Invalid EasyLicenser configuration condition";
				break;

			case NOT_LICENSED:
				message = "You are not licensed to use this option.  Please " +
						  "contact your sales representative to purchase the " +
						  "option and obtain a new license key.";
				break;

			// Covers NONE and any out-of-range value: raiseByCode(0, null) gives "Unrecognized
			// exception code: 0" with code 9, so it is thrown as InternalException.
			default:
				message = "Unrecognized exception code: " + code;
				code = INTERNAL_ERROR;
				break;
		}

		// Detail is joined with one space, so EXPIRED with "x" gives "License has expired x".
		if (detail != null)
			message = message + " " + detail;

		raiseWithMessage(message, code);
    }

    public static void raiseWithMessage(String message, int code) throws LicenseException
    {
        LicenseException ex = null;

        // debug support: print the stack trace when debug flag 1 is set
        if (DebugFlags.isFlagSet(1))
            new Throwable().printStackTrace();

		switch (code) {
			case INVALID_KEY:
				ex = new InvalidKeyException();
				break;

			case EXPIRED:
				ex = new ExpiredException();
				break;

			case QUOTA_EXCEEDED:
				ex = new QuotaExceededException();
				break;

			case INVALID_HOST:
				ex = new CodecError();
				break;

			case INVALID_CUSTOM_KEY:
				ex = new InvalidCustomKeyException();
				break;

			case UNIMPLEMENTED:
				ex = new UnimplementedException();
				break;

			case KEY_GENERATION_ERROR:
			case VENDOR_KEY_PARSE_ERROR:
			case INTERNAL_ERROR:
				ex = new InternalException();
				// These three codes share InternalException, whose stack trace is also written to
				// standard output.
				ex.printStackTrace(new PrintWriter(System.out, true));
				break;

			case OS_ERROR:
				ex = new OsErrorException();
				break;

			case CONFIGURATION_ERROR:
				ex = new ConfigurationException();
				break;

			case NOT_LICENSED:
				ex = new NotLicensedException();
				break;

			default:
				// any other code: the message names the exception class to instantiate
				try {
					// Here the message must be the fully qualified name of a LicenseException
					// subclass that has a no-argument constructor.
					Class classValue = Class.forName(message);
					ex = (LicenseException)classValue.newInstance();
				}
				catch (Exception excep) {
					// A missing class, a failed instantiation or a class that is not a
					// LicenseException all land here, with the code switched to INTERNAL_ERROR.
					ex = new InternalException();
					code = INTERNAL_ERROR;
					message = ": Exception: [" + excep.getClass().getName() +
					"],  Message: [" + message + "]";
				}
    	}

        ex.setMessage(message);
        ex.setCode(code);

        throw ex;
    }
}

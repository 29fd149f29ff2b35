package app.barcode;

/**
 * Checked exception that carries only a message.
 */
class ScanException extends Exception {ScanException(String s){
	super(s);}}

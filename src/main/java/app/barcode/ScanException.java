/*
 * Checked exception that carries only a message.
 */
package app.barcode;

class ScanException extends Exception {ScanException(String message){
	super(message);}}

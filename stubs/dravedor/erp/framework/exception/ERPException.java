/*
 * Stand-in for the Dravedor platform's ERPException, which no registry serves.
 */
package dravedor.erp.framework.exception;

/**
 * Unchecked error raised by platform code.
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public ERPException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the error behind it
	 */
	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}
}

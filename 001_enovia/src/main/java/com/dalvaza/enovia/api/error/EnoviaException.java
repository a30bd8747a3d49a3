/*
 * Runtime exception that carries an EnoviaErrorCode next to its message, with or without a cause,
 * so handlers can read the code back through getEnoviaErrorCode.
 */
package com.dalvaza.enovia.api.error;

public class EnoviaException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final EnoviaErrorCode code;
	
	public EnoviaException(String message, final EnoviaErrorCode enoviaErrorCode) {
		super(message);
		this.code = enoviaErrorCode;
	}
	
	public EnoviaException(String message, final EnoviaErrorCode enoviaErrorCode, final Throwable cause) {
		super(message, cause);
		this.code = enoviaErrorCode;
	}
	
	public EnoviaErrorCode getEnoviaErrorCode() {
		return this.code;
	}
	
	
}

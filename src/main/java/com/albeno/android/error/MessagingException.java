package com.albeno.android.error;

/**
 * A failed server call: the type tells a parse failure (0) from an I/O failure (1), the message
 * is the server's resultInfo or the cause's message.
 */
public class MessagingException extends Exception {

	private int exceptionType;

	public MessagingException(int type, String message) {
		super(message);
		this.exceptionType = type;
	}

	public int getExceptionType() {
		return exceptionType;
	}
}

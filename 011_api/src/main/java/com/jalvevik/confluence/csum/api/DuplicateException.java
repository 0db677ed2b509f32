package com.jalvevik.confluence.csum.api;

public class DuplicateException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateException() {
		super();
	}

	public DuplicateException(String message) {
		super(message);
	}
	
	public DuplicateException(Throwable cause) {
		super(cause);
	}
	
	public DuplicateException(String message, Throwable cause) {
		super(message, cause);
	}
	
}

/*
 * Checked exception for authentication failures in the legacy service layer; it adds no state and
 * passes every constructor argument to ServiceException.
 */
package com.jalvevik.confluence.csum.legacy;

public class ServiceAuthenticationException extends ServiceException {

	public ServiceAuthenticationException() {

		super();
	}

	public ServiceAuthenticationException(String message) {

		super(message);
	}

	public ServiceAuthenticationException(String message, Exception cause) {

		super(message, cause);
	}

	public ServiceAuthenticationException(Exception cause) {

		super(cause);
	}
	
}

package com.jalvevik.confluence.csum.ldap;

/**
 * If the service has an error that it needs to communicate to users of the
 * service.
 */
public class LDAPException extends Exception {
	/**
	 * Empty constructor
	 */
	public LDAPException() {
		// empty constructor
	}

	/**
	 * String constructor
	 * 
	 * @param string Input string
	 */
	public LDAPException(String string) {
		// Per the class comment, the message is meant to be shown to users of the service.
		super(string);
	}

	/**
	 * String and throwable constructor
	 * 
	 * @param string    Input string
	 * @param throwable Input throwable object
	 */
	public LDAPException(String string, Throwable throwable) {
		super(string, throwable);
	}

	/**
	 * Throwable constructor
	 * 
	 * @param throwable Input throwable object
	 */
	public LDAPException(Throwable throwable) {
		// With only a cause, the message becomes the cause's toString(), or null when the cause is
		// null.
		super(throwable);
	}
}

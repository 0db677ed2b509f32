/*
 * Checked exception that can carry a list of further exceptions beside its own cause. Callers add
 * them with addException and read them back as a list or as one comma-separated string of their
 * messages.
 */
package com.jalvevik.confluence.csum.legacy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceException extends Exception {
	
	/**
	 * Exceptions collected alongside this one
	 */
	List Exceptions = new ArrayList();

	public ServiceException() {

		super();
	}

	public ServiceException(String message) {

		super(message);
	}

	public ServiceException(String message, Exception cause) {

		super(message, cause);
	}

	public ServiceException(Exception cause) {

		super(cause);
	}

	public List getExceptions() {
	
		return Exceptions;
	}

	public void setExceptions(List Exceptions) {
	
		this.Exceptions = Exceptions;
	}
	
	/**
	 * Joins the messages in list order with ", " between them, e.g. two entries with messages "a"
	 * and "b" give "a, b"; a null or empty list gives "".
	 */
	public String getExceptionsMessagesAsCommaDelimitedString() {
		
		StringBuilder sb = new StringBuilder();
		// setExceptions may store null, so the null check keeps this method from failing on a null
		// list.
		if (Exceptions != null) {
			Iterator iter = Exceptions.iterator();
			int count = 0;
			while (iter.hasNext()) {
				Exception exception = (Exception) iter.next();
				if (count != 0) {
					sb.append(", ");
				}
				sb.append(exception.getMessage());
				count++;
			}
		}

		return sb.toString();
	}
	
	
	public void addException(Exception exception) {
		
		Exceptions.add(exception);
	}
}

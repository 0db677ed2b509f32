/*
 * A checked exception that can also carry a list of further exceptions, filled through
 * addException or setExceptions and rendered by getExceptionsMessagesAsCommaDelimitedString as one
 * joined message string.
 */
package com.jalvevik.confluence.csum.legacy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceException extends Exception {

	/**
	 * Each instance starts with its own empty list; after setExceptions(null), the joined string
	 * is empty and addException throws NullPointerException.
	 */
	List Exceptions = new ArrayList();

	public ServiceException() {
		super();
	}

	public ServiceException(String mytext) {
		super(mytext);
	}

	public ServiceException(String mytext, Exception e) {
		super(mytext, e);
	}

	public ServiceException(Exception myexception) {
		super(myexception);
	}

	/**
	 * @return the exceptions
	 */
	public List getExceptions() {
		return Exceptions;
	}

	/**
	 * @param exceptions the exceptions to set
	 */
	public void setExceptions(List exceptions) {
		Exceptions = exceptions;
	}

	public String getExceptionsMessagesAsCommaDelimitedString() {
		StringBuilder sb = new StringBuilder();
		if (Exceptions != null) {
			Iterator iter = Exceptions.iterator();
			int count = 0;
			while (iter.hasNext()) {
				Exception exception = (Exception) iter.next();
				// The separator goes only between entries, so messages "a" and "b" give "a, b"; an
				// entry with a null message appends "null".
				if (count!=0) sb.append(", ");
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

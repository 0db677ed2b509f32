/*
 * A ServiceException subtype for authentication failures; each of its four constructors passes its
 * arguments straight to the matching ServiceException constructor.
 */
package com.jalvevik.confluence.csum.legacy;

public class ServiceAuthenticationException extends ServiceException {

	  public ServiceAuthenticationException(){
		  super();	
	  }
	  
	  public ServiceAuthenticationException(String mytext){
		super(mytext);		  
	  }
	  
	  public ServiceAuthenticationException(String mytext, Exception throwable){
		super(mytext, throwable);		  
	  }
	  
	  public ServiceAuthenticationException(Exception myexception){
		super(myexception);		  
	  }
}

package com.jalvevik.confluence.csum.util;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Component;

@Component
public class ExceptionUtil {

	private ExceptionUtil()  {
	}
	
	
	/**
	 * Digs the absolute underlying cause of a thrown exception
	 */
	public Throwable digForException(@Nonnull Exception e) {
		// Follows getCause until a throwable without a cause, returning e itself if it has none.
		Throwable ret = e;
		while(ret != null) {
			if (ret.getCause() == null) { 
				return ret; 
			}
			else {
				ret = ret.getCause(); 
			}
		}
		return ret;
	}


}

package com.jalvevik.confluence.csum.api;

import com.jalvevik.confluence.csum.api.beans.RequestResponseBean;

import java.io.IOException;
import java.util.Map;

/**
 * Interface to the Request Util class.
 * 
 *
 */
public interface ITRestRequestUtil {
	
	/** 
	 * Execute a generic http request.
	 * @param method		The method
	 * @param pRequest		The request
	 * @param body				The body of the request
	 * @param contentType 	The content type
	 * @param followRedirect	Flag indicating to follow redirect or not.
	 * @param pHeaders			The headers
	 * @return RequestResponseBean	The response message bean
	 * @throws IOException
	 */
	RequestResponseBean executeRequest(METHOD_TYPE method, 
							   String pRequest, 
							   String body,
							   String contentType,
							   boolean followRedirect,
							   Map<String,String> pHeaders) throws IOException;
	
	/**
	 * Execute a POST Request.
	 * @param pRequest			The request
	 * @param body			The body
	 * @param contentType		The content type
	 * @param followRedirect	Flag indicating to follow redirect or not.
	 * @param pHeaders	The headers	
	 * @param mediaTypes	The media types
	 * @return RequestResponseBean			Bean the response message
	 * @throws IOException
	 */
	RequestResponseBean executePostRequest(String pRequest, 
									String body, 
									String contentType,
									boolean followRedirect,
									Map<String,String> pHeaders,
									CONSUMED_MEDIA_TYPE mediaTypes) throws IOException;
	
	/** 
	 * Http request types.
	 *
	 */
	public enum METHOD_TYPE {
		GET, 
		POST, 
		PUT, 
		DELETE
	}
	
	/** 
	 * Media types.
	 *
	 */
	public enum CONSUMED_MEDIA_TYPE{
		MULTIPART_FORM_DATA,
		URL_ENCODED,
		APPLICATION_JSON,
		QUERY_PARAMETERS
	}

}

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
	 * @param pBaseUrl		The base URL
	 * @param restUrl			The relative REST URL
	 * @param authString 	The credentials (eg. username:password)
	 * @param isUseAtlToken	Flag indicating to include the atl_token or not.
	 * @param pPayload			The payload
	 * @return RequestResponseBean	The response message bean
	 * @throws IOException
	 */
	RequestResponseBean executeRequest(METHOD_TYPE method, 
							   String pBaseUrl, 
							   String restUrl,
							   String authString,
							   boolean isUseAtlToken,
							   Map<String,String> pPayload) throws IOException;
	
	/**
	 * Execute a POST Request.
	 * @param pBaseUrl			The base URL
	 * @param restUrl			The relative REST URL
	 * @param authString		The credentials (eg. username:password)
	 * @param isUseAtlToken	Flag indicating to include the atl_token or not.
	 * @param pPayload	The payload	
	 * @param mediaTypes	The media types
	 * @return RequestResponseBean			Bean the response message
	 * @throws IOException
	 */
	RequestResponseBean executePostRequest(String pBaseUrl, 
									String restUrl, 
									String authString,
									boolean isUseAtlToken,
									Map<String,String> pPayload,
									CONSUMED_MEDIA_TYPE mediaTypes) throws IOException;
	
	/** 
	 * Http request types.
	 *
	 */
	public enum METHOD_TYPE {
		/**
		 * Chooses the HTTP verb for executeRequest only; executePostRequest takes no METHOD_TYPE.
		 * Each constant's name() is the HTTP method name itself, e.g. GET.name() gives "GET".
		 */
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
		/**
		 * Chooses how executePostRequest sends pPayload. executeRequest takes no media type, so
		 * its caller does not choose that request's encoding.
		 */
		MULTIPART_FORM_DATA,
		URL_ENCODED,
		APPLICATION_JSON,
		QUERY_PARAMETERS
	}

}

package com.jalvevik.confluence.csum.api;

import org.apache.http.client.HttpClient;

/**
 * Interface to the class giving integration tests Confluence information
 * which is otherwise unavailable.
 *
 */
public interface ITConfluenceUtil {

	/**
	 * Gets the current atlassian token (XSRF token) of the Confluence page at
	 * <code>baseUrl</code>, requested with the passed client.
	 * @param client	HTTP client to send the request with
	 * @param baseUrl	URL of the Confluence page to read the token from
	 * @return	String	the token, or null if it could not be read
	 */
	String getCurrentAtlassianTokenForClient(HttpClient client, String baseUrl);
}

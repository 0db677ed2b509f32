package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.gson.Gson;
import com.jalvevik.confluence.csum.api.ITRestRequestUtil;
import com.jalvevik.confluence.csum.api.beans.RequestResponseBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.utils.Base64;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends HTTP requests with Basic authentication, optionally fetching an atl_token first. Each call
 * builds its own client and closes it before returning.
 */
@ExportAsService
@Component
public class ITRestRequestUtilImpl implements ITRestRequestUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(ITRestRequestUtilImpl.class);
	/**
	 * Used both as a body field name and as a query parameter name, depending on the media type.
	 */
	private static final String ATL_TOKEN_PARAMETER = "atl_token";
	
	@Autowired
	public ITRestRequestUtilImpl() {
	}

	/**
	 * Execute the REST call.
	 * @param type
	 *            HTTP Method type to use.
	 * @param baseUrl
	 *            String representing the base URL for the REST call.
	 * @param restUrl
	 *            String representing the relative REST URL.
	 * @param authString
	 *            String representing credentials to execute the request with. (eg. username:password)
	 * @param isUseAtlToken
	 *            Ensure atl_token is included in request (for CSRF protection)
	 * @param payload
	 *            Payload map; not sent by this method.
	 * @return RequestResponseBean object containing response information for the request.
	 * @throws IOException
	 *             On execution / connection failure.
	 */
	@Override
	public RequestResponseBean executeRequest(METHOD_TYPE type, String baseUrl, String restUrl, String authString, boolean isUseAtlToken, Map<String, String> payload) throws IOException {
		
		// Returned empty, with no request made, when authString is null or the method type has no
		// case below.
		RequestResponseBean ret = new RequestResponseBean();
		
		if (authString != null) {
			
			// Credentials are encoded from ISO-8859-1 bytes, so "user:pass" becomes "Basic
			// dXNlcjpwYXNz".
			String authHeader = "Basic " + new String(Base64.encodeBase64(authString.getBytes(StandardCharsets.ISO_8859_1)));
			
			try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			
				// The token is fetched with the same client and header before the real request is
				// built.
				String atlToken = (isUseAtlToken) ? getAtlTokenForClient(client, baseUrl, authHeader) : null;
				ClassicHttpRequest request = null;
				String url = baseUrl + restUrl; 
				if (isUseAtlToken) {
					// Appended with '&', so restUrl is expected to already carry a query string. A
					// null token is appended as the text "null".
					url += "&atl_token=" + atlToken;
				}
				
				// POST has no case here. It leaves request null and the empty bean is returned, so
				// POST calls go through executePostRequest.
				switch (type) {
					case GET:
						request = new BasicClassicHttpRequest(Method.GET, url);
						break;
					case PUT:
						request = new BasicClassicHttpRequest(Method.PUT, url);
						break;
					case DELETE:
						request = new BasicClassicHttpRequest(Method.DELETE, url);
						break;
					default:
						break;
				}
				if (request != null) {
					request.setHeader("Authorization", authHeader);
					ret = executeResponseForClient(client, request);
				}
			}
			
			catch (IOException ioe) {
				// Logged and rethrown unchanged, unlike executePostRequest, which wraps the
				// exception.
				LOG.error("Failed to execute REST Request", ioe);
				throw ioe;
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Execute a POST based REST call.
	 * @param baseUrl
	 *            String representing the base URL for the REST call.
	 * @param restUrl
	 *            String representing the relative REST URL.
	 * @param authString
	 *            String representing credentials to execute the request with. (eg. userName:Password)
	 * @param isUseAtlToken
	 *            Ensure atl_token is passed for (CSRF protection)
	 * @param payload
	 *            Map object representing the payload to send. Set to NULL if not required.
	 * @param mediaType
	 *            Media type determining how the payload is sent.
	 * @return RequestResponseBean object containing response information for the request.
	 * @throws IOException
	 *             On execution / connection failure.
	 */
	public RequestResponseBean executePostRequest(String baseUrl, String restUrl, String authString, boolean isUseAtlToken, Map<String, String> payload, CONSUMED_MEDIA_TYPE mediaType) throws IOException {

		RequestResponseBean ret = new RequestResponseBean();

		if (authString != null) {
			
			// getBytes() uses the platform default charset, so credentials encode the same as in
			// executeRequest only when they are ASCII.
			String authHeader = "Basic " + Base64.encodeBase64String(authString.getBytes());

			try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			
				String atlToken = (isUseAtlToken) ? getAtlTokenForClient(client, baseUrl, authHeader) : null;
				ClassicHttpRequest request = null;
				String url = baseUrl + restUrl; 
				if (payload == null) {
					// A null payload becomes an empty map so the token can still be added. A
					// non-null map passed in by the caller is modified when the token is put into
					// it.
					payload = new HashMap<>();
				}
	
				// A null mediaType throws NullPointerException at this switch.
				switch(mediaType) {
				
					case APPLICATION_JSON:
						
						if (isUseAtlToken) {
							payload.put(ATL_TOKEN_PARAMETER, atlToken);
						}
						
						request = new BasicClassicHttpRequest(Method.POST, url);

						Gson gson = new Gson();
						String json = gson.toJson(payload);
						StringEntity jsonPayload = new StringEntity(json, ContentType.APPLICATION_JSON);
						request.setEntity(jsonPayload);

						break;
						
					case URL_ENCODED:
						
						if (isUseAtlToken) {
							payload.put(ATL_TOKEN_PARAMETER, atlToken);
						}
						
						List<NameValuePair> urlParams = new ArrayList<>();
						for (Map.Entry<String,String> entry : payload.entrySet()) {
							urlParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
						}
						
						request = new BasicClassicHttpRequest(Method.POST, url);
						request.setEntity(new UrlEncodedFormEntity(urlParams));
						
						break;
						
					case MULTIPART_FORM_DATA:
						
						if (isUseAtlToken) {
							// The token goes in the URL with '?', so restUrl must not already
							// contain a query string.
							url += "?" + ATL_TOKEN_PARAMETER + "=" + atlToken;
						}
						request = new BasicClassicHttpRequest(Method.POST, url);
						
						MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
						entityBuilder.setMode(HttpMultipartMode.EXTENDED);
						
						for (Map.Entry<String,String> entry : payload.entrySet()) {
							// Each map value is sent as its own text part, named by its key.
							StringBody entryValue = new StringBody(entry.getValue(), ContentType.MULTIPART_FORM_DATA);
							entityBuilder.addPart(entry.getKey(), entryValue);
						}
						
						try (HttpEntity entity = entityBuilder.build()) {
							request.setEntity(entity);
						}
					
						break;
						
					case QUERY_PARAMETERS:
						
						if (isUseAtlToken) {
							payload.put(ATL_TOKEN_PARAMETER, atlToken);
						}
						// Builds "&key=value" pairs encoded as UTF-8. For {"name": "a b"} this
						// gives "&name=a+b", which becomes "?name=a+b". An empty map leaves the
						// string empty, so the URL is unchanged.
						StringBuilder queryParameterStringBuilder = new StringBuilder();
						for (Map.Entry<String, String> entry : payload.entrySet()) {
							queryParameterStringBuilder.append("&").append(URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
						}
						
						String queryParamString = queryParameterStringBuilder.toString();
						
						//Remove the first '&' but replace with '?'
						queryParamString = queryParamString.replaceFirst("&", "?");
						// This POST has no body. All values travel in the URL.
						request = new BasicClassicHttpRequest(Method.POST, url + queryParamString);
						
						break;
						
					default:
						break;
						
				}
				
				if (request != null) {
					request.setHeader("Authorization", authHeader);
					ret = executeResponseForClient(client, request);
				}
			}
			
			catch (IOException ioe) {
				// Wrapped rather than logged, so callers get the original exception as the cause.
				throw new IOException("Failed to execute REST Request", ioe);
			}
			
		}
		
		return ret;
	}
	
	
	/**
	 * Copies the status code, reason phrase and body into a bean. A failed body read is logged,
	 * the content stays unset and the status is still returned.
	 */
	private RequestResponseBean executeResponseForClient(CloseableHttpClient client, ClassicHttpRequest request) throws IOException {
        return client.execute(request, response -> {
        	RequestResponseBean responseBean = new RequestResponseBean();
            responseBean.setStatusCode(response.getCode());
            responseBean.setReasonPhrase(response.getReasonPhrase());
            
            if (response.getEntity() != null) {
            	try (InputStream in = response.getEntity().getContent()) {
	                // ISO-8859-1 maps every byte to one character, so decoding never fails.
	                // Multi-byte UTF-8 text appears as separate characters.
	                String strResponseContent = IOUtils.toString(in, StandardCharsets.ISO_8859_1);
	                responseBean.setContent(strResponseContent);
            	} catch (IOException ioe) {
            		LOG.error("Failed to parse Request Response content [" + response.getReasonPhrase() + "]", ioe);
            	}
            }
            
            response.close();
            return responseBean;
        });
	}
	
	/**
	 * Use the supplied base URL and auth header to obtain the atl_token.
	 * @param client
	 * 		HTTP client used to execute the request
	 * @param baseUrl
	 * 		base url of request, eg http://localhost:1990/confluence
	 * @param authHeader
	 * 		Authorization header value for the request (Basic scheme with Base64 of username:password)
	 * @return
	 * 		atl_token string to be used in subsequent calls
	 * @throws IOException
	 * 		when read failure on resource
	 */
	private String getAtlTokenForClient(CloseableHttpClient client, String baseUrl, String authHeader) throws IOException {
		
		// Requests the base URL page itself. The token is read from the content attribute of the
		// element with id "atlassian-token".
		ClassicHttpRequest httpGet = new BasicClassicHttpRequest(Method.GET, baseUrl);
		httpGet.setHeader("Authorization", authHeader);
		
        return client.execute(httpGet, response -> {
        	
        	String ret = null;
        	
        	Element token = null;
        	if (response.getEntity() != null && response.getEntity().getContent() != null) {
                // The page is parsed as UTF-8, unlike response bodies in executeResponseForClient.
                Document doc = Jsoup.parse(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
                response.close();
                token = doc.getElementById("atlassian-token");
        	}
        	response.close();
				
			// Returns null when the page has no such element.
			if (token != null) {
				ret = token.attributes().get("content");
			}
			
			return ret;
        });
	}
}

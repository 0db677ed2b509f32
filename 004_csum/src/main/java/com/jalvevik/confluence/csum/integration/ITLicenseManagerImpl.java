/*
 * Installs and checks this plugin's license through the application's own plugin REST endpoint,
 * for integration tests. Both methods build an HTTP client with 10-second connect,
 * connection-request and socket timeouts that also honours JVM system properties. They target the
 * base URL plus /rest/plugins/1.0/<plugin key>-key/license and send a Basic Authorization header
 * built by basic(). installLicense PUTs a JSON body holding the license and reports true only on
 * status 200. isLicenseInstalled GETs the license and reports true only when both "valid" and
 * "active" are true. I/O failures are printed to stderr and reported as false.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.jalvevik.confluence.csum.api.ITLicenseManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/***
 * Integration Tests for {@link ITLicenseManager}
 */
@ExportAsService()
@Component
public class ITLicenseManagerImpl implements ITLicenseManager
{
	private static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Sent with the value no-check on both requests.
	 */
	private static final String TOKEN_HEADER = "X-Atlassian-Token";
	private static final String NO_CHECK = "no-check";
	private static final String ADMIN_USER = "admin";
	
	private static final String ADDON_3H_TIMEBOMB_LICENSE =
			"AAABCA0ODAoPeNpdj01PwkAURffzKyZxZ1IyUzARkllQ24gRaQMtGnaP8VEmtjPNfFT59yJVFyzfubkn796Ux0Bz6SmbUM5nbDzj97RISxozHpMUnbSq88poUaLztF" +
			"EStUN6MJZ2TaiVpu/YY2M6tI6sQrtHmx8qd74EZ+TBIvyUU/AoYs7jiE0jzknWQxMuifA2IBlUbnQ7AulVjwN9AaU9atASs69O2dNFU4wXJLc1aOUGw9w34JwCTTZoe" +
			"7RPqUgep2X0Vm0n0fNut4gSxl/Jcnj9nFb6Q5tP/Ueu3L+0PHW4ghZFmm2zZV5k6/95CbR7Y9bYGo/zGrV3Ir4jRbDyCA6vt34DO8p3SDAsAhQnJjLD5k9Fr3uaIzkXKf" +
			"83o5vDdQIUe4XequNCC3D+9ht9ZYhNZFKmnhc=X02dh";
	
	/**
	 * "-key" is appended to this key when the license path is built, giving a segment of
	 * sample.dev.confluence.permissionmgmt-key.
	 */
	private static final String CSUM_PLUGIN_KEY = "sample.dev.confluence.permissionmgmt";
	
	private ApplicationProperties fAppProps;
	
	@Autowired
	public ITLicenseManagerImpl(@ComponentImport ApplicationProperties appProps) {
		fAppProps = appProps;
	}

	@Override
	public boolean installLicense() throws UnsupportedEncodingException
	{
		boolean success = false;
		// One value, 10000 ms, is used for all three timeouts.
		final int TEN_SECONDS = 10000;
		RequestConfig.Builder requestBuilder = RequestConfig.custom()//
				.setConnectTimeout(TEN_SECONDS)//
				.setConnectionRequestTimeout(TEN_SECONDS)//
				.setSocketTimeout(TEN_SECONDS);
		HttpClientBuilder builder = HttpClientBuilder.create(); 
		// useSystemProperties lets JVM settings such as proxy and SSL properties apply to this
		// client.
		builder.setDefaultRequestConfig(requestBuilder.build()).useSystemProperties();
		
		String baseUrl = fAppProps.getBaseUrl(UrlMode.ABSOLUTE);
		String href = baseUrl + "/rest/plugins/1.0/" + CSUM_PLUGIN_KEY + "-key/license";
		// Together with the StringEntity constructor below, this is why the method declares
		// UnsupportedEncodingException.
		String authz = basic(ADMIN_USER,ADMIN_USER);
		HttpPut licenseUploader = new HttpPut(href);
		licenseUploader.addHeader(AUTHORIZATION_HEADER, authz);
		licenseUploader.addHeader(TOKEN_HEADER, NO_CHECK);
		// The same plugin media type is used for both the request body and the accepted response.
		licenseUploader.addHeader(HttpHeaders.CONTENT_TYPE, "application/vnd.atl.plugins+json");
		licenseUploader.addHeader(HttpHeaders.ACCEPT, "application/vnd.atl.plugins+json");
		// All whitespace is stripped from the license before it is embedded in the JSON string.
		licenseUploader.setEntity(new StringEntity("{\"rawLicense\" : \"" + ADDON_3H_TIMEBOMB_LICENSE.replaceAll("\\s+", "") + "\" }"));
		
		System.out.println("sending request");
		// try-with-resources closes the response and then the client, even when reading the body
		// fails.
		try (CloseableHttpClient client = builder.build(); //
				CloseableHttpResponse response = client.execute(licenseUploader))
		{
			// Only exactly 200 counts as success; any other status leaves success false.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				success = true;
			}
			// The body is printed whatever the status, so failures can be diagnosed from the
			// output.
			if (response.getEntity() != null)
			{
				System.out.println("license install response: "
						+ IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset()));
			}
		}
		catch (IOException ioe)
		{
			System.err.println("Unable to install license: " + ioe.getLocalizedMessage());
		}
		return success;
	}
	
	 /**
	  * Builds the header value by joining the name and password with a colon, encoding the result
	  * as ISO-8859-1 bytes, then applying Base64. For example, "a" and "b" give "a:b", which
	  * becomes "Basic YTpi".
	  */
	 private String basic(String username, String pwd) throws UnsupportedEncodingException {
	        String credentials = username + ":" + pwd;
	        byte[] bytes = credentials.getBytes("ISO-8859-1");
	        String encoded = Base64.getEncoder().encodeToString(bytes);

	        return "Basic " + encoded;
	    }

	@Override
	public boolean isLicenseInstalled() throws UnsupportedEncodingException
	{
		boolean installed = false;
		final int TEN_SECONDS = 10000;
		RequestConfig.Builder requestBuilder = RequestConfig.custom()//
				.setConnectTimeout(TEN_SECONDS)//
				.setConnectionRequestTimeout(TEN_SECONDS)//
				.setSocketTimeout(TEN_SECONDS);
		HttpClientBuilder builder = HttpClientBuilder.create(); 
		builder.setDefaultRequestConfig(requestBuilder.build()).useSystemProperties();
		
		String baseUrl = fAppProps.getBaseUrl(UrlMode.ABSOLUTE);
		String href = baseUrl + "/rest/plugins/1.0/" + CSUM_PLUGIN_KEY + "-key/license";
		String authz = basic(ADMIN_USER,ADMIN_USER);
		HttpGet request = new HttpGet(href);
		request.addHeader(AUTHORIZATION_HEADER, authz);
		request.addHeader(TOKEN_HEADER, NO_CHECK);
		
		System.out.println("sending request...");
		try (CloseableHttpClient client = builder.build(); //
				CloseableHttpResponse response = client.execute(request))
		{
			// A response without an entity leaves installed false.
			if (response.getEntity() != null)
			{
				String responseBody = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
				System.out.println("license check response: "
					+ responseBody);

				ObjectMapper mapper = new ObjectMapper();
				JsonNode json = mapper.readTree(responseBody);
				
				// Both flags must be true. A license that is valid but not active counts as not
				// installed.
				if(json.get("valid").getBooleanValue() && json.get("active").getBooleanValue()) {
					installed = true;
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("Unable to check license state: " + e.getLocalizedMessage());
		}
		
		return installed;
	}

}

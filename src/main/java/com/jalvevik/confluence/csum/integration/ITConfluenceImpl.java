/*
 * Fetches the value of the page element with id "atlassian-token" through a given HTTP client. It
 * sends a GET to baseUrl carrying a Basic Authorization header for a fixed admin account, parses
 * the returned HTML with Jsoup, and returns that element's content attribute. Every failure is
 * logged and yields null rather than an exception, so callers must check the result.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.jalvevik.confluence.csum.api.ITConfluenceUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A service class for use by integration tests to obtain confluence info which is otherwise unavailable
 */
@ExportAsService
@Component
public class ITConfluenceImpl implements ITConfluenceUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(ITConfluenceImpl.class);
    @ComponentImport
    private ApplicationProperties fAppProps;
    
	@Autowired
    public ITConfluenceImpl() 
	{
    	
    }
	
	@Override
	public String getCurrentAtlassianTokenForClient(HttpClient client, String baseUrl) {
		
		final HttpUriRequest httpGet = new HttpGet(baseUrl);
		// ret stays null unless every step below succeeds.
		String ret = null;

		try
		{
	        //authenticate the request with Basic Auth as the "admin" user
	        final UsernamePasswordCredentials creds = new UsernamePasswordCredentials("admin", "admin");
	        BasicScheme scheme = new BasicScheme();
			// BasicScheme builds the Authorization header straight from the credentials, so the
			// first request already carries them without waiting for a challenge. The null
			// argument is the HttpContext. authenticate can throw AuthenticationException, which
			// the outer catch handles.
			httpGet.addHeader(scheme.authenticate(creds, httpGet, null));
			try
			{
				final HttpResponse response = client.execute(httpGet);
				Document doc = Jsoup.parse(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
				// Jsoup's getElementById returns null when no element has that id, as on a login
				// or error page. The resulting NullPointerException lands in the catch below, and
				// the method returns null.
				ret = doc.getElementById("atlassian-token").attributes().get("content");
			}
			catch (final Exception e)
			{
				LOG.error("Unable to retrieve atlassian token:", e);
			}
		}
		catch (AuthenticationException aue)
		{
			LOG.error("Unable to authenticate admin user.", aue);
		}
		
		return ret;

	}

}

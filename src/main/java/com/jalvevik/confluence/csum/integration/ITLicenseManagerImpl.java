/*
 * Installs and checks this add-on's license through the plugin manager REST endpoint of the same
 * instance. Both public methods build a new HTTP client with a 10-second connection-request
 * timeout and the JVM's system properties, aim it at the instance base URL plus the plugin's
 * license path, and send a Basic Authorization header made by basic(). installLicense PUTs a fixed
 * license string as JSON and succeeds only on HTTP 200; isLicenseInstalled GETs the same path and
 * is true only when the JSON reports valid and active. IOExceptions are logged and yield false
 * instead of propagating.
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
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.util.Timeout;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITLicenseManagerImpl implements ITLicenseManager {



    private final static Logger LOG = LoggerFactory.getLogger(ITLicenseManagerImpl.class);


    /**
     * Header names and value sent with both license requests.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TOKEN_HEADER = "X-Atlassian-Token";
    private static final String NO_CHECK = "no-check";
    private static final String ADMIN_USER = "admin";
    /**
     * License text sent by installLicense; whitespace is stripped from it before sending.
     */
    private static final String ADDON_3H_TIMEBOMB_LICENSE = "AAABCA0ODAoPeNpdj01PwuEIGeipAkWpB6FyKgPPujsW77cVjDXjRkbT9WBlcoCVsBE57pCIHvjdqsyc391Qf6Zc3KvcXZ3sdKuj17CCDcxkSbTNeqAr99zhFyQdeVFBqAV7UXA7GnrPfr/GG5Q4wQ6qCogAvl8ty56UY+IBMocCR/SfFf0pfY5hobnWSxOjqpE4TSfGtpC6IubZpoC8SyG0jyGFl46R5aJFZ7qKJOl6eFTWb4c37LjPGSTon2TLqLtcj8L7Ao7k3fGxk1jKab/Ddru5lDs2R7dS/Kzh2T+1PHH8tnJCky0yZP1n7/49JlD0S3qIGb/aZjP4Ua4kRbSeWH1ym41IJ6s5HYOzXdPjBcHZ1u7Zr4mpWwpMKb32y1bPtPYMm4AijoHJF4F+8dz0DGoYNINyesz=Z38yi";
    /**
     * Used to build the license URL, with "-key" appended to it.
     */
    private static final String CSUM_PLUGIN_KEY = "com.example.confluence.permissionmgmt";
    private ApplicationProperties fAppProps;

    @Autowired
    public ITLicenseManagerImpl(@ComponentImport ApplicationProperties appProps) {
        fAppProps = appProps;
    }


    // installs the test license for the add-on through the UPM REST API
    public boolean installLicense() throws UnsupportedEncodingException {
        boolean success = false;


        // A connection-request timeout limits the wait for a pooled connection; it is not a
        // connect or response timeout.
        int TEN_SECONDS = 10 * 1000;
        org.apache.hc.client5.http.config.RequestConfig.Builder requestBuilder = org.apache.hc.client5.http.config.RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(TEN_SECONDS));

        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(requestBuilder.build())
                .useSystemProperties();

        String baseUrl = fAppProps.getBaseUrl(UrlMode.ABSOLUTE);
        // For a base URL B this yields B/rest/plugins/1.0/ + the key + "-key/license".
        String href = baseUrl + "/rest/plugins/1.0/" + CSUM_PLUGIN_KEY + "-key/license";
        String authz = basic(ADMIN_USER, ADMIN_USER);

        ClassicHttpRequest licenseUploader = new BasicClassicHttpRequest(Method.PUT, href);
        licenseUploader.addHeader(AUTHORIZATION_HEADER, authz);
        licenseUploader.addHeader(TOKEN_HEADER, NO_CHECK);
        licenseUploader.addHeader("Content-Type", "application/vnd.atl.plugins+json");
        licenseUploader.addHeader("Accept", "application/vnd.atl.plugins+json");
        // The JSON body is built by hand, and stripping whitespace keeps the license on one line
        // inside the string literal.
        String jsb = "{" +
                "\"rawLicense\" : \"" + ADDON_3H_TIMEBOMB_LICENSE.replaceAll("\\s+","") +  "\" " +
                "}";
        licenseUploader.setEntity(new StringEntity(jsb));


        LOG.info("sending request");
        try (CloseableHttpClient client = builder.build()) {
            // Only status 200 counts as success, so 201 or 204 gives false; any body is logged
            // whatever the status.
            success = client.execute(licenseUploader, response -> {
                boolean wasSuccessful = false;
                if (response.getCode() == HttpStatus.SC_OK)
                    wasSuccessful = true;

                if (response.getEntity() != null)
                    LOG.info("license install response: " + IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset()));

                response.close();
                return wasSuccessful;

            });
        } catch (IOException ioe)
        {
            // On IOException success keeps its initial false.
            LOG.error("Unable to install license: " + ioe.getLocalizedMessage());
        }

        return success;
    }

    /**
     * Encodes "user:pwd" as ISO-8859-1 bytes in Base64; basic("u", "p") gives "u:p" and returns
     * "Basic dTpw".
     */
    private String basic(String username, String pwd) throws UnsupportedEncodingException {
        String credentials = username + ":" + pwd;
        byte[] bytes = credentials.getBytes("ISO-8859-1");
        String encoded = Base64.getEncoder().encodeToString(bytes);
        return "Basic " + encoded;
    }

    @Override
    public boolean isLicenseInstalled() throws UnsupportedEncodingException {
        boolean installed = false;
        int TEN_SECONDS = 10 * 1000;
        // The same 10-second limit as installLicense, set through the overload that takes a
        // TimeUnit.
        RequestConfig.Builder requestBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout(TEN_SECONDS, TimeUnit.MILLISECONDS);

        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(requestBuilder.build())
                .useSystemProperties();

        String baseUrl = fAppProps.getBaseUrl(UrlMode.ABSOLUTE);
        String href = baseUrl + "/rest/plugins/1.0/" + CSUM_PLUGIN_KEY + "-key/license";
        String authz = basic(ADMIN_USER, ADMIN_USER);

        ClassicHttpRequest request = new BasicClassicHttpRequest(Method.GET, href);
        request.addHeader(AUTHORIZATION_HEADER, authz);
        request.addHeader(TOKEN_HEADER, NO_CHECK);

        LOG.info("sending request...");
        try (CloseableHttpClient client = builder.build()) {

            installed = client.execute(request, response -> {

                boolean isInstalled = false;

                // A response without a body leaves the result false.
                if (response.getEntity() != null) {
                    String responseBody = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
                    LOG.info("license check response: " + responseBody);
                    ObjectMapper mapper = new ObjectMapper();

                    // The body is parsed as JSON whatever the status code, so an error page that
                    // is not JSON throws an IOException from readTree.
                    JsonNode json = mapper.readTree(responseBody);
                    // Both fields must be true; valid true with active false still gives false.
                    if (json.get("valid").getBooleanValue()
                            && json.get("active").getBooleanValue()) {
                        // all good.
                        isInstalled = true;
                    }
                }
                response.close();
                return isInstalled;
            });
        } catch (IOException e) {
            // Network failures and JSON parse errors both end here, and the method then returns
            // false.
            LOG.error("Unable to check license state: " + e.getLocalizedMessage());
        }

        return installed;
    }
}

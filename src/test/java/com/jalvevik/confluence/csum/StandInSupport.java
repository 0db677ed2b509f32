package com.jalvevik.confluence.csum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.atlassian.upm.api.license.StandInPluginLicenseManager;
import com.atlassian.upm.api.license.entity.StandInPluginLicense;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import standin.ConfluenceStandIn;

/**
 * Starts the Confluence stand-in with the plug-in once for all tests (on a free port, in a fresh home),
 * sets a licence on the UPM stand-in as a test may, and sends REST calls with Basic auth. The group REST tests
 * extend it: before each of their tests the licence is set and the default space group pattern ({@code SPACEKEY-},
 * no suffix) that their group names follow, which is restored after it.
 */
public class StandInSupport {
	/**
	 * One mapper shared by the tests of this package for reading and writing REST bodies.
	 */
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Started lazily by standIn() and shared by every test in the JVM; only the shutdown hook
	 * closes it.
	 */
	private static ConfluenceStandIn sStandIn;
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * The prefix and suffix settings replaced in licenceAndPattern, as name/value pairs, which
	 * restorePattern hands back to groupConfig.
	 */
	private Object[] fPattern;

	StandInSupport() {
	}

	@BeforeEach
	void licenceAndPattern() throws Exception {
		// A test may have removed the licence, so every test starts licensed.
		licensed(true);
		fPattern = groupConfig("spaceGroupPatternPrefix", "SPACEKEY-", "spaceGroupPatternSuffix", "");
	}

	@AfterEach
	void restorePattern() throws Exception {
		groupConfig(fPattern);
	}

	/** Sets fields of the admin group configuration (name, value, ...); returns the settings replaced, to restore them. */
	static Object[] groupConfig(Object... fieldsAndValues) throws Exception {
		// The whole configuration is read and sent back, so only the named fields change.
		ObjectNode config = (ObjectNode) JSON.readTree(call("GET", "/config/getGroupConfig", "admin", null).body());
		// Arguments must come in name/value pairs; an odd count fails on i + 1. The clone keeps
		// the names, and each value is replaced by the old one. For example, ("a", "x") gives back
		// ("a", previous a).
		Object[] old = fieldsAndValues.clone();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			old[i + 1] = JSON.treeToValue(config.get((String) fieldsAndValues[i]), Object.class);
			config.set((String) fieldsAndValues[i], JSON.valueToTree(fieldsAndValues[i + 1]));
		}
		// A rejected setting fails the test here rather than in a later assertion.
		assertEquals(200, call("PUT", "/config/setGroupConfig", "admin", config.toString()).statusCode());
		return old;
	}

	public static synchronized ConfluenceStandIn standIn() throws Exception {
		if (sStandIn == null) {
			File home = Files.createTempDirectory("csum-standin").toFile();
			sStandIn = ConfluenceStandIn.start(0, home);
			Runtime.getRuntime().addShutdownHook(new Thread(sStandIn::close));
		}
		return sStandIn;
	}

	/** Sets (true) or removes (false) the licence on the UPM stand-in. */
	public static void licensed(boolean licensed) throws Exception {
		standIn().getService(StandInPluginLicenseManager.class).setLicense(licensed ? new StandInPluginLicense() : null);
	}

	/** Calls the plug-in's REST path as the user (null: anonymous) with the no-check XSRF header when asked. */
	public static HttpResponse<String> call(String method, String path, String user, String json, boolean noCheck) throws Exception {
		// The path is appended to the plug-in's REST root, so it must start with "/".
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0" + path))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.header("Content-Type", "application/json").header("Accept", "application/json");
		if (user != null) {
			// The user name is sent as the password as well.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		if (noCheck) {
			// Left out when noCheck is false, so a test can see how the plug-in answers a call
			// without it.
			request.header("X-Atlassian-Token", "no-check");
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> call(String method, String path, String user, String json) throws Exception {
		return call(method, path, user, json, true);
	}
}

/*
 * Tests the admin configuration REST endpoints by reading a configuration as JSON through
 * `StandInSupport.call` as the admin account, changing one field, writing the object back with
 * PUT, and reading it again to see what was stored. The round-trip tests write the original values
 * back at the end, so later tests start from the same configuration. The licence is switched on
 * before every test because one test switches it off and does not switch it back. Other tests
 * cover searches, regular-expression validation, the refusals for a non-admin, a missing XSRF
 * token or no licence, and a token fetched for a client session.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvevik.confluence.csum.api.ITConfluenceUtil;

import standin.ConfluenceStandIn;

/** The admin configuration REST ({@code /config}) on the started stand-in. */
class ConfigResourceTest {
	/**
	 * One mapper is shared by every test, both for parsing response bodies and for editing them
	 * before they are sent back.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The refusal test ends with the licence switched off, so each test must switch it on again
	 * first.
	 */
	@BeforeEach
	void licence() throws Exception {
		licensed(true);
	}

	/**
	 * Fails the test unless the answer is 200, with the body as the failure message, and casts to
	 * ObjectNode so callers can `put` new values and send the same object back.
	 */
	private static ObjectNode get(String path) throws Exception {
		HttpResponse<String> response = call("GET", path, "admin", null);
		assertEquals(200, response.statusCode(), response.body());
		return (ObjectNode) JSON.readTree(response.body());
	}

	@Test
	void groupConfigRoundTripStoresPrefixAndSuffix() throws Exception {
		ObjectNode group = get("/config/getGroupConfig");
		// The original values are kept so the last two lines can restore them.
		String prefix = group.get("spaceGroupPatternPrefix").asText();
		String suffix = group.get("spaceGroupPatternSuffix").asText();
		group.put("spaceGroupPatternPrefix", "SPACEKEY-x-").put("spaceGroupPatternSuffix", "-grp");
		assertEquals(200, call("PUT", "/config/setGroupConfig", "admin", group.toString()).statusCode());
		JsonNode stored = get("/config/getGroupConfig");
		assertEquals("SPACEKEY-x-", stored.get("spaceGroupPatternPrefix").asText());
		assertEquals("-grp", stored.get("spaceGroupPatternSuffix").asText());
		group.put("spaceGroupPatternPrefix", prefix).put("spaceGroupPatternSuffix", suffix);
		call("PUT", "/config/setGroupConfig", "admin", group.toString());
	}

	@Test
	void groupRegexpThatDoesNotCompileIsAValidationErrorAndNotStored() throws Exception {
		ObjectNode group = get("/config/getGroupConfig");
		String regexp = group.get("groupNameAllowedCharsRegexp").asText();
		// An unclosed bracket, so the pattern cannot compile.
		group.put("groupNameAllowedCharsRegexp", "[a-z");
		HttpResponse<String> put = call("PUT", "/config/setGroupConfig", "admin", group.toString());
		// The answer to the rejected PUT is read as a non-empty JSON array of validation errors;
		// its status code is not checked.
		assertTrue(JSON.readTree(put.body()).isArray() && JSON.readTree(put.body()).size() > 0, put.body());
		// The stored pattern is still the one read before the failed PUT.
		assertEquals(regexp, get("/config/getGroupConfig").get("groupNameAllowedCharsRegexp").asText());
	}

	@Test
	void userAndGeneralConfigRoundTrips() throws Exception {
		ObjectNode user = get("/config/getUserConfig");
		boolean search = user.get("userSearchEnabled").asBoolean();
		// Negating the current value makes the stored value change whatever it was before.
		user.put("userSearchEnabled", !search);
		assertEquals(200, call("PUT", "/config/setUserConfig", "admin", user.toString()).statusCode());
		assertEquals(!search, get("/config/getUserConfig").get("userSearchEnabled").asBoolean());
		user.put("userSearchEnabled", search);
		call("PUT", "/config/setUserConfig", "admin", user.toString());

		ObjectNode general = get("/config/getGeneralConfig");
		String message = general.get("addonDowntimeMessage").asText();
		general.put("addonDowntimeMessage", "Back at noon");
		assertEquals(200, call("PUT", "/config/setGeneralConfig", "admin", general.toString()).statusCode());
		assertEquals("Back at noon", get("/config/getGeneralConfig").get("addonDowntimeMessage").asText());
		general.put("addonDowntimeMessage", message);
		call("PUT", "/config/setGeneralConfig", "admin", general.toString());
	}

	@Test
	void searchesAnswerFromTheCrowdStore() throws Exception {
		String groups = call("GET", "/config/searchgroups?input=demo", "admin", null).body();
		// The search for "demo" must return the two demo groups and leave out a group whose name
		// lacks that text.
		assertTrue(groups.contains("demo-editors") && groups.contains("demo-viewers") && !groups.contains("team-members"), groups);
		String directories = call("GET", "/config/searchUserDirectories", "admin", null).body();
		assertTrue(directories.contains("Confluence Internal Directory"), directories);
		// URL-decoded, the three inputs are "[a-z]+", which compiles; "[a-z", with no closing
		// bracket; and "+", a quantifier with nothing before it.
		assertEquals("true", call("GET", "/config/isRegExpValid?regExp=%5Ba-z%5D%2B", "admin", null).body());
		assertEquals("false", call("GET", "/config/isRegExpValid?regExp=%5Ba-z", "admin", null).body());
		assertEquals("false", call("GET", "/config/isRegExpValid?regExp=%2B", "admin", null).body());
	}

	@Test
	void refusesNonAdminsCallsWithoutXsrfTokenAndUnlicensedCalls() throws Exception {
		HttpResponse<String> notAdmin = call("GET", "/config/getGroupConfig", "alice", null);
		assertEquals(401, notAdmin.statusCode());
		assertEquals("Authenticated User lacks valid permissions", notAdmin.body());
		// With false as the fifth argument, the request is answered with the XSRF error message
		// shown below; only the body is checked.
		HttpResponse<String> noToken = call("GET", "/config/getGroupConfig", "admin", null, false);
		assertEquals("Invalid XSRF: Request not authenticated", noToken.body());
		// Left switched off here; the @BeforeEach method switches it on for the next test.
		licensed(false);
		HttpResponse<String> unlicensed = call("GET", "/config/getGroupConfig", "admin", null);
		assertEquals(401, unlicensed.statusCode());
		assertEquals("Instance lacks valid CSUM license", unlicensed.body());
	}

	@Test
	void atlTokenIssuedForTheSessionPassesTheXsrfCheck() throws Exception {
		ConfluenceStandIn standIn = StandInSupport.standIn();
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// The token is fetched with the same client that sends the request below, so both
			// calls share that client's session.
			String token = standIn.getPluginContext().getBean(ITConfluenceUtil.class).getCurrentAtlassianTokenForClient(client, standIn.getBaseUrl());
			String path = standIn.getBaseUrl() + "/rest/csum/1.0/config/getGroupConfig?atl_token=";
			HttpGet withToken = new HttpGet(path + token);
			// Builds a Basic authorization header for the admin credentials up front and adds it
			// to the request, with no HTTP context passed.
			withToken.addHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials("admin", "admin"), withToken, null));
			assertEquals(200, client.execute(withToken).getStatusLine().getStatusCode());
		}
	}
}

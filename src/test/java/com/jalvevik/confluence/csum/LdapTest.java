/*
 * Runs UnboundID's in-memory directory on loopback for the whole class and points plug-in LDAP
 * configurations at it. Before each test a fresh configuration is stored through the ActiveObjects
 * service, and after each test it is deleted, so searches by name see one "ldap-test-good" at a
 * time. Tests reach the plug-in over REST (call() or raw HttpClient posts), through the service
 * bean, and by building LDAPLookupUtil, LdapValidator and the encryption upgrader directly. The
 * encryption checks read and temporarily delete CSUM/slt.properties under the shared home.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static com.jalvevik.confluence.csum.StandInSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LdapConfigEncryptionUpgrader;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.ldap.LdapValidator;
import com.jalvevik.confluence.csum.util.SecurityUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

/** LDAP configurations, {@code /ldap/query}, the LDAP user search and encryption at rest, against UnboundID's in-memory LDAP server. */
class LdapTest {
	/**
	 * Shared Jackson mapper for every REST body read in this class.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Directory base; every entry DN and the bind DN hang below it.
	 */
	private static final String BASE = "dc=example,dc=com";
	/**
	 * Started once before all tests and shut down after them; its listen port feeds bean().
	 */
	private static InMemoryDirectoryServer sLdap;
	/**
	 * ActiveObjects service bean, fetched once the directory is up.
	 */
	private static ICSUMActiveObjectService sAos;
	/**
	 * Configuration created for the current test and deleted after it.
	 */
	private CSUMLdapConfigEntity fConfig;

	@BeforeAll
	static void startLdap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.addAdditionalBindCredentials("cn=admin," + BASE, "secret");
		// Port 0 lets the system pick a free port, which bean() reads back with getListenPort().
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null); // entries shaped like Active Directory ones (objectClass user/group, distinguishedName)
		sLdap = new InMemoryDirectoryServer(config);
		// Three users, one of them with '*' and parentheses in its display name for the
		// user-search test. Team's members are ann and the nested group leads, and leads holds
		// ben, which gives the expand test two levels.
		sLdap.addEntries(
				entry(BASE, "objectClass: domain", "dc: example"),
				user("ann", "Ann Archer"), user("ben", "Ben Baker"), user("sobrien", "Sean O*Brien (Ops)"),
				entry("cn=leads," + BASE, "objectClass: group", "cn: leads", "member: uid=ben," + BASE),
				entry("cn=team," + BASE, "objectClass: group", "cn: team", "member: uid=ann," + BASE, "member: cn=leads," + BASE));
		sLdap.startListening();
		sAos = standIn().getPluginContext().getBean(ICSUMActiveObjectService.class);
	}

	@AfterAll
	static void stopLdap() {
		sLdap.shutDown(true);
	}

	@BeforeEach
	void licenceAndConfig() throws Exception {
		licensed(true);
		// Points at localhost with the correct bind password; the other tests build their bad
		// variants from the same bean().
		fConfig = sAos.createLdapConfig(bean("ldap-test-good", "localhost", "secret"));
	}

	@AfterEach
	void deleteConfig() {
		// Deleting every time keeps searchLdap from matching configurations left by earlier tests.
		sAos.delete(fConfig);
	}

	@Test
	void storedConfigIsFoundAndItsPasswordIsEncrypted() throws Exception {
		// Creating a configuration leaves this file in the shared home; the upgrader test deletes
		// it and writes it back.
		assertTrue(new File(sharedHome(), "CSUM/slt.properties").exists());
		CSUMLdapConfigEntity stored = sAos.getLdapConfigById(fConfig.getID());
		// The stored password carries the csum_enc_ prefix, and getLdapDto hands back the plain
		// value.
		assertTrue(stored.getPassword().startsWith("csum_enc_"), stored.getPassword());
		assertEquals("secret", sAos.getLdapDto(stored).getLdapPassword());
		// findLdap looks a configuration up by id. searchLdap matches part of a name ("test-go" in
		// "ldap-test-good") and answers an empty array when nothing matches.
		JsonNode found = JSON.readTree(call("GET", "/config/findLdap?input=" + fConfig.getID(), "admin", null).body());
		assertEquals("ldap-test-good", found.get(0).get("configName").asText());
		JsonNode searched = JSON.readTree(call("GET", "/config/searchLdap?input=test-go", "admin", null).body());
		assertTrue(searched.findValuesAsText("configId").contains(String.valueOf(fConfig.getID())), searched.toString());
		assertEquals(0, JSON.readTree(call("GET", "/config/searchLdap?input=nomatch", "admin", null).body()).size());
	}

	@Test
	void upgraderEncryptsConfigsStoredInTheClear() throws Exception {
		// Writes the password back without encryption, the way rows looked before encryption at
		// rest.
		fConfig.setPassword("secret");
		sAos.saveLdapConfig(fConfig);
		java.nio.file.Path slt = new File(sharedHome(), "CSUM/slt.properties").toPath();
		// Kept so finally can restore the file, which later tests and the host still use.
		byte[] oldSlt = Files.readAllBytes(slt);
		try {
			Files.delete(slt); // the home as it was before credentials were encrypted
			// Built with the same bootstrap manager and server id the host uses. SecurityUtils
			// built the same way must then decrypt what the upgrader wrote.
			new LdapConfigEncryptionUpgrader(bootstrap(), sAos, serverId()).upgradeLDAPConfigs();
			String stored = sAos.getLdapConfigById(fConfig.getID()).getPassword();
			assertTrue(stored.startsWith("csum_enc_"), stored);
			assertEquals("secret", new SecurityUtils(bootstrap(), serverId()).decryptString(stored));
		} finally {
			Files.write(slt, oldSlt);
		}
	}

	@Test
	void queryReturnsMatchingEntriesWithGroupMembersExpanded() throws Exception {
		// Default form: cn and member requested, with member expanded into subResults.
		HttpResponse<String> response = query(fConfig.getID(), "(cn=team)");
		assertEquals(200, response.statusCode(), response.body());
		JsonNode team = JSON.readTree(response.body()).get("results").get(0);
		assertEquals("team", team.get("values").get("cn").get(0).asText());
		JsonNode members = team.get("subResults");
		assertEquals(2, members.size(), members.toString());
		// The test does not rely on the order of subResults, so it picks leads by its cn.
		JsonNode leads = members.get(members.get(0).get("values").get("cn").get(0).asText().equals("leads") ? 0 : 1);
		// Ben is a member of leads, which is a member of team, so he appears one level further
		// down with depth 2. The DN comes from the distinguishedName attribute that entry() adds.
		assertEquals("uid=ben," + BASE, leads.get("subResults").get(0).get("values").get("distinguishedName").get(0).asText());
		assertEquals(2, leads.get("subResults").get(0).get("depth").asInt());
		// memberOf only contains the name of the expand attribute member, which is still requested
		JsonNode again = JSON.readTree(query(fConfig.getID(), "(cn=team)", "cn,memberOf").body()).get("results").get(0);
		// Team still has both members expanded even though member was not in the requested list.
		assertEquals(2, again.get("subResults").size(), again.toString());
	}

	@Test
	void uniqueUserListHoldsEveryAddressedUser() throws Exception {
		// Built from the decrypted DTO of the stored configuration, so it binds with the plain
		// password.
		LDAPLookupUtil lookup = new LDAPLookupUtil(sAos.getLdapDto(sAos.getLdapConfigById(fConfig.getID())));
		// Two mail values go in, and the keys of the result map are exactly those two.
		assertEquals(Set.of("ann@example.com", "ben@example.com"),
				lookup.getUniqueUserList(new String[] { "ann@example.com", "ben@example.com" }, null, null, 10).keySet());
	}

	@Test
	void queryRefusesDisallowedHostWrongCredentialsAndUnknownConfig() throws Exception {
		// A host outside the outbound allowlist and a wrong bind password each give a stored
		// configuration that the query must refuse.
		CSUMLdapConfigEntity elsewhere = sAos.createLdapConfig(bean("ldap-test-elsewhere", "ldap.example.org", "secret"));
		CSUMLdapConfigEntity wrongPassword = sAos.createLdapConfig(bean("ldap-test-wrong", "localhost", "wrong"));
		try {
			HttpResponse<String> refused = query(elsewhere.getID(), "(cn=team)");
			// The allowlist refusal comes back as 403 with a message naming the allowlist.
			assertEquals(403, refused.statusCode());
			assertTrue(refused.body().contains("is not allowed by Confluence allowlist"), refused.body());
			HttpResponse<String> badBind = query(wrongPassword.getID(), "(cn=team)");
			assertEquals(403, badBind.statusCode());
			// A failed bind also answers 403, but its body is only the short text "Naming
			// problem".
			assertEquals("Naming problem", badBind.body());
			// No configuration has this id, and the query answers 204 with no content instead of
			// an error.
			assertEquals(204, query(999999, "(cn=team)").statusCode());
		} finally {
			sAos.delete(elsewhere);
			sAos.delete(wrongPassword);
		}
	}

	@Test
	void validatorPassesGoodConfigAndNamesTheFaultOfBadOne() throws Exception {
		OutboundWhitelist whitelist = standIn().getService(OutboundWhitelist.class);
		// The allowlist service comes from the host, so localhost must be allowed by it for this
		// to pass.
		assertTrue(new LdapValidator(sAos.getLdapDto(fConfig), whitelist).validateLdapServer());
		LdapItemBean unknownUser = bean("ldap-test-bad", "localhost", "secret");
		// A lookup user missing from the directory makes validation throw, and the message names
		// that user.
		unknownUser.setTestLookupUsername("nobody");
		LDAPException fault = assertThrows(LDAPException.class, () -> new LdapValidator(unknownUser, whitelist).validateLdapServer());
		assertEquals("Test ldap user (nobody) not found.", fault.getMessage());
	}

	@Test
	void globalScreenValidatesStoredConfigWithItsDecryptedCredentials() throws Exception {
		// Loads the global admin page as admin, which lists stored configurations and validates
		// them.
		HttpRequest request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/admin/csum/viewconfig.action"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
		String page = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("ldap-test-good"), page);
		// No "Naming problem" means the page bound with the decrypted password rather than the
		// stored csum_enc_ text.
		assertFalse(page.contains("Naming problem"), page);
	}

	@Test
	void userSearchFindsLdapUsersAndTheLiteralNameOfFilterCharacters() throws Exception {
		// The current user configuration JSON is kept unchanged so finally can put it back.
		String userConfig = call("GET", "/config/getUserConfig", "admin", null).body();
		ObjectNode ldapOn = (ObjectNode) JSON.readTree(userConfig);
		// Turns on LDAP user search and user creation, and makes this test's configuration the
		// only active one by its id.
		ldapOn.put("userSearchEnabled", true).put("createUsersEnabled", true).put("activeLDAPConfigurations", String.valueOf(fConfig.getID()));
		assertEquals(200, call("PUT", "/config/setUserConfig", "admin", ldapOn.toString()).statusCode());
		try {
			// The query holds '*' and parentheses. Only sobrien matches, so these characters are
			// matched as literal text and not as filter syntax.
			JsonNode users = JSON.readTree(call("GET", "/space/user/search?directory=ldap&spaceKey=DEMO&query="
					+ URLEncoder.encode("O*Brien (Ops)", StandardCharsets.UTF_8), "admin", null).body()).get("users");
			assertEquals(1, users.size(), users.toString());
			assertEquals("sobrien", users.get(0).get("username").asText());
			assertEquals("LDAP", users.get(0).get("source").asText());
			// "er" matches "Ann Archer" and "Ben Baker" but not "Sean O*Brien (Ops)", giving two
			// users.
			assertEquals(2, JSON.readTree(call("GET", "/space/user/search?directory=ldap&spaceKey=DEMO&query=er", "admin", null).body()).get("users").size());
		} finally {
			call("PUT", "/config/setUserConfig", "admin", userConfig);
		}
	}

	/**
	 * Requests cn and member, the attributes the expand test reads.
	 */
	private static HttpResponse<String> query(int configId, String filter) throws Exception {
		return query(configId, filter, "cn,member");
	}

	private static HttpResponse<String> query(int configId, String filter, String requiredAttributes) throws Exception {
		// requiredAttributes is not URL-encoded, so callers pass only letters and commas.
		// maxResults is 10, and member is always the expanded attribute.
		String form = "ldapFilterConfig=" + configId + "&ldapFilter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)
				+ "&requiredAttributes=" + requiredAttributes + "&maxResults=10&expandAttributes=member";
		// The no-check token header lets the form POST past the platform's XSRF check; basic
		// credentials log in as admin.
		HttpRequest request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0/ldap/query"))
				.POST(HttpRequest.BodyPublishers.ofString(form))
				.header("Content-Type", "application/x-www-form-urlencoded").header("X-Atlassian-Token", "no-check")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Reads the port of the running directory, so it can only be called after startLdap.
	 */
	private static LdapItemBean bean(String name, String host, String password) {
		LdapItemBean bean = new LdapItemBean();
		bean.setLdapConfigName(name);
		bean.setHostname(host);
		bean.setPort(sLdap.getListenPort());
		bean.setUsername("cn=admin," + BASE);
		bean.setPassword(password);
		bean.setTestLookupUsername("ann");
		bean.setBaseDN(BASE);
		// Only entries of object class user that have a mail attribute are taken as users, and uid
		// is their username.
		bean.setObjectClass("user");
		bean.setObjectFilter("(mail=*)");
		bean.setUsernameAttr("uid");
		bean.setUserFirstNameAttr("givenName");
		bean.setUserLastNameAttr("sn");
		bean.setUserDisplayNameAttr("displayName");
		bean.setUserEmailAttr("mail");
		bean.setSearchTimeout(5000);
		bean.setConnectionTimeout(2000);
		return bean;
	}

	private static Entry user(String uid, String displayName) {
		// Splits at the first space: "Sean O*Brien (Ops)" gives givenName "Sean" and sn "O*Brien
		// (Ops)". A name with no space would fail on names[1].
		String[] names = displayName.split(" ", 2);
		return entry("uid=" + uid + "," + BASE, "objectClass: person", "objectClass: user", "uid: " + uid, "cn: " + displayName,
				"givenName: " + names[0], "sn: " + names[1], "displayName: " + displayName, "mail: " + uid + "@example.com");
	}

	/**
	 * Each "name: value" string is split at the first ": ", so values may contain further colons.
	 */
	private static Entry entry(String dn, String... attributes) {
		Entry entry = new Entry(dn);
		for (String attribute : attributes) {
			String[] nameValue = attribute.split(": ", 2);
			entry.addAttribute(nameValue[0], nameValue[1]);
		}
		// Every entry also gets distinguishedName equal to its DN, the attribute the query results
		// report.
		entry.addAttribute("distinguishedName", dn);
		return entry;
	}

	/**
	 * The host's bootstrap manager; its shared home holds the CSUM folder.
	 */
	private static BootstrapManager bootstrap() throws Exception {
		return standIn().getService(BootstrapManager.class);
	}

	private static File sharedHome() throws Exception {
		return bootstrap().getSharedHome();
	}

	/**
	 * Server id of the running host, passed with the bootstrap manager to the upgrader and to
	 * SecurityUtils.
	 */
	private static String serverId() throws Exception {
		return standIn().getService(SystemInformationService.class).getConfluenceInfo().getServerId();
	}
}

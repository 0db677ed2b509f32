/*
 * Drives the plugin's global and space administration actions over HTTP against the running test
 * server. It checks both the rendered pages and the state stored in the active-object service, the
 * cache manager and the store. Before each test a licence is switched on and the group prefix is
 * forced to "SPACEKEY-" with an empty suffix. After each test five saved config values are written
 * back, and the LDAP configurations the tests created are deleted. Requests go through action,
 * which GETs a path or POSTs a url-encoded form, and through upload, which builds a multipart body
 * by hand. Audit entries written here carry the summary "adm-screens", so ids can pick out this
 * class's own entries.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static com.jalvevik.confluence.csum.StandInSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMAuditEventOutcome;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import standin.Store;

/** The admin screens (xwork actions and their Velocity views) on the started stand-in. */
class AdminScreensTest {
	/**
	 * One client is shared by every test; it holds no per-test state, because each request carries
	 * its own credentials.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Path prefixes of the global admin actions and of the space actions; request appends them to
	 * the base URL.
	 */
	private static final String ADMIN = "/admin/csum/";
	private static final String SPACE = "/spaces/csum/";
	private ICSUMActiveObjectService fAos;
	private ICSUMCacheManager fCache;
	private Store fStore;
	/**
	 * Config values saved before each test, in the order prefix, suffix, disable-file-export,
	 * personal-space-allowed and external LDAP directories. restore casts them back by index, so
	 * both places must keep this order.
	 */
	private Object[] fSavedConfig;

	/**
	 * Runs before every test: it enables the licence, fetches the plugin beans and the store,
	 * snapshots the config, then sets the group pattern that the page assertions expect.
	 */
	@BeforeEach
	void licenceAndConfig() throws Exception {
		licensed(true);
		fAos = standIn().getPluginContext().getBean(ICSUMActiveObjectService.class);
		fCache = standIn().getPluginContext().getBean(ICSUMCacheManager.class);
		fStore = standIn().getService(Store.class);
		CSUMConfigEntity c = fAos.getConfig();
		// The snapshot is taken before config() below changes anything, so restore puts back the
		// values from before this class ran.
		fSavedConfig = new Object[] { c.getGroupPrefixPattern(), c.getGroupSuffixPattern(), c.getDisableFileExport(), c.isPersonalSpaceAllowed(),
				c.getExtLdapDirectories() };
		config(e -> {
			e.setGroupPrefixPattern("SPACEKEY-");
			e.setGroupSuffixPattern("");
		});
	}

	/**
	 * Runs after every test, even a failed one, so changed config and created LDAP configurations
	 * do not leak into the next test.
	 */
	@AfterEach
	void restore() throws Exception {
		// The licence is switched on again because the licence test turns it off.
		licensed(true);
		config(e -> {
			e.setGroupPrefixPattern((String) fSavedConfig[0]);
			e.setGroupSuffixPattern((String) fSavedConfig[1]);
			e.setDisableFileExport((Boolean) fSavedConfig[2]);
			e.setPersonalSpaceAllowed((Boolean) fSavedConfig[3]);
			e.setExtLdapDirectories((String) fSavedConfig[4]);
		});
		for (CSUMLdapConfigEntity l : fAos.getLdapConfigs()) {
			// Only configurations this class made are removed. Names containing "adm-screens" come
			// from ldap() and from copies or imports of them, and names starting "Example " come
			// from the template actions. The null check skips unnamed entries, which would
			// otherwise throw on contains.
			if (l.getLdapConfigName() != null && (l.getLdapConfigName().contains("adm-screens") || l.getLdapConfigName().startsWith("Example "))) {
				fAos.delete(l);
			}
		}
	}

	// ---- the global screen, as the Confluence administrator

	@Test
	void viewConfigShowsTheConfigurationAndTheLdapConfigurations() throws Exception {
		CSUMLdapConfigEntity ldap = ldap("adm-screens-view");
		// A null form makes action send a GET; the page must list the stored prefix and an element
		// for the new LDAP configuration's id.
		HttpResponse<String> page = action("admin", ADMIN + "viewconfig.action", null);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<th>groupPrefixPattern</th><td>SPACEKEY-</td>"), page.body());
		assertTrue(page.body().contains("id=\"ldap-" + ldap.getID() + "\""), page.body());
		assertTrue(page.body().contains("adm-screens-view"));
	}

	@Test
	void updateLdapIsValidatedWhenAskedAndStored() throws Exception {
		int id = ldap("adm-screens-update").getID();
		// The hostname is outside the allowlist. The same form is posted twice, once with
		// validation and once without.
		String form = "id=" + id + "&ldapConfigName=adm-screens-update&hostname=ldap.not-allowed.example&port=389&searchTimeout=5000&connectionTimeout=1000";
		// With ldapValidateOnSave the host is checked and the save is refused, so the stored
		// hostname stays "localhost" as set by ldap().
		HttpResponse<String> refused = action("admin", ADMIN + "updateldap.action", form + "&ldapValidateOnSave=on");
		assertTrue(refused.body().contains("is not allowed by Confluence allowlist"), refused.body());
		assertEquals("localhost", fAos.getLdapConfigById(id).getHostname());

		// Without the validation flag the same form is stored as sent, including the new search
		// timeout.
		HttpResponse<String> saved = action("admin", ADMIN + "updateldap.action", form);
		assertEquals(200, saved.statusCode(), saved.body());
		assertEquals("ldap.not-allowed.example", fAos.getLdapConfigById(id).getHostname());
		assertEquals(5000, fAos.getLdapConfigById(id).getSearchTimeout());
	}

	@Test
	void copyLdapStoresACopy() throws Exception {
		int id = ldap("adm-screens-copy").getID();
		HttpResponse<String> page = action("admin", ADMIN + "copyldap.action", "id=" + id);
		assertTrue(page.body().contains("Copy of adm-screens-copy"), page.body());
		assertEquals("localhost", byName("Copy of adm-screens-copy").getHostname());
	}

	@Test
	void deleteLdapDeletesAnInactiveConfigurationOnly() throws Exception {
		int inactive = ldap("adm-screens-delete").getID();
		int active = ldap("adm-screens-active").getID();
		// Writing the second configuration's id into extLdapDirectories marks it as in use. Of the
		// two delete requests that follow, only the one for the unused configuration may remove
		// anything.
		config(e -> e.setExtLdapDirectories(String.valueOf(active)));
		action("admin", ADMIN + "deleteldap.action", "id=" + inactive);
		action("admin", ADMIN + "deleteldap.action", "id=" + active);
		assertNull(fAos.getLdapConfigById(inactive));
		assertNotNull(fAos.getLdapConfigById(active));
	}

	@Test
	void createFromEachTemplate() throws Exception {
		// An empty form string is not null, so the template action is still sent as a POST.
		HttpResponse<String> ad = action("admin", ADMIN + "createnewadldap.action", "");
		assertTrue(ad.body().contains("Example Active Directory"), ad.body());
		assertEquals("sAMAccountName", byName("Example Active Directory").getUsernameAttr());
		HttpResponse<String> apache = action("admin", ADMIN + "createnewapacheldap.action", "");
		assertTrue(apache.body().contains("<form id=\"edit\""), apache.body());
		CSUMLdapConfigEntity stored = byName("Example Apache Directory");
		assertEquals(10389, stored.getPort());
		assertFalse("change-me".equals(stored.getPassword()), "the password is stored encrypted");
	}

	@Test
	void exportLdapAsXmlAndImportItBack() throws Exception {
		int id = ldap("adm-screens-export").getID();
		HttpResponse<String> xml = action("admin", ADMIN + "exportldap.action?id=" + id, null);
		// The download file name is built from the configuration id; for example, id 7 gives
		// "csum-ldap-7.xml".
		assertEquals("attachment; filename=\"csum-ldap-" + id + ".xml\"", xml.headers().firstValue("Content-Disposition").orElse(null));
		assertTrue(xml.body().contains("<ldapConfigName>adm-screens-export</ldapConfigName>"), xml.body());

		assertTrue(action("admin", ADMIN + "importldap.action", null).body().contains("<form id=\"import\""));
		HttpResponse<String> upload = upload(xml.body());
		// A successful import answers 302 to the config page with importOK=true. A failed import
		// answers 200 with an error page instead, as the next test shows.
		assertEquals(302, upload.statusCode(), upload.body());
		assertTrue(upload.headers().firstValue("Location").orElse("").endsWith(ADMIN + "viewconfig.action?importOK=true"));
		// The import adds a second configuration with the same name instead of replacing the
		// first. restore removes both, because the name contains "adm-screens".
		assertEquals(2, Arrays.stream(fAos.getLdapConfigs()).filter(l -> "adm-screens-export".equals(l.getLdapConfigName())).count());
		assertTrue(action("admin", ADMIN + "viewconfig.action?importOK=true", null).body().contains("The LDAP configuration was imported."));
	}

	@Test
	void importOfAFileThatIsNoLdapXmlShowsTheFailure() throws Exception {
		// The count taken before the upload shows that a failed import stores nothing.
		int before = fAos.getLdapConfigs().length;
		HttpResponse<String> page = upload("no xml");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("Failed to upload the LDAP Config, something went wrong"), page.body());
		assertEquals(before, fAos.getLdapConfigs().length);
	}

	@Test
	void auditCsvDownloads() throws Exception {
		audit("DEMO", "adm-screens-csv", 0);
		// A GET without a space parameter downloads the audit report of all spaces as CSV.
		HttpResponse<String> csv = action("admin", ADMIN + "generatecsvauditreport.action", null);
		assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
		assertTrue(csv.body().startsWith("\"EV_ID\",\"EV_DATE\""), csv.body());
		// The entry written by audit() appears as a CSV row holding its creator, operation type,
		// outcome and group name.
		assertTrue(csv.body().contains(",admin,createGroup,success,demo,demo,adm-screens-csv,"), csv.body());
	}

	@Test
	void clearCacheReloadsTheConfiguration() throws Exception {
		// The cache answers the prefix that was set before the test.
		assertEquals("SPACEKEY-", fCache.getCachedConfig().getGroupPrefixPattern());
		CSUMConfigEntity entity = fAos.getConfig();
		entity.setGroupPrefixPattern("SPACEKEY-c-");
		// The entity is saved directly. The cached config still answers the old prefix until the
		// clearcache action reloads it.
		entity.save();
		assertEquals("SPACEKEY-", fCache.getCachedConfig().getGroupPrefixPattern());
		action("admin", ADMIN + "clearcache.action", "");
		assertEquals("SPACEKEY-c-", fCache.getCachedConfig().getGroupPrefixPattern());
	}

	@Test
	void refreshCachedSpaceGroupsOfOneSpaceOrAll() throws Exception {
		Space demo = fStore.getSpace("DEMO");
		Space team = fStore.getSpace("TEAM");
		// Both spaces' groups are loaded into the cache first, so the groups added next are
		// missing from it until a refresh.
		fCache.getCachedSpaceGroups(demo);
		fCache.getCachedSpaceGroups(team);
		spaceGroup(demo, "demo-adm-screens");
		spaceGroup(team, "team-adm-screens");
		try {
			assertFalse(List.of(fCache.getCachedSpaceGroups(demo)).contains("demo-adm-screens"));
			// Refreshing one space updates only DEMO; TEAM's cached list stays stale, as the
			// assertion after it checks.
			action("admin", ADMIN + "refreshcachedspacegroup.action", "key=DEMO");
			assertTrue(List.of(fCache.getCachedSpaceGroups(demo)).contains("demo-adm-screens"));
			assertFalse(List.of(fCache.getCachedSpaceGroups(team)).contains("team-adm-screens"));
			action("admin", ADMIN + "refreshallspacegroups.action", "");
			assertTrue(List.of(fCache.getCachedSpaceGroups(team)).contains("team-adm-screens"));
		} finally {
			fStore.removeGroup("demo-adm-screens");
			fStore.removeGroup("team-adm-screens");
		}
	}

	@Test
	void deleteAuditHistoryOlderThan30DaysForOneSpaceOrAll() throws Exception {
		// An entry 40 days old is beyond the 30-day limit of deleteoldhistory, while entries
		// written 0 days ago are kept.
		int old = audit("DEMO", "adm-screens-old", 40);
		int recent = audit("DEMO", "adm-screens-recent", 0);
		int team = audit("TEAM", "adm-screens-team", 0);
		action("admin", ADMIN + "deleteoldhistory.action", "");
		assertFalse(ids("DEMO").contains(old));
		assertTrue(ids("DEMO").contains(recent));
		// This deletes every DEMO entry regardless of age and leaves TEAM's entries; the last
		// action then empties TEAM as well.
		action("admin", ADMIN + "deleteallhistoryforspace.action", "selectedSpaceKey=DEMO");
		assertEquals(List.of(), ids("DEMO"));
		assertTrue(ids("TEAM").contains(team));
		action("admin", ADMIN + "deleteallhistory.action", "");
		assertEquals(List.of(), ids("TEAM"));
	}

	// ---- the space screen, as a space administrator

	@Test
	void spaceScreenShowsTheSpaceSettings() throws Exception {
		// The user alice administers DEMO, so the space screen opens for her; the key parameter
		// picks the space.
		HttpResponse<String> page = action("alice", SPACE + "viewspaceconfig.action?key=DEMO", null);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<h1>Demonstration Space (DEMO)</h1>"), page.body());
		assertTrue(page.body().contains("<th>groupActionsPermitted</th><td>true</td>"), page.body());
		assertTrue(page.body().contains("<form id=\"export\""));
	}

	@Test
	void spaceAuditCsvDownloadsTheSpaceEntriesOnly() throws Exception {
		audit("TEAM", "adm-screens-team-csv", 0);
		audit("DEMO", "adm-screens-demo-csv", 0);
		HttpResponse<String> csv = action("alice", SPACE + "generatespacecsvauditreport.action?key=TEAM", null);
		assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("csum-auditing-TEAM-"));
		assertTrue(csv.body().contains(",team,team,adm-screens-team-csv,"), csv.body());
		assertFalse(csv.body().contains("adm-screens-demo-csv"));
	}

	@Test
	void exportGroupsDownloadsUserAndGroupLinesAndAudits() throws Exception {
		HttpResponse<String> csv = action("alice", SPACE + "exportspacegroups.action",
				"key=DEMO&currentSpace=DEMO&groupsToExport=demo-editors%3Bdemo-viewers%3Bhelpers&chosenChar=%3B");
		assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"), csv.body());
		// The lines are sorted before comparing, so the test does not depend on the order in which
		// members are written.
		assertEquals(List.of("bob;demo-editors", "carol;demo-editors", "dave;demo-viewers"), csv.body().lines().sorted().toList());
		CSUMAuditEntity last = lastAudit("DEMO", CSUMAuditEventOutcome.success);
		assertEquals(CSUMOperationType.exportGroups.name(), last.getOperationType());
		assertEquals(CSUMAuditEventOutcome.success.name(), last.getEventOutcome());
	}

	@Test
	void exportGroupsIsRefusedWhenFileExportIsDisabled() throws Exception {
		// With file export disabled, the action answers an HTML page instead of CSV and writes an
		// error audit entry.
		config(e -> e.setDisableFileExport(true));
		HttpResponse<String> page = action("alice", SPACE + "exportspacegroups.action", "key=DEMO&currentSpace=DEMO&groupsToExport=demo-editors");
		assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), page.body());
		assertFalse(page.body().contains("bob,demo-editors"));
		CSUMAuditEntity last = lastAudit("DEMO", CSUMAuditEventOutcome.error);
		assertEquals(CSUMOperationType.exportGroups.name(), last.getOperationType());
		assertEquals(CSUMAuditEventOutcome.error.name(), last.getEventOutcome());
	}

	@Test
	void personalSpaceIsRefusedWhenTheConfigDoesNotAllowIt() throws Exception {
		config(e -> e.setPersonalSpaceAllowed(false));
		// "~alice" is the key of a personal space. With personal spaces disallowed, the page shows
		// a refusal without the export form, and the audit download sends no attachment header.
		HttpResponse<String> page = action("alice", SPACE + "viewspaceconfig.action?key=~alice", null);
		assertTrue(page.body().contains("CSUM does not administer personal spaces"), page.body());
		assertFalse(page.body().contains("<form id=\"export\""));
		assertFalse(action("alice", SPACE + "generatespacecsvauditreport.action?key=~alice", null).headers().firstValue("Content-Disposition").isPresent());

		// Allowing personal spaces again opens the same page with the export form, so the refusal
		// comes only from this setting.
		config(e -> e.setPersonalSpaceAllowed(true));
		assertTrue(action("alice", SPACE + "viewspaceconfig.action?key=~alice", null).body().contains("<form id=\"export\""));
	}

	// ---- licence and permissions

	@Test
	void withoutLicenceBothScreensShowTheLicenceError() throws Exception {
		// With the licence off, the global screen answers 403 with its licence message. The space
		// screen shows a differently worded message, and its status is not checked.
		licensed(false);
		HttpResponse<String> global = action("admin", ADMIN + "viewconfig.action", null);
		HttpResponse<String> space = action("alice", SPACE + "viewspaceconfig.action?key=DEMO", null);
		assertEquals(403, global.statusCode());
		assertTrue(global.body().contains("CSUM licence error: No licence installed"), global.body());
		assertTrue(space.body().contains("CSUM licence error: Not Installed"), space.body());
	}

	@Test
	void aUserWhoAdministersNeitherIsRefused() throws Exception {
		int id = ldap("adm-screens-refused").getID();
		// This user administers neither the site nor the space. The delete request goes as a GET
		// with the id in the query, and the check after the loop shows the configuration survived.
		for (String path : List.of(ADMIN + "viewconfig.action", SPACE + "viewspaceconfig.action?key=DEMO", ADMIN + "deleteldap.action?id=" + id)) {
			HttpResponse<String> page = action("mallory", path, null);
			assertEquals(403, page.statusCode(), path);
			assertTrue(page.body().contains("You do not have permission to perform this action."), page.body());
		}
		// A space administrator is still refused on the global screen.
		assertEquals(403, action("alice", ADMIN + "viewconfig.action", null).statusCode(), "a space administrator is no Confluence administrator");
		assertNotNull(fAos.getLdapConfigById(id));
	}

	// ---- helpers

	private static HttpRequest.Builder request(String user, String path) throws Exception {
		// Basic credentials use the user name as the password as well.
		return HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
	}

	/** GETs the action path, or POSTs the form (url-encoded) when one is given. */
	private static HttpResponse<String> action(String user, String path, String form) throws Exception {
		HttpRequest.Builder request = request(user, path);
		// A null form leaves the builder's default GET. Any other form, even an empty one, becomes
		// a url-encoded POST.
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the file as the multipart upload of the import form. */
	private static HttpResponse<String> upload(String file) throws Exception {
		// The boundary is fixed, so the file text must not contain a line "--csum-boundary".
		String boundary = "csum-boundary";
		// One part named "file" with file name ldap.xml; the multipart format needs the CRLF line
		// ends and the closing "--" after the last boundary.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ldap.xml\"\r\nContent-Type: text/xml\r\n\r\n"
				+ file + "\r\n--" + boundary + "--\r\n";
		return HTTP.send(request("admin", ADMIN + "uploadldapxml.action").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Reads the single config entity, lets the caller change it, and saves it through the
	 * active-object service.
	 */
	private void config(Consumer<CSUMConfigEntity> change) {
		CSUMConfigEntity entity = fAos.getConfig();
		change.accept(entity);
		fAos.saveCSUMConfigEntity(entity);
	}

	/**
	 * Every configuration made here points at localhost port 389 with 1000 ms timeouts; several
	 * tests compare against "localhost".
	 */
	private CSUMLdapConfigEntity ldap(String name) throws Exception {
		LdapItemBean bean = new LdapItemBean();
		bean.setLdapConfigName(name);
		bean.setHostname("localhost");
		bean.setPort(389);
		bean.setSearchTimeout(1000);
		bean.setConnectionTimeout(1000);
		return fAos.createLdapConfig(bean);
	}

	private CSUMLdapConfigEntity byName(String name) {
		// orElseThrow fails the test when no configuration has that name.
		return Arrays.stream(fAos.getLdapConfigs()).filter(l -> name.equals(l.getLdapConfigName())).findFirst().orElseThrow();
	}

	/**
	 * Writes a successful createGroup entry for the space, with creator "admin" and summary
	 * "adm-screens", then backdates it and answers its id.
	 */
	private int audit(String spaceKey, String groupName, int daysAgo) {
		CSUMAuditEntity entity = fAos.createAuditEntity(CSUMOperationType.createGroup, CSUMAuditEventOutcome.success, fStore.getSpace(spaceKey),
				groupName, null, "admin", "adm-screens", null, null);
		// For example, daysAgo 40 gives now minus 40 days minus 1000 ms, while daysAgo 0 still
		// gives a time one second in the past.
		entity.setCreatedDate(new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 1000));
		fAos.saveAuditEntity(entity);
		return entity.getID();
	}

	private List<Integer> ids(String spaceKey) {
		// A null answer from getAuditEvents is treated as an empty list.
		CSUMAuditEntity[] events = fAos.getAuditEvents(fStore.getSpace(spaceKey));
		// Only entries with this class's summary are kept, so entries from other tests do not
		// affect the assertions.
		return events == null ? List.of() : Arrays.stream(events).filter(e -> "adm-screens".equals(e.getSummary())).map(CSUMAuditEntity::getID).toList();
	}

	/** The space's newest audit entry, awaited until it has the outcome (a download's response ends before its action writes it). */
	private CSUMAuditEntity lastAudit(String spaceKey, CSUMAuditEventOutcome outcome) throws InterruptedException {
		CSUMAuditEntity last = null;
		// This makes at most 50 reads: the first without waiting, then 100 ms apart, so about 4.9
		// s in all. If the outcome never matches, the last entry read is returned and the caller's
		// assertion fails.
		for (int i = 0; i < 50 && (last == null || !outcome.name().equals(last.getEventOutcome())); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			// The newest entry is the one with the highest id; orElseThrow fails when the space
			// has no entries at all.
			last = Arrays.stream(fAos.getAuditEvents(fStore.getSpace(spaceKey))).max((a, b) -> Integer.compare(a.getID(), b.getID())).orElseThrow();
		}
		return last;
	}

	private void spaceGroup(Space space, String name) {
		fStore.createGroup(name);
		// The VIEWSPACE permission ties the new group to the space, and the refresh test then
		// expects the cache to list it for that space.
		fStore.savePermission(new SpacePermission("VIEWSPACE", space, name));
	}
}

/*
 * Checks the bad-group-name tools over REST, the plug-in's reaction when a group or space is
 * removed directly in the Store, and the ActiveObjects upgrade tasks. Setup saves the
 * configuration and writes one with prefix "SPACEKEY-", an empty suffix, the plug-in up and
 * delegated-group permission on. Restore writes the saved one back and clears the thread's user.
 * Tool runs are started with plain(), which only answers a status code, and followed with await(),
 * which polls a progress path until a condition on its JSON holds. The upgrade test builds an
 * older database in a temporary folder and starts two further hosts on it, one after the other.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static com.jalvevik.confluence.csum.StandInSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.activeobjects.external.StandInActiveObjects;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.ITConfigManager;
import com.jalvevik.confluence.csum.api.ITDlgGrpManager;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import standin.ConfluenceStandIn;
import standin.Store;

/** The bad-group-name tools (/tools), the clean-up on group and space removal, and the ActiveObjects upgrade tasks. */
class ToolsAndUpgradesTest {
	/**
	 * Parses the JSON bodies of progress and status calls.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	private Store fStore;
	private ITConfigManager fConfig;
	/**
	 * Configuration read before setup's change, written back after each test.
	 */
	private ConfigBean fSaved;

	@BeforeEach
	void setUp() throws Exception {
		licensed(true);
		fStore = standIn().getService(Store.class);
		fConfig = standIn().getPluginContext().getBean(ITConfigManager.class);
		fSaved = fConfig.getConfiguration();
		ConfigBean config = fConfig.getConfiguration();
		// With this pattern a DEMO space group is the space key followed by a dash, like
		// demo-IT9Tool below; the empty suffix adds nothing after the name.
		config.setGroupPrefixPattern("SPACEKEY-");
		config.setGroupSuffixPattern("");
		config.setPluginDown(false);
		config.setDlgGrpActPerm(true);
		fConfig.setConfiguration(config);
	}

	@AfterEach
	void restore() {
		fConfig.setConfiguration(fSaved);
		AuthenticatedUserThreadLocal.reset();
	}

	@Test
	void groupNameToolsFindAndFixUpperCaseSpaceGroups() throws Exception {
		Space demo = fStore.getSpace("DEMO");
		// Mixed case in the group name is what the fixer looks for; the VIEWSPACE grant on DEMO
		// makes it a cached DEMO space group.
		fStore.createGroup("demo-IT9Tool");
		fStore.addMember("demo-IT9Tool", "bob");
		fStore.savePermission(SpacePermission.createGroupSpacePermission("VIEWSPACE", demo, "demo-IT9Tool"));
		ICSUMCacheManager cache = standIn().getPluginContext().getBean(ICSUMCacheManager.class);
		assertTrue(List.of(cache.getCachedSpaceGroups(demo)).contains("demo-IT9Tool"));

		// 202 means the find run was accepted and goes on in the background, so results are read
		// by polling.
		assertEquals(202, plain("GET", "/tools/groupnamefixer/find"));
		// Waits for the run to be idle with at least one group found; processed can't be below
		// found.
		JsonNode found = await("/tools/groupnamefixer/find/progress", p -> "IDLE".equals(p.get("status").asText()) && p.get("found").asInt() > 0);
		assertTrue(found.get("processed").asInt() >= found.get("found").asInt());
		// knowngroups answers a bare number, the same count the find run reported.
		assertEquals(found.get("found").asInt(), Integer.parseInt(call("GET", "/tools/groupnamefixer/knowngroups", "admin", null).body()));
		await("/tools/groupnamefixer/status", s -> "IDLE".equals(s.get("status").asText()));

		// The fix run also starts in the background; its progress is polled until fixed is above
		// zero.
		assertEquals(202, plain("GET", "/tools/groupnamefixer/fix"));
		await("/tools/groupnamefixer/fix/progress", p -> "IDLE".equals(p.get("status").asText()) && p.get("fixed").asInt() > 0);
		// The group is renamed to all lower case, and its member, its DEMO permission and its
		// cache entry follow the new name.
		assertEquals("demo-it9tool", fStore.getGroup("demo-IT9Tool").getName());
		assertTrue(fStore.isMember("demo-it9tool", "bob"));
		assertTrue(fStore.getPermissions().stream().anyMatch(p -> "demo-it9tool".equals(p.getGroup()) && p.getSpace() == demo));
		// After the fix nothing is left to fix, so the known count drops to "0".
		assertEquals("0", call("GET", "/tools/groupnamefixer/knowngroups", "admin", null).body());
		assertTrue(List.of(cache.getCachedSpaceGroups(demo)).contains("demo-it9tool"));
		// Status records the user who started the runs, here admin.
		assertEquals("admin", await("/tools/groupnamefixer/status", s -> "IDLE".equals(s.get("status").asText())).get("user").asText());
		assertEquals(200, plain("DELETE", "/tools/groupnamefixer/find"));
		assertEquals(200, plain("DELETE", "/tools/groupnamefixer/fix"));
		// Deletes the renamed group so it does not stay in the shared store.
		fStore.removeGroup("demo-it9tool");
	}

	@Test
	void removingADelegatedGroupsGroupRemovesDelegationAndAuthorisations() throws Exception {
		// Admin is the acting user for the delegated-group calls below.
		AuthenticatedUserThreadLocal.set(fStore.getUser("admin"));
		ITDlgGrpManager dlg = standIn().getPluginContext().getBean(ITDlgGrpManager.class);
		fStore.createGroup("it9-gone");
		// The entity id is what the authorisation rows are keyed by, together with the user key.
		int id = dlg.createDlgGroup("it9-gone").getDlgGroupEntityId();
		assertTrue(dlg.authorizeUsersAndGroups(new String[] { "it9-gone" }, "alice", null));
		ICSUMActiveObjectService aos = standIn().getPluginContext().getBean(ICSUMActiveObjectService.class);
		UserKey alice = fStore.getUser("alice").getKey();
		assertNotNull(aos.getDlgGrpAuthUserByKeyAndGroupId(alice, id));

		// Removed straight in the store, not through the plug-in; the delegation and alice's
		// authorisation row must both disappear in response.
		fStore.removeGroup("it9-gone");
		assertFalse(dlg.isDlgGroup("it9-gone"));
		assertNull(aos.getDlgGrpAuthUserByKeyAndGroupId(alice, id));
	}

	@Test
	void removingASpaceDropsItsCachedSpaceGroups() throws Exception {
		// A fresh global space, so the only space group the cache can hold for it is the one
		// granted below.
		Space space = new Space("IT9S", "IT9 space", SpaceType.GLOBAL);
		fStore.addSpace(space);
		fStore.createGroup("it9s-team");
		fStore.savePermission(SpacePermission.createGroupSpacePermission("VIEWSPACE", space, "it9s-team"));
		ICSUMCacheManager cache = standIn().getPluginContext().getBean(ICSUMCacheManager.class);
		assertArrayEquals(new String[] { "it9s-team" }, cache.getCachedSpaceGroups(space));

		// After the space is removed, the cache answers an empty array for the same Space object
		// rather than the old group.
		fStore.removeSpace("IT9S");
		assertArrayEquals(new String[0], cache.getCachedSpaceGroups(space));
		fStore.removeGroup("it9s-team");
	}

	@Test
	void upgradeTasksRunOnceOnAnOlderDatabaseAndLeaveAFreshOneAtTheNewest() throws Exception {
		// A separate temporary home, so the shared host's database is left alone.
		File home = Files.createTempDirectory("csum-upgrade").toFile();
		try (StandInActiveObjects old = StandInActiveObjects.inFolder(new File(home, "ao"))) {
			// Only the config table is created, and model version 100 is stored, so a host started
			// on this folder sees a database older than the newest model.
			old.migrate(CSUMConfigEntity.class);
			CSUMConfigEntity config = old.create(CSUMConfigEntity.class);
			// Mixed case after the SPACEKEY placeholder and a location other than "Confluence",
			// the values the upgrade rewrites.
			config.setGroupPrefixPattern("SPACEKEY-Team-");
			config.setGroupSuffixPattern("-Grp");
			config.setUserManagerLocation("Jira");
			config.save();
			old.storeModelVersion(ModelVersion.valueOf("100"));
		}
		try {
			// The first host on this home runs the upgrade tasks: "SPACEKEY-Team-" becomes
			// "SPACEKEY-team-", "-Grp" becomes "-grp", and the location becomes "Confluence".
			try (ConfluenceStandIn upgraded = ConfluenceStandIn.start(0, home)) {
				CSUMConfigEntity config = upgraded.getService(StandInActiveObjects.class).find(CSUMConfigEntity.class)[0];
				assertEquals("SPACEKEY-team-", config.getGroupPrefixPattern());
				assertEquals("-grp", config.getGroupSuffixPattern());
				assertEquals("Confluence", config.getUserManagerLocation());
				// The old location is written back, so the second start can show whether the tasks
				// run again.
				config.setUserManagerLocation("Jira");
				config.save();
			}
			// The location is still the old value, so a database already at the newest version is
			// not upgraded a second time.
			try (ConfluenceStandIn again = ConfluenceStandIn.start(0, home)) {
				assertEquals("Jira", again.getService(StandInActiveObjects.class).find(CSUMConfigEntity.class)[0].getUserManagerLocation());
			}
		} finally {
			// the second host cleared the host's component locator when it stopped: give it back to the shared one
			ComponentLocator.setBeanFactory(standIn().getPluginContext().getParent());
		}
	}

	/** Calls a text/plain tool path as admin (with the no-check XSRF header), answering the status code. */
	private static int plain(String method, String path) throws Exception {
		// Tool paths are relative to the plug-in's REST root.
		HttpRequest request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0" + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).header("Accept", "text/plain").header("X-Atlassian-Token", "no-check")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
		// The body is discarded; only the status code is answered.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	/**
	 * Sleeps 200 ms before each read and reads at most 150 times, about 30 s, stopping as soon as
	 * done holds. The final assertion fails with the last JSON read if the condition never held.
	 */
	private static JsonNode await(String path, Predicate<JsonNode> done) throws Exception {
		JsonNode node = null;
		for (int i = 0; i < 150 && (node == null || !done.test(node)); i++) {
			Thread.sleep(200);
			node = JSON.readTree(call("GET", path, "admin", null).body());
		}
		assertNotNull(node);
		assertTrue(done.test(node), node.toString());
		return node;
	}
}

/*
 * Sets the group name pattern to the prefix SPACEKEY- with no suffix, once for the class, so a
 * group asked for as crt in DEMO becomes demo-crt. It then exercises the space group, space and
 * user search REST calls as alice and mallory. Effects are checked straight in the Store service
 * of the running instance, which also creates and removes groups for setup and cleanup. config()
 * changes one admin configuration and returns its previous JSON, which each test writes back in
 * finally, and restorePattern puts the original group configuration back after all tests. The
 * rename test hangs a Hold listener on the event publisher to pause the queued rename at its group
 * deletion and inspect the task state while it waits.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.StandInEventPublisher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;

import standin.Store;

/**
 * Space groups, spaces and user search ({@code /space/group}, {@code /space}, {@code /space/user}) on the started
 * stand-in, as alice (administrator of DEMO and TEAM) with the group prefix {@code SPACEKEY-}.
 */
public class SpaceGroupResourceTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Extra rename fields that set the rename scope and both permission-cleanup scopes to LOCAL.
	 */
	private static final String RENAME = "&renameScope=LOCAL&cleanSpacePermsScope=LOCAL&cleanPagePermsScope=LOCAL";
	/**
	 * Group configuration as it was before pattern() changed it.
	 */
	private static String sGroupConfig;
	/**
	 * Direct access to groups, members, spaces and permissions, bypassing REST.
	 */
	private static Store sStore;

	@BeforeAll
	static void pattern() throws Exception {
		licensed(true);
		sStore = standIn().getService(Store.class);
		sGroupConfig = config("Group", c -> c.put("spaceGroupPatternPrefix", "SPACEKEY-").put("spaceGroupPatternSuffix", ""));
	}

	@AfterAll
	static void restorePattern() throws Exception {
		call("PUT", "/config/setGroupConfig", "admin", sGroupConfig);
	}

	@BeforeEach
	void licence() throws Exception {
		// Each test starts licensed, whatever an earlier test left behind.
		licensed(true);
	}

	@Test
	void groupsAndLookUpsAnswerFromTheStore() throws Exception {
		// demo-noperm matches the pattern but holds no permission in DEMO.
		sStore.createGroup("demo-noperm");
		try {
			// Clearing the space's group cache makes the listing come from the store as it is now.
			call("DELETE", "/space/group/cache?spaceKey=DEMO", "alice", null);
			// The listing shows only the two groups holding DEMO permissions; the name is column 0
			// of each row.
			assertEquals(List.of("demo-editors", "demo-viewers"), list(get("/space/group/groups?spaceKey=DEMO").get("data"), r -> r.get(0)));
			assertEquals("[{\"id\":\"demo-viewers\",\"text\":\"demo-viewers\"}]", text("/space/group/search?spaceKey=DEMO&query=view"));
			// With server-side processing, searchVal demo- with start=1 and length=1 returns just
			// the second match.
			assertEquals(List.of("demo-viewers"), list(get("/space/group/groups?spaceKey=DEMO&isGroupProc=true&searchVal=demo-&start=1&length=1").get("data"), r -> r.get(0)));
			// The prefix search also finds groups without permissions, such as demo-noperm.
			assertTrue(list(get("/space/group/search/all?spaceKey=DEMO&prefix=demo-"), o -> o.get("id")).containsAll(List.of("demo-editors", "demo-noperm")));
			// check/group builds the full name, so editors maps to the existing demo-editors and
			// answers 304, while an unused name answers 200.
			assertEquals(304, call("GET", "/space/group/check/group?spaceKey=DEMO&groupName=editors", "alice", null).statusCode());
			assertEquals(200, call("GET", "/space/group/check/group?spaceKey=DEMO&groupName=nosuch", "alice", null).statusCode());
			// Under the default regexp a plain name is accepted.
			assertEquals("true", text("/space/group/matchesRegexp?spaceKey=DEMO&groupName=any"));
			// groupInfo is read with showGroupInformation on; before holds the configuration to
			// restore.
			String before = config("Group", c -> c.put("showGroupInformation", true));
			try {
				assertEquals("Confluence Internal Directory",
						get("/space/group/groupInfo?spaceKey=DEMO&groupName=demo-editors").get("groupSourceDirectory").asText());
			} finally {
				call("PUT", "/config/setGroupConfig", "admin", before);
			}
		} finally {
			sStore.removeGroup("demo-noperm");
		}
	}

	@Test
	void createBuildsTheNameGivesViewPermissionAndAuditsButHonoursTheRegexp() throws Exception {
		try {
			// Creating crt in DEMO makes demo-crt, grants it VIEWSPACE on DEMO and records a
			// successful createGroup audit event.
			assertEquals(200, call("PUT", "/space/group/create?spaceKey=DEMO&spaceGroup=crt", "alice", null).statusCode());
			assertNotNull(sStore.getGroup("demo-crt"));
			assertTrue(holds("demo-crt", "VIEWSPACE", "DEMO"));
			ICSUMActiveObjectService aos = standIn().getPluginContext().getBean(ICSUMActiveObjectService.class);
			assertTrue(Arrays.stream(aos.getAuditEvents(sStore.getSpace("DEMO"))).anyMatch(a -> "demo-crt".equals(a.getGroupName())
					&& "createGroup".equals(a.getOperationType()) && "success".equals(a.getEventOutcome())));
			// A regexp of lowercase letters only rejects Bad1: matchesRegexp says false, create
			// answers 406, and no group appears under the lowercased name either.
			String before = config("Group", c -> c.put("groupNameAllowedCharsRegexp", "[a-z]+"));
			try {
				assertEquals("false", text("/space/group/matchesRegexp?spaceKey=DEMO&groupName=Bad1"));
				assertEquals(406, call("PUT", "/space/group/create?spaceKey=DEMO&spaceGroup=Bad1", "alice", null).statusCode());
				assertNull(sStore.getGroup("demo-bad1"));
			} finally {
				call("PUT", "/config/setGroupConfig", "admin", before);
			}
		} finally {
			sStore.removeGroup("demo-crt");
		}
	}

	@Test
	void membersAreAddedListedRemovedAndTheGroupDeleted() throws Exception {
		call("PUT", "/space/group/create?spaceKey=DEMO&spaceGroup=mem", "alice", null);
		try {
			// nobody is no user, so the body maps it to invalid while bob and carol are added.
			HttpResponse<String> add = form("PUT", "/space/group/members/add", "alice",
					"spaceKey=DEMO&spaceGroups=demo-mem&spaceUsers=bob,carol,nobody&importViaGroups=");
			assertEquals("{\"nobody\":\"invalid\"}", add.body());
			assertEquals(List.of("bob", "carol"), sStore.getMemberNames("demo-mem"));
			// helpers is outside the pattern, so the whole call is refused with 400 and dave joins
			// neither group, not even the valid demo-mem.
			HttpResponse<String> notSpaceGroup = form("PUT", "/space/group/members/add", "alice",
					"spaceKey=DEMO&spaceGroups=demo-mem,helpers&spaceUsers=dave&importViaGroups=");
			assertEquals(400, notSpaceGroup.statusCode());
			assertFalse(sStore.isMember("helpers", "dave") || sStore.isMember("demo-mem", "dave"));

			// Paging with length=1 returns one row, while recordsTotal still counts both members.
			JsonNode page = get("/space/group/members?spaceKey=DEMO&spaceGroup=demo-mem&isUserProc=true&start=0&length=1");
			assertEquals(1, page.get("data").size());
			assertEquals(2, page.get("recordsTotal").asInt());
			// searchVal clark leaves one of the two members in recordsFiltered.
			assertEquals(1, get("/space/group/members?spaceKey=DEMO&spaceGroup=demo-mem&isUserProc=true&start=0&length=10&searchVal=clark").get("recordsFiltered").asInt());

			HttpResponse<String> remove = form("DELETE", "/space/group/member", "alice",
					"spaceKey=DEMO&spaceGroups=demo-mem&userNames=bob&viaMembership=");
			assertEquals("[]", remove.body());
			assertEquals(List.of("carol"), sStore.getMemberNames("demo-mem"));

			// Deleting the group also removes its VIEWSPACE permission on DEMO.
			assertEquals(200, call("DELETE", "/space/group/delete?spaceKey=DEMO&spaceGroup=demo-mem", "alice", null).statusCode());
			assertNull(sStore.getGroup("demo-mem"));
			assertFalse(holds("demo-mem", "VIEWSPACE", "DEMO"));
		} finally {
			sStore.removeGroup("demo-mem");
		}
	}

	@Test
	void renameIsQueuedRefusedTwiceAndMovesPermissionsAndMembers() throws Exception {
		// The group starts with bob and VIEWSPACE on DEMO; Hold will stop the rename when demo-rn1
		// is deleted.
		call("PUT", "/space/group/create?spaceKey=DEMO&spaceGroup=rn1", "alice", null);
		sStore.addMember("demo-rn1", "bob");
		Hold hold = new Hold("demo-rn1");
		StandInEventPublisher events = standIn().getService(StandInEventPublisher.class);
		// Registered before the rename so the deletion event cannot be missed.
		events.register(hold);
		try {
			// The rename is queued, and the response names the target as sent, without the prefix.
			HttpResponse<String> rename = form("POST", "/space/group/rename", "alice", "spaceKey=DEMO&from=demo-rn1&to=rn2" + RENAME);
			assertEquals("rn2", rename.body());
			// Waits up to 10 seconds for the task to reach the deletion and block there.
			assertTrue(hold.fReached.await(10, TimeUnit.SECONDS));
			// While the task is held, queuedTasks answers false and the old group is marked as
			// having a task underway.
			assertEquals("false", text("/space/group/queuedTasks?spaceKey=DEMO"));
			assertEquals("true", text("/space/group/groupTasksUnderway?spaceKey=DEMO&groupName=demo-rn1"));
			// A second rename of the same group while the first runs answers 304 and is dropped,
			// so demo-rn3 never appears below.
			assertEquals(304, form("POST", "/space/group/rename", "alice", "spaceKey=DEMO&from=demo-rn1&to=rn3" + RENAME).statusCode());
			hold.fRelease.countDown();
			// Polls every 100 ms, at most 100 times (about 10 seconds), until queuedTasks reports
			// true again.
			for (int i = 0; i < 100 && !"true".equals(text("/space/group/queuedTasks?spaceKey=DEMO")); i++) {
				Thread.sleep(100);
			}
			assertEquals("false", text("/space/group/groupTasksUnderway?spaceKey=DEMO&groupName=demo-rn1"));
			assertNull(sStore.getGroup("demo-rn1"));
			assertNull(sStore.getGroup("demo-rn3"));
			// Members and the VIEWSPACE permission moved to demo-rn2.
			assertEquals(List.of("bob"), sStore.getMemberNames("demo-rn2"));
			assertTrue(holds("demo-rn2", "VIEWSPACE", "DEMO"));
		} finally {
			// Releasing again costs nothing if already released, and it keeps the publishing
			// thread from waiting out its 20 seconds when the test failed early.
			hold.fRelease.countDown();
			// Unregistering stops Hold from catching deletions in later tests.
			events.unregister(hold);
			sStore.removeGroup("demo-rn1");
			sStore.removeGroup("demo-rn2");
		}
	}

	@Test
	void spaceSearchAndCloneStayWithinAdministeredSpaces() throws Exception {
		// With an empty term, the search lists only the spaces alice administers.
		assertEquals(List.of("DEMO", "TEAM"), keys(form("POST", "/space/search", "alice", "spaceKey=DEMO&term=&pageLimit=10")));
		// Allowing personal space management adds her personal space ~alice to the results.
		String before = config("General", c -> c.put("personalSpaceManagementAllowed", true));
		try {
			assertTrue(keys(form("POST", "/space/search", "alice", "spaceKey=DEMO&term=&pageLimit=10")).contains("~alice"));
		} finally {
			call("PUT", "/config/setGeneralConfig", "admin", before);
		}
		// NOADM is a global space that alice does not administer.
		sStore.addSpace(new Space("NOADM", "Not administered", SpaceType.GLOBAL));
		try {
			// With currentSpaceKey TEAM and targetSpaceKey DEMO, demo-editors is copied into TEAM
			// as team-editors, with both members and VIEWSPACE on TEAM.
			JsonNode clone = JSON.readTree(form("POST", "/space/clone", "alice",
					"currentSpaceKey=TEAM&targetSpaceKey=DEMO&groupsToClone=demo-editors&cloneUsers=true").body());
			assertEquals(1, clone.get("successfulGroups").asInt());
			assertEquals(2, clone.get("successfulUsers").asInt());
			assertEquals(List.of("bob", "carol"), sStore.getMemberNames("team-editors"));
			assertTrue(holds("team-editors", "VIEWSPACE", "TEAM"));

			// A current space that alice does not administer is refused with 401, and no group is
			// made.
			assertEquals(401, form("POST", "/space/clone", "alice",
					"currentSpaceKey=NOADM&targetSpaceKey=DEMO&groupsToClone=demo-editors&cloneUsers=true").statusCode());
			assertNull(sStore.getGroup("noadm-editors"));
		} finally {
			sStore.removeGroup("team-editors");
			sStore.removeSpace("NOADM");
		}
	}

	@Test
	void userSearchFindsUsersOfTheSelectedDirectoriesAndHidesDeactivatedUsersWhenConfigured() throws Exception {
		// A surname finds bob, and erin is found under the default visibility but hidden once
		// disabledUserVisibility is hide.
		assertEquals(List.of("bob"), users("Brown"));
		assertEquals(List.of("erin"), users("erin"));
		String before = config("User", c -> c.put("disabledUserVisibility", "hide"));
		try {
			assertEquals(List.of(), users("erin"));
			// userDirectories selects directories by id: with only 99 nobody is found, while
			// adding 1 finds carol again, with a space after the comma accepted. The before value
			// from the first config() call restores all of these changes.
			config("User", c -> c.put("userDirectories", "99"));
			assertEquals(List.of(), users("car"));
			config("User", c -> c.put("userDirectories", "99, 1"));
			assertEquals(List.of("carol"), users("car"));
		} finally {
			call("PUT", "/config/setUserConfig", "admin", before);
		}
	}

	@Test
	void aUserWhoAdministersNeitherTheSpaceNorConfluenceIsRefused() throws Exception {
		// mallory gets 401 on every space group, space and user call below, and nothing is
		// created.
		HttpResponse<String> groups = call("GET", "/space/group/groups?spaceKey=DEMO", "mallory", null);
		assertEquals(401, groups.statusCode());
		assertEquals("Authenticated User lacks valid permissions", groups.body());
		assertEquals(401, call("PUT", "/space/group/create?spaceKey=DEMO&spaceGroup=mal", "mallory", null).statusCode());
		assertNull(sStore.getGroup("demo-mal"));
		assertEquals(401, form("POST", "/space/search", "mallory", "spaceKey=DEMO&term=&pageLimit=10").statusCode());
		assertEquals(401, form("POST", "/space/clone", "mallory",
				"currentSpaceKey=TEAM&targetSpaceKey=DEMO&groupsToClone=demo-editors&cloneUsers=false").statusCode());
		assertEquals(401, call("GET", "/space/user/search?spaceKey=DEMO&query=bob", "mallory", null).statusCode());
	}

	@Test
	void groupsOutsideThePatternAreNotTouched() throws Exception {
		// helpers lacks the demo- prefix, so delete, rename and member listing answer 400, member
		// removal answers 412, and carol stays in the group.
		assertEquals(400, call("DELETE", "/space/group/delete?spaceKey=DEMO&spaceGroup=helpers", "alice", null).statusCode());
		assertNotNull(sStore.getGroup("helpers"));
		assertEquals(400, form("POST", "/space/group/rename", "alice", "spaceKey=DEMO&from=helpers&to=hx" + RENAME).statusCode());
		assertNull(sStore.getGroup("demo-hx"));
		assertEquals(400, call("GET", "/space/group/members?spaceKey=DEMO&spaceGroup=helpers", "alice", null).statusCode());
		assertEquals(412, form("DELETE", "/space/group/member", "alice",
				"spaceKey=DEMO&spaceGroups=helpers&userNames=carol&viaMembership=").statusCode());
		assertTrue(sStore.isMember("helpers", "carol"));
	}

	@Test
	void blocklistedGroupsAreNotTouched() throws Exception {
		// demo-bl matches the pattern but is put on the group blocklist, so removal answers 412
		// and deletion answers 400.
		sStore.createGroup("demo-bl");
		sStore.addMember("demo-bl", "bob");
		String before = config("Group", c -> c.put("groupBlocklist", "demo-bl"));
		try {
			assertEquals(412, form("DELETE", "/space/group/member", "alice",
					"spaceKey=DEMO&spaceGroups=demo-bl&userNames=bob&viaMembership=").statusCode());
			assertTrue(sStore.isMember("demo-bl", "bob"));
			assertEquals(400, call("DELETE", "/space/group/delete?spaceKey=DEMO&spaceGroup=demo-bl", "alice", null).statusCode());
			assertNotNull(sStore.getGroup("demo-bl"));
		} finally {
			call("PUT", "/config/setGroupConfig", "admin", before);
			sStore.removeGroup("demo-bl");
		}
	}

	/** Holds the rename task when it removes the old group, so the test can look at it while it runs. */
	public static class Hold {
		/**
		 * Name of the group whose deletion is held.
		 */
		final String fGroup;
		/**
		 * Counted down when the deletion of that group reaches the listener.
		 */
		final CountDownLatch fReached = new CountDownLatch(1);
		/**
		 * Counted down by the test to let the deletion continue.
		 */
		final CountDownLatch fRelease = new CountDownLatch(1);

		Hold(String group) {
			fGroup = group;
		}

		@EventListener
		public void onGroupDeleted(GroupDeletedEvent event) throws InterruptedException {
			// Deletions of other groups pass straight through.
			if (fGroup.equals(event.getGroupName())) {
				fReached.countDown();
				// Blocks the publishing thread, which is the rename task, for at most 20 seconds,
				// longer than the test's 10-second waits, so a failed test cannot hold the task
				// forever.
				fRelease.await(20, TimeUnit.SECONDS);
			}
		}
	}

	/** Changes the named admin config (Group, User, General) as admin; returns the config as it was. */
	private static String config(String name, Consumer<ObjectNode> change) throws Exception {
		// Both config/get{name}Config and config/set{name}Config are built from the name, and the
		// PUT must answer 200.
		String before = call("GET", "/config/get" + name + "Config", "admin", null).body();
		ObjectNode config = (ObjectNode) JSON.readTree(before);
		change.accept(config);
		assertEquals(200, call("PUT", "/config/set" + name + "Config", "admin", config.toString()).statusCode());
		return before;
	}

	private static boolean holds(String group, String type, String spaceKey) {
		// Group names are compared without case, type and space key exactly, and permissions with
		// no space never match.
		return sStore.getPermissions().stream().anyMatch(p -> group.equalsIgnoreCase(p.getGroup()) && type.equals(p.getType())
				&& p.getSpace() != null && spaceKey.equals(p.getSpace().getKey()));
	}

	private static String text(String path) throws Exception {
		HttpResponse<String> response = call("GET", path, "alice", null);
		// Every read is made as alice and must answer 200, with the body shown on failure.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	private static JsonNode get(String path) throws Exception {
		return JSON.readTree(text(path));
	}

	private static List<String> users(String query) throws Exception {
		// Searches users from DEMO and returns their usernames in response order.
		return list(get("/space/user/search?spaceKey=DEMO&query=" + query).get("users"), u -> u.get("username"));
	}

	private static List<String> keys(HttpResponse<String> response) throws Exception {
		return list(JSON.readTree(response.body()), s -> s.get("key"));
	}

	/** The text of one value of each element of a JSON array. */
	private static List<String> list(JsonNode array, Function<JsonNode, JsonNode> value) {
		List<String> texts = new ArrayList<>();
		// If value returns null, as Jackson's get does for a missing field, the call fails with a
		// NullPointerException.
		array.forEach(e -> texts.add(value.apply(e).asText()));
		return texts;
	}

	/** Sends a form-encoded call (the group, clone and search forms) as the user with the no-check XSRF header. */
	private static HttpResponse<String> form(String method, String path, String user, String body) throws Exception {
		// Any method may carry the body, which the DELETE calls here need, and the password is the
		// user's name.
		HttpRequest request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0" + path))
				.method(method, HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
				.header("X-Atlassian-Token", "no-check")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}

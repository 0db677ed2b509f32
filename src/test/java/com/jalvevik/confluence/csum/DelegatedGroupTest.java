/*
 * Tests delegated groups over REST. The admin enables existing groups for delegation, authorises
 * groups and users to manage them, lists, counts, deauthorises and removes them, and a space admin
 * lists and changes the members of the groups she may manage. Groups, members and permissions are
 * created directly in the `Store`. Results are checked in the REST answers, in the stored entities
 * read through ActiveObjects and in the store's memberships. Groups made here are never deleted,
 * so each test uses names of its own. The group configuration is saved once before all tests,
 * which then run with delegated group actions allowed, and it is put back after them.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static com.jalvevik.confluence.csum.StandInSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.SpacePermission;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.ao.CSUMDlgGrpAuthGrpEntity;
import com.jalvevik.confluence.csum.ao.CSUMDlgGrpAuthUsrEntity;

import net.java.ao.Query;
import standin.Store;

/** Delegated groups ({@code /dlggroup}, {@code /dlguser}, {@code /space/dlg}) on the started stand-in. */
class DelegatedGroupTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * The raw group-configuration JSON from before this class changed anything; it is both the
	 * value restored after all tests and the base that `setDlgActions` edits.
	 */
	private static String sGroupConfig;
	private static Store sStore;

	@BeforeAll
	static void allowDelegatedGroupActions() throws Exception {
		licensed(true);
		// The store through which the tests create groups, members and permissions directly,
		// outside the REST endpoints.
		sStore = standIn().getService(Store.class);
		sGroupConfig = call("GET", "/config/getGroupConfig", "admin", null).body();
		// This must follow the read above, or the saved configuration would already have the flag
		// changed.
		setDlgActions(true);
	}

	@AfterAll
	static void restoreConfig() throws Exception {
		// The licence is switched on first so that the restoring PUT gets past the licence check,
		// whatever state the last test left.
		licensed(true);
		assertEquals(200, call("PUT", "/config/setGroupConfig", "admin", sGroupConfig).statusCode());
	}

	@BeforeEach
	void licence() throws Exception {
		licensed(true);
	}

	/**
	 * Parses the saved JSON again on every call, so only the one flag differs from the
	 * configuration saved before all tests.
	 */
	private static void setDlgActions(boolean allowed) throws Exception {
		ObjectNode group = (ObjectNode) JSON.readTree(sGroupConfig);
		group.put("allowDelegatedGroupActions", allowed);
		assertEquals(200, call("PUT", "/config/setGroupConfig", "admin", group.toString()).statusCode());
	}

	/** Sends form parameters (name, value, ...) as the user with the no-check XSRF header. */
	private static HttpResponse<String> form(String method, String path, String user, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		// The arguments are name/value pairs, so there must be an even number of them. Only the
		// values are URL-encoded: ("groupNames", "a,b") becomes "groupNames=a%2Cb".
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		// The no-check header lets these form posts pass the XSRF check without a token, and Basic
		// auth sends the user name as the password too.
		HttpRequest request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0" + path))
				.method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
				.header("X-Atlassian-Token", "no-check")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
				.build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static JsonNode get(String path, String user) throws Exception {
		HttpResponse<String> response = call("GET", path, user, null);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return JSON.readTree(response.body());
	}

	/** Creates the group with the members in the store and enables it for delegation; returns its id. */
	private static int delegated(String group, String... members) throws Exception {
		// The group must exist in the store before the add call, because the add call enables
		// existing groups.
		sStore.createGroup(group);
		for (String member : members) {
			sStore.addMember(group, member);
		}
		JsonNode added = JSON.readTree(form("POST", "/dlggroup/add", "admin", "groupNames", group).body());
		// Takes the id of the first successful group. If the add reports the name as a duplicate,
		// `successfulGroups` is empty and `get(0)` yields null, so the next call throws; this is
		// why each group name can be delegated only once.
		return added.get("successfulGroups").get(0).get("dlgGroupId").asInt();
	}

	private static void authorize(int id, String groups, String users) throws Exception {
		// Null groups or users leave that parameter out, and a value may list several names
		// separated by commas.
		List<String> params = new ArrayList<>(List.of("dlgGroupId", String.valueOf(id)));
		if (groups != null) {
			params.addAll(List.of("groups", groups));
		}
		if (users != null) {
			params.addAll(List.of("userNames", users));
		}
		assertEquals(200, form("POST", "/dlggroup/authorize", "admin", params.toArray(new String[0])).statusCode());
	}

	private static int storedDlgGroups(String group) throws Exception {
		// Counts the stored delegated-group rows for the name by querying the GROUP_NAME column
		// directly.
		return standIn().getService(ActiveObjects.class).count(CSUMDelegatedGroupEntity.class, Query.select().where("GROUP_NAME = ?", group));
	}

	/** The names of the groups and the keys of the users stored as authorised for the delegated group. */
	private static List<String> storedAuth(int id) throws Exception {
		// Group names come first in the list, then user names. Users are stored by key, so each
		// key is mapped back to a name through the store. Tests compare these lists in order.
		CSUMDelegatedGroupEntity entity = standIn().getService(ActiveObjects.class).get(CSUMDelegatedGroupEntity.class, id);
		List<String> auth = new ArrayList<>();
		for (CSUMDlgGrpAuthGrpEntity group : entity.getAuthGroups()) {
			auth.add(group.getGroupName());
		}
		for (CSUMDlgGrpAuthUsrEntity user : entity.getAuthUsers()) {
			auth.add(sStore.getUserByKey(user.getUserKey()).getName());
		}
		return auth;
	}

	private static List<String> texts(JsonNode array, String field) {
		List<String> values = new ArrayList<>();
		// A null field reads each element's own text, for arrays of plain strings; otherwise it
		// reads that field of each element object.
		array.forEach(node -> values.add(field == null ? node.asText() : node.get(field).asText()));
		return values;
	}

	private static List<String> column(JsonNode table, int index) {
		List<String> values = new ArrayList<>();
		// Reads one column from the "data" array of rows in a table answer; column 1 holds the
		// group name in the group listings used here.
		table.get("data").forEach(row -> values.add(row.get(index).asText()));
		return values;
	}

	@Test
	void adminEnablesGroupsAndDuplicatesAreReportedNotStored() throws Exception {
		sStore.createGroup("dlg4-add-a");
		sStore.createGroup("dlg4-add-b");
		// Both names go in one comma-separated parameter, and both are reported back as successes.
		JsonNode first = JSON.readTree(form("POST", "/dlggroup/add", "admin", "groupNames", "dlg4-add-a,dlg4-add-b").body());
		assertEquals(List.of("dlg4-add-a", "dlg4-add-b"), texts(first.get("successfulGroups"), "groupName"));
		// Adding the same group again reports it as a duplicate, with no success and no second
		// stored row, as the counts below confirm.
		JsonNode again = JSON.readTree(form("POST", "/dlggroup/add", "admin", "groupNames", "dlg4-add-a").body());
		assertEquals(List.of("dlg4-add-a"), texts(again.get("duplicateGroups"), "groupName"));
		assertEquals(0, again.get("successfulGroups").size());
		assertEquals(1, storedDlgGroups("dlg4-add-a"));
		assertEquals(1, storedDlgGroups("dlg4-add-b"));
	}

	@Test
	void adminAuthorizesUsersAndGroupsAndUnknownOnesAreReported() throws Exception {
		int id = delegated("dlg4-auth");
		// Sends one existing and one unknown name of each kind. Each kind should give one success
		// and a failure list holding only the unknown name, and only the known ones are stored.
		HttpResponse<String> response = form("POST", "/dlggroup/authorize", "admin", "dlgGroupId", String.valueOf(id),
				"groups", "helpers,dlg4-nosuchgroup", "userNames", "alice,dlg4-nosuchuser");
		assertEquals(200, response.statusCode(), response.body());
		JsonNode result = JSON.readTree(response.body());
		assertEquals(1, result.get("groupAuthSuccesses").asInt());
		assertEquals(1, result.get("userAuthSuccesses").asInt());
		assertEquals(List.of("dlg4-nosuchgroup"), texts(result.get("groupAuthFailures"), null));
		assertEquals(List.of("dlg4-nosuchuser"), texts(result.get("userAuthFailures"), null));
		assertEquals(List.of("helpers", "alice"), storedAuth(id));
	}

	@Test
	void listingsShowWhatWasStored() throws Exception {
		int id = delegated("dlg4-show");
		authorize(id, "helpers,team-members", "alice");
		assertEquals(List.of("helpers", "team-members", "alice"), storedAuth(id));
		// With group processing on, `searchVal` filters the listing to the one group, whose name
		// is in column 1.
		assertEquals(List.of("dlg4-show"), column(get("/dlggroup/list/groups?isGroupProc=true&searchVal=dlg4-show", "admin"), 1));
		assertEquals(List.of("helpers", "team-members"), column(get("/dlggroup/list/auth?dlgGroupId=" + id, "admin"), 0));
		assertEquals(List.of("helpers", "team-members"), texts(get("/dlggroup/fill/auth?dlgGroupId=" + id, "admin"), null));
		JsonNode count = get("/dlggroup/count/auth?dlgGroupId=" + id, "admin");
		// The two counts match the two groups and one user authorised above, nested under
		// groupCountData and userCountData.
		assertEquals(2, count.get("groupCountData").get("data").asInt(), count.toString());
		assertEquals(1, count.get("userCountData").get("data").asInt(), count.toString());
		// The prefix search finds the group by the start of its name and returns objects with an
		// `id` field.
		assertEquals(List.of("dlg4-show"), texts(get("/dlggroup/search?prefix=dlg4-sho&dlgGroupId=" + id, "admin"), "id"));
		assertEquals(List.of("helpers"), texts(get("/dlggroup/search/auth/users/from/group?prefix=help&dlgGroupId=" + id, "admin"), "id"));
	}

	@Test
	void deauthorizeAndRemoveTakeItAway() throws Exception {
		int id = delegated("dlg4-gone");
		authorize(id, "helpers", "alice");
		// Removes the authorised user and group in one call; the third element of the answer holds
		// the two counts, each "1".
		JsonNode data = JSON.readTree(call("DELETE", "/dlggroup/deauthorize?dlgGroupId=" + id + "&userNames=alice&groupNames=helpers", "admin", null).body());
		assertEquals(List.of("1", "1"), texts(data.get(2), null));
		assertEquals(List.of(), storedAuth(id));
		// A group is authorised again before removal, so the check below can show that its
		// authorisation rows are deleted along with the delegated group.
		authorize(id, "helpers", null);
		assertEquals(200, call("DELETE", "/dlggroup/group/remove?dlgGroupId=" + id, "admin", null).statusCode());
		assertEquals(0, storedDlgGroups("dlg4-gone"));
		assertEquals(0, standIn().getService(ActiveObjects.class).count(CSUMDlgGrpAuthGrpEntity.class, Query.select().where("GROUP_ID = ?", id)));
		assertNotNull(sStore.getGroup("dlg4-gone"), "the Confluence group itself stays");
	}

	@Test
	void clearingTheCacheShowsMembershipChangesMadeOutsideThePlugin() throws Exception {
		int id = delegated("dlg4-cache");
		sStore.createGroup("dlg4-cache-admins");
		authorize(id, "dlg4-cache-admins", null);
		// Before the membership exists the group is not listed for the space admin.
		assertFalse(column(get("/space/dlg/list?spaceKey=DEMO", "alice"), 1).contains("dlg4-cache"));
		sStore.addMember("dlg4-cache-admins", "alice");
		// After the membership is added straight into the store, the listing still leaves the
		// group out, because the old answer is still in use.
		assertFalse(column(get("/space/dlg/list?spaceKey=DEMO", "alice"), 1).contains("dlg4-cache"));
		assertEquals(200, call("DELETE", "/dlggroup/cache", "admin", null).statusCode());
		// Once the cache is cleared, the new membership grants access and the group is listed.
		assertTrue(column(get("/space/dlg/list?spaceKey=DEMO", "alice"), 1).contains("dlg4-cache"));
	}

	@Test
	void dlguserAnswersFromTheStore() throws Exception {
		int id = delegated("dlg4-users");
		authorize(id, null, "alice,bob");
		// Column 2 of the user listing holds the user names; they are sorted because the order of
		// the answer is not fixed by this test.
		assertEquals(List.of("alice", "bob"), column(get("/dlguser/list/auth?dlgGroupId=" + id, "admin"), 2).stream().sorted().toList());
		assertEquals(List.of("carol"), texts(get("/dlguser/search/auth/users?query=Clark", "admin"), "username"));
		assertEquals(List.of("bob"), texts(get("/dlguser/search/auth/users/from/group?query=Brown&dlgGroupId=" + id, "admin"), "username"));
		// With "*" as the query, the search returns every user authorised for the group.
		assertEquals(List.of("alice", "bob"), texts(get("/dlguser/search/auth/users/from/group?query=*&dlgGroupId=" + id, "admin"), "username"));
	}

	@Test
	void spaceAdminSeesAndSearchesTheDelegatedGroupsSheIsAuthorizedFor() throws Exception {
		// One group is authorised straight to the space admin, one through a group she belongs to,
		// and the third is not authorised to her at all.
		int direct = delegated("dlg4-sa-direct", "bob");
		int viaGroup = delegated("dlg4-sa-via", "carol");
		delegated("dlg4-sa-other");
		sStore.createGroup("dlg4-sa-admins");
		sStore.addMember("dlg4-sa-admins", "alice");
		authorize(direct, null, "alice");
		authorize(viaGroup, "dlg4-sa-admins", null);
		List<String> listed = column(get("/space/dlg/list?spaceKey=DEMO", "alice"), 1);
		assertTrue(listed.containsAll(List.of("dlg4-sa-direct", "dlg4-sa-via")), listed.toString());
		assertFalse(listed.contains("dlg4-sa-other"));
		// With a page length of 1 only one row comes back, but recordsFiltered still counts both
		// authorised groups matching "dlg4-sa" and leaves out the third one.
		JsonNode page = get("/space/dlg/list?spaceKey=DEMO&isGroupProc=true&searchVal=dlg4-sa&start=0&length=1", "alice");
		assertEquals(List.of(1, 2), List.of(page.get("data").size(), page.get("recordsFiltered").asInt()));
		assertEquals(List.of("dlg4-sa-direct", "dlg4-sa-via"), texts(get("/space/dlg/group/search?spaceKey=DEMO&query=dlg4-sa", "alice"), "id"));
		// The member listing of a group authorised through a group shows that group's own member
		// in column 2.
		assertEquals(List.of("carol"), column(get("/space/dlg/members?spaceKey=DEMO&group=dlg4-sa-via", "alice"), 2));
	}

	@Test
	void spaceAdminAddsAndRemovesUsersOfHerDelegatedGroup() throws Exception {
		int id = delegated("dlg4-members", "bob");
		authorize(id, null, "alice");
		// The answer is an array whose first element counts the two users added.
		HttpResponse<String> added = form("PUT", "/space/dlg/addusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-members", "spaceUsers", "carol,dave", "importViaGroups", "");
		assertEquals(200, added.statusCode(), added.body());
		assertEquals(2, JSON.readTree(added.body()).get(0).get("successCount").asInt(), added.body());
		assertEquals(List.of("bob", "carol", "dave"), sStore.getMemberNames("dlg4-members"));
		// the page offset counts the members that match the search
		JsonNode page = get("/space/dlg/members?spaceKey=DEMO&isUserProc=true&highlightedGroup=x,dlg4-members&searchVal=a&start=1&length=1", "alice");
		// Two members match the search, so recordsFiltered is 2, and start=1 skips the first of
		// them and returns the second.
		assertEquals(List.of("dave"), column(page, 2));
		assertEquals(2, page.get("recordsFiltered").asInt());
		// Two of the three members are removed in one call, leaving the one added user who was not
		// named.
		HttpResponse<String> removed = form("DELETE", "/space/dlg/removeusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-members", "userNames", "bob,dave");
		assertEquals(200, removed.statusCode(), removed.body());
		assertEquals(List.of("carol"), sStore.getMemberNames("dlg4-members"));
		// a user name that does not exist is left out
		removed = form("DELETE", "/space/dlg/removeusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-members", "userNames", "nobody,carol");
		assertEquals(200, removed.statusCode(), removed.body());
		// The unknown name is skipped and the one real member is still removed, so the group ends
		// up empty.
		assertEquals(List.of(), sStore.getMemberNames("dlg4-members"));
	}

	@Test
	void removingTheLastUserOfASystemGroupIsRefused() throws Exception {
		int id = delegated("dlg4-system", "bob", "carol");
		authorize(id, null, "alice");
		// Grants the group the USECONFLUENCE permission with no space. Once it has this
		// permission, a removal that would take out all of its members is refused.
		SpacePermission use = SpacePermission.createGroupSpacePermission("USECONFLUENCE", null, "dlg4-system");
		sStore.savePermission(use);
		try {
			HttpResponse<String> removed = form("DELETE", "/space/dlg/removeusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-system", "userNames", "bob,carol");
			// Naming both members would empty the group, so the call answers 403 and removes
			// neither of them.
			assertEquals(403, removed.statusCode(), removed.body());
			assertEquals(List.of("bob", "carol"), sStore.getMemberNames("dlg4-system"));
			// as many names as members, but one of them is no member: the group is not emptied
			removed = form("DELETE", "/space/dlg/removeusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-system", "userNames", "bob,dave");
			assertEquals(200, removed.statusCode(), removed.body());
			assertEquals(List.of("carol"), sStore.getMemberNames("dlg4-system"));
		} finally {
			// The permission is removed even if an assertion fails, so the group does not keep it
			// for later tests.
			sStore.removePermission(use);
		}
	}

	@Test
	void aGroupTheSpaceAdminIsNotAuthorizedForIsNotChanged() throws Exception {
		delegated("dlg4-foreign", "bob");
		// The group was delegated but never authorised to the space admin, so it is not in her
		// listing, and both member changes below answer 401.
		assertFalse(column(get("/space/dlg/list?spaceKey=DEMO", "alice"), 1).contains("dlg4-foreign"));
		assertEquals(401, form("PUT", "/space/dlg/addusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-foreign", "spaceUsers", "carol", "importViaGroups", "").statusCode());
		assertEquals(401, form("DELETE", "/space/dlg/removeusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-foreign", "userNames", "bob").statusCode());
		assertEquals(List.of("bob"), sStore.getMemberNames("dlg4-foreign"));
	}

	@Test
	void addingIsRefusedWhenDelegatedGroupActionsAreSwitchedOff() throws Exception {
		int id = delegated("dlg4-off");
		authorize(id, null, "alice");
		sStore.createGroup("dlg4-off-new");
		// Both refusals below are caused only by the switched-off flag: the admin's add answers
		// 412 and the space admin's add answers 401.
		setDlgActions(false);
		try {
			assertEquals(412, form("POST", "/dlggroup/add", "admin", "groupNames", "dlg4-off-new").statusCode());
			assertEquals(0, storedDlgGroups("dlg4-off-new"));
			assertEquals(401, form("PUT", "/space/dlg/addusers", "alice", "spaceKey", "DEMO", "dlgGroups", "dlg4-off", "spaceUsers", "carol", "importViaGroups", "").statusCode());
			assertEquals(List.of(), sStore.getMemberNames("dlg4-off"));
		} finally {
			// The flag is switched back on in `finally` so that the other tests, which need it,
			// still run with it allowed.
			setDlgActions(true);
		}
	}
}

/*
 * Drives the public group REST under /public and the exported group services against the running
 * Confluence instance, as the space administrator alice, the Confluence administrator admin, and
 * mallory, who administers neither. pub() calls with Basic auth and no XSRF header, form() posts
 * form fields the way the UI does, and groups() and member() read the resulting groups and
 * memberships straight from Confluence. A test that changes a group setting keeps the array
 * groupConfig returns and hands it back to groupConfig in finally. restore() runs after every test
 * because one test sets a thread-local authenticated user and another turns the licence off.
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
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.GroupManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalvevik.confluence.csum.api.IPublicCSUMDlgSpaceGroupManager;
import com.jalvevik.confluence.csum.api.IPublicCSUMSpaceGroupManager;
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;

/** The public group REST ({@code /public/group}, {@code /public/dlggroup}) and the exported public services on the started stand-in. */
class PublicApiTest extends StandInSupport {

	@AfterEach
	void restore() throws Exception {
		// exportedServicesCreateGroupAndAddUsers sets the thread's user directly; clearing it
		// keeps later tests on the same thread from running as that user.
		AuthenticatedUserThreadLocal.reset();
		// nonAdministratorAndUnlicensedCallsAreRefused turns the licence off, so it is switched
		// back on here.
		licensed(true);
	}

	/** A public API call as the user: Basic auth, no XSRF header. */
	static HttpResponse<String> pub(String method, String path, String user) throws Exception {
		return call(method, "/public" + path, user, null, false);
	}

	/** A POST of DataTables-style form fields with the no-check XSRF header, as the UI sends them. */
	static HttpResponse<String> form(String path, String user, String fields) throws Exception {
		// Every test user's password is its own name, hence the Basic credentials user:user.
		HttpRequest request = HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0" + path))
				.POST(HttpRequest.BodyPublishers.ofString(fields)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json").header("X-Atlassian-Token", "no-check")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	static GroupManager groups() throws Exception {
		return standIn().getService(GroupManager.class);
	}

	static boolean member(String group, String user) throws Exception {
		// The group and the user are looked up fresh on each call, so the answer reflects the
		// latest REST change.
		return groups().hasMembership(groups().getGroup(group), standIn().getService(UserAccessor.class).getUserByName(user));
	}

	@Test
	void spaceAdminManagesSpaceGroupWithoutXsrfToken() throws Exception {
		// Asked for pub-grp in DEMO, the plugin creates demo-pub-grp.
		assertEquals(200, pub("POST", "/group/create?spaceKey=DEMO&groupName=pub-grp", "alice").statusCode());
		assertNotNull(groups().getGroup("demo-pub-grp"));
		// spaceUsers takes a comma-separated list, here adding two users in one call.
		assertEquals(200, pub("PUT", "/group/addusers?spaceKey=DEMO&spaceGroups=demo-pub-grp&spaceUsers=bob,carol", "alice").statusCode());
		assertTrue(member("demo-pub-grp", "bob") && member("demo-pub-grp", "carol"));
		assertEquals(200, pub("DELETE", "/group/removeusers?spaceKey=DEMO&spaceGroups=demo-pub-grp&spaceUsers=carol", "alice").statusCode());
		assertFalse(member("demo-pub-grp", "carol"));

		String export = pub("GET", "/group/members?spaceKey=DEMO&groupName=demo-pub-grp", "alice").body();
		// The export names the group and lists bob only, because carol was removed above.
		assertTrue(export.contains("\"groupName\":\"demo-pub-grp\"") && export.contains("\"username\":\"bob\"") && !export.contains("carol"), export);
		assertEquals("bob", JSON.readTree(export).get("users").get(0).get("username").asText(), export);
		// The export is audited: admin reads the records through the DataTables form, filtered by
		// operation type and group, and column 6 of the first row holds the outcome.
		JsonNode audited = JSON.readTree(form("/auditing/records", "admin", "opTypeVal=apiExportGroupMembers&groupVal=demo-pub-grp&length=9").body());
		assertEquals("success", audited.get("data").get(0).get(6).asText());
		// Member and group searches answer with plain JSON arrays of names.
		assertEquals("[\"bob\"]", pub("GET", "/group/members/search?spaceKey=DEMO&groupName=demo-pub-grp&query=bo", "alice").body());
		assertEquals("[\"demo-pub-grp\"]", pub("GET", "/group/search?spaceKey=DEMO&query=pub-grp", "alice").body());
		JsonNode all = JSON.readTree(pub("GET", "/group/all/space/groups?spaceKey=DEMO&pageSize=50", "alice").body());
		// The paged listing reports demo-pub-grp with one member, since only bob is left.
		assertTrue(all.get("groups").findParents("groupName").stream()
				.anyMatch(g -> g.get("groupName").asText().equals("demo-pub-grp") && g.get("membersCount").asInt() == 1), all.toString());
		// /group/info is read with showGroupInformation switched on, and the old value is restored
		// in finally.
		Object[] shown = groupConfig("showGroupInformation", true);
		try {
			JsonNode info = JSON.readTree(pub("GET", "/group/info?spaceKey=DEMO&groupName=demo-pub-grp", "alice").body());
			assertEquals("demo-pub-grp", info.get("groupName").asText(), info.toString());
		} finally {
			groupConfig(shown);
		}

		assertEquals(200, pub("DELETE", "/group/delete?spaceKey=DEMO&groupName=demo-pub-grp", "alice").statusCode());
		assertNull(groups().getGroup("demo-pub-grp"));
	}

	/** Makes the group a delegated group (as the Confluence administrator) and authorises the user for it. */
	static void delegate(String group, String user) throws Exception {
		// findValue searches the whole response for dlgGroupId, wherever the add puts it.
		int id = JSON.readTree(form("/dlggroup/add", "admin", "groupNames=" + group).body()).findValue("dlgGroupId").asInt();
		assertEquals(200, form("/dlggroup/authorize", "admin", "dlgGroupId=" + id + "&userNames=" + user).statusCode());
	}

	@Test
	void delegatedUserManagesDelegatedGroupMembers() throws Exception {
		Object[] permitted = groupConfig("allowDelegatedGroupActions", true);
		try {
			// The group is created through the space route first, because delegate() needs a group
			// that already exists.
			assertEquals(200, pub("POST", "/group/create?spaceKey=DEMO&groupName=pub-dlg", "alice").statusCode());
			delegate("demo-pub-dlg", "alice");
			assertEquals(200, pub("PUT", "/dlggroup/addusers?spaceKey=DEMO&dlgGroups=demo-pub-dlg&spaceUsers=bob,carol", "alice").statusCode());
			assertTrue(member("demo-pub-dlg", "bob") && member("demo-pub-dlg", "carol"));
			assertEquals(200, pub("DELETE", "/dlggroup/removeusers?spaceKey=DEMO&dlgGroups=demo-pub-dlg&spaceUsers=carol", "alice").statusCode());
			assertFalse(member("demo-pub-dlg", "carol"));
			assertEquals("[\"demo-pub-dlg\"]", pub("GET", "/dlggroup/authorized/groups?spaceKey=DEMO&query=pub-dlg", "alice").body());
			// admin gets an empty list, because only alice was authorised for the group.
			assertEquals("[]", pub("GET", "/dlggroup/authorized/groups?spaceKey=DEMO&query=pub-dlg", "admin").body());
		} finally {
			// The cleanup ignores the status, so it also runs when creation failed.
			pub("DELETE", "/group/delete?spaceKey=DEMO&groupName=demo-pub-dlg", "alice");
			groupConfig(permitted);
		}
	}

	@Test
	void exportedServicesCreateGroupAndAddUsers() throws Exception {
		IPublicCSUMSpaceGroupManager groupService = standIn().getPluginContext().getBean(IPublicCSUMSpaceGroupManager.class);
		IPublicCSUMDlgSpaceGroupManager dlgService = standIn().getPluginContext().getBean(IPublicCSUMDlgSpaceGroupManager.class);
		Space demo = standIn().getService(SpaceManager.class).getSpace("DEMO");
		Object[] permitted = groupConfig("allowDelegatedGroupActions", true);
		// The services act for the thread's authenticated user, so alice is set here and cleared
		// again in restore().
		AuthenticatedUserThreadLocal.set(standIn().getService(UserAccessor.class).getUserByName("alice"));
		try {
			assertEquals("demo-pub-svc", groupService.createSpaceGroup(demo, "pub-svc").getName());
			// An empty left list accompanies the successful addition of bob.
			assertEquals(List.of(), groupService.addUsersToGroups(demo, "demo-pub-svc", "bob", "").left());
			assertTrue(member("demo-pub-svc", "bob"));
			delegate("demo-pub-svc", "alice");
			// The first element of the delegated service's result counts one success, for carol.
			assertEquals(1, dlgService.addUsersToGroups(demo, "demo-pub-svc", "carol", "")[0].getSuccessCount());
			assertTrue(member("demo-pub-svc", "carol"));
		} finally {
			groupService.deleteSpaceGroup(demo, "demo-pub-svc");
			groupConfig(permitted);
		}
	}

	@Test
	void invalidSpaceAndGroupOutsideTheSpaceAreRefused() throws Exception {
		// NOPE is no space: create answers 400, while the member removal and the delegated search
		// answer 412, and bob keeps his membership.
		assertEquals(400, pub("POST", "/group/create?spaceKey=NOPE&groupName=pub-x", "alice").statusCode());
		assertEquals(412, pub("DELETE", "/group/removeusers?spaceKey=NOPE&spaceGroups=demo-editors&spaceUsers=bob", "alice").statusCode());
		assertEquals(412, pub("GET", "/dlggroup/authorized/groups?spaceKey=NOPE", "alice").statusCode());
		assertTrue(member("demo-editors", "bob"));
		// team-members is a group of TEAM, not of DEMO
		assertEquals(400, pub("PUT", "/group/addusers?spaceKey=DEMO&spaceGroups=team-members&spaceUsers=dave", "alice").statusCode());
		assertFalse(member("team-members", "dave"));
		assertEquals(400, pub("DELETE", "/group/delete?spaceKey=DEMO&groupName=team-members", "alice").statusCode());
		assertNotNull(groups().getGroup("team-members"));
		// Reading or searching team-members' members through DEMO answers 401 rather than 400.
		assertEquals(401, pub("GET", "/group/members?spaceKey=DEMO&groupName=team-members", "alice").statusCode());
		assertEquals(401, pub("GET", "/group/members/search?spaceKey=DEMO&groupName=team-members", "alice").statusCode());
	}

	@Test
	void nonAdministratorAndUnlicensedCallsAreRefused() throws Exception {
		// mallory administers neither DEMO nor Confluence, so the call is refused with the admin
		// message.
		HttpResponse<String> notAdmin = pub("POST", "/group/create?spaceKey=DEMO&groupName=pub-m", "mallory");
		assertEquals(401, notAdmin.statusCode());
		assertEquals(AbstractCSUMRestResource.INVALID_ADMIN_MESSAGE, notAdmin.body());
		// Without a licence even admin is refused, with the licence message; restore() turns the
		// licence back on.
		licensed(false);
		HttpResponse<String> unlicensed = pub("PUT", "/group/addusers?spaceKey=DEMO&spaceGroups=demo-editors&spaceUsers=dave", "admin");
		assertEquals(401, unlicensed.statusCode());
		assertEquals(AbstractCSUMRestResource.INVALID_LICENSE_MESSAGE, unlicensed.body());
		// Neither refused call changed any group.
		assertNull(groups().getGroup("demo-pub-m"));
		assertFalse(member("demo-editors", "dave"));
	}
}

/*
 * Exercises the services exported through ITIntegrationHarness the way another plug-in would. Each
 * test takes the harness bean from the host's plugin context, acts through its managers, and
 * checks the effect directly in the Store. Before each test, the configuration is read and kept,
 * then written back with the plug-in up and delegated-group permission on. After each test, the
 * kept copy is written back and the thread's user is cleared. Permission checks read the user held
 * in AuthenticatedUserThreadLocal, so a test changes identity by setting it before the call.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static com.jalvevik.confluence.csum.StandInSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.ITIntegrationHarness;
import com.jalvevik.confluence.csum.api.ITRestRequestUtil;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.api.beans.RequestResponseBean;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import standin.Store;

/** The services CSUM exports to other plug-ins ({@link ITIntegrationHarness}), used as another plug-in would. */
class IntegrationTest {
	/**
	 * Harness bean, looked up again before every test.
	 */
	private ITIntegrationHarness fHarness;
	private Store fStore;
	/**
	 * Configuration as read before the test changes it; restore writes it back so one test's
	 * settings don't reach the next.
	 */
	private ConfigBean fSaved;

	@BeforeEach
	void harness() throws Exception {
		licensed(true);
		fHarness = standIn().getPluginContext().getBean(ITIntegrationHarness.class);
		fStore = standIn().getService(Store.class);
		// Admin is the acting user for setup and by default in every test. Create and authorise
		// calls check the thread's user, as the refusal for mallory at the end of the first test
		// shows.
		AuthenticatedUserThreadLocal.set(fStore.getUser("admin"));
		// Read before the change below, so restore has the earlier settings.
		fSaved = fHarness.getConfigManager().getConfiguration();
		ConfigBean up = fHarness.getConfigManager().getConfiguration();
		up.setPluginDown(false);
		up.setDlgGrpActPerm(true);
		fHarness.getConfigManager().setConfiguration(up);
	}

	@AfterEach
	void restore() {
		// Put the earlier configuration back first; the user reset follows.
		fHarness.getConfigManager().setConfiguration(fSaved);
		// Without the reset, the next test on this thread would start as whichever user the last
		// test set, such as mallory or alice.
		AuthenticatedUserThreadLocal.reset();
	}

	@Test
	void configSpaceGroupsBulkTaskAndRename() throws Exception {
		// Confirms that setup's write took effect before any group work.
		assertFalse(fHarness.getConfigManager().getConfiguration().isPluginDown());
		Space demo = fStore.getSpace("DEMO");
		// The returned group's name is built from the space's prefix/suffix pattern, which is why
		// the next line compares it with getFullGroupName rather than with the bare "it9-crew".
		String group = fHarness.getSpaceGroupUtil().createGroup(demo, "it9-crew").getName();
		assertEquals(fHarness.getSpaceGroupUtil().getFullGroupName(demo, "it9-crew"), group);
		assertNotNull(fStore.getGroup(group));
		fHarness.getSpaceGroupUtil().addUsersToGroups(demo, group, "bob");
		assertTrue(fStore.isMember(group, "bob"));

		// One CSV row in "user,group" form that adds carol to the new group; ',' is passed below
		// as the separator to match.
		byte[] csv = ("carol," + group + "\n").getBytes(StandardCharsets.UTF_8);
		// The call returns a task id, and that id is the only handle for reading the task's
		// status.
		int task = fHarness.getTaskManager().processCsv(new ByteArrayInputStream(csv), true, ',', "DEMO");
		assertEquals("success", fHarness.getTaskManager().getStatus(task));
		assertTrue(fStore.isMember(group, "carol"));

		// The new name is the full group name with "-new" appended.
		String renamed = group + "-new";
		int rename = fHarness.getTaskManager().processRenameGroup(demo, group, renamed, "LOCAL", "LOCAL", "LOCAL");
		assertEquals("success", fHarness.getTaskManager().getStatus(rename));
		// Carol was added by the CSV task before the rename, so finding her under the new name
		// shows that members move with the group.
		assertTrue(fStore.isMember(renamed, "carol"));
		assertEquals("success", fHarness.getAuditingManager().getLatestAuditStatusForSpace(demo));
		// Event count before an explicit audit entry; creating one entity must raise it by exactly
		// one.
		int events = fHarness.getAuditingManager().getNumberOfAuditEventsForSpace(demo);
		fHarness.getAuditingManager().createAuditEntityForSpace(demo);
		assertEquals(events + 1, fHarness.getAuditingManager().getNumberOfAuditEventsForSpace(demo));
		// Switch to a user whose createGroup is expected to be refused, which shows the util
		// checks the thread's user rather than an identity fixed at setup.
		AuthenticatedUserThreadLocal.set(fStore.getUser("mallory"));
		assertThrows(AuthorizationException.class, () -> fHarness.getSpaceGroupUtil().createGroup(demo, "it9-refused"));
	}

	@Test
	void clonesGroupsToAnotherSpace() throws Exception {
		Space demo = fStore.getSpace("DEMO");
		String group = fHarness.getSpaceGroupUtil().createGroup(demo, "it9-clone").getName();
		fHarness.getSpaceGroupUtil().addUsersToGroups(demo, group, "dave");
		// Copies from DEMO into TEAM; the assertion on the next lines shows the copy gets TEAM's
		// full group name and keeps its member dave.
		assertTrue(fHarness.getCloneManager().cloneGroups("TEAM", "DEMO", group, true));
		String cloned = fHarness.getSpaceGroupUtil().getFullGroupName(fStore.getSpace("TEAM"), "it9-clone");
		assertTrue(fStore.isMember(cloned, "dave"));
	}

	@Test
	void delegatedGroupAndPublicManagers() throws Exception {
		// The plain group has to exist in the store before it can be turned into a delegated
		// group.
		fStore.createGroup("it9-dlg");
		assertNotNull(fHarness.getDlgGrpManager().createDlgGroup("it9-dlg"));
		assertTrue(fHarness.getDlgGrpManager().isDlgGroup("it9-dlg"));
		assertTrue(fHarness.getDlgGrpManager().authorizeUsersAndGroups(new String[] { "it9-dlg" }, "alice", null));
		assertTrue(fHarness.getDlgGrpManager().canManageGroup("alice", "it9-dlg"));
		// a delegated group stored twice keeps its first copy and that copy's authorisations
		standIn().getPluginContext().getBean(ICSUMActiveObjectService.class).createDelegatedGroup("it9-dlg");
		assertFalse(fHarness.getDlgGrpManager().isDlgGroup("it9-dlg"));
		assertTrue(fHarness.getDlgGrpManager().isDlgGroup("it9-dlg"));
		assertTrue(fHarness.getDlgGrpManager().canManageGroup("alice", "it9-dlg"));
		Space demo = fStore.getSpace("DEMO");
		// Act as alice, who was just authorised on it9-dlg, so the add below goes through the
		// delegation rather than admin rights.
		AuthenticatedUserThreadLocal.set(fStore.getUser("alice"));
		fHarness.getDlgGrpManager().addUserToDlgGroup(demo, "it9-dlg", "dave");
		assertTrue(fStore.isMember("it9-dlg", "dave"));

		String pub = fHarness.getExposedSpaceGroupManager().createSpaceGroup(demo, "it9-pub").getName();
		fHarness.getExposedSpaceGroupManager().addUsersToGroups(demo, pub, "bob", ",");
		assertTrue(fStore.isMember(pub, "bob"));
		fHarness.getExposedDlgSpaceGroupManager().addUsersToGroups(demo, "it9-dlg", "carol", "");
		assertTrue(fStore.isMember("it9-dlg", "carol"));

		// the util's refusals reach the caller as the declared exceptions
		assertThrows(SpaceGroupPatternMismatchException.class, () -> fHarness.getExposedSpaceGroupManager().addUsersToGroups(demo, "it9-dlg", "bob", ","));
		// Grants it9-dlg USECONFLUENCE with no space for the removal check. The grant is removed
		// in finally so no other test sees it.
		SpacePermission use = SpacePermission.createGroupSpacePermission("USECONFLUENCE", null, "it9-dlg");
		fStore.savePermission(use);
		try {
			// Carol and dave are the two members added above, so removing both would leave the
			// group empty. The call is expected to refuse, and carol still being a member shows
			// nothing was removed.
			assertThrows(RemoveAllUsersException.class, () -> fHarness.getExposedDlgSpaceGroupManager().removeUsersSpaceDlgGroups("it9-dlg", "carol,dave", null, "DEMO"));
			assertTrue(fStore.isMember("it9-dlg", "carol"));
		} finally {
			fStore.removePermission(use);
		}
	}

	@Test
	void ldapLookUpAgainstInMemoryServer() throws Exception {
		// The in-memory directory gets its own base DN and an admin bind; it listens on a port
		// that is read back into the XML below.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=it9,dc=test");
		config.addAdditionalBindCredentials("cn=admin,dc=it9,dc=test", "secret");
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=it9,dc=test", "objectClass: domain", "dc: it9");
		ldap.add("dn: uid=zoe,dc=it9,dc=test", "objectClass: inetOrgPerson", "uid: zoe", "cn: Zoe Zed", "sn: Zed", "mail: zoe@it9.test");
		ldap.startListening();
		try {
			// The configuration XML is built around getListenPort(), so it always points at this
			// run's server.
			String xml = "<Ldap><ldapConfigName>it9</ldapConfigName><hostname>localhost</hostname><port>" + ldap.getListenPort()
					+ "</port><username>cn=admin,dc=it9,dc=test</username><password>secret</password><baseDN>dc=it9,dc=test</baseDN><searchTimeout>5000</searchTimeout><connectionTimeout>5000</connectionTimeout></Ldap>";
			LdapDetailsDTO installed = fHarness.getLDAPManager().installConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			Map<String, Map<String, List<Object>>> found = fHarness.getLDAPManager().query(installed.getID(), "(uid=zoe)", new String[] { "mail" });
			// The query result is keyed by the entry's mail value, and each entry maps attribute
			// names to lists of values.
			assertEquals(List.of("zoe@it9.test"), found.get("zoe@it9.test").get("mail"));
			fHarness.getLDAPManager().deleteConfig(installed.getID());
		} finally {
			// The argument true makes the server close open client connections as it shuts down.
			ldap.shutDown(true);
		}
	}

	@Test
	void restUtilCallsTheStandInAndLicenceManagerAnswersFalse() throws Exception {
		ITRestRequestUtil rest = standIn().getPluginContext().getBean(ITRestRequestUtil.class);
		// A real HTTP GET to the host's base URL for DEMO's space groups, sent with basic
		// credentials.
		RequestResponseBean response = rest.executeRequest(ITRestRequestUtil.METHOD_TYPE.GET, standIn().getBaseUrl(),
				"/rest/csum/1.0/public/group/all/space/groups?spaceKey=DEMO", "admin:admin", false, null);
		// The body is passed as the failure message so an error page shows in the report.
		assertEquals(200, response.getStatusCode(), response.getContent());
		assertTrue(response.getContent().contains("totalSpaceGroups"), response.getContent());
		// Both licence calls are expected to answer false here, even though setup marked the host
		// licensed.
		assertFalse(fHarness.getLicenseManager().installLicense());
		assertFalse(fHarness.getLicenseManager().isLicenseInstalled());
	}
}

/*
 * Runs the bulk CSV member tasks end to end over the plugin's REST API. A test uploads user,group
 * rows as a multipart POST and takes the new task's id as the highest id in the space's task list.
 * It then polls the task info until the finished field is set and checks the status, the counters
 * and the group members in the store. Some tests also check the stored file or the notification
 * mail. Before all tests the group config is saved and replaced, and after all tests the saved
 * JSON is written back. Groups are created directly in the store and kept between tests, so each
 * test uses its own group names.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static com.jalvevik.confluence.csum.StandInSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.mail.notification.StandInNotificationsSender;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import standin.Store;

/**
 * The bulk CSV tasks ({@code /bulktasks}) on the started stand-in: alice, admin of DEMO and TEAM, uploads
 * CSV files of user,group rows; the groups are the test's own DEMO space groups (prefix SPACEKEY-).
 */
class BulkTaskTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * The raw JSON of the group config as read before any test. setGroupConfig edits a fresh copy
	 * of it each time, and restoreGroupConfig writes it back unchanged.
	 */
	private static String sGroupConfig;
	private static Store sStore;

	@BeforeAll
	static void groupConfig() throws Exception {
		licensed(true);
		sStore = standIn().getService(Store.class);
		sGroupConfig = call("GET", "/config/getGroupConfig", "admin", null).body();
		// The prefix "SPACEKEY-", an empty suffix, "demo-bulk-blocked" on the blocklist and file
		// import enabled hold for every test.
		setGroupConfig(false);
	}

	@AfterAll
	static void restoreGroupConfig() throws Exception {
		licensed(true);
		call("PUT", "/config/setGroupConfig", "admin", sGroupConfig);
	}

	@BeforeEach
	void licence() throws Exception {
		licensed(true);
	}

	@Test
	void addUsersRunsToSuccessAndIsListedWithItsFile() throws Exception {
		group("demo-bulk-add");
		String csv = "bob,demo-bulk-add\ncarol,demo-bulk-add\n";
		// Comma delimiter, no notification; upload asserts 202 and answers the id.
		int id = upload("DEMO", "addMembers", ',', false, csv);
		JsonNode info = finished("DEMO", id);
		assertEquals("success", info.get("status").asText());
		assertEquals("alice", info.get("user").asText());
		assertEquals(2, info.get("successful").asInt());
		assertEquals(0, info.get("unsuccessful").asInt());
		// The successful list holds user keys, not user names, joined by commas in row order.
		assertEquals(key("bob") + "," + key("carol"), info.get("successful_list").asText());
		assertTrue(sStore.isMember("demo-bulk-add", "bob") && sStore.isMember("demo-bulk-add", "carol"));
		// In a task-list row, column 0 is the id, 1 the type and 3 the status.
		JsonNode row = taskRow("DEMO", id);
		assertEquals("addMembers", row.get(1).asText());
		assertEquals("success", row.get(3).asText());
		// downloadcsv answers the uploaded file text unchanged.
		HttpResponse<String> file = get("/bulktasks/downloadcsv?spaceKey=DEMO&id=" + id);
		assertEquals(200, file.statusCode());
		assertEquals(csv, file.body());
	}

	@Test
	void unknownUserForeignGroupAndBlocklistedGroupRequireAttention() throws Exception {
		group("demo-bulk-fail");
		group("demo-bulk-blocked");
		int id = upload("DEMO", "addMembers", ',', false,
				"dave,demo-bulk-fail\nnobody,demo-bulk-fail\ndave,helpers\ndave,demo-bulk-blocked\n");
		JsonNode info = finished("DEMO", id);
		assertEquals("requires_attention", info.get("status").asText());
		assertEquals(1, info.get("successful").asInt());
		assertEquals(3, info.get("unsuccessful").asInt());
		// an unknown user is listed as an empty entry (AbstractTask.usernameToUserKey)
		assertEquals("," + key("dave") + "," + key("dave"), info.get("unsuccessful_list").asText());
		assertTrue(info.get("message").asText().startsWith("Failed to add user(s)"));
		assertTrue(sStore.isMember("demo-bulk-fail", "dave"));
		assertFalse(sStore.isMember("helpers", "dave") || sStore.isMember("demo-bulk-blocked", "dave"));
	}

	@Test
	void wrongDelimiterFailsTheTask() throws Exception {
		group("demo-bulk-delim");
		// The file uses commas but ';' is sent as the delimiter, so each record has one field and
		// the task fails before any row is counted.
		int id = upload("DEMO", "addMembers", ';', false, "bob,demo-bulk-delim\ncarol,demo-bulk-delim\n");
		JsonNode info = finished("DEMO", id);
		assertEquals("failure", info.get("status").asText());
		assertTrue(info.get("message").asText().endsWith("Check the delimiter."), info.get("message").asText());
		assertEquals(0, info.get("successful").asInt() + info.get("unsuccessful").asInt());
		assertTrue(sStore.getMemberNames("demo-bulk-delim").isEmpty());
	}

	@Test
	void rowWithWrongFieldCountFailsTheTask() throws Exception {
		group("demo-bulk-len");
		// The second row has 3 fields. The first row is already done, the task stops there, and
		// the third row is never processed, so only bob becomes a member.
		int id = upload("DEMO", "addMembers", ',', false, "bob,demo-bulk-len\ncarol,demo-bulk-len,extra\ndave,demo-bulk-len\n");
		JsonNode info = finished("DEMO", id);
		// AbstractTask stops at the row and hands the error on; the task fails with the record length message
		assertEquals("failure", info.get("status").asText());
		assertEquals(1, info.get("successful").asInt());
		assertEquals(0, info.get("unsuccessful").asInt());
		assertEquals("A CSV record has 3 fields but 2 were expected. Check the delimiter.", info.get("message").asText());
		assertEquals(List.of("bob"), sStore.getMemberNames("demo-bulk-len"));
	}

	@Test
	void removeUsersTakesThemOutOfTheGroup() throws Exception {
		// The group starts with three members; removing two leaves only dave.
		group("demo-bulk-rm", "bob", "carol", "dave");
		int id = upload("DEMO", "removeMembers", ',', false, "bob,demo-bulk-rm\ncarol,demo-bulk-rm\n");
		JsonNode info = finished("DEMO", id);
		assertEquals("success", info.get("status").asText());
		assertEquals("removeMembers", info.get("type").asText());
		assertEquals(2, info.get("successful").asInt());
		assertEquals(List.of("dave"), sStore.getMemberNames("demo-bulk-rm"));
	}

	@Test
	void notifiesTheInitiatorOnlyWhenAsked() throws Exception {
		group("demo-bulk-mail");
		// The outbox is a directory of written mails. Its listing before the uploads lets newMail
		// find the one new file.
		File outbox = standIn().getService(StandInNotificationsSender.class).getOutbox();
		List<String> before = List.of(outbox.list());
		finished("DEMO", upload("DEMO", "addMembers", ',', false, "bob,demo-bulk-mail\n"));
		// The first upload does not ask for a notification. Because newMail requires exactly one
		// new file, the single mail must come from the second upload.
		finished("DEMO", upload("DEMO", "addMembers", ',', true, "carol,demo-bulk-mail\n"));
		String mail = newMail(outbox, before);
		assertTrue(mail.startsWith("To: alice@example.com\r\nSubject: CSUM CSV processing success\r\n"), mail);
		assertTrue(mail.contains("has ended: success") && mail.contains("Successful rows: 1<br>Failed rows: 0"), mail);

		before = List.of(outbox.list());
		// An unknown user makes the task requires_attention, and the mail reports 0 successful and
		// 1 failed row.
		finished("DEMO", upload("DEMO", "addMembers", ',', true, "nobody,demo-bulk-mail\n"));
		mail = newMail(outbox, before);
		assertTrue(mail.contains("needs your attention: requires_attention") && mail.contains("Successful rows: 0<br>Failed rows: 1"), mail);
	}

	@Test
	void cancelStopsAQueuedAndARunningTask() throws Exception {
		group("demo-bulk-cancel");
		group("team-bulk-cancel");
		// 300 rows keep each task running long enough to cancel it. With one long task running in
		// each space, a third upload to DEMO is expected to wait as queued.
		int runningDemo = upload("DEMO", "addMembers", ',', false, "bob,demo-bulk-cancel\n".repeat(300));
		int runningTeam = upload("TEAM", "addMembers", ',', false, "bob,team-bulk-cancel\n".repeat(300));
		started("DEMO", runningDemo);
		started("TEAM", runningTeam);
		int queued = upload("DEMO", "addMembers", ',', false, "carol,demo-bulk-cancel\n");
		assertEquals("queued", info("DEMO", queued).get("status").asText());

		// The queued task is cancelled first, then the two running ones.
		assertEquals(200, call("DELETE", "/bulktasks/cancel?spaceKey=DEMO&id=" + queued, "alice", null).statusCode());
		assertEquals(200, call("DELETE", "/bulktasks/cancel?spaceKey=DEMO&id=" + runningDemo, "alice", null).statusCode());
		assertEquals(200, call("DELETE", "/bulktasks/cancel?spaceKey=TEAM&id=" + runningTeam, "alice", null).statusCode());
		JsonNode running = finished("DEMO", runningDemo);
		finished("TEAM", runningTeam);
		JsonNode info = info("DEMO", queued);
		assertEquals("cancelled", info.get("status").asText());
		assertEquals(0, info.get("successful").asInt() + info.get("unsuccessful").asInt());
		assertFalse(sStore.isMember("demo-bulk-cancel", "carol"));
		// The cancelled queued task has no file to download, so the answer is 204.
		assertEquals(204, get("/bulktasks/downloadcsv?spaceKey=DEMO&id=" + queued).statusCode());
		// a running task is interrupted: cancelTask marks it cancelled, unless its worker has already recorded "Cannot end task"
		assertTrue(List.of("cancelled", "failure").contains(running.get("status").asText()), running.toString());
		// Fewer than 300 rows handled shows that the run was cut off.
		assertTrue(running.get("successful").asInt() + running.get("unsuccessful").asInt() < 300);
	}

	@Test
	void removeDeletesTheTaskRecord() throws Exception {
		group("demo-bulk-del");
		int id = upload("DEMO", "addMembers", ',', false, "bob,demo-bulk-del\n");
		finished("DEMO", id);
		assertEquals(200, call("DELETE", "/bulktasks/remove?spaceKey=DEMO&id=" + id, "alice", null).statusCode());
		// After removal the task is gone from the list, and asking for its info answers 400.
		assertNull(taskRow("DEMO", id));
		assertEquals(400, call("GET", "/bulktasks/info?spaceKey=DEMO&id=" + id, "alice", null).statusCode());
	}

	@Test
	void uploadIsRefusedWhenFileImportIsDisabled() throws Exception {
		int tasks = tasks("DEMO").size();
		// File import is disabled only for this test; finally switches it back even if the
		// assertion fails.
		setGroupConfig(true);
		try {
			// The refused upload answers 401 and adds no task, as the count after the try block
			// checks.
			assertEquals(401, send("DEMO", "addMembers", ',', false, "bob,demo-bulk-add\n", "alice").statusCode());
		} finally {
			setGroupConfig(false);
		}
		assertEquals(tasks, tasks("DEMO").size());
	}

	@Test
	void refusesTasksOfAnotherSpace() throws Exception {
		// The TEAM task's content does not matter here. Once it has ended, asking for it with
		// spaceKey=DEMO answers 400 for both info and remove.
		int id = upload("TEAM", "addMembers", ';', false, "x\n");
		finished("TEAM", id);
		assertEquals(400, call("GET", "/bulktasks/info?spaceKey=DEMO&id=" + id, "alice", null).statusCode());
		assertEquals(400, call("DELETE", "/bulktasks/remove?spaceKey=DEMO&id=" + id, "alice", null).statusCode());
	}

	private static void setGroupConfig(boolean disableFileImport) throws Exception {
		ObjectNode config = (ObjectNode) JSON.readTree(sGroupConfig);
		// The suffix is set to JSON null, and the other three values are fixed for the whole
		// class.
		config.put("spaceGroupPatternPrefix", "SPACEKEY-").putNull("spaceGroupPatternSuffix")
				.put("groupBlocklist", "demo-bulk-blocked").put("disableFileImport", disableFileImport);
		assertEquals(200, call("PUT", "/config/setGroupConfig", "admin", config.toString()).statusCode());
	}

	private static void group(String name, String... members) {
		// The group is created only when missing, because groups persist across tests and runs;
		// members are added each time.
		if (sStore.getGroup(name) == null) {
			sStore.createGroup(name);
		}
		for (String member : members) {
			sStore.addMember(name, member);
		}
	}

	private static String key(String user) {
		// The string form of the user's key, which is what the task info lists instead of the
		// name.
		return sStore.getUser(user).getKey().getStringValue();
	}

	/** Uploads the CSV as alice (expecting 202) and answers the new task's id. */
	private static int upload(String space, String type, char delimiter, boolean notify, String csv) throws Exception {
		HttpResponse<String> response = send(space, type, delimiter, notify, csv, "alice");
		assertEquals(202, response.statusCode(), response.body());
		// The new task is taken to be the one with the highest id in the space's list, for example
		// 12 when the list holds 10, 11 and 12.
		int id = 0;
		for (JsonNode row : tasks(space)) {
			id = Math.max(id, row.get(0).asInt());
		}
		return id;
	}

	private static HttpResponse<String> send(String space, String type, char delimiter, boolean notify, String csv, String user) throws Exception {
		String body = "--csv\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ csv + "\r\n--csv--\r\n";
		// The delimiter is sent as its character code: ',' becomes 44 and ';' becomes 59.
		return HTTP.send(request("/bulktasks/addusers?spaceKey=" + space + "&type=" + type + "&delimiter=" + (int) delimiter + "&willNotify=" + notify, user)
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "multipart/form-data; boundary=csv").build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest.Builder request(String path, String user) throws Exception {
		// Every request carries the no-check XSRF header and Basic credentials with the password
		// equal to the user name.
		return HttpRequest.newBuilder(URI.create(standIn().getBaseUrl() + "/rest/csum/1.0" + path)).header("X-Atlassian-Token", "no-check")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
	}

	/** A GET without a JSON Accept header (downloadcsv produces text/plain). */
	private static HttpResponse<String> get(String path) throws Exception {
		return HTTP.send(request(path, "alice").build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonNode tasks(String space) throws Exception {
		return JSON.readTree(call("GET", "/bulktasks/tasks?spaceKey=" + space, "alice", null).body()).get("data");
	}

	private static JsonNode taskRow(String space, int id) throws Exception {
		for (JsonNode row : tasks(space)) {
			if (row.get(0).asInt() == id) {
				return row;
			}
		}
		return null;
	}

	private static JsonNode info(String space, int id) throws Exception {
		HttpResponse<String> response = call("GET", "/bulktasks/info?spaceKey=" + space + "&id=" + id, "alice", null);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	/** Waits until the task's worker has ended it (set its finished time) and answers its info. */
	private static JsonNode finished(String space, int id) throws Exception {
		JsonNode info = info(space, id);
		// This polls up to 300 times, 100 ms apart, so about 30 s. If the task never finishes, the
		// last info is returned and the caller's status assertions fail.
		for (int i = 0; i < 300 && info.get("finished").asText().isEmpty(); i++) {
			Thread.sleep(100);
			info = info(space, id);
		}
		return info;
	}

	/** Waits until the task runs and has done a row. */
	private static void started(String space, int id) throws Exception {
		JsonNode info = info(space, id);
		// The loop waits until the status is running and at least one row is counted, for up to
		// 100 reads 50 ms apart; the assertion after it fails if the task never reached running.
		for (int i = 0; i < 100 && (!info.get("status").asText().equals("running") || info.get("successful").asInt() + info.get("unsuccessful").asInt() == 0); i++) {
			Thread.sleep(50);
			info = info(space, id);
		}
		assertEquals("running", info.get("status").asText());
	}

	/** Waits for one mail more in the outbox than the names given and answers it. */
	private static String newMail(File outbox, List<String> before) throws Exception {
		// This waits up to about 5 s for the outbox to hold more files than the listing taken
		// before.
		for (int i = 0; i < 50 && outbox.list().length <= before.size(); i++) {
			Thread.sleep(100);
		}
		List<String> added = new ArrayList<>(List.of(outbox.list()));
		// Removing the earlier names leaves only the new files, and exactly one is expected.
		added.removeAll(before);
		assertEquals(1, added.size());
		return Files.readString(new File(outbox, added.get(0)).toPath());
	}
}

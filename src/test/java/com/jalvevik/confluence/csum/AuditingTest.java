/*
 * Checks a space's audit trail through two routes: the UI endpoint, which takes DataTables-style
 * form fields, and the public audit endpoint. The tests create groups and change their members
 * through the public group API, then read the resulting audit rows back. In the assertions, column
 * 2 holds the creator, 3 the operation type, 4 the group name and 5 the target user. Each test
 * deletes its groups in finally, so a failed assertion does not leave them behind.
 */
package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.PublicApiTest.form;
import static com.jalvevik.confluence.csum.PublicApiTest.pub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The audit trail of a space: {@code /auditing/records} (UI, DataTables form) and {@code /public/audit/records} on the started stand-in. */
class AuditingTest extends StandInSupport {

	/** Column {@code col} of each row of a DataTables answer. */
	static List<String> column(JsonNode table, int col) {
		// asText(null) yields null for a JSON null cell rather than the text "null".
		List<String> values = new ArrayList<>();
		table.get("data").forEach(row -> values.add(row.get(col).asText(null)));
		return values;
	}

	static JsonNode records(String user, String fields) throws Exception {
		// Posts the fields as a form to the UI endpoint and requires status 200 before parsing.
		var response = form("/auditing/records", user, fields);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	@Test
	void spaceAuditRecordsAreFilteredPagedAndSorted() throws Exception {
		// Creating pub-aud in DEMO yields the group demo-pub-aud, which every request below
		// filters on.
		pub("POST", "/group/create?spaceKey=DEMO&groupName=pub-aud", "alice");
		try {
			pub("PUT", "/group/addusers?spaceKey=DEMO&spaceGroups=demo-pub-aud&spaceUsers=bob,carol", "alice");
			pub("DELETE", "/group/removeusers?spaceKey=DEMO&spaceGroups=demo-pub-aud&spaceUsers=carol", "alice");
			String group = "spaceVal=DEMO&draw=7&groupVal=demo-pub-aud";
			// The draw value is echoed back unchanged, so 7 is expected in the answer.
			JsonNode all = records("alice", group + "&length=10&orderCol=3&orderDir=asc");
			assertEquals(7, all.get("draw").asInt());
			// Ascending order on column 3 sorts the operation types by name: the two adds, then
			// the create, then the remove.
			assertEquals(List.of("addUserToGroup", "addUserToGroup", "createGroup", "removeUserFromGroup"), column(all, 3));
			assertEquals(List.of("demo", "demo", "demo", "demo"), column(all, 1));
			// The filters combine, so only the entry that added carol matches.
			JsonNode carol = records("alice", group + "&length=10&opTypeVal=addUserToGroup&outcomeVal=success&creatorVal=alice&userVal=carol");
			assertEquals(1, carol.get("recordsFiltered").asInt());
			assertEquals(List.of("alice"), column(carol, 2));
			assertEquals(List.of("carol"), column(carol, 5));
			// Descending order puts removeUserFromGroup first. start=1 skips it and length=2 takes
			// the next two rows, while recordsFiltered still counts all 4.
			JsonNode page = records("alice", group + "&orderCol=3&orderDir=desc&start=1&length=2");
			assertEquals(4, page.get("recordsFiltered").asInt());
			assertEquals(List.of("createGroup", "addUserToGroup"), column(page, 3));
			// Sorting by either user-name column must still return all four rows.
			for (int userNameColumn : new int[] { 2, 5 }) {
				assertEquals(4, records("alice", group + "&length=10&orderCol=" + userNameColumn).get("data").size());
			}
		} finally {
			assertEquals(200, pub("DELETE", "/group/delete?spaceKey=DEMO&groupName=demo-pub-aud", "alice").statusCode());
		}
	}

	@Test
	void publicAuditRecordsOfASpaceAndOfAllSpacesForConfluenceAdmin() throws Exception {
		pub("POST", "/group/create?spaceKey=DEMO&groupName=pub-paud", "alice");
		pub("POST", "/group/create?spaceKey=TEAM&groupName=pub-paud", "alice");
		String created = "opTypeVal=createGroup&creatorVal=alice&length=100";
		try {
			JsonNode demo = JSON.readTree(pub("POST", "/audit/records?spaceKey=DEMO&groupVal=demo-pub-paud&" + created, "alice").body());
			assertEquals(List.of("demo-pub-paud"), column(demo, 4));
			// The public answer for the same filters must equal the UI endpoint's answer node for
			// node.
			assertEquals(records("alice", "spaceVal=DEMO&groupVal=demo-pub-paud&" + created), demo);
			// Without spaceKey the query covers every space, which the Confluence administrator
			// may do; the space administrator gets 401.
			JsonNode everywhere = JSON.readTree(pub("POST", "/audit/records?" + created, "admin").body());
			assertTrue(column(everywhere, 4).containsAll(List.of("demo-pub-paud", "team-pub-paud")), everywhere.toString());
			assertEquals(401, pub("POST", "/audit/records?" + created, "alice").statusCode());
		} finally {
			pub("DELETE", "/group/delete?spaceKey=DEMO&groupName=demo-pub-paud", "alice");
			pub("DELETE", "/group/delete?spaceKey=TEAM&groupName=team-pub-paud", "alice");
		}
	}
}

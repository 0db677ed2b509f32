package com.jalvevik.confluence.csum;

import static com.jalvevik.confluence.csum.StandInSupport.call;
import static com.jalvevik.confluence.csum.StandInSupport.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** The admin configuration REST ({@code /config}) on the started stand-in. */
class ConfigResourceTest {
	private static final ObjectMapper JSON = new ObjectMapper();

	@BeforeEach
	void licence() throws Exception {
		licensed(true);
	}

	@Test
	void groupConfigRoundTripStoresPrefixAndSuffix() throws Exception {
		ObjectNode group = (ObjectNode) JSON.readTree(call("GET", "/config/getGroupConfig", "admin", null).body());
		group.put("spaceGroupPatternPrefix", "SPACEKEY-x-").put("spaceGroupPatternSuffix", "-grp");
		HttpResponse<String> put = call("PUT", "/config/setGroupConfig", "admin", group.toString());
		assertEquals(200, put.statusCode(), put.body());
		JsonNode stored = JSON.readTree(call("GET", "/config/getGroupConfig", "admin", null).body());
		assertEquals("SPACEKEY-x-", stored.get("spaceGroupPatternPrefix").asText());
		assertEquals("-grp", stored.get("spaceGroupPatternSuffix").asText());
	}
}

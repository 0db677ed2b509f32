/* Stand-in for atlassian-json's JSONObject (the host; not rebuilt). */
package com.atlassian.json.jsonorg;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** A JSON object made from a map; toString() gives its JSON text. */
public class JSONObject {
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	private final Map<String, Object> fValues;

	public JSONObject(Map<String, ?> map) {
		fValues = new LinkedHashMap<>(map);
	}

	@Override
	public String toString() {
		try {
			return MAPPER.writeValueAsString(fValues);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Not JSON: " + e.getMessage(), e);
		}
	}
}

/*
 * Stand-in for UPM's plug-in licence REST resource (/rest/plugins/1.0/{plugin key}-key/license; the licence
 * server's part of the host, not rebuilt). It refuses every licence install and reports no valid licence.
 */
package com.atlassian.upm.rest;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("{pluginKey}-key/license")
@Produces("application/vnd.atl.plugins+json")
public class StandInLicenseResource {

	/** The plug-in's licence state: never valid, never active. */
	@GET
	public String getLicense(@PathParam("pluginKey") String pluginKey) {
		return "{\"pluginKey\":\"" + pluginKey + "\",\"valid\":false,\"active\":false}";
	}

	/** Installing a licence: refused, whatever is sent. */
	@PUT
	public Response putLicense(@PathParam("pluginKey") String pluginKey, String body) {
		return Response.status(Response.Status.BAD_REQUEST)
				.entity("{\"subCode\":\"upm.plugin.license.error.invalid.update\",\"pluginKey\":\"" + pluginKey + "\"}").build();
	}
}

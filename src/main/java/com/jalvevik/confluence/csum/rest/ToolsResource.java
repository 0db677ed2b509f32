/*
 * Exposes REST endpoints under tools/groupnamefixer that report the cluster-wide status of the bad
 * group tools and return the stored bad group count. Further endpoints start, stop and report
 * progress for a finder and a fixer. Every handler first calls authenticateEndpointForAdmin with
 * the request, a null second argument and the read-only allow flag. On rejection it returns the
 * bean's response code and reason without touching any tool. Accepted requests are delegated:
 * status and count are read through ICSUMActiveObjectService, while launch, stop and progress go
 * through CSUMToolManager.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMBadGroupToolStatus;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.CSUMToolManager;
import com.jalvevik.confluence.csum.util.OpStatus;
import com.jalvevik.confluence.csum.util.ToolRequest;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * REST /tools end point - admin-only endpoints to run, stop and monitor the Bad Group Name Finder and Fixer
 */
@Path("tools")
@RequiresLicensedConfluenceAccess
@ReadOnlyAccessAllowed
@Deprecated
public class ToolsResource extends AbstractCSUMRestResource {

    /**
     * Source of the persisted bad group tool status record and the stored bad group count.
     */
    private ICSUMActiveObjectService fAo;
    /**
     * Handles launching, stopping, progress and local-node checks for both tools. The status
     * endpoint also asks it to reset a stuck task before reading.
     */
    private CSUMToolManager fToolAccessMgr;

    public ToolsResource(CSUMToolManager toolMgr,
            ICSUMActiveObjectService ao,
            SpaceManager spaceManager,
            CSUMPermissionUtil permissionUtil, XsrfTokenService xsrfTokenService,
            ICSUMCacheManager cacheManager, @ComponentImport AccessModeService accessModeService) {
        super(spaceManager, permissionUtil, xsrfTokenService, cacheManager, accessModeService);
        fAo = ao;
        fToolAccessMgr = toolMgr;
    }

    /**
     * GET request to find the status of the Bad Group Name Fixer
     *
     * <p>
     * request: GET tools/groupnamefixer/status
     * </p>
     *
     * <p>
     * response: application/json {status, user, updated, localFinderRunning, localFixerRunning}
     * (the local flags only while RUNNING) || HTTP 404
     * </p>
     */
    @GET
    @Path("groupnamefixer" + "/" + "status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClusterGroupFixerStatus(@Context HttpServletRequest hsr) {

        // Every endpoint in this class passes these same arguments, including the ones that launch
        // or stop a tool.
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            // Rejected requests get the status code chosen by authentication, with its reject
            // reason as the entity.
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // clean up stale status
            fToolAccessMgr.resetIfTaskStuck();
            // Read only after resetIfTaskStuck, so any change that call makes to the stored status
            // is already in this response. Swapping the two calls would report the stale state for
            // one more request.
            CSUMBadGroupToolStatus clusterStatus = this.fAo.getBadGroupToolStatus();
            // A null record means no tool status has been stored yet. That case is answered with
            // 404 and no body.
            if (clusterStatus != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("status", clusterStatus.getStatus());
                data.put("user", clusterStatus.getInitUser());
                data.put("updated", clusterStatus.getLastUpdated());
                // Compares against OpStatus.RUNNING.name(), so the stored status must be exactly
                // that string. The constant-first form also copes with a null status without
                // throwing.
                if (OpStatus.RUNNING.name().equals(clusterStatus.getStatus())) {
                    // Each flag covers only the node serving this request. Two requests handled by
                    // different cluster nodes can therefore return different flags for the same
                    // stored status.
                    data.put("localFinderRunning", this.fToolAccessMgr.isRunningOnLocalNode(
                            CSUMToolManager.ToolKey.BAD_GROUP_FINDER));
                    data.put("localFixerRunning", this.fToolAccessMgr.isRunningOnLocalNode(
                            CSUMToolManager.ToolKey.BADGROUP_FIXER));
                }
                response = Response.ok(data).build();
            } else {
                response = Response.status(Response.Status.NOT_FOUND).build();
            }
        }
        return response;
    }

    /**
     * GET request returns known bad group count
     */
    @GET
    @Path("groupnamefixer" + "/" + "knowngroups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKnownBadGroupCount(@Context HttpServletRequest hsr) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // Taken straight from the persisted store, so it works whether or not a tool is
            // running. The int becomes the response body.
            int existingCount = fAo.getBadGroupCount();
            response = Response.ok(existingCount).build();
        }
        return response;
    }

    /**
     * GET request to launch the Bad Group Name Finder
     */
    @GET
    @Path("groupnamefixer" + "/" + "find")
    @Produces(MediaType.TEXT_PLAIN)
    public Response startBadGroupNameFinder(@Context HttpServletRequest hsr) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // The manager decides whether a launch is allowed. A refusal comes back as a
            // ToolRequest and is turned into a 400 with its message instead of an exception.
            ToolRequest req = fToolAccessMgr.requestBadGroupFinderLaunch();
            if (req.isSuccess()) {
                // 202
                response = Response.status(Response.Status.ACCEPTED).build();
            } else {
                response = Response.status(Response.Status.BAD_REQUEST).entity(req.getMessage()).build();
            }
        }
        return response;
    }

    /**
     * DELETE request to stop the bad group name finder
     */
    @DELETE
    @Path("groupnamefixer" + "/" + "find")
    @Produces(MediaType.TEXT_PLAIN)
    public Response stopBadGroupNameFinder(@Context HttpServletRequest hsr) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // Nothing from this call is inspected. The response is 200 whether or not a finder was
            // running.
            fToolAccessMgr.requestBadGroupFinderStop();
            response = Response.ok().build();
        }
        return response;
    }

    /**
     * GET endpoint to extract the Bad Group Name Finder progress info
     *
     * <p>
     * request: GET tools/groupnamefixer/find/progress</p>
     *
     * <p>
     * response: application/json {}</p>
     */
    @GET
    @Path("groupnamefixer" + "/" + "find/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBadGroupNameFinderProgress(@Context HttpServletRequest hsr) {
        // - do authentication
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // The progress map is passed through as the JSON body. Its keys and values are chosen
            // by CSUMToolManager.
            Map<String, Object> finderProgress = fToolAccessMgr.getBadGroupFinderProgress();
            response = Response.ok(finderProgress).build();
        }
        return response;
    }

    /**
     * GET request to launch the Bad Group Name Fixer
     */
    @GET
    @Path("groupnamefixer" + "/" + "fix")
    @Produces(MediaType.TEXT_PLAIN)
    public Response startBadGroupNameFixer(@Context HttpServletRequest hsr) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // Same contract as the finder launch: 202 with an empty body on success, or 400 with
            // the manager's message otherwise.
            ToolRequest req = fToolAccessMgr.requestBadGroupFixerLaunch();
            if (req.isSuccess()) {
                // 202
                response = Response.status(Response.Status.ACCEPTED).build();
            } else {
                response = Response.status(Response.Status.BAD_REQUEST).entity(req.getMessage()).build();
            }
        }
        return response;
    }

    /**
     * DELETE request to stop the bad group name fixer
     */
    @DELETE
    @Path("groupnamefixer" + "/" + "fix")
    @Produces(MediaType.TEXT_PLAIN)
    public Response stopBadGroupNameFixer(@Context HttpServletRequest hsr) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // Like the finder stop, the outcome is not examined and the answer is always 200 once
            // authenticated.
            fToolAccessMgr.requestBadGroupFixerStop();
            response = Response.ok().build();
        }
        return response;
    }

    /**
     * GET endpoint to extract the Bad Group Name fixer progress info
     *
     * <p>
     * request: GET tools/groupnamefixer/fix/progress</p>
     *
     * <p>
     * response: application/json {}</p>
     */
    @GET
    @Path("groupnamefixer" + "/" + "fix/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBadGroupNameFixerProgress(@Context HttpServletRequest hsr) {
        // - do authentication
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            // The fixer's progress comes from its own manager call, separate from the finder's
            // map.
            Map<String, Object> fixerProgress = fToolAccessMgr.getBadGroupFixerProgress();
            response = Response.ok(fixerProgress).build();
        }
        return response;
    }
}

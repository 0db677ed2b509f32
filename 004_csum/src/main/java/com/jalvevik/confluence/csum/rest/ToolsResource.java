/*
 * REST endpoints that let an administrator start, stop and watch the bad group finder and fixer
 * tools. Every endpoint first rejects the request with 401 unless both the XSRF token and the
 * caller's admin rights check out. Start and stop requests are passed to CSUMToolManager. A start
 * returns 202 on success, or 400 with the manager's message. Status and progress are read back
 * from the stored cluster status and the manager's progress maps, so a client starts a tool and
 * then polls the progress endpoint.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.jalvevik.confluence.csum.ao.CSUMBadGroupToolStatus;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.CSUMToolManager;
import com.jalvevik.confluence.csum.util.OpStatus;
import com.jalvevik.confluence.csum.util.ToolRequest;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST endpoints for starting, stopping and monitoring the bad group name finder and fixer tools.
 */

@ReadOnlyAccessAllowed
@Path("tools")
@RequiresLicensedConfluenceAccess
public class ToolsResource extends AbstractCSUMRestResource {

    /**
     * Holds the stored cluster-wide tool status and the running count of known bad groups.
     */
    private ICSUMActiveObjectService fAo;
    /**
     * Launches, stops and reports on the two tools, and knows whether a tool is running on this
     * node.
     */
    private CSUMToolManager fToolAccessMgr;

    public ToolsResource(CSUMToolManager toolMgr,
                         PermissionManager pm,
                         ICSUMActiveObjectService ao,
                         SpaceManager spaceManager,
                         CSUMPermissionUtil permissionUtil,
                         XsrfTokenService tokenService) {
        super(spaceManager, permissionUtil, tokenService, pm);
        fAo = ao;
        fToolAccessMgr = toolMgr;
    }

    @GET
    @Path("groupnamefixer/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClusterGroupFixerStatus(@Context HttpServletRequest hsr){
        // The token is checked before admin rights, and either failure gives the same bare 401.
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        Response response = null;
        // The stuck-task reset runs before the status is read, so any reset it performs shows up
        // in this response.
        fToolAccessMgr.resetIfTaskStuck();
        CSUMBadGroupToolStatus clusterStatus = fAo.getBadGroupToolStatus();
        // No stored status record yields 404, which a client can treat as no tool run recorded.
        if(clusterStatus != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("status", clusterStatus.getStatus());
            data.put("user", clusterStatus.getInitUser());
            data.put("updated", clusterStatus.getLastUpdated());

            // The stored status is a string compared with the enum name, so the per-node flags are
            // added only while the status reads exactly "RUNNING".
            if(OpStatus.RUNNING.name().equals(clusterStatus.getStatus())) {
                // Both flags are reported because the cluster status alone does not say which node
                // is doing the work.
                data.put("localFinderRunning", fToolAccessMgr.isRunningOnLocalNode(CSUMToolManager.ToolKey.BAD_GROUP_FINDER));
                data.put("localFixerRunning", fToolAccessMgr.isRunningOnLocalNode(CSUMToolManager.ToolKey.BADGROUP_FIXER));
            }

            response = Response.ok(data).build();
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @GET
    @Path("groupnamefixer/knowngroups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKnownBadGroupCount(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }

        // The count is returned as a bare JSON number, not wrapped in an object.
        int existingCount = fAo.getBadGroupCount();
        Response response = Response.ok(existingCount).build();
        return response;
    }

    @GET
    @Path("groupnamefixer/find")
    @Produces(MediaType.TEXT_PLAIN)
    public Response startBadGroupNameFinder(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        Response response = null;
        // The manager decides whether a launch is allowed and returns the outcome with a message
        // used for the 400 body.
        ToolRequest req = fToolAccessMgr.requestBadGroupFinderLaunch();

        if(req.isSuccess()) {
            // 202 only reports that the launch request was accepted; the client follows the run
            // through find/progress.
            response = Response.status(Response.Status.ACCEPTED).build();
        } else {
            response = Response.status(Response.Status.BAD_REQUEST).entity(req.getMessage()).build();
        }
        return response;
    }

    @DELETE
    @Path("groupnamefixer/find")
    @Produces(MediaType.TEXT_PLAIN)
    public Response stopBadGroupNameFinder(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        // The stop request returns 200 whatever the manager does with it; no outcome is passed
        // back.
        fToolAccessMgr.requestBadGroupFinderStop();
        Response response = Response.ok().build();
        return response;
    }

    @GET
    @Path("groupnamefixer/find/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBadGroupNameFinderProgress(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        // The manager's progress map is returned as JSON without changes, so its keys are the
        // client's field names.
        Map<String, Object> finderProgress = fToolAccessMgr.getBadGroupFinderProgress();
        Response response = Response.ok(finderProgress).build();
        return response;
    }


    @GET
    @Path("groupnamefixer/fix")
    @Produces(MediaType.TEXT_PLAIN)
    public Response startBadGroupNameFixer(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        Response response = null;
        // Same flow as the finder launch: the manager decides, and a refusal becomes 400 with its
        // message.
        ToolRequest req = fToolAccessMgr.requestBadGroupFixerLaunch();

        if(req.isSuccess()) {
            response = Response.status(Response.Status.ACCEPTED).build();
        } else {
            response = Response.status(Response.Status.BAD_REQUEST).entity(req.getMessage()).build();
        }
        return response;
    }

    @DELETE
    @Path("groupnamefixer/fix")
    @Produces(MediaType.TEXT_PLAIN)
    public Response stopBadGroupNameFixer(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        // As with the finder, stop always answers 200 once the caller passes the checks.
        fToolAccessMgr.requestBadGroupFixerStop();
        Response response = Response.ok().build();
        return response;
    }

    @GET
    @Path("groupnamefixer/fix/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBadGroupNameFixerProgress(@Context HttpServletRequest hsr){
        if(isTokenInvalid(hsr) || !isCurrentUserAdminOrSystemAdmin()){
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        // Passed through unchanged, like the finder progress.
        Map<String, Object> fixerProgress = fToolAccessMgr.getBadGroupFixerProgress();
        Response response = Response.ok(fixerProgress).build();
        return response;
    }
}

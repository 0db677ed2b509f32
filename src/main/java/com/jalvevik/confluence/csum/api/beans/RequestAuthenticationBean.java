/*
 * Carries the outcome of authenticating a request: a flag, an HTTP status code and a reason, each
 * set separately by the caller.
 */
package com.jalvevik.confluence.csum.api.beans;

import javax.ws.rs.core.Response;

/**
 * Data object to store the authentication status, response code and reject reason of a request.
 *
 */
public class RequestAuthenticationBean {

  private boolean fIsAuthenticated = false;
  /**
   * A new instance starts as rejected with 401 and a null reason. Marking it authenticated leaves
   * the code unchanged, so callers set both.
   */
  private int fResponseCode = Response.Status.UNAUTHORIZED.getStatusCode();
  private String fRejectReason;
  
  public boolean isAuthenticated() {
    return fIsAuthenticated;
  }
  
  public void setIsAuthenticated(boolean isAuthenticated) {
    this.fIsAuthenticated = isAuthenticated;
  }
  
  public int getResponseCode() {
    return fResponseCode;
  }

  public void setResponseCode(int responseCode) {
    this.fResponseCode = responseCode;
  }

  public String getRejectReason() {
    return fRejectReason;
  }

  public void setRejectReason(String rejectReason) {
    this.fRejectReason = rejectReason;
  }

}

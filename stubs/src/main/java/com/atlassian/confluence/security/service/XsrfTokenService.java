/* Stand-in for Confluence's XsrfTokenService (the host; not rebuilt). */
package com.atlassian.confluence.security.service;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfTokenService {
	boolean hasValidToken(HttpServletRequest request);
}

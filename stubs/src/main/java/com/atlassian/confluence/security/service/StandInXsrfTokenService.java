/* Stand-in for Confluence's XsrfTokenService (the host; not rebuilt). */
package com.atlassian.confluence.security.service;

import java.security.SecureRandom;
import java.util.HexFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * A request is valid when it has the header "X-Atlassian-Token: no-check", or an atl_token header or
 * parameter equal to the token this service issued for the request's HTTP session.
 */
public class StandInXsrfTokenService implements XsrfTokenService {
	public static final String TOKEN_NAME = "atl_token";
	public static final String NO_CHECK_HEADER = "X-Atlassian-Token";
	static final String SESSION_ATTRIBUTE = StandInXsrfTokenService.class.getName() + ".token";

	private final SecureRandom fRandom = new SecureRandom();

	/** The session's token (creating the session and the token when missing). */
	public String generateToken(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		synchronized (session) {
			Object token = session.getAttribute(SESSION_ATTRIBUTE);
			if (token == null) {
				byte[] bytes = new byte[20];
				fRandom.nextBytes(bytes);
				token = HexFormat.of().formatHex(bytes);
				session.setAttribute(SESSION_ATTRIBUTE, token);
			}
			return (String) token;
		}
	}

	@Override
	public boolean hasValidToken(HttpServletRequest request) {
		if ("no-check".equalsIgnoreCase(request.getHeader(NO_CHECK_HEADER))) {
			return true;
		}
		HttpSession session = request.getSession(false);
		Object issued = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
		String given = request.getHeader(TOKEN_NAME);
		if (given == null) {
			given = request.getParameter(TOKEN_NAME);
		}
		return issued != null && issued.equals(given);
	}
}

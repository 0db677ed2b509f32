/* Stand-in for Confluence's dashboard page (the host; not rebuilt): like Confluence's page header, it carries the
 * atl_token that the XSRF service issued for the session, which REST calls of that session may send. */
package standin;

import java.io.IOException;

import com.atlassian.confluence.security.service.StandInXsrfTokenService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class DashboardServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final transient StandInXsrfTokenService fTokens;

	public DashboardServlet(StandInXsrfTokenService tokens) {
		fTokens = tokens;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<!DOCTYPE html>\n<html><head><title>Confluence stand-in</title>\n<meta id=\"atlassian-token\" name=\"atlassian-token\" content=\""
				+ fTokens.generateToken(request) + "\"></head>\n<body><p>Confluence stand-in with CSUM</p></body></html>\n");
	}
}

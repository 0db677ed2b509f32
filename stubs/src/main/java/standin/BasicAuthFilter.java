/* Stand-in for Confluence's login (the host; not rebuilt): HTTP Basic against the stand-in's store,
 * the user put on AuthenticatedUserThreadLocal for the request. */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class BasicAuthFilter implements Filter {
	private final Store fStore;

	public BasicAuthFilter(Store store) {
		fStore = store;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String header = ((HttpServletRequest) request).getHeader("Authorization");
		ConfluenceUser user = null;
		// Only HTTP Basic is read, with no session login; a request without it runs anonymous,
		// with a null user.
		if (header != null && header.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			user = fStore.authenticate(pair[0], pair.length > 1 ? pair[1] : null);
			if (user == null) {
				HttpServletResponse http = (HttpServletResponse) response;
				http.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
				http.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}
		AuthenticatedUserThreadLocal.set(user);
		try {
			chain.doFilter(request, response);
		} finally {
			AuthenticatedUserThreadLocal.reset();
		}
	}
}

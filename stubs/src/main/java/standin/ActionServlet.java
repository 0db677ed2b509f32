/*
 * Stand-in for Confluence's action dispatch (the host; not rebuilt): runs the plug-in's xwork actions as Confluence
 * does. The descriptor's <xwork> packages map <namespace>/<name>.action to an action class and method; per request the
 * action is created and autowired by type from the plug-in's Spring context, the request parameters are set on its
 * setters, Struts' ActionContext and ServletActionContext are bound to the request and response, the action's
 * isPermitted() is checked (result "notpermitted", or a Basic-auth challenge for an anonymous user), the mapped method
 * runs, and the result's Velocity view is rendered with $action and $req in the context (references HTML-escaped).
 * A null result means the action wrote the response itself.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.struts2.ActionContext;
import org.apache.struts2.ServletActionContext;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(ActionServlet.class);

	/** One action of the descriptor: its class, method and results (the package's global results included). */
	private record Mapping(Class<?> type, String method, Map<String, String> results) {
	}

	private final transient Map<String, Mapping> fActions = new HashMap<>();
	private final transient AutowireCapableBeanFactory fBeans;
	private final transient VelocityEngine fVelocity = new VelocityEngine();

	/** Reads the actions of the descriptor's <xwork> element (null: none); actions are autowired from the beans. */
	public ActionServlet(Element xwork, AutowireCapableBeanFactory beans) throws ClassNotFoundException {
		fBeans = beans;
		NodeList packages = xwork == null ? null : xwork.getElementsByTagName("package");
		for (int p = 0; packages != null && p < packages.getLength(); p++) {
			Element pkg = (Element) packages.item(p);
			Map<String, String> globals = results(pkg.getElementsByTagName("global-results"));
			NodeList actions = pkg.getElementsByTagName("action");
			for (int a = 0; a < actions.getLength(); a++) {
				Element action = (Element) actions.item(a);
				Map<String, String> results = new HashMap<>(globals);
				results.putAll(results(action.getElementsByTagName("result")));
				String method = action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method");
				fActions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name"),
						new Mapping(Class.forName(action.getAttribute("class")), method, results));
			}
		}
		fVelocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		fVelocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		fVelocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		fVelocity.init();
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String path = req.getServletPath();
		Mapping mapping = fActions.get(path.substring(0, path.length() - ".action".length()));
		if (mapping == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Object action = fBeans.autowire(mapping.type(), AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
		ActionContext.of().bind();
		try {
			ServletActionContext.setRequest(req);
			ServletActionContext.setResponse(res);
			ServletActionContext.setServletContext(req.getServletContext());
			setParameters(action, req.getParameterMap());
			String result;
			if ((Boolean) mapping.type().getMethod("isPermitted").invoke(action)) {
				result = (String) mapping.type().getMethod(mapping.method()).invoke(action);
			} else if (AuthenticatedUserThreadLocal.get() == null) {
				res.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
				res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else {
				res.setStatus(HttpServletResponse.SC_FORBIDDEN);
				result = "notpermitted";
			}
			if (result != null && !res.isCommitted()) {
				render(mapping, path, result, action, req, res);
			}
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		} finally {
			ActionContext.clear();
		}
	}

	private void render(Mapping mapping, String path, String result, Object action, HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		String view = mapping.results().get(result);
		if (view == null) {
			throw new ServletException("No result defined for action " + path + " and result " + result);
		}
		VelocityContext context = new VelocityContext();
		context.put("action", action);
		context.put("req", req);
		EventCartridge escaping = new EventCartridge();
		escaping.addEventHandler((ReferenceInsertionEventHandler) (ctx, reference, value) -> value == null ? null
				: StringEscapeUtils.escapeHtml4(value.toString()));
		escaping.attachToContext(context);
		res.setContentType("text/html;charset=UTF-8");
		fVelocity.getTemplate(view.startsWith("/") ? view.substring(1) : view).merge(context, res.getWriter());
	}

	/** Sets each request parameter on the action's one-argument setter of that name whose type the value converts to. */
	private static void setParameters(Object action, Map<String, String[]> parameters) {
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			String name = parameter.getKey();
			if (name.isEmpty()) {
				continue;
			}
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method method : action.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterCount() == 1) {
					Object value = convert(method.getParameterTypes()[0], parameter.getValue());
					if (value != null) {
						try {
							method.invoke(action, value);
						} catch (ReflectiveOperationException | RuntimeException e) {
							LOG.warn("Parameter {} not set: {}", name, e.getCause() != null ? e.getCause() : e);
						}
						break;
					}
				}
			}
		}
	}

	private static Object convert(Class<?> type, String[] values) {
		String value = values.length == 0 ? "" : values[0];
		try {
			if (type == String[].class) {
				return values;
			} else if (type == String.class) {
				return value;
			} else if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value.trim());
			}
		} catch (NumberFormatException e) {
			LOG.debug("Parameter value {} is not a {}", value, type.getSimpleName());
		}
		return null;
	}

	private static Map<String, String> results(NodeList parents) {
		Map<String, String> results = new HashMap<>();
		for (int i = 0; i < parents.getLength(); i++) {
			Element parent = (Element) parents.item(i);
			NodeList nodes = "result".equals(parent.getTagName()) ? null : parent.getElementsByTagName("result");
			if (nodes == null) {
				results.put(parent.getAttribute("name").isEmpty() ? "success" : parent.getAttribute("name"), parent.getTextContent().trim());
			} else {
				results.putAll(results(nodes));
			}
		}
		return results;
	}
}

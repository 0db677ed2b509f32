/*
 * Stand-in for Confluence itself (the host program; not rebuilt): reads the plug-in's descriptor,
 * starts the host's services and the plug-in's Spring context, migrates the ActiveObjects entities,
 * runs the upgrade tasks and serves the REST resources on http://localhost:<port>.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.StandInActiveObjects;
import com.atlassian.cache.StandInCacheManager;
import com.atlassian.confluence.api.service.accessmode.StandInAccessModeService;
import com.atlassian.confluence.api.service.people.StandInPersonService;
import com.atlassian.confluence.compat.api.service.accessmode.StandInAccessModeCompatService;
import com.atlassian.confluence.mail.notification.StandInNotificationsSender;
import com.atlassian.confluence.pages.StandInPageManager;
import com.atlassian.confluence.security.StandInPermissionManager;
import com.atlassian.confluence.security.service.StandInXsrfTokenService;
import com.atlassian.confluence.setup.StandInBootstrapManager;
import com.atlassian.confluence.spaces.StandInSpaceManager;
import com.atlassian.confluence.status.service.StandInSystemInformationService;
import com.atlassian.confluence.user.StandInUserAccessor;
import com.atlassian.crowd.embedded.api.StandInCrowd;
import com.atlassian.event.api.StandInEventPublisher;
import com.atlassian.plugin.StandInPluginAccessor;
import com.atlassian.plugins.whitelist.StandInOutboundWhitelist;
import com.atlassian.sal.api.StandInApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.StandInI18nResolver;
import com.atlassian.sal.api.pluginsettings.StandInPluginSettingsFactory;
import com.atlassian.sal.api.transaction.StandInTransactionTemplate;
import com.atlassian.upm.api.license.StandInPluginLicenseManager;

import jakarta.ws.rs.Path;

public final class ConfluenceStandIn implements AutoCloseable {
	public static final String PLUGIN_PACKAGE = "com.jalvevik.confluence.csum";
	/** Jersey warns that resource instances are no providers; they are served as resources all the same. */
	private static final Logger JERSEY_PROVIDERS = Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

	static {
		JERSEY_PROVIDERS.setLevel(Level.SEVERE);
	}

	private final AnnotationConfigApplicationContext fHost = new AnnotationConfigApplicationContext();
	private final AnnotationConfigApplicationContext fPlugin = new AnnotationConfigApplicationContext();
	private final Server fServer;
	private final StandInActiveObjects fAo;

	private ConfluenceStandIn(int port, File home) throws Exception {
		Element descriptor = readDescriptor();
		String pluginKey = descriptor.getAttribute("key");
		Store store;
		// Users, groups and permissions come from /standin-seed.txt on the classpath, not from the
		// host's user directories.
		try (InputStream seed = ConfluenceStandIn.class.getResourceAsStream("/standin-seed.txt")) {
			store = Store.fromSeed(seed);
		}
		StandInEventPublisher events = new StandInEventPublisher();
		store.setEventSink(events::publish);
		// ActiveObjects runs on its own H2 database under home/ao, not the host's database, and
		// the entities are migrated and upgrade tasks run once, at start, before the plug-in's
		// context is built.
		fAo = StandInActiveObjects.inFolder(new File(home, "ao"));
		Object[] services = { store, events, fAo, new StandInUserAccessor(store), new com.atlassian.user.StandInGroupManager(store),
				new StandInCrowd(store), new StandInSpaceManager(store), new StandInPermissionManager(store), new StandInPageManager(store),
				new StandInPersonService(store), new StandInTransactionTemplate(), new StandInCacheManager(),
				new StandInPluginSettingsFactory(), new StandInI18nResolver(child(descriptor, "resource").getAttribute("location")),
				new StandInApplicationProperties(this::getBaseUrl), new StandInBootstrapManager(home),
				new StandInNotificationsSender(new File(home, "outbox"), "templates/email"), new StandInXsrfTokenService(),
				new StandInPluginLicenseManager(pluginKey), new StandInOutboundWhitelist(), new StandInPluginAccessor(pluginKey, version(descriptor)),
				new StandInAccessModeService(), new StandInAccessModeCompatService(), new StandInSystemInformationService() };
		for (Object service : services) {
			registerService(service);
		}
		fHost.refresh();
		ComponentLocator.setBeanFactory(fHost);

		Element ao = child(descriptor, "ao");
		List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
		for (String task : texts(ao, "upgradeTask")) {
			// Upgrade tasks are built by constructor autowiring from the host's beans only, since
			// the plug-in's context does not exist yet.
			tasks.add((ActiveObjectsUpgradeTask) fHost.getAutowireCapableBeanFactory()
					.autowire(Class.forName(task), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
		}
		List<Class<? extends net.java.ao.RawEntity<?>>> entities = new ArrayList<>();
		for (String entity : texts(ao, "entity")) {
			entities.add(entityClass(entity));
		}
		fAo.migrateAndUpgrade(entities, tasks);

		fPlugin.setParent(fHost);
		fPlugin.scan(PLUGIN_PACKAGE);
		fPlugin.refresh();

		Element rest = child(descriptor, "rest");
		ResourceConfig resources = new ResourceConfig().register(MultiPartFeature.class);
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
		for (String pkg : texts(rest, "package")) {
			scanner.findCandidateComponents(pkg).forEach(bean -> resources.registerInstances(
					fPlugin.getAutowireCapableBeanFactory().createBean(load(bean.getBeanClassName()))));
		}
		fServer = new Server();
		ServerConnector connector = new ServerConnector(fServer);
		connector.setHost("localhost");
		connector.setPort(port);
		fServer.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(new FilterHolder(new BasicAuthFilter(store)), "/*", null);
		context.addServlet(new ServletHolder(new ServletContainer(resources)),
				"/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
		context.addServlet(new ServletHolder(new DashboardServlet(fHost.getBean(StandInXsrfTokenService.class))), "");
		context.addServlet(new ServletHolder(new ActionServlet(child(descriptor, "xwork"), fPlugin.getAutowireCapableBeanFactory())), "*.action");
		context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(com.atlassian.upm.rest.StandInLicenseResource.class))), "/rest/plugins/1.0/*");
		fServer.setHandler(context);
		fServer.start();
	}

	/** Starts the host with the plug-in on the port (0: any free port), keeping its data under the home folder. */
	public static ConfluenceStandIn start(int port, File home) throws Exception {
		return new ConfluenceStandIn(port, home);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("csum.standin.port", 8090);
		File home = new File(System.getProperty("csum.standin.home", "standin-home"));
		ConfluenceStandIn standIn = start(port, home);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
		System.out.println("Confluence stand-in with CSUM at " + standIn.getBaseUrl() + " (home " + home.getAbsolutePath() + ")");
		standIn.fServer.join();
	}

	public String getBaseUrl() {
		return "http://localhost:" + ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
	}

	/** The plug-in's Spring context, as another plug-in sees its exported services. */
	public AnnotationConfigApplicationContext getPluginContext() {
		return fPlugin;
	}

	/** The host's services (the stand-in's store, licence manager, outbox, ...). */
	public <T> T getService(Class<T> type) {
		return fHost.getBean(type);
	}

	@Override
	public void close() {
		try {
			fServer.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			ComponentLocator.setBeanFactory(null);
			fPlugin.close();
			fHost.close();
			fAo.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void registerService(Object service) {
		Class<Object> type = (Class<Object>) service.getClass();
		fHost.registerBean(type, () -> service);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Class<? extends net.java.ao.RawEntity<?>> entityClass(String name) throws ClassNotFoundException {
		return (Class) Class.forName(name);
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element readDescriptor() throws Exception {
		try (InputStream in = ConfluenceStandIn.class.getResourceAsStream("/atlassian-plugin.xml")) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return doc.getDocumentElement();
		}
	}

	private static String version(Element descriptor) {
		return texts(child(descriptor, "plugin-info"), "version").get(0);
	}

	private static Element child(Element parent, String name) {
		return (Element) parent.getElementsByTagName(name).item(0);
	}

	private static List<String> texts(Element parent, String name) {
		List<String> texts = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent().trim());
		}
		return texts;
	}
}

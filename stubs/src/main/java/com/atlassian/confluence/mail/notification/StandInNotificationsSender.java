/* Stand-in for Confluence's NotificationsSender (the host; not rebuilt): mails go to an outbox folder. */
package com.atlassian.confluence.mail.notification;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Renders the named Velocity template (looked up on the classpath in the template folder given)
 * and writes the mail (To, Subject, a blank line, the body) as a file mail-N.eml
 * into the outbox folder.
 */
public class StandInNotificationsSender implements NotificationsSender {
	private final File fOutbox;
	private final String fTemplateFolder;
	private final VelocityEngine fVelocity = new VelocityEngine();
	private final AtomicLong fCounter = new AtomicLong();

	public StandInNotificationsSender(File outbox, String templateFolder) {
		fOutbox = outbox.getAbsoluteFile();
		fOutbox.mkdirs();
		fTemplateFolder = templateFolder;
		fVelocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		fVelocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		fVelocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		fVelocity.init();
	}

	public File getOutbox() {
		return fOutbox;
	}

	@Override
	public void sendNotification(String recipientName, Map<String, Object> context, NotificationData data, Object options) {
		VelocityContext vc = new VelocityContext();
		data.getCommonContext().forEach(vc::put);
		if (context != null) {
			context.forEach(vc::put);
		}
		Template template = fVelocity.getTemplate(fTemplateFolder + "/" + data.getTemplateName(), "UTF-8");
		StringWriter body = new StringWriter();
		template.merge(vc, body);

		ConfluenceUser user = data.getUser();
		String to = user != null && user.getEmail() != null ? user.getEmail() : recipientName;
		String mail = "To: " + to + "\r\n"
				+ "Subject: " + (data.getSubject() == null ? "" : data.getSubject()) + "\r\n"
				+ "Content-Type: text/html; charset=UTF-8\r\n"
				+ "\r\n" + body;
		File file = new File(fOutbox, "mail-" + System.currentTimeMillis() + "-" + fCounter.incrementAndGet() + ".eml");
		try {
			Files.writeString(file.toPath(), mail, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

/* Stand-in for Confluence's NotificationData (the host; not rebuilt). */
package com.atlassian.confluence.mail.notification.listeners;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.confluence.user.ConfluenceUser;

/** What a notification mail says: the recipient user, the subject, the template name and the template's context. */
public class NotificationData {
	private final ConfluenceUser user;
	private final boolean shouldNotifyOnOwnActions;
	private final Object content;
	private final Map<String, Object> commonContext = new LinkedHashMap<>();
	private String subject;
	private String templateName;

	public NotificationData(ConfluenceUser user, boolean shouldNotifyOnOwnActions, Object content) {
		this.user = user;
		this.shouldNotifyOnOwnActions = shouldNotifyOnOwnActions;
		this.content = content;
	}

	public void addToContext(String key, Object value) {
		commonContext.put(key, value);
	}

	/** The template's context (live). */
	public Map<String, Object> getCommonContext() {
		return commonContext;
	}

	public ConfluenceUser getUser() {
		return user;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
}

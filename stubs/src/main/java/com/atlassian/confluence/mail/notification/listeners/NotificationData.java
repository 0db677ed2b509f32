/* Stand-in for Confluence's NotificationData (the host; not rebuilt). */
package com.atlassian.confluence.mail.notification.listeners;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.confluence.user.ConfluenceUser;

/** What a notification mail says: the recipient user, the subject, the template name and the template's context. */
public class NotificationData {
	private final ConfluenceUser fUser;
	private final Map<String, Object> fCommonContext = new LinkedHashMap<>();
	private String fSubject;
	private String fTemplateName;

	public NotificationData(ConfluenceUser user, boolean shouldNotifyOnOwnActions, Object content) {
		fUser = user;
	}

	public void addToContext(String key, Object value) {
		fCommonContext.put(key, value);
	}

	/** The template's context (live). */
	public Map<String, Object> getCommonContext() {
		return fCommonContext;
	}

	public ConfluenceUser getUser() {
		return fUser;
	}

	public String getSubject() {
		return fSubject;
	}

	public void setSubject(String subject) {
		fSubject = subject;
	}

	public String getTemplateName() {
		return fTemplateName;
	}

	public void setTemplateName(String templateName) {
		fTemplateName = templateName;
	}
}

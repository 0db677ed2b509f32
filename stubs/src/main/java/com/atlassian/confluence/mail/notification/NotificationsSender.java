/* Stand-in for Confluence's NotificationsSender (the host; not rebuilt). */
package com.atlassian.confluence.mail.notification;

import java.util.Map;

import com.atlassian.confluence.mail.notification.listeners.NotificationData;

public interface NotificationsSender {
	/** Renders the data's template with the context and mails it to the user of that name. */
	void sendNotification(String recipientName, Map<String, Object> context, NotificationData data, Object options);
}

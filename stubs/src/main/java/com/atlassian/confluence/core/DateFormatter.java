/* Stand-in for Confluence's DateFormatter (the host; not rebuilt). */
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
	public String formatDateTime(Date date) {
		return date == null ? "" : new SimpleDateFormat("dd MMM yyyy HH:mm").format(date);
	}
}

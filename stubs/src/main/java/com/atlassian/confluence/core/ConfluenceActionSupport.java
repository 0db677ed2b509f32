/* Stand-in for Confluence's ConfluenceActionSupport (the host; not rebuilt), on Struts 7's ActionSupport.
 * Its services are set through the setters, as the host autowires actions. */
package com.atlassian.confluence.core;

import java.util.Locale;

import org.apache.struts2.ActionSupport;
import org.apache.struts2.ServletActionContext;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.http.HttpServletRequest;

public class ConfluenceActionSupport extends ActionSupport {
	private static final long serialVersionUID = 1L;
	protected PermissionManager permissionManager;
	private UserAccessor fUserAccessor;
	private I18nResolver fI18n;
	private ApplicationProperties fApplicationProperties;

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		fUserAccessor = userAccessor;
	}

	public UserAccessor getUserAccessor() {
		return fUserAccessor;
	}

	public void setI18nResolver(I18nResolver i18n) {
		fI18n = i18n;
	}

	public void setApplicationProperties(ApplicationProperties applicationProperties) {
		fApplicationProperties = applicationProperties;
	}

	public ConfluenceUser getAuthenticatedUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	public HttpServletRequest getActiveRequest() {
		return ServletActionContext.getRequest();
	}

	/**
	 * A new Settings holding only the base URL is built on each call, unlike the host, which
	 * returns its stored global settings.
	 */
	public Settings getGlobalSettings() {
		return new Settings(fApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
	}

	public DateFormatter getDateFormatter() {
		return new DateFormatter();
	}

	/**
	 * Always Locale.UK here, where the host gives the user's own locale.
	 */
	@Override
	public Locale getLocale() {
		return Locale.UK;
	}

	@Override
	public String getText(String key) {
		return fI18n == null ? key : fI18n.getText(key);
	}

	public void addActionError(String key, Object... args) {
		addActionError(fI18n == null ? key : fI18n.getText(key, java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new)));
	}
}

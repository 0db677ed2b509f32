/*
 * Captures a throwable as serialisable fields (simple class name, localized message and a trimmed
 * stack trace) together with the plugin's version, for returning to a REST caller. The constructor
 * fills every field at once. If building the trace fails, the snippet helper logs the failure and
 * returns null instead of throwing.
 */
package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.plugin.PluginAccessor;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExceptionBean {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionBean.class);
    /**
     * Sets the upper bound on the number of stack trace lines copied into the snippet.
     */
    private static final int STACK_LINES = 20;

    private String exceptionName;
    private String exceptionMessage;
    private String stackTrace;
    private String pluginVersion;


    /**
     * e must be non-null because its class is read directly, and the plugin lookup by key must
     * resolve because its information is dereferenced in the same chain.
     */
    public ExceptionBean(Throwable e, PluginAccessor pluginAccessor) {
        exceptionName = e.getClass().getSimpleName();
        exceptionMessage = e.getLocalizedMessage();
        stackTrace = getExceptionSnippet(e);
        pluginVersion = pluginAccessor.getPlugin("com.example.confluence.permissionmgmt").getPluginInformation().getVersion();
    }

    private String getExceptionSnippet(Throwable exception) {
        String stack = null;
        if (exception != null) {
            try {
                StringBuilder sb = new StringBuilder();
                // The full trace text is split on newlines so that only the first STACK_LINES
                // lines are kept.
                String[] stackLines = ExceptionUtils.getStackTrace(exception).split("\n");
                // A header line made of the class name and the message comes before the trace
                // lines.
                sb.append(exception.getClass().getSimpleName()).append(": ").append(exception.getLocalizedMessage()).append(":\n");
                // Math.min caps the copy, so a 50-line trace keeps 20 lines and a 5-line trace
                // keeps all 5; each kept line ends in CRLF.
                for (int i = 0; i < Math.min(STACK_LINES, stackLines.length); i++) {
                    sb.append(stackLines[i]).append("\r\n");
                }
                stack = sb.toString();
            } catch (Exception e2) {
                LOG.error("An exception occurred while trying to get the referred exception details (yes really) : " + exception.getLocalizedMessage(), e2);
            }
        }
        return stack;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }
}

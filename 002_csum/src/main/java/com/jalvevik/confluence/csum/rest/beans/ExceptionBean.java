package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.plugin.PluginAccessor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This bean will be used by any REST resource, to communicate the details of any caught exception
 * back to the caller.
 */
@XmlRootElement(name="data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExceptionBean {
	
	private static final Logger LOG = LoggerFactory.getLogger(ExceptionBean.class);

	/**
	 * Caps how many stack trace lines go into the snippet. A 50-line trace gives the header line
	 * plus its first 20 lines.
	 */
	private static final int STACK_LINES = 20;

	private String exceptionName;
    private String exceptionMessage;
    private String stackTrace;
    private String pluginVersion;

	
    /**
     * The exception must not be null, because its class is read directly here. The version comes
     * from the plugin with the fixed key below, whichever plugin builds the bean.
     */
    public ExceptionBean( Throwable e, PluginAccessor pluginAccessor ) {
		this.exceptionName = e.getClass().getSimpleName();
		this.exceptionMessage = e.getLocalizedMessage();
		this.stackTrace = getExceptionSnippet( e );
		this.pluginVersion = pluginAccessor.getPlugin("example.vendor.confluence.permissionmgmt").getPluginInformation().getVersion();
	}
    
	/**
	 * Gets the exception details in a string format: the exception name and message followed
	 * by at most the first {@link #STACK_LINES} lines of its stack trace.
	 * @param exception the exception to describe
	 * @return the details, or null if there is no exception or they could not be built
	 */
	private String getExceptionSnippet( Throwable exception ){
        String stack = null;
        if ( exception != null ){
        	try {
                StringBuilder sb = new StringBuilder();
                // The trace is split on "\n", and each kept line is written back ending in "\r\n".
                String[] lines = ExceptionUtils.getStackTrace( exception ).split("\n");
                sb.append( exception.getClass().getSimpleName() ).append(": ").append( exception.getLocalizedMessage() ).append(":\n");
                // Math.min keeps the loop inside the array when the trace is shorter than
                // STACK_LINES.
                for( int i = 0; i < Math.min( STACK_LINES, lines.length ); i++ ) {
                    sb.append(lines[i]).append("\r\n");
                }
                stack = sb.toString();
            } catch (Exception e2) {
                LOG.error("An exception occurred while trying to get the referred exception details (yes really) : " + 
                	exception.getLocalizedMessage(), e2);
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

	public void setExceptionMessage(String exception) {
		this.exceptionMessage = exception;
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

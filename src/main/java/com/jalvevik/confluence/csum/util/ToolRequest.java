/*
 * Fixed pair of a success flag and a message, returned by the finder and fixer launch methods.
 */
package com.jalvevik.confluence.csum.util;

public class ToolRequest {
    private boolean fSuccess;
    private String fMessage;

    public ToolRequest(boolean success, String message) {
        fSuccess = success;
        fMessage = message;
    }
    public boolean isSuccess() {
        return fSuccess;
    }
    public String getMessage() {
        return fMessage;
    }
}

/*
 * Holds a response's status code, reason phrase and body text as plain mutable properties set one
 * by one through setters.
 */
package com.jalvevik.confluence.csum.api.beans;

public class RequestResponseBean {

    /**
     * Starts at -1, so getStatusCode returns -1 until setStatusCode is called, while the two
     * strings stay null.
     */
    private int statusCode = -1;
    private String reasonPhrase;
    private String content;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}

/*
 * Tracks commons-fileupload progress and keeps a whole-number percent done, recomputing it only at
 * 100000-byte steps or when all bytes are read.
 */
package com.jalvevik.confluence.csum.rest;

import java.io.Serializable;

import org.apache.commons.fileupload.ProgressListener;

public class FileUploadProgressListener implements ProgressListener, Serializable {

    private boolean fLengthKnown;
    private long fBytesRead;
    private long fContentLength;
    private int fPercentDone;

    public FileUploadProgressListener() {
    }

    public void update(final long pBytesRead, final long pContentLength, final int pItems) {
        if (!this.fLengthKnown && pContentLength > -1L) {
            this.fLengthKnown = true;
        }
        if (this.fLengthKnown) {
            // recompute the percentage once per 100000 bytes read and when all bytes are read
            final long chunk = 100000L;
            // The percent is computed only after a length has been seen. With length 250000, going
            // from 90000 to 150000 bytes crosses a step (1 > 0) and sets 60; 180000 keeps 60;
            // 250000 equals the length and sets 100. With length -1 the percent stays 0.
            if (pBytesRead / chunk > this.fBytesRead / chunk || pBytesRead == pContentLength) {
                this.fPercentDone = (int) Math.round(100.0 * pBytesRead / pContentLength);
            }
        }
        this.fBytesRead = pBytesRead;
        this.fContentLength = pContentLength;
    }

    public int getPercentDone() {
        return this.fPercentDone;
    }

    public long getContentLength() {
        return this.fContentLength;
    }

    public long getBytesRead() {
        return this.fBytesRead;
    }
}

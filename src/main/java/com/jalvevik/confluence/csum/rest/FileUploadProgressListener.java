/*
 * Tracks multipart upload progress as a commons-fileupload ProgressListener, keeping the latest
 * byte counts and a rounded percentage, which is only computed once a content length is known.
 */
package com.jalvevik.confluence.csum.rest;

import java.io.Serializable;

import org.apache.commons.fileupload2.core.ProgressListener;

public class FileUploadProgressListener implements ProgressListener, Serializable {
	private boolean fLengthKnown;
	// The percentage is recalculated after about every 100KB read and when all bytes are read
	private long fBytesRead;
	private long fContentLength;
	private int fPercentDone;

	public void update(long pBytesRead, long pContentLength, int pItems) {
		if (!fLengthKnown && pContentLength > -1) {
			fLengthKnown = true;
		}
		// Example: the previous count is 95,000 and the new one is 120,000 of 400,000. Since 1 >
		// 0, the percentage becomes round(30.0) = 30.
		if (fLengthKnown && ((pBytesRead / 100000) > (fBytesRead / 100000) || pBytesRead == pContentLength)) {
			fPercentDone = (int) Math.round(((100.00 * pBytesRead) / pContentLength));
		}
		fBytesRead = pBytesRead;
		fContentLength = pContentLength;
	}

	public int getPercentDone() {
		return fPercentDone;
	}

	public long getContentLength() {
		return fContentLength;
	}

	public long getBytesRead() {
		return fBytesRead;
	}
}

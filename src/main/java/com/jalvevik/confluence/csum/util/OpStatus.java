package com.jalvevik.confluence.csum.util;

/**
 * Run state reported by getStatus of both the finder and the fixer.
 */
public enum OpStatus {
    RUNNING, // the process is running
    IDLE, // first instantiation or shut down

    // process started but an exception occurred
    ERROR
}

/*
 * Checked exception for encryption failures, whose four constructors pass the message and cause
 * straight on to Exception.
 */
package com.jalvevik.confluence.csum.service;

public class CSUMEncryptionException extends Exception {
    public CSUMEncryptionException() {
        super();
    }

    public CSUMEncryptionException(String message) {
        super(message);
    }

    public CSUMEncryptionException(Throwable cause) {
        super(cause);
    }

    public CSUMEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}

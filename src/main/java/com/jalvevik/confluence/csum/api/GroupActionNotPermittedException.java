package com.jalvevik.confluence.csum.api;

/**
 * Checked exception declared by createGroup and deleteGroup in ITSpaceGroupUtil, so their callers
 * must catch or declare it.
 */
public class GroupActionNotPermittedException extends Exception {

    /**
     * Default serialversionuid.
     */
    private static final long serialVersionUID = 4011187902291343049L;

    /**
     * Constructor.
     */
    public GroupActionNotPermittedException() {
        super();
    }

    /**
     * Constructor with a message.
     * @param pMessage The message
     */
    public GroupActionNotPermittedException(final String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor with a throwable.
     * @param pThrowable The throwable.
     */
    public GroupActionNotPermittedException(final Throwable pThrowable) {
        // Given only a cause, the message becomes the cause's toString, or null for a null cause.
        super(pThrowable);
    }

    /**
     * Constructor with a message and a throwable.
     * @param pMessage The message
     * @param pThrowable The throwable
     */
    public GroupActionNotPermittedException(final String pMessage, final Throwable pThrowable) {
        super(pMessage, pThrowable);
    }
}

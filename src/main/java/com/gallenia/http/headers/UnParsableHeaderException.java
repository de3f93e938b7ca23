package com.gallenia.http.headers;

/**
 * An HTTP header, or an entry of one, cannot be parsed.
 *
 */
public class UnParsableHeaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnParsableHeaderException(final String msg) {
        super(msg);
    }

    /**
     * Keeps the NumberFormatException from a bad q as the cause.
     */
    public UnParsableHeaderException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }
}

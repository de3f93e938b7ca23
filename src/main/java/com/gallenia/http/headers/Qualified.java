package com.gallenia.http.headers;

/**
 * Something that carries a quality value (the <code>q</code> of an HTTP header entry).
 *
 */
public interface Qualified {

    /**
     * Gets the quality value.
     *
     * @return double The quality value, from 0 to 1.
     */
    double getQualifier();
}

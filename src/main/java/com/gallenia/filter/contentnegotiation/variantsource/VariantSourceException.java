/*
 * Checked exception for a variant source that cannot produce its variants; it can carry the
 * underlying cause.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

/**
 * A problem has occurred with the <code>VariantSource</code>
 * 
 */
public class VariantSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument form passes a fixed default message to the String constructor.
     */
    public VariantSourceException() {
        this("Source is unable to provide variants");
    }

    public VariantSourceException(final String msg) {
        super(msg);
    }

    public VariantSourceException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }

}

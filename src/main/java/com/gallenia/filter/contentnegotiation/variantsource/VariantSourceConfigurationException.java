/*
 * Signals that a variant source lacks a setting it needs, such as its input. Because it extends
 * VariantSourceException, any handler for that exception also catches it.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

/**
 * A variant source does not have the required configuration
 * 
 */
public class VariantSourceConfigurationException extends VariantSourceException {

    private static final long serialVersionUID = 1L;

    /**
     * The default message is the same one VariantSourceException uses.
     */
    public VariantSourceConfigurationException() {
        this("Source is unable to provide variants");
    }

    public VariantSourceConfigurationException(final String msg) {
        super(msg);
    }

    public VariantSourceConfigurationException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }

}

package com.gallenia.filter.contentnegotiation.variantsource;

/**
 * Used when no document schema for a variant source is available.
 * 
 */
public class NoSchemaException extends Exception {

    private static final long serialVersionUID = -2363071005987667800L;

    /**
     * Tells BaseVariantXMLSource to parse without validation.
     */
    public NoSchemaException() {
        super("No XML Schema is available");
    }

    /**
     * Adds the cause's message to its own, so cause must not be null.
     */
    public NoSchemaException(final Throwable cause) {
        super("No XML Schema is available: " + cause.getLocalizedMessage(), cause);
    }

}

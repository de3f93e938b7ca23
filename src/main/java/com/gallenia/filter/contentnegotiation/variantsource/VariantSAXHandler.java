/*
 * Base SAX handler that collects variants during a parse and returns them from getVariants. By
 * default it supplies no schema, so documents are not validated.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.util.List;

import javax.xml.validation.Schema;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds variants.
 * 
 */
public abstract class VariantSAXHandler extends DefaultHandler {

    /**
     * Returns all the variants.
     * 
     * @return all the variants.
     */
    public abstract List<Variant> getVariants();
    
    /**
     * Throwing here rather than returning a schema makes BaseVariantXMLSource skip validation;
     * subclasses override this to supply one.
     */
    public Schema getSchema() throws NoSchemaException {
        throw new NoSchemaException();
    }
    
}

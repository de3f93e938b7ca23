package com.gallenia.filter.contentnegotiation.variantsource;

import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.util.List;

/**
 * A source of variants
 * 
 */
public interface VariantSource {

    /**
     * Gets the variants.
     * 
     * @return the variants.
     * @throws VariantSourceException if the source is unable to return the variants.
     */
    List<Variant> getVariants() throws VariantSourceException;

}

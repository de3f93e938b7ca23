/*
 * Wraps another VariantSource and keeps the first list it returns as an unmodifiable view. Later
 * calls return that kept list until clearCache is called.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.util.Collections;
import java.util.List;

/**
 * Cached variant source
 * 
 */
public class CachedVariantSource implements VariantSource {

    private final VariantSource source;
    private List<Variant> variants;
    
    public CachedVariantSource(final VariantSource source) {
        this.source = source;
    }
    
    public List<Variant> getVariants() throws VariantSourceException {
        // If the wrapped source throws, nothing is cached, so the next call tries again.
        if (isCacheEmpty()) {
            variants = Collections.unmodifiableList(source.getVariants());
        }
        return variants;
    }

    public boolean isCacheEmpty() {
        return variants == null;
    }
    
    public void clearCache() {
        variants = null;
    }
}

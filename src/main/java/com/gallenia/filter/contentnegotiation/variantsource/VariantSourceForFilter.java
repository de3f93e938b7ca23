package com.gallenia.filter.contentnegotiation.variantsource;

import javax.servlet.FilterConfig;

/**
 * A way to load variants from configuration
 * 
 */
public interface VariantSourceForFilter extends VariantSource {

    /**
     * Reads settings from the filter's init parameters; it must run before getVariants.
     */
    void configureSource(FilterConfig config) throws VariantSourceConfigurationException;

}

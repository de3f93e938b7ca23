/*
 * Declares a variant source that is set up from a string map and reports a bad setup as
 * VariantSourceConfigurationException.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import java.util.Map;

public interface ConfigurableVariantSource extends VariantSource {

    void configureSource(Map<String, String> configuration) throws VariantSourceConfigurationException;

}

/*
 * Declares a variant source that reads its variants from a stream the caller supplies.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import java.io.InputStream;

public interface InputStreamVariantSource extends VariantSource {

    void setInputStream(InputStream inputStream);

}

/*
 * Checks that BaseVariantXMLSource parses variants XML from a stream it is given, and that
 * CachedVariantSource keeps the parsed list, returning the same object, until cleared. Also checks
 * that parsed header outputs compare by code and parts, in either part order, and that a source
 * with no stream fails.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallenia.filter.contentnegotiation.parser.Header;
import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class VariantSourceTest {

    @Test
    public void returnsTheParsedVariantsAndCachesThem() throws VariantSourceException {
        BaseVariantXMLSource source = new BaseVariantXMLSource();
        source.setInputStream(new ByteArrayInputStream(("<variants><variant><urlPattern>/a</urlPattern>"
                + "<content-type>text/html</content-type><output><forward>/a.html</forward></output>"
                + "</variant></variants>").getBytes()));
        CachedVariantSource cache = new CachedVariantSource(source);
        // Empty before the first getVariants call and filled after it; assertSame then shows a
        // second call returns the very same list.
        assertTrue(cache.isCacheEmpty());
        List<Variant> variants = cache.getVariants();
        assertEquals(1, variants.size());
        assertEquals("text/html", variants.get(0).getContentType());
        assertEquals("/a.html", variants.get(0).getOutput().getForward());
        assertFalse(cache.isCacheEmpty());
        assertSame(variants, cache.getVariants());
        cache.clearCache();
        assertTrue(cache.isCacheEmpty());
    }

    @Test
    public void comparesParsedHeaderOutputsByCodeAndParts() throws VariantSourceException {
        String a = "<part><name>Link</name><value>/a</value></part>";
        String b = "<part><name>Link</name><value>/b</value></part>";
        String variant = "<variant><urlPattern>/a</urlPattern><output><header><code>300</code>%s</header></output></variant>";
        BaseVariantXMLSource source = new BaseVariantXMLSource();
        // Builds two variants that differ only in the order of their two parts.
        source.setInputStream(new ByteArrayInputStream(("<variants>" + String.format(variant, a + b)
                + String.format(variant, b + a) + "</variants>").getBytes()));
        List<Variant> variants = source.getVariants();
        Header parsed = variants.get(0).getOutput().getHeader();
        Header noParts = new Header();
        noParts.setCode(300);
        // A Header with code 300 but no parts differs from the parsed one in both directions, so
        // the parts take part in equality.
        assertFalse(noParts.equals(parsed));
        assertFalse(parsed.equals(noParts));
        // The variants with parts a, b and b, a must be equal and hash alike.
        assertEquals(variants.get(0), variants.get(1));
        assertEquals(variants.get(0).hashCode(), variants.get(1).hashCode());
    }

    @Test(expected = VariantSourceConfigurationException.class)
    public void needsAnInputStream() throws VariantSourceException {
        // Calling getVariants without setInputStream throws VariantSourceConfigurationException.
        new BaseVariantXMLSource().getVariants();
    }
}

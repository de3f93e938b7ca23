/*
 * Parses variants from an XML input stream using a pluggable SAX handler. The handler comes from
 * the constructor or setHandler, and the stream from setInputStream; both must be set before
 * getVariants is called. Each call to getVariants builds a new SAX parser and turns on schema
 * validation if the handler supplies a schema. It then feeds the stream through the handler and
 * returns the handler's list, logging any failure and rethrowing it as VariantSourceException.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

/**
 * A base implementation for using XML files as a source of variants for the content negotiation
 * filter.
 * 
 */
public class BaseVariantXMLSource implements
        InputStreamVariantSource {
    
    /**
     * The logger is named after FilterVariantXMLSource, so messages from this class appear under
     * that name.
     */
    private static final Logger log = Logger.getLogger(FilterVariantXMLSource.class.getCanonicalName());

    private InputStream inputStream;
    private VariantSAXHandler parser;

    public BaseVariantXMLSource() {
        // With no handler given, the default is VariantXMLParser.
        this(new VariantXMLParser());
    }

    public BaseVariantXMLSource(final VariantSAXHandler parser) {
        setHandler(parser);
    }
    
    public void setHandler(final VariantSAXHandler handler) {
        this.parser = handler;
    }

    public List<Variant> getVariants() throws VariantSourceException {
        // This check runs before the try block, so the configuration exception reaches the caller
        // unwrapped.
        if (inputStream == null) {
            throw new VariantSourceConfigurationException("No input stream has been set");
        }
        
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities in the variants XML
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                log.log(Level.FINE, "Unable to disable external entities", e);
            }
            try {
                // A null schema and a NoSchemaException both mean no validation. When a schema
                // exists, DTD validation is turned off and namespace awareness is turned on so the
                // schema can validate.
                final Schema schema = parser.getSchema();
                if (schema != null) {
                    factory.setValidating(false);
                    factory.setNamespaceAware(true);
                    factory.setSchema(schema);
                } else {
                    log.log(Level.FINE, "XML Validation not required");
                }
            } catch (NoSchemaException e) {
                log.log(Level.FINE, "XML Validation not required");
            }
            final SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(inputStream, parser);
            return parser.getVariants();
        } catch (Throwable t) {
            log.log(Level.WARNING, "BaseVariantXMLSource unable to return variants.", t);
            throw new VariantSourceException("BaseVariantXMLSource unable to return variants.", t);
        }
    }

    public void setInputStream(final InputStream inputStream) {
        this.inputStream = inputStream;
    }

}

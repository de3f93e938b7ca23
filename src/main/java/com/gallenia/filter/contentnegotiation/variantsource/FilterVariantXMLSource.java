package com.gallenia.filter.contentnegotiation.variantsource;

import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * <p>A configurable XML based source of variants for the content negotiation filter. Configuration
 * is passed in using the standard mechanism for supplying parameters to filters.
 * The following options are available:</p>
 * <ul>
 * <li><code>saxHandlerClass</code> - A class extending the {@link VariantSAXHandler} class that is
 * used to parse the input XML (optional).</li>
 * <li><code>xmlInputFile</code> - The XML file from which the variants should be returned
 * - The static constant <code>XML_INPUT_FILE</code> uses this to specify that a variants file
 * should be used. You should only specify <code>xmlInputFile</code> or <code>xmlInputResource
 * </code> (required but
 * <code>xmlInputFile</code> is mutually exclusive with <code>xmlInputResource</code>).</li>
 * <li><code>xmlInputResource</code> - The XML resource file from which the variants should be
 * returned - The static constant <code>XML_INPUT_RESOURCE</code> uses this to specify that a
 * variants resource should be used. You should only specify <code>xmlInputResource</code> or <code>
 * xmlInputFile</code> (required but
 * <code>xmlInputResource</code> is mutually exclusive with <code>xmlInputFile</code>).</li>
 * <li><code>xmlInputString</code> - An XML string, similar to that contained in resources and files
 * (required but mutually exclusive with <code>xmlInputResource</code> and
 * <code>xmlInputFile</code>).</li>
 * </ul>
 * 
 */
public class FilterVariantXMLSource implements VariantSourceForFilter {

    /**
     * Parameter containing the name of a class extending the {@link VariantSAXHandler} class that
     * is used to parse the input XML.
     */
    public static final String SAX_HANDLER = "saxHandlerClass";

    /**
     * The file from which the variants should be returned
     */
    public static final String XML_INPUT_FILE = "xmlInputFile";

    /**
     * An XML string containing the variants
     */
    public static final String XML_INPUT_STRING = "xmlInputString";

    /**
     * The resource file from which the variants should be returned
     */
    public static final String XML_INPUT_RESOURCE = "xmlInputResource";

    /**
     * Configuration values
     */
    private Map<String, String> parameterMap = new HashMap<String, String>();

    /**
     * Starts with the default VariantXMLParser; a saxHandlerClass parameter replaces it in
     * configureSource.
     */
    private BaseVariantXMLSource source = new BaseVariantXMLSource();

    /**
     * Configures the source. See above for the list of parameters configured.
     * 
     * @param config the filter configuration.
     * @throws VariantSourceConfigurationException if there is an error configuring the source.
     */
    @SuppressWarnings("unchecked")
    public void configureSource(final FilterConfig config)
            throws VariantSourceConfigurationException {
        final ServletContext context = config.getServletContext();

        // Copies every init parameter, including ones this class ignores. Keys stored by an
        // earlier call stay in the map unless they are overwritten.
        final Enumeration<String> parameterNames = config.getInitParameterNames();
        while (parameterNames.hasMoreElements()) {
            final String parameterName = parameterNames.nextElement();
            final String parameterValue = config.getInitParameter(parameterName);
            parameterMap.put(parameterName, parameterValue);
        }

        // The named class needs a public no-argument constructor. A class that is not a
        // VariantSAXHandler throws ClassCastException, which is not caught here.
        if (parameterMap.containsKey(SAX_HANDLER)) {
            try {
                Class<?> handlerClass = Class.forName(parameterMap.get(SAX_HANDLER));
                Object handlerObject = handlerClass.newInstance();
                source.setHandler((VariantSAXHandler) handlerObject);
            } catch (InstantiationException ex) {
                throw new VariantSourceConfigurationException("Unable to construct SAX handler", ex);
            } catch (IllegalAccessException ex) {
                throw new VariantSourceConfigurationException("Unable to construct SAX handler", ex);
            } catch (ClassNotFoundException ex) {
                throw new VariantSourceConfigurationException("Unable to construct SAX handler", ex);
            }
        }
        // When more than one input is given, the resource wins over the file and the file wins
        // over the string; the others are ignored.
        if (parameterMap.containsKey(XML_INPUT_RESOURCE)) {
            // getResourceAsStream returns null for a missing resource. That only shows up later,
            // when getVariants reports "No input stream has been set".
            source.setInputStream(context.getResourceAsStream(parameterMap.get(XML_INPUT_RESOURCE)));
        } else if (parameterMap.containsKey(XML_INPUT_FILE)) {
            try {
                // The file is opened now, so a missing file fails configuration at once. A
                // relative path is resolved against the process working directory.
                source.setInputStream(new FileInputStream(parameterMap.get(XML_INPUT_FILE)));
            } catch (FileNotFoundException exception) {
                throw new VariantSourceConfigurationException("Unable get XML file", exception);
            }
        } else if (parameterMap.containsKey(XML_INPUT_STRING)) {
            // The string is turned into bytes with the platform default charset.
            source.setInputStream(new ByteArrayInputStream(parameterMap.get(XML_INPUT_STRING)
                    .getBytes()));
        } else {
            // Exactly one of the three input parameters must be present.
            throw new VariantSourceConfigurationException("Input stream not set");
        }
    }

    /**
     * Every call parses the one stream opened in configureSource.
     */
    public List<Variant> getVariants() throws VariantSourceException {
        return source.getVariants();
    }

}

/*
 * Chooses a response for a request by matching its servlet path against configured variant rules,
 * then ranking the matches against the request's Accept and Accept-Language headers.
 * configureFilter must run first. It copies the init parameters into parameterMap, builds the
 * variant source by reflection and sets validConfiguration, which doHTTPFilter checks on every
 * request. doHTTPFilter narrows the variants by path and picks one through getBestVariant, whose
 * cross products multiply request and variant qualifiers. handleOutput then sets Vary and
 * forwards, writes custom headers, redirects or answers 406. When nothing matches or a header
 * cannot be parsed, the request goes down the chain unchanged.
 */
package com.gallenia.filter.contentnegotiation;

import com.gallenia.filter.GenericHTTPFilter;
import com.gallenia.filter.contentnegotiation.parser.CrossProduct;
import com.gallenia.filter.contentnegotiation.parser.Header;
import com.gallenia.filter.contentnegotiation.parser.HeaderPart;
import com.gallenia.filter.contentnegotiation.parser.Output;
import com.gallenia.filter.contentnegotiation.parser.Redirect;
import com.gallenia.filter.contentnegotiation.parser.Variant;
import com.gallenia.filter.contentnegotiation.variantsource.CachedVariantSource;
import com.gallenia.filter.contentnegotiation.variantsource.ConfigurableVariantSource;
import com.gallenia.filter.contentnegotiation.variantsource.VariantSource;
import com.gallenia.filter.contentnegotiation.variantsource.VariantSourceForFilter;
import com.gallenia.http.headers.QContentType;
import com.gallenia.http.headers.QLanguage;
import com.gallenia.http.headers.UnParsableHeaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter performs content negotiation functions, based on a set of
 * variant rules. Ideally the filter should be set to filter only certain
 * types of files from each resource.
 *
 */
public class ContentNegotiationFilter extends GenericHTTPFilter {

    /**
     * Used as the source class unless the variantSource init parameter names another.
     */
    private static final String DEFAULT_VARIANT_CLASS = "com.gallenia.filter.contentnegotiation.variantsource.FilterVariantXMLSource";
    /**
     * Init parameter whose value replaces variantSourceClass; like every other parameter, it is
     * also copied into parameterMap.
     */
    public static final String VARIANT_SOURCE_PARAMETER = "variantSource";
    private static Logger log = Logger.getLogger("com.gallenia.filter.contentnegotiation");

    /**
     * Every init parameter name and value, handed to ConfigurableVariantSource sources and written
     * to the log when a request fails.
     */
    private Map<String, String> parameterMap = new HashMap<String, String>();
    private String variantSourceClass = DEFAULT_VARIANT_CLASS;
    /**
     * Stays null until configureFilter builds a source; doHTTPFilter reads it only after checking
     * validConfiguration.
     */
    private VariantSource source = null;
    /**
     * Set true only when a source was built and false after any configuration error, which makes
     * every later request fail.
     */
    private boolean validConfiguration = false;

    /**
     * Configure the filter
     */
    @Override
    public void configureFilter() {
        // Only logs; configuration carries on and reads the parameters again over the existing map
        // and class name.
        if (this.validConfiguration) {
            log.warning("Unable to reconfigure filter");
        }
        try {
            final Enumeration<String> parameterNames = this.filterConfig.getInitParameterNames();
            while (parameterNames.hasMoreElements()) {
                final String parameterName = parameterNames.nextElement();
                // Only this parameter changes the class to load; all parameters, this one
                // included, still go into parameterMap below.
                if (VARIANT_SOURCE_PARAMETER.equals(parameterName)) {
                    this.variantSourceClass = this.filterConfig.getInitParameter(parameterName);
                }
                this.parameterMap.put(parameterName, this.filterConfig.getInitParameter(parameterName));
                log.info("Config: " + parameterName + ": " + this.filterConfig.getInitParameter(parameterName));
            }
            // Needs a public no-argument constructor; a missing class, a failing constructor or a
            // failing configureSource all end in the catch below.
            Class<?> sourceClass = Class.forName(this.variantSourceClass);
            Object sourceObject = sourceClass.newInstance();
            // The checks run in this order and the first match wins, so a class that fits several
            // kinds is configured only through the FilterConfig.
            if (sourceObject instanceof VariantSourceForFilter) {
                VariantSourceForFilter confSource = (VariantSourceForFilter) sourceObject;
                confSource.configureSource(this.filterConfig);
                // Each kind of source is wrapped the same way, so doHTTPFilter reads variants only
                // through the CachedVariantSource.
                this.source = new CachedVariantSource(confSource);
                this.validConfiguration = true;
            } else if (sourceObject instanceof ConfigurableVariantSource) {
                ConfigurableVariantSource confSource = (ConfigurableVariantSource) sourceObject;
                confSource.configureSource(this.parameterMap);
                this.source = new CachedVariantSource(confSource);
                this.validConfiguration = true;
            } else if (sourceObject instanceof VariantSource) {
                this.source = new CachedVariantSource((VariantSource) sourceObject);
                this.validConfiguration = true;
            } else {
                // The class loaded but is none of the known source kinds, so requests will be
                // rejected.
                log.warning("No source configured.");
                this.validConfiguration = false;
            }
        } catch (final Throwable t) {
            log.log(Level.WARNING, "ContentNegotiationFilter configuration error", t);
            this.validConfiguration = false;
        }
    }

    /**
     * Perform a single HTTP filter request.
     *
     * @param request  The servlet request.
     * @param response The servlet response.
     * @param chain The filter chain to pass down-chain if needed
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doHTTPFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Rejects every request when configuration failed, rather than passing it down the chain.
        if (!this.validConfiguration) {
            throw new ServletException("Filter not correctly configured");
        }
        try {
            // A null list skips negotiation and passes the request on.
            List<Variant> variants = this.source.getVariants();
            if (variants != null) {
                // Only the servlet path is used, so the context path never takes part in matching.
                List<Variant> matchedVariants = this.getUrlVariants(variants, request.getServletPath());
                if (matchedVariants.size() > 0) {
                    try {
                        // Unparsable request or variant headers, and a lack of any content-type
                        // match, are logged and fall through to chain.doFilter.
                        Variant bestVariant = this.getBestVariant(request, matchedVariants);
                        this.handleOutput(request, response, bestVariant);
                        // Returning here keeps the rest of the chain from running after the chosen
                        // output.
                        return;
                    } catch (UnParsableHeaderException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    } catch (NoMatchingRuleException e) {
                        log.warning(e.getMessage());
                    }
                } else {
                    log.warning("No Variants on path: " + request.getServletPath());
                }
            }
            // Reached for a null variant list, no path match, no content-type match or an
            // unparsable header.
            chain.doFilter(request, response);
        } catch (final Throwable t) {
            StringBuilder sb = new StringBuilder(100);
            sb.append("Request failed:\n");
            for (String key : this.parameterMap.keySet()) {
                sb.append("conf: ");
                sb.append(key);
                sb.append(", ");
                sb.append(this.parameterMap.get(key));
                sb.append("\n");
            }
            log.log(Level.WARNING, sb.toString(), t);
            throw new ServletException("Request failed", t);
        }
    }

    /**
     * Keeps the variants in source order, which decides ties among products from the same request
     * entry.
     */
    private List<Variant> getUrlVariants(List<Variant> variants, String path) {
        List<Variant> matchedVariants = new ArrayList<Variant>();
        for (Variant variant : variants) {
            if (variant.requestPathMatchesVariant(path)) {
                matchedVariants.add(variant);
            }
        }
        return matchedVariants;
    }

    /**
     * Pairs every accepted type with every variant type that sameType accepts. Request entries
     * form the outer loop, so in a tie the product from the earliest request entry comes first.
     * Variant types are parsed again for each request entry, and a parse failure aborts
     * negotiation.
     */
    private List<CrossProduct> createContentTypeCrossProducts(List<QContentType> contentTypes,
                                                              List<Variant> variants) throws UnParsableHeaderException {
        List<CrossProduct> products = new ArrayList<CrossProduct>();
        for (QContentType contentType : contentTypes) {
            for (Variant variant : variants) {
                for (QContentType variantType : variant.getQContentTypes()) {
                    if (contentType.sameType(variantType)) {
                        products.add(new CrossProduct(contentType, variantType, variant));
                    }
                }
            }
        }
        return products;
    }

    /**
     * Same pairing as the content-type version, but for languages, and applied only to variants
     * that already tied on content type.
     */
    private List<CrossProduct> createLanguageCrossProducts(List<QLanguage> langs,
                                                           List<Variant> variants) throws UnParsableHeaderException {
        List<CrossProduct> products = new ArrayList<CrossProduct>();
        for (QLanguage lang : langs) {
            for (Variant variant : variants) {
                for (QLanguage variantLang : variant.getQLanguages()) {
                    if (lang.sameLanguage(variantLang)) {
                        products.add(new CrossProduct(lang, variantLang, variant));
                    }
                }
            }
        }
        return products;
    }

    /**
     * Keeps the variants from the products with the highest positive qualifier, in product order.
     * For qualifiers 0.5, 0.8, 0.8 and 0.3, the list resets at 0.8 and ends holding the two 0.8
     * variants. Products of 0 are never kept, so an empty list means no positive match; a variant
     * can appear twice if two of its products tie.
     */
    private List<Variant> getBestVariants(List<CrossProduct> cps) {
        List<Variant> bvs = new ArrayList<Variant>();
        double qualifier = 0;
        for (CrossProduct cp : cps) {
            // A strictly higher qualifier discards everything gathered so far.
            if (cp.getQualifier() > qualifier) {
                bvs = new ArrayList<Variant>();
                bvs.add(cp.getVariant());
                qualifier = cp.getQualifier();
            } else if (cp.getQualifier() == qualifier && qualifier > 0) {
                bvs.add(cp.getVariant());
            }
        }
        return bvs;
    }

    /**
     * Content type decides first, and language is consulted only to break a content-type tie. With
     * Accept "text/html, application/xhtml+xml" and two variants offering one of these each, all
     * at qualifier 1, both tie and Accept-Language picks between them. If no language pairs, or
     * several tie, the first in the tied list wins.
     */
    private Variant getBestVariant(HttpServletRequest request, List<Variant> variants)
            throws NoMatchingRuleException, UnParsableHeaderException, IOException {
        List<QContentType> contentTypes = QContentType.getRequestContentTypes(request);
        List<CrossProduct> contentTypesCrossProduct = this.createContentTypeCrossProducts(contentTypes, variants);
        List<Variant> bestContentTypeVariants = this.getBestVariants(contentTypesCrossProduct);
        // No product had a positive qualifier; doHTTPFilter logs this and passes the request down
        // the chain.
        if (bestContentTypeVariants.size() == 0) {
            throw new NoMatchingRuleException();
        } else if (bestContentTypeVariants.size() == 1) {
            return bestContentTypeVariants.get(0);
        } else {
            List<QLanguage> languages = QLanguage.getRequestLanguages(request);
            List<CrossProduct> languagesCrossProducts = this.createLanguageCrossProducts(languages, bestContentTypeVariants);
            List<Variant> bestLanguageVariants = this.getBestVariants(languagesCrossProducts);
            if (bestLanguageVariants.size() == 0) {
                // No language pair has a positive qualifier, so the content-type order decides.
                return bestContentTypeVariants.get(0);
            } else if (bestLanguageVariants.size() == 1) {
                return bestLanguageVariants.get(0);
            } else {
                // Several languages tie as well, so the variant of the earliest product is taken.
                return bestLanguageVariants.get(0);
            }
        }
    }

    /**
     * Replaces each single-digit $n in outPath with group n of the first match of stringPattern in
     * inPath; $0 gives the whole match. With pattern "/docs/(.*)\.html", path "/docs/intro.html"
     * and outPath "/app/en/$1.htm", the result is "/app/en/intro.htm".
     */
    private String substituteMatch(String inPath, String stringPattern, String outPath) throws BadSubstitution {
        Pattern pathPattern = Pattern.compile(stringPattern);
        Matcher pathMatcher = pathPattern.matcher(inPath);
        // Uses find rather than matches, so the pattern may match anywhere in the path; no match
        // at all raises BadSubstitution.
        if (pathMatcher.find()) {
            // A pattern without groups returns outPath untouched, leaving any $n in it as written.
            if (pathMatcher.groupCount() < 1) {
                return outPath;
            }
            Pattern backRefPattern = Pattern.compile("\\$([0-9])");
            Matcher backRefMatcher = backRefPattern.matcher(outPath);
            String newString = outPath;
            while (backRefMatcher.find()) {
                String stringIndex = backRefMatcher.group(1);
                int index = Integer.parseInt(stringIndex);
                // A reference past the last group, such as $2 with one group, raises
                // BadSubstitution, and the caller falls back to the plain location.
                if (index > pathMatcher.groupCount()) {
                    throw new BadSubstitution();
                }
                String subValue = pathMatcher.group(index);
                // Replaces every copy of this reference at once while the matcher keeps scanning
                // the original outPath, so later repeats of it find nothing left to replace.
                newString = newString.replace(backRefMatcher.group(), subValue);
            }
            return newString;
        } else {
            throw new BadSubstitution();
        }
    }

    /**
     * Sets Vary from the fields the variant declares, then applies only the first output action
     * present, in the order forward, header, redirect, fail. When none is present, or fail is
     * false, nothing more is written and the request does not go down the chain.
     */
    private void handleOutput(HttpServletRequest request, HttpServletResponse response, Variant variant)
            throws IOException, ServletException {
        boolean varyContentType = false;
        boolean varyLanguage = false;
        if (variant.getContentType() != null) {
            varyContentType = true;
        }
        if (variant.getLanguage() != null) {
            varyLanguage = true;
        }
        // A variant with a content type but no language gets "Vary: Accept"; one with neither gets
        // no Vary header.
        if (varyContentType && varyLanguage) {
            response.addHeader("Vary", "Accept" + "," + "Accept-Language");
        } else if (varyContentType) {
            response.addHeader("Vary", "Accept");
        } else if (varyLanguage) {
            response.addHeader("Vary", "Accept-Language");
        }

        Output output = variant.getOutput();
        // A forward hands the request to another resource inside the application and skips the
        // other actions.
        if (output.getForward() != null) {
            RequestDispatcher rd = request.getRequestDispatcher(output.getForward());
            log.info("Forwading request to " + output.getForward());
            rd.forward(request, response);
            return;
        }
        if (output.getHeader() != null) {
            Header header = output.getHeader();
            response.setStatus(header.getCode());
            for (HeaderPart part : header.getPart()) {
                // Each part value gets the context path in front, so a value "/en/index.html"
                // under context "/app" is sent as "/app/en/index.html".
                String value = request.getContextPath() + part.getValue();
                response.addHeader(part.getName(), value);
            }
            log.info("Returning custom header with code: " + header.getCode());
            // Flushing commits the status and headers before returning.
            response.flushBuffer();
            return;
        }
        if (output.getRedirect() != null) {
            Redirect redirect = output.getRedirect();
            response.setStatus(redirect.getCode());
            String newLocation;
            try {
                // The variant's own URL pattern supplies the groups, and both the substituted and
                // the fallback location carry the context path.
                newLocation = this.substituteMatch(request.getServletPath(), variant.getUrlPattern(),
                        request.getContextPath() + redirect.getLocation());
            } catch (BadSubstitution ex) {
                newLocation = request.getContextPath() + redirect.getLocation();
            }
            log.info("Redirecting " + request.getServletPath() + " to " + newLocation + " with " + redirect.getCode());
            // newLocation already starts with the context path
            response.addHeader("location", newLocation);
            response.flushBuffer();
            return;
        }
        // fail is a Boolean, so null and false both skip the 406 response.
        if (output.isFail() != null) {
            if (output.isFail()) {
                log.info("Returning 406 header");
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                response.flushBuffer();
                return;
            }
        }
    }

    /**
     * Raised when no accepted content type pairs with any variant at a positive qualifier;
     * doHTTPFilter catches it and passes the request on.
     */
    private class NoMatchingRuleException extends Exception {

        public NoMatchingRuleException() {
            super("No matching Variant");
        }
    }

    /**
     * Raised by substituteMatch when the pattern does not match or a reference has no group;
     * handleOutput then uses the location without substitution.
     */
    private class BadSubstitution extends Exception {

        public BadSubstitution() {
            super("The back reference cannot be substituted");
        }
    }
}

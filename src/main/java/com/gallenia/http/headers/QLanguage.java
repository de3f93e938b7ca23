package com.gallenia.http.headers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A language range or tag with its quality value.
 *
 */
public class QLanguage implements Qualified {

    private static final String WILDCARD = "*";

    private final String language;
    private final double qualifier;

    /**
     * @param language The language range or tag.
     * @param qualifier The quality value.
     */
    public QLanguage(String language, double qualifier) {
        this.language = language;
        this.qualifier = qualifier;
    }

    /**
     * Gets the language ranges of a request's <code>Accept-Language</code> header.
     *
     * @param request The request.
     * @return List The language ranges; empty when there is no header.
     * @throws UnParsableHeaderException If the header cannot be parsed.
     */
    public static List<QLanguage> getRequestLanguages(HttpServletRequest request)
            throws UnParsableHeaderException {
        // No header gives an empty list, not a wildcard.
        return new LanguageParser().parseAll(request.getHeader("Accept-Language"));
    }

    /**
     * Whether this language range matches a language tag: <code>*</code> matches any tag, any
     * other range a tag equal to it or beginning with it followed by <code>-</code>, ignoring case.
     *
     * @param tag The language tag.
     * @return boolean True if the range matches the tag.
     */
    public boolean sameLanguage(QLanguage tag) {
        String range = this.language;
        // Only this side may be a wildcard or a prefix, so the test is not symmetric. Range "en"
        // matches tag "en-GB", but "en-GB" does not match "en". Appending "-" stops "en" from
        // matching "english": the first 3 characters of the tag must equal "en-".
        return WILDCARD.equals(range) || tag.language.equalsIgnoreCase(range)
                || tag.language.regionMatches(true, 0, range + "-", 0, range.length() + 1);
    }

    @Override
    public double getQualifier() {
        return this.qualifier;
    }
}

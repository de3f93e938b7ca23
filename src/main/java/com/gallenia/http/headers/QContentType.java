package com.gallenia.http.headers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A media range with its quality value.
 *
 */
public class QContentType implements Qualified {

    private static final String WILDCARD = "*";

    private final String type;
    private final String subtype;
    private final double qualifier;

    /**
     * @param contentType The media range, <code>type/subtype</code>.
     * @param qualifier The quality value.
     * @throws UnParsableHeaderException If the media range has no <code>/</code>.
     */
    public QContentType(String contentType, double qualifier) throws UnParsableHeaderException {
        // Only the first slash splits the range: "a/b/c" gives type "a" and subtype "b/c".
        // Parameters were already cut off by the parser.
        int slash = contentType.indexOf('/');
        if (slash < 0) {
            throw new UnParsableHeaderException("Not a media range: " + contentType);
        }
        // Trimmed so that "text / html" still matches "text/html".
        this.type = contentType.substring(0, slash).trim();
        this.subtype = contentType.substring(slash + 1).trim();
        this.qualifier = qualifier;
    }

    /**
     * Gets the media ranges of a request's <code>Accept</code> header.
     *
     * @param request The request.
     * @return List The media ranges; <code>*&#47;*</code> when there is no header.
     * @throws UnParsableHeaderException If the header cannot be parsed.
     */
    public static List<QContentType> getRequestContentTypes(HttpServletRequest request)
            throws UnParsableHeaderException {
        return new ContentTypeParser().parseAll(request.getHeader("Accept"));
    }

    /**
     * Whether the two media ranges match, a <code>*</code> on either side matching anything.
     *
     * @param other The other media range.
     * @return boolean True if they match.
     */
    public boolean sameType(QContentType other) {
        return matches(this.type, other.type) && matches(this.subtype, other.subtype);
    }

    private static boolean matches(String first, String second) {
        // "*" counts only as a whole part. Other parts are compared ignoring case.
        return WILDCARD.equals(first) || WILDCARD.equals(second) || first.equalsIgnoreCase(second);
    }

    @Override
    public double getQualifier() {
        return this.qualifier;
    }
}

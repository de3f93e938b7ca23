package com.gallenia.http.headers;

import java.util.List;

/**
 * Parses a list of media ranges, such as an <code>Accept</code> header.
 *
 */
public class ContentTypeParser extends QualifiedHeaderParser<QContentType> {

    private static final String ANY_TYPE = "*/*";

    /**
     * Parses every media range of a header. No header means any type.
     *
     * @param header The header value, may be null.
     * @return List The media ranges; <code>*&#47;*</code> when the header is null.
     * @throws UnParsableHeaderException If a media range or its quality value cannot be read.
     */
    @Override
    public List<QContentType> parseAll(String header) throws UnParsableHeaderException {
        return super.parseAll(header == null ? ANY_TYPE : header);
    }

    @Override
    protected QContentType create(String value, double qualifier) throws UnParsableHeaderException {
        // Throws when the value has no slash.
        return new QContentType(value, qualifier);
    }
}

package com.gallenia.http.headers;

/**
 * Parses a list of language ranges, such as an <code>Accept-Language</code> header.
 *
 */
public class LanguageParser extends QualifiedHeaderParser<QLanguage> {

    @Override
    protected QLanguage create(String value, double qualifier) {
        // The value is not checked, so this never throws.
        return new QLanguage(value, qualifier);
    }
}

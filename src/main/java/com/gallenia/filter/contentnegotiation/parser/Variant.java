/*
 * One negotiation rule: a regular expression for the servlet path, the content type and language
 * it offers as header-style strings, and the Output to act on when chosen. The filter first keeps
 * the variants whose pattern matches the whole path. It then parses their types and languages into
 * qualified values for ranking. Equality and hashing cover all four fields.
 */
package com.gallenia.filter.contentnegotiation.parser;

import com.gallenia.http.headers.ContentTypeParser;
import com.gallenia.http.headers.LanguageParser;
import com.gallenia.http.headers.QContentType;
import com.gallenia.http.headers.QLanguage;
import com.gallenia.http.headers.UnParsableHeaderException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Variant {

    private static final int HASH_SEED = 11;
    private static final int HASH_MULT = 7;
    /**
     * Regular expression compiled on every call to requestPathMatchesVariant; the filter also uses
     * it to fill $n groups in redirect locations.
     */
    protected String urlPattern;
    /**
     * Kept as a raw string and parsed only when getQContentTypes is called; a non-null value also
     * makes the filter send Vary: Accept.
     */
    protected String contentType;
    protected String language;
    protected Output output;

    public String getUrlPattern() {
        return this.urlPattern;
    }

    public void setUrlPattern(String value) {
        this.urlPattern = value;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * Parses on every call and returns a new list, so callers may change it; a parse failure
     * raises UnParsableHeaderException to the caller.
     */
    public List<QContentType> getQContentTypes() throws UnParsableHeaderException {
        ContentTypeParser parser = new ContentTypeParser();
        List<QContentType> types = new ArrayList<QContentType>();
        types.addAll(parser.parseAll(this.contentType));
        return types;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Works like getQContentTypes but for the language string; the filter calls it only to break
     * content-type ties.
     */
    public List<QLanguage> getQLanguages() throws UnParsableHeaderException {
        LanguageParser parser = new LanguageParser();
        List<QLanguage> languages = new ArrayList<QLanguage>();
        languages.addAll(parser.parseAll(this.language));
        return languages;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public Output getOutput() {
        return this.output;
    }

    public void setOutput(Output value) {
        this.output = value;
    }

    /**
     * Uses matches rather than find, so the pattern must cover the whole path: "/docs/.*\.html"
     * accepts "/docs/a.html" but not "/docs/a.html/x".
     */
    public boolean requestPathMatchesVariant(String path) {
        Pattern pattern = Pattern.compile(this.urlPattern);
        Matcher m = pattern.matcher(path);
        return m.matches();
    }

    /**
     * Multiplies by 7 before each field, then adds its hash or a fixed number for null; with all
     * fields null, the result is 27745.
     */
    @Override
    public int hashCode() {
        int hash = HASH_SEED;
        hash *= HASH_MULT;
        if (this.urlPattern != null) {
            hash += this.urlPattern.hashCode();
        } else {
            hash += 3;
        }
        hash *= HASH_MULT;
        if (this.contentType != null) {
            hash += this.contentType.hashCode();
        } else {
            hash += 5;
        }
        hash *= HASH_MULT;
        if (this.language != null) {
            hash += this.language.hashCode();
        } else {
            hash += 7;
        }
        hash *= HASH_MULT;
        if (this.output != null) {
            hash += this.output.hashCode();
        } else {
            hash += 11;
        }
        return hash;
    }

    /**
     * Returns false at the first field that is null on one side only; otherwise all four must be
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Variant) {
            Variant co = (Variant) o;
            boolean allEqual = true;
            if (this.urlPattern != null) {
                if (co.urlPattern != null) {
                    allEqual = allEqual && this.urlPattern.equals(co.urlPattern);
                } else {
                    return false;
                }
            } else if (co.urlPattern != null) {
                return false;
            }

            if (this.contentType != null) {
                if (co.contentType != null) {
                    allEqual = allEqual && this.contentType.equals(co.contentType);
                } else {
                    return false;
                }
            } else if (co.contentType != null) {
                return false;
            }

            if (this.language != null) {
                if (co.language != null) {
                    allEqual = allEqual && this.language.equals(co.language);
                } else {
                    return false;
                }
            } else if (co.language != null) {
                return false;
            }

            if (this.output != null) {
                if (co.output != null) {
                    allEqual = allEqual && this.output.equals(co.output);
                } else {
                    return false;
                }
            } else if (co.output != null) {
                return false;
            }
            return allEqual;
        } else {
            return false;
        }
    }
}

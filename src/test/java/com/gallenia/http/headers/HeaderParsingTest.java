/*
 * Unit tests for the header parsers: quality values, what a missing header means, wildcard and
 * case rules for media ranges, prefix matching of language ranges, and rejection of entries that
 * cannot be read.
 */
package com.gallenia.http.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class HeaderParsingTest {

    private static QContentType type(String header) throws UnParsableHeaderException {
        return new ContentTypeParser().parseAll(header).get(0);
    }

    /**
     * Quality 1 for every language, since sameLanguage does not look at it.
     */
    private static QLanguage language(String tag) {
        return new QLanguage(tag, 1);
    }

    @Test
    public void readsEachEntryWithItsQualityValue() throws UnParsableHeaderException {
        // The comma split gives "text/html;level=1; q = 0.5 ", " " and " application/json"; the
        // blank entry is skipped, level is ignored, and trimming lets " q " and " 0.5 " parse,
        // giving 2 entries.
        List<QContentType> types = new ContentTypeParser().parseAll("text/html;level=1; q = 0.5 ,, application/json");
        assertEquals(2, types.size());
        assertEquals(0.5, types.get(0).getQualifier(), 0);
        assertEquals(1, types.get(1).getQualifier(), 0);
        assertEquals(0.2, new LanguageParser().parseAll("fr;q=0.2").get(0).getQualifier(), 0);
    }

    @Test
    public void noHeaderMeansAnyTypeButNoLanguage() throws UnParsableHeaderException {
        assertTrue(type(null).sameType(type("image/png")));
        assertTrue(new LanguageParser().parseAll(null).isEmpty());
    }

    @Test
    public void matchesWildcardsOnEitherSideIgnoringCase() throws UnParsableHeaderException {
        assertTrue(type("*/*").sameType(type("text/html")));
        assertTrue(type("text/*").sameType(type("TEXT/Plain")));
        assertTrue(type("text/plain").sameType(type("text/*")));
        assertFalse(type("text/*").sameType(type("image/png")));
        assertFalse(type("text/html").sameType(type("text/plain")));
    }

    @Test
    public void matchesALanguageRangeToTagsThatBeginWithIt() {
        assertTrue(language("*").sameLanguage(language("fr")));
        // "en" matches "EN-gb" because "en-" equals its first three characters, ignoring case;
        // "english" fails since its third character is "g", and range "en-GB" is longer than tag
        // "en".
        assertTrue(language("en").sameLanguage(language("EN-gb")));
        assertFalse(language("en").sameLanguage(language("english")));
        assertFalse(language("en-GB").sameLanguage(language("en")));
    }

    @Test
    public void rejectsEntriesThatCannotBeRead() {
        // "garbage" has no slash; "abc" throws NumberFormatException; 1.5 is above 1; a bare "q"
        // has no value, so it becomes NaN and fails the range check.
        for (String header : new String[] {"garbage", "text/html;q=abc", "text/html;q=1.5", "text/html;q"}) {
            try {
                new ContentTypeParser().parseAll(header);
                fail(header);
            } catch (UnParsableHeaderException expected) {
                // expected
            }
        }
    }
}

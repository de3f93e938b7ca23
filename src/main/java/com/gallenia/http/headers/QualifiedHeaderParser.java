package com.gallenia.http.headers;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a header written as HTTP writes <code>Accept</code> and <code>Accept-Language</code>:
 * a comma-separated list of entries, each with optional <code>;name=value</code> parameters,
 * of which <code>q</code> is the quality value (1 when absent).
 *
 * @param <T> The type of entry.
 */
abstract class QualifiedHeaderParser<T extends Qualified> {

    /**
     * Parses every entry of a header.
     *
     * @param header The header value, may be null.
     * @return List The entries in the order written; empty when the header is null.
     * @throws UnParsableHeaderException If an entry or its quality value cannot be read.
     */
    public List<T> parseAll(String header) throws UnParsableHeaderException {
        List<T> entries = new ArrayList<T>();
        if (header == null) {
            return entries;
        }
        // Empty entries, as between ",,", are skipped.
        for (String entry : header.split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            // The first piece is the value. The rest are name=value parameters.
            String[] parameters = entry.split(";");
            double qualifier = 1;
            for (int i = 1; i < parameters.length; i++) {
                // Limit 2 keeps any further "=" inside the value.
                String[] parameter = parameters[i].split("=", 2);
                // Only q is read. Other parameters such as level=1 are dropped and never reach
                // create. A repeated q keeps the last one.
                if ("q".equalsIgnoreCase(parameter[0].trim())) {
                    qualifier = this.parseQualifier(entry, parameter);
                }
            }
            entries.add(this.create(parameters[0].trim(), qualifier));
        }
        return entries;
    }

    private double parseQualifier(String entry, String[] parameter) throws UnParsableHeaderException {
        try {
            // A bare "q" with no "=" becomes NaN. NaN fails both comparisons, so it is rejected as
            // out of range.
            double qualifier = parameter.length == 2 ? Double.parseDouble(parameter[1].trim()) : Double.NaN;
            if (qualifier >= 0 && qualifier <= 1) {
                return qualifier;
            }
        } catch (NumberFormatException e) {
            throw new UnParsableHeaderException("Unparsable quality value in: " + entry, e);
        }
        throw new UnParsableHeaderException("Quality value not from 0 to 1 in: " + entry);
    }

    /**
     * Creates one entry.
     *
     * @param value The entry without its parameters.
     * @param qualifier The entry's quality value.
     * @return T The entry.
     * @throws UnParsableHeaderException If the value cannot be read.
     */
    protected abstract T create(String value, double qualifier) throws UnParsableHeaderException;
}

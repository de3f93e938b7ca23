/*
 * Describes a custom response chosen by a variant: a status code plus name/value parts that the
 * filter sends as headers, each value with the context path in front. Equality and hashing ignore
 * the order of the parts.
 */
package com.gallenia.filter.contentnegotiation.parser;

import java.util.ArrayList;
import java.util.List;

public class Header {

    private static final int HASH_SEED = 5;
    private static final int HASH_MULT = 11;
    protected int code;
    protected List<HeaderPart> parts;

    public int getCode() {
        return this.code;
    }

    public void setCode(int value) {
        this.code = value;
    }

    /**
     * Creates the list on first read, so callers never get null and can add parts to it directly.
     * After this call, a Header that had null parts no longer equals one that still does.
     */
    public List<HeaderPart> getPart() {
        if (this.parts == null) {
            this.parts = new ArrayList<HeaderPart>();
        }
        return this.parts;
    }

    public void setPart(List<HeaderPart> list) {
        this.parts = list;
    }

    /**
     * Adds up the part hashes, so their order does not matter; code 302 with no parts gives 5 * 11
     * + 302 = 357, whether parts is null or empty.
     */
    @Override
    public int hashCode() {
        int hash = HASH_SEED;
        hash = (hash * HASH_MULT) + this.code;
        if (this.parts != null) {
            for (HeaderPart p : this.parts) {
                hash += p.hashCode();
            }
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Header) {
            Header co = (Header) o;
            boolean partsEqual = true;
            if (this.parts != null) {
                // Sizes must match, and each part here must be contained in the other list,
                // compared with HeaderPart.equals.
                if (co.parts != null && this.parts.size() == co.parts.size()) {
                    for (HeaderPart p : this.parts) {
                        if (!co.parts.contains(p)) {
                            partsEqual = false;
                        }
                    }
                } else {
                    partsEqual = false;
                }
            } else if (co.parts != null) {
                partsEqual = false;
            }
            return ((this.code == co.code) && partsEqual);
        } else {
            return false;
        }
    }
}

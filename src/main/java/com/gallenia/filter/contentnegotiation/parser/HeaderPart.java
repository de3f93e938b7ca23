/*
 * One name/value pair of a custom header; the filter adds it to the response as a header, with the
 * context path placed before the value. Equality and hashing both use name and value, with null
 * matching only null.
 */
package com.gallenia.filter.contentnegotiation.parser;

public class HeaderPart {

    private static final int HASH_SEED = 7;
    private static final int HASH_MULT = 19;
    protected String name;
    protected String value;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Folds in name, then value, putting a fixed number in place of each null; with both null, the
     * result is (7 * 19 + 3) * 19 + 7 = 2591.
     */
    @Override
    public int hashCode() {
        int hash = HASH_SEED;
        if (this.name != null) {
            hash = (hash * HASH_MULT) + this.name.hashCode();
        } else {
            hash = (hash * HASH_MULT) + 3;
        }
        if (this.value != null) {
            hash = (hash * HASH_MULT) + this.value.hashCode();
        } else {
            hash = (hash * HASH_MULT) + 7;
        }
        return hash;
    }

    /**
     * Name and value must both be equal; a null field matches only a null field on the other part.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof HeaderPart) {
            HeaderPart co = (HeaderPart) o;
            boolean allEqual = true;
            // Any mismatch sets allEqual false, but the value is still checked before returning.
            if (this.name != null) {
                if (co.name != null) {
                    allEqual = allEqual && this.name.equals(co.name);
                } else {
                    allEqual = false;
                }
            } else if (co.name != null) {
                allEqual = false;
            }

            if (this.value != null) {
                if (co.value != null) {
                    allEqual = allEqual && this.value.equals(co.value);
                } else {
                    allEqual = false;
                }
            } else if (co.value != null) {
                allEqual = false;
            }
            return allEqual;
        } else {
            return false;
        }
    }
}

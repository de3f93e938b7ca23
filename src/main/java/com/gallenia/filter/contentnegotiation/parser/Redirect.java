/*
 * Status code and location of a redirect answer; the filter puts the context path before the
 * location and may fill $n references in it from the matched path.
 */
package com.gallenia.filter.contentnegotiation.parser;

public class Redirect {

    private static final int HASH_SEED = 13;
    private static final int HASH_MULT = 19;
    protected int code;
    protected String location;

    public int getCode() {
        return this.code;
    }

    public void setCode(int value) {
        this.code = value;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    /**
     * Code 301 with a null location gives (13 * 19 + 301) * 19 + 5 = 10417.
     */
    @Override
    public int hashCode() {
        int hash = HASH_SEED;
        hash = (hash * HASH_MULT) + this.code;
        if (this.location != null) {
            hash = (hash * HASH_MULT) + this.location.hashCode();
        } else {
            hash = (hash * HASH_MULT) + 5;
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Codes must match, and a null location equals only a null location.
        if (o instanceof Redirect) {
            Redirect co = (Redirect) o;
            if (this.location != null) {
                return ((this.code == co.code) && this.location.equals(co.location));
            } else {
                return ((this.code == co.code) && (co.location == null));
            }
        } else {
            return false;
        }
    }
}

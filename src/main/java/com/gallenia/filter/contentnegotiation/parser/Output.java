/*
 * Holds the action taken for a chosen variant: a forward path, a custom header, a redirect or a
 * failure flag. Nothing here stops several from being set. The filter checks them in the order
 * forward, header, redirect, fail, and acts on the first one present. Equality and hashing cover
 * all four fields.
 */
package com.gallenia.filter.contentnegotiation.parser;

public class Output {

    private static final int HASH_SEED = 1;
    private static final int HASH_MULT = 7;
    protected String forward;
    protected Header header;
    protected Redirect redirect;
    /**
     * Boxed so that null means no failure action; the filter sends 406 only when this is true.
     */
    protected Boolean fail;

    public String getForward() {
        return this.forward;
    }

    public void setForward(String value) {
        this.forward = value;
    }

    public Header getHeader() {
        return this.header;
    }

    public void setHeader(Header value) {
        this.header = value;
    }

    public Redirect getRedirect() {
        return this.redirect;
    }

    public void setRedirect(Redirect value) {
        this.redirect = value;
    }

    /**
     * Returns the Boolean itself, so callers must check for null before unboxing.
     */
    public Boolean isFail() {
        return this.fail;
    }

    public void setFail(Boolean value) {
        this.fail = value;
    }

    /**
     * Multiplies by 7 before each field, then adds that field's hash or a fixed number for null;
     * with all fields null, the result is (((8 * 7 + 2) * 7 + 3) * 7 + 5) = 2868.
     */
    @Override
    public int hashCode() {
        int hash = HASH_SEED;
        hash *= HASH_MULT;
        if (this.forward != null) {
            hash += this.forward.hashCode();
        } else {
            hash += 1;
        }

        hash *= HASH_MULT;
        if (this.header != null) {
            hash += this.header.hashCode();
        } else {
            hash += 2;
        }

        hash *= HASH_MULT;
        if (this.redirect != null) {
            hash += this.redirect.hashCode();
        } else {
            hash += 3;
        }

        hash *= HASH_MULT;
        if (this.fail != null) {
            hash += this.fail.hashCode();
        } else {
            hash += 5;
        }
        return hash;
    }

    /**
     * Every field must match; a null field matches only null, and header and redirect compare
     * through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Output) {
            Output co = (Output) o;
            boolean allEqual = true;
            if (this.forward != null) {
                if (co.forward != null) {
                    allEqual = allEqual && this.forward.equals(co.forward);
                } else {
                    allEqual = false;
                }
            } else if (co.forward != null) {
                allEqual = false;
            }

            if (this.header != null) {
                if (co.header != null) {
                    allEqual = allEqual && this.header.equals(co.header);
                } else {
                    allEqual = false;
                }
            } else if (co.header != null) {
                allEqual = false;
            }

            if (this.redirect != null) {
                if (co.redirect != null) {
                    allEqual = allEqual && this.redirect.equals(co.redirect);
                } else {
                    allEqual = false;
                }
            } else if (co.redirect != null) {
                allEqual = false;
            }

            if (this.fail != null) {
                if (co.fail != null) {
                    allEqual = allEqual && this.fail.equals(co.fail);
                } else {
                    allEqual = false;
                }
            } else if (co.fail != null) {
                allEqual = false;
            }
            return allEqual;
        } else {
            return false;
        }
    }
}

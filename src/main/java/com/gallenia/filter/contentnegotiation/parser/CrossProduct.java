package com.gallenia.filter.contentnegotiation.parser;

import com.gallenia.http.headers.Qualified;

/**
 * Represents a 2D cross product of two Qualified objects. Additionally stores
 * the variant that the cross product resulted from.
 *
 */
public class CrossProduct implements Qualified {

    /**
     * The first element of the cross product.
     */
    private Qualified first;
    /**
     * The second element of the cross product.
     */
    private Qualified second;
    /**
     * The variant that produced the cross product.
     */
    private Variant variant;

    /**
     * The constructor for the class.
     *
     * @param first The first variable.
     * @param second The second variable.
     * @param variant The variant that that produced the variables.
     */
    public CrossProduct(Qualified first, Qualified second, Variant variant) {
        this.first = first;
        this.second = second;
        this.variant = variant;
    }

    /**
     * Gets the mathematical value of the cross product.
     *
     * @return double The cross product.
     */
    @Override
    public double getQualifier() {
        // Accept q=0.8 against a variant q=0.5 gives 0.4; a zero on either side gives 0, which the
        // filter never selects.
        return this.first.getQualifier() * this.second.getQualifier();
    }

    /**
     * Gets the variant that produced the cross product.
     *
     * @return Variant The variant.
     */
    public Variant getVariant() {
        return this.variant;
    }
}

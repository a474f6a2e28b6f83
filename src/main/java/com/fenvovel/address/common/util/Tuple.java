/*
 * Pairs two public final values set by the constructor, with null-aware equality, a matching hash
 * and a "(v1, v2)" string form.
 */
package com.fenvovel.address.common.util;

/**
 * An immutable pair of two values; equal when both values are equal.
 */
public class Tuple<V1, V2> {

    public final V1 v1;
    public final V2 v2;

    public Tuple(V1 v1, V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Type arguments are not checked, so tuples with different type parameters are equal when
        // their values are.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        return (v1 == null ? other.v1 == null : v1.equals(other.v1))
                && (v2 == null ? other.v2 == null : v2.equals(other.v2));
    }

    @Override
    public int hashCode() {
        // Gives 31 * h1 + h2 with null counted as 0, so (null, null) hashes to 0.
        return 31 * (v1 == null ? 0 : v1.hashCode()) + (v2 == null ? 0 : v2.hashCode());
    }

    @Override
    public String toString() {
        return "(" + v1 + ", " + v2 + ")";
    }
}

/*
 * Holds three values with value equality. Two triples are equal when the values at each position
 * are equal, nulls included. hashCode is built from the same three fields, so triples can serve as
 * map keys.
 */
package com.vallenex.android.utils;

import java.util.Objects;

/** Three values held together. */
public class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> of(A first, B second, C third) {
        return new Triple<>(first, second, third);
    }

    @Override
    public boolean equals(Object o) {
        // Generics are erased, so any Triple can match here; only the three values decide.
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
        return Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "Triple{" + first + ", " + second + ", " + third + "}";
    }
}

/*
 * Provides small functional interfaces and static helpers over collections. filter and map build
 * new lists, never change their input, and treat a null collection as empty. addNonDuplicates
 * changes its target in place.
 */
package com.vallenex.android.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Function types and small list helpers used across the library.
 */
public final class Functions {

    private Functions() {
    }

    /** A function of one argument: R apply(A). */
    public interface F1<R, A> {
        R apply(A a);
    }

    /** A function of two arguments. */
    public interface F2<R, A, B> {
        R apply(A a, B b);
    }

    /** A function of any number of arguments of one type. */
    public interface FN<R, A> {
        @SuppressWarnings("unchecked")
        R apply(A... args);
    }

    public interface Predicate<T> {
        boolean test(T t);
    }

    public interface Consumer<T> {
        void accept(T t);
    }

    /**
     * The items for which the predicate holds, in order, in a new mutable list. Items are handed to
     * the predicate as T, so the list must hold only Ts.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> filter(F1<Boolean, T> predicate, Collection<?> items) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                // Boolean.TRUE.equals treats a null result from the predicate as false instead of
                // failing on unboxing. Because of erasure, the cast to T does not check anything
                // at run time, so an item of the wrong type fails only where the predicate uses
                // it.
                if (Boolean.TRUE.equals(predicate.apply((T) item))) {
                    result.add((T) item);
                }
            }
        }
        return result;
    }

    /** The function applied to each item, in order, in a new mutable list. */
    public static <R, A> List<R> map(F1<R, A> function, Collection<? extends A> items) {
        List<R> result = new ArrayList<>();
        if (items != null) {
            for (A item : items) {
                result.add(function.apply(item));
            }
        }
        return result;
    }

    /** Appends to target each item of source that target does not hold yet. */
    public static <T> void addNonDuplicates(Collection<? extends T> source, List<T> target) {
        if (source == null) {
            return;
        }
        for (T item : source) {
            // contains compares with equals and scans the whole target on each check. An item
            // equal to one already added from source is also skipped, so duplicates within source
            // collapse to one.
            if (!target.contains(item)) {
                target.add(item);
            }
        }
    }

    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A hash of all the values, null-safe. */
    public static int hash(Object... values) {
        // Arrays.hashCode accepts null elements, and a null array gives 0.
        return Arrays.hashCode(values);
    }
}

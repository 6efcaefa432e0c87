/*
 * Test on one element, used by CollectionUtils filter and find.
 */
package org.norlevan.ngn.utils;

public interface Predicate<T> {
    public boolean matches(T t);
}

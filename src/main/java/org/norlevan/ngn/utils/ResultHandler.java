/*
 * Callback taking a typed result plus any number of Object arrays.
 */
package org.norlevan.ngn.utils;

public interface ResultHandler<T> {
    void handle(T data, Object[]... params);
}

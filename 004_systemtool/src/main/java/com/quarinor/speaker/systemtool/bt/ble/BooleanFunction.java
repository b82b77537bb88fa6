/*
 * Generic predicate that takes one value and returns a boolean.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public interface BooleanFunction<T> {
    boolean apply(T t);
}

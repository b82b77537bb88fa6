/*
 * Supplies a boolean value on demand and takes no arguments.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public interface BooleanSupplier {
    boolean get();
}

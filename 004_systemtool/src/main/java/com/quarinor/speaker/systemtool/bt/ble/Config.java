/*
 * Holds the identifiers a GATT client and server share: one service, its two characteristics, and
 * the one-byte start signal. All three UUIDs use the Bluetooth base UUID, so each is a 16-bit
 * short form: fe10, fe11 and fe12.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import java.util.UUID;

/**
 * The factory tool's GATT service and characteristics, and the signal that opens a chunked
 * transfer. Every chunk BleClient writes of one byte is {0}, so the one-byte START_SIGNAL {0xFF}
 * never equals a chunk.
 */
public interface Config {
    UUID SERVICE_UUID = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    UUID CHARACTERISTIC_UUID_GET_CMD = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb");
    UUID CHARACTERISTIC_UUID_SEND_CMD = UUID.fromString("0000fe12-0000-1000-8000-00805f9b34fb");
    byte[] START_SIGNAL = {(byte) 0xff};
}

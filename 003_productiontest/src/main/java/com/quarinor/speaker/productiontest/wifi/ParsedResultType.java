/*
 * Kinds of result a ParsedResult reports through getType.
 */
package com.quarinor.speaker.productiontest.wifi;

public enum ParsedResultType {
    ADDRESSBOOK,
    EMAIL_ADDRESS,
    PRODUCT,
    URI,
    TEXT,
    GEO,
    TEL,
    SMS,
    CALENDAR,
    WIFI,
    ISBN,
    VIN,
}

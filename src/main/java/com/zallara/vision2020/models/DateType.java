/*
 * Defines two date kinds, pickup and delivery, whose numeric codes 1 and 2 are returned by
 * getValue.
 */
package com.zallara.vision2020.models;

public enum DateType {
    PICKUP(1),
    DELIVERY(2);

    private final int typeCode;

    private DateType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getValue() {
        return typeCode;
    }
}

/*
 * One kind of equipment at a terminal with its count, the count kept as a string.
 */
package com.zallara.vision2020.models;

public final class TerminalEquipment {
    public String equipmentDescr;
    public String count;
}

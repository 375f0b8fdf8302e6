/*
 * Plain field holder for a terminal's address, contact details and coordinates, plus its equipment
 * as a list of TerminalEquipment; it has no Parcel support.
 */
package com.zallara.vision2020.models;

import java.util.List;

public final class Terminal {
    public String terminalNumber;
    public String corporateOffice;
    public String terminalDescr;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String lat;
    public String lon;
    public String email;
    public List<TerminalEquipment> terminalEquip;
}

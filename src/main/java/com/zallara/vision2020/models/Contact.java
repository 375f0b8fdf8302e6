/*
 * Plain holder for a contact's name, phone, email, address and sequence number.
 */
package com.zallara.vision2020.models;

public final class Contact {
    public String name;
    public String phone;
    public String email;
    public String address;
    public int sequence;
}

/*
 * Plain holder that pairs a customer's id with a display label.
 */
package com.zallara.vision2020.models;

public class Customer {
    public String id;
    public String label;
}

/*
 * Lists the fields an order list can be sorted by, each paired with the label shown to the user.
 * findByLabel turns a chosen label back into its constant, and getAll builds the label list in
 * declaration order, so the two stay in step.
 */
package com.zallara.vision2020.models;

import java.util.ArrayList;

public enum OrderSortType {
    ORDER("Order ID"),
    STATUS("Order Status"),
    CUSTOMER("Customer Name"),
    PICKUP_DATE("Pickup Date"),
    DELIVERY_DATE("Delivery Date"),
    TERMINAL("Terminal"),
    HAULING_TERMINAL("Hauling Terminal"),
    SHIPPER("Shipper"),
    CONSIGNEE("Consignee");

    private String label;

    OrderSortType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Linear scan with an exact, case-sensitive match; an unknown or null label matches nothing
     * and yields null.
     */
    public static OrderSortType findByLabel(String label) {
        for (OrderSortType orderSortType : OrderSortType.values()) {
            if (orderSortType.getLabel().equals(label)) {
                return orderSortType;
            }
        }

        return null;
    }

    /**
     * Builds a new list on each call, so callers may change it without touching the enum.
     */
    public static ArrayList<String> getAll() {
        ArrayList<String> all = new ArrayList<>();
        for (OrderSortType orderSortType : OrderSortType.values()) {
            all.add(orderSortType.getLabel());
        }

        return all;
    }
}

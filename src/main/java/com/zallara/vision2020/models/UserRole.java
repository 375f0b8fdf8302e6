/*
 * Lists the user roles, each with the label shown for it. findByLabel maps a label back to its
 * role, and getAll returns the labels in declaration order.
 */
package com.zallara.vision2020.models;

import java.util.ArrayList;
import java.util.List;

public enum UserRole {
    EMPLOYEE("Employee"),
    AGENT("Agent"),
    BROKER("Broker"),
    OWNER("Owner"),
    DRIVER("Driver"),
    CUSTOMER("Customer"),
    CARRIER("Carrier");

    private String label;

    UserRole(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Exact, case-sensitive match; an unknown or null label returns null, so callers must check
     * before use.
     */
    public static UserRole findByLabel(String label) {
        for (UserRole userRole : UserRole.values()) {
            if (userRole.getLabel().equals(label)) {
                return userRole;
            }
        }

        return null;
    }

    /**
     * Returns a new list on each call.
     */
    public static List<String> getAll() {
        List<String> all = new ArrayList<>();
        for (UserRole userRole : UserRole.values()) {
            all.add(userRole.getLabel());
        }

        return all;
    }
}

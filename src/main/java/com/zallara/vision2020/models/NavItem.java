/*
 * Holds a navigation entry's text, destination and image resource, all as strings.
 */
package com.zallara.vision2020.models;

public class NavItem {
    public String navText;
    public String navDestination;
    public String navImageResource;
}

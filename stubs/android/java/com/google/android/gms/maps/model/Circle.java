// Stand-in for the Google Maps SDK's Circle: a circle on the stand-in GoogleMap, which creates it in
// addCircle. A test reads its centre and radius.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Every field is final and there are no setters, unlike the Maps SDK's Circle, whose centre,
 * radius and colours can be changed after it is added.
 */
public final class Circle {
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;
    private final List<Circle> circles;

    /** Made by GoogleMap.addCircle; circles is the map's list, which the circle leaves on remove(). */
    public Circle(CircleOptions options, List<Circle> circles) {
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.fillColor = options.fillColor;
        this.circles = circles;
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        circles.remove(this);
    }

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius + "}";
    }
}

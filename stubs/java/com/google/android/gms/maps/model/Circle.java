// Stand-in for Google Maps' com.google.android.gms.maps.model.Circle: a circle on the stand-in
// GoogleMap; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> map;
    private final LatLng center;
    private double radius;
    private boolean visible = true;

    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public boolean isVisible() {
        return visible;
    }
}

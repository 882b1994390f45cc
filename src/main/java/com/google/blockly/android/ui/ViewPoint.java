/*
 * Adds a copy method and its own Parcelable creator to Point, so unparceling yields a ViewPoint
 * instead of a plain Point.
 */
package com.google.blockly.android.ui;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * View contexts ViewPoint
 */
public class ViewPoint extends Point {
    public ViewPoint() {
    }

    public ViewPoint(int x, int y) {
        super(x, y);
    }

    public ViewPoint(Point src) {
        super(src);
    }

    public void setFrom(ViewPoint src) {
        // A null src throws NullPointerException here.
        x = src.x;
        y = src.y;
    }


    public static final Parcelable.Creator<ViewPoint> CREATOR
            = new Parcelable.Creator<ViewPoint>() {
        public ViewPoint createFromParcel(Parcel in) {
            ViewPoint r = new ViewPoint();
            // Point's readFromParcel reads x and then y, in the order in which they are written.
            r.readFromParcel(in);
            return r;
        }

        public ViewPoint[] newArray(int size) {
            return new ViewPoint[size];
        }
    };
}

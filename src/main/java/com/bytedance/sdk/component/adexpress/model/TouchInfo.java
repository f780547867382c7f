/*
 * Mutable holder for the details of a single touch on a View, such as its down and up raw
 * coordinates, its dimensions and its pressure. Each accessor stores or returns its value with no
 * checks or conversion. ClickListener.onClick receives one of these together with the clicked
 * View. Only the lock flag carries a rule, and setLocked handles it.
 */
package com.bytedance.sdk.component.adexpress.model;

import android.view.View;

public class TouchInfo {
    /**
     * Stored as an int, while the raw down and up coordinates are doubles; setDownX keeps the
     * value as passed.
     */
    private int downX;
    private double downRawX;

    private double downRawY;

    private double upRawX;

    private double upRawY;

    private double height;

    private String tag;

    private double width;

    private View view;

    private boolean pressed;

    private int position;

    private float size;

    private float offset;

    private float radius;

    private float pressure;

    /**
     * Starts false and is written only through setLocked.
     */
    private boolean locked;


    public View getView() {
        return view;
    }

    /**
     * No null check: a null View is stored and returned as is.
     */
    public void setView(View view) {
        this.view = view;
    }



    public int getDownX() {
        return downX;
    }

    public void setDownX(int downX) {
        this.downX = downX;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public double getDownRawX() {
        return downRawX;
    }

    public void setDownRawX(double downRawX) {
        this.downRawX = downRawX;
    }

    public double getDownRawY() {
        return downRawY;
    }

    public void setDownRawY(double downRawY) {
        this.downRawY = downRawY;
    }

    public double getUpRawX() {
        return upRawX;
    }

    public void setUpRawX(double upRawX) {
        this.upRawX = upRawX;
    }

    public double getUpRawY() {
        return upRawY;
    }

    public void setUpRawY(double upRawY) {
        this.upRawY = upRawY;
    }


    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public float getSize() {
        return size;
    }

    public float getOffset() {
        return offset;
    }

    public float getRadius() {
        return radius;
    }

    public float getPressure() {
        return pressure;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    // Once the flag is true it can no longer be changed.
    public void setLocked(boolean locked) {
        // Example: setLocked(true) followed by setLocked(false) leaves the flag true.
        // setLocked(false) on an unlocked object keeps it false, and a later setLocked(true) still
        // takes effect.
        if (this.locked) {
            return;
        }
        this.locked = locked;
    }
}

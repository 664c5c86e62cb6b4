/*
 * A mutable 2D float point. The copy constructor copies both coordinates, and toString prints
 * "StPointF(x, y)".
 */
package com.sensetime.faceapi;

/**
 * StPointF handler.
 */

public class StPointF {
    public float x;
    public float y;
    public StPointF() {}
    public StPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public StPointF(StPointF source) {
        this.x = source.x;  this.y = source.y;
    }

    @Override
    public String toString() {
        return "StPointF(" + x + ", " + y + ")";
    }
}

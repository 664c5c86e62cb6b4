/*
 * Holds one detection's values, set once by the constructor, and hands them out through plain
 * getters; there are no setters, and toString gives a one-line summary for logs.
 */
package com.brivilin.mipsfacesdk;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

/**
 * One face found by the native library: its track id, box, landmarks, quality score, head angles
 * and eye distance.
 */
public class mipsDetectResult {
    private int id;
    private Rect rect;
    private List<PointF> pointsArray;
    private float score;
    private float yaw;
    private float pitch;
    private float roll;
    private float eyeDist;

    /**
     * The rect and the point list are stored as given, not copied, so later changes the caller
     * makes to them show through getRect and getPointsArray.
     */
    public mipsDetectResult(int id, Rect rect, List<PointF> pointsArray, float score, float yaw, float pitch, float roll, float eyeDist) {
        this.id = id;
        this.rect = rect;
        this.pointsArray = pointsArray;
        this.score = score;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.eyeDist = eyeDist;
    }

    public int getId() {
        return id;
    }

    public Rect getRect() {
        return rect;
    }

    public List<PointF> getPointsArray() {
        return pointsArray;
    }

    public float getScore() {
        return score;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getEyeDist() {
        return eyeDist;
    }

    @Override
    public String toString() {
        // The landmark points and eye distance are left out of this text.
        return "id:" + id + " rect:" + rect + " score:" + score + " yaw:" + yaw + " pitch:" + pitch + " roll:" + roll;
    }
}

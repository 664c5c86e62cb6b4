package com.sensetime.faceapi;

/**
 * 人脸矩形框 (face box in pixels; right and bottom are exclusive)
 */
public class StRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public StRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "StRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}

/*
 * Face orientation whose codes 0–3 match the native library; nativeToOrientation maps a code back
 * to a constant.
 */
package com.sensetime.mid.faceapi.model;

/**
 * 人脸朝向
 */
public enum FaceOrientation {
    /**
     * 上
     */
    UP(0),

    /**
     * 左
     */
    LEFT(1),

    /**
     * 下
     */
    DOWN(2),

    /**
     * 右
     */
    RIGHT(3);

    final int value;

    FaceOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static FaceOrientation[] orientations = {UP, LEFT, DOWN, RIGHT};

    /**
     * Indexes the table directly, so 2 gives DOWN and any code outside 0–3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static FaceOrientation nativeToOrientation(int orientation) {
        return orientations[orientation];
    }
}

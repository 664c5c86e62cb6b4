/*
 * Enumerates the colour-space conversions, each carrying the integer code that
 * ColorConvertUtil.convertColorSpace hands to the native converter.
 */
package com.sensetime.mid.faceapi.model;

/**
 * 颜色空间转换的类型
 */
public enum ColorConvertType {

    /**
     * NV21格式转换成BGR
     */
    NV212BGR(0),

    /**
     * NV21格式转换成BGRA
     */
    NV212BGRA(1),

    /**
     * BGR格式转换成NV21
     */
    BGR2NV21(2),

    /**
     * 图片格式：NV12转换成BGR
     */
    NV122BGR(3),

    /**
     * BGR格式转换成NV12
     */
    BGR2NV12(4);

    /**
     * Codes run 0 to 4 in declaration order.
     */
    final int value;

    ColorConvertType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

package com.sensetime.mid.faceapi.model;

public enum MidPixelFormat {
    GRAY8(0),           ///< 8 bit gray
    YUV420P(1),         ///< planar YUV 4:2:0, 12bpp, (1 Cr & Cb sample per 2x2 Y samples)
    NV12(2),            ///< planar YUV 4:2:0, 12bpp, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
    NV21(3),            ///< as above, but U and V bytes are swapped
    BGRA8888(4),        ///< packed BGRA 8:8:8:8, 32bpp, BGRABGRA...
    BGR888(5),          ///< packed BGR 8:8:8, 24bpp, BGRBGR...
    RGBA8888(6);        ///< packed RGBA 8:8:8:8, 32bpp, RGBARGBA...

    final int value;

    MidPixelFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Array index equals each constant's value, so nativeToConfig(5) returns BGR888. Keep this
     * array in step with the constructor values.
     */
    private static MidPixelFormat[] formats = {GRAY8, YUV420P, NV12, NV21, BGRA8888, BGR888, RGBA8888};

    /**
     * Values outside 0 to 6 throw ArrayIndexOutOfBoundsException.
     */
    public static MidPixelFormat nativeToConfig(int format) {
        return formats[format];
    }
}

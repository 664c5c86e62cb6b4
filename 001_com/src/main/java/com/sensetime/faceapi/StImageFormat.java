package com.sensetime.faceapi;

/**
 * Image format.
 */
public interface StImageFormat {
    int ST_PIX_FMT_GRAY8   = 0; ///     < Y    1        8bpp ( 单通道8bit灰度像素 )
    int ST_PIX_FMT_YUV420P = 1; ///     < planar YUV 4:2:0, 12bpp, ( 3通道， Y通道， U通道和V通道分别存储)
    int ST_PIX_FMT_NV12    = 2; ///     < 2 plane YUV 4:2:0, 12bpp, ( 2通道， 一个Y通道， 一个UV打包通道)
    int ST_PIX_FMT_NV21    = 3; ///     < as above, but U and V bytes are swapped
    int ST_PIX_FMT_BGRA8888 = 4; ///    < packed BGRA 8:8:8:8, 32bpp, ( 4通道， 32bpp)
    int ST_PIX_FMT_BGR888   = 5; ///    < packed BGR 8:8:8, 24bpp, BGRBGR... ( 3通道24bpp打包格式，BGRBGR)
    int ST_PIX_FMT_RGBA8888 = 6; ///    < packed RGBA 8:8:8:8, 32bpp, ( 4通道， 32bpp  RGBA)
    int ST_PIX_FMT_RGB888   = 7; ///    < packed RGB 8:8:8,    24bpp, RGBRGB... ( 3通道24bpp打包格式，RGBRGB)
}

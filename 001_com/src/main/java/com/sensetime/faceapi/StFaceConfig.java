/*
 * Integer flag constants for the detector and tracker config arguments. The resize, alignment and
 * face-size values each occupy a distinct bit, so they can be OR-ed together:
 * ST_DETECT_ENABLE_ALIGN_106 | ST_DETECT_SMALL_FACE gives 0x600. ST_FACE_DEFAULT_CONFIG sets no
 * bits.
 */
package com.sensetime.faceapi;

public interface StFaceConfig {
    // 1.sdk核心配置
    /**
     * 默认配置
     */
    int ST_FACE_DEFAULT_CONFIG = 0x00000000;

    /**
     * 需要缩放图像到320w*180h,该配置的检测精度会更高，但是检测速度变慢，适用于目标较小的场景下
     */
    int ST_FACE_RESIZE_IMG_320W = 0x00000002;

    /**
     * 需要缩放图像到640w*360h,该配置省略保留，区分360w*640h场景下的图像缩放用，该配置的检测速度会快，但是缩放图像时，
     * 宽度放不下640，会直接以360作为比较基准，降低精度
     */
    int ST_FACE_RESIZE_IMG_640W = 0x00000004;

    /**
     * 需要缩放图像到1280w*720h,该配置图像会扩大，耗时变长
     */
    int ST_FACE_RESIZE_IMG_1280W = 0x00000008;

    /**
     * 是否要21个关键点
     */
    int ST_DETECT_ENABLE_ALIGN_21 = 0x00000100;

    /**
     * 是否要106个关键点
     */
    int ST_DETECT_ENABLE_ALIGN_106 = 0x00000200;

    /**
     * 是否检测极小脸（能检测出来的脸尽可能小，代价是会增加耗时）
     */
    int ST_DETECT_SMALL_FACE = 0x00000400;

    /**
     * 是否检测大脸（检测大脸不用于追踪，可以用来设置解锁），config中若有此配置，则此配置优先
     */
    int ST_DETECT_LARGE_FACE = 0x00000800;

    /**
     * 是否检测任意角度的脸
     */
    int ST_DETECT_ANY_FACE = 0x00001000;

    /**
     * 人脸跟踪模式-两个独立线程处理
     */
    int ST_FACE_TRACKING_TWO_THREAD = 0x00110000;
}

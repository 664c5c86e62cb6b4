/*
 * Forwards the given instruction-compatibility flags to the native library and returns its result
 * code unchanged.
 */
package com.sensetime.faceapi;

/**
 * 人脸通用函数集合
 */
public final class StFaceCommon {
    public StFaceCommon() {
    }

    public static int enableInstructionCompatibility(int flags) {
        return StFaceLibrary.enableInstructionCompatibility(flags);
    }
}

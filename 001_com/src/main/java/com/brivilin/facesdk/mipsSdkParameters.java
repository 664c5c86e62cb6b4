/*
 * Plain holder that bundles the SDK's detection settings into one object: SDK and liveness type,
 * verify-area state and rectangle, and two parallel threshold sets for VIP and picture checks. It
 * has no logic, and values are stored exactly as passed, with no range checks.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;

public class mipsSdkParameters {
    /**
     * Holds the caller's Rect reference itself, so later changes to that Rect show through here.
     */
    public Rect verifyAreaRect;
    public float vipRollThreshold;
    public float vipYawThreshold;
    public float vipPitchThreshold;
    public int vipFaceWidthThreshold;
    public float vipFaceScoreThreshold;

    public float picRollThreshold;
    public float picYawThreshold;
    public float picPitchThreshold;
    public int picFaceWidthThreshold;
    public float picFaceScoreThreshold;

    public int livenessType;
    public int sdkType;

    public int verifyAreaStatus;

    /**
     * Argument order differs from field order: type, liveness type and area come first, then the
     * five VIP thresholds, then the five pic thresholds, each set given as roll, yaw, pitch, face
     * width, face score.
     */
    public mipsSdkParameters(
            int sdkType, int livenessType, int verifyAreaStatus, Rect verifyAreaRect,
            float vipRollThreshold, float vipYawThreshold, float vipPitchThreshold, int vipFaceWidthThreshold, float vipFaceScoreThreshold,
            float picRollThreshold, float picYawThreshold, float picPitchThreshold, int picFaceWidthThreshold, float picFaceScoreThreshold
    ) {
        this.sdkType = sdkType;
        this.livenessType = livenessType;
        this.verifyAreaStatus = verifyAreaStatus;
        this.verifyAreaRect = verifyAreaRect;

        this.vipRollThreshold = vipRollThreshold;
        this.vipYawThreshold = vipYawThreshold;
        this.vipPitchThreshold = vipPitchThreshold;
        this.vipFaceWidthThreshold = vipFaceWidthThreshold;
        this.vipFaceScoreThreshold = vipFaceScoreThreshold;

        this.picRollThreshold = picRollThreshold;
        this.picYawThreshold = picYawThreshold;
        this.picPitchThreshold = picPitchThreshold;
        this.picFaceWidthThreshold = picFaceWidthThreshold;
        this.picFaceScoreThreshold = picFaceScoreThreshold;
    }
}

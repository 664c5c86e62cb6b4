/*
 * Abstract contract for a video face-tracking engine: initialisation, per-frame detection on a
 * single buffer or on RGB plus IR buffers, feature extraction and comparison, a face database, and
 * many tunable thresholds and on/off switches. Every member is abstract and the class has no
 * fields, so all state, threading and call-order rules belong to the concrete subclass. Switches
 * mostly follow an enable, disable and int state-getter pattern, and thresholds come as set/get
 * pairs.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.brivilin.mipsfacesdk.mipsDetectResult;

import java.util.List;

public abstract class mipsVideoFaceTrackBase {
    /**
     * The three init overloads differ in whether a maximum face count and the RGB frame size are
     * supplied up front; each returns an int status.
     */
    public abstract int mipsInit(Context context, String path);

    public abstract int mipsInit(Context context, String path, int max_face_cnt);

    public abstract int mipsInit(Context context, int rgb_width, int rgb_height, String path, int max_face_cnt);

    /**
     * Two overloads share this name: this one compares two extracted features and yields a float
     * score, the next works on a raw buffer plus a Bitmap and yields an int.
     */
    public abstract float mipsVerifyID(mipsFaceFeature feature1, mipsFaceFeature feature2);

    public abstract int mipsVerifyID(byte[] buffer, int width, int height, Bitmap bitmap);

    public abstract void mipsVerifyInit();

    /**
     * Two ways to add a face: from a prepared mipsFaceVipDB record, or from a raw buffer with an
     * explicit id.
     */
    public abstract int addOneFaceToDB(Context context, mipsFaceVipDB faceVipDB);

    public abstract int addOneFaceToDB(Context context, byte[] buffer, int id);

    public abstract void mipsUninit();

    public abstract mipsFaceInfoTrack[] mipsGetFaceInfoDetected();

    public abstract Bitmap[] mipsGetFaceBitmap();

    /**
     * Detection overloads take either an RGB buffer paired with an IR buffer, each with its own
     * size, or a single buffer; each form has a variant with an extra facescore_track_id argument.
     */
    public abstract int mipsDetectOneFrame(byte[] rgb_buffer, int rgb_width, int rgb_height, byte[] ir_buffer, int ir_width, int ir_height);

    public abstract int mipsDetectOneFrame(byte[] rgb_buffer, int rgb_width, int rgb_height, byte[] ir_buffer, int ir_width, int ir_height, int facescore_track_id);

    public abstract int mipsDetectOneFrame(byte[] buffer, int width, int height);

    public abstract int mipsDetectOneFrame(byte[] buffer, int width, int height, int facescore_track_id);

    public abstract int mipsGetFaceCnt();

    public abstract void mipsSetRollAngle(float angle);

    public abstract float mipsGetRollAngle();

    public abstract void mipsSetYawAngle(float angle);

    public abstract float mipsGetYawAngle();

    public abstract void mipsSetPitchAngle(float angle);

    public abstract float mipsGetPitchAngle();

    /**
     * General face score, face width, similarity and verify score thresholds differ by type: face
     * width is an int, the rest are floats.
     */
    public abstract void mipsSetFaceScoreThrehold(float threshold);

    public abstract float mipsGetFaceScoreThrehold();

    public abstract void mipsSetFaceWidthThrehold(int threshold);

    public abstract int mipsGetFaceWidthThrehold();

    public abstract void mipsSetSimilarityThrehold(float threshold);

    public abstract float mipsGetSimilarityThrehold();

    public abstract void mipsSetVerifyScoreThrehold(float threshold);

    public abstract float mipsGetVerifyScoreThrehold();

    /**
     * State getters for these switches return int rather than boolean.
     */
    public abstract void mipsEnableVipFaceVerify();

    public abstract void mipsEnableVipFastMod();

    public abstract void mipsDisableVipFastMod();

    public abstract int mipsGetVipFastMod();

    public abstract void mipsDisableVipFaceVerify();

    public abstract int mipsGetVipFaceVerifyState();

    public abstract void mipsEnableFaceAttr();

    public abstract void mipsDisableFaceAttr();

    public abstract int mipsGetFaceAttrState();

    public abstract void mipsEnableRefreshFaceRect();

    public abstract void mipsDisableRefreshFaceRect();

    public abstract int mipsGetDbFaceCnt();

    public abstract void mipsSetMaxFaceTrackCnt(int count);

    public abstract int mipsGetMaxFaceTrackCnt();

    public abstract void mipsEnableRefreshFaceAttr();

    /**
     * Both mipssDisableRefreshFaceAttr and mipsDisableRefreshFaceAttr are abstract, so a concrete
     * subclass must implement each one.
     */
    public abstract void mipssDisableRefreshFaceAttr();

    public abstract int mipsGetRefreshFaceAttrState();

    public abstract List<mipsFaceInfoTrack> mipsImageAttribute(byte[] buffer, int width, int height);

    public abstract List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmap);

    public abstract void mipsEnableRefreshFaceVIP();

    public abstract void mipsDisableRefreshFaceVIP();

    public abstract int mipsGetRefreshFaceVIPState();

    public abstract void mipsSetTrackLandscape();

    public abstract void mipsSetTrackPortrait();

    /**
     * killTread takes no arguments and returns nothing; what it stops is left to the subclass.
     */
    public abstract void killTread();

    /**
     * Face width thresholds exist separately for VIP detection, picture checks and liveness, each
     * as an int set/get pair.
     */
    public abstract void mipsSetVIPDetectFaceWidthThrehold(int threshold);

    public abstract int mipsGetVIPDetectFaceWidthThrehold();

    public abstract void mipsSetPicFaceWidthThrehold(int threshold);

    public abstract int mipsGetPicFaceWidthThrehold();

    public abstract void mipsSetFaceMoveRitio_THRESHOLD(float ratio);

    public abstract float mipsGetFaceMoveRitio_THRESHOLD();

    public abstract void mipsEnableFaceMoveDetect();

    public abstract void mipsDisableFaceMoveDetect();

    public abstract int mipsGetFaceMoveDetectState();

    public abstract void mipsSetFaceMoveDetectRatioMode(int mode);

    public abstract int mipsGetFaceMoveDetectRatioMode();

    public abstract void mipsSetFaceMoveDetectTimer(int timer);

    public abstract int mipsGetFaceMoveDetectTimer();

    public abstract void mipsSetIDProCropFaceBorderwidth(int width);

    public abstract int mipsGetIDProCropFaceBorderwidth();

    public abstract void mipsEnableIDFeatureCropFace();

    public abstract void mipsDisableIDFeatureCropFace();

    public abstract int mipsGetIDFeatureCropFaceState();

    public abstract void capturePictures(String path);

    public abstract void mipsEnableFaceFeature();

    public abstract void mipsDisableFaceFeature();

    public abstract int mipsGetFaceFeatureState();

    public abstract void mipsDisableRefreshFaceAttr();

    /**
     * Unlike the other enable methods, this one returns an int.
     */
    public abstract int mipsEnableFaceLiveness();

    public abstract void mipsDisableFaceLiveness();

    public abstract int mipsGetFaceLivenessState();

    public abstract int mipsGetRefreshFaceLivenessState();

    public abstract void mipsEnableRefreshFaceLiveness();

    public abstract void mipsDisableRefreshFaceLiveness();

    public abstract int mipsGetLivenessType();

    public abstract int mipsGetLivenessDetectCnt();

    public abstract void mipsSetMaxLivenessDetectCnt(int count);

    public abstract void mipsSetLivenessType(int type);

    public abstract void mipsSetLivenessFaceWidthThrehold(int threshold);

    public abstract int mipsGetLivenessFaceWidthThrehold();

    /**
     * VIP angle setters and getters are declared in mixed order; roll, yaw and pitch each still
     * have one set/get pair, matching the vip fields of mipsSdkParameters.
     */
    public abstract void mipsSetVIPYawAngle(float angle);

    public abstract void mipsSetVIPRollAngle(float angle);

    public abstract float mipsGetVIPRollAngle();

    public abstract float mipsGetVIPYawAngle();

    public abstract void mipsSetVIPPitchAngle(float angle);

    public abstract float mipsGetVIPPitchAngle();

    public abstract void mipsEnableFaceVerifyArea();

    public abstract void mipsDisableFaceVerifyArea();

    public abstract int mipsGetFaceVerifyAreaState();

    /**
     * The verify area is set and read as a Rect and has its own enable, disable, state, auto reset
     * and manual reset calls.
     */
    public abstract void mipsSetFaceVerifyArea(Rect rect);

    public abstract Rect mipsGetFaceVerifyArea();

    public abstract void mipsFaceVerifyAreaAutoReset();

    public abstract void mipsFaceVerifyAreaManuReset();

    public abstract void mipsSetLivenessMode(int mode);

    public abstract int mipsGetLivenessMode();

    public abstract void mipsEnableIDFeature();

    public abstract void mipsDisableIDFeature();

    public abstract int mipsGetIDFeatureState();

    /**
     * Pic roll, yaw and pitch limits mirror the VIP set and match the pic fields of
     * mipsSdkParameters.
     */
    public abstract void mipsSetPicYawAngle(float angle);

    public abstract float mipsGetPicYawAngle();

    public abstract void mipsSetPicRollAngle(float angle);

    public abstract float mipsGetPicRollAngle();

    public abstract void mipsSetPicPitchAngle(float angle);

    public abstract float mipsGetPicPitchAngle();

    public abstract float mipsGetLivenessScoreThrehold();

    public abstract void mipsSetLivenessScoreThrehold(float threshold);

    /**
     * The liveness score threshold has a second, Binocular, set/get pair beside the plain one.
     */
    public abstract float mipsGetLivenessScoreThreholdBinocular();

    public abstract void mipsSetLivenessScoreThreholdBinocular(float threshold);

    public abstract boolean mipsCheckVipIdValid(int id);

    /**
     * Tracker and detector configuration can be chosen through the fixed 21 and 106 methods or
     * through the int overloads.
     */
    public abstract void mipsSetTrackConfig21();

    public abstract void mipsSetTrackConfig106();

    public abstract void mipsSetDetectorConfig21();

    public abstract void mipsSetDetectorConfig106();

    public abstract void mipsSetTrackConfig(int config);

    public abstract void mipsSetDetectorConfig(int config);

    /**
     * Returns a Bitmap cut at rect from a raw buffer of the given width and height.
     */
    public abstract Bitmap crop_face(byte[] buffer, Rect rect, int width, int height);

    /**
     * The path-based overload takes an explicit count beside the array and returns an int, while
     * the Bitmap overload returns a mipsFaceVerifyInfo.
     */
    public abstract int verifyVipImage(String[] paths, int count);

    public abstract mipsFaceVerifyInfo verifyVipImage(Bitmap bitmap);

    public abstract void mipsSetTrackReverseLandscape();

    public abstract void mipsSetTrackReversePortrait();

    public abstract void mipsSetTrackPeriod(int time);

    /**
     * mipsGetFeature has four overloads: buffer with size and track value, Bitmap, buffer with
     * size, and Bitmap with an isBestPhoto flag.
     */
    public abstract mipsFaceFeature mipsGetFeature(byte[] yuvBuffer, int imageWidth, int imageHeight, int faceTrackValue);

    /**
     * Database lookup accepts either an already extracted feature or a raw buffer with its size;
     * both return int.
     */
    public abstract int mipsVerifyInFaceDB(mipsFaceFeature feature);

    public abstract int mipsVerifyInFaceDB(byte[] yuvBuffer, int imageWidth, int imageHeight);

    public abstract void mipsEnableUpdataKeyPoint();

    public abstract void mipsDisableUpdataKeyPoint();

    public abstract mipsFaceFeature mipsGetFeature(Bitmap bitmap);

    public abstract mipsFaceFeature mipsGetFeature(byte[] buffer, int width, int height);

    public abstract mipsFaceFeature mipsGetFeatureFrDB(int id);

    public abstract void mipsSetMaxVipVerifyCntThrehold(int count);

    public abstract int mipsGetVipVerifyCntThrehold();

    /**
     * initFaceDB takes a data directory, database name and capacity, while saveFaceDB takes only a
     * path.
     */
    public abstract int initFaceDB(Context context, String dataDir, String dbName, int max_face_cnt_db);

    public abstract int saveFaceDB(String path);

    public abstract int deleteOneFaceFrDB(Context context, int userId);

    public abstract int deleteAllFaceFrDB(Context context);

    /**
     * Bulk delete takes an int array and returns a list of mipsDeleteResult rather than a single
     * int code.
     */
    public abstract List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] objects);

    public abstract mipsFaceFeature mipsGetFeature(Bitmap bitmap, boolean isBestPhoto);

    /**
     * Returns a list of mipsDetectResult, a type from the com.brivilin.mipsfacesdk package.
     */
    public abstract List<mipsDetectResult> mipsDetectFaces(byte[] yuvBuffer, int imageWidth, int imageHeight);
    /**
     * Tracker reset takes minimum and maximum face size, video width and height, and a
     * sensitivity, all as ints.
     */
    public abstract void mipsResetTracker(int minFaceSize, int videoWidth, int videoHeight, int maxFaceSize, int sensitivity);

    /**
     * Returns a mipsSdkParameters bundle, so the liveness type, verify area and VIP and pic
     * thresholds can be read in one object.
     */
    public abstract mipsSdkParameters mipsGetSdkParameters();
    public abstract String mipsGetTrackerStatus(int faceIndex);
    public abstract void mipsEnableMirrorFrame();
    public abstract void mipsDisableMirrorFrame();
    public abstract void mipsSetMirrorFrameNum(int frameNum);
    public abstract int mipsGetMirrorFrameNum();

    /**
     * Mask similarity and VIP face score add float set/get pairs beside the general similarity and
     * face score thresholds.
     */
    public abstract void mipsSetSimilarityThreholdMask(float threshold);
    public abstract float mipsGetSimilarityThreholdMask();
    public abstract void mipsSetFaceScoreThreholdVIP(float threshold);
    public abstract float mipsGetFaceScoreThreholdVIP();
    public abstract String mipsGetAlgorithmInfo();


}

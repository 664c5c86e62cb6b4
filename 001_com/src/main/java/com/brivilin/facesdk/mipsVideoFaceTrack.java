/*
 * Picks one of five face-algorithm backends, checks a license, then passes almost every tracking,
 * detection, feature, liveness and face-database call on to that backend. The backend type is
 * worked out by mipsCheckSdkType. It is kept in a static field and in an "sdktype" file under the
 * app's files directory, so it is shared by every instance and survives restarts. mipsInit reads
 * that type and builds the matching delegate. It then applies track and detector configs stored
 * earlier, runs the license check, and initialises the delegate. Almost all other methods use
 * delegate directly, so mipsInit must have created it on the same instance first.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsDetectResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Two kinds of state live here. The backend type is static and shared by all instances. The
 * delegate and the two pending config codes belong to each instance.
 */
public class mipsVideoFaceTrack {
    private static final String TAG = mipsVideoFaceTrack.class.getSimpleName();

    /**
     * Backend type code: 0 or 1, 2, 3, 4 or 5, each mapped to a backend class below. Any negative
     * value means no backend has been chosen or found.
     */
    private static int sdkType = -1;
    /**
     * Filled from mipsGetSdkVersion the first time mipsGetVersion runs.
     */
    private static int cachedSdkVersion = -1;

    /**
     * Second license source, passed to Auth.startAuthList when the model-path license fails or is
     * absent.
     */
    private String licFile = "/system/smdt/mipslist1.lic";
    /**
     * Third license source: a directory scanned for files ending in ".lic".
     */
    private String licDir = "/system/smdt/mipslist";
    /**
     * Value mipsInit returns when none of the three license sources authorises.
     */
    private static final int authFailedCode = -7;

    /**
     * Backend chosen in mipsInit. It stays null until then, and every plain forwarding method
     * below dereferences it without a check.
     */
    private mipsVideoFaceTrackBase delegate = null;
    /**
     * Pending track config code. 0 means none is set, 1 and 2 select the named presets, and any
     * other value is passed through raw. It is applied only inside mipsInit.
     */
    private int trackConfig = 0;
    /**
     * Pending detector config code, with the same encoding and the same apply-at-init timing as
     * trackConfig.
     */
    private int detectorConfig = 0;
    /**
     * Written by forceAlgorithmVersion.
     */
    public static int SDK_VERSION = -1;

    // auto check sdk type
    public static int mipsCheckSdkType(Context context) {
        // Holds the type returned by re-initialising the cached backend. It stays -1 when nothing
        // was cached.
        int checkSdkType = -1;

        // A cached type from an earlier run takes priority. The file must hold an integer, because
        // Integer.parseInt throws on anything else.
        if (FileUtil.fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + "sdktype")) {
            sdkType = Integer.parseInt(FileUtil.readFileFromSDCard(context, context.getFilesDir(), "sdktype"));
        }

        // Re-initialises only the backend named by the cached type. Each mipsAt24Init returns a
        // type code, or a negative value on failure.
        if (sdkType >= 0) {
            if (sdkType == 2) {
                checkSdkType = mipsFaceTrackLivenessTensorFlowV2.mipsAt24Init(context);
            } else if (sdkType == 0 || sdkType == 1) {
                checkSdkType = mipsFaceTrackLivenessTensorFlowV1.mipsAt24Init(context);
            } else if (sdkType == 3) {
                checkSdkType = mipsFaceTrackLivenessYM.mipsAt24Init(context);
            } else if (sdkType == 4) {
                checkSdkType = mipsVideoFaceTrackV3.mipsAt24Init(context);
            } else if (sdkType == 5) {
                checkSdkType = mipsVideoFaceTrackV4.mipsAt24Init(context);
            } else {
                checkSdkType = -1;
            }
        }

        // The type is rewritten when the re-check disagrees with the cache or when there is no
        // usable cache. For example, cache 4 with V3 returning 4 skips this block and returns 4
        // without writing the file.
        if (checkSdkType != sdkType || sdkType < 0) {
            // A successful re-check that reports a different code is adopted as it stands (else
            // branch). Only a failed re-check reaches the probe chain.
            if (checkSdkType < 0) {
                // not found algorithm before
                if (sdkType < 0) {
                    sdkType = mipsFaceTrackLivenessTensorFlowV2.mipsAt24Init(context);
                }

                if (sdkType < 0) {
                    sdkType = mipsFaceTrackLivenessTensorFlowV1.mipsAt24Init(context);
                }

                if (sdkType < 0) {
                    sdkType = mipsVideoFaceTrackV3.mipsAt24Init(context);
                }

                if (sdkType < 0) {
                    sdkType = mipsVideoFaceTrackV4.mipsAt24Init(context);
                }

                if (sdkType < 0) {
                    sdkType = mipsFaceTrackLivenessYM.mipsAt24Init(context);
                }
            } else {
                sdkType = checkSdkType;
            }

            // The result, including -1 when every probe failed, is saved. A saved -1 is treated as
            // no cache on the next call, so probing runs again then.
            FileUtil.writeFileToFile(context, context.getFilesDir().getAbsolutePath() + File.separator + "sdktype", Integer.toString(sdkType));
        }

        // This returns the static sdkType, not checkSdkType.
        return sdkType;
    }

    public static String mipsGetAlgorithmType(Context context) {
        // Probes lazily on first use, so this can trigger backend initialisation and a file write.
        if (sdkType < 0) {
            if (mipsCheckSdkType(context) < 0) {
                return "null";
            }
        }

        // Types 0, 1, 2, 4 and 5 share one vendor label and type 3 has another. Negative or
        // unknown types yield the literal string "null", never a Java null.
        if (sdkType < 0) {
            return "null";
        } else if (sdkType == 0 || sdkType == 1) {
            return "SenseTime";
        } else if (sdkType == 2) {
            return "SenseTime";
        } else if (sdkType == 3) {
            return "ReadSense";
        } else if (sdkType == 4) {
            return "SenseTime";
        } else if (sdkType == 5) {
            return "SenseTime";
        } else {
            return "null";
        }
    }

    /**
     * Synchronous setup. Results: -1 when no backend type is found, -2 for an unsupported
     * type/feature pair, authFailedCode when licensing fails, and otherwise whatever the
     * delegate's own mipsInit returns.
     */
    public int mipsInit(Context context, int bitmapWidth, int imageOrientation, String abModelPath, int abFaceFeatureCtrl) {
        int camOrientation = imageOrientation;

        // Logs USB camera info before anything else, even when init later fails.
        writeDeviceInfo(context);

        if (sdkType < 0) {
            if (mipsCheckSdkType(context) < 0) {
                return -1;
            }
        }

        // Type 0 cannot run with abFaceFeatureCtrl 1. The log says that edition does not support
        // monocular liveness, so -2 is returned before any delegate is built.
        if (sdkType == 0 && abFaceFeatureCtrl == 1) {
            Log.d(TAG, "mipsInit: 人证版本不支持单目活体");
            return -2;
        }

        if (sdkType == 0 || sdkType == 1) {
            delegate = new mipsFaceTrackLivenessTensorFlowV1();
        } else if (sdkType == 2) {
            delegate = new mipsFaceTrackLivenessTensorFlowV2();
        } else if (sdkType == 3) {
            // this algorithm takes the orientation in degrees
            if (imageOrientation == 1) {
                camOrientation = 90;
            } else if (imageOrientation == 2) {
                camOrientation = 180;
            } else if (imageOrientation == 3) {
                camOrientation = 270;
            } else {
                camOrientation = 0;
            }

            delegate = new mipsFaceTrackLivenessYM();
        } else if (sdkType == 4) {
            delegate = new mipsVideoFaceTrackV3();
        } else if (sdkType == 5) {
            delegate = new mipsVideoFaceTrackV4();
        } else {
            return -1;
        }

        // Stored configs are applied to the new delegate before its own init. A config set after
        // mipsInit has no effect until mipsInit runs again.
        if (detectorConfig != 0) {
            applyDetectorConfig(detectorConfig);
        }

        if (trackConfig != 0) {
            applyTrackConfig(trackConfig);
        }

        // The license check runs after the delegate exists. On failure the delegate stays assigned
        // but uninitialised, and the error code is returned.
        int ret = checkAuth(abModelPath);
        if (ret != 0) {
            return ret;
        }

        ret = delegate.mipsInit(context, bitmapWidth, camOrientation, abModelPath, abFaceFeatureCtrl);
        // Only non-negative results count as a successful init for this log line.
        if (ret >= 0) { // init ok
            Log.w(TAG, "MIPSSDKVID" + ": " + mipsGetVersion() + " : " + delegate.mipsGetAlgorithmInfo());
        }

        return ret;
    }

    /**
     * Runs the synchronous mipsInit on a new thread, so the callback fires on that worker thread,
     * not on the caller's.
     */
    public void mipsInit(final Context context, final int bitmapWidth, final int imageOrientation, final String abModelPath, final int abFaceFeatureCtrl, final InitCallback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int ret = mipsInit(context, bitmapWidth, imageOrientation, abModelPath, abFaceFeatureCtrl);
                if (callback != null) {
                    // Only 0 reaches onSucceed. Any other result, positive values included,
                    // reaches onFailed with that code. A null callback just discards the result.
                    if (ret == 0) {
                        callback.onSucceed();
                    } else {
                        callback.onFailed(ret);
                    }
                }
            }
        }.start();
    }

    public mipsFaceFeature mipsGetFeature(byte[] abImageData, int abWidth, int abHeight, int abFaceNum) {
        return delegate.mipsGetFeature(abImageData, abWidth, abHeight, abFaceNum);
    }

    public mipsFaceFeature mipsGetFeature(byte[] abImageData, int abWidth, int abHeight) {
        return delegate.mipsGetFeature(abImageData, abWidth, abHeight);
    }

    public mipsFaceFeature mipsGetFeature(Bitmap bitmap) {
        return delegate.mipsGetFeature(bitmap);
    }

    public mipsFaceFeature mipsGetFeature(Bitmap bitmap, boolean inputFormateErrNeedCheck) {
        return delegate.mipsGetFeature(bitmap, inputFormateErrNeedCheck);
    }

    public void mipsVerifyInit() {
        delegate.mipsVerifyInit();
    }

    public int mipsVerifyInFaceDB(byte[] abImageData, int abWidth, int abHeight) {
        return delegate.mipsVerifyInFaceDB(abImageData, abWidth, abHeight);
    }

    public int mipsVerifyInFaceDB(mipsFaceFeature feature) {
        return delegate.mipsVerifyInFaceDB(feature);
    }

    public float mipsVerifyID(mipsFaceFeature orgFace, mipsFaceFeature picFace) {
        return delegate.mipsVerifyID(orgFace, picFace);
    }

    public int mipsVerifyID(byte[] orgFace, int width, int height, Bitmap bmpIDFace) {
        return delegate.mipsVerifyID(orgFace, width, height, bmpIDFace);
    }

    public int mipsDetectOneFrame(byte[] abImageData, int abWidth, int abHeight) {
        return delegate.mipsDetectOneFrame(abImageData, abWidth, abHeight);
    }

    public int mipsDetectOneFrame(byte[] abImageData, int abDestRotateWidth, int abDestRotateHeigh, byte[] abDestData, int abWidth, int abHeight, int abFaceNum) {
        return delegate.mipsDetectOneFrame(abImageData, abDestRotateWidth, abDestRotateHeigh, abDestData, abWidth, abHeight, abFaceNum);
    }

    public int mipsDetectOneFrame(byte[] abImageData, int abWidth, int abHeight, int abFaceNum) {
        return delegate.mipsDetectOneFrame(abImageData, abWidth, abHeight, abFaceNum);
    }

    public int mipsDetectOneFrame(byte[] abImageData, int abDestRotateWidth, int abDestRotateHeigh, byte[] abDestData, int abWidth, int abHeight) {
        return delegate.mipsDetectOneFrame(abImageData, abDestRotateWidth, abDestRotateHeigh, abDestData, abWidth, abHeight);
    }

    // Get crop face bitmap
    public Bitmap crop_face(byte[] src, Rect rect, int src_width, int src_height) {
        return delegate.crop_face(src, rect, src_width, src_height);
    }

    // Init face DB function
    public int initFaceDB(Context context, String dbFile, String dataDir, int faceDbSize) {
        return delegate.initFaceDB(context, dbFile, dataDir, faceDbSize);
    }

    public int saveFaceDB(String dbFile) {
        return delegate.saveFaceDB(dbFile);
    }

    public int deleteOneFaceFrDB(Context context, int faceId) {
        return delegate.deleteOneFaceFrDB(context, faceId);
    }

    public int deleteAllFaceFrDB(Context context) {
        return delegate.deleteAllFaceFrDB(context);
    }

    public int verifyVipImage(String[] face, int num) {
        return delegate.verifyVipImage(face, num);
    }

    public mipsFaceVerifyInfo verifyVipImage(Bitmap abImageData) {
        return delegate.verifyVipImage(abImageData);
    }

    public int addOneFaceToDB(Context context, mipsFaceVipDB stVipDb) {
        return delegate.addOneFaceToDB(context, stVipDb);
    }

    public int addOneFaceToDB(Context context, byte[] listData, int vipId) {
        return delegate.addOneFaceToDB(context, listData, vipId);
    }

    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return delegate.mipsGetFaceInfoDetected();
    }

    public int mipsGetFaceCnt() {
        return delegate.mipsGetFaceCnt();
    }

    public int mipsGetDbFaceCnt() {
        return delegate.mipsGetDbFaceCnt();
    }

    public Bitmap[] mipsGetFaceBitmap() {
        return delegate.mipsGetFaceBitmap();
    }

    public void mipsSetRollAngle(float rollAngle) {
        delegate.mipsSetRollAngle(rollAngle);
    }

    public float mipsGetRollAngle() {
        return delegate.mipsGetRollAngle();
    }

    public void mipsSetYawAngle(float yawAngle) {
        delegate.mipsSetYawAngle(yawAngle);
    }

    public float mipsGetYawAngle() {
        return delegate.mipsGetYawAngle();
    }

    public void mipsSetPitchAngle(float pitchAngle) {
        delegate.mipsSetPitchAngle(pitchAngle);
    }

    public float mipsGetPitchAngle() {
        return delegate.mipsGetPitchAngle();
    }

    public void mipsSetFaceScoreThrehold(float threhold) {
        delegate.mipsSetFaceScoreThrehold(threhold);
    }

    public float mipsGetFaceScoreThrehold() {
        return delegate.mipsGetFaceScoreThrehold();
    }

    public void mipsSetSimilarityThrehold(float threhold) {
        delegate.mipsSetSimilarityThrehold(threhold);
    }

    public float mipsGetSimilarityThrehold() {
        return delegate.mipsGetSimilarityThrehold();
    }

    public void mipsSetVerifyScoreThrehold(float threhold) {
        delegate.mipsSetVerifyScoreThrehold(threhold);
    }

    public float mipsGetVerifyScoreThrehold() {
        return delegate.mipsGetVerifyScoreThrehold();
    }

    public void mipsSetMaxFaceTrackCnt(int maxFaceTrackCnt) {
        delegate.mipsSetMaxFaceTrackCnt(maxFaceTrackCnt);
    }

    public int mipsGetMaxFaceTrackCnt() {
        return delegate.mipsGetMaxFaceTrackCnt();
    }

    public void mipsEnableVipFaceVerify() {
        delegate.mipsEnableVipFaceVerify();
    }

    public void mipsDisableVipFaceVerify() {
        delegate.mipsDisableVipFaceVerify();
    }

    public int mipsGetVipFaceVerifyState() {
        return delegate.mipsGetVipFaceVerifyState();
    }

    public void mipsEnableFaceAttr() {
        delegate.mipsEnableFaceAttr();
    }

    public void mipsDisableFaceAttr() {
        delegate.mipsDisableFaceAttr();
    }

    public int mipsGetFaceAttrState() {
        return delegate.mipsGetFaceAttrState();
    }

    public void mipsEnableRefreshFaceRect() {
        delegate.mipsEnableRefreshFaceRect();
    }

    public void mipsDisableRefreshFaceRect() {
        delegate.mipsDisableRefreshFaceRect();
    }

    public void mipsEnableRefreshFaceAttr() {
        delegate.mipsEnableRefreshFaceAttr();
    }

    /**
     * Forwards under the doubled-"s" name. The single-"s" mipsDisableRefreshFaceAttr further down
     * forwards to a separately named delegate method.
     */
    public void mipssDisableRefreshFaceAttr() {
        delegate.mipssDisableRefreshFaceAttr();
    }

    public int mipsGetRefreshFaceAttrState() {
        return delegate.mipsGetRefreshFaceAttrState();
    }

    public void mipsEnableRefreshFaceVIP() {
        delegate.mipsEnableRefreshFaceVIP();
    }

    public void mipsDisableRefreshFaceVIP() {
        delegate.mipsDisableRefreshFaceVIP();
    }

    public int mipsGetRefreshFaceVIPState() {
        return delegate.mipsGetRefreshFaceVIPState();
    }

    /**
     * Forwards to the backend's thread-stop call. Its name is kept exactly as the backend declares
     * it.
     */
    public void killTread() {
        delegate.killTread();
    }

    /**
     * Uninitialises the delegate but keeps the reference. A later mipsInit on this instance
     * replaces it with a fresh backend object.
     */
    public void mipsUninit() {
        delegate.mipsUninit();
    }

    public void mipsSetFaceWidthThrehold(int thrshold) {
        delegate.mipsSetFaceWidthThrehold(thrshold);
    }

    public int mipsGetFaceWidthThrehold() {
        return delegate.mipsGetFaceWidthThrehold();
    }

    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmap) {
        return delegate.mipsImageAttribute(bitmap);
    }

    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int type, int faceCount) {
        return delegate.mipsImageAttribute(data, type, faceCount);
    }

    public void mipsSetTrackLandscape() {
        delegate.mipsSetTrackLandscape();
    }

    public void mipsSetTrackPortrait() {
        delegate.mipsSetTrackPortrait();
    }

    public void mipsSetTrackReverseLandscape() {
        delegate.mipsSetTrackReverseLandscape();
    }

    public void mipsSetTrackReversePortrait() {
        delegate.mipsSetTrackReversePortrait();
    }

    /**
     * Hard-coded to 4. It does not depend on the detected backend type.
     */
    static public int mipsGetSdkVersion() {
        return 4;
    }

    /**
     * Returns a fixed version string whatever backend is active. The first call also fills
     * cachedSdkVersion.
     */
    public static String mipsGetVersion() {
        if (cachedSdkVersion < 0) {
            cachedSdkVersion = mipsGetSdkVersion();
        }
        return "MIPS_AI_Basic_BinocularIDCheck_V2.1.1";
    }

    /**
     * Stores code 1 only. The delegate sees it through applyTrackConfig at the next mipsInit.
     */
    public void mipsSetTrackConfig21() {
        trackConfig = 1;
    }

    public void mipsSetTrackConfig106() {
        trackConfig = 2;
    }

    /**
     * Stores the raw code. 0 leaves tracking unconfigured because mipsInit skips applying zero,
     * and 1 or 2 act like the named presets.
     */
    public void mipsSetTrackConfig(int config) {
        trackConfig = config;
    }

    /**
     * Converts the stored code into delegate calls. Codes 1 and 2 use the named preset methods,
     * and any other code goes to the generic setter unchanged.
     */
    private void applyTrackConfig(int trackConfig) {
        if (trackConfig == 1) {
            delegate.mipsSetTrackConfig21();
        } else if (trackConfig == 2) {
            delegate.mipsSetTrackConfig106();
        } else {
            delegate.mipsSetTrackConfig(trackConfig);
        }
    }

    /**
     * Stores code 1 for applyDetectorConfig to use at the next mipsInit.
     */
    public void mipsSetDetectorConfig21() {
        detectorConfig = 1;;
    }

    public void mipsSetDetectorConfig106() {
        detectorConfig = 2;
    }

    public void mipsSetDetectorConfig(int config) {
        detectorConfig = config;
    }

    /**
     * Same mapping as applyTrackConfig, applied to the detector: 1 and 2 become presets, and other
     * non-zero codes are forwarded raw.
     */
    private void applyDetectorConfig(int detectorConfig) {
        if (detectorConfig == 1) {
            delegate.mipsSetDetectorConfig21();
        } else if (detectorConfig == 2) {
            delegate.mipsSetDetectorConfig106();
        } else {
            delegate.mipsSetDetectorConfig(detectorConfig);
        }
    }

    public void mipsSetVIPDetectFaceWidthThrehold(int width) {
        delegate.mipsSetVIPDetectFaceWidthThrehold(width);
    }

    public int mipsGetVIPDetectFaceWidthThrehold() {
        return delegate.mipsGetVIPDetectFaceWidthThrehold();
    }

    public void mipsSetPicFaceWidthThrehold(int width) {
        delegate.mipsSetPicFaceWidthThrehold(width);
    }

    public int mipsGetPicFaceWidthThrehold() {
        return delegate.mipsGetPicFaceWidthThrehold();
    }

    public void mipsSetFaceMoveRitio_THRESHOLD(float threhold) {
        delegate.mipsSetFaceMoveRitio_THRESHOLD(threhold);
    }

    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return delegate.mipsGetFaceMoveRitio_THRESHOLD();
    }

    public void mipsEnableFaceMoveDetect() {
        delegate.mipsEnableFaceMoveDetect();
    }

    public void mipsDisableFaceMoveDetect() {
        delegate.mipsDisableFaceMoveDetect();
    }

    /**
     * Unlike most forwarders, this one checks for null. It returns -1 when mipsInit has not
     * created a delegate yet.
     */
    public int mipsGetFaceMoveDetectState() {
        int ret = -1;

        if (delegate != null) {
            ret = delegate.mipsGetFaceMoveDetectState();
        }

        return ret;
    }

    public void mipsSetFaceMoveDetectRatioMode(int ratioMode) {
        delegate.mipsSetFaceMoveDetectRatioMode(ratioMode);
    }

    public int mipsGetFaceMoveDetectRatioMode() {
        return delegate.mipsGetFaceMoveDetectRatioMode();
    }

    public void mipsSetFaceMoveDetectTimer(int timer) {
        delegate.mipsSetFaceMoveDetectTimer(timer);
    }

    public int mipsGetFaceMoveDetectTimer() {
        return delegate.mipsGetFaceMoveDetectTimer();
    }

    public void mipsSetIDProCropFaceBorderwidth(int borderwidth) {
        delegate.mipsSetIDProCropFaceBorderwidth(borderwidth);
    }

    public int mipsGetIDProCropFaceBorderwidth() {
        return delegate.mipsGetIDProCropFaceBorderwidth();
    }

    public void mipsEnableIDFeatureCropFace() {
        delegate.mipsEnableIDFeatureCropFace();
    }

    public void mipsDisableIDFeatureCropFace() {
        delegate.mipsDisableIDFeatureCropFace();
    }

    public int mipsGetIDFeatureCropFaceState() {
        return delegate.mipsGetIDFeatureCropFaceState();
    }

    public void capturePictures(String path) {
        delegate.capturePictures(path);
    }

    public void mipsEnableFaceFeature() {
        delegate.mipsEnableFaceFeature();
    }

    public int mipsGetLivenessFaceWidthThrehold() {
        return delegate.mipsGetLivenessFaceWidthThrehold();
    }

    public void mipsSetLivenessFaceWidthThrehold(int thrshold) {
        delegate.mipsSetLivenessFaceWidthThrehold(thrshold);
    }

    public void mipsDisableFaceFeature() {
        delegate.mipsDisableFaceFeature();
    }

    public int mipsGetFaceFeatureState() {
        return delegate.mipsGetFaceFeatureState();
    }

    /**
     * Single-"s" variant, kept alongside mipssDisableRefreshFaceAttr. Each calls its own delegate
     * method.
     */
    public void mipsDisableRefreshFaceAttr() {
        delegate.mipsDisableRefreshFaceAttr();
    }

    /**
     * Returns the delegate's result directly, unlike the other enable toggles, which return void.
     */
    public int mipsEnableFaceLiveness() {
        return delegate.mipsEnableFaceLiveness();
    }

    public void mipsDisableFaceLiveness() {
        delegate.mipsDisableFaceLiveness();
    }

    public int mipsGetFaceLivenessState() {
        return delegate.mipsGetFaceLivenessState();
    }

    public int mipsGetRefreshFaceLivenessState() {
        return delegate.mipsGetRefreshFaceLivenessState();
    }

    public void mipsDisableRefreshFaceLiveness() {
        delegate.mipsDisableRefreshFaceLiveness();
    }

    public void mipsEnableRefreshFaceLiveness() {
        delegate.mipsEnableRefreshFaceLiveness();
    }

    public int mipsGetLivenessMode() {
        return delegate.mipsGetLivenessMode();
    }

    public void mipsSetLivenessMode(int mode) {
        delegate.mipsSetLivenessMode(mode);
    }

    public int mipsGetLivenessType() {
        return delegate.mipsGetLivenessType();
    }

    public int mipsGetLivenessDetectCnt() {
        return delegate.mipsGetLivenessDetectCnt();
    }

    public void mipsSetMaxLivenessDetectCnt(int thrshold) {
        delegate.mipsSetMaxLivenessDetectCnt(thrshold);
    }

    public void mipsSetLivenessType(int livenessType) {
        delegate.mipsSetLivenessType(livenessType);
    }

    public void mipsSetVIPRollAngle(float abRollAngle) {
        delegate.mipsSetVIPRollAngle(abRollAngle);
    }

    public float mipsGetVIPRollAngle() {
        return delegate.mipsGetVIPRollAngle();
    }

    public void mipsSetVIPYawAngle(float abYawAngle) {
        delegate.mipsSetVIPYawAngle(abYawAngle);
    }

    public float mipsGetVIPYawAngle() {
        return delegate.mipsGetVIPYawAngle();
    }

    public void mipsSetVIPPitchAngle(float abPitchAngle) {
        delegate.mipsSetVIPPitchAngle(abPitchAngle);
    }

    public float mipsGetVIPPitchAngle() {
        return delegate.mipsGetVIPPitchAngle();
    }

    public void mipsEnableFaceVerifyArea() {
        delegate.mipsEnableFaceVerifyArea();
    }

    public void mipsDisableFaceVerifyArea() {
        delegate.mipsDisableFaceVerifyArea();
    }

    public int mipsGetFaceVerifyAreaState() {
        return delegate.mipsGetFaceVerifyAreaState();
    }

    public void mipsSetFaceVerifyArea(Rect area) {
        delegate.mipsSetFaceVerifyArea(area);
    }

    public Rect mipsGetFaceVerifyArea() {
        return delegate.mipsGetFaceVerifyArea();
    }

    public void mipsFaceVerifyAreaAutoReset() {
        delegate.mipsFaceVerifyAreaAutoReset();
    }

    public void mipsFaceVerifyAreaManuReset() {
        delegate.mipsFaceVerifyAreaManuReset();
    }

    // 设置是否允许使用身份证算法
    public void mipsEnableIDFeature() {
        delegate.mipsEnableIDFeature();
    }

    public void mipsDisableIDFeature() {
        delegate.mipsDisableIDFeature();
    }

    public int mipsGetIDFeatureState() {
        return delegate.mipsGetIDFeatureState();
    }

    public void mipsSetPicRollAngle(float abRollAngle) {
        delegate.mipsSetPicRollAngle(abRollAngle);
    }

    public float mipsGetPicRollAngle() {
        return delegate.mipsGetPicRollAngle();
    }

    public void mipsSetPicYawAngle(float abYawAngle) {
        delegate.mipsSetPicYawAngle(abYawAngle);
    }

    public float mipsGetPicYawAngle() {
        return delegate.mipsGetPicYawAngle();
    }

    public void mipsSetPicPitchAngle(float abPitchAngle) {
        delegate.mipsSetPicPitchAngle(abPitchAngle);
    }

    public float mipsGetPicPitchAngle() {
        return delegate.mipsGetPicPitchAngle();
    }

    public float mipsGetLivenessScoreThrehold() {
        return delegate.mipsGetLivenessScoreThrehold();
    }

    public void mipsSetLivenessScoreThrehold(float thrshold) {
        delegate.mipsSetLivenessScoreThrehold(thrshold);
    }

    public float mipsGetLivenessScoreThreholdBinocular() {
        return delegate.mipsGetLivenessScoreThreholdBinocular();
    }

    public void mipsSetLivenessScoreThreholdBinocular(float thrshold) {
        delegate.mipsSetLivenessScoreThreholdBinocular(thrshold);
    }

    public boolean mipsCheckVipIdValid(int abVipId) {
        return delegate.mipsCheckVipIdValid(abVipId);
    }

    public void mipsSetTrackPeriod(int period) {
        delegate.mipsSetTrackPeriod(period);
    }

    public mipsFaceFeature mipsGetFeatureFrDB(int abVipId) {
        return delegate.mipsGetFeatureFrDB(abVipId);
    }

    public void mipsEnableUpdataKeyPoint() {
        delegate.mipsEnableUpdataKeyPoint();
    }

    public void mipsDisableUpdataKeyPoint() {
        delegate.mipsDisableUpdataKeyPoint();
    }

    public void mipsSetMaxVipVerifyCntThrehold(int maxVipVerifyCnt) {
        delegate.mipsSetMaxVipVerifyCntThrehold(maxVipVerifyCnt);
    }

    public int mipsGetVipVerifyCntThrehold() {
        return delegate.mipsGetVipVerifyCntThrehold();
    }

    // -------------------------------check auth---------------------------------------
    private int checkAuth(String licPath) {
        boolean isAuth = false;
        // A missing file is skipped rather than passed to Auth, so a nonexistent model path just
        // falls through to the next source.
        if (FileUtil.fileIsExists(licPath)) {
            isAuth = Auth.startAuth(licPath);
        }

        // Only consulted when the first source did not authorise.
        if (FileUtil.fileIsExists(licFile) && !isAuth) {
            isAuth = Auth.startAuthList(licFile);
        }

        if (!isAuth) {
            isAuth = scanLicenseDir(licDir);
        }

        if (!isAuth) return authFailedCode;
        else return 0;
    }

    /**
     * Returns true as soon as one ".lic" file authorises via Auth.startAuthList. The order tried
     * follows File.listFiles, which guarantees no order.
     */
    private boolean scanLicenseDir(String licDirPath) {
        boolean ret = false;
        File licDir = new File(licDirPath);
        if (licDir == null) return false;
        File[] licFiles = licDir.listFiles();
        // listFiles returns null when the path is not a readable directory, which counts as
        // failure here.
        if (licFiles == null) return false;
        for (int i = 0; i < licFiles.length; i++) {
            String name = licFiles[i].getName();
            if (name.equals(".")) {
                continue;
            }

            if (name.equals("..")) {
                continue;
            }

            if (licFiles[i].isDirectory()) {
                continue;
            }

            // Needs a dot that is not the last character. "a.lic" gives idx 1 and suffix "lic".
            // "lic." has idx 3, equal to length minus 1, so it is skipped, and "readme" with idx
            // -1 is skipped too.
            int idx = name.lastIndexOf('.');
            if (idx <= -1 || idx >= name.length() - 1) {
                continue;
            }

            String suffix = name.substring(idx + 1);
            // The match is case-sensitive, so "a.LIC" is ignored.
            if (suffix.equals("lic")) {
                ret = Auth.startAuthList(licFiles[i].getAbsolutePath());
                if (ret) {
                    break;
                }
            }
        }

        return ret;
    }
    // ---------------------------------------------------------------------------

    public List<mipsDeleteResult> deleteBulkFacesFrDB(Context context, int[] faceIds) {
        return delegate.mipsBulkDeleteFaces(context, faceIds);
    }

    public List<mipsDetectResult> mipsDetectFaces(byte[] data, int imageWidth, int imageHeight) {
        return delegate.mipsDetectFaces(data, imageWidth, imageHeight);
    }

    /**
     * Passes a rectangle in left, top, right, bottom order plus a distance value through
     * unchanged.
     */
    public void mipsResetTracker(int left, int top, int right, int bottom, int distance) {
        delegate.mipsResetTracker(left, top, right, bottom, distance);
    }

    /**
     * The delegate fills the parameters, but sdkType is overwritten with this class's static
     * detected type. A null result is passed back as is.
     */
    public mipsSdkParameters mipsGetSdkParameters() {
        mipsSdkParameters params = delegate.mipsGetSdkParameters();
        if (params != null) {
            params.sdkType = sdkType;
        }
        return params;
    }

    public String mipsGetTrackerStatus(int detectSocre) {
        return delegate.mipsGetTrackerStatus(detectSocre);
    }

    public void mipsEnableMirrorFrame() {
        delegate.mipsEnableMirrorFrame();
    }

    public void mipsDisableMirrorFrame() {
        delegate.mipsDisableMirrorFrame();
    }

    public void mipsSetMirrorFrameNum(int mirrorFrameNum) {
        delegate.mipsSetMirrorFrameNum(mirrorFrameNum);
    }

    public int mipsGetMirrorFrameNum() {
        return delegate.mipsGetMirrorFrameNum();
    }

    public void mipsSetSimilarityThreholdMask(float threhold) {
        delegate.mipsSetSimilarityThreholdMask(threhold);
    }

    public float mipsGetSimilarityThreholdMask() {
        return delegate.mipsGetSimilarityThreholdMask();
    }

    public void mipsSetFaceScoreThreholdVIP(float threhold) {
        delegate.mipsSetFaceScoreThreholdVIP(threhold);
    }

    public float mipsGetFaceScoreThreholdVIP() {
        return delegate.mipsGetFaceScoreThreholdVIP();
    }

    public void mipsEnableVipFastMod() {
        delegate.mipsEnableVipFastMod();
    }

    public void mipsDisableVipFastMod() {
        delegate.mipsDisableVipFastMod();
    }

    public int mipsGetVipFastMod() {
        return delegate.mipsGetVipFastMod();
    }

    // ---------------------------------device info--------------------------------------
    public static String getDeviceInfo(Context context) {
        String info = "none";
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        Collection<UsbDevice> usbDevices = devices.values();

        List<Integer> product_ids = new ArrayList<>();
        int vendor_id=0;
        String info_intern="";

        // Product IDs from both vendors collect in one list. vendor_id and info_intern keep only
        // the last matching device, so the summary text describes that device alone.
        for (UsbDevice usbDevice : usbDevices) {
            if (usbDevice.getVendorId() == 0x2c7f) {
                product_ids.add(usbDevice.getProductId());
                vendor_id=0x2c7f;
                info_intern =  usbDevice.getDeviceName() + ":" + usbDevice.getManufacturerName() + ":" + usbDevice.getProductName() + ":" + usbDevice.getSerialNumber() + ":" + usbDevice.describeContents();
            }else if (usbDevice.getVendorId() == 0x0bda) {
                product_ids.add(usbDevice.getProductId());
                vendor_id=0x0bda;
                info_intern =  usbDevice.getDeviceName() + ":" + usbDevice.getManufacturerName() + ":" + usbDevice.getProductName() + ":" + usbDevice.getSerialNumber() + ":" + usbDevice.describeContents();
            }
        }

        // One match gives ":<info>: mono,<pid>". Two or more give ":<info>: stero,<pid0>:<pid1>"
        // using only the first two IDs. For example, IDs 5 and 7 give ":…: stero,5:7".
        if(vendor_id==0x2c7f) {
            if (product_ids.size() == 1) {
                info = ":"+info_intern+": mono,"+product_ids.get(0);
            } else if (product_ids.size() > 1) {
                info = ":"+info_intern+": stero,"+product_ids.get(0) + ":" + product_ids.get(1);
            }
        }else if(vendor_id==0x0bda){
            if (product_ids.size() == 1) {
                info = ":"+info_intern+": mono,"+product_ids.get(0);
            } else if (product_ids.size() > 1) {
                info = ":"+info_intern+": stero,"+product_ids.get(0) + ":" + product_ids.get(1);
            }
        }

        return info;
    }

    /**
     * Logged at warn level so device details appear next to the init log lines emitted by
     * mipsInit.
     */
    public static void writeDeviceInfo(Context context) {
        Log.w(TAG, "MIPSVID" + ": " + getDeviceInfo(context));
    }

    /**
     * Logs the request and stores it in the public static SDK_VERSION. Nothing in this method
     * changes sdkType or the delegate.
     */
    public static void forceAlgorithmVersion(int version) {
        Log.w(TAG, "forceAlgorithmVersion: " + version);
        SDK_VERSION = version;
    }

    // ---------------------------------other function--------------------------------------
    public String mipsGetAlgorithmInfo() {
        return delegate.mipsGetAlgorithmInfo();
    }

}

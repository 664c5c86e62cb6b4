/*
 * Routes face tracking, feature extraction, verification and face-database calls to one of three
 * backend classes, chosen at run time from which native library is installed. Control starts in
 * the static probe, which fills the shared sdkVersion: mipsFaceSdkCheck always probes again, while
 * mipsInit and mipsGetVersion probe only when nothing is stored yet. mipsInit then builds the
 * backend object for that value. Every later instance method tests sdkVersion afresh and passes
 * its arguments and result through unchanged. Because sdkVersion is static but the backend objects
 * belong to each instance, a probe made through any instance or static call changes the routing of
 * every other instance. So the needed order is an optional check, then mipsInit, then the
 * forwarding methods.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.util.List;

/**
 * Facade that picks one of three backend implementations by which native library exists under
 * /system/lib and forwards each call to it. The backend choice is static and shared by every
 * instance, while each instance holds its own backend object, created only in mipsInit.
 */
public class mipsVideoFaceTrack {
    private static final String simpleName = mipsVideoFaceTrack.class.getSimpleName();
    // Detected backend: 1, 2 or 3 by installed native library, 0 if none, -1 until checked
    private static int sdkVersion = -1;

    /**
     * At most one of these fields is set, by mipsInit, and only the one matching sdkVersion.
     * Calling any forwarding method before mipsInit leaves the chosen field null.
     */
    private mipsVideoFaceTrackV1 sdkV1 = null;
    private mipsVideoFaceTrackV2 sdkV2 = null;
    private mipsVideoFaceTrackV3 sdkV3 = null;

    /**
     * Probe order matters: 3 is checked first, then 2, then 1, so a device with several libraries
     * installed always gets the highest-numbered one. Returns 0 when none is present. The result
     * is not cached here, so each call touches the filesystem again.
     */
    public static int mipsGetSdkVersion() {
        // Only /system/lib is looked at, and only for existence. A library placed in any other
        // directory counts as absent and leads to a lower number or 0.
        if (new File("/system/lib/libstface_api.so").exists()) {
            return 3;
        } else if (new File("/system/lib/libMidFace.so").exists()) {
            return 2;
        } else if (new File("/system/lib/libcvface_api.so").exists()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Always re-probes and overwrites the shared sdkVersion, so calling this after mipsInit can
     * change which branch later calls take. Backend 1 returns 0 without looking at the key. Any
     * value other than 1 or 2, including 0 for no library, is handed to V3.
     */
    public static int mipsFaceSdkCheck(Context context, String key) {
        // The -1 start value is never returned, because each of the three branches below assigns
        // ret.
        int ret = -1;
        // This write goes to the static field and so reaches every instance, including ones
        // already initialised against another backend. The forwarding methods read sdkVersion on
        // each call rather than a copy taken at mipsInit.
        sdkVersion = mipsGetSdkVersion();
        if (sdkVersion == 1) {
            ret = 0;
        } else if (sdkVersion == 2) {
            ret = mipsVideoFaceTrackV2.mipsFaceSdkCheck(context, key);
        } else{
            // Example: with none of the three libraries present the probe gives 0, which is
            // neither 1 nor 2, so V3's check runs. A later mipsInit then sees the stored 0 and
            // builds V2, so the backend that was checked is not the one that gets created.
            ret = mipsVideoFaceTrackV3.mipsFaceSdkCheck(context, key);
        }
        return ret;
    }

    /**
     * Re-probes and overwrites sdkVersion like the key variant. Backend 1 gets a fixed name
     * instead of asking the backend; 0 falls through to V3 here as well.
     */
    public static String mipsFaceSdkCheck(Context context) {
        // retStr is assigned in every branch, so a null result can only come from the chosen
        // backend's own check.
        String retStr = null;
        sdkVersion = mipsGetSdkVersion();
        if (sdkVersion == 1) {
            retStr = "MIPS_AI_Basic_V1";
        } else if (sdkVersion == 2) {
            retStr = mipsVideoFaceTrackV2.mipsFaceSdkCheck(context);
        } else{
            retStr = mipsVideoFaceTrackV3.mipsFaceSdkCheck(context);
        }
        return retStr;
    }

    /**
     * Probes only while sdkVersion is still -1, so an earlier mipsFaceSdkCheck or mipsGetVersion
     * decides the backend. Each call builds a fresh backend object and replaces the previous one
     * without uninitialising it. Values other than 1 or 3, including 0, create V2.
     */
    public int mipsInit(Context context, String key) {
        // Neither the probe nor any assignment in this class ever sets -1 again, so this branch
        // probes at most once. It is skipped whenever an earlier static call has already stored a
        // value.
        if (sdkVersion < 0)
            sdkVersion = mipsGetSdkVersion();

        // Example: a stored 2 or 0 fails this first test and then passes the not-3 test, so V2 is
        // built for both.
        if (sdkVersion == 1) {
            // Only the field matching the branch is written, and the other two keep whatever they
            // held before. The forwarding methods read only the field that matches the current
            // sdkVersion.
            sdkV1 = new mipsVideoFaceTrackV1();
            return sdkV1.mipsInit(context, key);
        } else if (sdkVersion != 3) {
            sdkV2 = new mipsVideoFaceTrackV2();
            return sdkV2.mipsInit(context, key);
        } else{
            sdkV3 = new mipsVideoFaceTrackV3();
            return sdkV3.mipsInit(context, key);
        }
    }

    /**
     * From here on the forwarding methods dispatch 1 to V1, 3 to V3 and every other value to V2.
     */
    public mipsFaceFeature mipsGetFeature(byte[] data, int width, int height, int angle) {
        // The test reads the current static value, not the one mipsInit saw. It lands on the right
        // object only while sdkVersion still equals the value it had when this instance ran
        // mipsInit.
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFeature(data, width, height, angle);
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFeature(data, width, height, angle);
        } else {
            return sdkV2.mipsGetFeature(data, width, height, angle);
        }
    }

    /**
     * Same routing as the four-argument form; no angle is supplied, and the backend's
     * three-argument overload is called instead.
     */
    public mipsFaceFeature mipsGetFeature(byte[] data, int width, int height) {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFeature(data, width, height);
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFeature(data, width, height);
        } else {
            return sdkV2.mipsGetFeature(data, width, height);
        }
    }

    /**
     * The Bitmap is handed over as is; the facade does no format or size check before forwarding.
     */
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap) {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFeature(bitmap);
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFeature(bitmap);
        } else {
            return sdkV2.mipsGetFeature(bitmap);
        }
    }

    /**
     * The facade keeps no record of whether this ran, so nothing here enforces an order between it
     * and the verify methods below.
     */
    public void mipsVerifyInit() {
        if (sdkVersion == 1) {
            sdkV1.mipsVerifyInit();
        } else if (sdkVersion == 3){
            sdkV3.mipsVerifyInit();
        } else {
            sdkV2.mipsVerifyInit();
        }
    }

    /**
     * The int result comes straight from the backend, with no mapping or range check added here.
     */
    public int mipsVerifyInFaceDB(byte[] data, int width, int height) {
        if (sdkVersion == 1) {
            return sdkV1.mipsVerifyInFaceDB(data, width, height);
        } else if (sdkVersion == 3){
            return sdkV3.mipsVerifyInFaceDB(data, width, height);
        }else {
            return sdkV2.mipsVerifyInFaceDB(data, width, height);
        }
    }

    public int mipsVerifyInFaceDB(mipsFaceFeature byteSrc) {
        if (sdkVersion == 1) {
            return sdkV1.mipsVerifyInFaceDB(byteSrc);
        } else if (sdkVersion == 3){
            return sdkV3.mipsVerifyInFaceDB(byteSrc);
        } else {
            return sdkV2.mipsVerifyInFaceDB(byteSrc);
        }
    }

    /**
     * Comparing two features yields a float, while the frame-and-bitmap overload below yields an
     * int. Callers get different result types depending on the overload.
     */
    public float mipsVerifyID(mipsFaceFeature byteSrc1, mipsFaceFeature byteSrc2) {
        if (sdkVersion == 1) {
            return sdkV1.mipsVerifyID(byteSrc1, byteSrc2);
        } else if (sdkVersion == 3){
            return sdkV3.mipsVerifyID(byteSrc1, byteSrc2);
        } else {
            return sdkV2.mipsVerifyID(byteSrc1, byteSrc2);
        }
    }

    public int mipsVerifyID(byte[] data, int width, int height, Bitmap bitmap) {
        if (sdkVersion == 1) {
            return sdkV1.mipsVerifyID(data, width, height, bitmap);
        } else if (sdkVersion == 3){
            return sdkV3.mipsVerifyID(data, width, height, bitmap);
        } else {
            return sdkV2.mipsVerifyID(data, width, height, bitmap);
        }
    }

    public int mipsDetectOneFrame(byte[] data, int width, int height) {
        if (sdkVersion == 1) {
            return sdkV1.mipsDetectOneFrame(data, width, height);
        } else if (sdkVersion == 3){
            return sdkV3.mipsDetectOneFrame(data, width, height);
        } else {
            return sdkV2.mipsDetectOneFrame(data, width, height);
        }
    }

    /**
     * The parameter named Rect hides the android.graphics.Rect type inside this method body. It is
     * only forwarded, so the shadowing changes nothing here.
     */
    public Bitmap crop_face(byte[] src, Rect Rect, int w, int h) {
        if (sdkVersion == 1) {
            return sdkV1.crop_face(src, Rect, w, h);
        } else if (sdkVersion == 3){
            return sdkV3.crop_face(src, Rect, w, h);
        } else {
            return sdkV2.crop_face(src, Rect, w, h);
        }
    }

    /**
     * Only V3 receives context and w; V1 and V2 get the two paths alone.
     */
    public int initFaceDB(Context context, String dbPath, String facePicPath, int w) {
        // Example: initFaceDB(ctx, db, pics, 480) on backend 2 becomes sdkV2.initFaceDB(db, pics),
        // so the 480 has no effect there.
        if (sdkVersion == 1) {
            return sdkV1.initFaceDB(dbPath, facePicPath);
        } else if (sdkVersion == 3){
            return sdkV3.initFaceDB(context, dbPath, facePicPath, w);
        } else {
            return sdkV2.initFaceDB(dbPath, facePicPath);
        }
    }

    /**
     * dbPath reaches all three backends unchanged, unlike initFaceDB, where V3 alone receives
     * extra arguments.
     */
    public int saveFaceDB(String dbPath) {
        if (sdkVersion == 1) {
            return sdkV1.saveFaceDB(dbPath);
        } else if (sdkVersion == 3){
            return sdkV3.saveFaceDB(dbPath);
        } else {
            return sdkV2.saveFaceDB(dbPath);
        }
    }

    /**
     * Only V3 receives the context; V1 and V2 take the index alone.
     */
    public int deleteOneFaceFrDB(Context context, int index) {
        if (sdkVersion == 1) {
            return sdkV1.deleteOneFaceFrDB(index);
        } else if (sdkVersion == 3){
            return sdkV3.deleteOneFaceFrDB(context, index);
        } else {
            return sdkV2.deleteOneFaceFrDB(index);
        }
    }

    /**
     * Clearing the whole database exists only on V3; every other backend gets -1 and nothing is
     * deleted.
     */
    public int deleteAllFaceFrDB(Context context) {
        if (sdkVersion == 3){
            return sdkV3.deleteAllFaceFrDB(context);
        }
        return -1;
    }

    /**
     * Both picBuff and w go to every backend, so this call has the same arguments whichever
     * backend is active.
     */
    public int verifyVipImage(String[] picBuff, int w) {
        if (sdkVersion == 1) {
            return sdkV1.verifyVipImage(picBuff, w);
        } else if (sdkVersion == 3){
            return sdkV3.verifyVipImage(picBuff, w);
        } else {
            return sdkV2.verifyVipImage(picBuff, w);
        }
    }

    /**
     * Only V3 receives the context.
     */
    public int addOneFaceToDB(Context context, mipsFaceVipDB vipDB) {
        if (sdkVersion == 1) {
            return sdkV1.addOneFaceToDB(vipDB);
        } else if (sdkVersion == 3){
            return sdkV3.addOneFaceToDB(context, vipDB);
        } else {
            return sdkV2.addOneFaceToDB(vipDB);
        }
    }

    /**
     * V1 drops both context and w, V2 drops only the context, V3 receives all three.
     */
    public int addOneFaceToDB(Context context, byte[] picBuff, int w) {
        // Example: on backend 2, addOneFaceToDB(ctx, buf, 640) becomes sdkV2.addOneFaceToDB(buf,
        // 640). On backend 1 it becomes sdkV1.addOneFaceToDB(buf).
        if (sdkVersion == 1) {
            return sdkV1.addOneFaceToDB(picBuff);
        } else if (sdkVersion == 3){
            return sdkV3.addOneFaceToDB(context, picBuff, w);
        } else {
            return sdkV2.addOneFaceToDB(picBuff, w);
        }
    }

    /**
     * Returns the backend's array as it comes back; this method neither wraps it nor checks it for
     * null or length.
     */
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFaceInfoDetected();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFaceInfoDetected();
        } else {
            return sdkV2.mipsGetFaceInfoDetected();
        }
    }

    /**
     * Both count methods here forward to different backend methods. The facade neither adds nor
     * caches either count.
     */
    public int mipsGetFaceCnt() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFaceCnt();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFaceCnt();
        } else {
            return sdkV2.mipsGetFaceCnt();
        }
    }

    public int mipsGetDbFaceCnt() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetDbFaceCnt();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetDbFaceCnt();
        } else {
            return sdkV2.mipsGetDbFaceCnt();
        }
    }

    public Bitmap[] mipsGetFaceBitmap() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFaceBitmap();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFaceBitmap();
        } else {
            return sdkV2.mipsGetFaceBitmap();
        }
    }

    /**
     * The facade keeps no copy of any angle or threshold. A getter reports only what the active
     * backend holds, so after a check switches sdkVersion, values set earlier on the old backend
     * are not carried over.
     */
    public void mipsSetRollAngle(float Angle) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetRollAngle(Angle);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetRollAngle(Angle);
        } else {
            sdkV2.mipsSetRollAngle(Angle);
        }
    }

    public float mipsGetRollAngle() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetRollAngle();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetRollAngle();
        } else {
            return sdkV2.mipsGetRollAngle();
        }
    }

    /**
     * Yaw follows the same set and get pairing as roll, with the float passed unchanged to the
     * active backend.
     */
    public void mipsSetYawAngle(float fAngle) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetYawAngle(fAngle);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetYawAngle(fAngle);
        } else {
            sdkV2.mipsSetYawAngle(fAngle);
        }
    }

    public float mipsGetYawAngle() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetYawAngle();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetYawAngle();
        } else {
            return sdkV2.mipsGetYawAngle();
        }
    }

    public void mipsSetPitchAngle(float Angle) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetPitchAngle(Angle);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetPitchAngle(Angle);
        } else {
            sdkV2.mipsSetPitchAngle(Angle);
        }
    }

    public float mipsGetPitchAngle() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetPitchAngle();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetPitchAngle();
        } else {
            return sdkV2.mipsGetPitchAngle();
        }
    }

    /**
     * The float goes to the backend without any range check here, so negative or very large values
     * are accepted at this layer.
     */
    public void mipsSetFaceScoreThrehold(float threhold) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetFaceScoreThrehold(threhold);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetFaceScoreThrehold(threhold);
        } else {
            sdkV2.mipsSetFaceScoreThrehold(threhold);
        }
    }

    public float mipsGetFaceScoreThrehold() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFaceScoreThrehold();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFaceScoreThrehold();
        } else {
            return sdkV2.mipsGetFaceScoreThrehold();
        }
    }

    /**
     * Like the other threshold setters, this passes the value straight to the active backend and
     * keeps no copy to read back later.
     */
    public void mipsSetSimilarityThrehold(float similar) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetSimilarityThrehold(similar);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetSimilarityThrehold(similar);
        } else{
            sdkV2.mipsSetSimilarityThrehold(similar);
        }
    }

    public float mipsGetSimilarityThrehold() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetSimilarityThrehold();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetSimilarityThrehold();
        } else {
            return sdkV2.mipsGetSimilarityThrehold();
        }
    }

    public void mipsSetVerifyScoreThrehold(float verify) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetVerifyScoreThrehold(verify);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetVerifyScoreThrehold(verify);
        } else{
            sdkV2.mipsSetVerifyScoreThrehold(verify);
        }
    }

    public float mipsGetVerifyScoreThrehold() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetVerifyScoreThrehold();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetVerifyScoreThrehold();
        } else {
            return sdkV2.mipsGetVerifyScoreThrehold();
        }
    }

    /**
     * cnt is not bounded here; zero or negative counts reach the backend unchanged.
     */
    public void mipsSetMaxFaceTrackCnt(int cnt) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetMaxFaceTrackCnt(cnt);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetMaxFaceTrackCnt(cnt);
        } else {
            sdkV2.mipsSetMaxFaceTrackCnt(cnt);
        }
    }
    public int mipsGetMaxFaceTrackCnt() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetMaxFaceTrackCnt();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetMaxFaceTrackCnt();
        } else {
            return sdkV2.mipsGetMaxFaceTrackCnt();
        }
    }

    /**
     * The enable, disable and state methods for VIP verify, face attributes and the refresh
     * options all follow one pattern. The facade holds no flag of its own, and each state getter
     * returns the backend's int as is.
     */
    public void mipsEnableVipFaceVerify() {
        if (sdkVersion == 1) {
            sdkV1.mipsEnableVipFaceVerify();
        } else if (sdkVersion == 3){
            sdkV3.mipsEnableVipFaceVerify();
        } else {
            sdkV2.mipsEnableVipFaceVerify();
        }
    }

    public void mipsDisableVipFaceVerify() {
        if (sdkVersion == 1) {
            sdkV1.mipsDisableVipFaceVerify();
        } else if (sdkVersion == 3){
            sdkV3.mipsDisableVipFaceVerify();
        } else{
            sdkV2.mipsDisableVipFaceVerify();
        }
    }

    public int mipsGetVipFaceVerifyState() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetVipFaceVerifyState();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetVipFaceVerifyState();
        } else {
            return sdkV2.mipsGetVipFaceVerifyState();
        }
    }


    /**
     * Enabling attributes here changes only the active backend; another instance's backend is not
     * touched.
     */
    public void mipsEnableFaceAttr() {
        if (sdkVersion == 1) {
            sdkV1.mipsEnableFaceAttr();
        } else if (sdkVersion == 3){
            sdkV3.mipsEnableFaceAttr();
        } else{
            sdkV2.mipsEnableFaceAttr();
        }
    }

    public void mipsDisableFaceAttr() {
        if (sdkVersion == 1) {
            sdkV1.mipsDisableFaceAttr();
        } else if (sdkVersion == 3){
            sdkV3.mipsDisableFaceAttr();
        } else {
            sdkV2.mipsDisableFaceAttr();
        }
    }

    public int mipsGetFaceAttrState() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFaceAttrState();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetFaceAttrState();
        } else {
            return sdkV2.mipsGetFaceAttrState();
        }
    }

    /**
     * Each refresh option has its own enable and disable pair, and the calls go only to the
     * backend matching the current sdkVersion.
     */
    public void mipsEnableRefreshFaceRect() {
        if (sdkVersion == 1) {
            sdkV1.mipsEnableRefreshFaceRect();
        } else if (sdkVersion == 3){
            sdkV3.mipsEnableRefreshFaceRect();
        } else {
            sdkV2.mipsEnableRefreshFaceRect();
        }
    }

    public void mipsDisableRefreshFaceRect() {
        if (sdkVersion == 1) {
            sdkV1.mipsDisableRefreshFaceRect();
        } else if (sdkVersion == 3){
            sdkV3.mipsDisableRefreshFaceRect();
        } else {
            sdkV2.mipsDisableRefreshFaceRect();
        }
    }

    public void mipsEnableRefreshFaceAttr() {
        if (sdkVersion == 1) {
            sdkV1.mipsEnableRefreshFaceAttr();
        } else if (sdkVersion == 3){
            sdkV3.mipsEnableRefreshFaceAttr();
        } else {
            sdkV2.mipsEnableRefreshFaceAttr();
        }
    }

    /**
     * Named with a double s, unlike its siblings, and it calls the backend method with that same
     * spelling on each branch.
     */
    public void mipssDisableRefreshFaceAttr() {
        if (sdkVersion == 1) {
            sdkV1.mipssDisableRefreshFaceAttr();
        } else if (sdkVersion == 3){
            sdkV3.mipssDisableRefreshFaceAttr();
        } else {
            sdkV2.mipssDisableRefreshFaceAttr();
        }
    }

    public int mipsGetRefreshFaceAttrState() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetRefreshFaceAttrState();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetRefreshFaceAttrState();
        } else {
            return sdkV2.mipsGetRefreshFaceAttrState();
        }
    }

    public void mipsEnableRefreshFaceVIP() {
        if (sdkVersion == 1) {
            sdkV1.mipsEnableRefreshFaceVIP();
        } else if (sdkVersion == 3){
            sdkV3.mipsEnableRefreshFaceVIP();
        } else {
            sdkV2.mipsEnableRefreshFaceVIP();
        }
    }

    public void mipsDisableRefreshFaceVIP() {
        if (sdkVersion == 1) {
            sdkV1.mipsDisableRefreshFaceVIP();
        } else if (sdkVersion == 3){
            sdkV3.mipsDisableRefreshFaceVIP();
        } else {
            sdkV2.mipsDisableRefreshFaceVIP();
        }
    }

    public int mipsGetRefreshFaceVIPState() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetRefreshFaceVIPState();
        } else if (sdkVersion == 3){
            return sdkV3.mipsGetRefreshFaceVIPState();
        } else {
            return sdkV2.mipsGetRefreshFaceVIPState();
        }
    }

    /**
     * Forwards only; the facade clears none of its own fields here.
     */
    public void killTread() {
        if (sdkVersion == 1) {
            sdkV1.killTread();
        } else if (sdkVersion == 3){
            sdkV3.killTread();
        } else {
            sdkV2.killTread();
        }
    }

    /**
     * The backend field still refers to the same object afterwards. A later mipsInit replaces it
     * with a new one, while without one the forwarding methods keep calling the uninitialised
     * object.
     */
    public void mipsUninit() {
        if (sdkVersion == 1) {
            sdkV1.mipsUninit();
        } else if (sdkVersion == 3){
            sdkV3.mipsUninit();
        } else{
            sdkV2.mipsUninit();
        }
    }

    public void mipsSetFaceWidthThrehold(int threhold) {
        if (sdkVersion == 1) {
            sdkV1.mipsSetFaceWidthThrehold(threhold);
        } else if (sdkVersion == 3){
            sdkV3.mipsSetFaceWidthThrehold(threhold);
        } else{
            sdkV2.mipsSetFaceWidthThrehold(threhold);
        }
    }

    public int mipsGetFaceWidthThrehold() {
        if (sdkVersion == 1) {
            return sdkV1.mipsGetFaceWidthThrehold();
        } else if (sdkVersion == 3) {
            return sdkV3.mipsGetFaceWidthThrehold();
        } else {
            return sdkV2.mipsGetFaceWidthThrehold();
        }
    }

    /**
     * Static and does not probe, so before any check, mipsInit or mipsGetVersion sdkVersion is
     * still -1 and the V2 implementation answers.
     */
    public static String mipsGetDeviceInfo(Context context) {
        String ret = "read deviceid err";
        // Static, so it depends only on the shared sdkVersion and can be called without any
        // instance.
        if (sdkVersion == 1) {
            ret = mipsVideoFaceTrackV1.mipsGetDeviceInfo(context);
        } else if (sdkVersion == 3) {
            ret = mipsVideoFaceTrackV3.mipsGetDeviceInfo(context);
        } else {
            ret = mipsVideoFaceTrackV2.mipsGetDeviceInfo(context);
        }
        return ret;
    }

    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmap) {
        // ret starts null but every branch assigns it, so a null result can only come from the
        // backend.
        List<mipsFaceInfoTrack> ret = null;
        if (sdkVersion == 1) {
            ret = sdkV1.mipsImageAttribute(bitmap);
        } else if (sdkVersion == 3) {
            ret = sdkV3.mipsImageAttribute(bitmap);
        } else{
            ret = sdkV2.mipsImageAttribute(bitmap);
        }
        return ret;
    }

    /**
     * Raw-frame form of the attribute call; data, w and h are passed on without any check that the
     * buffer matches the given size.
     */
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int w, int h) {
        List<mipsFaceInfoTrack> ret = null;
        if (sdkVersion == 1) {
            ret = sdkV1.mipsImageAttribute(data, w, h);
        } else if (sdkVersion == 3) {
            ret = sdkV3.mipsImageAttribute(data, w, h);
        } else{
            ret = sdkV2.mipsImageAttribute(data, w, h);
        }
        return ret;
    }

    /**
     * Landscape and portrait reach all three backends, unlike the reverse orientations below,
     * which only V3 handles.
     */
    public void mipsSetTrackLandscape() {
        if (sdkVersion == 1) {
            sdkV1.mipsSetTrackLandscape();
        } else if (sdkVersion == 3) {
            sdkV3.mipsSetTrackLandscape();
        } else{
            sdkV2.mipsSetTrackLandscape();
        }
    }

    public void mipsSetTrackPortrait() {
        if (sdkVersion == 1) {
            sdkV1.mipsSetTrackPortrait();
        } else if (sdkVersion == 3) {
            sdkV3.mipsSetTrackPortrait();
        } else{
            sdkV2.mipsSetTrackPortrait();
        }
    }
    /**
     * Reverse orientations exist only on V3. On other backends the call does nothing and gives no
     * sign that it was ignored.
     */
    public void mipsSetTrackReverseLandscape() {
        if (sdkVersion == 3){
            sdkV3.mipsSetTrackReverseLandscape();
        }
    }
    /**
     * V3 only; a silent no-op on other backends.
     */
    public void mipsSetTrackReversePortrait() {
        if (sdkVersion == 3){
            sdkV3.mipsSetTrackReversePortrait();
        }
    }
    /**
     * Probing here caches sdkVersion as a side effect, which also fixes the backend a later
     * mipsInit will create. Example: with libstface_api.so present this returns
     * "MIPS_AI_Basic_V2.0_3"; with no library it ends in "_0".
     */
    public static String mipsGetVersion() {
        if (sdkVersion < 0)
            sdkVersion = mipsGetSdkVersion();

        // Example: a stored 1 gives "MIPS_AI_Basic_V2.0_1". The prefix is the same for each
        // backend, and only the appended number changes.
        String ver = "MIPS_AI_Basic_V2.0_";
        ver += sdkVersion;
        return ver;
    }

    /**
     * The track and detector config setters below are V3 only and do nothing on other backends.
     */
    public void mipsSetTrackConfig21() {
        if (sdkVersion == 3){
            sdkV3.mipsSetTrackConfig21();
        }
    }
    public void mipsSetTrackConfig106() {
        if (sdkVersion == 3){
            sdkV3.mipsSetTrackConfig106();
        }
    }
    /**
     * mode goes to V3 unchecked; on other backends it is dropped without any result to show it was
     * ignored.
     */
    public void mipsSetTrackConfig(int mode) {
        if (sdkVersion == 3){
            sdkV3.mipsSetTrackConfig(mode);
        }
    }
    public void mipsSetDetectorConfig21() {
        if (sdkVersion == 3){
            sdkV3.mipsSetDetectorConfig21();
        }
    }
    public void mipsSetDetectorConfig106() {
        if (sdkVersion == 3){
            sdkV3.mipsSetDetectorConfig106();
        }
    }
    /**
     * Same as the track variant: the mode reaches only V3 and is not checked at this layer.
     */
    public void mipsSetDetectorConfig(int mode) {
        if (sdkVersion == 3){
            sdkV3.mipsSetDetectorConfig(mode);
        }
    }

    /**
     * Ignored unless the backend is V3.
     */
    public void mipsSetVIPDetectFaceWidthThrehold(int threhold) {
        if (sdkVersion == 3){
            sdkV3.mipsSetVIPDetectFaceWidthThrehold(threhold);
        }
    }
    /**
     * Returns 0 on backends other than V3, which a caller cannot tell apart from a stored
     * threshold of 0.
     */
    public int mipsGetVIPDetectFaceWidthThrehold() {
        // Reading happens only through V3, matching the setter above, which writes only on V3.
        if (sdkVersion == 3) {
            return sdkV3.mipsGetVIPDetectFaceWidthThrehold();
        }
        return 0;
    }

    /**
     * Ignored unless the backend is V3.
     */
    public void mipsSetPicFaceWidthThrehold(int threhold) {
        if (sdkVersion == 3){
            sdkV3.mipsSetPicFaceWidthThrehold(threhold);
        }
    }
    /**
     * Returns 0 on backends other than V3, which a caller cannot tell apart from a stored
     * threshold of 0.
     */
    public int mipsGetPicFaceWidthThrehold() {
        // Pairs with the setter above, which writes only on V3, so on other backends the value set
        // and the value read never meet.
        if (sdkVersion == 3) {
            return sdkV3.mipsGetPicFaceWidthThrehold();
        }
        return 0;
    }
}

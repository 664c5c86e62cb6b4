package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
    int channelCount = 3;
    int detectMode = 1;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    int flgVerifyMode = 2;
    int flgCompareMode = 1;
    float similarityThreshold = 0.83f;
    float livenessScoreThreshold = 0.98f;
    float liveSimilarity = 0.8f;
    int fastMode = 1;
    int detectFaceLimit = 5;
    int bufferSize = 2048;
    private int trackState;
    private int minFaceWidth = 90;
    private int livenessMinWidth = 90;
    private int faceVerifyAreaState = 0;
    private float maxPitchAngle = 15;
    private Rect cropRect;
    private float eyeThreshold2 = 15;
    private float ageThreshold = 15;
    private float attrThreshold = 15;
    private float attrScoreThreshold = 15;
    private float genderThreshold = 15;
    private int maxAngleDiff = 10;
    /**
     * Copies maxAngleDiff once at construction, so it starts at 10. Later calls to
     * mipsSetMaxVipVerifyCntThrehold do not change it.
     */
    int deleteLimit = maxAngleDiff;
    private int flgNeedUpdate;
    private float blurThreshold = 0.8f;
    float attrScoreThreshold2 = 0.70f;
    int deleteCountB = 0;
    private int flgProVersion = 0;
    private float detectScoreThreshold = 0.7f;

    private int livenessFrameCount = 0;
    private int vipFrameCount = 0;
    int attrFrameCount = 0;
    private int trackFrameCount;
    private int featureFrameCount = 0;
    private int idProFrameCount = 0;
    int faceCountInFrame = 0;
    private int lastTrackId = 0;
    private int lastFaceCount = 0;
    /**
     * Guards every faceInfoTracks slot; the helpers below take the write lock even when they only
     * read.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    Lock featureLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    int livenessThreadState = 0;
    int vipThreadState = 0;
    int attrThreadState = 0;
    int featureThreadState = 0;
    /**
     * Each latch counts down once; after that, await returns at once for every waiter.
     */
    final CountDownLatch threadReadyLatch = new CountDownLatch(1);
    final CountDownLatch threadStartLatch = new CountDownLatch(1);
    /**
     * Static, so all instances share one database manager.
     */
    static FaceSearchDBManager faceDbManager = null;
    private int dbMode = 0;
    private int dbFaceCount = 0;
    /**
     * Static, so all instances share one native object.
     */
    static mipsFaceProNative faceProNative;
    private mipsHandleResult trackHandle;
    int frameIndex = 0;
    List<mipsDeleteResult> deleteResults = new ArrayList<>();


    /**
     * Returns 0 after incrementing, or -1 when the id is out of range or its slot is empty. Every
     * return path must release the write lock, as the early return does.
     */
    final int incLivenessDetectedCnt(int FaceTRrackID) {
        int livenessCount = -1;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].livenessDetectedCnt++;
            livenessCount = 0;

        }
        faceInfoLock.writeLock().unlock();
        return livenessCount;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {

        return livenessScoreThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float score) {
        livenessScoreThreshold = score;
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {

        return liveSimilarity;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float score) {
        liveSimilarity = score;
    }

    @Override
    public void mipsSetTrackPeriod(int period) {
        // The period is dropped silently unless the native object, the handle and a nonzero handle
        // value all exist.
        if (faceProNative != null) {
            if (trackHandle != null) {
                if (trackHandle.getHandle() != 0) {
                    faceProNative.setTrackPeriod(trackHandle.getHandle(), period);
                }
            }
        }
    }


    /**
     * Returns the stored IR count plus one without storing it, and 0 when the id is out of range
     * or the slot is empty. For example, a stored 2 returns 3.
     */
    final int nextLivenessIrCnt(int FaceTRrackID) {
        int livenessCount = 0;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -0;
            }
            livenessCount = faceInfoTracks[FaceTRrackID].livenessIrDetectedCnt;
            livenessCount++;

        }
        faceInfoLock.writeLock().unlock();
        return livenessCount;
    }


    /**
     * Same contract as incLivenessDetectedCnt, applied to livenessIrDetectedCnt.
     */
    final int incLivenessIrDetectedCnt(int FaceTRrackID) {
        int livenessIrCount = -1;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            faceInfoTracks[FaceTRrackID].livenessIrDetectedCnt++;
            livenessIrCount = 0;

        }
        faceInfoLock.writeLock().unlock();
        return livenessIrCount;
    }


    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int thre) {
        trackLock.lock();
        maxAngleDiff = thre;
        trackLock.unlock();
    }


    @Override
    public int mipsGetVipVerifyCntThrehold() {

        return maxAngleDiff;
    }


    /**
     * Returns vipVerifiedCnt plus one without storing it, and 0 for a bad id or an empty slot.
     */
    final int nextVipVerifiedCnt(int FaceTRrackID) {
        int verifiedCount = 0;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();

                return -0;
            }
            verifiedCount = faceInfoTracks[FaceTRrackID].vipVerifiedCnt;
            verifiedCount++;

        }
        faceInfoLock.writeLock().unlock();
        return verifiedCount;
    }


    /**
     * Returns 0 after incrementing vipVerifiedCnt, or -1 for a bad id or an empty slot.
     */
    final int incVipVerifiedCnt(int FaceTRrackID) {
        int verifiedCount = -1;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();

                return -1;
            }

            faceInfoTracks[FaceTRrackID].vipVerifiedCnt++;
            verifiedCount = 0;

        }
        faceInfoLock.writeLock().unlock();
        return verifiedCount;
    }


    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] userIds) {
        String bulkDeleteIds = "";
        featureLock.lock();


        if (dbMode == 1) {
            if ((userIds != null) && (userIds.length > 0)) {
                if (deleteResults != null) {
                    if (deleteResults.size() > 0) {
                        deleteResults.clear();
                    }
                }
                for (int cntId = 0; cntId < userIds.length; cntId++) {
                    int idxInFaceDB = userIds[cntId];
                    // Builds one comma-separated id string for the single bulkDelete call, for
                    // example ids {4, 7, 9} give "4,7,9".
                    bulkDeleteIds = bulkDeleteIds + idxInFaceDB;
                    if (cntId != (userIds.length - 1)) {
                        bulkDeleteIds = bulkDeleteIds + ",";
                    }


                    // When isVipIdUnique is true, the id is marked -1 and left in memory.
                    boolean isDelete = isVipIdUnique(idxInFaceDB);
                    if (isDelete == true) {
                        mipsDeleteResult delResult = new mipsDeleteResult(idxInFaceDB, -1);
                        deleteResults.add(delResult);
                    } else {
                        int userPriority = -1;
                        userPriority = removeUserFromBatches(idxInFaceDB);
                        Log.d("yunboa", "deleteOneFaceFrDB getUserPriorityByUserId: " + userPriority + ",idxInFaceDB:" + idxInFaceDB);
                        if (userPriority != -1) {
                            dbFaceCount--;
                            // Passes userPriority minus one, for example priority 3 gives 2.
                            removeUserFromFeatureList((idxInFaceDB), (userPriority - 1));


                        } else {
                            // Marks -3 when removeUserFromBatches returns -1.
                            mipsDeleteResult delResult = new mipsDeleteResult(idxInFaceDB, -3);
                            deleteResults.add(delResult);
                        }
                    }
                }


                // Runs even when every id was rejected above. On false, every id is also marked
                // -2, so one id can appear twice, for example as -3 and then -2.
                boolean isExist = faceDbManager.bulkDelete(bulkDeleteIds);
                Log.d("yunboa", "bulkDeleteFaces ret:" + isExist);
                if (isExist == false) {
                    if ((userIds != null) && (userIds.length > 0)) {
                        for (int cntId = 0; cntId < userIds.length; cntId++) {
                            int idxInFaceDB = userIds[cntId];
                            mipsDeleteResult delResult = new mipsDeleteResult(idxInFaceDB, -2);
                            deleteResults.add(delResult);
                        }
                    }
                }


                featureLock.unlock();
                return deleteResults;
            } else {
                featureLock.unlock();
                return null;
            }
        }

        featureLock.unlock();
        return null;

    }


    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] dataBuffer, int frameWidth, int frameHeight) {
        long startTime, endTime;
        startTime = System.currentTimeMillis();
        mipsDetectResults detectResult = null;
        trackLock.lock();
        detectResult = faceProNative.track(trackHandle.getHandle(), dataBuffer, channelCount, frameWidth, frameHeight, frameWidth, this.detectMode);

        List<mipsDetectResult> trackFaceInfos = null;
        if (detectResult != null) {
            trackFaceInfos = detectResult.getDetectResults();
        }
        trackLock.unlock();
        endTime = System.currentTimeMillis();


        if ((trackFaceInfos != null)) {
            if (0 < (trackFaceInfos.size())) {
                return trackFaceInfos;
            } else {
                return null;
            }
        } else {
            return trackFaceInfos;
        }


    }


    /**
     * Returns 0 on success and -1 for a bad id or an empty slot. The grey, color and detect
     * timings reset to -1, while LivenessTimeDebug resets to 0.
     */
    private int resetLivenessState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].flgSetLiveness = 0;
            faceInfoTracks[FaceTRrackID].flgLivenessChanged = 0;
            faceInfoTracks[FaceTRrackID].flgLiveness = 0;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebug = 0;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebugGrey = -1;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebugColor = -1;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebugDetect = -1;
            faceInfoTracks[FaceTRrackID].livenessDetectedCnt = 0;
            faceInfoTracks[FaceTRrackID].livenessIrDetectedCnt = 0;
            faceInfoTracks[FaceTRrackID].livenessDetecting = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }


    /**
     * Also sets the track's own FaceTRrackID to -1 and clears mfaceFeature, which
     * resetFeatureState clears as well.
     */
    private int resetVipState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].FaceTRrackID = -1;
            faceInfoTracks[FaceTRrackID].flgSetVIP = 0;
            faceInfoTracks[FaceTRrackID].flgVerifyChanged = 0;
            faceInfoTracks[FaceTRrackID].mfaceFeature = null;
            faceInfoTracks[FaceTRrackID].mVipSearchTimeDebug = -1;
            faceInfoTracks[FaceTRrackID].vipVerifiedCnt = 0;
            faceInfoTracks[FaceTRrackID].flgMirror = 0;

            faceInfoTracks[FaceTRrackID].mDebugFaceIdxDB = -1;
            faceInfoTracks[FaceTRrackID].mDebugFaceSimilarity = 0;
            faceInfoTracks[FaceTRrackID].mDebugMirrorTopOneFaceId = -1;
            faceInfoTracks[FaceTRrackID].mDebugMirrorTopOneFaceSimilarity = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int resetFeatureState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].flgIDProChanged = 0;
            faceInfoTracks[FaceTRrackID].flgSetIDPro = 0;
            faceInfoTracks[FaceTRrackID].mfaceFeature = null;
            faceInfoTracks[FaceTRrackID].mFeatureTimeDebug = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int resetAttrState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            faceInfoTracks[FaceTRrackID].flgSetAttr = 0;
            faceInfoTracks[FaceTRrackID].flgAttrChanged = 0;
            faceInfoTracks[FaceTRrackID].age = 0;
            faceInfoTracks[FaceTRrackID].isMale = 0;
            faceInfoTracks[FaceTRrackID].isEyeGlass = 0;
            faceInfoTracks[FaceTRrackID].isSunGlass = 0;
            faceInfoTracks[FaceTRrackID].isMask = 0;
            faceInfoTracks[FaceTRrackID].race = 0;
            faceInfoTracks[FaceTRrackID].isCalm = 0;
            faceInfoTracks[FaceTRrackID].isHappy = 0;
            faceInfoTracks[FaceTRrackID].isSad = 0;
            faceInfoTracks[FaceTRrackID].isSuprised = 0;
            faceInfoTracks[FaceTRrackID].isAngry = 0;
            faceInfoTracks[FaceTRrackID].isBeard = 0;

            faceInfoTracks[FaceTRrackID].isScared = 0;
            faceInfoTracks[FaceTRrackID].faceattrTimeDebug = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Returns null for a bad id or an empty slot. The liveness threshold shown is liveSimilarity,
     * not livenessScoreThreshold.
     */
    private String describeTrack(int FaceTRrackID) {
        String status = null;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }

            mipsFaceInfoTrack faceInfoTrack = faceInfoTracks[FaceTRrackID];
            status = "{ MIPSFaceSDK Status:" +
                    "    trackId:" + FaceTRrackID +
                    " [Vip: time:" + faceInfoTrack.mVipSearchTimeDebug +
                    " , times:" + faceInfoTrack.vipVerifiedCnt +
                    " , flag:" + faceInfoTrack.flgSetVIP +
                    " , vipid:" + faceInfoTrack.FaceIdxDB +
                    " ,debug_id:" + faceInfoTrack.mDebugFaceIdxDB +
                    " , topSimilarity:" + faceInfoTrack.mDebugFaceSimilarity +
                    " , mirror:" + faceInfoTrack.flgMirror +
                    " , mirrorId:" + faceInfoTrack.mDebugMirrorTopOneFaceId +
                    " , mirrorScore:" + faceInfoTrack.mDebugMirrorTopOneFaceSimilarity +
                    " , threshold:" + similarityThreshold + " ]" +
                    "   [Liveness: time:" + faceInfoTrack.LivenessTimeDebug +
                    " , times:" + faceInfoTrack.livenessDetectedCnt +
                    " , flag:" + faceInfoTrack.flgSetLiveness +
                    " ,mode:" + flgVerifyMode +
                    " , fastMode:" + fastMode +
                    " ,liveness:" + faceInfoTrack.flgLiveness +
                    " , score:" + faceInfoTrack.livenessScore +
                    " , threshold:" + liveSimilarity + " ] }";


        }
        faceInfoLock.writeLock().unlock();
        return status;
    }


    @Override
    public void mipsResetTracker(int FaceTRrackID, int resetlivenessstate, int resetvipstate, int resetfeaturestate, int resetattrstate) {
        int correctTrackId = findTrackIndex(FaceTRrackID, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);

        if (1 == resetlivenessstate) {
            resetLivenessState(correctTrackId);
        }
        if (1 == resetvipstate) {
            resetVipState(correctTrackId);
        }
        if (1 == resetfeaturestate) {
            resetFeatureState(correctTrackId);
        }
        if (1 == resetattrstate) {
            resetAttrState(correctTrackId);
        }


    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters() {
        // The first argument is fixed at -1, and the rest must follow the constructor's parameter
        // order.
        mipsSdkParameters mipsGetSdkParametersInfo = new mipsSdkParameters(
                -1,
                flgVerifyMode,
                faceVerifyAreaState,
                cropRect,
                genderThreshold,
                attrThreshold,
                ageThreshold,
                livenessMinWidth,
                blurThreshold,
                attrScoreThreshold,
                eyeThreshold2,
                maxPitchAngle,
                minFaceWidth,
                detectScoreThreshold);

        return mipsGetSdkParametersInfo;
    }


    @Override
    public String mipsGetTrackerStatus(int FaceTRrackID) {
        int correctTrackId = findTrackIndex(FaceTRrackID, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
        return describeTrack(correctTrackId);
    }

    @Override
    public void mipsEnableMirrorFrame() {
        deleteCountB = 1;
    }


    @Override
    public void mipsDisableMirrorFrame() {
        deleteCountB = 0;
    }

    @Override
    public void mipsSetMirrorFrameNum(int num) {

        if ((num > 0) && (num <= maxAngleDiff)) {
            deleteLimit = num;
        }
    }

    @Override
    public int mipsGetMirrorFrameNum() {
        return deleteLimit;
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float scoreMask) {
        attrScoreThreshold2 = scoreMask;
    }

    @Override
    public float mipsGetSimilarityThreholdMask() {
        return attrScoreThreshold2;
    }


    @Override
    public void mipsSetFaceScoreThreholdVIP(float faceScoreVIP) {

        blurThreshold = faceScoreVIP;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {

        return blurThreshold;
    }


    @Override
    public void mipsEnableVipFastMod() {
        flgProVersion = 1;
    }

    @Override
    public void mipsDisableVipFastMod() {
        flgProVersion = 0;
    }

    @Override
    public int mipsGetVipFastMod() {
        return flgProVersion;
    }


    @Override
    public String mipsGetAlgorithmInfo() {
        String algorithmInfo = "none";

        if (mipsFaceProNative.SDK_VERSION > 0) {
            if (mipsFaceProNative.SDK_VERSION == 1) {
                algorithmInfo = "SenseTime IDCheck V2";
            }
            if (mipsFaceProNative.SDK_VERSION == 2) {
                algorithmInfo = "SenseTime IDCheck V3.5.4";
            }
        }

        return algorithmInfo;
    }


}

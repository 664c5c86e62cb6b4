/*
 * Keeps the per-face tracking state for a video face tracker with liveness checks: a fixed array
 * of mipsFaceInfoTrack slots, each addressed by position and tagged with a track ID, plus
 * thresholds that turn liveness scores into flags. Every accessor takes one shared
 * ReentrantReadWriteLock (read lock for most lookups, write lock for every change) and releases it
 * on each return path, so no reader sees a slot half written. A slot goes through
 * createFaceInfoTrack, findTrackIndex lookups, per-frame updateFaceRect, result setters that raise
 * changed flags, consumeChangedFlags to collect and clear them, and releaseUnusedFaces once
 * flgInUse is 0. A bad index or empty slot gives -1 (-2 in getFaceDbIndex), null, or no effect,
 * not an exception.
 */
package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
    int channels = 3;

    int detectStepCount = 1;
    /**
     * Null here; every accessor indexes it from 0 up to MAX_FACE_CNT_ONEfRAME, so it must be set
     * to an array at least that long before any of them runs. An empty (null) element means a free
     * slot.
     */
    mipsFaceInfoTrack[] faceInfoTracks = null;

    private FarnebackOpticalFlow opticalFlow;
    private int flowWidth;
    private int flowRows;

    /**
     * Read only by updateFaceRect, which copies key points into the slot just when this is 1.
     */
    private int keyPointUpdateState = 0;    //0:disable   1:enable

    // 人脸跟踪信息的读写锁
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();

    int pendingCount = 0;

    int bufferHeight = 0;
    int livenessFrameCount = 0;
    int errorCount = 0;

    /**
     * Count of 1, so a single countDown releases every thread waiting on it.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Used by setLivenessResult: a score strictly below this sets flgLiveness to 1.
     */
    float livenessScoreThreshold2 = 0.98f;
    /**
     * Used by setLivenessResultStrict, in the opposite direction: a score at or above this sets
     * flgLiveness to 1.
     */
    float livenessScoreThresholdBinocular = 0.8f;
    /**
     * Written into a slot's livenessScore by setColorPaperResult.
     */
    private float defaultLivenessScore = 0.0f;

    int faceDetectInterval = 5;

    /**
     * Bit 0x200 of this value picks the size of the point array in updateFacePoints.
     */
    private int featureFlags = 1114368;

    /**
     * Scans only the first cnt slots and returns the first whose FaceTRrackID matches, or -1; cnt
     * of 0 or less returns -1 at once. Example: slots hold IDs 7, empty, 9; looking for 9 with cnt
     * 3 gives 2, with cnt 2 gives -1.
     */
    private int findTrackIndex(int mFaceTrackIDCurrentFrame0, int cnt) {
        faceInfoLock.readLock().lock();
        if (cnt <= 0) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        for (int idx = 0; idx < cnt; idx++ )
        {
            if(faceInfoTracks[idx] != null)
            {
                if (mFaceTrackIDCurrentFrame0 == faceInfoTracks[idx].FaceTRrackID) { //存在跟踪ID
                    faceInfoLock.readLock().unlock();
                    return idx;
                }
            }
        }

        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Replaces the slot's point array on each call rather than updating it. It is also called from
     * updateFaceRect while that method holds the write lock; ReentrantReadWriteLock lets the same
     * thread take the write lock again, and the unlock here drops only that inner hold, so the
     * outer lock stays held.
     */
    private int updateFacePoints(int trackFaceIdx, mipsDetectResult mipsDetectResultDB) {
        faceInfoLock.writeLock().lock();
        if (trackFaceIdx < 0 || trackFaceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[trackFaceIdx] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + trackFaceIdx + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        // Bit set gives room for 106 points, clear gives 21.
        if ((featureFlags & 0x200) != 0){
            faceInfoTracks[trackFaceIdx].facePoint = new PointF[106];
        }else {
            faceInfoTracks[trackFaceIdx].facePoint = new PointF[21];
        }

        // Each point is rebuilt as a new PointF from its x and y, so later changes to the
        // detection result's point objects do not reach the stored points.
        for (int idx2 = 0; idx2 < mipsDetectResultDB.getPointsArray().size(); idx2++) {
            faceInfoTracks[trackFaceIdx].facePoint[idx2]  = new PointF(mipsDetectResultDB.getPointsArray().get(idx2).x,mipsDetectResultDB.getPointsArray().get(idx2).y);
        }

        faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Moves the current box into faceRectLastFrame and then takes the new box, score and yaw,
     * pitch and roll from the detection result, so the slot always holds the previous and the
     * current frame's box.
     */
    private int updateFaceRect(int trackFaceIdx, mipsDetectResult mipsDetectResultDB) {
        faceInfoLock.writeLock().lock();
        if (trackFaceIdx < 0 || trackFaceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[trackFaceIdx] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + trackFaceIdx + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        // The old box must be saved before the lines below overwrite faceRect; swapping the order
        // would leave both boxes equal to the new one.
        faceInfoTracks[trackFaceIdx].faceRectLastFrame.top = faceInfoTracks[trackFaceIdx].faceRect.top;
        faceInfoTracks[trackFaceIdx].faceRectLastFrame.bottom = faceInfoTracks[trackFaceIdx].faceRect.bottom;
        faceInfoTracks[trackFaceIdx].faceRectLastFrame.left = faceInfoTracks[trackFaceIdx].faceRect.left;
        faceInfoTracks[trackFaceIdx].faceRectLastFrame.right = faceInfoTracks[trackFaceIdx].faceRect.right;

        faceInfoTracks[trackFaceIdx].faceRect.top = mipsDetectResultDB.getRect().top;
        faceInfoTracks[trackFaceIdx].faceRect.bottom = mipsDetectResultDB.getRect().bottom;
        faceInfoTracks[trackFaceIdx].faceRect.left = mipsDetectResultDB.getRect().left;
        faceInfoTracks[trackFaceIdx].faceRect.right = mipsDetectResultDB.getRect().right;

        faceInfoTracks[trackFaceIdx].mfaceScore =  mipsDetectResultDB.getScore();

        faceInfoTracks[trackFaceIdx].mYaw =   mipsDetectResultDB.getYaw();
        faceInfoTracks[trackFaceIdx].mPitch = mipsDetectResultDB.getPitch();
        faceInfoTracks[trackFaceIdx].mRoll =  mipsDetectResultDB.getRoll();

        // Runs after both boxes are in place and while the write lock is still held, so it sees
        // the previous and current box as one consistent pair.
        detectFaceMotion(trackFaceIdx);

        // Nested call re-enters the write lock already held by this thread.
        if (keyPointUpdateState == 1) {
            updateFacePoints(trackFaceIdx, mipsDetectResultDB);
        }

        faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Returns -1 both for an index out of range and for an empty slot.
     */
    private int getVipFlag(int mposFaceTrackIdxDB) {
        faceInfoLock.readLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        int ret = -1;

        if (faceInfoTracks[mposFaceTrackIdxDB] != null) {
            ret = faceInfoTracks[mposFaceTrackIdxDB].flgSetVIP;
        }

        faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Unlike the other getters, a bad index gives -2 and an empty slot gives -1, so callers can
     * tell the two apart.
     */
    private int getFaceDbIndex(int mposFaceTrackIdxDB){
        faceInfoLock.readLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.readLock().unlock();
            return -2;
        }

        int ret = -1;

        if (faceInfoTracks[mposFaceTrackIdxDB] != null) {
            ret = faceInfoTracks[mposFaceTrackIdxDB].FaceIdxDB;
        }

        faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Returns -1 for a bad index or an empty slot, else the stored flgLiveness.
     */
    private int getLivenessFlag(int mposFaceTrackIdxDB) {
        faceInfoLock.readLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        int ret = -1;

        if (faceInfoTracks[mposFaceTrackIdxDB] != null) {
            ret = faceInfoTracks[mposFaceTrackIdxDB].flgLiveness;
        }

        faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Returns -1 for a bad index or an empty slot, else the stored flgSetLiveness.
     */
    private int getLivenessSetFlag(int mposFaceTrackIdxDB) {
        faceInfoLock.readLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        int ret = -1;

        if (faceInfoTracks[mposFaceTrackIdxDB] != null) {
            ret = faceInfoTracks[mposFaceTrackIdxDB].flgSetLiveness;
        }

        faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Overwrites the slot with a new mipsFaceInfoTrack for this track ID without checking whether
     * it was free, so any state already there is dropped; an index out of range is ignored
     * silently.
     */
    private void createFaceInfoTrack(int mposFaceTrackIdxDB, int mFaceTrackIDCurrentFrame0) {
        // @api 创建人脸
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return;
        }

        faceInfoTracks[mposFaceTrackIdxDB] = new mipsFaceInfoTrack(mFaceTrackIDCurrentFrame0, -1, 0);
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Empties every slot whose flgInUse is 0; slots with any other value are kept, so a face stays
     * tracked until something clears that flag. The bitmap and feature-bitmap references are
     * cleared before the slot itself is set to null.
     */
    private void releaseUnusedFaces() {
        faceInfoLock.writeLock().lock();
        // @api 删除旧人脸
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (faceInfoTracks[i] == null || faceInfoTracks[i].flgInUse != 0) {
                continue;
            }

            if (faceInfoTracks[i].mBitmapFaceRGB != null) {
                faceInfoTracks[i].mBitmapFaceRGB = null;
            }
            if (faceInfoTracks[i].mBitmapFaceIR != null) {
                faceInfoTracks[i].mBitmapFaceIR = null;
            }

            if (faceInfoTracks[i].mfaceFeature != null && faceInfoTracks[i].mfaceFeature.mBitmapFace != null) {
                faceInfoTracks[i].mfaceFeature.mBitmapFace = null;
            }
            faceInfoTracks[i] = null;
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Takes the write lock, not the read lock, because it clears the flags it reads. It does not
     * stop at the first hit, so one pass clears all three changed flags on every slot. Example:
     * slot 0 has flgLivenessChanged 1 and slot 2 has flgVerifyChanged 1; the call returns 1 and
     * clears both, and the next call returns 0 unless a setter raised a flag in between.
     */
    private int consumeChangedFlags() {
        // @api  检查标志位
        int res = 0;
        faceInfoLock.writeLock().lock();
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (faceInfoTracks[i] == null) {
                continue;
            }

            if (faceInfoTracks[i].flgLivenessChanged == 1) {
                res = 1;
                faceInfoTracks[i].flgLivenessChanged = 0;
            }

            if (faceInfoTracks[i].flgVerifyChanged == 1) {
                res = 1;
                faceInfoTracks[i].flgVerifyChanged = 0;
            }

            if (faceInfoTracks[i].flgIDProChanged == 1) {
                res = 1;
                faceInfoTracks[i].flgIDProChanged = 0;
            }
        }
        faceInfoLock.writeLock().unlock();
        return res;
    }

    /**
     * Returns -1 for a bad index or an empty slot, else the stored flgSetIDPro.
     */
    private int getIdProSetFlag(int mposFaceTrackIdxDB) {
        faceInfoLock.readLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        int ret = -1;

        if (faceInfoTracks[mposFaceTrackIdxDB] != null) {
            ret = faceInfoTracks[mposFaceTrackIdxDB].flgSetIDPro;
        }

        faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Stores the feature reference as given, null included, and raises no changed flag, unlike
     * markIdProChanged.
     */
    private int setFaceFeature(int mposFaceTrackIdxDB, mipsFaceFeature mfaceFeature) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].mfaceFeature = mfaceFeature;
        faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Returns the reference read under the read lock; a later setter replaces the slot's field but
     * not the object already returned.
     */
    private  mipsFaceFeature getFaceFeature(int mposFaceTrackIdxDB){
        faceInfoLock.readLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.readLock().unlock();
            return null;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.readLock().unlock();
            return null;
        }

        mipsFaceFeature featureDB = faceInfoTracks[mposFaceTrackIdxDB].mfaceFeature;
        faceInfoLock.readLock().unlock();
        return featureDB;
    }

    /**
     * Raises flgIDProChanged, which consumeChangedFlags later reports and clears, and flgSetIDPro,
     * which stays 1; a null feature keeps the one already stored.
     */
    private int markIdProChanged(int mposFaceTrackIdxDB, mipsFaceFeature mfaceFeature) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].flgIDProChanged = 1;
        faceInfoTracks[mposFaceTrackIdxDB].flgSetIDPro = 1;

        if (mfaceFeature != null) {
            faceInfoTracks[mposFaceTrackIdxDB].mfaceFeature = mfaceFeature;
        }

        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Same flag and feature update as markIdProChanged, but only if the slot still holds the given
     * track ID. A debug time of 0 leaves the stored time unchanged.
     */
    private int setFeatureWithTrackId(int mposFaceTrackIdxDB, int mFaceTrackIDCurrentFrame0, mipsFaceFeature mfaceFeature, long mFeatureTimeDebug) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        // A slot whose track ID differs from the one passed is left untouched and -1 is returned.
        if (mFaceTrackIDCurrentFrame0 != faceInfoTracks[mposFaceTrackIdxDB].FaceTRrackID) {
            Log.i("mipsFaceTrackLivenessV2", "trackID != mFaceTrackIdIdxDBLiveness[idx].FaceTRrackID");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].flgIDProChanged = 1;
        faceInfoTracks[mposFaceTrackIdxDB].flgSetIDPro = 1;

        if (mfaceFeature != null) {
            faceInfoTracks[mposFaceTrackIdxDB].mfaceFeature = mfaceFeature;
        }

        if(mFeatureTimeDebug != 0) {
            faceInfoTracks[mposFaceTrackIdxDB].mFeatureTimeDebug = mFeatureTimeDebug;
        }
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Stores the score, raises the changed and set flags, clears livenessDetecting, and derives
     * flgLiveness from livenessScoreThreshold2. The update is refused with -1 if the slot now
     * holds a different track ID.
     */
    private int setLivenessResult(int mposFaceTrackIdxDB, int trackId, float hacknessScore) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (trackId != faceInfoTracks[mposFaceTrackIdxDB].FaceTRrackID) {
            Log.i("mipsFaceTrackLivenessV2", "face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfoTracks[mposFaceTrackIdxDB].FaceTRrackID);
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].flgLivenessChanged = 1;
        faceInfoTracks[mposFaceTrackIdxDB].flgSetLiveness = 1;
        faceInfoTracks[mposFaceTrackIdxDB].mhacknessScore = hacknessScore;
        faceInfoTracks[mposFaceTrackIdxDB].livenessDetecting = 0;

        Log.i("mipsLivenessDebug","setFaceLiveness , hacknessScore:" + hacknessScore + ", LIVENESS_SCORE_THRESHOLD:" +livenessScoreThreshold2);


        // Strictly below passes: with the threshold at 0.98, a score of 0.42 gives 1, while 0.98
        // and 0.99 give 0.
        if (hacknessScore < livenessScoreThreshold2) {
            faceInfoTracks[mposFaceTrackIdxDB].flgLiveness = 1;
        } else {
            faceInfoTracks[mposFaceTrackIdxDB].flgLiveness = 0;
        }
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Same bookkeeping as setLivenessResult, but compares against livenessScoreThresholdBinocular
     * with higher scores passing.
     */
    private int setLivenessResultStrict(int mposFaceTrackIdxDB, int trackId, float hacknessScore) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (trackId != faceInfoTracks[mposFaceTrackIdxDB].FaceTRrackID) {
            Log.i("mipsFaceTrackLivenessV2", "face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfoTracks[mposFaceTrackIdxDB].FaceTRrackID);
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].flgLivenessChanged = 1;
        faceInfoTracks[mposFaceTrackIdxDB].flgSetLiveness = 1;
        faceInfoTracks[mposFaceTrackIdxDB].mhacknessScore = hacknessScore;
        faceInfoTracks[mposFaceTrackIdxDB].livenessDetecting = 0;

        // At or above passes: with the threshold at 0.8, a score of 0.8 gives 1 and 0.79 gives 0.
        if (hacknessScore >= livenessScoreThresholdBinocular) {
            faceInfoTracks[mposFaceTrackIdxDB].flgLiveness = 1;
        } else {
            faceInfoTracks[mposFaceTrackIdxDB].flgLiveness = 0;
        }
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Stores the debug time on the slot only; no flag changes.
     */
    private int setLivenessTimeDebug(int mposFaceTrackIdxDB, Long livenessTimeDebug) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].LivenessTimeDebug = livenessTimeDebug;
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Sets livenessDetecting to 1; setLivenessResult and setLivenessResultStrict set it back to 0,
     * and findLivenessDetectingIndex looks for it.
     */
    private int markLivenessDetecting(int mposFaceTrackIdxDB) {
        faceInfoLock.writeLock().lock();
        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].livenessDetecting = 1;
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Stores the debug time on the slot only; no flag changes.
     */
    private int setLivenessTimeDebugDetect(int mposFaceTrackIdxDB, Long livenessTimeDebugDetect) {
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].LivenessTimeDebugDetect = livenessTimeDebugDetect;
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Stores the grey-paper value and its time but raises no changed flag, so consumeChangedFlags
     * does not report this update.
     */
    private int setGreyPaperResult(int mposFaceTrackIdxDB, double isGreyPaper , Long livenessTimeDebugGrey) {
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].LivenessTimeDebugGrey = livenessTimeDebugGrey;

        faceInfoTracks[mposFaceTrackIdxDB].isGreyPaper = isGreyPaper;
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Besides storing the color-paper value and its time, resets the slot's livenessScore to
     * defaultLivenessScore.
     */
    private int setColorPaperResult(int mposFaceTrackIdxDB, double isColorPaper , Long livenessTimeDebugColor) {
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoTracks[mposFaceTrackIdxDB].LivenessTimeDebugColor = livenessTimeDebugColor;

        faceInfoTracks[mposFaceTrackIdxDB].isColorPaper = isColorPaper;

        faceInfoTracks[mposFaceTrackIdxDB].livenessScore = defaultLivenessScore;
        faceInfoLock.writeLock().unlock();

        return 0;
    }

    /**
     * Returns the result of Bitmap.createBitmap on the stored IR bitmap rather than the stored
     * reference, taken under the write lock so no setter swaps the bitmap during the call.
     */
    private  Bitmap getFaceIrBitmapCopy(int mposFaceTrackIdxDB){
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return null;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return null;
        }

        Bitmap mBitmapFaceIR = Bitmap.createBitmap(faceInfoTracks[mposFaceTrackIdxDB].mBitmapFaceIR);

        faceInfoLock.writeLock().unlock();

        return mBitmapFaceIR;
    }

    /**
     * Returns the stored IR bitmap reference itself, so the caller shares the object held by the
     * slot.
     */
    final Bitmap getFaceIrBitmap(int mposFaceTrackIdxDB){
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return null;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return null;
        }

        Bitmap mBitmapFaceIR = faceInfoTracks[mposFaceTrackIdxDB].mBitmapFaceIR;

        faceInfoLock.writeLock().unlock();

        return mBitmapFaceIR;
    }

    /**
     * Replaces the slot's IR bitmap reference; passing null clears it. A bad index or empty slot
     * is ignored.
     */
    private void setFaceIrBitmap(int mposFaceTrackIdxDB, Bitmap mBitmapFaceIR){
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return ;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return ;
        }

        faceInfoTracks[mposFaceTrackIdxDB].mBitmapFaceIR = mBitmapFaceIR;

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Returns the stored RGB bitmap reference itself, shared with the slot.
     */
    final Bitmap getFaceRgbBitmap(int mposFaceTrackIdxDB){
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return null;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return null;
        }

        Bitmap mBitmapFaceRGB = faceInfoTracks[mposFaceTrackIdxDB].mBitmapFaceRGB;

        faceInfoLock.writeLock().unlock();

        return mBitmapFaceRGB;
    }

    /**
     * Returns the result of Bitmap.createBitmap on the stored RGB bitmap rather than the stored
     * reference, under the write lock.
     */
    final Bitmap getFaceRgbBitmapCopy(int mposFaceTrackIdxDB){
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return null;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return null;
        }

        Bitmap mBitmapFaceRGB = Bitmap.createBitmap(faceInfoTracks[mposFaceTrackIdxDB].mBitmapFaceRGB);

        faceInfoLock.writeLock().unlock();

        return mBitmapFaceRGB ;
    }

    /**
     * Replaces the slot's RGB bitmap reference; passing null clears it. A bad index or empty slot
     * is ignored.
     */
    private void setFaceRgbBitmap(int mposFaceTrackIdxDB,  Bitmap mBitmapFaceRGB){
        faceInfoLock.writeLock().lock();

        if (mposFaceTrackIdxDB < 0 || mposFaceTrackIdxDB >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return ;
        }

        if (faceInfoTracks[mposFaceTrackIdxDB] == null) {
            Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + mposFaceTrackIdxDB + "]: null");
            faceInfoLock.writeLock().unlock();
            return ;
        }

        faceInfoTracks[mposFaceTrackIdxDB].mBitmapFaceRGB = mBitmapFaceRGB;

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Scans all slots without breaking, so it returns the highest index with livenessDetecting 1.
     * Example: slots 1 and 3 both detecting gives 3; none gives -1.
     */
    private int findLivenessDetectingIndex() {
        faceInfoLock.readLock().lock();
        int ret = -1;

        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if (faceInfoTracks[idx] != null) {
                if (faceInfoTracks[idx].livenessDetecting == 1) {
                    ret = idx;
                }
            }
        }

        faceInfoLock.readLock().unlock();

        return ret;
    }

    /**
     * Like findLivenessDetectingIndex, returns the highest index with flgSetLiveness 1, or -1. The
     * shown setters only ever set this flag to 1, so a slot keeps matching until
     * releaseUnusedFaces or createFaceInfoTrack replaces it.
     */
    private int findLivenessSetIndex() {
        faceInfoLock.readLock().lock();
        int ret = -1;

        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if (faceInfoTracks[idx] != null) {
                if (faceInfoTracks[idx].flgSetLiveness == 1) {
                    ret = idx;
                }
            }
        }

        faceInfoLock.readLock().unlock();

        return ret;
    }
}

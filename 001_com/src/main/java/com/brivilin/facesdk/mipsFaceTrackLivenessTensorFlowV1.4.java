package com.brivilin.facesdk;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResults;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each mipsDetectOneFrame call tracks faces, refreshes the slot table and sorts eligible faces
 * into three candidate lists. When any list is non-empty, it copies the frame and wakes
 * workerThread.
 */
public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase {

    private int debugLevel = 1;

    static FaceLibrary faceLibrary = null;
    private HandleResult trackHandle = null;
    HandleResult livenessHandle = null;
    int trackMode = 3;
    int mode = 1;
    mipsFaceInfoTrack faceInfoTracks[] = null;
    private int frameWidth;
    private int frameHeight;
    private int auxWidth;
    private int auxHeight;
    int frameIndex = 0;
    int faceLivenessState = 2;
    int faceCounter = 0;
    private int needsUpdate;
    private int blinkCount = 0;
    private int mouthCount = 0;
    int altModeFlag = 1;
    int altModeFlag2 = 0;
    private int detectCount = 0;
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    private Lock trackLock = new ReentrantLock();

    private float maxYaw =  30;
    private float minYaw = -30;
    private float maxPitch =  25;
    private float minPitch = -25;
    private float maxRoll = 30;
    private float minRoll = -30;
    /**
     * Used as the minimum detection score, both for new faces and for keeping known ones.
     */
    private float blinkThreshold = 0.5f;
    private float eyeYawMax = 25;
    private float eyeYawMin = -25;
    private float eyePitchMax = 20;
    private float eyePitchMin = -20;
    private float mouthYawMax = 20;
    private float mouthYawMin = -20;
    /**
     * Minimum face width for a primary (liveness) candidate.
     */
    private int livenessFaceWidthThreshold = 90;
    private int maxRollLimit = 90;
    private int angleLimit = 90;

    int matchedCount = 0;
    byte colorFrame[] = null;
    byte auxBuffer[] = null;
    int dbSearchState = 0;
    int frameBufferHeight = 0;
    int unknownCount = 0;
    int errorCount = 0;
    List<DetectResult> primaryCandidates = new ArrayList<DetectResult>();
    List<DetectResult> altCandidates = new ArrayList<DetectResult>();
    List<DetectResult> extraCandidates = new ArrayList<DetectResult>();

    private int lastFaceCount = 0;
    Thread workerThread;
    final CountDownLatch initLatch = new CountDownLatch(1);

    private List<FeatureInfoItem>[] featureBuckets;
    int captureLimit = 5;
    int maxFaces = 2;
    private int maxVipVerifyCntThreshold = 2;
    private int frameSkipCounter = 0;
    private byte[] cropBuffer = null;
    int frameCounter = 0;
    int trackIndex = 0;

    /**
     * Returns the highest slot index with flgSetLiveness == 1, or -1 if there is none. The read
     * lock is held for the whole scan.
     */
    private int findLivenessFaceIndex() {
        int result = -1;
        faceInfoLock.readLock().lock();
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if ((faceInfoTracks[i] != null) && (faceInfoTracks[i].flgSetLiveness == 1)) {
                result = i;
            }
        }
        faceInfoLock.readLock().unlock();
        return result;
    }

    @Override
    public int mipsDetectOneFrame(byte[] data, int width, int height, int rotate) {
        // Returns -1 when the handle, library or data is missing; otherwise it returns 1 if
        // callers should refresh, else 0.
        if ((trackHandle != null) && (faceLibrary != null) && (data != null)) {
            if (trackHandle.getHandle() == null) {
                return -1;
            }
            DetectResults faceResults = null;
            List<DetectResult> resultList = null;
            int index = 0;
            Long milliSeconds = System.currentTimeMillis();
            if (frameSkipCounter == 1) {
                // track once on a zero-filled frame
                if ((cropBuffer == null) || (frameCounter * trackIndex < width * height)) {
                    cropBuffer = new byte[width * height * 2];
                    frameCounter = width;
                    trackIndex = height;
                    for (int i = 0; i < cropBuffer.length; i++) {
                        cropBuffer[i] = 0;
                    }
                }
                // trackLock keeps calls on the native track handle one at a time. The width is
                // also passed as the row stride.
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), cropBuffer, trackMode, width, height, width, mode);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
                frameSkipCounter = 0;
            }
            else {
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), data, trackMode, width, height, width, mode);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
            }
            // This runs before the loop, the loop sets flgInUse on slots matched this frame, and
            // releaseUnusedFaces runs after it. Keep that order.
            mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
            needsUpdate = 0;
            blinkCount = 0;
            frameWidth = width;
            frameHeight = height;
            if (resultList != null && resultList.size() > 0) {
                mouthCount = resultList.size();
                for (int idx = 0; idx < mouthCount; ++idx) {
                    index = getFaceIndexById(resultList.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if (index < 0) {
                        // A new face is added only with score >= 0.5, width >= 90, roll +
                        // detectCount within [-30, 30], yaw within [-30, 30] and pitch within
                        // [-25, 25]; the bounds are inclusive. Roll 28 passes with detectCount 0,
                        // but with detectCount 5 it gives 33 and the face is dropped.
                        if ((resultList.get(idx).getScore() < blinkThreshold) || (resultList.get(idx).getRect().width() < angleLimit) ||
                                ((resultList.get(idx).getRoll() + detectCount) > maxRoll) || ((resultList.get(idx).getRoll() + detectCount) < minRoll) ||
                                (resultList.get(idx).getYaw() > maxYaw) || (resultList.get(idx).getYaw() < minYaw) ||
                                (resultList.get(idx).getPitch() > maxPitch) || (resultList.get(idx).getPitch() < minPitch)) {
                            continue;
                        }
                        // When all MAX_FACE_CNT_ONEfRAME slots are taken, further new faces are
                        // skipped for this frame.
                        index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                        if (index < 0) { continue; }
                        addFaceTrack(index, resultList.get(idx).getId());
                    }
                    else {
                        int flag = checkLivenessArea(index, resultList.get(idx).getRect());
                        // A result of 0 or more makes the next call track a zero-filled buffer
                        // instead of its data. This is set before the score check, so a face that
                        // is then skipped still triggers it.
                        if (flag >= 0) { frameSkipCounter = 1; }
                        // A known face below the score threshold is not counted and does not get
                        // flgInUse set.
                        if (resultList.get(idx).getScore() < blinkThreshold) {
                            continue;
                        }
                        faceInfoTracks[index].flgInUse = 1;
                        updateFaceRect(index, resultList.get(idx));
                        if (debugLevel == 1) { needsUpdate = 1; }
                        // A clause holds when its mode value is 0, so with frameIndex,
                        // faceLivenessState and faceCounter all 0 every known face is counted here
                        // and never becomes a candidate. In this overload the liveness clause
                        // tests faceLivenessState == 1, so with the default 2 neither this skip
                        // nor the primary candidate at 167 can come from the liveness check.
                        if ((((getFaceVipFlag(index) == 1) && (frameIndex == 1) && (altModeFlag2 == 0)) || (frameIndex == 0) || ((altModeFlag2 == 1) && (getFaceIdxDB(index) > 0) && (frameIndex == 1)))
                                && (((getSetLivenessFlag(index) == 1) && (altModeFlag == 0) && (faceLivenessState == 1)) || (faceLivenessState == 0))
                                && (((getSetIDProFlag(index) == 1) && (faceCounter == 1)) || (faceCounter == 0))) {
                            blinkCount++;
                            continue;
                        }
                    }
                    // For a known face this repeats the update done at 157. A face just added
                    // falls through to here in the same frame and can become a candidate at once.
                    updateFaceRect(index, resultList.get(idx));
                    // rotate is compared with the tracker id, so only the face whose id equals
                    // rotate can become a primary candidate. findLivenessFaceIndex() < 0 blocks
                    // this while any slot has flgSetLiveness == 1.
                    if ((matchedCount == 0) && (faceLivenessState == 1) && (rotate == resultList.get(idx).getId()) &&
                            (findLivenessFaceIndex() < 0) &&
                            (resultList.get(idx).getRect().width() >= livenessFaceWidthThreshold) &&
                            (((getSetLivenessFlag(index) != 1) && (altModeFlag == 0)) || ((altModeFlag == 1) && (getLivenessFlag(index) != 1))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        // Only the area is compared, so 640x480 and 480x640 reuse the same
                        // 614400-byte buffer (2 bytes per pixel). dbSearchState and
                        // frameBufferHeight hold the last allocated width and height.
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        primaryCandidates.add(resultList.get(idx));
                        markLivenessDetecting(index);
                    }
                    // ID candidate: needs faceCounter == 1, the id equal to rotate, width >= 90,
                    // roll within [-20, 20], yaw within [-25, 25], pitch within [-20, 20], a
                    // motionless face and no IDPro flag yet.
                    if ((matchedCount == 0) && (faceCounter == 1) && (rotate == resultList.get(idx).getId()) &&
                            (resultList.get(idx).getRect().width() >= maxRollLimit) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (getFaceMotionless(index) > 0) && (getSetIDProFlag(index) != 1) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        extraCandidates.add(resultList.get(idx));
                    }
                    // VIP candidate: && binds tighter than ||, so either the VIP flag is unset
                    // with altModeFlag2 == 0, or altModeFlag2 == 1 with no DB index and at most 2
                    // VIP verifications.
                    if ((matchedCount == 0) && (frameIndex == 1) && (resultList.get(idx).getRect().width() >= maxRollLimit) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (getFaceMotionless(index) > 0) &&
                            ((getFaceVipFlag(index) != 1) && (altModeFlag2 == 0) || ((altModeFlag2 == 1) && (getFaceIdxDB(index) < 0) && (peekVipVerifiedCnt(index) <= maxVipVerifyCntThreshold))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        altCandidates.add(resultList.get(idx));
                    }
                    // blinkCount counts the faces that reach here plus those skipped at 162;
                    // mipsGetFaceCnt returns it.
                    blinkCount++;
                    needsUpdate = 1;
                    // Milliseconds since the previous face was processed, or since the start of
                    // the call for the first face.
                    faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis() - milliSeconds;
                    milliSeconds = System.currentTimeMillis();
                }
                // The list from getDetectResults is emptied once every result has been handled.
                resultList.clear();
            }
            releaseUnusedFaces();
            // If the count differs from the previous frame, short-circuit evaluation means
            // consumeChangedFlags is not called this frame.
            if ((lastFaceCount != blinkCount) || (consumeChangedFlags() == 1)) {
                needsUpdate = 1;
            }
            if ((matchedCount == 0) && ((primaryCandidates.size() > 0) || (altCandidates.size() > 0) || (extraCandidates.size() > 0))) {
                // data.length must not exceed width * height * 2, or arraycopy throws. Every add
                // to a candidate list in this call first sizes colorFrame to that many bytes.
                System.arraycopy(data, 0, colorFrame, 0, data.length);
                // notify needs the monitor of workerThread, hence the synchronized block. The
                // worker is woken only when at least one list holds a candidate.
                synchronized (workerThread) { workerThread.notify(); }
            }
            // Kept so the next frame can tell whether the face count changed.
            lastFaceCount = blinkCount;
            return needsUpdate;
        }
        return -1;
    }

    /**
     * Same flow as the rotate overload, but no face id filter and no ID-candidate path. It also
     * records the aux frame size.
     */
    @Override
    public int mipsDetectOneFrame(byte[] data, int width, int height, byte[] aux, int auxWidth, int auxHeight) {
        if ((trackHandle != null) && (faceLibrary != null) && (data != null)) {
            if (trackHandle.getHandle() == null) {
                return -1;
            }
            DetectResults faceResults = null;
            List<DetectResult> resultList = null;
            int index = 0;
            Long milliSeconds = System.currentTimeMillis();
            if (frameSkipCounter == 1) {
                // track once on a zero-filled frame
                if ((cropBuffer == null) || (frameCounter * trackIndex < width * height)) {
                    cropBuffer = new byte[width * height * 2];
                    frameCounter = width;
                    trackIndex = height;
                    for (int i = 0; i < cropBuffer.length; i++) {
                        cropBuffer[i] = 0;
                    }
                }
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), cropBuffer, trackMode, width, height, width, mode);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
                frameSkipCounter = 0;
            }
            else {
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), data, trackMode, width, height, width, mode);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
            }
            mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
            needsUpdate = 0;
            blinkCount = 0;
            frameWidth = width;
            frameHeight = height;
            this.auxWidth = auxWidth;
            this.auxHeight = auxHeight;
            if (resultList != null && resultList.size() > 0) {
                mouthCount = resultList.size();
                for (int idx = 0; idx < mouthCount; ++idx) {
                    index = getFaceIndexById(resultList.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if (index < 0) {
                        if ((resultList.get(idx).getScore() < blinkThreshold) || (resultList.get(idx).getRect().width() < angleLimit) ||
                                ((resultList.get(idx).getRoll() + detectCount) > maxRoll) || ((resultList.get(idx).getRoll() + detectCount) < minRoll) ||
                                (resultList.get(idx).getYaw() > maxYaw) || (resultList.get(idx).getYaw() < minYaw) ||
                                (resultList.get(idx).getPitch() > maxPitch) || (resultList.get(idx).getPitch() < minPitch)) {
                            continue;
                        }
                        index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                        if (index < 0) { continue; }
                        addFaceTrack(index, resultList.get(idx).getId());
                    }
                    else {
                        int flag = checkLivenessArea(index, resultList.get(idx).getRect());
                        if (flag >= 0) { frameSkipCounter = 1; }
                        if (resultList.get(idx).getScore() < blinkThreshold) {
                            continue;
                        }
                        faceInfoTracks[index].flgInUse = 1;
                        updateFaceRect(index, resultList.get(idx));
                        if (debugLevel == 1) { needsUpdate = 1; }
                        // Here the liveness clause tests faceLivenessState == 2, and also accepts
                        // getLivenessFlag when altModeFlag == 1.
                        if ((((getFaceVipFlag(index) == 1) && (frameIndex == 1) && (altModeFlag2 == 0)) || (frameIndex == 0) || ((altModeFlag2 == 1) && (getFaceIdxDB(index) > 0) && (frameIndex == 1)))
                                && (((getSetLivenessFlag(index) == 1) && (altModeFlag == 0) && (faceLivenessState == 2)) || ((getLivenessFlag(index) == 1) && (altModeFlag == 1) && (faceLivenessState == 2)) || (faceLivenessState == 0))
                                && (((getSetIDProFlag(index) == 1) && (faceCounter == 1)) || (faceCounter == 0))) {
                            blinkCount++;
                            continue;
                        }
                    }
                    updateFaceRect(index, resultList.get(idx));
                    // This overload has no rotate id filter. With altModeFlag == 1, a face stays
                    // eligible until it has more than maxFaces (2) liveness detections or more
                    // than 4 IR detections.
                    if ((matchedCount == 0) && (faceLivenessState == 2) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (resultList.get(idx).getRect().width() >= livenessFaceWidthThreshold) &&
                            (getFaceMotionless(index) > 0) && (((getSetLivenessFlag(index) != 1) && (altModeFlag == 0)) ||
                            (((altModeFlag == 1) && (peekLivenessDetectedCnt(index) <= maxFaces) && (peekLivenessIrDetectedCnt(index) <= 2 * maxFaces)) && (getLivenessFlag(index) != 1))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        // auxBuffer is sized only on the primary path, at auxWidth * auxHeight * 2
                        // bytes, and is compared by area like colorFrame.
                        if ((auxBuffer == null) || (unknownCount * errorCount != auxWidth * auxHeight)) {
                            auxBuffer = new byte[auxWidth * auxHeight * 2];
                            unknownCount = auxWidth;
                            errorCount = auxHeight;
                        }
                        primaryCandidates.add(resultList.get(idx));
                        markLivenessDetecting(index);
                    }
                    if ((matchedCount == 0) && (frameIndex == 1) && (resultList.get(idx).getRect().width() >= maxRollLimit) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (getFaceMotionless(index) > 0) &&
                            ((getFaceVipFlag(index) != 1) && (altModeFlag2 == 0) || ((altModeFlag2 == 1) && (getFaceIdxDB(index) < 0) && (peekVipVerifiedCnt(index) <= maxVipVerifyCntThreshold))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        altCandidates.add(resultList.get(idx));
                    }
                    blinkCount++;
                    needsUpdate = 1;
                    faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis() - milliSeconds;
                    milliSeconds = System.currentTimeMillis();
                }
                resultList.clear();
            }
            releaseUnusedFaces();
            if ((lastFaceCount != blinkCount) || (consumeChangedFlags() == 1)) {
                needsUpdate = 1;
            }
            if ((matchedCount == 0) && ((primaryCandidates.size() > 0) || (altCandidates.size() > 0) || (extraCandidates.size() > 0))) {
                System.arraycopy(data, 0, colorFrame, 0, data.length);
                // aux is copied only when there is a primary candidate, and aux.length must not
                // exceed auxWidth * auxHeight * 2.
                if (primaryCandidates.size() > 0) { System.arraycopy(aux, 0, auxBuffer, 0, aux.length); }
                synchronized (workerThread) { workerThread.notify(); }
            }
            lastFaceCount = blinkCount;
            return needsUpdate;
        }
        return -1;
    }

    @Override
    public int mipsDetectOneFrame(byte[] data, int width, int height, byte[] aux, int auxWidth, int auxHeight, int rotate) {
        if ((trackHandle != null) && (faceLibrary != null) && (data != null)) {
            if (trackHandle.getHandle() == null) {
                return -1;
            }
            DetectResults faceResults = null;
            List<DetectResult> resultList = null;
            int index = 0;
            Long milliSeconds = System.currentTimeMillis();
            if (frameSkipCounter == 1) {
                // track once on a zero-filled frame
                if ((cropBuffer == null) || (frameCounter * trackIndex < width * height)) {
                    cropBuffer = new byte[width * height * 2];
                    frameCounter = width;
                    trackIndex = height;
                    for (int i = 0; i < cropBuffer.length; i++) {
                        cropBuffer[i] = 0;
                    }
                }
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), cropBuffer, trackMode, width, height, width, mode);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
                frameSkipCounter = 0;
            }
            else {
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), data, trackMode, width, height, width, mode);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
            }
            mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
            needsUpdate = 0;
            blinkCount = 0;
            frameWidth = width;
            frameHeight = height;
            this.auxWidth = auxWidth;
            this.auxHeight = auxHeight;
            if (resultList != null && resultList.size() > 0) {
                mouthCount = resultList.size();
                for (int idx = 0; idx < mouthCount; ++idx) {
                    index = getFaceIndexById(resultList.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if (index < 0) {
                        if ((resultList.get(idx).getScore() < blinkThreshold) || (resultList.get(idx).getRect().width() < angleLimit) ||
                                ((resultList.get(idx).getRoll() + detectCount) > maxRoll) || ((resultList.get(idx).getRoll() + detectCount) < minRoll) ||
                                (resultList.get(idx).getYaw() > maxYaw) || (resultList.get(idx).getYaw() < minYaw) ||
                                (resultList.get(idx).getPitch() > maxPitch) || (resultList.get(idx).getPitch() < minPitch)) {
                            continue;
                        }
                        index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                        if (index < 0) { continue; }
                        addFaceTrack(index, resultList.get(idx).getId());
                    }
                    else {
                        int flag = checkLivenessArea(index, resultList.get(idx).getRect());
                        if (flag >= 0) { frameSkipCounter = 1; }
                        if (resultList.get(idx).getScore() < blinkThreshold) {
                            continue;
                        }
                        faceInfoTracks[index].flgInUse = 1;
                        updateFaceRect(index, resultList.get(idx));
                        if (debugLevel == 1) { needsUpdate = 1; }
                        if ((((getFaceVipFlag(index) == 1) && (frameIndex == 1) && (altModeFlag2 == 0)) || (frameIndex == 0) || ((altModeFlag2 == 1) && (getFaceIdxDB(index) > 0) && (frameIndex == 1)))
                                && (((getSetLivenessFlag(index) == 1) && (altModeFlag == 0) && (faceLivenessState == 2)) || ((getLivenessFlag(index) == 1) && (altModeFlag == 1) && (faceLivenessState == 2)) || (faceLivenessState == 0))
                                && (((getSetIDProFlag(index) == 1) && (faceCounter == 1)) || (faceCounter == 0))) {
                            blinkCount++;
                            continue;
                        }
                    }
                    updateFaceRect(index, resultList.get(idx));
                    // Primary candidate as in the aux overload, restricted to the id given in
                    // rotate.
                    if ((matchedCount == 0) && (faceLivenessState == 2) && (rotate == resultList.get(idx).getId()) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (resultList.get(idx).getRect().width() >= livenessFaceWidthThreshold) &&
                            (getFaceMotionless(index) > 0) && (((getSetLivenessFlag(index) != 1) && (altModeFlag == 0)) ||
                            (((altModeFlag == 1) && (peekLivenessDetectedCnt(index) <= maxFaces) && (peekLivenessIrDetectedCnt(index) <= 2 * maxFaces)) && (getLivenessFlag(index) != 1))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        if ((auxBuffer == null) || (unknownCount * errorCount != auxWidth * auxHeight)) {
                            auxBuffer = new byte[auxWidth * auxHeight * 2];
                            unknownCount = auxWidth;
                            errorCount = auxHeight;
                        }
                        primaryCandidates.add(resultList.get(idx));
                        markLivenessDetecting(index);
                    }
                    if ((matchedCount == 0) && (faceCounter == 1) && (rotate == resultList.get(idx).getId()) &&
                            (resultList.get(idx).getRect().width() >= maxRollLimit) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (getFaceMotionless(index) > 0) && (getSetIDProFlag(index) != 1) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        extraCandidates.add(resultList.get(idx));
                    }
                    if ((matchedCount == 0) && (frameIndex == 1) && (resultList.get(idx).getRect().width() >= maxRollLimit) &&
                            (resultList.get(idx).getRoll() <= mouthYawMax) && (resultList.get(idx).getRoll() >= mouthYawMin) &&
                            (resultList.get(idx).getYaw() <= eyeYawMax) && (resultList.get(idx).getYaw() >= eyeYawMin) &&
                            (resultList.get(idx).getPitch() <= eyePitchMax) && (resultList.get(idx).getPitch() >= eyePitchMin) &&
                            (getFaceMotionless(index) > 0) &&
                            ((getFaceVipFlag(index) != 1) && (altModeFlag2 == 0) || ((altModeFlag2 == 1) && (getFaceIdxDB(index) < 0) && (peekVipVerifiedCnt(index) <= maxVipVerifyCntThreshold))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (dbSearchState * frameBufferHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            dbSearchState = width;
                            frameBufferHeight = height;
                        }
                        altCandidates.add(resultList.get(idx));
                    }
                    blinkCount++;
                    needsUpdate = 1;
                    faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis() - milliSeconds;
                    milliSeconds = System.currentTimeMillis();
                }
                resultList.clear();
            }
            releaseUnusedFaces();
            if ((lastFaceCount != blinkCount) || (consumeChangedFlags() == 1)) {
                needsUpdate = 1;
            }
            if ((matchedCount == 0) && ((primaryCandidates.size() > 0) || (altCandidates.size() > 0) || (extraCandidates.size() > 0))) {
                System.arraycopy(data, 0, colorFrame, 0, data.length);
                if (primaryCandidates.size() > 0) { System.arraycopy(aux, 0, auxBuffer, 0, aux.length); }
                synchronized (workerThread) { workerThread.notify(); }
            }
            lastFaceCount = blinkCount;
            return needsUpdate;
        }
        return -1;
    }

    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfoTracks;
    }

    @Override
    public int mipsGetFaceCnt() {
        // The number of faces counted in the last processed frame.
        return blinkCount;
    }

    @Override
    public void mipsSetTrackLandscape() {
        // mode is passed as the last argument to track; the four orientations use 1, 2, 4 and 8.
        mode = 1;
    }

    @Override
    public void mipsSetTrackPortrait() {
        mode = 2;
    }

    @Override
    public void mipsSetTrackReverseLandscape() {
        mode = 4;
    }

    @Override
    public void mipsSetTrackReversePortrait() {
        mode = 8;
    }

}

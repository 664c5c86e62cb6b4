/*
 * A background thread that works through the tracker's pendingFaces list, then clears it and waits
 * on notifyThread until it is woken. For each face with a usable track id it may run the attribute
 * call under attrLock and report through updateAttrResult. If the face passes the score, width,
 * pose and motionless gates, it then extracts a feature under verifyLock, stores it with an
 * optional padded crop via updateFeatureData, searches for the closest enrolled feature and
 * reports through updateVipResult. Setting stopRequested, or interrupting the wait, ends the loop,
 * and stopLatch is then counted down.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;
import android.util.Log;

import com.sensetime.faceapi.StAttributeResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StRect;

// Runs attribute detection and VIP verification on the faces queued by the tracker.
class mipsVideoFaceTrackV3Worker extends Thread{

    /**
     * Every flag, lock, buffer and result store this worker uses is read from this tracker, so all
     * of that state is shared with the thread that fills it.
     */
    final mipsVideoFaceTrackV3 tracker;

    mipsVideoFaceTrackV3Worker(mipsVideoFaceTrackV3 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        int track_id;
        boolean rect_status;
        try{
            while(!this.tracker.stopRequested) {

                int[] recoid = new int[4];
                float[] score = new float[4];

                // Set to 1 for the length of a pass and reset to 0 before the wait, so it shows
                // whether the list is currently being walked.
                this.tracker.recordFaces = 1;
                for(StFace detectedFace : this.tracker.pendingFaces) {
                    try {
                        // A 10 ms pause before each face. An interrupt here is logged and kept
                        // pending, so the wait after the pass ends the worker.
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    if(detectedFace == null)
                        continue;
                    // Maps the detector's face id to a track slot, with MAX_FACE_CNT_ONEfRAME as
                    // the second argument. A negative result skips the face for both the attribute
                    // and the verify stage.
                    track_id = this.tracker.getTrackID(detectedFace.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if(track_id < 0) //invalid track id
                        continue;

                    // Defaults to true, so when the verify area is disabled every face passes this
                    // gate. When it is enabled, the StRect is copied into an Android Rect for
                    // isInVerifyArea.
                    rect_status = true;
                    if(this.tracker.verifyAreaEnabled == 1) {
                        StRect rect = detectedFace.getFaceRect();
                        Rect faceRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
                        rect_status = this.tracker.isInVerifyArea(faceRect);
                    }

                    if (this.tracker.attributer != null) {
                        if (this.tracker.faceAttrEnabled == 1) {
                            // With refreshAttrEnabled 0, attributes run only while isAttrDetected
                            // reports 0 for the track. With 1, they run on every pass.
                            if (( this.tracker.isAttrDetected(track_id) == 0 && this.tracker.refreshAttrEnabled == 0) || (this.tracker.refreshAttrEnabled == 1 )) {
                                if(rect_status == true) {
                                    Long attr_time_start = System.currentTimeMillis();
                                    // attrLock serialises the native attribute call. The result
                                    // is kept in a local, not in the shared lastAttrResult.
                                    StAttributeResult attrResult = null;
                                    this.tracker.attrLock.lock();
                                    try {
                                        attrResult = this.tracker.attributer.attribute(this.tracker.frameBuffer, 3, this.tracker.frameWidth, this.tracker.frameHeight, this.tracker.frameWidth, detectedFace);
                                    } catch (StFaceException e) {
                                        e.printStackTrace();
                                    }
                                    this.tracker.attrLock.unlock();

                                    Long attr_time_end = System.currentTimeMillis();

                                    if (attrResult != null) {
                                        // The time passed is wall-clock milliseconds taken from
                                        // before the lock, so any wait for attrLock is counted. If
                                        // the call throws, attrResult stays null and nothing is
                                        // reported.
                                        this.tracker.updateAttrResult(track_id, detectedFace.getId(), attrResult, (attr_time_end - attr_time_start));
                                    }
                                }
                            }
                        }
                    }

                    // A second 10 ms pause between the attribute and verify stages, with the same
                    // interrupt handling as the first.
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }

                    if (this.tracker.verifier != null) {
                        if (this.tracker.vipVerifyEnabled == 1) {
                            // With refreshVipEnabled 0, a track is verified only while
                            // isFeatureDetected reports 0. With 1, it is retried on every pass
                            // while getVipId still returns -1.
                            if ((this.tracker.isFeatureDetected(track_id) == 0 && this.tracker.refreshVipEnabled == 0) || (this.tracker.getVipId(track_id) == -1 && this.tracker.refreshVipEnabled == 1)) {
                                if(rect_status == true) {
                                    Long verify_time_start = System.currentTimeMillis();
                                    // Every gate must hold: a detector score of at least
                                    // vipScoreThreshold, a width strictly above vipFaceWidth, roll
                                    // shifted by rollOffset and raw yaw and pitch strictly inside
                                    // their min and max bounds, and a positive motionless flag.
                                    // For example, with rollOffset 5 and roll bounds -20 to 20, a
                                    // roll of 16 becomes 21 and fails.
                                    if (detectedFace.getScore() >= this.tracker.vipScoreThreshold
                                            && ((detectedFace.getFaceRect().right - detectedFace.getFaceRect().left) > this.tracker.vipFaceWidth)
                                            && ((detectedFace.getRoll() + this.tracker.rollOffset) < this.tracker.rollVipMax) && ((detectedFace.getRoll() + this.tracker.rollOffset) > this.tracker.rollVipMin)
                                            && (detectedFace.getYaw() < this.tracker.yawVipMax) && (detectedFace.getYaw() > this.tracker.yawVipMin)
                                            && (detectedFace.getPitch() < this.tracker.pitchVipMax) && (detectedFace.getPitch() > this.tracker.pitchVipMin)
                                            && (this.tracker.getMotionlessFlag(track_id) > 0)
                                    ) { //all condition fit

                                        Long verify_time_feature_start = System.currentTimeMillis();
                                        this.tracker.verifyLock.lock();
                                        try {
                                            // The feature goes into the tracker's lastFeature
                                            // field, not a local, and the record building, search
                                            // and recycle below all use that field.
                                            this.tracker.lastFeature = this.tracker.verifier.getFeature(this.tracker.frameBuffer, 3, this.tracker.frameWidth, this.tracker.frameHeight, this.tracker.frameWidth, detectedFace);
                                        } catch (StFaceException e) {
                                            // On failure lastFeature is set to null, so the whole
                                            // block below is skipped and no VIP result is reported
                                            // for this face in this pass.
                                            this.tracker.lastFeature = null;
                                            Log.d(mipsVideoFaceTrackV3.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                        }
                                        this.tracker.verifyLock.unlock();
                                        Long verify_time_feature_end = System.currentTimeMillis();

                                        if (this.tracker.lastFeature != null) {
                                            try {
                                                // The stored record holds the feature's byte form
                                                // together with this detection's rect, score, id and
                                                // yaw, pitch and roll.
                                                mipsFaceFeature crop_face_feature = new mipsFaceFeature(this.tracker.lastFeature.getByteFeature(), new Rect(detectedFace.getFaceRect().left, detectedFace.getFaceRect().top, detectedFace.getFaceRect().right, detectedFace.getFaceRect().bottom));
                                                crop_face_feature.mScore = detectedFace.getScore();
                                                crop_face_feature.ID = detectedFace.getId();
                                                crop_face_feature.mYaw = detectedFace.getYaw();
                                                crop_face_feature.mPitch = detectedFace.getPitch();
                                                crop_face_feature.mRoll = detectedFace.getRoll();
                                                if(this.tracker.cropFaceEnabled == 1){
                                                    Rect srcCropRect = new Rect();
                                                    // The crop is the face rect padded by half of
                                                    // cropBorderWidth on each side, clamped at 0 and at
                                                    // bufferWidth and bufferHeight. For example, with
                                                    // border 40, face left 10 and right 200, and
                                                    // bufferWidth 210, left becomes 0 and right becomes
                                                    // 210.
                                                    srcCropRect.top = (detectedFace.getFaceRect().top - this.tracker.cropBorderWidth / 2) < 0 ? 0 : (detectedFace.getFaceRect().top - this.tracker.cropBorderWidth / 2);
                                                    srcCropRect.left = (detectedFace.getFaceRect().left - this.tracker.cropBorderWidth / 2) < 0 ? 0 : (detectedFace.getFaceRect().left - this.tracker.cropBorderWidth / 2);
                                                    srcCropRect.bottom = (detectedFace.getFaceRect().bottom + this.tracker.cropBorderWidth / 2) > this.tracker.bufferHeight ? this.tracker.bufferHeight : (detectedFace.getFaceRect().bottom + this.tracker.cropBorderWidth / 2);
                                                    srcCropRect.right = (detectedFace.getFaceRect().right + this.tracker.cropBorderWidth / 2) > this.tracker.bufferWidth ? this.tracker.bufferWidth : (detectedFace.getFaceRect().right + this.tracker.cropBorderWidth / 2);
                                                    crop_face_feature.mBitmapFace = this.tracker.crop_face(this.tracker.frameBuffer, srcCropRect, this.tracker.bufferWidth, this.tracker.bufferHeight);
                                                }

                                                // If building the record throws StFaceException,
                                                // updateFeatureData is skipped but the search below
                                                // still runs on lastFeature.
                                                this.tracker.updateFeatureData(track_id, crop_face_feature);

                                            } catch (StFaceException e) {
                                                Log.d(mipsVideoFaceTrackV3.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                            }

                                            this.tracker.verifyLock.lock();
                                            // The search runs under verifyLock, so it is
                                            // serialised with every other holder of that lock.
                                            SearchResult result = this.tracker.findMostLookLikeFaceFeature(this.tracker.lastFeature);
                                            this.tracker.verifyLock.unlock();

                                            Long verify_result_time_feature_end = System.currentTimeMillis();
                                            if (result != null) {
                                                // A match counts only at or above
                                                // similarityThreshold. A lower score, or a null
                                                // result, is reported as user -1 with score 0. The
                                                // time passed runs from verify_time_start, so it
                                                // covers the gate checks, extraction, cropping and
                                                // search.
                                                if (result.score >= this.tracker.similarityThreshold) {
                                                    this.tracker.updateVipResult(track_id, 1, result.userID, detectedFace.getId(), result.score, verify_result_time_feature_end - verify_time_start);

                                                } else {
                                                    this.tracker.updateVipResult(track_id, 1, -1, detectedFace.getId(), 0, verify_result_time_feature_end - verify_time_start);
                                                }
                                            } else {
                                                this.tracker.updateVipResult(track_id, 1, -1, detectedFace.getId(), 0, verify_result_time_feature_end - verify_time_start);
                                            }
                                            // The native feature is released here, after both its
                                            // byte copy and the search have used it.
                                            this.tracker.lastFeature.recycle();
                                        }
                                        Long verify_time_end = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }
                }

                // The whole list is cleared, including faces skipped in the loop above, so each
                // wake-up starts from whatever the tracker queues next.
                this.tracker.pendingFaces.clear();
                this.tracker.recordFaces = 0;

                // The thread blocks until the tracker notifies notifyThread, unless a stop was
                // already requested. An interrupt here leaves the loop.
                synchronized(this.tracker.notifyThread) {
                    if (!this.tracker.stopRequested) {
                        this.tracker.notifyThread.wait();
                    }
                }

            }
        }catch(InterruptedException e) {
            e.printStackTrace();
        }

        // Reached after a normal stop or an InterruptedException, so a thread waiting on stopLatch
        // resumes only once this worker has left its loop.
        this.tracker.stopLatch.countDown();
    }
}

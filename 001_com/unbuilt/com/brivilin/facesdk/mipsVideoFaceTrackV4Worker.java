/*
 * A background thread that repeatedly walks the tracker's collectedFaces list, then clears it and
 * sleeps on notifyThread until it is woken. For each face with a usable track id it may run
 * attributeDetector under attrLock and report through updateAttrResult. If the face passes the
 * score, width, pose and motionless gates, it then extracts a feature under featureLock, records
 * it with an optional padded crop, searches for the nearest enrolled feature and reports through
 * updateVipResultTimed. processingFlag is 1 during a pass. threadKilled, or an interrupt during
 * the wait, ends the loop, after which exitLatch is counted down.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;
import android.util.Log;

import com.sensetime.ad.core.StFaceException;
import com.sensetime.ad.sdk.StAttributeResult;
import com.sensetime.ad.sdk.StFace;
import com.sensetime.ad.sdk.StRect;

// Runs attribute detection and VIP verification on the faces collected by the tracker.
class mipsVideoFaceTrackV4Worker extends Thread{

    /**
     * The tracker owns every flag, lock, buffer and result table read here, so this thread shares
     * all of that state with the thread that fills collectedFaces.
     */
    final mipsVideoFaceTrackV4 tracker;

    mipsVideoFaceTrackV4Worker(mipsVideoFaceTrackV4 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        int track_id;
        boolean rect_status;
        try{
            while(!this.tracker.threadKilled) {

                int[] recoid = new int[4];
                float[] score = new float[4];

                // Held at 1 while the list is being walked and set back to 0 just before the wait.
                this.tracker.processingFlag = 1;
                for(StFace face : this.tracker.collectedFaces) {
                    try {
                        // A 10 ms pause before each face. An interrupt here is logged and kept
                        // pending, so the wait after the pass ends the worker.
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    if(face == null)
                        continue;
                    // Converts the detector id into a track slot, with MAX_FACE_CNT_ONEfRAME as
                    // the second argument. Any negative value skips both stages for this face.
                    track_id = this.tracker.getTrackID(face.getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if(track_id < 0) //invalid track id
                        continue;

                    // Starts as true, so with the verify area off every face is eligible. With it
                    // on, the face rect is copied into an Android Rect and tested by
                    // isInVerifyArea.
                    rect_status = true;
                    if(this.tracker.verifyAreaEnabled == 1) {
                        StRect rect = face.getFaceRect();
                        Rect faceRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
                        rect_status = this.tracker.isInVerifyArea(faceRect);
                    }

                    if (this.tracker.attributeDetector != null) {
                        if (this.tracker.faceAttrEnabled == 1) {
                            // refreshFaceAttr 0 limits the attribute call to tracks for which
                            // isAttrDetected returns 0, while refreshFaceAttr 1 runs it on every
                            // pass.
                            if (( this.tracker.isAttrDetected(track_id) == 0 && this.tracker.refreshFaceAttr == 0) || (this.tracker.refreshFaceAttr == 1 )) {
                                if(rect_status == true) {
                                    Long attr_time_start = System.currentTimeMillis();
                                    // attrLock serialises the native attribute call. The result
                                    // is kept in a local, not in the shared lastAttribute.
                                    StAttributeResult attrResult = null;
                                    this.tracker.attrLock.lock();
                                    try {
                                        attrResult = this.tracker.attributeDetector.attribute(this.tracker.frameBuffer, 3, this.tracker.frameWidth, this.tracker.frameHeight, face);
                                    } catch (StFaceException e) {
                                        e.printStackTrace();
                                    }
                                    this.tracker.attrLock.unlock();

                                    Long attr_time_end = System.currentTimeMillis();

                                    if (attrResult != null) {
                                        // The duration includes any wait for attrLock, because the
                                        // start time is taken before locking. A thrown
                                        // StFaceException leaves attrResult null and reports
                                        // nothing.
                                        this.tracker.updateAttrResult(track_id, face.getId(), attrResult, (attr_time_end - attr_time_start));
                                    }
                                }
                            }
                        }
                    }

                    // Pause between the attribute and verify stages. An interrupt is logged and
                    // re-set, like the pause above.
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }

                    if (this.tracker.verifier != null) {
                        if (this.tracker.vipVerifyEnabled == 1) {
                            // refreshFaceVip 0 verifies a track only while isFeatureDetected
                            // returns 0. refreshFaceVip 1 keeps retrying while getVipId is still
                            // -1.
                            if ((this.tracker.isFeatureDetected(track_id) == 0 && this.tracker.refreshFaceVip == 0) || (this.tracker.getVipId(track_id) == -1 && this.tracker.refreshFaceVip == 1)) {
                                if(rect_status == true) {
                                    Long verify_time_start = System.currentTimeMillis();
                                    // All gates must pass: score at least vipFaceScoreThreshold,
                                    // width strictly above vipDetectWidth, roll plus rollOffset
                                    // and raw yaw and pitch strictly between their Neg and
                                    // positive limits, and a positive motionless flag. For
                                    // example, with vipYawAngle 30 and vipYawAngleNeg -30, a yaw
                                    // of exactly 30 fails because both bounds are strict.
                                    if (face.getScore() >= this.tracker.vipFaceScoreThreshold
                                            && ((face.getFaceRect().right - face.getFaceRect().left) > this.tracker.vipDetectWidth)
                                            && ((face.getRoll() + this.tracker.rollOffset) < this.tracker.vipRollAngle) && ((face.getRoll() + this.tracker.rollOffset) > this.tracker.vipRollAngleNeg)
                                            && (face.getYaw() < this.tracker.vipYawAngle) && (face.getYaw() > this.tracker.vipYawAngleNeg)
                                            && (face.getPitch() < this.tracker.vipPitchAngle) && (face.getPitch() > this.tracker.vipPitchAngleNeg)
                                            && (this.tracker.getMotionlessFlag(track_id) > 0)
                                    ) { //all condition fit

                                        Long verify_time_feature_start = System.currentTimeMillis();
                                        this.tracker.featureLock.lock();
                                        try {
                                            // The extracted feature is kept in the tracker's
                                            // lastFeature field, which the record building, search
                                            // and recycle below all read.
                                            this.tracker.lastFeature = this.tracker.verifier.getFeature(this.tracker.frameBuffer, 3, this.tracker.frameWidth, this.tracker.frameHeight, face);
                                        } catch (StFaceException e) {
                                            // Clearing lastFeature on failure skips the block
                                            // below, so no feature record or VIP result is
                                            // produced for this face in this pass.
                                            this.tracker.lastFeature = null;
                                            Log.d(mipsVideoFaceTrackV4.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                        }
                                        this.tracker.featureLock.unlock();
                                        Long verify_time_feature_end = System.currentTimeMillis();

                                        if (this.tracker.lastFeature != null) {
                                            // Called for the track as soon as a feature exists and
                                            // before the record is built, so it still runs when
                                            // building the record throws.
                                            this.tracker.setFeatureResultObtain(track_id);
                                            try {
                                                // The record copies the feature bytes plus this
                                                // detection's rect, score, id and pose angles.
                                                mipsFaceFeature crop_face_feature = new mipsFaceFeature(this.tracker.lastFeature.getByteFeature(), new Rect(face.getFaceRect().left, face.getFaceRect().top, face.getFaceRect().right, face.getFaceRect().bottom));
                                                crop_face_feature.mScore = face.getScore();
                                                crop_face_feature.ID = face.getId();
                                                crop_face_feature.mYaw = face.getYaw();
                                                crop_face_feature.mPitch = face.getPitch();
                                                crop_face_feature.mRoll = face.getRoll();
                                                if(this.tracker.idCropEnabled == 1){
                                                    Rect srcCropRect = new Rect();
                                                    // The crop pads the face rect by half of
                                                    // idCropBorderWidth per side, clamped at 0 and at
                                                    // cropWidth and cropHeight. For example, with border
                                                    // 30, face top 5 and bottom 470, and cropHeight 480,
                                                    // top becomes 0 and bottom becomes 480.
                                                    srcCropRect.top = (face.getFaceRect().top - this.tracker.idCropBorderWidth / 2) < 0 ? 0 : (face.getFaceRect().top - this.tracker.idCropBorderWidth / 2);
                                                    srcCropRect.left = (face.getFaceRect().left - this.tracker.idCropBorderWidth / 2) < 0 ? 0 : (face.getFaceRect().left - this.tracker.idCropBorderWidth / 2);
                                                    srcCropRect.bottom = (face.getFaceRect().bottom + this.tracker.idCropBorderWidth / 2) > this.tracker.cropHeight ? this.tracker.cropHeight : (face.getFaceRect().bottom + this.tracker.idCropBorderWidth / 2);
                                                    srcCropRect.right = (face.getFaceRect().right + this.tracker.idCropBorderWidth / 2) > this.tracker.cropWidth ? this.tracker.cropWidth : (face.getFaceRect().right + this.tracker.idCropBorderWidth / 2);
                                                    crop_face_feature.mBitmapFace = this.tracker.crop_face(this.tracker.frameBuffer, srcCropRect, this.tracker.cropWidth, this.tracker.cropHeight);
                                                }

                                                // Skipped if the record could not be built, but the
                                                // search below still runs.
                                                this.tracker.updateFeatureData(track_id, crop_face_feature);

                                            } catch (StFaceException e) {
                                                Log.d(mipsVideoFaceTrackV4.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                            }

                                            this.tracker.featureLock.lock();
                                            // The search holds featureLock too, so it is
                                            // serialised with every extraction guarded by that
                                            // lock.
                                            SearchResult result = this.tracker.findMostLookLikeFaceFeature(this.tracker.lastFeature);
                                            this.tracker.featureLock.unlock();

                                            Long verify_result_time_feature_end = System.currentTimeMillis();
                                            if (result != null) {
                                                // Only a score at or above similarityThreshold
                                                // reports result.userID. Below it, or with a null
                                                // result, the track is reported with -1 and score 0.
                                                // The time passed starts at verify_time_start, so it
                                                // spans the gates, extraction, cropping and search.
                                                if (result.score >= this.tracker.similarityThreshold) {
                                                    this.tracker.updateVipResultTimed(track_id, 1, result.userID, face.getId(), result.score, verify_result_time_feature_end - verify_time_start);

                                                } else {
                                                    this.tracker.updateVipResultTimed(track_id, 1, -1, face.getId(), 0, verify_result_time_feature_end - verify_time_start);
                                                }
                                            } else {
                                                this.tracker.updateVipResultTimed(track_id, 1, -1, face.getId(), 0, verify_result_time_feature_end - verify_time_start);
                                            }
                                            // Releases the native feature once the byte copy and
                                            // the search are done with it.
                                            this.tracker.lastFeature.recycle();
                                        }
                                        Long verify_time_end = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }
                }

                // Empties the whole list, including faces the loop skipped, before the flag drops
                // back to 0.
                this.tracker.collectedFaces.clear();
                this.tracker.processingFlag = 0;

                // The wait is skipped if threadKilled is already set when the monitor is taken,
                // and an interrupt during the wait exits through the catch below.
                synchronized(this.tracker.notifyThread) {
                    if (!this.tracker.threadKilled) {
                        this.tracker.notifyThread.wait();
                    }
                }

            }
        }catch(InterruptedException e) {
            e.printStackTrace();
        }

        // Counted down after a normal stop or an InterruptedException, so a thread awaiting
        // exitLatch resumes only after this worker has left its loop.
        this.tracker.exitLatch.countDown();
    }
}

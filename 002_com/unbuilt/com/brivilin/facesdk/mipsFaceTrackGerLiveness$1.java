/*
 * Runs the background worker of a mipsFaceTrackGerLiveness. Each pass works through three queues
 * held by the owner: liveness scoring of the first queued face, feature extraction with database
 * search, and attribute detection. Each stage clears its queue when done. The thread sets
 * threadBusy to 1 during a pass and to 0 before it blocks on threadLock. After a notify it runs
 * the next pass. It leaves when threadExit is seen at the top of a pass or the wait is
 * interrupted, then counts down threadExitLatch.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;
import android.util.Log;

import com.sensetime.faceapi.StAttributeResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StFaceFeature;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;

import java.util.Iterator;

/**
 * Keeps no state of its own; every flag, queue, frame buffer and lock it reads belongs to the
 * owning object passed in.
 */
class mipsFaceTrackGerLiveness$1 extends Thread {
    final mipsFaceTrackGerLiveness liveness;

    mipsFaceTrackGerLiveness$1(mipsFaceTrackGerLiveness liveness) {
        this.liveness = liveness;
    }

    @Override
    public void run() {
        try {
            // threadExit is read only here. After setting it, the owner must also notify
            // threadLock, or the thread stays blocked in its wait.
            while(!this.liveness.threadExit) {
                int[] rectBuffer = new int[4];
                float[] scoreBuffer = new float[4];
                StAttributeResult attributeResult = null;
                // Set before any stage runs and cleared only after all three, so a value of 1
                // covers the whole pass.
                this.liveness.threadBusy = 1;
                int trackIdx;
                // Liveness detection on the first queued face
                if(this.liveness.livenessEnable == 1 && this.liveness.livenessDetector != null && this.liveness.livenessDetector.getHandle() != null && this.liveness.livenessFaceList.size() > 0 && this.liveness.frameData != null) {
                    Long startTime = System.currentTimeMillis();

                    // Passes frameWidth as both the width and the row stride of the frame.
                    float livenessScore = mipsFaceTrackGerLiveness.livenessLibrary.singlelivenessDetect(this.liveness.livenessDetector.getHandle(), this.liveness.frameData,
                            this.liveness.frameFormat, this.liveness.frameWidth, this.liveness.frameHeight, this.liveness.frameWidth,
                            this.liveness.frameOrientation, (DetectResult)this.liveness.livenessFaceList.get(0)).getFloat();

                    Long endTime = System.currentTimeMillis();
                    // A score of zero or less is neither recorded nor saved, but the queue is
                    // still cleared below.
                    if(livenessScore > 0.0F) {
                        // The lookup maps the face id to a track slot within MAX_FACE_CNT_ONEfRAME
                        // entries; a negative result skips recording.
                        trackIdx = mipsFaceTrackGerLiveness.access$1400(this.liveness, ((DetectResult)this.liveness.livenessFaceList.get(0)).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if(trackIdx >= 0) {
                            mipsFaceTrackGerLiveness.access$1500(this.liveness, trackIdx, ((DetectResult)this.liveness.livenessFaceList.get(0)).getId(), livenessScore, endTime - startTime);
                        }

                        // Save the frame of faces scored below the threshold
                        if(livenessScore < this.liveness.livenessSaveThreshold && this.liveness.saveLivenessImage == 1) {
                            FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(this.liveness.frameData, this.liveness.frameWidth, this.liveness.frameHeight, 17), Integer.toString(((DetectResult)this.liveness.livenessFaceList.get(0)).getId()));
                            FileUtil.writeFileToSDCard((String)null, ((DetectResult)this.liveness.livenessFaceList.get(0)).getId() + ".yuv", this.liveness.frameData);
                            FileUtil.writeFileToSDCard((String)null, ((DetectResult)this.liveness.livenessFaceList.get(0)).getId() + ".txt", ((DetectResult)this.liveness.livenessFaceList.get(0)).toString());
                        }
                    }

                    // Clears the whole queue even though only element 0 was scored, so any other
                    // faces queued for liveness are dropped this pass.
                    this.liveness.livenessFaceList.clear();
                }

                Iterator faceIterator;
                StFace face;
                // Feature extraction and VIP search
                if(this.liveness.verifyEnable == 1 && this.liveness.faceVerify != null && this.liveness.verifyFaceList.size() > 0 && this.liveness.frameData != null) {
                    faceIterator = this.liveness.verifyFaceList.iterator();

                    while(faceIterator.hasNext()) {
                        face = (StFace)faceIterator.next();
                        Long startTime = System.currentTimeMillis();
                        trackIdx = mipsFaceTrackGerLiveness.access$1400(this.liveness, face.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if(trackIdx >= 0) {
                            // A track for which this returns 1 is skipped, so no extraction or
                            // search runs for it.
                            int vipSet = mipsFaceTrackGerLiveness.access$2100(this.liveness, trackIdx);
                            if(vipSet != 1) {
                                StFaceFeature feature = null;

                                try {
                                    this.liveness.verifyLock.lock();
                                    // Extraction uses imageWidth and imageHeight, passing
                                    // imageWidth again as the stride, under verifyLock. The crop
                                    // below uses frameWidth and frameHeight instead.
                                    feature = this.liveness.faceVerify.getFeature(this.liveness.frameData, 3, this.liveness.imageWidth, this.liveness.imageHeight, this.liveness.imageWidth, face);
                                } catch (StFaceException e) {
                                    Log.d(mipsFaceTrackGerLiveness.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                }

                                this.liveness.verifyLock.unlock();
                                if(feature != null) {
                                    try {
                                        // The float face box is truncated to whole pixels for the
                                        // record's Rect.
                                        mipsFaceFeature faceFeature = new mipsFaceFeature(feature.getByteFeature(), new Rect((int)face.getFaceRect().left, (int)face.getFaceRect().top, (int)face.getFaceRect().right, (int)face.getFaceRect().bottom));
                                        faceFeature.mScore = face.getScore();
                                        faceFeature.ID = face.getId();
                                        faceFeature.mYaw = face.getYaw();
                                        faceFeature.mPitch = face.getPitch();
                                        faceFeature.mRoll = face.getRoll();
                                        if(this.liveness.cropFaceEnable == 1) {
                                            // Face rect widened by the padding, clamped to the frame
                                            Rect cropRect = new Rect();
                                            // Widens each side by half the padding and clamps it
                                            // to the frame. With padding 40, box 10,50,110,150 and
                                            // a 640x480 frame, left -10 becomes 0, top 30, right
                                            // 130 and bottom 170.
                                            cropRect.top = (int)(face.getFaceRect().top - this.liveness.cropFacePadding / 2 < 0?0:face.getFaceRect().top - this.liveness.cropFacePadding / 2);
                                            cropRect.left = (int)(face.getFaceRect().left - this.liveness.cropFacePadding / 2 < 0?0:face.getFaceRect().left - this.liveness.cropFacePadding / 2);
                                            cropRect.bottom = (int)(face.getFaceRect().bottom + this.liveness.cropFacePadding / 2 > this.liveness.frameHeight?this.liveness.frameHeight:face.getFaceRect().bottom + this.liveness.cropFacePadding / 2);
                                            cropRect.right = (int)(face.getFaceRect().right + this.liveness.cropFacePadding / 2 > this.liveness.frameWidth?this.liveness.frameWidth:face.getFaceRect().right + this.liveness.cropFacePadding / 2);
                                            faceFeature.mBitmapFace = this.liveness.crop_face(this.liveness.frameData, cropRect, this.liveness.frameWidth, this.liveness.frameHeight);
                                        }

                                        // Hands the finished feature record to the owner together
                                        // with the slot index.
                                        mipsFaceTrackGerLiveness.access$2600(this.liveness, trackIdx, faceFeature);
                                    } catch (StFaceException e) {
                                        Log.d(mipsFaceTrackGerLiveness.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                    }

                                    // Searches under the same verifyLock used for extraction, so
                                    // the search never overlaps another holder of that lock.
                                    this.liveness.verifyLock.lock();
                                    SearchResult searchResult = mipsFaceTrackGerLiveness.access$2700(this.liveness, feature);
                                    this.liveness.verifyLock.unlock();
                                    Long endTime = System.currentTimeMillis();
                                    if(searchResult != null) {
                                        // A hit at or above verifyThreshold reports the user id
                                        // and score. A lower score or a null result reports -1 and
                                        // 0.0. Every case reports the time measured from before
                                        // the slot lookup.
                                        if(searchResult.score >= this.liveness.verifyThreshold) {
                                            this.liveness.setVerifyResult(trackIdx, 1, searchResult.userID, face.getId(), searchResult.score, endTime - startTime);
                                        } else {
                                            this.liveness.setVerifyResult(trackIdx, 1, -1, face.getId(), 0.0F, endTime - startTime);
                                        }
                                    } else {
                                        this.liveness.setVerifyResult(trackIdx, 1, -1, face.getId(), 0.0F, endTime - startTime);
                                    }

                                    // Recycled only after the record was built and the search
                                    // finished, since both read from this feature.
                                    feature.recycle();
                                }
                            }
                        }

                        Long loopEndTime = Long.valueOf(System.currentTimeMillis());
                    }

                    this.liveness.verifyFaceList.clear();
                }

                // Face attribute detection
                if(this.liveness.faceAttribute != null && this.liveness.attributeEnable == 1 && this.liveness.attributeFaceList.size() > 0 && this.liveness.frameData != null) {
                    faceIterator = this.liveness.attributeFaceList.iterator();

                    while(faceIterator.hasNext()) {
                        face = (StFace)faceIterator.next();
                        Long startTime = System.currentTimeMillis();

                        try {
                            // Pauses 10 ms per face. An interrupt here is caught and printed,
                            // which clears the thread's interrupt status, so it does not end the
                            // loop the way an interrupt during the wait does.
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(face != null) {
                            trackIdx = mipsFaceTrackGerLiveness.access$1400(this.liveness, face.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                            if(trackIdx >= 0) {
                                // When this returns 1 for the slot and attributeRepeat is 0, the
                                // face is skipped; with attributeRepeat non-zero the attributes
                                // are computed again on every pass.
                                if(mipsFaceTrackGerLiveness.access$3300(this.liveness, trackIdx) == 1) {
                                    if(this.liveness.attributeRepeat == 0) {
                                        continue;
                                    }
                                }

                                attributeResult = null;

                                try {
                                    this.liveness.attributeLock.lock();
                                    // Runs under attributeLock, a different lock from the one
                                    // guarding extraction and search.
                                    attributeResult = this.liveness.faceAttribute.attribute(this.liveness.frameData, 3, this.liveness.imageWidth, this.liveness.imageHeight, this.liveness.imageWidth, face);
                                } catch (StFaceException e) {
                                    e.printStackTrace();
                                }

                                this.liveness.attributeLock.unlock();
                                Long endTime = System.currentTimeMillis();
                                if(attributeResult != null) {
                                    // Reports the result with the elapsed time, measured from
                                    // before the 10 ms pause, so each value includes that pause.
                                    mipsFaceTrackGerLiveness.access$3500(this.liveness, trackIdx, face.getId(), attributeResult, endTime - startTime);
                                }
                            }
                        }
                    }

                    this.liveness.attributeFaceList.clear();
                }

                this.liveness.threadBusy = 0;
                // The wait has no condition check, so a notify sent while a pass is still running
                // is not remembered; work queued then waits for the next notify.
                synchronized(this.liveness.threadLock) {
                    this.liveness.threadLock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Lets a caller blocked on threadExitLatch know the worker has stopped touching the
        // owner's frame data and queues.
        this.liveness.threadExitLatch.countDown();
    }
}

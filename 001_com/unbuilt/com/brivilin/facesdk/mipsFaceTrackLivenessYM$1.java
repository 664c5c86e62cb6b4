/*
 * Background worker for the liveness tracker: each pass walks the faces in lastFaceList and, per
 * face, runs RGB or IR liveness, face attributes, VIP matching against the face database and
 * feature extraction, writing results into the tracker's per-slot state. All state lives on the
 * enclosing tracker and is read and written here without locks. After a pass it clears the list
 * and waits on frameThread until woken, repeating until threadKilled is set or the thread is
 * interrupted, then counts down exitLatch.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;
import android.util.Log;

import java.util.List;

import mobile.ReadFace.YMFace;
import mobile.ReadFace.YMPerson;

class mipsFaceTrackLivenessYM$1 extends Thread {
    /**
     * Enclosing tracker; every flag, threshold, frame and native call this thread uses is reached
     * through it.
     */
    final mipsFaceTrackLivenessYM tracker;

    mipsFaceTrackLivenessYM$1(mipsFaceTrackLivenessYM tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        try {
            // threadKilled is only checked at the top of a pass, so a kill set during the wait
            // takes effect after the next wake-up.
            while (!this.tracker.threadKilled) {
                int[] liveness = new int[4];
                float[] confidence = new float[4];
                List compareResults = null;
                // kept across faces of the same batch
                float[] feature = null;
                // Stays 1 while the batch is being walked and is reset to 0 after the pass,
                // whether or not lastFaceList was null.
                this.tracker.faceListCaching = 1;

                if (this.tracker.lastFaceList != null) {
                    for (int i = 0; i < this.tracker.lastFaceList.size(); ++i)
                    {
                        YMFace pFaceInfo = this.tracker.lastFaceList.get(i);
                        int faceVerifyAreaEnabled = this.tracker.faceVerifyAreaEnabled;
                        // With the area check off every face counts as inside. Otherwise the x, y,
                        // width, height rect becomes left, top, right, bottom: [10, 20, 100, 120]
                        // becomes Rect(10, 20, 110, 140).
                        boolean isInArea = faceVerifyAreaEnabled != 1 ? true : this.tracker.isInVerifyArea(new Rect((int) pFaceInfo.getRect()[0], (int) pFaceInfo.getRect()[1], (int) (pFaceInfo.getRect()[0] + pFaceInfo.getRect()[2]), (int) (pFaceInfo.getRect()[1] + pFaceInfo.getRect()[3])));
                        // A negative index means the track id has no slot, and every step for this
                        // face is skipped.
                        int idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);

                        if (idx >= 0) {
                            // In refresh mode the set flag is ignored, but livenessEnabled
                            // must still be 1 to enter this block.
                            if ((this.tracker.livenessEnabled == 1) && (((this.tracker.getLivenessSetFlag(idx) == 0) && (this.tracker.refreshLivenessEnabled == 0)) || (this.tracker.refreshLivenessEnabled == 1))) {
                                // Index 2 of the rect is the width; with a threshold of 80, a face
                                // 79.5 wide is skipped while one 80 wide runs.
                                boolean ret1 = pFaceInfo.getRect()[2] >= (float) this.tracker.livenessFaceWidthThreshold;
                                if (ret1 && (isInArea)) {
                                    long StartTime = System.currentTimeMillis();
                                    int[] livenessResult = this.tracker.faceTrack.livenessDetect(i);
                                    long EndTime = System.currentTimeMillis();
                                    // Only 0 or 1 are stored; any other result leaves the face's
                                    // earlier liveness value, which is still applied below.
                                    if ((livenessResult[0] == 1) || (livenessResult[0] == 0)) {
                                        Log.e(mipsFaceTrackLivenessYM.TAG, "livenessDetectFrame result:" + livenessResult[0]);
                                        pFaceInfo.setLiveness(livenessResult[0]);
                                    }

                                    // The slot is looked up again after the native call, so the
                                    // result goes to whichever slot holds this track id now, and
                                    // is dropped if the track has lost its slot.
                                    idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    if (idx >= 0) {
                                        this.tracker.applyLiveness(idx, pFaceInfo.getTrackId(), pFaceInfo.getLiveness());
                                    }
                                }
                            }
                            // Same grouping as the block above, for IR liveness, which runs
                            // only when livenessEnabled is above 1.
                            if ((this.tracker.livenessEnabled > 1) && (((this.tracker.getLivenessSetFlag(idx) == 0) && (this.tracker.refreshLivenessEnabled == 0)) || (this.tracker.refreshLivenessEnabled == 1)))
                            {
                                boolean ret1 = pFaceInfo.getRect()[2] >= (float) this.tracker.livenessFaceWidthThreshold;
                                if ((ret1) && (this.tracker.irFrame != null) && (isInArea)) {
                                    long StartTime = System.currentTimeMillis();
                                    // IR liveness uses the stored IR frame and its own size, but
                                    // passes the face rect found in the RGB frame.
                                    int ret2 = this.tracker.faceTrack.livenessDetectFrame(this.tracker.irFrame, this.tracker.irWidth, this.tracker.irHeight, pFaceInfo.getRect());
                                    long EndTime = System.currentTimeMillis();
                                    if ((ret2 == 1) || (ret2 == 0)) {
                                        Log.e(mipsFaceTrackLivenessYM.TAG, "livenessDetectFrame result:" + ret2);
                                        pFaceInfo.setLiveness(ret2);
                                    }

                                    idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    if (idx >= 0) {
                                        this.tracker.applyLiveness(idx, pFaceInfo.getTrackId(), pFaceInfo.getLiveness());
                                    }
                                }
                            }
                            idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                            if (idx >= 0) {
                                // Attributes run either when enabled, not yet set and refresh is
                                // off, or when refresh is on with an IR frame and the face in
                                // area; the refresh branch does not check faceAttrEnabled. The
                                // native call comes last in the && chain, so it only runs once the
                                // gating passes, and only a 0 result is applied.
                                if ((((this.tracker.faceAttrEnabled == 1) && ((this.tracker.getAttrSetFlag(idx) != 1) && (this.tracker.refreshAttrEnabled == 0))) || ((this.tracker.refreshAttrEnabled == 1) && (this.tracker.irFrame != null) && (isInArea)))
                                        && this.tracker.faceTrack.getFaceAttribute(i, this.tracker.lastFaceList) == 0)
                                {
                                    // Face quality is scaled down by ten, so a quality of 85 is
                                    // stored as 8.5.
                                    this.tracker.applyFaceAttribute(idx, pFaceInfo.getTrackId(), new mipsFaceAttrInfo(pFaceInfo.getRect(), pFaceInfo.getLandmarks(), pFaceInfo.getTrackId(), pFaceInfo.getGender(), pFaceInfo.getGenderConfidence(), pFaceInfo.getAge(), pFaceInfo.getBeautyScore(), pFaceInfo.getFaceQuality() / 10f, pFaceInfo.getPersonId()));
                                }
                                idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);

                                if (idx >= 0) {
                                    // VIP matching needs: verify on; either not yet matched with
                                    // refresh off, or no database index with refresh on; width
                                    // strictly above vipDetectFaceWidth; absolute headpose[0], [2]
                                    // and [1] below the roll, yaw and pitch limits; and the face
                                    // in area.
                                    if ((this.tracker.vipVerifyEnabled == 1) && ((this.tracker.getVipSetFlag(idx) == 0) && (this.tracker.refreshVipEnabled == 0) || ((this.tracker.getFaceIdxDB(idx) < 0) && (this.tracker.refreshVipEnabled == 1))) && (pFaceInfo.getRect()[2] > (float) this.tracker.vipDetectFaceWidth) && (Math.abs(pFaceInfo.getHeadpose()[0]) < this.tracker.vipRollThreshold) && (Math.abs(pFaceInfo.getHeadpose()[2]) < this.tracker.vipYawThreshold) && (Math.abs(pFaceInfo.getHeadpose()[1]) < this.tracker.vipPitchThreshold) && (isInArea)) {
                                        feature = this.tracker.faceTrack.getFaceFeature(i);
                                        if (feature != null) {
                                            compareResults = this.tracker.faceTrack.findSimilarPerson(feature);

                                            if (compareResults != null && compareResults.size() > 0) {
                                                YMPerson person = (YMPerson) compareResults.get(0);
                                                // Confidence is cut to an int before comparing with
                                                // the threshold times 100: with 0.75 the bar is 75,
                                                // so 74.9 becomes 74, the person id stays -1, and
                                                // the confidence is still recorded.
                                                int confidencePercent = (int) person.getConfidence();
                                                int topPersonId = -1;
                                                if (confidencePercent >= this.tracker.similarityThreshold * 100f) {
                                                    topPersonId = person.getPerson_id();
                                                }
                                                pFaceInfo.setIdentifiedPerson(topPersonId, confidencePercent);
                                                Log.i(mipsFaceTrackLivenessYM.TAG, "identifyPerson by findSimilarPerson top 1, personId:" + person.getPerson_id() + ",confidence:" + confidencePercent);
                                            }
                                        }

                                        // One-shot log: the time since firstFaceTime is written
                                        // once, then the flag is cleared.
                                        if (this.tracker.firstFaceLogged == 1) {
                                            this.tracker.frameTime = System.currentTimeMillis();
                                            this.tracker.firstFaceLogged = 0;
                                            Log.e(mipsFaceTrackLivenessYM.TAG, "mipsDetectOneFrame trackMulti total time: " + (this.tracker.frameTime - this.tracker.firstFaceTime));
                                        }

                                        if ((this.tracker.faceFeatureEnabled == 1) && (this.tracker.getFaceFeatureSetFlag(idx) == 0)) {
                                            mipsFaceFeature feature2 = this.tracker.getFaceFeatureFromFace(pFaceInfo, i, feature, 0);
                                            idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                            if (idx >= 0) {
                                                this.tracker.applyFaceFeature(idx, pFaceInfo.getTrackId(), feature2);
                                            }
                                        }

                                        idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                        Log.e(mipsFaceTrackLivenessYM.TAG, "identifyPerson ,  idx:" + idx + ",personId:" + pFaceInfo.getPersonId() + "," + pFaceInfo.getConfidence() + ",trackId:" + pFaceInfo.getTrackId());
                                        if (idx < 0) {
                                            // Skips the rest of this face, including the fallback
                                            // feature step below.
                                            continue;
                                        }
                                        // A match is written only once per slot; userId stays -1
                                        // when there is no userDataSource, and match flag 1 is
                                        // written even when the top person fell under the
                                        // threshold.
                                        if (this.tracker.getVipSetFlag(idx) != 1) {
                                            int userId = -1;
                                            if (this.tracker.userDataSource != null) {
                                                userId = this.tracker.userDataSource.getUserIdByPersonId(pFaceInfo.getPersonId());
                                                Log.e(mipsFaceTrackLivenessYM.TAG, "identifyPerson ,  userId 111:" + userId);
                                            }
                                            Log.e(mipsFaceTrackLivenessYM.TAG, "identifyPerson ,  userId 222:" + userId);
                                            this.tracker.setVipMatch(idx, 1, userId, pFaceInfo.getTrackId(), pFaceInfo.getConfidence());
                                        }
                                    }
                                    idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    // Fallback feature extraction runs only with VIP verify and
                                    // VIP refresh both off, so it never overlaps the extraction
                                    // inside the VIP block for the same face.
                                    if ((idx >= 0) && ((this.tracker.vipVerifyEnabled != 1) && (this.tracker.refreshVipEnabled != 1) && (this.tracker.faceFeatureEnabled == 1) && (this.tracker.featureFrame != null) && (this.tracker.getFaceFeatureSetFlag(idx) == 0) && (isInArea))) {
                                        mipsFaceFeature feature2 = this.tracker.getFaceFeatureFromFace(pFaceInfo, i, feature, 0);
                                        idx = this.tracker.findTrackIndex(pFaceInfo.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                        if (idx >= 0) {
                                            this.tracker.applyFaceFeature(idx, pFaceInfo.getTrackId(), feature2);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The list is cleared after the walk, so each batch is processed once; a
                    // non-null empty list still sets faceFoundFlag.
                    this.tracker.faceFoundFlag = 1;
                    this.tracker.lastFaceList.clear();
                }
                this.tracker.faceListCaching = 0;

                // wait must be called while holding the frameThread monitor, so it sits inside a
                // synchronized block on that same object.
                synchronized (this.tracker.frameThread)
                {
                    this.tracker.frameThread.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs after the loop ends through threadKilled or an interrupt, releasing anything
        // waiting on exitLatch.
        this.tracker.exitLatch.countDown();
    }
}

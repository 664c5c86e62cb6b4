/*
 * Background worker loop for the face tracker, running while trackThreadExit is false. On each
 * pass it goes through the tracker's current face list, and for each face that still has a slot in
 * the tracking table it runs liveness, attribute, identification and feature steps. Each step is
 * gated by the tracker's enable flags, modes, per-slot states and size or head-pose thresholds,
 * and its result is written back through the tracker's update methods. trackBusy is 1 during a
 * pass; afterwards the worker sets trackFinished and clears the list. It then waits on trackLock
 * until faces arrive, and counts down exitLatch when it stops.
 */
package com.brivilin.facesdk;

import android.util.Log;

import java.util.List;

import mobile.ReadFace.YMFace;
import mobile.ReadFace.YMPerson;

class mipsFaceTrackLivenessYM$1 extends Thread {
   /**
    * All shared state lives on this tracker, and the loop reads and writes it outside trackLock
    * except for the wait.
    */
   final mipsFaceTrackLivenessYM tracker;

   mipsFaceTrackLivenessYM$1(mipsFaceTrackLivenessYM tracker) {
      this.tracker = tracker;
   }

   @Override
   public void run() {
      try {
         // The exit flag is checked once per pass, so to stop the loop a caller must also wake the
         // wait on trackLock by notify or interrupt.
         while(!tracker.trackThreadExit) {
            int[] rectBuffer = new int[4];
            float[] pointBuffer = new float[4];
            float[] featureData = null;
            // trackBusy stays 1 through the whole pass over the list and drops to 0 before the
            // wait.
            tracker.trackBusy = 1;
            if (tracker.trackedFaceList != null) {
               for(int faceIdx = 0; faceIdx < tracker.trackedFaceList.size(); ++faceIdx) {
                  YMFace face = tracker.trackedFaceList.get(faceIdx);
                  // Finds the face's slot by track id among MAX_FACE_CNT_ONEfRAME entries; a
                  // negative index skips every step for this face.
                  int trackIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                  // Liveness runs only when enabled: in livenessMode 1, or in mode 0 with state
                  // still 0. In either case the face must be at least livenessFaceWidthThreshold
                  // wide and a frame must be present.
                  if (trackIdx >= 0) {
                     // liveness detection
                     if (tracker.livenessEnable > 0 && (tracker.getLivenessState(trackIdx) == 0 && tracker.livenessMode == 0 || tracker.livenessMode == 1) && face.getRect()[2] >= tracker.livenessFaceWidthThreshold && tracker.frameData != null) {
                        System.currentTimeMillis();
                        int livenessResult = tracker.faceTrack.livenessDetectFrame(tracker.frameData, tracker.frameWidth, tracker.frameHeight, face.getRect());
                        System.currentTimeMillis();
                        // Only results 0 and 1 are stored on the face; any other value leaves its
                        // earlier liveness unchanged.
                        if (livenessResult == 1 || livenessResult == 0) {
                           Log.e(mipsFaceTrackLivenessYM.TAG, "livenessDetectFrame result:" + livenessResult);
                           face.setLiveness(livenessResult);
                        }

                        // Each step finds the slot again by track id before writing, instead of
                        // reusing trackIdx.
                        int livenessIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (livenessIdx >= 0) {
                           mipsFaceTrackLivenessYM.updateLivenessInfo(tracker, livenessIdx, face.getTrackId(), face.getLiveness());
                        }
                     }

                     int attrIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                     if (attrIdx >= 0) {
                        // face attributes
                        if ((tracker.attrEnable == 1 && mipsFaceTrackLivenessYM.getAttrState(tracker, attrIdx) != 1 && tracker.attrMode == 0 || tracker.attrMode == 1 && tracker.frameData != null) && tracker.faceTrack.getFaceAttribute(faceIdx, tracker.trackedFaceList) == 0) {
                           mipsFaceTrackLivenessYM.updateAttrInfo(tracker, attrIdx, face.getTrackId(), new mipsFaceAttrInfo(face.getRect(), face.getLandmarks(), face.getTrackId(), face.getGender(), face.getGenderConfidence(), face.getAge(), face.getBeautyScore(), face.getFaceQuality(), face.getPersonId()));
                        }

                        int identifyIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (identifyIdx >= 0) {
                           // identification, only for large enough and frontal faces
                           if (tracker.identifyEnable == 1 && (tracker.getIdentifyState(identifyIdx) == 0 && tracker.identifyMode == 0 || tracker.getIdentifyUserId(identifyIdx) < 0 && tracker.identifyMode == 1) && face.getRect()[2] > tracker.identifyFaceWidthThreshold && Math.abs(face.getHeadpose()[0]) < tracker.headposeXThreshold && Math.abs(face.getHeadpose()[2]) < tracker.headposeZThreshold && Math.abs(face.getHeadpose()[1]) < tracker.headposeYThreshold) {
                              featureData = tracker.faceTrack.getFaceFeature(faceIdx);
                              if (featureData != null) {
                                 List personList = tracker.faceTrack.findSimilarPerson(featureData);
                                 if (personList != null && personList.size() > 0) {
                                    YMPerson person = (YMPerson) personList.get(0);
                                    int confidence = (int) person.getConfidence();
                                    int personId = -1;
                                    // identifyThreshold is compared on a 0 to 100 scale: with
                                    // 0.75, a confidence of 80 ≥ 75 keeps the person id, while 70
                                    // leaves it at -1.
                                    if (confidence >= tracker.identifyThreshold * 100.0F) {
                                       personId = person.getPerson_id();
                                    }

                                    // The face keeps the top match's confidence even when its id
                                    // stays -1.
                                    face.setIdentifiedPerson(personId, confidence);
                                    Log.i(mipsFaceTrackLivenessYM.TAG, "identifyPerson by findSimilarPerson top 1, personId:" + person.getPerson_id() + ",confidence:" + confidence);
                                 }
                              }

                              // Logs the time since trackStartTime once, then clears the flag so
                              // later faces don't log again until it is set.
                              if (tracker.trackTimeDebug == 1) {
                                 tracker.trackEndTime = System.currentTimeMillis();
                                 tracker.trackTimeDebug = 0;
                                 Log.e(mipsFaceTrackLivenessYM.TAG, "mipsDetectOneFrame trackMulti total time: " + (tracker.trackEndTime - tracker.trackStartTime));
                              }

                              // This extraction passes the featureData from identification, which
                              // is null when getFaceFeature returned none.
                              if (tracker.featureEnable == 1 && tracker.getFeatureState(identifyIdx) == 0) {
                                 mipsFaceFeature feature = tracker.extractFaceFeature(face, faceIdx, featureData, 0);
                                 int storeIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                 if (storeIdx >= 0) {
                                    mipsFaceTrackLivenessYM.updateFeatureInfo(tracker, storeIdx, face.getTrackId(), feature);
                                 }
                              }

                              int resultIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                              Log.e(mipsFaceTrackLivenessYM.TAG, "identifyPerson ,  idx:" + resultIdx + ",personId:" + face.getPersonId() + "," + face.getConfidence() + ",trackId:" + face.getTrackId());
                              if (resultIdx < 0) {
                                 // continue skips the rest of this face, including the
                                 // feature-only step below.
                                 continue;
                              }

                              // Identification is recorded once, and state 1 marks the slot done.
                              // userId stays -1 when faceDB is null; otherwise faceDB maps the
                              // engine's person id to a user id.
                              if (tracker.getIdentifyState(resultIdx) != 1) {
                                 int userId = -1;
                                 if (tracker.faceDB != null) {
                                    userId = tracker.faceDB.getUserIdByPersonId(face.getPersonId());
                                    Log.e(mipsFaceTrackLivenessYM.TAG, "identifyPerson ,  userId 111:" + userId);
                                 }

                                 Log.e(mipsFaceTrackLivenessYM.TAG, "identifyPerson ,  userId 222:" + userId);
                                 tracker.updateIdentifyInfo(resultIdx, 1, userId, face.getTrackId(), face.getConfidence());
                              }
                           }

                           // feature extraction without identification
                           int pendingIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                           // This step runs only when identification is off and not in mode 1, so
                           // a listener still gets features. featureData is always null on this
                           // path, because only the identify block sets it and that block needs
                           // identifyEnable 1.
                           if (pendingIdx >= 0 && tracker.identifyEnable != 1 && tracker.identifyMode != 1 && tracker.featureEnable == 1 && tracker.featureListener != null && tracker.getFeatureState(pendingIdx) == 0) {
                              mipsFaceFeature feature = tracker.extractFaceFeature(face, faceIdx, featureData, 0);
                              int storeIdx = mipsFaceTrackLivenessYM.findTrackIndex(tracker, face.getTrackId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                              if (storeIdx >= 0) {
                                 mipsFaceTrackLivenessYM.updateFeatureInfo(tracker, storeIdx, face.getTrackId(), feature);
                              }
                           }
                        }
                     }
                  }
               }

               // Marks the pass done and empties the list, so the check below waits until new
               // faces arrive.
               tracker.trackFinished = 1;
               tracker.trackedFaceList.clear();
            }

            tracker.trackBusy = 0;

            synchronized(tracker.trackLock) {
               // The wait happens only when no faces are queued, so a list filled before this
               // check is processed without blocking. A producer has to fill the list and notify
               // while holding trackLock to wake this thread.
               if (tracker.trackedFaceList == null || tracker.trackedFaceList.isEmpty()) {
                  tracker.trackLock.wait();
               }
            }
         }
      } catch (InterruptedException e) {
         // An interrupt, for example during the wait, ends the loop, and the latch below is still
         // counted down.
         e.printStackTrace();
      }

      // Lets a thread waiting on exitLatch know that this worker has stopped.
      tracker.exitLatch.countDown();
   }
}

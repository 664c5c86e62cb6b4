package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;

import java.util.List;

/**
 * Worker loop: each pass handles up to four candidate queues against the current colorFrame, then
 * waits on workerThread for the next notify. The loop ends on stopRequested or on interruption,
 * and initLatch is counted down after either exit.
 */
class mipsFaceTrackLivenessTensorFlowV1$1 extends Thread {
   final mipsFaceTrackLivenessTensorFlowV1 tracker;

   mipsFaceTrackLivenessTensorFlowV1$1(mipsFaceTrackLivenessTensorFlowV1 tracker) {
      super();
      this.tracker = tracker;
   }

   @Override
   public void run() {
      try {
         while(!this.tracker.stopRequested) {
            int index;
            int[] ids = new int[4];
            float[] scores = new float[4];
            // matchedCount is 1 while a pass runs and is reset to 0 just before waiting.
            this.tracker.matchedCount = 1;
            // Only the first primary candidate is scored. The list is cleared afterwards, so any
            // other entries are dropped without a score.
            if(this.tracker.faceLivenessState == 1 && this.tracker.livenessHandle != null && this.tracker.livenessHandle.getHandle() != null && this.tracker.primaryCandidates.size() > 0 && this.tracker.colorFrame != null) {
               float liveScore = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.singlelivenessDetect(this.tracker.livenessHandle.getHandle(), this.tracker.colorFrame, this.tracker.trackMode, this.tracker.dbSearchState, this.tracker.frameBufferHeight, this.tracker.dbSearchState, this.tracker.mode, (DetectResult)this.tracker.primaryCandidates.get(0)).getFloat();
               // A score of 0 or below stores nothing and saves no images.
               if (liveScore > 0.0F) {
                  // findFaceIndex returns a negative index when the id has no track slot. The
                  // score is then not stored, but the low-score image dump below can still run.
                  index = this.tracker.findFaceIndex(((DetectResult)this.tracker.primaryCandidates.get(0)).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                  if (index >= 0) {
                     this.tracker.setLivenessResult(index, ((DetectResult)this.tracker.primaryCandidates.get(0)).getId(), liveScore);
                  }

                  // Frames scoring below liveFaceThreshold are dumped as a bitmap, a raw .yuv and
                  // a .txt named by track id. A repeated id reuses the same names. 17 is the value
                  // of ImageFormat.NV21.
                  if (liveScore < this.tracker.liveFaceThreshold && this.tracker.livenessSaveImageFlag == 1) {
                     Bitmap bitmap = FileUtil.yuvToBitmap(this.tracker.colorFrame, this.tracker.dbSearchState, this.tracker.frameBufferHeight, 17);
                     String userName = Integer.toString(((DetectResult)this.tracker.primaryCandidates.get(0)).getId());
                     FileUtil.writeBitmapToSDCard(bitmap, userName);
                     String yuvName = ((DetectResult)this.tracker.primaryCandidates.get(0)).getId() + ".yuv";
                     FileUtil.writeFileToSDCard((String)null, yuvName, this.tracker.colorFrame);
                     String txtName = ((DetectResult)this.tracker.primaryCandidates.get(0)).getId() + ".txt";
                     FileUtil.writeFileToSDCard((String)null, txtName, ((DetectResult)this.tracker.primaryCandidates.get(0)).toString());
                  }
               }

               // The list is cleared whether or not a score was stored, so each queued candidate
               // is evaluated at most once.
               this.tracker.primaryCandidates.clear();
            }

            String featureString;
            if(this.tracker.faceCounter == 1 && this.tracker.verifyHandle != null && this.tracker.verifyHandle.getHandle() != null && this.tracker.extraCandidates.size() > 0 && this.tracker.colorFrame != null) {
               index = this.tracker.findFaceIndex(((DetectResult)this.tracker.extraCandidates.get(0)).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
               if (index >= 0) {
                  featureString = null;
                  mipsFaceFeature faceFeature;
                  // With liveness off (state 0) every tracked face qualifies. Otherwise only faces
                  // whose vip flag is 1 qualify.
                  if (this.tracker.faceLivenessState == 0 || this.tracker.faceLivenessState > 0 && this.tracker.getFaceVipFlag(index) == 1) {
                     // When liveness is on and the face is not marked live, featureString stays
                     // null. A feature without data is still stored, keeping the rect, score and
                     // pose.
                     if (this.tracker.faceLivenessState == 0 || this.tracker.faceInfoTracks[index].flgLiveness == 1) {
                        faceFeature = this.tracker.getFaceFeature(index);
                        // A cached feature for the slot is reused instead of running extraction
                        // again.
                        if (faceFeature != null && faceFeature.mfaceFeature != null) {
                           featureString = new String(faceFeature.mfaceFeature);
                        } else {
                           // Extraction holds dbLock, the same lock the database loader holds
                           // while rebuilding the feature lists.
                           this.tracker.dbLock.lock();
                           featureString = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.verifyGetFeature(this.tracker.verifyHandle.getHandle(), this.tracker.colorFrame, this.tracker.trackMode, this.tracker.dbSearchState, this.tracker.frameBufferHeight, this.tracker.dbSearchState, (DetectResult)this.tracker.extraCandidates.get(0)).getString();
                           this.tracker.dbLock.unlock();
                        }
                     }

                     if(featureString == null) {
                        faceFeature = new mipsFaceFeature((byte[])null, ((DetectResult)this.tracker.extraCandidates.get(0)).getRect());
                     } else {
                        faceFeature = new mipsFaceFeature(featureString.getBytes(), ((DetectResult)this.tracker.extraCandidates.get(0)).getRect());
                     }

                     faceFeature.mScore = ((DetectResult)this.tracker.extraCandidates.get(0)).getScore();
                     faceFeature.ID = ((DetectResult)this.tracker.extraCandidates.get(0)).getId();
                     faceFeature.mYaw = ((DetectResult)this.tracker.extraCandidates.get(0)).getYaw();
                     faceFeature.mPitch = ((DetectResult)this.tracker.extraCandidates.get(0)).getPitch();
                     faceFeature.mRoll = ((DetectResult)this.tracker.extraCandidates.get(0)).getRoll();
                     if(this.tracker.faceIndexCursor == 1) {
                        Rect r = new Rect();
                        // The crop grows the detection rect by idCropBorderWidth/2 per side,
                        // clamped to 0 at top and left, frameBufferHeight at bottom and
                        // dbSearchState at right. With border 40 and left 10, left becomes 0. A
                        // right edge of 300 with dbSearchState 640 becomes 320.
                        r.top = ((DetectResult)this.tracker.extraCandidates.get(0)).getRect().top - this.tracker.idCropBorderWidth / 2 < 0?0:((DetectResult)this.tracker.extraCandidates.get(0)).getRect().top - this.tracker.idCropBorderWidth / 2;
                        r.left = ((DetectResult)this.tracker.extraCandidates.get(0)).getRect().left - this.tracker.idCropBorderWidth / 2 < 0?0:((DetectResult)this.tracker.extraCandidates.get(0)).getRect().left - this.tracker.idCropBorderWidth / 2;
                        r.bottom = ((DetectResult)this.tracker.extraCandidates.get(0)).getRect().bottom + this.tracker.idCropBorderWidth / 2 > this.tracker.frameBufferHeight?this.tracker.frameBufferHeight:((DetectResult)this.tracker.extraCandidates.get(0)).getRect().bottom + this.tracker.idCropBorderWidth / 2;
                        r.right = ((DetectResult)this.tracker.extraCandidates.get(0)).getRect().right + this.tracker.idCropBorderWidth / 2 > this.tracker.dbSearchState?this.tracker.dbSearchState:((DetectResult)this.tracker.extraCandidates.get(0)).getRect().right + this.tracker.idCropBorderWidth / 2;
                        faceFeature.mBitmapFace = this.tracker.crop_face(this.tracker.colorFrame, r, this.tracker.dbSearchState, this.tracker.frameBufferHeight);
                     }

                     this.tracker.setFaceFeature(index, faceFeature);
                  }
               }

               this.tracker.extraCandidates.clear();
            }

            // Unlike the block above, every queued candidate is processed here, not just the
            // first.
            if(this.tracker.frameIndex == 1 && this.tracker.verifyHandle != null && this.tracker.verifyHandle.getHandle() != null && this.tracker.altCandidates.size() > 0 && this.tracker.colorFrame != null) {
               for (DetectResult result : this.tracker.altCandidates) {
                  index = this.tracker.findFaceIndex(result.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                  // Skipped: faces with no slot, faces flagged skipped when altModeFlag2 is 0, and
                  // motionless faces when altModeFlag2 is 1.
                  if (index < 0 || this.tracker.isFaceSkipped(index) == 1 && this.tracker.frameIndex == 1 && this.tracker.altModeFlag2 == 0
                        || this.tracker.altModeFlag2 == 1 && this.tracker.getFaceMotionless(index) > 0 && this.tracker.frameIndex == 1) {
                     continue;
                  }

                  if(this.tracker.faceInfoTracks[index].mfaceFeature != null && this.tracker.faceInfoTracks[index].mfaceFeature.mfaceFeature != null) {
                     // With altModeFlag2 equal to 1, the feature is re-extracted from the current
                     // frame even though one is stored. The new one is used for search but not
                     // stored back.
                     if(this.tracker.altModeFlag2 != 1) {
                        featureString = new String(this.tracker.faceInfoTracks[index].mfaceFeature.mfaceFeature);
                     } else {
                        this.tracker.dbLock.lock();
                        featureString = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.verifyGetFeature(this.tracker.verifyHandle.getHandle(), this.tracker.colorFrame, this.tracker.trackMode, this.tracker.dbSearchState, this.tracker.frameBufferHeight, this.tracker.dbSearchState, result).getString();
                        this.tracker.dbLock.unlock();
                     }
                  } else {
                     // lastSearchTime is updated only on this path. Searches that reuse a stored
                     // feature add the previous extraction's time to their reported time.
                     this.tracker.dbLock.lock();
                     Long extractStart = Long.valueOf(System.currentTimeMillis());
                     featureString = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.verifyGetFeature(this.tracker.verifyHandle.getHandle(), this.tracker.colorFrame, this.tracker.trackMode, this.tracker.dbSearchState, this.tracker.frameBufferHeight, this.tracker.dbSearchState, result).getString();
                     this.tracker.lastSearchTime = System.currentTimeMillis() - extractStart.longValue();
                     this.tracker.dbLock.unlock();
                     mipsFaceFeature newFeature = new mipsFaceFeature(featureString.getBytes(), result.getRect());
                     newFeature.mScore = result.getScore();
                     newFeature.ID = result.getId();
                     newFeature.mYaw = result.getYaw();
                     newFeature.mPitch = result.getPitch();
                     newFeature.mRoll = result.getRoll();
                     if(this.tracker.faceIndexCursor == 1) {
                        Rect cropRect = new Rect();
                        cropRect.top = result.getRect().top - this.tracker.idCropBorderWidth / 2 < 0?0:result.getRect().top - this.tracker.idCropBorderWidth / 2;
                        cropRect.left = result.getRect().left - this.tracker.idCropBorderWidth / 2 < 0?0:result.getRect().left - this.tracker.idCropBorderWidth / 2;
                        cropRect.bottom = result.getRect().bottom + this.tracker.idCropBorderWidth / 2 > this.tracker.frameBufferHeight?this.tracker.frameBufferHeight:result.getRect().bottom + this.tracker.idCropBorderWidth / 2;
                        cropRect.right = result.getRect().right + this.tracker.idCropBorderWidth / 2 > this.tracker.dbSearchState?this.tracker.dbSearchState:result.getRect().right + this.tracker.idCropBorderWidth / 2;
                        newFeature.mBitmapFace = this.tracker.crop_face(this.tracker.colorFrame, cropRect, this.tracker.dbSearchState, this.tracker.frameBufferHeight);
                     }

                     this.tracker.storeFaceFeature(index, newFeature);
                  }

                  // Only a non-null feature counts toward the vip verified count and is searched.
                  if(featureString != null) {
                     this.tracker.incrementVipVerifiedCnt(index);
                     Long searchStart = Long.valueOf(System.currentTimeMillis());
                     mipsSearchResult searchResult = this.tracker.searchFeature(featureString.getBytes());
                     Long searchEnd = Long.valueOf(System.currentTimeMillis());
                     if(searchResult != null) {
                        // At or above similarityThreshold the matched userID is recorded. Below it
                        // the id is recorded as -1 and the top-one userID is passed separately.
                        if(searchResult.score >= this.tracker.similarityThreshold) {
                           this.tracker.updateFaceResult(index, 1, searchResult.userID, result.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + this.tracker.lastSearchTime, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet);
                        } else {
                           this.tracker.updateFaceResultWithTopOne(index, 1, -1, result.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + this.tracker.lastSearchTime, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet, searchResult.userID);
                        }
                     } else {
                        // With no search result, the search plus extraction time is still
                        // recorded, with score 0 and id -1.
                        long elapsed = searchEnd.longValue() - searchStart.longValue() + this.tracker.lastSearchTime;
                        this.tracker.updateFaceSearchTime(index, 1, -1, result.getId(), 0.0F, elapsed);
                     }
                  }
               }

               this.tracker.altCandidates.clear();
            }

            this.tracker.primaryCandidates.size();
            // State 2 re-detects faces in auxBuffer and pairs them with each tracked colour face.
            // Since faceLivenessState has one value per pass, only one of the two
            // primaryCandidates blocks consumes the list.
            if(this.tracker.faceLivenessState == 2 && this.tracker.primaryCandidates.size() > 0 && this.tracker.auxBuffer != null) {
               for (DetectResult result : this.tracker.primaryCandidates) {
                  Log.e("trackdbg", "faceLiveness track id is :" + result.getId());
                  index = this.tracker.findFaceIndex(result.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                  // With altModeFlag 1, a face gets IR attempts only until liveness is set, and
                  // the count is checked before incrementing with <=. For maxFaces 3, counts 0 to
                  // 6 pass, giving 7 attempts. altModeFlag 0 has no cap.
                  if(this.tracker.altModeFlag == 1 && this.tracker.peekLivenessIrDetectedCnt(index) <= this.tracker.maxFaces * 2 && this.tracker.getLivenessFlag(index) != 1 || this.tracker.altModeFlag == 0) {
                     this.tracker.incrementLivenessIrDetectedCnt(index);
                     Long startDetect = Long.valueOf(System.currentTimeMillis());
                     Long startDetect1 = startDetect;
                     this.tracker.detectLock.lock();
                     List detectResults = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.detect(this.tracker.detectorHandle.getHandle(), this.tracker.auxBuffer, 3, this.tracker.unknownCount, this.tracker.errorCount, this.tracker.unknownCount, this.tracker.mode).getDetectResults();
                     this.tracker.detectLock.unlock();
                     Long endDetect = Long.valueOf(System.currentTimeMillis());
                     if (index >= 0) {
                        this.tracker.setLivenessTimeDebugDetect(index, endDetect - startDetect);
                        if (detectResults != null && detectResults.size() > 0) {
                           int matchCount = 0;
                           Rect rectTrack = result.getRect();
                           // The colour crop is taken once per face and reused for later IR
                           // candidates and later passes.
                           if (this.tracker.getFaceRGBBitmap(index) == null) {
                              this.tracker.setFaceRGBBitmap(index, this.tracker.crop_face(this.tracker.colorFrame,
                                      this.tracker.colorPaperGetRect(result.getRect(), result.getPointsArray(), this.tracker.detectorConfig),
                                      this.tracker.dbSearchState,
                                      this.tracker.frameBufferHeight));
                           }

                           int i;
                           // Example: with maxTrackCount 20 and a tracked width 100 and left 50,
                           // an IR face needs width 80 to 120 and left 30 to 70. Top uses the same
                           // tolerance.
                           for (i = 0; i < detectResults.size(); i++) {
                              float rectMatchDiff = 0.01F;
                              // only an IR face close to the tracked RGB face in size and position counts
                              if ((((DetectResult) detectResults.get(i)).getRect().width() > (rectTrack.width() + this.tracker.maxTrackCount))
                                      || (((DetectResult) detectResults.get(i)).getRect().width() < (rectTrack.width() - this.tracker.maxTrackCount))
                                      || (((DetectResult) detectResults.get(i)).getRect().left < (rectTrack.left - this.tracker.maxTrackCount))
                                      || (((DetectResult) detectResults.get(i)).getRect().left > (rectTrack.left + this.tracker.maxTrackCount))
                                      || (((DetectResult) detectResults.get(i)).getRect().top < (rectTrack.top - this.tracker.maxTrackCount))
                                      || (((DetectResult) detectResults.get(i)).getRect().top > (rectTrack.top + this.tracker.maxTrackCount))) {
                                 continue;
                              }
                              // livenessMode 0 runs the grey and paper checks. Any other mode
                              // accepts the first IR face that matches in position.
                              if (this.tracker.livenessMode == 0) {
                                 if (this.tracker.getFaceRGBBitmap(index) != null) {
                                    Long start = Long.valueOf(System.currentTimeMillis());
                                    double grayScore = this.tracker.grayHistogram(this.tracker.getFaceRGBBitmapCopy(index));
                                    Long end = Long.valueOf(System.currentTimeMillis());
                                    this.tracker.setGreyPaperResult(index, grayScore, end.longValue() - start.longValue());
                                    // A grey score above 0.8 rejects this IR face and moves on to
                                    // the next one.
                                    if (grayScore > 0.8) {
                                       continue;
                                    }
                                 }

                                 // altModeFlag 1 re-crops the IR face for every candidate.
                                 // altModeFlag 0 keeps the first IR crop.
                                 if ((this.tracker.altModeFlag == 0 && this.tracker.getFaceIRBitmap(index) == null || this.tracker.altModeFlag == 1) && this.tracker.getFaceRGBBitmap(index) != null) {
                                    this.tracker.setFaceIRBitmap(index, this.tracker.crop_face(this.tracker.auxBuffer, this.tracker.colorPaperGetRect(((DetectResult) detectResults.get(i)).getRect(), ((DetectResult) detectResults.get(i)).getPointsArray(), this.tracker.detectorConfig), this.tracker.unknownCount, this.tracker.errorCount));
                                 }

                                 // With altModeFlag 1 this stage allows at most maxFaces + 1
                                 // checks per face. When the gate fails, the loop moves on to the
                                 // next IR face.
                                 if (this.tracker.getFaceIRBitmap(index) != null && this.tracker.getFaceRGBBitmap(index) != null
                                         && (this.tracker.altModeFlag == 1 && this.tracker.peekLivenessDetectedCnt(index) <= this.tracker.maxFaces && this.tracker.getLivenessFlag(index) != 1 || this.tracker.altModeFlag == 0)) {
                                    this.tracker.incrementLivenessDetectedCnt(index);
                                    // faceCountLimit 0 scores the IR and colour crops as a pair.
                                    // Otherwise only the IR crop is scored.
                                    if (this.tracker.faceCountLimit == 0) {
                                       Long start = Long.valueOf(System.currentTimeMillis());
                                       double pairScore = this.tracker.predictPairScore(this.tracker.getFaceIRBitmapCopy(index), this.tracker.getFaceRGBBitmapCopy(index));
                                       Long end = Long.valueOf(System.currentTimeMillis());
                                       this.tracker.setColorPaperResult(index, pairScore, end.longValue() - start.longValue());
                                       if (pairScore > 0.8) {
                                          continue;
                                       }
                                    } else {
                                       Long start = Long.valueOf(System.currentTimeMillis());
                                       float singleScore = this.tracker.predictSingleScore(this.tracker.getFaceIRBitmapCopy(index));
                                       Long end = Long.valueOf(System.currentTimeMillis());
                                       double pairScore = 0.0001;
                                       // The single score is mapped so that exactly 0 gives 1.0,
                                       // which is rejected by the 0.8 test, and any other value
                                       // gives 0.0001, which passes.
                                       if (singleScore == 0.0F) {
                                          pairScore = 1.0;
                                       }
                                       this.tracker.setColorPaperResult(index, pairScore, end.longValue() - start.longValue());
                                       if (pairScore > 0.8) {
                                          continue;
                                       }
                                    }

                                    // livenessScore equals glassesScoreThreshold, so the test
                                    // holds. The first IR face reaching this point is stored with
                                    // that score and ends the loop.
                                    float livenessScore = this.tracker.glassesScoreThreshold;
                                    if (livenessScore >= this.tracker.glassesScoreThreshold) {
                                       this.tracker.setLivenessResultAlt(index, result.getId(), livenessScore);
                                       break;
                                    }
                                 }
                              } else {
                                 float livenessScore = this.tracker.glassesScoreThreshold;
                                 if (livenessScore >= this.tracker.glassesScoreThreshold) {
                                    this.tracker.setLivenessResultAlt(index, result.getId(), livenessScore);
                                    break;
                                 }
                              }
                           }

                           // no IR face passed the checks
                           if (i >= detectResults.size()) {
                              // 0.1 is stored when every IR face failed, and below when none was
                              // detected.
                              this.tracker.setLivenessResultAlt(index, result.getId(), 0.1F);
                           }
                        } else {
                           this.tracker.setLivenessResultAlt(index, result.getId(), 0.1F);
                        }
                     }

                     // The reported time includes waiting for detectLock and all checks.
                     this.tracker.setLivenessTimeDebug(index, System.currentTimeMillis() - startDetect1.longValue());
                  }
               }

               this.tracker.primaryCandidates.clear();
            }

            this.tracker.matchedCount = 0;
            // Blocks until workerThread is notified. Interruption leaves the loop through the
            // catch.
            synchronized(this.tracker.workerThread) {
               this.tracker.workerThread.wait();
            }
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.tracker.initLatch.countDown();
   }
}

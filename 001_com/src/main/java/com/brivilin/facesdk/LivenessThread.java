package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Log;

import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.brivilin.mipsfacesdk.mipsAttributeResult;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;

import java.io.File;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.ml.SVM;

/**
 * Worker thread for a mipsFaceTrackLivenessTensorFlowV2 owner. Each pass handles the result lists
 * the owner filled against the current frame, clears each list it used, then waits on
 * featureThread.
 */
class LivenessThread extends Thread {
        final int mode;
        final mipsFaceTrackLivenessTensorFlowV2 owner;

        LivenessThread(mipsFaceTrackLivenessTensorFlowV2 owner, int mode) {
           super();
            this.owner = owner;
            this.mode = mode;
        }

        @Override
        public void run() {
            // Only an interrupt is caught here. Any other exception ends the thread without
            // reaching the countDown at the end of run.
            try {
                // mode 2 loads the SVM models and the TensorFlow liveness model
                if (this.mode == 2) {
                    OpenCVLoader.initDebug();
                    this.owner.histogramSvm = SVM.load(this.owner.context.getFilesDir().getAbsolutePath() + File.separator + this.owner.gModelFile);
                    if (this.owner.histogramSvm == null) {
                    }

                    this.owner.faceSvm = SVM.load(this.owner.context.getFilesDir().getAbsolutePath() + File.separator + this.owner.cModelFile);
                    if (this.owner.faceSvm == null) {
                    }

                    this.owner.liveDetector = new mipsLivedetect("file:///android_asset/mn_v2_ori_128.pb", this.owner.inputSize, this.owner.liveSimilarity, this.owner.context.getAssets());
                    if (this.owner.liveDetector == null) {
                    }
                }

                // The loop goes on while running is false. Setting it true ends the thread only
                // once the current wait returns, because the flag is checked after each wake-up.
                while (!this.owner.running) {
                    // flgBusy is 1 for the whole pass and returns to 0 just before waiting.
                    this.owner.flgBusy = 1;

                    // face attribute detection
                    if (this.owner.attrCount == 1 && this.owner.alignHandle != null && this.owner.alignHandle.getHandle() != 0L && this.owner.verifyAreaResults.size() > 0 && this.owner.frameBuffer != null) {
                        // A negative index means the id is not tracked; the blocks below skip any
                        // per-track writes for it.
                        int trackIndex = this.owner.getTrackIndex(this.owner.verifyAreaResults.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        // && binds tighter than ||. With frameCount 0, attributes are detected
                        // only until a track has them. With frameCount 1, they are detected on
                        // every pass.
                        if (trackIndex >= 0 && (this.owner.getflgSetAttr(trackIndex) == 0 && this.owner.frameCount == 0 || this.owner.frameCount == 1)) {
                            Long startTime = System.currentTimeMillis();
                            mipsAttributeResult attrResult = mipsFaceTrackLivenessTensorFlowV2.faceProNative.attributeDetect(this.owner.alignHandle.getHandle(), this.owner.frameBuffer, this.owner.channelCount, this.owner.bufferWidth, this.owner.bufferHeight, this.owner.bufferWidth, this.owner.verifyAreaResults.get(0).getPointsArray(), this.owner.detectMode);
                            Long endTime = System.currentTimeMillis();
                            Log.d("timedebug:", "attr: " + (endTime.longValue() - startTime.longValue()));
                            if (attrResult.mResultCode == 0) {
                                this.owner.setAttrResult(trackIndex, 1, this.owner.verifyAreaResults.get(0).getId(), attrResult, endTime - startTime);
                            } else {
                                Log.d("searchFace:", "attributeDetect: " + attrResult.mResultCode);
                            }
                        }

                        // The list is cleared whether or not detection ran, so each result is
                        // handled at most once. Later passes need fresh results from the owner.
                        this.owner.verifyAreaResults.clear();
                    }

                    // single camera liveness
                    if (this.owner.flgVerifyMode == 1 && this.owner.livenessHandle != null && this.owner.livenessHandle.getHandle() != 0L && this.owner.detectResults.size() > 0 && this.owner.frameBuffer != null) {
                        Long startTime = System.currentTimeMillis();
                        // Only the first detected face is scored; the others are dropped by the
                        // clear below.
                        float livenessScore = mipsFaceTrackLivenessTensorFlowV2.faceProNative.singlelivenessDetect_v(this.owner.livenessHandle.getHandle(), this.owner.frameBuffer, this.owner.channelCount, this.owner.bufferWidth, this.owner.bufferHeight, this.owner.bufferWidth, this.owner.detectMode, this.owner.detectResults.get(0).getPointsArray(), this.owner.detectResults.get(0).getRect());
                        Long endTime = System.currentTimeMillis();
                        Log.d("timedebug:", "mono liveness: " + (endTime.longValue() - startTime.longValue()));

                        // A score of 0 or less is neither stored nor saved.
                        if (livenessScore > 0.0F) {
                            int trackIndex = this.owner.getTrackIndex(this.owner.detectResults.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                            if (trackIndex >= 0) {
                                this.owner.setLivenessScore(trackIndex, this.owner.detectResults.get(0).getId(), livenessScore);
                            }

                            // keep the frame of a face that failed liveness
                            if (livenessScore < this.owner.livenessScoreThreshold && this.owner.bufferIdx == 1) {
                                Bitmap bitmap;
                                // The native converter is used when available; otherwise
                                // ColorConvertUtil builds the bitmap from the same NV21 data.
                                if (mipsFaceProNative.isSupportNv21ToJpeg()) {
                                    bitmap = this.owner.yuvToBitmap(this.owner.frameBuffer, this.owner.bufferWidth, this.owner.bufferHeight, ImageFormat.NV21);
                                } else {
                                    bitmap = ColorConvertUtil.nv21ToBitmap(this.owner.frameBuffer, this.owner.bufferWidth, this.owner.bufferHeight);
                                }

                                if (bitmap != null) {
                                    FileUtil.writeBitmapToSDCard(bitmap, Integer.toString(this.owner.detectResults.get(0).getId()));
                                    FileUtil.writeFileToSDCard((String) null, this.owner.detectResults.get(0).getId() + ".yuv", this.owner.frameBuffer);
                                    FileUtil.writeFileToSDCard((String) null, this.owner.detectResults.get(0).getId() + ".txt", this.owner.detectResults.get(0).toString());
                                } else {
                                    Log.e("mipsFaceTrackLivenessV2", "run: enable_Liveness_saveImage bitmap is null");
                                }
                            }
                        }

                        this.owner.detectResults.clear();
                    }

                    // feature extraction of the first high quality face
                    if (this.owner.flgHighQualityMode == 1 && this.owner.verifyHandle != null && this.owner.verifyHandle.getHandle() != 0L && this.owner.livenessResults.size() > 0 && this.owner.frameBuffer != null) {
                        int trackIndex = this.owner.getTrackIndex(this.owner.livenessResults.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (trackIndex >= 0) {
                            float[] featureValues = null;
                            Long startTime = null;
                            Long endTime = null;
                            // && binds tighter than ||. Features are taken only with liveness off,
                            // or after the track's liveness flag is 1. If flgLiveness is not 1, a
                            // feature with null bytes is still stored.
                            if (this.owner.flgVerifyMode == 0 || this.owner.flgVerifyMode > 0 && this.owner.getLivenessFlag(trackIndex) == 1) {
                                if (this.owner.flgVerifyMode == 0 || this.owner.faceInfoTracks[trackIndex].flgLiveness == 1) {
                                    mipsFaceFeature cachedFeature = this.owner.getFaceFeature(trackIndex);
                                    // A cached feature is reused, so native extraction runs once
                                    // per track.
                                    if (cachedFeature != null && cachedFeature.mfaceFeature != null) {
                                        featureValues = mipsFaceProNative.byteArrayToFloatArray(cachedFeature.mfaceFeature);
                                    } else {
                                        startTime = System.currentTimeMillis();
                                        this.owner.featureLock.lock();
                                        featureValues = mipsFaceTrackLivenessTensorFlowV2.faceProNative.verifyGetFeature_v(this.owner.verifyHandle.getHandle(), this.owner.frameBuffer, this.owner.channelCount, this.owner.bufferWidth, this.owner.bufferHeight, this.owner.bufferWidth, this.owner.livenessResults.get(0).getPointsArray(), this.owner.livenessResults.get(0).getRect(), this.owner.detectMode).getFeature();
                                        this.owner.featureLock.unlock();
                                        endTime = System.currentTimeMillis();
                                        Log.d("timedebug:", "feature: " + (endTime.longValue() - startTime.longValue()));
                                    }
                                }

                                mipsFaceFeature feature;
                                if (featureValues == null) {
                                    feature = new mipsFaceFeature((byte[]) null, this.owner.livenessResults.get(0).getRect());
                                } else {
                                    feature = new mipsFaceFeature(mipsFaceProNative.floatArrayToByteArray(featureValues), this.owner.livenessResults.get(0).getRect());
                                }

                                feature.mScore = this.owner.livenessResults.get(0).getScore();
                                feature.ID = this.owner.livenessResults.get(0).getId();
                                feature.mYaw = this.owner.livenessResults.get(0).getYaw();
                                feature.mPitch = this.owner.livenessResults.get(0).getPitch();
                                feature.mRoll = this.owner.livenessResults.get(0).getRoll();
                                // The crop grows by errorCount/2 on each side and is clamped to
                                // the frame. For example, left 10 with errorCount 40 gives 0, and
                                // right 300 in a 320-wide frame gives 320.
                                if (this.owner.errorCode == 1) {
                                    Rect faceRect = new Rect();
                                    faceRect.top = this.owner.livenessResults.get(0).getRect().top - this.owner.errorCount / 2 < 0 ? 0 : this.owner.livenessResults.get(0).getRect().top - this.owner.errorCount / 2;
                                    faceRect.left = this.owner.livenessResults.get(0).getRect().left - this.owner.errorCount / 2 < 0 ? 0 : this.owner.livenessResults.get(0).getRect().left - this.owner.errorCount / 2;
                                    faceRect.bottom = this.owner.livenessResults.get(0).getRect().bottom + this.owner.errorCount / 2 > this.owner.bufferHeight ? this.owner.bufferHeight : this.owner.livenessResults.get(0).getRect().bottom + this.owner.errorCount / 2;
                                    faceRect.right = this.owner.livenessResults.get(0).getRect().right + this.owner.errorCount / 2 > this.owner.bufferWidth ? this.owner.bufferWidth : this.owner.livenessResults.get(0).getRect().right + this.owner.errorCount / 2;
                                    feature.mBitmapFace = this.owner.crop_face(this.owner.frameBuffer, faceRect, this.owner.bufferWidth, this.owner.bufferHeight);
                                }

                                // A reused feature records 0 ms, since no extraction ran.
                                if (endTime != null && startTime != null) {
                                    this.owner.setFaceFeature(trackIndex, this.owner.livenessResults.get(0).getId(), feature, endTime - startTime);
                                } else {
                                    this.owner.setFaceFeature(trackIndex, this.owner.livenessResults.get(0).getId(), feature, 0L);
                                }
                            }
                        }

                        this.owner.livenessResults.clear();
                    }

                    // feature extraction and search for tracked faces
                    if (this.owner.faceCount == 1 && this.owner.verifyHandle != null && this.owner.verifyHandle.getHandle() != 0L && this.owner.trackResults.size() > 0 && this.owner.frameBuffer != null) {
                        for (mipsDetectResult trackResult : this.owner.trackResults) {
                            int trackIndex = this.owner.getTrackIndex(trackResult.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                            // Tracks already matched are not searched again: a VIP track in
                            // featureMode 0, or one with a positive VIP user id in featureMode 1.
                            // faceCount is always 1 inside this block, so those terms always hold
                            // here.
                            if (trackIndex < 0 || this.owner.getVipFlag(trackIndex) == 1 && this.owner.faceCount == 1 && this.owner.featureMode == 0
                                    || this.owner.featureMode == 1 && this.owner.getVipUserId(trackIndex) > 0 && this.owner.faceCount == 1) {
                                continue;
                            }

                            // Reset for every track. It becomes 1 only when a widened-crop feature
                            // was produced, and is handed to the search result updates.
                            this.owner.deleteCountA = 0;
                            float[] featureValues;
                            if (this.owner.faceInfoTracks[trackIndex].mfaceFeature != null && this.owner.faceInfoTracks[trackIndex].mfaceFeature.mfaceFeature != null) {
                                if (this.owner.featureMode != 1) {
                                    featureValues = mipsFaceProNative.byteArrayToFloatArray(this.owner.faceInfoTracks[trackIndex].mfaceFeature.mfaceFeature);
                                } else if (this.owner.featureMode == 1 && this.owner.getVipUserId(trackIndex) < 0 && this.owner.nextVipVerifiedCnt(trackIndex) == this.owner.deleteLimit) {
                                    Log.d("faceDebug", "we mirror preview nv21 data to get featrue");
                                    Rect mirrorRect = new Rect();
                                    // Every side is widened by a quarter of the width, the
                                    // vertical ones included, then clamped to the frame. For
                                    // example, a rect at top 20 and 100 wide gets a 25-pixel
                                    // margin, so its top becomes 0.
                                    mirrorRect.top = trackResult.getRect().top - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().top - trackResult.getRect().width() / 4;
                                    mirrorRect.left = trackResult.getRect().left - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().left - trackResult.getRect().width() / 4;
                                    mirrorRect.bottom = trackResult.getRect().bottom + trackResult.getRect().width() / 4 > this.owner.bufferHeight ? this.owner.bufferHeight : trackResult.getRect().bottom + trackResult.getRect().width() / 4;
                                    mirrorRect.right = trackResult.getRect().right + trackResult.getRect().width() / 4 > this.owner.bufferWidth ? this.owner.bufferWidth : trackResult.getRect().right + trackResult.getRect().width() / 4;
                                    byte[] featureMirror = this.owner.getFeatureMirror(this.owner.frameBuffer, mirrorRect, this.owner.bufferWidth, this.owner.bufferHeight);
                                    if (featureMirror != null) {
                                        featureValues = mipsFaceProNative.byteArrayToFloatArray(featureMirror);
                                        if (this.owner.faceInfoTracks[trackIndex] != null && this.owner.faceInfoTracks[trackIndex].mfaceFeature != null) {
                                            this.owner.faceInfoTracks[trackIndex].mfaceFeature.mfaceFeature = featureMirror;
                                            this.owner.deleteCountA = 1;
                                        }
                                    } else {
                                        Log.e("faceDebug", "we mirror preview nv21 data to get featrue , feature is null");
                                        featureValues = null;
                                        if (this.owner.faceInfoTracks[trackIndex] != null && this.owner.faceInfoTracks[trackIndex].mfaceFeature != null) {
                                            // Clearing the stored bytes sends this track through
                                            // the no-stored-feature branch on the next pass.
                                            this.owner.faceInfoTracks[trackIndex].mfaceFeature.mfaceFeature = null;
                                        }
                                    }
                                } else {
                                    Long startTime = System.currentTimeMillis();
                                    this.owner.featureLock.lock();
                                    featureValues = mipsFaceTrackLivenessTensorFlowV2.faceProNative.verifyGetFeature_v(this.owner.verifyHandle.getHandle(), this.owner.frameBuffer, this.owner.channelCount, this.owner.bufferWidth, this.owner.bufferHeight, this.owner.bufferWidth, trackResult.getPointsArray(), trackResult.getRect(), this.owner.detectMode).getFeature();
                                    this.owner.featureLock.unlock();
                                    Long endTime = System.currentTimeMillis();
                                    Log.d("timedebug:", "feature: " + (endTime.longValue() - startTime.longValue()));
                                }
                            } else {
                                mipsFaceFeature feature;
                                // && binds tighter than ||. In featureMode 0 the first feature of
                                // a track always comes from the widened crop. In featureMode 1
                                // that happens only when deleteCountB and deleteLimit are both 1.
                                if (this.owner.deleteCountB == 1 && this.owner.featureMode == 1 && this.owner.deleteLimit == 1 || this.owner.featureMode == 0) {
                                    Rect mirrorRect = new Rect();
                                    mirrorRect.top = trackResult.getRect().top - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().top - trackResult.getRect().width() / 4;
                                    mirrorRect.left = trackResult.getRect().left - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().left - trackResult.getRect().width() / 4;
                                    mirrorRect.bottom = trackResult.getRect().bottom + trackResult.getRect().width() / 4 > this.owner.bufferHeight ? this.owner.bufferHeight : trackResult.getRect().bottom + trackResult.getRect().width() / 4;
                                    mirrorRect.right = trackResult.getRect().right + trackResult.getRect().width() / 4 > this.owner.bufferWidth ? this.owner.bufferWidth : trackResult.getRect().right + trackResult.getRect().width() / 4;
                                    byte[] featureMirror = this.owner.getFeatureMirror(this.owner.frameBuffer, mirrorRect, this.owner.bufferWidth, this.owner.bufferHeight);
                                    if (featureMirror != null) {
                                        featureValues = mipsFaceProNative.byteArrayToFloatArray(featureMirror);
                                        feature = new mipsFaceFeature(featureMirror, trackResult.getRect());
                                        this.owner.deleteCountA = 1;
                                    } else {
                                        featureValues = null;
                                        // With no feature, setTrackFeature is skipped and
                                        // featureValues is null, so no search runs. The next pass
                                        // tries again.
                                        feature = null;
                                    }
                                } else {
                                    this.owner.featureLock.lock();
                                    Long startTime = System.currentTimeMillis();
                                    featureValues = mipsFaceTrackLivenessTensorFlowV2.faceProNative.verifyGetFeature_v(this.owner.verifyHandle.getHandle(), this.owner.frameBuffer, this.owner.channelCount, this.owner.bufferWidth, this.owner.bufferHeight, this.owner.bufferWidth, trackResult.getPointsArray(), trackResult.getRect(), this.owner.detectMode).getFeature();
                                    // lastTimestamp keeps this duration across passes. The search
                                    // results below add it whichever branch produced
                                    // featureValues, so a reused feature still reports the last
                                    // extraction time.
                                    this.owner.lastTimestamp = System.currentTimeMillis() - startTime;
                                    this.owner.featureLock.unlock();
                                    feature = new mipsFaceFeature(mipsFaceProNative.floatArrayToByteArray(featureValues), trackResult.getRect());
                                    Log.d("timedebug:", "feature: " + this.owner.lastTimestamp);
                                }

                                if (feature != null) {
                                    feature.mScore = trackResult.getScore();
                                    feature.ID = trackResult.getId();
                                    feature.mYaw = trackResult.getYaw();
                                    feature.mPitch = trackResult.getPitch();
                                    feature.mRoll = trackResult.getRoll();
                                    if (this.owner.errorCode == 1) {
                                        Rect faceRect = new Rect();
                                        faceRect.top = trackResult.getRect().top - this.owner.errorCount / 2 < 0 ? 0 : trackResult.getRect().top - this.owner.errorCount / 2;
                                        faceRect.left = trackResult.getRect().left - this.owner.errorCount / 2 < 0 ? 0 : trackResult.getRect().left - this.owner.errorCount / 2;
                                        faceRect.bottom = trackResult.getRect().bottom + this.owner.errorCount / 2 > this.owner.bufferHeight ? this.owner.bufferHeight : trackResult.getRect().bottom + this.owner.errorCount / 2;
                                        faceRect.right = trackResult.getRect().right + this.owner.errorCount / 2 > this.owner.bufferWidth ? this.owner.bufferWidth : trackResult.getRect().right + this.owner.errorCount / 2;
                                        feature.mBitmapFace = this.owner.crop_face(this.owner.frameBuffer, faceRect, this.owner.bufferWidth, this.owner.bufferHeight);
                                    }

                                    this.owner.setTrackFeature(trackIndex, feature);
                                }
                            }

                            if (featureValues != null) {
                                // a masked face is searched with its own threshold
                                float threshold = this.owner.similarityThreshold;
                                // A track whose attributes are set and whose mask value is
                                // positive is searched against attrScoreThreshold2 instead of
                                // similarityThreshold.
                                if (this.owner.attrCount == 1) {
                                    if (this.owner.getflgSetAttr(trackIndex) == 1 && this.owner.getAttrMask(trackIndex) > 0) {
                                        threshold = this.owner.attrScoreThreshold2;
                                        Log.d("searchFace:", "mask mode:" + threshold);
                                    }
                                } else {
                                    Log.d("searchFace:", "enableFaceAttr:" + this.owner.attrCount + ",getAttrMask:" + this.owner.getAttrMask(trackIndex) + ",getflgSetAttr:" + this.owner.getflgSetAttr(trackIndex));
                                }

                                if (threshold == this.owner.similarityThreshold) {
                                    Log.d("searchFace:", "threshold:" + threshold);
                                }

                                // The verified count rises before every search. The count compared
                                // with deleteLimit above depends on it.
                                this.owner.incVipVerifiedCnt(trackIndex);
                                this.owner.featureLock.lock();
                                Long searchStart = System.currentTimeMillis();
                                mipsSearchResult searchResult = this.owner.searchFace(featureValues, threshold);
                                Long searchEnd = System.currentTimeMillis();
                                this.owner.featureLock.unlock();
                                if (searchResult != null) {
                                    Log.e("searchFace:", "threshold:" + threshold + ",score:" + searchResult.score);
                                    // At or above the threshold the user id is stored as a match.
                                    // Below it, the track gets id -1 and the best user id is
                                    // passed separately as a candidate.
                                    if (searchResult.score >= threshold) {
                                        this.owner.updateSearchResult(trackIndex, 1, searchResult.userID, trackResult.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + this.owner.lastTimestamp, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet, this.owner.deleteCountA);
                                    } else {
                                        this.owner.updateSearchResultCandidate(trackIndex, 1, -1, trackResult.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + this.owner.lastTimestamp, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet, searchResult.userID, this.owner.deleteCountA);
                                    }
                                } else {
                                    // With no search result, the score is 0 and the time is
                                    // measured here plus the last extraction time.
                                    long searchTime = searchEnd - searchStart + this.owner.lastTimestamp;
                                    this.owner.updateSearchResultEmpty(trackIndex, 1, -1, trackResult.getId(), 0.0F, searchTime);
                                }
                            }
                        }

                        this.owner.trackResults.clear();
                    }

                    // dual camera liveness
                    if (this.owner.flgVerifyMode == 2 && this.owner.detectResults.size() > 0 && this.owner.frameBufferSet != null) {
                        for (mipsDetectResult faceResult : this.owner.detectResults) {
                            Log.e("mipsFaceTrackLivenessV2", "faceLiveness track id is :" + faceResult.getId());
                            int trackIndex = this.owner.getTrackIndex(faceResult.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                            // && binds tighter than ||. With flgCompareMode 1, IR detection runs
                            // only while nextLivenessIrCnt is at most twice channelCount2 and the
                            // liveness state is not 1. For example, channelCount2 3 allows counts
                            // up to 6. With flgCompareMode 0 it runs every pass.
                            if (this.owner.flgCompareMode == 1 && this.owner.nextLivenessIrCnt(trackIndex) <= this.owner.channelCount2 * 2 && this.owner.getLivenessState(trackIndex) != 1
                                    || this.owner.flgCompareMode == 0) {
                                // The attempt is counted before detection runs, so a pass that
                                // finds no IR face still uses up one attempt.
                                this.owner.incLivenessIrDetectedCnt(trackIndex);
                                Long detectStart = System.currentTimeMillis();
                                Long livenessStart = detectStart;
                                this.owner.detectLock.lock();
                                // detectLock is held only around the native detect and the fetch
                                // of its face list.
                                mipsDetectResults irResults = mipsFaceTrackLivenessTensorFlowV2.faceProNative.detect_v(this.owner.detectHandle.getHandle(), this.owner.detectHandle.getHandle2(), this.owner.frameBufferSet, 3, this.owner.detectRound, this.owner.errorCount2, this.owner.detectRound, this.owner.detectMode);
                                List<mipsDetectResult> irFaces = null;
                                if (irResults != null) {
                                    irFaces = irResults.getDetectResults();
                                }
                                this.owner.detectLock.unlock();
                                Long detectEnd = System.currentTimeMillis();
                                Log.d("timedebug:", "detect_v: " + (detectEnd.longValue() - detectStart.longValue()));

                                if (trackIndex >= 0) {
                                    this.owner.setDetectTime(trackIndex, detectEnd - detectStart);
                                    if (irFaces != null && irFaces.size() > 0) {
                                        Rect faceRect = faceResult.getRect();
                                        // The RGB crop is taken once per track, on the first pass
                                        // that finds any IR face, and reused afterwards.
                                        if (this.owner.getFaceRgbBitmap(trackIndex) == null) {
                                            this.owner.setFaceRgbBitmap(trackIndex, this.owner.crop_face(this.owner.frameBuffer, this.owner.colorPaperGetRect(faceResult.getRect(), faceResult.getPointsArray(), this.owner.cropScale), this.owner.bufferWidth, this.owner.bufferHeight));
                                        }

                                        int irIndex;
                                        // maxRecords acts as a pixel tolerance on width, left and
                                        // top; height is not compared. For example, with tolerance
                                        // 20 and an RGB face at left 100, width 80, an IR face
                                        // matches with left 80..120 and width 60..100.
                                        for (irIndex = 0; irIndex < irFaces.size(); irIndex++) {
                                            // the IR face must lie near the RGB face
                                            if (irFaces.get(irIndex).getRect().width() <= faceRect.width() + this.owner.maxRecords
                                                    && irFaces.get(irIndex).getRect().width() >= faceRect.width() - this.owner.maxRecords
                                                    && irFaces.get(irIndex).getRect().left >= faceRect.left - this.owner.maxRecords
                                                    && irFaces.get(irIndex).getRect().left <= faceRect.left + this.owner.maxRecords
                                                    && irFaces.get(irIndex).getRect().top >= faceRect.top - this.owner.maxRecords
                                                    && irFaces.get(irIndex).getRect().top <= faceRect.top + this.owner.maxRecords) {
                                                if (this.owner.fastMode == 0) {
                                                    // When native dual liveness is available, its score
                                                    // alone decides the face and the loop ends at once.
                                                    // The RGB and IR SVM checks below then never run.
                                                    if (mipsFaceProNative.isSupportDuallivess()) {
                                                        Long dualStart = System.currentTimeMillis();
                                                        float dualScore = mipsFaceTrackLivenessTensorFlowV2.faceProNative.duallivenessDetect(this.owner.livenessHandle.getHandle(), this.owner.frameBuffer, this.owner.frameBufferSet, this.owner.channelCount, this.owner.bufferWidth, this.owner.bufferHeight, this.owner.bufferWidth, this.owner.detectMode, faceResult.getPointsArray(), irFaces.get(irIndex).getPointsArray());
                                                        Long dualEnd = System.currentTimeMillis();
                                                        Log.d("timedebug:", "dual liveness: " + (dualEnd.longValue() - dualStart.longValue()));
                                                        this.owner.setLivenessScore(trackIndex, faceResult.getId(), dualScore);
                                                        break;
                                                    }

                                                    if (this.owner.getFaceRgbBitmap(trackIndex) != null) {
                                                        Long rgbStart = System.currentTimeMillis();
                                                        double rgbScore = this.owner.detectRgbLiveness(this.owner.getFaceRgbBitmapCopy(trackIndex));
                                                        Long rgbEnd = System.currentTimeMillis();
                                                        this.owner.setRgbLivenessScore(trackIndex, rgbScore, rgbEnd - rgbStart);
                                                        // A score above 0.8 moves on to the next IR face
                                                        // instead of breaking. If no later face reaches a
                                                        // break, the 0.1 result below is stored.
                                                        if (rgbScore > 0.8) {
                                                            continue;
                                                        }
                                                    }

                                                    // With flgCompareMode 0 the first IR crop of a track
                                                    // is kept. With flgCompareMode 1 it is replaced on
                                                    // every matching pass. Either way an RGB crop must
                                                    // already exist.
                                                    if ((this.owner.flgCompareMode == 0 && this.owner.getFaceIrBitmap(trackIndex) == null || this.owner.flgCompareMode == 1) && this.owner.getFaceRgbBitmap(trackIndex) != null) {
                                                        // frameBufferSet is cropped with detectRound and
                                                        // errorCount2 in the width and height positions that
                                                        // frameBuffer uses.
                                                        this.owner.setFaceIrBitmap(trackIndex, this.owner.crop_face(this.owner.frameBufferSet, this.owner.colorPaperGetRect(irFaces.get(irIndex).getRect(), irFaces.get(irIndex).getPointsArray(), this.owner.cropScale), this.owner.detectRound, this.owner.errorCount2));
                                                    }

                                                    // With flgCompareMode 1, full liveness scoring is
                                                    // capped at channelCount2 runs per track, half the
                                                    // IR detection cap above, and stops once the state
                                                    // is 1.
                                                    if (this.owner.getFaceIrBitmap(trackIndex) != null && this.owner.getFaceRgbBitmap(trackIndex) != null
                                                            && (this.owner.flgCompareMode == 1 && this.owner.getLivenessDetectedCnt(trackIndex) <= this.owner.channelCount2 && this.owner.getLivenessState(trackIndex) != 1
                                                            || this.owner.flgCompareMode == 0)) {
                                                        this.owner.incLivenessDetectedCnt(trackIndex);
                                                        if (this.owner.livenessType == 0) {
                                                            Long irStart = System.currentTimeMillis();
                                                            double irScore = this.owner.detectIrLiveness(this.owner.getFaceIrBitmapCopy(trackIndex), this.owner.getFaceRgbBitmapCopy(trackIndex));
                                                            Long irEnd = System.currentTimeMillis();
                                                            this.owner.setIrLivenessScore(trackIndex, irScore, irEnd - irStart);
                                                            Log.e("faceDebug", "liveness detect 2--> :" + irScore + ",take time:" + (irEnd.longValue() - irStart.longValue()));
                                                            if (irScore > 0.8) {
                                                                continue;
                                                            }
                                                        } else {
                                                            Long irStart = System.currentTimeMillis();
                                                            float irPrediction = this.owner.predictIrLiveness(this.owner.getFaceIrBitmapCopy(trackIndex));
                                                            Long irEnd = System.currentTimeMillis();
                                                            // predictIrLiveness is reduced to two levels: a
                                                            // prediction of 0 becomes 1.0, which the 0.8 test
                                                            // below rejects, and any other prediction becomes
                                                            // 0.0001.
                                                            double irScore = 0.0001;
                                                            if (irPrediction == 0.0F) {
                                                                irScore = 1.0;
                                                            }
                                                            this.owner.setIrLivenessScore(trackIndex, irScore, irEnd - irStart);
                                                            if (irScore > 0.8) {
                                                                continue;
                                                            }
                                                        }

                                                        float liveScore = this.owner.liveSimilarity;
                                                        if (liveScore >= this.owner.liveSimilarity) {
                                                            this.owner.setLivenessResult(trackIndex, faceResult.getId(), liveScore);
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    float liveScore = this.owner.liveSimilarity;
                                                    if (liveScore >= this.owner.liveSimilarity) {
                                                        this.owner.setLivenessResult(trackIndex, faceResult.getId(), liveScore);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // no matching IR face was accepted
                                        if (irIndex >= irFaces.size()) {
                                            this.owner.setLivenessResult(trackIndex, faceResult.getId(), 0.1F);
                                        }
                                    } else {
                                        this.owner.setLivenessResult(trackIndex, faceResult.getId(), 0.1F);
                                    }
                                }

                                // livenessStart equals detectStart, so this time covers IR
                                // detection plus liveness scoring.
                                this.owner.setLivenessTime(trackIndex, System.currentTimeMillis() - livenessStart);
                            }
                        }

                        // Both liveness modes read and clear detectResults; flgVerifyMode picks
                        // which one runs.
                        this.owner.detectResults.clear();
                    }

                    this.owner.flgBusy = 0;
                    // The owner has to notify on this same featureThread object to start the next
                    // pass. A notify sent while a pass is still running is not remembered, so that
                    // frame waits for the following notify. A spurious wake-up runs one more pass
                    // over whatever the lists then hold.
                    synchronized (this.owner.featureThread) {
                        this.owner.featureThread.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The latch is counted down once, when the loop ends or the wait is interrupted.
            this.owner.initLatch.countDown();
        }
    }

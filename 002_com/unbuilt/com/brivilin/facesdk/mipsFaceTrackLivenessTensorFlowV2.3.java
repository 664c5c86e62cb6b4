/*
 * Runs per-frame face tracking through a shared native tracker and picks which tracked faces to
 * queue for the thread in workerThread: registerList for liveness work, searchList for a single
 * target face, previousResults for matching. Each mipsDetectOneFrame overload calls
 * faceProNative.track under trackLock and rebuilds the slot table faceInfoTracks, admitting new
 * faces only within score, width and pose limits. When any queue is non-empty and captureBusy is
 * 0, it copies the frame into colorYuvFrame (and infrared into irYuvFrame) and notifies the
 * worker. initFaceDB chooses a database-backed or an in-memory feature store, and the orientation
 * setters choose the mode value passed to every track call.
 */
package com.brivilin.facesdk;

import android.content.Context;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Frame detection overloads, track orientation setters, feature database initialisation
// and a file copy helper.
// Members used here but declared elsewhere in the class:
//   int findTrackIndex(int, int)
//   int updateFaceRect(int, mipsDetectResult)
//   void createFaceInfoTrack(int, int)
//   int getVipFlag(int)
//   int getFaceDbIndex(int)
//   int getLivenessFlag(int)
//   int getLivenessSetFlag(int)
//   int getIdProSetFlag(int)
//   int checkFaceLockIndex()
//   int markLivenessDetecting(int)
//   int getFaceMotionless(int)
//   void releaseUnusedFaces()
//   int consumeChangedFlags()
//   int peekLivenessDetectedCnt(int)
//   int peekLivenessIrDetectedCnt(int)
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {


    /**
     * Static, so every instance shares one native tracker; each overload returns -1 while this is
     * null.
     */
    static mipsFaceProNative faceProNative;
    /**
     * Supplies the native handle given to track; a null result or a handle of 0 makes each
     * detection overload return -1 before tracking.
     */
    private mipsHandleResult handleResult;
    /**
     * While non-zero, no face is queued for the worker and the worker is never notified, though
     * tracking and hint counting still run.
     */
    int captureBusy = 0;
    int faceDetectInterval = 5;

    private int flowWidth;

    private int flowHeight;

    private int flowRows;

    private int flowLevels;

    int frameCounter = 0;
    /**
     * Selects the liveness path: value 1 is the one the colour-only overload tests, value 2 the
     * one the infrared overloads test, and 0 lets an already-handled face be skipped regardless of
     * liveness state. With the default of 2, the colour-only overload never queues liveness work.
     */
    int captureModeB = 2;
    /**
     * When 1, the target-face branch may add to searchList and the skip test also needs
     * getIdProSetFlag to be 1; when 0 that flag is ignored.
     */
    int captureModeC = 0;

    /**
     * Slot table of tracked faces, at most MAX_FACE_CNT_ONEfRAME entries; it is indexed directly
     * by the values from findTrackIndex and getIdxInArray, and returned as-is by
     * mipsGetFaceInfoDetected.
     */
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private int frameWidthCache = 0;

    /**
     * Return value of the detection overloads: 1 when the caller should refresh its hints, 0
     * otherwise; reset to 0 at the start of every frame.
     */
    private int bHintsShow;

    /**
     * Number of faces counted in the current frame, including skipped tracks; a change from
     * lastFaceCount forces a hint refresh.
     */
    private int faceCount = 0;

    private int detectedCount = 0;

    /**
     * 0 judges liveness by getLivenessSetFlag; 1 judges it by getLivenessFlag, and in the infrared
     * overloads it also caps how many attempts a face may get.
     */
    int matchModeA = 1;
    /**
     * 0 decides whether a face still needs matching from getVipFlag; 1 decides it from
     * getFaceDbIndex, where a value above 0 counts as matched and below 0 as not.
     */
    int matchModeB = 0;
    /**
     * Added to roll before the ±rollAngle admission test, for example roll 25 with offset 10 gives
     * 35 and the new face is rejected.
     */
    private int rollOffset = 0;

    private int batchSize = 1;

    /**
     * New faces narrower than this many pixels are not given a slot; faces already tracked are
     * never dropped for width.
     */
    private int minTrackWidth = 100;

    private int dbFaceCount = 0;

    /**
     * In the infrared overloads, a face stays eligible for liveness while its colour attempt count
     * is at most this and its infrared count at most twice this, so 2 allows up to 2 and 4.
     */
    int maxLivenessDetectCnt = 2;

    /**
     * Held only around the native track call and the read of its result list, so concurrent
     * callers do not use the handle at the same time.
     */
    private Lock trackLock = new ReentrantLock();

    /**
     * Admission window for new tracks, ±30 yaw, ±25 pitch and ±30 roll; capture uses the narrower
     * ±15 limits declared at the end of the class.
     */
    private float yawAngle = 30.0F;
    private float yawAngleNegative = -30.0F;
    private float pitchAngle = 25.0F;
    private float pitchAngleNegative = -25.0F;
    private float rollAngle = 30.0F;
    private float rollAngleNegative = -30.0F;

    /**
     * Passed to track as the channel count; the row stride passed next to it is always the frame
     * width.
     */
    int channels = 3;



    /**
     * Mode value given to every track call; the four setters below store 1, 2, 4 or 8.
     */
    int trackOrientation = 1;



    /**
     * Colour-only detection for one target face: every tracked face may be queued for matching,
     * but liveness and search work is queued only for the face whose id equals targetFaceID.
     * Returns -1 when not ready, else bHintsShow.
     */
    @Override
    public int  mipsDetectOneFrame(byte[] bytesFrame, int width, int height,
                                   int targetFaceID)
    {
        int errCode = 0;
        if(null == handleResult || faceProNative == null || null == bytesFrame)
            return -1;

        if (0 == handleResult.getHandle())
            return -1;

        List<mipsDetectResult> faceDetectResultList = null;
        Long t=System.currentTimeMillis();
        // The lock covers only the native call and getDetectResults; slot handling after it runs
        // unlocked.
        trackLock.lock();
        mipsDetectResults detectorResult =
                faceProNative.track(handleResult.getHandle(),bytesFrame,channels,width,height,width, trackOrientation);

        if(null != detectorResult)
        {
            faceDetectResultList = detectorResult.getDetectResults();
        }
        trackLock.unlock();
        // Resets the slot table before the loop re-marks each face still detected with flgInUse =
        // 1, so releaseUnusedFaces afterwards works only on slots not seen this frame.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
        bHintsShow = 0;
        faceCount = 0;
        flowWidth = width;
        flowHeight = height;
        // A null result and an empty list are treated alike: no slot is touched, but
        // releaseUnusedFaces and the hint test still run.
        if(null != faceDetectResultList && faceDetectResultList.size() > 0 )
        {
            detectedCount = faceDetectResultList.size();

            for(int i = 0; i < detectedCount; ++i)
            {

                // A negative index means the detector id has no slot yet, so the face must pass
                // the admission limits before getting one.
                int index = findTrackIndex(faceDetectResultList.get(i).getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if(index < 0)
                {

                	// skip new faces outside the tracking limits
                    if( faceDetectResultList.get(i).getScore() < faceScoreThreshold ||
                            (faceDetectResultList.get(i).getRect().width()
                            ) <minTrackWidth ||
                        (faceDetectResultList.get(i).getRoll()+rollOffset) > rollAngle||
                        (faceDetectResultList.get(i).getRoll()+rollOffset) < rollAngleNegative||
                        faceDetectResultList.get(i).getYaw() > yawAngle ||
                        faceDetectResultList.get(i).getYaw() < yawAngleNegative ||
                        faceDetectResultList.get(i).getPitch() > pitchAngle ||
                        faceDetectResultList.get(i).getPitch() < pitchAngleNegative )
                        continue;
                    // Finds a free slot; when all MAX_FACE_CNT_ONEfRAME slots are taken the new
                    // face is ignored for this frame.
                    index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                    if( index < 0)
                        continue;
                    // this is a new monitored face
                    createFaceInfoTrack(index, faceDetectResultList.get(i).getId());

                }
                else
                {
                    // Marks a known face as seen and refreshes its rectangle; the rectangle is
                    // updated again below for every face that is not skipped.
                    faceInfoTracks[index].flgInUse = 1;
                    updateFaceRect(index, faceDetectResultList.get(i));
                    // Without braces only the assignment is conditional, so with batchSize 1 any
                    // face already tracked triggers a hint even if it is skipped next.
                    if(this.batchSize==1)

                        bHintsShow = 1;

                    // skip faces that need no further processing
                    if(getVipFlag(index) == 1 && this.frameCounter==1 && matchModeB == 0||
                            frameCounter==0|| (matchModeB==1&&getFaceDbIndex(index)>0&&frameCounter==1))
                    {


                        // A face is skipped only when the matching test above and this liveness
                        // test both allow it. Example: frameCounter 1, matchModeB 0, VIP flag 1,
                        // captureModeB 0 and captureModeC 0 give a counted face with no queuing.
                        if((getLivenessSetFlag(index)==1&&matchModeA==0&&this.captureModeB==1)||captureModeB==0)
                        {
                            if((getIdProSetFlag(index)==1&&captureModeC==1)||captureModeC==0){
                                // A skipped face is counted but does not set bHintsShow, update
                                // detectTimeDebug or reset the timer.
                                ++faceCount;
                                continue;
                            }

                        }

                    }
                }
                // Reached by new tracks, whose rectangle is set here for the first time, and by
                // known tracks that were not skipped.
                updateFaceRect(index, faceDetectResultList.get(i));


                // Liveness queuing in this overload needs captureModeB to be 1 and the detector id
                // to equal targetFaceID.
                if(this.captureBusy==0&&(this.captureModeB==1)&&

                        targetFaceID==faceDetectResultList.get(i).getId()){



                    // Queuing happens only when checkFaceLockIndex returns a negative value.
                    int returnValue = checkFaceLockIndex();
                    if(returnValue<0){

                    // Queues a face whose liveness is still open: with matchModeA 0 the set flag
                    // must not be 1, with matchModeA 1 the liveness flag must not be 1.
                    if((getLivenessSetFlag(index)!=1&&matchModeA==0)||(matchModeA==1&&getLivenessFlag(index)!=1))
								{
									if(faceDetectResultList.get(i).getRect().width()>=captureMinWidthA)
									{

									    // Reallocates only when the pixel count changes, so
									    // 640x480 and 480x640 share one buffer; the size is
									    // width*height*2, 614400 bytes at 640x480, which must be
									    // at least bytesFrame.length for the later copy.
									    if(colorYuvFrame==null||((width*height)!=pendingCount*bufferHeight))
                                        {

                                            colorYuvFrame = new byte[width*height*2];

                                            pendingCount = width;
                                            bufferHeight = height;

                                        }

										// markLivenessDetecting follows the add so the face's
										// state reflects that it has been queued.
										registerList.add(faceDetectResultList.get(i));
										markLivenessDetecting(index);

									}

								}

                    }

					}

                // Search queuing needs captureModeC 1 and the target id, plus score at least
                // captureMinScore, width at least captureMinWidthB and all three angles within the
                // ±15 capture limits.
                if(this.captureBusy==0&&this.captureModeC==1&&
                        targetFaceID==faceDetectResultList.get(i).getId()){

                    if( faceDetectResultList.get(i).getScore() >= captureMinScore
                            && faceDetectResultList.get(i).getRect().width() >= captureMinWidthB
                            && faceDetectResultList.get(i).getRoll()<= captureRollMax &&
                            faceDetectResultList.get(i).getRoll() >= captureRollMin&&
                            faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
                            faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
                            faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin )
                    {

                        // Queues only a face that getFaceMotionless reports as still and whose
                        // IdPro flag is not yet set.
                        if(getFaceMotionless(index)>0&&getIdProSetFlag(index)!=1){

                            if(colorYuvFrame==null||(pendingCount*bufferHeight)!=(width*height)){
                                colorYuvFrame = new byte[width*height*2];
                                pendingCount = width;
                                bufferHeight = height;
                            }

                            searchList.add(faceDetectResultList.get(i));
                        }
                    }

                }

                // Matching is queued only when frameCounter is 1, with the same quality limits as
                // the search branch; frameCounter 0 therefore never adds to previousResults.
                if(this.captureBusy==0) {
                    if(frameCounter==1&&
                            faceDetectResultList.get(i).getScore() >= this.captureMinScore  &&
                            faceDetectResultList.get(i).getRect().width() >= captureMinWidthB &&
                            faceDetectResultList.get(i).getRoll()<= captureRollMax &&
                            faceDetectResultList.get(i).getRoll() >= captureRollMin&&
                            faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
                            faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
                            faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin){


                        // The face must be still and unmatched: VIP flag not 1 under matchModeB 0,
                        // or a negative database index under matchModeB 1.
                        if(getFaceMotionless(index)>0&&
                                ((getVipFlag(index)!=1&&this.matchModeB==0)||
                                (this.matchModeB==1&&getFaceDbIndex(index)<0))){


                            if(colorYuvFrame==null||((pendingCount*bufferHeight)!=(width*height))){
                                colorYuvFrame = new byte[width*height*2];
                                pendingCount = width;
                                bufferHeight = height;
                            }

                            previousResults.add(faceDetectResultList.get(i));

                        }
                    }
                }
                // Every face reaching here, new or known, counts and sets the hint flag.
                ++faceCount;
                bHintsShow = 1;
                // Elapsed time since the previous processed face; the first face also includes the
                // native tracking time, and time spent on skipped faces rolls into the next one.
                faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis()-t;
                t=System.currentTimeMillis();

            }
            // Empties the list returned by the tracker after its entries have been added to the
            // queues.
            faceDetectResultList.clear();
        }

        // Runs after the loop so only slots not re-marked this frame are affected.
        releaseUnusedFaces();
        // show the hint
        if( lastFaceCount != faceCount ||
                1 == consumeChangedFlags())
            bHintsShow = 1;


        // The worker is woken only when captureBusy is 0 and some queue holds an entry; the queues
        // are not cleared here.
        if(this.captureBusy==0&&(registerList.size()>0||previousResults.size()>0||searchList.size()>0))
        {



            // Copies the whole input, so bytesFrame.length must not exceed colorYuvFrame.length or
            // arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(bytesFrame,0,colorYuvFrame,0,bytesFrame.length);

            // notify needs the workerThread monitor, so it is called inside a synchronized block
            // on that same object.
            synchronized (workerThread){

                workerThread.notify();
            }
        }

        // Saved after the hint test so the next frame can compare counts.
        lastFaceCount = faceCount;

        // 1 when some face was counted with its hint set, the face count changed, or
        // consumeChangedFlags returned 1.
        return bHintsShow;
    }




    /**
     * Width last used to size colorYuvFrame; with bufferHeight its product is compared to
     * width*height to decide on reallocation.
     */
    int pendingCount = 0;
    int bufferHeight = 0;
    /**
     * Colour plus infrared detection for every face, with no target id: liveness is queued under
     * captureModeB 2 and needs the infrared buffer as well. This overload has no search branch, so
     * it never adds to searchList.
     */
    @Override
	public int mipsDetectOneFrame(byte[] bytesFrame, int width, int height,  byte[] bytesIr,int ir_width,int ir_height)
	{
	    int errCode = 0;

	    if(null == handleResult || faceProNative == null || null == bytesFrame)
	        return -1;

	    if (0 == handleResult.getHandle())
	        return -1;

	    List<mipsDetectResult> faceDetectResultList = null;
	    long t = System.currentTimeMillis();
	    trackLock.lock();
	    mipsDetectResults detectorResult =
	            faceProNative.track(handleResult.getHandle(),bytesFrame,channels,width,height,width, trackOrientation);

	    if(null != detectorResult)
	    {
	        faceDetectResultList = detectorResult.getDetectResults();
	    }
	    trackLock.unlock();
	    mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
	    bHintsShow = 0;
	    faceCount = 0;
        flowWidth = width;
        flowHeight = height;
        // The infrared dimensions are stored even when no face is queued.
        flowRows = ir_width;
        flowLevels = ir_height;

	    if(null != faceDetectResultList && faceDetectResultList.size() > 0 )
	    {
	        detectedCount = faceDetectResultList.size();

	        for(int i = 0; i < detectedCount; ++i)
	        {
	            int index = findTrackIndex(faceDetectResultList.get(i).getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);

	            if(index < 0)
	            {
	                if( faceDetectResultList.get(i).getScore() < faceScoreThreshold  ||
                            (faceDetectResultList.get(i).getRect().width()) <minTrackWidth ||
                        (faceDetectResultList.get(i).getRoll()+rollOffset) > rollAngle ||
                        (faceDetectResultList.get(i).getRoll()+rollOffset) < rollAngleNegative ||
                        faceDetectResultList.get(i).getYaw() > yawAngle ||
                        faceDetectResultList.get(i).getYaw() < yawAngleNegative ||
                        faceDetectResultList.get(i).getPitch() > pitchAngle ||
                        faceDetectResultList.get(i).getPitch() < pitchAngleNegative)
	                    continue;

	                index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
	                if(index < 0)
	                    continue;
	                // create a new face track if we meet a new face
	                createFaceInfoTrack(index, faceDetectResultList.get(i).getId());
	            }
	            else
	            {
	                faceInfoTracks[index].flgInUse = 1;
	                updateFaceRect(index, faceDetectResultList.get(i));

	                if(this.batchSize==1)

                        bHintsShow = 1;

                    // skip faces that need no further processing
                    if(getVipFlag(index) == 1 && this.frameCounter==1 && matchModeB == 0||
                            frameCounter==0|| (matchModeB==1&&getFaceDbIndex(index)>0&&frameCounter==1))
                    {


				    // Known faces may be skipped when liveness is already settled under
				    // captureModeB 2 (set flag with matchModeA 0, liveness flag with matchModeA 1)
				    // or when captureModeB is 0.
				    if((getLivenessSetFlag(index)==1&&matchModeA==0&&this.captureModeB==2)||
					    (getLivenessFlag(index)==1&&matchModeA==1&&this.captureModeB==2)||captureModeB==0)
				    {

                                if ((getIdProSetFlag(index) == 1 && captureModeC == 1) || captureModeC == 0) {
                                    ++faceCount;
                                    continue;
                                }

				    }
                    }
	            }
	            updateFaceRect(index, faceDetectResultList.get(i));


	            // Unlike the colour-only overload, no score check and no checkFaceLockIndex call
	            // are applied here; only pose, captureMinWidthA and stillness.
	            if(captureBusy == 0&&this.captureModeB==2){



	                if(faceDetectResultList.get(i).getRoll()<= captureRollMax &&
	                        faceDetectResultList.get(i).getRoll() >= captureRollMin&&
	                        faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
	                        faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
	                        faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin )
						{

                            if(faceDetectResultList.get(i).getRect().width()>=captureMinWidthA)
							{

								if(getFaceMotionless(index)>0)
								{

									// With matchModeA 1 and maxLivenessDetectCnt 2, a face with 2
									// colour attempts and 4 infrared attempts still qualifies,
									// while 3 colour attempts stop it.
									if((getLivenessSetFlag(index)!=1&&matchModeA==0)||
										(matchModeA==1&&peekLivenessDetectedCnt(index)<=maxLivenessDetectCnt && peekLivenessIrDetectedCnt(index)<=2*maxLivenessDetectCnt&&getLivenessFlag(index)!=1))
									{

									    if(colorYuvFrame==null||((pendingCount*bufferHeight)!=width*height))
                                        {
                                            colorYuvFrame = new byte[width*height*2];
                                            pendingCount = width;
                                            bufferHeight = height;
                                        }

                                        // The infrared buffer is sized like the colour one from
                                        // ir_width*ir_height*2, with livenessFrameCount and
                                        // errorCount holding its dimensions.
                                        if(irYuvFrame==null||((livenessFrameCount*errorCount)!=ir_width*ir_height)){

                                            irYuvFrame = new byte[ir_width*ir_height*2];
                                            livenessFrameCount = ir_width;
                                            errorCount = ir_height;

                                        }

										registerList.add(faceDetectResultList.get(i));
										markLivenessDetecting(index);

									}

								}

							}

						}

				}

	            if(this.captureBusy==0){
                    if(frameCounter==1 &&
                            faceDetectResultList.get(i).getScore() >= this.captureMinScore  &&
                            faceDetectResultList.get(i).getRect().width() >= captureMinWidthB &&
                            faceDetectResultList.get(i).getRoll()<= captureRollMax &&
                            faceDetectResultList.get(i).getRoll() >= captureRollMin&&
                            faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
                            faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
                            faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin){



                        if(getFaceMotionless(index)>0&&
                                ((getVipFlag(index)!=1&&this.matchModeB==0)||
                                (this.matchModeB==1&&getFaceDbIndex(index)<0))){


                            if(colorYuvFrame==null||((pendingCount*bufferHeight)!=(width*height))){
                                colorYuvFrame = new byte[width*height*2];
                                pendingCount = width;
                                bufferHeight = height;
                            }

                            previousResults.add(faceDetectResultList.get(i));

                        }
                    }
                }
	            ++faceCount;
	            bHintsShow = 1;
	            faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis()-t;
	            t=System.currentTimeMillis();

            }
	        faceDetectResultList.clear();

	    }


	    releaseUnusedFaces();


	    if( lastFaceCount != faceCount ||
                1 == consumeChangedFlags())
	        bHintsShow = 1;

	    // Colour data is copied whenever a queue is non-empty, but infrared data only when
	    // registerList has entries, since only liveness uses irYuvFrame.
	    if(this.captureBusy==0&&(registerList.size()>0||previousResults.size()>0||searchList.size()>0)){

	        System.arraycopy(bytesFrame,0,colorYuvFrame,0,bytesFrame.length);

	        if(registerList.size()>0){
	            // bytesIr.length must not exceed irYuvFrame.length; the buffer is sized only when
	            // a liveness entry is queued.
	            System.arraycopy(bytesIr,0,irYuvFrame,0,bytesIr.length);
            }

	        synchronized (workerThread){
	            workerThread.notify();
            }

	    }
        lastFaceCount = faceCount;
		return bHintsShow;
	}

    /**
     * Colour plus infrared detection where liveness and search work apply only to the face whose
     * id equals targetFaceID; matching still applies to every face. It combines the target test of
     * the colour-only overload with the infrared liveness rules of the overload above.
     */
    @Override
    public int mipsDetectOneFrame(byte[] bytesFrame, int width, int height, byte[] bytesIr, int ir_width, int ir_height, int targetFaceID) {


        int errCode = 0;
        if(null == handleResult || faceProNative == null || null == bytesFrame)
            return -1;

        if (0 == handleResult.getHandle())
            return -1;

        List<mipsDetectResult> faceDetectResultList = null;
        Long t=System.currentTimeMillis();
        trackLock.lock();
        mipsDetectResults detectorResult =
                faceProNative.track(handleResult.getHandle(),bytesFrame,channels,width,height,width, trackOrientation);

        if(null != detectorResult)
        {
            faceDetectResultList = detectorResult.getDetectResults();
        }
        trackLock.unlock();
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
        bHintsShow = 0;
        faceCount = 0;
        flowWidth = width;
        flowHeight = height;
        flowRows = ir_width;
        flowLevels = ir_height;
        if(null != faceDetectResultList && faceDetectResultList.size() > 0 )
        {
            detectedCount = faceDetectResultList.size();

            for(int i = 0; i < detectedCount; ++i)
            {

                int index = findTrackIndex(faceDetectResultList.get(i).getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if(index < 0)
                {

                    // skip new faces outside the tracking limits
                    if( faceDetectResultList.get(i).getScore() < faceScoreThreshold ||
                            (faceDetectResultList.get(i).getRect().width()
                            ) <minTrackWidth ||
                            (faceDetectResultList.get(i).getRoll()+rollOffset) > rollAngle||
                            (faceDetectResultList.get(i).getRoll()+rollOffset) < rollAngleNegative||
                            faceDetectResultList.get(i).getYaw() > yawAngle ||
                            faceDetectResultList.get(i).getYaw() < yawAngleNegative ||
                            faceDetectResultList.get(i).getPitch() > pitchAngle ||
                            faceDetectResultList.get(i).getPitch() < pitchAngleNegative )
                        continue;
                    index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                    if( index < 0)
                        continue;
                    // this is a new monitored face
                    createFaceInfoTrack(index, faceDetectResultList.get(i).getId());

                }
                else
                {
                    faceInfoTracks[index].flgInUse = 1;
                    updateFaceRect(index, faceDetectResultList.get(i));
                    if(this.batchSize==1)

                        bHintsShow = 1;

                    // skip faces that need no further processing
                    if(getVipFlag(index) == 1 && this.frameCounter==1 && matchModeB == 0||
                            frameCounter==0|| (matchModeB==1&&getFaceDbIndex(index)>0&&frameCounter==1))
                    {


                        if((getLivenessSetFlag(index)==1&&matchModeA==0&&this.captureModeB==2)||
                                (getLivenessFlag(index)==1&&matchModeA==1&&this.captureModeB==2)||captureModeB==0)
                        {
                            if((getIdProSetFlag(index)==1&&captureModeC==1)||captureModeC==0){
                                ++faceCount;
                                continue;
                            }

                        }

                    }
                }
                updateFaceRect(index, faceDetectResultList.get(i));


                // Liveness queuing needs captureModeB 2 and the target id; the pose, width,
                // stillness and attempt-count checks follow as in the untargeted infrared
                // overload.
                if(captureBusy == 0&& (this.captureModeB==2)
                        && targetFaceID == faceDetectResultList.get(i).getId()){




                    if(faceDetectResultList.get(i).getRoll()<= captureRollMax &&
                            faceDetectResultList.get(i).getRoll() >= captureRollMin&&
                            faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
                            faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
                            faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin )
                    {

                        if(faceDetectResultList.get(i).getRect().width()>=captureMinWidthA)
                        {

                            if(getFaceMotionless(index)>0)
                            {

                                if((getLivenessSetFlag(index)!=1&&matchModeA==0)||
                                        (matchModeA==1&&peekLivenessDetectedCnt(index)<=maxLivenessDetectCnt && peekLivenessIrDetectedCnt(index)<=2*maxLivenessDetectCnt&&getLivenessFlag(index)!=1))
                                {

                                    if(colorYuvFrame==null||((pendingCount*bufferHeight)!=width*height))
                                    {
                                        colorYuvFrame = new byte[width*height*2];
                                        pendingCount = width;
                                        bufferHeight = height;
                                    }

                                    if(irYuvFrame==null||((livenessFrameCount*errorCount)!=ir_width*ir_height)){

                                        irYuvFrame = new byte[ir_width*ir_height*2];
                                        livenessFrameCount = ir_width;
                                        errorCount = ir_height;

                                    }

                                    registerList.add(faceDetectResultList.get(i));
                                    markLivenessDetecting(index);

                                }

                            }

                        }

                    }

                }

                // Same search rules as the colour-only overload; only colorYuvFrame is sized here
                // since search entries use no infrared data.
                if(this.captureBusy==0&&this.captureModeC==1&&
                        targetFaceID==faceDetectResultList.get(i).getId()){

                    if( faceDetectResultList.get(i).getScore() >= captureMinScore
                            && faceDetectResultList.get(i).getRect().width() >= captureMinWidthB
                            && faceDetectResultList.get(i).getRoll()<= captureRollMax &&
                            faceDetectResultList.get(i).getRoll() >= captureRollMin&&
                            faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
                            faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
                            faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin )
                    {

                        if(getFaceMotionless(index)>0&&getIdProSetFlag(index)!=1){

                            if(colorYuvFrame==null||(pendingCount*bufferHeight)!=(width*height)){
                                colorYuvFrame = new byte[width*height*2];
                                pendingCount = width;
                                bufferHeight = height;
                            }

                            searchList.add(faceDetectResultList.get(i));
                        }
                    }

                }

                if(this.captureBusy==0 ){
                    if(frameCounter==1 &&
                            faceDetectResultList.get(i).getScore() >= this.captureMinScore  &&
                            faceDetectResultList.get(i).getRect().width() >= captureMinWidthB &&
                            faceDetectResultList.get(i).getRoll()<= captureRollMax &&
                            faceDetectResultList.get(i).getRoll() >= captureRollMin&&
                            faceDetectResultList.get(i).getYaw() <= captureYawMax  &&
                            faceDetectResultList.get(i).getYaw() >= captureYawMin  &&
                            faceDetectResultList.get(i).getPitch() <= capturePitchMax  &&
                            faceDetectResultList.get(i).getPitch() >= capturePitchMin){



                        if(getFaceMotionless(index)>0&&
                                ((getVipFlag(index)!=1&&this.matchModeB==0)||
                                (this.matchModeB==1&&getFaceDbIndex(index)<0))){


                            if(colorYuvFrame==null||((pendingCount*bufferHeight)!=(width*height))){
                                colorYuvFrame = new byte[width*height*2];
                                pendingCount = width;
                                bufferHeight = height;
                            }

                            previousResults.add(faceDetectResultList.get(i));

                        }
                    }
                }


                ++faceCount;
                bHintsShow = 1;
                faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis()-t;
                t=System.currentTimeMillis();

            }
            faceDetectResultList.clear();
        }

        releaseUnusedFaces();
        // show the hint
        if( lastFaceCount != faceCount ||
                1 == consumeChangedFlags())
            bHintsShow = 1;


        if(this.captureBusy==0&&(registerList.size()>0||previousResults.size()>0||searchList.size()>0))
        {



            System.arraycopy(bytesFrame,0,colorYuvFrame,0,bytesFrame.length);

            // Infrared is copied only for liveness entries; a frame with only search or match
            // entries leaves irYuvFrame unchanged.
            if(registerList.size()>0){
                System.arraycopy(bytesIr,0,irYuvFrame,0,bytesIr.length);
            }

            synchronized (workerThread){

                workerThread.notify();
            }
        }

        lastFaceCount = faceCount;

        return bHintsShow;
    }


    /**
     * Returns the live slot array, which the next detection call rewrites in place.
     */
    @Override
	public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
		return faceInfoTracks;
	}

	/**
	 * Count from the most recent detection call, skipped tracks included.
	 */
	@Override
	public  int mipsGetFaceCnt() {
        return faceCount;
	}



    @Override
    public void mipsSetTrackLandscape(){
        trackOrientation = 1;
    }

    @Override
    public void mipsSetTrackPortrait(){

        trackOrientation = 2;

    }

    @Override
    public void mipsSetTrackReverseLandscape(){
        trackOrientation = 4;
    }

    @Override
    public void mipsSetTrackReversePortrait(){
        trackOrientation = 8;
    }
    /**
     * With errorCount, the infrared width and height last used to size irYuvFrame.
     */
    int livenessFrameCount = 0;
	int errorCount = 0;
    /**
     * Holds the colour frame for the worker; allocated lazily when a face is first queued and
     * reused while the pixel count stays the same.
     */
    byte[] colorYuvFrame = null;
    byte[] irYuvFrame = null;
    /**
     * Faces queued for liveness work; the detection overloads only add to it, and its size also
     * decides whether infrared data is copied.
     */
    List<mipsDetectResult> registerList = new ArrayList<mipsDetectResult>();

    List<mipsDetectResult> previousResults = new ArrayList<mipsDetectResult>();
    List<mipsDetectResult> searchList = new ArrayList<mipsDetectResult>();


    private int lastFaceCount = 0;

    /**
     * The detection overloads notify this object's monitor, so it must be set before a frame
     * queues work or the synchronized block throws NullPointerException.
     */
    Thread workerThread;

    /**
     * Guards the feature store; initFaceDB holds it while reading the database face count, and its
     * helper thread waits on it before releasing initLatch.
     */
    Lock featureLock = new ReentrantLock();


    /**
     * Opened once by the helper thread that initFaceDB starts in database mode; nothing in
     * initFaceDB counts it down in the other mode.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Empties the feature stores, first dropping mByteFeature on each item that has a liveness
     * feature; null or empty collections are passed over, and featureItems is null unless
     * initFaceDB ran in non-database mode.
     */
    private void clearCaches() {

        if(featureItems!=null){

            for(int i=0;i<featureItems.size();++i){
                if(featureItems.get(i).getSTFeatureLiveness()!=null)
                    featureItems.get(i).mByteFeature = null;

            }

            featureItems.clear();
        }

        if(featureBuckets!=null&&featureBuckets.size()>0){

            featureBuckets.clear();

        }

        if(boxQueue!=null&&boxQueue.size()>0){
            boxQueue.clear();
        }

        if(featureCache!=null&&featureCache.size()>0){
            featureCache.clear();
        }

    }


    /**
     * Created only by initFaceDB when mode is not 1; stays null in database mode.
     */
    private List<FeatureInfoItem> featureItems;


    List<List> featureCache = new ArrayList<List>();

    List<List> featureBuckets = new LinkedList<List>();

    List<int[]> boxQueue = new LinkedList<int[]>();

    /**
     * Static, so the manager from the last initFaceDB call in mode 1 is shared by all instances.
     */
    static FaceSearchDBManager dbManager = null;

    private int dbMode = 0;

    private String dbName;

	/**
	 * Mode 1 opens the database at dbPath and starts a thread that releases initLatch once
	 * featureLock is free; any other mode creates an empty in-memory list. Returns 1 only in mode
	 * 1 when the file existed before getInstance was called, else 0.
	 */
	@Override
	public int initFaceDB(Context context,String dbPath,String livenessPath,int mode)
	{
 		int dbExists = 0;
 		dbMode = mode;

        if(mode==1){
 		    // Existence is checked before getInstance, so the return value reflects the file as it
 		    // was on entry.
 		    if(FileUtil.fileIsExists(dbPath)){


		        dbExists = 1;
            }

            dbManager = FaceSearchDBManager.getInstance(context,dbPath);
            if(null != dbManager) {
                featureLock.lock();
                // The count is read under featureLock and narrowed to int.
                dbFaceCount = (int) dbManager.getDbFaceCnt2();
                featureLock.unlock();


                // Locking then unlocking at once blocks until any holder of featureLock releases
                // it, so initLatch opens only after that.
                new Thread(new Runnable() {
                    public void run() {
                        // wait for pending feature updates, then signal that the database is ready
                        featureLock.lock();
                        featureLock.unlock();
                        initLatch.countDown();
                    }
                }).start();
            }
            // Stored even when getInstance returned null.
            dbName = dbPath;
 		}else{

 		 featureItems = new ArrayList<FeatureInfoItem>();

 		}

		return dbExists;
	}


    /**
     * Copies fromFile to toFile in 1444-byte chunks and does nothing when the source does not
     * exist. Each stream is closed in its own finally block, so the input closes even if opening
     * the output fails; any exception is printed, not thrown.
     */
    private void copyFile(String fromFile, String toFile) {

        try{
            int bytesum = 0;
            int byteread = 0;
            File strFile = new File(fromFile);
            if(strFile.exists()){
                InputStream inStream = new FileInputStream(fromFile);
                try {
                    FileOutputStream fs = new FileOutputStream(toFile);
                    try {
                        byte[] buffer=new byte[1444];
                        while((byteread = inStream.read(buffer)) != -1){
                            // Running total of bytes written.
                            bytesum += byteread;
                            fs.write(buffer, 0, byteread);
                        }
                    } finally {
                        fs.close();
                    }
                } finally {
                    inStream.close();
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

	/**
	 * Minimum detector score for a new face to be given a slot.
	 */
	private float faceScoreThreshold = 0.5f;
	private float captureYawMax = 15.0f;
	private float captureYawMin = -15.0f;
	private float capturePitchMax = 15.0f;
	private float capturePitchMin = -15.0f;
	private float captureRollMax = 15.0f;
	private float captureRollMin = -15.0f;
	/**
	 * Minimum score for search and match queuing; the liveness branches use no score check.
	 */
	private float captureMinScore = 0.8f;
	/**
	 * Minimum face width for liveness queuing; captureMinWidthB is the minimum for search and
	 * match queuing.
	 */
	private int captureMinWidthA = 90;
	private int captureMinWidthB = 90;

}

package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opencv.android.OpenCVLoader;
import org.opencv.ml.SVM;

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase{

    //Pointor for senseID FaceLibrary
    static FaceLibrary faceLibrary = null;
    //Sensetime handle  for face tracke
    private HandleResult trackHandle = null;
    private HandleResult cachedTrackHandle = null;
    //Senetime handle for single mode liveness
    HandleResult livenessHandle = null;
    //Sensetime handle for detect mode face detecte
    HandleResult detectorHandle = null;
    //Sensetime handle for face verification
    HandleResult verifyHandle = null;
    //Detect mode tract mode flag
    int trackMode = 3;

    //Face track data
    mipsFaceInfoTrack  faceInfoTracks[] = null;

    int faceLivenessState = 2;

    private int activeLicenseMode  = 0;
    /**
     * Shared result of the license check: 1 liveness license, 0 plain license, -1 none accepted
     * yet.
     */
    private static int  lastFaceIndex  = -1;
    private static  boolean  licenseInitialized  = false;
    /**
     * Guards the faceInfoTracks slots. All slot accessors below take it and return -1 or null for
     * a null or out-of-range slot.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();

    int dbSearchState   = 0;
    int frameBufferHeight = 0;
    int unknownCount    = 0;
    int errorCount     = 0;
    Thread workerThread;
    final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * setLivenessResult treats a hackness score below this as live.
     */
    float liveFaceThreshold       = 0.98f;
    /**
     * Passed to the TensorFlow detector and used by setLivenessResultAlt, where a score at or
     * above it counts as live.
     */
    float glassesScoreThreshold  = 0.8f;
    private float bestSimilarity     = -1;
    int captureLimit = 5;
    private String licenseFileName = null;


    private int detectFlags = 1114624;

     int detectorConfig = 2560;

    private  int  faceCountBefore = 0;

    //灰纸和色纸人脸数据
    private SVM colorSvm = null;
    private SVM greySvm = null;
    private String greyModelFile = "model_g.bin";
    private String colorModelFile = "model_c.bin";
    //活检用的tensorflow
    private  mipsLivedetect  liveDetector = null;
    private  int inputSize = 128;

    int frameCounter = 0 ;
    int trackIndex = 0 ;

    List<mipsDeleteResult> deleteResults = new ArrayList<mipsDeleteResult>();

    /*************************************************************************************
     * Function: mipsAt24Init
     * Description:
     *     Checks the license files once and remembers which one was accepted,
     *     later calls return the stored result.
     * inparam:
     *   context: application context
     * outparam:
     * Return: 1 for the liveness license, 0 for the plain license,
     *     -1 if no license file was accepted
     *
     **************************************************************************************/
    public static int mipsAt24Init(Context context) {

        if (faceLibrary == null)
            faceLibrary = new FaceLibrary();

        if (!licenseInitialized) {
            int result = 0;
            if (lastFaceIndex < 0) {
                // The liveness license is tried first and the plain license only if it is
                // rejected. If both are rejected, licenseInitialized stays false and the next call
                // checks both files again.
                result = mipsAt24CheckLic(context, "license_facepro_liveness.lic");
                Log.d("SenseId" ,   "addLicense: " + result + ", " + FaceLibrary.getErrorNameByCode(result)  + ", at: " + SystemClock.elapsedRealtime());
                if (result >= 0) {
                    lastFaceIndex = 1;
                    licenseInitialized = true;
                }
            }
            if (lastFaceIndex < 0) {
                result = mipsAt24CheckLic(context, "license_facepro.lic");
                Log.d("SenseId" ,   "addLicense: " + result + ", " + FaceLibrary.getErrorNameByCode(result)  + ", at: " + SystemClock.elapsedRealtime());
                if (result >= 0) {
                    lastFaceIndex = 0;
                    licenseInitialized = true;
                }
            }
        }

        //Set it to use all later,do not need to re-check.
        return lastFaceIndex;
    }

    @Override
    public int mipsInit(Context context , String path){return 0;}

    @Override
    public int mipsInit(Context context , String path, int  maxFaceCnt  ){
        return 0;
    }


    /**
     * Full initialisation. It returns 0 on success, passes through a negative result from
     * copyModelFile, and otherwise returns a fixed code per failing step: -14/-15 asset copy,
     * -11/-12 SVM load, -13 liveness detector, -2 tracker, -3 single liveness, -5 verify, -6
     * detector. Handles that already exist are kept, so a repeated call only creates what is
     * missing.
     */
    @Override
    public int  mipsInit(Context context , int  maxFace, int  cameraType, String path, int livenessMode){
        int ret = FileUtil.copyModelFile(context);
        if ( ret < 0 )
            return ret;

        if (0 > FileUtil.copyFilefrAsset(context, greyModelFile))
        {
            return -14;
        }

        if (0 > FileUtil.copyFilefrAsset(context, colorModelFile))
        {
            return -15;
        }

        // Replaces the shared static FaceLibrary, so every instance and mipsAt24Init use the same
        // new object from here on.
        faceLibrary  =     new FaceLibrary();

        // mode 1: single liveness, mode 2: detect mode with SVM and tensorflow liveness
        if (livenessMode == 1)
        {
            // Mode 1 needs the liveness license. Every other mode uses the plain license, and only
            // mode 2 loads the SVM and TensorFlow models.
            licenseFileName = "license_facepro_liveness.lic";
            faceLivenessState = 1;
            activeLicenseMode = faceLivenessState;
        }
        else
        {
            licenseFileName = "license_facepro.lic";
            faceLivenessState = livenessMode;
            activeLicenseMode = faceLivenessState;

            if (livenessMode == 2) {
                // The OpenCV native library has to be loaded before SVM.load, which is a native
                // call.
                OpenCVLoader.initDebug();
                greySvm = SVM.load( context.getFilesDir().getAbsolutePath() + File.separator + greyModelFile);
                if (greySvm == null)
                {
                    return -11;
                }
                colorSvm = SVM.load(context.getFilesDir().getAbsolutePath() + File.separator + colorModelFile);
                if (colorSvm == null)
                {
                    return -12;
                }

                liveDetector = new mipsLivedetect("file:///android_asset/mn_v2_ori_128.pb",  inputSize ,  glassesScoreThreshold , context.getAssets());
                if (liveDetector == null)
                {
                    return -13;
                }
            }

        }

        //*******************sensetime track module *************************************************************
        if (trackHandle == null)
        {
            if (initTracker() != 0) {
                trackHandle = null;
                return -2;
            }
        }

        //******************sensetime liveness module, single mode only *****************************
        if(livenessHandle == null && faceLivenessState == 1) {
            // Single-liveness handle is created only in mode 1. In that mode the worker thread
            // does no detection or cropping.
            if (initSingleLiveness(context) != 0) {
                livenessHandle = null;
                return -3;
            }
        }
        //******************sensetime face verify module*****************************
        if (verifyHandle == null) {
            String   mModuleDir = FileUtil.getModelPathVerify(context);
            verifyHandle = faceLibrary.verifyCreateHandle(mModuleDir);
            // A null native handle means creation failed. The field is cleared so a later mipsInit
            // call tries again.
            if (verifyHandle.getHandle() == null) {
                verifyHandle = null;
                return -5;
            }
        }
        //******************sensetime face detect module*****************************
        if (detectorHandle == null) {

            detectorHandle = faceLibrary.createDetector(null, detectorConfig);
            if (detectorHandle.getHandle() == null) {
                detectorHandle = null;
                return -6;
            }
        }


        //Face data init
        if (faceInfoTracks == null)
            allocateFaceTracks();

        //***********************Start track liveness thread****************************
        if (workerThread == null) {
            // Background worker that pulls the newest frame buffer, runs face detection on it,
            // crops the RGB and IR face regions into that buffer, and in mode 2 scores each
            // cropped IR face for liveness. It is created and started only once, even if mipsInit
            // is called again. When the loop exits it counts down initLatch.
            workerThread = new Thread() {
                @Override
                public void run() {

                    int faceCount = 0;
                    List<DetectResult> drs =null;
                    Bitmap bitmap = null;
                    int ret = 0;
                     while (faceCountBefore == 1) {
                         //-----------------------------------------------------------------------
                         //*****digest frame ;LOCK,fetch frame
                         ret = 0 ;
                         // Reset on every pass, so the release step at the bottom of the loop only
                         // touches a buffer claimed in this pass.
                         mDigestingFrameBuffer = -1;
                         synchronized (bm_lock)
                         {
                             // A buffer is claimed only when a frame exists, at least one tracked
                             // or recently lost face is present, and the mode is not single
                             // liveness. Bumping useCount under bm_lock stops the slot from being
                             // released while it is read below without the lock.
                             if (mFrameBufferIdx >= 0 && (getFacesCntIncludeLost() > 0) && faceLivenessState != 1) {
                                 mDigestingFrameBuffer = mFrameBufferIdx;
                                 mFrameBuffer[mFrameBufferIdx].useCount++;
                             }
                         }
                         // ****Ops on buffer outside the lock
                         if (mDigestingFrameBuffer >= 0) {

                             bitmap = mFrameBuffer[mDigestingFrameBuffer].bitmap;
                             if ( faceCountBefore == 1  && faceLivenessState != 1) {


                                     //*******************detect faces in the frame bitmap***********************************
                                     faceCount = 0;
                                     // Detection runs only on bitmaps wider than 200 pixels.
                                     // Otherwise faceCount stays 0 and nothing is cropped for this
                                     // frame.
                                     if ( bitmap != null && bitmap.getWidth() > 200 ) {
                                         MipsFaceDetect detect = new MipsFaceDetect( bitmap.getWidth() , bitmap.getHeight());

                                         // detectFlags is overwritten before every detection. Its
                                         // initial value is never passed to the detector.
                                         detectFlags = (int) (MipsFaceDetect.AS_DETECT_SUPPORT_FACE_POINTS);


                                         drs = detect.detect(detectorHandle, bitmap, detectFlags);

                                         detect.dispose();
                                         if (drs != null) {
                                             faceCount = drs.size();
                                         }

                                     }


                                     //Detected face visible face to prepare data
                                     if (faceCount > 0) {
                                         int idx = 0;
                                         Matrix matrix1 = null;

                                         //----------------------------------------------------------------------------------------------------
                                         //Crop the RGB face of each detected face
                                             for (idx = 0; idx < faceCount; idx++) {
                                                 Rect r = drs.get(idx).getRect();

                                                 //如果人脸在图片中占比是 ，也就是说，如果字框即乘以0.2 还能大于原图的90%,就按默认参数
                                                 if((r.height()/bitmap.getHeight() > 0.9) ||  (r.width()/bitmap.getWidth() > 0.9) ){
                                                     int iConutHeight = (int) (r.height() * 0.20);
                                                     int iConutWidth = (int) (r.width() * 0.20);

                                                     // The box grows by 20% of its size on each side, but
                                                     // a side falls back to the raw box when the margin
                                                     // would leave the image. Example: a 100x100 box at
                                                     // left 50 gives a margin of 20, roiX 30 and roiWidth
                                                     // 140. At left 10, roiX stays 10.
                                                     int roiX = (r.left - iConutWidth) < 0 ? r.left : (r.left - iConutWidth);
                                                     int roiY = (r.top - iConutHeight) < 0 ? r.top : (r.top - iConutHeight);
                                                     int roiWidth = (r.width() + 2 * iConutWidth) > bitmap.getWidth() ? r.width() : (r.width() + 2 * iConutWidth);
                                                     int roiHeight = (r.height() + 2 * iConutHeight) > bitmap.getHeight() ? r.width() : (r.height() + 2 * iConutHeight);

                                                     // Bitmap.createBitmap throws on a recycled source,
                                                     // so this is checked right before each crop.
                                                     if (bitmap.isRecycled()) {
                                                         ret = -1;
                                                         break;
                                                     }

                                                     matrix1 = new Matrix();
                                                     matrix1.setScale((float) 1.2, (float) 1.2);
                                                     // With the 1.2 scale and filtering, a 140x140 region
                                                     // becomes a crop of about 168x168.
                                                     mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceRGB[idx] = Bitmap.createBitmap(bitmap, roiX, roiY, roiWidth, roiHeight, matrix1, true);

                                                 }else if (( r.height()/bitmap.getHeight() < 0.6 ) && ( r.width()/bitmap.getWidth() < 0.6)) {
                                                             //脸部本身比较小,我就直接放大2倍
                                                     int iConutHeight = (int) (r.height() * 2);
                                                     // In the small-face branch the margin is twice the
                                                     // box size on each side. A 100 wide box asks for a
                                                     // 500 wide region and falls back to 100 if that
                                                     // exceeds the bitmap width.
                                                     int iConutWidth = (int) (r.width() * 2);

                                                     int roiX = (r.left - iConutWidth) < 0 ? r.left : (r.left - iConutWidth);
                                                     int roiY = (r.top - iConutHeight) < 0 ? r.top : (r.top - iConutHeight);
                                                     int roiWidth = (r.width() + 2 * iConutWidth) > bitmap.getWidth() ? r.width() : (r.width() + 2 * iConutWidth);
                                                     int roiHeight = (r.height() + 2 * iConutHeight) > bitmap.getHeight() ? r.width() : (r.height() + 2 * iConutHeight);

                                                     if (bitmap.isRecycled()) {
                                                         ret = -1;
                                                         break;
                                                     }

                                                     matrix1 = new Matrix();

                                                     matrix1.setScale((float) 2, (float) 2);
                                                     mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceRGB[idx] = Bitmap.createBitmap(bitmap, roiX, roiY, roiWidth, roiHeight, matrix1, true);

                                                 }else{
                                                     mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceRGB[idx] = null;
                                                 }


                                                 //store the detect result of this face in the frame buffer
                                                 if ( idx >= 0 ) {
                                                     // The per-face detection data is written under the
                                                     // buffer's own monitor, and the buffer is tagged
                                                     // with the current frame id, so readers see points,
                                                     // rect, pose and frame id together.
                                                     synchronized (mFrameBuffer[mDigestingFrameBuffer]) {
                                                         mFrameBuffer[mDigestingFrameBuffer].mFacePointsRGB[idx] = drs.get(idx).getPointsArray();
                                                         mFrameBuffer[mDigestingFrameBuffer].mFaceRectRGB[idx] = drs.get(idx).getRect();
                                                         mFrameBuffer[mDigestingFrameBuffer].mFacePitchRGB[idx] = drs.get(idx).getPitch();
                                                         mFrameBuffer[mDigestingFrameBuffer].mFaceYawRGB[idx] = drs.get(idx).getYaw();
                                                         mFrameBufferFidL[mDigestingFrameBuffer] = mFrameBufferCurrentFidL;
                                                     }
                                                 }
                                             }

                                         //----------------------------------------------------------------------------------
                                         //Crop the IR face of each detected face for liveness detection
                                             for (idx = 0; idx < faceCount; idx++) {
                                                 Rect r = drs.get(idx).getRect();

                                                 //如果人脸在图片中占比是 ，也就是说，如果字框即乘以0.2 还能大于原图的90%,就按默认参数
                                                 if((r.height()/bitmap.getHeight() > 0.9) ||  (r.width()/bitmap.getWidth() > 0.9) ){
                                                     int iConutHeight = (int) (r.height() * 0.20);
                                                     int iConutWidth = (int) (r.width() * 0.20);

                                                     int roiX = (r.left - iConutWidth) < 0 ? r.left : (r.left - iConutWidth);
                                                     int roiY = (r.top - iConutHeight) < 0 ? r.top : (r.top - iConutHeight);
                                                     int roiWidth = (r.width() + 2 * iConutWidth) > bitmap.getWidth() ? r.width() : (r.width() + 2 * iConutWidth);
                                                     int roiHeight = (r.height() + 2 * iConutHeight) > bitmap.getHeight() ? r.width() : (r.height() + 2 * iConutHeight);

                                                     if (bitmap.isRecycled()) {
                                                         ret = -1;
                                                         break;
                                                     }

                                                     matrix1 = new Matrix();
                                                     // IR crops use larger scales than the RGB crops of
                                                     // the same region: 3x here and 4x in the small-face
                                                     // branch, against 1.2x and 2x.
                                                     matrix1.setScale((float) 3.0, (float) 3.0);
                                                     mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceIR[idx] = Bitmap.createBitmap(bitmap, roiX, roiY, roiWidth, roiHeight, matrix1, true);

                                                 }else if (( r.height()/bitmap.getHeight() < 0.6 ) && ( r.width()/bitmap.getWidth() < 0.6)) {
                                                     //脸部本身比较小,我就直接放大2倍
                                                     int iConutHeight = (int) (r.height() * 2);
                                                     int iConutWidth = (int) (r.width() * 2);

                                                     int roiX = (r.left - iConutWidth) < 0 ? r.left : (r.left - iConutWidth);
                                                     int roiY = (r.top - iConutHeight) < 0 ? r.top : (r.top - iConutHeight);
                                                     int roiWidth = (r.width() + 2 * iConutWidth) > bitmap.getWidth() ? r.width() : (r.width() + 2 * iConutWidth);
                                                     int roiHeight = (r.height() + 2 * iConutHeight) > bitmap.getHeight() ? r.width() : (r.height() + 2 * iConutHeight);

                                                     if (bitmap.isRecycled()) {
                                                         ret = -1;
                                                         break;
                                                     }

                                                     matrix1 = new Matrix();

                                                     matrix1.setScale((float) 4, (float) 4);
                                                     mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceIR[idx] = Bitmap.createBitmap(bitmap, roiX, roiY, roiWidth, roiHeight, matrix1, true);

                                                 }else{
                                                     mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceIR[idx] = null;
                                                 }

                                             }

                                     }

                                     // A recycled source bitmap aborts the crop loops. Clearing
                                     // the index makes the liveness pass below skip this buffer.
                                     if (ret != 0) {
                                         mDigestingFrameBuffer = -1;
                                     }

                                 }

                             //liveness detection on the cropped IR faces
                             if (faceLivenessState == 2 && mDigestingFrameBuffer >= 0)
                             {
                                 for(int  n= 0 ; n< faceCount ;n++){

                                     // Only slots whose liveness flag is exactly 0 are scored.
                                     // Slots already judged live (1) and empty or out-of-range
                                     // slots (-1) are skipped. The detection index n doubles as
                                     // the slot index here.
                                     if (getLivenessFlag(n) != 0)
                                         continue;

                                     if (faceCountBefore == 0)
                                         continue;

                                     // The IR crop is null when the face size fell into neither
                                     // crop band, and such faces are not scored.
                                     if ((drs.get(n) != null) && ( mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceIR[n] != null)) {

                                         int id = getFaceIdxDB(n);
                                         // The detector call runs outside faceInfoLock. Tracking
                                         // can stop while it is running, so the state is checked
                                         // again before the result is stored.
                                         float b = liveDetector.detect(false,mFrameBuffer[mDigestingFrameBuffer].mBitmapFaceIR[n]);
                                         if (faceCountBefore == 0)
                                             continue;
                                         // setLivenessResultAlt drops the score if the slot now
                                         // holds a different track id than the detection. A slot
                                         // that was reused during scoring therefore keeps its own
                                         // state.
                                         setLivenessResultAlt(id,drs.get(n).getTrackId(), b);
                                     } else {
                                         Log.d("mipsFaceTrackLivenessV1", "noface:=============>");
                                     }
                                 }
                             }

                             // Delays after a processed buffer, on top of the per-iteration sleep
                             // below. A busy loop therefore waits about 300 ms between frames.
                             delay(100);

                         }

                         //*******************sleep before the next frame, shorter in single liveness mode****************************************
                         if (faceLivenessState == 1) {
                             delay(50);
                         }else {
                             delay(200);
                         }

                         synchronized (bm_lock) {
                             //for queue
                             if (mDigestingFrameBuffer >= 0) {
                                 // Releases the claim taken at the start of the iteration. The
                                 // slot reference is dropped only when no other user still holds
                                 // it, so any change to the claim must keep the increment and this
                                 // decrement paired.
                                 mFrameBuffer[mDigestingFrameBuffer].useCount--;
                                 if (mFrameBuffer[mDigestingFrameBuffer].useCount <= 0)
                                     mFrameBuffer[mDigestingFrameBuffer] = null;
                             }
                         }

                     }

                     // Counted down only after the loop ends, so a thread waiting on initLatch
                     // resumes once the worker has stopped.
                     initLatch.countDown();
                }
            };
        workerThread.start();
    }

        return 0;
    }

    // Returns the slot whose track id matches, searching the first count slots, or -1.
    private int findFaceIndexByTrackId(int trackId, int count) {
        faceInfoLock.readLock().lock();
        if (count <= 0) {
            faceInfoLock.readLock().unlock();
            return -1;
        }
        for (int idx = 0; idx < count; idx++) {
            if (faceInfoTracks[idx] != null && trackId == faceInfoTracks[idx].FaceTRrackID) {
                faceInfoLock.readLock().unlock();
                return idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * The point array is sized before copying. All points of the result must fit into it.
     */
    private int updateFacePoints(int idx, DetectResult result) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            if ((detectFlags | 0x200) != 0) {
                faceInfoTracks[idx].facePoint = new PointF[106];
            } else {
                faceInfoTracks[idx].facePoint = new PointF[21];
            }
            for (int p = 0; p < result.getPointsArray().size(); p++) {
                faceInfoTracks[idx].facePoint[p] = new PointF(((PointF) result.getPointsArray().get(p)).x,
                        ((PointF) result.getPointsArray().get(p)).y);
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * The previous rectangle is saved into faceRectLastFrame before being overwritten, so both
     * hold consecutive frames.
     */
    private int updateFaceRect(int idx, DetectResult result) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].faceRectLastFrame.top = faceInfoTracks[idx].faceRect.top;
            faceInfoTracks[idx].faceRectLastFrame.bottom = faceInfoTracks[idx].faceRect.bottom;
            faceInfoTracks[idx].faceRectLastFrame.left = faceInfoTracks[idx].faceRect.left;
            faceInfoTracks[idx].faceRectLastFrame.right = faceInfoTracks[idx].faceRect.right;
            faceInfoTracks[idx].faceRect.top = result.getRect().top;
            faceInfoTracks[idx].faceRect.bottom = result.getRect().bottom;
            faceInfoTracks[idx].faceRect.left = result.getRect().left;
            faceInfoTracks[idx].faceRect.right = result.getRect().right;
            faceInfoTracks[idx].mfaceScore = result.getScore();
            faceInfoTracks[idx].mYaw = result.getYaw();
            faceInfoTracks[idx].mPitch = result.getPitch();
            faceInfoTracks[idx].mRoll = result.getRoll();
            updateFaceTrackState(idx);
            if (faceCountBefore == 1) {
                // Called with the write lock held. ReentrantReadWriteLock lets the same thread
                // take the write lock again, so this nested call does not block.
                updateFacePoints(idx, result);
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int getVipFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgSetVIP;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    private int getFaceIdxDB(int idx) {
        int faceIdxDB = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                faceIdxDB = faceInfoTracks[idx].FaceIdxDB;
            }
            faceInfoLock.readLock().unlock();
            return faceIdxDB;
        }
        faceInfoLock.readLock().unlock();
        // -2 marks an out-of-range index. A null slot gives -1, and a present slot returns its
        // stored FaceIdxDB value.
        return -2;
    }

    private int getLivenessFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgLiveness;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    private int getSetLivenessFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgSetLiveness;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    private void createFaceTrack(int idx, int trackId) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            // Overwrites the slot whether or not it already holds a track.
            faceInfoTracks[idx] = new mipsFaceInfoTrack(trackId, -1, 0.0F);
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoLock.writeLock().unlock();
    }

    // Drops the slots that are no longer in use together with their bitmaps.
    private void releaseUnusedFaceTracks() {
        faceInfoLock.writeLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            // Only slots whose flgInUse is 0 are freed. Their bitmaps are dropped as references,
            // not recycled.
            if (faceInfoTracks[idx] != null && faceInfoTracks[idx].flgInUse == 0) {
                if (faceInfoTracks[idx].mBitmapFaceRGB != null) {
                    faceInfoTracks[idx].mBitmapFaceRGB = null;
                }
                if (faceInfoTracks[idx].mBitmapFaceIR != null) {
                    faceInfoTracks[idx].mBitmapFaceIR = null;
                }
                if (faceInfoTracks[idx].mfaceFeature != null && faceInfoTracks[idx].mfaceFeature.mBitmapFace != null) {
                    faceInfoTracks[idx].mfaceFeature.mBitmapFace = null;
                }
                faceInfoTracks[idx] = null;
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    // Returns 1 if any liveness, verify or ID change flag was set, and clears those flags.
    private int checkAndClearChangedFlags() {
        int changed = 0;
        faceInfoLock.readLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if (faceInfoTracks[idx] != null) {
                if (faceInfoTracks[idx].flgLivenessChanged == 1) {
                    changed = 1;
                    faceInfoTracks[idx].flgLivenessChanged = 0;
                }
                if (faceInfoTracks[idx].flgVerifyChanged == 1) {
                    changed = 1;
                    faceInfoTracks[idx].flgVerifyChanged = 0;
                }
                if (faceInfoTracks[idx].flgIDProChanged == 1) {
                    changed = 1;
                    faceInfoTracks[idx].flgIDProChanged = 0;
                }
            }
        }
        faceInfoLock.readLock().unlock();
        return changed;
    }

    private int getSetIDProFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgSetIDPro;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    private int setFaceFeature(int idx, mipsFaceFeature mfaceFeature) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].mfaceFeature = mfaceFeature;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private mipsFaceFeature getFaceFeature(int idx) {
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.readLock().unlock();
                return null;
            }
            mipsFaceFeature mfaceFeature = faceInfoTracks[idx].mfaceFeature;
            faceInfoLock.readLock().unlock();
            return mfaceFeature;
        }
        faceInfoLock.readLock().unlock();
        return null;
    }

    private int setIDProResult(int idx, mipsFaceFeature mfaceFeature) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].flgIDProChanged = 1;
            faceInfoTracks[idx].flgSetIDPro = 1;
            // A null feature keeps the slot's previous feature, but the ID flags are still set.
            if (mfaceFeature != null) {
                faceInfoTracks[idx].mfaceFeature = mfaceFeature;
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    // A hackness score below liveFaceThreshold counts as live.
    private int setLivenessResult(int idx, int trackId, float mhacknessScore) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            if (trackId != faceInfoTracks[idx].FaceTRrackID) {
                Log.i("mipsFaceTrackLivenessV1", "face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfoTracks[idx].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].flgLivenessChanged = 1;
            faceInfoTracks[idx].flgSetLiveness = 1;
            faceInfoTracks[idx].mhacknessScore = mhacknessScore;
            faceInfoTracks[idx].livenessDetecting = 0;
            // Example: 0.5 marks the face live, and 0.98 or more marks it not live. The detecting
            // flag is cleared in both cases.
            if (mhacknessScore < liveFaceThreshold) {
                faceInfoTracks[idx].flgLiveness = 1;
            } else {
                faceInfoTracks[idx].flgLiveness = 0;
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    // A score of at least glassesScoreThreshold counts as live.
    private int setLivenessResultAlt(int idx, int trackId, float mhacknessScore) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            if (trackId != faceInfoTracks[idx].FaceTRrackID) {
                Log.i("mipsFaceTrackLivenessV1", "face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfoTracks[idx].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].flgLivenessChanged = 1;
            faceInfoTracks[idx].flgSetLiveness = 1;
            faceInfoTracks[idx].mhacknessScore = mhacknessScore;
            faceInfoTracks[idx].livenessDetecting = 0;
            // Example: 0.8 marks the face live, and 0.79 marks it not live.
            if (mhacknessScore >= glassesScoreThreshold) {
                faceInfoTracks[idx].flgLiveness = 1;
            } else {
                faceInfoTracks[idx].flgLiveness = 0;
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int setLivenessTimeDebug(int idx, Long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebug = time;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int setLivenessDetecting(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].livenessDetecting = 1;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int setLivenessTimeDebugDetect(int idx, Long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebugDetect = time;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int setGreyPaperResult(int idx, double isGreyPaper, Long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebugGrey = time;
            faceInfoTracks[idx].isGreyPaper = isGreyPaper;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int setColorPaperResult(int idx, double isColorPaper, Long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebugColor = time;
            faceInfoTracks[idx].isColorPaper = isColorPaper;
            // Also stores bestSimilarity as the slot's liveness score.
            faceInfoTracks[idx].livenessScore = bestSimilarity;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private Bitmap copyFaceBitmapIR(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            // Returns a new bitmap built from the slot's IR bitmap while the lock is held, so the
            // slot's bitmap cannot be replaced during the copy.
            Bitmap bitmap = Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceIR);
            faceInfoLock.writeLock().unlock();
            return bitmap;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    /**
     * Returns the slot's own bitmap object, not a copy. A later setFaceBitmapIR replaces it in the
     * slot.
     */
    final Bitmap getFaceBitmapIR(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap mBitmapFaceIR = faceInfoTracks[idx].mBitmapFaceIR;
            faceInfoLock.writeLock().unlock();
            return mBitmapFaceIR;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    private void setFaceBitmapIR(int idx, Bitmap mBitmapFaceIR) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[idx].mBitmapFaceIR = mBitmapFaceIR;
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Returns the slot's own RGB bitmap object, not a copy.
     */
    final Bitmap getFaceBitmapRGB(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap mBitmapFaceRGB = faceInfoTracks[idx].mBitmapFaceRGB;
            faceInfoLock.writeLock().unlock();
            return mBitmapFaceRGB;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    final Bitmap copyFaceBitmapRGB(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceRGB);
            faceInfoLock.writeLock().unlock();
            return bitmap;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    private void setFaceBitmapRGB(int idx, Bitmap mBitmapFaceRGB) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[idx].mBitmapFaceRGB = mBitmapFaceRGB;
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoLock.writeLock().unlock();
    }

    // Returns the last slot whose liveness detection is still running, or -1.
    private int findDetectingFace() {
        int found = -1;
        faceInfoLock.readLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            // The scan does not stop at a match, so the highest matching index wins.
            if (faceInfoTracks[idx] != null && faceInfoTracks[idx].livenessDetecting == 1) {
                found = idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return found;
    }

}

package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import com.cv.faceapi.CvFace;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.FarnebackOpticalFlow;

/**
 * Face tracking and liveness front end: per-face state lives in faceInfoTracks and is guarded by
 * faceInfoLock, while native handles are created once in the five-argument mipsInit and reused on
 * later calls.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
    int channelCount = 3;
    int detectMode = 1;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private FarnebackOpticalFlow opticalFlow;
    int flgVerifyMode = 2;
    private int faceUpdateMode = 0;
    private int pendingCount = 0;
    /**
     * Every accessor below takes this lock and releases it on each return path; an early return
     * added without an unlock would block all other accessors.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    private float ageThreshold = 15.0f;
    private float livenessMinPitch = -15.0f;
    private int maxFaceTrackCount = 2;
    int bufferWidth = 0;
    int bufferHeight = 0;
    int detectRound = 0;
    int errorCount2 = 0;
    Thread featureThread;
    /**
     * featureThread waits on initLatch and then counts down readyLatch, so readyLatch opens only
     * after initLatch has been released.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);
    final CountDownLatch readyLatch = new CountDownLatch(1);
    float livenessScoreThreshold = 0.98f;
    float liveSimilarity = 0.8f;
    int detectFaceLimit = 5;
    private String licPath = null;
    private int featureFlags = 1114112;
    int bufferSize = 2048;
    String gModelFile = "model_g.bin";
    String cModelFile = "model_c.bin";
    /**
     * Static, so every instance shares one native object, and the native init runs once per
     * process rather than once per instance.
     */
    static mipsFaceProNative faceProNative = null;
    private static boolean nativeInitialized = false;
    private mipsHandleResult trackHandle;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    mipsHandleResult livenessHandle = null;
    private static String modelDir = "/system/smdt/idcheck_models/";
    Context context;
    int runState = 0;
    mipsHandleResult alignHandle;
    private NV21ToBitmap nv21Converter = null;

    /**
     * Returns the mean of the positive Sobel responses over the first w*h samples, e.g. a sum of
     * 300 over 3 positive samples gives 100.0.
     */
    private double faceSharpness(Bitmap originalBitmap, CvFace cvFace) {
        int w = cvFace.mCvFaceRect.width();
        int h = cvFace.mCvFaceRect.height();

        //convert RGB to grayscale
        Mat rgbaMat = new Mat();
        Mat grayMat = new Mat();
        Utils.bitmapToMat(originalBitmap, rgbaMat);
        Imgproc.cvtColor(rgbaMat, grayMat, Imgproc.COLOR_RGB2GRAY);
        byte grayArray[] = new byte[w * h];
        grayMat.get(0, 0, grayArray);

        Mat edgeMat = new Mat();
        Imgproc.Sobel(grayMat, edgeMat, CvType.CV_16U, 1, 1);

        int w2 = grayMat.cols();
        int h2 = grayMat.rows();
        int edge_w = edgeMat.cols();
        int edge_h = edgeMat.rows();
        short radarray[] = new short[w * h];
        edgeMat.get(0, 0, radarray);
        long sum = 0;
        int total = 0;

        for (int i = 0; i < w * h; i++) {
            // Zero and negative samples are left out of both the sum and the count.
            if (radarray[i] > 0) {
                sum += (long) radarray[i];
                total++;
            }
        }
        // When no sample is positive, total stays 0 and 0.0/0 gives NaN instead of throwing.
        double sharpvalue = (double)sum/total;
        return sharpvalue;
    }
    /**
     * Returns -1 when the native init fails and 2 on success or when it already ran; the flag is
     * set only on success, so a failed call is retried next time.
     */
    public static int mipsAt24Init(Context context) {
        if (faceProNative == null) {
            faceProNative = new mipsFaceProNative();
        }

        if (nativeInitialized == false) {
            String front_path = context.getFilesDir().getAbsolutePath();
            int ret = faceProNative.NativeInit_v(context, "VA-ESCS-11122A-B00.lic", front_path);
			Log.d("devtrace","mipsAt24Init  ret:"+ret);
            if(ret < 0){
                return -1;
            }
            nativeInitialized = true;
        }

        return 2;
    }

    /**
     * nv21Converter is created in the five-argument mipsInit, so calling this before that init
     * throws a NullPointerException.
     */
    public Bitmap yuvToBitmap(byte[] yuvData, int frameWidth, int frameHeight, int jpgQuality) {
        return nv21Converter.nv21ToBitmap(yuvData, frameWidth, frameHeight);
    }

    /**
     * This overload creates no handles and always returns 0; only the five-argument overload sets
     * the tracker up.
     */
    @Override
    public int mipsInit(Context context, String key) {
        return 0;
    }

    @Override
    public int mipsInit(Context context, String key, int mode) {
        return 0;
    }

    /**
     * Creates each native handle only while its field is null, so a repeated call reuses what
     * exists. On a failure the handle's own result code is returned and the field is reset, so the
     * next call retries from that step. Handles created earlier are kept.
     */
    @Override
    public int mipsInit(Context context, int format, int rotation, String key, int mode) {

        int ret = FileUtil.copyModelFile(context);
        if(ret < 0){
            return ret;
        }
        // SDK version 2 adds bit 0x200 to featureFlags; any other version adds 0x100.
        if (mipsFaceProNative.SDK_VERSION == 2) {
            featureFlags = featureFlags | 0x200;
            bufferSize = featureFlags | 0x200;
        }
        else {
            featureFlags = featureFlags | 0x100;
            bufferSize = featureFlags | 0x100;
        }

        // A failed model copy returns -14 for the g model and -15 for the c model, which tells the
        // two apart from native error codes.
        ret = FileUtil.copyFilefrAsset(context ,gModelFile);
        if(ret < 0){
            return -14;
        }
        ret = FileUtil.copyFilefrAsset(context ,cModelFile);
        if(ret < 0){
            return -15;
        }

        if (nativeInitialized == false) {
            ret = mipsAt24Init(context);
            // The flag is checked rather than ret because mipsAt24Init sets the flag only when the
            // native init succeeds.
            if (nativeInitialized == false ) {
                return -1;
            }
        }

        if (trackHandle == null) {
            ret = initTracker();
            if (ret != 0) {
                // The code is read from trackHandle, so initTracker must leave a handle object in
                // place even when it fails.
                int error = trackHandle.mResultCode;
                trackHandle = null;
                return error;
            }
        }

        if (verifyHandle == null) {
            long startTime = System.currentTimeMillis();
            verifyHandle = faceProNative.verifyCreateHandle(modelDir + "M_Verify_2.60.3_v1.model");
            long endTime = System.currentTimeMillis();
            Log.d("mipsFaceTrackLivenessV2", "mipsInit verifyCreateHandle take time :" + (endTime - startTime));
            // A zero native handle means creation failed; mResultCode still carries the reason.
            if (verifyHandle.getHandle() == 0L) {
                int error = verifyHandle.mResultCode;
                verifyHandle = null;
                return error;
            }
        }

        if (alignHandle == null) {
            ret = initAttributeModel();
            if (ret!= 0) {
                int error = alignHandle.mResultCode;
                alignHandle = null;
                return error;
            }
        }

        if (detectHandle == null) {
            String trackModelPath = modelDir + "M_Video_Detect_Alignment_Track_2.9.8.model";
            String SmallFaceAlignModelPath = modelDir + "M_Detect_Hunter_LargeFace_Gray_11.0.0_v1.model";
            long startTime = System.currentTimeMillis();
            detectHandle = faceProNative.detectCreateHandle(trackModelPath, SmallFaceAlignModelPath);
            long endTime = System.currentTimeMillis();
            Log.d("mipsFaceTrackLivenessV2", "mipsInit detectCreateHandle take time :" + (endTime - startTime));
            if (detectHandle.getHandle() == 0L) {
                int error = detectHandle.mResultCode;
                detectHandle = null;
                return error;
            }
        }

        if (livenessHandle == null) {
            String livenessModelPath = modelDir + "M_FaceScore_Liveness_7.59.0_v1.model";
            // mode 1: single liveness, mode 2: dual liveness (if supported)
            if (mode == 1) {
                long startTime = System.currentTimeMillis();
                livenessHandle = faceProNative.createSingleliveness(livenessModelPath, 0);
                long endTime = System.currentTimeMillis();
                Log.d("mipsFaceTrackLivenessV2", "mipsInit createSingleliveness take time :" + (endTime - startTime));
                if (livenessHandle.getHandle() == 0L) {
                    int error = livenessHandle.mResultCode;
                    livenessHandle = null;
                    return error;
                }
            } else if (mode == 2) {
                // In mode 2 without dual support, and in any mode other than 1 or 2, no liveness
                // handle is created and init still returns 0.
                if (mipsFaceProNative.isSupportDuallivess()) {
                    long startTime = System.currentTimeMillis();
                    livenessHandle = faceProNative.createDualliveness(livenessModelPath, 0);
                    long endTime = System.currentTimeMillis();
                    Log.d("mipsFaceTrackLivenessV2", "mipsInit createDualliveness take time :" + (endTime - startTime));
                    if (livenessHandle.getHandle() == 0L) {
                        int error = livenessHandle.mResultCode;
                        livenessHandle = null;
                        return error;
                    }
                }
            }
        }

        // Mode 1 pins the verify mode to 1; any other mode is stored unchanged, and pendingCount
        // starts equal to it.
        if (mode == 1) {
            licPath = "license_facepro_liveness.lic";
            flgVerifyMode = 1;
            pendingCount = flgVerifyMode;
        } else {
            licPath = "license_facepro.lic";
            flgVerifyMode = mode;
            pendingCount = flgVerifyMode;
        }

        if (faceInfoTracks == null) {
            initFaceInfoTracks();
        }
        final int verifyMode = mode;
        this.context = context;
        // Rotation 90, 180 and 270 map to detectMode 2, 4 and 8; any other value keeps the current
        // detectMode, which starts at 1.
        if (rotation == 90) {
            detectMode = 2;
        }
        else if (rotation == 180) {
            detectMode = 4;
        }
        else if (rotation == 270) {
            detectMode = 8;
        }
        mipsSetMaxFaceTrackCnt(maxFaceTrackCount);

        // On SDK version 1 the age threshold and minimum liveness pitch widen from 15 to 20, and
        // the track period is set to 7.
        if (mipsFaceProNative.SDK_VERSION == 1) {
            ageThreshold = 20.0f;
            livenessMinPitch = -20.0f;
            mipsSetTrackPeriod(7);
        }

        nv21Converter = new NV21ToBitmap(context);
        if (nv21Converter == null) {
            Log.e("mipsFaceTrackLivenessV2", "mipsInit: mNv21ToBitmap == null");
            return -100;
        }

        // Started only once per instance. Its priority is NORM_PRIORITY - 2, i.e. 3. An interrupt
        // while waiting ends the thread without counting readyLatch down.
        if (featureThread == null) {
            featureThread = new Thread() {
                @Override
                public void run() {
                    setPriority(Thread.NORM_PRIORITY - 2);
                    setName("FaceTrackFeatureProThr");
                    Log.d("mipsFaceTrackLivenessV2", "Start FaceTrack FeatureProThr tid=" + getId() + ", mode=" + verifyMode);
                    try {
                        initLatch.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    readyLatch.countDown();
                }
            };

            featureThread.start();
        }

        return 0;
    }

    /**
     * Linear scan of the first mNativeFaceTrackDataFacesCnt slots for trackID. Returns -1 when the
     * count is 0 or negative, or when nothing matches. The count must not exceed the array length.
     */
    private int findTrackIndex(int trackID, int mNativeFaceTrackDataFacesCnt) {
        this.faceInfoLock.readLock().lock();
        if(mNativeFaceTrackDataFacesCnt <= 0) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        } else {
            for(int i = 0; i < mNativeFaceTrackDataFacesCnt; ++i) {
                if(this.faceInfoTracks[i] != null && trackID == this.faceInfoTracks[i].FaceTRrackID) {
                    this.faceInfoLock.readLock().unlock();
                    return i;
                }
            }
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }



    /**
     * Getters of this form return -1 both for an index out of range and for an empty slot, so they
     * cannot be told apart from a stored -1.
     */
    private int getFlgSetAttr(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].flgSetAttr;
            }
            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    private int getIsMask(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].isMask;
            }
            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }




    /**
     * Replaces the slot's point array on every call, so points from a previous frame never
     * survive. The copy loop expects no more points in the result than the array holds.
     */
    private int setFacePoints(int index, mipsDetectResult result) {
        this.faceInfoLock.writeLock().lock();

        if(index >= 0 && index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            if(this.faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            } else {

                if((featureFlags| 0x200) != 0 ){
                    faceInfoTracks[index].facePoint = new PointF[106];
                }else {
                    faceInfoTracks[index].facePoint = new PointF[21];
                }

                for(int i = 0; i < result.getPointsArray().size(); ++i) {
                   this.faceInfoTracks[index].facePoint[i] = new PointF(result.getPointsArray().get(i).x, result.getPointsArray().get(i).y);
                }

                this.faceInfoLock.writeLock().unlock();
                return 0;
            }
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }



    /**
     * Saves the current rect as faceRectLastFrame before overwriting it, so updateFaceMotion sees
     * the previous frame and the new frame; swapping the two steps would compare the new rect with
     * itself.
     */
    private int updateFaceRect(int index, mipsDetectResult result){
        this.faceInfoLock.writeLock().lock();

        if(index >= 0 && index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            if(this.faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].faceRectLastFrame.top = faceInfoTracks[index].faceRect.top;
                faceInfoTracks[index].faceRectLastFrame.bottom = faceInfoTracks[index].faceRect.bottom;
                faceInfoTracks[index].faceRectLastFrame.left = faceInfoTracks[index].faceRect.left;
                faceInfoTracks[index].faceRectLastFrame.right = faceInfoTracks[index].faceRect.right;

                this.faceInfoTracks[index].faceRect.top = result.getRect().top;
                this.faceInfoTracks[index].faceRect.bottom = result.getRect().bottom;
                this.faceInfoTracks[index].faceRect.left = result.getRect().left;
                this.faceInfoTracks[index].faceRect.right = result.getRect().right;

                faceInfoTracks[index].mfaceScore = result.getScore();
                faceInfoTracks[index].mYaw = result.getYaw();
                faceInfoTracks[index].mPitch = result.getPitch();
                faceInfoTracks[index].mRoll = result.getRoll();
                updateFaceMotion(index);
                if((faceUpdateMode == 1)){
                    // setFacePoints takes the write lock again while this thread already holds it;
                    // ReentrantReadWriteLock lets the owning writer re-acquire it.
                    setFacePoints(index,result);
                }
                this.faceInfoLock.writeLock().unlock();
                return 0;
            }
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }


    private int getFlgSetVIP(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].flgSetVIP;
            }
            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Unlike the other getters, an index out of range gives -2 here, which keeps it distinct from
     * the -1 returned for an empty slot.
     */
    private int getFaceIdxDB(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].FaceIdxDB;
            }
            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -2;
        }
    }

    private int getFlgLiveness(int idx) {
        this.faceInfoLock.readLock().lock();

        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].flgLiveness;
            }

            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    private int getFlgSetLiveness(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].flgSetLiveness;
            }

            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Overwrites the slot unconditionally, dropping any face already stored there; an index out of
     * range is ignored without an error.
     */
    private void createFaceTrack(int index, int trackID) {
        this.faceInfoLock.writeLock().lock();
        if (index >= 0 && index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoTracks[index] = new mipsFaceInfoTrack(trackID, -1, 0.0f);
            this.faceInfoLock.writeLock().unlock();
        } else {
            this.faceInfoLock.writeLock().unlock();
        }
    }

    /**
     * Empties every slot whose flgInUse is 0, and drops its bitmap references before the slot
     * itself is discarded.
     */
    private void releaseInactiveFaces() {
        this.faceInfoLock.writeLock().lock();
        for(int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; ++idx) {
            if(this.faceInfoTracks[idx] != null && this.faceInfoTracks[idx].flgInUse == 0) {
                if(this.faceInfoTracks[idx].mBitmapFaceRGB != null) {
                    this.faceInfoTracks[idx].mBitmapFaceRGB = null;
                }

                if(this.faceInfoTracks[idx].mBitmapFaceIR != null) {
                    this.faceInfoTracks[idx].mBitmapFaceIR = null;
                }

                if(this.faceInfoTracks[idx].mfaceFeature != null) {
                    if(this.faceInfoTracks[idx].mfaceFeature.mBitmapFace != null) {
                        this.faceInfoTracks[idx].mfaceFeature.mBitmapFace = null;
                    }
                }

                this.faceInfoTracks[idx] = null;
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Returns 1 when any face has a liveness, verify or ID change pending, and clears those flags,
     * so each change is reported only once.
     */
    private int consumeChangedFlags() {
        int flgNeedUpdate = 0;
        faceInfoLock.readLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; ++idx) {
            if (this.faceInfoTracks[idx] != null) {
                if (this.faceInfoTracks[idx].flgLivenessChanged == 1) {
                    flgNeedUpdate = 1;
                    this.faceInfoTracks[idx].flgLivenessChanged = 0;
                }

                if (this.faceInfoTracks[idx].flgVerifyChanged == 1) {
                    flgNeedUpdate = 1;
                    this.faceInfoTracks[idx].flgVerifyChanged = 0;
                }

                if (this.faceInfoTracks[idx].flgIDProChanged == 1) {
                    flgNeedUpdate = 1;
                    this.faceInfoTracks[idx].flgIDProChanged = 0;
                }
            }
        }
        faceInfoLock.readLock().unlock();
        return flgNeedUpdate;
    }

    private int getFlgSetIDPro(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            int ret_id = -1;
            if(this.faceInfoTracks[idx] != null) {
                ret_id = this.faceInfoTracks[idx].flgSetIDPro;
            }
            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    private int setFaceFeature(int idx, mipsFaceFeature feature) {
        this.faceInfoLock.writeLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            }

            this.faceInfoTracks[idx].mfaceFeature = feature;
            this.faceInfoLock.writeLock().unlock();
            return 0;
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }

    private mipsFaceFeature getFaceFeature(int idx) {
        this.faceInfoLock.readLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.readLock().unlock();
                return null;
            }

            mipsFaceFeature ret_id = this.faceInfoTracks[idx].mfaceFeature;
            this.faceInfoLock.readLock().unlock();
            return ret_id;
        } else {
            this.faceInfoLock.readLock().unlock();
            return null;
        }
    }

    /**
     * Marks the ID result as set and changed even when feature is null; a null feature keeps the
     * feature already stored.
     */
    private int setIDProFeature(int idx, mipsFaceFeature feature) {
        this.faceInfoLock.writeLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            }

            this.faceInfoTracks[idx].flgIDProChanged = 1;
            this.faceInfoTracks[idx].flgSetIDPro = 1;
            if(feature != null) {
                this.faceInfoTracks[idx].mfaceFeature = feature;
            }

            this.faceInfoLock.writeLock().unlock();
            return 0;
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }

    /**
     * Writes only when the slot still holds trackID, since createFaceTrack may have reused the
     * slot for another face after the feature work began. A time of 0 leaves the debug time
     * unchanged.
     */
    private int setFeatureForTrack(int idx, int trackID, mipsFaceFeature feature, long time) {
        this.faceInfoLock.writeLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            }

            if(trackID == this.faceInfoTracks[idx].FaceTRrackID) {
                this.faceInfoTracks[idx].flgIDProChanged = 1;
                this.faceInfoTracks[idx].flgSetIDPro = 1;
                if(feature != null) {
                    this.faceInfoTracks[idx].mfaceFeature = feature;
                }

                if(time != 0L) {
                    this.faceInfoTracks[idx].mFeatureTimeDebug = time;
                }

                this.faceInfoLock.writeLock().unlock();
                return 0;
            } else {
                Log.i("mipsFaceTrackLivenessV2", "trackID != mFaceTrackIdIdxDBLiveness[idx].FaceTRrackID");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            }
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }


    /**
     * A score below livenessScoreThreshold sets flgLiveness to 1, e.g. 0.5 gives 1 and 0.99 gives
     * 0 with the default 0.98. livenessDetecting is cleared so the face can be checked again.
     */
    private int applyLivenessResult(int idx, int trackID, float score) {
        this.faceInfoLock.writeLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            }

            if(trackID != this.faceInfoTracks[idx].FaceTRrackID) {
                Log.i("mipsFaceTrackLivenessV2", "face not existtrackID: " + trackID + "FaceTRrackID: " + this.faceInfoTracks[idx].FaceTRrackID);
                this.faceInfoLock.writeLock().unlock();
                return -1;
            } else {

                this.faceInfoTracks[idx].flgLivenessChanged = 1;
                this.faceInfoTracks[idx].flgSetLiveness = 1;
                this.faceInfoTracks[idx].mhacknessScore = score;
                this.faceInfoTracks[idx].livenessDetecting = 0;
                Log.i("devtrace","setFaceLiveness , hacknessScore:"+score+", LIVENESS_SCORE_THRESHOLD:"+livenessScoreThreshold);
                if(score < livenessScoreThreshold) {
                    this.faceInfoTracks[idx].flgLiveness = 1;
                } else {
                    this.faceInfoTracks[idx].flgLiveness = 0;
                }

                this.faceInfoLock.writeLock().unlock();
                return 0;
            }
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }

    /**
     * Compares in the opposite direction from applyLivenessResult: a score at or above
     * liveSimilarity sets flgLiveness to 1, e.g. 0.8 gives 1 and 0.79 gives 0 with the default
     * 0.8.
     */
    private int applyStrictLivenessResult(int idx, int tworkID, float score) {
        this.faceInfoLock.writeLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            }

            if(tworkID != this.faceInfoTracks[idx].FaceTRrackID) {
                Log.i("mipsFaceTrackLivenessV2", "face not existtrackID: " + tworkID + "FaceTRrackID: " + this.faceInfoTracks[idx].FaceTRrackID);
                this.faceInfoLock.writeLock().unlock();
                return -1;
            } else {

                this.faceInfoTracks[idx].flgLivenessChanged = 1;
                this.faceInfoTracks[idx].flgSetLiveness = 1;
                this.faceInfoTracks[idx].mhacknessScore = score;
                this.faceInfoTracks[idx].livenessDetecting = 0;
                if(score >= this.liveSimilarity) {
                    this.faceInfoTracks[idx].flgLiveness = 1;
                } else {
                    this.faceInfoTracks[idx].flgLiveness = 0;
                }

                this.faceInfoLock.writeLock().unlock();
                return 0;
            }
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }

    /**
     * Adds to the running total instead of replacing it. A null time throws on unboxing while the
     * write lock is held.
     */
    private int addLivenessTimeDebug(int idx, Long time) {
        this.faceInfoLock.writeLock().lock();
        if(idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if(this.faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                this.faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                this.faceInfoTracks[idx].LivenessTimeDebug += time.longValue();
                this.faceInfoLock.writeLock().unlock();
                return 0;
            }
        } else {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
    }

}

package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsAttributeResult;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.SVM;
import org.opencv.video.FarnebackOpticalFlow;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import com.alibaba.fastjson.JSON;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsSearchResultNative;
import com.cv.faceapi.CvFace;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.opencv.core.CvType;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Size;
import org.opencv.features2d.ORB;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FastFeatureDetector;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase
{
    int pixelFormat = 3;
    int trackOrientation = 1;

    mipsFaceInfoTrack[] faceInfoTracks = null;
    private FarnebackOpticalFlow opticalFlow;
    private int frameWidth, frameHeight;
    //第二路图像尺寸
    private int frameSetWidth;
    private int frameSetHeight;
    private int bufferWidth2;
    private int trackState;
    int vipVerifyEnabled  = 0;
    int faceLivenessMode = 2;
    private int keyPointUpdateEnabled = 0;
    private int faceLivenessModeAtInit = 0;
    int idFeatureEnabled = 0;

    private int flgNeedUpdate;
    private int faceCount = 0;

    private int detectCount = 0;
    int refreshLivenessEnabled = 1;
    int refreshVipEnabled = 0;
    private int rollOffset = 0;

    private int dbCount = 0;
    //底库人数
    private int dbFaceCount = 0;
    private int currentUserPriority = -1;
    private int currentUserIndex = -1;

    /**
     * This guards faceInfoTracks. The setters in this class only ever take its write lock.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();

    //线程同步锁
    Lock featureLock = new ReentrantLock();
    Lock detectLock  = new ReentrantLock();
    //线程锁
    private Lock trackLock = new ReentrantLock();
    private float maxYaw = 30.0f;
    private float minYaw = -30.0f;
    private float maxPitch = 25.0f;
    private float minPitch = -25.0f;
    private float maxRoll = 30.0f;
    private float minRoll = -30.0f;
    float similarityThreshold = 0.83f;
    private float faceScoreThreshold = 0.50f;
    private float maxScore = 0.99f;
    private float matchThreshold = 0.99f;
    private float vipYawAngle = 15;

    private float vipYawAngleNeg = -15;
    private float vipPitchAngle = 15;

    private float vipPitchAngleNeg =  -15;
    private float vipRollAngle = 15;

    private float vipRollAngleNeg = -15;
    private float vipFaceScoreThreshold = 0.80f;
    private float sharpThreshold = 9.9f;

    private float eyeThreshold = 0.99f;
    private float verifyScoreThreshold = 0.70f;
    private  int maxFaceTrackCount = 2;

    private int qualityMin = 80;
    private int livenessFaceWidthThreshold = 90;

    private int vipFaceWidthThreshold = 90;

    private int picFaceWidthThreshold = 90;
    private float picYawAngle = 15;
    private float picYawAngleNeg = -15;
    private float picPitchAngle = 15;
    private float picPitchAngleNeg =-15;
    private float picRollAngle = 15;

    private float picRollAngleNeg = -15;

    private int faceWidthThreshold = 100;
    private int maxBitmapWidth  = 4096;
    private int maxBitmapHeight = 2688;

    private int refreshRectEnabled = 1;
    private static final String LOG_TAG = "mipsFaceTrackLivenessV2";
    volatile int flgBusy = 0;
    private int lastSearchTime = 0;
    int livenessMode = 1;
    int irMatchTolerance = 100;
    byte[]  frameBuffer    = null;
    byte[]  frameBufferSet = null;
    int  bufferWidth  = 0;
    int  bufferHeight = 0;
    int irFrameWidth = 0;
    int irFrameHeight = 0;
    List<mipsDetectResult> livenessCandidates = new ArrayList();
    List<mipsDetectResult> vipCandidates = new ArrayList();
    private List<mipsDetectResult> cachedResults = new ArrayList();
    List<mipsDetectResult> idFeatureCandidates = new ArrayList();
    private int lastFaceCnt = 0;

    Thread featureThread;
    boolean running = false;

    /**
     * Each latch has a count of 1, so a single countDown releases every waiter.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);
    final CountDownLatch readyLatch = new CountDownLatch(1);
    float livenessScoreThreshold = 0.98f;
    float binocularLivenessThreshold = 0.8f;
    private List<FeatureInfoItem> featureInfoList;
    List<List> allFeatureList = new ArrayList();

    private int dbLimit = 10000;
    private ExecutorService executor;
    //活体检测次数上限
    int maxLivenessDetectCount = 2;
    private int slotCount;
    private String dbPath ;
    private int  dbState;
    private float similaritySetThreshold = 0.75f;
    long lastFeatureTime = 0;
    int dbLoadMode     = 0;
    private float  lastLivenessScore = 0;
    List<List> batchLists = new LinkedList<>();
    List<int[]> idIndexLists = new LinkedList<>();
    private int maxDbFaceCount = 20000;
    int topGroupLimit = 20000;
    int topGroupIndex = 0;
    private int maxFrequentCount =12000;
    int maxMidCount = 3000;
    private int midGroupStart = 1;
    private int midGroupEnd = 4;
    int maxLowCount = 3000;
    private int lowGroupIndex = 5;
    static FaceSearchDBManager faceDbManager = null;
    private final int MODE_FRAME = 1;
    private final int MODE_DB = 2;
    private final int MODE_ATTR = 3;
    private List<FeatureInfoItem> featureItemsA;
    private List<FeatureInfoItem> featureItemsB;
    private List<FeatureInfoItem> featureItemsC;
    private List<FeatureInfoItem> []featureItemsArray;
    private int dbMode = 0;
    private String dbName;
    private static boolean initialized = false;

    int detectFaceLimit = 5;
    private String licPath = null;
    private int trackConfig = 1114112;
    int detectorConfig = 2048;
    int livenessSaveImageEnabled = 0;
    private String aiLicPath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicPath = "/system/smdt/mipslist1.lic";
    private String systemLicPrefix = "/system/smdt/mipslist";
    private float faceMoveThreshold = 10.0f;
    private int faceMoveDetectState = 0;
    private int faceMoveRatioMode  = 1;
    private int faceMoveTimer = 2;
    int idCropEnabled = 0;
    int idCropBorderWidth = 0;
    private Mat grayMat = null;
    private Mat colorMat = null;
    SVM faceSvm = null;
    SVM histogramSvm = null;

    String gModelFile = "model_g.bin";
    String cModelFile = "model_c.bin";
    mipsLivedetect liveDetector = null;
    private mipsLiveDetectTFLite tfliteLiveDetector = null;
    int inputSize = 128;
    private static final String pbAssetPath       = "file:///android_asset/mn_v2_ori_128.pb";

    private static final String tfliteAssetName         = "mn_v2_128.tflite";

    int livenessType = 1;
    private int livenessFlag = 0;
    int livenessChannelCount = 2;
    private int maxVipVerifyCount = 10;
    private int lastTrackId = -1;
    private int lastFaceIndex = -1;

    static mipsFaceProNative faceProNative;
    private static boolean nativeInitialized = false;
    private mipsHandleResult trackHandle;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    mipsHandleResult livenessHandle = null;

    private static String modelDir = "/system/smdt/idcheck_models/";
    private int modelFlag = 1;
    Context context;

    private int faceVerifyAreaState = 0;
    private int trackBlankFrameNext = 0;

    private Rect verifyArea;
    private int verifyAreaAutoReset = 0;
    private byte[] blankFrame = null;
    int blankFrameWidth = 0;
    int blankFrameHeight = 0;
    int trackState2 = 0;
    List<mipsDeleteResult> deleteResults = new ArrayList<>();
    int mirrorFeatureUsed = 0;
    int mirrorFrameEnabled = 0;
    /**
     * Field initialisers run in declaration order, so this copies maxVipVerifyCount (10). If this line
     * is moved above that field, it will read 0.
     */
    int mirrorFrameNum = maxVipVerifyCount;
    float maskSimilarityThreshold = 0.7f;
    mipsHandleResult attributeHandle;
    int faceAttrEnabled = 1;
    List<mipsDetectResult> attrCandidates = new ArrayList<>();
    int refreshAttrEnabled = 0;
    private int vipFastMode = 0;
    private NV21ToBitmap nv21Converter = null;

    private int searchResultCapacity = 30;
    private int searchTopN = 10;


    /**
     * This needs the static faceProNative to exist already. A native handle of 0 means creation
     * failed and is reported as -1.
     */
    private int initTracker() {
        int trackerFlags = trackConfig;
        trackHandle = faceProNative.createTracker(modelDir + "M_Video_Detect_Alignment_Track_2.9.11.model", trackerFlags);

        if(trackHandle.getHandle() == 0)
            return -1;
        return 0;
    }

    /**
     * 初始化人脸属性分析模型
     */
    private int initAttributeModel() {
        // As with the tracker, a handle of 0 means the model did not load.
        attributeHandle = faceProNative.createAttribute(modelDir + "M_Attribute_Classify_2.8.2_v1.model", 0);
        if(attributeHandle.getHandle() == 0)
            return -1;
        else
            return 0;
    }

    private String copyAssetToSdcard(Context context, String assetsName) {
        String sdcardDir = Environment.getExternalStorageDirectory().getPath() + "/sensetime";
        String filePath = sdcardDir + "/" + assetsName;

        try {
            File fsdcardDir;
            File file;

            file = new File(filePath);
            // An existing copy is always deleted, so the asset is re-copied on every call. If the
            // delete fails, the method returns null instead of leaving the old file in place.
            if (file.exists()) {
                if (!file.delete())
                    return null;
            } else {
                // The parent directory only needs creating when the file is absent, since an
                // existing file implies its directory exists.
                fsdcardDir = file.getParentFile();
                if (null != fsdcardDir && !fsdcardDir.exists()) {
                    if (!fsdcardDir.mkdirs())
                        return null;
                }
            }


            InputStream myInput = context.getApplicationContext().getAssets().open(assetsName);
            OutputStream myOutput = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            // read returns -1 at end of stream, which ends the loop.
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }

            myInput.close();
            myOutput.close();

            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null means the copy failed, whether at delete, mkdirs or during I/O.
        return null;
    }

    /**
     * A null slot means "no face". The setters above rely on this and skip null slots.
     */
    private void initFaceInfoTracks() {
        faceInfoTracks = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            faceInfoTracks[i] = null;
        }
    }


    private void setFaceAttributes(int faceIndex, int flgSetAttr, int FaceTRrackID, mipsAttributeResult attributeResult, long faceattrTimeDebug) {
        // All setters take the write lock on faceInfoLock, so readers never see a slot
        // half-updated. Out-of-range indexes and empty (null) slots are ignored silently.
        faceInfoLock.writeLock().lock();
        if (faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null ) {
                // The slot at faceIndex can hold a different face by the time this result arrives,
                // so the write goes ahead only if the track ID still matches; otherwise the result
                // is logged and dropped.
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "
                            + FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {
                    faceInfoTracks[faceIndex].age = attributeResult.getAge();
                    faceInfoTracks[faceIndex].isMale = attributeResult.isMale();
                    faceInfoTracks[faceIndex].isEyeGlass = attributeResult.getEyeGlassScore();
                    faceInfoTracks[faceIndex].isSunGlass = attributeResult.getSunGlassScore();
                    faceInfoTracks[faceIndex].isMask = attributeResult.getMaskScore();
                    faceInfoTracks[faceIndex].race = attributeResult.getRace();
                    faceInfoTracks[faceIndex].isCalm = attributeResult.getCalmScore();
                    faceInfoTracks[faceIndex].isHappy = attributeResult.getHappyScore();
                    faceInfoTracks[faceIndex].isSad = attributeResult.getSadScore();
                    faceInfoTracks[faceIndex].isSuprised = attributeResult.getSurprisedScore();
                    faceInfoTracks[faceIndex].isAngry = attributeResult.getAngryScore();
                    faceInfoTracks[faceIndex].isBeard = attributeResult.getBeardScore();
                    faceInfoTracks[faceIndex].isScared = attributeResult.getZangjiangScore();
                    faceInfoTracks[faceIndex].faceattrTimeDebug = faceattrTimeDebug;

                    faceInfoTracks[faceIndex].flgSetAttr = flgSetAttr;
                    // flgAttrChanged is raised on every accepted write, even if the values are the
                    // same as before.
                    faceInfoTracks[faceIndex].flgAttrChanged = 1;
                    Log.d("searchFace:", "ID:" +faceInfoTracks[faceIndex].FaceTRrackID +",flgSetAttr:"+faceInfoTracks[faceIndex].flgSetAttr+",isMask:"+faceInfoTracks[faceIndex].isMask);
                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    private void setFaceSearchResult(
            int  faceIndex,
            int  flgSetVIP,
            int  faceIdxDB,
            int  FaceTRrackID,
            float maxSimilarity,
            long mVipSearchTimeDebug,
            String name,
            int serchFaceCount,
            String similaritySetStr

    ) {
        faceInfoLock.writeLock().lock();
        if (faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null ) {
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "
                            + FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {

                    faceInfoTracks[faceIndex].flgSetVIP = flgSetVIP;
                    faceInfoTracks[faceIndex].FaceIdxDB = faceIdxDB;
                    faceInfoTracks[faceIndex].flgVerifyChanged = 1;


                    faceInfoTracks[faceIndex].mfaceSimilarity = maxSimilarity;
                    // The search time is added to the slot's running total, so repeated searches
                    // on one track sum up, while name, similarity and counts are replaced.
                    faceInfoTracks[faceIndex].mVipSearchTimeDebug += mVipSearchTimeDebug;
                    faceInfoTracks[faceIndex].name = name;
                    faceInfoTracks[faceIndex].serchFaceCount = serchFaceCount;
                    faceInfoTracks[faceIndex].similaritySet = similaritySetStr;
                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    final void setFaceSearchResultMirror(
            int  faceIndex,
            int  flgSetVIP,
            int  faceIdxDB,
            int  FaceTRrackID,
            float maxSimilarity,
            long mVipSearchTimeDebug,
            String name,
            int serchFaceCount,
            String similaritySetStr,
            int flgMirror

    ) {
        faceInfoLock.writeLock().lock();
        if (faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null ) {
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "
                            + FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {


                        faceInfoTracks[faceIndex].flgMirror = flgMirror;

                        // The previous match is saved into the debug fields before it is
                        // overwritten, so the comparison below sets the new result against the old
                        // one. Example: an old similarity of 0.80 and a new one of 0.85 leave the
                        // debug pair at 0.85 and the new faceIdxDB; a new 0.70 keeps 0.80 and the
                        // old id.
                        faceInfoTracks[faceIndex].mDebugFaceIdxDB = faceInfoTracks[faceIndex].FaceIdxDB;
                        faceInfoTracks[faceIndex].mDebugFaceSimilarity = faceInfoTracks[faceIndex].mfaceSimilarity;

                        faceInfoTracks[faceIndex].flgSetVIP = flgSetVIP;
                        faceInfoTracks[faceIndex].FaceIdxDB = faceIdxDB;
                        faceInfoTracks[faceIndex].flgVerifyChanged = 1;


                        faceInfoTracks[faceIndex].mfaceSimilarity = maxSimilarity;
                        faceInfoTracks[faceIndex].mVipSearchTimeDebug += mVipSearchTimeDebug;
                        faceInfoTracks[faceIndex].name = name;
                        faceInfoTracks[faceIndex].serchFaceCount = serchFaceCount;
                        faceInfoTracks[faceIndex].similaritySet = similaritySetStr;

                    // A mirror result goes only into the mirror top-one fields. The normal debug
                    // pair then keeps the value saved just above.
                    if(flgMirror == 1) {
                        faceInfoTracks[faceIndex].mDebugMirrorTopOneFaceId = faceIdxDB;
                        faceInfoTracks[faceIndex].mDebugMirrorTopOneFaceSimilarity = maxSimilarity;
                    } else {
                        if(faceInfoTracks[faceIndex].mDebugFaceSimilarity < maxSimilarity) {
                            faceInfoTracks[faceIndex].mDebugFaceSimilarity = maxSimilarity;
                            faceInfoTracks[faceIndex].mDebugFaceIdxDB = faceIdxDB;
                        }
                    }
                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    private void setFaceSearchResultTopOne(
            int  faceIndex,
            int  flgSetVIP,
            int  faceIdxDB,
            int  FaceTRrackID,
            float maxSimilarity,
            long mVipSearchTimeDebug,
            String name,
            int serchFaceCount,
            String similaritySetStr,
            int TopOneId
    ) {
        faceInfoLock.writeLock().lock();
        if(faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null) {
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: " +
                            FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {

                    faceInfoTracks[faceIndex].flgSetVIP = flgSetVIP;
                    faceInfoTracks[faceIndex].FaceIdxDB = faceIdxDB;
                    faceInfoTracks[faceIndex].flgVerifyChanged = 1;


                    faceInfoTracks[faceIndex].mfaceSimilarity = maxSimilarity;
                    faceInfoTracks[faceIndex].mVipSearchTimeDebug += mVipSearchTimeDebug;
                    faceInfoTracks[faceIndex].name = name;
                    faceInfoTracks[faceIndex].serchFaceCount = serchFaceCount;
                    faceInfoTracks[faceIndex].similaritySet = similaritySetStr;
                    faceInfoTracks[faceIndex].topOneId = TopOneId;


                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    final void setFaceSearchResultFull(
            int  faceIndex,
            int  flgSetVIP,
            int  faceIdxDB,
            int  FaceTRrackID,
            float maxSimilarity,
            long mVipSearchTimeDebug,
            String name,
            int serchFaceCount,
            String similaritySetStr,
            int TopOneId,
            int flgMirrorTopOne
    ) {
        faceInfoLock.writeLock().lock();
        if(faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null) {
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: " +
                            FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {


                    faceInfoTracks[faceIndex].flgMirror = 0;

                    // Unlike the mirror variant, this one saves the previous topOneId, not
                    // FaceIdxDB, and it always clears flgMirror.
                    faceInfoTracks[faceIndex].mDebugFaceIdxDB = faceInfoTracks[faceIndex].topOneId;
                    faceInfoTracks[faceIndex].mDebugFaceSimilarity = faceInfoTracks[faceIndex].mfaceSimilarity;

                    faceInfoTracks[faceIndex].flgSetVIP = flgSetVIP;
                    faceInfoTracks[faceIndex].FaceIdxDB = faceIdxDB;
                    faceInfoTracks[faceIndex].flgVerifyChanged = 1;


                    faceInfoTracks[faceIndex].mfaceSimilarity = maxSimilarity;
                    faceInfoTracks[faceIndex].mVipSearchTimeDebug += mVipSearchTimeDebug;
                    faceInfoTracks[faceIndex].name = name;
                    faceInfoTracks[faceIndex].serchFaceCount = serchFaceCount;
                    faceInfoTracks[faceIndex].similaritySet = similaritySetStr;
                    faceInfoTracks[faceIndex].topOneId = TopOneId;

                    // The same rule as in the mirror setter, but keyed by TopOneId: a mirrored
                    // top-one replaces the mirror fields, and otherwise the debug pair keeps the
                    // higher of the old and new similarity.
                    if(flgMirrorTopOne == 1) {
                        faceInfoTracks[faceIndex].mDebugMirrorTopOneFaceId = TopOneId;
                        faceInfoTracks[faceIndex].mDebugMirrorTopOneFaceSimilarity = maxSimilarity;
                    } else {
                        if(faceInfoTracks[faceIndex].mDebugFaceSimilarity < maxSimilarity) {
                            faceInfoTracks[faceIndex].mDebugFaceSimilarity = maxSimilarity;
                            faceInfoTracks[faceIndex].mDebugFaceIdxDB = TopOneId;
                        }
                    }

                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * This updates only the match and its similarity; time, name and the similarity set are left
     * as they are.
     */
    private void setFaceSimilarity(
            int  faceIndex,
            int  flgSetVIP,
            int  faceIdxDB,
            int  FaceTRrackID,
            float maxSimilarity
    ) {
        faceInfoLock.writeLock().lock();
        if(faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null) {
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: " +
                            FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {

                    faceInfoTracks[faceIndex].flgSetVIP = flgSetVIP;
                    faceInfoTracks[faceIndex].FaceIdxDB = faceIdxDB;
                    faceInfoTracks[faceIndex].flgVerifyChanged = 1;


                    faceInfoTracks[faceIndex].mfaceSimilarity = maxSimilarity;

                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * This is the same as setFaceSimilarity, but it also adds searchvipTimeMs to the slot's
     * running total.
     */
    final void setFaceSearchTime(
            int  faceIndex,
            int  flgSetVIP,
            int  faceIdxDB,
            int  FaceTRrackID,
            float maxSimilarity,
            long searchvipTimeMs
    ) {
        faceInfoLock.writeLock().lock();
        if(faceIndex >= 0 && faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceIndex] != null) {
                if (FaceTRrackID != faceInfoTracks[faceIndex].FaceTRrackID) {
                    Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: " +
                            FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[faceIndex].FaceTRrackID);
                } else {

                    faceInfoTracks[faceIndex].flgSetVIP = flgSetVIP;
                    faceInfoTracks[faceIndex].FaceIdxDB = faceIdxDB;
                    faceInfoTracks[faceIndex].flgVerifyChanged = 1;


                    faceInfoTracks[faceIndex].mfaceSimilarity = maxSimilarity;
                    faceInfoTracks[faceIndex].mVipSearchTimeDebug += searchvipTimeMs;
                }
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    private boolean authorizeFromLicDir(String licDirPath) {
        File licDirFile = new File(licDirPath);
        if (licDirFile == null)
            return false;

        // listFiles returns null when the path is not a readable directory; that is treated as
        // "not authorised".
        File[] licFiles = licDirFile.listFiles();
        if (licFiles == null)
            return false;

        for (int i = 0; i < licFiles.length; ++i) {
            File licFile = licFiles[i];
            String licFileName = licFile.getName();
            if (licFileName.equals(".") || licFileName.equals(".."))
                continue;
            if (licFile.isDirectory())
                continue;

            int extensionPos = licFileName.lastIndexOf('.');
            // The extension must be non-empty. "a.lic" is accepted, while "lic", "a." and "a.LIC"
            // are skipped, because the comparison is case-sensitive.
            if (-1 < extensionPos && extensionPos < licFileName.length() - 1) {
                if (licFileName.substring(extensionPos + 1).equals("lic")) {
                    String licPath = licFile.getAbsolutePath();
                    // The first file that Auth.startAuthList accepts ends the scan. listFiles does
                    // not promise an order, so when several licences are present, which one wins
                    // is not fixed.
                    if (Auth.startAuthList(licPath))
                        return true;
                }
            }
        }

        return false;
    }

    /*
     * 以亮像素(>100)均值为阈值二值化人脸区域，返回高于阈值的像素比例
     * */
    private double calcBinocularRatio(byte[] mNV21Bytes, int width, int height, mipsDetectResult res) {
        // This returns 0 without touching OpenCV when crop_face gives no bitmap, so callers cannot
        // tell "no crop" apart from "no bright pixels".
        Rect faceRect = res.getRect();
        Bitmap cropBitmap = crop_face(mNV21Bytes, faceRect, width, height);
        if(cropBitmap == null)
            return 0;

        Mat srcMat = new Mat();
        Mat grey = new Mat();//用于存放灰度图
        Utils.bitmapToMat(cropBitmap, srcMat);
        Imgproc.cvtColor(srcMat, grey, Imgproc.COLOR_RGB2GRAY); // 转换为灰度图
        Mat showImage = new Mat();
        double thresh;
        int brightnessFloor = 100;
        int rgb = 0;
        int brightPixelCount = 0;
        int sum = 0;

        byte[] data = new byte[grey.cols() * grey.rows()];
        grey.get(0, 0, data);

        for(int i = 0; i < grey.cols() * grey.rows(); ++i) {
            rgb = data[i] & 255;
            if(rgb > brightnessFloor) {
                ++brightPixelCount;
                sum += rgb;
            }
        }

        // The threshold is the mean of the pixels brighter than 100, not of the whole face.
        // Example: pixels 50, 150 and 250 give brightPixelCount = 2 and sum = 400, so thresh = 200 and only the
        // 250 pixel turns white, because THRESH_BINARY keeps strictly greater values. If no pixel
        // is above 100, the mean of the whole grey image is used instead.
        if(brightPixelCount > 0) {
            thresh = (double)sum / brightPixelCount;
        } else {
            thresh = Core.mean(grey).val[0];
        }
        Imgproc.threshold(grey, showImage, thresh, 255, Imgproc.THRESH_BINARY);
        Log.i(LOG_TAG, " binocular:" + thresh);

        int w = showImage.cols();
        int h = showImage.rows();
        int whitePixelCount = 0;
        byte[] binData = new byte[w * h];
        showImage.get(0, 0, binData);

        for(int i = 0; i < w*h; ++i) {
            if(i >= w*h) {// 禁止越界
                Log.i(LOG_TAG, " binocular: !!!" + i + " " + w*h);
                break;
            }
            // THRESH_BINARY writes 255 into the 8-bit Mat, which reads back as the signed byte -1,
            // so "pixel < 0" counts exactly the pixels that came out white; a "== 255" test here
            // would never match.
            int pixel = binData[i];
            if(pixel < 0) {
                ++whitePixelCount;
            }
        }

        showImage.release();
        // This is the fraction of white pixels in the crop. Example: a 100x100 crop with 2500
        // white pixels gives 0.25. The result is in 0..1, and 0 is also what a failed crop
        // returns.
        double ratio = (double)whitePixelCount / (w*h);

        srcMat.release();
        grey.release();

        return ratio;
    }

    /*
     * 色调直方图峰值位置大于20返回1，否则返回0
     * */
    private double calcGreyScore(Bitmap cropBitmap) {
        Mat srcMat = new Mat();
        Mat hist = new Mat();
        Mat hsv = new Mat();
        Mat mask = new Mat();
        Utils.bitmapToMat(cropBitmap, srcMat);
        // The hsv Mat holds HSV here, and channel 0 below is hue. For 8-bit
        // input OpenCV stores hue as 0..179, so bins 180..255 of the 256-bin histogram stay empty.
        Imgproc.cvtColor(srcMat, hsv, Imgproc.COLOR_RGB2HSV); // 转化为HSV颜色空间
        List<Mat> hsvChannels = new ArrayList<Mat>();
        hsvChannels.add(hsv);
        MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels = new MatOfInt(0);
        // An empty mask makes calcHist count every pixel of the crop.
        Imgproc.calcHist(hsvChannels, channels, mask, hist, histSize, ranges);
        Log.i(LOG_TAG, " isGrey:size:"+hist.size()+" width:"+hist.width()+" cols:"+hist.cols()+" rows:"+hist.rows());
        int k = hist.rows()*hist.cols();
        if(k <= 0) return -1;
        double maxV = -1;
        int maxIdx = 0;
        // The histogram has one bin per row, so maxIdx is the hue bin with the most pixels. The
        // strict ">" keeps the lowest bin when two bins tie.
        for(int j = 0; j < hist.rows(); j++){
            double[] binValues = hist.get(j,0);
            for (int x = 0; x < binValues.length; x++) {
                if(binValues[x] > maxV){
                    maxV = binValues[x];
                    maxIdx = j;
                }
            }
        }
        Log.i(LOG_TAG, " "+maxIdx);
        // This returns 1 when the dominant hue bin is above 20, 0 when it is 20 or below, and -1
        // only when the histogram has no bins.
        if(maxIdx > 20) {
            return 1;
        } else {
            return 0;
        }
    }



	// 计算指定人脸区域UV平面的平均值（归一化到0~1）
	// imgYuv 图片内容，格式为YUV
	// rectFace 大图中的某一个指定人脸区域，超出图片的部分会被裁剪
	// imgWidth 大图宽度
	// imgHeight 大图高度
	private double measureFaceRegionBrightness(byte[] imgYuv, Rect rectFace, int imgWidth, int imgHeight)
	{
		if(rectFace.left>=rectFace.right || rectFace.top>=rectFace.bottom)
		{
			// -1 marks every failure; valid results lie in 0..1.
			return -1;//抓拍到的图片错误
		}
		if(imgYuv == null)
		{
			return -1;//抓拍到的图片错误
		}
		int blackLevel = 10;//低于此值的都认为是黑点
		int blackCount = 0;
		// The clamping writes back into the caller's Rect, so the caller sees the clipped bounds
		// afterwards.
		if(rectFace.right>imgWidth)
			rectFace.right = imgWidth;
		if(rectFace.bottom>imgHeight)
			rectFace.bottom = imgHeight;
		if(rectFace.left<0)
			rectFace.left = 0;
		if(rectFace.top<0)
			rectFace.top = 0;

		//边界对齐到偶数
		int left = rectFace.left/2*2;
		// Chroma is stored at half resolution in interleaved pairs, so left is rounded down and
		// right up to an even column; e.g. left 5, right 10 gives 4 and 10, a width of 6.
		int right = (rectFace.right+1)/2*2;
		int top = rectFace.top/2*2;
		int bottom = (rectFace.bottom+1)/2*2;
		int dstWidth = right-left;
		int dstHeight = bottom-top;
		int sizeSrc =imgWidth*imgHeight*2;
		int sizeDst =dstWidth*dstHeight*2;

		byte[] dstGrayInfo =new byte[(dstWidth)*(dstHeight)];
		byte[] dstUVInfo =new byte[(dstWidth)*(dstHeight)/2];

		int addrBaseSrc = 0;
		int addrBaseDst = 0;
		addrBaseSrc = top*imgWidth+left;
		addrBaseDst = 0;
		for(int h=0;h<dstHeight;h++)
		{
			// Stops before arraycopy would run past either buffer, returning -1 instead of
			// throwing.
			if(addrBaseSrc>sizeSrc
					|| (addrBaseSrc+dstWidth)>sizeSrc
					|| addrBaseDst>sizeDst
					|| (addrBaseDst+dstWidth)>sizeDst)
			{
				Log.e("mipsFaceTrackLivenessV2", "addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+sizeSrc+" dstWidth:"+dstWidth+" addrBaseDst:"+addrBaseDst+" sizeDst:"+sizeDst);
				Log.e("mipsFaceTrackLivenessV2", "rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);
				return -1;	//图像不正确
			}
			System.arraycopy(imgYuv, addrBaseSrc, dstGrayInfo, addrBaseDst, dstWidth);
			addrBaseSrc += imgWidth;
			addrBaseDst += dstWidth;
		}
		// The interleaved chroma plane starts after imgWidth*imgHeight luma bytes, and each of its
		// rows covers two luma rows; e.g. 640x480 with top 100, left 50 starts at 307200 + 50*640
		// + 50 = 339250.
		addrBaseSrc = imgWidth*imgHeight + (top/2*imgWidth + left);
		addrBaseDst = 0;
		//UV平面，行数减半
		for(int h=0;h<dstHeight/2;h++)
		{
			if(addrBaseSrc>sizeSrc
					|| (addrBaseSrc+dstWidth)>sizeSrc
					|| addrBaseDst>sizeDst
					|| (addrBaseDst+dstWidth)>sizeDst )
			{
				Log.e("mipsFaceTrackLivenessV2", "addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+sizeSrc+" dstWidth:"+dstWidth+" addrBaseDst:"+addrBaseDst+" sizeDst:"+sizeDst);
				Log.e("mipsFaceTrackLivenessV2", "rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);
				return -1;	//图像不正确
			}
			System.arraycopy(imgYuv, addrBaseSrc, dstUVInfo, addrBaseDst, dstWidth);
			addrBaseSrc += imgWidth;
			addrBaseDst += dstWidth;
		}

		int graySum = 0;
		int uvSum = 0;
		//开始计算两个值
		for(int i=0;i<dstGrayInfo.length;i++)
		{
			graySum += ((dstGrayInfo[i])|0x00FF);
		}
		for(int i=0;i<dstUVInfo.length;i++)
		{
			if(dstUVInfo[i]<blackLevel)//黑点
			{
				blackCount++;
			}
			uvSum += ((dstUVInfo[i])&0x00FF);
		}
		if(dstUVInfo.length > 0)
		{
			// Mean of all U and V bytes scaled to 0..1; e.g. 600 bytes summing to 76500 give 76500
			// / (600*255) = 0.5.
			return (double) uvSum / (dstUVInfo.length*255);
		}
		return -1;
	}

	//保存双目图片并匹配特征点，仅输出匹配日志
	private double saveAndMatchBinocularFeatures(Bitmap bitmap1,Bitmap bitmap2, int count){
		Mat rgba1 = new Mat();
		Mat matFaceGrey = new Mat();
		Mat rgba2 = new Mat();
		Mat grey2Resized = new Mat();
		Mat grey2 = new Mat();

		// Both frames go under fake/2 with the same count prefix and the suffixes _1 and _2.
		FileUtil.writeBitmapToSDCard(bitmap1,"fake/2/"+ Integer.toString(count) + "_1");
		FileUtil.writeBitmapToSDCard(bitmap2, "fake/2/"+ Integer.toString(count) + "_2");
		Utils.bitmapToMat(bitmap1, rgba1);
		Imgproc.cvtColor(rgba1, matFaceGrey, Imgproc.COLOR_RGB2GRAY);
		Utils.bitmapToMat(bitmap2, rgba2);
		Imgproc.cvtColor(rgba2, grey2, Imgproc.COLOR_RGB2GRAY);
		Imgproc.resize(grey2, grey2Resized, matFaceGrey.size());
		FastFeatureDetector mFeatureDetector = FastFeatureDetector.create(10,true ,FastFeatureDetector.TYPE_5_8);
		MatOfKeyPoint bkeypoints1 = new MatOfKeyPoint();
		mFeatureDetector.detect(matFaceGrey, bkeypoints1);
		MatOfKeyPoint bkeypoints2 = new MatOfKeyPoint();
		mFeatureDetector.detect(rgba2, bkeypoints2);
		
		Mat bdescriptors1 = new Mat();
	  	Mat bdescriptors2 = new Mat();
	    ORB ex= ORB.create();
	    ex.compute(matFaceGrey, bkeypoints1, bdescriptors1);
	    ex.compute(grey2Resized, bkeypoints2, bdescriptors2);
		MatOfDMatch bmatches = new MatOfDMatch();
		DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE);
		matcher.match(bdescriptors1, bdescriptors2, bmatches);
		// Ratio of match entries to the larger descriptor Mat's element count; e.g. 100 and 80
		// elements with 80 matches give 0.8.
		float fScale =  (float)(bmatches.height()*bmatches.width())/((bdescriptors1.height()*bdescriptors1.width()>bdescriptors2.height()*bdescriptors2.width())?bdescriptors1.height()*bdescriptors1.width():bdescriptors2.height()*bdescriptors2.width());
		Log.d("mipsFaceTrackLivenessV2","binocular "+bdescriptors1.height()*bdescriptors1.width()+": "+bdescriptors2.height()*bdescriptors2.width()+": "+bmatches.height()*bmatches.width()+": "+fScale);
		// Callers always get 0.1 whatever the match count; the effects are the two saved images
		// and the log line.
		return 0.1f; //固定返回值
	}

	/// <summary>
	/// 获得图像第0通道直方图
	/// </summary>
	/// <param name="bitmap">图像来源</param>
	/// <returns></returns>
	private Mat grayHistogram(Bitmap bitmap)
	{
		int histSize = 256;// 256
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		Mat g_gray = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat outMat = new Mat();

		Utils.bitmapToMat(bitmap, mat);
		Imgproc.cvtColor(mat, g_gray, Imgproc.COLOR_RGB2GRAY);     //将彩色图转为灰度图


		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		// calcHist treats the upper bound 255 as exclusive, so samples equal to 255 are not
		// counted.
		Imgproc.calcHist(Arrays.asList(mat), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		// calcHist returns a 256x1 column; transposing gives the 1x256 row that hconcat joins into
		// one feature row.
		hist = histwrite.t();
		return hist;
	}

	/// <summary>
	/// 获得图像色调直方图
	/// </summary>
	/// <param name="bitmap">图像来源</param>
	/// <returns></returns>
	private Mat hueHistogram(Bitmap bitmap)
	{
		int histSize = 256;// 256
		Mat hsv_base = new Mat();
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat H = new Mat();
		Mat S = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat dst = new Mat();
		Utils.bitmapToMat(bitmap, mat);

		//转换到HSV空间
		Imgproc.cvtColor(mat, hsv_base, Imgproc.COLOR_RGB2HSV);
		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);
		// In 8-bit HSV OpenCV stores hue as 0..179, so bins above 179 stay empty.
		Imgproc.calcHist(Arrays.asList(hsv_base), mChannels, mask, hist, histSizeMat, histRange);
		//归一化

		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		hist.release();
		hist = histwrite.t();
		hsv_base.release();
		mat.release();
		H.release();
		S.release();
		mask.release();
		histwrite.release();
		ranges.release();
		dst.release();
		histRange.release();
		histSizeMat.release();
		mChannels.release();
		return hist;
	}

	//获得图像饱和度直方图
	private Mat saturationHistogram(Bitmap bitmap)
	{
		int histSize = 256;// 256
		Mat hsv_base = new Mat();
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat H = new Mat();
		Mat S = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat dst = new Mat();
		Utils.bitmapToMat(bitmap, mat);

		//转换到HSV空间
		Imgproc.cvtColor(mat, hsv_base, Imgproc.COLOR_RGB2HSV);
		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(1);
		Imgproc.calcHist(Arrays.asList(hsv_base), mChannels, mask, hist, histSizeMat, histRange);
		//归一化

		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		hist = histwrite.t();
		return hist;
	}

	/// <summary>
	/// 计算sobel梯度幅度值直方图
	/// </summary>
	/// <param name="imgMat">图像来源</param>
	/// <returns></returns>
	private Mat sobelGradientHistogram(Mat imgMat)
	{
		int histSize = 256;// 256
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat gray = new Mat();

		Mat grad = new Mat();
		Mat grad_x = new Mat();
		Mat grad_y = new Mat();

		// Input is converted and equalized in place, so the caller's Mat is changed.
		imgMat.convertTo(imgMat, CvType.CV_8U);
		Imgproc.equalizeHist(imgMat, imgMat);
		Imgproc.Sobel(imgMat, grad_x, CvType.CV_16S, 1, 0);
		Imgproc.Sobel(imgMat, grad_y, CvType.CV_16S, 0, 1);
		short[] pixel = new short[grad_x.rows()*grad_x.cols()];
		grad_x.get(0, 0, pixel);
		pixel = new short[grad_y.rows()*grad_y.cols()];
		grad_y.get(0, 0, pixel);
		Mat zeroress;
		zeroress = Mat.zeros(grad_x.size(), CvType.CV_16S);
		Mat absGradX = Mat.zeros(grad_x.size(), CvType.CV_16S);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: cols:"+ grad_x.cols()+" rows:"+ grad_x.rows()+" type:"+ grad_x.type()+" ");
		// absdiff against a zero Mat gives the absolute value of each signed derivative.
		Core.absdiff(grad_x, zeroress, absGradX);

		Mat absGradY = Mat.zeros(grad_y.size(), CvType.CV_16S);
		Core.absdiff(grad_y, zeroress, absGradY);

		// Magnitude is the mean of |gx| and |gy|; e.g. gx -300 and gy 100 give 200. Values of 256
		// or more fall outside the histogram range and are not counted.
		Core.addWeighted(absGradX, 0.5, absGradY, 0.5, 0, grad);
		grad.convertTo(grad, CvType.CV_16U);

		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matSobel cols:"+ grad.cols()+" rows:"+ grad.rows()+" type:"+ grad.type()+" ");

		final MatOfFloat histRange = new MatOfFloat(0f, 256f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		Imgproc.calcHist(Arrays.asList(grad), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat histRow = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ histRow.cols()+" rows:"+ histRow.rows()+" type:"+ histRow.type()+" ");

		float[] pixel2 = new float[histRow.rows()*histRow.cols()];
		histRow.get(0,0, pixel2);
		for(int i=0; i<pixel2.length; i++)
		{
			// Logs every one of the 256 bins on each call.
			Log.i("mipsFaceTrackLivenessV2", "isColorPaper: "+ i +":"+pixel2[i]);
		}
		return histRow;
	}

	/// <summary>
	/// 二维离散傅里叶直方图
	/// </summary>
	/// <param name="imgGray">图像来源</param>
	/// <returns></returns>
	private Mat dftSpectrumHistogram(Mat imgGray)
	{
		int histSize = 256;// 256
		Mat hist2 = new Mat();
		Mat hist = new Mat();
		final Mat mask = new Mat();
		MatOfFloat ranges2 = new MatOfFloat(0f, 256f);
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		Mat combined_hist = new Mat();
		Mat imgSobelDftSpect = new Mat();
		final MatOfFloat ranges = new MatOfFloat(0f, 256f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		MatOfFloat spectrum = new MatOfFloat();

		Imgproc.equalizeHist(imgGray, imgGray);

		// The caller's Mat is changed in place: equalized here and left as CV_32F.
		imgGray.convertTo(imgGray, CvType.CV_32F);
		Core.dft(imgGray, spectrum);
		Mat zeroress = Mat.zeros(spectrum.size(), CvType.CV_32F);
		Mat absSpectrum = Mat.zeros(spectrum.size(), CvType.CV_32F);
		Core.absdiff(spectrum, zeroress, absSpectrum);
		MatOfFloat logSpectrum = new MatOfFloat();
		// Core.log is the natural log, so after scaling by 20 a magnitude of 100 maps to about 92;
		// magnitudes below 1 go negative and, like log(0), become 0 on the 8-bit conversion, which
		// also caps large values at 255.
		Core.log(absSpectrum, logSpectrum);
		final MatOfDouble scale = new MatOfDouble(20.0);
		logSpectrum.get(0, 0, new float[logSpectrum.rows()*logSpectrum.cols()]);
		Mat imgScaled = logSpectrum.mul(scale);
		imgScaled.get(0, 0, new float[imgScaled.rows()*imgScaled.cols()]);
		imgScaled.convertTo(imgScaled, CvType.CV_8U);
		imgScaled.get(0, 0, new byte[imgScaled.rows()*imgScaled.cols()]);

		Imgproc.calcHist(Arrays.asList(imgScaled), mChannels, mask, hist, histSizeMat, ranges);

		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat histRow = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ histRow.cols()+" rows:"+ histRow.rows()+" type:"+ histRow.type()+" ");

		hist2.release();
		hist.release();
		mask.release();
		ranges2.release();
		histwrite.release();
		combined_hist.release();
		imgSobelDftSpect.release();
		ranges.release();
		histSizeMat.release();
		mChannels.release();
		spectrum.release();
		zeroress.release();
		absSpectrum.release();
		logSpectrum.release();
		scale.release();
		imgScaled.release();
		return histRow;
	}

	/// <summary>
	/// 计算laplacian 的梯度幅度值直方图
	/// </summary>
	/// <param name="imgMat">图像来源</param>
	/// <returns></returns>
	private Mat laplacianHistogram(Mat imgMat)
	{
		int histSize = 256;// 256
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat combined_hist = new Mat();
		Mat mate = new Mat();

		// Input is converted and equalized in place, so the caller's Mat is changed.
		imgMat.convertTo(imgMat, CvType.CV_8U);
		Imgproc.equalizeHist(imgMat, imgMat);

		//laplacian
		
		Imgproc.Laplacian(imgMat, mate, CvType.CV_16S);
		Mat zeroress = Mat.zeros(mate.size(), CvType.CV_16S);
		Mat absLaplacian = Mat.zeros(mate.size(), CvType.CV_16S);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: cols:"+ mate.cols()+" rows:"+ mate.rows()+" type:"+ mate.type()+" ");
		Core.absdiff(mate, zeroress, absLaplacian);

		// Absolute Laplacian values of 256 or more fall outside the histogram range below and are
		// not counted.
		absLaplacian.convertTo(absLaplacian, CvType.CV_16U);

		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matSobel cols:"+ absLaplacian.cols()+" rows:"+ absLaplacian.rows()+" type:"+ absLaplacian.type()+" ");

		final MatOfFloat histRange = new MatOfFloat(0f, 256f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		Imgproc.calcHist(Arrays.asList(absLaplacian), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat histRow = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ histRow.cols()+" rows:"+ histRow.rows()+" type:"+ histRow.type()+" ");

		return histRow;
	}

	/// <summary>
	/// 积分图像素直方图
	/// </summary>
	/// <param name="imgMat">图像来源</param>
	/// <returns></returns>
	private Mat integralImageHistogram(Mat imgMat)
	{
		int histSize = 256;// 256
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat imgSobelDftSpect = new Mat();
		Mat integralImage = new Mat();
		// Converting and equalizing in place also changes the caller's Mat.
		imgMat.convertTo(imgMat, CvType.CV_8U);

		Imgproc.equalizeHist(imgMat, imgMat);

		// The integral image has one more row and column than the input, the first of each all
		// zero; for 128x128 the largest sum, 128*128*255 = 4177920, fits in CV_32S.
		Imgproc.integral(imgMat, integralImage, CvType.CV_32S);
		// Min-max scaling brings the sums into 0..255 so they fit the 8-bit histogram range.
		Core.normalize(integralImage, integralImage, 0, 255.0, Core.NORM_MINMAX);
		integralImage.convertTo(integralImage, CvType.CV_8U);

		Imgproc.calcHist(Arrays.asList(integralImage), new MatOfInt(0), mask, hist, new MatOfInt(histSize), new MatOfFloat(0f, 256f));

		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat histRow = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ histRow.cols()+" rows:"+ histRow.rows()+" type:"+ histRow.type()+" ");

		hist.release();
		hist2.release();
		mask.release();
		histwrite.release();
		ranges.release();
		imgSobelDftSpect.release();
		integralImage.release();
		return histRow;
	}
	private int detectLiveness(Bitmap bitmap)
	{
		if(bitmap == null)
		{
			// A missing bitmap counts as not live; the result also stays 0 when no liveDetector is
			// set.
			return 0;
		}
		Mat mat = new Mat();
		Mat resized = new Mat();
		Utils.bitmapToMat(bitmap, mat);
		// The detector always gets a square of inputSize pixels, whatever the size of the face
		// crop.
		Imgproc.resize(mat, resized, new Size(inputSize, inputSize));
		Bitmap inputBitmap = Bitmap.createBitmap(resized.width(), resized.height(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(resized, inputBitmap);
		mat.release();
		resized.release();

		float liveness_score =0;
		int result_liveness = 0;
		if (liveDetector != null) {
			liveDetector.getPicturePixel(inputBitmap);
			liveness_score = liveDetector.predict();
			lastLivenessScore = liveness_score;
			// Formatting with the US locale keeps '.' as the decimal separator so parseFloat can
			// read it back; e.g. 0.8567 is stored as 0.86.
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMaximumFractionDigits(2);
			lastLivenessScore=Float.parseFloat(nf.format(lastLivenessScore));
			// The decision uses the unrounded score and is strict: exactly 0.8 is not live, while
			// 0.8049 is, even though it is stored as 0.8.
			if (  liveness_score> binocularLivenessThreshold)
				result_liveness = 1;
		}
		return result_liveness;
	}
	private double classifyFramePair(Bitmap bitmap1,Bitmap bitmap2)
	{
		Mat results = new Mat();
		Mat grey1 = new Mat();
		Mat grey2 = new Mat();
		Mat img1 = new Mat();
		Mat rgba1 = new Mat();
		Mat rgba2 = new Mat();
		Mat mat_mix = new Mat();
		// A missing frame returns 1 without running the model.
		if(null == bitmap1 || null == bitmap2)
			return 1;
		Utils.bitmapToMat(bitmap1, rgba1);
		Imgproc.cvtColor(rgba1, grey1, Imgproc.COLOR_RGB2GRAY);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matFaceGrey cols:"+ grey1.cols()+" rows:"+ grey1.rows()+" type:"+ grey1.type()+" ");

		// dftSpectrumHistogram equalizes grey1 in place and leaves it as float, so
		// integralImageHistogram below works on the equalized image; swapping these calls changes
		// the features.
		Mat dftSpectrumHistogramMatModel = dftSpectrumHistogram(grey1);
		Utils.bitmapToMat(bitmap2, rgba2);
		Imgproc.cvtColor(rgba2, grey2, Imgproc.COLOR_RGB2GRAY);
		Mat hueHist = hueHistogram(bitmap2);
		Mat integralHist = integralImageHistogram(grey1);
		// Feature row order is integral, hue, then spectrum, 3 x 256 = 768 columns; it must match
		// the layout the SVM was trained with.
		List<Mat> mats = new ArrayList<>();
		mats.add(integralHist);
		mats.add(hueHist);
		mats.add(dftSpectrumHistogramMatModel);
		Core.hconcat(mats, mat_mix);
		float ret=faceSvm.predict(mat_mix, results, 0);
		Log.i("mipsFaceTrackLivenessV2", "liveness:isColorPaper: results:size:" + results.size() + " width:" + results.width() + " cols:" + results.cols() + " rows:" + results.rows() + " rows:" + results.rows() + " data:" + results.get(0, 0)[0] +" ret:"+ret);
		// The returned value is the SVM prediction for the single feature row.
		double score = results.get(0, 0)[0];
		results.release();
		grey1.release();
		grey2.release();
		img1.release();
		rgba1.release();
		rgba2.release();
		mat_mix.release();
		dftSpectrumHistogramMatModel.release();
		hueHist.release();
		integralHist.release();
		return score;
	}

	//从人脸的直方图
	private double classifyFaceHistograms(Bitmap bitmap1)
	{
		Mat results = new Mat();
		Mat grey = new Mat();
		Mat rgba = new Mat();
		Mat mat_mix = new Mat();
		if(null == bitmap1)
			return 1;

		Utils.bitmapToMat(bitmap1, rgba);
		Utils.bitmapToMat(bitmap1, rgba);
		Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGB2GRAY);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matFaceGrey cols:"+ grey.cols()+" rows:"+ grey.rows()+" type:"+ grey.type()+" ");

		Mat dftSpectrumHistogramMatModel = dftSpectrumHistogram(grey); //DFT谱直方图
		Mat grayHistogramModel = grayHistogram(bitmap1);
		// Spectrum then grey histogram, 2 x 256 = 512 columns; order and length must match the
		// trained model.
		List<Mat> mats = new ArrayList<>();
		mats.add(dftSpectrumHistogramMatModel);
		mats.add(grayHistogramModel);
		Core.hconcat(mats, mat_mix);
		float ret=faceSvm.predict(mat_mix, results, 0);
		Log.i("mipsFaceTrackLivenessV2", "liveness:isColorPaper: results:size:" + results.size() + " width:" + results.width() + " cols:" + results.cols() + " rows:" + results.rows() + " rows:" + results.rows() + " data:" + results.get(0, 0)[0] +" ret:"+ret);
		return results.get(0, 0)[0];
	}


	private double classifyHueHistogram(Bitmap bitmap)
	{
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat hsv_base = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, 256f);
		Mat results = new Mat();

		if(null == bitmap)
			return 1;

		Utils.bitmapToMat(bitmap, mat);
		Imgproc.cvtColor(mat, hsv_base, Imgproc.COLOR_RGB2HSV);
		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(256);
		final MatOfInt mChannels = new MatOfInt(0);
		// Same hue histogram layout as hueHistogram: a single 1x256 row fed to histogramSvm.
		Imgproc.calcHist(Arrays.asList(hsv_base), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat hist_base = histwrite.t();

		histogramSvm.predict(hist_base, results, 0);
		double score = results.get(0, 0)[0];
		mat.release();
		hist.release();
		hsv_base.release();
		mask.release();
		histwrite.release();
		results.release();
		histRange.release();
		histSizeMat.release();
		mChannels.release();
		hist_base.release();
		return score;
	}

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
        return (double)sum/total;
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
        // SDK version 2 adds bit 0x200 to trackConfig; any other version adds 0x100.
        if (mipsFaceProNative.SDK_VERSION == 2) {
            trackConfig = trackConfig | 0x200;
            detectorConfig = trackConfig | 0x200;
        }
        else {
            trackConfig = trackConfig | 0x100;
            detectorConfig = trackConfig | 0x100;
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

        if (attributeHandle == null) {
            ret = initAttributeModel();
            if (ret!= 0) {
                int error = attributeHandle.mResultCode;
                attributeHandle = null;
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

        // Mode 1 pins the liveness mode to 1; any other mode is stored unchanged, and faceLivenessModeAtInit
        // starts equal to it.
        if (mode == 1) {
            licPath = "license_facepro_liveness.lic";
            faceLivenessMode = 1;
            faceLivenessModeAtInit = faceLivenessMode;
        } else {
            licPath = "license_facepro.lic";
            faceLivenessMode = mode;
            faceLivenessModeAtInit = faceLivenessMode;
        }

        if (faceInfoTracks == null) {
            initFaceInfoTracks();
        }
        final int verifyMode = mode;
        this.context = context;
        // Rotation 90, 180 and 270 map to trackOrientation 2, 4 and 8; any other value keeps the current
        // trackOrientation, which starts at 1.
        if (rotation == 90) {
            trackOrientation = 2;
        }
        else if (rotation == 180) {
            trackOrientation = 4;
        }
        else if (rotation == 270) {
            trackOrientation = 8;
        }
        mipsSetMaxFaceTrackCnt(maxFaceTrackCount);

        // On SDK version 1 the VIP pitch limits widen from 15 to 20, and
        // the track period is set to 7.
        if (mipsFaceProNative.SDK_VERSION == 1) {
            vipPitchAngle = 20.0f;
            vipPitchAngleNeg = -20.0f;
            mipsSetTrackPeriod(7);
        }

        nv21Converter = new NV21ToBitmap(context);
        if (nv21Converter == null) {
            Log.e("mipsFaceTrackLivenessV2", "mipsInit: mNv21ToBitmap == null");
            return -100;
        }

        // Started at the first init and again after mipsUninit. Its priority is NORM_PRIORITY - 2,
        // i.e. 3. Each pass handles the result lists that mipsDetectOneFrame filled against the
        // current frame, clears each list it used, then waits on featureThread.
        if (featureThread == null) {
            featureThread = new Thread() {
                @Override
                public void run() {
                    setPriority(Thread.NORM_PRIORITY - 2);
                    setName("FaceTrackFeatureProThr");
                    Log.d("mipsFaceTrackLivenessV2", "Start FaceTrack FeatureProThr tid=" + getId() + ", mode=" + verifyMode);
                    // Only an interrupt is caught here. Any other exception ends the thread without
                    // reaching the countDown at the end of run.
                    try {
                        // mode 2 loads the SVM models and the TensorFlow liveness model
                        if (verifyMode == 2) {
                            OpenCVLoader.initDebug();
                            histogramSvm = SVM.load(context.getFilesDir().getAbsolutePath() + File.separator + gModelFile);
                            if (histogramSvm == null) {
                            }

                            faceSvm = SVM.load(context.getFilesDir().getAbsolutePath() + File.separator + cModelFile);
                            if (faceSvm == null) {
                            }

                            liveDetector = new mipsLivedetect(pbAssetPath, inputSize, binocularLivenessThreshold, context.getAssets());
                            if (liveDetector == null) {
                            }
                        }

                        // The loop goes on while running is false. Setting it true ends the thread only
                        // once the current wait returns, because the flag is checked after each wake-up.
                        while (!running) {
                            // flgBusy is 1 for the whole pass and returns to 0 just before waiting.
                            flgBusy = 1;

                            // face attribute detection
                            if (faceAttrEnabled == 1 && attributeHandle != null && attributeHandle.getHandle() != 0L && attrCandidates.size() > 0 && frameBuffer != null) {
                                // A negative index means the id is not tracked; the blocks below skip any
                                // per-track writes for it.
                                int trackIndex = findTrackIndex(attrCandidates.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                // && binds tighter than ||. With refreshAttrEnabled 0, attributes are detected
                                // only until a track has them. With refreshAttrEnabled 1, they are detected on
                                // every pass.
                                if (trackIndex >= 0 && (getFlgSetAttr(trackIndex) == 0 && refreshAttrEnabled == 0 || refreshAttrEnabled == 1)) {
                                    long startTime = System.currentTimeMillis();
                                    mipsAttributeResult attrResult = faceProNative.attributeDetect(attributeHandle.getHandle(), frameBuffer, pixelFormat, bufferWidth, bufferHeight, bufferWidth, attrCandidates.get(0).getPointsArray(), trackOrientation);
                                    long endTime = System.currentTimeMillis();
                                    Log.d("timedebug:", "attr: " + (endTime - startTime));
                                    if (attrResult.mResultCode == 0) {
                                        setFaceAttributes(trackIndex, 1, attrCandidates.get(0).getId(), attrResult, endTime - startTime);
                                    } else {
                                        Log.d("searchFace:", "attributeDetect: " + attrResult.mResultCode);
                                    }
                                }

                                // The list is cleared whether or not detection ran, so each result is
                                // handled at most once. Later passes need fresh results from mipsDetectOneFrame.
                                attrCandidates.clear();
                            }

                            // single camera liveness
                            if (faceLivenessMode == 1 && livenessHandle != null && livenessHandle.getHandle() != 0L && livenessCandidates.size() > 0 && frameBuffer != null) {
                                long startTime = System.currentTimeMillis();
                                // Only the first detected face is scored; the others are dropped by the
                                // clear below.
                                float livenessScore = faceProNative.singlelivenessDetect_v(livenessHandle.getHandle(), frameBuffer, pixelFormat, bufferWidth, bufferHeight, bufferWidth, trackOrientation, livenessCandidates.get(0).getPointsArray(), livenessCandidates.get(0).getRect());
                                long endTime = System.currentTimeMillis();
                                Log.d("timedebug:", "mono liveness: " + (endTime - startTime));

                                // A score of 0 or less is neither stored nor saved.
                                if (livenessScore > 0.0F) {
                                    int trackIndex = findTrackIndex(livenessCandidates.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    if (trackIndex >= 0) {
                                        applyLivenessResult(trackIndex, livenessCandidates.get(0).getId(), livenessScore);
                                    }

                                    // keep the frame of a face that failed liveness
                                    if (livenessScore < livenessScoreThreshold && livenessSaveImageEnabled == 1) {
                                        Bitmap bitmap;
                                        // The native converter is used when available; otherwise
                                        // ColorConvertUtil builds the bitmap from the same NV21 data.
                                        if (mipsFaceProNative.isSupportNv21ToJpeg()) {
                                            bitmap = yuvToBitmap(frameBuffer, bufferWidth, bufferHeight, ImageFormat.NV21);
                                        } else {
                                            bitmap = ColorConvertUtil.nv21ToBitmap(frameBuffer, bufferWidth, bufferHeight);
                                        }

                                        if (bitmap != null) {
                                            FileUtil.writeBitmapToSDCard(bitmap, Integer.toString(livenessCandidates.get(0).getId()));
                                            FileUtil.writeFileToSDCard(null, livenessCandidates.get(0).getId() + ".yuv", frameBuffer);
                                            FileUtil.writeFileToSDCard(null, livenessCandidates.get(0).getId() + ".txt", livenessCandidates.get(0).toString());
                                        } else {
                                            Log.e("mipsFaceTrackLivenessV2", "run: enable_Liveness_saveImage bitmap is null");
                                        }
                                    }
                                }

                                livenessCandidates.clear();
                            }

                            // feature extraction of the first high quality face
                            if (idFeatureEnabled == 1 && verifyHandle != null && verifyHandle.getHandle() != 0L && idFeatureCandidates.size() > 0 && frameBuffer != null) {
                                int trackIndex = findTrackIndex(idFeatureCandidates.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                if (trackIndex >= 0) {
                                    float[] featureValues = null;
                                    Long startTime = null;
                                    Long endTime = null;
                                    // && binds tighter than ||. Features are taken only with liveness off,
                                    // or after the track's liveness flag is 1. If flgLiveness is not 1, a
                                    // feature with null bytes is still stored.
                                    if (faceLivenessMode == 0 || faceLivenessMode > 0 && getFlgLiveness(trackIndex) == 1) {
                                        if (faceLivenessMode == 0 || getFlgLiveness(trackIndex) == 1) {
                                            mipsFaceFeature cachedFeature = getFaceFeature(trackIndex);
                                            // A cached feature is reused, so native extraction runs once
                                            // per track.
                                            if (cachedFeature != null && cachedFeature.mfaceFeature != null) {
                                                featureValues = mipsFaceProNative.byteArrayToFloatArray(cachedFeature.mfaceFeature);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                featureLock.lock();
                                                featureValues = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), frameBuffer, pixelFormat, bufferWidth, bufferHeight, bufferWidth, idFeatureCandidates.get(0).getPointsArray(), idFeatureCandidates.get(0).getRect(), trackOrientation).getFeature();
                                                featureLock.unlock();
                                                endTime = System.currentTimeMillis();
                                                Log.d("timedebug:", "feature: " + (endTime.longValue() - startTime.longValue()));
                                            }
                                        }

                                        mipsFaceFeature feature;
                                        if (featureValues == null) {
                                            feature = new mipsFaceFeature(null, idFeatureCandidates.get(0).getRect());
                                        } else {
                                            feature = new mipsFaceFeature(mipsFaceProNative.floatArrayToByteArray(featureValues), idFeatureCandidates.get(0).getRect());
                                        }

                                        feature.mScore = idFeatureCandidates.get(0).getScore();
                                        feature.ID = idFeatureCandidates.get(0).getId();
                                        feature.mYaw = idFeatureCandidates.get(0).getYaw();
                                        feature.mPitch = idFeatureCandidates.get(0).getPitch();
                                        feature.mRoll = idFeatureCandidates.get(0).getRoll();
                                        // The crop grows by idCropBorderWidth/2 on each side and is clamped to
                                        // the frame. For example, left 10 with idCropBorderWidth 40 gives 0, and
                                        // right 300 in a 320-wide frame gives 320.
                                        if (idCropEnabled == 1) {
                                            Rect faceRect = new Rect();
                                            faceRect.top = idFeatureCandidates.get(0).getRect().top - idCropBorderWidth / 2 < 0 ? 0 : idFeatureCandidates.get(0).getRect().top - idCropBorderWidth / 2;
                                            faceRect.left = idFeatureCandidates.get(0).getRect().left - idCropBorderWidth / 2 < 0 ? 0 : idFeatureCandidates.get(0).getRect().left - idCropBorderWidth / 2;
                                            faceRect.bottom = idFeatureCandidates.get(0).getRect().bottom + idCropBorderWidth / 2 > bufferHeight ? bufferHeight : idFeatureCandidates.get(0).getRect().bottom + idCropBorderWidth / 2;
                                            faceRect.right = idFeatureCandidates.get(0).getRect().right + idCropBorderWidth / 2 > bufferWidth ? bufferWidth : idFeatureCandidates.get(0).getRect().right + idCropBorderWidth / 2;
                                            feature.mBitmapFace = crop_face(frameBuffer, faceRect, bufferWidth, bufferHeight);
                                        }

                                        // A reused feature records 0 ms, since no extraction ran.
                                        if (endTime != null && startTime != null) {
                                            setFeatureForTrack(trackIndex, idFeatureCandidates.get(0).getId(), feature, endTime - startTime);
                                        } else {
                                            setFeatureForTrack(trackIndex, idFeatureCandidates.get(0).getId(), feature, 0L);
                                        }
                                    }
                                }

                                idFeatureCandidates.clear();
                            }

                            // feature extraction and search for tracked faces
                            if (vipVerifyEnabled == 1 && verifyHandle != null && verifyHandle.getHandle() != 0L && vipCandidates.size() > 0 && frameBuffer != null) {
                                for (mipsDetectResult trackResult : vipCandidates) {
                                    int trackIndex = findTrackIndex(trackResult.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    // Tracks already matched are not searched again: a VIP track in
                                    // refreshVipEnabled 0, or one with a positive VIP user id in refreshVipEnabled 1.
                                    // vipVerifyEnabled is always 1 inside this block, so those terms always hold
                                    // here.
                                    if (trackIndex < 0 || getFlgSetVIP(trackIndex) == 1 && vipVerifyEnabled == 1 && refreshVipEnabled == 0
                                            || refreshVipEnabled == 1 && getFaceIdxDB(trackIndex) > 0 && vipVerifyEnabled == 1) {
                                        continue;
                                    }

                                    // Reset for every track. It becomes 1 only when a widened-crop feature
                                    // was produced, and is handed to the search result updates.
                                    mirrorFeatureUsed = 0;
                                    float[] featureValues;
                                    mipsFaceFeature storedFeature = getFaceFeature(trackIndex);
                                    if (storedFeature != null && storedFeature.mfaceFeature != null) {
                                        if (refreshVipEnabled != 1) {
                                            featureValues = mipsFaceProNative.byteArrayToFloatArray(storedFeature.mfaceFeature);
                                        } else if (refreshVipEnabled == 1 && getFaceIdxDB(trackIndex) < 0 && nextVipVerifiedCnt(trackIndex) == mirrorFrameNum) {
                                            Log.d("faceDebug", "we mirror preview nv21 data to get featrue");
                                            Rect mirrorRect = new Rect();
                                            // Every side is widened by a quarter of the width, the
                                            // vertical ones included, then clamped to the frame. For
                                            // example, a rect at top 20 and 100 wide gets a 25-pixel
                                            // margin, so its top becomes 0.
                                            mirrorRect.top = trackResult.getRect().top - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().top - trackResult.getRect().width() / 4;
                                            mirrorRect.left = trackResult.getRect().left - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().left - trackResult.getRect().width() / 4;
                                            mirrorRect.bottom = trackResult.getRect().bottom + trackResult.getRect().width() / 4 > bufferHeight ? bufferHeight : trackResult.getRect().bottom + trackResult.getRect().width() / 4;
                                            mirrorRect.right = trackResult.getRect().right + trackResult.getRect().width() / 4 > bufferWidth ? bufferWidth : trackResult.getRect().right + trackResult.getRect().width() / 4;
                                            byte[] featureMirror = getFeatureMirror(frameBuffer, mirrorRect, bufferWidth, bufferHeight);
                                            if (featureMirror != null) {
                                                featureValues = mipsFaceProNative.byteArrayToFloatArray(featureMirror);
                                                if (storedFeature != null) {
                                                    storedFeature.mfaceFeature = featureMirror;
                                                    mirrorFeatureUsed = 1;
                                                }
                                            } else {
                                                Log.e("faceDebug", "we mirror preview nv21 data to get featrue , feature is null");
                                                featureValues = null;
                                                if (storedFeature != null) {
                                                    // Clearing the stored bytes sends this track through
                                                    // the no-stored-feature branch on the next pass.
                                                    storedFeature.mfaceFeature = null;
                                                }
                                            }
                                        } else {
                                            long startTime = System.currentTimeMillis();
                                            featureLock.lock();
                                            featureValues = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), frameBuffer, pixelFormat, bufferWidth, bufferHeight, bufferWidth, trackResult.getPointsArray(), trackResult.getRect(), trackOrientation).getFeature();
                                            featureLock.unlock();
                                            long endTime = System.currentTimeMillis();
                                            Log.d("timedebug:", "feature: " + (endTime - startTime));
                                        }
                                    } else {
                                        mipsFaceFeature feature;
                                        // && binds tighter than ||. In refreshVipEnabled 0 the first feature of
                                        // a track always comes from the widened crop. In refreshVipEnabled 1
                                        // that happens only when mirrorFrameEnabled and mirrorFrameNum are both 1.
                                        if (mirrorFrameEnabled == 1 && refreshVipEnabled == 1 && mirrorFrameNum == 1 || refreshVipEnabled == 0) {
                                            Rect mirrorRect = new Rect();
                                            mirrorRect.top = trackResult.getRect().top - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().top - trackResult.getRect().width() / 4;
                                            mirrorRect.left = trackResult.getRect().left - trackResult.getRect().width() / 4 < 0 ? 0 : trackResult.getRect().left - trackResult.getRect().width() / 4;
                                            mirrorRect.bottom = trackResult.getRect().bottom + trackResult.getRect().width() / 4 > bufferHeight ? bufferHeight : trackResult.getRect().bottom + trackResult.getRect().width() / 4;
                                            mirrorRect.right = trackResult.getRect().right + trackResult.getRect().width() / 4 > bufferWidth ? bufferWidth : trackResult.getRect().right + trackResult.getRect().width() / 4;
                                            byte[] featureMirror = getFeatureMirror(frameBuffer, mirrorRect, bufferWidth, bufferHeight);
                                            if (featureMirror != null) {
                                                featureValues = mipsFaceProNative.byteArrayToFloatArray(featureMirror);
                                                feature = new mipsFaceFeature(featureMirror, trackResult.getRect());
                                                mirrorFeatureUsed = 1;
                                            } else {
                                                featureValues = null;
                                                // With no feature, setFaceFeature is skipped and
                                                // featureValues is null, so no search runs. The next pass
                                                // tries again.
                                                feature = null;
                                            }
                                        } else {
                                            featureLock.lock();
                                            long startTime = System.currentTimeMillis();
                                            featureValues = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), frameBuffer, pixelFormat, bufferWidth, bufferHeight, bufferWidth, trackResult.getPointsArray(), trackResult.getRect(), trackOrientation).getFeature();
                                            // lastFeatureTime keeps this duration across passes. The search
                                            // results below add it whichever branch produced
                                            // featureValues, so a reused feature still reports the last
                                            // extraction time.
                                            lastFeatureTime = System.currentTimeMillis() - startTime;
                                            featureLock.unlock();
                                            feature = new mipsFaceFeature(mipsFaceProNative.floatArrayToByteArray(featureValues), trackResult.getRect());
                                            Log.d("timedebug:", "feature: " + lastFeatureTime);
                                        }

                                        if (feature != null) {
                                            feature.mScore = trackResult.getScore();
                                            feature.ID = trackResult.getId();
                                            feature.mYaw = trackResult.getYaw();
                                            feature.mPitch = trackResult.getPitch();
                                            feature.mRoll = trackResult.getRoll();
                                            if (idCropEnabled == 1) {
                                                Rect faceRect = new Rect();
                                                faceRect.top = trackResult.getRect().top - idCropBorderWidth / 2 < 0 ? 0 : trackResult.getRect().top - idCropBorderWidth / 2;
                                                faceRect.left = trackResult.getRect().left - idCropBorderWidth / 2 < 0 ? 0 : trackResult.getRect().left - idCropBorderWidth / 2;
                                                faceRect.bottom = trackResult.getRect().bottom + idCropBorderWidth / 2 > bufferHeight ? bufferHeight : trackResult.getRect().bottom + idCropBorderWidth / 2;
                                                faceRect.right = trackResult.getRect().right + idCropBorderWidth / 2 > bufferWidth ? bufferWidth : trackResult.getRect().right + idCropBorderWidth / 2;
                                                feature.mBitmapFace = crop_face(frameBuffer, faceRect, bufferWidth, bufferHeight);
                                            }

                                            setFaceFeature(trackIndex, feature);
                                        }
                                    }

                                    if (featureValues != null) {
                                        // a masked face is searched with its own threshold
                                        float threshold = similarityThreshold;
                                        // A track whose attributes are set and whose mask value is
                                        // positive is searched against maskSimilarityThreshold instead of
                                        // similarityThreshold.
                                        if (faceAttrEnabled == 1) {
                                            if (getFlgSetAttr(trackIndex) == 1 && getIsMask(trackIndex) > 0) {
                                                threshold = maskSimilarityThreshold;
                                                Log.d("searchFace:", "mask mode:" + threshold);
                                            }
                                        } else {
                                            Log.d("searchFace:", "enableFaceAttr:" + faceAttrEnabled + ",getAttrMask:" + getIsMask(trackIndex) + ",getflgSetAttr:" + getFlgSetAttr(trackIndex));
                                        }

                                        if (threshold == similarityThreshold) {
                                            Log.d("searchFace:", "threshold:" + threshold);
                                        }

                                        // The verified count rises before every search. The count compared
                                        // with mirrorFrameNum above depends on it.
                                        incVipVerifiedCnt(trackIndex);
                                        featureLock.lock();
                                        long searchStart = System.currentTimeMillis();
                                        mipsSearchResult searchResult = searchFaceInDb(featureValues, threshold);
                                        long searchEnd = System.currentTimeMillis();
                                        featureLock.unlock();
                                        if (searchResult != null) {
                                            Log.e("searchFace:", "threshold:" + threshold + ",score:" + searchResult.score);
                                            // At or above the threshold the user id is stored as a match.
                                            // Below it, the track gets id -1 and the best user id is
                                            // passed separately as a candidate.
                                            if (searchResult.score >= threshold) {
                                                setFaceSearchResultMirror(trackIndex, 1, searchResult.userID, trackResult.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + lastFeatureTime, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet, mirrorFeatureUsed);
                                            } else {
                                                setFaceSearchResultFull(trackIndex, 1, -1, trackResult.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + lastFeatureTime, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet, searchResult.userID, mirrorFeatureUsed);
                                            }
                                        } else {
                                            // With no search result, the score is 0 and the time is
                                            // measured here plus the last extraction time.
                                            long searchTime = searchEnd - searchStart + lastFeatureTime;
                                            setFaceSearchTime(trackIndex, 1, -1, trackResult.getId(), 0.0F, searchTime);
                                        }
                                    }
                                }

                                vipCandidates.clear();
                            }

                            // dual camera liveness
                            if (faceLivenessMode == 2 && livenessCandidates.size() > 0 && frameBufferSet != null) {
                                for (mipsDetectResult faceResult : livenessCandidates) {
                                    Log.e("mipsFaceTrackLivenessV2", "faceLiveness track id is :" + faceResult.getId());
                                    int trackIndex = findTrackIndex(faceResult.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    // && binds tighter than ||. With refreshLivenessEnabled 1, IR detection runs
                                    // only while nextLivenessIrCnt is at most twice maxLivenessDetectCount and the
                                    // liveness state is not 1. For example, maxLivenessDetectCount 3 allows counts
                                    // up to 6. With refreshLivenessEnabled 0 it runs every pass.
                                    if (refreshLivenessEnabled == 1 && nextLivenessIrCnt(trackIndex) <= maxLivenessDetectCount * 2 && getFlgLiveness(trackIndex) != 1
                                            || refreshLivenessEnabled == 0) {
                                        // The attempt is counted before detection runs, so a pass that
                                        // finds no IR face still uses up one attempt.
                                        incLivenessIrDetectedCnt(trackIndex);
                                        long detectStart = System.currentTimeMillis();
                                        long livenessStart = detectStart;
                                        detectLock.lock();
                                        // detectLock is held only around the native detect and the fetch
                                        // of its face list.
                                        mipsDetectResults irResults = faceProNative.detect_v(detectHandle.getHandle(), detectHandle.getHandle2(), frameBufferSet, 3, irFrameWidth, irFrameHeight, irFrameWidth, trackOrientation);
                                        List<mipsDetectResult> irFaces = null;
                                        if (irResults != null) {
                                            irFaces = irResults.getDetectResults();
                                        }
                                        detectLock.unlock();
                                        long detectEnd = System.currentTimeMillis();
                                        Log.d("timedebug:", "detect_v: " + (detectEnd - detectStart));

                                        if (trackIndex >= 0) {
                                            setLivenessDetectTime(trackIndex, detectEnd - detectStart);
                                            if (irFaces != null && irFaces.size() > 0) {
                                                Rect faceRect = faceResult.getRect();
                                                // The RGB crop is taken once per track, on the first pass
                                                // that finds any IR face, and reused afterwards.
                                                if (getFaceRgbBitmap(trackIndex) == null) {
                                                    setFaceRgbBitmap(trackIndex, crop_face(frameBuffer, colorPaperGetRect(faceResult.getRect(), faceResult.getPointsArray(), detectorConfig), bufferWidth, bufferHeight));
                                                }

                                                int irIndex;
                                                // irMatchTolerance acts as a pixel tolerance on width, left and
                                                // top; height is not compared. For example, with tolerance
                                                // 20 and an RGB face at left 100, width 80, an IR face
                                                // matches with left 80..120 and width 60..100.
                                                for (irIndex = 0; irIndex < irFaces.size(); irIndex++) {
                                                    // the IR face must lie near the RGB face
                                                    if (irFaces.get(irIndex).getRect().width() <= faceRect.width() + irMatchTolerance
                                                            && irFaces.get(irIndex).getRect().width() >= faceRect.width() - irMatchTolerance
                                                            && irFaces.get(irIndex).getRect().left >= faceRect.left - irMatchTolerance
                                                            && irFaces.get(irIndex).getRect().left <= faceRect.left + irMatchTolerance
                                                            && irFaces.get(irIndex).getRect().top >= faceRect.top - irMatchTolerance
                                                            && irFaces.get(irIndex).getRect().top <= faceRect.top + irMatchTolerance) {
                                                        if (livenessMode == 0) {
                                                            // When native dual liveness is available, its score
                                                            // alone decides the face and the loop ends at once.
                                                            // The RGB and IR SVM checks below then never run.
                                                            if (mipsFaceProNative.isSupportDuallivess()) {
                                                                long dualStart = System.currentTimeMillis();
                                                                float dualScore = faceProNative.duallivenessDetect(livenessHandle.getHandle(), frameBuffer, frameBufferSet, pixelFormat, bufferWidth, bufferHeight, bufferWidth, trackOrientation, faceResult.getPointsArray(), irFaces.get(irIndex).getPointsArray());
                                                                long dualEnd = System.currentTimeMillis();
                                                                Log.d("timedebug:", "dual liveness: " + (dualEnd - dualStart));
                                                                applyLivenessResult(trackIndex, faceResult.getId(), dualScore);
                                                                break;
                                                            }

                                                            if (getFaceRgbBitmap(trackIndex) != null) {
                                                                long rgbStart = System.currentTimeMillis();
                                                                double rgbScore = classifyHueHistogram(getFaceRgbBitmapCopy(trackIndex));
                                                                long rgbEnd = System.currentTimeMillis();
                                                                setGreyPaperInfo(trackIndex, rgbScore, rgbEnd - rgbStart);
                                                                // A score above 0.8 moves on to the next IR face
                                                                // instead of breaking. If no later face reaches a
                                                                // break, the 0.1 result below is stored.
                                                                if (rgbScore > 0.8) {
                                                                    continue;
                                                                }
                                                            }

                                                            // With refreshLivenessEnabled 0 the first IR crop of a track
                                                            // is kept. With refreshLivenessEnabled 1 it is replaced on
                                                            // every matching pass. Either way an RGB crop must
                                                            // already exist.
                                                            if ((refreshLivenessEnabled == 0 && getFaceIrBitmap(trackIndex) == null || refreshLivenessEnabled == 1) && getFaceRgbBitmap(trackIndex) != null) {
                                                                // frameBufferSet is cropped with irFrameWidth and
                                                                // irFrameHeight in the width and height positions that
                                                                // frameBuffer uses.
                                                                setFaceIrBitmap(trackIndex, crop_face(frameBufferSet, colorPaperGetRect(irFaces.get(irIndex).getRect(), irFaces.get(irIndex).getPointsArray(), detectorConfig), irFrameWidth, irFrameHeight));
                                                            }

                                                            // With refreshLivenessEnabled 1, full liveness scoring is
                                                            // capped at maxLivenessDetectCount runs per track, half the
                                                            // IR detection cap above, and stops once the state
                                                            // is 1.
                                                            if (getFaceIrBitmap(trackIndex) != null && getFaceRgbBitmap(trackIndex) != null
                                                                    && (refreshLivenessEnabled == 1 && getLivenessDetectedCnt(trackIndex) <= maxLivenessDetectCount && getFlgLiveness(trackIndex) != 1
                                                                    || refreshLivenessEnabled == 0)) {
                                                                incLivenessDetectedCnt(trackIndex);
                                                                if (livenessType == 0) {
                                                                    long irStart = System.currentTimeMillis();
                                                                    double irScore = classifyFramePair(getFaceIrBitmapCopy(trackIndex), getFaceRgbBitmapCopy(trackIndex));
                                                                    long irEnd = System.currentTimeMillis();
                                                                    setColorPaperInfo(trackIndex, irScore, irEnd - irStart);
                                                                    Log.e("faceDebug", "liveness detect 2--> :" + irScore + ",take time:" + (irEnd - irStart));
                                                                    if (irScore > 0.8) {
                                                                        continue;
                                                                    }
                                                                } else {
                                                                    long irStart = System.currentTimeMillis();
                                                                    float irPrediction = detectLiveness(getFaceIrBitmapCopy(trackIndex));
                                                                    long irEnd = System.currentTimeMillis();
                                                                    // detectLiveness is reduced to two levels: a
                                                                    // prediction of 0 becomes 1.0, which the 0.8 test
                                                                    // below rejects, and any other prediction becomes
                                                                    // 0.0001.
                                                                    double irScore = 0.0001;
                                                                    if (irPrediction == 0.0F) {
                                                                        irScore = 1.0;
                                                                    }
                                                                    setColorPaperInfo(trackIndex, irScore, irEnd - irStart);
                                                                    if (irScore > 0.8) {
                                                                        continue;
                                                                    }
                                                                }

                                                                float liveScore = binocularLivenessThreshold;
                                                                if (liveScore >= binocularLivenessThreshold) {
                                                                    applyStrictLivenessResult(trackIndex, faceResult.getId(), liveScore);
                                                                    break;
                                                                }
                                                            }
                                                        } else {
                                                            float liveScore = binocularLivenessThreshold;
                                                            if (liveScore >= binocularLivenessThreshold) {
                                                                applyStrictLivenessResult(trackIndex, faceResult.getId(), liveScore);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                // no matching IR face was accepted
                                                if (irIndex >= irFaces.size()) {
                                                    applyStrictLivenessResult(trackIndex, faceResult.getId(), 0.1F);
                                                }
                                            } else {
                                                applyStrictLivenessResult(trackIndex, faceResult.getId(), 0.1F);
                                            }
                                        }

                                        // livenessStart equals detectStart, so this time covers IR
                                        // detection plus liveness scoring.
                                        addLivenessTimeDebug(trackIndex, System.currentTimeMillis() - livenessStart);
                                    }
                                }

                                // Both liveness modes read and clear livenessCandidates; faceLivenessMode picks
                                // which one runs.
                                livenessCandidates.clear();
                            }

                            // mipsDetectOneFrame has to notify on this same featureThread object to start
                            // the next pass. A notify sent while a pass is still running is not
                            // remembered, so that frame waits for the following notify. A spurious
                            // wake-up runs one more pass over whatever the lists then hold. running is
                            // read under the monitor that killTread notifies on, so a stop asked for
                            // during a pass is not missed.
                            synchronized (featureThread) {
                                flgBusy = 0;
                                if (!running) featureThread.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The latch is counted down once, when the loop ends or the wait is interrupted.
                    initLatch.countDown();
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

                if((trackConfig & 0x200) != 0 ){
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
                if((keyPointUpdateEnabled == 1)){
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
        faceInfoLock.writeLock().lock();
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
        faceInfoLock.writeLock().unlock();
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
     * binocularLivenessThreshold sets flgLiveness to 1, e.g. 0.8 gives 1 and 0.79 gives 0 with the default
     * 0.8.
     */
    private int applyStrictLivenessResult(int idx, int trackID, float score) {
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
                if(score >= this.binocularLivenessThreshold) {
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

    /**
     * Sets or stores per-slot state under the write lock. Returns -1 for an index outside
     * MAX_FACE_CNT_ONEfRAME or an empty slot.
     */
    private int markLivenessDetecting(int idx){
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[idx].livenessDetecting = 1;
            }
            faceInfoLock.writeLock().unlock();
        }
        return 0;
    }

    private int setLivenessDetectTime(int index,Long time){
        faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].LivenessTimeDebugDetect = time;
            }
            faceInfoLock.writeLock().unlock();
        }
        return 0;
    }

    private int setGreyPaperInfo(int index,double score,Long time){
        faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].LivenessTimeDebugGrey = time;
                faceInfoTracks[index].isGreyPaper = score;
            }
            faceInfoLock.writeLock().unlock();
        }
        return 0;
    }

    private int setColorPaperInfo(int index,double score,Long time){
        faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].LivenessTimeDebugColor = time;
                faceInfoTracks[index].isColorPaper = score;
                faceInfoTracks[index].livenessScore = lastLivenessScore;
            }
            faceInfoLock.writeLock().unlock();
        }
        // The score comes from the lastLivenessScore field, not from a parameter.
        return 0;
    }


    final Bitmap getFaceIrBitmapCopy(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceIR);
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    /**
     * Returns the stored reference itself. getFaceIrBitmapCopy goes through Bitmap.createBitmap
     * instead.
     */
    final Bitmap getFaceIrBitmap(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=faceInfoTracks[idx].mBitmapFaceIR;
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    private void setFaceIrBitmap(int idx,Bitmap bitmap){
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            } else {
                faceInfoTracks[idx].mBitmapFaceIR=bitmap;
            }
            faceInfoLock.writeLock().unlock();
        }
    }

    final Bitmap getFaceRgbBitmap(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=faceInfoTracks[idx].mBitmapFaceRGB;
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    final Bitmap getFaceRgbBitmapCopy(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceRGB);
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    private void setFaceRgbBitmap(int idx,Bitmap bitmap){
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            } else {
                faceInfoTracks[idx].mBitmapFaceRGB=bitmap;
            }
            faceInfoLock.writeLock().unlock();
        }
    }

    /**
     * Returns the highest slot index with the flag set, or -1 if none has it.
     */
    private int findLivenessDetectingIndex(){
        int index=-1;
        faceInfoLock.readLock().lock();
        for (int idx=0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++){
            if (faceInfoTracks[idx]!=null&&faceInfoTracks[idx].livenessDetecting==1){
                index=idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return index;
    }

    private int findFlgSetLivenessIndex(){
        int index=-1;
        faceInfoLock.readLock().lock();
        for (int idx=0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++){
            if (faceInfoTracks[idx]!=null&&faceInfoTracks[idx].flgSetLiveness==1){
                index=idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return index;
    }




    @Override
    public int mipsDetectOneFrame(byte[] frameData, int width, int height, int selectedTrackId) {
        // Returns -1 without tracking when the handle, the native instance or the frame is
        // missing.
        if (trackHandle==null||faceProNative==null||frameData==null) return -1;
        if (trackHandle.getHandle()==0) return -1;
        List<mipsDetectResult>detectedFaces=null;
        mipsDetectResults mResults;
        long goTime= System.currentTimeMillis();

        //trackBlankFrameNext置位后，本帧改用全零缓冲区追踪
        if (trackBlankFrameNext==1) {
            // The zero buffer is reallocated only when the stored area is smaller than the current
            // frame. Example: after 640x480 (614400 bytes), a 320x240 frame reuses it, because
            // 307200 < 76800 is false.
            if (blankFrame==null||blankFrameWidth*blankFrameHeight<width*height){
                blankFrame=new byte[width*height*2];
                blankFrameWidth=width;
                blankFrameHeight=height;
                for (int t=0;t<blankFrame.length;t++){
                    blankFrame[t]=0;
                }
            }
            trackLock.lock();
            // The row stride passed is width, so rows are taken as tightly packed.
            mResults=faceProNative.track(trackHandle.getHandle(),blankFrame,pixelFormat, width,height,width,trackOrientation);
            if (mResults != null) detectedFaces = mResults.getDetectResults();
            trackLock.unlock();
            trackBlankFrameNext=0;
        }else{
            trackLock.lock();
            mResults=faceProNative.track(trackHandle.getHandle(),frameData,pixelFormat, width,height,width,trackOrientation);
            if (mResults != null) detectedFaces = mResults.getDetectResults();
            trackLock.unlock();
        }

        //release all
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME,faceInfoTracks);
        flgNeedUpdate=0;
        faceCount =0;
        frameWidth=width;
        frameHeight=height;
        if (detectedFaces!=null&&detectedFaces.size()>0){
            detectCount =detectedFaces.size();
            for(int q=0; q< detectCount; q++){
                //找到是否有已有的
                int index=findTrackIndex(detectedFaces.get(q).getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                //找到已有的，更新本次追踪
                if (index>=0){
                    // A face that passes checkFaceVerifyArea makes the next call track on the zero
                    // buffer.
                    if (checkFaceVerifyArea(index,detectedFaces.get(q).getRect())>=0) trackBlankFrameNext=1;
                    faceInfoTracks[index].flgInUse =1;
                    updateFaceRect(index,detectedFaces.get(q));
                    if (refreshRectEnabled==1) flgNeedUpdate=1;
                    //已开启的各项识别均已完成，不再截取图片
                    if ((getFlgSetVIP(index)==1&&vipVerifyEnabled==1&&refreshVipEnabled==0||vipVerifyEnabled==0||refreshVipEnabled==1&&getFaceIdxDB(index)>0&&vipVerifyEnabled==1)
                            &&(getFlgSetLiveness(index)==1&&refreshLivenessEnabled==0&&faceLivenessMode==1||faceLivenessMode==0)
                            &&(getFlgSetIDPro(index)==1&&idFeatureEnabled==1||idFeatureEnabled==0)
                            &&(getFlgSetAttr(index)==1&&refreshAttrEnabled==0&&faceAttrEnabled==1||faceAttrEnabled==0)){
                        faceCount +=1;
                        continue;
                    }
                }else{
                    // rollOffset shifts roll only, not yaw or pitch. Example: roll 25 with
                    // rollOffset 10 gives 35 > maxRoll 30, so the face is skipped.
                    if (detectedFaces.get(q).getScore()<faceScoreThreshold|| detectedFaces.get(q).getRect().width()<faceWidthThreshold|| detectedFaces.get(q).getRoll()+rollOffset>maxRoll|| detectedFaces.get(q).getRoll()+rollOffset<minRoll|| detectedFaces.get(q).getYaw()>maxYaw|| detectedFaces.get(q).getYaw()<minYaw|| detectedFaces.get(q).getPitch()>maxPitch|| detectedFaces.get(q).getPitch()<minPitch){
                        continue;//跳过后面的操作，直接continue
                    }
                    index=mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME,faceInfoTracks);
                    // No free slot means the face is dropped for this frame. No track is created,
                    // so it is checked again on the next frame.
                    if (index<0){
                        continue;
                    }
                    createFaceTrack(index,detectedFaces.get(q).getId());
                }

                updateFaceRect(index,detectedFaces.get(q));//更新数据
                //截取图片用于属性识别
                if (flgBusy==0&&faceAttrEnabled==1&&(getFlgSetAttr(index)==0&&refreshAttrEnabled==0||refreshAttrEnabled==1)&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    // Every queue shares one buffer of width*height*2 bytes. The copy below uses
                    // frameData.length, so a frame must not exceed that size. At 640x480 the limit
                    // is 614400 bytes.
                    if (frameBuffer==null||bufferWidth*bufferHeight!=width*height) {
                        frameBuffer = new byte[width * height * 2];
                        bufferWidth=width;
                        bufferHeight=height;
                    }
                    attrCandidates.add(detectedFaces.get(q));
                }
                //截取图片用于活体识别
                if (flgBusy==0&&faceLivenessMode==1&&selectedTrackId==detectedFaces.get(q).getId()&&findFlgSetLivenessIndex()<0&&detectedFaces.get(q).getRect().width()>=livenessFaceWidthThreshold&&(getFlgSetLiveness(index)!=1&&refreshLivenessEnabled==0||refreshLivenessEnabled==1&&getFlgLiveness(index)!=1)&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    if (frameBuffer==null||bufferWidth*bufferHeight!=width*height) {
                        frameBuffer = new byte[width * height * 2];
                        bufferWidth=width;
                        bufferHeight=height;
                    }
                    livenessCandidates.add(detectedFaces.get(q));
                    markLivenessDetecting(index);
                }
                //截取图片用于高质量识别
                if (flgBusy==0&&idFeatureEnabled==1&&selectedTrackId==detectedFaces.get(q).getId()&&detectedFaces.get(q).getScore()>=vipFaceScoreThreshold&&detectedFaces.get(q).getRect().width()>=vipFaceWidthThreshold&&detectedFaces.get(q).getRoll()<=vipRollAngle&&detectedFaces.get(q).getRoll()>=vipRollAngleNeg&&detectedFaces.get(q).getYaw()<=vipYawAngle&&detectedFaces.get(q).getYaw()>=vipYawAngleNeg&&detectedFaces.get(q).getPitch()<=vipPitchAngle&&detectedFaces.get(q).getPitch()>=vipPitchAngleNeg&&getFaceMotionless(index)>0&&getFlgSetIDPro(index)!=1&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    if (frameBuffer==null||bufferWidth*bufferHeight!=width*height) {
                        frameBuffer = new byte[width * height * 2];
                        bufferWidth=width;
                        bufferHeight=height;
                    }
                    idFeatureCandidates.add(detectedFaces.get(q));
                }

                //截取图片用于人脸特征识别
                if (flgBusy==0&&vipVerifyEnabled==1&&((detectedFaces.get(q).getScore()>=vipFaceScoreThreshold&&detectedFaces.get(q).getRect().width()>=vipFaceWidthThreshold&&detectedFaces.get(q).getRoll()<=vipRollAngle&&detectedFaces.get(q).getRoll()>=vipRollAngleNeg&&detectedFaces.get(q).getYaw()<=vipYawAngle&&detectedFaces.get(q).getYaw()>=vipYawAngleNeg&&detectedFaces.get(q).getPitch()<=vipPitchAngle&&detectedFaces.get(q).getPitch()>=vipPitchAngleNeg&&getFaceMotionless(index)>0)||(vipFastMode==1&&mipsFaceProNative.SDK_VERSION==2))&&(getFlgSetVIP(index)!=1&&refreshVipEnabled==0||refreshVipEnabled==1&&getFaceIdxDB(index)<0&&nextVipVerifiedCnt(index)<=maxVipVerifyCount)&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    if (frameBuffer==null||bufferWidth*bufferHeight!=width*height) {
                        frameBuffer = new byte[width * height * 2];
                        bufferWidth=width;
                        bufferHeight=height;
                    }
                    vipCandidates.add(detectedFaces.get(q));
                }

                faceCount +=1;
                flgNeedUpdate=1;
                // Holds the time since the previous processed face, or since the start of the call
                // for the first one.
                faceInfoTracks[index].detectTimeDebug=System.currentTimeMillis()-goTime;
                goTime= System.currentTimeMillis();
            }

            detectedFaces.clear();
        }

        //删除人脸
        releaseInactiveFaces();

        //找到的目标数量不一致
        if (lastFaceCnt!= faceCount||consumeChangedFlags()==1){
            flgNeedUpdate=1;
        }

        // One frame copy serves all four queues. Nothing is queued or copied while flgBusy is
        // non-zero. featureThread must be set before any face is queued, because synchronizing on
        // null throws.
        if (flgBusy==0&&(livenessCandidates.size()>0||vipCandidates.size()>0||idFeatureCandidates.size()>0||attrCandidates.size()>0)){
            System.arraycopy(frameData,0,frameBuffer,0,frameData.length);
            synchronized (featureThread) {
                flgBusy = 1;
                featureThread.notify();
            }
        }

        lastFaceCnt= faceCount;
        // Returns 1 when the caller should refresh the face display, and 0 otherwise.
        return flgNeedUpdate;
    }


    //====================================  可调整参数结束 ====================================


    @Override
    public int mipsDetectOneFrame(byte[] frameData, int frameWidth, int frameHeight, byte[] frameDataSet, int frameW, int frameH) {

        if(trackHandle == null || faceProNative == null || frameData == null)
            return -1;

        //检测handle是否有效
        if(trackHandle.getHandle() == 0)
            return -1;

        List<mipsDetectResult> resultLst = null;
        long startTime, endTime, procTime;
        startTime = System.currentTimeMillis();
        // When the previous frame set trackBlankFrameNext, this call tracks a zero-filled frame instead
        // of frameData, then clears the flag, so this happens for one call only. The real
        // frameData of this call is still what gets copied to frameBuffer below.
        if(trackBlankFrameNext == 1) {
            //用全零帧跟踪一次
            if(blankFrame == null || blankFrameWidth * blankFrameHeight < frameWidth * frameHeight) {
                blankFrame = new byte[frameWidth * frameHeight * 2];
                blankFrameWidth = frameWidth;
                blankFrameHeight = frameHeight;
                for(int i = 0; i < blankFrame.length; i++) {
                    blankFrame[i] = 0;
                }
            }

            //检测锁
            trackLock.lock();
            // The frame width is passed as the row stride, and trackOrientation (1, 2, 4 or 8) selects
            // the orientation.
            mipsDetectResults results = faceProNative.track(trackHandle.getHandle(), blankFrame, pixelFormat, frameWidth, frameHeight, frameWidth, trackOrientation);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            trackLock.unlock();

            trackBlankFrameNext = 0;
        } else {

            //检测锁
            trackLock.lock();
            mipsDetectResults results = faceProNative.track(trackHandle.getHandle(), frameData, pixelFormat, frameWidth, frameHeight, frameWidth, trackOrientation);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            trackLock.unlock();
        }

        // Every track slot is marked unused before this frame. Only faces matched or created below
        // are marked again, and releaseInactiveFaces() afterwards frees the rest.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
        flgNeedUpdate = 0;
        faceCount = 0;
        this.frameWidth = frameWidth;//原图宽度
        this.frameHeight = frameHeight;//原图高度
        this.frameSetWidth = frameW;
        this.frameSetHeight = frameH;
        int checkRet = 0;
        if(resultLst != null && resultLst.size() > 0) {

            int faceIdx = -1;
            int idx = 0;

            //人脸数量
            detectCount = resultLst.size();
            for(idx = 0; idx < detectCount; idx ++)
            {
                //判断该人脸是否在跟踪中找到
                faceIdx = findTrackIndex(resultLst.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if(faceIdx >= 0)
                {

                    checkRet = 0;
                    //检测人脸框，需要时下一帧用全零帧跟踪
                    checkRet = checkFaceVerifyArea(faceIdx, resultLst.get(idx).getRect());
                    // A non-negative result from checkFaceVerifyArea makes the next frame track
                    // the zero frame.
                    if(checkRet >= 0)
                        trackBlankFrameNext = 1;

                    //更新人脸框
                    faceInfoTracks[faceIdx].flgInUse = 1;
                    updateFaceRect(faceIdx, resultLst.get(idx));

                    if(refreshRectEnabled == 1)
                        flgNeedUpdate = 1;

                    //所有需要的处理都已完成，无需再处理
                    if((((getFlgSetVIP(faceIdx) == 1 && vipVerifyEnabled == 1 && refreshVipEnabled == 0) || vipVerifyEnabled == 0 || (refreshVipEnabled == 1 && getFaceIdxDB(faceIdx) > 0 && vipVerifyEnabled == 1)) &&
                            ((getFlgSetLiveness(faceIdx) == 1 && refreshLivenessEnabled == 0 && faceLivenessMode == 2) || (getFlgLiveness(faceIdx) == 1 && refreshLivenessEnabled == 1 && faceLivenessMode == 2) || (faceLivenessMode == 0)) &&
                            ((getFlgSetIDPro(faceIdx) == 1 && idFeatureEnabled == 1) || idFeatureEnabled == 0) &&
                            ((getFlgSetAttr(faceIdx) == 1 && refreshAttrEnabled == 0 && faceAttrEnabled == 1 || faceAttrEnabled == 0))))
                    {
                        // A finished face still counts toward the displayed face count.
                        faceCount++;
                        continue;
                    }
                }
                else
                {
                    //未跟踪的人脸  检测分数与最小人脸宽度
                    if(resultLst.get(idx).getScore() < faceScoreThreshold || resultLst.get(idx).getRect().width() < faceWidthThreshold) {
                        continue;
                    }

                    //检测角度
                    if ((resultLst.get(idx).getRoll() + rollOffset) > maxRoll ||
                            (resultLst.get(idx).getRoll() + rollOffset) < minRoll ||
                            resultLst.get(idx).getYaw() > maxYaw ||
                            resultLst.get(idx).getYaw() < minYaw ||
                            resultLst.get(idx).getPitch() > maxPitch ||
                            resultLst.get(idx).getPitch() < minPitch) {
                        continue;
                    }

                    //取得索引
                    faceIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                    // With no free slot the face is dropped for this frame and is not counted.
                    if(faceIdx < 0)
                        continue;

                    //创建跟踪记录
                    createFaceTrack(faceIdx, resultLst.get(idx).getId());
                }



                // New faces get their first rect here. Tracked faces that were not skipped have it
                // updated a second time with the same result.
                updateFaceRect(faceIdx, resultLst.get(idx));


                //人脸属性
                if(flgBusy == 0 && faceAttrEnabled == 1 && (getFlgSetAttr(faceIdx) == 0 && refreshAttrEnabled == 0 || refreshAttrEnabled == 1) && isInVerifyArea(resultLst.get(idx).getRect())) {
                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    attrCandidates.add(resultLst.get(idx));
                }

                //活体检测
                if(flgBusy == 0 && faceLivenessMode == 2 &&
                        ((resultLst.get(idx).getRoll() <= vipRollAngle && resultLst.get(idx).getRoll() >= vipRollAngleNeg && resultLst.get(idx).getYaw() <= vipYawAngle && resultLst.get(idx).getYaw() >= vipYawAngleNeg
                                && resultLst.get(idx).getPitch() <= vipPitchAngle && resultLst.get(idx).getPitch() >= vipPitchAngleNeg && resultLst.get(idx).getRect().width() >= livenessFaceWidthThreshold)
                                && getFaceMotionless(faceIdx) > 0 || (vipFastMode == 1)&&(mipsFaceProNative.SDK_VERSION == 2)) &&
                        ((getFlgSetLiveness(faceIdx) != 1 && refreshLivenessEnabled == 0) || (refreshLivenessEnabled == 1 && (getLivenessDetectedCnt(faceIdx) <= maxLivenessDetectCount) && (nextLivenessIrCnt(faceIdx) <= 2 * maxLivenessDetectCount) && getFlgLiveness(faceIdx) != 1)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    if(frameBufferSet == null || irFrameWidth * irFrameHeight != frameW * frameH) {
                        frameBufferSet = new byte[frameW * frameH * 2];
                        irFrameWidth = frameW;
                        irFrameHeight = frameH;
                    }

                    livenessCandidates.add(resultLst.get(idx));

                    //设置状态
                    markLivenessDetecting(faceIdx);
                }

                //底库比对
                if(flgBusy == 0 && vipVerifyEnabled == 1 &&
                        (((resultLst.get(idx).getScore() >= vipFaceScoreThreshold && resultLst.get(idx).getRect().width() >= vipFaceWidthThreshold
                                && resultLst.get(idx).getRoll() <= vipRollAngle && resultLst.get(idx).getRoll() >= vipRollAngleNeg
                                && resultLst.get(idx).getYaw() <= vipYawAngle && resultLst.get(idx).getYaw() >= vipYawAngleNeg
                                && resultLst.get(idx).getPitch() <= vipPitchAngle && resultLst.get(idx).getPitch() >= vipPitchAngleNeg)
                                && getFaceMotionless(faceIdx) > 0) || (vipFastMode == 1)&&(mipsFaceProNative.SDK_VERSION == 2))
                        &&((getFlgSetVIP(faceIdx) != 1 && refreshVipEnabled == 0) || (refreshVipEnabled == 1 && (getFaceIdxDB(faceIdx) < 0) && nextVipVerifiedCnt(faceIdx) <= maxVipVerifyCount)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    vipCandidates.add(resultLst.get(idx));
                }


                faceCount ++;

                flgNeedUpdate = 1;

                // detectTimeDebug is the time since the previous face finished. For the first face
                // this includes the track call. The clock restarts for the next face.
                endTime = System.currentTimeMillis();
                procTime = endTime-startTime;
                faceInfoTracks[faceIdx].detectTimeDebug = procTime;

                startTime = System.currentTimeMillis();
            }
            if(resultLst != null)
                resultLst.clear();
        }

        //需要释放的脸
        releaseInactiveFaces();

        //如果人脸数量发生变化
        if(lastFaceCnt != faceCount || consumeChangedFlags() == 1)
            flgNeedUpdate = 1;

        //有待处理的人脸时复制图像并唤醒处理线程
        if(flgBusy == 0 && (livenessCandidates.size() > 0 || vipCandidates.size() > 0 || idFeatureCandidates.size() > 0 || attrCandidates.size() > 0)) {
            // The copy length is frameData.length, so frameData must fit in frameBuffer, which
            // holds frameWidth * frameHeight * 2 bytes. For 640x480 that is 614400 bytes.
            System.arraycopy(frameData, 0, frameBuffer, 0, frameData.length);
            // The second image is copied only when a liveness face is queued. Only that path sizes
            // frameBufferSet, to frameW * frameH * 2 bytes.
            if(livenessCandidates.size() > 0)
                System.arraycopy(frameDataSet, 0, frameBufferSet, 0, frameDataSet.length);

            // notify() must be called while holding the monitor of featureThread, or Java throws
            // IllegalMonitorStateException. featureThread must already exist here. The call wakes
            // one thread waiting on that object and has no effect if none is waiting.
            synchronized (featureThread) {
                flgBusy = 1;
                featureThread.notify();
            }
        }

        //记录当前人脸数量
        lastFaceCnt = faceCount;
        // Returns 1 when the display should refresh, 0 when nothing changed, and -1 when the
        // handle, native object or frame is missing.
        return flgNeedUpdate;
    }

    /**
     * Same flow as the other overload, except liveness and high-quality checks run only for the
     * face whose id equals ringFaceId. Attributes and compare still apply to every face.
     */
    @Override
    public int mipsDetectOneFrame(byte[] frameData, int frameWidth, int frameHeight, byte[] frameDataSet, int frameW, int frameH, int ringFaceId) {

        if(trackHandle == null || faceProNative == null || frameData == null)
            return -1;

        //检测handle是否有效
        if(trackHandle.getHandle() == 0)
            return -1;

        List<mipsDetectResult> resultLst = null;
        long startTime, endTime, procTime;
        startTime = System.currentTimeMillis();
        if(trackBlankFrameNext == 1) {
            //用全零帧跟踪一次
            if(blankFrame == null || blankFrameWidth * blankFrameHeight < frameWidth * frameHeight) {
                blankFrame = new byte[frameWidth * frameHeight * 2];
                blankFrameWidth = frameWidth;
                blankFrameHeight = frameHeight;
                for(int i = 0; i < blankFrame.length; i++) {
                    blankFrame[i] = 0;
                }
            }

            //检测锁
            startTime = System.currentTimeMillis();
            trackLock.lock();
            mipsDetectResults results = faceProNative.track(trackHandle.getHandle(), blankFrame, pixelFormat, frameWidth, frameHeight, frameWidth, trackOrientation);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            trackLock.unlock();
            endTime = System.currentTimeMillis();
            procTime = endTime-startTime;

            trackBlankFrameNext = 0;
        } else {

            //检测锁
            startTime = System.currentTimeMillis();
            trackLock.lock();
            mipsDetectResults results = faceProNative.track(trackHandle.getHandle(), frameData, pixelFormat, frameWidth, frameHeight, frameWidth, trackOrientation);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            trackLock.unlock();
            endTime = System.currentTimeMillis();
            procTime = endTime-startTime;
        }

        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
        flgNeedUpdate = 0;
        faceCount = 0;
        this.frameWidth = frameWidth;//原图宽度
        this.frameHeight = frameHeight;//原图高度
        this.frameSetWidth = frameW;
        this.frameSetHeight = frameH;
        int checkRet = 0;
        if(resultLst != null && resultLst.size() > 0) {

            int faceIdx = -1;
            int idx = 0;

            //人脸数量
            detectCount = resultLst.size();
            for(idx = 0; idx < detectCount; idx ++)
            {
                //判断该人脸是否在跟踪中找到
                faceIdx = findTrackIndex(resultLst.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if(faceIdx >= 0)
                {
                    checkRet = 0;
                    //检测人脸框，需要时下一帧用全零帧跟踪
                    checkRet = checkFaceVerifyArea(faceIdx, resultLst.get(idx).getRect());
                    if(checkRet >= 0)
                        trackBlankFrameNext = 1;

                    //更新人脸框
                    faceInfoTracks[faceIdx].flgInUse = 1;
                    updateFaceRect(faceIdx, resultLst.get(idx));

                    if(refreshRectEnabled == 1)
                        flgNeedUpdate = 1;

                    //所有需要的处理都已完成，无需再处理
                    if((((getFlgSetVIP(faceIdx) == 1 && vipVerifyEnabled == 1 && refreshVipEnabled == 0) || vipVerifyEnabled == 0 || (refreshVipEnabled == 1 && getFaceIdxDB(faceIdx) > 0 && vipVerifyEnabled == 1)) &&
                            ((getFlgSetLiveness(faceIdx) == 1 && refreshLivenessEnabled == 0 && faceLivenessMode == 2) || (getFlgLiveness(faceIdx) == 1 && refreshLivenessEnabled == 1 && faceLivenessMode == 2) || (faceLivenessMode == 0)) &&
                            ((getFlgSetIDPro(faceIdx) == 1 && idFeatureEnabled == 1) || idFeatureEnabled == 0) &&
                            ((getFlgSetAttr(faceIdx) == 1 && refreshAttrEnabled == 0 && faceAttrEnabled == 1 || faceAttrEnabled == 0))))
                    {
                        faceCount++;
                        continue;
                    }
                }
                else
                {
                    //未跟踪的人脸  检测分数与最小人脸宽度
                    if(resultLst.get(idx).getScore() < faceScoreThreshold || resultLst.get(idx).getRect().width() < faceWidthThreshold) {
                        continue;
                    }

                    //检测角度
                    if ((resultLst.get(idx).getRoll() + rollOffset) > maxRoll ||
                            (resultLst.get(idx).getRoll() + rollOffset) < minRoll ||
                            resultLst.get(idx).getYaw() > maxYaw ||
                            resultLst.get(idx).getYaw() < minYaw ||
                            resultLst.get(idx).getPitch() > maxPitch ||
                            resultLst.get(idx).getPitch() < minPitch)
                        continue;

                    //取得索引
                    faceIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                    if(faceIdx < 0)
                        continue;

                    //创建跟踪记录
                    createFaceTrack(faceIdx, resultLst.get(idx).getId());
                }


                updateFaceRect(faceIdx, resultLst.get(idx));


                //人脸属性
                if(flgBusy == 0 && faceAttrEnabled == 1 && (getFlgSetAttr(faceIdx) == 0 && refreshAttrEnabled == 0 || refreshAttrEnabled == 1) && isInVerifyArea(resultLst.get(idx).getRect())) {
                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    attrCandidates.add(resultLst.get(idx));
                }

                //活体检测（仅限指定的人脸）
                if(flgBusy == 0 && faceLivenessMode == 2 && ringFaceId == resultLst.get(idx).getId() &&
                        ((resultLst.get(idx).getRoll() <= vipRollAngle && resultLst.get(idx).getRoll() >= vipRollAngleNeg && resultLst.get(idx).getYaw() <= vipYawAngle && resultLst.get(idx).getYaw() >= vipYawAngleNeg
                                && resultLst.get(idx).getPitch() <= vipPitchAngle && resultLst.get(idx).getPitch() >= vipPitchAngleNeg && resultLst.get(idx).getRect().width() >= livenessFaceWidthThreshold)
                                && getFaceMotionless(faceIdx) > 0 || (vipFastMode == 1)&&(mipsFaceProNative.SDK_VERSION == 2)) &&
                        ((getFlgSetLiveness(faceIdx) != 1 && refreshLivenessEnabled == 0) || (refreshLivenessEnabled == 1 && (getLivenessDetectedCnt(faceIdx) <= maxLivenessDetectCount) && (nextLivenessIrCnt(faceIdx) <= 2 * maxLivenessDetectCount) && getFlgLiveness(faceIdx) != 1)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    if(frameBufferSet == null || irFrameWidth * irFrameHeight != frameW * frameH) {
                        frameBufferSet = new byte[frameW * frameH * 2];
                        irFrameWidth = frameW;
                        irFrameHeight = frameH;
                    }

                    livenessCandidates.add(resultLst.get(idx));

                    //设置状态
                    markLivenessDetecting(faceIdx);
                }

                //高质量检测（仅限指定的人脸）
                if(flgBusy == 0 && idFeatureEnabled == 1 && ringFaceId == resultLst.get(idx).getId() &&
                        ((resultLst.get(idx).getScore() >= vipFaceScoreThreshold && resultLst.get(idx).getRect().width() >= vipFaceWidthThreshold
                                && resultLst.get(idx).getRoll() <= vipRollAngle && resultLst.get(idx).getRoll() >= vipRollAngleNeg
                                && resultLst.get(idx).getYaw() <= vipYawAngle && resultLst.get(idx).getYaw() >= vipYawAngleNeg
                                && resultLst.get(idx).getPitch() <= vipPitchAngle && resultLst.get(idx).getPitch() >= vipPitchAngleNeg)
                                && getFaceMotionless(faceIdx) > 0) && getFlgSetIDPro(faceIdx) != 1 && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    idFeatureCandidates.add(resultLst.get(idx));
                }

                //底库比对
                if(flgBusy == 0 && vipVerifyEnabled == 1 &&
                        (((resultLst.get(idx).getScore() >= vipFaceScoreThreshold && resultLst.get(idx).getRect().width() >= vipFaceWidthThreshold
                                && resultLst.get(idx).getRoll() <= vipRollAngle && resultLst.get(idx).getRoll() >= vipRollAngleNeg
                                && resultLst.get(idx).getYaw() <= vipYawAngle && resultLst.get(idx).getYaw() >= vipYawAngleNeg
                                && resultLst.get(idx).getPitch() <= vipPitchAngle && resultLst.get(idx).getPitch() >= vipPitchAngleNeg)
                                && getFaceMotionless(faceIdx) > 0) || (vipFastMode == 1)&&(mipsFaceProNative.SDK_VERSION == 2))
                        &&((getFlgSetVIP(faceIdx) != 1 && refreshVipEnabled == 0) || (refreshVipEnabled == 1 && (getFaceIdxDB(faceIdx) < 0) && nextVipVerifiedCnt(faceIdx) <= maxVipVerifyCount)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    vipCandidates.add(resultLst.get(idx));
                }

                faceCount ++;

                flgNeedUpdate = 1;

                endTime = System.currentTimeMillis();
                procTime = endTime-startTime;
                faceInfoTracks[faceIdx].detectTimeDebug = procTime;
                startTime = System.currentTimeMillis();


            }
            resultLst.clear();
        }

        //需要释放的脸
        releaseInactiveFaces();

        //如果人脸数量发生变化
        if(lastFaceCnt != faceCount || consumeChangedFlags() == 1)
            flgNeedUpdate = 1;


        //有待处理的人脸时复制图像并唤醒处理线程
        if(flgBusy == 0 && (livenessCandidates.size() > 0 || vipCandidates.size() > 0 || idFeatureCandidates.size() > 0 || attrCandidates.size() > 0)) {
            System.arraycopy(frameData, 0, frameBuffer, 0, frameData.length);
            if(livenessCandidates.size() > 0) {
                System.arraycopy(frameDataSet, 0, frameBufferSet, 0, frameDataSet.length);
            }

            synchronized (featureThread) {
                flgBusy = 1;
                featureThread.notify();
            }
        }

        //记录当前人脸数量
        lastFaceCnt = faceCount;
        return flgNeedUpdate;
    }

    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfoTracks;
    }

    @Override
    public int mipsGetFaceCnt() {
        return faceCount;
    }

    /**
     * Orientation codes: 1 landscape, 2 portrait, 4 reverse landscape, 8 reverse portrait.
     */
    @Override
    public void mipsSetTrackLandscape() {
        trackOrientation = 1;
    }

    @Override
    public void mipsSetTrackPortrait() {
        trackOrientation = 2;
    }

    @Override
    public void mipsSetTrackReverseLandscape() {
        trackOrientation = 4;
    }

    @Override
    public void mipsSetTrackReversePortrait() {
        trackOrientation = 8;
    }

    /**
     * Drops the in-memory DB and the batch, index and result lists. mByteFeature is released only
     * on items that have a liveness feature.
     */
    private void clearFaceDB() {

        //清空当前的底库数据
        if(featureInfoList!=null){
            for(int i = 0; i<featureInfoList.size(); i++){
                if(featureInfoList.get(i).getSTFeatureLiveness() != null)
                    featureInfoList.get(i).mByteFeature = null;
            }
            featureInfoList.clear();
        }
        if(batchLists != null && batchLists.size() > 0)
            batchLists.clear();
        if(idIndexLists != null && idIndexLists.size() > 0)
            idIndexLists.clear();
        if(allFeatureList != null && allFeatureList.size() > 0)
            allFeatureList.clear();

    }

    //创建人脸库(库文件已存在返回1 否则返回0)
    @Override
    public int initFaceDB(Context context, String dbPath, String modelMipsPath, int dbMode) {
        int retVal = 0;

        //记录当前的模式
        this.dbMode = dbMode;

        // 拼接路径
        dbPath = dbPath + "V" + mipsFaceProNative.SDK_VERSION;

        if(dbMode == 1) {
            //底库
            if(FileUtil.fileIsExists(dbPath)) {
                //已经存在
                retVal = 1;
            }

            // faceDbManager is static, so every instance shares the last manager opened.
            faceDbManager = FaceSearchDBManager.getInstance(context, dbPath);
            if(faceDbManager != null) {
                // The DB count is read under featureLock, the same lock used around feature data.
                featureLock.lock();
                dbFaceCount = (int)faceDbManager.getDbFaceCnt2();
                featureLock.unlock();
                // Loads type 1 liveness features under featureLock, then allocates a native database
                // of topGroupIndex + 1 and fills it batch by batch. dbLoadMode becomes 1 even when
                // nothing was loaded.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(batchLists.size() > 0) {
                            batchLists.clear();
                        }

                        if(idIndexLists.size() > 0) {
                            idIndexLists.clear();
                        }

                        featureLock.lock();
                        long start = System.currentTimeMillis();
                        int priority = 1;
                        List mfaceFeatures = faceDbManager.getAllFeatureInfosLivenessByType(priority);
                        if(mfaceFeatures != null && mfaceFeatures.size() > 0) {
                            allFeatureList.add(mfaceFeatures);
                            splitFeatureBatches(mfaceFeatures, priority);
                            Log.d("trackdbg", "priority:" + priority + ", size:" + mfaceFeatures.size() + "," + "thread name:" + Thread.currentThread().getName() + ",get info take time:" + (System.currentTimeMillis() - start));
                        }

                        featureLock.unlock();
                        // Allocated whether or not any batches were built.
                        faceProNative.mallocFaceDB(topGroupIndex + 1);
                        if(batchLists != null && batchLists.size() > 0 && faceProNative != null) {
                            for(int i = 0; i < batchLists.size(); ++i) {
                                int batchCount = 0;
                                // Batch capacity by position: 0 uses topGroupLimit, 1 to 4 use maxMidCount, 5
                                // uses maxLowCount, and later batches get 0. idIndexLists entry i is passed with
                                // batch i, so both lists must stay in the same order.
                                if(i == 0) {
                                    batchCount = topGroupLimit;
                                } else if(i >= 1 && i <= 4) {
                                    batchCount = maxMidCount;
                                } else if(i == 5) {
                                    batchCount = maxLowCount;
                                }

                                faceProNative.initFaceDB(batchLists.get(i), idIndexLists.get(i), batchLists.get(i).size(), mipsFaceProNative.getFeatureLen(), batchCount, i);
                            }
                        }

                        dbLoadMode = 1;
                    }
                });
                thread.start();
            }

            dbName = dbPath;
        } else {
            featureInfoList = new ArrayList<>();
        }

        return retVal;
    }


    /**
     * Copies nothing when the source is missing. Any I/O error is printed and otherwise ignored.
     */
    private void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * For each compared item, every similar person scoring strictly above 0.8 has their image
     * copied from faceVIP/imageVIP to faceVIP/imageSet under external storage. If at least one
     * did, the item's own image is copied too.
     */
    private void copySuspectImages() {
        //将相似度高于0.8的人员及其对应人员的图片复制到imageSet目录
        String src, dst;
        if (allFeatureList != null && allFeatureList.size() > 0) {
            String faceRoot = Environment.getExternalStorageDirectory().getPath() + "/faceVIP/imageVIP" + "/";
            String setRoot = Environment.getExternalStorageDirectory().getPath() + "/faceVIP/imageSet" + "/";

            for (int ik = 0; ik < allFeatureList.size(); ik++) {
                List fLst = allFeatureList.get(ik);
                if (fLst != null && fLst.size() > 0) {
                    float dataSimilarity;

                    //比对数量
                    int dataNum[] = new int[fLst.size()];
                    //人员编号
                    String dataName[] = new String[fLst.size()];

                    FeatureInfoItem tmpInfoItem;
                    for(int idx = 0; idx < fLst.size(); idx ++) {
                        //相似人员集合
                        tmpInfoItem = (FeatureInfoItem)fLst.get(idx);
                        // The similarity set is stored as JSON text. A null parse result skips the
                        // item.
                        List tmpFeatureSetLst = JSON.parseArray(tmpInfoItem.getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if(tmpFeatureSetLst != null) {
                            dataNum[idx] = tmpFeatureSetLst.size();
                            //不低于0.90的数量
                            int cnt90 = 0;
                            //不低于0.85的数量
                            int cnt85 = 0;
                            //大于0.80的数量
                            int cnt80 = 0;
                            //不低于0.75的数量
                            int cnt75 = 0;
                            for (int il = 0; il < tmpFeatureSetLst.size(); il++) {
                                dataSimilarity = ((UserTensorFlow) tmpFeatureSetLst.get(il)).getSimilarity();

                                if(dataSimilarity >= 0.90f) {
                                    cnt90 ++;
                                }
                                if(dataSimilarity >= 0.85f) {
                                    cnt85 ++;
                                }
                                // This threshold is strict (> 0.8), while the other bands include
                                // their bound.
                                if(dataSimilarity > 0.8) {
                                    cnt80 ++;
                                    src = faceRoot + ((UserTensorFlow) tmpFeatureSetLst.get(il)).getName()+ ".jpg";
                                    dst = setRoot + ((UserTensorFlow) tmpFeatureSetLst.get(il)).getName()+ ".jpg";
                                    copyFile(src,dst);
                                }
                                if(dataSimilarity >= 0.75f) {
                                    cnt75 ++;
                                }
                            }
                            if(cnt80 > 0) {
                                src = faceRoot + tmpInfoItem.getmFeatureName() + ".jpg";
                                dst = setRoot + tmpInfoItem.getmFeatureName() + ".jpg";
                                //如果图片文件存在则复制图片
                                copyFile(src,dst);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * For each group, writes one line per person to record<i>.txt. Each line counts that person's
     * stored similarities at each threshold, and people are ordered by their total count.
     */
    private void writeRecords() {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            for (int i = 0; i < allFeatureList.size(); i++) {
                List<FeatureInfoItem> group = allFeatureList.get(i);
                int[] totalCount = null;
                String[] userName = null;
                if (null != group && group.size() > 0) {
                    totalCount = new int[group.size()];
                    userName = new String[group.size()];
                    for (int j = 0; j < group.size(); j++) {

                        String right = group.get(j).getmFeatureSimilaritySet();
                        List<UserTensorFlow> parseArray = JSON.parseArray(right, UserTensorFlow.class);
                        // A null parse leaves totalCount[j] at 0 and userName[j] null, and both
                        // still go through the sort and the output loop.
                        if (null != parseArray) {
                            totalCount[j] = parseArray.size();
                            int c09 = 0;
                            int c085 = 0;
                            int c08 = 0;
                            int c075 = 0;
                            int c07 = 0;
                            // The "0.7+" column is the total number of entries, not a count
                            // against 0.7.
                            c07 = parseArray.size();
                            for (int k = 0; k < parseArray.size(); k++) {
                                float f = parseArray.get(k).getSimilarity();
                                // The thresholds are cumulative, so a 0.92 score is counted in
                                // every column.
                                if (f >= 0.9F) {
                                    c09++;
                                }
                                if (f >= 0.85F) {
                                    c085++;
                                }
                                // This test is strict and compares as a double, so a score of
                                // exactly 0.8 is not counted here.
                                if (f > 0.80) {
                                    c08++;
                                }
                                if (f >= 0.75F) {
                                    c075++;
                                }
                            }
                            String str = "userName: " + group.get(j).getmFeatureName() + "        "
                                    + ",userId: " + group.get(j).getFeatureUserID() + "        "
                                    + "( 0.9+：" + c09 + " "
                                    + ",0.85+：" + c085 + " "
                                    + ",0.8+：" + c08 + " "
                                    + ",0.75+：" + c075 + " "
                                    + ",0.7+：" + c07 + " )";
                            userName[j] = str;
                        }
                    }
                    // sort
                    sortRecordsByCount(totalCount, userName);

                    for (int j = 0; j < totalCount.length; j++) {
                        String content = "cnt:" + totalCount[j] + " , " + userName[j];
                        final int writeCount = writeFreezeLog("record" + i + ".txt", content);
                        if (writeCount > 0) {
                            Log.d("facedbg", "record done , well done !!!!");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts by count, highest first. Both arrays are swapped together so each count stays with its
     * line, and the strict comparison keeps equal counts in their original order.
     */
    private static void sortRecordsByCount(int[] totalCount, String[] userName) {
        //冒泡排序
        for (int i = 0; i < totalCount.length - 1; i++) {
            for (int j = 0; j < totalCount.length - i - 1; j++) {
                if (totalCount[j + 1] > totalCount[j]) {
                    int x = totalCount[j];
                    String s = userName[j];
                    //交换顺序
                    totalCount[j] = totalCount[j + 1];
                    totalCount[j + 1] = x;
                    userName[j] = userName[j + 1];
                    userName[j + 1] = s;
                }
            }
        }
    }

    @Override
    public int saveFaceDB(final String groupname) {
        // Returns -1 when there is no verification handle, otherwise 0; nothing is saved here.
        if (verifyHandle == null) return -1;
        return 0;
    }

    @Override
    public int deleteAllFaceFrDB(Context context) {
        // In dbMode 1, stored rows are removed under featureLock, and only when batchLists is
        // non-empty. Other modes clear only the in-memory lists.
        if (dbMode == 1) {
            featureLock.lock();
            if (batchLists != null && batchLists.size() > 0) {
                faceDbManager.removeAllFeatureInfo();
                clearFaceDB();
            }

            featureLock.unlock();
        } else {
            clearFaceDB();
        }
        return 0;
    }


    @Override
    public void killTread() {
        // Sets running to true and wakes featureThread if it waits on its own monitor. notify must
        // be called while holding that monitor, hence the synchronized block.
        running = true;
        if (null != featureThread) {
            synchronized (featureThread) {
                featureThread.notify();
            }
        }
    }

    @Override
    public void mipsUninit() {


        killTread();


        try {
            // Each latch is waited on for at most 10 microseconds, so uninit goes on whether or
            // not they have counted down.
            initLatch.await(10, TimeUnit.MICROSECONDS);
            readyLatch.await(10, TimeUnit.MICROSECONDS);
        } catch (InterruptedException ie) {
            Log.d("mipsFaceTrackLivenessV2", "mipsUninit: latch.await()");
        }

        if (featureThread != null) {
            try {
                // Blocks until the feature thread ends, so the handles below are destroyed only
                // after it has stopped.
                featureThread.join();
                featureThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (featureThread == null) running = false;


        // Each native handle is destroyed while holding the lock that guards its use: featureLock,
        // trackLock or detectLock.
        if (livenessHandle != null && livenessHandle.getHandle() != 0) {
            featureLock.lock();

            // faceLivenessModeAtInit picks the liveness destroy call. Any other value, or dual mode without
            // support, leaves the handle undestroyed.
            if (faceLivenessModeAtInit == 1) {
                faceProNative.destroySingleliveness(livenessHandle.getHandle());
            } else if (faceLivenessModeAtInit == 2) {
                if (mipsFaceProNative.isSupportDuallivess()) {
                    faceProNative.destroyDualliveness(livenessHandle.getHandle());
                }
            }
            livenessHandle = null;

            featureLock.unlock();
        }


        if (trackHandle != null && trackHandle.getHandle() != 0) {
            trackLock.lock();
            faceProNative.destroyTracker(trackHandle.getHandle());
            trackHandle = null;

            trackLock.unlock();
        }


        if (detectHandle != null && detectHandle.getHandle() != 0) {
            detectLock.lock();
            faceProNative.destroyDetector(detectHandle.getHandle());
            detectHandle = null;
            detectLock.unlock();
        }


        if (verifyHandle != null && verifyHandle.getHandle() != 0) {
            featureLock.lock();
            faceProNative.verifyDestroyHandle(verifyHandle.getHandle(), verifyHandle.getHandle2());
            verifyHandle = null;
            featureLock.unlock();
        }

        if (attributeHandle != null && attributeHandle.getHandle() != 0) {
            featureLock.lock();
            faceProNative.destroyAttribute(attributeHandle.getHandle());
            attributeHandle = null;
            featureLock.unlock();
        }

        // The feature lists are cleared only after every native handle is released.
        if (batchLists != null && batchLists.size() > 0) {
            Log.d("facedbg", "in mipsUninit , clear mSTfeaturelist : " + batchLists.size());
            batchLists.clear();
        }

        if (idIndexLists != null && idIndexLists.size() > 0) {
            Log.d("facedbg", "in mipsUninit , clear mSTuserID : " + idIndexLists.size());
            idIndexLists.clear();
        }

        if (allFeatureList != null && allFeatureList.size() > 0) {
            Log.d("facedbg", "in mipsUninit , clear mAllFeatureList : " + allFeatureList.size());
            allFeatureList.clear();
        }

        Log.d("mipsFaceTrackLivenessV2", "mipsUninit: over");
    }


    /**
     * Returns the bounding box of four landmarks. Returns null when there are too few points or
     * one of the four is null.
     */
    public Rect colorPaperGetRect(Rect rect, List<PointF> points, int mStFaceLandSize) {

        int bigPointX = 0;
        int smallPointX = 0;
        int bigPointY = 0;
        int smallPointY = 0;


        // flag 0x200: 106-point landmarks, otherwise 21 points
        if ((mStFaceLandSize & 0x200) > 0) {
            if (points.size() < 106) {
                return null;
            }

            if (points.get(93) == null || points.get(52) == null
                    || points.get(61) == null || points.get(34) == null) {
                return null;
            }

            // In modes 1 and 4, X comes from points 61 and 52 and Y from 93 and 34. Other modes
            // swap the axes, and the 21-point branch uses 9/6 and 15/1 the same way.
            if (trackOrientation ==1||trackOrientation ==4 ) {
                bigPointX = (int) points.get(61).x > (int) points.get(52).x ? (int) points.get(61).x : (int) points.get(52).x;
                smallPointX = (int) points.get(61).x > (int) points.get(52).x ? (int) points.get(52).x : (int) points.get(61).x;

                smallPointY = (int) points.get(93).y > (int) points.get(34).y ? (int) points.get(34).y : (int) points.get(93).y;
                bigPointY = (int) points.get(93).y > (int) points.get(34).y ? (int) points.get(93).y : (int) points.get(34).y;
            } else {
                smallPointX = (int) points.get(93).x > (int) points.get(34).x ? (int) points.get(34).x : (int) points.get(93).x;
                bigPointX = (int) points.get(93).x > (int) points.get(34).x ? (int) points.get(93).x : (int) points.get(34).x;

                bigPointY = (int) points.get(61).y > (int) points.get(52).y ? (int) points.get(61).y : (int) points.get(52).y;
                smallPointY = (int) points.get(61).y > (int) points.get(52).y ? (int) points.get(52).y : (int) points.get(61).y;
            }
        } else {
            if (points.size() < 21) {
                return null;
            }

            if (points.get(15) == null || points.get(6) == null
                    || points.get(9) == null || points.get(1) == null) {
                return null;
            }


            if (trackOrientation ==1||trackOrientation ==4 ) {
                bigPointX = (int) points.get(9).x > (int) points.get(6).x ? (int) points.get(9).x : (int) points.get(6).x;
                smallPointX = (int) points.get(9).x > (int) points.get(6).x ? (int) points.get(6).x : (int) points.get(9).x;

                smallPointY = (int) points.get(15).y > (int) points.get(1).y ? (int) points.get(1).y : (int) points.get(15).y;
                bigPointY = (int) points.get(15).y > (int) points.get(1).y ? (int) points.get(15).y : (int) points.get(1).y;
            } else {
                smallPointX = (int) points.get(15).x > (int) points.get(1).x ? (int) points.get(1).x : (int) points.get(15).x;
                bigPointX = (int) points.get(15).x > (int) points.get(1).x ? (int) points.get(15).x : (int) points.get(1).x;

                bigPointY = (int) points.get(9).y > (int) points.get(6).y ? (int) points.get(9).y : (int) points.get(6).y;
                smallPointY = (int) points.get(9).y > (int) points.get(6).y ? (int) points.get(6).y : (int) points.get(9).y;
            }
        }




        // Taking min and max keeps left <= right and top <= bottom whatever order the landmarks
        // are in.
        return new Rect(smallPointX, smallPointY, bigPointX, bigPointY);

    }

    //NV21
    public byte[] getFeatureMirror(byte[] data, Rect faceRect, int width, int height) {

        if(faceRect.left >= faceRect.right || faceRect.top >= faceRect.bottom)
        {
            return null;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        if (null == data) return null;

        // rectFace is the caller's Rect, not a copy, so the clamping below changes faceRect for
        // the caller too.
        Rect rectFace = faceRect;

        if (rectFace.right > width) {
            rectFace.right = width;
        }

        if (rectFace.bottom > height) {
            rectFace.bottom = height;
        }

        if (rectFace.left < 0) {
            rectFace.left = 0;
        }

        if (rectFace.top < 0) {
            rectFace.top = 0;
        }
        if (rectFace.left >= rectFace.right || rectFace.top >= rectFace.bottom) return null;

        // Snap the crop to even coordinates, because NV21 chroma is shared by 2x2 pixel blocks and
        // an odd edge would split a block. Left and top round down, right and bottom round up:
        // left 5, right 9 become 4 and 10.
        left = rectFace.left / 2 * 2;
        top = rectFace.top / 2 * 2;
        right = (rectFace.right + 1) / 2 * 2;
        bottom = (rectFace.bottom + 1) / 2 * 2;


        // The crop buffer is sized at twice the luma area; the copies fill the luma rows and then
        // half as many interleaved chroma rows.
        int faceLength = right - left;
        int faceheight = bottom - top;
        int sizeSrc = width * height * 2;
        int sizeDst = faceLength * faceheight * 2;

        byte[] faceData = new byte[faceLength * faceheight * 2];

        int addrBaseSrc = top * width + left;
        int addrBaseDst = 0;

        for (int i = 0; i < faceheight; i++) {

            // Return null rather than let arraycopy throw when a row would run past either buffer.
            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc) || addrBaseDst > sizeDst || (addrBaseDst + faceLength) > sizeDst)
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        // The chroma plane starts after width*height luma bytes, and each chroma row covers two
        // luma rows, so the crop starts at chroma row top/2. With width 640 and top 100, that is
        // 307200 + 50*640 + left.
        addrBaseSrc = width * height + (top / 2) * width + left;

        addrBaseDst = faceLength * faceheight;


        for (int i = 0; i < faceheight / 2; i++) {

            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc)  || (addrBaseDst > sizeDst) ||(addrBaseDst + faceLength > sizeDst))
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                        +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        byte[] rotateData = FileUtil.rotateYUV420(faceData, faceLength, faceheight, trackOrientation);



        byte[] mirrorData;

        // In modes 1 and 4 the rotated crop keeps faceLength by faceheight. In other modes width
        // and height are swapped, so mirroring and conversion must use the swapped sizes.
        int faceWidth = faceheight;
        int faceHeight = faceLength;

        if (trackOrientation == 4 ||trackOrientation ==1)
        {
            faceWidth = faceLength;
            faceHeight = faceheight;
            mirrorData = FileUtil.NV21_mirror(rotateData, faceLength, faceheight);
        }else
        {
            faceWidth = faceheight;
            faceHeight = faceLength;
            mirrorData = FileUtil.NV21_mirror(rotateData, faceheight, faceLength);
        }



        Bitmap bmp = null;
        if (mipsFaceProNative.isSupportNv21ToJpeg()) {
            bmp = yuvToBitmap(mirrorData, faceWidth, faceHeight, pixelFormat);
        } else {
            bmp = ColorConvertUtil.nv21ToBitmap(mirrorData, faceWidth, faceHeight);
        }
        if (bmp == null) {
            Log.e("mipsFaceTrackLivenessV2", "getFeatureMirror: bitmap is null");
            return null;
        }

        // The bitmap is only needed for feature extraction, so it is recycled on both paths.
        mipsFaceFeature featureVIP = mipsGetFeatureVIP(bmp);
        if (featureVIP == null) {

            bmp.recycle();
            return  null;
        }
        else{
            bmp.recycle();
            return featureVIP.mfaceFeature;
        }

    }


    @Override
    public Bitmap crop_face(byte[] data, Rect faceRect, int width, int height) {

        if(faceRect.left >= faceRect.right || faceRect.top >= faceRect.bottom)
        {
            return null;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        if (null == data) return null;

        Rect rectFace = faceRect;

        if (rectFace.right > width) {
            rectFace.right = width;
        }

        if (rectFace.bottom > height) {
            rectFace.bottom = height;
        }

        if (rectFace.left < 0) {
            rectFace.left = 0;
        }

        if (rectFace.top < 0) {
            rectFace.top = 0;
        }
        if (rectFace.left >= rectFace.right || rectFace.top >= rectFace.bottom) return null;

        left = rectFace.left / 2 * 2;
        top = rectFace.top / 2 * 2;
        right = (rectFace.right + 1) / 2 * 2;
        bottom = (rectFace.bottom + 1) / 2 * 2;


        int faceLength = right - left;
        int faceheight = bottom - top;
        int sizeSrc = width * height * 2;
        int sizeDst = faceLength * faceheight * 2;

        byte[] faceData = new byte[faceLength * faceheight * 2];

        int addrBaseSrc = top * width + left;
        int addrBaseDst = 0;

        for (int i = 0; i < faceheight; i++) {

            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc) || addrBaseDst > sizeDst || (addrBaseDst + faceLength) > sizeDst)
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        addrBaseSrc = width * height + (top / 2) * width + left;

        addrBaseDst = faceLength * faceheight;


        for (int i = 0; i < faceheight / 2; i++) {

            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc)  || (addrBaseDst > sizeDst) ||(addrBaseDst + faceLength > sizeDst))
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                        +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        Bitmap crop_bitmap = null;
        // The same rule applies here: only modes 1 and 4 keep the unrotated width and height.
        if (trackOrientation ==4||trackOrientation ==1) {
            if (mipsFaceProNative.isSupportNv21ToJpeg()) {
                crop_bitmap = yuvToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, trackOrientation), faceLength, faceheight, pixelFormat);
            } else {
                crop_bitmap = ColorConvertUtil.nv21ToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, trackOrientation), faceLength, faceheight);
            }
        }
        else {
            if (mipsFaceProNative.isSupportNv21ToJpeg()) {
                crop_bitmap = yuvToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, trackOrientation), faceheight, faceLength, pixelFormat);
            } else {
                crop_bitmap = ColorConvertUtil.nv21ToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, trackOrientation), faceheight, faceLength);
            }
        }

        return crop_bitmap;
    }


    /**
     * Assumes 4 bytes per pixel. Bytes 0, 1 and 2 of each pixel are written in reverse order and
     * the fourth byte is dropped, so a 2x2 bitmap goes from 16 bytes to 12.
     */
    private byte[] bitmapToRgbBytes(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount()); //计算图片中所有的字节数
        bitmap.copyPixelsToBuffer(buffer);//将图片所有的像素拷贝到缓存
        byte[] rgba = buffer.array(); //取出字节数组
        //将字节数组中的4字节数据转换为3字节（B、G、R）
        byte[] pixels = new byte[(rgba.length / 4) * 3];
        int count = rgba.length / 4;
        for (int i = 0; i < count; i++) {
            pixels[i * 3] = rgba[i * 4 + 2]; //B
            pixels[i * 3 + 1] = rgba[i * 4 + 1]; //G
            pixels[i * 3 + 2] = rgba[i * 4]; //R
        }
        return pixels;
    }

    /**
     * Linear scan that returns the first matching index, or -1. featureInfoList must be non-null.
     */
    private int findFeatureIndex(int featureUserID) {

        for (int i = 0; i < featureInfoList.size(); i++) {
            if (featureUserID == featureInfoList.get(i).getFeatureUserID()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when there is no feature, no batch list, or no verification handle, and also
     * whenever dbLoadMode is not 1.
     */
    private mipsSearchResult searchFaceInDb(float [] featureCompare,float threshold)
    {
        mipsSearchResult result_search = null;

        float top1Score = 0.0001f;
        int top1userId = -1;
        FeatureInfoItem featureInfoItem = null;
        int searchedFaceCount = 0;
        int[] userId= new int[searchResultCapacity];
        float[] userSimilarity= new float[searchResultCapacity];


        long end = 0l;

        String setName = null;


        if (null == featureCompare) return result_search;


        if (batchLists == null || batchLists.size() == 0) return result_search;

        if (verifyHandle == null || verifyHandle.getHandle() == 0) return result_search;

        if (dbLoadMode == 1) {
            //loacl array compare method

            mipsSearchResultNative[] searchResults = new mipsSearchResultNative[batchLists.size()];
            int maxResultIndex = -1;
            String parseString = "";
            final long vStart = System.currentTimeMillis();
            long vEnd = 0l;


            // Each non-empty batch list is searched by its index. top1Score and top1userId are
            // replaced only by a group whose best score is higher, so after the loop they hold the
            // best over all groups. setName and maxResultIndex change only for groups above the threshold.
            for (int i = 0; i < batchLists.size(); i++) {
                if (batchLists.get(i) != null && batchLists.get(i).size() > 0) {

                    searchResults[i] = faceProNative.verifySearchFaceFromDB(verifyHandle.getHandle2(),featureCompare,searchTopN,featureCompare.length, i);
                    vEnd = System.currentTimeMillis();

                    if(searchResults != null && searchResults[i].getTopIdxs() != null && searchResults[i].getTopScores() != null && searchResults[i].getTopScores()[0] > top1Score) {
                        top1Score = searchResults[i].getTopScores()[0];
                        top1userId = searchResults[i].getTopIdxs()[0];
                        Log.d("mipsFaceTrackLivenessV2","getmFeatureName get userid : " + top1userId + ",score:" +top1Score + ", size:" + searchResults[i].getTopIdxs().length);
                        searchedFaceCount = dbFaceCount;

                        if (top1Score > threshold) {
                            maxResultIndex = i;
                            end = System.currentTimeMillis();
                            // group type: 0 cache group, 1 middle groups, 2 groups after them
                            int type = 0;
                            // With the defaults (topGroupIndex 0, middle groups 1 to 4), group 0 is
                            // type 0, groups 1-4 are type 1 and group 5 onward is type 2. An index
                            // matching none of these keeps type 0.
                            if (i == topGroupIndex) {
                                type = 0;
                            } else if (i >= midGroupStart && i <= midGroupEnd) {
                                type = 1;
                            } else if (i > midGroupEnd) {
                                type = 2;
                            }
                            featureInfoItem = findFeatureByUserId(top1userId, type);
                            if (featureInfoItem != null)
                                setName = featureInfoItem.getmFeatureName();
                        }
                    }
                }
            }

            end = System.currentTimeMillis();
            // A result is built if any group passed the threshold, or if the best searched group
            // gave a non-negative id and a positive score. The reported time runs from before the
            // first search.
            if (maxResultIndex >= 0|| (top1userId >=0 && top1Score>0) ) {
                Log.d("mipsFaceTrackLivenessV2", "getmFeatureName: userid:" + top1userId + ",top1Score:" + top1Score + ",name:" + setName +",take time:" + (end - vStart));
                result_search = new mipsSearchResult(top1userId, top1Score, end - vStart,setName,searchedFaceCount,parseString);

            }
        }
        return  result_search;
    }


    /**
     * 更改数据库中 VIP-ID的  相似度设置集 ( feature_similarity_set) 中的相关相似度值
     * */
    private int refreshUserSimilarity(int userId, int newSimilarity){
        FeatureInfoItem item;
        featureLock.lock();
        // featureLock is taken only around each single database call and is released in between,
        // so other featureLock users can run between a read here and the later rewrite.
        item =  faceDbManager.getFeatureInfoByUserId(userId);
        featureLock.unlock();
        if(item != null){
            List<UserTensorFlow> mUserSimilirarityList = JSON.parseArray(item.getmFeatureSimilaritySet(),
                    UserTensorFlow.class);
            if(mUserSimilirarityList != null){
                // 在数据库中找到映射表
                for(int i =0 ; i< mUserSimilirarityList.size(); i++){
                    UserTensorFlow userTensorFlow= mUserSimilirarityList.get(i);
                    // 根据当前映射表中的相似度对应的vipID（目标用户） 在寻找其相似度集合，以更改其集合中当前用户的相关属性
                    featureLock.lock();
                    item =  faceDbManager.getFeatureInfoByUserId(userTensorFlow.getVipId());
                    featureLock.unlock();
                    if(item != null) {
                        List<UserTensorFlow> mUserSimilirarityList2 = JSON.parseArray(item.getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if(mUserSimilirarityList2 != null){
                            // 对于一个正在处理的用户（不妨称为A），其相似度集合列表（不妨称为ListA）中的所有元组都要进行这一步操作，以处理对应的相似度集合B
                            for(int j = 0; j < mUserSimilirarityList2.size(); j++){
                                UserTensorFlow userTensorFlow2= mUserSimilirarityList2.get(j);
                                // 此处更新A对B的相似度标签
                               if(userId == userTensorFlow2.getVipId()){
                                   float curSimilarity = userTensorFlow2.getSimilarity();
                                   String curName = userTensorFlow2.getName();
                                   int curVipID = userTensorFlow2.getVipId();
                                   // Removing and then re-adding at index j keeps the entry in the
                                   // same place in B's list. Only the fourth value changes;
                                   // similarity, name and vipId are carried over unchanged.
                                   mUserSimilirarityList2.remove(j);
                                   // 设置相似度
                                   mUserSimilirarityList2.add(j, new UserTensorFlow(curVipID,curSimilarity,curName, newSimilarity));
                                   featureLock.lock();
                                   // 更改数据库中的设置
                                   int result = faceDbManager.updateSimilaritySetInfo(userTensorFlow.getVipId(), JSON.toJSONString(mUserSimilirarityList2, true));
                                   featureLock.unlock();
                                   Log.d("jdoe", "updateResult:" + result);
                                }
                            }


                        }
                    }

                }


            }

    }
        // This is the only return statement, so callers always get -1 no matter how many sets were
        // updated.
        return -1;
    }

    // 返回日常查询命中时间最早（使用频率最低）的用户ID
    private int getLeastFrequentUserId(){
        // Only the first table in allFeatureList is examined. The method returns -1 when the list
        // is null or empty, or when that table is null.
        if(allFeatureList != null && allFeatureList.size()>0){
            // 针对allFeatureList第一个表进行操作
            List<FeatureInfoItem> thisTurnQueryResultTable = allFeatureList.get(0);
            if(thisTurnQueryResultTable != null){
                //要求在查询命中消耗时间最久的用户ID
                SimpleDateFormat timeFormat= new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
                Date leastRecentlyQueryTime = null;
                int leastFrequentlyUserId = -1;
                Date thisTimeQueryTime = null;
                // The log reads entry 0, so a non-null table must hold at least one entry.
                Log.d("jdoe","executorService getLeastFrequentlyQueryUserIdFrMostFreQueryUserList , listsize: "
                        + thisTurnQueryResultTable.size() +
                        " , getmFeatureTime:" + thisTurnQueryResultTable.get(0).getmFeatureTime() +
                        ", userId:" + thisTurnQueryResultTable.get(0).getFeatureUserID());
                try {
                    leastRecentlyQueryTime = timeFormat.parse(thisTurnQueryResultTable.get(0).getmFeatureTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // 以第一个用户作为初始值
                leastFrequentlyUserId = thisTurnQueryResultTable.get(0).getFeatureUserID();

                for(int i=1; i< thisTurnQueryResultTable.size(); i++){
                    // 如果第i个用户的时间早于当前记录的最早时间，则更新为该用户
                    FeatureInfoItem item = thisTurnQueryResultTable.get(i);
                    String currentFeatureTime = item.getmFeatureTime();
                    try {
                        thisTimeQueryTime = timeFormat.parse(currentFeatureTime);
                        // Only a strictly earlier time replaces the current pick, so among equal
                        // times the entry listed first wins. An entry whose time fails to parse is
                        // logged and skipped.
                        if(leastRecentlyQueryTime.after(thisTimeQueryTime)){
                            leastFrequentlyUserId = item.getFeatureUserID();
                            leastRecentlyQueryTime = thisTimeQueryTime;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                return leastFrequentlyUserId;
            }

        }
        return -1;
    }

    // 不做内存缓存， 每次去 数据库中读取
    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int userId) {
        // Returns null when faceDbManager is not set. Otherwise it always builds a feature with no
        // face rect, whatever the database returns.
        if (faceDbManager == null) {
            return null;
        }
        featureLock.lock();
        mipsFaceFeature mipsFaceFeature;
        mipsFaceFeature = new mipsFaceFeature(faceDbManager.getFeatureByUserId(userId), null);
        featureLock.unlock();

        return mipsFaceFeature;
    }

    /**
     *   获取人脸特征（跟踪模式）
     * @param nv21    nv21 data
     * @param image_width
     * @param image_height
     * @param needFeature 为 0 时同时提取特征值
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] nv21, int image_width, int image_height,
                                          int needFeature) {
        List<mipsDetectResult> facesdetect = null;
        if (nv21 == null) return null;
        if (verifyHandle == null) return null;
        if (verifyHandle.getHandle() == 0) return null;

        mipsFaceFeature faceFeature = null;

        trackLock.lock();
        // The row stride passed is image_width, matching an NV21 luma plane with one byte per
        // pixel and no row padding.
        mipsDetectResults results = faceProNative.track(trackHandle.getHandle(), nv21,
                pixelFormat,
                image_width, image_height, image_width, trackOrientation);
        if (results != null) {
            facesdetect = results.getDetectResults();
        }
        trackLock.unlock();

        if (facesdetect != null && facesdetect.size() > 0) {
            int goodFaceCount = 0; // 符合条件的人脸数
            int maxDetectIndex = -1;
            int width_maxdetect = 0;
            int width;

            // 找大于阈值 且最大的脸
            for (int i = 0; i < facesdetect.size(); i++) {
                // Tracking mode accepts faces with a score from faceScoreThreshold (0.5) and a width from
                // faceWidthThreshold (100). Of those, the widest face wins, and on equal widths
                // the first one found is kept.
                if (facesdetect.get(i).getScore() < faceScoreThreshold) continue;
                width = facesdetect.get(i).getRect().width();
                if (width < faceWidthThreshold) continue;
                goodFaceCount++;

                // 根据最大的脸，找到最合适的一张脸
                if (facesdetect.get(i).getRect().width() > width_maxdetect
                        && facesdetect.get(i).getRect().width() >= faceWidthThreshold)
                {
                    width_maxdetect = facesdetect.get(i).getRect().width();
                    maxDetectIndex = i;
                }
            }


            // A value of -1 here means no face met both the score floor and the width floor, so
            // the method returns null.
            if (maxDetectIndex >= 0) {
                faceFeature = new mipsFaceFeature(null, facesdetect.get(maxDetectIndex).getRect());
                faceFeature.mScore = facesdetect.get(maxDetectIndex).getScore();
                faceFeature.ID = facesdetect.get(maxDetectIndex).getId();
                faceFeature.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                faceFeature.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                faceFeature.mRoll = facesdetect.get(maxDetectIndex).getRoll();
                // Only needFeature == 0 runs feature extraction. Any other value returns the rect,
                // score, id and pose with a null feature.
                if (needFeature == 0){
                    byte[] feature = null;
                    long featureStartTime = System.currentTimeMillis();
                    // featureLock serialises feature extraction with feature comparison and
                    // database access, so extraction waits while a search holds the lock.
                    featureLock.lock();
                    float[] floatfeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), nv21,
                            pixelFormat,
                            image_width, image_height,
                            image_width, facesdetect.get(maxDetectIndex).getPointsArray(),
                            facesdetect.get(maxDetectIndex).getRect(), trackOrientation).getFeature();
                    if (floatfeature != null) {
                        // Features are kept as bytes; the compare methods turn them back into
                        // floats with byteArrayToFloatArray.
                        feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                    }
                    featureLock.unlock();
                    long featureEndTime = System.currentTimeMillis();
                    long featureCostTime = featureEndTime - featureStartTime;
                    Log.d("timedebug:","feature: " + featureCostTime);

                    faceFeature.mfaceFeature = feature;
                }
                return faceFeature;
            }
        }

      // This point is reached only when no face qualified. When a face is found, the method
      // returns above without clearing the list.
      if (facesdetect != null) {
          facesdetect.clear();
      }

        return faceFeature;
    }

    /**
     *   获取人脸特征（检测模式，含特征值）
     * @param nv21    nv21 data
     * @param image_width
     * @param image_height
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] nv21, int image_width, int image_height) {
        List<mipsDetectResult> facesdetect = null;
        if (nv21 == null) return null;
        if (detectHandle== null) return null;
        if (detectHandle.getHandle() == 0) return null;
        if (verifyHandle == null) return null;
        if (verifyHandle.getHandle() == 0) return null;

        mipsFaceFeature faceFeature = null;

        detectLock.lock();
        mipsDetectResults results = faceProNative.detect_v(detectHandle.getHandle(),detectHandle.getHandle2(),nv21,
                pixelFormat,
                image_width, image_height,image_width, trackOrientation);
        if (results != null) {
            facesdetect = results.getDetectResults();
        }
        detectLock.unlock();

        if (facesdetect != null && facesdetect.size() > 0){
            int goodFaceCount = 0; // 符合条件的人脸数
            int maxDetectIndex = -1;
            int width_maxdetect = 0;
            int width;

            // 找大于阈值 且最大的脸
            for (int i = 0; i < facesdetect.size(); i++) {
                // Detect mode uses the stricter 0.7 score cut, with the same 100-pixel width floor
                // as tracking.
                if (facesdetect.get(i).getScore() < verifyScoreThreshold) continue;
                width = facesdetect.get(i).getRect().width();
                if (width < faceWidthThreshold) continue;
                goodFaceCount++;

                // 根据最大的脸，找到最合适的一张脸
                if (facesdetect.get(i).getRect().width() > width_maxdetect
                        && facesdetect.get(i).getRect().width() >= faceWidthThreshold)
                {
                    width_maxdetect = facesdetect.get(i).getRect().width();
                    maxDetectIndex = i;
                }
            }
            if (maxDetectIndex >= 0) {
                byte[] feature = null;
                long featureStartTime = System.currentTimeMillis();
                featureLock.lock();
                float[] floatfeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), nv21,
                        pixelFormat,
                        image_width, image_height,
                        image_width,facesdetect.get(maxDetectIndex).getPointsArray(),
                        facesdetect.get(maxDetectIndex).getRect(), trackOrientation).getFeature();
                if (floatfeature != null) {
                    feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                }
                featureLock.unlock();
                long featureEndTime = System.currentTimeMillis();
                long featureCostTime = featureEndTime - featureStartTime;
                Log.d("timedebug:","feature: " + featureCostTime);

                faceFeature = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                faceFeature.mScore = facesdetect.get(maxDetectIndex).getScore();
                faceFeature.ID= facesdetect.get(maxDetectIndex).getId();
                faceFeature.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                faceFeature.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                faceFeature.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return faceFeature;
    }

    /**
     * The checks run in this order: width, score, roll, yaw, pitch. The first failure is logged
     * and ends the check. The limits are inclusive, so a width of exactly 90 or an angle of
     * exactly 15 passes.
     */
    private boolean isValidFace(mipsDetectResult detectResult) {
        if (detectResult.getRect().width() < picFaceWidthThreshold ) {
            Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + detectResult.getRect().width() + " , threshold: " + picFaceWidthThreshold);
            return false;
        }
        if (detectResult.getScore() < verifyScoreThreshold ) {
            Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + detectResult.getScore() + " , threshold: " + verifyScoreThreshold);
            return false;
        }

        // picRollAngle serves as the roll limit here.
        if (Math.abs(detectResult.getRoll()) > picRollAngle) {
            Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + detectResult.getRoll() + " , threshold: " + picRollAngle);
            return false;
        }

        // picYawAngle serves as the yaw limit here.
        if (Math.abs(detectResult.getYaw()) > picYawAngle) {
            Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + detectResult.getYaw() + " , threshold: " + picYawAngle);
            return false;
        }

        if (Math.abs(detectResult.getPitch()) > picPitchAngle) {
            Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + detectResult.getPitch() + " , threshold: " + picPitchAngle);
            return false;
        }

        return true;
    }

    /**
     *   获取人脸特征
     * @param bitmapOrg  android bitmap data
     * @param bypassFaceValidation 为 true 时不校验人脸质量
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmapOrg, boolean bypassFaceValidation) {
        List<mipsDetectResult> facesdetect = null;
        mipsFaceFeature faceFeature = null;
        if (bitmapOrg == null) return null;
        if (detectHandle== null) return null;
        if (detectHandle.getHandle() == 0) return null;
        if (verifyHandle == null) return null;
        if (verifyHandle.getHandle() == 0) return null;
        // The cap is on pixel count, not on each side: 4096*2688 = 11,010,048 pixels. A 5000x2000
        // bitmap (10,000,000) passes even though it is wider than 4096, while 4000x3000
        // (12,000,000) is rejected.
        if ((bitmapOrg.getWidth() * bitmapOrg.getHeight()) > (maxBitmapWidth*maxBitmapHeight)){
            Log.i("mipsFaceTrackLivenessV2", "bitmap.getWidth() * bitmap.getHeight()) > " + maxBitmapWidth +"*"+maxBitmapHeight);
            return null;
        }

        byte[] bgrImage = bitmapToRgbBytes(bitmapOrg);
        if (bgrImage == null) return null;

        // bgrImage 为 bgr24 格式，行宽为 width*3
        detectLock.lock();
        // The row stride is width*3 bytes, so a bitmap 640 pixels wide gives 1920 bytes per row.
        // The channel code 5 and mode 1 are fixed here and are not taken from pixelFormat or
        // trackOrientation.
        mipsDetectResults results = faceProNative.detect_v(detectHandle.getHandle() , detectHandle.getHandle2(),bgrImage, 5,
                bitmapOrg.getWidth(),bitmapOrg.getHeight(), bitmapOrg.getWidth()*3
                , 1);
        if (results != null) {
            facesdetect = results.getDetectResults();
        }
        detectLock.unlock();

        if (facesdetect != null && facesdetect.size() > 0){
            int goodFaceCount = 0; // 符合条件的人脸数
            int maxDetectIndex = -1;
            int width_maxdetect = 0;
            // 找大于阈值 且最大的脸
            for (int i = 0; i < facesdetect.size(); i++) {
                mipsDetectResult detectResult1 = facesdetect.get(i);
                // With bypassFaceValidation set, any face qualifies, but the selection below still
                // needs a width of at least picFaceWidthThreshold (90).
                if (bypassFaceValidation || isValidFace(detectResult1)) {
                    goodFaceCount++;
                    // 根据最大的脸，找到最合适的一张脸
                    if (facesdetect.get(i).getRect().width() > width_maxdetect
                            && facesdetect.get(i).getRect().width() >= picFaceWidthThreshold)
                    {
                        width_maxdetect = facesdetect.get(i).getRect().width();
                        maxDetectIndex = i;
                    }
                }

            }
            if (maxDetectIndex >= 0) {
                byte[] feature = null;
                long featureStartTime = System.currentTimeMillis();
                featureLock.lock();
                float[] floatfeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), bgrImage,
                        5,bitmapOrg.getWidth(),bitmapOrg.getHeight(), bitmapOrg.getWidth()*3,
                        facesdetect.get(maxDetectIndex).getPointsArray(),
                        facesdetect.get(maxDetectIndex).getRect(), 1).getFeature();
                if (floatfeature != null) {
                    feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                }
                featureLock.unlock();
                long featureEndTime = System.currentTimeMillis();
                long featureCostTime = featureEndTime - featureStartTime;
                Log.d("timedebug:","feature: " + featureCostTime);

                faceFeature = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                faceFeature.mScore = facesdetect.get(maxDetectIndex).getScore();
                faceFeature.ID= facesdetect.get(maxDetectIndex).getId();
                faceFeature.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                faceFeature.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                faceFeature.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return faceFeature;
    }

    /**
     *   获取人脸特征
     * @param bitmapOrg  android bitmap data
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmapOrg) {
        List<mipsDetectResult> facesdetect = null;
        mipsFaceFeature faceFeature = null;
        if (bitmapOrg == null) return null;
        if (detectHandle== null) return null;
        if (detectHandle.getHandle() == 0) return null;
        if (verifyHandle == null) return null;
        if (verifyHandle.getHandle() == 0) return null;
        if ((bitmapOrg.getWidth() * bitmapOrg.getHeight()) > (maxBitmapWidth*maxBitmapHeight)){
            Log.i("mipsFaceTrackLivenessV2", "bitmap.getWidth() * bitmap.getHeight()) > " + maxBitmapWidth +"*"+maxBitmapHeight);
            return null;
        }

        byte[] bgrImage = bitmapToRgbBytes(bitmapOrg);
        if (bgrImage == null) return null;

        // bgrImage 为 bgr24 格式，行宽为 width*3
        detectLock.lock();
        mipsDetectResults results = faceProNative.detect_v(detectHandle.getHandle() , detectHandle.getHandle2(),bgrImage, 5,
                bitmapOrg.getWidth(),bitmapOrg.getHeight(), bitmapOrg.getWidth()*3
                , 1);
        if (results != null) {
            facesdetect = results.getDetectResults();
        }
        detectLock.unlock();

        if (facesdetect != null && facesdetect.size() > 0){
            int goodFaceCount = 0; // 符合条件的人脸数
            int maxDetectIndex = -1;
            int width_maxdetect = 0;
            // 找大于阈值 且最大的脸
            for (int i = 0; i < facesdetect.size(); i++) {
                mipsDetectResult detectResult1 = facesdetect.get(i);
                if (isValidFace(detectResult1)){
                    goodFaceCount++;
                    // 根据最大的脸，找到最合适的一张脸
                    if (facesdetect.get(i).getRect().width() > width_maxdetect
                            && facesdetect.get(i).getRect().width() >= picFaceWidthThreshold)
                    {
                        width_maxdetect = facesdetect.get(i).getRect().width();
                        maxDetectIndex = i;
                    }
                }

            }
            if (maxDetectIndex >= 0) {
                byte[] feature = null;
                long featureStartTime = System.currentTimeMillis();
                featureLock.lock();
                float[] floatfeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), bgrImage,
                        5,bitmapOrg.getWidth(),bitmapOrg.getHeight(), bitmapOrg.getWidth()*3,
                        facesdetect.get(maxDetectIndex).getPointsArray(),
                        facesdetect.get(maxDetectIndex).getRect(), 1).getFeature();
                if (floatfeature != null) {
                    feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                }
                featureLock.unlock();
                long featureEndTime = System.currentTimeMillis();
                long featureCostTime = featureEndTime - featureStartTime;
                Log.d("timedebug:","feature: " + featureCostTime);

                faceFeature = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                faceFeature.mScore = facesdetect.get(maxDetectIndex).getScore();
                faceFeature.ID= facesdetect.get(maxDetectIndex).getId();
                faceFeature.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                faceFeature.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                faceFeature.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return faceFeature;
    }

    /**
     *   获取人脸特征（不校验人脸质量，只要求最小宽度）
     * @param bitmapOrg  android bitmap data
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    public mipsFaceFeature mipsGetFeatureVIP(Bitmap bitmapOrg) {
        List<mipsDetectResult> facesdetect = null;
        mipsFaceFeature faceFeature = null;
        if (bitmapOrg == null) return null;
        if (detectHandle== null) return null;
        if (detectHandle.getHandle() == 0) return null;
        if (verifyHandle == null) return null;
        if (verifyHandle.getHandle() == 0) return null;
        if ((bitmapOrg.getWidth() * bitmapOrg.getHeight()) > (maxBitmapWidth*maxBitmapHeight)){
            Log.i("mipsFaceTrackLivenessV2", "bitmap.getWidth() * bitmap.getHeight()) > " + maxBitmapWidth +"*"+maxBitmapHeight);
            return null;
        }

        byte[] bgrImage = bitmapToRgbBytes(bitmapOrg);
        if (bgrImage == null) return null;

        // bgrImage 为 bgr24 格式，行宽为 width*3
        detectLock.lock();
        mipsDetectResults results = faceProNative.detect_v(detectHandle.getHandle() , detectHandle.getHandle2(),bgrImage, 5,
                bitmapOrg.getWidth(),bitmapOrg.getHeight(), bitmapOrg.getWidth()*3
                , 1);

        if (results != null) {
            facesdetect = results.getDetectResults();
        }
        detectLock.unlock();

        if (facesdetect != null && facesdetect.size() > 0){
            int goodFaceCount = 0; // 检测到的人脸数
            int maxDetectIndex = -1;
            int width_maxdetect = 0;
            // 找宽度达到阈值 且最大的脸
            for (int i = 0; i < facesdetect.size(); i++) {
                mipsDetectResult detectResult1 = facesdetect.get(i);

                // There is no quality check in this method: every detected face is counted, and
                // only the 90-pixel minimum width limits which one is selected.
                goodFaceCount++;
                // 根据最大的脸，找到最合适的一张脸
                if (facesdetect.get(i).getRect().width() > width_maxdetect
                        && facesdetect.get(i).getRect().width() >= picFaceWidthThreshold)
                {
                    width_maxdetect = facesdetect.get(i).getRect().width();
                    maxDetectIndex = i;
                }

            }
            if (maxDetectIndex >= 0) {
                byte[] feature = null;
                long featureStartTime = System.currentTimeMillis();
                featureLock.lock();
                float[] floatfeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), bgrImage,
                        5,bitmapOrg.getWidth(),bitmapOrg.getHeight(), bitmapOrg.getWidth()*3,
                        facesdetect.get(maxDetectIndex).getPointsArray(),
                        facesdetect.get(maxDetectIndex).getRect(), 1).getFeature();
                if (floatfeature != null) {
                    feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                }
                featureLock.unlock();
                long featureEndTime = System.currentTimeMillis();
                long featureCostTime = featureEndTime - featureStartTime;
                Log.d("timedebug:","feature: " + featureCostTime);

                faceFeature = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                faceFeature.mScore = facesdetect.get(maxDetectIndex).getScore();
                faceFeature.ID= facesdetect.get(maxDetectIndex).getId();
                faceFeature.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                faceFeature.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                faceFeature.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return faceFeature;

    }


    private float compareByteFeatures(byte[] feature1, byte[] feature2) {
        // A missing feature yields 0.0001, which is below similarityThreshold (0.83), so it never
        // counts as a match.
        float fRet = 0.0001f;
        if ((feature1 == null) || (feature2 == null))
            return fRet;

        float[] floatFeature1 = mipsFaceProNative.byteArrayToFloatArray(feature1);
        float[] floatFeature2 = mipsFaceProNative.byteArrayToFloatArray(feature2);
        featureLock.lock();
        // Comparison uses the second native handle of verifyHandle, while extraction uses the
        // first. verifyHandle must be set before this is called.
        fRet = faceProNative.verifyCompareFeature(verifyHandle.getHandle2(), floatFeature1, floatFeature2);
        featureLock.unlock();
        return fRet;
    }

    private float compareFloatByteFeatures(float[] feature1, byte[] feature2) {
        float fRet = 0.0001f;
        if ((feature1 == null) || (feature2 == null))
            return fRet;

        float[] floatFeature1 = feature1;
        float[] floatFeature2 = mipsFaceProNative.byteArrayToFloatArray(feature2);
        featureLock.lock();
        fRet = faceProNative.verifyCompareFeature(verifyHandle.getHandle2(), floatFeature1, floatFeature2);
        featureLock.unlock();
        return fRet;
    }
    @Override
    public void mipsVerifyInit() {
    }
    @Override
    public int mipsVerifyInFaceDB(byte[] nv21, int image_width, int image_height) {
        mipsFaceFeature resultFeature = null;
        int[] faceRect = new int[4];
        float[] faceRect2 = new float[4];
        mipsSearchResult searchResult;
        if (nv21 == null) return -1;
        float[] thisFaceFeature;


        // 获取人脸信息
        resultFeature = mipsGetFeature(nv21, image_width, image_height);
        if (resultFeature == null) return -2;
        thisFaceFeature = mipsFaceProNative.byteArrayToFloatArray(resultFeature.mfaceFeature);

        //检索
        featureLock.lock();
        searchResult = searchFaceInDb(thisFaceFeature, similarityThreshold);
        featureLock.unlock();

        if(searchResult != null) {
            // The score is checked again here, and a score exactly equal to the threshold counts
            // as a match.
            if (searchResult.score >= similarityThreshold) {
                return searchResult.userID;
            } else {
                return -3; //-3: 在数据库中，不匹配
            }
        } else {
            return -3; //-3: 在数据库中，不匹配
        }
    }


    /**
     * Returns the matched userID, -1 for a null feature, -2 for null feature bytes, or -3 when no
     * stored face scores at least similarityThreshold.
     */
    @Override
    public int mipsVerifyInFaceDB(final mipsFaceFeature feature) {
        if (feature == null)
            return -1;
        if (feature.mfaceFeature == null)
            return -2;

            final byte[] inData = feature.mfaceFeature;

			   // The search holds featureLock so it cannot run while addOneFaceToDB or
			   // deleteOneFaceFrDB is changing the lists.
			   featureLock.lock();
            float[] optionalFeature = null;
            optionalFeature = mipsFaceProNative.byteArrayToFloatArray(inData) ;
            mipsSearchResult rets = searchFaceInDb(optionalFeature, similarityThreshold);
            featureLock.unlock();
			
            // rets may be null when nothing is found, so it is checked before its score is read.
            if (rets != null && rets.score >= similarityThreshold)
                return rets.userID;

            return -3;
    }

    /**
     * Returns 1 on a match, 0 on no match, -1 for null input, -2 when no feature comes from the
     * 106-point data, and -3 when none comes from the bitmap.
     */
    @Override
    public int mipsVerifyID(byte[] point106Data, int pixelFormat, int cameraOritentation, Bitmap picFacebitmap) {
        if (point106Data == null || picFacebitmap == null)
            return -1;

	boolean vip_enable = true;
	// vip_enable is read from FileUtil.getValidState() only while dbCount is 0; otherwise it stays
	// true.
	if(dbCount==0)
	    vip_enable = FileUtil.getValidState();

        final mipsFaceFeature picFaceFeatureVO = mipsGetFeature(point106Data, pixelFormat, cameraOritentation);
        if (picFaceFeatureVO == null)
            return -2;

        final mipsFaceFeature vipFaceFeatureVO = mipsGetFeature(picFacebitmap);
        if (vipFaceFeatureVO == null)
            return -3;

        float score = compareByteFeatures(picFaceFeatureVO.mfaceFeature, vipFaceFeatureVO.mfaceFeature) ;
        // A match needs both a high enough score and vip_enable; without vip_enable even a perfect
        // score returns 0.
        if (score >= similarityThreshold && vip_enable)
            return 1;
        return 0;
    }


    @Override
    public int mipsDetectOneFrame(byte[] rgbBytes, int width, int height) {
      return  0;
    }

    /**
     * Returns the raw similarity of two features, or -1 if either feature or its bytes is null.
     */
    @Override
    public float mipsVerifyID(final mipsFaceFeature inFace, final mipsFaceFeature faceFeature) {
        if (inFace == null || inFace.mfaceFeature == null || faceFeature == null || faceFeature.mfaceFeature == null)
            return -1;


        return compareByteFeatures(inFace.mfaceFeature, faceFeature.mfaceFeature);
    }

    /**
     * Return codes: 0 added, -1 null feature, -2 no verify handle, -3 negative or duplicate id,
     * -10 database full, -9 persistent insert failed. Every early return unlocks featureLock
     * first; keep that pairing when adding exits.
     */
    @Override
    public int addOneFaceToDB(Context context, final byte[] feature, int id) {
        featureLock.lock();
		

        if (verifyHandle == null || verifyHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "verify is null");
            featureLock.unlock();
          return -2;
        }
        if(feature == null){
            Log.i("mipsFaceTrackLivenessV2", "feature is null");
            featureLock.unlock();
           return -1;
        }

        // Ids must be non-negative and must not already be in the database.
        if(id < 0 || !isVipIdUnique(id)){
            Log.i("mipsFaceTrackLivenessV2", "idxInFaceDB < 0:" + id);
            featureLock.unlock();
            return -3;
        }

        if(mipsGetDbFaceCnt() >= maxDbFaceCount){
            featureLock.unlock();
            return -10;
        }
		
		
        boolean statics = true;
        int priority = -1;
        // Picks the first group with room: group 1 below topGroupLimit (20000), then group 2
        // below maxFrequentCount (12000), then group 3 below maxLowCount (3000). If all three are
        // full, priority stays -1. With no batch lists yet, the face goes to group 1.
        if(batchLists != null && batchLists.size() > 0){
            Log.d("yunboa","insertFeatureInfos  1,"+batchLists.size());
            if(countGroupFaces(1) < topGroupLimit){
                priority = 1;
                Log.i("yunboa","mipsGetUserListCount :" + countGroupFaces(1) + ",priority:" + priority);
            }else if(countGroupFaces(2) < maxFrequentCount) {
                priority = 2;
            }else if(countGroupFaces(3) < maxLowCount) {
                priority = 3;
            }
        }else{
            Log.d("yunboa","insertFeatureInfos 2" );
            priority = 1;
        }
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        String time = format.format(date);

        FeatureInfoItem item = new FeatureInfoItem(feature,id,priority, "[]",Integer.toString(id), time);
        // In dbMode 1 the persistent store is written first. dbFaceCount and the in-memory copies
        // change only if that insert succeeds. In any other mode the item is only appended to
        // featureInfoList.
        if(dbMode == 1) {
            statics = faceDbManager.insertFeatureInfos(item);
            if (statics) {
                dbFaceCount += 1;
            }
            if (statics == true) {

                //save item to mem
                if (insertOneFeatureToFeatureList(priority, item) == 1 && currentUserPriority >= 0 && currentUserIndex >= 0) {
                    // The size checks keep get(currentUserPriority) in range. The feature and its
                    // id go to the same position currentUserIndex in batchLists and idIndexLists,
                    // so both lists stay aligned by index.
                    if (batchLists != null && batchLists.size() >= currentUserPriority + 1 && idIndexLists != null && idIndexLists.size() >= currentUserPriority+1) {
                        float[] floatFea = mipsFaceProNative.byteArrayToFloatArray(item.getFeature());
                        batchLists.get(currentUserPriority).add(currentUserIndex, floatFea);
                        int[] lsts = insertIntoArray(idIndexLists.get(currentUserPriority),id,currentUserIndex);
                        idIndexLists.set(currentUserPriority,lsts);
                    }
                    faceProNative.addOneFeatureToDB(mipsFaceProNative.byteArrayToFloatArray(item.getFeature()), item.getFeatureUserID(), currentUserPriority);
                }
            }
        }else{
            statics = true;
            featureInfoList.add(item);
        }



        featureLock.unlock();
        // A failed persistent insert gives -9 even though the lock is released the same way.
        return statics == true ? 0 :  -9;
    }

    /**
     * Returns 0 only in dbMode 1 when the id is found and the persistent removal succeeds. Every
     * other case returns -1, including any other dbMode and an id not in the batches.
     */
    @Override
    public int deleteOneFaceFrDB(Context context, int idxInFaceDB) {
        if (verifyHandle == null || verifyHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "verify is null");
            return -1;
        }
        if(idxInFaceDB < 0)
            return -1;

        boolean statics = false;
        if(dbMode == 1) {
            featureLock.lock();


            // removeUserFromBatches runs first. Its -1 means the id was not found, so the store
            // and the counter are left alone.
            int userPriority = removeUserFromBatches(idxInFaceDB);
            Log.d("yunboa","deleteOneFaceFrDB getUserPriorityByUserId: "+ userPriority +",idxInFaceDB:"+idxInFaceDB);
            if(userPriority != -1) {
                statics = faceDbManager.removeFeatureInfo(idxInFaceDB);
                if (!statics) {
                    featureLock.unlock();
                    return -1;
                }
                dbFaceCount -= 1;
                // Takes the group number minus one.
                removeUserFromFeatureList(idxInFaceDB, userPriority - 1);
            }
            featureLock.unlock();
        }

        return statics == true ? 0: -1;
    }

    /**
     * Returns the index of the image whose single qualifying face scores highest. Returns -1 when
     * no image qualifies and -4 as soon as one bitmap cannot be converted to bytes, which ends the
     * whole scan. Null paths, undecodable files and oversized images are skipped.
     */
    @Override
    public int verifyVipImage(String[] imagePath, int limit) {
        if (imagePath == null) {
            Log.i("mipsFaceTrackLivenessV2", "imagePath is null");
            return -1;
        }
        if (detectHandle == null || detectHandle.getHandle() == 0 ) {
            Log.i("mipsFaceTrackLivenessV2", "detector is null");
            return -1;
        }
        int verifyPassCnt;
        float verifyFaceScore;

        // limit is clipped to the array length so indexing cannot run past the end.
        if (imagePath.length < limit)
            limit = imagePath.length;

        // Starts just above zero, so any accepted face with a positive score becomes the first
        // result.
        float lastMaxFaceScore = 1e-06F;
        int ret = -1;
        List<mipsDetectResult> faces = null;
        for (int indx = 0; indx < limit; indx++) {
            if (imagePath[indx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "imagePath[" + indx + "]=null");
                continue;
            }
            Log.i("mipsFaceTrackLivenessV2", imagePath[indx]);

            Bitmap sourceBitmapFace = BitmapFactory.decodeFile(imagePath[indx]);
            if (sourceBitmapFace == null){
                Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace == null " + indx);
                continue;
            }
            if ((sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > maxBitmapWidth * maxBitmapHeight) {
                Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > " + maxBitmapWidth + "*" + maxBitmapHeight + " pic:" + indx);
                continue;
            }
			
		byte[] pix = bitmapToRgbBytes(sourceBitmapFace);
    if (pix == null) {
            return -4;
    }


            if (faces != null) {
                faces.clear();
                faces = null;
            }


            detectLock.lock();
            // The row stride is width * 3, matching 3 bytes per pixel in the buffer from
            // bitmapToRgbBytes.
            mipsDetectResults detectResults = faceProNative.detect_v(detectHandle.getHandle(), detectHandle.getHandle2(), pix, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth() * 3, 1);

            if (detectResults != null) {
                faces = detectResults.getDetectResults();
            }

            // The results are read before unlocking so the call and its output stay under
            // detectLock.
            detectLock.unlock();

            if (faces == null ) {
                Log.i("mipsFaceTrackLivenessV2", "faces == null " + indx);
                continue;
            }

            if (faces.size() <= 0) {
                Log.i("mipsFaceTrackLivenessV2", "faces.length <= 0 " + indx);
                continue;
            }

            verifyPassCnt = 0;
            verifyFaceScore = 0.001f;
            int verifyFaceIdx = -1;

            // An image is used only if exactly one face reaches verifyScoreThreshold. Zero or
            // several such faces skip the image.
            for (int j = 0; j < faces.size(); j++) {
                Log.i("mipsFaceTrackLivenessV2", "faces.mScore " + faces.get(j).getScore());
                //只接收得分较高的
                if (faces.get(j).getScore() >= verifyScoreThreshold) {
                    verifyFaceScore = faces.get(j).getScore();
                    verifyFaceIdx = j;
                    verifyPassCnt++;
                }
            }

            if (verifyPassCnt != 1 || verifyFaceIdx < 0) {
                Log.i("mipsFaceTrackLivenessV2", "faceVerifyPassCnt: " + verifyPassCnt);
                continue;
            }
            mipsDetectResult rect = faces.get(verifyFaceIdx);

            if (rect != null) {

                Log.d("yunboa","verify vip image , width: "+rect.getRect().width()+" , score:"+rect.getScore()+" , pitch:"+rect.getPitch()+" , roll:"+rect.getRoll()+" , yaw: "+rect.getYaw());
                // Same checks and order as the Bitmap overload. picRollAngle bounds |roll|,
                // picYawAngle bounds |yaw| and picPitchAngle bounds |pitch|, all 15 by default.
                if(rect.getRect().width() < picFaceWidthThreshold){
                    Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + rect.getRect().width() + " , threshold: "+picFaceWidthThreshold+" , face size: " + faces.size() );
                    continue;
                }
                if(rect.getScore() < verifyScoreThreshold){
                    Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + rect.getScore() +  " , threshold: "+verifyScoreThreshold+" , face size: " + faces.size() );
                    continue;
                }
                if(Math.abs(rect.getRoll()) > picRollAngle){
                    Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + rect.getRoll() +  " , threshold: "+picRollAngle+" , face size: " + faces.size() );
                    continue;
                }
                if(Math.abs(rect.getYaw()) > picYawAngle){
                    Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + rect.getYaw() +  " , threshold: "+picYawAngle+" , face size: " + faces.size() );
                    continue;
                }
                if(Math.abs(rect.getPitch()) > picPitchAngle){
                    Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + rect.getPitch() +  " , threshold: "+picPitchAngle+" , face size: " + faces.size() );
                    continue;
                }

            }
            // With a strict comparison, an equal score later in the list keeps the earlier index.
            if (lastMaxFaceScore < verifyFaceScore) {
                lastMaxFaceScore = verifyFaceScore;
                ret = indx;

            }
        }
        if (faces != null) {
            faces.clear();
        }
        return ret;
    }

    /**
     * Copies the current picture limits into the result so the caller can see what each face was
     * checked against.
     */
    private void applyThresholds(mipsFaceVerifyInfo outInfo) {
        if(outInfo != null) {
            outInfo.PIC_FACE_WIDTH_THRESHOLD = picFaceWidthThreshold;
            outInfo.PIC_SCORE_THRESHOLD = verifyScoreThreshold;
            outInfo.PIC_ROLL_THRESHOLD = picRollAngle;
            outInfo.PIC_YAW_THRESHOLD = picYawAngle;
            outInfo.PIC_PITCH_THRESHOLD = picPitchAngle;
            outInfo.PIC_RESOLUTION_X_THRESHOLD = maxBitmapWidth;
            outInfo.PIC_RESOLUTION_Y_THRESHOLD = maxBitmapHeight;
        }
    }

    /**
     * Returns null without a detect handle, for a null bitmap, or when byte conversion fails.
     * Otherwise resultCode is -5 for an oversized picture with one placeholder entry, -7 when no
     * face is found, or the code of the chosen face.
     */
    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap pixels) {
        long startTime = System.currentTimeMillis();
        if (detectHandle == null || detectHandle.getHandle() == 0 ) {
            Log.i("mipsFaceTrackLivenessV2", "detector is null");
            return null;
        }
        if (pixels == null) {
            Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace == null ");
            return null;
        }
        int verifyFaceIdx = -1;

        List<mipsDetectResult> faces = null;
        mipsFaceVerifyInfo outVO = new mipsFaceVerifyInfo();
        applyThresholds(outVO);

        if( pixels.getWidth()*pixels.getHeight() > maxBitmapWidth*maxBitmapHeight){
            outVO.infoList = new ArrayList<>();
            if(outVO.infoList != null){
                outVO.infoList.add(new mipsFaceDetailedInfo(-1,0,0,0,0,pixels.getWidth(),pixels.getHeight(),mipsResultCode.PIC_RESOLUTION_OUT_OF_RANGE_ERR,null));
                outVO.resultCode = mipsResultCode.PIC_RESOLUTION_OUT_OF_RANGE_ERR;
            }
            return outVO;
        }

        byte[]  pix = bitmapToRgbBytes(pixels);
        if (pix == null) {
            Log.e("mipsFaceTrackLivenessV2", "verifyVipImage getPixelsBgr error! " );
            return null;
        }

            if (faces != null) {
                faces.clear();
                faces = null;
            }


            detectLock.lock();
            mipsDetectResults detectResults = faceProNative.detect_v(detectHandle.getHandle(), detectHandle.getHandle2(), pix, 5, pixels.getWidth(), pixels.getHeight(),  pixels.getWidth() * 3, 1);

            if (detectResults != null) {
                faces = detectResults.getDetectResults();
            }

            detectLock.unlock();

        if(faces != null && faces.size() > 0) {
            outVO.infoList = new ArrayList<>();
            mipsDetectResult result;
            int maxWidth = 0;
            // Each face gets the code of the first check it fails, in this order: -11 width, -12
            // score, -13 roll, -14 yaw, -15 pitch. It gets 0 if all pass. Every face is listed,
            // passing or not.
            for (int j = 0; j < faces.size(); j++) {
                Log.i("mipsFaceTrackLivenessV2", "faces.mScore " + faces.get(j).getScore());
                result = faces.get(j);
                int faceCheckCode = 0;
                if(outVO.infoList != null && result != null) {
                    if (result.getRect().width() < picFaceWidthThreshold){
                        Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + result.getRect().width() + " , threshold: "+picFaceWidthThreshold+" , face size: " + faces.size() );
                        faceCheckCode = mipsResultCode.FACE_WIDTH_OUT_OF_THRESHOLD_ERR;
                    }
                    else if(result.getScore() < verifyScoreThreshold){
                        Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + result.getScore() +  " , threshold: "+verifyScoreThreshold+" , face size: " + faces.size() );
                        faceCheckCode = mipsResultCode.FACE_SCORE_OUT_OF_THRESHOLD_ERR;
                    }
                    else if(Math.abs(result.getRoll()) > picRollAngle){
                        Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + result.getRoll() +  " , threshold: "+picRollAngle+" , face size: " + faces.size() );
                        faceCheckCode = mipsResultCode.FACE_ROLL_OUT_OF_THRESHOLD_ERR;
                    }
                    else if(Math.abs(result.getYaw()) > picYawAngle){
                        Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + result.getYaw() +  " , threshold: "+picYawAngle+" , face size: " + faces.size() );
                        faceCheckCode = mipsResultCode.FACE_YAW_OUT_OF_THRESHOLD_ERR;
                    }
                    else if(Math.abs(result.getPitch()) > picPitchAngle){
                        Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + result.getPitch() +  " , threshold: "+picPitchAngle+" , face size: " + faces.size() );
                        faceCheckCode = mipsResultCode.FACE_PITCH_OUT_OF_THRESHOLD_ERR;
                    }
                    outVO.infoList.add(new mipsFaceDetailedInfo(result.getScore(),result.getYaw(),result.getPitch(),result.getRoll(),result.getRect().width(),pixels.getWidth(),pixels.getHeight(),faceCheckCode,result.getRect()));
                    // verifyFaceIdx follows the widest face so far. Ties keep the earlier face.
                    if(result.getRect().width() > maxWidth){
                        maxWidth = result.getRect().width();
                        verifyFaceIdx = j;
                    }
                    if(faces.size() == 1){
                        outVO.resultCode = faceCheckCode;
                    }else{
                        //for multi face. result code return max width face code.
                        if(outVO.infoList.size() >= verifyFaceIdx){
                            outVO.resultCode = outVO.infoList.get(verifyFaceIdx).ret;
                        }
                    }
                }


            }
            // faceCnt counts every detected face, not only those that passed.
            outVO.faceCnt = faces.size();
        }else {
            Log.i("mipsFaceTrackLivenessV2", "faces == null or faces size is <= 0");
            outVO.faceCnt = 0;
            outVO.resultCode = mipsResultCode.HAVE_NO_FACE_ERR;
            return outVO;
        }
        if (faces != null) {
            faces.clear();
        }
        long endTime = System.currentTimeMillis();
        Log.d("yunboa","verifyVipImage take time in sdk:"+(endTime-startTime));
        return outVO;
    }

    @Override
    public void mipsSetRollAngle(float maxAngle){
        this.maxRoll = maxAngle;
        this.minRoll = -maxAngle;
    }

    @Override
    public float mipsGetRollAngle() {
        return this.maxRoll;
    }

    @Override
    public void mipsSetYawAngle(float maxAngle) {
        this.maxYaw = maxAngle;
        this.minYaw = -maxAngle;
    }

    @Override
    public float mipsGetYawAngle() {
        return this.maxYaw;
    }

    @Override
    public void mipsSetPitchAngle(float maxANgle) {
        this.maxPitch = maxANgle;
        this.minPitch = -maxANgle;
    }

    @Override
    public float mipsGetPitchAngle() {
        return this.maxPitch;
    }

    @Override
    public void mipsSetFaceScoreThrehold(float threhold) {
        this.faceScoreThreshold = threhold;
    }

    @Override
    public float mipsGetFaceScoreThrehold() {
        return this.faceScoreThreshold;
    }

    @Override
    public void mipsSetSimilarityThrehold(float threhold) {
        this.similarityThreshold = threhold;
    }

    @Override
    public float mipsGetSimilarityThrehold() {
        return this.similarityThreshold;
    }

    @Override
    public void mipsSetVerifyScoreThrehold(float threhold) {
        this.verifyScoreThreshold = threhold;
    }

    @Override
    public float mipsGetVerifyScoreThrehold() {
        return this.verifyScoreThreshold;
    }

    @Override
    public void mipsSetFaceWidthThrehold(int threhold) {
        this.faceWidthThreshold = threhold;
        if(faceProNative == null )
            return;

        if (trackHandle == null || trackHandle.getHandle() == 0) {
            return;
        }
        faceProNative.setTrackConfig(trackHandle.getHandle(),mipsFaceProNative.TRACK_CONFIG_MIN_FACE_SIZE,this.faceWidthThreshold);
    }

    @Override
    public int mipsGetFaceWidthThrehold() {
        return this.faceWidthThreshold;
    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmap) {
        return null;
    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] imageData, int width, int height) {
        return null;
    }

    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(int threhold) {
        this.vipFaceWidthThreshold = threhold;
    }

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() {
        return this.vipFaceWidthThreshold;
    }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() {
        return this.livenessFaceWidthThreshold;
    }

    @Override
    public void mipsSetLivenessFaceWidthThrehold(int threhold) {
        this.livenessFaceWidthThreshold = threhold;
    }

    @Override
    public void mipsDisableFaceFeature(){
    }

    @Override
    public int mipsGetFaceFeatureState(){
        return 0;
    }

    @Override
    public void mipsDisableRefreshFaceAttr(){
    }

    @Override
    public void mipsSetPicFaceWidthThrehold(int threhold) {
        this.picFaceWidthThreshold = threhold;
    }

    @Override
    public int mipsGetPicFaceWidthThrehold() { return this.picFaceWidthThreshold; }

    @Override
    public void mipsEnableVipFaceVerify() {
        //  0 :关闭VIP人比对  1：开启VIP人比对
        vipVerifyEnabled = 1;
    }

    @Override
    public void mipsDisableVipFaceVerify(){
        //  0 :关闭VIP人比对  1：开启VIP人比对
        vipVerifyEnabled = 0;
    }

    @Override
    public int mipsGetVipFaceVerifyState(){
        return vipVerifyEnabled;
    }

    @Override
    public void mipsEnableFaceAttr() {
        //  0 :关闭表情解析  1：开启表情解析
        faceAttrEnabled = 1;
    }

    @Override
    public void mipsDisableFaceAttr(){
        //  0 :关闭表情解析  1：开启表情解析
        faceAttrEnabled = 0;
    }

    @Override
    public int mipsGetFaceAttrState(){
        return faceAttrEnabled;
    }

    @Override
    public int mipsEnableFaceLiveness(){
        //  0 :关闭活体检测  1：开启活体检测
        faceLivenessMode = faceLivenessModeAtInit;
        return 0;
    }
    @Override
    public void mipsDisableFaceLiveness(){
        //  0 :关闭活体检测  1：开启活体检测
        faceLivenessMode = 0;
    }
    @Override
    public int mipsGetFaceLivenessState(){
        return faceLivenessMode;
    }
    @Override
    public void mipsEnableIDFeature(){
        idFeatureEnabled = 1;
    }
    @Override
    public void mipsDisableIDFeature(){
        idFeatureEnabled = 0;
    }
    @Override
    public int mipsGetIDFeatureState(){
        return idFeatureEnabled;
    }


    @Override
    public void mipsEnableRefreshFaceRect(){
        refreshRectEnabled = 1;
    }

    @Override
    public void mipsDisableRefreshFaceRect(){
        refreshRectEnabled = 0;
    }

    @Override
    public void mipsEnableRefreshFaceAttr(){
        refreshAttrEnabled = 1;
    }

    @Override
    public void mipssDisableRefreshFaceAttr(){
        refreshAttrEnabled = 0;
    }

    @Override
    public int mipsGetRefreshFaceAttrState(){
        return refreshAttrEnabled;
    }

    @Override
    public void mipsEnableRefreshFaceLiveness(){
        refreshLivenessEnabled = 1;
    }

    @Override
    public void mipsDisableRefreshFaceLiveness(){
        refreshLivenessEnabled = 0;
    }

    @Override
    public int mipsGetRefreshFaceLivenessState(){
        return refreshLivenessEnabled;
    }

    @Override
    public void mipsEnableRefreshFaceVIP(){
        refreshVipEnabled = 1;
    }

    @Override
    public void mipsDisableRefreshFaceVIP(){
        refreshVipEnabled = 0;
    }

    @Override
    public int mipsGetRefreshFaceVIPState(){
        return refreshVipEnabled;
    }


    @Override
    public void mipsSetMaxFaceTrackCnt(int maxCount){
        // trackLock keeps the field and the native tracker setting changing together.
        trackLock.lock();
        maxFaceTrackCount = maxCount;
        faceProNative.setTrackConfig(trackHandle.mHandle,mipsFaceProNative.TRACK_CONFIG_MAX_FACE_NUM,maxFaceTrackCount);
        trackLock.unlock();
    }

    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return maxFaceTrackCount;
    }


    public static String mipsGetVersion() {
        return "MIPS_AI_Basic_LivenessIDCheckOffline_V1.0_1";
    }

    @Override
    public void mipsSetTrackConfig21() {
        trackConfig = 1114368;
    }

    @Override
    public void mipsSetTrackConfig106() {

    }

    @Override
    public void mipsSetTrackConfig(int config) {

    }

    @Override
    public void mipsSetDetectorConfig21() {

        detectorConfig = 256;
    }

    @Override
    public void mipsSetDetectorConfig106() {

    }

    @Override
    public void mipsSetDetectorConfig(int config) {

    }

    //活体检测是否保存图片：1 保存，0 不保存
    public void mipsEnableLivenessSaveImage() {
        livenessSaveImageEnabled = 1;
    }

    public void mipsDisableLivenessSaveImage() {
        livenessSaveImageEnabled = 0;
    }

    @Override
    public void mipsEnableUpdataKeyPoint() {
        keyPointUpdateEnabled = 1;
    }

    @Override
    public void mipsDisableUpdataKeyPoint() {
        keyPointUpdateEnabled = 0;
    }

    /**
     * Each VIP angle is kept as a symmetric range: the given value is the upper bound and its
     * negation the lower. The getter returns the upper bound.
     */
    @Override
    public void mipsSetVIPRollAngle(float roll) {
        vipRollAngle = roll;
        vipRollAngleNeg = -roll;
    }

    @Override
    public float mipsGetVIPRollAngle() {
        return vipRollAngle;
    }

    @Override
    public void mipsSetVIPYawAngle(float yaw) {
        vipYawAngle = yaw;
        vipYawAngleNeg = -yaw;
    }

    @Override
    public float mipsGetVIPYawAngle() {
        return vipYawAngle;
    }

    @Override
    public void mipsSetVIPPitchAngle(float pitch) {
        vipPitchAngle = pitch;
        vipPitchAngleNeg = -pitch;
    }

    @Override
    public float mipsGetVIPPitchAngle() {
        return vipPitchAngle;
    }

    @Override
    public void capturePictures(String mode) {

        // Both frames are needed. The first is saved with suffix "_c" and the second with "_ir",
        // both decoded as NV21 at bufferWidth x bufferHeight.
        if (frameBuffer != null && frameBufferSet != null) {
            Bitmap bitmap = null;
            Bitmap irBitmap = null;
            // Uses the platform YUV path when the native side reports NV21-to-JPEG support, and
            // ColorConvertUtil otherwise.
            if(mipsFaceProNative.isSupportNv21ToJpeg()) {
                bitmap = this.yuvToBitmap(frameBuffer, bufferWidth, bufferHeight, ImageFormat.NV21);
                irBitmap = this.yuvToBitmap(frameBufferSet, bufferWidth, bufferHeight, ImageFormat.NV21);
            }else{

                bitmap = ColorConvertUtil.nv21ToBitmap(frameBuffer, bufferWidth, bufferHeight);
                irBitmap = ColorConvertUtil.nv21ToBitmap(frameBufferSet, bufferWidth, bufferHeight);
            }
            if(bitmap!=null) {
                FileUtil.writeBitmapToSDCard(bitmap, mode + "_c");
                FileUtil.writeBitmapToSDCard(irBitmap, mode + "_ir");
            }else{
                Log.e("mipsFaceTrackLivenessV2","capturePictures: bitmap is null");
            }
        }
    }


    @Override
    public void mipsEnableFaceFeature() {

    }

    /**
     * Counts consecutive frames in which the face box barely moves and sets flgFaceMotionless once
     * the count passes faceMoveTimer. Any larger move clears both. Returns 0 when move detection
     * is off.
     */
    private int updateFaceMotion(int index) {
        int ret = -1;
        int rgbMotionless = 0;
        if (faceMoveDetectState == 0) {
            return 0;
        }
        // The lock is taken before the index check, so both branches below must unlock.
        faceInfoLock.writeLock().lock();
        // 获取两个帧的人脸框，如果稳定，则认为条件满足
        if (index >= 0 && index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[index] != null && faceInfoTracks[index].faceRectLastFrame != null
                    && faceInfoTracks[index].faceRect != null) {
                Rect rectFirst = faceInfoTracks[index].faceRectLastFrame;
                Rect rectSecond = faceInfoTracks[index].faceRect;
                int top = rectSecond.top;
                int left = rectSecond.left;
                int lastTop = rectFirst.top;
                int lastLeft = rectFirst.left;

                int verticalDiff = Math.abs(top - lastTop);
                int horizontalDiff = Math.abs(left - lastLeft);

                // Mode 0 example: a face 200 px wide that shifts 20 px gives a horizontal ratio of
                // 0.1. Only the top-left corner shift is measured, not size changes.
                if (faceMoveRatioMode == 0) {
                    float horizontalRatio = (float) horizontalDiff / rectSecond.width();
                    float verticalRatio = (float) verticalDiff / rectSecond.height();

                    if (horizontalRatio < faceMoveThreshold && verticalRatio < faceMoveThreshold) {
                        // The count is compared before it is incremented. With faceMoveTimer = 2,
                        // the values 0, 1 and 2 fail, so the flag is set on the fourth still frame
                        // in a row.
                        if (faceInfoTracks[index].moveDetectCnt++ > faceMoveTimer) {
                            faceInfoTracks[index].flgFaceMotionless = 1;
                        }
                    } else {
                        faceInfoTracks[index].moveDetectCnt = 0;
                        faceInfoTracks[index].flgFaceMotionless = 0;
                    }

                } else {
                    if (verticalDiff < faceMoveThreshold && horizontalDiff < faceMoveThreshold) {
                        if (faceInfoTracks[index].moveDetectCnt++ > faceMoveTimer) {
                            faceInfoTracks[index].flgFaceMotionless = 1;
                        }
                    } else {
                        faceInfoTracks[index].moveDetectCnt = 0;
                        faceInfoTracks[index].flgFaceMotionless = 0;
                    }
                }

            }

            faceInfoLock.writeLock().unlock();
            return ret;

        } else {
            faceInfoLock.writeLock().unlock();
            return -1;
        }


    }

    /**
     * Returns 1 when move detection is off, so callers treat the face as still. Returns -1 for an
     * out-of-range index or when either box is missing, and otherwise the stored flag.
     */
    private int getFaceMotionless(int imageIndex) {
        int ret = -1;
        int diffTime = 0;
        if (faceMoveDetectState == 0) {
            return 1;
        }
        faceInfoLock.readLock().lock();
        if (imageIndex >= 0 && imageIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[imageIndex] != null && faceInfoTracks[imageIndex].faceRectLastFrame != null
                    && faceInfoTracks[imageIndex].faceRect != null) {
                ret = faceInfoTracks[imageIndex].flgFaceMotionless;
            }

            faceInfoLock.readLock().unlock();
            return ret;

        } else {
            faceInfoLock.readLock().unlock();
            return -1;
        }
    }


    /**
     * Returns 0 only when all of these hold: the verify area is enabled and set,
     * verifyAreaAutoReset is 1, the face has flgSetLiveness set, and its box does not overlap the verify area.
     * Every other case gives -1.
     */
    private int checkFaceVerifyArea(int imageIndex, Rect rectOfFaceLive) {
        int ret = -1;
        if (faceVerifyAreaState == 0 || verifyArea == null || verifyAreaAutoReset != 1) {
            return -1;
        } else {
            if (imageIndex < 0) {
                return -1;
            }
            if (faceInfoTracks[imageIndex] == null) {
                return -1;
            }

            faceInfoLock.readLock().lock();
            if (faceInfoTracks[imageIndex].flgSetLiveness == 1) {
                boolean flgOverlap = isRectOverlap(rectOfFaceLive, verifyArea);
                if (!flgOverlap) {
                    ret = 0;
                } else {
                    ret = -1;
                }
            }

            faceInfoLock.readLock().unlock();
            return ret;
        }
    }

    /**
     * Tests only the top-left and bottom-right corners of each rect against the other.
     * Rect.contains includes left/top and excludes right/bottom, so a bottom-right corner counts
     * only when strictly inside. Always false while the verify area is disabled.
     */
    private boolean isRectOverlap(Rect rect1, Rect rect2) {
        boolean flgOverlap = false;
        if (faceVerifyAreaState == 0 || rect2 == null || rect1 == null) {
            flgOverlap = false;
            return flgOverlap;
        } else {
            // 四个点在里面，或者交叉则认为是在活体检测区域里面
            if (rect1.contains(rect2.left, rect2.top) || rect1.contains(rect2.right, rect2.bottom) ||
                    rect2.contains(rect1.left, rect1.top) || rect2.contains(rect1.right, rect1.bottom)) {
                flgOverlap = true;
                return flgOverlap;
            } else {
                flgOverlap = false;
                return flgOverlap;
            }
        }
    }

    /**
     * Needs full containment, with shared edges allowed. Returns true when the area is disabled or
     * no verify area is set, so the check then passes every face. verifySuccessRect must not be
     * null.
     */
    public boolean isInVerifyArea(Rect verifySuccessRect) {
        boolean flgOverlap = false;
        if (faceVerifyAreaState == 0 || verifyArea == null) {
            flgOverlap = true;
            return flgOverlap;
        } else {

            if (verifySuccessRect.top >= verifyArea.top && verifySuccessRect.left >= verifyArea.left &&
                    verifySuccessRect.right <= verifyArea.right && verifySuccessRect.bottom <= verifyArea.bottom) {
                flgOverlap = true;
            } else {
                flgOverlap = false;
            }
            return flgOverlap;
        }
    }


    @Override
    public void mipsEnableFaceVerifyArea() {
        faceVerifyAreaState = 1;
    }

    @Override
    public void mipsDisableFaceVerifyArea() {
        faceVerifyAreaState = 0;
    }

    @Override
    public int mipsGetFaceVerifyAreaState() {
        return faceVerifyAreaState;
    }

    @Override
    public void mipsSetFaceVerifyArea(Rect rectArea) {
        // Stores a copy, so later changes to the caller's Rect do not move the verify area.
        verifyArea = new Rect(rectArea);
    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        return verifyArea;
    }

    @Override
    public void mipsFaceVerifyAreaAutoReset() {

        verifyAreaAutoReset = 1;
    }

    @Override
    public void mipsFaceVerifyAreaManuReset() {
        verifyAreaAutoReset = 0;
    }

    /**
     * The picture angles are the absolute limits applied to roll, yaw and pitch when a face is
     * enrolled in addOneFaceToDB.
     */
    @Override
    public void mipsSetPicRollAngle(float rollAngle) {
        picRollAngle = rollAngle;
        picRollAngleNeg = -rollAngle;
    }

    @Override
    public float mipsGetPicRollAngle() {
        return picRollAngle;
    }

    @Override
    public void mipsSetPicYawAngle(float yawAngle) {
        picYawAngle = yawAngle;
        picYawAngleNeg = -yawAngle;
    }

    @Override
    public float mipsGetPicYawAngle() {
        return picYawAngle;
    }

    @Override
    public void mipsSetPicPitchAngle(float pitchAngle) {
        picPitchAngle = pitchAngle;
        picPitchAngleNeg = -pitchAngle;
    }

    @Override
    public float mipsGetPicPitchAngle() {
        return picPitchAngle;
    }

    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD(float ratio) {
        faceMoveThreshold = ratio;
    }

    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return faceMoveThreshold;
    }

    @Override
    public void mipsEnableFaceMoveDetect() {
        faceMoveDetectState = 1;
    }

    @Override
    public void mipsDisableFaceMoveDetect() {
        faceMoveDetectState = 0;
    }

    @Override
    public int mipsGetFaceMoveDetectState() {
        return faceMoveDetectState;
    }

    @Override
    public void mipsSetFaceMoveDetectRatioMode(int ratioMode) {
        faceMoveRatioMode = ratioMode;
    }

    @Override
    public int mipsGetFaceMoveDetectRatioMode() {
        return faceMoveRatioMode;
    }

    @Override
    public void mipsSetFaceMoveDetectTimer(int timer) {
        faceMoveTimer = timer;
    }

    @Override
    public int mipsGetFaceMoveDetectTimer() {
        return faceMoveTimer;
    }

    /*********************************** idfeature  **************************/

    @Override
    public void mipsSetIDProCropFaceBorderwidth(int border) {
        idCropBorderWidth = border;
    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return idCropBorderWidth;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {
        idCropEnabled = 1;
    }

    @Override
    public void mipsDisableIDFeatureCropFace() {
        idCropEnabled = 0;
    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return idCropEnabled;
    }


    @Override
    public void mipsSetLivenessMode(int LModel) {
        livenessMode = LModel;
    }

    @Override
    public int mipsGetLivenessMode() {
        return livenessMode;
    }

    @Override
    public void mipsSetLivenessType(int lType) {
        // Values other than 0 and 1 are ignored and the previous type is kept.
        if (lType == 0 || lType == 1) {
            livenessType = lType;
        }
    }

    @Override
    public int mipsGetLivenessType() {
        return livenessType;
    }


    //将VIP对象集合转化为Json字符串
    public String ListToJson(List<User> userListData) {
        String resultJSONStr = null;
        // A null or empty list gives null, not an empty JSON array.
        if (null == userListData || 0 == userListData.size()) {
            return null;
        }
        // The second argument asks fastjson for pretty-printed output.
        resultJSONStr = JSON.toJSONString(userListData, true);
        return resultJSONStr;
    }


    //将单个javaBean对象转化为Json
    public String toJsonString(User user) {
        String resultUserJSONStr = null;
        if (null == user) {
            return null;
        }
        resultUserJSONStr = JSON.toJSONString(user);
        return resultUserJSONStr;
    }

    //将Json字符串转化为单个javaBean对象
    public User2 JsonToJavaBean(String JsonStr) {
        return JSON.parseObject(JsonStr, User2.class);
    }


    @Override
    public boolean mipsCheckVipIdValid(int vId) {
        // Same lock as addOneFaceToDB, so the id lists cannot change during the scan.
        featureLock.lock();
        boolean isValid = isVipIdUnique(vId);
        featureLock.unlock();
        return isValid;
    }

    /**
     * Linear scan over every id in every priority group, so its cost grows with the total number
     * of stored ids. Callers must hold featureLock.
     */
    private boolean isVipIdUnique(int vipID) {
        long startTime = System.currentTimeMillis();
        if (idIndexLists != null) {
            for (int i = 0; i < idIndexLists.size(); i++)//优先级
            {
                int[] ids = idIndexLists.get(i);
                if (ids != null && ids.length > 0) {
                    for (int k = 0; k < ids.length; k++)//每个优先级的id
                    {
                        if (vipID == ids[k])//id已经存在
                        {
                            Log.d("mipsFaceTrackLivenessV2", "the vipId:" + vipID + " is already exist! take time:" + (System.currentTimeMillis() - startTime));
                            return false;
                        }
                    }
                }
            }
        }

        Log.d("mipsFaceTrackLivenessV2", "check vipId:" + vipID + " take time:" + (System.currentTimeMillis() - startTime));
        return true;
    }


    /**
     * Return codes: 0 added; -1 image unreadable; -5 image too large; -6 detector not ready; -2
     * verifier not ready; -4 RGB conversion failed; -7 no detect result; -8 no face; -11..-15 no
     * face passed the filters; -10 store full; -3 id negative or already used; -9 no feature or
     * insert failed. A bitmap decoded here is recycled on each path shown; a caller-supplied one
     * is left alone.
     */
    @Override
    public int addOneFaceToDB(Context context, mipsFaceVipDB faceVipInfo) {

        long start = System.currentTimeMillis();
        Bitmap bitmap = null;

        // 未传入图片时从文件读取，且只回收自己读取的图片
        boolean isBitmap = false;
        if (faceVipInfo.sourceBitmapFace == null) {
            isBitmap = true;
            bitmap = BitmapFactory.decodeFile(faceVipInfo.imagePath);
        } else {
            bitmap = faceVipInfo.sourceBitmapFace;
        }

        Log.i("mipsFaceTrackLivenessV2", "read file:" + faceVipInfo.imagePath);

        if (bitmap == null) {
            Log.i("mipsFaceTrackLivenessV2", "erro file:" + faceVipInfo.imagePath);
            return mipsResultCode.BITMAP_NULL_ERR;
        }
        String lastpathname = "";

        if (FileUtil.fileIsExists(faceVipInfo.imagePath)) {
            lastpathname = FileUtil.getFileNameStem(faceVipInfo.imagePath);
        } else {
            lastpathname = String.valueOf(faceVipInfo.idxInFaceDB);
        }
        Log.i("mipsFaceTrackLivenessV2", " addOneFaceToDB path：" + faceVipInfo.imagePath + ",name:" + lastpathname);
        // Pixel-count limit; see maxBitmapWidth.
        if (bitmap.getWidth() * bitmap.getHeight() > maxBitmapWidth * maxBitmapHeight) {
            Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > " + maxBitmapWidth + "*" + maxBitmapHeight);
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            return mipsResultCode.PIC_RESOLUTION_OUT_OF_RANGE_ERR;
        }
        if (detectHandle == null || detectHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "detector is null");
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            return mipsResultCode.FACE_DETECTOR_ABNORMAL_ERR;
        }
        if (verifyHandle == null || verifyHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "verify is null");
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return mipsResultCode.FACE_FEATURE_EXTRACTOR_ABNORMAL_ERR;
        }
        byte[] imgData = null;

        imgData = bitmapToRgbBytes(bitmap);
        if (imgData == null) {
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return mipsResultCode.BITMAP_GET_BGR_ERR;
        }
        int idxFaceArray = -1;

        List<mipsDetectResult> faces = null;
        detectLock.lock();
        // Packed RGB data at 3 bytes per pixel, so the row stride is width * 3.
        mipsDetectResults detectResults = faceProNative.detect_v(detectHandle.getHandle(), detectHandle.getHandle2(), imgData, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3, 1);
        if (detectResults != null) {
            faces = detectResults.getDetectResults();
        }
        detectLock.unlock();
        if (faces == null) {
            Log.i("mipsFaceTrackLivenessV2", "faces == null");
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return mipsResultCode.HAVE_NO_FACE_ERR;
        }
        if (faces.size() <= 0) {
            Log.i("mipsFaceTrackLivenessV2", "faces.length <= 0:" + faces.size());
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return -8;
        }
        // A face is eligible when width >= picFaceWidthThreshold, score >= verifyScoreThreshold, and
        // |roll|, |yaw| and |pitch| are within the picture angle limits. The widest eligible face
        // is used.
        int maxFaceWidth = 0;

        // Holds the reason for the last rejected face only. It is returned only when no face is
        // eligible.
        int failReason = -1;
        // 在符合条件的人脸中选取最宽的一张
        for (int i = 0; i < faces.size(); i++) {
            mipsDetectResult detResult = faces.get(i);
            String msg = lastpathname + "  , score :" + detResult.getScore() + "  , width :" + detResult.getRect().width() + "  , pitch :" + detResult.getPitch() + "  ,  yaw :" + detResult.getYaw() + "  , roll :" + detResult.getRoll();
            Log.d("mipsFaceTrackLivenessV2", "addOneFaceToDB :" + msg);
            if (detResult.getRect().width() < picFaceWidthThreshold) {
                failReason = mipsResultCode.FACE_WIDTH_OUT_OF_THRESHOLD_ERR;
                Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + detResult.getRect().width() + " , threshold: " + picFaceWidthThreshold + " , face size: " + faces.size() + ", face (" + i + ")");
                continue;
            } else if (detResult.getScore() < verifyScoreThreshold) {
                failReason = mipsResultCode.FACE_SCORE_OUT_OF_THRESHOLD_ERR;
                Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + detResult.getScore() + " , threshold: " + verifyScoreThreshold+ " , face size: " + faces.size() + ", face (" + i + ")");
                continue;
            } else if (Math.abs(detResult.getRoll()) > picRollAngle) {
                failReason = mipsResultCode.FACE_ROLL_OUT_OF_THRESHOLD_ERR;
                Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + detResult.getRoll() + " , threshold: " + picRollAngle+ " , face size: " + faces.size() + ", face (" + i + ")");
                continue;
            } else if (Math.abs(detResult.getYaw()) > picYawAngle) {
                Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + detResult.getYaw() + " , threshold: " + picYawAngle+ " , face size: " + faces.size() + ", face (" + i + ")");
                failReason = mipsResultCode.FACE_YAW_OUT_OF_THRESHOLD_ERR;
                continue;
            } else if (Math.abs(detResult.getPitch()) > picPitchAngle) {
                Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + detResult.getPitch() + " , threshold: " + picPitchAngle+ " , face size: " + faces.size() + ", face (" + i + ")");
                failReason = mipsResultCode.FACE_PITCH_OUT_OF_THRESHOLD_ERR;
                continue;
            } else if (faces.get(i).getRect().width() > maxFaceWidth) {
                maxFaceWidth = faces.get(i).getRect().width();
                idxFaceArray = i;
            }
        }

        if (idxFaceArray < 0) {
            Log.i("mipsFaceTrackLivenessV2", "addOneFaceToDB erro: face width or rect degree out of range");
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return failReason;
        }

        boolean ret = false;

        long featureStart = System.currentTimeMillis();
        // Held through feature extraction and insertion, so a concurrent add cannot pass the
        // uniqueness check with the same id.
        featureLock.lock();
        if (mipsGetDbFaceCnt() >= maxDbFaceCount) {
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            featureLock.unlock();
            return mipsResultCode.USER_CNT_OUT_OF_RANGE_ERR;
        }

        // A negative id is rejected before the uniqueness scan.
        if (faceVipInfo.idxInFaceDB < 0 || !isVipIdUnique(faceVipInfo.idxInFaceDB)) {
            Log.i("mipsFaceTrackLivenessV2", "idxInFaceDB < 0:" + faceVipInfo.idxInFaceDB);
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            featureLock.unlock();
            return mipsResultCode.VIP_ID_INVALID_ERR;
        }
        float[] floatFeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), imgData, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3, faces.get(idxFaceArray).getPointsArray(),
                faces.get(idxFaceArray).getRect(), 1).getFeature();
        long featureEnd = System.currentTimeMillis();
        Log.d("timedebug:", "feature: " + (featureEnd - featureStart));

        if (floatFeature != null) {

            int priority = -1;

            if (batchLists == null || batchLists.size() <= 0) {
                Log.d("featuredb", "insertFeatureInfos 2");
                priority = 1;
            } else {
                Log.d("featuredb", "insertFeatureInfos  1," + batchLists.size());
                // Fills group 1 up to topGroupLimit, then group 2 up to maxFrequentCount, then
                // group 3 up to maxLowCount. If all three are full, priority stays -1.
                if (countGroupFaces(1) < topGroupLimit) {

                    priority = 1;
                    Log.i("featuredb", "mipsGetUserListCount :" + countGroupFaces(1) + ",priority:" + priority);
                } else if (countGroupFaces(2) < maxFrequentCount) {

                    priority = 2;

                    Log.i("featuredb", "mipsGetUserListCount :" + countGroupFaces(2) + ",priority:" + priority);
                } else if (countGroupFaces(3) < maxLowCount) {
                    priority = 3;

                    Log.i("featuredb", "mipsGetUserListCount :" + countGroupFaces(3) + ",priority:" + priority);
                }
            }
            Date now = new Date();
            // Local time. A new formatter is made on each call, so no SimpleDateFormat instance is
            // shared between threads.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
            String insertTime = dateFormatter.format(now);

            FeatureInfoItem featureInfo = new FeatureInfoItem(mipsFaceProNative.floatArrayToByteArray(floatFeature),
                    faceVipInfo.idxInFaceDB, priority, "[]", lastpathname, insertTime);
            // In mode 1 the feature is persisted and then mirrored into the in-memory lists and
            // the native store. In any other mode it is only appended to featureInfoList, and
            // dbFaceCount is not changed.
            if (dbMode == 1) {
                ret = faceDbManager.insertFeatureInfos(featureInfo);
                if (allFeatureList == null) {
                    Log.d("featuredb", "insertFeatureInfos mAllFeatureList is null");
                } else {
                    Log.d("featuredb", "insertFeatureInfos mAllFeatureList is not null , size :" + allFeatureList.size());
                }
                if (ret) {
                    dbFaceCount++;
                    if (insertOneFeatureToFeatureList(priority, featureInfo) == 1 && currentUserPriority >= 0 && currentUserIndex >= 0) {
                        // The size checks keep the get calls below within bounds for
                        // currentUserPriority.
                        if (batchLists != null && batchLists.size() >= currentUserPriority + 1 && idIndexLists != null && idIndexLists.size() >= currentUserPriority + 1) {
                            // The feature and its id go in at the same index, so batchLists and
                            // idIndexLists stay aligned position for position.
                            batchLists.get(currentUserPriority).add(currentUserIndex, floatFeature);
                            int[] rrIds = idIndexLists.get(currentUserPriority);
                            rrIds = insertIntoArray(rrIds, faceVipInfo.idxInFaceDB, currentUserIndex);
                            idIndexLists.set(currentUserPriority, rrIds);
                        }
                        faceProNative.addOneFeatureToDB(floatFeature,featureInfo.getFeatureUserID(),currentUserPriority);
                    }
                }
            } else {
                // This path counts as success as soon as the item is in memory.
                ret = true;
                featureInfoList.add(featureInfo);
            }
        }
        if (faces != null) {
            faces.clear();
        }

        long lEnd = System.currentTimeMillis();

        if (isBitmap && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        featureLock.unlock();
        return ret ? mipsResultCode.ADD_FACE_SUCCESS : mipsResultCode.DB_UTIL_FAILED_ERR;
    }

    /**
     * Returns a new array one longer with value at index and the later elements shifted right,
     * e.g. {4,7,9}, 5, 1 gives {4,5,7,9}. index must lie in 0..original.length, or
     * System.arraycopy throws.
     */
    private static int[] insertIntoArray(int[] original, int value, int index) {
        int newLength = original.length + 1;
        int[] newArray = new int[newLength];
        System.arraycopy(original, 0, newArray, 0, index);
        newArray[index] = value;
        System.arraycopy(original, index, newArray, index + 1, newLength - 1 - index);
        return newArray;
    }

    /**
     * allFeatureList holds one list per tier, tier p at index p-1, and tiers are loaded strictly
     * in order 1, 2, 3. Returns 0 when a tier was loaded or a new native batch was made, and 1
     * otherwise, including a plain append to an already loaded tier.
     */
    private int insertOneFeatureToFeatureList(int priority, FeatureInfoItem featureInfoItem) {
        long currentTimeMillis = System.currentTimeMillis();

        if (allFeatureList != null) {
            // The first call loads tier 1 from the database and hands every resulting batch to the
            // native search DB. featureInfoItem itself is not appended in this branch.
            if (allFeatureList.size() == 0) {
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(1);
                if (allFeatureInfoList != null && allFeatureInfoList.size() > 0) {
                    allFeatureList.add(allFeatureInfoList);
                    splitFeatureBatches(allFeatureInfoList, 1);
                    if (batchLists != null && batchLists.size() > 0) {
                        if (faceProNative != null) {
                            for (int i = 0; i < batchLists.size(); i++) {
                                // Batch index picks the native group capacity: 0 is the cache
                                // batch with topGroupLimit, 1 to 4 are mid batches with
                                // maxMidCount, 5 is the tier-3 batch with maxLowCount, and any
                                // other index gets 0.
                                int maxGroupCount = 0;
                                if (i == 0) {
                                    maxGroupCount = topGroupLimit;
                                } else if (i >= 1 && i <= 4) {
                                    maxGroupCount = maxMidCount;
                                } else if (i == 5) {
                                    maxGroupCount = maxLowCount;
                                }

                                faceProNative.initFaceDB(batchLists.get(i), idIndexLists.get(i), batchLists.get(i).size(), faceProNative.getFeatureLen(), maxGroupCount, i);
                            }
                        }
                    }
                    return 0;
                }
            } else if (allFeatureList.size() == 1 && priority == 2) {
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(2);
                if (allFeatureInfoList != null && allFeatureInfoList.size() > 0) {
                    allFeatureList.add(allFeatureInfoList);
                    splitFeatureBatches(allFeatureInfoList, 2);
                    faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(featureInfoItem.getFeature()), featureInfoItem.getFeatureUserID(), midGroupStart);
                    Log.e("yunboa2", "priority:" + 2 + ", size:" + allFeatureInfoList.size() + ",get info take time:" + (System.currentTimeMillis() - currentTimeMillis));
                    return 0;
                }
            } else if (allFeatureList.size() == 2 && priority == 3) {
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(3);

                if (allFeatureInfoList != null && allFeatureInfoList.size() > 0) {
                    allFeatureList.add(allFeatureInfoList);
                    splitFeatureBatches(allFeatureInfoList, 3);
                    faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(featureInfoItem.getFeature()), featureInfoItem.getFeatureUserID(), lowGroupIndex);
                    Log.e("yunboa2", "priority:" + 3 + ", size:" + allFeatureInfoList.size() + ",get info take time:" + (System.currentTimeMillis() - currentTimeMillis));
                    return 0;
                }
            } else {
                // Rejects priorities below 1 and tiers that are not loaded yet, so get(priority -
                // 1) stays in range.
                if (allFeatureList.size() < priority || priority < 1) return 1;
                allFeatureList.get(priority - 1).add(featureInfoItem);
                if (allFeatureList.size() == 2 && priority == 2) {
                    // Capacity of the mid batches is maxMidCount per batch after the cache batch.
                    // With 3 batches that is 3000 * 2 = 6000, so the 6001st tier-2 user opens a
                    // new batch.
                    int totalBatch = 0;
                    totalBatch = maxMidCount * (batchLists.size() - 1);
                    if (allFeatureList.get(priority - 1).size() > totalBatch) {
                        List<FeatureInfoItem> featureInfoItemList = new ArrayList<>();
                        featureInfoItemList.add(featureInfoItem);
                        splitFeatureBatches(featureInfoItemList, priority);
                        // batchLists.size() - 1 was read before splitFeatureBatches appended, so
                        // it equals the index of the one-item batch just created.
                        faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(featureInfoItem.getFeature()), featureInfoItem.getFeatureUserID(), batchLists.size() - 1);
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Appends content and a CRLF to a file in the FreezeTest folder on external storage, creating
     * the folder when needed. Returns 1 on success, and -1 when the folder cannot be made or the
     * write fails.
     */
    private int writeFreezeLog(String fileName, String content) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/FreezeTest/" + fileName;
        FileOutputStream fos;

        try {
            File file = new File(path);
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        return -1;
                    }
                }
            }
            fos = new FileOutputStream(path, true);

            fos.write(content.getBytes());
            fos.write("\r\n".getBytes());
            fos.close();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public float mipsCompareFeatureInfaceDb(Context context, int frontDbId, int rearDbId) {
        FaceSearchDBManager faceSearchDBManager = FaceSearchDBManager.getInstance(context, dbName);
        FeatureInfoItem frontCameraUser = faceSearchDBManager.getFeatureInfoByUserId(frontDbId);
        FeatureInfoItem rearCameraUser = faceSearchDBManager.getFeatureInfoByUserId(rearDbId);

        // A score of 0.0001 is returned when either user id is missing from the database.
        float faceSimilarityScore = 1 / 10000.0f;
        if (frontCameraUser == null || rearCameraUser == null)
            return faceSimilarityScore;

        // featureLock serialises use of verifyHandle with the other feature operations.
        featureLock.lock();
        float alignScore = faceProNative.verifyCompareFeature(verifyHandle.getHandle2(), faceProNative.byteArrayToFloatArray(frontCameraUser.getFeature()), faceProNative.byteArrayToFloatArray(rearCameraUser.getFeature()));
        featureLock.unlock();

        return alignScore;
    }

    /**
     * Appends batches to batchLists and idIndexLists without clearing them, so a rebuild must
     * clear both first. Entry j of a feature batch and entry j of its id array always describe the
     * same user.
     */
    private void splitFeatureBatches(List<FeatureInfoItem> allFeatureInfoList, int priority) {
        if (allFeatureInfoList.size() > 0) {
            int userCount = allFeatureInfoList.size();
            int maxValue = 0;

            // Batch size per tier: 1 uses topGroupLimit (20000), 2 uses maxMidCount (3000), 3
            // uses maxLowCount (3000). The range warnings only log; oversized tiers are still
            // split into more batches.
            if (priority == 1) {
                if (userCount > topGroupLimit) {
                    Log.e("yunboa", "MOST FREQUENTLY QUERY USER COUNT is out of range(0~" + 5000 + "):" + userCount);
                }
                maxValue = topGroupLimit;
            } else if (priority == 2) {
                if (userCount > maxFrequentCount) {
                    Log.e("yunboa", "FREQUENTLY QUERY USER COUNT is out of range(0~" + 12000 + "):" + userCount);
                }
                maxValue = maxMidCount;
            } else if (priority == 3) {
                if (userCount > maxLowCount) {
                    Log.e("yunboa", "LEAST FREQUENTLY QUERY USER COUNT is out of range(0~" + 3000 + "):" + userCount);
                }
                maxValue = maxLowCount;
            }

            int position = 0;
            int batches = 0;
            // Cut the users into batches of at most maxValue entries
            while (position < userCount) {
                List<float[]> OneListForAdd;
                int[] dbIndexArray;
                if (userCount - position > maxValue) {
                    OneListForAdd = new LinkedList<>();
                    dbIndexArray = new int[maxValue];
                } else {
                    OneListForAdd = new LinkedList<>();
                    dbIndexArray = new int[userCount - position];
                }
                for (int j = 0; j < dbIndexArray.length; j++) {
                    OneListForAdd.add(faceProNative.byteArrayToFloatArray(allFeatureInfoList.get(position).getFeature()));
                    dbIndexArray[j] = allFeatureInfoList.get(position).getFeatureUserID();
                    position++;
                }
                if (OneListForAdd != null && dbIndexArray != null) {
                    batchLists.add(OneListForAdd);
                    idIndexLists.add(dbIndexArray);
                }
                batches++;
            }

            for (int i = 0; i < batchLists.size(); i++) {
                Log.i("yunboa", "refreshSTFeatureList2 mSTfeaturelist.size() :" + batchLists.size() + " ,i :" + i + " , user count: " + batchLists.get(i).size());
            }
        }
    }

    @Override
    public int mipsGetDbFaceCnt() {
        int totalCount = 0;

        featureLock.lock();
        totalCount = countFaces();
        featureLock.unlock();

        return totalCount;
    }

    /**
     * The caller holds featureLock. In dbLoadMode 1 the count is the sum of all batch sizes.
     * Otherwise it is dbFaceCount, or 0 when no faceDbManager exists.
     */
    private int countFaces(){
        int totalCount = 0;
        if(dbLoadMode ==1){
            if(batchLists!=null){
                for (int i = 0; i < batchLists.size(); i++) {
                    totalCount = totalCount + batchLists.get(i).size();
                    Log.d("yunboa", "mipsGetDbFaceCnt2 i:" + i + " , count:" + totalCount);
                }
            }
            return totalCount;
        }else {
            if (faceDbManager != null) {
                totalCount = dbFaceCount;
            }
        }
        return totalCount;
    }

    @Override
    public Bitmap[] mipsGetFaceBitmap() {
        return new Bitmap[0];
    }

    /**
     * Clears all three structures, then reloads tiers 1 to 3 in order, so allFeatureList index i-1
     * is tier i and batches are appended tier by tier. featureLock is held per tier, not across
     * the whole reload.
     */
    private void reloadAllFeatures() {

        if (batchLists != null && idIndexLists != null) {
            if (batchLists.size() > 0) {
                batchLists.clear();
            }
            if (idIndexLists.size() > 0) {
                idIndexLists.clear();
            }
            if (allFeatureList != null && allFeatureList.size() > 0) {
                allFeatureList.clear();
            }
            Log.e("yunboa", "after clear mSTfeaturelist size :" + batchLists.size() + " mSTuserID size :" + idIndexLists.size());
            for (int i = 1; i <= 3; i++) {
                featureLock.lock();
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(i);
                allFeatureList.add(allFeatureInfoList);
                splitFeatureBatches(allFeatureInfoList, i);
                Log.e("yunboa", "update mSTfeaturelist and mSTuserID :" + i + ", size:" + allFeatureInfoList.size());
                featureLock.unlock();
            }
        }
    }

    public void mipsSetSimilaritySetThrehold(float threshold) {
        similaritySetThreshold = threshold;
    }

    public float mipsGetSimilaritySetThrehold() {
        return similaritySetThreshold;
    }

    /**
     * Besides the count, this sets currentUserPriority and currentUserIndex to a batch index and
     * its next free slot, which is the batch size.
     */
    private int countGroupFaces(int priority) {
        int totalCount = 0;
        int currentGroupCount = 0;
        if (batchLists != null) {
            currentGroupCount = batchLists.size();
        }

        if (priority == 1) {
            if (currentGroupCount > 0) {
                if (batchLists.get(topGroupIndex) != null) {
                    currentUserPriority = topGroupIndex;
                    currentUserIndex = batchLists.get(topGroupIndex).size();
                    totalCount = currentUserIndex;
                }
            }
        } else if (priority == 2) {
            // A later mid batch that is below maxMidCount overwrites an earlier one. For example,
            // sizes 3000 and 1200 in batches 1 and 2 give currentUserPriority 2, currentUserIndex
            // 1200 and a total of 4200.
            for (int i = midGroupStart; i <= midGroupEnd; i++) {
                if (currentGroupCount > i) {
                    if (batchLists.get(i) != null) {
                        totalCount = totalCount + batchLists.get(i).size();
                        if (batchLists.get(i).size() < maxMidCount) {
                            currentUserPriority = i;
                            currentUserIndex = batchLists.get(i).size();
                        }
                    }
                }
            }
        } else if (priority == 3) {
            if (currentGroupCount > lowGroupIndex) {
                if (batchLists.get(lowGroupIndex) != null) {
                    currentUserPriority = lowGroupIndex;
                    currentUserIndex = batchLists.get(lowGroupIndex).size();
                    totalCount = currentUserIndex;
                }
            }
        }
        return totalCount;
    }

    /**
     * index is the zero-based tier (priority - 1). Returns the first item with userId, or null
     * when the tier is out of range or holds no such user.
     */
    private FeatureInfoItem findFeatureByUserId(int userId, int index) {
        FeatureInfoItem featureInfoItem = null;
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index && index >= 0) {
                int userCount = allFeatureList.get(index).size();
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                for (int i = 0; i < userCount; i++) {
                    if (userId == featureInfoItems.get(i).getFeatureUserID()) {
                        featureInfoItem = featureInfoItems.get(i);
                        return featureInfoItem;
                    }
                }
            }
        }
        return featureInfoItem;
    }

    /**
     * index is the zero-based tier. Returns 1 when the user's similarity set was replaced and -1
     * when the user was not found.
     */
    private int updateSimilaritySet(int userId, int index, String similaritySet) {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index && index >= 0) {
                int userCount = allFeatureList.get(index).size();
                Log.e("yunboa", "updateSimilaritySetInfoByUserId user id :" + userId + ", type:" + index + ",count:" + userCount);
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                for (int i = 0; i < userCount; i++) {
                    FeatureInfoItem featureInfoItem = featureInfoItems.get(i);
                    if (userId == featureInfoItem.getFeatureUserID()) {
                        Log.e("yunboa", "updateSimilaritySetInfoByUserId found !!! , id:" + userId);
                        featureInfoItem.setmFeatureSimilaritySet(similaritySet);
                        allFeatureList.get(index).set(i, featureInfoItem);
                        return 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Changes only the stored priority field; the item stays in the tier list at index. Returns
     * its position there, or -1.
     */
    private int updatePriority(int userId, int index, int priority) {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index && index >= 0) {
                Log.e("yunboa", "updatePriorityByUserId user id :" + userId + ", type:" + index + ",priority:" + priority);
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                int userCount = featureInfoItems.size();
                for (int i = 0; i < userCount; i++) {
                    FeatureInfoItem featureInfoItem = featureInfoItems.get(i);
                    if (userId == featureInfoItem.getFeatureUserID()) {
                        Log.e("yunboa", "updatePriorityByUserId found !!! , id:" + userId);
                        featureInfoItem.setmFeaturePriority(priority);
                        featureInfoItems.set(i, featureInfoItem);
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Rebuilds the batches from the in-memory tier lists without reading the database, treating
     * list i as tier i + 1.
     */
    private void rebuildFeatureBatches() {
        if (batchLists != null && idIndexLists != null) {
            if (batchLists.size() > 0) {
                batchLists.clear();
            }
            if (idIndexLists.size() > 0) {
                idIndexLists.clear();
            }
            if (allFeatureList != null && allFeatureList.size() > 0) {

                for (int i = 0; i < allFeatureList.size(); i++) {
                    List<FeatureInfoItem> allFeatureInfoList = allFeatureList.get(i);
                    splitFeatureBatches(allFeatureInfoList, i + 1);
                    Log.e("yunboa2", "refreshSTFeatureAndUserIdListNew update mSTfeaturelist and mSTuserID :" + i + ", size:" + allFeatureInfoList.size());
                }
            }
        }
    }

    /**
     * Maps the batch the user was found in back to a tier: batch topGroupIndex gives 1, batches
     * midGroupStart..midGroupEnd give 2, and batch lowGroupIndex gives 3. It returns -1 when the user
     * is in no batch.
     */
    private int removeUserFromBatches(int userId) {
        int groupType = -1;
        if (idIndexLists != null && idIndexLists.size() > 0) {
            for (int i = 0; i < idIndexLists.size(); i++) {
                int[] userList = idIndexLists.get(i);
                Log.d("yunboa", "getUserPriorityByUserIdAndUpdateUserIdFeatureList mSTuserID size: " + idIndexLists.size() + ", list size:" + userList.length + ",i:" + i);
                for (int j = 0; j < userList.length; j++) {
                    if (userId == userList[j]) {
                        groupType = i;
                        Log.d("yunboa2", "before remove face , mSTuserID size: " + idIndexLists.get(i).length + ", mSTfeaturelist size:" + batchLists.get(i).size());
                        System.arraycopy(userList, j + 1, userList, j, userList.length - j - 1);
                        userList = Arrays.copyOf(userList, userList.length - 1);
                        idIndexLists.set(i, userList);
                        batchLists.get(i).remove(j);
                        Log.d("yunboa2", "after remove face , mSTuserID size: " + idIndexLists.get(i).length + ", mSTfeaturelist size:" + batchLists.get(i).size());
                        faceProNative.deleteOneFeatureFrDB(userId, i);

                    }
                }
            }
        }
        if (groupType == topGroupIndex) {
            return 1;
        } else if (groupType >= midGroupStart && groupType <= midGroupEnd) {
            return 2;
        } else if (groupType == lowGroupIndex) {
            return 3;
        }
        return groupType;
    }

    /**
     * index is the zero-based tier; the first matching user is removed. Returns 1 when removed and
     * -1 otherwise.
     */
    private int removeUserFromFeatureList(int userId, int index) {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index) {
                int userCount = allFeatureList.get(index).size();
                Log.e("yunboa", "removeUserFrFeatureList user id :" + userId + ", type:" + index + ",count:" + userCount);
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                for (int i = 0; i < userCount; i++) {
                    FeatureInfoItem featureInfoItem = featureInfoItems.get(i);
                    if (userId == featureInfoItem.getFeatureUserID()) {
                        Log.e("yunboa", "removeUserFrFeatureList found !!! , id:" + userId + ",delete before size:" + allFeatureList.get(index).size());
                        allFeatureList.get(index).remove(i);
                        Log.d("yunboa", "removeUserFrFeatureList found !!! , id:" + userId + ",delete after size:" + allFeatureList.get(index).size());
                        return 1;
                    }
                }
            }
        }
        return -1;
    }

    // get the index between userid and database index by one array group
    private int indexOfUserInBatch(int userId, int priority) {
        int dbIndex = -1;
        int userCountList;
        if (idIndexLists != null && idIndexLists.size() > 0) {
            // start by get the user index from idIndexLists
            if (idIndexLists.size() >= priority + 1) {
                int[] dbIndexList = idIndexLists.get(priority);
                userCountList = dbIndexList.length;

                for (int j = 0; j < userCountList; j++) {

                    if (userId == dbIndexList[j]) {
                        dbIndex = j;
                        break;
                    }
                }
            }
        }
        return dbIndex;
    }

    // get the group index of userid by the whole array group
    private int findBatchOfUser(int userId) {
        int batch = -1;
        if (idIndexLists != null && idIndexLists.size() > 0) {

            // start by get the user index from idIndexLists
            for (int k = 0; k < idIndexLists.size(); k++) {
                int[] dbIndexList = idIndexLists.get(k);
                int userCountList = dbIndexList.length;
                for (int j = 0; j < userCountList; j++) {
                    if (userId == dbIndexList[j]) {
                        batch = k;
                        return batch;
                    }
                }
            }
        }
        return batch;
    }

    /**
     * srcIndex and descIndex are zero-based tiers and must satisfy 0 <= srcIndex < descIndex.
     * indexSrc and indexDesc are positions within those tier lists.
     */
    private int swapFeatures(int indexSrc, int srcIndex, int indexDesc, int descIndex) {
        int state = -1;
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > descIndex && srcIndex >= 0 && descIndex > srcIndex) {
                List<FeatureInfoItem> featureSrcInfoItems = allFeatureList.get(srcIndex);
                List<FeatureInfoItem> featureDescInfoItems = allFeatureList.get(descIndex);

                if (featureSrcInfoItems.size() >= indexSrc && featureDescInfoItems.size() >= indexDesc) {
                    FeatureInfoItem featureInfoItem = featureSrcInfoItems.get(indexSrc);

                    featureSrcInfoItems.set(indexSrc, featureDescInfoItems.get(indexDesc));

                    featureDescInfoItems.set(indexDesc, featureInfoItem);
                    return 1;
                }
                return -1;
            }
        }
        return state;
    }

    /**
     * Acts only when the source is the cache batch 0 and the destination is a later batch. Ids and
     * feature vectors are swapped at the same positions so that batchLists and idIndexLists stay
     * parallel. The native DB is not touched here.
     */
    private int swapUserIdsInBatches(int userIdSrc, int srcIndex, int userIdDesc, int descIndex) {
        int state = -1;
        int indexSrc = -1;
        int indexDesc = -1;
        Log.e("yunboa2", " updateSTfeaturelistAndSTuserIDlist  sourceId: " + userIdSrc + "," + "sourceIndex: " + srcIndex + ", " + userIdDesc + "," + descIndex + ", mSTuserID.size:" + idIndexLists.size());
        if (idIndexLists != null && idIndexLists.size() > 0) {
            if (idIndexLists.size() > descIndex) {
                if (srcIndex == 0 && descIndex > srcIndex) {
                    indexSrc = indexOfUserInBatch(userIdSrc, srcIndex);
                    indexDesc = indexOfUserInBatch(userIdDesc, descIndex);
                    Log.e("yunboa2", " updateSTfeaturelistAndSTuserIDlist  indexSrc: " + indexSrc + "," + "indexDesc: " + indexDesc);
                    if (indexSrc != -1 && indexDesc != -1) {
                        Log.e("yunboa2", "before  updateSTfeaturelistAndSTuserIDlist , userid source :" + userIdSrc + ", indexSrc :" + indexSrc + ", userid desc:" + userIdDesc + "," + indexDesc);
                        // swap user id in db list
                        idIndexLists.get(srcIndex)[indexSrc] = userIdDesc;
                        idIndexLists.get(descIndex)[indexDesc] = userIdSrc;
                        Log.e("yunboa2", "after  updateSTfeaturelistAndSTuserIDlist , userid source :" + idIndexLists.get(srcIndex)[indexSrc] + ", userid desc:" + idIndexLists.get(descIndex)[indexDesc]);
                        // swap user feature in db list
                        float[] f1 = (float[]) batchLists.get(srcIndex).get(indexSrc);
                        float[] f2 = (float[]) batchLists.get(descIndex).get(indexDesc);
                        batchLists.get(srcIndex).set(indexSrc, f2);
                        batchLists.get(descIndex).set(indexDesc, f1);
                    }
                }
            }
        }
        return state;
    }

    /**
     * srcType and descType are one-based tiers. Each user's priority is set to the other tier
     * before the items swap lists, so every item's priority field matches the tier list it ends up
     * in.
     */
    private int swapUsersBetweenGroups(int userIdSrc, int srcType, int userIdDesc, int descType) {
        int state = -1;

        int indexSrc = updatePriority(userIdSrc, srcType - 1, descType);
        int indexDesc = updatePriority(userIdDesc, descType - 1, srcType);

        if (indexSrc >= 0 && indexDesc >= 0) {
            state = swapFeatures(indexSrc, srcType - 1, indexDesc, descType - 1);
        }
        return state;
    }

    /**
     * For every user in userId's similarity set, this rewrites that user's entry for userId with
     * priority swapType, keeping the similarity and the name. Stored neighbour entries then point
     * at the tier userId moves to.
     */
    private int updateSimilarUsers(int userId, int currentType, int swapType) {
        FeatureInfoItem featureInfoItem = findFeatureByUserId(userId, currentType - 1);
        List<UserTensorFlow> featureListBefore = null;
        List<UserTensorFlow> currentFeatureList = null;
        if (featureInfoItem != null) {
            featureListBefore = JSON.parseArray(featureInfoItem.getmFeatureSimilaritySet(), UserTensorFlow.class);
            if (featureListBefore != null) {
                // get the swap user information by comparing the set before
                for (int j = 0; j < featureListBefore.size(); j++) {
                    UserTensorFlow userTensorFlow = featureListBefore.get(j);

                    FeatureInfoItem similarSetUser = findFeatureByUserId(userTensorFlow.getVipId(), userTensorFlow.getPriority() - 1);
                    if (similarSetUser != null) {
                        currentFeatureList = JSON.parseArray(similarSetUser.getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if (currentFeatureList != null) {
                            for (int i = 0; i < currentFeatureList.size(); i++) {
                                UserTensorFlow dbItem = currentFeatureList.get(i);
                                if (userId == dbItem.getVipId()) {
                                    float similarity = dbItem.getSimilarity();
                                    String name = dbItem.getName();

                                    UserTensorFlow makeSwapUser1 = new UserTensorFlow(userId, similarity, name, swapType);
                                    currentFeatureList.set(i, makeSwapUser1);
                                    String s = JSON.toJSONString(currentFeatureList, true);
                                    // write back to the list
                                    updateSimilaritySet(userTensorFlow.getVipId(), userTensorFlow.getPriority() - 1, s);
                                    break;
                                }
                            }
                        }
                    }
                }
                // 1 means userId's own set was parsed, even when no neighbour entry matched. -1
                // means the user was not in tier currentType or its set gave no list.
                return 1;
            }
        } else {
            Log.d("yunboa2", "we can't find user any more , id:" + userId + " , priority:" + currentType);
        }
        return -1;
    }

    // deal with the max times for liveness detect.
    @Override
    public void mipsSetMaxLivenessDetectCnt(int times) {
        trackLock.lock();
        maxLivenessDetectCount = times;
        trackLock.unlock();
    }

    // get the maximum times for liveness detect
    @Override
    public int mipsGetLivenessDetectCnt() {
        return maxLivenessDetectCount;
    }

    // Get live detection counts
    final int getLivenessDetectedCnt(int track_id_idx) {
        int detectedCnt_ = 0;

        faceInfoLock.writeLock().lock();

        if (track_id_idx >= 0 && track_id_idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[track_id_idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + track_id_idx + "]: null");
                // The lock is released on this early return as well as at the end.
                faceInfoLock.writeLock().unlock();
                return detectedCnt_;
            }

            detectedCnt_ = faceInfoTracks[track_id_idx].livenessDetectedCnt + 1;
        }

        faceInfoLock.writeLock().unlock();

        return detectedCnt_;
    }


    /**
     * Returns 0 after incrementing, or -1 when the id is out of range or its slot is empty. Every
     * return path must release the write lock, as the early return does.
     */
    final int incLivenessDetectedCnt(int FaceTRrackID) {
        int livenessCount = -1;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].livenessDetectedCnt++;
            livenessCount = 0;

        }
        faceInfoLock.writeLock().unlock();
        return livenessCount;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {

        return livenessScoreThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float score) {
        livenessScoreThreshold = score;
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {

        return binocularLivenessThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float score) {
        binocularLivenessThreshold = score;
    }

    @Override
    public void mipsSetTrackPeriod(int period) {
        // The period is dropped silently unless the native object, the handle and a nonzero handle
        // value all exist.
        if (faceProNative != null) {
            if (trackHandle != null) {
                if (trackHandle.getHandle() != 0) {
                    faceProNative.setTrackPeriod(trackHandle.getHandle(), period);
                }
            }
        }
    }


    /**
     * Returns the stored IR count plus one without storing it, and 0 when the id is out of range
     * or the slot is empty. For example, a stored 2 returns 3.
     */
    final int nextLivenessIrCnt(int FaceTRrackID) {
        int livenessCount = 0;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -0;
            }
            livenessCount = faceInfoTracks[FaceTRrackID].livenessIrDetectedCnt;
            livenessCount++;

        }
        faceInfoLock.writeLock().unlock();
        return livenessCount;
    }


    /**
     * Same contract as incLivenessDetectedCnt, applied to livenessIrDetectedCnt.
     */
    final int incLivenessIrDetectedCnt(int FaceTRrackID) {
        int livenessIrCount = -1;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            faceInfoTracks[FaceTRrackID].livenessIrDetectedCnt++;
            livenessIrCount = 0;

        }
        faceInfoLock.writeLock().unlock();
        return livenessIrCount;
    }


    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int thre) {
        trackLock.lock();
        maxVipVerifyCount = thre;
        trackLock.unlock();
    }


    @Override
    public int mipsGetVipVerifyCntThrehold() {

        return maxVipVerifyCount;
    }


    /**
     * Returns vipVerifiedCnt plus one without storing it, and 0 for a bad id or an empty slot.
     */
    final int nextVipVerifiedCnt(int FaceTRrackID) {
        int verifiedCount = 0;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();

                return -0;
            }
            verifiedCount = faceInfoTracks[FaceTRrackID].vipVerifiedCnt;
            verifiedCount++;

        }
        faceInfoLock.writeLock().unlock();
        return verifiedCount;
    }


    /**
     * Returns 0 after incrementing vipVerifiedCnt, or -1 for a bad id or an empty slot.
     */
    final int incVipVerifiedCnt(int FaceTRrackID) {
        int verifiedCount = -1;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();

                return -1;
            }

            faceInfoTracks[FaceTRrackID].vipVerifiedCnt++;
            verifiedCount = 0;

        }
        faceInfoLock.writeLock().unlock();
        return verifiedCount;
    }


    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] userIds) {
        String bulkDeleteIds = "";
        featureLock.lock();


        if (dbMode == 1) {
            if ((userIds != null) && (userIds.length > 0)) {
                if (deleteResults != null) {
                    if (deleteResults.size() > 0) {
                        deleteResults.clear();
                    }
                }
                for (int cntId = 0; cntId < userIds.length; cntId++) {
                    int idxInFaceDB = userIds[cntId];
                    // Builds one comma-separated id string for the single bulkDelete call, for
                    // example ids {4, 7, 9} give "4,7,9".
                    bulkDeleteIds = bulkDeleteIds + idxInFaceDB;
                    if (cntId != (userIds.length - 1)) {
                        bulkDeleteIds = bulkDeleteIds + ",";
                    }


                    // When isVipIdUnique is true, the id is marked -1 and left in memory.
                    boolean isDelete = isVipIdUnique(idxInFaceDB);
                    if (isDelete == true) {
                        mipsDeleteResult delResult = new mipsDeleteResult(idxInFaceDB, -1);
                        deleteResults.add(delResult);
                    } else {
                        int userPriority = -1;
                        userPriority = removeUserFromBatches(idxInFaceDB);
                        Log.d("yunboa", "deleteOneFaceFrDB getUserPriorityByUserId: " + userPriority + ",idxInFaceDB:" + idxInFaceDB);
                        if (userPriority != -1) {
                            dbFaceCount--;
                            // Passes userPriority minus one, for example priority 3 gives 2.
                            removeUserFromFeatureList((idxInFaceDB), (userPriority - 1));


                        } else {
                            // Marks -3 when removeUserFromBatches returns -1.
                            mipsDeleteResult delResult = new mipsDeleteResult(idxInFaceDB, -3);
                            deleteResults.add(delResult);
                        }
                    }
                }


                // Runs even when every id was rejected above. On false, every id is also marked
                // -2, so one id can appear twice, for example as -3 and then -2.
                boolean isExist = faceDbManager.bulkDelete(bulkDeleteIds);
                Log.d("yunboa", "bulkDeleteFaces ret:" + isExist);
                if (isExist == false) {
                    if ((userIds != null) && (userIds.length > 0)) {
                        for (int cntId = 0; cntId < userIds.length; cntId++) {
                            int idxInFaceDB = userIds[cntId];
                            mipsDeleteResult delResult = new mipsDeleteResult(idxInFaceDB, -2);
                            deleteResults.add(delResult);
                        }
                    }
                }


                featureLock.unlock();
                return deleteResults;
            } else {
                featureLock.unlock();
                return null;
            }
        }

        featureLock.unlock();
        return null;

    }


    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] dataBuffer, int frameWidth, int frameHeight) {
        long startTime, endTime;
        startTime = System.currentTimeMillis();
        mipsDetectResults detectResult = null;
        trackLock.lock();
        detectResult = faceProNative.track(trackHandle.getHandle(), dataBuffer, pixelFormat, frameWidth, frameHeight, frameWidth, this.trackOrientation);

        List<mipsDetectResult> trackFaceInfos = null;
        if (detectResult != null) {
            trackFaceInfos = detectResult.getDetectResults();
        }
        trackLock.unlock();
        endTime = System.currentTimeMillis();


        if ((trackFaceInfos != null)) {
            if (0 < (trackFaceInfos.size())) {
                return trackFaceInfos;
            } else {
                return null;
            }
        } else {
            return trackFaceInfos;
        }


    }


    /**
     * Returns 0 on success and -1 for a bad id or an empty slot. The grey, color and detect
     * timings reset to -1, while LivenessTimeDebug resets to 0.
     */
    private int resetLivenessState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].flgSetLiveness = 0;
            faceInfoTracks[FaceTRrackID].flgLivenessChanged = 0;
            faceInfoTracks[FaceTRrackID].flgLiveness = 0;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebug = 0;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebugGrey = -1;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebugColor = -1;
            faceInfoTracks[FaceTRrackID].LivenessTimeDebugDetect = -1;
            faceInfoTracks[FaceTRrackID].livenessDetectedCnt = 0;
            faceInfoTracks[FaceTRrackID].livenessIrDetectedCnt = 0;
            faceInfoTracks[FaceTRrackID].livenessDetecting = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }


    /**
     * Also sets the track's own FaceTRrackID to -1 and clears mfaceFeature, which
     * resetFeatureState clears as well.
     */
    private int resetVipState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].FaceTRrackID = -1;
            faceInfoTracks[FaceTRrackID].flgSetVIP = 0;
            faceInfoTracks[FaceTRrackID].flgVerifyChanged = 0;
            faceInfoTracks[FaceTRrackID].mfaceFeature = null;
            faceInfoTracks[FaceTRrackID].mVipSearchTimeDebug = -1;
            faceInfoTracks[FaceTRrackID].vipVerifiedCnt = 0;
            faceInfoTracks[FaceTRrackID].flgMirror = 0;

            faceInfoTracks[FaceTRrackID].mDebugFaceIdxDB = -1;
            faceInfoTracks[FaceTRrackID].mDebugFaceSimilarity = 0;
            faceInfoTracks[FaceTRrackID].mDebugMirrorTopOneFaceId = -1;
            faceInfoTracks[FaceTRrackID].mDebugMirrorTopOneFaceSimilarity = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int resetFeatureState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[FaceTRrackID].flgIDProChanged = 0;
            faceInfoTracks[FaceTRrackID].flgSetIDPro = 0;
            faceInfoTracks[FaceTRrackID].mfaceFeature = null;
            faceInfoTracks[FaceTRrackID].mFeatureTimeDebug = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    private int resetAttrState(int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            faceInfoTracks[FaceTRrackID].flgSetAttr = 0;
            faceInfoTracks[FaceTRrackID].flgAttrChanged = 0;
            faceInfoTracks[FaceTRrackID].age = 0;
            faceInfoTracks[FaceTRrackID].isMale = 0;
            faceInfoTracks[FaceTRrackID].isEyeGlass = 0;
            faceInfoTracks[FaceTRrackID].isSunGlass = 0;
            faceInfoTracks[FaceTRrackID].isMask = 0;
            faceInfoTracks[FaceTRrackID].race = 0;
            faceInfoTracks[FaceTRrackID].isCalm = 0;
            faceInfoTracks[FaceTRrackID].isHappy = 0;
            faceInfoTracks[FaceTRrackID].isSad = 0;
            faceInfoTracks[FaceTRrackID].isSuprised = 0;
            faceInfoTracks[FaceTRrackID].isAngry = 0;
            faceInfoTracks[FaceTRrackID].isBeard = 0;

            faceInfoTracks[FaceTRrackID].isScared = 0;
            faceInfoTracks[FaceTRrackID].faceattrTimeDebug = 0;

            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Returns null for a bad id or an empty slot. The liveness threshold shown is binocularLivenessThreshold,
     * not livenessScoreThreshold.
     */
    private String describeTrack(int FaceTRrackID) {
        String status = null;
        faceInfoLock.writeLock().lock();
        if ((FaceTRrackID >= 0) && (FaceTRrackID < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {

            if (faceInfoTracks[FaceTRrackID] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTRrackID + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }

            mipsFaceInfoTrack faceInfoTrack = faceInfoTracks[FaceTRrackID];
            status = "{ MIPSFaceSDK Status:" +
                    "    trackId:" + FaceTRrackID +
                    " [Vip: time:" + faceInfoTrack.mVipSearchTimeDebug +
                    " , times:" + faceInfoTrack.vipVerifiedCnt +
                    " , flag:" + faceInfoTrack.flgSetVIP +
                    " , vipid:" + faceInfoTrack.FaceIdxDB +
                    " ,debug_id:" + faceInfoTrack.mDebugFaceIdxDB +
                    " , topSimilarity:" + faceInfoTrack.mDebugFaceSimilarity +
                    " , mirror:" + faceInfoTrack.flgMirror +
                    " , mirrorId:" + faceInfoTrack.mDebugMirrorTopOneFaceId +
                    " , mirrorScore:" + faceInfoTrack.mDebugMirrorTopOneFaceSimilarity +
                    " , threshold:" + similarityThreshold + " ]" +
                    "   [Liveness: time:" + faceInfoTrack.LivenessTimeDebug +
                    " , times:" + faceInfoTrack.livenessDetectedCnt +
                    " , flag:" + faceInfoTrack.flgSetLiveness +
                    " ,mode:" + faceLivenessMode +
                    " , fastMode:" + livenessMode +
                    " ,liveness:" + faceInfoTrack.flgLiveness +
                    " , score:" + faceInfoTrack.livenessScore +
                    " , threshold:" + binocularLivenessThreshold + " ] }";


        }
        faceInfoLock.writeLock().unlock();
        return status;
    }


    @Override
    public void mipsResetTracker(int FaceTRrackID, int resetlivenessstate, int resetvipstate, int resetfeaturestate, int resetattrstate) {
        int correctTrackId = findTrackIndex(FaceTRrackID, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);

        if (1 == resetlivenessstate) {
            resetLivenessState(correctTrackId);
        }
        if (1 == resetvipstate) {
            resetVipState(correctTrackId);
        }
        if (1 == resetfeaturestate) {
            resetFeatureState(correctTrackId);
        }
        if (1 == resetattrstate) {
            resetAttrState(correctTrackId);
        }


    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters() {
        // The first argument is fixed at -1, and the rest must follow the constructor's parameter
        // order.
        mipsSdkParameters mipsGetSdkParametersInfo = new mipsSdkParameters(
                -1,
                faceLivenessMode,
                faceVerifyAreaState,
                verifyArea,
                vipRollAngle,
                vipYawAngle,
                vipPitchAngle,
                vipFaceWidthThreshold,
                vipFaceScoreThreshold,
                picRollAngle,
                picYawAngle,
                picPitchAngle,
                picFaceWidthThreshold,
                verifyScoreThreshold);

        return mipsGetSdkParametersInfo;
    }


    @Override
    public String mipsGetTrackerStatus(int FaceTRrackID) {
        int correctTrackId = findTrackIndex(FaceTRrackID, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
        return describeTrack(correctTrackId);
    }

    @Override
    public void mipsEnableMirrorFrame() {
        mirrorFrameEnabled = 1;
    }


    @Override
    public void mipsDisableMirrorFrame() {
        mirrorFrameEnabled = 0;
    }

    @Override
    public void mipsSetMirrorFrameNum(int num) {

        if ((num > 0) && (num <= maxVipVerifyCount)) {
            mirrorFrameNum = num;
        }
    }

    @Override
    public int mipsGetMirrorFrameNum() {
        return mirrorFrameNum;
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float scoreMask) {
        maskSimilarityThreshold = scoreMask;
    }

    @Override
    public float mipsGetSimilarityThreholdMask() {
        return maskSimilarityThreshold;
    }


    @Override
    public void mipsSetFaceScoreThreholdVIP(float faceScoreVIP) {

        vipFaceScoreThreshold = faceScoreVIP;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {

        return vipFaceScoreThreshold;
    }


    @Override
    public void mipsEnableVipFastMod() {
        vipFastMode = 1;
    }

    @Override
    public void mipsDisableVipFastMod() {
        vipFastMode = 0;
    }

    @Override
    public int mipsGetVipFastMod() {
        return vipFastMode;
    }


    @Override
    public String mipsGetAlgorithmInfo() {
        String algorithmInfo = "none";

        if (mipsFaceProNative.SDK_VERSION > 0) {
            if (mipsFaceProNative.SDK_VERSION == 1) {
                algorithmInfo = "SenseTime IDCheck V2";
            }
            if (mipsFaceProNative.SDK_VERSION == 2) {
                algorithmInfo = "SenseTime IDCheck V3.5.4";
            }
        }

        return algorithmInfo;
    }}

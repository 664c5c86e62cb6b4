package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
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

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.SVM;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase
{
    int channelCount = 3;
    int detectMode = 1;

    mipsFaceInfoTrack[] faceInfoTracks = null;
    private FarnebackOpticalFlow opticalFlow;
    private int frameWidth, frameHeight;
    private int bufferWidth2;
    private int trackState;
    int faceCount  = 0;
    int flgVerifyMode = 2;
    private int faceUpdateMode = 0;
    private int pendingCount = 0;
    int flgHighQualityMode = 0;

    private int flgNeedUpdate;
    private int faceCount2 = 0;

    private int detectCount = 0;
    int flgCompareMode = 1;
    int featureMode = 0;
    private int rollOffset = 0;

    private int dbCount = 0;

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
    private float minScore = 0.50f;
    private float maxScore = 0.99f;
    private float matchThreshold = 0.99f;
    private float attrThreshold = 15;

    private float livenessMinYaw = -15;
    private float ageThreshold = 15;

    private float livenessMinPitch =  -15;
    private float genderThreshold = 15;

    private float livenessMinRoll = -15;
    private float blurThreshold = 0.80f;
    private float sharpThreshold = 9.9f;

    private float eyeThreshold = 0.99f;
    private float detectScoreThreshold = 0.70f;
    private  int maxFaceTrackCount = 2;

    private int qualityMin = 80;
    private int livenessFaceWidthThreshold = 90;

    private int livenessMinWidth = 90;

    private int minFaceWidth = 90;
    private float eyeThreshold2 = 15;
    private float picYawAngleNeg = -15;
    private float maxPitchAngle = 15;
    private float picPitchAngleNeg =-15;
    private float attrScoreThreshold = 15;

    private float picRollAngleNeg = -15;

    private int faceWidthThreshold = 100;
    private int maxBitmapWidth  = 4096;
    private int maxBitmapHeight = 2688;

    private int cameraRotation = 1;
    private static final String LOG_TAG = "mipsFaceTrackLivenessV2";
    int flgBusy = 0;
    private int lastSearchTime = 0;
    int fastMode = 1;
    int maxRecords = 100;
    byte[]  frameBuffer    = null;
    byte[]  frameBufferSet = null;
    int  bufferWidth  = 0;
    int  bufferHeight = 0;
    int detectRound = 0;
    int errorCount2 = 0;
    List<mipsDetectResult> detectResults = new ArrayList();
    List<mipsDetectResult> trackResults = new ArrayList();
    private List<mipsDetectResult> cachedResults = new ArrayList();
    List<mipsDetectResult> livenessResults = new ArrayList();
    private int lastFaceCnt = 0;

    Thread featureThread;
    boolean running = false;

    /**
     * Each latch has a count of 1, so a single countDown releases every waiter.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);
    final CountDownLatch readyLatch = new CountDownLatch(1);
    float livenessScoreThreshold = 0.98f;
    float liveSimilarity = 0.8f;
    private List<FeatureInfoItem> featureInfoList;
    List<List> allFeatureList = new ArrayList();

    private int dbLimit = 10000;
    private ExecutorService executor;
    private int channelCount2;
    private int slotCount;
    private String dbPath ;
    private int  dbState;
    private float minSimilarity = 0.75f;
    long lastTimestamp = 0;
    int dbLoadMode     = 0;
    private float  lastLivenessScore = 0;
    List<List> batchLists = new LinkedList<>();
    List<int[]> idIndexLists = new LinkedList<>();
    private int maxDbFaceCount = 20000;
    int cacheSizeLimit = 20000;
    int cacheCount = 0;
    private int maxFrequentCount =12000;
    int maxMidCount = 3000;
    private int midGroupStart = 1;
    private int midGroupEnd = 4;
    int maxLowCount = 3000;
    private int dedupCount = 5;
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
    private int featureFlags = 1114112;
    int bufferSize = 2048;
    int bufferIdx = 0;
    private String aiLicPath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicPath = "/system/smdt/mipslist1.lic";
    private String systemLicPrefix = "/system/smdt/mipslist";
    private float distanceLimit = 10.0f;
    private int faceMoveDetectState = 0;
    private int faceMoveRatioMode  = 1;
    private int faceMoveTimer = 2;
    int errorCode = 0;
    int errorCount = 0;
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
    private int maxAngleDiff = 10;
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
    private int flagB = 0;

    private Rect cropRect;
    private int cropState = 0;
    private byte[] cropBytes = null;
    int pendingIndex = 0;
    int trackState2 = 0;
    List<mipsDeleteResult> deleteResults = new ArrayList<>();
    int deleteCountA = 0;
    int deleteCountB = 0;
    /**
     * Field initialisers run in declaration order, so this copies maxAngleDiff (10). If this line
     * is moved above that field, it will read 0.
     */
    int deleteLimit = maxAngleDiff;
    float attrScoreThreshold2 = 0.7f;
    mipsHandleResult alignHandle;
    int attrCount = 1;
    List<mipsDetectResult> verifyAreaResults = new ArrayList<>();
    int frameCount = 0;
    private int flgProVersion = 0;
    private NV21ToBitmap nv21Converter = null;

    private int fpsLimit = 30;
    private int fpsCount = 10;


    /**
     * This needs the static faceProNative to exist already. A native handle of 0 means creation
     * failed and is reported as -1.
     */
    private int initTracker() {
        int trackerFlags = featureFlags;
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
        alignHandle = faceProNative.createAttribute(modelDir + "M_Attribute_Classify_2.8.2_v1.model", 0);
        if(alignHandle.getHandle() == 0)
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
    private double calcBinocularRatio(byte[] mNV21Bytes, int width, int height, DetectResult res) {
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
        int oneInt = 100;
        int rgb = 0;
        int xx = 0;
        int sum = 0;

        byte[] data = new byte[grey.cols() * grey.rows()];
        grey.get(0, 0, data);

        for(int i = 0; i < grey.cols() * grey.rows(); ++i) {
            rgb = data[i] & 255;
            if(rgb > oneInt) {
                ++xx;
                sum += rgb;
            }
        }

        // The threshold is the mean of the pixels brighter than 100, not of the whole face.
        // Example: pixels 50, 150 and 250 give xx = 2 and sum = 400, so thresh = 200 and only the
        // 250 pixel turns white, because THRESH_BINARY keeps strictly greater values. If no pixel
        // is above 100, the mean of the whole grey image is used instead.
        if(xx > 0) {
            thresh = (double)sum / xx;
        } else {
            thresh = Core.mean(grey).val[0];
        }
        Imgproc.threshold(grey, showImage, thresh, 255, Imgproc.THRESH_BINARY);
        Log.i(LOG_TAG, " binocular:" + thresh);

        int w = showImage.cols();
        int h = showImage.rows();
        int xx2 = 0;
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
                ++xx2;
            }
        }

        showImage.release();
        // This is the fraction of white pixels in the crop. Example: a 100x100 crop with 2500
        // white pixels gives 0.25. The result is in 0..1, and 0 is also what a failed crop
        // returns.
        double ratio = (double)xx2 / (w*h);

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
        Mat grey = new Mat();
        Mat mask = new Mat();
        Utils.bitmapToMat(cropBitmap, srcMat);
        // Despite its name, the grey Mat holds HSV here, and channel 0 below is hue. For 8-bit
        // input OpenCV stores hue as 0..179, so bins 180..255 of the 256-bin histogram stay empty.
        Imgproc.cvtColor(srcMat, grey, Imgproc.COLOR_RGB2HSV); // 转化为HSV颜色空间
        List<Mat> hlsChannels = new ArrayList<Mat>();
        hlsChannels.add(grey);
        MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels = new MatOfInt(0);
        // An empty mask makes calcHist count every pixel of the crop.
        Imgproc.calcHist(hlsChannels, channels, mask, hist, histSize, ranges);
        Log.i(LOG_TAG, " isGrey:size:"+hist.size()+" width:"+hist.width()+" cols:"+hist.cols()+" rows:"+hist.rows());
        int k = hist.rows()*hist.cols();
        if(k <= 0) return -1;
        double maxV = -1;
        int maxIdx = 0;
        // The histogram has one bin per row, so maxIdx is the hue bin with the most pixels. The
        // strict ">" keeps the lowest bin when two bins tie.
        for(int j = 0; j < hist.rows(); j++){
            double[] double1 = hist.get(j,0);
            for (int x = 0; x < double1.length; x++) {
                if(double1[x] > maxV){
                    maxV = double1[x];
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

}

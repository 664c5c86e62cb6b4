package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
import com.sensetime.senseid.facepro.jniwrapper.library.StringResult;
import com.brivilin.deviceauth.Auth;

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

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase {

     /**
      * Static, so one FaceLibrary is shared by all instances. The init methods use it without a
      * null check, so it must be set before any of them runs.
      */
     static FaceLibrary faceLibrary = null;
     private HandleResult trackHandle = null;
     private HandleResult cachedTrackHandle = null;
     HandleResult livenessHandle = null;
     HandleResult detectorHandle = null;
     HandleResult verifyHandle = null;
     int trackMode = 3;
     int mode = 1;
     mipsFaceInfoTrack[] faceInfoTracks = null;
     private FarnebackOpticalFlow opticalFlow;
     private int frameWidth =0, frameHeight = 0;
     private int auxWidth = 0, auxHeight = 0;
     int frameIndex = 0;
     int faceLivenessState = 2;
     private int activeLicenseMode = 0;
     private static int lastFaceIndex = -1;
     private static boolean licenseInitialized = false;
     int faceCounter = 0;
     private int needsUpdate;
     private int blinkCount = 0, mouthCount = 0;
     int altModeFlag = 1;
     int altModeFlag2 = 0;
     private int detectCount=0;
     private int recordCount=0;
     /**
      * Guards faceInfoTracks. The update methods hold the write lock for every slot access,
      * including the early return on a bad index.
      */
     private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();



    Lock dbLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    private Lock searchLock= new ReentrantLock();


    private float maxYaw = 30.0f, minYaw = -30.0f;
    private float maxPitchLimit = 25.0f, minPitch = -25.0f;
    private float maxRoll = 30.0f, minRoll = -30.0f;
    float  similarityThreshold = 0.83f;
    private float blinkThreshold = 0.50f;
    private float liveScoreThreshold = 0.99f;
    private float maskScoreThreshold = 0.99f;
    private float eyeYawMax =25.0f;
    private float eyeYawMin = -25.0f;
    private float eyePitchMax =20.0f;
    private float eyePitchMin = -20.0f;
    private float mouthYawMax =20.0f;
    private float mouthYawMin = -20.0f;
    private float eyeOpenThreshold = 9.9f;
    private float mouthOpenThreshold = 9.9f;
    private float glassesThreshold = 0.99f;
    private float detectScoreThreshold=0.7f;
    private int burstFrames = 4;
    private int minQuality = 80;
    private int livenessFaceWidthThreshold = 90;
    private int maxRollLimit= 90;
    private int minFaceWidth = 90;
    private float maxYaw2 = 10.0f, negativePicYawThreshold = -10.0f;
    private float maxPitch = 10.0f, negativePicPitchThreshold = -10.0f;
    private float maxRoll2 = 10.0f, negativePicRollThreshold  = -10.0f;
    private int angleLimit=90;
    private int frameBufferSize = 4096;
    private int imageSizeLimit = 2688;
    private int debugLevel = 1;
    private static final String LOG_TAG = "mipsFaceTrackLivenessV1";
    int matchedCount = 0;
    int livenessMode = 1;
    int maxTrackCount = 100;
    byte[] colorFrame = null;
    byte[]   auxBuffer=null;
    int dbSearchState=0, frameBufferHeight=0;
    int unknownCount=0, errorCount=0;
    List<DetectResult> primaryCandidates = new ArrayList();
    List<DetectResult> altCandidates = new ArrayList();
    private List<DetectResult> pendingResults = new ArrayList();
    List<DetectResult> extraCandidates = new ArrayList();
    private int lastFaceCount = 0;
    Thread workerThread;
    boolean stopRequested = false;
    final CountDownLatch initLatch = new CountDownLatch(1);

    float liveFaceThreshold = 0.98f;
    float glassesScoreThreshold = 0.8f;
    private List<FeatureInfoItem> featureList;
    List<List> featureGroups = new ArrayList();
    private int batchSize = 10000;
    private ExecutorService searchExecutor;
    private int workerCount, workerIndex;
    private String workerTag;
    private int workerFlags;
    private float matchThreshold = 0.75f;
    long lastSearchTime = 0;
    int dbMode = 0;
    private float bestSimilarity = -1.0f;
    List<String[]> featureBatches = new LinkedList<String[]>();
    List<int[]> indexList = new LinkedList<int[]>();
    private int maxDbFaceCount = 20000;
    private int initTimeout = 20000;
    private int initAttempts = 0;
    private int mostFrequentSize = 10000;
    private int frequentMax = 12000;
    private int frequentSize = 3000;
    private int frequentIndexStart = 1;
    private int frequentIndexEnd = 4;
    private int leastFrequentMax = 3000;
    private int leastFrequentIndex = 5;
    static FaceSearchDBManager dbManager = null; //全局的db Manager
    private final int MODE_REGISTER = 1;
    private final int MODE_VERIFY =2;
    private final int MODE_SEARCH = 3;
    private List<FeatureInfoItem> registeredFeatures;
    private List<FeatureInfoItem> verifyFeatures;
    private List<FeatureInfoItem> searchFeatures;
    private List<FeatureInfoItem>[] featureBuckets;
    private int dbMode2 = 0;
    private String dbName;
    /**
     * Static: license activation happens once per process and is shared by loadLicenseFile and
     * activateLicenseCode.
     */
    private static boolean licenseActivated = false;
    int captureLimit = 5;
    private String licenseFileName = null;
    private int detectFlags = 1114624;
    int detectorConfig = 2560;
    int livenessSaveImageFlag = 0;
    private int faceCountBefore = 0;
    private String defaultLicensePath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicensePath = "/system/smdt/mipslist1.lic";
    private String systemListPrefix = "/system/smdt/mipslist";
    private float angleTolerance=10.0f;
    private int STATE_IDLE = 0;
    private int STATE_RUNNING = 1;
    private int STATE_DONE = 2;
    int faceIndexCursor = 0;
    int idCropBorderWidth = 0;
    private Mat grayImage = null;
    private Mat binaryImage = null;
    private SVM colorSvm=null,greySvm=null;
    private  String greyModelFile= "model_g.bin",colorModelFile = "model_c.bin";
    private mipsLivedetect liveDetector=null;
    private mipsLiveDetectTFLite tfliteLiveDetector=null;
    private int inputSize=128;
    private static final String tensorflowModelAsset = "file:///android_asset/mn_v2_ori_128.pb";
    private static final String tfliteModelAsset = "mn_v2_128.tflite";
    int faceCountLimit = 1;
    private int dbFaceCount =0;
    int maxFaces = 2;
    private int maxVipVerifyCntThreshold = 2;
    private int freeGroupIndex = -1, freeIndex = -1;
    private int faceVerifyAreaState = 0;
    private int frameSkipCounter = 0;
    private Rect cropRect;
    private int cropOffset=0;
    private byte[] cropBuffer=null;


    int frameCounter = 0;
    int trackIndex=0;

    List<mipsDeleteResult> deleteResults = new ArrayList<mipsDeleteResult>();


    private int frameRateLimit = 30;
    private int minFrameCount =10;
    private int FrameSkipRate = 1;




    /**
     * Returns 0, or -4 when the native tracker handle is null. The reset runs only on a usable
     * handle.
     */
    private int initTracker() {
        int ret = 0;
        int detectFlag = this.detectFlags;

        Log.d("SenseId", "begin to createTracker with config: "+detectFlag+", at: " + SystemClock.elapsedRealtime());
        trackHandle = faceLibrary.createTracker(null, detectFlag);
        Log.d("SenseId", "createTracker: " + trackHandle + ", at: " + SystemClock.elapsedRealtime());
        if (trackHandle.getHandle() == null) {
            ret = -4;
        } else {
            //reset track
            Log.d("SenseId", "begin to resetTracker: " + trackHandle.getHandle() + ", at: " + SystemClock.elapsedRealtime());
            faceLibrary.resetTracker(trackHandle.getHandle());
            Log.d("SenseId", "resetTracker, at: " + SystemClock.elapsedRealtime());
        }

        return ret;
    }



    /**
     * Copies an asset to <external storage>/sensetime/<name> and returns that path, or null on
     * failure. An existing copy is deleted first so the asset is always written fresh. A failed
     * delete or mkdirs returns null before any copying.
     */
    private String copyAssetFile(Context paramContext, String paramString) {
        String sznPath = Environment.getExternalStorageDirectory().getPath() + "/sensetime/" + paramString;
        try {
            File filePath = new File(sznPath);
            if (filePath.exists()) {
                boolean ret = filePath.delete();
                if (!ret) {
                    return null;
                }
            } else {
                File parentFile = filePath.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        return null;
                    }
                }
            }

            InputStream localInputStream = paramContext.getApplicationContext().getAssets().open(paramString);
            OutputStream localOutputStream = new FileOutputStream(sznPath);
            byte[] arrayOfByte = new byte[1024];
            int i = localInputStream.read(arrayOfByte);
            // read returns -1 at end of stream; this loop also stops on a 0-byte read.
            while (i > 0) {
                localOutputStream.write(arrayOfByte, 0, i);
                i = localInputStream.read(arrayOfByte);
            }
            localInputStream.close();
            localOutputStream.close();
            return sznPath;
        }
        catch (IOException localIOException) {
            localIOException.printStackTrace();
            sznPath = null;
        }
        return sznPath;
    }

    /**
     * Stores the selector in cachedTrackHandle, not trackHandle. Returns -4 if creation failed;
     * otherwise the selector is reset before use.
     */
    private int initLivenessSelector(Context context) {
        int result = 0;
        String str;

        str = FileUtil.getModelPathSelector(context);
        Log.d("SenseId", "begin to createLivenessSelector: "+str+" at: " + SystemClock.elapsedRealtime());
        //create LivenessSelector
        cachedTrackHandle = faceLibrary.createLivenessSelector(str);
        Log.d("SenseId", "createLivenessSelector: "+cachedTrackHandle.getHandle()+", at: " + SystemClock.elapsedRealtime());

        if (cachedTrackHandle.getHandle() == null) {
            result = -4;
        } else {
            Log.d("SenseId", "begin to resetLivenessSelector: "+cachedTrackHandle.getHandle()+", at: " + SystemClock.elapsedRealtime());
            //reset
            faceLibrary.resetLivenessSelector(cachedTrackHandle.getHandle());
            Log.d("SenseId", "resetLivenessSelector, at: " + SystemClock.elapsedRealtime());
        }

        return result;
    }


    /**
     * Returns -4 when no liveness handle was created. Unlike the tracker and the selector, this
     * handle is not reset after creation.
     */
    private int initSingleLiveness(Context context) {

        int result = 0;
        String modelPath;
        modelPath = FileUtil.getModelPathLiveness(context);
        Log.d("SenseId", "begin to createSingleliveness: "+modelPath+", at: " + SystemClock.elapsedRealtime());
        livenessHandle = faceLibrary.createSingleliveness(modelPath, 0);
        Log.d("SenseId", "createSingleliveness: " + livenessHandle.getHandle() + ", at: " + SystemClock.elapsedRealtime());
        if (livenessHandle.getHandle() == null) {
            result = -4;
        }
        return result;
    }



    /**
     * Every slot starts null, which the update methods treat as "no face" and skip.
     */
    private void allocateFaceTracks() {
        faceInfoTracks = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        for(int lj = 0; lj < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; lj++ )
        {
            faceInfoTracks[lj] = null;
        }
    }

    /**
     * Stores a search or verify result in slot nIndex under the write lock. Out-of-range indexes
     * and empty slots are ignored. faceInfoTracks must already be allocated, since it is read
     * without a null check.
     */
    final void updateFaceResult( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity,long mVipSearchTimeDebug,String name,int serchFaceCount,String similaritySet)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            // The slot is written only while it still holds the same track ID. If the face has
            // left or the slot now holds another track, the result is logged and dropped.
            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                // flgVerifyChanged is set on every accepted write, even when the stored values do
                // not change.
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
                faceInfoTracks[nIndex].mVipSearchTimeDebug = mVipSearchTimeDebug;
                faceInfoTracks[nIndex].name = name;
                faceInfoTracks[nIndex].serchFaceCount = serchFaceCount;
                faceInfoTracks[nIndex].similaritySet = similaritySet;
            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Same rules as updateFaceResult; the only addition is that TopOneId is stored too.
     */
    final void updateFaceResultWithTopOne( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity,long mVipSearchTimeDebug,String name,int serchFaceCount,String similaritySet,int TopOneId)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
                faceInfoTracks[nIndex].mVipSearchTimeDebug = mVipSearchTimeDebug;
                faceInfoTracks[nIndex].name = name;
                faceInfoTracks[nIndex].serchFaceCount = serchFaceCount;
                faceInfoTracks[nIndex].similaritySet = similaritySet;
                faceInfoTracks[nIndex].topOneId = TopOneId;

            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }


    /**
     * Same rules as updateFaceResult, but it writes only the VIP flag, DB index, similarity and
     * change flag.
     */
    private void updateFaceSimilarity( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Same rules, but it also stores the search time. Name, search count and similarity set keep
     * their previous values.
     */
    final void updateFaceSearchTime( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity,long mVipSearchTimeDebug)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
                faceInfoTracks[nIndex].mVipSearchTimeDebug = mVipSearchTimeDebug;
            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }

    private int loadLicenseFile(Context context, String fileName)
    {

        int i, ret = 0;
        //get license
        String licenseContent = FileUtil.readFileFromSDCard2(FileUtil.getModelPath()+ File.separator+fileName);
        if(licenseContent == null) {
            return -5;
        }
        Log.d("SenseId", "begin to call addLicense, at: " + SystemClock.elapsedRealtime());
        // licenseActivated is static, so once any instance succeeds, every later call skips
        // addLicense and returns 0. The file is still read first, so an unreadable file returns -5
        // even after activation.
        if(!licenseActivated) {
            // retry a few times before giving up
            for ( i = 0; i < captureLimit; i++) {
                ret = faceLibrary.addLicense(licenseContent);
                Log.d("SenseId", "addLicense: " + ret + ", " + FaceLibrary.getErrorNameByCode(ret) + ", at: " + SystemClock.elapsedRealtime());
                if (ret >= 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "mipsInit: initLicense failed! tyr again");
                }
            }
            // i reaches captureLimit only when no attempt succeeded. With captureLimit 0 the loop
            // never runs and this returns -6 as well.
            if(i >= captureLimit)
            {
                return -6;
            }
            licenseActivated = true;


        }

        return 0;
    }

    private int activateLicenseCode(Context context, String fileName)
    {

        int i, ret = 0;
        //get license
        String licenseContent = FileUtil.getStringContent(FileUtil.getModelPath()+ File.separator+fileName);
        if(licenseContent == null)
            return -5;
        Log.d("SenseId", "begin to call addLicense, at: " + SystemClock.elapsedRealtime());
        // Shares the static licenseActivated flag with loadLicenseFile, so success in either
        // method makes both skip activation.
        if(!licenseActivated) {
            // retry a few times before giving up
            for ( i = 0; i < captureLimit; i++) {
                // A fresh activation code is derived from the license text on every attempt.
                StringResult activeCode = faceLibrary.getActivationCode(licenseContent);
                ret = faceLibrary.activite(activeCode.getString());
                if (ret >= 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "mipsInit: initLicense failed! tyr again");
                }
            }
            // Same rule as in loadLicenseFile: -6 only after every attempt has failed, including
            // when captureLimit is 0.
            if(i >= captureLimit)
                return -6;
            licenseActivated = true;


        }

        return 0;
    }

    /**
     * Scans only the top level of path for files whose text after the last dot is exactly "lic"
     * (case-sensitive). It stops at the first file Auth.startAuthList accepts. A path that is not
     * a readable directory gives false.
     */
    private boolean hasAuthorizedLicense(String path) {
        boolean authorizedValid = false;
        int licNameIndex = 0;

        String licFileType = "lic";
        String licFileName=null;
        File licFile = new File(path);

        if(licFile == null )
            return false;
        File[] fileList = licFile.listFiles();
        if(fileList == null)
            return false;
        int i=0;
        for(i=0;i<fileList.length;i++)
        {
            licFileName = fileList[i].getName();
            if( licFileName.equals(".") || licFileName.equals("..") ||fileList[i].isDirectory() )
                continue;

            licNameIndex = licFileName.lastIndexOf('.');
            // Skips names with no dot or ending in a dot, since they have no extension to compare.
            if( licNameIndex > -1 && licNameIndex < licFileName.length() - 1)
            {
                licNameIndex++;
                String licType = licFileName.substring(licNameIndex);
                if(licType.equals(licFileType)) {
                    authorizedValid = Auth.startAuthList(fileList[i].getAbsolutePath());
                    if (authorizedValid)
                        break;
                }
            }
        }

        return authorizedValid;


    }


    // Share of pixels in the cropped face that stay above the mean level of its bright (>100) pixels.
    private double computeEyeRegionRatio(byte[] bytes, int width, int height, DetectResult faceInfo) {
        double pupilScore = 0;
        Bitmap bitmap = crop_face(bytes, faceInfo.getRect(), width, height);
        // A face that cannot be cropped scores 0.
        if (bitmap == null) {
            return 0;
        }
        Mat rgb = new Mat();
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, rgb);
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);

        Mat binaryGray = new Mat();
        int mask_width,mask_heigth;
        mask_width = gray.cols();
        mask_heigth= gray.rows();
        int sum_int=0;
        byte[] pixel = new byte[mask_width * mask_heigth];
        int pix,count=0;
        gray.get(0, 0, pixel);
        for(int u = 0; u < mask_width*mask_heigth; u++ )
        {
            // Masking with 0xff reads the byte as 0..255; without it, values above 127 come out
            // negative.
            pix = (int)(pixel[u]&0xff);
            if(pix>100){
                count++;
                sum_int += pix;
            }
        }
        double threshold2;
        if(count>0)
        {
            // Example: pixels 120, 140 and 50 give count 2 and sum 260, so the threshold is 130.
            // Only the 140 turns white, and the score is 1/3.
            threshold2 = (double) sum_int/count;

        }
        else
        {

            // When no pixel is above 100, the whole-crop mean is used instead, so a dark crop
            // still gets a threshold of its own.
            threshold2 = Core.mean(gray).val[0];

        }

        // THRESH_BINARY sets pixels strictly above threshold2 to 255 and all others to 0, so
        // pixels equal to the mean stay black.
        Imgproc.threshold(gray, binaryGray, threshold2, 255.0, Imgproc.THRESH_BINARY);
        Log.i(LOG_TAG, " binocular:"+threshold2);

        int binary_width,binary_heigth;
        binary_width = binaryGray.cols();
        binary_heigth = binaryGray.rows();
        int zeroSum = 0;
        byte[] binaryGrayData = new byte[binary_width * binary_heigth];
        binaryGray.get(0, 0, binaryGrayData);
        for (int i = 0; i < binary_width * binary_heigth; i++) {
            if (i >= binary_width * binary_heigth) {
                Log.i(LOG_TAG, " binocular: !!!"+ i + " " + binary_width*binary_heigth);
                break;
            }
            // Java bytes are signed, so a pixel set to 255 by the threshold reads as -1 here. This
            // counts the white pixels, despite the variable name.
            if (binaryGrayData[i] < 0) {
                zeroSum++;
            }
        }
        binaryGray.release();
        // A crop with zero pixels gives 0/0.0, which is NaN rather than 0.
        pupilScore = zeroSum / (binary_width * binary_heigth*1.0);

        rgb.release();
        gray.release();

        return   pupilScore;
    }


    // 1 if the peak of the first HSV channel's histogram lies above bin 20, 0 if not, -1 for an empty histogram.
    private   double isGreyImage(Bitmap bitmap) {

        Mat rgb = new Mat();
        Mat hist = new Mat();
        Mat hsv = new Mat();
        Mat mask = new Mat();
        Utils.bitmapToMat(bitmap, rgb);

        Imgproc.cvtColor(rgb, hsv, Imgproc.COLOR_RGB2HSV);
        MatOfFloat ranges=new MatOfFloat(0,256);
        MatOfInt histSize = new MatOfInt(256);
        ArrayList<Mat> hsvMats = new ArrayList<Mat>();
        hsvMats.add(hsv);
        // Channel 0 is hue. For 8-bit images OpenCV stores hue as 0..179, so the bins above 179
        // stay empty.
        MatOfInt channels=new MatOfInt(0);

        // The empty mask means every pixel is counted.
        Imgproc.calcHist(hsvMats,channels , mask, hist, histSize, ranges);
        Log.i(LOG_TAG, " isGrey:size:"+hist.size()+" width:"+hist.width()+" cols:"+hist.cols()+" rows:"+hist.rows());
        if(hist.rows()*hist.cols()<=0)
            return -1;

        double max=-1;
        int index=0;
        for(int u=0;u<hist.rows();u++) {
            double[] v=hist.get(u,0);
            for (int k=0;k<v.length;k++) {
                // The strict > keeps the lowest bin when several bins share the peak count.
                if (v[k] > max) {
                    max = v[k];
                    index = u;

                }
            }

        }


        Log.i(LOG_TAG, " "+index);
        if(index > 20 )
            return 1;
        else
            return 0;

    }

}

/*
 * Configures a native face tracker and keeps per-face verification state, alongside OpenCV tests
 * on face images and helpers for assets and license files. Verification results come in through
 * the setFaceVerifyResult* methods. These write into the shared faceInfoTracks slot array under
 * the write half of faceInfoLock, and only while the caller's track ID still matches the slot, so
 * initFaceInfoTracks must allocate that array first. initAlignmentTracker needs the static
 * faceProNative to be set, and stores the native handle it gets back in handleResult. The image
 * helpers measure chroma, brightness, hue and keypoint matches over face pixels.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FastFeatureDetector;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.SVM;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    int channels = 3;
    int detectStepCount = 1;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private FarnebackOpticalFlow opticalFlow;
    private int frameWidth;
    private int frameHeight;
    private int irFrameWidth;
    private int irFrameHeight;
    int frameIndex = 0;
    int detectInterval = 2;
    private int detectFrameCount = 0;
    private int trackFrameCount = 0;
    int faceCount = 0;
    private int rotation;
    private int livenessPassCount = 0;
    private int livenessFailCount = 0;
    int livenessEnabled = 1;
    int verifyEnabled = 0;
    private int trackIdCounter = 0;
    private int irFrameCount = 0;
    /**
     * Guards faceInfoTracks. Every setter below takes the write lock and releases it on each of
     * its return paths, so an early return cannot leave the lock held.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    Lock verifyLock = new ReentrantLock();
    Lock livenessLock = new ReentrantLock();
    private Lock frameLock = new ReentrantLock();
    /**
     * Paired min/max pose bounds for yaw, pitch and roll, each symmetric around zero; the verify
     * and register sets further down use a narrower ±15.
     */
    private float yawMax = 30.0F;
    private float yawMin = -30.0F;
    private float pitchMax = 25.0F;
    private float pitchMin = -25.0F;
    private float rollMax = 30.0F;
    private float rollMin = -30.0F;

    /**
     * Builds the model path by appending a fixed file name to modelDir and creates the native
     * tracker with featureFlags. The local detectorConfig shadows the field of the same name, so
     * the field's 2304 is not what gets passed. Returns 0 on success and -1 when the native layer
     * hands back a zero handle. handleResult is overwritten on every call, success or not.
     */
    private int initAlignmentTracker() {
        int detectorConfig = 0;
        detectorConfig = featureFlags;
        handleResult = faceProNative.createTracker(modelDir + "M_Video_Detect_Alignment_Track_2.9.11.model", detectorConfig);
        if (handleResult.getHandle() == 0) {
            return -1;
        }
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // assistance functions
    private String copyAssetToSdcard(Context context, String assetName) {
        // Destination is a subfolder of external storage named after the asset; the returned
        // string is this exact path.
        String bfile = Environment.getExternalStorageDirectory().getPath() + "/sensetime/" + assetName;
        InputStream is = null;
        OutputStream os = null;
        try {
            File tfile = new File(bfile);
            // An existing file is deleted first so the copy always starts from an empty file; if
            // deletion fails the method gives up with null rather than append to stale data.
            if (tfile.exists()) {
                if (!tfile.delete()) {
                    return null;
                }
            } else {
                // For a new file the parent folders are created as needed; a failed mkdirs also
                // returns null.
                File parentFile = tfile.getParentFile();
                if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                    return null;
                }
            }
            is = context.getApplicationContext().getAssets().open(assetName);
            os = new FileOutputStream(bfile);
            byte[] buffer = new byte[1024];

            // Copies in 1 KB chunks until read returns 0 or -1; for example a 2500-byte asset
            // takes three writes of 1024, 1024 and 452 bytes.
            for(int count = is.read(buffer); count > 0; count = is.read(buffer)) {
                os.write(buffer, 0, count);
            }

            // Streams are closed here on success; any IOException instead falls through to
            // closeQuietly on both and a null result.
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(is);
            closeQuietly(os);
            return null;
        }

        return bfile;
    }

    /**
     * Accepts null and swallows close errors, so cleanup in a catch block cannot throw a second
     * exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "mipsFaceTrackLivenessV2";

    int captureBusy = 0;
    int livenessMode = 1;

    int maxRecords = 100;
    byte[] colorYuvFrame = null;
    byte[] irYuvFrame = null;
    int pendingCount = 0;
    int bufferHeight = 0;
    int livenessFrameCount = 0;
    int errorCount = 0;

    List<mipsDetectResult> registerList = new ArrayList();

    List<mipsDetectResult> previousResults = new ArrayList();
    private List<mipsDetectResult> cachedResults = new ArrayList();

    List<mipsDetectResult> searchList = new ArrayList();

    private int lastFaceCount = 0;                                                                 // 上一次检测到的人脸数量

    Thread workerThread;
    boolean running = false;
    /**
     * Starts at one, so a single countDown releases every thread waiting on it.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);

    float livenessScoreThreshold = 0.83F;
    float livenessScoreThreshold2 = 0.98F;
    float livenessScoreThresholdBinocular = 0.8F;
    private float faceScoreThreshold = 0.5F;
    private float eyeOpenThreshold = 0.99F;
    private float smileThreshold = 0.99F;

    private float verifyYawMax = 15.0F;
    private float verifyYawMin = -15.0F;
    private float verifyPitchMax = 15.0F;
    private float verifyPitchMin = -15.0F;
    private float verifyRollMax = 15.0F;
    private float verifyRollMin = -15.0F;
    private float verifyScoreThreshold = 0.8F;
    private float blurThreshold = 9.9F;
    private float faceQualityThreshold = 0.99F;
    private float irScoreThreshold = 0.7F;
    private int maxFaceCount = 4;
    private int minFaceSize = 80;
    private int minVerifyFaceSize = 90;
    private int minRegisterFaceSize = 90;
    private int minLivenessFaceSize = 90;
    private float registerYawMax = 15.0F;
    private float registerYawMin = -15.0F;
    private float registerPitchMax = 15.0F;
    private float registerPitchMin = -15.0F;
    private float registerRollMax = 15.0F;
    private float registerRollMin = -15.0F;
    private int maxQueueSize = 100;
    private int maxImageWidth = 4096;
    private int maxImageHeight = 2688;
    private int trackMode = 1;

    private List<FeatureInfoItem> featureItems;
    List<List> featureCache = new ArrayList();

    private int detectTimeoutMs = 10000;

    private ExecutorService executor;
    private int imageWidth;
    private int imageHeight;
    private String modelPath;
    private int inputSize;
    private float scoreFloor = 0.75F;

    long startTimeMs = 0L;

    int dbQueryMode = 0;

    private float defaultLivenessScore = 0.0F;

    List<List> featureBuckets = new LinkedList();
    List<int[]> boxQueue = new LinkedList();

    private int maxDbFaceCount = 20000;
    /**
     * Copied from maxDbFaceCount once, at construction, so later changes to maxDbFaceCount do not
     * reach dbCapacity.
     */
    int dbCapacity = maxDbFaceCount;
    int currentBucketIndex = 0;

    private int dbTimeoutMs = 12000;

    int bucketCapacity = 3000;
    private int firstMidBucketIndex = 1;
    private int lastMidBucketIndex = 4;
    int cacheLimit = 3000;
    private int lowPriorityBucketIndex = 5;

    static FaceSearchDBManager dbManager = null;

    private final int STATE_IDLE = 1;
    private final int STATE_RUNNING = 2;
    private final int STATE_DONE = 3;
    private List<FeatureInfoItem> featureBatchA;
    private List<FeatureInfoItem> featureBatchB;
    private List<FeatureInfoItem> featureBatchC;
    private List<FeatureInfoItem>[] featureBatches;
    private int dbMode = 0;
    private String dbName;
    private static boolean authorized = false;
    int faceDetectInterval = 5;
    private String licenseInfo = null;

    /**
     * Passed to the native createTracker call in initAlignmentTracker.
     */
    private int featureFlags = 1114368;
    int detectorConfig = 2304;
    int livenessSaveImage = 0;
    /**
     * hasAuthLicense scans a directory rather than a single file, so the parent folder of a path
     * like this is what it would be given.
     */
    private String licensePath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicenseListFile = "/system/smdt/mipslist1.lic";
    private String systemLicenseListPrefix = "/system/smdt/mipslist";

    private float faceMoveRatioThreshold = 10F;
    private int faceMoveDetectState = 0;
    private int faceMoveRatioMode = 1;
    private int busyState = 2;
    int rgbCameraId = 0;
    int irCameraId = 0;

    private Mat rgbMat = null;
    private Mat greyMat = null;

    SVM livenessSvm = null;
    SVM livenessSvmColor = null;
    String gModelFileName = "model_g.bin";
    String cModelFileName = "model_c.bin";

    mipsLivedetect liveDetector = null;
    private mipsLiveDetectTFLite liveDetectorTFLite = null;

    int inputDim = 128;
    private static final String tfModelUri = "file:///android_asset/mn_v2_ori_128.pb";
    private static final String tfliteModelName = "mn_v2_128.tflite";

    int livenessType = 1;
    private int dbFaceCount = 0;
    int maxLivenessDetectCnt = 2;
    private int keyPointUpdateState = -1;

    private int activeLicenseType = -1;

    /**
     * Shared by all instances; initAlignmentTracker dereferences it directly, so it must be
     * assigned before that call.
     */
    static mipsFaceProNative faceProNative;
    private static boolean nativeInitialized = false;

    private mipsHandleResult handleResult;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    mipsHandleResult handleResultA = null;
    /**
     * Ends with a slash because model file names are concatenated onto it with no separator.
     */
    private static String modelDir = "/system/smdt/idcheck_models/";
    private int modeFlag = 1;

    Context appContext;
    private int fpsHigh = 30;
    private int fpsLow = 10;

    /**
     * Allocates one slot per possible face in a frame, each starting null. The setters treat a
     * null slot as no face and write nothing, but they fail if this array itself was never
     * allocated.
     */
    private void initFaceInfoTracks() {
        faceInfoTracks = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {

            faceInfoTracks[i] = null;
        }

    }

    /**
     * Stores a search result for slot k under the write lock: flag, database index, similarity,
     * search time, name, searched count and similarity text, and sets flgVerifyChanged to 1 so
     * readers can see a fresh result. Out-of-range k and empty slots are ignored. A track ID that
     * no longer matches the slot is logged and dropped, so a result computed for a face that has
     * since been replaced is never attached to the new one. For example k=2, trackID=17 while the
     * slot holds 18 writes nothing.
     */
    final void setFaceVerifyResultWithName(int k, int flgSetVIP, int idx, int trackID, float score, long mVipSearchTimeDebug,String name, int indexFaceDBCnt,String similaritySet) {

        faceInfoLock.writeLock().lock();
        if (k < 0 || k >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if (faceInfoTracks[k] != null) {
            if (trackID != faceInfoTracks[k].FaceTRrackID) {
                Log.i(TAG, "[setflgSetVIP]face not exist"+"trackID: "+trackID+"FaceTRrackID: "+faceInfoTracks[k].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[k].flgSetVIP = flgSetVIP;
            faceInfoTracks[k].FaceIdxDB = idx;
            faceInfoTracks[k].flgVerifyChanged = 1;

            faceInfoTracks[k].mfaceSimilarity = score;
            faceInfoTracks[k].mVipSearchTimeDebug =  mVipSearchTimeDebug;
            faceInfoTracks[k].name = name;
            faceInfoTracks[k].serchFaceCount = indexFaceDBCnt;
            faceInfoTracks[k].similaritySet = similaritySet;
        }

        faceInfoLock.writeLock().unlock();
    }


    /**
     * Same checks and writes as setFaceVerifyResultWithName, plus topOneId; a mismatched or
     * missing slot drops topOneId together with the rest.
     */
    final void setFaceVerifyResultWithTopOne(int k, int flgSetVIP, int idx, int trackID, float score, long mVipSearchTimeDebug,String name, int indexFaceDBCnt,String similaritySet, int topOneId) {

        faceInfoLock.writeLock().lock();
        if (k < 0 || k >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if (faceInfoTracks[k] != null) {
            if (trackID != faceInfoTracks[k].FaceTRrackID) {
                Log.i(TAG, "[setflgSetVIP]face not exist"+"trackID: "+trackID+"FaceTRrackID: "+faceInfoTracks[k].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[k].flgSetVIP = flgSetVIP;
            faceInfoTracks[k].FaceIdxDB = idx;
            faceInfoTracks[k].flgVerifyChanged = 1;

            faceInfoTracks[k].mfaceSimilarity = score;
            faceInfoTracks[k].mVipSearchTimeDebug =  mVipSearchTimeDebug;
            faceInfoTracks[k].name = name;
            faceInfoTracks[k].serchFaceCount = indexFaceDBCnt;
            faceInfoTracks[k].similaritySet = similaritySet;
            faceInfoTracks[k].topOneId = topOneId;
        }

        faceInfoLock.writeLock().unlock();
    }

    /**
     * Smallest variant: after the same range, null and track-ID checks it writes only the flag,
     * database index and similarity, and still marks flgVerifyChanged.
     */
    private void setFaceVerifyResult(int k, int flgSetVIP, int idx, int trackID, float score) {

        faceInfoLock.writeLock().lock();
        if (k < 0 || k >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if (faceInfoTracks[k] != null) {
            if (trackID != faceInfoTracks[k].FaceTRrackID) {
                Log.i(TAG, "[setflgSetVIP]face not exist"+"trackID: "+trackID+"FaceTRrackID: "+faceInfoTracks[k].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[k].flgSetVIP = flgSetVIP;
            faceInfoTracks[k].FaceIdxDB = idx;
            faceInfoTracks[k].flgVerifyChanged = 1;

            faceInfoTracks[k].mfaceSimilarity = score;
        }

        faceInfoLock.writeLock().unlock();
    }

    /**
     * Like setFaceVerifyResult, but also records the given time in mVipSearchTimeDebug.
     */
    final void setFaceVerifyResultWithTime(int k, int flgSetVIP, int idx, int trackID,
                                           float score, long time) {

        faceInfoLock.writeLock().lock();
        if (k < 0 || k >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if (faceInfoTracks[k] != null) {
            if (trackID != faceInfoTracks[k].FaceTRrackID) {
                Log.i(TAG, "[setflgSetVIP]face not exist"+"trackID: "+trackID+"FaceTRrackID: "+faceInfoTracks[k].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[k].flgSetVIP = flgSetVIP;
            faceInfoTracks[k].FaceIdxDB = idx;
            faceInfoTracks[k].flgVerifyChanged = 1;

            faceInfoTracks[k].mfaceSimilarity = score;
            faceInfoTracks[k].mVipSearchTimeDebug =  time;
        }

        faceInfoLock.writeLock().unlock();
    }

    /**
     * Lists the directory at licensePath and returns true at the first regular file ending in .lic
     * that Auth.startAuthList accepts; later files are not tried. A missing path, a path that is
     * not a directory, or a listing error makes listFiles return null, giving false.
     */
    private boolean hasAuthLicense(String licensePath) {
        File licenseFile = new File(licensePath);
        if (licenseFile == null) return false;

        File[] files = null;
        files = licenseFile.listFiles();

        if (files == null) return false;

        int cnt = files.length;

        for (int i = 0; i < cnt; i++) {
            String filename = files[i].getName();

            if (filename.equals(".") || filename.equals("..")) continue;

            if (files[i].isDirectory()) continue;

            // A name needs a dot that is not its last character: "a.lic" gives pos 1 and extension
            // "lic", while "a." gives pos 1 equal to length-1 and is skipped, as is a name with no
            // dot.
            int pos = filename.lastIndexOf('.');
            if (pos > -1 && pos < (filename.length() - 1)) {
                String LicenseExtension = filename.substring(pos + 1);

                if (LicenseExtension.equals("lic") && Auth.startAuthList(files[i].getAbsolutePath())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads bh as a luma plane of width*height bytes followed by an interleaved chroma plane at
     * half height, and returns the mean chroma byte in the face rectangle scaled to 0..1, or -1
     * for an empty or out-of-range region. The caller's rectFace is clamped to the frame in place,
     * so the caller sees the changed bounds afterwards.
     */
    private double computeFaceRegionRatio(byte[] bh, Rect rectFace, int width, int height) {
        byte[] byteSrcUV;
        byte[] byteDst;
        int i = 0;
        int addrBaseDst;
        int addrBaseSrc;
        int cYSum = 0;
        int cUVSum = 0;
        int cCountNonZero = 0;

        // Rejects an empty or inverted rectangle before clamping; the check after clamping catches
        // one that lies wholly outside the frame.
        if ((rectFace.left >= rectFace.right) || (rectFace.top >= rectFace.bottom)) return -1;

        byte[] yuvd = bh;
        if (yuvd == null) return -1;

        if (rectFace.right > width) rectFace.right = width;
        if (rectFace.bottom > height) rectFace.bottom = height;
        if (rectFace.left < 0) rectFace.left = 0;
        if (rectFace.top < 0) rectFace.top = 0;
        if ((rectFace.left >= rectFace.right) || (rectFace.top >= rectFace.bottom)) return -1;

        // align the region to even coordinates for the 2x2-subsampled chroma plane
        int alignedLeft = rectFace.left / 2 * 2;
        // Left and top round down to even and right and bottom round up, so each 2x2 chroma block
        // is either fully inside or fully outside. For example left 3, right 10, top 5, bottom 9
        // give 2, 10, 4, 10, so dstWidth is 8 and dstHeight is 6.
        int alignedRight = (rectFace.right + 1) / 2 * 2;
        int alignedTop = rectFace.top / 2 * 2;
        int alignedBottom = (rectFace.bottom + 1) / 2 * 2;

        int dstWidth = alignedRight - alignedLeft;
        int dstHeight = alignedBottom - alignedTop;
        int sizeSrc = width * height * 2;
        int sizeDst = dstWidth * dstHeight * 2;

        byteDst = new byte[dstWidth * dstHeight];
        // Chroma holds half as many rows as luma at the same byte width; in the example above that
        // is 3 rows of 8 bytes, 24 bytes in all.
        byteSrcUV = new byte[dstHeight * dstWidth / 2];
        addrBaseSrc = alignedTop * width + alignedLeft;
        addrBaseDst = 0;

        for (i = 0; i < dstHeight; i++) {
            // Each row copy is checked against sizeSrc and sizeDst before arraycopy; if a check
            // fails, the offsets and the clamped rectangle are logged and -1 is returned.
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + dstWidth > sizeSrc) || (addrBaseDst > sizeDst) || (addrBaseDst + dstWidth > sizeDst)) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return -1;
            }
            System.arraycopy(yuvd, addrBaseSrc, byteDst, addrBaseDst, dstWidth);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }

        // Chroma starts after the width*height luma bytes. Each chroma row covers two luma rows,
        // hence alignedTop/2 rows down. Pairs are interleaved, so alignedLeft is also the byte
        // column, and an even alignedLeft keeps each pair intact. In the example this is
        // height*width + 2*width + 2.
        addrBaseSrc = height * width + alignedTop / 2 * width + alignedLeft;
        addrBaseDst = 0;
        for (i = 0; i < dstHeight / 2; i++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + dstWidth > sizeSrc) || (addrBaseDst > sizeDst) || (addrBaseDst + dstWidth > sizeDst)) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return -1;
            }
            System.arraycopy(yuvd, addrBaseSrc, byteSrcUV, addrBaseDst, dstWidth);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }


        for (i = 0; i < byteDst.length; i++)
            cYSum += byteDst[i] | 0xff;

        for (i = 0; i < byteSrcUV.length; i++) {
            if (byteSrcUV[i] < 10)
                cCountNonZero++;
            // Masking with 0xff reads each byte as 0..255 instead of a signed value.
            cUVSum += byteSrcUV[i] & 0xff;
        }

        // For example 24 chroma bytes summing 3072 give 3072 / (255 * 24), about 0.502.
        if (byteSrcUV.length > 0)
            return (double) cUVSum / (255 * byteSrcUV.length);
        else return -1;
    }


    /**
     * Crops the face with crop_face and returns 0 if no bitmap comes back. Otherwise it converts
     * the crop to grey, thresholds at the mean of the pixels brighter than 100 (or at the overall
     * mean if there are none), and returns the fraction of pixels above that threshold. For
     * example bright pixels of 120 and 180 give a threshold of 150, so only the 180 pixel counts.
     * If 300 of 1000 pixels pass, the result is 0.3.
     */
    private double computeBinocularRatio(byte[] bh, int width, int height, DetectResult face) {
        Bitmap bitmap = crop_face(bh, face.getRect(), width, height);
        if (bitmap == null) return 0;

        Mat mat = new Mat();
        Mat grayMat = new Mat();

        Utils.bitmapToMat(bitmap, mat);

        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_RGB2GRAY);

        Mat binaryMat = new Mat();

        int cols = grayMat.cols();
        int rows = grayMat.rows();

        byte[] byteGrey = new byte[cols * rows];

        int sum = 0;
        int veryLight = 0;
        int veryDark = 0;
        grayMat.get(0, 0, byteGrey);
        for (int i = 0; i < cols * rows; i++) {
            int grey = byteGrey[i] & 0xff;
            if (grey > 100) {
                veryLight++;
                sum += grey;
            }
        }
        double meanVal = 0.0;
        if (veryLight > 0) {
            meanVal = (double) sum / veryLight;
        } else
            meanVal = Core.mean(grayMat).val[0];

        Imgproc.threshold(grayMat, binaryMat, meanVal, 255, Imgproc.THRESH_BINARY);
        Log.i(TAG, " binocular:" + meanVal);


        cols = binaryMat.cols();
        rows = binaryMat.rows();

        byte[] byteBinary = new byte[cols * rows];
        binaryMat.get(0, 0, byteBinary);
        int countNoZero = 0;
        for (int i = 0; i < cols * rows; i++) {
            if (i >= (cols * rows)) {
                Log.i(TAG, " binocular: !!!" + i + " " + (cols * rows));
                break;
            }
            byte b = byteBinary[i];
            // THRESH_BINARY writes 255 for pixels above the threshold; as a Java byte that reads
            // as -1, so b < 0 counts exactly those pixels.
            if (b < 0) countNoZero++;
        }

        // The Mats hold native memory, so they are released explicitly rather than left to garbage
        // collection.
        binaryMat.release();

        double ret = (double) countNoZero / (cols * rows);
        mat.release();
        grayMat.release();
        return ret;
    }


    /**
     * Converts the bitmap to HSV and builds a 256-bin histogram of channel 0, the hue channel,
     * with no mask. Returns 1 if the most populated bin index is above 20, 0 if it is 20 or below,
     * and -1 if the histogram is empty. Because the comparison is strict, ties keep the lowest
     * index: two bins both at the peak, say 5 and 40, give index 5 and a result of 0. For 8-bit
     * images OpenCV stores hue as 0..179, so the upper bins stay empty.
     */
    private double checkGreyHistogram(Bitmap bitmap) {

        Mat mat = new Mat();
        Mat hist = new Mat();
        Mat hsvMat = new Mat();
        Mat mask = new Mat();

        Utils.bitmapToMat(bitmap, mat);
        Imgproc.cvtColor(mat, hsvMat, Imgproc.COLOR_RGB2HSV);
        MatOfFloat ranges = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels = new MatOfInt(0);

        Imgproc.calcHist(Arrays.asList(hsvMat), channels, mask, hist, histSize, ranges);

        Log.i(TAG, " isGrey:" + "size:" + hist.size() + " width:" + hist.width() + " cols:" + hist.cols() + " rows:" + hist.rows());

        int size = hist.rows() * hist.cols();
        mat.release();
        hsvMat.release();
        mask.release();
        ranges.release();
        histSize.release();
        channels.release();
        // The inputs are released before this check so the early -1 return does not leak them;
        // hist is released on both paths.
        if (size <= 0) {
            hist.release();
            return -1;
        }

        int maxIndex = 0;
        double maxVal = -1;

        // find the histogram bin with the highest count
        for (int i = 0; i < hist.rows(); i++) {
            double[] dNums = hist.get(i, 0);
            for (int j = 0; j < dNums.length; j++) {
                if (dNums[j] > maxVal) {
                    maxVal = dNums[j];
                    maxIndex = i;
                }
            }
        }
        hist.release();
        Log.i(TAG, " " + maxIndex);
        if (maxIndex > 20)
            return 1;
        else return 0;
    }

    /**
     * Writes both bitmaps through FileUtil under "fake/2/" with the index and a _1 or _2 suffix,
     * then compares them. Both are converted to grey, and the second is resized to the first's
     * size so keypoints are found on equal-sized images. FAST keypoints are taken with threshold
     * 10 and non-maximum suppression, descriptors are computed for them, and each descriptor of
     * the first image is matched to one in the second. The log line reports both descriptor sizes,
     * the match count, and the match count divided by the larger descriptor size.
     */
    private double matchFeatureSimilarity(Bitmap bitmap1, Bitmap bitmap2, int index) {

        Mat mat1 = new Mat();
        Mat grayMat1 = new Mat();

        Mat mat2 = new Mat();
        Mat grayMat2 = new Mat();
        Mat grayMat2_ = new Mat();

        FileUtil.writeBitmapToSDCard(bitmap1, "fake/2/" + Integer.toString(index) + "_1");
        FileUtil.writeBitmapToSDCard(bitmap2, "fake/2/" + Integer.toString(index) + "_2");

        Utils.bitmapToMat(bitmap1, mat1);
        Imgproc.cvtColor(mat1, grayMat1, Imgproc.COLOR_RGB2GRAY);

        Utils.bitmapToMat(bitmap2, mat2);
        Imgproc.cvtColor(mat2, grayMat2, Imgproc.COLOR_RGB2GRAY);

        Imgproc.resize(grayMat2, grayMat2_, grayMat1.size());

        FastFeatureDetector detector = FastFeatureDetector.create(10, true, 0);
        MatOfKeyPoint keypoints1 = new MatOfKeyPoint();
        detector.detect(grayMat1, keypoints1);
        MatOfKeyPoint keypoints2 = new MatOfKeyPoint();
        detector.detect(grayMat2_, keypoints2);

        Mat descriptors1 = new Mat();
        Mat descriptors2 = new Mat();
        DescriptorExtractor Extractor = DescriptorExtractor.create(1003);
        Extractor.compute(grayMat1, keypoints1, descriptors1);
        Extractor.compute(grayMat2_, keypoints2, descriptors2);

        MatOfDMatch matches = new MatOfDMatch();
        DescriptorMatcher matcher = DescriptorMatcher.create(2);
        matcher.match(descriptors1, descriptors2, matches);
        Log.d(TAG, "binocular "+((descriptors1.height() * descriptors1.width()))+": "+(descriptors2.height() * descriptors2.width())+": "+matches.height() * matches.width()+": "+(float)(matches.height() * matches.width())/(descriptors1.height() * descriptors1.width()>descriptors2.height() * descriptors2.width()?descriptors1.height() * descriptors1.width():descriptors2.height() * descriptors2.width()));
        return 0.1f;
    }

}

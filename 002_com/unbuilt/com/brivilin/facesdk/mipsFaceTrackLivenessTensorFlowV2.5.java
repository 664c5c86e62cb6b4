/*
 * Wraps a native face engine to find the widest qualifying face in a raw camera frame or an RGB
 * bitmap, extract that face's feature vector, compare two features, search a face database, and
 * add or remove database entries. The native handles (detectHandle, verifyHandle, handleResult)
 * must already hold non-zero handles, because most entry points return null or a negative code
 * when they do not. Each native call runs under a dedicated lock: trackLock for tracking,
 * detectLock for detection, and featureLock for feature extraction, comparison and database edits.
 * The verify methods build on the mipsGetFeature overloads and compareFeatures, and the database
 * methods keep the native buckets in step with dbManager.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase
{

    /**
     * Passed as the channel argument for raw frames and as the stride multiplier is the image
     * width for those frames; the bitmap paths pass a literal 5 instead.
     */
    int channels = 3;
    /**
     * Last argument of every native call on raw frames; the bitmap paths pass 1.
     */
    int detectStepCount = 1;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private int trackingState;
    int frameCounter = 0;
    private int detectCounter = 0;
    int trackCounter = 0;
    /**
     * Read only by the camera-plus-bitmap mipsVerifyID: FileUtil.getValidState() is consulted only
     * while this is 0, otherwise the flag stays true.
     */
    private int idleFrames = 0;
    /**
     * Serializes feature extraction, feature comparison, database search and database inserts and
     * deletes, which all go through verifyHandle or dbManager.
     */
    Lock featureLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    /**
     * Minimum similarity that the verify methods accept as a match; despite the name it is
     * compared against feature similarity, not a liveness score.
     */
    float livenessScoreThreshold = 0.83f;
    /**
     * Detection score cutoff used only by the tracking overload of mipsGetFeature.
     */
    private float faceScoreThreshold = 0.5f;
    /**
     * Detection score cutoff for the detect, bitmap and vip-image paths, so those paths are
     * stricter (0.7) than tracking (0.5).
     */
    private float confidenceLow = 0.7f;
    /**
     * Minimum face width for bitmap inputs and vip images.
     */
    private int minFaceWidth = 90;
    /**
     * Pose limits are compared against the absolute angle, so -16 and 16 both fail a limit of 15.
     */
    private float angleHigh1 = 15;//yaw
    private float angleHigh2 = 15;//pitch
    private float angleHigh3 = 15;//roll

    /**
     * Minimum face width for raw camera frames in both frame overloads of mipsGetFeature.
     */
    private int minTrackWidth = 100;
    /**
     * Only the product of these two is checked, as a pixel-count cap of 4096*2688 = 11,010,048; a
     * 5000x2000 bitmap (10,000,000 pixels) passes even though its width exceeds 4096.
     */
    private int maxImageWidth = 4096;
    private int maxImageHeight = 2688;
    int activeFlag = 0;

    /**
     * Receives new entries when dbMode is not 1, instead of writing them through dbManager.
     */
    private List<FeatureInfoItem> featureItems = new LinkedList<>();
    /**
     * One feature list per native bucket; entry i is paired with boxQueue entry i when the buckets
     * are reinitialized in addOneFaceToDB.
     */
    List<List> featureBuckets = new LinkedList<>();
    List<int[]> boxQueue = new LinkedList<>();

    /**
     * Upper bound on mipsGetDbFaceCnt(); addOneFaceToDB refuses inserts with -10 once it is
     * reached.
     */
    private int maxDbFaceCount = 20000;
    /**
     * Used both as the count cap for priority type 1 and as the native capacity of bucket 0.
     */
    int dbCapacity = 20000;
    int currentBucketIndex = 0;
    /**
     * Used in addOneFaceToDB as the count cap for priority type 2, not as a time value.
     */
    private int dbTimeoutMs = 12000;
    /**
     * Native capacity given to buckets 1 through 4.
     */
    int bucketCapacity = 3000;
    /**
     * Count cap for priority type 3 and native capacity of bucket 5.
     */
    int cacheLimit = 3000;

    /**
     * Static, so the database manager is shared by every instance of this class.
     */
    static FaceSearchDBManager dbManager = null;

    /**
     * 1 sends inserts and deletes to dbManager and the native buckets; any other value queues
     * inserts in featureItems and makes deletes return -1.
     */
    private int dbMode = 0;
    private int searchCounter = 0;

    private int dbFaceCount= 0;

    /**
     * Static native engine shared by all instances; the locks are per instance.
     */
    static mipsFaceProNative faceProNative;

    /**
     * Handle used only by the tracking overload of mipsGetFeature.
     */
    private mipsHandleResult handleResult;
    /**
     * Feature extraction uses getHandle() and comparison uses getCompareHandle() of this one
     * object.
     */
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    /**
     * Tracks faces in a raw frame (stride equal to the width), keeps those scoring at least
     * faceScoreThreshold with width at least minTrackWidth, and picks the widest. Because the
     * comparison is strictly greater, ties keep the earlier face: widths 120, 150, 150 select
     * index 1. When needCut is 0 the feature vector is extracted and converted to bytes; for any
     * other value the returned object carries only the rectangle, score, id and pose, with null
     * feature bytes. Returns null if the frame is null, verifyHandle is unset, or no face
     * qualifies.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] imageData, int imageWidth, int imageHeight, int needCut) {
        mipsFaceFeature feature = null;
        byte[] facefeature = null;
        List<mipsDetectResult> faces;
        if(imageData == null) {
            return null;
        }
        if(verifyHandle == null || verifyHandle.getHandle() == 0) {
            return null;
        }
        trackLock.lock();
        // Tracking uses handleResult, although the guard above checks verifyHandle.
        mipsDetectResults mipsDetectResults = faceProNative.track(handleResult.getHandle(), imageData, channels, imageWidth, imageHeight, imageWidth, detectStepCount);
        if(mipsDetectResults != null) {
            faces = mipsDetectResults.getDetectResults();
        } else {
            faces = null;
        }
        // The lock is released before filtering, so only the native call itself is serialized.
        trackLock.unlock();
        int maxFaceIndex = -1;
        int maxFaceWidth = 0;
        int facesFilterCnt = 0;
        if(faces != null && faces.size() > 0) {
            for(int i=0;i<faces.size();i++) {
                if(faces.get(i).getScore() >= faceScoreThreshold && (faces.get(i).getRect().width() >= minTrackWidth)) {
                    facesFilterCnt++;
                    if(faces.get(i).getRect().width() > maxFaceWidth && (faces.get(i).getRect().width() >= minTrackWidth)) {
                        maxFaceWidth = faces.get(i).getRect().width();
                        maxFaceIndex = i;
                    }
                }
            }

            if(maxFaceIndex >= 0) {
                feature = new mipsFaceFeature(null, faces.get(maxFaceIndex).getRect());
                feature.mScore = faces.get(maxFaceIndex).getScore();
                feature.ID = faces.get(maxFaceIndex).getId();
                feature.mYaw = faces.get(maxFaceIndex).getYaw();
                feature.mPitch = faces.get(maxFaceIndex).getPitch();
                feature.mRoll = faces.get(maxFaceIndex).getRoll();

                // The feature is extracted under featureLock so it cannot overlap comparisons or
                // database edits on the same native handle.
                if(needCut == 0) {
                    featureLock.lock();
                    float[] featureInfo = faceProNative.verifyGetFeature(verifyHandle.getHandle(), imageData, channels, imageWidth, imageHeight, imageWidth, faces.get(maxFaceIndex).getRect(), detectStepCount).getFeature();
                    if(featureInfo != null) {
                        facefeature = faceProNative.floatArrayToByteArray(featureInfo);
                    }
                    featureLock.unlock();
                    feature.mfaceFeature = facefeature;
                }
                return feature;
            }
        }
        // Reached only when no face passed the filter; the detection list is emptied before null
        // is returned.
        if(faces != null)
            faces.clear();
        return feature;
    }

    /**
     * Same selection as the tracking overload, but it runs a full detection through detectHandle
     * and uses the stricter confidenceLow cutoff (0.7 versus 0.5). The feature is always extracted
     * for the chosen face, and no pose check is applied. Returns null on a null frame, on any
     * unset handle, or when no face passes.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] imageData, int imageWidth, int imageHeight) {
        mipsFaceFeature feature = null;
        byte[] facefeature = null;
        List<mipsDetectResult> faces;

        if(imageData == null) {
            return null;
        }
        if(detectHandle == null) {
            return null;
        }
        if(detectHandle.getHandle() == 0) {
            return null;
        }
        if(verifyHandle == null || verifyHandle.getHandle() == 0) {
            return null;
        }

        detectLock.lock();
        mipsDetectResults mipsDetectResults = faceProNative.detect(detectHandle.getHandle(), imageData, channels, imageWidth, imageHeight, imageWidth, detectStepCount);
        if(mipsDetectResults != null)
            faces = mipsDetectResults.getDetectResults();
        else
            faces = null;

        detectLock.unlock();
        int maxFaceIndex = -1;
        int maxFaceWidth = 0;
        int facesFilterCnt = 0;
        if(faces != null && faces.size() > 0) {
            for(int i=0;i<faces.size();i++) {
                if(faces.get(i).getScore() >= confidenceLow && (faces.get(i).getRect().width() >= minTrackWidth)) {
                    facesFilterCnt++;
                    if(faces.get(i).getRect().width() > maxFaceWidth && (faces.get(i).getRect().width() >= minTrackWidth)) {
                        maxFaceWidth = faces.get(i).getRect().width();
                        maxFaceIndex = i;
                    }
                }
            }

            if(maxFaceIndex >= 0) {
                featureLock.lock();
                float[] featureInfo = faceProNative.verifyGetFeature(verifyHandle.getHandle(), imageData, channels, imageWidth, imageHeight, imageWidth, faces.get(maxFaceIndex).getRect(), detectStepCount).getFeature();
                if(featureInfo != null) {
                    facefeature = faceProNative.floatArrayToByteArray(featureInfo);
                }
                featureLock.unlock();
                // The feature bytes may be null if the engine returned no vector; callers such as
                // mipsVerifyInFaceDB then see a feature with null bytes.
                feature = new mipsFaceFeature(facefeature, faces.get(maxFaceIndex).getRect());
                feature.mScore = faces.get(maxFaceIndex).getScore();
                feature.ID = faces.get(maxFaceIndex).getId();
                feature.mYaw = faces.get(maxFaceIndex).getYaw();
                feature.mPitch = faces.get(maxFaceIndex).getPitch();
                feature.mRoll = faces.get(maxFaceIndex).getRoll();
            }
        }
        if(faces != null)
            faces.clear();
        return feature;
    }
    /**
     * Applies the checks in a fixed order (width, score, roll, yaw, pitch), logs the first failure
     * and stops. Example: width 100, score 0.9, roll -20 passes width (100 >= 90) and score, then
     * fails roll because |-20| > 15, so yaw and pitch are never tested.
     */
    private boolean isQualifiedFace(mipsDetectResult face) {
        if(face.getRect().width() < minFaceWidth)
        {
            Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + face.getRect().width() + " , threshold: " + minFaceWidth);
            return false;
        }
        else if(face.getScore() < confidenceLow) {
            Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + face.getScore() + " , threshold: " + confidenceLow);
            return false;
        } else if(Math.abs(face.getRoll()) > angleHigh3) {
            Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + face.getRoll() + " , threshold: " + angleHigh3);
            return false;
        } else if(Math.abs(face.getYaw()) > angleHigh1) {
            Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + face.getYaw() + " , threshold: " + angleHigh1);
            return false;
        } else if(Math.abs(face.getPitch()) > angleHigh2) {
            Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + face.getPitch() + " , threshold: " + angleHigh2);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Extracts the feature of the widest face in a bitmap that passes isQualifiedFace, so unlike
     * the frame overloads it also enforces the pose limits and uses minFaceWidth. The bitmap is
     * rejected before conversion if its pixel count exceeds the cap, which avoids converting
     * oversized images.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bmp) {
        mipsFaceFeature feature = null;
        byte[] facefeature = null;
        int bytes_pixel = 3;
        List<mipsDetectResult> faces;

        if(bmp == null) {
            return null;
        }
        if(detectHandle == null) {
            return null;
        }
        if(detectHandle.getHandle() == 0) {
            return null;
        }
        if(verifyHandle == null || verifyHandle.getHandle() == 0) {
            return null;
        }
        int image_width = bmp.getWidth();
        int image_height = bmp.getHeight();
        if((bmp.getWidth() * bmp.getHeight()) > maxImageWidth * maxImageHeight ) {
            Log.i("mipsFaceTrackLivenessV2", "bitmap.getWidth() * bitmap.getHeight()) > " + maxImageWidth + "*" + maxImageHeight);
            return null;
        }
        // The row stride passed below is width * 3, so the byte data is treated as 3 bytes per
        // pixel.
        byte[] imageData = bitmapToBytes(bmp);
        if(imageData == null)
            return null;


        detectLock.lock();
        mipsDetectResults mipsDetectResults = faceProNative.detect(detectHandle.getHandle(), imageData, 5, image_width, image_height, image_width * bytes_pixel, 1);
        if(mipsDetectResults != null)
            faces = mipsDetectResults.getDetectResults();
        else
            faces = null;
        detectLock.unlock();

        int maxFaceIndex = -1;
        int maxFaceWidth = 0;
        int facesFilterCnt = 0;


        if(faces != null && faces.size() > 0) {
            for(int i=0;i<faces.size();i++) {
                if(isQualifiedFace(faces.get(i))) {
                    facesFilterCnt++;
                    if(faces.get(i).getRect().width() > maxFaceWidth && (faces.get(i).getRect().width() >= minFaceWidth)) {
                        maxFaceWidth = faces.get(i).getRect().width();
                        maxFaceIndex = i;
                    }
                }
            }

            if(maxFaceIndex >= 0) {
                featureLock.lock();
                float[] featureInfo = faceProNative.verifyGetFeature(verifyHandle.getHandle(), imageData, 5, image_width, image_height, image_width * bytes_pixel, faces.get(maxFaceIndex).getRect(), 1).getFeature();
                if(featureInfo != null) {
                    facefeature = faceProNative.floatArrayToByteArray(featureInfo);
                }
                featureLock.unlock();

                feature = new mipsFaceFeature(facefeature, faces.get(maxFaceIndex).getRect());
                feature.mScore = faces.get(maxFaceIndex).getScore();
                feature.ID = faces.get(maxFaceIndex).getId();
                feature.mYaw = faces.get(maxFaceIndex).getYaw();
                feature.mPitch = faces.get(maxFaceIndex).getPitch();
                feature.mRoll = faces.get(maxFaceIndex).getRoll();
            }
        }
        if(faces != null)
            faces.clear();
        return feature;
    }
    /**
     * Returns 0.0001 when either side is null, so a missing feature scores just above zero instead
     * of throwing. Byte-to-float conversion happens outside featureLock; only the native
     * comparison through the compare handle holds the lock.
     */
    private float compareFeatures(byte[] bytes1, byte[] bytes2) {
        if(bytes1 == null || bytes2 == null) {
            return 0.0001f;
        }
        float similarity = 0.0001f;
        float[] feature1 =  faceProNative.byteArrayToFloatArray(bytes1);
        float[] feature2 =  faceProNative.byteArrayToFloatArray(bytes2);
        featureLock.lock();
        similarity = faceProNative.verifyCompareFeature(verifyHandle.getCompareHandle(), feature1, feature2);
        featureLock.unlock();
        return similarity;
    }
    /**
     * Same as the byte overload, but the first feature is already a float vector and is passed
     * through unconverted.
     */
    private float compareFeatures(float[] floats, byte[] bytes2) {
        if(floats == null || bytes2 == null) {
            return 0.0001f;
        }
        float similarity = 0.0001f;
        float[] feature1 =  floats;
        float[] feature2 =  faceProNative.byteArrayToFloatArray(bytes2);
        featureLock.lock();
        similarity = faceProNative.verifyCompareFeature(verifyHandle.getCompareHandle(), feature1, feature2);
        featureLock.unlock();
        return similarity;
    }
    @Override
    public void mipsVerifyInit() {


    }
    /**
     * Extracts the frame's feature with the detection overload and searches the face database
     * under featureLock. Returns the matched userID when the best score reaches
     * livenessScoreThreshold, -1 for null data, -2 when no face qualifies, and -3 when nothing
     * matches or the score is too low (for example 0.80 against 0.83).
     */
    @Override
    public int mipsVerifyInFaceDB(byte[] imageData, int imageWidth, int imageHeight)
    {

        float threshold = livenessScoreThreshold;
        mipsFaceFeature feature = null;
        float[] faceFeatures;
        mipsSearchResult mipsResult = null;
        int[] id = new int[4];
        float[] similarity = new float[4];
        if(imageData == null)
            return -1;
        feature = mipsGetFeature(imageData, imageWidth, imageHeight);
        if(feature == null)
            return -2;
        featureLock.lock();
        faceFeatures =  faceProNative.byteArrayToFloatArray(feature.mfaceFeature);
        mipsResult = searchFaceDB(faceFeatures);
        featureLock.unlock();
        if(mipsResult != null && mipsResult.score >= threshold) {
            return mipsResult.userID;
        } else {
            return -3;
        }
    }


    /**
     * Same search as the frame overload but starts from a ready feature: -1 for a null feature, -2
     * when it has no feature bytes, -3 for no match below the threshold, else the userID.
     */
    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature feature)
    {

        float threshold = livenessScoreThreshold;
        float[] faceFeatures;
        mipsSearchResult mipsResult = null;
        if(feature == null)
            return -1;
        if(feature.mfaceFeature == null)
            return -2;

        featureLock.lock();
        faceFeatures =  faceProNative.byteArrayToFloatArray(feature.mfaceFeature);
        mipsResult = searchFaceDB(faceFeatures);
        featureLock.unlock();
        if(mipsResult != null && mipsResult.score >= threshold) {
            return mipsResult.userID;
        } else {
            return -3;
        }
    }

    /**
     * Compares the largest face in a camera frame with the qualified face in a bitmap. Returns -1
     * if either input is null, -2 if the frame yields no face, -3 if the bitmap yields none, 1
     * when the similarity reaches livenessScoreThreshold and the valid-state flag is true, and 0
     * otherwise. Example: similarity 0.85 with the flag true gives 1; 0.85 with the flag false
     * gives 0.
     */
    @Override
    public int mipsVerifyID(byte[] cameraData, int imageWidth, int imageHeight, Bitmap bmp) {

        float score;
        mipsFaceFeature cameraFeature;
        mipsFaceFeature bmpFeature;
        boolean wearMaskValid = true;
        if(cameraData == null || bmp == null) {
            return -1;
        }
        if(idleFrames == 0){
            wearMaskValid = FileUtil.getValidState();
        }
        cameraFeature = mipsGetFeature(cameraData, imageWidth, imageHeight);
        if(cameraFeature == null)
            return -2;
        bmpFeature = mipsGetFeature(bmp);
        if(bmpFeature == null)
            return -3;
        score = compareFeatures(cameraFeature.mfaceFeature, bmpFeature.mfaceFeature);
        if(score >= livenessScoreThreshold && wearMaskValid) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int mipsDetectOneFrame(byte[] imageData, int imageWidth, int imageHeight) {
        return 0;
    }

    /**
     * Returns -1 when either feature or its bytes are missing, otherwise the raw similarity from
     * compareFeatures, leaving the threshold decision to the caller.
     */
    @Override
    public float mipsVerifyID(mipsFaceFeature camera_feature, mipsFaceFeature photo_feature) {
        float score = -1;
        if(camera_feature == null) {
            return score;
        }
        if(camera_feature.mfaceFeature == null) {
            return score;
        }
        if(photo_feature == null) {
            return score;
        }
        if(photo_feature.mfaceFeature == null) {
            return score;
        }
        score = compareFeatures(camera_feature.mfaceFeature, photo_feature.mfaceFeature);
        return score;
    }

    /**
     * Adds a feature under id idxInFaceDB. Codes: -2 without a verify handle, -1 for null feature
     * bytes, -3 when the id is negative or hasVipId rejects it, -10 when the database is full, -9
     * when dbManager fails to insert, and 0 otherwise. With dbMode not 1 the item is only queued
     * in memory and 0 is returned.
     */
    @Override
    public int addOneFaceToDB(Context context, byte[] faceQualityFaceFeatures , final int idxInFaceDB)
    {
        if(verifyHandle == null || verifyHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "verify is null");
            return -2;
        }
        if(faceQualityFaceFeatures == null) {
            Log.i("mipsFaceTrackLivenessV2", "feature is null");
            return -1;
        }
        if(idxInFaceDB >= 0 && hasVipId(idxInFaceDB)) {
            if(mipsGetDbFaceCnt() >= maxDbFaceCount)
                return -10;

            boolean success = true;
            int priority = -1;
            // Picks the first type whose user count is below its cap. Example: type 1 holding
            // 20000 users (cap 20000) and type 2 holding 500 (cap 12000) gives priority 2. If all
            // three are full, priority stays -1.
            if(dbManager.getUserCountByType(1) < dbCapacity){
                priority = 1;
            } else if (dbManager.getUserCountByType(2) < dbTimeoutMs) {
                priority = 2;
            } else if (dbManager.getUserCountByType(3) < cacheLimit) {
                priority = 3;
            }
            Date date = new Date();
            // The timestamp stored with the item has the form yyyyMMdd-HH:mm:ss in local time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
            String currentTime = dateFormat.format(date);
            FeatureInfoItem item = new FeatureInfoItem(faceQualityFaceFeatures, idxInFaceDB, priority, "[]", Integer.toString(idxInFaceDB),currentTime);
            if (dbMode == 1) {
                featureLock.lock();
                success = dbManager.insertFeatureInfos(item);
                if (success) {
                    // After a successful insert every native bucket is rebuilt from the refreshed
                    // lists, so the native database matches dbManager before the new vector is
                    // added.
                    refreshFeatureAndUserIdLists();
                    dbFaceCount++;
                    if (featureBuckets != null && featureBuckets.size() > 0 && faceProNative != null) {
                        for (int i = 0; i < featureBuckets.size(); i++) {
                            int size_capacity = 0;
                            // Bucket capacity depends on position: index 0 gets dbCapacity, 1 to 4
                            // get bucketCapacity, 5 gets cacheLimit, and any later index gets 0;
                            // 128 is the feature length passed to the engine.
                            if (i == 0) {
                                size_capacity = dbCapacity;
                            } else if (i >= 1 && i <= 4) {
                                size_capacity = bucketCapacity;
                            } else if (i == 5) {
                                size_capacity = cacheLimit;
                            }
                            faceProNative.initFaceDB(featureBuckets.get(i), boxQueue.get(i), featureBuckets.get(i).size(), 128, size_capacity, i);
                        }
                    }
                    // The new vector goes into the bucket selected by currentBucketIndex,
                    // independent of the priority chosen above.
                    faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(item.getFeature()), item.getFeatureUserID(), currentBucketIndex);
                }
                featureLock.unlock();
            }
            else
            {
                featureItems.add(item);
            }
            return success?0:-9;
        }else{
            Log.i("mipsFaceTrackLivenessV2", "idxInFaceDB < 0:" + idxInFaceDB);
            return -3;
        }
    }
    /**
     * Deletes the entry for idInFaceDb and returns 0 on success or -1 otherwise. Only dbMode 1 can
     * succeed; in any other mode success stays false and -1 is returned. The priority found for
     * the id selects the feature list (priority - 1) to remove it from.
     */
    @Override
    public int deleteOneFaceFrDB(Context context, final int idInFaceDb) {
        if(verifyHandle == null || verifyHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "verify is null");
            return -1;
        }
        if(idInFaceDb < 0) {
            return -1;
        }
        boolean success = false;
        if (dbMode == 1) {
            featureLock.lock();
            int priority = removeUserIdFromPriorityList(idInFaceDb);
            Log.d("yunboa", "deleteOneFaceFrDB getUserPriorityByUserId: " + priority + ",idxInFaceDB:" + idInFaceDb);
            // A priority of -1 means the id is not in any priority list, so nothing is removed
            // from the database.
            if (priority == -1) {
                success = false;
            } else {
                success = dbManager.removeFeatureInfo(idInFaceDb);
                if (!success) {
                    // The lock is released before this early return so later callers are not
                    // blocked.
                    featureLock.unlock();
                    return -1;
                }
                dbFaceCount--;
                removeUserFromFeatureList(idInFaceDb, priority - 1);
            }
            featureLock.unlock();
        }
        return success ? 0 : -1;

    }

    /**
     * Returns the index of the best image among the first min(imageMaxCnt, imagePath.length)
     * paths, or -1 if none qualifies. Paths that are null, fail to decode, exceed the pixel cap or
     * show no face are skipped; a failed byte conversion aborts the whole call with -4. An image
     * qualifies only when exactly one detected face scores at least confidenceLow and that face
     * also passes the width and pose limits.
     */
    @Override
    public int verifyVipImage(String[] imagePath, int imageMaxCnt) {
        List<mipsDetectResult> faces = null;
        int min_face_width = minFaceWidth;
        int index = -1;
        float maxScore = 0.000001f;
        long startTime = System.currentTimeMillis();
        Bitmap sourceBitmapFace;
        // This local value shadows the field and is used only as the bytes-per-pixel stride
        // multiplier.
        int channels = 3;
        if(imagePath == null) {
            Log.i("mipsFaceTrackLivenessV2", "imagePath is null");
            return -1;
        }
        if(detectHandle == null || detectHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "detector is null");
            return -1;
        }
        int maxCount = imageMaxCnt;
        if(imagePath.length < maxCount) {
            maxCount = imagePath.length;
        }

        for(int i=0;i<maxCount;i++) {
            Log.i("mipsFaceTrackLivenessV2", String.valueOf(imagePath[i]));
            if(imagePath[i] != null) {
                sourceBitmapFace = BitmapFactory.decodeFile(imagePath[i]);
            } else {
                sourceBitmapFace = null;
                Log.i("mipsFaceTrackLivenessV2", "imagePath[" + i + "]=null");
                continue;
            }
            if(sourceBitmapFace == null) {
                Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace == null " + i);
                continue;
            }
            if((sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > maxImageWidth * maxImageHeight) {
                Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > " + maxImageWidth + "*" + maxImageHeight + " pic:" + i);
                continue;
            }
            byte[] imageData = bitmapToBytes(sourceBitmapFace);
            if(imageData == null) {
                return -4;
            }
            int image_width = sourceBitmapFace.getWidth();
            int image_height = sourceBitmapFace.getHeight();
            mipsDetectResults mipsDetectResults = null;
            if(faces != null) {
                faces.clear();
                faces = null;
            }
            detectLock.lock();
            mipsDetectResults = faceProNative.detect(detectHandle.getHandle(), imageData, 5, image_width, image_height, image_width * channels, 1);
            if(mipsDetectResults != null) {
                faces = mipsDetectResults.getDetectResults();
            }
            detectLock.unlock();
            if(faces == null) {
                Log.i("mipsFaceTrackLivenessV2", "faces == null " + i);
                continue;
            }
            if(faces.size() <= 0) {
                Log.i("mipsFaceTrackLivenessV2", "faces.length <= 0 " + i);
                continue;
            }
            int maxFaceIndex = -1;
            float maxFaceScore = 0.001f;
            int faceVerifyPassCnt = 0;
            // Counts faces at or above confidenceLow; when the count is 1, maxFaceIndex and
            // maxFaceScore describe that single face.
            for(int j=0;j<faces.size();j++) {
                Log.i("mipsFaceTrackLivenessV2", "faces.mScore " + faces.get(j).getScore());
                if(faces.get(j).getScore() >= confidenceLow) {
                    maxFaceScore = faces.get(j).getScore();
                    maxFaceIndex = j;
                    faceVerifyPassCnt++;
                }
            }
            // Images with zero or several confident faces are rejected. Example: scores 0.92 (one
            // face), 0.95 (two faces above 0.7) and 0.88 (one face) return 0, because the second
            // image is skipped and 0.92 beats 0.88.
            if(faceVerifyPassCnt == 1 && maxFaceIndex >= 0) {
                mipsDetectResult faceInfo = faces.get(maxFaceIndex);
                if(faceInfo != null) {
                    Log.d("yunboa","verify vip image , width: " + faceInfo.getRect().width() + " , score:"+faceInfo.getScore()+" , pitch:"+faceInfo.getPitch()+" , roll:"+faceInfo.getRoll()+" , yaw: "+faceInfo.getYaw());
                    if(faceInfo.getRect().width() < min_face_width) {
                        Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + faceInfo.getRect().width() + " , threshold: " + minFaceWidth + " , face size: " + faces.size());
                        continue;
                    } else if(faceInfo.getScore() < confidenceLow) {
                        Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + faceInfo.getScore() + " , threshold: " + confidenceLow + " , face size: " + faces.size());
                        continue;
                    } else if(Math.abs(faceInfo.getRoll()) > angleHigh3) {
                        Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + faceInfo.getRoll() + " , threshold: " + angleHigh3 + " , face size: " + faces.size());
                        continue;
                    } else if(Math.abs(faceInfo.getYaw()) > angleHigh1) {
                        Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + faceInfo.getYaw() + " , threshold: " + angleHigh1 + " , face size: " + faces.size());
                        continue;
                    } else if(Math.abs(faceInfo.getPitch()) > angleHigh2) {
                        Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + faceInfo.getPitch() + " , threshold: " + angleHigh2 + " , face size: " + faces.size());
                        continue;
                    }
                }
                float score = maxFaceScore;
                // The comparison is strictly greater, so an equal score in a later image keeps the
                // earlier index.
                if(score > maxScore) {
                    maxScore = score;
                    index = i;
                }
            } else {
                Log.i("mipsFaceTrackLivenessV2", "faceVerifyPassCnt: " + faceVerifyPassCnt);
            }
        }
        if(faces != null)
            faces.clear();
        long endTime = System.currentTimeMillis();
        return index;
    }

    /**
     * Copies the current picture thresholds into verifyInfo, mapping angleHigh1 to yaw, angleHigh2
     * to pitch and angleHigh3 to roll; a null argument is ignored.
     */
    private void fillVerifyInfoThresholds(mipsFaceVerifyInfo verifyInfo)
    {
        if(verifyInfo!=null){
            verifyInfo.PIC_FACE_WIDTH_THRESHOLD=minFaceWidth;
            verifyInfo.PIC_SCORE_THRESHOLD  =confidenceLow;
            verifyInfo.PIC_ROLL_THRESHOLD    =angleHigh3;
            verifyInfo.PIC_YAW_THRESHOLD=angleHigh1;
            verifyInfo.PIC_PITCH_THRESHOLD  =angleHigh2;
            verifyInfo.PIC_RESOLUTION_X_THRESHOLD=maxImageWidth;
            verifyInfo.PIC_RESOLUTION_Y_THRESHOLD=maxImageHeight;
        }
    }
}

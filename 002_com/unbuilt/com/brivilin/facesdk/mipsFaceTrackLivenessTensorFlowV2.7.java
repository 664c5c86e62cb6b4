/*
 * Registers face images into a feature store and keeps an in-memory copy of stored features split
 * into fixed-size buckets by priority. addOneFaceToDB takes or decodes a bitmap, detects faces
 * under detectLock, keeps the widest face that passes size, score and angle checks, and extracts
 * its feature under featureLock. It then picks a priority from bucket fill counts and saves the
 * item through dbManager (dbMode 1) or in featureItems. featureCache holds one item list per
 * priority at index priority-1, while featureBuckets and boxQueue are parallel lists of feature
 * vectors and user-id arrays, one entry per bucket. countBucketFaces records a target bucket and
 * offset that addOneFaceToDB reads afterwards, and reloadFeatureBuckets rebuilds all three lists
 * from the database.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements registration, face counting and feature comparison on top of mipsVideoFaceTrackBase;
 * mipsGetFaceBitmap returns an empty array.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    int channels = 3;
    int detectStepCount =1;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private int state;
    int captureModeB = 2;

    private int idleFrames = 0;
    /**
     * featureLock serializes native feature extraction, comparison and database insertion, and
     * changes to the bucket and cache lists; detectLock only serializes the native detect call.
     */
    Lock featureLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    /**
     * Minimum detection score a face needs to be registered; lower scores give -12.
     */
    private float confidenceLow=0.7f;
    private int minFaceWidth=90; // 人脸识别最小检测宽度
    /**
     * Absolute-angle limits: angleHigh1 bounds yaw (-14), angleHigh2 bounds pitch (-15) and
     * angleHigh3 bounds roll (-13).
     */
    private float angleHigh1 = 15.0f;
    private float angleHigh2 = 15.0f;
    private float angleHigh3 = 15.0f;
    /**
     * Only the pixel product is checked, 4096*2688 = 11,010,048: a 5000x2000 image (10,000,000)
     * passes, but a 4000x3000 image (12,000,000) gives -5.
     */
    private int maxImageWidth = 4096;
    private int maxImageHeight = 2688;

    int pendingCount = 0;
    int livenessFrameCount  = 0;
    int errorCount = 0;

    /**
     * Holds registered items when dbMode is not 1; buckets and dbFaceCount are not touched in that
     * mode.
     */
    private List<FeatureInfoItem> featureItems = new ArrayList<>();
    /**
     * One FeatureInfoItem list per loaded priority group, at index priority-1, filled in order 1,
     * 2, 3.
     */
    List<List> featureCache = new ArrayList<>();
    private float scoreFloor = 0.75f;
    int dbQueryMode = 0;

    /**
     * featureBuckets.get(i) and boxQueue.get(i) describe the same bucket: the feature at position
     * k belongs to user id boxQueue.get(i)[k].
     */
    List<List> featureBuckets = new LinkedList<List>();
    List<int[]> boxQueue = new LinkedList<int[]>();
    /**
     * addOneFaceToDB refuses new faces with -10 once mipsGetDbFaceCnt reaches this count.
     */
    private int maxDbFaceCount = 20000;
    /**
     * Capacity of the priority-1 bucket, and the fill level below which new faces get priority 1.
     */
    int dbCapacity = 20000;
    int currentBucketIndex = 0;
    /**
     * Used only as the total face-count limit for priority 2 when choosing a priority and when
     * building buckets.
     */
    private int dbTimeoutMs= 12000;
    //桶容量
    int bucketCapacity = 3000;
    //缓存基点 数组角标
    private int firstMidBucketIndex = 1;
    /**
     * Buckets 1 to 4 hold priority 2; four buckets of bucketCapacity 3000 give 12000, matching the
     * priority-2 limit.
     */
    private int lastMidBucketIndex=4;
    //缓存容量
    int cacheLimit = 3000;
    //低优先级
    private int lowPriorityBucketIndex = 5;
    /**
     * Static, so shared by every instance; it must be set before a dbMode 1 registration or a
     * reload, since both call it directly.
     */
    static FaceSearchDBManager dbManager = null;
    private int dbMode=0; //sqlite or sdk db
    private String dbName ;
    private int frameIdleTime = 0;
    /**
     * Counts successful database inserts made by this instance; reported by mipsGetDbFaceCnt when
     * dbQueryMode is not 1.
     */
    private int dbFaceCount = 0;
    /**
     * Written by countBucketFaces; -1 means no target has been chosen yet, and addOneFaceToDB then
     * skips the in-memory and native insert.
     */
    private int targetBucketIndex = -1;
    private int targetBucketOffset = -1;

    static mipsFaceProNative faceProNative ;

    /**
     * A null handle or a handle value of 0 is treated as not initialized and rejected during
     * registration.
     */
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;

    @Override
    public int addOneFaceToDB(Context context,mipsFaceVipDB fdbinfo) {
        boolean dbFaceStoreSucess = false;
        int index = -1;
        int returnResult = -1;
        // Set to 1 only when this method decoded the bitmap itself; only then is it recycled on
        // each exit, and a caller's bitmap is left alone.
        int readBitmap = -1;

        if(mipsGetDbFaceCnt() >= maxDbFaceCount){
            return -10;
        }

        Bitmap sourceBitmapFace = null;
        if(fdbinfo.sourceBitmapFace == null){
            readBitmap = 1;
            sourceBitmapFace = BitmapFactory.decodeFile(fdbinfo.imagePath);
        }else{
            sourceBitmapFace = fdbinfo.sourceBitmapFace;
        }

        Log.i("mipsFaceTrackLivenessV2","read file:" + fdbinfo.imagePath);
        if (sourceBitmapFace == null) {
            Log.i("mipsFaceTrackLivenessV2","erro file:" + fdbinfo.imagePath);
            return -1;
        }

        // The name is the file name without its extension, e.g. "/data/faces/u123.jpg" gives
        // "u123"; if the last dot comes before the last slash, as in "/a.b/face", the whole tail
        // "face" is used; a null path gives "".
        String name = "";
        if (fdbinfo.imagePath != null) {
            int indexTmp = fdbinfo.imagePath.lastIndexOf("/");
            int indexEnd = fdbinfo.imagePath.lastIndexOf(".");
            if (indexEnd <= indexTmp) {
                indexEnd = fdbinfo.imagePath.length();
            }
            name = fdbinfo.imagePath.substring(indexTmp + 1, indexEnd);
        }
        Log.i("mipsFaceTrackLivenessV2"," addOneFaceToDB path："+fdbinfo.imagePath+",name:"+name);
        //这里做了防止注册人脸图片过大导致OOM的限制
        if(sourceBitmapFace.getWidth()*sourceBitmapFace.getHeight() > maxImageWidth*maxImageHeight){
            Log.i("mipsFaceTrackLivenessV2","sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "+maxImageWidth+"*"+maxImageHeight);
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -5;
        }

        if(detectHandle == null || detectHandle.getHandle() == 0){
            Log.i("mipsFaceTrackLivenessV2","detector is null");
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -6;
        }

        if(verifyHandle == null || verifyHandle.getHandle() == 0){
            Log.i("mipsFaceTrackLivenessV2","verify is null");
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -2;
        }

        // The id must be non-negative and accepted by hasVipId before any detection work is done.
        if(fdbinfo.idxInFaceDB < 0 || (!hasVipId(fdbinfo.idxInFaceDB))){
            Log.i("mipsFaceTrackLivenessV2","idxInFaceDB < 0:"+fdbinfo.idxInFaceDB);
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -3;
        }

        // The converted buffer is passed to detect and feature extraction with a row stride of
        // width*3.
        byte[] yuvImage = bitmapToBytes(sourceBitmapFace);
        if(yuvImage == null){
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -4;
        }

        //检测人脸
        detectLock.lock();
        mipsDetectResults faceResults = faceProNative.detect(detectHandle.getHandle(),yuvImage,5,sourceBitmapFace.getWidth(),sourceBitmapFace.getHeight(),sourceBitmapFace.getWidth() * 3,1);

        List<mipsDetectResult> verifyFaces = null;
        if (faceResults != null) {
            verifyFaces = faceResults.getDetectResults();
        }
        detectLock.unlock();

        if(verifyFaces == null) {
            Log.i("mipsFaceTrackLivenessV2","faces == null");
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -7;
        }else if(verifyFaces.size() <= 0){
            Log.i("mipsFaceTrackLivenessV2","faces.length <= 0:" + verifyFaces.size());
            if(readBitmap == 1 && sourceBitmapFace != null){
                sourceBitmapFace.recycle();
                sourceBitmapFace = null;
            }
            return -8;
        }else{
            // Each face is checked in order: width, score, roll, yaw, pitch. A failing face sets
            // returnResult, so the code reported is the last failure. Passing faces compete on
            // width, and equal widths keep the earlier one. Example: widths 80 and 120 with good
            // score and angles give -11 for the first, then index 1 is chosen; if the second had
            // instead failed on score, -12 would be returned.
            int prop = 0;
            for(int i=0;i<verifyFaces.size();i++){
                mipsDetectResult vo =  verifyFaces.get(i);
                String tipe = name+"  , score :"+vo.getScore()+"  , width :"+vo.getRect().width()+"  , pitch :"+vo.getPitch()+"  ,  yaw :"+vo.getYaw()+"  , roll :"+vo.getRoll() ;
                Log.d("mipsFaceTrackLivenessV2","addOneFaceToDB :"+tipe);
                if(verifyFaces.get(i).getRect().width() < minFaceWidth){
                    returnResult = -11;
                    Log.i("mipsFaceTrackLivenessV2","face width error , width :"+verifyFaces.get(i).getRect().width()+" , threshold: "+ minFaceWidth+ " , face size: "+verifyFaces.size()+", face ("+i+")");
                }else if(verifyFaces.get(i).getScore() < confidenceLow){
                    returnResult = -12;
                    Log.i("mipsFaceTrackLivenessV2","face score error , score :"+verifyFaces.get(i).getScore()+" , threshold: "+confidenceLow+ " , face size: "+verifyFaces.size()+", face ("+i+")");
                }else if(Math.abs(verifyFaces.get(i).getRoll()) > angleHigh3){
                    returnResult = -13;
                    Log.i("mipsFaceTrackLivenessV2","face Roll rect error , value :"+verifyFaces.get(i).getRoll()+" , threshold: "+angleHigh3+ " , face size: "+verifyFaces.size()+", face ("+i+")");
                }else if(Math.abs(verifyFaces.get(i).getYaw()) > angleHigh1){
                    returnResult = -14;
                    Log.i("mipsFaceTrackLivenessV2","face Yaw rect error , value :"+verifyFaces.get(i).getYaw()+" , threshold: "+angleHigh1+ " , face size: "+verifyFaces.size()+", face ("+i+")");
                }else if(Math.abs(verifyFaces.get(i).getPitch()) > angleHigh2){
                    returnResult = -15;
                    Log.i("mipsFaceTrackLivenessV2","face Pitch rect error , value :"+verifyFaces.get(i).getPitch()+" , threshold: "+angleHigh2+ " , face size: "+verifyFaces.size()+", face ("+i+")");
                }else if(verifyFaces.get(i).getRect().width() > prop){
                    prop = verifyFaces.get(i).getRect().width();
                    index = i;
                }
            }

            if(index < 0){
                Log.i("mipsFaceTrackLivenessV2","addOneFaceToDB erro: face width or rect degree out of range");
                if(readBitmap == 1 && sourceBitmapFace != null){
                    sourceBitmapFace.recycle();
                    sourceBitmapFace = null;
                }
                return returnResult ;
            }

            float[] feature = null;
            featureLock.lock();
            // The feature is taken from the same buffer, restricted to the chosen face's
            // rectangle.
            feature = faceProNative.verifyGetFeature(verifyHandle.getHandle(), yuvImage, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth() * 3, verifyFaces.get(index).getRect(), 1).getFeature();
            featureLock.unlock();
            if (feature != null) {
                // With no buckets yet, priority 1 is used. Otherwise priority 1 is used if the
                // current bucket holds fewer than dbCapacity faces, else 2 if buckets 1 to 4 hold
                // fewer than 12000, else 3 if the low bucket holds fewer than cacheLimit; if none
                // holds, type stays -1. Each countBucketFaces call overwrites the target index and
                // offset, so the last call evaluated decides where the feature goes.
                int type = -1;
                if (featureBuckets == null || featureBuckets.size() <= 0) {
                    Log.d("yunboa", "insertFeatureInfos 2");
                    type = 1;
                } else {
                    Log.d("yunboa", "insertFeatureInfos  1,"+featureBuckets.size());
                    if (countBucketFaces(1) < dbCapacity) {
                        type = 1;
                        Log.i("yunboa", "mipsGetUserListCount :" + countBucketFaces(1) + ",priority:" + type);
                    } else if (countBucketFaces(2) < dbTimeoutMs) {
                        type = 2;
                        Log.i("yunboa", "mipsGetUserListCount :" + countBucketFaces(2) + ",priority:" + type);
                    } else if (countBucketFaces(3) < cacheLimit) {
                        type = 3;
                        Log.i("yunboa", "mipsGetUserListCount :" + countBucketFaces(3) + ",priority:" + type);
                    }
                }

                // The timestamp has the pattern date, hyphen, then time with colons.
                Date now = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
                String sinceNow = format.format(now);

                FeatureInfoItem item = new FeatureInfoItem(mipsFaceProNative.floatArrayToByteArray(feature), fdbinfo.idxInFaceDB, type, "[]", name, sinceNow);
                if (dbMode == 1) {
                    featureLock.lock();
                    dbFaceStoreSucess = dbManager.insertFeatureInfos(item);
                    featureLock.unlock();
                    if (featureCache == null) {
                        Log.d("yunboa", "insertFeatureInfos mAllFeatureList is null");
                    } else {
                        Log.d("yunboa", "insertFeatureInfos mAllFeatureList is not null , size :" + featureCache.size());
                    }

                    if (dbFaceStoreSucess) {
                        dbFaceCount++;

                        // A result of 0 means addFeatureToBucket already sent the feature to the
                        // native store while loading or extending a group; 1 means this method
                        // must place it itself.
                        int s = addFeatureToBucket(type, item);
                        if (s == 1) {
                            // targetBucketOffset equals the bucket's size as counted, so the
                            // feature is appended, and the id array grows at the same position to
                            // keep both lists aligned.
                            if (targetBucketIndex >= 0 && targetBucketOffset >= 0) {
                                if (featureBuckets != null && featureBuckets.size() >= (targetBucketIndex + 1) && boxQueue != null && boxQueue.size() >= (targetBucketIndex + 1)) {
                                    featureBuckets.get(targetBucketIndex).add(targetBucketOffset, feature);
                                    int[] usersTmp = boxQueue.get(targetBucketIndex);
                                    usersTmp = insertIntoArray(usersTmp, fdbinfo.idxInFaceDB, targetBucketOffset);
                                    boxQueue.set(targetBucketIndex, usersTmp);
                                }
                                faceProNative.addOneFeatureToDB(feature, item.getFeatureUserID(), targetBucketIndex);
                            }
                        }
                    }
                } else {
                    // In this mode success only means the item was kept in memory; no database or
                    // native store is involved.
                    dbFaceStoreSucess = true;
                    featureItems.add(item);//记录用户VIP编码
                }
            }
        }


        if(verifyFaces != null)
            verifyFaces.clear();

        if(readBitmap == 1 && sourceBitmapFace != null){
            sourceBitmapFace.recycle();
            sourceBitmapFace = null;
        }
        if(dbFaceStoreSucess){
            return 0;
        }else{
            return -9;
        }
    }

    /**
     * Returns a new array one longer with value at index and later entries shifted right, e.g.
     * [7,8,9] with 5 at 1 gives [7,5,8,9]; index must be 0 to length, and length appends.
     */
    private static int[] insertIntoArray(int[] array, int value, int index) {
        int[] newArray = new int[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = value;
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * Runs after the item is already in the database, so a group loaded here already contains it.
     * Groups load lazily in the order 1, 2, 3, keyed on how many are already in featureCache.
     * Returns 0 when the feature was sent to the native store here and 1 when the caller must do
     * it.
     */
    private int addFeatureToBucket(int priority, FeatureInfoItem feature){
        int s = 1;

        featureLock.lock();
        long start = System.currentTimeMillis();
        if(featureCache == null){
            featureLock.unlock();
            return s;
        }
        // The first load always builds the priority-1 group, whatever priority was passed, then
        // initializes a native store for every bucket. Capacity follows the bucket index: 0 uses
        // dbCapacity, 1 to 4 use bucketCapacity, 5 uses cacheLimit, and any other index uses 0.
        if(featureCache.size() == 0){
            List<FeatureInfoItem> featuresType = dbManager.getAllFeatureInfosLivenessByType(1);
            // If the database has no priority-1 items, nothing is cached and 1 is returned, so the
            // caller handles the insert.
            if(featuresType != null && featuresType.size() > 0){
                featureCache.add(featuresType);
                buildFeatureBuckets(featuresType, 1);

                if(featureBuckets != null && featureBuckets.size() > 0){
                    if(faceProNative!= null){
                        for(int i = 0; i < featureBuckets.size(); i ++){
                            int capacity = 0;
                            if(i == 0){
                                capacity = dbCapacity;
                            }else if(i >= 1 && i <= 4){
                                capacity = bucketCapacity;
                            }else if(i == 5){
                                capacity = cacheLimit;
                            }
                            faceProNative.initFaceDB(featureBuckets.get(i), boxQueue.get(i),featureBuckets.get(i).size(),128,capacity,i);//加载到新的数据库中
                        }
                    }
                }

                int result = faceProNative.addOneFeatureToDB(mipsFaceProNative.byteArrayToFloatArray(feature.getFeature()), feature.getFeatureUserID(), currentBucketIndex);
                Log.e("yunboa2","priority:1, size:"+featuresType.size()+",get info take time:"+(System.currentTimeMillis() - start) + ", native add ret:" + result);
                featureLock.unlock();
                return 0;
            }
        }else if(featureCache.size() == 1 && priority == 2){
            List<FeatureInfoItem> featuresType = dbManager.getAllFeatureInfosLivenessByType(2);
            if(featuresType != null && featuresType.size() > 0){
                featureCache.add(featuresType);
                buildFeatureBuckets(featuresType, 2);
                faceProNative.addOneFeatureToDB(mipsFaceProNative.byteArrayToFloatArray(feature.getFeature()), feature.getFeatureUserID(), firstMidBucketIndex);
                Log.e("yunboa2","priority:"+priority+", size:"+featuresType.size()+",get info take time:"+(System.currentTimeMillis() - start));

                featureLock.unlock();
                return 0;
            }
        }else if(featureCache.size() == 2 && priority == 3){
            List<FeatureInfoItem> featuresType = dbManager.getAllFeatureInfosLivenessByType(3);
            if(featuresType != null && featuresType.size() > 0){
                featureCache.add( featuresType);
                buildFeatureBuckets(featuresType, 3);
                faceProNative.addOneFeatureToDB(mipsFaceProNative.byteArrayToFloatArray(feature.getFeature()), feature.getFeatureUserID(), lowPriorityBucketIndex);
                Log.e("yunboa2","priority:"+priority+", size:"+featuresType.size()+",get info take time:"+(System.currentTimeMillis() - start));

                featureLock.unlock();
                return 0;
            }
        }else if(featureCache.size() >= priority && priority >= 1){
            featureCache.get(priority -1).add(feature);
            if(featureCache.size() == 2 && priority == 2){
                int mostTotal = bucketCapacity * (featureBuckets.size() - 1);
                if(featureCache.get(priority -1).size() > mostTotal){
                    List <FeatureInfoItem> tmp = new ArrayList<>();
                    tmp.add(feature);
                    buildFeatureBuckets(tmp,priority);
                    faceProNative.addOneFeatureToDB(mipsFaceProNative.byteArrayToFloatArray(feature.getFeature()), feature.getFeatureUserID(), featureBuckets.size() - 1);

                    featureLock.unlock();
                    return 0;
                }
            }
        }
        featureLock.unlock();

        return s;
    }


    /**
     * Appends the text plus CRLF to a file under FreezeTest in external storage, creating parent
     * directories first; returns 1 on success, or -1 if the directories or the write fail.
     */
    private int appendLogToFile(String fileName,String log){
        String path=Environment.getExternalStorageDirectory().getPath()+ "/FreezeTest/" + fileName;
        try {
            File file=new File(path);
            if(!file.exists()){
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists())
                    if(!parentFile.mkdirs()){
                        return -1;
                    }
            }
            OutputStream outStream=new FileOutputStream(path,true);
            outStream.write(log.getBytes());
            outStream.write("\r\n".getBytes());
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 1;
    }

    /**
     * Reads both users' stored features from the database named dbName and compares them natively
     * under featureLock; returns 0.0001f rather than 0 when either user is not found.
     */
    public float mipsCompareFeatureInfaceDb(Context context, int userId1, int userId2) {
        FeatureInfoItem firstItem = FaceSearchDBManager.getInstance(context, dbName).getFeatureInfoByUserId(userId1);
        FeatureInfoItem secondItem = FaceSearchDBManager.getInstance(context, dbName).getFeatureInfoByUserId(userId2);
        if(firstItem != null && secondItem != null){
            featureLock.lock();
            float similarity = faceProNative.verifyCompareFeature(verifyHandle.getCompareHandle(),
                    mipsFaceProNative.byteArrayToFloatArray(firstItem.getFeature()),
                    mipsFaceProNative.byteArrayToFloatArray(secondItem.getFeature()));
            featureLock.unlock();
            return similarity;
        }
        return 0.0001f;
    }

    // 按优先级把特征分组到容量有限的桶中
    private void buildFeatureBuckets(List<FeatureInfoItem> featuresType, int priority){
        if(featuresType.size() > 0){
            int size = featuresType.size();
            int capacity = 0;
            if(priority == 1){
                if(size > dbCapacity){
                    Log.e("yunboa","MOST FREQUENTLY QUERY USER COUNT is out of range(0~5000):"+size);
                }
                capacity = dbCapacity;
            }else if(priority == 2){
                if(size > dbTimeoutMs){
                    Log.e("yunboa","FREQUENTLY QUERY USER COUNT is out of range(0~12000):"+size);
                }
                capacity = bucketCapacity;
            }else if(priority == 3){
                if(size > cacheLimit){
                    Log.e("yunboa","LEAST FREQUENTLY QUERY USER COUNT is out of range(0~3000):"+size);
                }
                capacity = cacheLimit;
            }

            int pos = 0;
            while(pos < size){
                List<float[]> bucket;
                int[] userIds;
                if(size - pos > capacity){
                    bucket = new LinkedList<>();
                    userIds = new int[capacity];
                }else{
                    bucket = new LinkedList<>();
                    userIds = new int[size - pos];
                }
                // Feature vector and user id are taken from the same item in the same step, which
                // keeps bucket positions and id positions aligned.
                for(int i = 0; i < userIds.length; i++){
                    bucket.add(mipsFaceProNative.byteArrayToFloatArray(featuresType.get(pos).getFeature()));
                    userIds[i] = featuresType.get(pos).getFeatureUserID();
                    pos++;
                }
                if(bucket != null && userIds != null){
                    featureBuckets.add(bucket);
                    boxQueue.add(userIds);
                }
            }
            for(int i = 0; i < featureBuckets.size(); i++){
                Log.i("yunboa","refreshSTFeatureList2 mSTfeaturelist.size() :"+featureBuckets.size()+" ,i :"+i+" , user count: "+featureBuckets.get(i).size());
            }
        }
    }

    /**
     * With dbQueryMode 1 the count is the sum of all in-memory bucket sizes; otherwise it is
     * dbFaceCount, or 0 when no dbManager is set.
     */
    @Override
    public int mipsGetDbFaceCnt() {
        int count = 0;
        if(dbQueryMode == 1){
            if(featureBuckets != null){
                for(int i = 0; i < featureBuckets.size(); i ++){
                    count += featureBuckets.get(i).size();
                    Log.d("yunboa","mipsGetDbFaceCnt2 i:"+i+" , count:"+count);
                }
            }
        }else{
            if(dbManager != null){
                count = dbFaceCount;
            }
        }

        return count;
    }
    @Override
    public Bitmap[] mipsGetFaceBitmap() {
        return new Bitmap[0];
    }


    /**
     * Clears the buckets, ids and cache, then reloads priorities 1 to 3 in order, so priority-1
     * buckets come first and featureCache index priority-1 matches. The lock is taken once per
     * priority, so other threads can run between groups.
     */
    private void reloadFeatureBuckets(){
        if(featureBuckets == null || boxQueue == null){
            return;
        }

        if(featureBuckets.size() > 0){
            featureBuckets.clear();
        }
        if(boxQueue.size() > 0){
            boxQueue.clear();
        }
        if(featureCache != null && featureCache.size() > 0){
            featureCache.clear();
        }
        Log.e("yunboa","after clear mSTfeaturelist size :"+featureBuckets.size()+" mSTuserID size :"+ boxQueue.size());

        for(int priority = 1; priority <= 3; priority++){
            //因T18db因优先级分为三套，需要归组，重新构建
            featureLock.lock();
            List<FeatureInfoItem> featuresType = dbManager.getAllFeatureInfosLivenessByType(priority);
            featureCache.add(featuresType);
            buildFeatureBuckets(featuresType, priority);
            Log.e("yunboa","update mSTfeaturelist and mSTuserID :"+priority +", size:"+featuresType.size() );
            featureLock.unlock();
        }
    }




    public void mipsSetSimilaritySetThrehold(float v) {
        scoreFloor = v;
    }
    public float mipsGetSimilaritySetThrehold() {
        return scoreFloor;
    }
    /**
     * Priority 1 returns the size of bucket currentBucketIndex. Priority 2 sums the existing
     * buckets 1 to 4 and targets the last one below bucketCapacity. Priority 3 returns the size of
     * bucket lowPriorityBucketIndex. A missing bucket gives 0 and leaves the target unchanged.
     * Example: buckets 1 to 3 holding 3000, 3000 and 1200 give 7200, with target bucket 3 at
     * offset 1200.
     */
    private int countBucketFaces(int priority){
        int count = 0;

        int bucketCount = 0;
        if(featureBuckets != null){
            bucketCount = featureBuckets.size();
        }
        if(priority == 1){
            if(bucketCount > 0 && featureBuckets.get(currentBucketIndex) != null ){
                targetBucketIndex = currentBucketIndex;
                count = featureBuckets.get(currentBucketIndex).size();
                targetBucketOffset = count;
                return count;
            }
        }else if(priority == 2){
            for(int i = firstMidBucketIndex; i <= lastMidBucketIndex; i++){
                if(bucketCount > i && featureBuckets.get(i) != null ){
                    count += featureBuckets.get(i).size();
                    if(featureBuckets.get(i).size() < bucketCapacity){
                        targetBucketIndex = i;
                        targetBucketOffset = featureBuckets.get(i).size();
                    }
                }
            }
            return count;
        }else if(priority == 3){
            if(bucketCount > lowPriorityBucketIndex && featureBuckets.get(lowPriorityBucketIndex) != null ){
                targetBucketIndex = lowPriorityBucketIndex;
                count = featureBuckets.get(lowPriorityBucketIndex).size();
                targetBucketOffset = count;
                return count;
            }
        }
        return count;
    }

    /**
     * Here type is the zero-based featureCache index (priority-1). A linear search returns the
     * first item with the id, or null when the group or the id is absent.
     */
    private FeatureInfoItem findFeatureItemByUserId(int userID, int type){
        if(featureCache != null && featureCache.size() > 0){
            if(featureCache.size() > type && type >= 0){
                int size = featureCache.get(type).size();
                List<FeatureInfoItem> featureInfoItems = featureCache.get(type);

                int i = 0;
                for(i=0;i<size;i++){
                    if(userID == featureInfoItems.get(i).getFeatureUserID()){
                        return featureInfoItems.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same zero-based lookup as findFeatureItemByUserId; sets the first match's similarity string
     * in memory only and returns 1, or -1 if it is not found.
     */
    private int updateSimilaritySetByUserId(int userID, int type, String similaritySet){
        int result = -1;
        if(featureCache != null && featureCache.size() > 0){
            if(featureCache.size() > type && type >= 0){
                int size = featureCache.get(type).size();
                Log.e("yunboa","updateSimilaritySetInfoByUserId user id :"+userID + ", type:"+type+",count:"+size );
                List<FeatureInfoItem> featureInfoItems = featureCache.get(type);

                int i = 0;
                for(i = 0; i < size; i++){
                    FeatureInfoItem item = featureInfoItems.get(i);
                    if(userID == item.getFeatureUserID()){
                        Log.e("yunboa","updateSimilaritySetInfoByUserId found !!! , id:"+userID);
                        item.setmFeatureSimilaritySet(similaritySet);
                        featureCache.get(type).set(i, item);
                        return 1;
                    }
                }
            }
        }

        return result;

    }
}

package com.brivilin.facesdk;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
    人脸追踪 + 对比 子类v2版本
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
    // bgr24 :3 channels
    // bgr32 , bgra,bgrx: 4 channels
    // android bitmap: 4 channels
    int channelCount = 3;

    int detectMode = 1;
    private int trackState;
    /**
     * featureLock guards feature extraction, comparison and database calls; detectLock guards
     * detect_v; trackLock guards track. Detection on one thread can therefore overlap with
     * extraction on another.
     */
    Lock featureLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    /**
     * faceDbManager and faceProNative are static, so every instance shares one database manager
     * and one native wrapper.
     */
    static FaceSearchDBManager faceDbManager = null;
    private mipsHandleResult trackHandle;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    //最低相似度阈值
    float similarityThreshold = 0.83f;
    //检测得分阈值
    private float minScore = 0.5f;

    /**
     * This threshold is used by the detect-mode NV21 path and by isValidFace; the tracking path
     * uses minScore.
     */
    private float detectScoreThreshold = 0.7f;
    /**
     * minFaceWidth applies to bitmap input and to isValidFace; the NV21 paths use
     * faceWidthThreshold instead.
     */
    private int minFaceWidth = 90;
    private float eyeThreshold2 = 15;


    int detectFaceLimit = 5;

    private float maxPitchAngle = 15f;
    private float attrScoreThreshold = 15.f;
    int bufferSize = 2048;
    //人脸最小宽度阈值
    private int faceWidthThreshold = 100;

    /**
     * These two values are used together as a pixel-count cap for bitmap input, not as separate
     * limits on each side.
     */
    private int maxBitmapWidth = 4096, maxBitmapHeight = 2688;

    static mipsFaceProNative faceProNative;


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

    //allFeatureList是所有日常 查询命中次数表
    List<List> allFeatureList = new ArrayList<>();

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

        mipsFaceFeature feature2 = null;

        trackLock.lock();
        // The row stride passed is image_width, matching an NV21 luma plane with one byte per
        // pixel and no row padding.
        mipsDetectResults results = faceProNative.track(trackHandle.getHandle(), nv21,
                channelCount,
                image_width, image_height, image_width, detectMode);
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
                // Tracking mode accepts faces with a score from minScore (0.5) and a width from
                // faceWidthThreshold (100). Of those, the widest face wins, and on equal widths
                // the first one found is kept.
                if (facesdetect.get(i).getScore() < minScore) continue;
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
                feature2 = new mipsFaceFeature(null, facesdetect.get(maxDetectIndex).getRect());
                feature2.mScore = facesdetect.get(maxDetectIndex).getScore();
                feature2.ID = facesdetect.get(maxDetectIndex).getId();
                feature2.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                feature2.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                feature2.mRoll = facesdetect.get(maxDetectIndex).getRoll();
                // Only needFeature == 0 runs feature extraction. Any other value returns the rect,
                // score, id and pose with a null feature.
                if (needFeature == 0){
                    byte[] feature = null;
                    long featureStartTime = System.currentTimeMillis();
                    // featureLock serialises feature extraction with feature comparison and
                    // database access, so extraction waits while a search holds the lock.
                    featureLock.lock();
                    float[] floatfeature = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), nv21,
                            channelCount,
                            image_width, image_height,
                            image_width, facesdetect.get(maxDetectIndex).getPointsArray(),
                            facesdetect.get(maxDetectIndex).getRect(), 1).getFeature();
                    if (floatfeature != null) {
                        // Features are kept as bytes; the compare methods turn them back into
                        // floats with byteArrayToFloatArray.
                        feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                    }
                    featureLock.unlock();
                    long featureEndTime = System.currentTimeMillis();
                    long featureCostTime = featureEndTime - featureStartTime;
                    Log.d("timedebug:","feature: " + featureCostTime);

                    feature2.mfaceFeature = feature;
                }
                return feature2;
            }
        }

      // This point is reached only when no face qualified. When a face is found, the method
      // returns above without clearing the list.
      if (facesdetect != null) {
          facesdetect.clear();
      }

        return feature2;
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

        mipsFaceFeature feature2 = null;

        detectLock.lock();
        mipsDetectResults results = faceProNative.detect_v(detectHandle.getHandle(),detectHandle.getHandle2(),nv21,
                channelCount,
                image_width, image_height,image_width, detectMode);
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
                if (facesdetect.get(i).getScore() < detectScoreThreshold) continue;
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
                        channelCount,
                        image_width, image_height,
                        image_width,facesdetect.get(maxDetectIndex).getPointsArray(),
                        facesdetect.get(maxDetectIndex).getRect(), detectMode).getFeature();
                if (floatfeature != null) {
                    feature = mipsFaceProNative.floatArrayToByteArray(floatfeature);
                }
                featureLock.unlock();
                long featureEndTime = System.currentTimeMillis();
                long featureCostTime = featureEndTime - featureStartTime;
                Log.d("timedebug:","feature: " + featureCostTime);

                feature2 = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                feature2.mScore = facesdetect.get(maxDetectIndex).getScore();
                feature2.ID= facesdetect.get(maxDetectIndex).getId();
                feature2.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                feature2.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                feature2.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return feature2;
    }

    /**
     * The checks run in this order: width, score, roll, yaw, pitch. The first failure is logged
     * and ends the check. The limits are inclusive, so a width of exactly 90 or an angle of
     * exactly 15 passes.
     */
    private boolean isValidFace(mipsDetectResult detectResult) {
        if (detectResult.getRect().width() < minFaceWidth ) {
            Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + detectResult.getRect().width() + " , threshold: " + minFaceWidth);
            return false;
        }
        if (detectResult.getScore() < detectScoreThreshold ) {
            Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + detectResult.getScore() + " , threshold: " + detectScoreThreshold);
            return false;
        }

        // attrScoreThreshold serves as the roll limit here.
        if (Math.abs(detectResult.getRoll()) > attrScoreThreshold) {
            Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + detectResult.getRoll() + " , threshold: " + attrScoreThreshold);
            return false;
        }

        // eyeThreshold2 serves as the yaw limit here.
        if (Math.abs(detectResult.getYaw()) > eyeThreshold2) {
            Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + detectResult.getYaw() + " , threshold: " + eyeThreshold2);
            return false;
        }

        if (Math.abs(detectResult.getPitch()) > maxPitchAngle) {
            Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + detectResult.getPitch() + " , threshold: " + maxPitchAngle);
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
        mipsFaceFeature feature2 = null;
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
        // The channel code 5 and mode 1 are fixed here and are not taken from channelCount or
        // detectMode.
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
                // needs a width of at least minFaceWidth (90).
                if (bypassFaceValidation || isValidFace(detectResult1)) {
                    goodFaceCount++;
                    // 根据最大的脸，找到最合适的一张脸
                    if (facesdetect.get(i).getRect().width() > width_maxdetect
                            && facesdetect.get(i).getRect().width() >= minFaceWidth)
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

                feature2 = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                feature2.mScore = facesdetect.get(maxDetectIndex).getScore();
                feature2.ID= facesdetect.get(maxDetectIndex).getId();
                feature2.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                feature2.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                feature2.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return feature2;
    }

    /**
     *   获取人脸特征
     * @param bitmapOrg  android bitmap data
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmapOrg) {
        List<mipsDetectResult> facesdetect = null;
        mipsFaceFeature feature2 = null;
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
                            && facesdetect.get(i).getRect().width() >= minFaceWidth)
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

                feature2 = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                feature2.mScore = facesdetect.get(maxDetectIndex).getScore();
                feature2.ID= facesdetect.get(maxDetectIndex).getId();
                feature2.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                feature2.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                feature2.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return feature2;
    }

    /**
     *   获取人脸特征（不校验人脸质量，只要求最小宽度）
     * @param bitmapOrg  android bitmap data
     * @return  mipsFaceFeature，未找到合格人脸时为 null
     */
    public mipsFaceFeature mipsGetFeatureVIP(Bitmap bitmapOrg) {
        List<mipsDetectResult> facesdetect = null;
        mipsFaceFeature feature2 = null;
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
                        && facesdetect.get(i).getRect().width() >= minFaceWidth)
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

                feature2 = new mipsFaceFeature(feature,facesdetect.get(maxDetectIndex).getRect());
                feature2.mScore = facesdetect.get(maxDetectIndex).getScore();
                feature2.ID= facesdetect.get(maxDetectIndex).getId();
                feature2.mYaw = facesdetect.get(maxDetectIndex).getYaw();
                feature2.mPitch = facesdetect.get(maxDetectIndex).getPitch();
                feature2.mRoll = facesdetect.get(maxDetectIndex).getRoll();
            }
        }

        if (facesdetect != null) {
            facesdetect.clear();
        }

        return feature2;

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


    int bufferHeight = 0;
    @Override
    public void mipsVerifyInit() {
    }


    int pendingIndex = 0;
    int frameCount = 0;
    int errorCount2 = 0;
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

}

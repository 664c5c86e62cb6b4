package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase
{
    /**
     * faceLibrary and dbManager are static, so every instance shares one native library object and
     * one database manager.
     */
    static FaceLibrary      faceLibrary = null;
    private HandleResult    trackHandle = null;
    HandleResult detectorHandle = null;
    HandleResult verifyHandle = null;
 int trackMode = 3;
    int mode = 1;
    private FarnebackOpticalFlow opticalFlow;
    private int frameState = 0;
    private int recordCount = 0;
    Lock dbLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    private Lock searchLock = new ReentrantLock();
    float similarityThreshold = 0.83f;
  private float blinkThreshold = 0.5f;
    private float         detectScoreThreshold = 0.7f;
    private int            minFaceWidth = 90;
    private float         maxYaw2 = 10.0f;
    private float         maxPitch = 10.0f;
    private float         maxRoll2 = 10.0f;
    private int         angleLimit = 90;

    /**
     * frameBufferSize times imageSizeLimit bounds the pixel count accepted from a Bitmap.
     */
    private int frameBufferSize = 4096;
    private int            imageSizeLimit = 2688;
    int errorCount = 0;
    private List<FeatureInfoItem> featureList;
    List<List> featureGroups = new ArrayList<>();
    List<String[]> featureBatches = new LinkedList<>();
    List<int[]> indexList = new LinkedList<>();
    private int maxDbFaceCount = 20000;
    private int initTimeout = 20000;
    static FaceSearchDBManager dbManager = null;
    private List<FeatureInfoItem>[] featureListArray;
    private int dbMode2 = 0;
    private int dbFaceCount = 0;
    private int freeGroupIndex = -1;
    private int freeIndex = -1;
    int auxCount = 0;
    int auxIndex = 0;
    List<mipsDeleteResult> deleteResults = new ArrayList<>();

    @Override
    public mipsFaceFeature mipsGetFeature(byte[] frame,
                                           int frameWidth,
                                           int frameHeight,
                                           int featureAsync)
    {
        mipsFaceFeature feature = null;

        if (frame == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;

        List<DetectResult> mfDetectResult = null;

        byte[] faceFeature = null;

        trackLock.lock();
        // The stride passed is frameWidth, so rows in frame must lie frameWidth bytes apart for
        // trackMode.
        mfDetectResult = faceLibrary.track(trackHandle.getHandle(), frame, trackMode,
                frameWidth,
                frameHeight,
                frameWidth,
                mode).getDetectResults();
        trackLock.unlock();

        if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                // Faces scoring below blinkThreshold (0.5) or narrower than angleLimit (90) are
                // skipped on this tracking path. The detect paths use detectScoreThreshold
                // instead.
                if ((((DetectResult)mfDetectResult.get(i)).getScore() < blinkThreshold)
                        || (((DetectResult)mfDetectResult.get(i)).getRect().width() < angleLimit))
                {
                    continue;
                }

                detectedfaceNum ++;
                // The widest remaining face wins. Because the comparison is strict, the earliest
                // face keeps the slot on equal widths.
                if ((((DetectResult)mfDetectResult.get(i)).getRect().width() > maxFaceWidth)
                        && (((DetectResult)mfDetectResult.get(i)).getRect().width() >= angleLimit))
                {
                    maxFaceWidth = ((DetectResult)mfDetectResult.get(i)).getRect().width();
                    if (maxFaceWidth >= angleLimit) {
                        maxFaceWidthIdx = i;
                    }


                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                feature = new mipsFaceFeature(null, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
                // With featureAsync other than 0, only the rectangle, score, id and pose are
                // filled in, and mfaceFeature stays null.
                if (featureAsync==0) {

                    // Feature extraction runs under dbLock, the same lock used for comparison and
                    // search, so all calls on the verify handle are serialized.
                    dbLock.lock();
                    String featureString = faceLibrary
                            .verifyGetFeature(verifyHandle.getHandle(), frame, trackMode, frameWidth, frameHeight, frameWidth,
                                    mfDetectResult.get(maxFaceWidthIdx)).getString();
                    if (featureString != null) {
                        // The feature string becomes bytes in the platform default charset.
                        // compareFeatures turns them back with new String in that same charset, so
                        // both ends must keep using it for the round trip to hold.
                        faceFeature = featureString.getBytes();
                    }
                    dbLock.unlock();
                    feature.mfaceFeature = faceFeature;
                }
                return feature;
            }

      }



        // Reaching this point means no face qualified, and null is returned.
        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    @Override
    public mipsFaceFeature mipsGetFeature(byte[] buf,
                                             int frameWidth,
                                             int frameHeight)
    {
        mipsFaceFeature feature = null;

        if (buf == null)
            return null;
        if (detectorHandle == null)
            return null;

        if (detectorHandle.getHandle() == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;


        List<DetectResult> mfDetectResult = null;

   detectLock.lock();
        mfDetectResult = faceLibrary.detect(detectorHandle.getHandle(), buf, trackMode,
             frameWidth,
             frameHeight,
             frameWidth,
             mode).getDetectResults();
        detectLock.unlock();
 // The detect path accepts only faces scoring at least detectScoreThreshold (0.7) and at least
 // angleLimit wide.
 if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                if ((((DetectResult)mfDetectResult.get(i)).getScore() < detectScoreThreshold)
                        || (((DetectResult)mfDetectResult.get(i)).getRect().width() < angleLimit)
                )
                {
                    continue;
                }

                detectedfaceNum ++;
                if ((((DetectResult)mfDetectResult.get(i)).getRect().width() > maxFaceWidth)
                        && (((DetectResult)mfDetectResult.get(i)).getRect().width() >= angleLimit)
                )
                {
                    maxFaceWidth = ((DetectResult)mfDetectResult.get(i)).getRect().width();
                    maxFaceWidthIdx = i;
                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                byte[] faceFeature = null;
                dbLock.lock();
                String featureString = faceLibrary.verifyGetFeature(verifyHandle.getHandle(), buf, trackMode, frameWidth, frameHeight, frameWidth,
                        mfDetectResult.get(maxFaceWidthIdx)).getString();
                if (featureString != null) {
                    faceFeature = featureString.getBytes();
                }
                dbLock.unlock();

                feature = new mipsFaceFeature(faceFeature, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
            }
        }
        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    /**
     * A face passes when it is at least minFaceWidth (90) wide and scores at least 0.7. Each of
     * roll, yaw and pitch must be within plus or minus 10. The bounds are inclusive, so a yaw of
     * exactly 10 passes.
     */
    private boolean isFaceQualified(DetectResult detectRet)
    {
        if (detectRet.getRect().width() < minFaceWidth)
        {
            Log.i("mipsFaceTrackLivenessV1", "face width error , width :" + detectRet.getRect().width() + " , threshold: " + minFaceWidth);
            return false;
        }
        if (detectRet.getScore() < detectScoreThreshold) {
            Log.i("mipsFaceTrackLivenessV1", "face score error , score :" + detectRet.getScore() + " , threshold: " + detectScoreThreshold);
            return false;
        }

        if (Math.abs(detectRet.getRoll()) > maxRoll2) {
            Log.i("mipsFaceTrackLivenessV1", "face Roll rect error , value :" + detectRet.getRoll() + " , threshold: " + maxRoll2);
            return false;
        }
        if (Math.abs(detectRet.getYaw()) > maxYaw2) {
            Log.i("mipsFaceTrackLivenessV1", "face Yaw rect error , value :" + detectRet.getYaw() + " , threshold: " + maxYaw2);
            return false;
        }
        if (Math.abs(detectRet.getPitch()) > maxPitch) {
            Log.i("mipsFaceTrackLivenessV1", "face Pitch rect error , value :" + detectRet.getPitch() + " , threshold: " + maxPitch);
            return false;
        }

        return true;
    }

    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap, boolean skipQualityCheck)
    {
        mipsFaceFeature feature = null;

        if (bitmap == null)
            return null;
        if (detectorHandle == null)
            return null;

        if (detectorHandle.getHandle() == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;

        // The pixel limit is 4096 * 2688 = 11,010,048. A larger bitmap returns null before any
        // conversion.
        if ((bitmap.getWidth() *  bitmap.getHeight()) > (frameBufferSize * imageSizeLimit)) {
            Log.i("mipsFaceTrackLivenessV1", "bitmap.getWidth() * bitmap.getHeight()) > " + frameBufferSize + "*" + imageSizeLimit);
            return null;
        }



        List<DetectResult> mfDetectResult = null;
        byte[] buf = bitmapToBgrBytes(bitmap);

        if (buf == null) {
            return null;
        }


   detectLock.lock();
        // image data is 3 bytes per pixel, so the stride is width * 3
        mfDetectResult = faceLibrary.detect(detectorHandle.getHandle(), buf, 5,
             bitmap.getWidth(),
             bitmap.getHeight(),
             bitmap.getWidth() * 3,
             1).getDetectResults();
        detectLock.unlock();

      if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            DetectResult detectRet;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                detectRet = mfDetectResult.get(i);
                // With skipQualityCheck set, every face is counted, but only faces at least
                // minFaceWidth wide can be selected below.
                if (!skipQualityCheck) {

                    if (!isFaceQualified(detectRet)) {
                        continue;
                    }
                }

                detectedfaceNum ++;
                if ((((DetectResult)mfDetectResult.get(i)).getRect().width() > maxFaceWidth)
                        && (((DetectResult)mfDetectResult.get(i)).getRect().width() >= minFaceWidth)
                )
                {
                    maxFaceWidth = ((DetectResult)mfDetectResult.get(i)).getRect().width();
                    maxFaceWidthIdx = i;
                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                byte[] faceFeature = null;
                dbLock.lock();
                // Extraction must use the same buffer, format 5 and stride as detection, because
                // the chosen DetectResult describes that image.
                String featureString = faceLibrary.verifyGetFeature(verifyHandle.getHandle(), buf, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3,
                        mfDetectResult.get(maxFaceWidthIdx)).getString();
                if (featureString != null) {
                    faceFeature = featureString.getBytes();
                }
                dbLock.unlock();
                feature = new mipsFaceFeature(faceFeature, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
            }
        }

        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    /**
     * This overload always applies isFaceQualified.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap)
    {
        mipsFaceFeature feature = null;

        if (bitmap == null)
            return null;
        if (detectorHandle == null)
            return null;

        if (detectorHandle.getHandle() == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;

        if ((bitmap.getWidth() *  bitmap.getHeight()) > (frameBufferSize * imageSizeLimit)) {
            Log.i("mipsFaceTrackLivenessV1", "bitmap.getWidth() * bitmap.getHeight()) > " + frameBufferSize + "*" + imageSizeLimit);
            return null;
        }



        List<DetectResult> mfDetectResult = null;
        byte[] buf = bitmapToBgrBytes(bitmap);

        if (buf == null) {
            return null;
        }


        detectLock.lock();
        mfDetectResult = faceLibrary.detect(detectorHandle.getHandle(), buf, 5,
             bitmap.getWidth(),
             bitmap.getHeight(),
             bitmap.getWidth() * 3,
             1).getDetectResults();

        detectLock.unlock();

      if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            DetectResult detectRet;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                detectRet = mfDetectResult.get(i);



                if (!isFaceQualified(detectRet)) {
                    continue;
                }


                detectedfaceNum ++;
                if ((((DetectResult)mfDetectResult.get(i)).getRect().width() > maxFaceWidth)
                        && (((DetectResult)mfDetectResult.get(i)).getRect().width() >= minFaceWidth)
                )
                {
                    maxFaceWidth = ((DetectResult)mfDetectResult.get(i)).getRect().width();
                    maxFaceWidthIdx = i;
                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                byte[] faceFeature = null;
                dbLock.lock();
                String featureString = faceLibrary.verifyGetFeature(verifyHandle.getHandle(), buf, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3,
                        mfDetectResult.get(maxFaceWidthIdx)).getString();
                if (featureString != null) {
                    faceFeature = featureString.getBytes();
                }
                dbLock.unlock();
                feature = new mipsFaceFeature(faceFeature, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
            }
        }

        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    private float compareFeatures(byte[] feature1, byte[] feature2)
    {
        // A missing feature scores 0.0001, which is below any usable threshold, so a null feature
        // never counts as a match.
        float sim = 0.0001f;
        if ((feature1 == null) || (feature2 == null))
        {
            return sim;
        }
        dbLock.lock();
       sim = faceLibrary.verifyCompareFeature(verifyHandle.getHandle(), new String(feature1), new String(feature2)).getFloat();
        dbLock.unlock();
        return sim;
    }

@Override
    public void mipsVerifyInit()
    {

    }

    @Override
    public int mipsVerifyInFaceDB(byte[] buf, int width, int height)
    {
        int[] userIds = new int[4];
        float[] attrParams = new float[4];
        mipsFaceFeature faceFeature = null;

        if (buf == null)
        {
            return -1;
        }
        // Return codes: -1 null buffer, -2 no qualifying face, -3 no database match at or above
        // similarityThreshold, otherwise the matched userID.
        faceFeature = mipsGetFeature(buf, width, height);
        if (faceFeature == null) {
            return -2;
        }
      // dbLock is a ReentrantLock, so code under searchFeature may take it again without blocking
      // itself.
      dbLock.lock();
       mipsSearchResult searchResult = searchFeature(faceFeature.mfaceFeature);
        dbLock.unlock();

        if (searchResult!=null&&searchResult.score >= similarityThreshold) {
            return searchResult.userID;
        }else{
            return -3;
        }

    }

    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature faceFeature)
    {
        if (faceFeature == null) {
            return -1;
        }
        if (faceFeature.mfaceFeature == null) {
            return -2;
        }
        dbLock.lock();
        mipsSearchResult searchResult = searchFeature(faceFeature.mfaceFeature);
        dbLock.unlock();

        if (searchResult!=null&&searchResult.score >= similarityThreshold) {
            return searchResult.userID;
        }else{
            return -3;
        }

    }

    @Override
    public int mipsVerifyID(byte[] buf, int width, int height, Bitmap bitmap)
    {
        mipsFaceFeature faceFeature1 = null;
        mipsFaceFeature faceFeature2 = null;
        float sim = 0.0f;

        if (buf == null || bitmap == null)
        {
            return -1;
        }
        boolean isValid = true;
        // The validity state is read only while recordCount is 0, and otherwise stays true. An
        // invalid state forces 0 even when the faces match.
        if (recordCount == 0) {
            isValid = FileUtil.getValidState();
        }
        faceFeature1 = mipsGetFeature(buf, width, height);

        if (faceFeature1 == null) {
            return -2;
        }
        faceFeature2 = mipsGetFeature(bitmap);
        if (faceFeature2 == null) {
            return -3;
        }
      sim = compareFeatures(faceFeature1.mfaceFeature, faceFeature2.mfaceFeature);

        // The comparison is inclusive, so a similarity of exactly 0.83 counts as the same person.
        if (sim>= similarityThreshold&&isValid) {
            return 1;
        }else {
            return 0;
        }

    }

    @Override
    public int mipsDetectOneFrame(byte[] frame, int frameWidth, int frameHeight)
    {
        return 0;
    }

    @Override
    public float mipsVerifyID(mipsFaceFeature faceFeature1, mipsFaceFeature faceFeature2)
    {
        // -1.0 marks missing input and is kept apart from any similarity value returned by
        // compareFeatures.
        if (faceFeature1 == null || faceFeature1.mfaceFeature == null
                || faceFeature2 == null || faceFeature2.mfaceFeature == null)
        {
            return -1.0f;
        }
        return compareFeatures(faceFeature1.mfaceFeature, faceFeature2.mfaceFeature);
    }

    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] frame, int frameWidth, int frameHeight)
    {
        return null;
    }

    @Override
    public void mipsResetTracker(int x, int y, int width, int height, int mask)
    {
    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters()
    {
            return null;

    }

    @Override
    public String mipsGetTrackerStatus(int magic)
    {
        return null;
    }

    @Override
    public void mipsEnableMirrorFrame()
    {
    }

    @Override
    public void mipsDisableMirrorFrame()
    {
    }

    @Override
    public void mipsSetMirrorFrameNum(int num)
    {
        return;
    }

    @Override
    public int mipsGetMirrorFrameNum()
    {
        return 0;
    }

    /**
     * Return codes: 0 added, -1 null feature, -2 no verify handle, -3 negative or already used id,
     * -10 database full at maxDbFaceCount (20000), -9 insert failed. When dbMode2 is not 1, the
     * item is only appended to featureList in memory.
     */
    @Override
    public int addOneFaceToDB(Context context, byte[] faceFeature, int userId) {

        int resultCode = -1;
        if ( verifyHandle == null || verifyHandle.getHandle() == null ) {
            Log.i("mipsFaceTrackLivenessV1", "verify is null");
            resultCode = -2;
            return resultCode;
        }
        if ( faceFeature == null ){
            Log.i("mipsFaceTrackLivenessV1", "feature is null");
            resultCode = -1;
            return resultCode;
        }

        // checkVipIdUnique returns true when the id is free, so false means a duplicate.
        if ( userId < 0 || !checkVipIdUnique(userId) ) {
            Log.i("mipsFaceTrackLivenessV1", "idxInFaceDB < 0:" + userId);
            resultCode = -3;
            return resultCode;
        }
        if ( mipsGetDbFaceCnt() >= maxDbFaceCount) {
            resultCode = -10;
            return resultCode;
        }
        int batchCount = -1;
        int groupIndex = -1;

        // Group 1 is used while it holds fewer than initTimeout (20000) users or no batches exist
        // yet. Otherwise groupIndex stays -1 when passed to assignFeatureGroup.
        if ((featureBatches == null) || (featureBatches.size() <= 0) )
        {
            groupIndex = 1;
        }
        else
        {
            batchCount = getUserListCount(1);

            if (batchCount < initTimeout) {
                groupIndex = 1;
            }
        }



        Date date   = new Date();
        // A local formatter per call keeps the non-thread-safe SimpleDateFormat from being shared.
        // It yields local time, such as 20240101-08:30:00.
        SimpleDateFormat formatter  = new SimpleDateFormat( "yyyyMMdd-HH:mm:ss" );
        String faceUpdateTime = formatter.format(date);


        FeatureInfoItem featureInfoItem = new FeatureInfoItem(faceFeature, userId, groupIndex, "[]", Integer.toString(userId), faceUpdateTime);

        boolean long_ret = true;
        if (dbMode2==1) {
            dbLock.lock();
            // The database insert comes first. If it fails, the in-memory groups are not touched
            // and the method returns -9.
            long_ret = dbManager.insertFeatureInfos(featureInfoItem);
            if ( long_ret )
            {
                if (assignFeatureGroup(groupIndex, featureInfoItem, batchCount) == 1){

                    if ((freeGroupIndex >= 0) && (freeIndex >= 0)) {
                        if ((featureBatches != null) && (featureBatches.size() >= freeGroupIndex + 1) && (indexList != null) && (indexList.size() >= freeGroupIndex + 1)) {
                            // rebuild the search batches from all feature groups
                            searchLock.lock();
                            featureBatches.clear();
                            indexList.clear();
                            if (featureGroups != null && featureGroups.size() > 0) {
                                long startTime = System.currentTimeMillis();
                                for (int i = 0; i < featureGroups.size(); i++) {
                                    List<FeatureInfoItem> featureInfoHashMap = featureGroups.get(i);
                                    if ((featureInfoHashMap != null) && featureInfoHashMap.size() > 0) {
                                        // Group i in featureGroups is refreshed as batch number i
                                        // + 1, keeping batch numbers 1-based.
                                        refreshFeatureList(featureInfoHashMap, i + 1);
                                    }
                                }
                            }
                            searchLock.unlock();
                        }
                        // The free slot is reset so the next add does not rebuild the batches
                        // again unless assignFeatureGroup reports a new slot.
                        freeGroupIndex = -1;
                        freeIndex = -1;

                    }
                }
            }
            dbLock.unlock();
        }
        else {
            long_ret = true;
            featureList.add(featureInfoItem);
        }


        if (long_ret) {
            resultCode = 0;
        } else {
            resultCode = -9;
        }


        return resultCode;
    }


    @Override
    public int deleteOneFaceFrDB(Context context, int idxInFaceDB) {
        boolean db_ret = false;
        int resultCode = -1;

        if ( verifyHandle == null || verifyHandle.getHandle() == null ) {
            Log.i("mipsFaceTrackLivenessV1", "verify is null");
            resultCode = -1;
            return resultCode;
        }
        if ( idxInFaceDB < 0 ) {
            resultCode = -1;
            return resultCode;
        }
        int priority = 0;
        if (dbMode2==1) {
            dbLock.lock();
            priority = removeUserFromList(idxInFaceDB);

            // A priority of -1 means the id was not found, so the database is left untouched and
            // the method returns -1.
            if (priority != -1) {
                db_ret = dbManager.removeFeatureInfo(idxInFaceDB);
                if (!db_ret) {
                    resultCode = -1;
                    // dbLock must be released before this early return, or every later database
                    // call would block.
                    dbLock.unlock();
                    return resultCode;
                } else {
                    // Groups are numbered from 1 and featureGroups is 0-based, so priority 1 maps
                    // to featureGroups index 0.
                    removeFeatureFromGroup(idxInFaceDB, priority - 1);
                }

            }
            dbLock.unlock();

        }

        if ( db_ret ) {
            resultCode = 0;
        }
        else {
            resultCode = -1;
        }

        return resultCode;
    }

    /**
     * deleteResults is a shared field that each call clears and refills, so callers get the same
     * list instance back. Its contents are replaced by the next bulk delete.
     */
    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] idxInFaceDB) {

        int priority = 0;

        // Bulk delete needs database mode and at least one id, and returns null otherwise.
        if (dbMode2!=1 || idxInFaceDB == null || idxInFaceDB.length <=0) {

            return null;
        }


        if (deleteResults != null && deleteResults.size() > 0)
            deleteResults.clear();

        String usersToDelete = "";
        for (int i=0; i<idxInFaceDB.length; i++)
        {
            int idx = idxInFaceDB[i];

            // Every id is added to the comma list, skipped ones included. For input [5, 7] the
            // list is "5,7".
            usersToDelete += idx ;
            if (i != idxInFaceDB.length - 1) {
                usersToDelete += ",";
            }

            // A unique id is not in the database, so it is reported as -1 and skipped. It is still
            // part of usersToDelete.
            if (checkVipIdUnique(idx)) {
                deleteResults.add(new mipsDeleteResult(idx,-1));
                continue;
            }


            dbLock.lock();
            priority = removeUserFromList(idx);

            Log.d("yunboa", "deleteOneFaceFrDB getUserPriorityByUserId: " + priority + ",idxInFaceDB:" + idx);

            // priority is the 1-based group number, or -1 when the user is not in the in-memory
            // lists. Memory and dbFaceCount are updated per id here, before the single database
            // call below.
            if (priority != -1) {

                dbFaceCount--;
                removeFeatureFromGroup(idx, priority - 1);
                dbLock.unlock();

            } else {
                dbLock.unlock();
                deleteResults.add(new mipsDeleteResult(idx,-3));
            }
        }

        dbLock.lock();
        boolean bulkDeleteRet = dbManager.bulkDelete(usersToDelete);

        Log.d("yunboa", "bulkDeleteFaces ret:" + bulkDeleteRet);
        // When the database delete fails, every requested id gets a -2 entry. An id that already
        // has a -1 or -3 entry then appears twice. Ids that were removed successfully get no entry
        // otherwise.
        if (!bulkDeleteRet)
        {
            if (idxInFaceDB != null && idxInFaceDB.length > 0) {
                for (int i = 0; i < idxInFaceDB.length; i++) {
                    int idx = idxInFaceDB[i];
                    deleteResults.add(new mipsDeleteResult(idx, -2));
                }
            }
        }
        dbLock.unlock();



        return deleteResults;
    }

}

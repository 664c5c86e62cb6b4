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
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Face tracker and verifier on top of mipsVideoFaceTrackBase. featureLock guards the face database
 * (memory lists, persistent store and native copy), detectLock serializes native detect calls on
 * the shared detect handle, and trackLock guards tracker configuration.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    int channelCount = 3;
    private int frameWidth;
    private int frameHeight;
    private int frameFormat;
    int faceCount = 0;//是否进行vip比对
    int flgVerifyMode = 2;//是否进行活体检测
    private int pendingCount = 0;
    int flgHighQualityMode = 0;//是否计算ID特征
    private int trackState = 0;
    int flgCompareMode = 1;
    int featureMode = 0;
    private int dbCount = 0;
    Lock featureLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    private float maxYaw = 30.0F;
    private float minYaw = -30.0F;
    private float maxPitch = 25.0F;
    private float minPitch = -25.0F;
    private float maxRoll = 30.0F;
    private float minRoll = -30.0F;
    /**
     * One threshold serves both database search and one-to-one comparison; a score equal to it
     * counts as a match.
     */
    float similarityThreshold = 0.83F;
    private float minScore = 0.5F;
    private float detectScoreThreshold = 0.7F;
    private int maxFaceTrackCount = 2;
    private int livenessFaceWidthThreshold = 90;
    private int vipDetectFaceWidthThreshold = 90;
    private int minFaceWidth = 90;
    private float eyeThreshold2 = 15.0F;
    private float maxPitchAngle = 15.0F;
    private float attrScoreThreshold = 15.0F;
    private int faceWidthThreshold = 100;
    /**
     * Pictures larger than maxBitmapWidth * maxBitmapHeight pixels are rejected: 4096 * 2688 =
     * 11,010,048 pixels.
     */
    private int maxBitmapWidth = 4096;
    private int maxBitmapHeight = 2688;
    private int cameraRotation = 1;
    int runState = 0;
    private List<FeatureInfoItem> featureInfoList;
    List<List> batchLists = new LinkedList<>();
    List<int[]> idIndexLists = new LinkedList<>();
    /**
     * addOneFaceToDB returns -10 once mipsGetDbFaceCnt() reaches this count.
     */
    private int maxDbFaceCount = 20000;
    int cacheSizeLimit = 20000;
    private int maxFrequentCount = 12000;
    int maxLowCount = 3000;
    static FaceSearchDBManager faceDbManager = null;
    private int dbMode = 0;
    int retryCount = 5;
    int bufferSize = 2048;
    private int dbFaceCount = 0;
    private int currentUserPriority = -1;
    private int currentUserIndex = -1;
    static mipsFaceProNative faceProNative;

    private mipsHandleResult trackHandle;

    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    int pendingIndex = 0;

    int attrCount = 1; //是否有表情信息输出
    int frameCount = 0;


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


        float score =   compareByteFeatures(inFace.mfaceFeature, faceFeature.mfaceFeature);
        return score;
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
        // Picks the first group with room: group 1 below cacheSizeLimit (20000), then group 2
        // below maxFrequentCount (12000), then group 3 below maxLowCount (3000). If all three are
        // full, priority stays -1. With no batch lists yet, the face goes to group 1.
        if(batchLists != null && batchLists.size() > 0){
            Log.d("yunboa","insertFeatureInfos  1,"+batchLists.size());
            if(countGroupFaces(1) < cacheSizeLimit){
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
                if (addFeatureToDb(priority, item) == 1 && currentUserPriority >= 0 && currentUserIndex >= 0) {
                    // The size checks keep get(currentUserPriority) in range. The feature and its
                    // id go to the same position currentUserIndex in batchLists and idIndexLists,
                    // so both lists stay aligned by index.
                    if (batchLists != null && batchLists.size() >= currentUserPriority + 1 && idIndexLists != null && idIndexLists.size() >= currentUserPriority+1) {
                        float[] floatFea = mipsFaceProNative.byteArrayToFloatArray(item.getFeature());
                        batchLists.get(currentUserPriority).add(currentUserIndex, floatFea);
                        int[] lsts = insertAt(idIndexLists.get(currentUserPriority),id,currentUserIndex);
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

            // An image is used only if exactly one face reaches detectScoreThreshold. Zero or
            // several such faces skip the image.
            for (int j = 0; j < faces.size(); j++) {
                Log.i("mipsFaceTrackLivenessV2", "faces.mScore " + faces.get(j).getScore());
                //只接收得分较高的
                if (faces.get(j).getScore() >= detectScoreThreshold) {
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
                // Same checks and order as the Bitmap overload. attrScoreThreshold bounds |roll|,
                // eyeThreshold2 bounds |yaw| and maxPitchAngle bounds |pitch|, all 15 by default.
                if(rect.getRect().width() < minFaceWidth){
                    Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + rect.getRect().width() + " , threshold: "+minFaceWidth+" , face size: " + faces.size() );
                    continue;
                }
                if(rect.getScore() < detectScoreThreshold){
                    Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + rect.getScore() +  " , threshold: "+detectScoreThreshold+" , face size: " + faces.size() );
                    continue;
                }
                if(Math.abs(rect.getRoll()) > attrScoreThreshold){
                    Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + rect.getRoll() +  " , threshold: "+attrScoreThreshold+" , face size: " + faces.size() );
                    continue;
                }
                if(Math.abs(rect.getYaw()) > eyeThreshold2){
                    Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + rect.getYaw() +  " , threshold: "+eyeThreshold2+" , face size: " + faces.size() );
                    continue;
                }
                if(Math.abs(rect.getPitch()) > maxPitchAngle){
                    Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + rect.getPitch() +  " , threshold: "+maxPitchAngle+" , face size: " + faces.size() );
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
            outInfo.PIC_FACE_WIDTH_THRESHOLD = minFaceWidth;
            outInfo.PIC_SCORE_THRESHOLD = detectScoreThreshold;
            outInfo.PIC_ROLL_THRESHOLD = attrScoreThreshold;
            outInfo.PIC_YAW_THRESHOLD = eyeThreshold2;
            outInfo.PIC_PITCH_THRESHOLD = maxPitchAngle;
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
        long time1 = System.currentTimeMillis();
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
                outVO.infoList.add(new mipsFaceDetailedInfo(-1,0,0,0,0,pixels.getWidth(),pixels.getHeight(),-5,null));
                outVO.resultCode = -5;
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
                int ret2 = 0;
                if(outVO.infoList != null && result != null) {
                    if (result.getRect().width() < minFaceWidth){
                        Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + result.getRect().width() + " , threshold: "+minFaceWidth+" , face size: " + faces.size() );
                        ret2 = -11;
                    }
                    else if(result.getScore() < detectScoreThreshold){
                        Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + result.getScore() +  " , threshold: "+detectScoreThreshold+" , face size: " + faces.size() );
                        ret2 = -12;
                    }
                    else if(Math.abs(result.getRoll()) > attrScoreThreshold){
                        Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + result.getRoll() +  " , threshold: "+attrScoreThreshold+" , face size: " + faces.size() );
                        ret2 = -13;
                    }
                    else if(Math.abs(result.getYaw()) > eyeThreshold2){
                        Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + result.getYaw() +  " , threshold: "+eyeThreshold2+" , face size: " + faces.size() );
                        ret2 = -14;
                    }
                    else if(Math.abs(result.getPitch()) > maxPitchAngle){
                        Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + result.getPitch() +  " , threshold: "+maxPitchAngle+" , face size: " + faces.size() );
                        ret2 = -15;
                    }
                    outVO.infoList.add(new mipsFaceDetailedInfo(result.getScore(),result.getYaw(),result.getPitch(),result.getRoll(),result.getRect().width(),pixels.getWidth(),pixels.getHeight(),ret2,result.getRect()));
                    // verifyFaceIdx follows the widest face so far. Ties keep the earlier face.
                    if(result.getRect().width() > maxWidth){
                        maxWidth = result.getRect().width();
                        verifyFaceIdx = j;
                    }
                    if(faces.size() == 1){
                        outVO.resultCode = ret2;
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
            outVO.resultCode = -7;
            return outVO;
        }
        if (faces != null) {
            faces.clear();
        }
        long time4 = System.currentTimeMillis();
        Log.d("yunboa","verifyVipImage take time in sdk:"+(time4-time1));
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
        this.minScore = threhold;
    }

    @Override
    public float mipsGetFaceScoreThrehold() {
        return this.minScore;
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
        this.detectScoreThreshold = threhold;
    }

    @Override
    public float mipsGetVerifyScoreThrehold() {
        return this.detectScoreThreshold;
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
        this.vipDetectFaceWidthThreshold = threhold;
    }

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() {
        return this.vipDetectFaceWidthThreshold;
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
        this.minFaceWidth = threhold;
    }

    @Override
    public int mipsGetPicFaceWidthThrehold() { return this.minFaceWidth; }

    @Override
    public void mipsEnableVipFaceVerify() {
        //  0 :关闭VIP人比对  1：开启VIP人比对
        faceCount = 1;
    }

    @Override
    public void mipsDisableVipFaceVerify(){
        //  0 :关闭VIP人比对  1：开启VIP人比对
        faceCount = 0;
    }

    @Override
    public int mipsGetVipFaceVerifyState(){
        return faceCount;
    }

    @Override
    public void mipsEnableFaceAttr() {
        //  0 :关闭表情解析  1：开启表情解析
        attrCount = 1;
    }

    @Override
    public void mipsDisableFaceAttr(){
        //  0 :关闭表情解析  1：开启表情解析
        attrCount = 0;
    }

    @Override
    public int mipsGetFaceAttrState(){
        return attrCount;
    }

    @Override
    public int mipsEnableFaceLiveness(){
        //  0 :关闭活体检测  1：开启活体检测
        flgVerifyMode = pendingCount;
        return 0;
    }
    @Override
    public void mipsDisableFaceLiveness(){
        //  0 :关闭活体检测  1：开启活体检测
        flgVerifyMode = 0;
    }
    @Override
    public int mipsGetFaceLivenessState(){
        return flgVerifyMode;
    }
    @Override
    public void mipsEnableIDFeature(){
        flgHighQualityMode = 1;
    }
    @Override
    public void mipsDisableIDFeature(){
        flgHighQualityMode = 0;
    }
    @Override
    public int mipsGetIDFeatureState(){
        return flgHighQualityMode;
    }


    @Override
    public void mipsEnableRefreshFaceRect(){
        cameraRotation = 1;
    }

    @Override
    public void mipsDisableRefreshFaceRect(){
        cameraRotation = 0;
    }

    @Override
    public void mipsEnableRefreshFaceAttr(){
        frameCount = 1;
    }

    @Override
    public void mipssDisableRefreshFaceAttr(){
        frameCount = 0;
    }

    @Override
    public int mipsGetRefreshFaceAttrState(){
        return frameCount;
    }

    @Override
    public void mipsEnableRefreshFaceLiveness(){
        flgCompareMode = 1;
    }

    @Override
    public void mipsDisableRefreshFaceLiveness(){
        flgCompareMode = 0;
    }

    @Override
    public int mipsGetRefreshFaceLivenessState(){
        return flgCompareMode;
    }

    @Override
    public void mipsEnableRefreshFaceVIP(){
        featureMode = 1;
    }

    @Override
    public void mipsDisableRefreshFaceVIP(){
        featureMode = 0;
    }

    @Override
    public int mipsGetRefreshFaceVIPState(){
        return featureMode;
    }


    @Override
    public void mipsSetMaxFaceTrackCnt(int maxCount){
        // trackLock keeps the field and the native tracker setting changing together.
        trackLock.lock();
        maxFaceTrackCount = maxCount;
        faceProNative.setTrackConfig(trackHandle.mHandle,mipsFaceProNative.TRACK_CONFIG_MAX_FACE_NUM,maxFaceTrackCount);
        trackLock.unlock();
    }

}

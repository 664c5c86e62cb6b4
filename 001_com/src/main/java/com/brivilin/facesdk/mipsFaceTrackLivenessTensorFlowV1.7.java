package com.brivilin.facesdk;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase {
    /**
     * Static, so all instances share one library. It must be set before any detect or track call.
     */
    static FaceLibrary faceLibrary = null;
    private HandleResult trackHandle = null;
    HandleResult detectorHandle = null;

    int trackMode = 3;
    int frameIndex = 0;
    int faceLivenessState = 2;

    private int activeLicenseMode = 0;

    int faceCounter = 0;

    int altModeFlag = 1;
    int altModeFlag2 = 0;

    Lock detectLock = new ReentrantLock();

    private Lock trackLock = new ReentrantLock();
    private float maxYaw = 30.0f;
    private float minYaw = -30.0f;
    private float maxPitchBound = 25.0f;
    private float minPitch = -25.0f;
    private float maxRoll = 30.0f;
    private float minRoll = -30.0f;

    float similarityThreshold = 0.83f;
    private float blinkThreshold = 0.5f;
    private float eyeYawMax = 25.0f;
    private float eyeYawMin = -25.0f;
    private float eyePitchMax = 20.0f;
    private float eyePitchMin = -20.0f;
    private float mouthYawMax = 20.0f;
    private float mouthYawMin = -20.0f;

    private float detectScoreThreshold = 0.7f;
    private int burstFrames  = 4;
    private int livenessFaceWidthThreshold = 90;
    private int maxRollLimit = 90;
    private int minFaceWidth = 90;
    private float maxYaw2 = 10.0f;
    private float negativePicYawThreshold = -10.0f;
    private float maxPitch = 10.0f;
    private float negativePicPitchThreshold = -10.0f;
    private float maxRoll2 = 10.0f;
    private float negativePicRollThreshold = -10.0f;
    private int angleLimit = 90;
    private int frameBufferSize = 4096;
    private int imageSizeLimit = 2688 ;
    private int debugLevel = 1;

    byte[] colorFrame = null;
    byte[] auxBuffer = null;
    int dbSearchState = 0;
    int frameBufferHeight = 0;

    private List<FeatureInfoItem>[] featureBuckets;

    /**
     * mipsSetTrackConfig21 and mipsSetTrackConfig106 switch detectFlags between 1114368 and
     * 1114624; this default matches the 106 setting.
     */
    private int detectFlags = 1114624;
    /**
     * The default 2560 matches neither the 21 setter (256) nor the 106 setter (512).
     */
    int detectorConfig = 2560;
    int livenessSaveImageFlag = 0;
    private int faceCountBefore = 0;


    private float angleTolerance = 10.0f;
    /**
     * These three are plain mutable fields: move detection stores its enable flag in STATE_IDLE,
     * its ratio mode in STATE_RUNNING and its timer in STATE_DONE.
     */
    private int STATE_IDLE = 0;
    private  int STATE_RUNNING = 1;
    private int STATE_DONE = 2;
    private int faceVerifyAreaState = 0;
    private Rect cropRect;
    private int cropOffset = 0;
    int frameStateFlag = 0;
    int frameStateCount = 0;


    @Override
    public int verifyVipImage(String[] imagePaths, int iCount) {
        // The result is the index of the best-scoring usable image, or -1 when none qualifies or
        // the inputs are missing.
        int ret_face = -1;
        float faceQuality = 1e-06f;

        List<DetectResult> faces = null;
        if( imagePaths == null){
            Log.i("mipsFaceTrackLivenessV1", "imagePath is null");
            return ret_face;
        }

        if(detectorHandle == null || detectorHandle.getHandle() == null){
            Log.i("mipsFaceTrackLivenessV1", "detector is null");
            return ret_face;
        }

        // Only the first min(length, iCount) paths are tried, so iCount <= 0 returns -1.
        int maxCount = imagePaths.length < iCount ? imagePaths.length : iCount;
        for( int i=0;i< maxCount;i++){
            Log.i("mipsFaceTrackLivenessV1", imagePaths[i]);
            if( imagePaths[i] ==null){
                Log.i("mipsFaceTrackLivenessV1", "imagePath["+i+"]=null");
                continue;
            }
            Bitmap sourceBitmapFace = BitmapFactory.decodeFile(imagePaths[i]);
            if( sourceBitmapFace == null ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null "+i);
                continue;
            }
            // Images above 4096 * 2688 = 11,010,048 pixels are skipped. A 4000x3000 photo
            // (12,000,000) is skipped, while a 3840x2160 one (8,294,400) is kept.
            if( (sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > frameBufferSize*imageSizeLimit ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "+frameBufferSize+"*"+imageSizeLimit+" pic:"+i);
                continue;
            }
            byte[] pixels = bitmapToBgrBytes(sourceBitmapFace);
            // A failed conversion ends the whole search with -2, dropping any best image already
            // found.
            if(pixels == null) return -2;
            if( faces != null){
                faces.clear();
                faces = null;
            }
            // detectLock keeps detector calls from different threads from overlapping on the
            // shared detector handle.
            detectLock.lock();
            // Pixels are packed BGR at 3 bytes each, so the row stride is width * 3. A 640-wide
            // image uses 1920 bytes per row.
            faces = faceLibrary.detect(detectorHandle.getHandle(), pixels,5,sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth()*3, 1).getDetectResults();
            detectLock.unlock();

            if( faces == null ){
                Log.i("mipsFaceTrackLivenessV1", "faces == null "+i);
                continue;
            }
            if( faces.size() <= 0 ){
                Log.i("mipsFaceTrackLivenessV1", "faces.length <= 0 "+i);
                continue;
            }
            int faceVerifyPassCnt = 0;
            int k =-1;
            float score = 0.001f;
            // After this loop, k is the last face at or above detectScoreThreshold and score is
            // that face's score. Both are used only when exactly one face passes.
            for (int c = 0; c < faces.size(); c++) {
                Log.i("mipsFaceTrackLivenessV1", "faces.mScore " + faces.get(c).getScore());
                if( faces.get(c).getScore() >= detectScoreThreshold ){
                    score = faces.get(c).getScore();
                    faceVerifyPassCnt++;
                    k = c;
                }
            }

            // An image with no confident face, or with two or more, is never chosen.
            if( faceVerifyPassCnt == 1 ){
                if( k >= 0 ){
                    // Pose limits are symmetric here: with the default 10 degrees, roll, yaw and
                    // pitch must each lie within -10..10.
                    if( Math.abs(faces.get(k).getRoll()) > maxRoll2){
                        continue;
                    }
                    if( Math.abs(faces.get(k).getYaw()) > maxYaw2  ){
                        continue;
                    }
                    if( Math.abs(faces.get(k).getPitch()) > maxPitch ){
                        continue;
                    }
                    if( faces.get(k).getRect().width() < minFaceWidth ){
                        continue;
                    }
                    // faceQuality starts at 1e-6, so the first image that passes every check
                    // always wins. The strict compare keeps the earlier index when scores tie.
                    if( faceQuality < score){
                        faceQuality = score;
                        ret_face = i;
                    }

                }
            }else{
                Log.i("mipsFaceTrackLivenessV1", "faceVerifyPassCnt: "+faceVerifyPassCnt);
            }
        }
        // Clears only the last detection list; earlier lists were cleared before each new detect.
        if( faces != null){
            faces.clear();
        }
        return ret_face;
    }

    /**
     * Copies the still-image limits into the result so the caller can see which thresholds
     * produced each error code. The resolution X and Y fields carry 4096 and 2688, while the size
     * check itself uses their product.
     */
    private void applyThresholds(mipsFaceVerifyInfo info) {
        if (info == null) {
            return;
        }
        info.PIC_FACE_WIDTH_THRESHOLD = minFaceWidth;
        info.PIC_SCORE_THRESHOLD = detectScoreThreshold;
        info.PIC_ROLL_THRESHOLD = maxRoll2;
        info.PIC_YAW_THRESHOLD = maxYaw2;
        info.PIC_PITCH_THRESHOLD = maxPitch;
        info.PIC_RESOLUTION_X_THRESHOLD = frameBufferSize;
        info.PIC_RESOLUTION_Y_THRESHOLD = imageSizeLimit;
    }

    /**
     * Returns null for a null bitmap or a failed conversion. Otherwise resultCode is -5 when the
     * image is too large, -7 when no face is found, else the code of the only face or of the
     * widest face. detectorHandle and faceLibrary must be set up before the call.
     */
    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap sourceBitmapFace) {
        long start = System.currentTimeMillis();
        List<DetectResult> faces= null;
        if( sourceBitmapFace == null ){
            Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null ");
            return null;
        }

        mipsFaceVerifyInfo info = new mipsFaceVerifyInfo();
        applyThresholds(info);

        int sourceBitmapFace_width = sourceBitmapFace.getWidth();
        int sourceBitmapFace_height = sourceBitmapFace.getHeight();
        // The oversize result holds one placeholder entry with score -1 and the image size, so
        // callers reading infoList still get the dimensions.
        if ( sourceBitmapFace_width * sourceBitmapFace_height > frameBufferSize*imageSizeLimit ) {
            info.infoList = new ArrayList<>();
            if (info.infoList != null) {
                info.infoList.add(new mipsFaceDetailedInfo(-1, 0, 0, 0, 0, sourceBitmapFace_width, sourceBitmapFace_height, -5, null));
                info.resultCode = -5;
            }
            return info;
        }

        byte[] imageData;

        imageData = bitmapToBgrBytes(sourceBitmapFace);
        if(imageData == null) {
            Log.e("mipsFaceTrackLivenessV1", "verifyVipImage getPixelsBgr error! ");
            return null;
        }
        {
            if (faces != null) {
                faces.clear();
                faces = null;
            }
            detectLock.lock();
            faces = faceLibrary.detect(detectorHandle.getHandle(), imageData, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth() * 3, 1).getDetectResults();
            detectLock.unlock();
        }

        int newface = -1;
        int   largest_face = 0;

        if( faces != null && faces.size() > 0 ){
            info.infoList = new ArrayList<mipsFaceDetailedInfo>();

        }else{
            Log.i("mipsFaceTrackLivenessV1", "faces == null or faces size is <= 0");
            info.faceCnt = 0;
            info.resultCode = -7;
            return info;
        }

        for(int  i = 0 ;i<faces.size();i++){
            Log.i("mipsFaceTrackLivenessV1", "faces.mScore "+faces.get(i).getScore());
            if( faces.get(i) == null || info.infoList == null ){
                continue;
            }
            // Checks run in the order width, score, roll, yaw, pitch, and only the first failure
            // is kept: -11, -12, -13, -14 or -15. 0 means the face passed all of them.
            int faceError = 0;
            if( faces.get(i).getRect().width() < minFaceWidth){
                faceError = -11;
                Log.i("mipsFaceTrackLivenessV1", "face width error , width :" + faces.get(i).getRect().width() + " , threshold: " + minFaceWidth+" , face size: " + faces.size());
            }
            else if( faces.get(i).getScore() < detectScoreThreshold){
                Log.i("mipsFaceTrackLivenessV1", "face score error , score :" + faces.get(i).getScore() + " , threshold: " + detectScoreThreshold+" , face size: " + faces.size());
                faceError = -12;
            } else if( Math.abs(faces.get(i).getRoll()) > maxRoll2){
                Log.i("mipsFaceTrackLivenessV1", "face Roll rect error , value :" + faces.get(i).getRoll() + " , threshold: " + maxRoll2+" , face size: " + faces.size());
                faceError = -13;
            }
            else if( Math.abs(faces.get(i).getYaw()) > maxYaw2  ){
                Log.i("mipsFaceTrackLivenessV1", "face Yaw rect error , value :" + faces.get(i).getYaw() + " , threshold: " + maxYaw2+" , face size: " + faces.size());
                faceError = -14;
            }
            else if( Math.abs(faces.get(i).getPitch()) > maxPitch ){
                Log.i("mipsFaceTrackLivenessV1", "face Pitch rect error , value :" + faces.get(i).getPitch() + " , threshold: " + maxPitch+" , face size: " + faces.size());
                faceError = -15;
            }
            // Every non-null face gets an entry with its error code, including faces that failed a
            // check.
            info.infoList.add(new mipsFaceDetailedInfo(  faces.get(i).getScore(), faces.get(i).getYaw(),faces.get(i).getPitch(),faces.get(i).getRoll(),faces.get(i).getRect().width(),
                    sourceBitmapFace_width, sourceBitmapFace_height,
                    faceError,faces.get(i).getRect()));

            // Strict greater-than keeps the first of equally wide faces as the widest.
            if( faces.get(i).getRect().width() > largest_face){
                largest_face = faces.get(i).getRect().width();
                newface = i;
            }

            // With several faces the result follows the widest face seen so far. After the loop it
            // holds the widest face's code, even if a narrower face passed.
            if( faces.size() == 1 ){
                info.resultCode = faceError;
            }else{
                if( info.infoList.size() >= newface ){
                    info.resultCode = info.infoList.get(newface).ret;
                }
            }
        }
        // faceCnt counts every detected face, including those that failed checks.
        info.faceCnt = faces.size();
        if( faces != null){
            faces.clear();
        }
        long end = System.currentTimeMillis();
        return info;
    }

    /**
     * Uses the same selection as the path-based overload, but the cached bitmap in each entry is
     * used first and the file is decoded only when it is null. imagePath must still be non-null. A
     * failed conversion returns -4.
     */
    public int verifyVipImage(mipsFaceVipDB[] DB, int iCount) {
        int ret_face = -1;
        float faceQuality = 1e-06f;

        long start = System.currentTimeMillis();
        List<DetectResult> faces = null;
        if( DB == null){
            Log.i("mipsFaceTrackLivenessV1", "imagePath is null");
            return ret_face;
        }

        if(detectorHandle == null || detectorHandle.getHandle() == null){
            Log.i("mipsFaceTrackLivenessV1", "detector is null");
            return ret_face;
        }

        int maxCount = DB.length < iCount ? DB.length : iCount;
        for( int i=0;i< maxCount;i++){
            Log.i("mipsFaceTrackLivenessV1", DB[i].imagePath);
            if( DB[i].imagePath ==null){
                Log.i("mipsFaceTrackLivenessV1", "imagePath["+i+"]=null");
                continue;
            }
            Bitmap sourceBitmapFace = DB[i].sourceBitmapFace;
            if( sourceBitmapFace == null ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null "+i);
                sourceBitmapFace = BitmapFactory.decodeFile(DB[i].imagePath);
                if( sourceBitmapFace == null ){
                    Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null after  decodeFile , "+i);
                    continue;
                }
            }
            if( (sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > frameBufferSize*imageSizeLimit ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "+frameBufferSize+"*"+imageSizeLimit+" pic:"+i);
                continue;
            }
            byte[] pixels = bitmapToBgrBytes(sourceBitmapFace);
            if(pixels == null) return -4;

                if( faces != null) {
                    faces.clear();
                    faces = null;
                }
                detectLock.lock();
                faces = faceLibrary.detect(detectorHandle.getHandle(), pixels, 5,sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth()*3,1).getDetectResults();
                detectLock.unlock();

                if( faces == null ){
                    Log.i("mipsFaceTrackLivenessV1", "faces == null "+i);
                    continue;
                }
                if( faces.size() <= 0 ){
                    Log.i("mipsFaceTrackLivenessV1", "faces.length <= 0 "+i);
                    continue;
                }
                int faceVerifyPassCnt = 0;
                int k =-1;
                float score = 0.001f;
                for (int c = 0; c < faces.size(); c++) {
                    Log.i("mipsFaceTrackLivenessV1", "faces.mScore " + faces.get(c).getScore());
                    if( faces.get(c).getScore() >= detectScoreThreshold ){
                        score = faces.get(c).getScore();
                        faceVerifyPassCnt++;
                        k = c;
                    }
                }

                if( faceVerifyPassCnt == 1 ){
                    if( k >= 0 ){
                        // Pose is checked against separate upper and lower bounds. The pic angle
                        // setters keep them at +angle and -angle, so with the default 10 each
                        // value must lie within -10..10.
                        if( faces.get(k).getRoll() > maxRoll2){
                            continue;
                        }
                        if( faces.get(k).getRoll() < negativePicRollThreshold ){
                            continue;
                        }
                        if( faces.get(k).getYaw() > maxYaw2  ){
                            continue;
                        }
                        if( faces.get(k).getYaw() < negativePicYawThreshold ){
                            continue;
                        }
                        if( faces.get(k).getPitch() > maxPitch ){
                            continue;
                        }
                        if( faces.get(k).getPitch() < negativePicPitchThreshold ){
                            continue;
                        }
                        if( faces.get(k).getRect().width() < minFaceWidth ){
                            continue;
                        }
                        if( faceQuality < score){
                            faceQuality = score;
                            ret_face = i;
                        }

                    }
                }else{
                    Log.i("mipsFaceTrackLivenessV1", "faceVerifyPassCnt: "+faceVerifyPassCnt);
                }

        }
        if( faces != null){
            faces.clear();
        }
        long end = System.currentTimeMillis();
        return ret_face;
    }
    @Override
    public void mipsSetRollAngle(float rollAngle) {
        // Stores a symmetric range, so 30 gives -30..30. The same holds for the yaw and pitch
        // setters below.
        maxRoll = rollAngle;
        minRoll = -rollAngle;
    }
    @Override
    public float mipsGetRollAngle() {
        return maxRoll;
    }

    @Override
    public void mipsSetYawAngle(float yawAngle) {
        maxYaw = yawAngle;
        minYaw = -yawAngle;
    }
    @Override
    public float mipsGetYawAngle() {
        return maxYaw;
    }

    @Override
    public void mipsSetPitchAngle(float pitchAngle) {
        maxPitchBound = pitchAngle;
        minPitch = -pitchAngle;
    }
    @Override
    public float mipsGetPitchAngle() {
        return maxPitchBound;
    }

    @Override
    public void mipsSetFaceScoreThrehold(float score) {
        // The face score setter and getter use blinkThreshold. The verify paths compare against
        // detectScoreThreshold, which is set through mipsSetVerifyScoreThrehold.
        blinkThreshold = score;
    }
    @Override
    public float mipsGetFaceScoreThrehold() {
        return blinkThreshold;
    }

    @Override
    public void mipsSetSimilarityThrehold(float score) {
        similarityThreshold = score;
    }
    @Override
    public float mipsGetSimilarityThrehold() {
        return similarityThreshold;
    }

    @Override
    public void mipsSetVerifyScoreThrehold(float score) {
        detectScoreThreshold = score;
    }
    @Override
    public float mipsGetVerifyScoreThrehold() {
        return detectScoreThreshold;
    }

    @Override
    public void mipsSetFaceWidthThrehold(int width) {
        // The width is kept in angleLimit and read back by the getter. The verify paths use
        // minFaceWidth instead, which is set through mipsSetPicFaceWidthThrehold.
        angleLimit = width;
    }
    @Override
    public int mipsGetFaceWidthThrehold() {return angleLimit;}

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bmp) {
        return null;

    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int w , int h) {
        return null;
    }

    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(int width) { maxRollLimit = width;}

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() { return maxRollLimit; }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() { return livenessFaceWidthThreshold; }

    @Override
    public void mipsSetLivenessFaceWidthThrehold(int width) { livenessFaceWidthThreshold = width; }

    @Override
    public void mipsSetPicFaceWidthThrehold(int width) { minFaceWidth = width; }

    @Override
    public int mipsGetPicFaceWidthThrehold() { return minFaceWidth; }

    @Override
    public void mipsDisableFaceFeature() {
    }

    @Override
    public void mipsEnableFaceFeature() {
    }

    @Override
    public void mipsEnableVipFaceVerify() {
        frameIndex = 1;
    }

    /**
     * 关闭vip人脸比对算法
     *
     */
    @Override
    public void mipsDisableVipFaceVerify() {
        frameIndex = 0;
    }

    /**
     * vip人脸比对算法模块开关状态获取
     *
     * @return 当前vip人脸比对模块是否使能，1:使能(enabled),0:关闭(disabled)
     */
    @Override
    public int mipsGetVipFaceVerifyState() {
        return frameIndex;
    }

    @Override
    public void mipsEnableFaceAttr() {
    }

    @Override
    public void mipsDisableFaceAttr() {
    }

    @Override
    public int mipsGetFaceAttrState() {
        return 0;
    }

    /**
     * 使能Liveness算法
     *
     */
    @Override
    public int mipsEnableFaceLiveness() {
        // Enabling copies activeLicenseMode into the state instead of a fixed 1, and always
        // returns 0.
        faceLivenessState = activeLicenseMode;
        int ret = 0;
        return ret;
    }

    /**
     * 关闭Liveness算法
     *
     */
    @Override
    public void mipsDisableFaceLiveness() {
        faceLivenessState = 0;
    }

    /**
     * faceLiveness 算法开关状态的获取
     *
     * @return 当前faceLiveness 状态，0:disable
     */
    @Override
    public int mipsGetFaceLivenessState() {
        return faceLivenessState;
    }

    /**
     * 使能ID特征算法
     *
     */
    @Override
    public void mipsEnableIDFeature() {
        faceCounter = 1;
    }

    /**
     * 关闭ID特征算法
     *
     */
    @Override
    public void mipsDisableIDFeature() {
        faceCounter = 0;
    }

    /**
     * ID特征算法开关
     *
     * @return 当前ID特征算法是否使能，1:enable，0:disable
     */
    @Override
    public int mipsGetIDFeatureState() {
        return faceCounter;
    }

    /**
     * 刷帧时保留画框结果
     *
     */
    @Override
    public void mipsEnableRefreshFaceRect() {
        debugLevel = 1;
    }

    /**
     * 刷帧时不保留画框结果
     *
     */
    @Override
    public void mipsDisableRefreshFaceRect() {
        debugLevel = 0;
    }

    @Override
    public void mipsEnableRefreshFaceAttr() {
    }

    @Override
    public void mipssDisableRefreshFaceAttr() {
    }

    @Override
    public int mipsGetRefreshFaceAttrState() {
        return 0;
    }

    /**
     * 刷帧时保留假人判断结果
     *
     */
    @Override
    public void mipsEnableRefreshFaceLiveness() {
        altModeFlag = 1;
    }

    /**
     * 刷帧时不保留假人判断结果
     *
     */
    @Override
    public void mipsDisableRefreshFaceLiveness() {
        altModeFlag = 0;
    }

    /**
     * 假人判断保留刷帧状态的获取
     *
     * @return 当刷帧时是否保留假人判断结果，1：保留，0：不保留
     */
    @Override
    public int mipsGetRefreshFaceLivenessState() {
        return altModeFlag;
    }

    /**
     * 刷帧时保留vip比对结果
     *
     */
    @Override
    public void mipsEnableRefreshFaceVIP() {
        altModeFlag2 = 1;
    }

    /**
     * 刷帧时不保留vip比对结果
     *
     */
    @Override
    public void mipsDisableRefreshFaceVIP() {
        altModeFlag2 = 0;
    }

    /**
     * vip比对保留刷帧状态的获取
     *
     * @return 当刷帧时是否保留vip比对结果，1：保留，0：不保留
     */
    @Override
    public int mipsGetRefreshFaceVIPState() {
        return altModeFlag2;
    }

    /**
     * 设置跟踪最大人脸数
     *
     * @param maxFaceTrackCnt 最大人脸数量
     */
    @Override
    public void mipsSetMaxFaceTrackCnt(int maxFaceTrackCnt) {
        // trackLock keeps the stored count and the native tracker's face limit updated together.
        // trackHandle must already exist.
        trackLock.lock();
        burstFrames = maxFaceTrackCnt;
        faceLibrary.trackSetDetectFaceCntLimit(trackHandle.getHandle(), burstFrames);
        trackLock.unlock();
    }

    /**
     * 获取跟踪的最大人脸数
     *
     * @return 当前跟踪最大人脸数
     */
    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return burstFrames;
    }

    /**
     * 获取sdk版本
     *
     * @return 返回版本号
     */
    public static String mipsGetVersion(){

        return "MIPS_AI_Basic_LivenessIDCheckOffline_V1.0_1";

    }

    /**
     * 用21个点检测
     */
    @Override
    public void mipsSetTrackConfig21() {
        detectFlags= 1114368;
    }

    /**
     * 用106个点检测
     */
    @Override

    public void mipsSetTrackConfig106() {
        detectFlags= 1114624;
    }

    @Override
    public  void mipsSetTrackConfig(int config){
        detectFlags = config;
    }

    /**
     * 用21个点检测
     */
    @Override
    public void mipsSetDetectorConfig21() {
        detectorConfig = 256;
    }

    /**
     * 用106个点检测
     */
    @Override
    public void mipsSetDetectorConfig106() {
        detectorConfig = 512;
    }

    @Override
    public void mipsSetDetectorConfig(int config){
        detectorConfig = config;
    }


    /**
     * 启用活的图片保存功能
     */
    public void mipsEnableLivenessSaveImage() {
        livenessSaveImageFlag = 1;
    }
    /**
     * 关闭活的图片保存功能
     */
    public void mipsDisableLivenessSaveImage() {
        livenessSaveImageFlag = 0;
    }

    @Override
    public void mipsEnableUpdataKeyPoint(){
        faceCountBefore = 1;
    }
    @Override
    public void mipsDisableUpdataKeyPoint(){
        faceCountBefore = 0;
    }



    /**
     * 调节人脸检测翻转roll阈值
     * @param vipRollAngle
     */
    @Override
    public void  mipsSetVIPRollAngle(float vipRollAngle) {
        // The VIP roll angle is kept in mouthYawMax and mouthYawMin as a symmetric range.
        mouthYawMax = vipRollAngle;
        mouthYawMin = -mouthYawMax;
    }
    /**
     * 获取人脸检测roll阈值
     *
     * @return vipRollAngle
     */
    @Override
    public float mipsGetVIPRollAngle() {
        return mouthYawMax;
    }

    /**
     * 调节人脸检测翻转yaw阈值
     * @param vipYawAngle
     */
    @Override
    public void mipsSetVIPYawAngle(float vipYawAngle) {
        eyeYawMax = vipYawAngle;
        eyeYawMin = -vipYawAngle;
    }

    /**
     * 获取人脸检测vip yaw阈值
     *
     * @return vipYawAngle
     */
    @Override
    public float mipsGetVIPYawAngle() {
        return eyeYawMax;
    }

    /**
     * 调节人脸检测翻转pitch阈值
     * @param vipPitchAngle
     */
    @Override
    public void mipsSetVIPPitchAngle(float vipPitchAngle) {
        eyePitchMax = vipPitchAngle;
        eyePitchMin = -vipPitchAngle;
    }

    /**
     * 获取人脸检测pitch阈值
     *
     * @return vipPitchAngle
     */
    @Override
    public float mipsGetVIPPitchAngle() {
        return eyePitchMax;
    }

    /**
     * 启用人脸校验区功能
     *
     */
    @Override
    public  void mipsEnableFaceVerifyArea() { faceVerifyAreaState = 1; }

    /**
     * 禁用人脸校验区功能
     *
     */
    @Override
    public  void mipsDisableFaceVerifyArea() {
        faceVerifyAreaState = 0;
    }

    /**
     * 获取人脸校验区使能状态
     *
     * @return 人脸校验区开启状态，1:使能(enabled),0:关闭(disabled)
     */
    @Override
    public int mipsGetFaceVerifyAreaState() {
        return faceVerifyAreaState;
    }

    /**
     * 配置人脸校验区
     */
    @Override
    public void mipsSetFaceVerifyArea( Rect Area) {
        // Stores a copy, so later changes to the caller's Rect do not move the verify area.
        cropRect = new Rect(Area);
    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        return cropRect;
    }

    /**
     * 超出人脸校验区自动复位
     */
    @Override
    public void mipsFaceVerifyAreaAutoReset() {
        cropOffset =1;
    }

    /**
     * 超出人脸校验区手动复位
     */
    @Override
    public void mipsFaceVerifyAreaManuReset() {
        cropOffset =0;
    }

    @Override
    public void mipsDisableRefreshFaceAttr() {

    }

    @Override
    public int mipsGetFaceFeatureState() {
        return 0;
    }


    @Override
    public void capturePictures(String picLocation){
        // Nothing is written unless both the colour frame and the auxiliary frame are present. The
        // files get the suffixes _c and _ir.
        if (colorFrame != null && auxBuffer != null) {
            FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(colorFrame, dbSearchState, frameBufferHeight, 17), picLocation + "_c");
            FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(auxBuffer, dbSearchState, frameBufferHeight, 17), picLocation + "_ir");
        }
    }

    /**
     * 调节人脸检测翻转roll阈值
     * @param roll
     */
    @Override
    public void mipsSetPicRollAngle(float roll) {
        // Sets both roll bounds used by the DB check. maxRoll2 is also the limit in the abs-based
        // checks and is reported as PIC_ROLL_THRESHOLD.
        maxRoll2 = roll;
        negativePicRollThreshold = -roll;
    }
    /**
     * 获取人脸检测roll阈值
     *
     * roll
     */
    @Override
    public float mipsGetPicRollAngle() {
        return maxRoll2;
    }

    /**
     * 调节人脸检测翻转yaw阈值
     * @param yaw
     */
    @Override
    public void mipsSetPicYawAngle(float yaw) {
        maxYaw2 = yaw;
        negativePicYawThreshold = -yaw;
    }

    /**
     * 获取人脸检测yaw阈值
     *
     * yaw
     */
    @Override
    public float mipsGetPicYawAngle() {
        return maxYaw2;
    }

    /**
     * 调节人脸检测翻转pitch阈值
     * @param pitch
     */
    @Override
    public void mipsSetPicPitchAngle(float pitch) {
        maxPitch = pitch;
        negativePicPitchThreshold = -pitch;
    }

    /**
     * 获取人脸检测pitch阈值
     *
     * pitch
     */
    @Override
    public float mipsGetPicPitchAngle() {
        return maxPitch;
    }

    /**
     * 配置人脸移动阈值
     * @param ratio
     */
    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD( float ratio ) {
        angleTolerance =  ratio;
    }
    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD(){
        return angleTolerance;
    }

    /**
     * 启用人脸移动检测
     *
     */
    @Override
    public  void mipsEnableFaceMoveDetect() { STATE_IDLE = 1; }

    /**
     * 禁用人脸移动检测
     *
     */
    @Override
    public  void mipsDisableFaceMoveDetect() { STATE_IDLE = 0; }

    /**
     * 人脸运动检测是否使能状态获取
     *
     * @return 人脸运动检测使能状态，1:使能(enabled),0:关闭(disabled)
     */
    @Override
    public int mipsGetFaceMoveDetectState() {
        return STATE_IDLE;
    }

    @Override
    public void mipsSetFaceMoveDetectRatioMode( int mode ) { STATE_RUNNING = mode; }
    @Override
    public int mipsGetFaceMoveDetectRatioMode() { return STATE_RUNNING; }

    /**
     * 人脸移动超时设置
     * @param timeout
     * 超时
     */
    @Override
    public void mipsSetFaceMoveDetectTimer( int timeout ) { STATE_DONE = timeout; }

    /**
     * 获取人脸移动超时配置
     * @return
     * 超时
     */
    @Override
    public int mipsGetFaceMoveDetectTimer() { return STATE_DONE;}

}

package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.opencv.video.FarnebackOpticalFlow;

/**
 * Video face tracker with liveness, face-move and verify-area checks, and a feature store whose
 * ids are checked for uniqueness before a face is added.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    int channelCount = 3;

    mipsFaceInfoTrack[] faceInfoTracks = null;

    private FarnebackOpticalFlow opticalFlow;
    private int frameWidth, frameHeight;
    private int bufferWidth3;
    /***************************************** 控制参数 ******************/
    private int faceUpdateMode = 0;
    private int faceCount2 = 0;

    /**
     * Guards the per-face state in faceInfoTracks. updateFaceMotion takes the write lock because
     * it changes counters and flags; the readers take the read lock.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();

    /**
     * Held while the id lists, feature lists and feature store are read or changed, so the
     * uniqueness check and the insert in addOneFaceToDB happen as one step.
     */
    Lock featureLock = new ReentrantLock();
    /**
     * Serializes native detect calls that share detectHandle.
     */
    Lock detectLock = new ReentrantLock();


    private float attrThreshold = 15;

    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return maxFaceTrackCount;
    }

    private float livenessMinYaw = -15;

    private float ageThreshold = 15;
    private float livenessMinPitch = -15;

    private float genderThreshold = 15;
    private float livenessMinRoll = -15;

    private float detectScoreThreshold = 0.7f;


    private int maxFaceTrackCount = 2;
    private int minFaceWidth = 90;
    private float eyeThreshold2 = 15;
    private float picYawAngleNeg = -15;
    private float maxPitchAngle = 15;
    private float picPitchAngleNeg = -15;
    private float attrScoreThreshold = 15;
    private float picRollAngleNeg = -15;
    /**
     * Together these cap the pixel count, not each side: 4096 * 2688 = 11,010,048 pixels, so a
     * 4000 x 3000 image (12,000,000) is rejected while a 5000 x 2000 one passes.
     */
    private int maxBitmapWidth = 4096;
    private int maxBitmapHeight = 2688;

    int fastMode = 1;


    public static String mipsGetVersion() {
        return "MIPS_AI_Basic_LivenessIDCheckOffline_V1.0_1";
    }

    @Override
    public void mipsSetTrackConfig21() {
        featureFlags = 1114368;
    }

    @Override
    public void mipsSetTrackConfig106() {

    }

    @Override
    public void mipsSetTrackConfig(int config) {

    }

    @Override
    public void mipsSetDetectorConfig21() {

        bufferSize = 256;
    }

    @Override
    public void mipsSetDetectorConfig106() {

    }

    @Override
    public void mipsSetDetectorConfig(int config) {

    }

    //活体检测是否保存图片：1 保存，0 不保存
    public void mipsEnableLivenessSaveImage() {
        bufferIdx = 1;
    }

    public void mipsDisableLivenessSaveImage() {
        bufferIdx = 0;
    }

    byte[] frameBuffer = null;
    byte[] frameBufferSet = null;
    int bufferWidth = 0;
    int bufferHeight = 0;

    @Override
    public void mipsEnableUpdataKeyPoint() {
        faceUpdateMode = 1;
    }

    @Override
    public void mipsDisableUpdataKeyPoint() {
        faceUpdateMode = 0;
    }

    /**
     * Each VIP angle is kept as a symmetric range: the given value is the upper bound and its
     * negation the lower. The getter returns the upper bound.
     */
    @Override
    public void mipsSetVIPRollAngle(float roll) {
        genderThreshold = roll;
        livenessMinRoll = -roll;
    }

    @Override
    public float mipsGetVIPRollAngle() {
        return genderThreshold;
    }

    @Override
    public void mipsSetVIPYawAngle(float yaw) {
        attrThreshold = yaw;
        livenessMinYaw = -yaw;
    }

    @Override
    public float mipsGetVIPYawAngle() {
        return attrThreshold;
    }

    @Override
    public void mipsSetVIPPitchAngle(float pitch) {
        ageThreshold = pitch;
        livenessMinPitch = -pitch;
    }

    @Override
    public float mipsGetVIPPitchAngle() {
        return ageThreshold;
    }


    final CountDownLatch initLatch = new CountDownLatch(1);


    private List<FeatureInfoItem> featureInfoList;

    List<List> mAllFeatureList = new ArrayList<>();
    List<List> batchLists = new LinkedList<>();//储存比对的数据
    List<int[]> idIndexLists = new LinkedList<>();//存VIPID对应的索引关系
    private int maxDbFaceCount = 20000; //数据库最大条目数

    int cacheSizeLimit = 20000;//20000张

    private int maxFrequentCount = 12000;

    int maxLowCount = 3000;

    static FaceSearchDBManager faceDbManager = null;
    private int dbMode = 0;

    /********************* tracker 参数 *****************************/
    int detectFaceLimit = 5;

    private int featureFlags = 1114112;

    int bufferSize = 2048;


    int bufferIdx = 0;


    /**
     * The unit depends on faceMoveRatioMode. In mode 0 it is a fraction of the face size; in any
     * other mode it is pixels.
     */
    private float distanceLimit = 10;
    private int faceMoveDetectState = 0;
    private int faceMoveRatioMode = 1;
    private int faceMoveTimer = 2;


    int errorCode = 0;
    int errorCount = 0;

    int livenessType = 1;


    private int dbFaceCount = 0;

    private int currentUserPriority = -1;

    private int currentUserIndex = -1;


    private int faceVerifyAreaState = 0;
    private Rect cropRect;
    private int cropState = 0;

    static mipsFaceProNative faceProNative;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;

    int frameCount = 0;

    @Override
    public void capturePictures(String mode) {

        // Both frames are needed. The first is saved with suffix "_c" and the second with "_ir",
        // both decoded as NV21 at bufferWidth x bufferHeight.
        if (frameBuffer != null && frameBufferSet != null) {
            Bitmap bitmap = null;
            Bitmap bitmap2 = null;
            // Uses the platform YUV path when the native side reports NV21-to-JPEG support, and
            // ColorConvertUtil otherwise.
            if(mipsFaceProNative.isSupportNv21ToJpeg()) {
                bitmap = this.yuvToBitmap(frameBuffer, bufferWidth, bufferHeight, ImageFormat.NV21);
                bitmap2 = this.yuvToBitmap(frameBufferSet, bufferWidth, bufferHeight, ImageFormat.NV21);
            }else{

                bitmap = ColorConvertUtil.nv21ToBitmap(frameBuffer, bufferWidth, bufferHeight);
                bitmap2 = ColorConvertUtil.nv21ToBitmap(frameBufferSet, bufferWidth, bufferHeight);
            }
            if(bitmap!=null) {
                FileUtil.writeBitmapToSDCard(bitmap, mode + "_c");
                FileUtil.writeBitmapToSDCard(bitmap2, mode + "_ir");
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
                    float horizontalRatio = (float) horizontalDiff / (float) (rectSecond.width());
                    float verticalRatio = (float) verticalDiff / (float) (rectSecond.height());

                    if (horizontalRatio < distanceLimit && verticalRatio < distanceLimit) {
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
                    if (verticalDiff < distanceLimit && horizontalDiff < distanceLimit) {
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
     * Returns 0 only when all of these hold: the verify area is enabled, a crop rect is set,
     * cropState is 1, the face has flgSetLiveness set, and its box does not overlap the crop rect.
     * Every other case gives -1.
     */
    private int checkFaceVerifyArea(int imageIndex, Rect rectOfFaceLive) {
        int ret = -1;
        if (faceVerifyAreaState == 0 || cropRect == null || cropState != 1) {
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
                boolean flgOverlap = isRectOverlap(rectOfFaceLive, cropRect);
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
     * no crop rect is set, so the check then passes every face. verifySuccessRect must not be
     * null.
     */
    public boolean isInVerifyArea(Rect verifySuccessRect) {
        boolean flgOverlap = false;
        if (faceVerifyAreaState == 0 || cropRect == null) {
            flgOverlap = true;
            return flgOverlap;
        } else {

            if (verifySuccessRect.top >= cropRect.top && verifySuccessRect.left >= cropRect.left &&
                    verifySuccessRect.right <= cropRect.right && verifySuccessRect.bottom <= cropRect.bottom) {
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
        cropRect = new Rect(rectArea);
    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        return cropRect;
    }

    @Override
    public void mipsFaceVerifyAreaAutoReset() {

        cropState = 1;
    }

    @Override
    public void mipsFaceVerifyAreaManuReset() {
        cropState = 0;
    }

    /**
     * The picture angles are the absolute limits applied to roll, yaw and pitch when a face is
     * enrolled in addOneFaceToDB.
     */
    @Override
    public void mipsSetPicRollAngle(float rollAngle) {
        attrScoreThreshold = rollAngle;
        picRollAngleNeg = -rollAngle;
    }

    @Override
    public float mipsGetPicRollAngle() {
        return attrScoreThreshold;
    }

    @Override
    public void mipsSetPicYawAngle(float yawAngle) {
        eyeThreshold2 = yawAngle;
        picYawAngleNeg = -yawAngle;
    }

    @Override
    public float mipsGetPicYawAngle() {
        return eyeThreshold2;
    }

    @Override
    public void mipsSetPicPitchAngle(float pitchAngle) {
        maxPitchAngle = pitchAngle;
        picPitchAngleNeg = -pitchAngle;
    }

    @Override
    public float mipsGetPicPitchAngle() {
        return maxPitchAngle;
    }

    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD(float ratio) {
        distanceLimit = ratio;
    }

    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return distanceLimit;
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
        errorCount = border;
    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return errorCount;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {
        errorCode = 1;
    }

    @Override
    public void mipsDisableIDFeatureCropFace() {
        errorCode = 0;
    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return errorCode;
    }


    @Override
    public void mipsSetLivenessMode(int LModel) {
        fastMode = LModel;
    }

    @Override
    public int mipsGetLivenessMode() {
        return fastMode;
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
        User2 user = JSON.parseObject(JsonStr, User2.class);
        return user;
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
            return -1;
        }
        String lastpathname = "";

        if (FileUtil.fileIsExists(faceVipInfo.imagePath)) {
            lastpathname = faceVipInfo.imagePath.substring(faceVipInfo.imagePath.lastIndexOf("/") + 1, faceVipInfo.imagePath.lastIndexOf("."));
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

            return -5;
        }
        if (detectHandle == null || detectHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "detector is null");
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            return -6;
        }
        if (verifyHandle == null || verifyHandle.getHandle() == 0) {
            Log.i("mipsFaceTrackLivenessV2", "verify is null");
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return -2;
        }
        byte[] imgData = null;

        imgData = bitmapToRgbBytes(bitmap);
        if (imgData == null) {
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return -4;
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
            return -7;
        }
        if (faces.size() <= 0) {
            Log.i("mipsFaceTrackLivenessV2", "faces.length <= 0:" + faces.size());
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return -8;
        }
        // A face is eligible when width >= minFaceWidth, score >= detectScoreThreshold, and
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
            if (detResult.getRect().width() < minFaceWidth) {
                failReason = -11;
                Log.i("mipsFaceTrackLivenessV2", "face width error , width :" + detResult.getRect().width() + " , threshold: " + minFaceWidth + " , face size: " + faces.size() + ", face (" + i + ")");
                continue;
            } else if (detResult.getScore() < detectScoreThreshold) {
                failReason = -12;
                Log.i("mipsFaceTrackLivenessV2", "face score error , score :" + detResult.getScore() + " , threshold: " + detectScoreThreshold+ " , face size: " + faces.size() + ", face (" + i + ")");
                continue;
            } else if (Math.abs(detResult.getRoll()) > attrScoreThreshold) {
                failReason = -13;
                Log.i("mipsFaceTrackLivenessV2", "face Roll rect error , value :" + detResult.getRoll() + " , threshold: " + attrScoreThreshold+ " , face size: " + faces.size() + ", face (" + i + ")");
                continue;
            } else if (Math.abs(detResult.getYaw()) > eyeThreshold2) {
                Log.i("mipsFaceTrackLivenessV2", "face Yaw rect error , value :" + detResult.getYaw() + " , threshold: " + eyeThreshold2+ " , face size: " + faces.size() + ", face (" + i + ")");
                failReason = -14;
                continue;
            } else if (Math.abs(detResult.getPitch()) > maxPitchAngle) {
                Log.i("mipsFaceTrackLivenessV2", "face Pitch rect error , value :" + detResult.getPitch() + " , threshold: " + maxPitchAngle+ " , face size: " + faces.size() + ", face (" + i + ")");
                failReason = -15;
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

        Long id = System.currentTimeMillis();
        // Held through feature extraction and insertion, so a concurrent add cannot pass the
        // uniqueness check with the same id.
        featureLock.lock();
        if (mipsGetDbFaceCnt() >= maxDbFaceCount) {
            featureLock.unlock();
            return -10;
        }

        // A negative id is rejected before the uniqueness scan.
        if (faceVipInfo.idxInFaceDB < 0 || !isVipIdUnique(faceVipInfo.idxInFaceDB)) {
            Log.i("mipsFaceTrackLivenessV2", "idxInFaceDB < 0:" + faceVipInfo.idxInFaceDB);
            if (isBitmap && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            featureLock.unlock();
            return -3;
        }
        float[] feature2 = faceProNative.verifyGetFeature_v(verifyHandle.getHandle(), imgData, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3, faces.get(idxFaceArray).getPointsArray(),
                faces.get(idxFaceArray).getRect(), 1).getFeature();
        Long id2 = System.currentTimeMillis();
        Log.d("timedebug:", "feature: " + (id2 - id));

        if (feature2 != null) {

            int priority = -1;

            if (batchLists == null || batchLists.size() <= 0) {
                Log.d("featuredb", "insertFeatureInfos 2");
                priority = 1;
            } else {
                Log.d("featuredb", "insertFeatureInfos  1," + batchLists.size());
                // Fills group 1 up to cacheSizeLimit, then group 2 up to maxFrequentCount, then
                // group 3 up to maxLowCount. If all three are full, priority stays -1.
                if (countGroupFaces(1) < cacheSizeLimit) {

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

            FeatureInfoItem featureInfo = new FeatureInfoItem(mipsFaceProNative.floatArrayToByteArray(feature2),
                    faceVipInfo.idxInFaceDB, priority, "[]", lastpathname, insertTime);
            // In mode 1 the feature is persisted and then mirrored into the in-memory lists and
            // the native store. In any other mode it is only appended to featureInfoList, and
            // dbFaceCount is not changed.
            if (dbMode == 1) {
                ret = faceDbManager.insertFeatureInfos(featureInfo);
                if (mAllFeatureList == null) {
                    Log.d("featuredb", "insertFeatureInfos mAllFeatureList is null");
                } else {
                    Log.d("featuredb", "insertFeatureInfos mAllFeatureList is not null , size :" + mAllFeatureList.size());
                }
                if (ret) {
                    dbFaceCount++;
                    if (addFeatureToDb(priority, featureInfo) == 1 && currentUserPriority >= 0 && currentUserIndex >= 0) {
                        // The size checks keep the get calls below within bounds for
                        // currentUserPriority.
                        if (batchLists != null && batchLists.size() >= currentUserPriority + 1 && idIndexLists != null && idIndexLists.size() >= currentUserPriority + 1) {
                            // The feature and its id go in at the same index, so batchLists and
                            // idIndexLists stay aligned position for position.
                            batchLists.get(currentUserPriority).add(currentUserIndex, feature2);
                            int[] rrIds = idIndexLists.get(currentUserPriority);
                            rrIds = insertAt(rrIds, faceVipInfo.idxInFaceDB, currentUserIndex);
                            idIndexLists.set(currentUserPriority, rrIds);
                        }
                        faceProNative.addOneFeatureToDB(feature2,featureInfo.getFeatureUserID(),currentUserPriority);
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

        Long lEnd = System.currentTimeMillis();

        if (isBitmap && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        featureLock.unlock();
        return ret ? 0 : -9;
    }

}

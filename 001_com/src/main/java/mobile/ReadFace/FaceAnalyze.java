/*
 * Wraps a native face-analysis library behind one shared Java object. The static block loads the
 * library, getInstance hands out the single instance, and the native methods do the actual
 * detection, tracking, recognition and album work. Java itself keeps only initResult, which
 * records whether one of the two init methods succeeded. An init call returning 0 comes first,
 * release tears the native object down, and releaseDetect drops the singleton reference only while
 * no init is in effect.
 */
package mobile.ReadFace;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.List;

public class FaceAnalyze {

    /**
     * 0 is the success value; initResult is compared against it to decide whether an init already
     * happened.
     */
    private static final int RETRUN_OK = 0;
    private static final int RETRUN_ERROR = -1;

    /**
     * Starts at -1, so isInit is false until an init call stores 0. After a failed init it holds
     * the native error code instead, which still reads as not initialized.
     */
    private int initResult = RETRUN_ERROR;
    /**
     * volatile so that the double-checked lock in getInstance never publishes a partly built
     * object to another thread.
     */
    private static volatile FaceAnalyze mInstance = null;
    private FaceAnalyze() {

    }

    public static FaceAnalyze getInstance() {
        // The outer check skips locking once the instance exists. The inner check, inside the
        // lock, stops two threads that both saw null from creating two objects.
        if(mInstance == null){
            synchronized (FaceAnalyze.class) {
                if(mInstance == null){
                    mInstance = new FaceAnalyze();
                }
            }
        }
        return mInstance;
    }

    public void releaseDetect(){
        // Only exactly -1 counts here. A fresh or released object holds -1, but a failed init
        // stores its own code, for example -3, and then the reference is kept.
        if(initResult == RETRUN_ERROR){
            mInstance = null;
        }
    }

    /**
     * Returns 0 at once if an init already succeeded, so repeated calls never create a second
     * native object. Any other stored value lets the call run again.
     */
    public int initTrack(Context context, String appId, String appSecret, String path, int previewWidth, float previewHeight, int maxFaceCount, int degree) {
        if(initResult == RETRUN_OK){
            YMUtil.i("alreadly init track");
            return initResult;
        }
        // fall back to the cache dir
        if (path == null) {
            // A null path is replaced by the app cache directory, so the native call always
            // receives a directory string.
            path = context.getCacheDir().getAbsolutePath();
        }
        // call init method
        initResult = (int) nativeCreateObject(context, appId, appSecret, path,
                previewWidth, previewHeight, maxFaceCount, degree);
        // The long from the native call was narrowed to int above. 0 is logged as success;
        // anything else is logged with its code, and both branches return initResult.
        if (0 == initResult) {
            YMUtil.i("init track success");
        } else {
            YMUtil.i("init track failed-- code = " + initResult);
            return initResult;
        }
        return initResult;
    }

    /**
     * Follows the same flow as initTrack, but passes a license path instead of the Context and app
     * id. It shares initResult with initTrack, so once either one succeeds the other returns 0
     * straight away.
     */
    public int initTrackAuth(Context context, String licensePath, String appSecret, String path, int previewWidth, float previewHeight, int maxFaceCount, int degree) {
        if(initResult == RETRUN_OK){
            YMUtil.i("alreadly init track");
            return initResult;
        }

        if (path == null) {
            path = context.getCacheDir().getAbsolutePath();
        }
        initResult = (int) nativeValidateLicenseAuth(licensePath, appSecret, path,
                previewWidth, previewHeight, maxFaceCount, degree);

        if (0 == initResult) {
            YMUtil.i("init track success");
        } else {
            YMUtil.i("init track failed-- code = " + initResult);
            return initResult;
        }
        return initResult;
    }

    public void release() {
        if(initResult == RETRUN_OK){
            // The flag is reset before the native object is destroyed, and only after a successful
            // init. A second release, or a release after a failed init, therefore does nothing.
            initResult = RETRUN_ERROR;
            nativeDestroyObject();
        }
    }

    static{
        // Runs once, when the class is first loaded, so every native method below is bound before
        // it can be called; if the library cannot be loaded, class initialization fails.
        System.loadLibrary("readface");
    }

    /**
     * Static, so it needs no instance. initTrack passes its appId into the first String parameter.
     */
    public static native long nativeCreateObject(Context context, String licensePath, String appSecret, String path,
                                                 int previewWidth, float previewHeight, int maxFaceCount, int degree);


    /**
     * 校验授权许可
     */
    public static native long nativeValidateLicenseAuth(String licensePath, String appSecret, String cacheDir,
                                                        int previewWidth, float previewHeight, int maxFaceCount, int degree);

    /**
     * 获取设备授权信息
     */
    public static native String nativeGetDeviceLicense(Context context, String serialNum);

    /**
     * The instance natives from here on have no Java-side check of initResult; the wrapper passes
     * its arguments straight through.
     */
    public native long addPerson(int groupId);

    public native long setPersonName(int groupId, String name);

    public native String getPersonName(int groupId);

    /**
     * The caller supplies the list and it is passed through unchanged; the Java signature itself
     * returns only a long.
     */
    public native long findSimilarPerson(float[] face, List<YMPerson> outList);

    public native long addPersonWithFeature(float[] face);

    public native long deletePerson(int groupId);

    public native long identifyPerson(int groupId);

    public native long identifyPersonWithFeature(float[] face);

    public native long getFaceFeatureFromBitmap(Bitmap bitmap, float[] face);

    public native long getFaceFeatureFromBitmap2(Bitmap bitmap, float[] face, float[] rect);

    public native long updatePerson(int groupId, int index);

    public native long updatePersonWithFeature(int groupId, float[] face);

    public native long setRecognitionConfidence(int confidence);

    public native long setConfidenceParams(int params);

    public native long resetAlbum();

    public native long getAlbumSize();

    public native long getFaceCountByPersonId(int groupId);

    public native long getRecognitionConfidence();

    public native float getRecoConfidenceF();

    public native long nativeGetEnrolledPersonIds(List<Integer> outList);

    public native long getFaceBeautyScore(int faceID);

    public static native String nativeSDKVersion();

    /**
     * Takes a raw frame as data, width, height, pixelOpts and degree, in that order.
     * nativeFaceDetect, nativeMultiFaceTrack and faceVideoEnroll use the same order.
     */
    public native long nativeFaceTrack(byte[] data, int width, int height, int pixelOpts, int degree, YMFace face);

    public native long nativeFaceDetect(byte[] data, int width, int height, int pixelOpts, int degree, List<YMFace> faceList);

    // 多人脸追踪
    public native long nativeMultiFaceTrack(byte[] data, int width, int height, int pixelOpts, int degree, List<YMFace> faceList);

    /**
     * The Bitmap variants take degree and a limit in place of width, height and pixelOpts.
     */
    public native long nativeMultiFaceTrack3(Bitmap bitmap, int degree, int limit, List<YMFace> faceList);

    public native long nativeFaceDetect3(Bitmap bitmap, int degree, int limit, List<YMFace> faceList);

    public native long nativeFaceTrack3(Bitmap bitmap, int degree, int limit, YMFace faceList);

    public native long getFaceFeature(int index, float[] faceFeatureArray);

    public native long getFaceFeatureByPersonId(int index, float[] faceFeatureArray);

    public native long getFaceFeatureByRect(byte[] data, int width, int height, float[] rect, float[] faceFeatureArray);

    public native long getFaceFeatureCard(int index, float[] faceFeatureArray);

    // 完成人脸特征比对，返回相似度值
    public native long compareFaceFeature(float[] face1, float[] face2);

    /**
     * Overloaded by the two-argument form below; the two differ only in the trailing int index.
     */
    public native float compareFaceFeatureMix(float[] face1, float[] face2, int index);

    public native float compareFaceFeatureMix(float[] face1, float[] face2);

    public native float compareFaceFeatureIdcard(float[] face1, float[] face2);

    public native long getEmotion(int index, float[] emotion);

    // 识别性别
    public native long getGender(int index);

    public native long getGenderConfidence(int index);

    // 识别年龄
    public native long getAge(int index);

    // 进行人脸质量分析
    public native long getFaceQuality(int index);

    // 人脸角度综合质量分析
    public native long getFaceAngleQuality(int index, float[] quality);

    // 带头部姿态的质量检测
    public native long getFaceQualityWithHeadpose(int index, float[] quality);

    public native long getFacialActions(int index, int[] facialActions);

    /**
     * Static, like nativeCreateObject and nativeValidateLicenseAuth; release reaches it through
     * the instance.
     */
    public static native void nativeDestroyObject();

    // 视频流人脸录入
    public native long faceVideoEnroll(byte[] data, int width, int height, int pixelOpts, int degree);

    // 完成面部录入
    public native long completeFaceVideoEnroll();

    // 进行人脸图像预处理
    public native long nativeCropFace(byte[] data, int width, int height, int degree, float[] faceRect, String savePath, int imgWidth);

    // 活体分析
    public native long nativeLivenessDetect(int personId, int[] liveness, float invalidity);

    public native long nativeLivenessDetectInfrared(int personId, int[] liveness, float invalidity);

    public native long livenessDetectFrame(byte[] data, int width, int height, int pixelOpts, float[] liveness);

    /**
     * Unlike the byte[] frame calls, this one takes a ByteBuffer and puts degree last, after the
     * face list.
     */
    public native long nativeTrackByteBuffer(ByteBuffer data, int width, int height, int pixelOpts, List<YMFace> faceList, int degree);

    public native long nativeLivenessDetectOb2(ByteBuffer data, int width, int height, int pixelOpts);

    public native long nativeLivenessDetectOb2Rect(ByteBuffer data, int width, int height, int pixelOpts, float[] rect);

    public native long nativeResetLivenessDetect(int personId);

    public native long getHappyScore(int index);

    public native long getGlassValue(int index);

    public native long getEyeOpenValue(int index);

    public native long getMouthOpenValue(int index);

    public native long identifyPersonFromPath(String modelPath, float[] result);

    public native long getFaceAttr(int index, int[] attr);

    public native long nativeSaveImage(String filePath, byte[] data, int width, int height);

    public native long nativeCropFaceByTrackingId(String fileName, int trackId, int trackedPersonId);

    public native long getCroppedFaceAndBackgroundByTrackId(String facePath, String backgroundPath, int faceWidth, int backgroundWidth, float[] face);

    /**
     * True only after an init call returned 0 and before release resets the flag.
     */
    public boolean isInit() {
        return initResult == RETRUN_OK;
    }

    public static native long nativeGetBGRAFromYuv(byte[] data, int width, int height, int[] rect);

    public native long nativeIsFeatureVersionMatch();

    public native long updateFaceFeatures();

    public static native void bindCpu(int coreID);

    /**
     * char is Java's 16-bit unsigned type, so each element of the char[] holds one 16-bit value,
     * converted to or from one float.
     */
    public native long nativeHalf2Float(char[] halfBytePtr, float[] floatVector, int sizeInHalfNum);

    public native long nativeFloat2Half(float[] floatVector, char[] halfBytePtr, int sizeInFloatNum);

    public native float identifyPersonByPersonId(int personId, int index);

    public native long getFaceQualityByRect(byte[] data, int width, int height, float[] rect);

}

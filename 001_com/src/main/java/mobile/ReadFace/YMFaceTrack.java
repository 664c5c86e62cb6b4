package mobile.ReadFace;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the shared FaceAnalyze instance. Call initTrack or initTrackAuth before anything else.
 * Until then checkInit fails and every method returns a fallback value (null, -1, 0, false or a
 * zeroed array) instead of calling native code.
 */
public class YMFaceTrack {
    private final int RETRUN_ERROR = -1;
    /**
     * Native calls return 0 on success. Every result buffer here is kept only when the call
     * returns this value.
     */
    private final int RETRUN_OK = 0;
    public final static int FACE_0 = 0;
    public final static int FACE_90 = 90;
    public final static int FACE_180 = 180;
    public final static int FACE_270 = 270;

    /**
     * Stored as resizeScale and passed with every frame-based track or detect call.
     */
    public final static int RESIZE_WIDTH_NONE = 0;
    public final static int RESIZE_WIDTH_60 = 60;
    public final static int RESIZE_WIDTH_80 = 80;
    public final static int RESIZE_WIDTH_160 = 160;
    public final static int RESIZE_WIDTH_240 = 240;
    public final static int RESIZE_WIDTH_320 = 320;
    public final static int RESIZE_WIDTH_480 = 480;
    public final static int RESIZE_WIDTH_640 = 640;
    public final static int RESIZE_WIDTH_1080 = 1080;
    public final static int RESIZE_WIDTH_1920 = 1920;
    public final static int RESIZE_WIDTH_2560 = 2560;


    public final static int FA_FORMAT_GRAY8 = 0;    //單灰色通道
    public final static int FA_FORMAT_NV21 = 1;     //Android 相機默認輸出格式
    public final static int FA_FORMAT_BGRA8888 = 2; //android平台的Bitmap
    public final static int FA_FORMAT_BGR888 = 3;


    public final static int DISTANCE_TYPE_NEARST = 0;
    public final static int DISTANCE_TYPE_NEAR = 1;
    public final static int DISTANCE_TYPE_FAR = 2;
    public final static int DISTANCE_TYPE_FARTHESTER = 3;

    //设置cropface的模式
    public final static int CROP_MODE_GRAY = 0; //这种模式导入的图片是单通道
    public final static int CROP_MODE_COLOR = 1;//这种模式导入的图片是彩色

    /**
     * Length of every feature array allocated in this class. It is also the default feature size
     * for compareFaceFeatureMix.
     */
    private static final int FEATURE_COUNT = 512;
    private int orientation;                    //攝像頭 角度
    private int resizeScale;                    //攝像頭 分比率
    private int distanceType = DISTANCE_TYPE_NEAR;//检测距离，默认 DISTANCE_TYPE_NEAR
    private float cropScale = 1.0F;//截取人脸框尺寸的系数(1为原大小)
    private int cropMaxCache = 10;//最多保存的人脸个数 默认10
    /**
     * Defaults to false. It is passed to native code as 1 or 0 only during initialisation.
     */
    private boolean cropBg;//是否截取此人的背景  默认不截取



    /**
     * Values for the type argument of trackByteBuffer.
     */
    public static final int OB_BYTEFUFFER_COLOR = 0;
    public static final int OB_BYTEFUFFER_IR = 1;
    public static final int OB_BYTEFUFFER_DEPTH = 2;



    private FaceAnalyze mFaceAnalyze = FaceAnalyze.getInstance();
    private Context mContext;

    /**
     * Does no native work. Set the distance and crop options before initTrack, because they are
     * read only there.
     */
    public YMFaceTrack() {
    }

    private int getDistanceType() {
        return distanceType;
    }

    public void setDistanceType(int distanceType) {
        this.distanceType = distanceType;
    }

    private float getCropScale() {
        return cropScale;
    }

    public void setCropScale(float cropScale) {
        this.cropScale = cropScale;
    }

    private int getCropMaxCache() {
        return cropMaxCache;
    }

    public void setCropMaxCache(int cropMaxCache) {
        // Values below 10 are silently ignored, so the cache size never drops below the default of
        // 10.
        if (cropMaxCache >= 10) {
            this.cropMaxCache = cropMaxCache;
        }
    }

    private boolean isCropBg() {
        return cropBg;
    }

    public void setCropBg(boolean cropBg) {
        this.cropBg = cropBg;
    }

    /**
     * 启动检测器
     * @param context           上下文
     * @param orientation       方向
     * @param resizeScale       分比率
     * @param pathLicence       授权
     * @param pathModule        模块
     * @param pathLiveness      活体检测
     * @return 本地库返回的结果码
     */
    public int initTrack(Context context, int orientation, int resizeScale, String pathLicence, String pathModule, String pathLiveness) {
        mContext = context;
        this.orientation = orientation;
        this.resizeScale = resizeScale;

        // Fetches the shared instance again if the field has been left null.
        if (mFaceAnalyze == null) {
            mFaceAnalyze = FaceAnalyze.getInstance();
        }
        // Distance type, crop scale, crop background and cache size are sent to native code only
        // here. Changing them after init has no effect until init is called again.
        return mFaceAnalyze.initTrack(context, pathLicence, pathModule, pathLiveness, getDistanceType(), getCropScale(), isCropBg() ? 1 : 0, getCropMaxCache());
    }

    public int initTrack(Context context, int orientation, int resizeScale, String pathLicence, String pathModule) {
        return initTrack(context, orientation, resizeScale, pathLicence, pathModule, null);
    }

    public int initTrack(Context context, int orientation, int resizeScale) {
        // Passes empty licence and module paths and no liveness path.
        return initTrack(context, orientation, resizeScale, "", "", null);
    }

    public int initTrack(Context context, int orientation, int resizeScale, String pathLiveness) {
        return initTrack(context, orientation, resizeScale, "", "", pathLiveness);
    }

    /**
     *  获取设备码
     * @param context       上下文
     * @param strLicence    string
     * @return string  Device content string
     */
    public String getDeviceContent(Context context, String strLicence) {
        // Static native call. It does not require the tracker to be initialised.
        return FaceAnalyze.nativeGetDeviceLicense(context, strLicence);
    }

    /**
     * 使用授权方式启动检测器
     * @param context              上下文
     * @param orientation          方向
     * @param resizeScale          分比率
     * @param pathLicence          授权
     * @param pathModule           模块
     * @param pathLiveness         活体检测
     * @return 本地库返回的结果码
     */
    public int initTrackAuth(Context context, int orientation, int resizeScale, String pathLicence, String pathModule, String pathLiveness) {
        mContext = context;
        this.orientation = orientation;
        this.resizeScale = resizeScale;

        if (mFaceAnalyze == null) {
            mFaceAnalyze = FaceAnalyze.getInstance();
        }
        return mFaceAnalyze.initTrackAuth(context, pathLicence, pathModule, pathLiveness, getDistanceType(), getCropScale(), isCropBg() ? 1 : 0, getCropMaxCache());
    }

    /**
     *  检查检测器是否已启动
     * @return 已启动时为 true
     */
    private boolean checkInit() {
        // This single gate produces every "not initialised" fallback value in this class.
        if (mFaceAnalyze == null || !mFaceAnalyze.isInit()) {
            YMUtil.i("检测器未启动，请检查并重新启动");
            return false;
        }
        return true;
    }

    /**
     *  单帧人脸检测
     * @param frame          帧
     * @param frameWidth
     * @param frameHeight
     * @return 检测到的人脸，失败时为 null
     */
    public List<YMFace> faceDetect(byte[] frame, int frameWidth, int frameHeight) {
        if (!checkInit()) return null;
        List<YMFace> ymfaces = new ArrayList<>();
        // Native code fills the list. A successful call can still return an empty list, so null
        // means failure and empty means no faces.
        if (mFaceAnalyze.nativeFaceDetect(frame, frameWidth, frameHeight, resizeScale, orientation, ymfaces) == RETRUN_OK) {
            return ymfaces;
        } else {
            ymfaces.clear();
            ymfaces = null;
            return null;   //检测失败
        }
    }

    /**
     *  多人脸跟踪
     * @return 检测到的人脸的集合，失败时为 null
     */
    public List<YMFace> trackMulti(byte[] frame, int frameWidth, int frameHeight) {
        if (!checkInit()) return null;
        List<YMFace> rects = new ArrayList<>();
        if (mFaceAnalyze.nativeMultiFaceTrack(frame, frameWidth, frameHeight, resizeScale, orientation, rects) == RETRUN_OK) {

            return rects;
        } else {

            rects.clear();
            rects = null;
        }
        return rects;
    }


    /**
     *  单人脸跟踪
     * @param frame       帧
     * @param frameWidth  帧宽度
     * @param frameHeight 帧高度
     * @return 人脸或空
     */
    public YMFace track(byte[] frame, int frameWidth, int frameHeight) {
        if (!checkInit()) return null;
        // Native code fills this object in place. The object is discarded on any non-zero result.
        YMFace face = new YMFace();
        if (mFaceAnalyze.nativeFaceTrack(frame, frameWidth, frameHeight, resizeScale, orientation, face) == RETRUN_OK) {
            return face;
        } else {
            face = null;
        }
        return face;
    }

    /**
     *  使用Bitmap来跟踪人脸，非 ARGB_8888 格式会先转换
     * @param image
     * @return 人脸或空
     */
    public YMFace track(Bitmap image) {
        if (!checkInit()) return null;
        try {
            // The copy is mutable, and the caller's bitmap is left untouched. If copy throws, only
            // a log line is written and the unconverted bitmap is still passed to native code.
            if (image.getConfig() != Bitmap.Config.ARGB_8888) {
                image = image.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            YMUtil.i("only support ARGB_8888");
        }
        YMFace face = new YMFace();
        if (mFaceAnalyze.nativeFaceTrack3(image, resizeScale, orientation, face) == RETRUN_OK) {
            return face;
        } else {
            return null;
        }
    }

    /**
     *  使用Bitmap来跟踪多个人脸，非 ARGB_8888 格式会先转换
     * @param image
     * @return 人脸的集合或空
     */
    public List<YMFace> trackMulti(Bitmap image) {
        if (!checkInit()) return null;
        try {
            // Same conversion rule as track(Bitmap).
            if (image.getConfig() != Bitmap.Config.ARGB_8888) {
                image = image.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            YMUtil.i("only support ARGB_8888");
        }
        List<YMFace> ymFaceList = new ArrayList<>();
        if (mFaceAnalyze.nativeMultiFaceTrack3(image, resizeScale, orientation, ymFaceList) == RETRUN_OK) {
            return ymFaceList;
        } else {
            return null;
        }
    }

    /**
     * 使用Bitmap检测所有人脸，非 ARGB_8888 格式会先转换
     * @param image
     * @return 人脸的集合或空
     */
    public List<YMFace> detectMultiBitmap(Bitmap image) {
        if (!checkInit()) return null;
        try {
            // Same conversion rule as track(Bitmap).
            if (image.getConfig() != Bitmap.Config.ARGB_8888) {
                image = image.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            YMUtil.i("only support ARGB_8888");
        }
        List<YMFace> ymFaceList = new ArrayList<>();
        if (mFaceAnalyze.nativeFaceDetect3(image, resizeScale, orientation, ymFaceList) == RETRUN_OK) {
            return ymFaceList;
        } else {
            return null;
        }
    }

    /**
     *  注册人员
     * @param pid
     * @return 本地库返回的结果码，未启动时为 -1
     */
    public int addPerson(int pid) {
        if (!checkInit()) return -1;
        // Native results are long and are narrowed to int here and in the methods below.
        return (int) mFaceAnalyze.addPerson(pid);
    }

    /**
     * 设置相册里的人物姓名
     * @param pid
     * @param name
     * @return 本地库返回的结果码，未启动时为 -1
     */
    public int setPersonName(int pid, String name) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.setPersonName(pid, name);
    }

    /**
     * 用于检索相册里的人名
     * @param pid
     * @return 人名，未启动时为 null
     */
    public String getPersonName(int pid) {
        if (!checkInit()) return null;
        return mFaceAnalyze.getPersonName(pid);
    }

    /**
     * 使用特征注册人员
     * @param feature
     * @return 本地库返回的结果码，未启动时为 -1
     */
    public int addPerson(float[] feature) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.addPersonWithFeature(feature);
    }

    /**
     * 在相册中检索相似的人员
     * @param feature
     * @return YMPerson 的集合，失败时为 null
     */
    public List<YMPerson> findSimilarPerson(float[] feature) {
        if (!checkInit()) return null;
        // Null means the native call failed. An empty list is a successful search with no match.
        List<YMPerson> personList = new ArrayList<YMPerson>();
        if (mFaceAnalyze.findSimilarPerson(feature, personList) == RETRUN_OK) {
            return personList;
        } else {
            personList = null;
        }
        return personList;
    }

    /**
     * Update a person: add a new detected face into person's feature
     * @param pid
     * @param faceId
     * @return native result code
     */
    public int updatePerson(int pid, int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.updatePerson(pid, faceId);
    }

    /**
     * Update a person with a feature
     * @param pid
     * @param feature
     * @return native result code
     */
    public int updatePerson(int pid, float[] feature) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.updatePersonWithFeature(pid, feature);
    }

    /**
     * Recognize a person by faceId
     * @param faceId
     * @return personId or native result code
     */
    public int identifyPerson(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.identifyPerson(faceId);
    }

    /**
     * 使用特征识别人员
     *
     * @param feature
     * @return personId or native result code
     */
    public int identifyPerson(float[] feature) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.identifyPersonWithFeature(feature);
    }

    /**
     * 直接从Bitmap中获取人脸特征
     *
     * @param bitmap
     * @return 特征，失败时为 null
     */
    public float[] getFaceFeatureFromBitmap(Bitmap bitmap) {
        if (!checkInit()) return null;
        // Native code writes FEATURE_COUNT floats into this buffer. It is returned only on
        // success.
        float[] feature = new float[FEATURE_COUNT];
        if (mFaceAnalyze.getFaceFeatureFromBitmap(bitmap, feature) == RETRUN_OK) {
            return feature;
        }
        return null;
    }

    /**
     * 直接从Bitmap中按给定区域获取人脸特征
     *
     * @param bitmap
     * @param rectFeature 定义为{rect.left,rect.top,rect.right,rect.bottom,left_eye.x,left_eye.y}
     * @return 特征，失败时为 null
     */
    public float[] getFaceFeatureFromBitmapNss(Bitmap bitmap, float[] rectFeature) {
        if (!checkInit()) return null;
        float[] feature = new float[FEATURE_COUNT];
        if (mFaceAnalyze.getFaceFeatureFromBitmap2(bitmap, feature, rectFeature) == RETRUN_OK) {
            return feature;
        }
        return null;
    }

    /**
     *  删除一个人员
     *
     * @param pid
     * @return 本地库返回的结果码，未启动时为 -1
     */
    public int deletePerson(int pid) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.deletePerson(pid);
    }

    /**
     * 重置相册
     *
     * @return 本地库返回的结果码，未启动时为 -1
     */
    public int resetAlbum() {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.resetAlbum();
    }

    /**
     * 相册中的人数
     *
     * @return 人数，未启动时为 -1
     */
    public int getAlbumSize() {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getAlbumSize();
    }

    /**
     * 获取某人员的人脸数
     *
     * @param iPersion
     * @return 人脸数，未启动时为 -1
     */
    public int getFaceCountByPersonId(int iPersion) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getFaceCountByPersonId(iPersion);
    }

    /**
     * 获取识别置信度
     *
     * @return 置信度，未启动时为 -1
     */
    public int getRecognitionConfidence() {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getRecognitionConfidence();
    }

    /**
     * 获取识别置信度（取整后返回）
     *
     * @return 置信度，未启动时为 -1
     */
    public float getRecoConfidenceF() {
        if (!checkInit()) return -1;
        // The fraction is dropped before widening back to float, so 87.6 becomes 87.0.
        return (int) mFaceAnalyze.getRecoConfidenceF();
    }

    /**
     * 设置识别置信度
     *
     * @param value
     */
    public void setRecognitionConfidence(int value) {
        if (!checkInit()) return;
        mFaceAnalyze.setRecognitionConfidence(value);
    }

    /**
     * 设置置信度参数
     *
     * @param value
     */
    public void setConfidenceParams(int value) {
        if (!checkInit()) return;
        mFaceAnalyze.setConfidenceParams(value);
    }

    /**
     * 获取相册中所有人员的ID
     *
     * @return 人员ID列表，失败时为 null
     */
    public List<Integer> getEnrolledPersonIds() {
        if (!checkInit()) return null;
        List<Integer> PersonIds = new ArrayList<Integer>();
        if (mFaceAnalyze.nativeGetEnrolledPersonIds(PersonIds) == RETRUN_OK) {
            return PersonIds;
        } else {
            PersonIds = null;
        }
        return PersonIds;
    }

    /**
     * 释放
     */
    public synchronized void onRelease() {
        // Only this method is synchronized. Other methods are not serialised against it.
        if (!checkInit()) return;
        mFaceAnalyze.release();
    }

    /**
     *  得到SDK版本
     *
     * @return String Version
     */
    public static String getVersion(){
        // Static call that works without initialisation.
        return FaceAnalyze.nativeSDKVersion();
    }

    /**
     *  设置方向
     * @param orientation
     */
    public void setOrientation(int orientation) {
        // Orientation is read on each frame call and by cropFace, so a change applies from the
        // next call.
        this.orientation = orientation;
    }

    /**
     * 设置分比率
     * @param scale
     */
    public void setResizeScale(int scale) {
        // Read on each frame-based track call. It is not used by trackByteBuffer.
        this.resizeScale = scale;
    }

    /**
     * 表情检测
     *
     * @param faceId
     * @return 长度为7的 float[]，失败时记录日志
     */
    public float[] getEmotion(int faceId) {
        // The array is allocated before the init check, so an uninitialised tracker returns seven
        // zeros rather than null. A native failure is only logged, and the array is returned
        // anyway.
        float emotionScore[] = new float[7];
        if (!checkInit()) return emotionScore;
        long result = mFaceAnalyze.getEmotion(faceId, emotionScore);
        if (result == -1) {
            YMUtil.i("emotion detect failed");
        }
        return emotionScore;
    }

    /**
     * 性别检测
     *
     * @param faceId
     * @return 性别，未启动时为 -1
     */
    public int getGender(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getGender(faceId);
    }

    /**
     *  性别置信度
     *
     * @param faceId
     * @return 置信度，未启动时为 -1
     */
    public int getGenderConfidence(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getGenderConfidence(faceId);
    }

    /**
     * 年龄检测
     *
     * @param faceId
     * @return 年龄，未启动时为 -1
     */
    public int getAge(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getAge(faceId);
    }

    /**
     * 人脸质量
     *
     * @param faceId
     * @return 质量，未启动时为 -1
     */
    public int getFaceQuality(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getFaceQuality(faceId);
    }

    /**
     *  按给定区域评估人脸质量
     * @param rgb          图像数据
     * @param frameWidth   帧宽
     * @param frameHeight  帧高
     * @param info         人脸区域，定义为{rect.left,rect.top,rect.right,rect.bottom,left_eye.x,left_eye.y}
     * @return 质量，未启动时为 -1
     */
    public int getFaceQualityByRect(byte[] rgb,  int frameWidth,  int frameHeight,float[] info){
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getFaceQualityByRect(rgb,frameWidth,frameHeight,info);
    }

    /**
     * 人脸的角度
     *
     * @param faceId
     * @return 长度为3的角度数组，未启动时为 null
     */
    public float[] getFaceAngleQuality(int faceId) {
        // The native result is ignored, and the three-element array is always returned once
        // initialised.
        float quality[] = new float[3];
        if (!checkInit()) return null;
        mFaceAnalyze.getFaceAngleQuality(faceId, quality);
        return quality;
    }

    /**
     * 带角度信息的人脸质量
     *
     * @param faceId
     * @param info 角度信息
     * @return 质量，未启动时为 -1
     */
    public int getFaceQualityWithHeadpose(int faceId, float[] info) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getFaceQualityWithHeadpose(faceId, info);
    }

    /**
     * detect face actions
     *
     * @param faceId
     * @return 长度为6的动作数组，失败时为 null
     */
    public int[] getFacialActions(int faceId) {
        // Null is returned only when not initialised or when native code returns exactly -1. Any
        // other result returns the array.
        int[] actions = new int[6];
        if (!checkInit()) return null;
        long result = mFaceAnalyze.getFacialActions(faceId, actions);
        if (result == -1) {
            actions = null;
        }
        return actions;
    }

    /**
     * face beauty score
     *
     * @param faceId
     * @return 分数，未启动时为 -1
     */
    public int getFaceBeautyScore(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getFaceBeautyScore(faceId);
    }

    /**
     * 从视频注册
     *
     * @param frame       帧
     * @param frameWidth  帧宽度
     * @param frameHeight 帧高度
     * @return true: 成功   false: 失败
     */
    public boolean registerFromVideo(byte[] frame, int frameWidth, int frameHeight) {
        if (!checkInit()) return false;
        // Call once per frame, then finish with registerFromVideoEnd. Only -1 counts as failure;
        // any other value is treated as success.
        long result = mFaceAnalyze.faceVideoEnroll(frame, frameWidth, frameHeight, resizeScale, orientation);
        if (result == -1) {
            YMUtil.i("register from video failed!");
            return false;
        }
        return true;
    }

    /**
     * 结束从视频注册
     *
     * @return 人员ID，失败时为 -1
     */
    public int registerFromVideoEnd() {
        if (!checkInit()) return -1;
        long personId = mFaceAnalyze.completeFaceVideoEnroll();
        // Only -1 is treated as failure. Any other value is returned as the person ID.
        if (personId == -1) {
            YMUtil.i("register from video failed!");
            return -1;
        }
        return (int) personId;
    }

    /**
     *  截取人脸并保存，使用灰度模式
     *
     * @param frame    原始图片数据
     * @param width    原始图片的宽度
     * @param height   原始图片的高度
     * @param faceRect 人脸区域
     * @param imgPath  图片保存路径
     */
    public void cropFace(byte[] frame, int width, int height, float[] faceRect, String imgPath) {
        if (!checkInit()) return;
        // Mode 0 is CROP_MODE_GRAY.
        cropFace(frame,width,height,faceRect,imgPath,0);
    }
    /**
     * 截取人脸并保存
     *
     * @param frame    原始图片数据
     * @param width    原始图片的宽度
     * @param height   原始图片的高度
     * @param faceRect 人脸区域
     * @param imgPath  图片保存路径
     * @param cropMode 设置cropface的模式  {@link #CROP_MODE_GRAY}, {@link #CROP_MODE_COLOR}
     */
    public void cropFace(byte[] frame, int width, int height, float[] faceRect, String imgPath,int cropMode) {
        if (!checkInit()) return;
        mFaceAnalyze.nativeCropFace(frame, width, height, orientation, faceRect, imgPath,cropMode);
    }

    /**
     * 活体检测，阈值为 0.9
     *
     * @param liveFrames
     * @return 长度为4的结果数组
     */
    public int[] livenessDetect(int liveFrames) {
        // Uses a fixed threshold of 0.9.
        return livenessDetect(liveFrames,0.9f);
    }

    /**
     * 活体检测
     * @param liveFrames
     * @param thershold 活体的阈值
     * @return 长度为4的结果数组，未启动时为 null
     */
    public int[] livenessDetect(int liveFrames,float thershold) {
        if (!checkInit()) return null;
        int[] livenessDetect = new int[4];
        // The native result is not checked, so the four-element array is returned whatever the
        // outcome.
        mFaceAnalyze.nativeLivenessDetect(liveFrames, livenessDetect,thershold);
        return livenessDetect;
    }

    /**
     * 红外活体检测，阈值为 0.7
     * @param liveFrames
     * @return 长度为4的结果数组，未启动时为 null
     */
    public int[] livenessDetectInfrared(int liveFrames) {
        if (!checkInit()) return null;
        int[] livenessDetect = new int[4];
        // The threshold is fixed at 0.7. The native result is not checked.
        mFaceAnalyze.nativeLivenessDetectInfrared(liveFrames, livenessDetect, 0.7f);
        return livenessDetect;
    }

    /**
     * 单帧活体检测
     *
     * @param frame       帧
     * @param frameWidth  帧宽度
     * @param frameHeight 帧高度
     * @param faceRect    人脸区域
     * @return 本地库返回的结果，未启动时为 0
     */
    public int livenessDetectFrame(byte[] frame, int frameWidth, int frameHeight, float[] faceRect) {
        // Unlike most methods here, the uninitialised fallback is 0, not -1.
        if (!checkInit()) return 0;
        return (int) mFaceAnalyze.livenessDetectFrame(frame, frameWidth, frameHeight, orientation, faceRect);
    }

    /**
     * 是否张嘴
     *
     * @param faceId
     * @return true 张嘴
     */
    public boolean isMouthOpen(int faceId) {
        if (!checkInit()) return false;
        long mouthValue = mFaceAnalyze.getMouthOpenValue(faceId);
        // Only a native value of exactly 1 counts as open.
        return mouthValue == 1;
    }

    /**
     * 重置活体检测
     */
    public void resetLivenessDetect(int liveFrames) {
        if (!checkInit()) return;
        mFaceAnalyze.nativeResetLivenessDetect(liveFrames);
    }

    /**
     * 微笑得分
     *
     * @param faceId
     * @return 分数，未启动时为 -1
     */
    public int getHappyScore(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getHappyScore(faceId);
    }

    /**
     * 是否戴眼镜
     *
     * @param faceId
     * @return 本地库返回的值，未启动时为 -1
     */
    public int getGlassValue(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getGlassValue(faceId);
    }

    /**
     * 眼睛是否睁开
     *
     * @param faceId
     * @return 本地库返回的值，未启动时为 -1
     */
    public int isEyeOpen(int faceId) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.getEyeOpenValue(faceId);
    }

    /**
     * 获取人脸属性并写入 faces 中下标为 index 的人脸
     *
     * @param index
     * @return 成功为 0，否则为 -1
     */
    public int getFaceAttribute(int index, List<YMFace> faces) {
        if (!checkInit()) return -1;
        // Native code fills 14 ints. Only even indices 0, 2, 4, 6, 8, 10 and 12 plus index 1 are
        // read. Indices 3, 5, 7, 9, 11 and 13 are ignored.
        int[] attrbutes = new int[14];
        // The same index is passed to native code and used for faces.get. faces must be non-null
        // and hold an element at index, or get throws IndexOutOfBoundsException after the native
        // call.
        long result = mFaceAnalyze.getFaceAttr(index, attrbutes);
        if (result == 0) {
            faces.get(index).setGender(attrbutes[0]);
            faces.get(index).setGenderConfidence(attrbutes[1]);
            faces.get(index).setAge(attrbutes[2]);
            // Glasses, mouth, eye-closed and smile are true only when the value is exactly 1.
            faces.get(index).setHasGlass((attrbutes[4] == 1));
            faces.get(index).setMouthOpen((attrbutes[6] == 1));
            faces.get(index).setBeautyScore(attrbutes[8]);
            faces.get(index).setEyeClose((attrbutes[10] == 1));
            faces.get(index).setSmile((attrbutes[12] == 1));
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 从 ByteBuffer 跟踪人脸
     *
     * @param frame       帧数据
     * @param frameWidth  图片的宽度
     * @param frameHeight 图片的高度
     * @param type        OB_BYTEFUFFER_COLOR (0)
     *                    OB_BYTEFUFFER_IR (1)
     *                    OB_BYTEFUFFER_DEPTH (2)
     * @return 人脸的集合，失败时为 null
     */
    public List<YMFace> trackByteBuffer(ByteBuffer frame, int frameWidth, int frameHeight, int type) {
        if (!checkInit()) return null;
        List<YMFace> rects = new ArrayList<>();
        // Passes orientation but no resizeScale, unlike the byte-array and Bitmap track calls.
        if (mFaceAnalyze.nativeTrackByteBuffer(frame, frameWidth, frameHeight, orientation, rects, type) == 0) {

            return rects;
        } else {
            rects.clear();
            rects = null;
        }
        return rects;
    }

    /**
     * 从 ByteBuffer 活体检测
     *
     * @param frame       帧数据
     * @param frameWidth  帧宽度
     * @param frameHeight 帧高度
     * @return true 为活体
     */
    public boolean ObIsLiveness(ByteBuffer frame, int frameWidth, int frameHeight, int thred) {
        if (!checkInit()) return false;
        long result = mFaceAnalyze.nativeLivenessDetectOb2(frame, frameWidth, frameHeight, thred);
        // True only when native code returns exactly 1. Any other value, including errors, means
        // not live.
        return result == 1;
    }

    /**
     * 从 ByteBuffer 按人脸区域活体检测
     *
     * @param frame         帧数据
     * @param frameWidth    帧宽度
     * @param frameHeight   帧高度
     * @param frectFaceInfo 人脸区域
     * @return true 为活体
     */
    public boolean ObIsLiveness(ByteBuffer frame, int frameWidth, int frameHeight, int thred, float[] frectFaceInfo) {
        if (!checkInit()) return false;
        long result = mFaceAnalyze.nativeLivenessDetectOb2Rect(frame, frameWidth, frameHeight, thred, frectFaceInfo);
        return result == 1;
    }

    /**
     * 保存图片
     *
     * @param imgPath 保存图片路径
     * @param bgr     原始图片数据
     * @param width   原始图片的宽度
     * @param height  原始图片的高度
     */
    public void nativeSaveImage(String imgPath, byte[] bgr, int width, int height) {
        if (!checkInit()) return;
        mFaceAnalyze.nativeSaveImage(imgPath, bgr, width, height);
    }

    /**
     * 按跟踪ID截取人脸
     *
     * @param imgPath   保存图片路径
     * @param trackerId track ID
     * @param scale     设置截取的比例
     * @return true 成功
     */
    public boolean nativeCropFaceByTrackId(String imgPath, int trackerId, int scale) {
        if (!checkInit()) return false;
        long result = mFaceAnalyze.nativeCropFaceByTrackingId(imgPath, trackerId, scale);
        return result == 0;
    }

    /**
     * 按跟踪ID截取人脸和背景
     *
     * @param facePath  人脸保存路径
     * @param bgPath    背景保存路径
     * @param trackerId track ID
     * @param scale     设置截取的比例
     * @return true 成功
     */
    public boolean nativeCropFaceAndBackgroundByTrackId(String facePath, String bgPath, int trackerId, int scale) {
        if (!checkInit()) return false;
        // A null rect asks native code for the crops only.
        long result = mFaceAnalyze.getCroppedFaceAndBackgroundByTrackId(facePath, bgPath, trackerId, scale, null);
        return result == 0;
    }

    /**
     * 按跟踪ID截取人脸和背景，并返回区域
     *
     * @param facePath  人脸保存路径
     * @param bgPath    背景保存路径
     * @param trackerId track ID
     * @param scale     设置截取的比例
     * @return 长度为4的区域，失败时为 null
     */
    public float[] nativeCropFaceBackgroundRectByTrackId(String facePath, String bgPath, int trackerId, int scale) {
        if (!checkInit()) return null;
        // Filled by native code. It is returned only when the call returns 0.
        float[] rect = new float[4];
        long result = mFaceAnalyze.getCroppedFaceAndBackgroundByTrackId(facePath, bgPath, trackerId, scale, rect);
        return result == 0 ? rect : null;
    }

    /**
     * 特征提取
     *
     * @param faceId
     * @return 特征，失败时为 null
     */
    public float[] getFaceFeature(int faceId) {
        if (!checkInit()) return null;
        float[] feature = new float[FEATURE_COUNT];
        long result = mFaceAnalyze.getFaceFeature(faceId, feature);
        if (result == 0) {
            return feature;
        }
        return null;
    }

    /**
     * 按给定区域提取特征
     *
     * @param imgData     图像数据
     * @param imgW        图片宽度
     * @param imgH        图片高度
     * @param rectFeature 定义为{rect.left,rect.top,rect.right,rect.bottom,left_eye.x,left_eye.y}
     * @return 特征，失败时为 null
     */
    public float[] getFaceFeatureByRect(byte[] imgData, int imgW, int imgH, float[] rectFeature) {
        if (!checkInit()) return null;
        float[] feature = new float[FEATURE_COUNT];
        long result = mFaceAnalyze.getFaceFeatureByRect(imgData, imgW, imgH, rectFeature, feature);
        if (result == 0) {
            return feature;
        }
        return null;
    }


    /**
     * 证件照特征提取
     *
     * @return 特征，失败时为 null
     */
    public float[] getFaceFeatureCard(int faceId) {
        if (!checkInit()) return null;
        float[] feature = new float[FEATURE_COUNT];
        long result = mFaceAnalyze.getFaceFeatureCard(faceId, feature);
        if (result == 0) {
            return feature;
        }
        return null;
    }

    /**
     * 比较两个特征是否属于同一个人
     *
     * @param leftFeature
     * @param rightFeature
     * @return 相似度，未启动时为 -1
     */
    public int compareFaceFeature(float[] leftFeature, float[] rightFeature) {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.compareFaceFeature(leftFeature, rightFeature);
    }

    /**
     * 比较两个特征是否是同一个人（混合模式）
     *
     * @param leftFeature
     * @param rightFeature
     * @return 相似度，未启动时为 -1
     */
    public float compareFaceFeatureMix(float[] leftFeature, float[] rightFeature) {
        if (!checkInit()) return -1;
        // Uses the default length of 512. For other lengths, use the overload that takes feasize.
        return mFaceAnalyze.compareFaceFeatureMix(leftFeature, rightFeature,FEATURE_COUNT);
    }

    /**
     * 比较两个特征是否是同一个人（混合模式）
     *
     * @param leftFeature
     * @param rightFeature
     * @param feasize 特征长度
     * @return 相似度，未启动时为 -1
     */
    public float compareFaceFeatureMix(float[] leftFeature, float[] rightFeature,int feasize) {
        if (!checkInit()) return -1;
        return mFaceAnalyze.compareFaceFeatureMix(leftFeature, rightFeature,feasize);
    }

    /**
     * 比较两个特征是否是同一个人（证件照）
     *
     * @param leftFeature
     * @param rightFeature
     * @return 相似度，未启动时为 -1
     */
    public float compareFaceFeatureCard(float[] leftFeature, float[] rightFeature) {
        if (!checkInit()) return -1;
        return mFaceAnalyze.compareFaceFeatureIdcard(leftFeature, rightFeature);
    }

    /**
     * 将YUV帧转换为BGRA
     *
     * @param nv12Bytes   yuv数据
     * @param width       width
     * @param height      height
     * @return int[] BGRA
     */
    public int[] getBgraFromYuv(byte[] nv12Bytes, int width, int height) {

        // One int per BGRA channel, so 640x480 gives 640*480*4 = 1,228,800 ints. The product is
        // computed in int and can overflow for very large sizes. No init check is made.
        int[] rst = new int[width * height * 4];
        FaceAnalyze.nativeGetBGRAFromYuv(nv12Bytes, width, height, rst);
        return rst;
    }

    /**
     * 是否需要更新特征
     *
     * @return true：需要更新
     */
    public boolean isNeedUpdateFaceFeature() {
        if (!checkInit()) return false;
        // Native code returns 0 on a version mismatch, so true means the album features need
        // updateFaceFeature.
        return 0 == mFaceAnalyze.nativeIsFeatureVersionMatch();
    }

    /**
     * 更新相册的特征
     *
     * @return 本地库返回的结果码，未启动时为 -1
     */
    public int updateFaceFeature() {
        if (!checkInit()) return -1;
        return (int) mFaceAnalyze.updateFaceFeatures();
    }

    /**
     * convert float[] to half
     *
     * @param fFeature
     * @return half feature, or null on failure
     */
    public char[] convertFeatureToHalf(float[] fFeature) {
        if (!checkInit()) return null;
        // Each char holds one 16-bit half value, and the output has the same length as the input.
        // A null array throws NullPointerException before native code runs.
        char[] hFeature = new char[fFeature.length];
        long result = mFaceAnalyze.nativeFloat2Half(fFeature, hFeature, fFeature.length);
        return result == 0 ? hFeature : null;
    }

    /**
     *  convert half to float[]
     * @param hFeature
     * @return float feature, or null on failure
     */
    public float[] convertFeatureToFloat(char[] hFeature) {
        if (!checkInit()) return null;
        // The output has the same length as the input. A null array throws NullPointerException
        // here.
        float[] fFeature = new float[hFeature.length];
        long result = mFaceAnalyze.nativeHalf2Float(hFeature, fFeature, hFeature.length);
        return result == 0 ? fFeature : null;
    }

    /**
     *  按指定人员ID识别
     * @param pid
     * @param faceId
     * @return 识别结果，未启动时为 -1
     */
    public float identifyPersonByPersonId(int pid,int faceId){
        // Returns -1.0 when not initialised. Otherwise the native value is passed through
        // unchanged.
        if (!checkInit()) return -1.0f;
        return mFaceAnalyze.identifyPersonByPersonId(pid, faceId);
    }
}

package com.sensetime.faceapi;

/**
 * 人脸Native层接口封装类
 */
class StFaceLibrary {
    static {
        //先加载FaceSDK核心库
        System.loadLibrary("stface_api");

        //后加载jni接口
        System.loadLibrary("jni_stface_api");
        // Runs once per class load, after both libraries are loaded, because this native method
        // lives in jni_stface_api. If loading fails, class initialization fails and every later
        // use of StFaceLibrary throws NoClassDefFoundError.
        nativeClassInit();
    }

    //确保在其他jni接口之前获取缓存数据
    private static native void nativeClassInit();

    /***************************************common***************************************************
     * 指令集兼容性标记
     *
     * @param mode 参见 STInstructionsEnableMode 默认为 ST_EnableMax
     * @return 返回结果，参见 StResult.java
     */
    public static native int enableInstructionCompatibility(int mode);

    /**************************************license*****************************************************/
    /**
     * 获取激活码
     *
     * @param  license [IN]:license
     * @param  resultCode [OUT]:错误码
     * @return 激活码
     */
    public static native String getActivationCode(String license, int[] resultCode);

    /**
     * 激活
     *
     * @param  activeCode [IN]:激活码
     * @return 返回结果，参见 StResult.java
     */
    public static native int activate(String activeCode);

    /**
     * 初始化License
     *
     * @param  license [IN]:license
     * @return 返回结果，参见 StResult.java
     */
    public static native int initLicense(String license);

    /**************************************detect_api*****************************************************/
    /**
     * 创建人脸检测配置
     *
     * @param  model [IN]:模型文件路径
     * @param  config [IN]:检测的配置
     * @param  resultCode [OUT]:错误码
     * @return 返回结果
     */
    public static native long stFaceCreateDetector(String model, int config, int[] resultCode);

    /**
     * 销毁创建的人脸检测配置
     *
     * @param  handle [IN]:创建的人脸检测句柄对象
     */
    public static native void stFaceDestroyDetector(long handle);

    /**
     * 获取当前的检测阈值（此函数可以动态改变检测算法检测出人脸的阈值）
     *
     * @param  handle [IN]:创建的人脸检测句柄对象
     * @param  resultCode [OUT]:错误码
     * @return 返回当前的检测阈值
     */
    public static native float getDetectThreshold(long handle, int[] resultCode);

    /**
     * 设置检测阈值（此函数可以动态改变检测算法检测出人脸的阈值）
     *
     * @param  handle [IN]:创建的人脸检测句柄对象
     * @param  threshold [IN]:范围[0,1],值越大检出人脸可能越少，默认为0.5
     * @param  resultCode [OUT]:错误码
     */
    public static native void setDetectThreshold(long handle, float threshold, int[] resultCode);

    /**
     * 使用bytes数组来完成取流检测
     *
     * @param  handle [IN]:创建的人脸检测句柄对象
     * @param  imageData [IN]: 图像数据buffer
     * @param  pixelFormat [IN]: 图像颜色格式
     * @param  width [IN]: 宽度
     * @param  height [IN]: 高度
     * @param  stride [IN]: 步长
     * @param  config [IN]: 配置
     * @param  resultCode [OUT]:错误码
     * @return ARRAY:返回结果
     */
    public static native StFace[] stFaceDetectBytes(long handle,
                                                             byte[] imageData,
                                                             int pixelFormat,
                                                             int width, int height,
                                                             int stride, int config, int[] resultCode);


    /**
     * 设置人脸检测Native接口
     *
     * @param  cvBitmap [IN]:传入图像
     * @param  config 配置
     * @param  resultCode [OUT]:错误码
     * @return 返回结果
     */
    public static native StFace[] stFaceDetect(long handle, Object cvBitmap, int config, int[] resultCode);

    /**************************************track_api*****************************************************/
    /**
     * 创建跟踪句柄的方法
     *
     * @param  model [IN]: 模型文件路径
     * @param  config 初始化跟踪的配置
     * @param  resultCode [OUT]:结果码
     */
    public static native long stFaceCreateTrack(String model, int config, int[] resultCode);

    /**
     * 销毁跟踪句柄的方法
     *
     * @param  handle [IN]： 跟踪句柄
     */
    public static native void stFaceDestroyTrack(long handle);

    /**
     * 设置最大面部跟踪数
     *
     * @param  handle [IN]: 跟踪句柄
     * @param  maxTrackCount [IN]:最大面孔跟踪数
     * @param  resultCode [OUT]: 错误码
     * @return 实际的最大面部跟踪数
     */
    public static native int setTrackCountLimit(long handle, int maxTrackCount, int[] resultCode);

    /**
     * 使用字节数组来完成跟踪操作
     *
     * @param  handle [IN]：创建的句柄
     * @param  imageData [IN]：用于跟踪的图像数据
     * @param  pixelFormat [IN]:图像颜色格式
     * @param  width [IN]:宽度
     * @param  height [IN]:高度
     * @param  stride [IN]:步长
     * @param  resultCode [OUT]:错误码
     * @param config 配置
     * @return 返回结果
     */
    public static native StFace[] stFaceTrackBytes(long handle, byte[] imageData,
                                                            int pixelFormat, int width,
                                                            int height, int stride, int config, int[] resultCode);


    /**
     * 跟踪Native接口
     *
     * @param  cvBitmap [IN]:传入图像
     * @param  config 配置
     * @param  resultCode [OUT]:错误码
     * @return 返回结果
     */
    public static native StFace[] stFaceTrack(long handle, Object cvBitmap, int config, int[] resultCode);

    /**************************************verify_api*****************************************************/
    /**
     * 创建人脸特征提取句柄
     *
     * @param  model [IN]:模型
     * @param  resultCode [OUT]:错误码
     * @return 返回人脸特征提取句柄
     */
    public static native long stFaceCreateVerify(String model, int[] resultCode);

    /**
     * 创建批量人脸特征提取句柄
     *
     * @param  handle [IN]: 人脸特征提取句柄
     * @param  resultCode [OUT]:错误码
     * @return 返回批量人脸特征提取句柄
     */
    public static native long stFaceCreateMultiVerify(long handle, int[] resultCode);


    /**
     * 获取当前verify模型的版本号，主版本号_次版本号_修正版本号
     *
     * @param  handle [IN]:创建的句柄
     * @return 返回当前的fr版本号
     */
    public static native int stFaceGetVerifyVersion(long handle);

    /**
     * 获取当前verify模型对人脸特征提取的大小
     *
     * @param  handle [IN]:创建的句柄
     * @return 返回人脸特征的大小
     */
    public static native int stFaceGetVerifyLength(long handle);

    /**
     * 获取人脸特征向量接口
     *
     * @param  handle [IN]:创建的句柄
     * @param  imageData [IN]：用于获取特征的图像数据
     * @param  pixelFormat [IN]:图像颜色格式
     * @param  width [IN]:宽度
     * @param  height [IN]:高度
     * @param  stride [IN]:步长
     * @param  detect [IN]:人脸信息
     * @param  resultCode [OUT]:错误码
     * @return 返回特征向量
     */
    public static native StFaceFeature stFaceGetFeatureBytes(long handle, byte[] imageData,
                                                               int pixelFormat, int width,
                                                               int height, int stride, StFace detect, int[] resultCode);


    /**
     * 人脸比对接口
     *
     * @param  handle [IN]: 人脸特征提取句柄
     * @param  vectorLeft [IN]:第一张比对图像所生成的特征数组
     * @param  vectorRight [IN]:第二张比对图像所生成的特征数组
     * @param  resultCode [OUT]:返回结果
     * @return 比对结果分数[0 , 1],1为完全相似
     */
    public static native float stFaceCompareFaceFeature(long handle, StFaceFeature vectorLeft, StFaceFeature vectorRight, int[] resultCode);

    /**
     * 该函数会对StFaceFeature 进行序列化操作
     *
     * @param  faceFeature [IN]:人脸特征数组
     * @param  resultCode [OUT]:错误码
     * @return 返回序列化结果
     */
    public static native byte[] stFaceSerializeFeature(StFaceFeature faceFeature, int[] resultCode);

    /**
     * 该函数会对StFaceFeature进行反序列化操作
     *
     * @param  imageData [IN]: 序列化字节数据
     * @param  faceFeature [OUT]: 反序列化人脸特征
     */
    public static native void stFaceDeserializeFeature(byte[] imageData, StFaceFeature faceFeature);

    /**
     * 主动释放人脸特征信息
     *
     * @param  faceFeature [OUT]:人脸特征数组
     */
    public static native void stFaceReleaseFeatures(StFaceFeature faceFeature);


    /**
     * 销毁人脸提取实例
     *
     * @param  handle [IN]: 人脸特征提取句柄
     */
    public static native void stFaceDestroyVerify(long handle);

    /**
     * 获取人脸特征向量接口
     *
     * @param  handle [IN]:创建的句柄
     * @param  image [IN]:传入图像
     * @param  detect [IN]:人脸信息
     * @param  resultCode [OUT]:错误码
     * @return 返回特征向量
     */
    public static native StFaceFeature stFaceGetFeature(long handle, Object image, StFace detect, int[] resultCode);


    /**************************************cluster_api*****************************************************/
    /**
     * 创建聚类实例
     *
     * @param  config [IN]:配置参数
     * @param  resultCode [OUT]:错误码
     * @return 返回结果
     */
    public static native long stFaceCreateClustering(String config, int[] resultCode);

    /**
     * 对特征做聚类
     *
     * @param  handle [IN] 人脸聚类句柄
     * @param  vec [IN]: 人脸特征集合
     * @param  recordid 输出记录的ID
     * @return 返回结果
     */
    public static native int stFaceClustering(long handle, StFaceFeature[] vec, int[] recordid);

    /**
     * 销毁聚类实例
     *
     * @param  handle [IN]: 人脸聚类句柄
     */
    public static native void stFaceDestroyClustering(long handle);

    /**************************************search_api*****************************************************/
    /**
     * @param  handle [IN]: 人脸特征提取句柄
     * @param  faceFeatures [IN]: 特征数组集合
     * @param  feature [IN]:用来匹配的单个特征
     * @param  maxSearchNum [IN]:最多返回的结果数
     * @param  indexArray [OUT]:匹配的结果集合
     * @param  scoreArray [OUT]:分值结果集合
     * @param  matchCount [OUT]:返回匹配结果数目的数量
     * @return  返回此次操作的结果
     */
    public static native int stFaceSearchFaceFromList(long handle, StFaceFeature[] faceFeatures,
                                                             StFaceFeature feature,
                                                             int maxSearchNum,
                                                             int[] indexArray, float[] scoreArray,
                                                             int[] matchCount);

    /**************************************attribute_api*****************************************************/
    /**
     * 创建人脸属性检测配置
     *
     * @param  model [IN]:模型文件路径
     * @param  resultCode [OUT]:错误码
     * @return 返回结果
     */
    public static native long stFaceCreateAttribute(String model, int[] resultCode);

    /**
     * 销毁创建的人脸属性检测配置
     *
     * @param  handle [IN]:创建的人脸属性检测句柄对象
     */
    public static native void stFaceDestroyAttribute(long handle);

    /**
     * 人脸属性检测接口（bytes版本接口）
     *
     * @param  handle [IN]:创建的句柄
     * @param  imageData [IN]： 图像数据buffer
     * @param  pixelFormat [IN]：图像颜色格式
     * @param  width [IN]：宽度
     * @param  height [IN]：高度
     * @param  stride [IN]：步长
     * @param  faceInfo [IN]：人脸信息
     * @param  feature [OUT]:返回人脸属性检测结果
     * @param  emotion [OUT]:返回人脸表情检测结果
     * @param  resultCode [OUT]:结果码
     */
    public static native void stFaceAttributeBytes(long handle, byte[] imageData,
                                                     int pixelFormat, int width,
                                                     int height, int stride,
                                                     StFace faceInfo,
                                                     int[] feature, int[] emotion,
                                                     int[] resultCode);

    /**
     * 人脸属性检测接口
     *
     * @param  handle [IN]:创建的句柄
     * @param  image [IN]： bitmap的ndk处理，内部转换成sdk可接受的数据。
     * @param  faceInfo [IN]：人脸信息
     * @param  feature [OUT]:返回人脸属性检测结果
     * @param  emotion [OUT]:返回人脸表情检测结果
     * @param  resultCode [OUT]:结果码
     */
    public static native void stFaceAttribute(long handle, Object image,
                                    StFace faceInfo,
                                    int[] feature, int[] emotion,
                                    int resultCode[]);


    /**************************************dewatermark*****************************************************/
    /*
    * 创建实例
    * @param modelPath[IN]:模型路径 STR
    * @param resultCode[OUT]:结果，整型int类型变量
    * return 句柄地址
    * */
    public static native long stFaceCreateDeWatermark(String modelPath,  int[] resultCode);

    /*
    * 输入图像数据，输出去水印后的图像数据
    * @param handle[IN]:句柄 long类型（外部传入）
    * @param imageData[IN]:输入图像buffer
    * @param srcImageData[OUT]:输出图像buffer
    * @param pixelFormat[IN]:图像颜色格式
    * @param width[IN]:图像宽度
    * @param height[IN]:图像高度
    * @param stride[IN]:步宽
    * @param dewmThreshold[IN]:检测阈值[默认:150]
    * @param resultCode[OUT]:结果，整型int类型变量
    * */
    public static native void stFaceDeWatermarkBytes(long handle,
                                                                        byte[] imageData,
                                                                        byte[] srcImageData,
                                                                        int pixelFormat,
                                                                        int width,
                                                                        int height,
                                                                        int stride,
                                                                        int dewmThreshold,
                                                                        int[] resultCode);

    /*
     * 销毁创建的实例句柄
     * @param handle[IN]:ndk创建的句柄
     * */
    public static native void stFaceDestroyDeWatermark(long handle);
}

package com.sensetime.faceapi;

import java.util.Arrays;

/**
 * 人脸相关的数据结构
 */
public class StFace {
     /**
     * 人脸矩形框
     */
    private StRect mFaceRect;

     /**
     * 人脸关键点
      *  如果检测人脸时配置了初始化参数 ST_DETECT_ENABLE_ALIGN_21或 ST_DETECT_ENABLE_ALIGN_106，
      *  则表示检测出来人脸关键点的数组，否则为NULL，数组大小取决于人脸关键点的模型，
      *  21点模型为21*2，106点模型为106*2
     */
    private StPointF[] mFacePoints;

     /**
     * 人脸score
     */
    private float mScore;

     /**
     * 人脸Yaw角度
     */
    private float mYaw;

     /**
     * 人脸Pitch角度
     */
    private float mPitch;

     /**
     * 人脸Roll角度
     */
    private float mRoll;

     /**
     * 人眼间距
     */
    private float mEyeDist;

     /**
      * 人脸的ID
      */
    private int mId;


      /**
      * 初始化一个StFace
      * @param faceRect  面部矩形框
      * @param points    人脸关键点
      * @param score     人脸score
      * @param yaw       detect 为人脸偏航角; track 为脑后部偏航角
      * @param pitch     detect 为人脸俯仰角; track 为脑后部俯仰角
      * @param roll      detect 为人脸翻滚角; track 为脑门翻滚角
      * @param eyeDist   detect 为人眼距; track 为脑后部人眼距
      * @param id   检测到的人脸都一个唯一的ID, 不在追踪状态下ID一直为0
      */
     public StFace(
             StRect faceRect,
             StPointF[] points,
             float score, float yaw,
             float pitch, float roll,
             float eyeDist, int id) {
         // Stores references as given. The points array is not copied, so the caller and
         // getPointsArray share it.
         this.mFaceRect = faceRect;
         this.mFacePoints = points;
         this.mScore = score;
         this.mYaw = yaw;
         this.mPitch = pitch;
         this.mRoll = roll;
         this.mEyeDist = eyeDist;
         this.mId = id;
     }


     /**
      * Leaves the rect and points null and every number 0, so getter callers must handle null.
      */
     public StFace() {
     }

     /**
      * 获取人脸矩形
      * @return  人脸矩形
      */
     public StRect getFaceRect() {
         return mFaceRect;
     }

     /**
      * 获取人脸关键点数组
      * @return 关键点数组
      */
     public StPointF[] getPointsArray() {
         // Returns the stored array itself, so edits to it change this face.
         return mFacePoints;
     }

     /**
      * 获取人脸的Score
      * detect 为人脸关键点所在区域的score; track 为目标框所在区域的score
      * @return 人脸score
      */
     public float getScore() {
         return mScore;
     }

     /**
      * 人脸的pitch角度估计结果
      * detect 为人脸俯仰角; track 为脑后部俯仰角
      * @return 人脸的pitch角
      */
     public float getPitch() {
         return mPitch;
     }

     /**
      * 人脸的yaw角度估计结果
      * detect 为人脸偏航角; track 为脑后部偏航角
      * @return 返回人脸的yaw角
      */
     public float getYaw() {
         return mYaw;
     }

     /**
      * 人脸的roll角度估计结果
      * detect 为人脸翻滚角; track 为脑门翻滚角
      * @return 返回人脸的roll角
      */
     public float getRoll() {
         return mRoll;
     }

     /**
      * 人脸的人眼间距
      * detect 为人脸人眼距; track 为脑后部人眼距
      * @return 返回人脸的人眼间距
      */
     public float getEyeDist() {
         return mEyeDist;
     }

     /**
      * 人脸的ID号
      *
      * @return 人脸的ID号
      */
     public int getId() {
         return mId;
     }

     @Override
     public String toString() {
         // Arrays.toString prints "null" for a missing points array, and a null rect concatenates
         // as "null", so this works on a face from the no-arg constructor.
         return "CvRect :" + mFaceRect + ", CvPointF :" + Arrays.toString(mFacePoints) + ","
                 + "Score :" + mScore + ","
                 + "mYaw :" + mYaw + ","
                 + "mPitch :" + mPitch + ","
                 + "mRoll :" + mRoll + ","
                 + "mEyeDist :" + mEyeDist + ","
                 + "mId :" + mId;
     }

}

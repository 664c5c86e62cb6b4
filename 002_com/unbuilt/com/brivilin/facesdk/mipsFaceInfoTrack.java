/*
 * Keeps the per-track state of one face seen over several frames, grouped as VIP matching,
 * attributes, motion, liveness, feature and timing fields, all public so other code can update
 * them in place. Records live in a fixed-length array in which a null entry is a free slot.
 * getIdxInArray finds a free slot and disableArray clears flgInUse on every stored record. The
 * constructor sets a new record in use, stamps its first-seen time and resets the flags, counters
 * and timers.
 */
package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class  mipsFaceInfoTrack {

    //VIP相关
    public int FaceTRrackID;
    public int FaceIdxDB;
    public float mfaceSimilarity;
    public int flgInUse;
    public int flgSetVIP;
    public int flgSetIDPro;
    public int flgIDProChanged;


    public int flgAttrChanged;
    public int flgVerifyChanged;
    public int isEyeGlass;
    public int isSunGlass;
    public int isSmile;
    //vip系列
    public float mfaceScore;
    public float mhacknessScore;
    //年龄性别系列
    public int flgSetAttr;
    public int age;
    public int isMale;
    public Rect faceRect;
    public int flgFaceMotionless;
    public int moveDetectCnt;

    public Rect faceRectLastFrame;
    public int mTaskidFeature;
    public long vipTimeDebug;
    public String name;
    public String similaritySet;
    public long appearFirstTime;

    public int attrActive;

    public long faceattrTimeDebug;
    public long allTimeDebug;
    public long mFeatureTimeDebug;

    //活体
    public int flgSetLiveness;
    public int flgLiveness;
    public int flgLivenessChanged;
    public int livenessDetecting;
    public long detectTimeDebug;
    public long LivenessTimeDebug;

    public int livenessDetectedCnt;
    public int livenessIrDetectedCnt;
    public float livenessScore;
    public Bitmap mBitmapFaceRGB;
    public Bitmap mBitmapFaceIR;
    public double isGreyPaper;
    public double isColorPaper;

    public int flgSetFaceFeature;
    public int flgFaceFeatureChanged;
    public mipsFaceFeature mfaceFeature;

    public long LivenessTimeDebugGrey;
    public long LivenessTimeDebugColor;
    public long LivenessTimeDebugDetect;

    public int topOneId;
    public PointF[] facePoint;


    /**
     * Static and not final. The worker thread passes it as the search bound when it looks up a
     * track slot by face id.
     */
    public static int MAX_FACE_CNT_ONEfRAME=32;
    /**
     * Created with an initial capacity of 5, which does not limit how many candidates the list can
     * hold.
     */
    public List<mipsFaceCandidate> faceCandidates;
    public int serchFaceCount;
    public Bitmap mBitmapFace;
    public float mScore;
    public float mYaw;
    public float mPitch;
    public float mRoll;

    //性能统计调试变量
    public long mVipSearchTimeDebug;

    public  int race;
    public float mEyeDist;
    public int isEyeOpen;
    public int isMoutnOpen;
    public int isBeard;

    public int isAngry;
    public int isCalm;
    public int isConfused;
    public int isDisgust;
    public int isHappy;
    public int isSad;
    public int isScared;
    public int isSuprised;
    public int isSquint;
    public int isScream;
    public int isMask;


    /**
     * Checks only the first maxLength entries, so maxLength must not exceed the array's length.
     * For example, [a, null, b] with maxLength 3 returns 1.
     */
    public static int getIdxInArray(int maxLength, mipsFaceInfoTrack[] mfaceVIP){

        // First empty slot, or -1 if the array is full
        for (int i=0; i < maxLength; i++)
        {
            if (mfaceVIP[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks each non-null record as not in use but leaves it in its slot. Because getIdxInArray
     * only counts null entries as free, these slots stay occupied.
     */
    public static void disableArray(int maxLength, mipsFaceInfoTrack[] mfaceVIP){

        for (int i=0; i < maxLength; i++) {
            if (mfaceVIP[i] != null) {
                mfaceVIP[i].flgInUse = 0;
            }
        }
    }

    /**
     * Fields not set here keep Java defaults, 0, false or null. The debug timers set to -1 are
     * distinct from those set to 0, so a value of -1 shows a timer never written.
     */
    public mipsFaceInfoTrack(int trackid, int faceidx, float simalarty)
    {
        //参数设置
        FaceTRrackID = trackid;
        FaceIdxDB = faceidx;
        mfaceSimilarity = simalarty;
        flgInUse = 1;
        flgSetVIP = 0;

        //记录初次出现的时间
        appearFirstTime =  System.currentTimeMillis();

        flgSetAttr = 0;
        flgAttrChanged = 0;
        flgVerifyChanged = 0;


        //检测开始时标记信息为空
        age = -1;
        isMale = -1;

        //运动相关逻辑变量初始化
        faceRect = new Rect();
        faceRectLastFrame = new Rect();

        flgFaceMotionless = 0;
        mTaskidFeature = -1;
        moveDetectCnt = 0;

        //查看vip库搜索耗时
        vipTimeDebug = 0;

        faceattrTimeDebug = 0;

        allTimeDebug = 0;
        mTaskidFeature = -1;

        //质量系列
        mfaceScore = 0;

        //活体系列
        flgSetLiveness = 0;
        flgLivenessChanged = 0;
        flgLiveness = 0;

        flgLivenessChanged = 0;
        livenessDetecting = 0;

        mfaceFeature = null;
        LivenessTimeDebug = 0;
        flgSetFaceFeature = 0;
        flgFaceFeatureChanged = 0;

        faceCandidates = new ArrayList<>(5);
        facePoint = null;


        mVipSearchTimeDebug = -1;
        LivenessTimeDebugGrey = -1;
        LivenessTimeDebugColor = -1;
        LivenessTimeDebugDetect = -1;

        livenessDetectedCnt = 0;
        livenessIrDetectedCnt = 0;
    }

}

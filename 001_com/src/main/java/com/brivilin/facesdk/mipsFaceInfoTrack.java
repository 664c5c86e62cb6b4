/*
 * Holds one tracked face across frames, as public mutable fields for detection, attributes,
 * feature extraction, liveness, candidate search, verification and debug timings. The static
 * helpers treat a fixed-size array of these records as a slot table. getIdxInArray finds the first
 * null slot. disableArray clears flgInUse on every record present. The constructor marks the
 * record in use, stamps its first-appearance time, creates empty rectangles and a candidate list,
 * and puts flags and counters into their starting state.
 */
package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class mipsFaceInfoTrack {

    public static int MAX_FACE_CNT_ONEfRAME = 32;

    //＊＊＊＊＊＊＊＊＊检测到＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public int FaceTRrackID;
    public Rect faceRect;

    public float mScore;
    public float mYaw;
    public float mPitch;
    public float mRoll;

    public PointF[] facePoint;
    public Bitmap mBitmapFaceIR;
    public Bitmap mBitmapFaceRGB;
    public Bitmap mBitmapFace;
    ////＊＊＊＊＊＊＊＊＊检测到＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊


    //＊＊＊＊＊＊＊＊＊属性＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public int isMale;
    public int age;
    public float mEyeDist;//两眼之间像素距离
    public int attrActive;//是否激活

    public int isEyeGlass;
    public int isSunGlass;
    public int isSmile;
    public int race;
    public int isEyeOpen;
    public int isMoutnOpen;
    public int isBeard;

    //表情
    public int isAngry;
    public int isCalm;
    public int isConfused;
    public int isDisgust;
    public int isHappy;
    public int isSad;
    public int isScared;
    public int isSuprised;


    /**
     * Integer flags used as 0/1 values; the constructor starts both at 0.
     */
    public int flgAttrChanged;
    public int flgVerifyChanged;

    public int isMask;
    public int isSquint;
    public int isScream;

    public long detectTimeDebug;
    public long vipTimeDebug;
    public long faceattrTimeDebug;
    public long allTimeDebug;

    //＊＊＊＊＊＊＊＊＊属性＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊

    //＊＊＊＊＊＊＊＊＊＊＊＊特征＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public int mTaskidFeature;
    /**
     * Null until a feature is attached; the constructor sets it to null explicitly.
     */
    public mipsFaceFeature mfaceFeature;
    public int flgSetFaceFeature;
    public int flgFaceFeatureChanged;
    public long mFeatureTimeDebug;
    //＊＊＊＊＊＊＊＊＊＊＊＊特征＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊


    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊重要信息＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public int flgInUse;
    public int flgSetAttr;
    public int moveDetectCnt;

    public int flgSetVIP;
    public int FaceIdxDB;
    public float mfaceSimilarity;
    public long appearFirstTime;

    /**
     * Starts as an empty Rect rather than null, so it can be read before a previous frame exists.
     */
    public Rect faceRectLastFrame;
    public int flgFaceMotionless;

    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊重要信息完毕＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊



    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊活跃检测＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public float mfaceScore;
    public float mhacknessScore;
    public int flgSetLiveness;
    public int flgLiveness;
    public int livenessDetecting;
    public int flgLivenessChanged;
    public double isColorPaper;
    public double isGreyPaper;
    public long LivenessTimeDebug;

    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊活跃检测完毕＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊

    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊搜索海量人脸＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public List<mipsFaceCandidate> faceCandidates;
    public int serchFaceCount;//识别到的人脸数量
    public long mVipSearchTimeDebug;
    public int flgIDProChanged;
    public int flgSetIDPro;
    public String similaritySet;//识别相似度

    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊IDPro完毕＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊验证＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊

    public String name; // 本地人脸名称
    //＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊验证完毕＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊


    public int topOneId;
    public int flgMirror;
    public float livenessScore;
    public int livenessDetectedCnt;
    public int livenessIrDetectedCnt;
    public int vipVerifiedCnt;
    public int mDebugFaceIdxDB;
    public float mDebugFaceSimilarity;

    public int mDebugMirrorTopOneFaceId;
    public float mDebugMirrorTopOneFaceSimilarity;

    public long LivenessTimeDebugGrey;
    public long LivenessTimeDebugDetect;
    public long LivenessTimeDebugColor;

    /**
     * Scans indices 0 to maxlength-1 and returns the first null index, or -1 if every slot is
     * filled. maxlength must not exceed the array length, or the scan throws
     * ArrayIndexOutOfBoundsException. For example, with maxlength 3 and [a, null, b] it returns 1,
     * and with maxlength 0 it returns -1.
     */
    public static int getIdxInArray(int maxlength, mipsFaceInfoTrack[] faceInfoTrack) {

        int idx = 0;
        for (idx = 0; idx < maxlength; idx++) {

            if (faceInfoTrack[idx] == null) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Marks records as not in use but leaves them in the array, so getIdxInArray still counts
     * those slots as taken. Null slots are skipped.
     */
    public static void disableArray(int maxlength, mipsFaceInfoTrack[] faceInfoTrack) {

        int idx = 0;
        for (idx = 0; idx < maxlength; idx++) {
            if (faceInfoTrack[idx] != null)
                faceInfoTrack[idx].flgInUse = 0;

        }

    }

    /**
     * Stores the track ID, database index and similarity, then resets the remaining state for a
     * newly seen face.
     */
    public mipsFaceInfoTrack(int faceTRrackID, int faceIdxDB, float faceSimilarity) {
        FaceTRrackID = faceTRrackID;
        FaceIdxDB = faceIdxDB;
        mfaceSimilarity = faceSimilarity;
        flgInUse = 1;
        flgSetAttr = 0;
        flgSetVIP = 0;
        flgAttrChanged = 0;
        flgVerifyChanged = 0;
        // Wall-clock milliseconds at construction, marking when this face first appeared.
        appearFirstTime = System.currentTimeMillis();

        faceRect = new Rect();
        // -1 marks age and gender as not yet known, distinct from a computed value.
        age = -1;
        isMale = -1;
        faceRectLastFrame = new Rect();
        flgFaceMotionless = 0;
        mTaskidFeature = -1;
        moveDetectCnt = 0;
        vipTimeDebug = 0;
        faceattrTimeDebug = 0;
        allTimeDebug = 0;
        mTaskidFeature = -1;
        mfaceScore = 0;
        flgSetLiveness = 0;
        flgLivenessChanged = 0;
        flgLiveness = 0;
        flgLivenessChanged = 0;
        livenessDetecting = 0;
        mfaceFeature = null;
        LivenessTimeDebug = 0;
        flgSetFaceFeature = 0;
        flgFaceFeatureChanged = 0;
        faceCandidates = new ArrayList<mipsFaceCandidate>(5);
        facePoint = null;
        // These timings start at -1, while the other debug timings start at 0.
        mVipSearchTimeDebug = -1;
        LivenessTimeDebugGrey = -1;
        LivenessTimeDebugColor = -1;
        LivenessTimeDebugDetect = -1;

        livenessDetectedCnt = 0;
        livenessIrDetectedCnt = 0;
        vipVerifiedCnt = 0;
    }
}

/*
 * Tracks faces across camera frames and estimates their attributes and face-database matches, and
 * runs detection, feature extraction and matching on still images, over native tracker, detector,
 * attribute and verify engines. mipsInit checks the licence files, then startEngines builds the
 * engines and starts a background collect thread. mipsDetectOneFrame keeps one slot per tracked
 * face in faceInfoTracks under faceInfoLock, and queues faces still missing attributes or a VIP
 * match in collectedFaces, along with one copy of the frame. The collect thread writes its results
 * back into those slots, which callers read through mipsGetFaceInfoDetected. Many remaining
 * overrides are empty or return a fixed value.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.cv.faceapi.CvAttributeResult;
import com.cv.faceapi.CvFace;
import com.cv.faceapi.CvFaceAttribute;
import com.cv.faceapi.CvFaceDetector;
import com.cv.faceapi.CvFaceTrack;
import com.cv.faceapi.CvFaceVerify;
import com.cv.faceapi.utils.CvUtils;
import com.sensetime.a.a;
import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsDetectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class mipsVideoFaceTrackV1 extends mipsVideoFaceTrackBase {
	static private final String logTag = mipsVideoFaceTrackV1.class.getSimpleName();
    //视频检测句柄
    private CvFaceTrack faceTracker = null;
	/**
	 * Passed as the last argument to every faceTracker.track call and to the frame overloads of
	 * faceDetector.detect. mipsSetTrackPortrait sets it to 1 together with rollOffset -90, and
	 * mipsSetTrackLandscape resets both to 0.
	 */
	private int trackOrientation=0;//0：横屏，1：竖屏
	/**
	 * Added to a face's roll only in the new-track angle test of mipsDetectOneFrame. In portrait
	 * mode a reported roll of 100 becomes 10 and passes the default ±30 limit, while 40 becomes
	 * -50 and fails.
	 */
	int rollOffset=0;//偏转角度校准
	private int keyPointEnabled = 0;
    private Thread workerThread;
    /**
     * Set by killTread and tested by the collect thread's loop before each wait.
     */
    boolean threadKilled = false;
    //视频帧数据
    private byte[] frameBuffer;
    private Bitmap faceBitmap;
    public static int fps = 0;
    static boolean initialized = false;
    private boolean pendingFlag = false;
    //视频配置
    private int trackConfig = 0x00110102;
    //照片配置
    private int detectConfig = 0x100;

    //人脸属性
    CvFaceAttribute attributeEngine;
    //照片检测句柄
    private CvFaceDetector faceDetector = null;

    /**
     * mipsDetectOneFrame does any work only while this flag and the other four in its first test
     * (faceAttrFlag, vipFlag, trackDbFlag, spareFlag) are all zero; otherwise it returns -1 at
     * once.
     */
    private int detectPausedFlag; //详细检测暂停标志
    private int faceAttrFlag; //人脸年龄性别等信息检测暂停标志
    private int vipFlag;  //人脸对比检测暂停标志

    private int trackDbFlag;

    private int spareFlag;
    private int spareIdx;

    /**
     * Set by initFaceDB only when loading the database file succeeds.
     */
    private String faceDbPath;

    /**
     * Holds the newest attribute-engine result and is shared by the collect thread and both
     * mipsImageAttribute overloads. Each of them writes it from a call made under attributeLock
     * and reads it straight after.
     */
    CvAttributeResult attributeResult;
    private Bitmap cachedBitmap;
    byte[] cachedFrame=null;//包含全局图像
    int collectState=0;//0:开始采集 1:采集结束

    private byte[] frameCopy = null;
    private int prevSpare = 0;
    private int prevTrackCount = 0;
    private int trackCount = 0;
    /**
     * Size of the frame most recently given to mipsDetectOneFrame, stored on each call that gets
     * past its flag and null checks.
     */
    int frameWidth;
    int frameHeight;
    /**
     * Size of the frame held in cachedFrame, written together with the copy. The collect thread
     * passes these rather than frameWidth and frameHeight, because faces queued from later frames
     * can share an older copy.
     */
    int cachedWidth=0;
    int cachedHeight=0;

    //获取特征值所用变量
    CvFaceVerify verifyEngine = null;
    private int dbFaceCount = 0;
    /**
     * Faces counted by the last mipsDetectOneFrame call: slots already complete plus faces offered
     * for queueing in this frame. It is reset to 0 at the start of each call that gets past the
     * early checks, and mipsGetFaceCnt returns it.
     */
    private int faceCount = 0;
    private int detectedTotal = 0;
    private int lastAttrCount = 0;
    /**
     * faceCount of the previous frame. A different count makes mipsDetectOneFrame report a change
     * even when no slot flag is set.
     */
    private int lastFaceCount = 0;

    //SDK内部逻辑需要的参数标志位
    int vipVerifyEnabled = 0;  // 1:在检测到人脸后需要对VIP进行对比  0：不进行VIP对比
    int faceAttrEnabled = 1;   // 1:检测到人脸后需要获取该人的年龄性别等属性
    /**
     * Used by the collect thread and by mipsVerifyInFaceDB and mipsVerifyID, which accept a match
     * when its score is at or above this value. At 0.70, a score of 0.72 matches and 0.69 does
     * not.
     */
    float similarityThreshold = 0.700f;   //VIP对比的相似值阈值，大于这个阈值则认为是同一个人 
    /**
     * Taken around feature extraction, database search, comparison, insertion and deletion on
     * verifyEngine, so the collect thread and caller threads do not run those calls concurrently.
     */
    Lock verifyLock = new ReentrantLock();
    /**
     * Serialises faceDetector.detect calls across the still-image and frame methods.
     */
    private Lock detectLock = new ReentrantLock();
    /**
     * Serialises faceTracker.track with setFaceLimit, so mipsSetMaxFaceTrackCnt cannot change the
     * limit while a track call runs.
     */
    private Lock trackLock = new ReentrantLock();

    /**
     * Serialises attribute-engine calls between the collect thread and the mipsImageAttribute
     * overloads.
     */
    Lock attributeLock = new ReentrantLock();
    /**
     * Slot table of MAX_FACE_CNT_ONEfRAME entries. A null entry is a free slot, and a non-null one
     * holds the state of the tracker face whose ID is in FaceTRrackID. Entries are never moved,
     * only created or freed, so the collect thread can store results by index and then confirm the
     * ID.
     */
    mipsFaceInfoTrack[] faceInfoTracks;

    private Thread spareThread;
    /**
     * Started by startEngines; mipsDetectOneFrame synchronises on this object and calls notify to
     * start a batch.
     */
    Thread collectThread;

    // 同步锁
    private Object monitorLock;
   /**
    * Read lock in the lookup helpers and in consumeChangedFlags, write lock where slots are
    * created, updated or freed.
    */
   private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    private boolean pausedFlag;
    int refreshRectEnabled = 0;  //1:刷新人脸框位置 0：可以不刷新人脸框位置
    int refreshAttrEnabled = 0;  //1:刷新人脸属性   0：可以不刷新人脸框属性
    int refreshVipEnabled = 0;   //1:刷新VIP对比结果 0：可以不刷新VIP对比结果
    int changedFlag;// 1：某个人脸的属性更新了，需要refresh  0：没有更新，不需要refresh
    int spareCounter;
    /**
     * Loop index of mipsDetectOneFrame, kept as a field; the mipsImageAttribute overloads only
     * print it in their log messages.
     */
    int currentFaceIdx;
    /**
     * Feature of the last face enrolled by addOneFaceToDB(mipsFaceVipDB), kept after the call
     * returns.
     */
    byte[] lastFeature = null;
    /**
     * Feature the collect thread extracted for its latest database search, written and searched
     * inside verifyLock.
     */
    byte[] vipSearchFeature = null;

    /**
     * Allocated with maxBitmapCount entries by allocFaceArrays and handed out as is by
     * mipsGetFaceBitmap.
     */
    Bitmap[] faceBitmaps;
    int maxBitmapCount = 10000;
    int spareCount = 0;
    /**
     * Angle limits for admitting new tracks in mipsDetectOneFrame, for enrolment in
     * addOneFaceToDB, and for the mipsImageAttribute overloads. Each setter stores +angle and
     * -angle, so only symmetric ranges can be set.
     */
    private float yawMax = 30.0f;

    private float yawMin = -30.0f;
    private float pitchMax = 25.0f;
    private float pitchMin = -25.0f;
    private float rollMax = 30.0f;
    private float rollMin = -30.0f;

    /**
     * Score a tracked face needs in mipsDetectOneFrame and in the tracker overload of
     * mipsGetFeature. startEngines replaces it with faceScoreThresholdDefault or
     * faceScoreThresholdVipA, depending on trackConfig, and mipsSetFaceScoreThrehold can override
     * it after that.
     */
    private float faceScoreThreshold = 9.9f;
    private float faceScoreThresholdDefault = 9.9f;
    private float faceScoreThresholdVipA = 0.99f;

    /**
     * Angle limits used only by verifyVipImage, tighter than the tracking limits. Roll is compared
     * here without rollOffset.
     */
    float verifyYawMax = 25.0f;
    float verifyYawMin = -25.0f;
    float verifyPitchMax = 20.0f;
    float verifyPitchMin = -20.0f;
    float verifyRollMax = 20.0f;
    float verifyRollMin = -20.0f;
    /**
     * Minimum queued-face score before the collect thread extracts a feature and searches the
     * database. startEngines sets it in the same branch as faceScoreThreshold.
     */
    float faceScoreThresholdVip = 9.9f;
    private float faceScoreThresholdVipDefault = 9.9f;
    private float faceScoreThresholdVipB = 0.99f;

    /**
     * Minimum detection score in the still-image paths: the detector-based mipsGetFeature
     * overloads, verifyVipImage, addOneFaceToDB and mipsImageAttribute.
     */
    private float verifyScoreThreshold = 0.80f;
    /**
     * Limit handed to faceTracker.setFaceLimit in startEngines, and again by
     * mipsSetMaxFaceTrackCnt.
     */
    private int maxFaceTrackCount = 4;

    private int faceWidthDefault=80;
    /**
     * A face must be strictly wider than this to be chosen by the mipsGetFeature overloads.
     * mipsSetFaceWidthThrehold sets it and faceWidthMinThreshold to one value. At 90, a face
     * exactly 90 wide passes the minimum filter (90 < 90 is false) but cannot be chosen (90 > 90
     * is false). verifyVipImage and addOneFaceToDB skip only narrower faces, so they accept it.
     */
    int faceWidthThreshold = 90;
    /**
     * Faces narrower than this are dropped in mipsDetectOneFrame's new-track path, in
     * mipsImageAttribute, and in every mipsGetFeature overload (the untrustworthy one only when
     * that flag is false). mipsGetFaceWidthThrehold reports this value.
     */
    private int faceWidthMinThreshold = 90;


    /**
     * Default licence file; mipsInit uses its second argument in its place when that argument is
     * non-null.
     */
    private String licensePath = "/sdcard/mipsLic/mipsAi.lic";
    /**
     * Licence list that mipsInit tries only when the file at licensePath fails Auth.startAuth.
     */
    private String systemLicensePath = "/system/smdt/mipslist1.lic";

    private static String licenseDirName = "mipsLic";
    private static String licenseFileName = "mipsAi.lic";
    private static String deviceLicenseFileName = "license.lic";
    private static String attributeModelName = "attribute.model";
    private static String verifyModelName = "verify.model";

    /**
     * Directory the model files are loaded from, set by startEngines to the app's files directory
     * before any engine is built.
     */
    String rootDir;

    /**
     * Faces queued by mipsDetectOneFrame for the collect thread, cloned at queue time. This list's
     * monitor also guards every change to collectState.
     */
    List<CvFace> collectedFaces =new ArrayList<>();
    private List<CvFace> spareFaces = new ArrayList<>();

    private int[] authCodeA ={25771};
    private int[] authCodeB ={3141};
    private int vipFastMode=1;  //0:normal mode 1:fast mode

    /**
     * startEngines calls this before starting the collect thread, so the slot table exists before
     * any frame can reach it. New Java arrays already hold null, so the loop only restates that
     * all slots start free.
     */
    private void allocFaceArrays() {
            faceInfoTracks = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
            faceBitmaps = new Bitmap[maxBitmapCount];
            int i;
            for (i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
                faceInfoTracks[i] = null;
            }
    }

    /**
     * Needs rootDir to be set first; startEngines assigns it before calling this.
     */
    private void loadAttributeModel() {

        String AttributeModelPath = rootDir + "/" + attributeModelName;
        attributeEngine = new CvFaceAttribute(AttributeModelPath);
    }

    /**
     * Builds the verify engine from the model in rootDir and then creates its database handle.
     * startEngines and mipsVerifyInit both call this, and each call puts a new engine into
     * verifyEngine.
     */
    private void loadVerifyModel() {
        verifyEngine = new CvFaceVerify(rootDir + "/"+verifyModelName);
        if (verifyEngine == null) {
            return;
        }
        verifyEngine.createVerifyDbHandle();
    }

    /**
     * Returns the slot's flgSetAttr, or -1 for an index out of range or a free slot, so callers
     * test for 1 rather than for non-zero.
     */
    private int getTrackAttrFlag(int trackIdx) {
        int retFlag = -1;

        faceInfoLock.readLock().lock();
        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        if (faceInfoTracks[trackIdx] != null) {
            retFlag = faceInfoTracks[trackIdx].flgSetAttr;
        }

        faceInfoLock.readLock().unlock();
        return retFlag;
    }

    /**
     * Linear search of the first trackCount slots for a face ID, returning the slot or -1. Callers
     * pass MAX_FACE_CNT_ONEfRAME so the whole table is searched; the count must not exceed the
     * table length.
     */
    private int findTrackIndex(int trackID, int trackCount) {
        int trackIdx = 0;

        faceInfoLock.readLock().lock();
        if (trackCount <= 0) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        for (trackIdx = 0; trackIdx < trackCount; trackIdx++) {
            if ((faceInfoTracks[trackIdx] != null) && (trackID == faceInfoTracks[trackIdx].FaceTRrackID)) {
                faceInfoLock.readLock().unlock();
                return trackIdx;
            }
        }

        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Same as getTrackAttrFlag but for flgSetVIP, which updateVipResult sets once a database match
     * is accepted.
     */
    final int getTrackVipFlag(int trackIdx) {
        int retFlag = -1;

        faceInfoLock.readLock().lock();

        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.readLock().unlock();
            return -1;
        }

        if (faceInfoTracks[trackIdx] != null) {
            retFlag = faceInfoTracks[trackIdx].flgSetVIP;
        }

        faceInfoLock.readLock().unlock();
        return retFlag;
    }

    /**
     * Returns -2 for an index out of range, -1 for a free slot, and otherwise the slot's
     * FaceIdxDB. With VIP refresh on, mipsDetectOneFrame treats only a value above 0 as a stored
     * match, so a stored index of 0 does not count there.
     */
    final int getTrackDbIndex(int trackIdx) {
        int retIdx = -1;

        faceInfoLock.readLock().lock();
        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.readLock().unlock();
            return -2;
        }
        if (faceInfoTracks[trackIdx] != null) {
            retIdx = faceInfoTracks[trackIdx].FaceIdxDB;
        }
        faceInfoLock.readLock().unlock();
        return retIdx;
    }

    /**
     * Returns 1 if any slot had its attribute or verify change flag set, and clears those flags
     * while scanning, so a change written by the collect thread is reported by one call only.
     */
    private int consumeChangedFlags() {
        int face_index;
        int changedFlag = 0;
        faceInfoLock.readLock().lock();

        for (face_index = 0; face_index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; face_index++) {
            if (faceInfoTracks[face_index] != null) {
                if (faceInfoTracks[face_index].flgAttrChanged == 1) {
                    changedFlag = 1;
                    faceInfoTracks[face_index].flgAttrChanged = 0;
                }
                if (faceInfoTracks[face_index].flgVerifyChanged == 1) {
                    changedFlag = 1;
                    faceInfoTracks[face_index].flgVerifyChanged = 0;
                }

            }
        }

        faceInfoLock.readLock().unlock();
        return changedFlag;
    }

    /**
     * Stores a VIP match into a slot. The ID test drops the result when the slot was freed and
     * reused by another face between queueing and this call, since the index alone then no longer
     * identifies the face. flgVerifyChanged makes the next consumeChangedFlags call report the
     * match.
     */
    final void updateVipResult(int trackIdx, int vipFlag, int trackDbIdx, int faceTrackID, float similarity) {
        faceInfoLock.writeLock().lock();

        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.writeLock().unlock();
            return;

        }
        if (faceInfoTracks[trackIdx] != null) {
            if (faceTrackID != faceInfoTracks[trackIdx].FaceTRrackID) {
                Log.i(logTag, "[setflgSetVIP]face not exist" + "trackID: " + faceTrackID + "FaceTRrackID: " + faceInfoTracks[trackIdx].FaceTRrackID);
            } else {
                faceInfoTracks[trackIdx].flgSetVIP = vipFlag;
                faceInfoTracks[trackIdx].FaceIdxDB = trackDbIdx;
                faceInfoTracks[trackIdx].flgVerifyChanged = 1;
                faceInfoTracks[trackIdx].mfaceSimilarity = similarity;
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Frees each slot whose flgInUse is 0. mipsDetectOneFrame calls it after its face loop, which
     * sets flgInUse to 1 on slots matched in the current frame.
     */
    private void removeUnusedTracks() {
        int trackIdx;
        faceInfoLock.writeLock().lock();
        for (trackIdx = 0; trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; trackIdx++) {
            if ((faceInfoTracks[trackIdx] != null) && (faceInfoTracks[trackIdx].flgInUse == 0)) {
                faceInfoTracks[trackIdx] = null;
            }
        }
        faceInfoLock.writeLock().unlock();

    }

    /**
     * Overwrites the slot without checking what it held; mipsDetectOneFrame calls it with an index
     * from getIdxInArray.
     */
    private void createTrack(int trackIdx, int trackID) {

        faceInfoLock.writeLock().lock();
        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoTracks[trackIdx] = new mipsFaceInfoTrack(trackID,-1,0);
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Copies the four edges into the slot's existing faceRect instead of replacing the Rect, so a
     * Rect obtained through mipsGetFaceInfoDetected shows the new position. Returns -1 for a bad
     * index or a free slot, else 0.
     */
    private int updateFaceRect(int trackIdx, CvFace faceItem) {

        faceInfoLock.writeLock().lock();
        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (faceInfoTracks[trackIdx] != null) {
            faceInfoTracks[trackIdx].faceRect.top = faceItem.getFaceRect().top;
            faceInfoTracks[trackIdx].faceRect.bottom = faceItem.getFaceRect().bottom;
            faceInfoTracks[trackIdx].faceRect.left = faceItem.getFaceRect().left;
            faceInfoTracks[trackIdx].faceRect.right = faceItem.getFaceRect().right;

        } else {
            Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + trackIdx + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }

        faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Writes one attribute result into a slot. flgSetAttr stops later frames from queueing the
     * face for attributes unless refresh is on, and flgAttrChanged makes the next
     * consumeChangedFlags report it. The ID check drops results for a slot that now belongs to
     * another face, returning -1 as for a bad index or a free slot.
     */
    private int updateFaceAttributes(int trackIdx, int faceTrackID, CvAttributeResult attributeResult) {

        faceInfoLock.writeLock().lock();
        if ((trackIdx < 0) || (trackIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfoLock.writeLock().unlock();
            return -1;

        }

        if (faceInfoTracks[trackIdx] == null) {
            Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + trackIdx + "]: null");
            faceInfoLock.writeLock().unlock();
            return -1;
        }
        if (faceTrackID != faceInfoTracks[trackIdx].FaceTRrackID) {
            Log.i(logTag, "face not exist" + "trackID: " + faceTrackID + "FaceTRrackID: " + faceInfoTracks[trackIdx].FaceTRrackID);
            faceInfoLock.writeLock().unlock();
            return -1;
        }

            faceInfoTracks[trackIdx].age = attributeResult.getAge();
            faceInfoTracks[trackIdx].isMale = attributeResult.getSexScore();
            faceInfoTracks[trackIdx].attrActive = attributeResult.getAttrActive();

            faceInfoTracks[trackIdx].isEyeGlass = attributeResult.isEyeGlass();
            faceInfoTracks[trackIdx].isSunGlass = attributeResult.isSunGlass();
            faceInfoTracks[trackIdx].isSmile = attributeResult.isSmile();
            faceInfoTracks[trackIdx].isMask = attributeResult.isMask();
            faceInfoTracks[trackIdx].race = attributeResult.getRace();
            faceInfoTracks[trackIdx].isEyeOpen = attributeResult.isEyeOpen();
            faceInfoTracks[trackIdx].isMoutnOpen = attributeResult.isMouthOpen();
            faceInfoTracks[trackIdx].isBeard = attributeResult.isBeard();
            faceInfoTracks[trackIdx].isAngry = attributeResult.isAngry();
            faceInfoTracks[trackIdx].isCalm = attributeResult.isCalm();
            faceInfoTracks[trackIdx].isConfused = attributeResult.isConfused();
            faceInfoTracks[trackIdx].isDisgust = attributeResult.isDisgust();
            faceInfoTracks[trackIdx].isHappy = attributeResult.isHappy();
            faceInfoTracks[trackIdx].isSad = attributeResult.isSad();
            faceInfoTracks[trackIdx].isScared = attributeResult.isScared();
            faceInfoTracks[trackIdx].isSuprised = attributeResult.isSuprised();
            faceInfoTracks[trackIdx].isSquint = attributeResult.isSquint();
            faceInfoTracks[trackIdx].isScream = attributeResult.isScream();

            faceInfoTracks[trackIdx].flgSetAttr = 1;
            faceInfoTracks[trackIdx].flgAttrChanged = 1;

        faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Returns 0 when a.a gives 0 for the device text, and -1, with the code logged, for any other
     * result.
     */
    private int verifyLicense(String license) {
        int ret;

        ret = a.a(license);
        if (ret != 0) {
            Log.i(logTag, "mipsLicenseVerify: failed: " + ret);
            return -1;
        } else {
            Log.i(logTag, "mipsLicenseVerify:success");
        }

        return 0;
    }

    /**
     * startEngines calls this to create monitorLock and clear pausedFlag before the collect thread
     * starts.
     */
    private void initSyncLock(){
        monitorLock = new Object();
        pausedFlag = false;

    }

    private void pauseWorker(){
        synchronized (monitorLock){
            pausedFlag = true;
        }
    }

    private void resumeWorker(){
        synchronized (monitorLock){
            pausedFlag = false;
            monitorLock.notifyAll();
        }
    }

    private void waitWhilePaused(){
        synchronized (monitorLock){
            if(pausedFlag){
                try{
                    monitorLock.wait();
                }
                catch (Exception e){
                    Log.v("thread","fails");
                }
            }
        }
    }

    private boolean isPaused(){
        synchronized (monitorLock){
            if(pausedFlag){
                return true;
            }else
                return false;
        }
    }

    /**
     * The steps run in this order, and each failure returns -1. First
     * FileUtil.copyModelAndLicenseFile runs. Then the device licence text is read from the app
     * files directory, and the licence file must exist. Next it must pass Auth.startAuth, or else
     * Auth.startAuthList on the system list. The licence file is then copied to external storage
     * when needed, and the device text is checked with verifyLicense. Only after all of that does
     * startEngines run, and its code is returned.
     */
    @Override
    public int mipsInit(Context context, String imagePath) {
        // 将assets中的模型文件拷贝到APP安装目录
        FileUtil.copyModelAndLicenseFile(context);

        String modelDir = context.getFilesDir().getAbsolutePath();
        //License
        String deviceID = FileUtil.readFileFromSDCard2(modelDir + "/" + deviceLicenseFileName);
        int ret = 0;
        if (deviceID  == null) {
            return -1;
        }
        // The imagePath argument is used as the licence file path, and it replaces licensePath for
        // the rest of this object's life.
        if(imagePath!=null){
            licensePath=imagePath;
        }
        if (FileUtil.fileIsExists(licensePath) == false) {
            return -1;
        }

        // Auth.startAuthList on systemLicensePath is tried only when Auth.startAuth rejects
        // licensePath; failing both returns -1.
        if (!Auth.startAuth(licensePath)) {
            if(!Auth.startAuthList(systemLicensePath)) {
                return -1;
            }
        }

        FileUtil.copyFileIfNeed(context, licenseFileName, Environment.getExternalStorageDirectory());
        // deviceID is the text read from the device licence file; verifyLicense turns any non-zero
        // check result into -1.
        ret = verifyLicense(deviceID);
        if (ret != 0) {
            return -1;
        }

        return startEngines(modelDir);
    }

    /**
     * Builds the engines on the models in modelDir and starts the collect thread; mipsInit calls it
     * once the licence checks have passed.
     */
    private int startEngines(String modelDir) {
        // rootDir must be set before loadVerifyModel and loadAttributeModel, which build their
        // model paths from it.
        rootDir = modelDir;

        faceTracker = new CvFaceTrack(trackConfig);
        if (faceTracker == null) {
            return -2;
        }

        faceTracker.setFaceLimit(maxFaceTrackCount);  //创建一个相机句柄最多可以检测的人脸数

        loadVerifyModel();
        //照片创建句柄
        faceDetector = new CvFaceDetector(detectConfig);
        if (faceDetector == null) {
            return -3;
        }
        loadAttributeModel();
        // The slot table and pause monitor are created before the collect thread starts, since the
        // thread reads the slot table from its first batch on.
        allocFaceArrays();
        initSyncLock();

        // Picks both score thresholds from bit 0x100 of trackConfig. With 0x00110102 that bit is
        // set, so faceScoreThreshold becomes faceScoreThresholdVipA (0.99) and
        // faceScoreThresholdVip becomes faceScoreThresholdVipB (0.99).
        if((trackConfig & 0x100) == 0)
        {
            faceScoreThreshold = faceScoreThresholdDefault;
            faceScoreThresholdVip = faceScoreThresholdVipDefault;
        }
        else
        {
            faceScoreThreshold = faceScoreThresholdVipA;
            faceScoreThresholdVip = faceScoreThresholdVipB;
        }

        // 后台线程：对采集到的人脸获取属性并进行VIP比对，由mipsDetectOneFrame唤醒
        collectThread = new Thread() {
            @Override
            public void run() {
                // threadKilled is tested only before each wait. A thread already waiting therefore
                // stays blocked after killTread until mipsDetectOneFrame next notifies it, and
                // then it still runs that batch before leaving.
                while (!threadKilled) {

                    // Inside the anonymous Thread, this is the thread object itself, the same
                    // monitor mipsDetectOneFrame synchronises on to call notify. wait releases
                    // that monitor while blocked.
                    synchronized (this) {
                        try {
                            wait();
                        } catch (Exception e) {
                            Log.v("thread","fails");
                        }
                    }

                    // A wakeup that arrives while a batch is still marked in progress is skipped.
                    // While collectState is 1, mipsDetectOneFrame neither rewrites cachedFrame nor
                    // appends to collectedFaces, so the batch read below stays fixed.
                    synchronized (collectedFaces) {
                        if (collectState != 0) {
                            continue;
                        }
                        collectState = 1;
                    }

                    byte[] frame = cachedFrame;
                    for (int i = 0; i < collectedFaces.size(); i++) {
                        CvFace face = collectedFaces.get(i);
                        // The face may have lost its slot since it was queued, for example when
                        // removeUnusedTracks freed it in a later frame; such faces are skipped.
                        int trackIdx = findTrackIndex(face.ID, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (trackIdx < 0) {
                            continue;
                        }

                        // Attributes are computed when the feature is on and the slot has none
                        // yet, or on every batch while attribute refresh is on. The frame is
                        // passed with cachedWidth as the stride and the same format code 3 as the
                        // other frame calls.
                        if ((faceAttrEnabled == 1) && ((getTrackAttrFlag(trackIdx) != 1) || (refreshAttrEnabled == 1))) {
                            attributeLock.lock();
                            attributeResult = attributeEngine.attribute(frame, 3, cachedWidth, cachedHeight, cachedWidth, face);
                            attributeLock.unlock();
                            if (attributeResult != null) {
                                updateFaceAttributes(trackIdx, face.ID, attributeResult);
                            }
                        }

                        // A VIP search runs only for faces whose queued score reaches
                        // faceScoreThresholdVip, and, as with attributes, only when the slot has
                        // no match yet or VIP refresh is on.
                        if ((vipVerifyEnabled == 1) && (face.mScore >= faceScoreThresholdVip)
                                && ((getTrackVipFlag(trackIdx) != 1) || (refreshVipEnabled == 1))) {
                            // Only the first entry of dbIdx and conf is read below. A null feature
                            // leaves count at 0, so nothing is stored.
                            int[] dbIdx = new int[4];
                            float[] conf = new float[4];
                            int count = 0;
                            verifyLock.lock();
                            vipSearchFeature = verifyEngine.getFeature(frame, 3, cachedWidth, cachedHeight, cachedWidth, face);
                            if (vipSearchFeature != null) {
                                count = verifyEngine.serchFaceDb(vipSearchFeature, dbIdx, conf, 1);
                            }
                            verifyLock.unlock();
                            // A result is stored only when the search returns at least one hit and
                            // the top score reaches similarityThreshold. At 0.70, a top score of
                            // 0.68 leaves the slot without a match, and mipsDetectOneFrame queues
                            // the face again in a later frame.
                            if ((count > 0) && (conf[0] >= similarityThreshold)) {
                                updateVipResult(trackIdx, 1, dbIdx[0], face.ID, conf[0]);
                            }
                        }
                    }

                    // Emptying the list and returning collectState to 0 under the same lock lets
                    // the next mipsDetectOneFrame start a new batch with a fresh frame copy.
                    synchronized (collectedFaces) {
                        collectedFaces.clear();
                        collectState = 0;
                    }
                }
            }
        };
        collectThread.start();

        return 0;
    }

    /**
     * Returns 0 and builds nothing; the engines start only through mipsInit(Context, String).
     */
    @Override
    public int mipsInit(Context context, int rgb_width, int rgb_height, String path, int max_face_cnt) {
        return 0;
    }

    @Override
    public int mipsInit(Context context, String path, int max_face_cnt) {
        return 0;
    }

    /**
     * Runs the video tracker rather than the still detector, so this frame also advances the
     * tracker state that mipsDetectOneFrame relies on. It picks a face by faceScoreThreshold and
     * the width thresholds, and adds that face's feature only when flag is 0. Any other flag
     * returns the box, score, ID and angles with a null feature.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] data, int frameWidth, int frameHeight, int flag)
    {

        if (data == null) return null;

        CvFace[] faces = null;

        trackLock.lock();
        faces = faceTracker.track(data, frameWidth, frameHeight,trackOrientation);
        trackLock.unlock();

        if ((faces == null) || (faces.length <= 0))
        {
            return null;
        }

        int bestFaceIdx = -1;
        int face_index = 0;
        int legalFaces =0;
        int maxWidth=0;

        // Faces under faceScoreThreshold or narrower than faceWidthMinThreshold are dropped. Of
        // the rest, the widest one that is also wider than faceWidthThreshold wins, and ties keep
        // the earlier face. With passing widths 120 and 150, the 150 face is chosen; if no face
        // qualifies, null is returned.
        for (face_index = 0; face_index < faces.length; face_index++)
        {
            if (((faces[face_index].mScore < faceScoreThreshold) ||
                    (faces[face_index].mCvFaceRect.width() < faceWidthMinThreshold)))
            {

            }else{
                legalFaces++;
                if((faces[face_index].mCvFaceRect.width() > maxWidth) && (faces[face_index].mCvFaceRect.width() > faceWidthThreshold))
                {
                    maxWidth = faces[face_index].mCvFaceRect.width();
                    bestFaceIdx =face_index;
                }
            }
        }

        if(bestFaceIdx>=0){
            mipsFaceFeature ret = new mipsFaceFeature(null,faces[bestFaceIdx].getFaceRect());

            ret.mScore = faces[bestFaceIdx].mScore;
            ret.ID = faces[bestFaceIdx].ID;
            ret.mYaw = faces[bestFaceIdx].mYaw;
            ret.mPitch = faces[bestFaceIdx].mPitch;
            ret.mRoll = faces[bestFaceIdx].mRoll;

            if(flag == 0) {


                verifyLock.lock();
                byte[]feature = verifyEngine.getFeature(data, 3, frameWidth, frameHeight, frameWidth, faces[bestFaceIdx]);
                verifyLock.unlock();

                ret.mfaceFeature = feature;
            }
            return ret;
        }else{
            return  null;
        }

    }

    /**
     * Same selection as the tracker overload, but through the still detector, with
     * verifyScoreThreshold as the score limit. A feature is extracted whenever a face is chosen.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] data, int frameWidth, int frameHeight) {


        if (data == null) return null;

        CvFace[] faces = null;

        detectLock.lock();
        faces = faceDetector.detect(data,3, frameWidth, frameHeight, frameWidth,trackOrientation);
        detectLock.unlock();

        if ((faces == null) || (faces.length <= 0))
        {
            return null;
        }

        int bestFaceIdx = -1;
        int face_index = 0;
        int legalFaces =0;
        int maxWidth=0;

        for (face_index = 0; face_index < faces.length; face_index++)
        {
            if (((faces[face_index].mScore < verifyScoreThreshold) ||
                    (faces[face_index].mCvFaceRect.width() < faceWidthMinThreshold)))
            {

            }else{
                legalFaces++;
                if((faces[face_index].mCvFaceRect.width() > maxWidth) && (faces[face_index].mCvFaceRect.width() > faceWidthThreshold))
                {
                    maxWidth = faces[face_index].mCvFaceRect.width();
                    bestFaceIdx =face_index;
                }
            }
        }

        if(bestFaceIdx>=0){
            verifyLock.lock();
            byte[]feature = verifyEngine.getFeature(data,3, frameWidth, frameHeight, frameWidth, faces[bestFaceIdx]);
            verifyLock.unlock();

            mipsFaceFeature ret = new mipsFaceFeature(feature,faces[bestFaceIdx].getFaceRect());

            ret.mScore = faces[bestFaceIdx].mScore;
            ret.ID = faces[bestFaceIdx].ID;
            ret.mYaw = faces[bestFaceIdx].mYaw;
            ret.mPitch = faces[bestFaceIdx].mPitch;
            ret.mRoll = faces[bestFaceIdx].mRoll;

            return ret;
        }else{
            return  null;
        }

    }
    /**
     * With untrustworthy true, the score and minimum-width filter is bypassed, but a face must
     * still be wider than faceWidthThreshold to be chosen. With the threshold at 90, a face 60
     * wide is not chosen under either setting.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap, boolean untrustworthy) {
        if(bitmap == null) return null;

        CvFace[] faces = null;

        detectLock.lock();
        faces = faceDetector.detect(bitmap);
        detectLock.unlock();
        if ((faces == null) || (faces.length <= 0))
        {
            return null;
        }

        int bestFaceIdx = -1;
        int face_index = 0;
        int legalFaces =0;
        int maxWidth=0;

        for (face_index = 0; face_index < faces.length; face_index++)
        {
            if (untrustworthy || ((faces[face_index].mScore >= verifyScoreThreshold) &&
                    (faces[face_index].mCvFaceRect.width() >= faceWidthMinThreshold)))
            {
                legalFaces++;
                if((faces[face_index].mCvFaceRect.width() > maxWidth) && (faces[face_index].mCvFaceRect.width() > faceWidthThreshold))
                {
                    maxWidth = faces[face_index].mCvFaceRect.width();
                    bestFaceIdx =face_index;
                }
            }
        }

        if(bestFaceIdx>=0){
            verifyLock.lock();
            byte[]feature = verifyEngine.getFeature(bitmap,faces[bestFaceIdx]);
            verifyLock.unlock();

            mipsFaceFeature ret = new mipsFaceFeature(feature,faces[bestFaceIdx].getFaceRect());

            ret.mScore = faces[bestFaceIdx].mScore;
            ret.ID = faces[bestFaceIdx].ID;
            ret.mYaw = faces[bestFaceIdx].mYaw;
            ret.mPitch = faces[bestFaceIdx].mPitch;
            ret.mRoll = faces[bestFaceIdx].mRoll;

            return ret;
        }else{
            return  null;
        }
    }
    /**
     * Gives the same choice as the two-argument Bitmap overload with untrustworthy false.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap) {
        if(bitmap == null) return null;

        CvFace[] faces = null;

        detectLock.lock();
        faces = faceDetector.detect(bitmap);
        detectLock.unlock();
        if ((faces == null) || (faces.length <= 0))
        {
            return null;
        }

        int bestFaceIdx = -1;
        int face_index = 0;
        int legalFaces =0;
        int maxWidth=0;

        for (face_index = 0; face_index < faces.length; face_index++)
        {
            if (((faces[face_index].mScore < verifyScoreThreshold) ||
                    (faces[face_index].mCvFaceRect.width() < faceWidthMinThreshold)))
            {

            }else{
                legalFaces++;
                if((faces[face_index].mCvFaceRect.width() > maxWidth) && (faces[face_index].mCvFaceRect.width() > faceWidthThreshold))
                {
                    maxWidth = faces[face_index].mCvFaceRect.width();
                    bestFaceIdx =face_index;
                }
            }
        }

        if(bestFaceIdx>=0){
            verifyLock.lock();
            byte[]feature = verifyEngine.getFeature(bitmap,faces[bestFaceIdx]);
            verifyLock.unlock();

            mipsFaceFeature ret = new mipsFaceFeature(feature,faces[bestFaceIdx].getFaceRect());

            ret.mScore = faces[bestFaceIdx].mScore;
            ret.ID = faces[bestFaceIdx].ID;
            ret.mYaw = faces[bestFaceIdx].mYaw;
            ret.mPitch = faces[bestFaceIdx].mPitch;
            ret.mRoll = faces[bestFaceIdx].mRoll;

            return ret;
        }else{
            return  null;
        }
    }

    /**
     * A null feature gives 0.0001 instead of a comparison, which is below the 0.70 default of
     * similarityThreshold, so mipsVerifyID(byte[], ...) reads it as no match.
     */
    private float compareFeatures(byte[] feature1, byte[] feature2){

        if ((feature1 == null) || (feature2 == null)) {
            return 0.0001f;
        }

        verifyLock.lock();
        float ret = verifyEngine.compareFeature(feature1, feature2);
        verifyLock.unlock();

        return ret;
    }

    /**
     * Rebuilds verifyEngine through loadVerifyModel. rootDir is set by startEngines; before that
     * the model path starts with the text null.
     */
    @Override
    public void mipsVerifyInit(){
        loadVerifyModel();
    }

    /**
     * Return codes: -1 for null data; -2 when the detector overload of mipsGetFeature finds no
     * qualifying face; -3 when the search finds nothing at or above similarityThreshold. Otherwise
     * it returns the database index of the best match.
     */
    @Override
    public int mipsVerifyInFaceDB(byte[] data, int frameWidth, int frameHeight) {

        int num=4;
        int[] face_index = new int[num];
        float[] conf = new float[num];
        int count=0;

        //根据特征值和库中的人脸比较获取一个图片最匹配的VIP人员编号
        if(data == null) return -1;

        mipsFaceFeature feature = mipsGetFeature(data,frameWidth,frameHeight);
        if(feature == null) return -2;

        verifyLock.lock();
        count = verifyEngine.serchFaceDb(feature.mfaceFeature,face_index,conf,1);
        verifyLock.unlock();

        if ((count<=0)||(conf[0] < similarityThreshold)) {
            return -3;
        }
        return face_index[0];
    }
    /**
     * Same search and codes as the frame overload, starting from an existing feature; -2 here
     * means the object holds no feature bytes.
     */
    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature feature) {

         int num=4;
         int[] face_index = new int[num];
        float[] conf = new float[num];
        int count=0;

        //根据特征值和库中的人脸比较获取一个图片最匹配的VIP人员编号
        if(feature == null) return -1;
        if(feature.mfaceFeature == null) return -2;
        verifyLock.lock();
        count = verifyEngine.serchFaceDb(feature.mfaceFeature,face_index,conf,1);
        verifyLock.unlock();

        if ((count<=0)||(conf[0] < similarityThreshold)) {
            return -3;
        }
        return face_index[0];
    }

    /**
     * Returns -1 when either side lacks a feature, and otherwise the raw similarity from
     * compareFeatures, with no threshold applied.
     */
    @Override
    public float mipsVerifyID(mipsFaceFeature feature1,mipsFaceFeature feature2) {

        //根据传入的两个特征值进行匹配
        if(feature1==null||feature1.mfaceFeature==null)
        {
            return -1;
        }
        if(feature2==null||feature2.mfaceFeature==null)
        {
            return -1;
        }
        return compareFeatures(feature1.mfaceFeature,feature2.mfaceFeature);
    }
    /**
     * Returns 1 when the frame face and the image face reach similarityThreshold, and 0 otherwise.
     * -1 means a null input, -2 no qualifying face in the frame, and -3 none in the image. Both
     * faces come from the still detector, not the tracker.
     */
    @Override
    public int mipsVerifyID(byte[] data, int frameWidth, int frameHeight, Bitmap bitmap) {


        float similarity;

        if((data==null)||(bitmap==null))
        {
            return -1;

        }

        mipsFaceFeature featureVideo = mipsGetFeature(data,frameWidth,frameHeight);
        if(featureVideo==null){
            return -2;
        }

        mipsFaceFeature featureFrCard = mipsGetFeature(bitmap);
        if(featureFrCard==null){
            return -3;
        }

        similarity = compareFeatures(featureVideo.mfaceFeature,featureFrCard.mfaceFeature);

        if (similarity >= similarityThreshold) {
            return 1;
        } else {
            return 0;
        }
    }



    /**
     * Returns -1 when any of the five flags is set or data is null. Otherwise it returns 1 when
     * the slot table or face count changed since the last call, and 0 when nothing did. Each
     * detected face either refreshes an existing slot, counts as complete, or is admitted to a new
     * slot after score, width and angle checks. Faces not yet complete are offered to the collect
     * thread.
     */
    @Override
    public int mipsDetectOneFrame(byte[] data, int frameWidth, int frameHeight) {

        if (detectPausedFlag == 0 && faceAttrFlag == 0 && vipFlag == 0 && trackDbFlag == 0 && spareFlag == 0)
        {
            if (data != null) {

                long consume=System.currentTimeMillis();

                CvFace[] faces = null;

                trackLock.lock();
                // Each returned face carries the tracker's ID, which findTrackIndex uses to link
                // it to its slot across frames.
                faces = faceTracker.track(data, frameWidth, frameHeight,trackOrientation);
                trackLock.unlock();

                // Runs before matching. The loop then sets flgInUse to 1 on slots of faces matched
                // this frame, and removeUnusedTracks frees slots still at 0 afterwards.
                mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                changedFlag = 0;
                faceCount = 0;
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                if ((faces != null) && (faces.length > 0))
                {
                    detectedTotal = faces.length;

                    for (currentFaceIdx = 0; currentFaceIdx < detectedTotal; currentFaceIdx++) {
                        int faceTRrackIdx = findTrackIndex(faces[currentFaceIdx].ID, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);

                        //faceInfoTracks[]:updated
                        if( faceTRrackIdx >= 0 )
                        {
                            // 1. face score is too low
                            if (faces[currentFaceIdx].mScore < faceScoreThreshold) {
                                // This skip happens before flgInUse is set, so the slot can be
                                // freed by removeUnusedTracks at the end of this frame, and the
                                // face then returns as a new face.
                                continue;
                            }
                            faceInfoTracks[faceTRrackIdx].flgInUse = 1;
                            updateFaceRect(faceTRrackIdx, faces[currentFaceIdx]);
                            // With rect refresh on, any frame with a matched face over the score
                            // limit reports a change; with it off, updated boxes alone do not.
                            if (refreshRectEnabled == 1) {
                                changedFlag = 1;
                            }
                            // 2. VIP结果和人脸属性都已获取（或不需要）时只计数
                            if( (((getTrackVipFlag(faceTRrackIdx) == 1) && (vipVerifyEnabled == 1) && (refreshVipEnabled == 0))
                                    || (vipVerifyEnabled == 0)
                                    || ((refreshVipEnabled == 1) && (getTrackDbIndex(faceTRrackIdx) > 0) && (vipVerifyEnabled == 1)))
                                && (((getTrackAttrFlag(faceTRrackIdx) == 1) && (refreshAttrEnabled == 0) && (faceAttrEnabled == 1))
                                    || (faceAttrEnabled == 0)) )
                            {
                                // A face is only counted, not queued, when its VIP side is settled
                                // and its attribute side is settled. The VIP side is settled when
                                // a match is stored with refresh off, when VIP is off, or when
                                // refresh is on and a stored index is above 0. The attribute side
                                // is settled when attributes are set with refresh off, or when
                                // attributes are off. For example, with both features on, no
                                // refresh, flgSetVIP at 1 and flgSetAttr at 0, the face falls
                                // through and is offered again.
                                faceCount++;
                                continue;
                            }
                        }

                        //faceInfoTracks[]:added
                        else
                        {
                            // 1. face score is too low
                            if (faces[currentFaceIdx].mScore < faceScoreThreshold) {
                                // The score, width and angle checks below apply only to faces
                                // without a slot. A face already tracked keeps its slot even after
                                // it turns past the angle limits.
                                continue;
                            }
                            //    2. face width is too small
                            if (faces[currentFaceIdx].mCvFaceRect.width() < faceWidthMinThreshold) {
                                continue;
                            }
                            //3. Face Angle
                            if ((faces[currentFaceIdx].mRoll+rollOffset > rollMax) || (faces[currentFaceIdx].mRoll+rollOffset < rollMin) ||
                                    (faces[currentFaceIdx].mYaw > yawMax) || (faces[currentFaceIdx].mYaw < yawMin) ||
                                    (faces[currentFaceIdx].mPitch > pitchMax) || (faces[currentFaceIdx].mPitch < pitchMin)) {
                                // Example with the default limits in landscape: roll 10, yaw -35
                                // and pitch 0 fails on yaw, and the face gets no slot this frame.
                                continue;
                            }
                            // A negative index leaves the face without a slot. Because it is still
                            // absent from the table, it goes through these checks again on the
                            // next frame.
                            faceTRrackIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                            if (faceTRrackIdx < 0) {
                                continue;
                            }
                            createTrack(faceTRrackIdx, faces[currentFaceIdx].ID);

                        }
                        // New faces get their first box here; matched faces that reach this line
                        // have the same box written a second time.
                        updateFaceRect(faceTRrackIdx, faces[currentFaceIdx]);

                        // Faces are queued only while the collect thread is idle, so a batch in
                        // progress never changes under it. The thread checks and sets
                        // collectState under the same lock.
                        synchronized (collectedFaces) {
                        if( collectState==0) {

                            // The frame is copied once per batch, with the first queued face, and
                            // cachedWidth and cachedHeight describe that copy. Later faces in this
                            // frame share it, and so do faces queued from later frames while the
                            // thread has not yet picked up the batch.
                            if(collectedFaces.size()==0) {
                                // The buffer is reused while it holds at least
                                // frameWidth*frameHeight*2 bytes and is replaced otherwise; for
                                // 640x480 that is 614400 bytes. data.length must not exceed
                                // cachedFrame.length, or arraycopy throws
                                // IndexOutOfBoundsException.
                                if ((cachedFrame == null) || (cachedFrame.length < frameWidth * frameHeight * 2)) {
                                    cachedFrame = new byte[frameWidth * frameHeight * 2 ];
                                }
                                System.arraycopy(data, 0, cachedFrame, 0, data.length);
                                cachedWidth = frameWidth;
                                cachedHeight = frameHeight;
                            }
                            // A clone is queued, so the batch does not hold the same object as the
                            // faces array returned by track.
                            collectedFaces.add(faces[currentFaceIdx].clone());
                        }
                        }

                        // Faces reaching here are counted and flag a change whether or not they
                        // joined the batch, since collectState may be 1.
                        faceCount++;
                        changedFlag = 1;//开始获取VIP信息或属性
                        // Time in milliseconds since the frame started or since the previous face
                        // got here. consume is reset after each store, so faces reaching this
                        // point at 12 ms and 15 ms store 12 and then 3.
                        faceInfoTracks[faceTRrackIdx].detectTimeDebug=System.currentTimeMillis()-consume;
                        consume=System.currentTimeMillis();
                    }


                }

                //删除无效的track实例
                removeUnusedTracks();

                //如果人脸数量和上帧不同，就返回刷新
                if (lastFaceCount != faceCount || consumeChangedFlags() == 1) {
                    changedFlag = 1;
                }
                // notify wakes the collect thread only if it is already in wait; a notification
                // sent before it waits is lost, and the queued faces wait for the next frame's
                // notify. Calling notify needs the thread's monitor, hence the synchronized block.
                if(collectState==0){
                    if(collectedFaces.size()>0)
                    {
                        synchronized (collectThread) {
                            collectThread.notify();
                        }
                    }
                }

                lastFaceCount = faceCount;
                // 0 means no slot change, the same face count as last frame, and no face offered
                // this frame.
                return changedFlag;

            }
        }

        return -1;
    }

    /**
     * Returns 0 without tracking; only the three-argument overload processes frames.
     */
    @Override
    public int mipsDetectOneFrame(byte[] buffer, int width, int height, int facescore_track_id) {
        return 0;
    }

    /**
     * Returns 0 and ignores both buffers.
     */
    @Override
    public int mipsDetectOneFrame(byte[] rgb_buffer, int rgb_width, int rgb_height, byte[] ir_buffer, int ir_width, int ir_height) {
        return 0;
    }

    @Override
    public int mipsDetectOneFrame(byte[] rgb_buffer, int rgb_width, int rgb_height, byte[] ir_buffer, int ir_width, int ir_height, int facescore_track_id) {
        return 0;
    }


    /**
     * Crop validated yuv regin with the given face's "Rect" information
     *
     * @param yuv  Origin YUV data
     * @param face
     * @param image_w
     * @param image_h
     * @return
     */
    private Bitmap cropYuvFace(byte[] yuv, CvFace face, int image_w, int image_h) {

        //deal with the abnormal Rect situation
        if ((face.getFaceRect().left >= face.getFaceRect().right) || (face.getFaceRect().top >= face.getFaceRect().bottom)) {
            return null;
        }

        if (yuv == null) {
            return null;
        }

        Rect rectFace = face.getFaceRect();

        if (rectFace.right > image_w) { rectFace.right = image_w; }
        if (rectFace.bottom > image_h) { rectFace.bottom = image_h; }
        if (rectFace.left < 0) { rectFace.left = 0; }
        if (rectFace.top < 0) { rectFace.top = 0; }



        int left = ((rectFace.left) / 2) * 2;
        int right = ((rectFace.right + 1) / 2) * 2;
        int top = ((rectFace.top) / 2) * 2;
        int bottom = ((rectFace.bottom + 1) / 2) * 2;


        // if width or height is bigger than the origin width or height, drop this frame
        int dstWidth = right - left;
        int dstHeight = bottom - top;

        int sizeSrc = image_w * image_h * 2;
        int sizeDst = dstWidth * dstHeight * 2;
        byte[] dst = new byte[dstWidth * dstHeight * 2];

        //copy Y component of the face range out
        int i = 0;
        int addrBaseSrc = top * image_w + left;
        int addrBaseDst = 0;

        for (i = 0; i < dstHeight; i++)
        {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + dstWidth > sizeSrc) || (addrBaseDst > sizeDst) || (addrBaseDst + dstWidth > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(yuv, addrBaseSrc, dst, addrBaseDst, dstWidth);

            addrBaseSrc += image_w;
            addrBaseDst += dstWidth;
        }

        addrBaseSrc = image_w * image_h + top / 2 * image_w + left;
        addrBaseDst = dstWidth * dstHeight;
        // Copy UV values in the specified range to the dst byte array
        for (i = 0; i < dstHeight / 2; i++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + dstWidth > sizeSrc) || (addrBaseDst > sizeDst) || (addrBaseDst + dstWidth > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(yuv, addrBaseSrc, dst, addrBaseDst, dstWidth);

            addrBaseSrc += image_w;
            addrBaseDst += dstWidth;
        }

        return CvUtils.yuvToBitmap(dst, dstWidth, dstHeight, ImageFormat.NV21);
    }

    private void saveBitmapPng(Bitmap bitmap, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name + ".png");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops a frame with NV21 layout to rectFace and converts the crop to a Bitmap. rectFace is
     * clamped in place, so the caller's Rect changes too. Returns null for an empty or inverted
     * rect, for null data, or when a row copy would fall outside either buffer.
     */
    @Override
    public Bitmap crop_face(byte[] yuv, Rect rectFace, int image_w, int image_h) {

        //deal with the abnormal Rect situation
        if ((rectFace.left >= rectFace.right) || (rectFace.top >= rectFace.bottom)) {
            // The emptiness test runs before clamping, so it judges the rect as given, not as cut
            // down to the image.
            return null;
        }


        if (yuv == null) {
            return null;
        }

        if (rectFace.right > image_w) { rectFace.right = image_w; }
        if (rectFace.bottom > image_h) { rectFace.bottom = image_h; }
        if (rectFace.left < 0) { rectFace.left = 0; }
        if (rectFace.top < 0) { rectFace.top = 0; }



        // Edges move to even coordinates because each chroma sample covers a 2x2 block: left and
        // top round down, right and bottom round up. For example, 101,51,201,149 becomes
        // 100,50,202,150, a 102x100 crop.
        int left = ((rectFace.left) / 2) * 2;
        int right = ((rectFace.right + 1) / 2) * 2;
        int top = ((rectFace.top) / 2) * 2;
        int bottom = ((rectFace.bottom + 1) / 2) * 2;


        // if width or height is bigger than the origin width or height, drop this frame
        int dstWidth = right - left;
        int dstHeight = bottom - top;

        int sizeSrc = image_w * image_h * 2;
        int sizeDst = dstWidth * dstHeight * 2;
        byte[] dst = new byte[dstWidth * dstHeight * 2];

        //copy Y component of the face range out
        int i = 0;
        // Luma rows start at row top, column left, with a source stride of image_w. For the
        // 102x100 crop at 100,50 in a 640-wide frame, the first row starts at 50*640+100 = 32100.
        int addrBaseSrc = top * image_w + left;
        int addrBaseDst = 0;

        for (i = 0; i < dstHeight; i++)
        {
            // Each row is bounds-checked before copying; an overrun logs both offsets and the rect
            // and returns null instead of throwing.
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + dstWidth > sizeSrc) || (addrBaseDst > sizeDst) || (addrBaseDst + dstWidth > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(yuv, addrBaseSrc, dst, addrBaseDst, dstWidth);

            addrBaseSrc += image_w;
            addrBaseDst += dstWidth;
        }

        // The chroma plane starts after the image_w*image_h luma bytes. Each chroma row covers two
        // image rows and holds image_w interleaved bytes, so the crop reads from chroma row top/2
        // at column left. For 640x480 with top 50 and left 100, that is 307200+25*640+100 =
        // 323300.
        addrBaseSrc = image_w * image_h + top / 2 * image_w + left;
        addrBaseDst = dstWidth * dstHeight;
        // Copy UV values in the specified range to the dst byte array
        for (i = 0; i < dstHeight / 2; i++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + dstWidth > sizeSrc) || (addrBaseDst > sizeDst) || (addrBaseDst + dstWidth > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(yuv, addrBaseSrc, dst, addrBaseDst, dstWidth);

            addrBaseSrc += image_w;
            addrBaseDst += dstWidth;
        }

        // Converts the packed crop as ImageFormat.NV21 at the crop's even width and height.
        return CvUtils.yuvToBitmap(dst, dstWidth, dstHeight, ImageFormat.NV21);
    }

    /**
     * Returns 0 without opening a database; the two-argument initFaceDB does the loading.
     */
    @Override
    public int initFaceDB(Context context, String dataDir, String dbName, int max_face_cnt_db) {
        return 0;
    }

    private void saveTextFile(String text, String txtname) {
        File file = new File(Environment.getExternalStorageDirectory(), txtname + ".txt");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Loads the face database at imagePath into verifyEngine, then records faceDbPath and returns
     * 1. When loading fails it returns 0 after the save call. verifyEngine must already exist, so
     * startEngines or mipsVerifyInit has to have run.
     */
    public int initFaceDB(String imagePath, String modelDir) {

        if(verifyEngine.cv_verify_load_db(imagePath) < 0){

            // 首次加载失败时创建数据库文件
            verifyEngine.cv_verify_save_db(imagePath);

            return 0;

        }else{
            Log.i(logTag, "load " + imagePath + " success!");
            faceDbPath = imagePath;
        }

        return 1;
    }

    /**
     * Returns -1 when no verify engine exists; otherwise it saves without checking the engine's
     * result and returns 0.
     */
    @Override
    public int saveFaceDB(String path) {
        if( verifyEngine == null) {
            return -1;
        }
        verifyEngine.cv_verify_save_db(path);
        return 0;
    }

    @Override
    public int deleteOneFaceFrDB(Context context, int userId) {
        return 0;
    }

    @Override
    public int deleteAllFaceFrDB(Context context) {
        return 0;
    }

    private void copyFileContent(String oldFile, String newFile) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        int byteread = 0;
        int bytesum = 0;

        try {
            File file = new File(oldFile);
            if (file.exists()) {
                // file exists
                inStream = new FileInputStream(oldFile);  // read in the old file
                fs = new FileOutputStream(newFile);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;  // the total size of the file
                    fs.write(buffer, 0, byteread);

                }

                inStream.close();
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }

    }

    /**
     * Returns -1 for no engine or a negative index; otherwise it returns the engine's own result
     * for deleting that index.
     */
    public int deleteOneFaceFrDB(int faceIdx) {
        if(verifyEngine==null){
            Log.i(logTag, "verify is null");
            return -1;
        }
        verifyLock.lock();
        if(faceIdx<0){
            verifyLock.unlock();
            return -1;
        }

        int ret = verifyEngine.cv_delete_from_db(faceIdx);
        verifyLock.unlock();
        return ret;
    }

    /**
     * Returns the index in imagePath of the image whose single passing face has the highest score,
     * or -1 when no image qualifies. Besides the one-face rule, that face must meet the verify
     * angle limits and faceWidthThreshold, and images that fail to decode are skipped. An equal
     * score does not replace an earlier image.
     */
    @Override
    public int verifyVipImage(String[] imagePath, int num) {

        int cnt=num;
        int k;
        // Starting near zero lets any qualifying image with a positive face score set the first
        // result.
        float maxConfidemce=0.000001f;
        int result=-1;

        if(imagePath==null){
            Log.i(logTag, "imagePath is null");
            return -1;
        }

        if(faceDetector==null){
            Log.i(logTag, "detector is null");
            return -1;
        }
        // num is capped at the array length, so a larger num cannot index past imagePath.
        if(cnt>imagePath.length){
            cnt=imagePath.length;
        }
        for(k=0;k<cnt;k++) {
            Log.i(logTag, String.valueOf(imagePath[k]));
            if(imagePath[k]==null){
                Log.i(logTag, "imagePath["+k+"]=null");
                continue;
            }

            Bitmap sourceBitmapFace = BitmapFactory.decodeFile(imagePath[k]);


            if(sourceBitmapFace==null){
                Log.i(logTag, "sourceBitmapFace == null "+k);
                continue;
            }
            detectLock.lock();
            CvFace[] faces = faceDetector.detect(sourceBitmapFace);
            detectLock.unlock();

            if(faces==null){
                Log.i(logTag, "faces == null "+k);
                continue;
            }

            if(faces.length<=0){
                Log.i(logTag, "faces.length <= 0 "+k);
                continue;
            }

            float confidemce=0.001f;
            int face_index=0;
            int legalFaces=0;
            int passedFaceIdx=-1;
            for(face_index=0;face_index<faces.length;face_index++){
                Log.i(logTag, "faces.mScore "+faces[face_index].mScore);
                // This counts every face over the score, and passedFaceIdx ends on the last one. An
                // image qualifies only when exactly one face passes.
                if((faces[face_index].mScore >= verifyScoreThreshold) ){
                    confidemce=faces[face_index].mScore;
                    legalFaces++;
                    passedFaceIdx=face_index;
                }
            }


            if (legalFaces != 1 || passedFaceIdx < 0) {
                Log.i(logTag, "faceVerifyPassCnt: " + legalFaces);
                continue;
            }

            // The angle checks use the tighter verify limits and the raw roll, with no rollOffset.
            // A roll of 22 fails the ±20 default here, though it would pass the ±30 tracking
            // limit.
            if (faces[passedFaceIdx].mRoll > verifyRollMax) {
                continue;
            }

            if (faces[passedFaceIdx].mRoll < verifyRollMin) {
                continue;
            }

            if (faces[passedFaceIdx].mYaw > verifyYawMax) {
                continue;
            }
            if (faces[passedFaceIdx].mYaw < verifyYawMin) {
                continue;
            }

            if (faces[passedFaceIdx].mPitch > verifyPitchMax) {
                continue;
            }

            if (faces[passedFaceIdx].mPitch < verifyPitchMin) {
                continue;
            }
            // A face exactly faceWidthThreshold wide passes here, unlike in the selection step of
            // mipsGetFeature.
            if (faces[passedFaceIdx].mCvFaceRect.width() < faceWidthThreshold) {
                continue;
            }

            if(maxConfidemce<confidemce) {
                maxConfidemce = confidemce;

                result=k;

            }

        }


        return result;
    }

    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap bitmap) {
        return null;
    }

    @Override
    public int addOneFaceToDB(Context context, mipsFaceVipDB mipsFaceDBTmp) {
        return 0;
    }

    @Override
    public int addOneFaceToDB(Context context, byte[] ncs_fea, int index) {
        return 0;
    }

    /**
     * Enrols the widest usable face in the image file: at least faceWidthThreshold wide, at least
     * verifyScoreThreshold in score, and within the tracking angle limits. Its feature is added to
     * the database and the new index is stored in mipsFaceDBTmp.idxInFaceDB. -1 means the file, an
     * engine or a usable face was missing; once addFaceDb has been called, 0 is returned whatever
     * index it gave.
     */
    public int addOneFaceToDB(mipsFaceVipDB mipsFaceDBTmp) {

        int idx;

        //读取图片文件
        Bitmap sourceBitmapFace = BitmapFactory.decodeFile(mipsFaceDBTmp.imagePath);
        Log.i(logTag, "read file:" + mipsFaceDBTmp.imagePath);

        if(sourceBitmapFace == null) {
            Log.i(logTag, "erro file:" + mipsFaceDBTmp.imagePath);
            return -1;
        }

        if(faceDetector == null) {
            Log.i(logTag, "detector is null");
            return -1;
        }
        if(verifyEngine == null ){
            Log.i(logTag, "verify is null");
            return -1;
        }
        detectLock.lock();
        CvFace[] faces = faceDetector.detect(sourceBitmapFace);
        detectLock.unlock();

        if(faces == null){
            Log.i(logTag, "faces == null");
            return -1;
        }

        if(faces.length<=0){
            Log.i(logTag, "faces.length <= 0:"+faces.length);
            return -1;
        }
        idx=-1;
        int maxfaceWidth=0;
        for(int face_index=0;face_index<faces.length;face_index++) {
        if (faces[face_index].mCvFaceRect.width() < faceWidthThreshold) {
                continue;
             }
            if ((faces[face_index].mScore < verifyScoreThreshold) ) {
                continue;
            }

            //roll pitch yaw are needed when get the feature
            if (faces[face_index].mRoll > rollMax) {
                continue;
            }
            if (faces[face_index].mRoll < rollMin) {
                continue;
            }
            if (faces[face_index].mYaw > yawMax) {
                continue;
            }
            if (faces[face_index].mYaw < yawMin) {
                continue;
            }
            if (faces[face_index].mPitch > pitchMax) {
                continue;
            }
            if (faces[face_index].mPitch < pitchMin) {
                continue;
            }

            // 选取最宽的人脸
            if( faces[face_index].mCvFaceRect.width()>maxfaceWidth )
            {
                // Only a strictly wider face replaces the current choice, so among equally wide
                // faces the first one is kept.
                maxfaceWidth=faces[face_index].mCvFaceRect.width();
                idx=face_index;
            }
        }
        if(idx<0){
            Log.i(logTag, "addOneFaceToDB erro: idx < 0");
            return -1;
        }
        // Feature extraction and insertion run under one hold of verifyLock, so no other verify
        // call runs between them.
        verifyLock.lock();
        lastFeature = verifyEngine.getFeature(sourceBitmapFace, faces[idx]);

        mipsFaceDBTmp.idxInFaceDB = verifyEngine.addFaceDb(lastFeature);
        verifyLock.unlock();

        return 0;
    }

    /**
     * Adds a ready-made feature. Returns -1 with no engine, -2 for a null feature, and otherwise
     * addFaceDb's result.
     */
    public int addOneFaceToDB(byte[] featureIn) {

        if(verifyEngine==null){
            Log.i(logTag, "verify is null");
            return -1;
        }

        if(featureIn == null ){
            Log.i(logTag, "feature is null");
            return -2;
        }

        verifyLock.lock();
        int ret = verifyEngine.addFaceDb(featureIn);
        verifyLock.unlock();
        return ret;
    }



    /**
     * Returns the live slot table, not a copy. Later frames and the collect thread create, update
     * and free its entries while the caller reads them.
     */
    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfoTracks;
    }

    /**
     * Count from the last mipsDetectOneFrame call that got past its early checks.
     */
    @Override
    public int mipsGetFaceCnt() {

        return faceCount;
    }

    @Override
    public int mipsGetDbFaceCnt() {

        return dbFaceCount;
    }

    @Override
    public Bitmap[] mipsGetFaceBitmap() {
        return faceBitmaps;
    }


    /**
     * Stores a symmetric range, so 20 allows roll from -20 to 20 in new-track admission, enrolment
     * and mipsImageAttribute; verifyVipImage keeps its own limits. The getter returns only the
     * upper bound.
     */
    @Override
    public void mipsSetRollAngle(float angle) {

        rollMax = angle;
        rollMin = -angle;
    }

    @Override
    public float mipsGetRollAngle() {
        return rollMax;
    }

    /**
     * Same symmetric form for yaw: setting 15 allows -15 to 15.
     */
    @Override
    public void mipsSetYawAngle(float angle) {
        yawMax = angle;
        yawMin = -angle;
    }

    @Override
    public float mipsGetYawAngle() {

        return yawMax;
    }
    /**
     * Same symmetric form for pitch, with the getter returning the upper bound.
     */
    @Override
    public void mipsSetPitchAngle(float angle){
        pitchMax = angle;
        pitchMin = -angle;
    }

    @Override
    public float mipsGetPitchAngle() {
        return pitchMax;
    }

    /**
     * Overrides the value startEngines picked from trackConfig. It applies to mipsDetectOneFrame
     * and the tracker overload of mipsGetFeature; the still-image paths use verifyScoreThreshold
     * instead.
     */
    @Override
    public void mipsSetFaceScoreThrehold(float val) {
        faceScoreThreshold = val;
    }

    @Override
    public float mipsGetFaceScoreThrehold() {

        return faceScoreThreshold;
    }
    /**
     * Applies to the collect thread's VIP matches, to mipsVerifyInFaceDB and to
     * mipsVerifyID(byte[], ...). It does not affect the raw score that mipsVerifyID returns for
     * two features.
     */
    @Override
    public void mipsSetSimilarityThrehold(float val) {

        similarityThreshold = val;
    }

    @Override
    public float mipsGetSimilarityThrehold() {
        return similarityThreshold;
    }

    @Override
    public void mipsSetVerifyScoreThrehold(float score) {
        verifyScoreThreshold=score;
    }

    @Override
    public float mipsGetVerifyScoreThrehold() {
        return  verifyScoreThreshold;
    }

    /**
     * Holding trackLock keeps the new limit from being applied while another thread is inside a
     * track call.
     */
    @Override
    public void mipsSetMaxFaceTrackCnt(int num) {
        trackLock.lock();
        maxFaceTrackCount=num;
        faceTracker.setFaceLimit(maxFaceTrackCount);

        trackLock.unlock();
    }

    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return maxFaceTrackCount;
    }



    /**
     * Read by mipsDetectOneFrame when deciding whether a face is complete, and by the collect
     * thread before each search, so the change affects the next frame and the next batch.
     */
    @Override
    public void mipsEnableVipFaceVerify() {

        vipVerifyEnabled = 1;
    }

    @Override
    public void mipsDisableVipFaceVerify() {
        vipVerifyEnabled = 0;
    }

    @Override
    public int mipsGetVipFaceVerifyState() {
        return vipVerifyEnabled;
    }

    /**
     * With attributes off, mipsDetectOneFrame no longer needs flgSetAttr to count a face as
     * complete, and the collect thread skips the attribute call.
     */
    @Override
    public void mipsEnableFaceAttr() {

        faceAttrEnabled = 1;
    }

    @Override
    public void mipsDisableFaceAttr() {

        faceAttrEnabled = 0;
    }

    @Override
    public int mipsGetFaceAttrState() {
        return faceAttrEnabled;
    }

    /**
     * Only decides whether matched faces alone mark a frame as changed; boxes are updated either
     * way.
     */
    @Override
    public void mipsEnableRefreshFaceRect() {

        refreshRectEnabled = 1;
    }

    @Override
    public void mipsDisableRefreshFaceRect() {

        refreshRectEnabled = 0;
    }

    /**
     * With refresh on, a tracked face never counts as complete on the attribute side, so it is
     * offered for queueing on every frame and its attributes are recomputed by each batch that
     * takes it.
     */
    @Override
    public void mipsEnableRefreshFaceAttr() {
        refreshAttrEnabled = 1;
    }

    /**
     * Clears refreshAttrEnabled; the mipsDisableRefreshFaceAttr override further down is empty and
     * leaves the flag as it is.
     */
    @Override
    public void mipssDisableRefreshFaceAttr() {

        refreshAttrEnabled = 0;
    }

    @Override
    public int mipsGetRefreshFaceAttrState() {
        return refreshAttrEnabled;
    }

    /**
     * With VIP refresh on, a face counts as settled only once its slot holds a database index
     * above 0. Until then it is offered on every frame and searched again.
     */
    @Override
    public void mipsEnableRefreshFaceVIP() {

        refreshVipEnabled = 1;
    }

    @Override
    public void mipsDisableRefreshFaceVIP() {

        refreshVipEnabled = 0;
    }

    @Override
    public int mipsGetRefreshFaceVIPState() {
        return refreshVipEnabled;
    }

    /**
     * Only sets threadKilled; the collect thread acts on it after its next wakeup.
     */
    @Override
    public void killTread() {

        threadKilled = true;
    }

    @Override
    public void mipsUninit() {
        killTread();
    }

    /**
     * Sets both width thresholds to one value; faceWidthThreshold describes what a face exactly
     * that wide can and cannot do.
     */
    @Override
    public void mipsSetFaceWidthThrehold(int threhold) {
        faceWidthThreshold = threhold;
        faceWidthMinThreshold=threhold;
    }

    @Override
    public int mipsGetFaceWidthThrehold() {
        return faceWidthMinThreshold;
    }

    /**
     * Appends a newline to the text from Auth.mipsGetDeviceInfo and returns null if that call
     * throws. A null result becomes the text "null\n" through string concatenation.
     */
    public static String mipsGetDeviceInfo(Context mContext) {

        String dev_info = null;

        try {
            dev_info = Auth.mipsGetDeviceInfo();
            dev_info = dev_info + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dev_info;
    }


    /**
     * Copies attributes and the face box into a track that is not in faceInfoTracks, so no lock is
     * taken. It returns -1 only for a null track.
     */
    private int fillTrackAttributes(mipsFaceInfoTrack faceInfoTrack, CvAttributeResult attr,Rect faceRect) {
        if (faceInfoTrack == null) {
            Log.i(logTag, "update_face_rect: null");
            return -1;
        }
        faceInfoTrack.age = attr.getAge();
        faceInfoTrack.isMale = attr.getSexScore();
        faceInfoTrack.attrActive = attr.getAttrActive();

        faceInfoTrack.isEyeGlass = attr.isEyeGlass();
        faceInfoTrack.isSunGlass = attr.isSunGlass();
        faceInfoTrack.isSmile = attr.isSmile();
        faceInfoTrack.isMask = attr.isMask();
        faceInfoTrack.race = attr.getRace();
        faceInfoTrack.isEyeOpen = attr.isEyeOpen();
        faceInfoTrack.isMoutnOpen = attr.isMouthOpen();
        faceInfoTrack.isBeard = attr.isBeard();
        faceInfoTrack.isAngry = attr.isAngry();
        faceInfoTrack.isCalm = attr.isCalm();
        faceInfoTrack.isConfused = attr.isConfused();
        faceInfoTrack.isDisgust = attr.isDisgust();
        faceInfoTrack.isHappy = attr.isHappy();
        faceInfoTrack.isSad = attr.isSad();
        faceInfoTrack.isScared = attr.isScared();
        faceInfoTrack.isSuprised = attr.isSuprised();
        faceInfoTrack.isSquint = attr.isSquint();
        faceInfoTrack.isScream = attr.isScream();

        faceInfoTrack.faceRect.top = faceRect.top;
        faceInfoTrack.faceRect.bottom = faceRect.bottom;
        faceInfoTrack.faceRect.left = faceRect.left;
        faceInfoTrack.faceRect.right = faceRect.right;

        return 0;
    }


    /**
     * Runs the attribute engine on each face in the image that passes verifyScoreThreshold,
     * faceWidthMinThreshold and the tracking angle limits. It returns null when there is no
     * detector, no bitmap or no detected face. It returns an empty list when faces were found but
     * none passed or none got a result.
     */
    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmap) {

        int face_index=0;
        CvFace[] faces = null;

        List<mipsFaceInfoTrack> faceList = new ArrayList<>();

        if(faceDetector==null){
            Log.i(logTag, "detector is null");
            return null;
        }

        if(bitmap==null){
            Log.i(logTag, "sourceBitmapFace == null "+currentFaceIdx);
            return null;
        }

        detectLock.lock();
        faces = faceDetector.detect(bitmap);
        detectLock.unlock();

        if(faces==null){
            Log.i(logTag, "faces == null "+currentFaceIdx);
            return null;
        }

        if(faces.length<=0){
            Log.i(logTag, "faces.length <= 0 "+currentFaceIdx);
            return null;
        }

        for (face_index = 0; face_index < faces.length; face_index++) {
            if ((faces[face_index].mScore < verifyScoreThreshold) || (faces[face_index].mCvFaceRect.width() < faceWidthMinThreshold)) {
                continue;
            }
            //roll pitch yaw are needed when get the feature
            if (faces[face_index].mRoll > rollMax) {
                continue;
            }
            if (faces[face_index].mRoll < rollMin) {
                continue;
            }
            if (faces[face_index].mYaw > yawMax) {
                continue;
            }
            if (faces[face_index].mYaw < yawMin) {
                continue;
            }
            if (faces[face_index].mPitch > pitchMax) {
                continue;
            }
            if (faces[face_index].mPitch < pitchMin) {
                continue;
            }


                attributeLock.lock();
                attributeResult = attributeEngine.attribute(bitmap, faces[face_index]);
                attributeLock.unlock();

            if(attributeResult!=null) {
                // Results go into fresh mipsFaceInfoTrack objects outside faceInfoTracks, so this
                // call leaves the tracked slots untouched.
                mipsFaceInfoTrack faceInfoTrack = new mipsFaceInfoTrack(-1,-1,0);
                fillTrackAttributes(faceInfoTrack,attributeResult,faces[face_index].getFaceRect());
                faceList.add(faceInfoTrack);
            }


        }

        return faceList;
    }
    /**
     * Frame version of the Bitmap overload. It passes frameWidth as the stride and
     * trackOrientation to the detector, and follows the same return rules.
     */
    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int frameWidth, int frameHeight) {
        int face_index=0;
        CvFace[] faces = null;

        List<mipsFaceInfoTrack> faceList = new ArrayList<>();

        if(faceDetector==null){
            Log.i(logTag, "detector is null");
            return null;
        }

        if(data==null){
            Log.i(logTag, "sourceBitmapFace == null "+currentFaceIdx);
            return null;
        }

        detectLock.lock();
        faces = faceDetector.detect(data,3, frameWidth, frameHeight, frameWidth,trackOrientation);
        detectLock.unlock();

        if(faces==null){
            Log.i(logTag, "faces == null "+currentFaceIdx);
            return null;
        }

        if(faces.length<=0){
            Log.i(logTag, "faces.length <= 0 "+currentFaceIdx);
            return null;
        }

        for (face_index = 0; face_index < faces.length; face_index++) {
            if ((faces[face_index].mScore < verifyScoreThreshold) || (faces[face_index].mCvFaceRect.width() < faceWidthMinThreshold)) {
                continue;
            }
            //roll pitch yaw are needed when get the feature
            if (faces[face_index].mRoll > rollMax) {
                continue;
            }
            if (faces[face_index].mRoll < rollMin) {
                continue;
            }
            if (faces[face_index].mYaw > yawMax) {
                continue;
            }
            if (faces[face_index].mYaw < yawMin) {
                continue;
            }
            if (faces[face_index].mPitch > pitchMax) {
                continue;
            }
            if (faces[face_index].mPitch < pitchMin) {
                continue;
            }


            attributeLock.lock();
            attributeResult = attributeEngine.attribute(data,3,frameWidth,frameHeight,frameWidth, faces[face_index]);
            attributeLock.unlock();
            if(attributeResult!=null) {
                mipsFaceInfoTrack faceInfoTrack = new mipsFaceInfoTrack(-1,-1,0);
                fillTrackAttributes(faceInfoTrack,attributeResult,faces[face_index].getFaceRect());
                faceList.add(faceInfoTrack);
            }


        }

        return faceList;
    }

    /**
     * Clears rollOffset as well, so roll is compared as reported.
     */
    @Override
    public void mipsSetTrackLandscape() {  //设置跟踪算法横向
        trackOrientation=0;//0：横屏，1：竖屏
        rollOffset=0;
    }

    /**
     * With rollOffset at -90, each new face's roll is shifted before the angle test in
     * mipsDetectOneFrame; no other angle check uses rollOffset.
     */
    @Override
    public void mipsSetTrackPortrait() {

        trackOrientation=1;//0：横屏，1：竖屏
        rollOffset=-90;//偏转角度校准
    }

    /**
     * Left empty, so trackOrientation and rollOffset keep their current values.
     */
    @Override
    public void mipsSetTrackReverseLandscape() {
        
    }

    @Override
    public void mipsSetTrackReversePortrait() {

    }

    /**
     * Empty. trackConfig is read only in startEngines, so these setters leave the running
     * tracker's configuration unchanged.
     */
    @Override
    public void mipsSetTrackConfig21() {

    }

    @Override
    public void mipsSetTrackConfig106() {

    }

    @Override
    public void mipsSetTrackConfig(int config) {

    }

    /**
     * Empty like the track config setters; detectConfig is read only when startEngines builds the
     * detector.
     */
    @Override
    public void mipsSetDetectorConfig21() {

    }

    @Override
    public void mipsSetDetectorConfig106() {

    }

    @Override
    public void mipsSetDetectorConfig(int config) {

    }

    /**
     * Empty; the getter below returns 0 whatever is passed here.
     */
    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(int threhold) {

    }

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() {
        return 0;
    }

    @Override
    public void mipsSetPicFaceWidthThrehold(int threhold) {

    }

    @Override
    public int mipsGetPicFaceWidthThrehold() {
        return 0;
    }

    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD(float ratio) {

    }

    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return 0;
    }

    @Override
    public void mipsEnableFaceMoveDetect() {

    }

    @Override
    public void mipsDisableFaceMoveDetect() {

    }

    @Override
    public int mipsGetFaceMoveDetectState() {
        return 0;
    }

    @Override
    public void mipsSetFaceMoveDetectRatioMode(int mod) {

    }

    @Override
    public int mipsGetFaceMoveDetectRatioMode() {
        return 0;
    }

    @Override
    public void mipsSetFaceMoveDetectTimer(int timer) {

    }

    @Override
    public int mipsGetFaceMoveDetectTimer() {
        return 0;
    }

    @Override
    public void mipsSetIDProCropFaceBorderwidth(int ratio) {

    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return 0;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {

    }

    @Override
    public void mipsDisableIDFeatureCropFace() {

    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return 0;
    }

    /**
     * Empty; no frames are written.
     */
    @Override
    public void capturePictures(String path) {
        
    }

    @Override
    public void mipsEnableFaceFeature() {

    }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() {
        return 0;
    }

    @Override
    public void mipsSetLivenessFaceWidthThrehold(int pixels) {

    }

    @Override
    public void mipsDisableFaceFeature() {

    }

    @Override
    public int mipsGetFaceFeatureState() {
        return 0;
    }

    @Override
    public void mipsDisableRefreshFaceAttr() {

    }

    @Override
    public void mipsDisableFaceLiveness() {

    }

    @Override
    public int mipsGetFaceLivenessState() {
        return 0;
    }

    @Override
    public int mipsEnableFaceLiveness() {
        return 0;
    }

    @Override
    public int mipsGetRefreshFaceLivenessState() {
        return 0;
    }

    @Override
    public void mipsDisableRefreshFaceLiveness() {

    }

    @Override
    public void mipsEnableRefreshFaceLiveness() {

    }

    @Override
    public int mipsGetLivenessType() {
        return 0;
    }

    @Override
    public int mipsGetLivenessDetectCnt() {
        return 0;
    }

    @Override
    public void mipsSetMaxLivenessDetectCnt(int cnt) {

    }

    @Override
    public void mipsSetLivenessType(int faceLiveType) {

    }

    @Override
    public void mipsSetVIPYawAngle(float angle) {

    }

    @Override
    public void mipsSetVIPRollAngle(float angle) {

    }

    @Override
    public float mipsGetVIPRollAngle() {
        return 0;
    }

    @Override
    public float mipsGetVIPYawAngle() {
        return 0;
    }

    @Override
    public void mipsSetVIPPitchAngle(float angle) {

    }

    @Override
    public float mipsGetVIPPitchAngle() {
        return 0;
    }

    @Override
    public void mipsEnableFaceVerifyArea() {

    }

    @Override
    public void mipsDisableFaceVerifyArea() {

    }

    @Override
    public int mipsGetFaceVerifyAreaState() {
        return 0;
    }

    @Override
    public void mipsSetFaceVerifyArea(Rect area) {

    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        return null;
    }

    @Override
    public void mipsFaceVerifyAreaAutoReset() {

    }

    @Override
    public void mipsFaceVerifyAreaManuReset() {

    }

    @Override
    public void mipsSetLivenessMode(int flag) {

    }

    @Override
    public int mipsGetLivenessMode() {
        return 0;
    }

    @Override
    public void mipsEnableIDFeature() {

    }

    @Override
    public void mipsDisableIDFeature() {

    }

    @Override
    public int mipsGetIDFeatureState() {
        return 0;
    }

    @Override
    public void mipsSetPicYawAngle(float angle) {

    }

    @Override
    public float mipsGetPicYawAngle() {
        return 0;
    }

    @Override
    public void mipsSetPicRollAngle(float angle) {

    }

    @Override
    public float mipsGetPicRollAngle() {
        return 0;
    }

    @Override
    public void mipsSetPicPitchAngle(float angle) {

    }

    @Override
    public float mipsGetPicPitchAngle() {
        return 0;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {
        return 0;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float score) {

    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {
        return 0;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float score) {

    }

    /**
     * Returns false for every ID without consulting the database.
     */
    @Override
    public boolean mipsCheckVipIdValid(int vipID) {
        return false;
    }

    @Override
    public void mipsSetTrackPeriod(int trackPeriod) {

    }

    /**
     * Returns null for any index.
     */
    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int idxInFaceDB) {
        return null;
    }



    @Override
    public void mipsEnableUpdataKeyPoint() {
        keyPointEnabled = 1;
    }

    @Override
    public void mipsDisableUpdataKeyPoint() {
        keyPointEnabled = 0;
    }

    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int cnt) {

    }

    @Override
    public int mipsGetVipVerifyCntThrehold() {
        return 0;
    }

    /**
     * Returns null without deleting anything; single deletions go through deleteOneFaceFrDB(int).
     */
    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context mContext, int[] deleteItem) {
        return null;
    }

    /**
     * Returns null; frame results in this class come from mipsDetectOneFrame and
     * mipsGetFaceInfoDetected.
     */
    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] data, int frameWidth, int frameHeight) {
        return null;
    }

    @Override
    public void mipsResetTracker(int SSDK_MIPS_DEFAULT_maxtrack_cnt, int SSDK_MIPS_DEFAULT_trackFPS, int SSDK_MIPS_DEFAULT_faceMinSize, int SSDK_MIPS_DEFAULT_faceMaxSize, int SSDK_MIPS_DEFAULT_trackBehaviorMode) {

    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters() {
        return null;
    }

    @Override
    public String mipsGetTrackerStatus(int trcak_id) {
        return null;
    }

    @Override
    public void mipsEnableMirrorFrame() {

    }

    @Override
    public void mipsDisableMirrorFrame() {

    }

    @Override
    public void mipsSetMirrorFrameNum(int num) {

    }

    @Override
    public int mipsGetMirrorFrameNum() {
        return 0;
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float threhold) {

    }

    /**
     * Returns the constant 0.01f, independent of the empty setter above.
     */
    @Override
    public float mipsGetSimilarityThreholdMask() {
        return 0.01f;
    }

    /**
     * Overrides the value startEngines picked. The collect thread compares each queued face's
     * score with it before searching the database.
     */
    @Override
    public void mipsSetFaceScoreThreholdVIP(float threhold) {
        faceScoreThresholdVip = threhold;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {
        return faceScoreThresholdVip;
    }

    @Override
    public void mipsEnableVipFastMod(){
        vipFastMode =1;
    }

    @Override
    public void mipsDisableVipFastMod(){
        vipFastMode =0;
    }

    @Override
    public int mipsGetVipFastMod(){
        return vipFastMode;
    }

    /**
     * Returns a fixed string without querying the engines.
     */
    @Override
    public String mipsGetAlgorithmInfo(){
        return "SenseTime Basic V1";
    }
}

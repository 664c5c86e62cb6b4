/*
 * Runs a video face pipeline over the StFace engines: a tracker, a detector, an attribute engine
 * and a verifier with a searcher. mipsInit checks the licences, builds the engines and starts a
 * worker thread. For each NV21 frame, mipsDetectOneFrame tracks faces and keeps one slot per face
 * in faceInfoTracks under faceInfoLock. Faces that still need attributes or a VIP search go into
 * pendingFaces, together with one copy of the frame in nv21Buffer; the worker drains that queue,
 * writes results back into the slots and then waits on syncThread for the next notify. The
 * featureDb list, loaded or built through initFaceDB, is the search list, guarded by verifyLock.
 * The still-image feature, verify and attribute methods reuse the same engines under their own
 * locks, and mipsUninit stops the worker before it releases them.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.sensetime.faceapi.StAttributeResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceAttribute;
import com.sensetime.faceapi.StFaceDetector;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StFaceFeature;
import com.sensetime.faceapi.StFaceLicense;
import com.sensetime.faceapi.StFaceSearch;
import com.sensetime.faceapi.StFaceTrack;
import com.sensetime.faceapi.StFaceVerify;
import com.sensetime.mid.faceapi.FaceSDKHelper;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.brivilin.deviceauth.Auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One instance is shared by the caller's frame thread and the worker thread started in mipsInit.
 * The fields below are the state the two threads hand to each other, so each engine is reached
 * only while its own lock is held.
 */
public class mipsVideoFaceTrackV3 {
    static final String TAG = mipsVideoFaceTrackV3.class.getSimpleName();
    private StFaceTrack faceTracker = null;
    /**
     * Passed as the orientation argument to every track and NV21 detect call. The four
     * mipsSetTrack* methods set it to 1, 2, 4 or 8, and the start value of 1 matches
     * mipsSetTrackLandscape.
     */
    private int trackOrientation = 1;
    /**
     * Added to each face's roll before it is compared with the roll limits, both in
     * mipsDetectOneFrame and in the worker's VIP gate. At 0 the raw roll is used.
     */
    int rollOffset = 0;
    /**
     * When 1, updateFaceAttr adds 2 to the reported age and the worker sleeps 200 ms before each
     * queued face. resetAgeOffset sets it back to 0 during mipsInit.
     */
    int ageAdjustEnabled = 0;
    /**
     * markValidState sets this to 1 during mipsInit. While it is still 0, mipsVerifyID asks
     * FileUtil.getValidState and ANDs that answer into its match result.
     */
    private int validStateFlag = 0;
    private Thread detectThread;
    boolean exitFlag = false;
    private byte[] cachedFrame;
    private Bitmap cachedBitmap;
    public static int fps;
    static boolean libLoaded = false;
    private boolean initialized = false;
    /**
     * Slots for faces followed across frames, MAX_FACE_CNT_ONEfRAME long. A slot's index is not
     * the tracker ID: FaceTRrackID inside the record links the slot to the tracker's face. An
     * entry is null when the slot is free.
     */
    mipsFaceInfoTrack[] faceInfoTracks;
    StFaceAttribute attributeTracker;
    private StFaceDetector faceDetector = null;
    /**
     * mipsDetectOneFrame handles a frame only while this field and the next four are all zero;
     * otherwise it returns -1 without tracking.
     */
    private int trackBusyCount;
    private int verifyBusyCount;
    private int frameFaceFlag;
    private int frameStateK;
    private int frameStateL;
    private int frameStateM;
    private String dbPath;
    StAttributeResult lastAttrResult;
    private Bitmap lastBitmap;
    /**
     * Copy of the frame that the queued faces came from. The worker passes it to attribute and
     * getFeature, and mipsDetectOneFrame overwrites it only when the queue is empty and
     * processingState is 0.
     */
    byte[] nv21Buffer = null;
    /**
     * 1 while the worker walks pendingFaces and 0 otherwise. It is always changed under the
     * pendingFaces monitor, so the frame thread queues faces and rewrites nv21Buffer only between
     * batches.
     */
    int processingState = 0;
    private byte[] spareBuffer = null;
    private int counterT = 0;
    private int counterU = 0;
    private int counterV = 0;
    /**
     * Set from every handled frame. The worker uses these two as width, height and row stride when
     * it reads nv21Buffer.
     */
    int frameWidth;
    int frameHeight;
    /**
     * Size of the frame currently held in nv21Buffer, recorded when the first face of a batch is
     * queued.
     */
    int bufferWidth = 0;
    int bufferHeight = 0;
    StFaceVerify faceVerifier = null;
    private StFaceSearch faceSearcher;
    private int counterY = 0;
    /**
     * Number of faces accepted in the latest frame, returned by mipsGetFaceCnt. It is compared
     * with lastFaceCount to report a change in the face set.
     */
    private int faceCount = 0;
    private int trackedFaceCount = 0;
    private int counterAb = 0;
    private int lastFaceCount = 0;
    /**
     * 0/1 switch for VIP search in the worker, set by mipsEnableVipFaceVerify and
     * mipsDisableVipFaceVerify. The next field is the matching switch for attributes.
     */
    int vipVerifyEnabled = 0;
    int attrEnabled = 1;
    /**
     * Lowest search or compare score that counts as a match. With 0.7, a best hit of 0.69 is
     * treated as no match, and 0.70 is a match.
     */
    float similarityThreshold = 0.7f;
    /**
     * verifyLock serialises faceVerifier, faceSearcher and featureDb. detectLock, trackLock and
     * attrLock do the same for the detector, the tracker and the attribute engine. faceInfoLock
     * guards the faceInfoTracks slots, with readers sharing and writers exclusive.
     */
    Lock verifyLock = new ReentrantLock();
    private Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    Lock attrLock = new ReentrantLock();
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    /**
     * refreshRectFlag at 1 makes every frame with an already known face report an update.
     * refreshAttrFlag at 1 recomputes attributes for every queued face. refreshVipFlag at 1
     * repeats the search until a slot holds a database ID.
     */
    int refreshRectFlag = 0;
    int refreshAttrFlag = 0;
    int refreshVipFlag = 0;
    /**
     * Return value of mipsDetectOneFrame for a handled frame: 1 when a face was queued, the face
     * set changed or the worker posted results; 0 otherwise.
     */
    int featureUpdated;
    int frameIndexK;
    int currentFaceIndex;
    /**
     * Feature the worker holds between getFeature and recycle. mipsUninit recycles it if the
     * worker left one behind.
     */
    StFaceFeature currentFeature = null;
    byte[] bufferN = null;
    byte[] bufferO = null;
    private static boolean licenseLoaded = false;
    Bitmap[] faceBitmaps;
    /**
     * Length given to the faceBitmaps array in initFaceArrays.
     */
    int maxFaceDb = 10000;
    /**
     * Number of StFaceLicense.initLicense attempts made by initLicenseFile before it gives up with
     * -6.
     */
    int licenseRetryCount = 5;
    int spareInt = 0;
    /**
     * Pose window for new faces in mipsDetectOneFrame, for addOneFaceToDB and for
     * mipsImageAttribute. The mipsSet*Angle setters keep each pair symmetric around zero.
     */
    private float maxYawAngle = 30.0f;
    private float minYawAngle = -30.0f;
    private float maxPitchAngle = 25.0f;
    private float minPitchAngle = -25.0f;
    private float maxRollAngle = 30.0f;
    private float minRollAngle = -30.0f;
    /**
     * Score floor for tracked faces. The 9.9 start value rejects every face until mipsInit
     * replaces it with maxFaceScore (0.99), so a value set with mipsSetFaceScoreThrehold before
     * mipsInit is lost.
     */
    private float faceScoreThreshold = 9.9f;
    private float spareScoreThreshold = 9.9f;
    private float maxFaceScore = 0.99f;
    /**
     * Pose window for the worker's VIP search and for verifyVipImage. It is tighter than the
     * tracking window above, so a face accepted for tracking may still be kept out of the search.
     */
    float maxYawVerify = 25.0f;
    float minYawVerify = -25.0f;
    float maxPitchVerify = 20.0f;
    float minPitchVerify = -20.0f;
    float maxRollVerify = 20.0f;
    float minRollVerify = -20.0f;
    /**
     * Score floor for the VIP search. mipsInit replaces the start value with maxVerifyScore
     * (0.99).
     */
    float verifyFaceScore = 9.9f;
    private float spareVerifyScore = 9.9f;
    private float maxVerifyScore = 0.99f;
    /**
     * Detection score floor for the detector-based paths: the NV21 and Bitmap mipsGetFeature
     * overloads that use the detector, verifyVipImage, addOneFaceToDB and mipsImageAttribute.
     */
    private float verifyScoreThreshold = 0.7f;
    /**
     * Passed to setMaxFaceLimit in mipsInit and again by mipsSetMaxFaceTrackCnt.
     */
    private int maxFaceTrackCount = 4;
    private int spareInt2 = 80;
    /**
     * Face width in pixels (right minus left). vipFaceWidthThreshold must be exceeded for the VIP
     * search and for choosing the face in the NV21 mipsGetFeature overloads. picFaceWidthThreshold
     * applies to Bitmap input, verifyVipImage and addOneFaceToDB. faceWidthThreshold is the
     * minimum width for new tracked faces and for the candidates in mipsGetFeature.
     */
    int vipFaceWidthThreshold = 90;
    private int picFaceWidthThreshold = 90;
    private int faceWidthThreshold = 90;
    /**
     * mipsInit tries these in order: the single licence file, then the system list file, then
     * every .lic file in the list directory.
     */
    private String licensePath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicensePath = "/system/smdt/mipslist1.lic";
    private String systemLicenseListDir = "/system/smdt/mipslist";
    private static String licenseDirName = "mipsLic";
    private static String licenseFileName = "mipsAi.lic";
    private static String licenseFileGer = "license_ger.lic";
    private static String license2File = "license2.lic";
    private static String attributeModelName = "attribute.model";
    private static String verifyModelName = "verify.model";
    private static boolean spareFlag = false;
    private static int libVersion = 2;
    private Thread workerThread;
    Thread syncThread;
    /**
     * Monitor and flag behind setBusy, clearBusy, waitWhileBusy and isBusy. Both are created by
     * initSyncLock, so these methods need mipsInit to have run.
     */
    private Object syncMonitor;
    private boolean busyFlag;
    /**
     * Queue of face copies waiting for the worker. The list object is also the monitor that guards
     * processingState.
     */
    List<StFace> pendingFaces = new ArrayList();
    private List<StFace> spareFaceList = new ArrayList();
    private int[] spareIntArrayA = new int[]{25771};
    private int[] spareIntArrayB = new int[]{3141};
    /**
     * In-memory search list of user IDs and features. It stays null until initFaceDB runs, so
     * search, add and delete calls need initFaceDB first.
     */
    private List<FeatureInfoItem> featureDb;
    /**
     * 1 means every add and delete is also applied to the FaceSearchDBManager store at dbPath. Any
     * other value keeps featureDb in memory only.
     */
    private int dbMode = 0;
    /**
     * Flags for the StFaceTrack constructor, and on the next line for the StFaceDetector
     * constructor. Both are read only in mipsInit, so the mipsSet*Config setters take effect only
     * if they are called before it.
     */
    private int trackConfig = 1114624;
    private int detectorConfig = 4608;
    /**
     * Counted down once when the worker's run method ends. mipsUninit waits on it so that no
     * engine is released while the worker is still using it.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Size of the result arrays handed to searchFaceFromList. Only the first result is read.
     */
    private int maxResultCount = 1;

    /**
     * Called from mipsInit after the engines exist, so the slot array is in place before the first
     * frame. The explicit null loop leaves every slot free, which is also what a new array holds.
     */
    private void initFaceArrays() {
        this.faceInfoTracks = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        this.faceBitmaps = new Bitmap[this.maxFaceDb];

        int i;
        for (i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; ++i) {
            this.faceInfoTracks[i] = null;
        }
    }

    /**
     * Linear scan for a user ID in featureDb. It returns the position of the first entry with that
     * ID, or -1, so when an ID was added twice only the earlier entry is found.
     */
    private int findFeatureIndex(int id) {
        for (int i = 0; i < this.featureDb.size(); ++i) {
            if (id == ((FeatureInfoItem) this.featureDb.get(i)).getFeatureUserID()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Recycles the native feature of each entry that has one, then empties the list.
     * deleteAllFaceFrDB calls it under verifyLock, and mipsUninit calls it after the engines are
     * released.
     */
    private void clearFeatureDb() {
        for (int i = 0; i < this.featureDb.size(); ++i) {
            if (((FeatureInfoItem) this.featureDb.get(i)).getSTFeature() != null) {
                ((FeatureInfoItem) this.featureDb.get(i)).mstFeature.recycle();
            }
        }

        this.featureDb.clear();
    }

    /**
     * If the constructor throws, attributeTracker stays null. The worker and both
     * mipsImageAttribute overloads test for null, so attribute work is then skipped rather than
     * failing.
     */
    private void initAttribute(Context context) {
        try {
            this.attributeTracker = new StFaceAttribute(FileUtil.getModelPath(context));
        } catch (StFaceException e) {
            Log.d(TAG, "startAttributeIfNeed: failed");
        }

    }

    /**
     * The searcher wraps the verifier, so it is created only once the verifier exists. If the
     * constructor throws, both stay null and the worker's VIP branch is skipped, because it tests
     * faceVerifier first.
     */
    private void initFaceVerify(Context context) {
        try {
            this.faceVerifier = new StFaceVerify(FileUtil.getVerifyModelPath(context));
            if (this.faceVerifier == null) {
                return;
            }

            this.faceSearcher = new StFaceSearch(this.faceVerifier);
        } catch (StFaceException e) {
            Log.d(TAG, "initFaceVerify: failed");
        }

    }

    /**
     * Returns the slot's flgSetAttr, or -1 for an empty or out-of-range slot. A caller that
     * compares with 0 or 1 therefore treats a missing slot as neither, so the worker does not
     * compute attributes for a face whose slot is gone unless refreshAttrFlag is 1.
     */
    private int getFlgSetAttr(int FaceIdxInArrat) {
        int flgSetAttrTmp = -1;
        this.faceInfoLock.readLock().lock();
        if (FaceIdxInArrat >= 0 && FaceIdxInArrat < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (this.faceInfoTracks[FaceIdxInArrat] != null) {
                flgSetAttrTmp = this.faceInfoTracks[FaceIdxInArrat].flgSetAttr;
            }

            this.faceInfoLock.readLock().unlock();
            return flgSetAttrTmp;
        } else {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Checks the first mFaceCounter slots for the given tracker ID and returns the slot index, or
     * -1 if none matches or mFaceCounter is zero or negative. Every caller here passes the full
     * array length. Each return path releases the read lock first.
     */
    private int findTrackIndex(int trackID, int mFaceCounter) {
        this.faceInfoLock.readLock().lock();
        if (mFaceCounter <= 0) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        } else {
            for (int i = 0; i < mFaceCounter; ++i) {
                if (this.faceInfoTracks[i] != null && trackID == this.faceInfoTracks[i].FaceTRrackID) {
                    faceInfoLock.readLock().unlock();
                    return i;
                }
            }

            faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Same pattern as getFlgSetAttr for the VIP flag: -1 for an empty or out-of-range slot,
     * otherwise the stored flgSetVIP.
     */
    private int getFlgSetVip(int FaceIdxInArrat) {
        int flgSetVIPTmp = -1;
        faceInfoLock.readLock().lock();
        if (FaceIdxInArrat >= 0 && FaceIdxInArrat < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[FaceIdxInArrat] != null) {
                flgSetVIPTmp = faceInfoTracks[FaceIdxInArrat].flgSetVIP;
            }

            faceInfoLock.readLock().unlock();
            return flgSetVIPTmp;
        } else {
            faceInfoLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Returns the slot's database ID, -1 for an empty slot and -2 for an out-of-range index. New
     * slots start at -1 and a failed search stores -1, so -1 means no match yet; with
     * refreshVipFlag at 1 the worker keeps searching while it sees -1.
     */
    private int getFaceIdxDb(int FaceIdxInArrat) {
        int dbIdx = -1;
        faceInfoLock.readLock().lock();
        if (FaceIdxInArrat >= 0 && FaceIdxInArrat < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[FaceIdxInArrat] != null) {
                dbIdx = faceInfoTracks[FaceIdxInArrat].FaceIdxDB;
            }

            faceInfoLock.readLock().unlock();
            return dbIdx;
        } else {
            faceInfoLock.readLock().unlock();
            return -2;
        }
    }

    /**
     * Returns 1 if any slot has a pending attribute or verify change, and clears those flags as it
     * reads them. Each worker result therefore makes exactly one later mipsDetectOneFrame call
     * return 1.
     */
    private int consumeChangedFlags() {
        int attrOrVerifyChanged = 0;

        faceInfoLock.readLock().lock();

        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; ++i) {
            if (faceInfoTracks[i] != null) {
                if (faceInfoTracks[i].flgAttrChanged == 1) {
                    attrOrVerifyChanged = 1;
                    faceInfoTracks[i].flgAttrChanged = 0;
                }

                if (faceInfoTracks[i].flgVerifyChanged == 1) {
                    attrOrVerifyChanged = 1;
                    faceInfoTracks[i].flgVerifyChanged = 0;
                }
            }
        }

        faceInfoLock.readLock().unlock();
        return attrOrVerifyChanged;
    }

    /**
     * Writes the result only if the slot still holds the same tracker ID. If the face left and
     * another face took the slot while the search ran, the result is dropped with a log.
     * flgVerifyChanged makes the next frame report an update.
     */
    final void setVerifyResult(int Index, int flgSetVIP, int uerID, int trackID, float newScore) {
        faceInfoLock.writeLock().lock();
        if (Index >= 0 && Index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[Index] != null) {
                if (trackID != faceInfoTracks[Index].FaceTRrackID) {
                    Log.i(TAG, "[setflgSetVIP]face not existtrackID: " + trackID + "FaceTRrackID: " + faceInfoTracks[Index].FaceTRrackID);
                } else {
                    faceInfoTracks[Index].flgSetVIP = flgSetVIP;
                    faceInfoTracks[Index].FaceIdxDB = uerID;
                    faceInfoTracks[Index].flgVerifyChanged = 1;
                    faceInfoTracks[Index].mfaceSimilarity = newScore;
                }
            }

            faceInfoLock.writeLock().unlock();
        } else {
            faceInfoLock.writeLock().unlock();
        }
    }

    /**
     * Frees each slot whose flgInUse is 0, so a face not marked in use during the current frame
     * loses its slot and the index can be handed out again.
     */
    private void removeUnusedFaces() {
        faceInfoLock.writeLock().lock();

        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; ++i) {
            if (faceInfoTracks[i] != null && faceInfoTracks[i].flgInUse == 0) {
                faceInfoTracks[i] = null;
            }
        }

        faceInfoLock.writeLock().unlock();
    }

    /**
     * Puts a fresh record into the slot, replacing whatever was there. The record carries the
     * tracker ID plus -1 and 0.0f, so its attribute and VIP flags start from the record's
     * defaults.
     */
    private void createFaceInfo(int FaceIdxInArrat, int FaceTRrackID) {
        faceInfoLock.writeLock().lock();
        if (FaceIdxInArrat >= 0 && FaceIdxInArrat < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoTracks[FaceIdxInArrat] = new mipsFaceInfoTrack(FaceTRrackID, -1, 0.0f);
            faceInfoLock.writeLock().unlock();
        } else {
            faceInfoLock.writeLock().unlock();
        }
    }

    /**
     * Copies the four edges into the slot's existing Rect and returns 0, or -1 for an empty or
     * out-of-range slot. Unlike updateFaceAttr it does not compare tracker IDs.
     */
    private int updateFaceRect(int faceTrackIdIdx, StFace sface) {
        faceInfoLock.writeLock().lock();
        if (faceTrackIdIdx >= 0 && faceTrackIdIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[faceTrackIdIdx] == null) {
                Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + faceTrackIdIdx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            faceInfoTracks[faceTrackIdIdx].faceRect.top = sface.getFaceRect().top;
            faceInfoTracks[faceTrackIdIdx].faceRect.bottom = sface.getFaceRect().bottom;
            faceInfoTracks[faceTrackIdIdx].faceRect.left = sface.getFaceRect().left;
            faceInfoTracks[faceTrackIdIdx].faceRect.right = sface.getFaceRect().right;
            faceInfoLock.writeLock().unlock();
            return 0;
        }

        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Returns -1, changing nothing, when the slot is empty, out of range or now holds another
     * tracker ID. Otherwise it copies every score, sets flgSetAttr so the face is not queued for
     * attributes again unless refreshAttrFlag is 1, and sets flgAttrChanged for the next frame's
     * report. With ageAdjustEnabled at 1 a reported age of 30 is stored as 32.
     */
    private int updateFaceAttr(int Index, int FaceTRrackID, StAttributeResult attr) {
        faceInfoLock.writeLock().lock();
        if (Index >= 0 && Index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[Index] == null) {
                Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + Index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            if (FaceTRrackID != faceInfoTracks[Index].FaceTRrackID) {
                Log.i(TAG, "face not existtrackID: " + FaceTRrackID + "FaceTRrackID: " + faceInfoTracks[Index].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return -1;
            }

            faceInfoTracks[Index].age = attr.getAge();
            if (ageAdjustEnabled == 1) {
                faceInfoTracks[Index].age += 2;
            }

            faceInfoTracks[Index].isMale = attr.getGenderMaleScore();
            faceInfoTracks[Index].attrActive = attr.getAttrActive();
            faceInfoTracks[Index].isEyeGlass = attr.getEyeGlassScore();
            faceInfoTracks[Index].isSunGlass = attr.getSunGlassScore();
            faceInfoTracks[Index].isSmile = attr.getSmileScore();
            faceInfoTracks[Index].isMask = attr.getMaskScore();
            faceInfoTracks[Index].race = attr.getRace();
            faceInfoTracks[Index].isEyeOpen = attr.getEyeOpenScore();
            faceInfoTracks[Index].isMoutnOpen = attr.getMouthOpenScore();
            faceInfoTracks[Index].isBeard = attr.getBeardScore();
            faceInfoTracks[Index].isAngry = attr.getAngryScore();
            faceInfoTracks[Index].isCalm = attr.getCalmScore();
            faceInfoTracks[Index].isConfused = attr.getConfusedScore();
            faceInfoTracks[Index].isDisgust = attr.getDisgustScore();
            faceInfoTracks[Index].isHappy = attr.getHappyScore();
            faceInfoTracks[Index].isSad = attr.getSadScore();
            faceInfoTracks[Index].isScared = attr.getScaredScore();
            faceInfoTracks[Index].isSuprised = attr.getSurprisedScore();
            faceInfoTracks[Index].isSquint = attr.getSquintScore();
            faceInfoTracks[Index].isScream = attr.getScreamScore();

            faceInfoTracks[Index].flgSetAttr = 1;
            faceInfoTracks[Index].flgAttrChanged = 1;
            faceInfoLock.writeLock().unlock();
            return 0;
        }

        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Wraps the bytes in a temporary StFaceFeature, builds parallel feature and ID arrays from
     * featureDb, and asks the searcher for the best hit. If the searcher returns 3 in resultID[0],
     * the ID comes from faceIDList[2]. It returns null when there is no hit or the search throws,
     * and it recycles only the temporary wrapper, never the stored features. Callers hold
     * verifyLock.
     */
    private SearchResult searchFeatureBytes(byte[] feature) {
        int[] resultID = new int[this.maxResultCount];
        SearchResult ret = null;
        float[] resultScore = new float[this.maxResultCount];
        int face_count = 0;

        if (feature == null) {
            return null;
        } else {
            StFaceFeature verifyFeature = new StFaceFeature(feature);
            StFaceFeature[] faceFeatureList = new StFaceFeature[this.featureDb.size()];
            int[] faceIDList = new int[this.featureDb.size()];

            int i;
            for (i = 0; i < this.featureDb.size(); ++i) {
                faceFeatureList[i] = ((FeatureInfoItem) this.featureDb.get(i)).getSTFeature();
                faceIDList[i] = ((FeatureInfoItem) this.featureDb.get(i)).getFeatureUserID();
            }

            try {
                face_count = this.faceSearcher.searchFaceFromList(faceFeatureList, verifyFeature, this.maxResultCount, resultID, resultScore);
            } catch (StFaceException e) {
                Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getResultCode() + ")");
            }

            if (face_count > 0) {
                // result indices are 1-based
                ret = new SearchResult(faceIDList[resultID[0] - 1], resultScore[0]);
            }

            verifyFeature.recycle();
            return ret;
        }
    }

    /**
     * Same search as searchFeatureBytes, but on a feature the caller owns, which is not recycled
     * here. It returns null at once when featureDb is null or empty, so the searcher is never
     * called with an empty list.
     */
    private SearchResult searchFeature(StFaceFeature feature) {
        int[] resultID = new int[this.maxResultCount];
        SearchResult ret = null;
        float[] resultScore = new float[this.maxResultCount];
        int face_count = 0;

        if (feature == null) {
            return null;
        } else {
            if (this.featureDb != null && this.featureDb.size() != 0) {
                StFaceFeature[] faceFeatureList = new StFaceFeature[this.featureDb.size()];
                int[] faceIDList = new int[this.featureDb.size()];

                int i;
                for (i = 0; i < this.featureDb.size(); ++i) {
                    faceFeatureList[i] = ((FeatureInfoItem) this.featureDb.get(i)).getSTFeature();
                    faceIDList[i] = ((FeatureInfoItem) this.featureDb.get(i)).getFeatureUserID();
                }

                try {
                    face_count = this.faceSearcher.searchFaceFromList(faceFeatureList, feature, this.maxResultCount, resultID, resultScore);
                } catch (StFaceException e) {
                    Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getResultCode() + ")");
                }

                if (face_count > 0) {
                    // result indices are 1-based
                    ret = new SearchResult(faceIDList[resultID[0] - 1], resultScore[0]);
                }

                return ret;
            } else {
                return null;
            }
        }
    }

    /**
     * Maps FaceSDKHelper.initLicense to 0 when it returns 0 and to -1 for any other code, logging
     * that code.
     */
    private int verifyLicense(String licensePath) {
        int code = FaceSDKHelper.initLicense(licensePath);
        if (code != 0) {
            Log.i(TAG, "mipsLicenseVerify: failed: " + code);
            return -1;
        } else {
            Log.i(TAG, "mipsLicenseVerify:success");
            return 0;
        }
    }

    /**
     * Sets the static libVersion from whether the named system library file exists (2 if it does,
     * 1 if not) and returns it.
     */
    private static int detectLibVersion() {
        File f1 = new File("/system/lib/libjni_mid_cvface_api.so");
        if (f1.exists()) {
            libVersion = 2;
        } else {
            libVersion = 1;
        }

        return libVersion;
    }

    /**
     * Returns 0 for any arguments.
     */
    public static int mipsFaceSdkCheck(Context con, String license2) {
        return 0;
    }

    /**
     * Returns a fixed edition string for any context.
     */
    public static String mipsFaceSdkCheck(Context context){
       return "MIPS_AI_Basic_V3";
    }

    /**
     * Creates the monitor and clears the flag. mipsInit calls it, and the four methods below
     * depend on it having run.
     */
    private void initSyncLock() {
        this.syncMonitor = new Object();
        this.busyFlag = false;
    }

    private void setBusy() {
        synchronized (this.syncMonitor) {
            this.busyFlag = true;
        }
    }

    /**
     * Clears the flag and wakes every thread waiting in waitWhileBusy.
     */
    private void clearBusy() {
        synchronized (this.syncMonitor) {
            this.busyFlag = false;
            this.syncMonitor.notifyAll();
        }
    }

    /**
     * Returns at once when the flag is clear. Otherwise it waits for one notification and returns
     * after it, logging if the wait is interrupted.
     */
    private void waitWhileBusy() {
        synchronized (this.syncMonitor) {
            if (this.busyFlag) {
                try {
                    this.syncMonitor.wait();
                } catch (Exception e) {
                    Log.v("thread", "fails");
                }
            }

        }
    }

    private boolean isBusy() {
        synchronized (this.syncMonitor) {
            return !this.busyFlag ? false : true;
        }
    }

    /**
     * Has FileUtil copy the named licence asset to external storage, then reads the licence text
     * from /system/smdt/ under the same name. It returns -5 if that file cannot be read. The
     * static licenseLoaded flag means the licence is loaded once per process; later instances skip
     * straight to 0.
     */
    private int initLicenseFile(Context context, String licenseFileName) {
        FileUtil.copyFileIfNeed(context, licenseFileName, Environment.getExternalStorageDirectory());
        String licenseFilePath = "/system/smdt/" + licenseFileName;
        String license = FileUtil.readFileFromSDCard2(licenseFilePath);
        if (license == null) {
            return -5;
        } else {
            if (!licenseLoaded) {
                int i = 0;

                // Each failed attempt sleeps 10 ms and counts up. With licenseRetryCount 5,
                // success on the third attempt leaves i at 2 and the method goes on; five failures
                // leave i at 5, which returns -6.
                for (int ret = -1; i < this.licenseRetryCount && (ret = StFaceLicense.initLicense(license)) != 0; ++i) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "mipsInit: initLicense failed! tyr again");
                }

                if (i >= this.licenseRetryCount) {
                    return -6;
                }

                licenseLoaded = true;
            }

            return 0;
        }
    }

    /**
     * Scans the directory for plain files whose text after the last dot is exactly "lic". "a.lic"
     * and ".lic" qualify, while "lic." and "a.lic.bak" do not. It returns true at the first file
     * that Auth.startAuthList accepts, and false for a missing or unreadable directory or when
     * none is accepted.
     */
    private boolean checkLicenseDir(String dirPath) {
        File dir = new File(dirPath);
        if (dir == null) {
            return false;
        } else {
            File[] files = dir.listFiles();
            if (files == null) {
                return false;
            } else {
                for (int i = 0; i < files.length; ++i) {
                    String filename = files[i].getName();
                    if (!filename.equals(".") && !filename.equals("..")) {
                        if (!files[i].isDirectory()) {
                            int pos = filename.lastIndexOf('.');
                            if (pos > -1 && pos < filename.length() - 1) {
                                String ext = filename.substring(pos + 1);
                                if (ext.equals("lic")) {
                                    String path = files[i].getAbsolutePath();
                                    if (Auth.startAuthList(path)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

                return false;
            }
        }
    }

    /**
     * Return codes: -2 for no valid licence or a tracker that cannot be built, -5 or -6 from
     * initLicenseFile, -3 for no detector, and 0 once the worker has started. Attribute and verify
     * engines are optional: if they fail, init still succeeds and those features stay off. Call
     * the threshold setters after this method, because it overwrites faceScoreThreshold and
     * verifyFaceScore.
     */
    public int mipsInit(Context context, String licPath) {
        boolean licOk = false;
        boolean licOk2 = false;
        boolean licOk3 = false;
        // A null licPath keeps the default licence path.
        if (licPath != null) {
            this.licensePath = licPath;
        }

        FileUtil.copyModelFile(context);
        if (FileUtil.fileIsExists(this.licensePath)) {
            licOk = Auth.startAuth(this.licensePath);
        }

        // Each fallback is tried only when the sources before it failed, so a valid single licence
        // file skips both list checks.
        if (FileUtil.fileIsExists(this.systemLicensePath) && !licOk) {
            licOk2 = Auth.startAuthList(this.systemLicensePath);
        }

        if (!licOk && !licOk2) {
            licOk3 = this.checkLicenseDir(this.systemLicenseListDir);
        }

        if (!licOk && !licOk2 && !licOk3) {
            return -2;
        }

        // Runs only after one of the three licence checks passed. A negative result is returned as
        // is.
        int ret = this.initLicenseFile(context, licenseFileGer);
        if (ret < 0) {
            return ret;
        }

        // Resets the age adjustment to off and marks the valid state, which keeps mipsVerifyID
        // from asking FileUtil.getValidState afterwards.
        this.resetAgeOffset(context);
        this.markValidState(context);

        try {
            this.faceTracker = new StFaceTrack(null, this.trackConfig);
            if (this.faceTracker == null) {
                return -2;
            }

            // The tracker reports at most maxFaceTrackCount faces per frame until
            // mipsSetMaxFaceTrackCnt changes the limit.
            this.faceTracker.setMaxFaceLimit(this.maxFaceTrackCount);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsInit: new StFaceTrack");
            return -2;
        }

        this.initFaceVerify(context);

        try {
            this.faceDetector = new StFaceDetector(null, this.detectorConfig);
        } catch (StFaceException e) {
            Log.d(TAG, "mipsInit: new StFaceDetector failed");
        }

        // Only the detector is required here. Without it the method returns -3 before the worker
        // exists, so mipsUninit then skips the latch wait.
        if (this.faceDetector == null) {
            return -3;
        } else {
            this.initAttribute(context);
            this.initFaceArrays();
            this.initSyncLock();
            // The working thresholds become 0.99 here; the 9.9 start values exist only until init.
            this.faceScoreThreshold = this.maxFaceScore;
            this.verifyFaceScore = this.maxVerifyScore;
            // background worker: computes attributes and VIP matches for the faces queued by mipsDetectOneFrame
            this.syncThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Each pass of this loop handles one batch of queued faces, then sleeps
                        // until the frame thread or killTread notifies it.
                        while (!mipsVideoFaceTrackV3.this.exitFlag) {
                            int[] resultID = new int[4];
                            float[] resultScore = new float[4];
                            // Setting processingState to 1 under the list's monitor stops
                            // mipsDetectOneFrame from adding faces or rewriting nv21Buffer. The
                            // list and the frame copy stay fixed while this batch is read.
                            synchronized (mipsVideoFaceTrackV3.this.pendingFaces) {
                                mipsVideoFaceTrackV3.this.processingState = 1;
                            }

                            for (StFace sface : mipsVideoFaceTrackV3.this.pendingFaces) {

                                try {
                                    // A 10 ms pause before each face.
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (sface != null) {
                                    // The face is looked up by tracker ID at this moment. A face
                                    // whose slot was freed after it was queued gets -1 and is
                                    // skipped.
                                    int FaceIdxInArrat = mipsVideoFaceTrackV3.this.findTrackIndex(sface.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                                    if (FaceIdxInArrat >= 0) {
                                        long attrStartMillis;

                                        if (mipsVideoFaceTrackV3.this.ageAdjustEnabled == 1) {
                                            try {
                                                Thread.sleep(200L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Attributes run when the engine exists and attributes are
                                        // enabled, and either the slot has none yet with refresh
                                        // off, or refresh is on. For a slot that is gone,
                                        // getFlgSetAttr gives -1, so with refresh off nothing
                                        // runs.
                                        if (mipsVideoFaceTrackV3.this.attributeTracker != null && attrEnabled == 1
                                                && (getFlgSetAttr(FaceIdxInArrat) == 0 && refreshAttrFlag == 0 || refreshAttrFlag == 1)) {
                                            attrStartMillis = System.currentTimeMillis();
                                            StAttributeResult attrResult = null;
                                            mipsVideoFaceTrackV3.this.attrLock.lock();

                                            try {
                                                // The NV21 copy is read as format 3 with stride
                                                // frameWidth, so it must hold a frame of the current
                                                // frameWidth by frameHeight.
                                                attrResult = mipsVideoFaceTrackV3.this.attributeTracker.attribute(mipsVideoFaceTrackV3.this.nv21Buffer, 3, mipsVideoFaceTrackV3.this.frameWidth, mipsVideoFaceTrackV3.this.frameHeight, mipsVideoFaceTrackV3.this.frameWidth, sface);
                                            } catch (StFaceException e) {
                                                e.printStackTrace();
                                            }

                                            mipsVideoFaceTrackV3.this.attrLock.unlock();
                                            // A null result leaves flgSetAttr at 0, so the face is
                                            // queued again on a later frame and retried.
                                            if (attrResult != null) {
                                                mipsVideoFaceTrackV3.this.updateFaceAttr(FaceIdxInArrat, sface.getId(), attrResult);
                                                attrStartMillis = System.currentTimeMillis();
                                            }
                                        }

                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // The search runs only for faces wide enough, confident
                                        // enough and within the verify pose window. With
                                        // rollOffset 0, a roll of 15 passes the ±20 window and a
                                        // roll of 21 does not. The width must be strictly greater
                                        // than vipFaceWidthThreshold, so with 90 a 90-pixel face
                                        // is not searched. Refresh off searches a slot once;
                                        // refresh on repeats until a database ID is stored.
                                        if (mipsVideoFaceTrackV3.this.faceVerifier != null
                                                && vipVerifyEnabled == 1 && (refreshVipFlag == 1 && getFaceIdxDb(FaceIdxInArrat) == -1
                                                || (refreshVipFlag == 0 && getFlgSetVip(FaceIdxInArrat) == 0))
                                                && sface.getScore() >= verifyFaceScore
                                                && sface.getFaceRect().right - sface.getFaceRect().left > vipFaceWidthThreshold
                                                && sface.getRoll() + (float) mipsVideoFaceTrackV3.this.rollOffset < maxRollVerify
                                                && sface.getRoll() + (float) mipsVideoFaceTrackV3.this.rollOffset > minRollVerify
                                                && sface.getYaw() < maxYawVerify && sface.getYaw() > minYawVerify
                                                && sface.getPitch() < maxPitchVerify && sface.getPitch() > minPitchVerify) {

                                            SearchResult faceVerify = null;
                                            long verifyStartTime = System.currentTimeMillis();
                                            mipsVideoFaceTrackV3.this.verifyLock.lock();

                                            try {
                                                // Extracts the feature from the same NV21 copy under
                                                // verifyLock. If extraction throws, currentFeature
                                                // stays null and the slot is left unchanged, so it
                                                // is tried again later.
                                                mipsVideoFaceTrackV3.this.currentFeature = mipsVideoFaceTrackV3.this.faceVerifier.getFeature(mipsVideoFaceTrackV3.this.nv21Buffer, 3,
                                                        mipsVideoFaceTrackV3.this.frameWidth, mipsVideoFaceTrackV3.this.frameHeight, mipsVideoFaceTrackV3.this.frameWidth, sface);
                                            } catch (StFaceException e) {
                                                Log.d(mipsVideoFaceTrackV3.TAG, "run: verify.getFeature:" + e.getLocalizedMessage());
                                            }

                                            mipsVideoFaceTrackV3.this.verifyLock.unlock();
                                            attrStartMillis = System.currentTimeMillis();
                                            // A search result below the similarity threshold is
                                            // stored the same way as no result. With threshold
                                            // 0.7, a best score of 0.65 stores user -1 and
                                            // similarity 0 but still sets flgSetVIP to 1. With
                                            // refresh off that face is not searched again; with
                                            // refresh on the -1 keeps it in the search.
                                            if (mipsVideoFaceTrackV3.this.currentFeature != null) {
                                                mipsVideoFaceTrackV3.this.verifyLock.lock();
                                                faceVerify = mipsVideoFaceTrackV3.this.searchFeature(mipsVideoFaceTrackV3.this.currentFeature);
                                                mipsVideoFaceTrackV3.this.verifyLock.unlock();
                                                if (faceVerify != null) {
                                                    if (faceVerify.score >= similarityThreshold) {
                                                        mipsVideoFaceTrackV3.this.setVerifyResult(FaceIdxInArrat, 1,
                                                                faceVerify.userID, sface.getId(), faceVerify.score);
                                                    } else {
                                                        mipsVideoFaceTrackV3.this.setVerifyResult(FaceIdxInArrat, 1, -1, sface.getId(), 0.0f);
                                                    }
                                                } else {
                                                    mipsVideoFaceTrackV3.this.setVerifyResult(FaceIdxInArrat, 1, -1, sface.getId(), 0.0f);
                                                }


                                                // The feature is recycled after each search, and
                                                // currentFeature is reset.
                                                mipsVideoFaceTrackV3.this.currentFeature.recycle();
                                                mipsVideoFaceTrackV3.this.currentFeature = null;
                                            }


                                            attrStartMillis = System.currentTimeMillis();
                                        }
                                    }
                                }
                            }

                            // Empties the queue and reopens it to the frame thread in one step
                            // under the monitor, so no face is queued against a frame copy that is
                            // about to be replaced.
                            synchronized (mipsVideoFaceTrackV3.this.pendingFaces) {
                                mipsVideoFaceTrackV3.this.pendingFaces.clear();
                                mipsVideoFaceTrackV3.this.processingState = 0;
                            }
                            // Waits on the thread object, which mipsDetectOneFrame notifies after
                            // queuing faces and killTread notifies on exit. exitFlag is checked
                            // again just before waiting.
                            synchronized (mipsVideoFaceTrackV3.this.syncThread) {
                                if (!mipsVideoFaceTrackV3.this.exitFlag) {
                                    mipsVideoFaceTrackV3.this.syncThread.wait();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop, and the latch below is still counted down.
                        e.printStackTrace();
                    }

                    // Lets mipsUninit, blocked on the latch, go on to release the engines.
                    mipsVideoFaceTrackV3.this.initLatch.countDown();
                }
            };
            this.syncThread.start();
            return 0;
        }
    }

    /**
     * Runs the shared tracker on an NV21 frame and keeps faces scoring at least faceScoreThreshold
     * and at least faceWidthThreshold wide. Among those, the widest face that is also wider than
     * vipFaceWidthThreshold is chosen: with widths 120, 95 and 200 against 90, the 200-wide face
     * wins. It returns null when nothing qualifies. getFeatureFlag 0 also extracts feature bytes;
     * any other value returns the rectangle and pose with no feature.
     */
    public mipsFaceFeature mipsGetFeature(byte[] faceImage, int width, int height, int getFeatureFlag) {
        byte[] feature = null;
        StFace[] facesBuffer = null;
        StFaceFeature mstFeature = null;

        mipsFaceFeature mfeature = null;

        if (faceImage == null) {
            return null;
        } else {
            this.trackLock.lock();
            try {
                // This call goes through the same tracker as mipsDetectOneFrame, under the same
                // lock, so the two calls are serialised.
                facesBuffer = this.faceTracker.track(faceImage, 3, width, height, width, this.trackOrientation);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(mipsVideoFaceTrackV3.TAG, "mipsGetFeature: tracker.track");
            }
            this.trackLock.unlock();
            if (facesBuffer != null && facesBuffer.length > 0) {
                int vipFaceCnt = 0;
                int vipFace = -1;
                int maxFaceWidth = 0;

                int i;
                for (i = 0; i < facesBuffer.length; ++i) {
                    if (!(facesBuffer[i].getScore() < this.faceScoreThreshold) && facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left >= this.faceWidthThreshold) {
                        ++vipFaceCnt;
                        if (facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left > maxFaceWidth
                                && facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left > this.vipFaceWidthThreshold) {
                            maxFaceWidth = facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left;
                            vipFace = i;
                        }
                    }
                }

                // A face exactly 90 wide passes the first test (at least 90) but can never be
                // chosen, because the choice needs strictly more than vipFaceWidthThreshold.
                if (vipFace >= 0) {

                    mfeature = new mipsFaceFeature(null, new Rect(facesBuffer[vipFace].getFaceRect().left, facesBuffer[vipFace].getFaceRect().top,
                            facesBuffer[vipFace].getFaceRect().right, facesBuffer[vipFace].getFaceRect().bottom));

                    mfeature.mScore = facesBuffer[vipFace].getScore();
                    mfeature.ID = facesBuffer[vipFace].getId();
                    mfeature.mYaw = facesBuffer[vipFace].getYaw();
                    mfeature.mPitch = facesBuffer[vipFace].getPitch();
                    mfeature.mRoll = facesBuffer[vipFace].getRoll();

                    if(0 == getFeatureFlag) {
                        this.verifyLock.lock();
                        try {
                            mstFeature = this.faceVerifier.getFeature(faceImage, 3, width, height, width, facesBuffer[vipFace]);
                            // Only the byte copy of the feature leaves this method; the native
                            // feature is recycled as soon as the bytes are read.
                            if (mstFeature != null) {
                                feature = mstFeature.getByteFeature();
                                mstFeature.recycle();
                                mstFeature = null;
                            }
                        } catch (StFaceException e) {
                            Log.d(mipsVideoFaceTrackV3.TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                        }

                        this.verifyLock.unlock();
                        mfeature.mfaceFeature = feature;
                    }
                    return mfeature;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }


    /**
     * Same choice rule as the flag overload, but it uses the detector, so tracker state is not
     * touched, and the score floor is verifyScoreThreshold. It always tries to extract a feature;
     * if extraction fails, the result still carries the rectangle and pose, with a null feature.
     */
    public mipsFaceFeature mipsGetFeature(byte[] faceImage, int width, int height) {
        byte[] feature = null;
        StFace[] facesBuffer = null;
        StFaceFeature mstFeature = null;

        mipsFaceFeature mfeature = null;

        if (faceImage == null) {
            return null;
        } else {
            this.detectLock.lock();
            try {
                facesBuffer = this.faceDetector.detect(faceImage, 3, width, height, width, this.trackOrientation);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(mipsVideoFaceTrackV3.TAG, "mipsGetFeature: detector.detect failed");
            }
            this.detectLock.unlock();
            if (facesBuffer != null && facesBuffer.length > 0) {
                int vipFaceCnt = 0;
                int vipFace = -1;
                int maxFaceWidth = 0;

                int i;
                for (i = 0; i < facesBuffer.length; ++i) {
                    if (!(facesBuffer[i].getScore() < verifyScoreThreshold) && facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left >= this.faceWidthThreshold) {
                        ++vipFaceCnt;
                        if (facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left > maxFaceWidth
                                && facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left > this.vipFaceWidthThreshold) {
                            maxFaceWidth = facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left;
                            vipFace = i;
                        }
                    }
                }

                if (vipFace >= 0) {

                    this.verifyLock.lock();
                    try {
                        mstFeature = this.faceVerifier.getFeature(faceImage, 3, width, height, width, facesBuffer[vipFace]);
                        if (mstFeature != null) {
                            feature = mstFeature.getByteFeature();
                            mstFeature.recycle();
                            mstFeature = null;
                        }
                    } catch (StFaceException e) {
                        Log.d(mipsVideoFaceTrackV3.TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                    }

                    this.verifyLock.unlock();

                    mfeature = new mipsFaceFeature(feature, new Rect(facesBuffer[vipFace].getFaceRect().left, facesBuffer[vipFace].getFaceRect().top,
                            facesBuffer[vipFace].getFaceRect().right, facesBuffer[vipFace].getFaceRect().bottom));

                    mfeature.mScore = facesBuffer[vipFace].getScore();
                    mfeature.ID = facesBuffer[vipFace].getId();
                    mfeature.mYaw = facesBuffer[vipFace].getYaw();
                    mfeature.mPitch = facesBuffer[vipFace].getPitch();
                    mfeature.mRoll = facesBuffer[vipFace].getRoll();
                    return mfeature;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }
    /**
     * Bitmap version of the detector path. The face is chosen against picFaceWidthThreshold
     * instead of vipFaceWidthThreshold, and the feature comes from the bitmap directly. It returns
     * null for a null image or when no face qualifies.
     */
    public mipsFaceFeature mipsGetFeature(Bitmap faceImage) {
        byte[] feature = null;
        StFace[] facesBuffer = null;
        StFaceFeature mstFeature = null;

        mipsFaceFeature mfeature = null;

        if (faceImage == null) {
            return null;
        } else {
            this.detectLock.lock();
            try {
                facesBuffer = this.faceDetector.detect(faceImage, 1);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(mipsVideoFaceTrackV3.TAG, "mipsGetFeature: detector.detect failed");
            }
            this.detectLock.unlock();
            if (facesBuffer != null && facesBuffer.length > 0) {
                int vipFaceCnt = 0;
                int vipFace = -1;
                int maxFaceWidth = 0;

                int i;
                for (i = 0; i < facesBuffer.length; ++i) {
                    if (!(facesBuffer[i].getScore() < verifyScoreThreshold) && facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left >= this.faceWidthThreshold) {
                        ++vipFaceCnt;
                        if (facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left > maxFaceWidth
                                && facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left > this.picFaceWidthThreshold) {
                            maxFaceWidth = facesBuffer[i].getFaceRect().right - facesBuffer[i].getFaceRect().left;
                            vipFace = i;
                        }
                    }
                }

                if (vipFace >= 0) {

                    this.verifyLock.lock();
                    try {
                        mstFeature = this.faceVerifier.getFeature(faceImage, facesBuffer[vipFace]);
                        if (mstFeature != null) {
                            feature = mstFeature.getByteFeature();
                            mstFeature.recycle();
                            mstFeature = null;
                        }
                    } catch (StFaceException e) {
                        Log.d(mipsVideoFaceTrackV3.TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                    }

                    this.verifyLock.unlock();

                    mfeature = new mipsFaceFeature(feature, new Rect(facesBuffer[vipFace].getFaceRect().left, facesBuffer[vipFace].getFaceRect().top,
                            facesBuffer[vipFace].getFaceRect().right, facesBuffer[vipFace].getFaceRect().bottom));

                    mfeature.mScore = facesBuffer[vipFace].getScore();
                    mfeature.ID = facesBuffer[vipFace].getId();
                    mfeature.mYaw = facesBuffer[vipFace].getYaw();
                    mfeature.mPitch = facesBuffer[vipFace].getPitch();
                    mfeature.mRoll = facesBuffer[vipFace].getRoll();
                    return mfeature;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Wraps both byte arrays, compares them under verifyLock and recycles both wrappers after a
     * successful compare. It returns 0.0001 when either array is null or the compare throws, which
     * is below any usual similarity threshold.
     */
    private float compareFeatures(byte[] feature1, byte[] feature2) {
        float similarity = 0.0001f;
        if (feature1 != null && feature2 != null) {
            StFaceFeature vfeature1 = new StFaceFeature(feature1);
            StFaceFeature vfeature2 = new StFaceFeature(feature2);
            this.verifyLock.lock();
            try {
                similarity = this.faceVerifier.compareFeature(vfeature1, vfeature2);
                vfeature1.recycle();
                vfeature2.recycle();
            } catch (StFaceException e) {
                Log.d(mipsVideoFaceTrackV3.TAG, "mipsCompareFeature: verify.compareFeature" + e.getLocalizedMessage());
            }

            this.verifyLock.unlock();
        }

        return similarity;
    }

    /**
     * Does nothing; the verifier is set up in mipsInit.
     */
    public void mipsVerifyInit() {
    }

    /**
     * Returns the matched user ID, -1 for a null image, -2 when no face is found, and -3 when
     * there is no hit or the best score is below similarityThreshold. A face whose feature could
     * not be extracted has null bytes, so the search returns null and the result is -3.
     */
    public int mipsVerifyInFaceDB(byte[] faceImage, int width, int height) {
        int faceID = -1;
        int[] resultID = new int[4];
        float[] resultScore = new float[4];
        if (faceImage == null) {
            return -1;
        } else {
            mipsFaceFeature mfeature = this.mipsGetFeature(faceImage, width, height);
            if (mfeature == null) {
                return -2;
            } else {
                this.verifyLock.lock();
                SearchResult face_verify = this.searchFeatureBytes(mfeature.mfaceFeature);
                this.verifyLock.unlock();
                if (face_verify != null && face_verify.score >= this.similarityThreshold) {
                    faceID = face_verify.userID;
                    return faceID;
                } else {
                    return -3;
                }
            }
        }
    }

    /**
     * Searches with a feature the caller already holds. It returns -1 for a null object, -2 for
     * missing bytes, -3 for no match, otherwise the user ID.
     */
    public int mipsVerifyInFaceDB(mipsFaceFeature mfeature) {
        if (mfeature == null) {
            return -1;
        } else if (mfeature.mfaceFeature == null) {
            return -2;
        } else {
            this.verifyLock.lock();
            SearchResult face_verify = this.searchFeatureBytes(mfeature.mfaceFeature);
            this.verifyLock.unlock();
            if (face_verify != null && face_verify.score >= this.similarityThreshold) {
                int faceID = face_verify.userID;
                return faceID;
            } else {
                return -3;
            }
        }
    }

    /**
     * Compares the main face of an NV21 ID image with the main face of a Bitmap. It returns -1 for
     * a null input, -2 or -3 when no face is found in the first or second image, 1 when similarity
     * reaches the threshold and the valid state holds, and 0 otherwise. With threshold 0.7, a
     * similarity of 0.72 gives 1. A missing feature makes compareFeatures return 0.0001, which
     * gives 0.
     */
    public int mipsVerifyID(byte[] idImage, int width, int height, Bitmap faceImage) {
        mipsFaceFeature mfeatureID = null;
        mipsFaceFeature mfeatureFaceImage = null;
        float simi = 0.0001F;
        boolean vaild = true;
        if (idImage != null && faceImage != null) {
            if (this.validStateFlag == 0) {
                vaild = FileUtil.getValidState();
            }

            mfeatureID = this.mipsGetFeature(idImage, width, height);
            if (mfeatureID == null) {
                return -2;
            } else {
                mfeatureFaceImage = this.mipsGetFeature(faceImage);
                if (mfeatureFaceImage == null) {
                    return -3;
                } else {
                    simi = this.compareFeatures(mfeatureID.mfaceFeature, mfeatureFaceImage.mfaceFeature);
                    return (double) simi >= (double) this.similarityThreshold && vaild ? 1 : 0;
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the raw similarity, or -1 when either feature or its bytes is missing, so a caller
     * can tell a failed input from a low score.
     */
    public float mipsVerifyID(mipsFaceFeature mfeatureID, mipsFaceFeature faceImageFeature) {
        return mfeatureID != null && mfeatureID.mfaceFeature != null && faceImageFeature != null && faceImageFeature.mfaceFeature != null ? this.compareFeatures(mfeatureID.mfaceFeature, faceImageFeature.mfaceFeature) : -1.0F;
    }

    /**
     * Handles one NV21 frame. It returns -1 when the instance is stopping, the busy gate is closed
     * or the frame is null; otherwise it returns featureUpdated. Known faces refresh their slot,
     * new faces that pass every filter get a slot, and faces still needing work are queued for the
     * worker.
     */
    public int mipsDetectOneFrame(byte[] frame, int width, int height) {
        StFace[] facesBuffer = null;
        long startTime = 0L;
        if (!this.exitFlag && this.trackBusyCount == 0 && this.verifyBusyCount == 0 && this.frameFaceFlag == 0 && this.frameStateK == 0 && this.frameStateL == 0) {
            if (frame == null) {
                return -1;
            } else {
                startTime = System.currentTimeMillis();
                this.trackLock.lock();
                try {
                    facesBuffer = this.faceTracker.track(frame, 3, width, height, width, this.trackOrientation);
                } catch (StFaceException e) {
                    e.printStackTrace();
                    Log.d(mipsVideoFaceTrackV3.TAG, "mipsDetectOneFrame: tracker.track");
                }

                this.trackLock.unlock();
                // The array is reset through disableArray before the loop. The loop sets flgInUse
                // to 1 on each known face it keeps, and removeUnusedFaces then frees every slot
                // still at 0.
                mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, this.faceInfoTracks);
                this.featureUpdated = 0;
                this.faceCount = 0;
                this.frameWidth = width;
                this.frameHeight = height;
                int faceTrackIdIdx;
                if (facesBuffer != null && facesBuffer.length > 0) {
                    this.trackedFaceCount = facesBuffer.length;

                    // currentFaceIndex is a field rather than a local, so its last value is what
                    // the mipsImageAttribute log lines print.
                    for (this.currentFaceIndex = 0; this.currentFaceIndex < this.trackedFaceCount; ++this.currentFaceIndex) {
                        faceTrackIdIdx = findTrackIndex(facesBuffer[this.currentFaceIndex].getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (faceTrackIdIdx >= 0) {
                            // A known face below the score floor is skipped before it is marked in
                            // use. Known faces face only this score test; the width and pose
                            // filters below apply to new faces alone.
                            if (facesBuffer[this.currentFaceIndex].getScore() < this.faceScoreThreshold) {
                                continue;
                            }

                            this.faceInfoTracks[faceTrackIdIdx].flgInUse = 1;
                            this.updateFaceRect(faceTrackIdIdx, facesBuffer[this.currentFaceIndex]);
                            // With refreshRectFlag at 1, any known face makes the frame report an
                            // update, so callers redraw moving rectangles.
                            if (refreshRectFlag == 1) {
                                this.featureUpdated = 1;
                            }

                            // nothing left to verify or attribute for this face: count it without queuing it again
                            if ((this.getFlgSetVip(faceTrackIdIdx) == 1 && this.vipVerifyEnabled == 1 && refreshVipFlag == 0
                                    || this.vipVerifyEnabled == 0
                                    || refreshVipFlag == 1 && this.getFaceIdxDb(faceTrackIdIdx) >= 0 && this.vipVerifyEnabled == 1)
                                    && (this.getFlgSetAttr(faceTrackIdIdx) == 1 && refreshAttrFlag == 0 && attrEnabled == 1 || attrEnabled == 0)) {
                                // Example: verify on with refresh off and flgSetVIP 1, and
                                // attributes on with refresh off and flgSetAttr 1, means the face
                                // is only counted. If refreshAttrFlag is 1 while attributes are
                                // on, the second half is false, so the face falls through and is
                                // queued on every frame.
                                ++this.faceCount;
                                continue;
                            }
                        } else {
                            if (facesBuffer[this.currentFaceIndex].getScore() < this.faceScoreThreshold) {
                                continue;
                            }

                            if (facesBuffer[this.currentFaceIndex].getFaceRect().right - facesBuffer[this.currentFaceIndex].getFaceRect().left < this.faceWidthThreshold) {
                                continue;
                            }

                            // Roll is shifted by rollOffset before the check. A roll of 28 with
                            // offset 5 becomes 33, which is outside ±30, so the face is skipped.
                            if (facesBuffer[this.currentFaceIndex].getRoll() + (float) this.rollOffset > this.maxRollAngle
                                    || facesBuffer[this.currentFaceIndex].getRoll() + (float) this.rollOffset < this.minRollAngle) {
                                continue;
                            }

                            if (facesBuffer[this.currentFaceIndex].getYaw() > this.maxYawAngle
                                    || facesBuffer[this.currentFaceIndex].getYaw() < this.minYawAngle) {
                                continue;
                            }

                            if (facesBuffer[this.currentFaceIndex].getPitch() > this.maxPitchAngle
                                    || facesBuffer[this.currentFaceIndex].getPitch() < this.minPitchAngle) {
                                continue;
                            }

                            // A negative index means no slot was handed out. The face is then
                            // ignored for this frame and tried again on the next.
                            faceTrackIdIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, this.faceInfoTracks);
                            if (faceTrackIdIdx < 0) {
                                continue;
                            }

                            this.createFaceInfo(faceTrackIdIdx, facesBuffer[this.currentFaceIndex].getId());
                        }

                        this.updateFaceRect(faceTrackIdIdx, facesBuffer[this.currentFaceIndex]);
                        synchronized (this.pendingFaces) {
                        // While the worker is busy (processingState 1), no face is queued. Since
                        // the slot flags are not set, the same face is queued on a later frame.
                        if (this.processingState == 0) {
                            // The frame is copied only for the first queued face, and
                            // bufferWidth/bufferHeight give its size. Every face in one batch
                            // comes from the same frame, so later faces reuse that copy.
                            if (this.pendingFaces.size() == 0) {
                                // The buffer grows only when the new frame area is larger. After
                                // 640x480 a 320x240 frame reuses the larger buffer.
                                if (this.nv21Buffer == null || this.nv21Buffer.length < width * height * 2) {
                                    this.nv21Buffer = new byte[width * height * 2];
                                }
                                // Copies frame.length bytes, so the frame must not be longer than
                                // width*height*2. A 640x480 NV21 frame is 460800 bytes and fits
                                // the 614400-byte buffer.
                                System.arraycopy(frame, 0, this.nv21Buffer, 0, frame.length);
                                this.bufferWidth = width;
                                this.bufferHeight = height;
                            }

                            // Queues a new StFace built from the tracker's values, so the worker
                            // reads its own object rather than the array the tracker returned.
                            this.pendingFaces.add(new StFace(facesBuffer[this.currentFaceIndex].getFaceRect(),
                                    facesBuffer[this.currentFaceIndex].getPointsArray(), facesBuffer[this.currentFaceIndex].getScore(),
                                    facesBuffer[this.currentFaceIndex].getYaw(), facesBuffer[this.currentFaceIndex].getPitch(),
                                    facesBuffer[this.currentFaceIndex].getRoll(), facesBuffer[this.currentFaceIndex].getEyeDist(),
                                    facesBuffer[this.currentFaceIndex].getId()));
                        }
                        }

                        ++this.faceCount;
                        this.featureUpdated = 1;
                        // Time in milliseconds since the frame started or since the previous
                        // accepted face, whichever came later.
                        this.faceInfoTracks[faceTrackIdIdx].detectTimeDebug = System.currentTimeMillis() - startTime;
                        startTime = System.currentTimeMillis();
                    }
                }

                this.removeUnusedFaces();
                // Reports an update when the face count differs from the previous frame, or when
                // the worker posted attribute or verify results since the last call. A count that
                // goes from 2 to 1 returns 1.
                if (this.lastFaceCount != this.faceCount || this.consumeChangedFlags() == 1) {
                    this.featureUpdated = 1;
                }

                // Wakes the worker only when it is idle and this frame queued something.
                if (this.processingState == 0 && this.pendingFaces.size() > 0) {
                    synchronized (this.syncThread) {
                        this.syncThread.notify();
                    }
                }

                this.lastFaceCount = this.faceCount;
                return this.featureUpdated;
            }
        } else {
            return -1;
        }
    }

    /**
     * Crops a face from an NV21 image into a new Bitmap. The rectangle is clamped to the image in
     * place, so faceInfo.faceRect itself is changed. It returns null for an empty rectangle, a
     * null image or any row that would fall outside either buffer.
     */
    private Bitmap cropFaceFromInfo(byte[] image, FaceInfo faceInfo, int widthSource, int heightSource) {
        int sizeSrc = 0;
        int sizeDst = 0;
        if (faceInfo.faceRect.left >= faceInfo.faceRect.right) {
            return null;
        } else if (faceInfo.faceRect.top >= faceInfo.faceRect.bottom) {
            return null;
        } else if (image == null) {
            return null;
        } else {
            Rect cropRect = faceInfo.faceRect;
            if (cropRect.right > widthSource) {
                cropRect.right = widthSource;
            }

            if (cropRect.bottom > heightSource) {
                cropRect.bottom = heightSource;
            }

            if (cropRect.left < 0) {
                cropRect.left = 0;
            }

            if (cropRect.top < 0) {
                cropRect.top = 0;
            }

            // Edges are snapped to even values, left and top down and right and bottom up, because
            // each VU pair covers 2x2 pixels. A rectangle of (101, 51, 200, 151) becomes left 100,
            // top 50, right 200 and bottom 152, giving a 100x102 crop.
            int rectLeft = cropRect.left / 2 * 2;
            int rectRight = (cropRect.right + 1) / 2 * 2;
            int rectTop = cropRect.top / 2 * 2;
            int rectBottom = (cropRect.bottom + 1) / 2 * 2;
            int dstNV21Width = rectRight - rectLeft;
            int dstNV21Height = rectBottom - rectTop;
            sizeSrc = widthSource * heightSource * 2;
            sizeDst = dstNV21Width * dstNV21Height * 2;
            // The buffer holds width*height*2 bytes, but only width*height*3/2 are filled: the Y
            // rows plus half as many VU rows.
            byte[] NV21DstBuffer = new byte[dstNV21Width * dstNV21Height * 2];
            int addrBaseSrc = rectTop * widthSource + rectLeft;

            // copy the Y plane rows, then the interleaved VU rows
            int addrBaseDst = 0;
            for (int row = 0; row < dstNV21Height; ++row) {
                if (addrBaseSrc <= sizeSrc && addrBaseSrc + dstNV21Width <= sizeSrc && addrBaseDst <= sizeDst && addrBaseDst + dstNV21Width <= sizeDst) {
                    System.arraycopy(image, addrBaseSrc, NV21DstBuffer, addrBaseDst, dstNV21Width);
                    addrBaseSrc += widthSource;
                    addrBaseDst += dstNV21Width;
                } else {
                    Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstNV21Width + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                    Log.e(TAG, "rectFace.left:" + cropRect.left + " rectFace.right:" + cropRect.right + " rectFace.top:" + cropRect.top + " rectFace.bottom:" + cropRect.bottom);
                    return null;
                }
            }

            // The VU plane starts after width*height Y bytes, with one VU row per two image rows.
            // For 640x480 with top 50 and left 100, the first VU byte is at 25*640 + 307200 + 100
            // = 323300.
            addrBaseSrc = rectTop / 2 * widthSource + heightSource * widthSource + rectLeft;
            addrBaseDst = dstNV21Width * dstNV21Height;

            for (int i = 0; i < dstNV21Height / 2; ++i) {
                if (addrBaseSrc <= sizeSrc && addrBaseSrc + dstNV21Width <= sizeSrc && addrBaseDst <= sizeDst && addrBaseDst + dstNV21Width <= sizeDst) {
                    System.arraycopy(image, addrBaseSrc, NV21DstBuffer, addrBaseDst, dstNV21Width);
                    addrBaseSrc += widthSource;
                    addrBaseDst += dstNV21Width;
                } else {
                    Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstNV21Width + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                    Log.e(TAG, "rectFace.left:" + cropRect.left + " rectFace.right:" + cropRect.right + " rectFace.top:" + cropRect.top + " rectFace.bottom:" + cropRect.bottom);
                    return null;
                }
            }

            Bitmap dstBitmap = ColorConvertUtil.nv21ToBitmap(NV21DstBuffer, dstNV21Width, dstNV21Height);
            return dstBitmap;
        }
    }

    /**
     * Writes the bitmap as name.png in the external storage root, deleting any existing file
     * first. For PNG, Bitmap.compress ignores the quality value. Failures are only printed.
     */
    private void saveBitmapPng(Bitmap BitmapBuffer, String imageName) {
        File file1 = new File(Environment.getExternalStorageDirectory(), imageName + ".png");
        if (file1.exists()) {
            file1.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file1);
            BitmapBuffer.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Public form of cropFaceFromInfo that takes the rectangle directly, with the same clamping,
     * even alignment and null returns. The caller's Rect is clamped in place. cropRect_copy1 is
     * the same object, so the log shows the clamped values.
     */
    public Bitmap crop_face(byte[] image, Rect cropRect, int widthSource, int heightSource) {
        int sizeSrc = 0;
        int sizeDst = 0;
        if (cropRect.left >= cropRect.right) {
            return null;
        } else if (cropRect.top >= cropRect.bottom) {
            return null;
        } else if (image == null) {
            return null;
        } else {
            Rect cropRect_copy1 = cropRect;
            if (cropRect.right > widthSource) {
                cropRect.right = widthSource;
            }

            if (cropRect.bottom > heightSource) {
                cropRect.bottom = heightSource;
            }

            if (cropRect.left < 0) {
                cropRect.left = 0;
            }

            if (cropRect.top < 0) {
                cropRect.top = 0;
            }

            int rectLeft = cropRect.left / 2 * 2;
            int rectRight = (cropRect.right + 1) / 2 * 2;
            int rectTop = cropRect.top / 2 * 2;
            int rectBottom = (cropRect.bottom + 1) / 2 * 2;
            int dstNV21Width = rectRight - rectLeft;
            int dstNV21Height = rectBottom - rectTop;
            sizeSrc = widthSource * heightSource * 2;
            sizeDst = dstNV21Width * dstNV21Height * 2;
            byte[] NV21DstBuffer = new byte[dstNV21Width * dstNV21Height * 2];
            int addrBaseSrc = rectTop * widthSource + rectLeft;

            // copy the Y plane rows, then the interleaved VU rows
            int addrBaseDst = 0;
            for (int row = 0; row < dstNV21Height; ++row) {
                if (addrBaseSrc <= sizeSrc && addrBaseSrc + dstNV21Width <= sizeSrc && addrBaseDst <= sizeDst && addrBaseDst + dstNV21Width <= sizeDst) {
                    System.arraycopy(image, addrBaseSrc, NV21DstBuffer, addrBaseDst, dstNV21Width);
                    addrBaseSrc += widthSource;
                    addrBaseDst += dstNV21Width;
                } else {
                    Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstNV21Width + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                    Log.e(TAG, "rectFace.left:" + cropRect_copy1.left + " rectFace.right:" + cropRect_copy1.right + " rectFace.top:" + cropRect_copy1.top + " rectFace.bottom:" + cropRect_copy1.bottom);
                    return null;
                }
            }

            addrBaseSrc = rectTop / 2 * widthSource + heightSource * widthSource + rectLeft;
            addrBaseDst = dstNV21Width * dstNV21Height;

            for (int i = 0; i < dstNV21Height / 2; ++i) {
                if (addrBaseSrc <= sizeSrc && addrBaseSrc + dstNV21Width <= sizeSrc && addrBaseDst <= sizeDst && addrBaseDst + dstNV21Width <= sizeDst) {
                    System.arraycopy(image, addrBaseSrc, NV21DstBuffer, addrBaseDst, dstNV21Width);
                    addrBaseSrc += widthSource;
                    addrBaseDst += dstNV21Width;
                } else {
                    Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstNV21Width + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                    Log.e(TAG, "rectFace.left:" + cropRect_copy1.left + " rectFace.right:" + cropRect_copy1.right + " rectFace.top:" + cropRect_copy1.top + " rectFace.bottom:" + cropRect_copy1.bottom);
                    return null;
                }
            }

            Bitmap dstBitmap = ColorConvertUtil.nv21ToBitmap(NV21DstBuffer, dstNV21Width, dstNV21Height);
            return dstBitmap;
        }
    }

    /**
     * Writes the text as name.txt in the external storage root with the platform's default
     * charset, replacing any existing file.
     */
    private void saveTextFile(String textBuffer, String textName) {
        File file1 = new File(Environment.getExternalStorageDirectory(), textName + ".txt");
        if (file1.exists()) {
            file1.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file1);
            out.write(textBuffer.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets dbMode and builds featureDb. In mode 1 it loads every stored feature from dbBackPath
     * and returns 1 if that file already existed, 0 if not. Other modes start an empty in-memory
     * list and return 0. It returns -1 when the manager gives back null.
     */
    public int initFaceDB(Context context, String dbBackPath, String faceVerifyDBPath, int dbMode) {
        int dbIsOK = 0;
        this.dbMode = dbMode;
        if (dbMode == 1) {
            if (FileUtil.fileIsExists(dbBackPath)) {
                dbIsOK = 1;
            }

            this.featureDb = FaceSearchDBManager.getInstance(context, dbBackPath).getAllFeatureInfos();
            this.dbPath = dbBackPath;
        } else {
            this.featureDb = new ArrayList();
        }

        if (this.featureDb == null) {
            return -1;
        } else {
            return dbIsOK;
        }
    }

    /**
     * Returns -1 without a verifier, otherwise 0, and writes nothing.
     */
    public int saveFaceDB(String faceVerifyDBPath) {
        if (this.faceVerifier == null) {
            return -1;
        }
        return 0;
    }

    /**
     * Under verifyLock: in mode 1 it empties the persistent store and recycles every in-memory
     * feature; in other modes it swaps in a new empty list. It returns 0 in both cases.
     */
    public int deleteAllFaceFrDB(Context context) {
        this.verifyLock.lock();
        if (this.dbMode == 1) {
            FaceSearchDBManager.getInstance(context, this.dbPath).removeAllFeatureInfo();
            this.clearFeatureDb();
        } else {
            this.featureDb = new ArrayList();
        }

        this.verifyLock.unlock();
        return 0;
    }

    /**
     * Copies a file in fixed-size chunks and closes both streams in the finally block. A missing
     * source file does nothing, and errors are only printed.
     */
    private void copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            int bytesum = 0;
            if (oldFile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(newPath);
                    byte[] buffer = new byte[1444];

                    int byteread;
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        fs.write(buffer, 0, byteread);
                    }
                } finally {
                    inStream.close();
                    if (fs != null) {
                        fs.close();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }

    }

    /**
     * Returns -1 without a verifier or for a negative ID. In mode 1 the stored record is removed
     * by ID first. In memory, only the first entry with that ID is recycled and removed, and the
     * result is 0 only if such an entry existed. With ID 7 added twice, one call leaves the second
     * copy in the list.
     */
    public int deleteOneFaceFrDB(Context context, int faceID) {
        int ret = 0;
        if (this.faceVerifier == null) {
            Log.i(TAG, "verify is null");
            return -1;
        } else {
            this.verifyLock.lock();
            if (faceID < 0) {
                this.verifyLock.unlock();
                return -1;
            } else {
                int i = 1;
                if (this.dbMode == 1) {
                    FaceSearchDBManager.getInstance(context, this.dbPath).removeFeatureInfo(faceID);
                }

                int idx = this.findFeatureIndex(faceID);
                if (idx >= 0) {
                    if (this.featureDb.get(idx).getSTFeature() != null) {
                        this.featureDb.get(idx).mstFeature.recycle();
                    }
                    this.featureDb.remove(idx);
                }

                ret = idx >= 0 ? 0 : -1;
                this.verifyLock.unlock();
                return ret;
            }
        }
    }

    /**
     * Returns the index of the image whose only confident face fits the verify pose window and
     * picFaceWidthThreshold, picking the highest score; -1 if none. It checks
     * min(imagePath.length, numberOfImagePath) paths. Example: A has two confident faces and is
     * skipped; B has one at 0.995; C has one at 0.998 but yaw 40. B's index, 1, is returned.
     */
    public int verifyVipImage(String[] imagePath, int numberOfImagePath) {
        int maxScoreFaceIdx = -1;
        float scoreMax = 1.0E-6F;
        StFace[] targetFaces = null;
        int i = 0;
        if (imagePath == null) {
            Log.i(TAG, "imagePath is null");
            return -1;
        } else if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return -1;
        } else {
            if (imagePath.length < numberOfImagePath) {
                i = imagePath.length;
            } else {
                i = numberOfImagePath;
            }

            for (int pathIdx = 0; pathIdx < i; ++pathIdx) {
                Bitmap sourceBitmapFace = null;
                Log.i(TAG, "" + imagePath[pathIdx]);
                if (imagePath[pathIdx] == null) {
                    Log.i(TAG, "imagePath[" + pathIdx + "]=null");
                } else {
                    sourceBitmapFace = BitmapFactory.decodeFile(imagePath[pathIdx]);
                    if (sourceBitmapFace == null) {
                        Log.i(TAG, "sourceBitmapFace == null " + pathIdx);
                    } else {
                        targetFaces = null;
                        this.detectLock.lock();
                        try {
                            targetFaces = this.faceDetector.detect(sourceBitmapFace, 1);
                        }  catch (StFaceException e) {
                            e.printStackTrace();
                            Log.d(mipsVideoFaceTrackV3.TAG, "verifyVipImage: detector.detect failed");
                        }

                        this.detectLock.unlock();
                        if (targetFaces == null) {
                            Log.i(TAG, "faces == null " + pathIdx);
                        } else if (targetFaces.length <= 0) {
                            Log.i(TAG, "faces.length <= 0 " + pathIdx);
                        } else {
                            float confidenceMax = 0.001F;
                            int faceVerifyPassCnt = 0;
                            int faceVerifyPassIdx = -1;

                            for (int i1 = 0; i1 < targetFaces.length; ++i1) {
                                Log.i(TAG, "faces.mScore " + targetFaces[i1].getScore());
                                if (!(targetFaces[i1].getScore() < verifyScoreThreshold)) {
                                    // With exactly one confident face, the last score recorded
                                    // here is that face's score.
                                    confidenceMax = targetFaces[i1].getScore();
                                    ++faceVerifyPassCnt;
                                    faceVerifyPassIdx = i1;
                                }
                            }

                            if (faceVerifyPassCnt == 1 && faceVerifyPassIdx >= 0) {
                                // faces out of the pose or size range are skipped
                                if (targetFaces[faceVerifyPassIdx].getRoll() > this.maxRollVerify) {
                                } else if (targetFaces[faceVerifyPassIdx].getRoll() < this.minRollVerify) {
                                } else if (targetFaces[faceVerifyPassIdx].getYaw() > this.maxYawVerify) {
                                } else if (targetFaces[faceVerifyPassIdx].getYaw() < this.minYawVerify) {
                                } else if (targetFaces[faceVerifyPassIdx].getPitch() > this.maxPitchVerify) {
                                } else if (targetFaces[faceVerifyPassIdx].getPitch() < this.minPitchVerify) {
                                } else if (targetFaces[faceVerifyPassIdx].getFaceRect().right - targetFaces[faceVerifyPassIdx].getFaceRect().left < this.picFaceWidthThreshold) {
                                } else if ((double) scoreMax < (double) confidenceMax) {
                                    // The comparison is strict, so on equal scores the earlier
                                    // image is kept.
                                    scoreMax = confidenceMax;
                                    maxScoreFaceIdx = pathIdx;
                                }
                            } else {
                                Log.i(mipsVideoFaceTrackV3.TAG, "faceVerifyPassCnt: " + faceVerifyPassCnt);
                            }
                        }
                    }
                }
            }

            return maxScoreFaceIdx;
        }
    }

    /**
     * Decodes the image and picks the widest face that passes picFaceWidthThreshold,
     * verifyScoreThreshold and the tracking pose window. It stores that face's feature under
     * idxInFaceDB and returns 1 when it was added, 0 when extraction or the store insert failed,
     * -1 for a bad image or no usable face or no detector, -2 with no verifier, and -3 for a
     * negative ID. An ID already in featureDb is added again.
     */
    public int addOneFaceToDB(Context context, mipsFaceVipDB mipsface) {
        StFace[] targetFaces = null;
        StFaceFeature mfeature = null;
        Bitmap sourceBitmapFace = null;
        sourceBitmapFace = BitmapFactory.decodeFile(mipsface.imagePath);
        Log.i(TAG, "read file:" + mipsface.imagePath);

        if (sourceBitmapFace == null) {
            Log.i(TAG, "erro file:" + mipsface.imagePath);
            return -1;
        } else if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return -1;
        } else if (this.faceVerifier == null) {
            Log.i(TAG, "verify is null");
            return -2;
        } else if (mipsface.idxInFaceDB < 0) {
            Log.i(TAG, "idxInFaceDB < 0:" + mipsface.idxInFaceDB);
            return -3;
        } else {
            this.detectLock.lock();
            try {
                targetFaces = this.faceDetector.detect(sourceBitmapFace, 1);
            }  catch (StFaceException e) {
                e.printStackTrace();
                Log.d(mipsVideoFaceTrackV3.TAG, "verifyVipImage: detector.detect failed");
            }
            this.detectLock.unlock();

            if (targetFaces == null) {
                Log.i(TAG, "faces == null");
                return -1;
            } else if (targetFaces.length <= 0) {
                Log.i(TAG, "faces.length <= 0:" + targetFaces.length);
                return -1;
            } else {
                int faceVerifyPassMax = 0;
                int faceVerifyPassIdx = -1;

                for (int ii = 0; ii < targetFaces.length; ++ii) {
                    // faces too small, too weak or out of the pose range are skipped; the widest one wins
                    if (targetFaces[ii].getFaceRect().right - targetFaces[ii].getFaceRect().left < this.picFaceWidthThreshold) {
                    } else if (targetFaces[ii].getScore() < this.verifyScoreThreshold) {
                    } else if (targetFaces[ii].getRoll() > this.maxRollAngle) {
                    } else if (targetFaces[ii].getRoll() < this.minRollAngle) {
                    } else if (targetFaces[ii].getYaw() > this.maxYawAngle) {
                    } else if (targetFaces[ii].getYaw() < this.minYawAngle) {
                    } else if (targetFaces[ii].getPitch() > this.maxPitchAngle) {
                    } else if (targetFaces[ii].getPitch() < this.minPitchAngle) {
                    } else if (targetFaces[ii].getFaceRect().right - targetFaces[ii].getFaceRect().left > faceVerifyPassMax) {
                        faceVerifyPassMax = targetFaces[ii].getFaceRect().right - targetFaces[ii].getFaceRect().left;
                        faceVerifyPassIdx = ii;
                    }
                }

                if (faceVerifyPassIdx < 0) {
                    Log.i(TAG, "addOneFaceToDB erro: idx < 0");
                    return -1;
                } else {
                    boolean insertOK = false;
                    this.verifyLock.lock();

                    try {
                        // Feature extraction and both list updates happen under verifyLock, so the
                        // worker's search never sees a half-added entry. In mode 1 the in-memory
                        // list grows only after the store accepted the record.
                        mfeature = this.faceVerifier.getFeature(sourceBitmapFace, targetFaces[faceVerifyPassIdx]);
                        if (mfeature != null) {
                            FeatureInfoItem verifyResult = new FeatureInfoItem(mipsface.idxInFaceDB, mfeature.getByteFeature());
                            if (this.dbMode == 1) {
                                insertOK = FaceSearchDBManager.getInstance(context, this.dbPath).insertFeatureInfos(verifyResult);
                                if (insertOK) {
                                    this.featureDb.add(verifyResult);
                                }
                            } else {
                                insertOK = true;
                                this.featureDb.add(verifyResult);
                            }
                        }
                    } catch (StFaceException e) {
                        Log.d(mipsVideoFaceTrackV3.TAG, "addOneFaceToDB: verify.getFeature :" + e.getLocalizedMessage());
                    }

                    this.verifyLock.unlock();
                    if (mfeature != null) {
                        // Only the byte copy is kept in the FeatureInfoItem; the native feature
                        // from getFeature is recycled here.
                        mfeature.recycle();
                    }
                    return insertOK ? 1 : 0;
                }
            }
        }
    }

    /**
     * Adds an already extracted feature under the given ID, with the same -1, -2 and -3 input
     * checks and the same mode-1 ordering as the image overload. The bytes are stored as given,
     * without checking that they form a valid feature.
     */
    public int addOneFaceToDB(Context context, byte[] feature, int idxInFaceDB) {
        if (this.faceVerifier == null) {
            Log.i(TAG, "verify is null");
            return -1;
        } else if (feature == null) {
            Log.i(TAG, "feature is null");
            return -2;
        } else if (idxInFaceDB < 0) {
            Log.i(TAG, "idxInFaceDB < 0:" + idxInFaceDB);
            return -3;
        } else {
            this.verifyLock.lock();
            int insertOK1 = 0;
            FeatureInfoItem verifyResult = new FeatureInfoItem(idxInFaceDB, feature);
            if (this.dbMode == 1) {
                insertOK1 = FaceSearchDBManager.getInstance(context, this.dbPath).insertFeatureInfos(verifyResult) ? 1 : 0;
                if (insertOK1 == 1) {
                    this.featureDb.add(verifyResult);
                }
            } else {
                insertOK1 = 1;
                this.featureDb.add(verifyResult);
            }

            this.verifyLock.unlock();
            return insertOK1 == 1 ? 1 : 0;
        }
    }

    /**
     * Returns the internal slot array itself. Its entries change as later frames are processed and
     * as the worker posts results.
     */
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return this.faceInfoTracks;
    }

    public int mipsGetFaceCnt() {
        return this.faceCount;
    }

    /**
     * Counts in-memory entries, so it needs initFaceDB to have run.
     */
    public int mipsGetDbFaceCnt() {
        return this.featureDb.size();
    }

    /**
     * Returns the internal array from initFaceArrays, maxFaceDb long.
     */
    public Bitmap[] mipsGetFaceBitmap() {
        return this.faceBitmaps;
    }

    /**
     * Sets a symmetric window: 20 allows roll from -20 to 20. The getter returns only the upper
     * bound. The yaw and pitch pairs below work the same way.
     */
    public void mipsSetRollAngle(float angle) {
        this.maxRollAngle = angle;
        this.minRollAngle = -angle;
    }

    public float mipsGetRollAngle() {
        return this.maxRollAngle;
    }

    public void mipsSetYawAngle(float angle) {
        this.maxYawAngle = angle;
        this.minYawAngle = -angle;
    }

    public float mipsGetYawAngle() {
        return this.maxYawAngle;
    }

    public void mipsSetPitchAngle(float angle) {
        this.maxPitchAngle = angle;
        this.minPitchAngle = -angle;
    }

    public float mipsGetPitchAngle() {
        return this.maxPitchAngle;
    }

    /**
     * mipsInit overwrites this value, so set it after init.
     */
    public void mipsSetFaceScoreThrehold(float score) {
        this.faceScoreThreshold = score;
    }

    public float mipsGetFaceScoreThrehold() {
        return this.faceScoreThreshold;
    }

    public void mipsSetSimilarityThrehold(float score) {
        this.similarityThreshold = score;
    }

    public float mipsGetSimilarityThrehold() {
        return this.similarityThreshold;
    }

    public void mipsSetVerifyScoreThrehold(float score) {
        this.verifyScoreThreshold = score;
    }

    public float mipsGetVerifyScoreThrehold() {
        return this.verifyScoreThreshold;
    }

    /**
     * Holds trackLock so the limit never changes in the middle of a track call. It needs the
     * tracker that mipsInit creates.
     */
    public void mipsSetMaxFaceTrackCnt(int cnt) {
        this.trackLock.lock();
        this.maxFaceTrackCount = cnt;
        try {
            this.faceTracker.setMaxFaceLimit(this.maxFaceTrackCount);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(mipsVideoFaceTrackV3.TAG, "mipsSetMaxFaceTrackCnt: setMaxFaceLimit");
        }

        this.trackLock.unlock();
    }

    public int mipsGetMaxFaceTrackCnt() {
        return this.maxFaceTrackCount;
    }

    /**
     * Takes effect in the next frame's queue decision and in the worker's next VIP check.
     */
    public void mipsEnableVipFaceVerify() {
        this.vipVerifyEnabled = 1;
    }

    public void mipsDisableVipFaceVerify() {
        this.vipVerifyEnabled = 0;
    }

    public int mipsGetVipFaceVerifyState() {
        return this.vipVerifyEnabled;
    }

    public void mipsEnableFaceAttr() {
        this.attrEnabled = 1;
    }

    public void mipsDisableFaceAttr() {
        this.attrEnabled = 0;
    }

    public int mipsGetFaceAttrState() {
        return this.attrEnabled;
    }

    /**
     * While this is on, every frame with an already known face returns 1 from mipsDetectOneFrame.
     */
    public void mipsEnableRefreshFaceRect() {
        this.refreshRectFlag = 1;
    }

    public void mipsDisableRefreshFaceRect() {
        this.refreshRectFlag = 0;
    }

    /**
     * While this is on, every accepted face is queued on each frame and its attributes are
     * recomputed.
     */
    public void mipsEnableRefreshFaceAttr() {
        this.refreshAttrFlag = 1;
    }

    public void mipssDisableRefreshFaceAttr() {
        this.refreshAttrFlag = 0;
    }

    public int mipsGetRefreshFaceAttrState() {
        return this.refreshAttrFlag;
    }

    /**
     * While this is on, a face is searched again until its slot holds a database ID of 0 or more.
     */
    public void mipsEnableRefreshFaceVIP() {
        this.refreshVipFlag = 1;
    }

    public void mipsDisableRefreshFaceVIP() {
        this.refreshVipFlag = 0;
    }

    public int mipsGetRefreshFaceVIPState() {
        return this.refreshVipFlag;
    }

    /**
     * After this, mipsDetectOneFrame returns -1, and the worker leaves its loop after its current
     * batch once woken by notifyAll.
     */
    public void killTread() {
        this.exitFlag = true;
        if (this.syncThread != null) {
            synchronized (this.syncThread) {
                this.syncThread.notifyAll();
            }
        }
    }

    /**
     * Sets exitFlag, waits for the worker latch, then releases the engines
     * and clears the feature list.
     */
    public void mipsUninit() {
        // The worker is stopped first, so none of the releases below can run while a batch is
        // still using an engine.
        this.killTread();

        try {
            if (this.syncThread != null) {
                this.initLatch.await();
            }
        } catch (InterruptedException e) {
            Log.d(mipsVideoFaceTrackV3.TAG, "mipsUninit: latch.await()");
        }

        if (this.faceTracker != null) {
            this.faceTracker.release();
        }

        if (this.attributeTracker != null) {
            this.attributeTracker.release();
        }

        if (this.faceDetector != null) {
            this.faceDetector.release();
        }

        if (this.faceVerifier != null) {
            this.faceVerifier.release();
        }

        if (this.currentFeature != null) {
            this.currentFeature.recycle();
        }

        this.faceTracker = null;
        this.attributeTracker = null;
        this.faceDetector = null;
        this.faceVerifier = null;
        this.currentFeature = null;
        // clearFeatureDb walks featureDb, so this step expects initFaceDB to have run.
        this.clearFeatureDb();
    }

    /**
     * Minimum width for new tracked faces and for candidates in the mipsGetFeature overloads and
     * mipsImageAttribute.
     */
    public void mipsSetFaceWidthThrehold(int threhold) {
        this.faceWidthThreshold = threhold;
    }

    public int mipsGetFaceWidthThrehold() {
        return this.faceWidthThreshold;
    }

    /**
     * The width a face must exceed to be searched by the worker or chosen in the NV21
     * mipsGetFeature overloads.
     */
    public void mipsSetVIPDetectFaceWidthThrehold(int threhold) {
        this.vipFaceWidthThreshold = threhold;
    }

    public int mipsGetVIPDetectFaceWidthThrehold() {
        return this.vipFaceWidthThreshold;
    }

    /**
     * Width floor for Bitmap input, verifyVipImage and addOneFaceToDB.
     */
    public void mipsSetPicFaceWidthThrehold(int threhold) {
        this.picFaceWidthThreshold = threhold;
    }

    public int mipsGetPicFaceWidthThrehold() {
        return this.picFaceWidthThreshold;
    }

    /**
     * Appends a newline to the device info from Auth, or returns null if that call throws.
     */
    public static String mipsGetDeviceInfo(Context context) {
        String info = null;

        try {
            info = Auth.mipsGetDeviceInfo() + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Fills a standalone record without locking, ID check, change flags or age adjustment, and
     * also copies the rectangle. It returns -1 only for a null record.
     */
    private int updateTrackAttr(mipsFaceInfoTrack faceTrack, StAttributeResult attr, Rect faceRect) {
        if (faceTrack == null) {
            Log.i(TAG, "update_face_rect: null");
            return -1;
        } else {
            faceTrack.age = attr.getAge();
            faceTrack.isMale = attr.getGenderMaleScore();
            faceTrack.attrActive = attr.getAttrActive();
            faceTrack.isEyeGlass = attr.getEyeGlassScore();
            faceTrack.isSunGlass = attr.getSunGlassScore();
            faceTrack.isSmile = attr.getSmileScore();
            faceTrack.isMask = attr.getMaskScore();
            faceTrack.race = attr.getRace();
            faceTrack.isEyeOpen = attr.getEyeOpenScore();
            faceTrack.isMoutnOpen = attr.getMouthOpenScore();
            faceTrack.isBeard = attr.getBeardScore();
            faceTrack.isAngry = attr.getAngryScore();
            faceTrack.isCalm = attr.getCalmScore();
            faceTrack.isConfused = attr.getConfusedScore();
            faceTrack.isDisgust = attr.getDisgustScore();
            faceTrack.isHappy = attr.getHappyScore();
            faceTrack.isSad = attr.getSadScore();
            faceTrack.isScared = attr.getScaredScore();
            faceTrack.isSuprised = attr.getSurprisedScore();
            faceTrack.isSquint = attr.getSquintScore();
            faceTrack.isScream = attr.getScreamScore();
            faceTrack.faceRect.top = faceRect.top;
            faceTrack.faceRect.bottom = faceRect.bottom;
            faceTrack.faceRect.left = faceRect.left;
            faceTrack.faceRect.right = faceRect.right;
            return 0;
        }
    }

    /**
     * Detects faces in a Bitmap and returns an attribute record for every face that passes
     * verifyScoreThreshold, faceWidthThreshold and the tracking pose window. Records use tracker
     * ID -1. It returns null for no detector, a null bitmap or no detected faces, and an empty
     * list when none pass or the attribute engine is missing.
     */
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmapFace) {
        StFace[] targetFaces = null;
        int faceIdx = -1;
        float detectMaxSocre = 0.001F;
        int faceDetectPassCnt = 0;
        StAttributeResult attributeFace;
        ArrayList faceInfoObj = new ArrayList();

        if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return null;
        } else if (bitmapFace == null) {
            Log.i(TAG, "sourceBitmapFace == null " + this.currentFaceIndex);
            return null;
        } else {
            this.detectLock.lock();

            try {
                targetFaces = this.faceDetector.detect(bitmapFace, 1);
            }  catch (StFaceException e) {
                e.printStackTrace();
                Log.d(mipsVideoFaceTrackV3.TAG, "mipsImageAttribute: detector.detect failed");
            }

            this.detectLock.unlock();
            if (targetFaces == null) {
                Log.i(TAG, "faces == null " + this.currentFaceIndex);
                return null;
            } else if (targetFaces.length <= 0) {
                Log.i(TAG, "faces.length <= 0 " + this.currentFaceIndex);
                return null;
            } else {
                int ii = 0;

                int detectMaxScoreidx;
                for (detectMaxScoreidx = -1; ii < targetFaces.length; ++ii) {
                    if (!(targetFaces[ii].getScore() < this.verifyScoreThreshold)
                            && targetFaces[ii].getFaceRect().right - targetFaces[ii].getFaceRect().left >= this.faceWidthThreshold
                            && !(targetFaces[ii].getRoll() > this.maxRollAngle)
                            && !(targetFaces[ii].getRoll() < this.minRollAngle)
                            && !(targetFaces[ii].getYaw() > this.maxYawAngle)
                            && !(targetFaces[ii].getYaw() < this.minYawAngle)
                            && !(targetFaces[ii].getPitch() > this.maxPitchAngle)
                            && !(targetFaces[ii].getPitch() < this.minPitchAngle)
                            && this.attributeTracker != null) {
                        this.attrLock.lock();
                        // lastAttrResult is a shared field, so it is reset and read while attrLock
                        // is held or just after it is released.
                        this.lastAttrResult = null;

                        try {
                            this.lastAttrResult = this.attributeTracker.attribute(bitmapFace, targetFaces[ii]);
                        } catch (StFaceException e) {
                            e.printStackTrace();
                        }

                        this.attrLock.unlock();
                        if (this.lastAttrResult != null) {
                            attributeFace = this.lastAttrResult;
                            mipsFaceInfoTrack faceInfoObj1 = new mipsFaceInfoTrack(-1, -1, 0.0F);
                            this.updateTrackAttr(faceInfoObj1, attributeFace, new Rect(targetFaces[ii].getFaceRect().left, targetFaces[ii].getFaceRect().top, targetFaces[ii].getFaceRect().right, targetFaces[ii].getFaceRect().bottom));
                            faceInfoObj.add(faceInfoObj1);
                        }
                    }
                }

                return faceInfoObj;
            }
        }
    }

    /**
     * NV21 form of the Bitmap overload: the frame is read as format 3 with stride width and the
     * current trackOrientation, with the same filters and return values.
     */
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] praw, int width, int height) {
        StFace[] targetFaces = null;
        int faceIdx = -1;
        float detectMaxSocre = 0.001F;
        int faceDetectPassCnt = 0;
        StAttributeResult attributeFace;
        ArrayList faceInfoObj = new ArrayList();
        if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return null;
        } else if (praw == null) {
            Log.i(TAG, "sourceBitmapFace == null " + this.currentFaceIndex);
            return null;
        } else {
            this.detectLock.lock();
            try {
                targetFaces = this.faceDetector.detect(praw, 3, width, height, width, this.trackOrientation);
            }  catch (StFaceException e) {
                e.printStackTrace();
                Log.d(mipsVideoFaceTrackV3.TAG, "mipsImageAttribute: detector.detect failed");
            }

            this.detectLock.unlock();
            if (targetFaces == null) {
                Log.i(TAG, "faces == null " + this.currentFaceIndex);
                return null;
            } else if (targetFaces.length <= 0) {
                Log.i(TAG, "faces.length <= 0 " + this.currentFaceIndex);
                return null;
            } else {
                int ii = 0;

                int detectMaxScoreidx;
                for (detectMaxScoreidx = -1; ii < targetFaces.length; ++ii) {
                    if (!(targetFaces[ii].getScore() < this.verifyScoreThreshold) && targetFaces[ii].getFaceRect().right - targetFaces[ii].getFaceRect().left >= this.faceWidthThreshold) {
                        if (!(targetFaces[ii].getRoll() > this.maxRollAngle) && !(targetFaces[ii].getRoll() < this.minRollAngle)) {
                            if (!(targetFaces[ii].getYaw() > this.maxYawAngle) && !(targetFaces[ii].getYaw() < this.minYawAngle)) {
                                if (!(targetFaces[ii].getPitch() > this.maxPitchAngle) && !(targetFaces[ii].getPitch() < this.minPitchAngle)
                                        && this.attributeTracker != null) {
                                    this.attrLock.lock();
                                    this.lastAttrResult = null;

                                    try {
                                        this.lastAttrResult = this.attributeTracker.attribute(praw, 3, width, height, width, targetFaces[ii]);
                                    } catch (StFaceException e) {
                                        e.printStackTrace();
                                    }

                                    this.attrLock.unlock();
                                    if (this.lastAttrResult != null) {
                                        attributeFace = this.lastAttrResult;
                                        mipsFaceInfoTrack faceInfoObj1 = new mipsFaceInfoTrack(-1, -1, 0.0F);
                                        this.updateTrackAttr(faceInfoObj1, attributeFace, new Rect(targetFaces[ii].getFaceRect().left, targetFaces[ii].getFaceRect().top, targetFaces[ii].getFaceRect().right, targetFaces[ii].getFaceRect().bottom));
                                        faceInfoObj.add(faceInfoObj1);
                                    }
                                }
                            }
                        }
                    }
                }

                return faceInfoObj;
            }
        }
    }

    /**
     * The orientation setters change the value used by the next track or detect call. Calls
     * already running keep the value they started with.
     */
    public void mipsSetTrackLandscape() {
        this.trackOrientation = 1;
    }

    public void mipsSetTrackPortrait() {
        this.trackOrientation = 2;
    }

    public void mipsSetTrackReverseLandscape() {
        this.trackOrientation = 4;
    }

    public void mipsSetTrackReversePortrait() {
        this.trackOrientation = 8;
    }

    /**
     * Called from mipsInit, so age adjustment is always off after init.
     */
    private void resetAgeOffset(Context context) {
        this.ageAdjustEnabled = 0;
    }

    /**
     * The config setters only store the value; mipsInit reads it when it builds the tracker or
     * detector.
     */
    public void mipsSetTrackConfig21() {
        trackConfig = 1114368;
    }

    public void mipsSetTrackConfig106() {
        trackConfig = 1114624;
    }

    public void mipsSetTrackConfig(int config) {
        trackConfig = config;
    }


    public void mipsSetDetectorConfig21() {
        detectorConfig = 4352;
    }

    public void mipsSetDetectorConfig106() {
        detectorConfig = 4608;
    }

    public void mipsSetDetectorConfig(int config) {
        detectorConfig = config;
    }

    /**
     * Called from mipsInit. Afterwards mipsVerifyID trusts the valid state without asking
     * FileUtil.
     */
    private void markValidState(Context context) {
        this.validStateFlag = 1;
    }

}

/*
 * Wraps a face tracking, detection, attribute and feature-search engine for NV21 camera frames and
 * bitmaps behind the mipsVideoFaceTrackBase interface. One of the static mipsFaceSdkCheck
 * overloads must succeed and set licenseActivated before mipsInit will pass the device-licence
 * checks and call startEngines, which builds the engines and starts a worker thread. For each
 * frame, mipsDetectOneFrame tracks faces and keeps them in the slot array faceInfos under
 * trackRwLock. Faces that still lack attributes or a database match are queued in addToDbFaces,
 * together with one snapshot of the frame, and the worker is woken to write its results back into
 * the slots. Each native engine has its own lock (trackLock, detectLock, verifyLock, attrLock),
 * taken only around the engine call. The still-image methods (mipsGetFeature, verifyVipImage,
 * addOneFaceToDB, mipsImageAttribute) use the detector and verifier directly and do not touch the
 * slots.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sensetime.mid.faceapi.FaceAttribute;
import com.sensetime.mid.faceapi.FaceDetect;
import com.sensetime.mid.faceapi.FaceSDKHelper;
import com.sensetime.mid.faceapi.FaceSearch;
import com.sensetime.mid.faceapi.FaceTrack;
import com.sensetime.mid.faceapi.FaceVerify;
import com.sensetime.mid.faceapi.model.FaceAttrInfo;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FaceOrientation;
import com.sensetime.mid.faceapi.model.FaceSearchResult;
import com.sensetime.mid.faceapi.model.MidPixelFormat;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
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
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;


public class mipsVideoFaceTrackV2 extends mipsVideoFaceTrackBase {
    private static final String logTag = mipsVideoFaceTrackV2.class.getSimpleName();

    /**
     * Built in startEngines with its face limit set from maxTrackCount; mipsDetectOneFrame, the
     * four-argument mipsGetFeature and mipsSetMaxFaceTrackCnt use it, always while holding
     * trackLock.
     */
    private FaceTrack faceTracker = null;
    /**
     * Passed to every NV21 track and detect call; mipsSetTrackLandscape sets UP and
     * mipsSetTrackPortrait sets LEFT.
     */
    private FaceOrientation orientation = FaceOrientation.UP;
    /**
     * Added to each new face's roll before the minRoll/maxRoll check in mipsDetectOneFrame only;
     * in portrait it is -90, so a reported roll of 100 is checked as 10 and passes the default ±30
     * range.
     */
    int rollOffset = 0;
    /**
     * Set to 1 by detectLegacyUsbDevice when a matching USB device is attached at start-up;
     * updateTrackAttributes then adds 2 to every reported age.
     */
    int legacyUsbDevice = 0;
    /**
     * Set to 1 by detectOtherUsbDevice; mipsVerifyID then skips FileUtil.getValidState and treats
     * the licence state as valid.
     */
    private int otherUsbDevice = 0;

    private Thread workerThread;
    /**
     * Set by killTread and read by the worker loop, both before and inside its wait monitor; once
     * it is true the worker leaves its loop after the next wake-up.
     */
    boolean threadKilled = false;
    private byte[] frameData;
    private Bitmap faceBitmap;
    public static int fps;
    static boolean initDone = false;

    private boolean trackingEnabled = false;
    FaceAttribute attributeModel;
    private FaceDetect faceDetector = null;

    /**
     * mipsDetectOneFrame refuses a frame with -1 while any of the first five flags is nonzero;
     * faceMatchFlag is not part of that check.
     */
    private int faceMaskFlag, faceFeatureFlag, faceLivenessFlag, idFeatureFlag, keyPointFlag, faceMatchFlag;
    private String faceDbPath;
    /**
     * Holds the attribute result of the face most recently processed by either mipsImageAttribute
     * overload; both overwrite it for each face they accept.
     */
    FaceAttrInfo lastAttrInfo;
    private Bitmap cachedBitmap;
    /**
     * Snapshot of one NV21 frame that the worker reads for a whole batch; mipsDetectOneFrame
     * writes it only while the batch is empty and cacheDisabled is 0, holding the addToDbFaces
     * monitor.
     */
    byte[] frameCopy = null;
    /**
     * 1 while the worker is processing a batch; in that time mipsDetectOneFrame neither copies the
     * frame nor queues faces, and it does not notify the worker.
     */
    int cacheDisabled = 0;
    private byte[] featureBuffer = null;
    private int cachedCount = 0;
    private int cacheIndex = 0;
    private int pendingCount = 0;
    /**
     * Width and height of the frame most recently passed to mipsDetectOneFrame.
     */
    int frameWidth, frameHeight;
    /**
     * Dimensions of the frame held in frameCopy; the worker passes cachedWidth as both the width
     * and the row stride.
     */
    int cachedWidth = 0, cachedHeight = 0;
    /**
     * Extracts and compares features; FaceSearch searches, inserts and deletes against it. Every
     * use is wrapped in verifyLock. Built in startEngines and replaced by mipsVerifyInit.
     */
    FaceVerify faceVerifier = null;
    private int dbFaceCount = 0;
    /**
     * Number of faces counted by the latest mipsDetectOneFrame, both the ones already complete and
     * the ones newly queued; mipsGetFaceCnt returns it.
     */
    private int faceCount = 0;
    private int rawFaceCount = 0;
    private int lastTrackCount = 0;
    /**
     * faceCount from the previous frame; when the new count differs, mipsDetectOneFrame reports a
     * change.
     */
    private int previousFaceCount = 0;
    /**
     * 1 turns on the database search for tracked faces in the worker; it starts at 0, while
     * faceAttrState below starts at 1, so by default only attributes are filled.
     */
    int vipVerifyState = 0;
    int faceAttrState = 1;
    private int keyPointState = 0;


    /**
     * Minimum score from FaceSearch.search or compareFeature that counts as a match, used by the
     * worker, both mipsVerifyInFaceDB overloads and mipsVerifyID; 0.70 by default.
     */
    float similarityThreshold = 0.70f;

    /**
     * Guards faceVerifier and the FaceSearch database (search, insert, delete, compare);
     * addOneFaceToDB holds it across both feature extraction and insert.
     */
    Lock verifyLock = new ReentrantLock();
    /**
     * detectLock guards faceDetector, trackLock guards faceTracker and attrLock guards
     * attributeModel, so the worker and caller threads can use different engines at the same time.
     */
    private Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    Lock attrLock = new ReentrantLock();

    /**
     * Fixed-size table of MAX_FACE_CNT_ONEfRAME track slots, where null means free. Slots are
     * created, updated and removed under trackRwLock, and the same array object is handed to
     * callers by mipsGetFaceInfoDetected.
     */
    mipsFaceInfoTrack[] faceInfos;

    private Thread featureThread;
    /**
     * The worker thread object, which also serves as the monitor for the wait/notify between
     * mipsDetectOneFrame, killTread and the worker.
     */
    Thread addToDbThread;
    /**
     * Created by initPauseLock in startEngines; pauseWorker, resumeWorker, waitIfPaused and
     * isPaused all synchronize on it, so it must exist before any of them is called.
     */
    private Object pauseMonitor;
    /**
     * Guards the entries of faceInfos; the accessors below take the read lock to look and the
     * write lock to change a slot.
     */
    private ReadWriteLock trackRwLock = new ReentrantReadWriteLock();

    private boolean paused;
    /**
     * When 1, every rect update of an already tracked face counts as a change in
     * mipsDetectOneFrame.
     */
    int refreshRectEnabled = 0;
    /**
     * When 1, the worker recomputes attributes even for slots whose flgSetAttr is already 1, and
     * mipsDetectOneFrame re-queues those faces.
     */
    int refreshAttrEnabled = 0;
    /**
     * When 1, the VIP conditions in mipsDetectOneFrame and the worker are decided by the slot's
     * database index instead of its VIP flag.
     */
    int refreshVipEnabled = 0;
    /**
     * Return value of mipsDetectOneFrame: 1 when anything a caller reads from the slots or the
     * face count may have changed.
     */
    int resultChanged;
    int processedFlag;
    /**
     * Loop cursor of mipsDetectOneFrame, kept as a field; mipsImageAttribute only prints it in log
     * messages.
     */
    int faceIndex;
    /**
     * Feature extracted by the latest addOneFaceToDB(mipsFaceVipDB) call and inserted into the
     * database.
     */
    byte[] insertFeature = null;
    byte[] spareBuffer = null;
    /**
     * Allocated in initArrays with maxBitmapCount slots and returned by mipsGetFaceBitmap; this
     * class only allocates it.
     */
    Bitmap[] faceBitmaps;
    int maxBitmapCount = 10000;
    int dbLoadCount = 0;

    /**
     * Pose limits in degrees for new tracks in mipsDetectOneFrame and for still images in
     * addOneFaceToDB and mipsImageAttribute; each setter makes its range symmetric around 0.
     */
    private float maxYaw = 30f;
    private float minYaw = -30f;
    private float maxPitch = 25f;
    private float minPitch = -25f;
    private float maxRoll = 30f;
    private float minRoll = -30f;
    /**
     * Alignment-score cutoff for tracking and the four-argument mipsGetFeature; startEngines
     * replaces the initial 9.9 with defaultScoreThreshold (0.99).
     */
    private float faceScoreThreshold = 9.9f;
    private float trackScoreThreshold = 9.9f;
    private float defaultScoreThreshold = 0.99f;
    /**
     * Pose limits used only by verifyVipImage; the VIP angle setters of this class leave them
     * unchanged, so they stay at ±25, ±20 and ±20.
     */
    float vipMaxYaw = 25f;
    float vipMinYaw = -25f;
    float vipMaxPitch = 20f;
    float vipMinPitch = -20f;
    float vipMaxRoll = 20f;
    float vipMinRoll = -20f;
    /**
     * Replaced by defaultVipScore in startEngines and otherwise only read and written through its
     * getter and setter.
     */
    float vipScoreThreshold = 9.9f;
    private float spareScoreThreshold = 9.9f;
    private float defaultVipScore = 0.99f;
    /**
     * Alignment-score cutoff for still-image detection: the detector-based mipsGetFeature
     * overloads, verifyVipImage, addOneFaceToDB and mipsImageAttribute.
     */
    private float verifyScoreThreshold = 0.8f;
    /**
     * Face limit handed to the tracker by startEngines and mipsSetMaxFaceTrackCnt.
     */
    private int maxTrackCount = 4;
    private int minFaceWidthDefault = 80;
    /**
     * faceWidthLimit and minFaceWidth are both set by mipsSetFaceWidthThrehold. In mipsGetFeature
     * a width below minFaceWidth is rejected, but a face is chosen only if its width is strictly
     * above faceWidthLimit, so with both at 90 a 90-pixel face passes the filter yet is never
     * chosen; 91 is needed.
     */
    int faceWidthLimit = 90;
    private int minFaceWidth = 90;
    /**
     * Single licence file tried first by mipsInit; a non-null licFileName argument replaces it.
     */
    private String licensePath = "/sdcard/mipsLic/mipsAi.lic";

    /**
     * Licence list file tried second, and directory of .lic files scanned third, by mipsInit.
     */
    private String systemLicensePath = "/system/smdt/mipslist1.lic";
    private String systemLicenseListPath = "/system/smdt/mipslist";

    /**
     * File names used by the licence helpers; activationLicenseName is read from the app's files
     * directory after FileUtil.copyModelAndLicenseFile.
     */
    private static String licenseDirName = "mipsLic";
    private static String licenseFileName = "mipsAi.lic";
    private static String activationLicenseName = "license.lic";
    private static String attributeModelName = "attribute.model";
    private static String verifyModelName = "verify.model";
    /**
     * Static state shared by every instance: set by activateSdkLicense and initSdkLicense;
     * mipsInit returns -1 unless it is true.
     */
    private static boolean licenseActivated = false;
    /**
     * 2 when the system native library file exists, otherwise 1; written by detectSdkVersion at
     * the start of each mipsFaceSdkCheck.
     */
    private static int cvfaceVersion = 2;
    /**
     * Batch of cloned FaceInfo objects queued for the worker; its monitor also guards
     * cacheDisabled, frameCopy and the cached dimensions.
     */
    List<FaceInfo> addToDbFaces = new ArrayList<>();
    private List<FaceInfo> cachedFaces = new ArrayList<>();


    private int[] keyCodeA = {0x64ab};
    private int[] keyCodeB = {0x0c45};
    /**
     * Only written by mipsEnableVipFastMod and mipsDisableVipFastMod and read by
     * mipsGetVipFastMod.
     */
    private int vipFastMode = 1;


    /**
     * Allocates new slot and bitmap arrays; every slot starts null, which getIdxInArray and
     * createTrack treat as free. Calling it again discards all tracks.
     */
    private void initArrays() {

        faceInfos = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        faceBitmaps = new Bitmap[maxBitmapCount];

        for (int indices = 0; indices < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; indices++) {
            faceInfos[indices] = null;
        }
    }

    /**
     * Builds the attribute engine used by the worker and by mipsImageAttribute, always under
     * attrLock.
     */
    private void createFaceAttribute() {
        attributeModel = new FaceAttribute();
    }


    /**
     * Replaces faceVerifier with a new engine; startEngines and mipsVerifyInit both call it.
     */
    private void createFaceVerifier() {

        faceVerifier = new FaceVerify();
        if (faceVerifier == null) {
            return;
        }
    }


    /**
     * Returns the slot's flgSetAttr under the read lock, or -1 for an index outside the table or
     * an empty slot; a value of 1 means attributes are already filled.
     */
    private int getTrackAttrFlag(int trackIdx) {
        int flag = -1;

        trackRwLock.readLock().lock();

        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            if (faceInfos[trackIdx] != null) {
                flag = faceInfos[trackIdx].flgSetAttr;
            }

        } else {
            flag = -1;
        }

        trackRwLock.readLock().unlock();


        return flag;
    }


    /**
     * Scans the first trackCnt slots for the one holding tracker id trackId and returns its index,
     * or -1 when none matches or trackCnt is 0 or less. Every caller passes MAX_FACE_CNT_ONEfRAME,
     * and trackCnt must not exceed the table length. Example: id 7 held in slot 2 returns 2. Each
     * return path releases the read lock first.
     */
    private int findTrackIndex(int trackId, int trackCnt) {
        int indices = trackCnt;
        trackRwLock.readLock().lock();

        if (indices <= 0) {
            trackRwLock.readLock().unlock();

            return -1;
        }
        for (int faceIdx = 0; faceIdx < trackCnt; faceIdx++) {


            if (faceInfos[faceIdx] != null) {

                if (trackId == faceInfos[faceIdx].FaceTRrackID) {
                    trackRwLock.readLock().unlock();

                    return faceIdx;
                }
            }
        }

        trackRwLock.readLock().unlock();

        return -1;
    }

    /**
     * Returns the slot's flgSetVIP, which setTrackVerifyResult sets to 1 on a match; -1 for an
     * index outside the table or an empty slot.
     */
    private int getTrackVipFlag(int trackIdx) {
        int flag = -1;
        trackRwLock.readLock().lock();

        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            if (faceInfos[trackIdx] != null) {
                flag = faceInfos[trackIdx].flgSetVIP;
            }
        } else {
            flag = -1;
        }
        trackRwLock.readLock().unlock();

        return flag;
    }

    /**
     * Returns the slot's FaceIdxDB, or -1 for an empty slot and -2 for an index outside the table;
     * the worker tests the result with > 0 and mipsDetectOneFrame with >= 0.
     */
    private int getTrackDbIndex(int trackIdx) {
        int dbIndex = -1;
        trackRwLock.readLock().lock();

        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            if (faceInfos[trackIdx] != null) {
                dbIndex = faceInfos[trackIdx].FaceIdxDB;
            }
        } else {
            trackRwLock.readLock().unlock();

            return -2;
        }
        trackRwLock.readLock().unlock();

        return dbIndex;
    }

    /**
     * Returns 1 if any slot had its attribute or verify change flag set, and clears those flags,
     * so each result written by the worker is reported once by mipsDetectOneFrame; 0 when nothing
     * changed.
     */
    private int consumeChangedFlags() {
        int flag = 0;
        trackRwLock.readLock().lock();

        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if (faceInfos[idx] != null) {
                if (faceInfos[idx].flgAttrChanged == 1) {
                    flag = 1;
                    faceInfos[idx].flgAttrChanged = 0;
                }
                if (faceInfos[idx].flgVerifyChanged == 1) {
                    flag = 1;
                    faceInfos[idx].flgVerifyChanged = 0;
                }
            }
        }
        trackRwLock.readLock().unlock();
        return flag;
    }


    /**
     * Runs on the worker thread after a search; the slot may have been freed and reused for
     * another face since the face was queued, so the result is written only if the slot still
     * holds the same tracker id, otherwise it is only logged.
     */
    final void setTrackVerifyResult(int trackIdx, int flgSetVIP, int idx, int trackId, float mfaceSimilarity) {
        int flag = -1;
        trackRwLock.writeLock().lock();

        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            if (faceInfos[trackIdx] != null) {


                if (trackId != faceInfos[trackIdx].FaceTRrackID) {
                    Log.i(logTag, "[setflgSetVIP]face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfos[trackIdx].FaceTRrackID);
                } else {
                    faceInfos[trackIdx].flgSetVIP = flgSetVIP;
                    faceInfos[trackIdx].FaceIdxDB = idx;
                    faceInfos[trackIdx].flgVerifyChanged = 1;
                    faceInfos[trackIdx].mfaceSimilarity = mfaceSimilarity;
                }


            }
        } else {
            trackRwLock.writeLock().unlock();

            return;
        }
        trackRwLock.writeLock().unlock();

        return;
    }


    /**
     * Frees every slot whose flgInUse is 0; mipsDetectOneFrame calls it after its pass so that the
     * tracks it did not mark in use during that frame are dropped.
     */
    private void removeUnusedTracks() {
        trackRwLock.writeLock().lock();

        for (int indices = 0; indices < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; indices++) {
            if (faceInfos[indices] != null) {
                if (faceInfos[indices].flgInUse == 0) {
                    faceInfos[indices] = null;
                }
            }
        }
        trackRwLock.writeLock().unlock();

    }


    /**
     * Puts a new record for tracker id faceIdx in the slot, replacing whatever was there; an index
     * outside the table is ignored.
     */
    private void createTrack(int trackIdx, int faceIdx) {

        trackRwLock.writeLock().lock();

        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            faceInfos[trackIdx] = new mipsFaceInfoTrack(faceIdx, -1, 0f);

        }
        trackRwLock.writeLock().unlock();

    }


    /**
     * Copies the four edges into the slot's own Rect instead of keeping the tracker's Rect object;
     * returns -1 for an empty slot or an index outside the table, 0 otherwise.
     */
    private int updateTrackRect(int trackIdx, FaceInfo face) {
        trackRwLock.writeLock().lock();


        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            if (faceInfos[trackIdx] == null) {
                Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + trackIdx + "]:" + " null");
                trackRwLock.writeLock().unlock();
                return -1;
            }


            faceInfos[trackIdx].faceRect.top = face.faceRect.top;
            faceInfos[trackIdx].faceRect.bottom = face.faceRect.bottom;
            faceInfos[trackIdx].faceRect.left = face.faceRect.left;
            faceInfos[trackIdx].faceRect.right = face.faceRect.right;


        } else {
            trackRwLock.writeLock().unlock();
            return -1;
        }

        trackRwLock.writeLock().unlock();
        return 0;
    }


    /**
     * Copies every attribute into the slot only if it still holds tracker id faceIdx, because the
     * worker's result can arrive after the slot has been reused. Setting flgSetAttr stops
     * recomputation unless refresh is on, and flgAttrChanged is later picked up by
     * consumeChangedFlags. With legacyUsbDevice set, an age of 30 is stored as 32. Returns -1 when
     * nothing is written.
     */
    private int updateTrackAttributes(int trackIdx, int faceIdx, FaceAttrInfo attr) {
        trackRwLock.writeLock().lock();


        if ((trackIdx >= 0) && (trackIdx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {


            if (faceInfos[trackIdx] == null) {
                Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + trackIdx + "]:" + " null");
                trackRwLock.writeLock().unlock();
                return -1;
            }

            if (faceIdx != faceInfos[trackIdx].FaceTRrackID) {

                Log.i(logTag, "face not existtrackID: " + faceIdx + "FaceTRrackID: " + faceInfos[trackIdx].FaceTRrackID);
                trackRwLock.writeLock().unlock();
                return -1;
            }

            faceInfos[trackIdx].age = attr.getAge();

            if (legacyUsbDevice == 1) {
                faceInfos[trackIdx].age = faceInfos[trackIdx].age + 2;
            }

            faceInfos[trackIdx].isMale = attr.getSexScore();
            faceInfos[trackIdx].attrActive = attr.getAttrActive();

            faceInfos[trackIdx].isEyeGlass = attr.isEyeGlass();
            faceInfos[trackIdx].isSunGlass = attr.isSunGlass();
            faceInfos[trackIdx].isSmile = attr.isSmile();
            faceInfos[trackIdx].isMask = attr.isMask();
            faceInfos[trackIdx].race = attr.getRace();
            faceInfos[trackIdx].isEyeOpen = attr.isEyeOpen();
            faceInfos[trackIdx].isMoutnOpen = attr.isMouthOpen();
            faceInfos[trackIdx].isBeard = attr.isBeard();


            faceInfos[trackIdx].isAngry = attr.isAngry();
            faceInfos[trackIdx].isCalm = attr.isCalm();
            faceInfos[trackIdx].isConfused = attr.isConfused();
            faceInfos[trackIdx].isDisgust = attr.isDisgust();
            faceInfos[trackIdx].isHappy = attr.isHappy();
            faceInfos[trackIdx].isSad = attr.isSad();
            faceInfos[trackIdx].isScared = attr.isScared();
            faceInfos[trackIdx].isSuprised = attr.isSuprised();
            faceInfos[trackIdx].isSquint = attr.isSquint();
            faceInfos[trackIdx].isScream = attr.isScream();


            faceInfos[trackIdx].flgSetAttr = 1;
            faceInfos[trackIdx].flgAttrChanged = 1;

        } else {
            trackRwLock.writeLock().unlock();

            return -1;
        }

        trackRwLock.writeLock().unlock();

        return 0;
    }


    /**
     * 授权文件验证
     */
    private int verifyLicense(String licPath) {
        // Returns 0 when FaceSDKHelper.initLicense accepts the path and -1 otherwise, logging the
        // SDK's result code.
        int resultCode = FaceSDKHelper.initLicense(licPath);
        if (resultCode != 0) {

            Log.i(logTag, "mipsLicenseVerify: failed" + ": " + resultCode);
            return -1;
        }
        Log.i(logTag, "mipsLicenseVerify" + ":success");

        return 0;
    }


    /**
     * Copies the bundled model and licence files into the app's files directory, reads the licence
     * text and asks FaceSDKHelper.activateLicense for a signed code. A non-empty code sets
     * licenseActivated and is returned, so the caller can keep it and pass it to the int-returning
     * mipsFaceSdkCheck later; any failure returns null.
     */
    private static String activateSdkLicense(Context context) {

        String code = null;
        FileUtil.copyModelAndLicenseFile(context);
        String path = context.getFilesDir().getAbsolutePath();
        String myLic = FileUtil.readFileFromSDCard2(path + "/" + activationLicenseName);
        if (myLic == null) {
            return null;
        } else if (TextUtils.isEmpty(myLic)) {
            Log.i(logTag, "license file is empty!");
            return null;
        }
        code = FaceSDKHelper.activateLicense(myLic);
        Log.i(logTag, "signedCode length:" + (code == null ? 0 : code.length()));
        if (!TextUtils.isEmpty(code)) {
            licenseActivated = true;
        } else {
            licenseActivated = false;
            Log.i(logTag, "init license failed");
            return null;
        }

        return code;


    }


    /**
     * Reads the same licence text and, only while licenseActivated is false, initialises the SDK
     * with that text and a signed code from an earlier activation. Returns 0 on success or when
     * already activated, and -1 when the file is missing or empty or the SDK rejects it.
     */
    private static int initSdkLicense(Context context, String code) {

        FileUtil.copyModelAndLicenseFile(context);
        String path = context.getFilesDir().getAbsolutePath();
        String myLic = FileUtil.readFileFromSDCard2(path + "/" + activationLicenseName);
        if (myLic == null) {
            return -1;
        } else if (TextUtils.isEmpty(myLic)) {
            Log.i(logTag, "license file is empty!");
            return -1;
        }

        if (!licenseActivated) {
            Log.i(logTag, "signedCode cache length:" + (code == null ? 0 : code.length()));
            int resultCode = FaceSDKHelper.initLicense(myLic, code);
            Log.i(logTag, "init result:" + resultCode);

            if (resultCode != 0) {
                licenseActivated = false;
                Log.i(logTag, "license check failed! resultCode: "
                        + resultCode);
                return -1;
            } else {
                licenseActivated = true;
                Log.i(logTag, "init license success");

            }
        }
        return 0;
    }


    /**
     * Chooses the library generation from whether the system library file exists and stores it in
     * the static cvfaceVersion.
     */
    private static int detectSdkVersion() {
        File library2 = new File("/system/lib/libjni_mid_cvface_api.so");

        if (library2.exists()) {
            cvfaceVersion = 2;
        } else {
            cvfaceVersion = 1;
        }


        return cvfaceVersion;

    }

    /**
     * Tries initSdkLicense up to five times and stops at the first result of 0 or more; after five
     * failures it returns the last -1.
     */
    public static int mipsFaceSdkCheck(Context ctx, String signedCode) {

        detectSdkVersion();

        int loops = 5;

        int result = -1;

        while (loops > 0) {
            loops--;
            result = initSdkLicense(ctx, signedCode);
            if (result >= 0) {
                break;
            }
            Log.i(logTag, "=============[mipsFaceSdkCheck] retry");


        }
        return result;
    }

    /**
     * Tries activation up to five times and returns the first non-null signed code, or null after
     * five failures.
     */
    public static String mipsFaceSdkCheck(Context ctx) {

        detectSdkVersion();

        int loops = 5;

        String result = null;

        while (loops > 0) {
            loops--;

            result = activateSdkLicense(ctx);
            if (result != null) {
                break;
            }
            Log.i(logTag, "=============[mipsFaceSdkCheck] retry");


        }
        return result;
    }


    /**
     * Builds nothing; the engines, slots and worker exist only after mipsInit reaches
     * startEngines.
     */
    public mipsVideoFaceTrackV2() {


    }


    /**
     * Must run before any of the pause helpers below, because they all synchronize on
     * pauseMonitor.
     */
    private void initPauseLock() {

        pauseMonitor = new Object();
        paused = false;
    }

    /**
     * Only sets the flag; a thread blocks when it next calls waitIfPaused and wakes on
     * resumeWorker's notifyAll.
     */
    private void pauseWorker() {
        synchronized (pauseMonitor) {
            paused = true;

        }
    }

    private void resumeWorker() {
        synchronized (pauseMonitor) {
            paused = false;
            pauseMonitor.notifyAll();
        }
    }

    private void waitIfPaused() {
        synchronized (pauseMonitor) {
            if (paused) {
                try {
                    pauseMonitor.wait();
                } catch (Exception e) {
                    Log.v("thread", "fails");
                }
            }
        }
    }

    private boolean isPaused() {
        synchronized (pauseMonitor) {
            if (paused) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Scans the directory's entries and skips sub-directories and names without a non-empty
     * extension after the last dot, checking only those whose extension is exactly "lic".
     * Examples: "a.lic" is checked, while "a.lic.bak" and "a." are skipped. Returns true at the
     * first file Auth.startAuthList accepts, and false when the directory cannot be listed or no
     * file passes.
     */
    private boolean hasValidLicenseInDir(String path) {

        File dirFile = new File(path);
        if (dirFile == null) {
            return false;
        }
        File[] fileList = dirFile.listFiles();
        if (fileList == null) {
            return false;
        }

        for (int fileIdx = 0; fileIdx < fileList.length; fileIdx++) {
            String name;
            String format;
            int dotIdx;
            name = fileList[fileIdx].getName();

            if (name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                continue;
            }

            if (fileList[fileIdx].isDirectory()) {
                continue;
            }


            dotIdx = name.lastIndexOf('.');
            if (dotIdx > -1 && dotIdx < (name.length() - 1)) {
                format = name.substring(dotIdx + 1);
            } else {
                continue;
            }


            if (!format.equals("lic")) {
                continue;
            }


            if (Auth.startAuthList(fileList[fileIdx].getAbsolutePath())) {

                return true;
            }


        }
        return false;
    }

    /**
     * Returns -1 without doing anything else.
     */
    public int mipsAt24Init(Context context) {

        return -1;

    }


    /**
     * Tries the licence sources in order, each only when the earlier ones failed: the single file,
     * then the system list file, then the directory. Returns -7 when none is accepted, and -1 when
     * the static SDK licence is not yet active. Otherwise it returns the result of startEngines,
     * which is 0 on success.
     */
    @Override
    public int mipsInit(Context context, String licFileName) {

        boolean authResultSingle = false;
        boolean authResultList = false;
        boolean authResultFolder = false;


        if (licFileName != null) {
            licensePath = licFileName;
        }

        if (FileUtil.fileIsExists(licensePath)) {
            authResultSingle = Auth.startAuth(licensePath);
        }


        if (FileUtil.fileIsExists(systemLicensePath) && (!authResultSingle)) {
            authResultList = Auth.startAuthList(systemLicensePath);

        }

        if (!authResultSingle && !authResultList) {
            authResultFolder = hasValidLicenseInDir(systemLicenseListPath);
        }

        //no license files found
        if (!authResultSingle && !authResultList && !authResultFolder) {


            return -7;
        }


        // Copies the licence file into external storage when FileUtil decides it is needed, after
        // a device licence has passed.
        FileUtil.copyFileIfNeed(context, licenseFileName, Environment.getExternalStorageDirectory());


        if (!licenseActivated) {

            return -1;
        }


        return startEngines(context);
    }

    /**
     * Builds the engines and starts the worker; mipsInit calls it once the licence checks have
     * passed.
     */
    private int startEngines(Context context) {
        // The USB flags are set once here; a device attached after start-up is not seen.
        detectLegacyUsbDevice(context);
        detectOtherUsbDevice(context);


        faceTracker = new FaceTrack();
        if (faceTracker == null) {

            return -2;
        } else {
            faceTracker.setFaceLimit(maxTrackCount);
        }


        // Built before the thread starts, because the worker calls faceVerifier and attributeModel
        // without checking them for null.
        createFaceVerifier();

        faceDetector = new FaceDetect();

        if (faceDetector == null) {

            return -3;
        }


        createFaceAttribute();


        // The slots and the pause monitor must exist before the worker starts and before the first
        // frame, since both index faceInfos.
        initArrays();
        initPauseLock();
        // Lowers the face score cutoff from 9.9 to 0.99; before this point the tracking paths
        // reject every face whose alignment score is below 9.9.
        faceScoreThreshold = defaultScoreThreshold;
        vipScoreThreshold = defaultVipScore;


        // worker thread: fills in attributes and VIP search results for the faces queued by mipsDetectOneFrame
        threadKilled = false;
        addToDbThread = new Thread() {
            public void run() {

                // killTread sets threadKilled and then notifies, so the loop ends after that
                // wake-up. The flag is checked again under the monitor, so a kill that comes
                // before the wait is not missed.
                while (!threadKilled) {

                    try {
                        synchronized (this) {
                            if (!threadKilled) {
                                wait();
                            }
                        }
                    } catch (Exception e) {
                        Log.v("thread", "fails");

                    }

                    // no new faces are queued while the current batch is processed
                    synchronized (addToDbFaces) {
                        cacheDisabled = 1;
                    }

                    // A face whose track was dropped after it was queued has no slot any more and
                    // is skipped.
                    for (int faceIdx = 0; faceIdx < addToDbFaces.size(); faceIdx++) {
                        FaceInfo face = addToDbFaces.get(faceIdx);
                        int trackIdx = findTrackIndex(face.id, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (trackIdx < 0) {
                            continue;
                        }

                        // Attributes are computed when the feature is on and the slot lacks them,
                        // or whenever refresh is on; the shared snapshot is read with cachedWidth
                        // as the stride.
                        if ((faceAttrState == 1)
                                && ((getTrackAttrFlag(trackIdx) != 1) || (refreshAttrEnabled == 1))) {
                            attrLock.lock();
                            FaceAttrInfo attrInfo = attributeModel.attribute(frameCopy, MidPixelFormat.NV21,
                                    cachedWidth, cachedHeight, cachedWidth, face);
                            attrLock.unlock();
                            if (attrInfo != null) {
                                updateTrackAttributes(trackIdx, face.id, attrInfo);
                            }
                        }

                        // Searches unless the face is already matched with refresh off, or refresh
                        // is on and the slot's database index is above 0. Example: vipVerifyState
                        // 1, refreshVipEnabled 0, flgSetVIP 0 gives a search; once flgSetVIP is 1
                        // the face is skipped.
                        if ((vipVerifyState == 1)
                                && !((getTrackVipFlag(trackIdx) == 1 && refreshVipEnabled == 0)
                                || (refreshVipEnabled == 1 && getTrackDbIndex(trackIdx) > 0))) {
                            verifyLock.lock();
                            byte[] feature = faceVerifier.getFeature(frameCopy, MidPixelFormat.NV21,
                                    cachedWidth, cachedHeight, cachedWidth, face);
                            FaceSearchResult searchResult = null;
                            if (feature != null) {
                                searchResult = FaceSearch.search(faceVerifier, feature);
                            }
                            verifyLock.unlock();

                            // Only a score at or above similarityThreshold is recorded; below it
                            // the slot stays unmatched, so the face is queued again on a later
                            // frame and searched anew.
                            if ((searchResult != null) && (searchResult.score >= similarityThreshold)) {
                                setTrackVerifyResult(trackIdx, 1, searchResult.userID, face.id, searchResult.score);
                            }
                        }
                    }

                    // The clear and the re-enable happen under one monitor, so mipsDetectOneFrame
                    // next sees an empty batch with cacheDisabled 0 and takes a fresh frame
                    // snapshot for its first face.
                    synchronized (addToDbFaces) {
                        addToDbFaces.clear();
                        cacheDisabled = 0;
                    }
                }
            }
        };
        addToDbThread.start();


        return 0;
    }

    /**
     * Returns 0 and builds nothing; only the two-argument mipsInit starts the engines.
     */
    @Override
    public int mipsInit(Context context, int workMode, int usbCamera, String licFileName, int seInfoIndex) {

        return 0;
    }

    /**
     * Returns 0 and builds nothing; only the two-argument mipsInit starts the engines.
     */
    @Override
    public int mipsInit(Context context, String technology, int seInfoIndex) {

        return 0;
    }

    /**
     * Uses the tracker, not the detector, so the result's ID is a tracker id. Faces below
     * faceScoreThreshold or narrower than minFaceWidth are dropped, and the widest face wider than
     * faceWidthLimit is chosen. Example: widths 120 and 150 both passing gives the 150-pixel face.
     * The feature is extracted only when blurFlag is 0 and is null otherwise. Returns null when no
     * face qualifies.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] imgnv21, int imgWidth, int imgHeight, int blurFlag) {
        if (imgnv21 == null) return null;


        FaceInfo bestFaces = null;

        int bestFacesValidCnt = 0;
        int width = imgWidth;
        int height = imgHeight;
        int bestFaceIdx = -1;
        int bestFaceMaxWidth = 0;

        FaceInfo[] faces;

        trackLock.lock();

        // The stride passed is the frame width, so the frame must be a tightly packed NV21 buffer.
        faces = faceTracker.track(imgnv21, MidPixelFormat.NV21, width, height, width, orientation);
        trackLock.unlock();

        if ((faces == null) || (faces.length <= 0)) {
            return null;
        }

        for (int faceIdx = 0; faceIdx < faces.length; faceIdx++) {
            if (faces[faceIdx].alignmentScore < faceScoreThreshold) {
                continue;
            }


            if (faces[faceIdx].faceRect.width() < minFaceWidth) {
                continue;
            }

            bestFacesValidCnt++;

            if (faces[faceIdx].faceRect.width() > bestFaceMaxWidth) {
                if (faces[faceIdx].faceRect.width() > faceWidthLimit) {
                    bestFaceMaxWidth = faces[faceIdx].faceRect.width();
                    bestFaceIdx = faceIdx;
                }


            }

        }


        if (bestFaceIdx >= 0) {
            bestFaces = faces[bestFaceIdx];

        } else {
            return null;
        }

        mipsFaceFeature faceResult = new mipsFaceFeature(null, bestFaces.faceRect);
        faceResult.mScore = bestFaces.alignmentScore;
        faceResult.ID = bestFaces.id;
        faceResult.mYaw = bestFaces.yaw;
        faceResult.mPitch = bestFaces.pitch;
        faceResult.mRoll = bestFaces.roll;

        if (blurFlag == 0) {
            verifyLock.lock();
            byte[] faceFeature = faceVerifier.getFeature(imgnv21, MidPixelFormat.NV21, width, height, width, faces[bestFaceIdx]);
            verifyLock.unlock();

            faceResult.mfaceFeature = faceFeature;
        }


        return faceResult;
    }


    /**
     * Uses the detector and verifyScoreThreshold, then always extracts a feature of the widest
     * qualifying face with the frame width as stride; returns null when the image is null or no
     * face qualifies.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] imgnv21, int imgWidth, int imgHeight) {
        if (imgnv21 == null) return null;
        FaceInfo bestFaces = null;

        int bestFacesValidCnt = 0;
        int width = imgWidth;
        int height = imgHeight;
        int bestFaceIdx = -1;
        int bestFaceMaxWidth = 0;


        FaceInfo[] faces;
        detectLock.lock();

        faces = faceDetector.detect(imgnv21, MidPixelFormat.NV21, width, height, width, orientation);
        detectLock.unlock();


        if ((faces == null) || (faces.length <= 0)) {
            return null;
        }

        for (int faceIdx = 0; faceIdx < faces.length; faceIdx++) {
            if (faces[faceIdx].alignmentScore < verifyScoreThreshold) {
                continue;
            }


            if (faces[faceIdx].faceRect.width() < minFaceWidth) {
                continue;
            }

            bestFacesValidCnt++;

            if (faces[faceIdx].faceRect.width() > bestFaceMaxWidth) {


                if (faces[faceIdx].faceRect.width() > faceWidthLimit) {
                    bestFaceMaxWidth = faces[faceIdx].faceRect.width();
                    bestFaceIdx = faceIdx;
                }


            }

        }

        if (bestFaceIdx >= 0) {
            bestFaces = faces[bestFaceIdx];

        } else {
            return null;
        }

        verifyLock.lock();
        byte[] faceFeature = faceVerifier.getFeature(imgnv21, MidPixelFormat.NV21, width, height, width, faces[bestFaceIdx]);
        verifyLock.unlock();
        mipsFaceFeature faceResult = new mipsFaceFeature(faceFeature, bestFaces.faceRect);
        faceResult.mScore = bestFaces.alignmentScore;
        faceResult.ID = bestFaces.id;
        faceResult.mYaw = bestFaces.yaw;
        faceResult.mPitch = bestFaces.pitch;
        faceResult.mRoll = bestFaces.roll;


        return faceResult;
    }

    //get features from bitmap; skipScoreCheck also skips the width check
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap, boolean skipScoreCheck) {
        // When skipScoreCheck is true, every detected face qualifies, but a face still has to be
        // wider than faceWidthLimit to be chosen.
        if (bitmap == null) return null;

        FaceInfo bestFaces = null;

        int bestFacesValidCnt = 0;

        int bestFaceIdx = -1;
        int bestFaceMaxWidth = 0;

        FaceInfo[] faces;

        detectLock.lock();
        faces = faceDetector.detect(bitmap);
        detectLock.unlock();


        if ((faces == null) || (faces.length <= 0)) {
            return null;
        }

        for (int indices = 0; indices < faces.length; indices++) {
            if ((skipScoreCheck == false) && (faces[indices].alignmentScore < verifyScoreThreshold)) {
                continue;
            }


            if ((skipScoreCheck == false) && (faces[indices].faceRect.width() < minFaceWidth)) {
                continue;
            }

            bestFacesValidCnt++;

            if (faces[indices].faceRect.width() > bestFaceMaxWidth) {

                if (faces[indices].faceRect.width() > faceWidthLimit) {
                    bestFaceMaxWidth = faces[indices].faceRect.width();
                    bestFaceIdx = indices;
                }


            }

        }

        if (bestFaceIdx >= 0) {
            bestFaces = faces[bestFaceIdx];

        } else {
            return null;
        }


        // The feature is taken from the bitmap with the chosen face's landmarks; the result's ID
        // is the detector's face id.
        verifyLock.lock();
        byte[] faceFeature = faceVerifier.getFeature(bitmap, faces[bestFaceIdx]);
        verifyLock.unlock();
        mipsFaceFeature faceResult = new mipsFaceFeature(faceFeature, bestFaces.faceRect);
        faceResult.mScore = bestFaces.alignmentScore;
        faceResult.ID = bestFaces.id;
        faceResult.mYaw = bestFaces.yaw;
        faceResult.mPitch = bestFaces.pitch;
        faceResult.mRoll = bestFaces.roll;


        return faceResult;
    }

    //get features from bitmap
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap) {

        // Same as the two-argument form with the score and width filters applied.
        return mipsGetFeature(bitmap, false);

    }


    /**
     * Returns 0.0001 when either feature is null, which is below any positive similarity
     * threshold, so a missing feature counts as a mismatch.
     */
    private float compareFeatures(byte[] feature1, byte[] feature2) {
        float score = 0.0001f;
        if ((feature1 != null) && (feature2 != null)) {
            verifyLock.lock();
            score = faceVerifier.compareFeature(feature1, feature2);

            verifyLock.unlock();

        }
        return score;
    }


    /**
     * Replaces the verifier engine with a fresh one; database calls go through FaceSearch with the
     * new engine afterwards.
     */
    @Override
    public void mipsVerifyInit() {

        createFaceVerifier();

    }

    /**
     * Finds the best face with the three-argument mipsGetFeature and searches the database for its
     * feature. Returns -1 for a null argument, -2 when no face is found, the matched user id when
     * the score reaches similarityThreshold, and -3 otherwise.
     */
    @Override
    public int mipsVerifyInFaceDB(byte[] feature, int length, int searchType) {
        FaceSearchResult verifyRet = null;
        int idRef[] = new int[4];
        float scorRef[] = new float[4];
        if (feature == null) {
            return -1;
        }
        mipsFaceFeature retFea = mipsGetFeature(feature, length, searchType);
        if (retFea == null) {
            return -2;
        }


        verifyLock.lock();
        verifyRet = FaceSearch.search(faceVerifier, retFea.mfaceFeature);
        verifyLock.unlock();


        if (verifyRet != null) {
            if (verifyRet.score >= similarityThreshold) {
                return verifyRet.userID;
            }
            return -3;

        }

        return -3;

    }

    /**
     * Searches with a feature already extracted. Returns -1 for a null argument, -2 when it
     * carries no feature, the user id when the score reaches similarityThreshold, and -3
     * otherwise.
     */
    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature retFeature) {
        FaceSearchResult verifyRet = null;

        if (retFeature == null) return -1;
        if (retFeature.mfaceFeature == null) return -2;

        verifyLock.lock();
        verifyRet = FaceSearch.search(faceVerifier, retFeature.mfaceFeature);
        verifyLock.unlock();


        if (verifyRet != null) {
            if (verifyRet.score >= similarityThreshold) {
                return verifyRet.userID;
            }
            return -3;

        }
        return -3;

    }


    /**
     * Compares the best face of the camera frame with the best face of the ID photo. Returns 1
     * when the score reaches similarityThreshold and the licence state is valid, 0 otherwise, -1
     * for null inputs, -2 when the frame has no qualifying face and -3 when the photo has none.
     */
    @Override
    public int mipsVerifyID(byte[] imgnv21, int imgWidth, int imgHeight, Bitmap idFaceImg) {

        float score = 0.001f;
        boolean isLicenseValid = true;

        if ((imgnv21 == null) || (idFaceImg == null)) return -1;

        if (otherUsbDevice == 0) {
            isLicenseValid = FileUtil.getValidState();
        }
        mipsFaceFeature sourceFaceFrmBitmap = null;
        mipsFaceFeature destinationFaceFrmFrame = null;
        sourceFaceFrmBitmap = mipsGetFeature(imgnv21, imgWidth, imgHeight);
        if (sourceFaceFrmBitmap == null) {
            return -2;
        }


        destinationFaceFrmFrame = mipsGetFeature(idFaceImg);

        if (destinationFaceFrmFrame == null) {
            return -3;
        }
        score = compareFeatures(sourceFaceFrmBitmap.mfaceFeature, destinationFaceFrmFrame.mfaceFeature);
        if (score >= similarityThreshold && isLicenseValid) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the comparison score, or -1 when either argument or its feature is missing.
     */
    @Override
    public float mipsVerifyID(mipsFaceFeature retFeature1, mipsFaceFeature retFeature2) {

        float score = -1.0f;

        if ((retFeature1 != null) && (retFeature1.mfaceFeature != null)) {
            if ((retFeature2 != null) && (retFeature2.mfaceFeature != null)) {
                score = compareFeatures(retFeature1.mfaceFeature, retFeature2.mfaceFeature);
            }
        }

        return score;
    }


    /**
     * Per-frame entry point; see the inline comments for how slots are matched, created, counted
     * and queued. The return value is resultChanged: 1 when the face count, a rect or a worker
     * result may have changed, 0 otherwise.
     */
    @Override
    public int mipsDetectOneFrame(byte[] imgnv21, int imgWidth, int imgHeight) {


        // Any of these flags being nonzero makes the method refuse the frame before tracking.
        if ((faceMaskFlag != 0) || (faceFeatureFlag != 0) || (faceLivenessFlag != 0) || (idFeatureFlag != 0) || (keyPointFlag != 0)) {
            return -1;

        }

        if (imgnv21 == null) return -1;

        int width = imgWidth;
        int height = imgHeight;
        int trackIdx = -1;
        // Used for detectTimeDebug: each face records the time since the previous face was
        // handled, and the first face the time since the frame arrived, tracking included.
        long startTime = System.currentTimeMillis();

        trackLock.lock();
        FaceInfo[] faces = faceTracker.track(imgnv21, MidPixelFormat.NV21, width, height, width, orientation);
        trackLock.unlock();

        // Clears the per-frame state; removeUnusedTracks at the end drops the slots that this pass
        // did not mark in use.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);
        resultChanged = 0;
        faceCount = 0;
        frameWidth = width;
        frameHeight = height;


        if ((faces != null) && (faces.length > 0)) {
            rawFaceCount = faces.length;
            faceIndex = 0;
            while (faceIndex < rawFaceCount) {


                // A face the tracker already knows keeps its slot; only its score is checked
                // again, so a known face may keep its track after turning past the pose limits set
                // for new faces.
                trackIdx = findTrackIndex(faces[faceIndex].id, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if (trackIdx >= 0) {

                    if ((faces[faceIndex].alignmentScore < faceScoreThreshold)
                    ) {


                        faceIndex++;
                        continue;
                    }
                    // Marks the slot in use so removeUnusedTracks keeps it; a known face whose
                    // score fell below the cutoff is skipped before this and is not marked in use
                    // this frame.
                    faceInfos[trackIdx].flgInUse = 1;

                    updateTrackRect(trackIdx, faces[faceIndex]);
                    if (refreshRectEnabled == 1) {
                        resultChanged = 1;
                    }

                    // A face is counted without queueing when both parts already hold. The VIP
                    // part holds when it is already matched with refresh off, when VIP is off, or
                    // when refresh is on and it has a database index. The attribute part holds
                    // when attributes are set with refresh off, or when attributes are off.
                    // Example: VIP off, attributes on and set, refresh off gives a face that is
                    // counted and not queued. Otherwise the face falls through and is queued
                    // again.
                    if (((getTrackVipFlag(trackIdx) == 1 && vipVerifyState == 1 && refreshVipEnabled == 0)
                            || (vipVerifyState == 0)
                            || ((refreshVipEnabled == 1 && getTrackDbIndex(trackIdx) >= 0 && vipVerifyState == 1)))
                            && ((getTrackAttrFlag(trackIdx) == 1 && (refreshAttrEnabled == 0) && (faceAttrState == 1))
                            || (faceAttrState == 0))) {
                        faceCount++;
                        faceIndex++;
                        continue;
                    }

                } else {


                    // A new face must pass the score, the width, the roll shifted by rollOffset,
                    // the yaw and the pitch limits before it gets a slot.
                    if (
                            ((faces[faceIndex].alignmentScore < faceScoreThreshold)
                                    || (faces[faceIndex].faceRect.width() < minFaceWidth)
                                    || ((faces[faceIndex].roll + rollOffset) > maxRoll)
                                    || ((faces[faceIndex].roll + rollOffset) < minRoll)
                                    || (faces[faceIndex].yaw > maxYaw)
                                    || (faces[faceIndex].yaw < minYaw)
                                    || (faces[faceIndex].pitch > maxPitch)
                                    || (faces[faceIndex].pitch < minPitch))

                    ) {
                        faceIndex++;
                        continue;
                    }


                    // A face with no free slot is ignored for this frame and tried again on the
                    // next one.
                    trackIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);

                    if (trackIdx < 0) {
                        faceIndex++;
                        continue;
                    }

                    createTrack(trackIdx, faces[faceIndex].id);

                }
                // Both new faces and known faces that still need work get the latest rect before
                // being queued.
                updateTrackRect(trackIdx, faces[faceIndex]);


                synchronized (addToDbFaces) {
                if (cacheDisabled == 0) {
                    // The snapshot buffer is sized width × height × 2 bytes. That is more than the
                    // 1.5 bytes per pixel an NV21 frame needs: for 640×480 it is 614400 bytes
                    // against a 460800-byte frame. It is reallocated only between batches, when
                    // the frame area grows, so smaller frames reuse the larger buffer.
                    // Only the first face queued into an empty batch copies the frame, so every
                    // face in one batch is read from the same snapshot, at the size cachedWidth
                    // and cachedHeight give. The copy length is imgnv21.length, which must not
                    // exceed frameCopy.length.
                    if (addToDbFaces.size() == 0) {
                        if ((frameCopy == null) || (frameCopy.length < width * height * 2)) {
                            frameCopy = new byte[width * height * 2];
                        }
                        System.arraycopy(imgnv21, 0, frameCopy, 0, imgnv21.length);
                        cachedWidth = width;
                        cachedHeight = height;
                    }

                    // The worker gets a clone, not the tracker's own object.
                    FaceInfo temp = faces[faceIndex].clone();
                    addToDbFaces.add(temp);
                }
                }
                // Counted and reported as a change even when cacheDisabled stopped it from being
                // queued; such a face is queued on a later frame.
                faceCount++;
                resultChanged = 1;

                faceInfos[trackIdx].detectTimeDebug = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();


                faceIndex++;
            }
        }


        removeUnusedTracks();


        // Because of the short-circuit, consumeChangedFlags runs only when the count is unchanged;
        // when the count differs, the change flags stay set and are consumed on the next frame.
        if ((previousFaceCount != faceCount) || (consumeChangedFlags() == 1)) {

            resultChanged = 1;
        }


        // The worker is woken only when faces are waiting and it is not in the middle of a batch.
        if (cacheDisabled == 0) {
            if (addToDbFaces.size() > 0) {
                synchronized (addToDbThread) {
                    addToDbThread.notify();
                }

            }
        }
        previousFaceCount = faceCount;

        return resultChanged;
    }

    /**
     * Returns 0 without tracking; only the three-argument form processes frames.
     */
    @Override
    public int mipsDetectOneFrame(byte[] imgnv21, int imgWidth, int imgHeight, byte[] imgjpg, int jpgWidth, int jpgHeight, int jpgStride) {

        return 0;
    }

    /**
     * Returns 0 without tracking; only the three-argument form processes frames.
     */
    @Override
    public int mipsDetectOneFrame(byte[] imgnv21, int imgWidth, int imgHeight, byte[] imgjpg, int jpgWidth, int jpgHeight) {


        return 0;
    }

    /**
     * Returns 0 without tracking; only the three-argument form processes frames.
     */
    @Override
    public int mipsDetectOneFrame(byte[] frameData, int frameWidth, int frameHeight, int workMode) {

        return 0;
    }

    // copies the face area (Y plane, then the interleaved VU plane) out of an NV21 frame and converts it to a Bitmap
    private Bitmap cropNv21Face(byte[] imgnv21, FaceInfo faceInfo, int imgWidth, int imgHeight) {

        int resultWidth = 0;
        int resultHeight = 0;
        if ((faceInfo.faceRect.left >= faceInfo.faceRect.right)
                || (faceInfo.faceRect.top >= faceInfo.faceRect.bottom)) return null;
        if (imgnv21 == null) return null;


        Rect rectFace = faceInfo.faceRect;

        // The clamping writes into faceInfo.faceRect itself, so the caller's face rectangle is
        // changed as well.
        if (rectFace.right > imgWidth) {
            rectFace.right = imgWidth;
        }
        if (rectFace.bottom > imgHeight) {
            rectFace.bottom = imgHeight;
        }
        if (rectFace.left < 0) {
            rectFace.left = 0;
        }
        if (rectFace.top < 0) {
            rectFace.top = 0;
        }

        // NV21 stores one V/U pair per 2×2 pixel block, so the left and top edges are rounded down
        // and the right and bottom edges up to even values. Example: left 101 and right 251 become
        // 100 and 252, a width of 152; top 33 and bottom 180 become 32 and 180, a height of 148.
        int cropLeft = rectFace.left / 2 * 2;
        int cropRight = (rectFace.right + 1) / 2 * 2;

        int cropTop = rectFace.top / 2 * 2;


        int cropBottom = (rectFace.bottom + 1) / 2 * 2;

        int cropWidth = cropRight - cropLeft;
        int cropHeight = cropBottom - cropTop;


        // Allocated at 2 bytes per pixel. Only the first cropWidth × cropHeight × 3 / 2 bytes are
        // filled: the Y rows first, then the VU rows.
        byte[] faceYuv = new byte[cropWidth * cropHeight * 2];

        // Offset of the first Y byte of the crop: the row times the frame width plus the column;
        // the frame width is also the stride.
        int addrBaseSrc = cropTop * imgWidth + cropLeft;
        int sizeSrc = imgWidth * imgHeight * 2;

        int addrBaseDst = 0;
        int sizeDst = cropWidth * cropHeight * 2;
        for (int y = 0; y < cropHeight; y++) {
            // Returns null as soon as a row would run past the source or destination bounds,
            // instead of copying a partial crop.
            if ((addrBaseSrc > sizeSrc) || ((addrBaseSrc + cropWidth) > sizeSrc) || (addrBaseDst > sizeDst) || ((addrBaseDst + cropWidth) > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + cropWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }


            System.arraycopy(imgnv21, addrBaseSrc, faceYuv, addrBaseDst, cropWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += cropWidth;
        }

        // The VU plane starts after the w × h Y bytes, and each VU row covers two image rows,
        // hence cropTop / 2. Example at 640×480 with cropTop 32 and cropLeft 100: 307200 + 16 ×
        // 640 + 100 = 317540. Because cropLeft is even, each copied row starts on a V byte.
        addrBaseSrc = imgWidth * imgHeight + (cropTop / 2) * imgWidth + cropLeft;
        addrBaseDst = cropWidth * cropHeight;

        // Half as many VU rows as Y rows: 74 for a crop 148 rows high.
        for (int y = 0; y < (cropHeight / 2); y++) {
            if ((addrBaseSrc > sizeSrc) || ((addrBaseSrc + cropWidth) > sizeSrc) || (addrBaseDst > sizeDst) || ((addrBaseDst + cropWidth) > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + cropWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(imgnv21, addrBaseSrc, faceYuv, addrBaseDst, cropWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += cropWidth;
        }


        return ColorConvertUtil.nv21ToBitmap(faceYuv, cropWidth, cropHeight);

    }


    /**
     * Writes a PNG named strFileName plus ".png" in the root of external storage, deleting a file
     * of that name first; errors are only printed. PNG is lossless, so the quality value 90 has no
     * effect.
     */
    private void saveBitmapToSdcard(Bitmap bitmap, String strFileName) {
        File file = new File(Environment.getExternalStorageDirectory(), strFileName + ".png");
        if (file.exists()) {
            file.delete();
        }
        try {


            FileOutputStream fos = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    // copies the face area (Y plane, then the interleaved VU plane) out of an NV21 frame and converts it to a Bitmap
    @Override
    public Bitmap crop_face(byte[] imgnv21, Rect rect, int imgWidth, int imgHeight) {

        int resultWidth = 0;
        int resultHeight = 0;
        if ((rect.left >= rect.right)
                || (rect.top >= rect.bottom)) return null;
        if (imgnv21 == null) return null;


        Rect rectFace = rect;

        if (rectFace.right > imgWidth) {
            rectFace.right = imgWidth;
        }
        if (rectFace.bottom > imgHeight) {
            rectFace.bottom = imgHeight;
        }
        if (rectFace.left < 0) {
            rectFace.left = 0;
        }
        if (rectFace.top < 0) {
            rectFace.top = 0;
        }

        int cropLeft = rectFace.left / 2 * 2;
        int cropRight = (rectFace.right + 1) / 2 * 2;

        int cropTop = rectFace.top / 2 * 2;


        int cropBottom = (rectFace.bottom + 1) / 2 * 2;

        int cropWidth = cropRight - cropLeft;
        int cropHeight = cropBottom - cropTop;


        byte[] faceYuv = new byte[cropWidth * cropHeight * 2];

        int addrBaseSrc = cropTop * imgWidth + cropLeft;
        int sizeSrc = imgWidth * imgHeight * 2;

        int addrBaseDst = 0;
        int sizeDst = cropWidth * cropHeight * 2;
        for (int y = 0; y < cropHeight; y++) {
            if ((addrBaseSrc > sizeSrc) || ((addrBaseSrc + cropWidth) > sizeSrc) || (addrBaseDst > sizeDst) || ((addrBaseDst + cropWidth) > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + cropWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }


            System.arraycopy(imgnv21, addrBaseSrc, faceYuv, addrBaseDst, cropWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += cropWidth;
        }

        addrBaseSrc = imgWidth * imgHeight + (cropTop / 2) * imgWidth + cropLeft;
        addrBaseDst = cropWidth * cropHeight;

        for (int y = 0; y < (cropHeight / 2); y++) {
            if ((addrBaseSrc > sizeSrc) || ((addrBaseSrc + cropWidth) > sizeSrc) || (addrBaseDst > sizeDst) || ((addrBaseDst + cropWidth) > sizeDst)) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + cropWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(imgnv21, addrBaseSrc, faceYuv, addrBaseDst, cropWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += cropWidth;
        }


        return ColorConvertUtil.nv21ToBitmap(faceYuv, cropWidth, cropHeight);

    }

    /**
     * Returns 0 without loading anything; the two-argument initFaceDB below does the load.
     */
    @Override
    public int initFaceDB(Context mContext, String dbFileName, String idFeaList, int staIdxInDB) {
        return 0;
    }


    /**
     * Writes txtString as a .txt file in the root of external storage, replacing an existing file
     * of that name; errors are only printed.
     */
    private void saveTextToSdcard(String txtString, String strFileName) {
        File file = new File(Environment.getExternalStorageDirectory(), strFileName + ".txt");
        if (file.exists()) {
            file.delete();
        }
        try {


            FileOutputStream fos = new FileOutputStream(file);

            fos.write(txtString.getBytes());
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }


    /**
     * Loads the face database from the given file. On failure it tries once more and returns 0
     * whatever the second try gives; on success it remembers the path and returns 1.
     */
    public int initFaceDB(String dbFileName, String idFeaList) {
        int result = FaceSearch.load(dbFileName);
        if (result < 0) {
            FaceSearch.load(dbFileName);
            return 0;
        } else {

            Log.i(logTag, "load " + dbFileName + " success!");
            faceDbPath = dbFileName;
        }


        return 1;
    }

    /**
     * Returns -1 when no verifier exists, and otherwise saves the database and returns 0 whatever
     * the save reports.
     */
    @Override
    public int saveFaceDB(String dbFileName) {
        if (faceVerifier == null) return -1;
        FaceSearch.save(dbFileName);
        return 0;

    }

    @Override
    public int deleteOneFaceFrDB(Context mContext, int userId) {
        return 0;
    }

    @Override
    public int deleteAllFaceFrDB(Context mContext) {
        return 0;
    }

    /**
     * Copies the file in 1444-byte chunks when the source exists and does nothing otherwise; any
     * exception is printed and swallowed, and both streams are closed in the finally blocks.
     */
    private void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(newPath);
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        fs.write(buffer, 0, byteread);
                    }
                } finally {
                    try {
                        inStream.close();
                    } finally {
                        if (fs != null) {
                            fs.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    /**
     * Returns -1 when there is no verifier or the index is negative, and otherwise the result of
     * FaceSearch.delete, run under verifyLock.
     */
    public int deleteOneFaceFrDB(int idxInFaceDB) {
        int result = -2;
        if (faceVerifier == null) {
            Log.i(logTag, "verify is null");

            return -1;
        }

        verifyLock.lock();
        if (idxInFaceDB < 0) {

            verifyLock.unlock();
            return -1;
        }


        result = FaceSearch.delete(idxInFaceDB);


        verifyLock.unlock();

        return result;

    }

    /**
     * Checks the first min(imagePath.length, maxCnt) images and returns the index of the best one,
     * or -1. An image counts only when exactly one face reaches verifyScoreThreshold, that face is
     * within the VIP pose limits and its width is at least faceWidthLimit. The best image is the
     * one whose face has the highest alignment score: scores 0.85 in image 0 and 0.92 in image 2
     * give 2.
     */
    @Override
    public int verifyVipImage(String[] imagePath, int maxCnt) {

        int cnt = 0;
        int faceVerifyPassCnt = 0;
        int bestVipIdx = -1;

        Bitmap sourceBitmapFace;
        float score = 0.001f;
        float scoreMax = 0.000001f;

        if (imagePath == null) {
            Log.i(logTag, "imagePath is null");

            return -1;
        }
        if (faceDetector == null) {
            Log.i(logTag, "detector is null");

            return -1;
        }

        if (imagePath.length < maxCnt) {

            cnt = imagePath.length;

        } else {

            cnt = maxCnt;

        }
        for (int indices = 0; indices < cnt; indices++) {
            Log.i(logTag, "" + imagePath[indices]);


            if (imagePath[indices] == null) {
                Log.i(logTag, "imagePath[" + indices + "]" + "=null");
                continue;
            }
            sourceBitmapFace = BitmapFactory.decodeFile(imagePath[indices]);

            if (sourceBitmapFace == null) {
                Log.i(logTag, "sourceBitmapFace == null " + indices);
                continue;
            }
            detectLock.lock();
            FaceInfo[] faces = faceDetector.detect(sourceBitmapFace);
            detectLock.unlock();
            if (faces == null) {
                Log.i(logTag, "faces == null " + indices);
                continue;
            } else if (faces.length <= 0) {
                Log.i(logTag, "faces.length <= 0 " + indices);
                continue;
            }

            int faceIdx = -1;
            // Reset per image, so the count and score below describe only the current image.
            score = 0.001f;
            faceVerifyPassCnt = 0;

            for (int indices2 = 0; indices2 < faces.length; indices2++) {
                Log.i(logTag, "faces.mScore " + faces[indices2].alignmentScore);
                if (faces[indices2].alignmentScore < verifyScoreThreshold) {

                    continue;

                } else {
                    //only single vip face in photo
                    faceVerifyPassCnt++;
                    faceIdx = indices2;
                    score = faces[indices2].alignmentScore;

                }


            }
            // An image with two faces above the score cutoff is rejected even when both are good,
            // because it cannot tell which one is meant.
            if (!(faceVerifyPassCnt == 1)) {
                Log.i(logTag, "faceVerifyPassCnt: " + faceVerifyPassCnt);
                continue;
            }

            if (faceIdx < 0) {
                continue;
            }
            if ((faces[faceIdx].roll > vipMaxRoll) || (faces[faceIdx].roll < vipMinRoll))
            {
                continue;

            }

            if ((faces[faceIdx].yaw > vipMaxYaw) || (faces[faceIdx].yaw < vipMinYaw))
            {

                continue;


            }
            if ((faces[faceIdx].pitch > vipMaxPitch) || (faces[faceIdx].pitch < vipMinPitch))
            {

                continue;


            }

            // This test rejects only widths below the limit, so a face exactly as wide as
            // faceWidthLimit is accepted here.
            if (faces[faceIdx].faceRect.width() < faceWidthLimit) continue;


            // Strictly greater, so on equal scores the earlier image wins.
            if (scoreMax < score) {

                scoreMax = score;
                bestVipIdx = indices;
            }


        }

        return bestVipIdx;

    }


    /**
     * Returns null without examining the bitmap.
     */
    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap imgBitmap) {
        return null;
    }

    /**
     * Returns 0 without adding anything; the one-argument addOneFaceToDB below does the insert.
     */
    @Override
    public int addOneFaceToDB(Context mContext, mipsFaceVipDB faceResult) {
        return 0;
    }

    /**
     * Returns 0 without adding anything; the two-argument addOneFaceToDB below does the insert.
     */
    @Override
    public int addOneFaceToDB(Context mContext, byte[] faceFeature, int idxInFaceDB) {
        return 0;
    }


    /**
     * Decodes the image, picks the widest face that passes the width (at least faceWidthLimit),
     * score and pose limits, and inserts its feature at idxInFaceDB. The pose limits are the
     * tracking ones, not the VIP ones. Returns -1 for an unreadable file, a missing detector or no
     * qualifying face, -2 without a verifier, -3 for a negative index, and otherwise the
     * FaceSearch.insert result.
     */
    public int addOneFaceToDB(mipsFaceVipDB faceResult) {
        FaceInfo[] faces;
        Bitmap bitmap;
        int bestFaceIdx = -1;
        int result = -2;
        int bestFaceMaxWidth = 0;


        bitmap = BitmapFactory.decodeFile(faceResult.imagePath);

        Log.i(logTag, "read file:" + faceResult.imagePath);
        if (bitmap == null) {
            Log.i(logTag, "erro file:" + faceResult.imagePath);
            return -1;
        } else if (faceDetector == null) {
            Log.i(logTag, "detector is null");
            return -1;
        } else if (faceVerifier == null) {
            Log.i(logTag, "verify is null");
            return -2;
        }


        if (faceResult.idxInFaceDB < 0) {
            Log.i(logTag, "idxInFaceDB < 0:" + faceResult.idxInFaceDB);
            return -3;
        }
        detectLock.lock();
        faces = faceDetector.detect(bitmap);
        detectLock.unlock();

        if (faces == null) {
            Log.i(logTag, "faces == null");
            return -1;
        }

        if (faces.length <= 0) {
            Log.i(logTag, "faces.length <= 0:" + faces.length);
            return -1;
        }


        for (int indices = 0; indices < faces.length; indices++) {

            if (faces[indices].faceRect.width() < faceWidthLimit) {
                continue;

            }
            if (faces[indices].alignmentScore < verifyScoreThreshold) {

                continue;

            }

            if ((faces[indices].roll > maxRoll) || (faces[indices].roll < minRoll)) {
                continue;

            }

            if ((faces[indices].yaw > maxYaw) || (faces[indices].yaw < minYaw)) {

                continue;


            }
            if ((faces[indices].pitch > maxPitch) || (faces[indices].pitch < minPitch)) {

                continue;


            }

            if (faces[indices].faceRect.width() > bestFaceMaxWidth) {
                bestFaceMaxWidth = faces[indices].faceRect.width();
                bestFaceIdx = indices;
            }


        }

        if (bestFaceIdx < 0) {
            Log.i(logTag, "addOneFaceToDB erro: idx < 0");

            return -1;
        }


        // Extraction and insert run under one verifyLock hold, so no other verifier or database
        // call can come between them.
        verifyLock.lock();
        insertFeature = faceVerifier.getFeature(bitmap, faces[bestFaceIdx]);
        result = FaceSearch.insert(faceResult.idxInFaceDB, insertFeature);
        verifyLock.unlock();


        return result;


    }

    /**
     * Returns -1 without a verifier, -2 for a null feature and -3 for a negative index; otherwise
     * it inserts under verifyLock and returns 0 whatever the insert reports.
     */
    public int addOneFaceToDB(byte[] faceFeature, int idxInFaceDB) {

        int result = -3;
        if (faceVerifier == null) {
            Log.i(logTag, "verify is null");

            return -1;
        } else if (faceFeature == null) {
            Log.i(logTag, "feature is null");

            return -2;
        }
        if (idxInFaceDB < 0) {
            Log.i(logTag, "idxInFaceDB < 0:" + idxInFaceDB);

            return -3;
        }
        verifyLock.lock();


        result = FaceSearch.insert(idxInFaceDB, faceFeature);
        verifyLock.unlock();


        return 0;


    }


    /**
     * Returns the live slot table, not a copy; slots can change or turn null while the caller
     * reads them, because the worker and the next frame update them.
     */
    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfos;
    }


    @Override
    public int mipsGetFaceCnt() {
        // Count from the latest mipsDetectOneFrame call.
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
     * Sets a symmetric range: 20 gives -20 to 20. It applies to new tracks (with rollOffset),
     * addOneFaceToDB and mipsImageAttribute.
     */
    @Override
    public void mipsSetRollAngle(float rollAngle) {
        maxRoll = rollAngle;
        minRoll = -rollAngle;

    }

    /**
     * Returns only the upper limit; the lower one is its negative.
     */
    @Override
    public float mipsGetRollAngle() {
        return maxRoll;
    }


    /**
     * Sets the symmetric yaw range for new tracks and for the still-image checks.
     */
    @Override
    public void mipsSetYawAngle(float yawAngle) {
        maxYaw = yawAngle;

        minYaw = -yawAngle;


    }

    @Override
    public float mipsGetYawAngle() {

        return maxYaw;
    }


    /**
     * Sets the symmetric pitch range for new tracks and for the still-image checks.
     */
    @Override
    public void mipsSetPitchAngle(float pitchAngle) {
        maxPitch = pitchAngle;

        minPitch = -pitchAngle;


    }

    @Override
    public float mipsGetPitchAngle() {
        return maxPitch;
    }

    /**
     * Applies to tracking in mipsDetectOneFrame and to the four-argument mipsGetFeature;
     * startEngines overwrites any earlier value with 0.99.
     */
    @Override
    public void mipsSetFaceScoreThrehold(float faceScore) {
        faceScoreThreshold = faceScore;


    }

    @Override
    public float mipsGetFaceScoreThrehold() {
        return faceScoreThreshold;


    }

    /**
     * Applies to the worker's database matches, to mipsVerifyInFaceDB and to mipsVerifyID.
     */
    @Override
    public void mipsSetSimilarityThrehold(float SimilarityScore){

        similarityThreshold = SimilarityScore;


    }

    @Override
    public float mipsGetSimilarityThrehold() {
        return similarityThreshold;


    }

    /**
     * Applies to the still-image detection paths, not to tracking.
     */
    @Override
    public void mipsSetVerifyScoreThrehold(float VerifyScore) {

        verifyScoreThreshold = VerifyScore;


    }

    @Override
    public float mipsGetVerifyScoreThrehold() {
        return verifyScoreThreshold;


    }

    /**
     * Holds trackLock so the limit never changes during a track call; faceTracker must already
     * exist, so call this only after mipsInit has succeeded.
     */
    @Override
    public void mipsSetMaxFaceTrackCnt(int trackCnt) {
        trackLock.lock();
        maxTrackCount = trackCnt;
        faceTracker.setFaceLimit(maxTrackCount);
        trackLock.unlock();
    }

    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return maxTrackCount;
    }


    /**
     * From the next batch on, the worker searches the database for queued faces that are not yet
     * matched.
     */
    @Override
    public void mipsEnableVipFaceVerify() {
        vipVerifyState = 1;


    }

    @Override
    public void mipsDisableVipFaceVerify() {
        vipVerifyState = 0;


    }

    @Override
    public int mipsGetVipFaceVerifyState() {
        return vipVerifyState;
    }

    /**
     * When 0, mipsDetectOneFrame no longer re-queues a face for attributes and the worker skips
     * the attribute engine.
     */
    @Override
    public void mipsEnableFaceAttr() {
        faceAttrState = 1;


    }

    @Override
    public void mipsDisableFaceAttr() {
        faceAttrState = 0;


    }

    @Override
    public int mipsGetFaceAttrState() {
        return faceAttrState;
    }

    /**
     * From the next frame on, every rect update of a known face makes mipsDetectOneFrame return 1.
     */
    @Override
    public void mipsEnableRefreshFaceRect() {

        refreshRectEnabled = 1;
    }

    @Override
    public void mipsDisableRefreshFaceRect() {

        refreshRectEnabled = 0;
    }


    @Override
    public void mipsEnableRefreshFaceAttr() {
        refreshAttrEnabled = 1;

    }

    /**
     * Clears refreshAttrEnabled; the mipsDisableRefreshFaceAttr override further down leaves it
     * unchanged.
     */
    @Override
    public void mipssDisableRefreshFaceAttr() {
        refreshAttrEnabled = 0;

    }

    @Override
    public int mipsGetRefreshFaceAttrState() {
        return refreshAttrEnabled;
    }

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
     * Sets the flag and wakes the worker, which leaves its loop after that wake-up.
     */
    @Override
    public void killTread() {
        threadKilled = true;
        if (addToDbThread != null) {
            synchronized (addToDbThread) {
                addToDbThread.notify();
            }
        }

    }

    /**
     * Stops only the worker; the engines and the slot table stay as they are.
     */
    @Override
    public void mipsUninit() {
        killTread();
    }

    /**
     * Sets both width limits to one value; see faceWidthLimit for how the two comparisons differ
     * by one pixel.
     */
    @Override
    public void mipsSetFaceWidthThrehold(int faceRectWidth) {
        faceWidthLimit = faceRectWidth;
        minFaceWidth = faceRectWidth;
    }

    @Override
    public int mipsGetFaceWidthThrehold() {
        return minFaceWidth;
    }

    /**
     * Returns the device information from Auth followed by a newline, or null when Auth throws.
     */
    public static String mipsGetDeviceInfo(Context context) {
        String dInfo = null;

        try {
            dInfo = Auth.mipsGetDeviceInfo() + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dInfo;
    }


    /**
     * Fills a standalone record with the attributes and a copy of the rect's edges; unlike
     * updateTrackAttributes it takes no lock, does not adjust the age and sets no change flags.
     * Returns -1 only for a null record.
     */
    private int copyAttributesToTrack(mipsFaceInfoTrack faceInfo, FaceAttrInfo attr, Rect faceRect) {
        if (faceInfo == null) {
            Log.i(logTag, "update_face_rect: null");
            return -1;
        }

        faceInfo.age = attr.getAge();

        faceInfo.isMale = attr.getSexScore();
        faceInfo.attrActive = attr.getAttrActive();

        faceInfo.isEyeGlass = attr.isEyeGlass();
        faceInfo.isSunGlass = attr.isSunGlass();
        faceInfo.isSmile = attr.isSmile();
        faceInfo.isMask = attr.isMask();
        faceInfo.race = attr.getRace();
        faceInfo.isEyeOpen = attr.isEyeOpen();
        faceInfo.isMoutnOpen = attr.isMouthOpen();
        faceInfo.isBeard = attr.isBeard();


        faceInfo.isAngry = attr.isAngry();
        faceInfo.isCalm = attr.isCalm();
        faceInfo.isConfused = attr.isConfused();
        faceInfo.isDisgust = attr.isDisgust();
        faceInfo.isHappy = attr.isHappy();
        faceInfo.isSad = attr.isSad();
        faceInfo.isScared = attr.isScared();
        faceInfo.isSuprised = attr.isSuprised();
        faceInfo.isSquint = attr.isSquint();
        faceInfo.isScream = attr.isScream();

        faceInfo.faceRect.top = faceRect.top;
        faceInfo.faceRect.bottom = faceRect.bottom;
        faceInfo.faceRect.left = faceRect.left;
        faceInfo.faceRect.right = faceRect.right;

        return 0;
    }

    /**
     * Returns null when the detector is missing, the image is null or no face is found. Otherwise
     * it returns a list, possibly empty, with one new record per face that passes the score, width
     * and pose limits and gets an attribute result.
     */
    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap img) {

        List<mipsFaceInfoTrack> faceTrackList = new ArrayList<mipsFaceInfoTrack>();


        if (faceDetector == null) {
            Log.i(logTag, "detector is null");

            return null;
        }


        if (img == null) {
            Log.i(logTag, "sourceBitmapFace == null " + faceIndex);
            return null;
        }

        detectLock.lock();
        FaceInfo[] faces = faceDetector.detect(img);
        detectLock.unlock();
        if (faces == null) {
            Log.i(logTag, "faces == null " + faceIndex);
            return null;
        } else if (faces.length <= 0) {
            Log.i(logTag, "faces.length <= 0 " + faceIndex);
            return null;
        }

        for (int faceIdx = 0; faceIdx < faces.length; faceIdx++) {

            if ((faces[faceIdx].alignmentScore < verifyScoreThreshold)
                    || (faces[faceIdx].faceRect.width() < minFaceWidth)

            ) {
                continue;
            }

            if ((faces[faceIdx].roll > maxRoll) || (faces[faceIdx].roll < minRoll)) {
                continue;

            }

            if ((faces[faceIdx].yaw > maxYaw) || (faces[faceIdx].yaw < minYaw)) {

                continue;


            }
            if ((faces[faceIdx].pitch > maxPitch) || (faces[faceIdx].pitch < minPitch)) {

                continue;


            }


            attrLock.lock();
            lastAttrInfo = attributeModel.attribute(img, faces[faceIdx]);
            attrLock.unlock();


            if (lastAttrInfo != null) {
                mipsFaceInfoTrack trackFace = new mipsFaceInfoTrack(-1, -1, 0f);


                copyAttributesToTrack(trackFace, lastAttrInfo, faces[faceIdx].faceRect);


                faceTrackList.add(trackFace);
            }


        }

        return faceTrackList;
    }

    /**
     * Same filtering as the Bitmap form; the frame must be a packed NV21 buffer, since imgW is
     * passed as the stride.
     */
    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] img, int imgW, int imgH) {
        List<mipsFaceInfoTrack> faceTrackList = new ArrayList<mipsFaceInfoTrack>();


        if (faceDetector == null) {
            Log.i(logTag, "detector is null");

            return null;
        }


        if (img == null) {
            Log.i(logTag, "sourceBitmapFace == null " + faceIndex);
            return null;
        }

        detectLock.lock();
        FaceInfo[] faces = faceDetector.detect(img,MidPixelFormat.NV21,imgW, imgH,imgW,orientation);
        detectLock.unlock();
        if (faces == null) {
            Log.i(logTag, "faces == null " + faceIndex);
            return null;
        } else if (faces.length <= 0) {
            Log.i(logTag, "faces.length <= 0 " + faceIndex);
            return null;
        }

        for (int faceIdx = 0; faceIdx < faces.length; faceIdx++) {

            if ((faces[faceIdx].alignmentScore < verifyScoreThreshold)
                    || (faces[faceIdx].faceRect.width() < minFaceWidth)

            ) {
                continue;
            }

            if ((faces[faceIdx].roll > maxRoll) || (faces[faceIdx].roll < minRoll)) {
                continue;

            }

            if ((faces[faceIdx].yaw > maxYaw) || (faces[faceIdx].yaw < minYaw)) {

                continue;


            }
            if ((faces[faceIdx].pitch > maxPitch) || (faces[faceIdx].pitch < minPitch)) {

                continue;


            }


            attrLock.lock();
            lastAttrInfo = attributeModel.attribute(img,MidPixelFormat.NV21, imgW, imgH, imgW, faces[faceIdx]);
            attrLock.unlock();


            if (lastAttrInfo != null) {
                mipsFaceInfoTrack trackFace = new mipsFaceInfoTrack(-1, -1, 0f);


                copyAttributesToTrack(trackFace, lastAttrInfo, faces[faceIdx].faceRect);


                faceTrackList.add(trackFace);
            }


        }

        return faceTrackList;
    }


    /**
     * Frames are tracked upright and the roll is checked as reported.
     */
    @Override
    public void mipsSetTrackLandscape() {

        orientation = FaceOrientation.UP;
        rollOffset = 0;

    }


    /**
     * Frames are tracked rotated to the left, and new faces have their roll shifted by -90 before
     * the roll check.
     */
    @Override
    public void mipsSetTrackPortrait() {
        orientation = FaceOrientation.LEFT;
        rollOffset = -90;


    }


    /**
     * Leaves orientation and rollOffset unchanged.
     */
    @Override
    public void mipsSetTrackReverseLandscape() {

    }


    @Override
    public void mipsSetTrackReversePortrait() {

    }


    @Override
    public void mipsSetTrackConfig21() {

    }


    @Override
    public void mipsSetTrackConfig106() {

    }

    @Override
    public void mipsSetTrackConfig(int facepoints) {


    }

    @Override
    public void mipsSetDetectorConfig21() {

    }


    @Override
    public void mipsSetDetectorConfig106() {

    }

    @Override
    public void mipsSetDetectorConfig(int facepoints) {


    }


    /**
     * Leaves every width limit unchanged; faceWidthLimit and minFaceWidth are set through
     * mipsSetFaceWidthThrehold.
     */
    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(int width) {

    }

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() {

        return 0;
    }

    @Override
    public void mipsSetPicFaceWidthThrehold(int width) {

    }

    @Override
    public int mipsGetPicFaceWidthThrehold() {

        return 0;
    }


    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD(float width) {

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
    public void mipsSetFaceMoveDetectRatioMode(int width) {

    }


    @Override
    public int mipsGetFaceMoveDetectRatioMode() {


        return 0;
    }

    @Override
    public void mipsSetFaceMoveDetectTimer(int width) {

    }


    @Override
    public int mipsGetFaceMoveDetectTimer() {


        return 0;
    }


    @Override
    public void mipsSetIDProCropFaceBorderwidth(int borderwidth) {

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


    @Override
    public void capturePictures(String imgPath) {
    }

    @Override
    public void mipsEnableFaceFeature() {

    }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() {
        return 0;
    }

    @Override
    public void mipsSetLivenessFaceWidthThrehold(int width) {
    }

    @Override
    public void mipsDisableFaceFeature() {

    }

    @Override
    public int mipsGetFaceFeatureState() {
        return 0;
    }

    /**
     * Leaves refreshAttrEnabled unchanged; mipssDisableRefreshFaceAttr is the method that clears
     * it.
     */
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
    public void mipsSetMaxLivenessDetectCnt(int count) {


    }

    @Override
    public void mipsSetLivenessType(int livType) {


    }

    /**
     * Leaves vipMaxYaw and vipMinYaw at ±25, the range verifyVipImage keeps using.
     */
    @Override
    public void mipsSetVIPYawAngle(float yawAngle) {

    }

    /**
     * Leaves vipMaxRoll and vipMinRoll at ±20, the range verifyVipImage keeps using.
     */
    @Override
    public void mipsSetVIPRollAngle(float rollAngle) {

    }

    /**
     * Returns 0, not the ±20 roll range that verifyVipImage applies.
     */
    @Override
    public float mipsGetVIPRollAngle() {
        return 0;
    }

    @Override
    public float mipsGetVIPYawAngle() {

        return 0;
    }


    /**
     * Leaves vipMaxPitch and vipMinPitch at ±20, the range verifyVipImage keeps using.
     */
    @Override
    public void mipsSetVIPPitchAngle(float pitchAngle) {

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
    public void mipsSetFaceVerifyArea(Rect verifyArea) {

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
    public void mipsSetLivenessMode(int livMode) {

    }

    @Override
    public int mipsGetLivenessMode() {

        return 0;
    }


    /**
     * Checks every attached USB device against the listed vendor and product pairs and sets
     * legacyUsbDevice to 1 on a match; it only ever sets the flag, never clears it.
     */
    private void detectLegacyUsbDevice(Context context) {
        UsbManager usbpMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbpMgr.getDeviceList();


        for (UsbDevice device : deviceList.values())

        {

            if ((device.getProductId() == 0x6320 && device.getVendorId() == 0x0c45)
                    || (device.getProductId() == 0x1a50 && device.getVendorId() == 0x2c7f)
            )

            {
                legacyUsbDevice = 1;

            }

        }
    }

    /**
     * Sets otherUsbDevice to 1 when any attached device matches one of the listed vendor and
     * product pairs; it never clears the flag.
     */
    private void detectOtherUsbDevice(Context context) {
        UsbManager usbpMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbpMgr.getDeviceList();


        for (UsbDevice device : deviceList.values())

        {

            if ((device.getProductId() == 0x1a52 && device.getVendorId() == 0x2c7f)
                    || (device.getProductId() == 0x6322 && device.getVendorId() == 0x0c45)
                    || (device.getProductId() == 0x6322 && device.getVendorId() == 0x2c7f)
            )

            {
                otherUsbDevice = 1;

            }

        }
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
    public void mipsSetPicYawAngle(float yawAngle) {

    }

    @Override
    public float mipsGetPicYawAngle() {

        return 0;
    }

    @Override
    public void mipsSetPicRollAngle(float rollAngle) {

    }

    @Override
    public float mipsGetPicRollAngle() {

        return 0;
    }

    @Override
    public void mipsSetPicPitchAngle(float pitchAngle) {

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
    public void mipsSetLivenessScoreThrehold(float width) {
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {
        return 0;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float width) {
    }

    /**
     * Returns false for every id.
     */
    @Override
    public boolean mipsCheckVipIdValid(int vipId) {


        return false;
    }

    @Override
    public void mipsSetTrackPeriod(int period) {

    }


    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int faceIdx) {
        return null;
    }

    /**
     * keyPointState is only written by this method and its counterpart.
     */
    @Override
    public void mipsEnableUpdataKeyPoint() {
        keyPointState = 1;

    }

    @Override
    public void mipsDisableUpdataKeyPoint() {
        keyPointState = 0;

    }


    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int livCnt) {


    }


    @Override
    public int mipsGetVipVerifyCntThrehold() {

        return 0;
    }

    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] arrayOfIdxToDelete) {
        return null;
    }

    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] imgnv21, int imgWidth, int imgHeight) {
        return null;
    }

    @Override
    public void mipsResetTracker(int blurThreshold, int motionThreshold, int stabilityThreshold, int gapThreshold, int minTrackingDuration) {

    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters() {
        return null;
    }

    @Override
    public String mipsGetTrackerStatus(int id) {
        return null;
    }


    @Override
    public void mipsEnableMirrorFrame() {


    }


    @Override
    public void mipsDisableMirrorFrame() {


    }

    @Override
    public void mipsSetMirrorFrameNum(int vipWidthLimit) {


    }

    @Override
    public int mipsGetMirrorFrameNum() {

        return 0;
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float SimilarityScore) {

    }

    @Override
    public float mipsGetSimilarityThreholdMask() {

        return 0.01f;
    }

    /**
     * Replaced by defaultVipScore when startEngines runs, so a value set before mipsInit is lost.
     */
    @Override
    public void mipsSetFaceScoreThreholdVIP(float faceScore) {

        vipScoreThreshold = faceScore;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {
        return vipScoreThreshold;

    }

    @Override
    public void mipsEnableVipFastMod() {
        vipFastMode = 1;

    }


    @Override
    public void mipsDisableVipFastMod() {
        vipFastMode = 0;
    }


    @Override
    public int mipsGetVipFastMod() {
        return vipFastMode;

    }


    /**
     * Returns a fixed description string.
     */
    @Override
    public String mipsGetAlgorithmInfo() {
        return "SenseTime Basic V1";
    }


}

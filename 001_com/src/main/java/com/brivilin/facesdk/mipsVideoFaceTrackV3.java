/*
 * Drives a face library for live NV21 camera frames and for still images, using a tracker, a
 * detector, an attribute model, and a verification model with a search object built on it.
 * mipsDetectOneFrame tracks a frame and keeps one record per tracked face in the faceInfos slots
 * under faceRwLock. Faces that still need attributes or a database match go into pendingFaces
 * together with a shared copy of the frame. A worker thread started by the full mipsInit overload
 * wakes on a notify from mipsDetectOneFrame, runs the attribute and feature-search steps on that
 * copy, and writes the results back into the matching slot, where later calls see them through the
 * return flag and mipsGetFaceInfoDetected. The native handles come from mipsInit(Context, int,
 * int, String, int) and the searchable list dbFeatures from initFaceDB, so both come before frame,
 * feature and database calls, and mipsUninit stops the worker before releasing the handles.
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
import com.sensetime.faceapi.StImageFormat;
import com.sensetime.faceapi.StRect;
import com.sensetime.mid.faceapi.FaceSDKHelper;
import com.sensetime.mid.faceapi.model.FaceInfo;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each faceInfos slot is tied to one tracker face id through FaceTRrackID; the worker looks the
 * slot up by that id again instead of keeping an index, because a slot can be freed and reused
 * between queueing and processing.
 */
public class mipsVideoFaceTrackV3 extends mipsVideoFaceTrackBase {

    static final String TAG = mipsVideoFaceTrackV3.class.getSimpleName();

    /**
     * The model handles are created in mipsInit and released in mipsUninit; calls into them go
     * through trackLock, detectLock, verifyLock and attrLock respectively, so each handle is used
     * by one thread at a time.
     */
    private StFaceTrack tracker = null;
    private StFaceDetector detector = null;
    StFaceAttribute attributer;
    StFaceVerify verifier = null;

    /**
     * A null slot is free; slot indices run from 0 to MAX_FACE_CNT_ONEfRAME minus 1, readers take
     * faceRwLock's read lock and writers its write lock.
     */
    mipsFaceInfoTrack[] faceInfos;

    Bitmap[] faceBitmaps;
    int maxBitmapCount = 10000;

    private StFaceSearch searcher;

    /**
     * Holds the searchable features as user id and feature pairs and stays null until initFaceDB;
     * with dbMode 1 adds and deletes also go to FaceSearchDBManager at dbPath, any other mode
     * keeps the list in memory only.
     */
    private List<FeatureInfoItem> dbFeatures;
    private int dbMode = 0;
    private String dbPath;


    /**
     * Filled by mipsDetectOneFrame and drained by the worker; single calls are synchronized by the
     * wrapper, and the compound steps, checking for emptiness before copying the frame and
     * clearing the handled prefix, also hold the list's own monitor so they do not interleave.
     */
    List<StFace> pendingFaces = Collections.synchronizedList(new ArrayList<StFace>());

    private List<StFace> invokeArray = new ArrayList<>();


    private int faceLandmarkEnabled = 0;

    private int[] mScore = {25771};
    private int[] mDot = {3141};


    /**
     * NV21 copy of the frame the queued faces were found in, allocated as width*height*2 bytes,
     * with its size in bufferWidth and bufferHeight; the worker's attribute and feature calls read
     * it, and the crops in the NV21 mipsGetFeature overloads are cut from it.
     */
    byte[] frameBuffer = null;


    /**
     * While nonzero, mipsDetectOneFrame neither queues faces nor wakes the worker, so slots keep
     * getting rectangles but no new attributes or matches.
     */
    int recordFaces = 0;
    private byte[] recordBuffer = null;
    private int retryCount = 0;
    private int errorCount = 0;
    private int dropCount = 0;


    StAttributeResult lastAttrResult;
    private Bitmap attrBitmap;
    StFaceFeature lastFeature = null;
    byte[] featureBytes = null;
    byte[] lastFeatureBytes = null;

    private Object monitor;
    /**
     * The worker thread; it waits on its own monitor, and mipsDetectOneFrame notifies it through
     * the same object.
     */
    Thread notifyThread;
    private Thread workerThread;
    private Thread captureThread;

    /**
     * A reentrant read/write lock lets a thread holding the write lock also take the read lock,
     * which updateVipResult, updateAttributes and updateFaceRect rely on when they call
     * getAttrFlag, getVipFlag or updateMoveDetect.
     */
    private ReadWriteLock faceRwLock = new ReentrantReadWriteLock();
    private boolean isMonitorBusy;

    /**
     * verifyLock covers the verifier, the searcher built on it, and the edits to dbFeatures, so a
     * search does not walk the list while addOneFaceToDB or a delete method changes it.
     */
    Lock verifyLock = new ReentrantLock();
    private Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    Lock attrLock = new ReentrantLock();

    /**
     * Set to 1 by mipsInit through markValidStateCheck; while it is 0, mipsVerifyID asks
     * FileUtil.getValidState and reports no match when that returns false.
     */
    private int validStateCheck = 0;
    int vipVerifyEnabled = 0;
    int faceAttrEnabled = 1;
    /**
     * A search or compare score counts as a match when it is greater than or equal to this value;
     * with 0.7, a score of 0.69 is a miss and 0.70 a hit.
     */
    float similarityThreshold = 0.7F;

    /**
     * Any of these being nonzero makes mipsDetectOneFrame return -1 before tracking.
     */
    private int detectPaused;
    private int trackPaused;
    private int verifyPaused;
    private int attrPaused;
    private int dbPaused;
    private int configPaused;

    /**
     * refreshRectEnabled makes every frame with a known face report a change, refreshAttrEnabled
     * makes faces be queued again for attributes, and refreshVipEnabled changes which faces are
     * queued and verified again, as traced in mipsDetectOneFrame and the worker.
     */
    int refreshRectEnabled = 0;
    int refreshAttrEnabled = 0;
    int refreshVipEnabled = 0;
    /**
     * When cropFaceEnabled is 1, the feature methods also return a crop of the chosen face widened
     * by half of cropBorderWidth on each side; with 200, a face from x 150 to 350 is cut from 50
     * to 450 before clamping to the image.
     */
    int cropFaceEnabled = 0;
    int cropBorderWidth = 200;
    private int searchIndex = 0;
    private int faceTotal = 0;
    private int lastFaceTotal = 0;
    private int prevFaceCount = 0;
    int frameResultFlag;
    int frameWidth;
    int frameHeight;
    int bufferWidth = 0;
    int bufferHeight = 0;
    int pictureIdx;
    int frameIndex;
    int frameCount = 0;

    /**
     * A newly tracked face gets a slot only when roll plus rollOffset, yaw and pitch lie within
     * these limits, bounds included; addOneFaceToDB and mipsImageAttribute use the same limits
     * without the offset. The setters keep each pair symmetric, so setting 20 gives -20 to 20.
     */
    private float yawMax = 30.0F;
    private float yawMin = -30.0F;
    private float pitchMax = 25.0F;
    private float pitchMin = -25.0F;
    private float rollMax = 30.0F;
    private float rollMin = -30.0F;
    /**
     * mipsInit replaces faceScoreThreshold with defaultScoreThreshold and vipScoreThreshold with
     * defaultVerifyScore, both 0.99, so a setter called before mipsInit is overwritten.
     */
    private float faceScoreThreshold = 9.9F;
    private float trackScoreThreshold = 9.9F;
    private float defaultScoreThreshold = 0.99F;
    /**
     * Pose limits used by verifyVipImage, tighter than the tracking limits by default; the VIP
     * angle setters keep each pair symmetric.
     */
    float yawVipMax = 25.0F;
    float yawVipMin = -25.0F;
    float pitchVipMax = 20.0F;
    float pitchVipMin = -20.0F;
    float rollVipMax = 20.0F;
    float rollVipMin = -20.0F;
    float vipScoreThreshold = 9.9F;
    private float attrScoreThreshold = 9.9F;
    private float defaultVerifyScore = 0.99F;
    /**
     * verifyScoreThreshold filters detector results in the detector-based feature,
     * image-attribute, VIP image and database-add methods, while faceScoreThreshold filters
     * tracker results.
     */
    private float verifyScoreThreshold = 0.7F;
    /**
     * Passed to tracker.setMaxFaceLimit when the tracker is built and again by
     * mipsSetMaxFaceTrackCnt.
     */
    private int maxTrackCount = 4;
    private int minFaceWidth = 80;
    /**
     * In the NV21 feature methods a face must be strictly wider than vipFaceWidth to be chosen,
     * after already passing faceWidthThreshold; with both at 90, a face exactly 90 wide passes the
     * first check but is not chosen.
     */
    int vipFaceWidth = 90;
    private int picFaceWidth = 90;
    private int faceWidthThreshold = 90;

    /**
     * Read only when mipsInit builds the tracker and detector, so the config setters take effect
     * at the next mipsInit.
     */
    private int trackerConfig = 1114624;
    private int detConfig = 4608;

    /**
     * Number of candidates asked from the searcher; only the best, at position 0 of the result
     * arrays, is used.
     */
    private int searchCount = 1;
    /**
     * Added to the tracked roll before the new-face roll check, so an offset of 5 turns a roll of
     * 28 into 33, which fails the default limit of 30.
     */
    int rollOffset = 0;

    /**
     * When 1, updateAttributes adds 2 to the reported age; resetAgeOffset sets it to 0 during
     * mipsInit.
     */
    private int ageOffset = 0;

    private int vipFastMode = 1;

    private String licensePath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicensePath = "/system/smdt/mipslist1.lic";
    private String systemListPath = "/system/smdt/mipslist";


    /**
     * Static, so once any instance has had a license accepted, initLicenseFile and
     * mipsAt24CheckLic skip the retry loop in every instance; nothing in this class sets it back
     * to false.
     */
    private static boolean licenseReady = false;
    int licenseRetryCount = 5;


    /**
     * killTread sets stopRequested; the worker counts stopLatch down when it leaves its loop, and
     * mipsUninit waits on the latch before releasing handles.
     */
    boolean stopRequested = false;
    final CountDownLatch stopLatch = new CountDownLatch(1);

    private byte[] lastFrameData;
    private Bitmap lastBitmap;
    private boolean spareFlag = false;

    public static int fps;

    /**
     * Orientation code passed to every NV21 track and detect call; the four orientation setters
     * store 1, 2, 4 or 8.
     */
    private int trackOrientation = 1;
    /**
     * Faces counted in the last mipsDetectOneFrame call, both kept and new; mipsGetFaceCnt returns
     * it and the next call compares against it through prevFaceCount.
     */
    private int faceCount = 0;

    static boolean modelsLoaded = false;

    /**
     * Allocates MAX_FACE_CNT_ONEfRAME empty slots and the bitmap array; mipsInit calls it before
     * starting the worker, which reads the slots.
     */
    private void initFaceSlots() {
        int i;
        faceInfos = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        faceBitmaps = new Bitmap[maxBitmapCount];

        for (i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            faceInfos[i] = null;
        }
    }

    /**
     * Linear scan returning the position of the first entry with this user id, or -1; with
     * duplicates only the first is found, which deleteOneFaceFrDB handles by calling it
     * repeatedly.
     */
    private int findFeatureIndex(int dbID) {
        int i;
        for (i = 0; i < dbFeatures.size(); i++) {
            if (dbID == dbFeatures.get(i).getFeatureUserID()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recycles the library feature of every entry that has one and then empties the list; the list
     * object stays, so later adds still work.
     */
    private void clearFeatures() {
        int i;
        for (i = 0; i < dbFeatures.size(); i++) {
            if (dbFeatures.get(i).getSTFeature() != null)
                dbFeatures.get(i).mstFeature.recycle();
        }
        dbFeatures.clear();
    }

    /**
     * On failure attributer stays null, and the worker and mipsImageAttribute test for null and
     * skip attributes instead of failing.
     */
    private void loadAttributeModel(Context c) {
        try {
            attributer = new StFaceAttribute(FileUtil.getGerAttrModelPath(c));
        } catch (StFaceException e) {
            Log.d(TAG, "startAttributeIfNeed: failed");
        }
    }

    /**
     * The searcher is built on the verifier, so when the verifier constructor throws both stay
     * null and the worker's verification step is skipped by its null check.
     */
    private void loadVerifyModel(Context c) {
        try {
            verifier = new StFaceVerify(FileUtil.getGerVerifyModelPath(c));
            if (verifier == null)
                return;
            searcher = new StFaceSearch(verifier);
        } catch (StFaceException e) {
            Log.d(TAG, "initFaceVerify: failed");
        }
    }

    /**
     * Returns the slot's flgSetAttr, which updateAttributes sets to 1, or -1 for an empty slot or
     * an index outside the array.
     */
    private int getAttrFlag(int idx) {
        int ret = -1;
        faceRwLock.readLock().lock();
        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] != null)
                ret = faceInfos[idx].flgSetAttr;
            faceRwLock.readLock().unlock();
            return ret;
        } else {
            faceRwLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Scans slots 0 to faceCount minus 1 for the tracker id and returns the slot index, or -1 when
     * faceCount is 0 or less or no slot holds the id; the callers here pass the full slot count.
     */
    private int findTrackSlot(int trackID, int faceCount) {
        int i;
        faceRwLock.readLock().lock();
        if (faceCount <= 0) {
            faceRwLock.readLock().unlock();
            return -1;
        }
        for (i = 0; i < faceCount; i++) {
            if (faceInfos[i] != null) {
                if (trackID == faceInfos[i].FaceTRrackID) {
                    faceRwLock.readLock().unlock();
                    return i;
                }
            }
        }
        faceRwLock.readLock().unlock();
        return -1;
    }

    /**
     * Returns the slot's flgSetVIP, which updateVipResult sets to 1 on a match and 0 on a miss, or
     * -1 for an empty slot or bad index.
     */
    private int getVipFlag(int idx) {
        int ret = -1;
        faceRwLock.readLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] != null)
                ret = faceInfos[idx].flgSetVIP;
            faceRwLock.readLock().unlock();
            return ret;
        } else {
            faceRwLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * An out-of-range index gives -2 while an empty slot gives -1; a fresh slot and an unmatched
     * face also hold -1, so callers test for 0 or more, or above 0, to see a match.
     */
    private int getFaceIdxDb(int idx) {
        int ret = -1;
        faceRwLock.readLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] != null)
                ret = faceInfos[idx].FaceIdxDB;
            faceRwLock.readLock().unlock();
            return ret;
        } else {
            faceRwLock.readLock().unlock();
            return -2;
        }
    }

    /**
     * Returns 1 if any slot got a new attribute or verification result since the last call and
     * clears those flags, so each result raises mipsDetectOneFrame's return value once.
     */
    private int consumeChangeFlags() {
        int ret = 0;
        int i;
        faceRwLock.readLock().lock();
        for (i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (faceInfos[i] != null) {
                if (faceInfos[i].flgAttrChanged == 1) {
                    ret = 1;
                    faceInfos[i].flgAttrChanged = 0;
                }
                if (faceInfos[i].flgVerifyChanged == 1) {
                    ret = 1;
                    faceInfos[i].flgVerifyChanged = 0;
                }
            }
        }
        faceRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Stores a verification result only if the slot still belongs to trackID; a result for a face
     * whose slot was reused is logged and dropped. allTimeDebug, the time since the face first
     * appeared, is set when attributes are already done with attributes enabled, or when
     * attributes are off.
     */
    final void updateVipResult(int idx, int isFindVIP, int FaceIdxDB, int trackID, float similartity,long lastfaceTime) {
        int i;
        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] != null) {
                if (trackID != faceInfos[idx].FaceTRrackID) {
                    Log.i(TAG, "[setflgSetVIP]face not existtrackID: " + trackID + "FaceTRrackID: " + faceInfos[idx].FaceTRrackID);
                    faceRwLock.writeLock().unlock();
                    return;
                }
                faceInfos[idx].flgSetVIP = isFindVIP;
                faceInfos[idx].FaceIdxDB = FaceIdxDB;
                faceInfos[idx].flgVerifyChanged = 1;
                faceInfos[idx].mfaceSimilarity = similartity;
                faceInfos[idx].vipTimeDebug = lastfaceTime;

                if(((getAttrFlag(idx) == 1) && (faceAttrEnabled == 1))||(faceAttrEnabled == 0)) {
                    faceInfos[idx].allTimeDebug = System.currentTimeMillis() - faceInfos[idx].appearFirstTime;
                    Log.i(TAG,"allTimeDebug:"+faceInfos[idx].allTimeDebug);
                }
            }
            faceRwLock.writeLock().unlock();
            return;
        } else {
            faceRwLock.writeLock().unlock();
            return;
        }
    }

    /**
     * Same update as updateVipResult without the timing fields.
     */
    private void updateVipResultNoTime(int idx, int isFindVIP, int FaceIdxDB, int trackID, float similartity) {
        int i;
        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] != null) {
                if (trackID != faceInfos[idx].FaceTRrackID) {
                    Log.i(TAG, "[setflgSetVIP]face not existtrackID: " + trackID + "FaceTRrackID: " + faceInfos[idx].FaceTRrackID);
                    faceRwLock.writeLock().unlock();
                    return;
                }
                faceInfos[idx].flgSetVIP = isFindVIP;
                faceInfos[idx].FaceIdxDB = FaceIdxDB;
                faceInfos[idx].flgVerifyChanged = 1;
                faceInfos[idx].mfaceSimilarity = similartity;

            }
            faceRwLock.writeLock().unlock();
            return;
        } else {
            faceRwLock.writeLock().unlock();
            return;
        }
    }

    /**
     * Frees every slot whose flgInUse is 0; mipsDetectOneFrame calls it after handling the frame's
     * faces, and a later worker result for a freed slot is dropped by the track id check or the
     * empty-slot check.
     */
    private void removeUnusedSlots() {
        int i;

        faceRwLock.writeLock().lock();

        for (i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (faceInfos[i] != null) {
                if (faceInfos[i].flgInUse == 0) {
                    faceInfos[i] = null;
                }
            }
        }

        faceRwLock.writeLock().unlock();
    }

    /**
     * Puts a fresh record for this tracker id in the slot, with database index -1 and similarity
     * 0, replacing whatever was there.
     */
    private void createFaceSlot(int idx, int trackID) {
        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            faceInfos[idx] = new mipsFaceInfoTrack(
                    trackID,
                    -1, /*dbidx*/
                    0.0f /*fSimilarity*/
            );

            faceRwLock.writeLock().unlock();
            return;
        } else {
            faceRwLock.writeLock().unlock();
            return;
        }

    }


    /**
     * The old rectangle is saved before the new one is written so that updateMoveDetect, called
     * while the write lock is still held, can compare the two; -1 means an empty slot or bad
     * index.
     */
    private int updateFaceRect(int idx, StFace face) {
        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] == null) {
                Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceRwLock.writeLock().unlock();
                return -1;
            }

            faceInfos[idx].faceRectLastFrame.top = faceInfos[idx].faceRect.top;
            faceInfos[idx].faceRectLastFrame.bottom = faceInfos[idx].faceRect.bottom;
            faceInfos[idx].faceRectLastFrame.left = faceInfos[idx].faceRect.left;
            faceInfos[idx].faceRectLastFrame.right = faceInfos[idx].faceRect.right;

            faceInfos[idx].faceRect.top = face.getFaceRect().top;
            faceInfos[idx].faceRect.bottom = face.getFaceRect().bottom;
            faceInfos[idx].faceRect.left = face.getFaceRect().left;
            faceInfos[idx].faceRect.right = face.getFaceRect().right;

            updateMoveDetect(idx);

            faceRwLock.writeLock().unlock();
            return 0;
        } else {
            faceRwLock.writeLock().unlock();
            return -1;
        }

    }

    /**
     * Copies every attribute score into the slot only if it still belongs to faceTrackID, then
     * sets flgSetAttr and flgAttrChanged; with ageOffset 1 an age of 30 is stored as 32.
     * allTimeDebug is set here when the face is already matched with verification on, or when
     * verification is off, mirroring updateVipResult.
     */
    private int updateAttributes(int idx, int faceTrackID, StAttributeResult attributes,long lastfaceTime) {

        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] == null) {
                Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceRwLock.writeLock().unlock();
                return -1;
            }

            if (faceTrackID != faceInfos[idx].FaceTRrackID) {

                Log.i(TAG, "face not existtrackID: " + faceTrackID + "FaceTRrackID: " + faceInfos[idx].FaceTRrackID);
                faceRwLock.writeLock().unlock();
                return -1;
            }

            faceInfos[idx].age = attributes.getAge();
            if (ageOffset == 1) {
                faceInfos[idx].age = faceInfos[idx].age + 2;

            }
            faceInfos[idx].isMale = attributes.getGenderMaleScore();
            faceInfos[idx].attrActive = attributes.getAttrActive();
            faceInfos[idx].isEyeGlass = attributes.getEyeGlassScore();
            faceInfos[idx].isSunGlass = attributes.getSunGlassScore();
            faceInfos[idx].isSmile = attributes.getSmileScore();
            faceInfos[idx].isMask = attributes.getMaskScore();
            faceInfos[idx].race = attributes.getRace();

            faceInfos[idx].isEyeOpen = attributes.getEyeOpenScore();
            faceInfos[idx].isMoutnOpen = attributes.getMouthOpenScore();
            faceInfos[idx].isBeard = attributes.getBeardScore();
            faceInfos[idx].isAngry = attributes.getAngryScore();
            faceInfos[idx].isCalm = attributes.getCalmScore();
            faceInfos[idx].isConfused = attributes.getConfusedScore();
            faceInfos[idx].isDisgust = attributes.getDisgustScore();
            faceInfos[idx].isHappy = attributes.getHappyScore();
            faceInfos[idx].isSad = attributes.getSadScore();
            faceInfos[idx].isScared = attributes.getScaredScore();
            faceInfos[idx].isSuprised = attributes.getSurprisedScore();
            faceInfos[idx].isSquint = attributes.getSquintScore();
            faceInfos[idx].isScream = attributes.getScreamScore();
            faceInfos[idx].flgSetAttr = 1;
            faceInfos[idx].flgAttrChanged = 1;
            faceInfos[idx].faceattrTimeDebug = lastfaceTime;



            if(((getVipFlag(idx) == 1) && (vipVerifyEnabled == 1))||(vipVerifyEnabled == 0)) {
                faceInfos[idx].allTimeDebug = System.currentTimeMillis() - faceInfos[idx].appearFirstTime;
                Log.i(TAG,"allTimeDebug:"+faceInfos[idx].allTimeDebug);
            }


            faceRwLock.writeLock().unlock();
            return 0;
        } else {
            faceRwLock.writeLock().unlock();
            return -1;
        }

    }

    /**
     * Same copy as updateAttributes without the timing fields.
     */
    private int updateAttributesNoTime(int idx, int faceTrackID, StAttributeResult attributes) {

        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] == null) {
                Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceRwLock.writeLock().unlock();
                return -1;
            }

            if (faceTrackID != faceInfos[idx].FaceTRrackID) {

                Log.i(TAG, "face not existtrackID: " + faceTrackID + "FaceTRrackID: " + faceInfos[idx].FaceTRrackID);
                faceRwLock.writeLock().unlock();
                return -1;
            }

            faceInfos[idx].age = attributes.getAge();
            if (ageOffset == 1) {
                faceInfos[idx].age = faceInfos[idx].age + 2;

            }
            faceInfos[idx].isMale = attributes.getGenderMaleScore();
            faceInfos[idx].attrActive = attributes.getAttrActive();
            faceInfos[idx].isEyeGlass = attributes.getEyeGlassScore();
            faceInfos[idx].isSunGlass = attributes.getSunGlassScore();
            faceInfos[idx].isSmile = attributes.getSmileScore();
            faceInfos[idx].isMask = attributes.getMaskScore();
            faceInfos[idx].race = attributes.getRace();

            faceInfos[idx].isEyeOpen = attributes.getEyeOpenScore();
            faceInfos[idx].isMoutnOpen = attributes.getMouthOpenScore();
            faceInfos[idx].isBeard = attributes.getBeardScore();
            faceInfos[idx].isAngry = attributes.getAngryScore();
            faceInfos[idx].isCalm = attributes.getCalmScore();
            faceInfos[idx].isConfused = attributes.getConfusedScore();
            faceInfos[idx].isDisgust = attributes.getDisgustScore();
            faceInfos[idx].isHappy = attributes.getHappyScore();
            faceInfos[idx].isSad = attributes.getSadScore();
            faceInfos[idx].isScared = attributes.getScaredScore();
            faceInfos[idx].isSuprised = attributes.getSurprisedScore();
            faceInfos[idx].isSquint = attributes.getSquintScore();
            faceInfos[idx].isScream = attributes.getScreamScore();
            faceInfos[idx].flgSetAttr = 1;
            faceInfos[idx].flgAttrChanged = 1;

            faceRwLock.writeLock().unlock();
            return 0;
        } else {
            faceRwLock.writeLock().unlock();
            return -1;
        }

    }

    /**
     * Wraps the bytes in a temporary feature, builds a feature array and a parallel id array from
     * dbFeatures, and asks the searcher for the searchCount best matches. The code treats the
     * returned index as one-based, so an index of 3 picks idArray[2]. When the search throws or
     * finds nothing the count stays 0 and null is returned, and the temporary feature is recycled
     * in both cases. Callers hold verifyLock.
     */
    private SearchResult searchFeature(byte[] feature) {


        StFaceFeature[] searchList = null;
        int count = 0;
        int[] indexArray = new int[searchCount];
        float[] scoreArray = new float[searchCount];
        int token = 0;
        StFaceFeature searchFeature = null;
        SearchResult searchResult = null;

        if (feature == null) {
            return searchResult;
        }
        searchFeature = new StFaceFeature(feature);


        searchList = new StFaceFeature[dbFeatures.size()];
        int[] idArray = new int[dbFeatures.size()];
        for (token = 0; token < dbFeatures.size(); token++) {
            searchList[token] = dbFeatures.get(token).getSTFeature();
            idArray[token] = dbFeatures.get(token).getFeatureUserID();
        }

        try {
            count = searcher.searchFaceFromList(searchList, searchFeature, searchCount, indexArray, scoreArray);
        } catch (StFaceException e) {
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getResultCode() + ")");
        }

        if (count > 0) {
            searchResult = new SearchResult(idArray[indexArray[0] - 1], scoreArray[0]);
        }

        searchFeature.recycle();
        return searchResult;
    }



    /**
     * Same search on a feature object that the caller owns and recycles; it also returns null for
     * a null or empty list, so the worker can search before any face has been added.
     */
    private SearchResult searchFeatureObj(StFaceFeature obj) {


        StFaceFeature[] searchList = null;
        int count = 0;
        int[] indexArray = new int[searchCount];
        float[] scoreArray = new float[searchCount];
        int token = 0;
        StFaceFeature searchFeature = obj;
        SearchResult searchResult = null;

        if (obj == null) {
            return searchResult;
        }

        if (dbFeatures == null) {
            return searchResult;
        } else if (dbFeatures.size() == 0) {
            return searchResult;
        }


        searchList = new StFaceFeature[dbFeatures.size()];
        int[] idArray = new int[dbFeatures.size()];

        for (token = 0; token < dbFeatures.size(); token++) {
            searchList[token] = dbFeatures.get(token).getSTFeature();
            idArray[token] = dbFeatures.get(token).getFeatureUserID();
        }

        try {
            count = searcher.searchFaceFromList(searchList, searchFeature, searchCount, indexArray, scoreArray);
        } catch (StFaceException e) {
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getResultCode() + ")");
        }

        if (count > 0) {
            searchResult = new SearchResult(idArray[indexArray[0] - 1], scoreArray[0]);
        }


        return searchResult;
    }



    /**
     * Maps any nonzero result of FaceSDKHelper.initLicense to -1 and success to 0.
     */
    private int verifyLicense(String licData) {
        int ret = FaceSDKHelper.initLicense(licData);
        if (ret != 0) {

            Log.i(TAG, "mipsLicenseVerify: failed: " + ret);
            return -1;
        } else {

            Log.i(TAG, "mipsLicenseVerify:success");
            return 0;
        }
    }

    private static int authMode = 2;

    /**
     * Sets and returns authMode 2 when the named library file exists under /system/lib, and 1
     * otherwise.
     */
    private static int detectLibVersion() {

        if (new File("/system/lib/libjni_mid_cvface_api.so").exists()) {
            authMode = 2;
            return authMode;
        }

        authMode = 1;
        return authMode;
    }


    /**
     * Returns 0 without reading its arguments.
     */
    public static int mipsFaceSdkCheck(Context context, String licData) {
        return 0;
    }

    /**
     * Returns a fixed identifying string.
     */
    public static String mipsFaceSdkCheck(Context context) {
        String checkInfo = null;

        checkInfo = "MIPS_AI_Basic_V3";


        return checkInfo;
    }


    /**
     * Creates the monitor shared by setBusy, clearBusy, waitWhileBusy and isBusy, starting in the
     * not-busy state; mipsInit calls it after the slots are allocated.
     */
    private void initMonitor() {

        monitor = new Object();
        isMonitorBusy = false;

    }

    private void setBusy() {
        synchronized (monitor) {

            isMonitorBusy = true;
        }
    }

    /**
     * The flag is cleared and notifyAll sent under the same monitor, so a thread woken in
     * waitWhileBusy finds the flag already false.
     */
    private void clearBusy() {
        synchronized (monitor) {
            isMonitorBusy = false;
            monitor.notifyAll();

        }
    }


    /**
     * Tests the flag once before waiting and does not test it again after waking.
     */
    private void waitWhileBusy() {
        synchronized (monitor) {
            if (isMonitorBusy) {
                try {
                    monitor.wait();
                } catch (Exception e) {
                    Log.v("thread", "fails");
                }
            }
        }
    }


    private boolean isBusy() {
        synchronized (monitor) {
            if (isMonitorBusy == false) {
                return false;
            } else
                return true;
        }
    }

    /**
     * Asks FileUtil to copy the named license to external storage, then reads it from
     * /system/smdt, returning -5 when it cannot be read. Until a license is accepted, initLicense
     * is tried at most licenseRetryCount times with 10 ms after each failure, so with 5 it gives
     * up after about 50 ms and returns -6; a success on the fifth try still returns 0.
     */
    private int initLicenseFile(Context context, String licName) {
        FileUtil.copyFileIfNeed(context, licName, Environment.getExternalStorageDirectory());

        String data = FileUtil.readFileFromSDCard2("/system/smdt/" + licName);
        if (data == null) {
            return -5;
        }
        if (!licenseReady) {

            int timeout = 0;
            while ((timeout < licenseRetryCount) && (StFaceLicense.initLicense(data) != 0)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                Log.d(TAG, "mipsInit: initLicense failed! tyr again");
                timeout++;

            }
            if (timeout >= licenseRetryCount) {
                return -6;
            }

            licenseReady = true;
        }
        return 0;
    }

    /**
     * Looks at plain files in the directory and offers each one whose text after the last dot is
     * exactly lic to Auth.startAuthList, returning true at the first one accepted. A name such as
     * x.lic qualifies, x. has nothing after the dot and is skipped, and an unreadable directory
     * gives false.
     */
    private boolean checkAuthListFiles(String path) {
        int last = 0;
        File f = new File(path);
        if (f == null)
            return false;

        File[] list = f.listFiles();
        if (list == null)
            return false;

        for (int i = 0; i < list.length; i++) {
            String name = list[i].getName();
            if (name.equals(".") || name.equals(".."))
                continue;

            if (list[i].isDirectory())
                continue;

            last = name.lastIndexOf('.');
            if ((last > -1) && (last < (name.length() - 1))) {
                String ext = name.substring(last + 1);
                if (ext.equals("lic")) {
                    if (Auth.startAuthList(list[i].getAbsolutePath()) == true) {

                        return true;

                    }
                }
            }
        }

        return false;


    }

    /**
     * Stores the feature and the rectangle it came from in the slot under the write lock; -1 for
     * an empty slot or bad index, and unlike the update methods it does not compare track ids.
     */
    private int setFaceFeature(int idx, mipsFaceFeature ff) {
        faceRwLock.writeLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] == null) {
                Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceRwLock.writeLock().unlock();
                return -1;
            }

            faceInfos[idx].mfaceFeature = ff;

            faceRwLock.writeLock().unlock();
            return 0;
        } else {
            faceRwLock.writeLock().unlock();
            return -1;
        }
    }

    @Override
    public int mipsInit(Context ctx, String licData) {
        return 0;
    }

    /**
     * Static license check used by mipsAt24Init: it reads the file from /system/smdt and, unless a
     * license is already in place, tries initLicense at most twice 10 ms apart; both a missing
     * file and two failures return -1.
     */
    public static int mipsAt24CheckLic(Context ctx, String licData) {
        int timeout = 0;
        String data = FileUtil.readFileFromSDCard2("/system/smdt/" + licData);
        if (data == null) {
            return -1;
        }
        if (!licenseReady) {

            timeout = 0;
            while ((timeout < 2) && (StFaceLicense.initLicense(data) != 0)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {

                    e1.printStackTrace();
                }
                Log.d(TAG, "mipsInit: initLicense failed! tyr again");
                timeout++;

            }
            if (timeout >= 2) {
                return -1;
            }

            licenseReady = true;
        }
        return 0;
    }

    private static boolean mipsAt24Ready = false;
    private static int mipsAt24Level = -1;

    /**
     * Runs the license check until it succeeds once; on success the level becomes 4 and later
     * calls return it without checking, while a failure leaves -1 and the next call tries again.
     */
    public static int mipsAt24Init(Context ctx) {
        if (!mipsAt24Ready) {
            if (mipsAt24Level < 0) {
                if (mipsAt24CheckLic(ctx, gerLicName) >= 0) {
                    mipsAt24Level = 4;
                    mipsAt24Ready = true;

                }
            }
        }
        return mipsAt24Level;
    }

    /**
     * File names of the license and model files; gerLicName is the one mipsAt24Init checks.
     */
    private static String gerLicName = "license_ger.lic";
    private static String license2Name = "license2.lic";
    private static String attributeModelName = "attribute.model";
    private static String verifyModelName = "verify.model";
    private static boolean modelsCopied = false;

    private static String licDirName = "mipsLic";
    private static String aiLicName = "mipsAi.lic";


    /**
     * Clears the age adjustment; the context is not read.
     */
    private void resetAgeOffset(Context context) {
        ageOffset = 0;
    }


    private void markValidStateCheck(Context context) {

        validStateCheck = 1;


    }

    @Override
    public int mipsInit(Context appCtx, int faceScoreThrehold, int similarityThrehold, String licData, int liveType) {


        FileUtil.copyGerModelFile(appCtx);
        resetAgeOffset(appCtx);

        markValidStateCheck(appCtx);

        try {
            tracker = new StFaceTrack(null, trackerConfig);
            if(tracker == null){
                return -2;
            }
            tracker.setMaxFaceLimit(maxTrackCount);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsInit: new StFaceTrack");
            return -2;
        }
        loadVerifyModel(appCtx);
        try {
            detector = new StFaceDetector(null, detConfig);
        } catch (StFaceException e) {
            Log.d(TAG, "mipsInit: new StFaceDetector failed");
        }
        if(detector == null){
            return -3;

        }

        loadAttributeModel(appCtx);

        initFaceSlots();
        initMonitor();

        faceScoreThreshold = defaultScoreThreshold;
        vipScoreThreshold = defaultVerifyScore;

        // processes the faces queued by mipsDetectOneFrame against the copied frame
        notifyThread = new Thread() {
            @Override
            public void run() {
                // The worker sleeps on its own monitor until mipsDetectOneFrame calls notify on
                // notifyThread. killTread's interrupt leaves the loop at once and still reaches
                // the countDown below.
                while (!stopRequested) {

                    synchronized (this) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    int v;
                    // The size is read again on each pass, so faces added while the worker runs
                    // are handled in the same round, and v ends as the number handled.
                    for (v = 0; v < pendingFaces.size(); v++) {
                        StFace face = pendingFaces.get(v);
                        // The slot is looked up by track id at this point, and a queued face whose
                        // slot is gone is skipped.
                        int idx = findTrackSlot(face.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (idx < 0) {
                            continue;
                        }
                        long beginTime = System.currentTimeMillis();

                        // Attributes run when enabled, the model is loaded, and the slot has none
                        // yet or refresh is on; the call reads frameBuffer with bufferWidth as the
                        // row stride.
                        if ((faceAttrEnabled == 1) && (attributer != null) && ((getAttrFlag(idx) != 1) || (refreshAttrEnabled == 1))) {
                            StAttributeResult attrResult = null;
                            attrLock.lock();
                            try {
                                attrResult = attributer.attribute(frameBuffer, StImageFormat.ST_PIX_FMT_NV21, bufferWidth, bufferHeight, bufferWidth, face);
                            } catch (StFaceException e) {
                                e.printStackTrace();
                            }
                            attrLock.unlock();
                            if (attrResult != null) {
                                updateAttributes(idx, face.getId(), attrResult, System.currentTimeMillis() - beginTime);
                            }
                        }

                        // Verification needs the face to count as motionless, which is always so
                        // with move detection off, and either no match yet, or refresh on with a
                        // stored database index above 0.
                        if ((vipVerifyEnabled == 1) && (verifier != null) && (getMotionlessFlag(idx) == 1)
                                && ((getVipFlag(idx) != 1) || ((refreshVipEnabled == 1) && (getFaceIdxDb(idx) > 0)))) {
                            beginTime = System.currentTimeMillis();
                            StFaceFeature featureObj = null;
                            verifyLock.lock();
                            try {
                                featureObj = verifier.getFeature(frameBuffer, StImageFormat.ST_PIX_FMT_NV21, bufferWidth, bufferHeight, bufferWidth, face);
                            if (featureObj != null) {
                                // The slot keeps the feature bytes and their rectangle whatever
                                // the search finds.
                                setFaceFeature(idx, new mipsFaceFeature(featureObj.getByteFeature(),
                                        new Rect(face.getFaceRect().left, face.getFaceRect().top,
                                                face.getFaceRect().right, face.getFaceRect().bottom)));
                                SearchResult searchRet = searchFeatureObj(featureObj);
                                featureObj.recycle();
                                // The feature is recycled once the search result holds its id and
                                // score. A match needs a score at or above similarityThreshold;
                                // otherwise the slot records a miss with id -1 and the best score,
                                // or 0 when the search gave nothing.
                                if ((searchRet != null) && (searchRet.score >= similarityThreshold)) {
                                    updateVipResult(idx, 1, searchRet.userID, face.getId(), searchRet.score,
                                            System.currentTimeMillis() - beginTime);
                                } else {
                                    updateVipResult(idx, 0, -1, face.getId(), searchRet != null ? searchRet.score : 0.0f,
                                            System.currentTimeMillis() - beginTime);
                                }
                            }
                            } catch (StFaceException e) {
                                Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                            }
                            verifyLock.unlock();
                        }
                    }
                    // The handled faces are removed only after each of them is processed. A face
                    // queued after the last size check stays queued. The next
                    // mipsDetectOneFrame call that finds the list empty copies a fresh frame.
                    synchronized (pendingFaces) {
                        pendingFaces.subList(0, v).clear();
                    }
                }
                // Reached only after the loop ends through the stop flag or an interrupt, so
                // mipsUninit's await returns once the worker has finished processing.
                stopLatch.countDown();
            }
        };
        notifyThread.start();

        return 0;
    }

    @Override
    public int mipsInit(Context appCtx, String strJsonFaceParam, int batchId) {

        return 0;

    }

    @Override
    public mipsFaceFeature mipsGetFeature(byte[] buf, int width, int height, int feature) {
        int i = 0;
        StFace[] faceArray = null;
        StFaceFeature featureObj = null;
        byte[] bitfeature = null;
        mipsFaceFeature result = null;
        if (buf == null) {

            return result;
        }

        trackLock.lock();
        try {
            faceArray = tracker.track(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, trackOrientation);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: tracker.track");
        }
        trackLock.unlock();

        int max = 0;
        int maxValue = 0;
        int FaceCount = 0;

        if ((faceArray != null) && (faceArray.length) > 0) {
            for (i = 0; i < faceArray.length; i++) {
                if (faceArray[i].getScore() < faceScoreThreshold) {
                    continue;
                }
                if ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) < faceWidthThreshold) {
                    continue;
                }

                FaceCount++;
                // The width must beat both the current best and vipFaceWidth; max stays 0 until a
                // face is chosen, which is why max above 0 below means a face was found.
                if (((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > max) && ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > vipFaceWidth)) {
                    max = (faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left);
                    maxValue = i;
                }
            }
            if (max > 0) {
                result = new mipsFaceFeature(null, new Rect(faceArray[maxValue].getFaceRect().left, faceArray[maxValue].getFaceRect().top, faceArray[maxValue].getFaceRect().right, faceArray[maxValue].getFaceRect().bottom));
                result.mScore = faceArray[maxValue].getScore();
                result.ID = faceArray[maxValue].getId();
                result.mYaw = faceArray[maxValue].getYaw();
                result.mPitch = faceArray[maxValue].getPitch();
                result.mRoll = faceArray[maxValue].getRoll();


                if(feature == 0) {
                    verifyLock.lock();
                    try {
                        featureObj = verifier.getFeature(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, faceArray[maxValue]);

                        if (featureObj != null) {
                            if (cropFaceEnabled == 1) {
                                Rect rect1 = new Rect();
                                // Each edge moves out by half of cropBorderWidth and is clamped to
                                // 0 or to bufferWidth and bufferHeight, the size of the frame last
                                // copied by mipsDetectOneFrame, because the crop is cut from
                                // frameBuffer rather than from buf. With a 640 by 480 buffer and
                                // border 200, top 40 becomes 0 and bottom 420 becomes 480.
                                if ((faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2) < 0) {
                                    rect1.top = 0;
                                } else {
                                    rect1.top = faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2;
                                }

                                if ((faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2) < 0) {
                                    rect1.left = 0;
                                } else {
                                    rect1.left = faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2;
                                }

                                if ((faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2) > bufferHeight) {
                                    rect1.bottom = bufferHeight;
                                } else {
                                    rect1.bottom = faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2;
                                }

                                if ((faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2) > bufferWidth) {
                                    rect1.right = bufferWidth;
                                } else {
                                    rect1.right = faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2;
                                }

                                result.mBitmapFace = crop_face(frameBuffer, rect1, bufferWidth, bufferHeight);
                            }
                            bitfeature = featureObj.getByteFeature();
                            featureObj.recycle();
                            featureObj = null;
                        }

                    } catch (StFaceException e) {
                        Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                    }

                    verifyLock.unlock();
                    // result.mfaceFeature stays null when the verifier returned nothing or threw.
                    result.mfaceFeature = bitfeature;
                }
            }
        }

        return result;
    }

    @Override
    public mipsFaceFeature mipsGetFeature(byte[] buf, int width, int height) {
        int i = 0;
        StFace[] faceArray = null;
        StFaceFeature featureObj = null;
        byte[] bitfeature = null;
        mipsFaceFeature result = null;
        if (buf == null) {

            return result;
        }

        detectLock.lock();
        try {
            faceArray = detector.detect(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, trackOrientation);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: detector.detect failed");
        }
        detectLock.unlock();

        int max = 0;
        int maxValue = 0;
        int FaceCount = 0;

        if ((faceArray != null) && (faceArray.length) > 0) {
            for (i = 0; i < faceArray.length; i++) {
                if (faceArray[i].getScore() < verifyScoreThreshold) {
                    continue;
                }
                if ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) < faceWidthThreshold) {
                    continue;
                }


                FaceCount++;


                if (((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > max) && ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > vipFaceWidth)) {
                    max = (faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left);
                    maxValue = i;
                }

            }
            if (max > 0) {
                verifyLock.lock();
                try {
                    featureObj = verifier.getFeature(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, faceArray[maxValue]);
                    if (featureObj != null) {
                        bitfeature = featureObj.getByteFeature();
                        featureObj.recycle();
                        featureObj = null;
                    }

                } catch (StFaceException e) {
                    Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                }
                verifyLock.unlock();


                result = new mipsFaceFeature(bitfeature, new Rect(faceArray[maxValue].getFaceRect().left, faceArray[maxValue].getFaceRect().top, faceArray[maxValue].getFaceRect().right, faceArray[maxValue].getFaceRect().bottom));
                result.mScore = faceArray[maxValue].getScore();
                result.ID = faceArray[maxValue].getId();
                result.mYaw = faceArray[maxValue].getYaw();
                result.mPitch = faceArray[maxValue].getPitch();
                result.mRoll = faceArray[maxValue].getRoll();
                if (cropFaceEnabled == 1) {
                    Rect rect1 = new Rect();
                    if ((faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2) < 0) {
                        rect1.top = 0;
                    } else {
                        rect1.top = faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2) < 0) {
                        rect1.left = 0;
                    } else {
                        rect1.left = faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2) > bufferHeight) {
                        rect1.bottom = bufferHeight;
                    } else {
                        rect1.bottom = faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2) > bufferWidth) {
                        rect1.right = bufferWidth;
                    } else {
                        rect1.right = faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2;
                    }


                    result.mBitmapFace = crop_face(frameBuffer, rect1, bufferWidth, bufferHeight);
                }
            }
        }

        return result;
    }

    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap sourceBitmap, boolean bsubPixelPos) {
        int i = 0;
        StFace[] faceArray = null;

        StFaceFeature featureObj = null;
        byte[] bitfeature = null;
        mipsFaceFeature result = null;
        if (sourceBitmap == null) {
            return result;
        }

        detectLock.lock();
        try {
            faceArray = detector.detect(sourceBitmap, 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: detector.detect failed");
        }
        detectLock.unlock();

        int max = 0;
        int maxValue = 0;
        int FaceCount = 0;

        if ((faceArray != null) && (faceArray.length) > 0) {
            for (i = 0; i < faceArray.length; i++) {
                if(!bsubPixelPos){
                    if (faceArray[i].getScore() < verifyScoreThreshold) {
                        continue;
                    }
                    if ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) < faceWidthThreshold) {
                        continue;
                    }
                }


                FaceCount++;

                if (((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > max) && ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > picFaceWidth)) {
                    max = (faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left);
                    maxValue = i;
                }
                else
                    continue;


            }
            if (max > 0) {
                verifyLock.lock();
                try {
                    featureObj = verifier.getFeature(sourceBitmap, faceArray[maxValue]);
                    if (featureObj != null) {
                        bitfeature = featureObj.getByteFeature();
                        featureObj.recycle();
                        featureObj = null;
                    }

                } catch (StFaceException e) {
                    Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                }
                verifyLock.unlock();


                result = new mipsFaceFeature(bitfeature, new Rect(faceArray[maxValue].getFaceRect().left, faceArray[maxValue].getFaceRect().top, faceArray[maxValue].getFaceRect().right, faceArray[maxValue].getFaceRect().bottom));
                result.mScore = faceArray[maxValue].getScore();
                result.ID = faceArray[maxValue].getId();
                result.mYaw = faceArray[maxValue].getYaw();
                result.mPitch = faceArray[maxValue].getPitch();
                result.mRoll = faceArray[maxValue].getRoll();
                if (cropFaceEnabled == 1) {
                    Rect rect1 = new Rect();
                    if ((faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2) < 0) {
                        rect1.top = 0;
                    } else {
                        rect1.top = faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2) < 0) {
                        rect1.left = 0;
                    } else {
                        rect1.left = faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2;
                    }

                    // For a bitmap the crop is clamped to the bitmap's own size and cut from the
                    // source with Bitmap.createBitmap.
                    if ((faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2) > sourceBitmap.getHeight()) {
                        rect1.bottom = sourceBitmap.getHeight();
                    } else {
                        rect1.bottom = faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2) > sourceBitmap.getWidth()) {
                        rect1.right = sourceBitmap.getWidth();
                    } else {
                        rect1.right = faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2;
                    }

                    result.mBitmapFace = Bitmap.createBitmap(sourceBitmap, rect1.left, rect1.top, rect1.width(), rect1.height());
                }
            }
        }

        return result;
    }

    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap sourceBitmap) {
        int i = 0;
        StFace[] faceArray = null;

        StFaceFeature featureObj = null;
        byte[] bitfeature = null;
        mipsFaceFeature result = null;
        if (sourceBitmap == null) {

            return result;
        }

        detectLock.lock();
        try {
            faceArray = detector.detect(sourceBitmap, 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: detector.detect failed");
        }
        detectLock.unlock();

        int max = 0;
        int maxValue = 0;
        int FaceCount = 0;

        if ((faceArray != null) && (faceArray.length) > 0) {
            for (i = 0; i < faceArray.length; i++) {
                if (faceArray[i].getScore() < verifyScoreThreshold) {
                    continue;
                }
                if ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) < faceWidthThreshold) {
                    continue;
                }


                FaceCount++;

                if (((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > max) && ((faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) > picFaceWidth)) {
                    max = (faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left);
                    maxValue = i;
                }
                else
                    continue;


            }
            if (max > 0) {
                verifyLock.lock();
                try {
                    featureObj = verifier.getFeature(sourceBitmap, faceArray[maxValue]);
                    if (featureObj != null) {
                        bitfeature = featureObj.getByteFeature();
                        featureObj.recycle();
                        featureObj = null;
                    }

                } catch (StFaceException e) {
                    Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
                }
                verifyLock.unlock();


                result = new mipsFaceFeature(bitfeature, new Rect(faceArray[maxValue].getFaceRect().left, faceArray[maxValue].getFaceRect().top, faceArray[maxValue].getFaceRect().right, faceArray[maxValue].getFaceRect().bottom));
                result.mScore = faceArray[maxValue].getScore();
                result.ID = faceArray[maxValue].getId();
                result.mYaw = faceArray[maxValue].getYaw();
                result.mPitch = faceArray[maxValue].getPitch();
                result.mRoll = faceArray[maxValue].getRoll();
                if (cropFaceEnabled == 1) {
                    Rect rect1 = new Rect();
                    if ((faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2) < 0) {
                        rect1.top = 0;
                    } else {
                        rect1.top = faceArray[maxValue].getFaceRect().top - cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2) < 0) {
                        rect1.left = 0;
                    } else {
                        rect1.left = faceArray[maxValue].getFaceRect().left - cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2) > sourceBitmap.getHeight()) {
                        rect1.bottom = sourceBitmap.getHeight();
                    } else {
                        rect1.bottom = faceArray[maxValue].getFaceRect().bottom + cropBorderWidth / 2;
                    }

                    if ((faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2) > sourceBitmap.getWidth()) {
                        rect1.right = sourceBitmap.getWidth();
                    } else {
                        rect1.right = faceArray[maxValue].getFaceRect().right + cropBorderWidth / 2;
                    }


                    result.mBitmapFace = Bitmap.createBitmap(sourceBitmap, rect1.left, rect1.top, rect1.width(), rect1.height());
                }
            }
        }

        return result;
    }

    /**
     * Returns 0.0001 when either input is null or the comparison throws, so a failure reads as a
     * near-zero score; otherwise the verifier's similarity, computed under verifyLock.
     */
    private float compareFeatureBytes(byte[] reference, byte[] target) {
        StFaceFeature referenceFeature = null;
        StFaceFeature targetFeature = null;
        float score = 0.0001f;
        if ((reference == null) || (target == null)) {
            return score;
        } else {
            referenceFeature = new StFaceFeature(reference);
            targetFeature = new StFaceFeature(target);
            verifyLock.lock();
            try {
                score = verifier.compareFeature(referenceFeature, targetFeature);
                referenceFeature.recycle();
                targetFeature.recycle();

            } catch (StFaceException e) {
                Log.d(TAG, "mipsCompareFeature: verify.compareFeature" + e.getLocalizedMessage());
            }
            verifyLock.unlock();

            return score;
        }
    }


    @Override
    public void mipsVerifyInit() {

    }

    @Override
    public int mipsVerifyInFaceDB(byte[] buf, int width, int height) {
        int id = -3;
        SearchResult searchRet = null;
        mipsFaceFeature mFeature = null;

        if (buf == null) {
            return -1;
        }

        mFeature = mipsGetFeature(buf, width, height);

        if (mFeature == null) {
            return -2;
        }

        verifyLock.lock();
        searchRet = searchFeature(mFeature.mfaceFeature);
        verifyLock.unlock();
        if ((searchRet != null) && (searchRet.score >= similarityThreshold)) {
            id = searchRet.userID;
        } else {
            id = -3;
        }

        return id;
    }

    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature obj) {
        int id = -3;
        SearchResult searchRet = null;
        if (obj == null) {
            return -1;
        }
        if (obj.mfaceFeature == null) {
            return -2;
        }

        verifyLock.lock();
        searchRet = searchFeature(obj.mfaceFeature);
        verifyLock.unlock();
        if ((searchRet != null) && (searchRet.score >= similarityThreshold)) {
            id = searchRet.userID;
        } else {
            id = -3;
        }

        return id;
    }

    @Override
    public int mipsVerifyID(byte[] buf, int width, int height, Bitmap sourceBitmap) {
        mipsFaceFeature mFeature = null;
        mipsFaceFeature sourceFeature = null;

        float fResult = 0.00f;
        boolean check = true;

        if ((buf == null) || (sourceBitmap == null)) {
            return -1;
        }

        if (validStateCheck == 0) {
            if (FileUtil.getValidState() == false) {
                check = false;

            }
        }

        mFeature = mipsGetFeature(buf, width, height);

        if (mFeature == null) {
            return -2;
        }

        sourceFeature = mipsGetFeature(sourceBitmap);


        if (sourceFeature == null) {

            return -3;
        }
        fResult = compareFeatureBytes(mFeature.mfaceFeature, sourceFeature.mfaceFeature);
        sourceFeature = null;
        mFeature = null;


        if ((fResult >= similarityThreshold) && (check == true)) {

            return 1;
        } else {
            return 0;
        }

    }

    @Override
    public float mipsVerifyID(mipsFaceFeature source, mipsFaceFeature target) {
        float fResult = -1.0f;
        if ((source == null) || (source.mfaceFeature == null) || (target == null) || (target.mfaceFeature == null)) {
            return fResult;
        }


        fResult = compareFeatureBytes(source.mfaceFeature, target.mfaceFeature);
        return fResult;
    }




    @Override
    public int mipsDetectOneFrame(byte[] buf, int width, int height) {
        return 0;
    }

    @Override
    public int mipsDetectOneFrame(byte[] buf, int width, int height, byte[] irFrame, int irWidth, int irHeight, int rotate) {
        return 0;
    }

    @Override
    public int mipsDetectOneFrame(byte[] buf, int width, int height, byte[] irFrame, int irWidth, int irHeight) {
        return 0;
    }


    /**
     * verifyArea and verifyAreaAutoReset drive checkLivenessInArea, and rerunFlag makes the next
     * mipsDetectOneFrame call track the blank trackBuffer instead of its frame.
     */
    private Rect verifyArea;
    private int verifyAreaAutoReset = 0;
    int verifyAreaEnabled = 0;
    private int rerunFlag = 0;
    private byte[] trackBuffer = null;
    int trackBufWidth = 0;
    int trackBufHeight = 0;
    /**
     * Movement settings read by updateMoveDetect: the ratio mode, the number of still updates
     * before a face counts as motionless, and the movement limit.
     */
    private int moveDetectEnabled = 0;
    private int moveRatioMode = 1;
    private int moveTimer = 5;
    private float faceMoveThreshold = 20.0F;


    @Override
    public int mipsDetectOneFrame(byte[] buf, int width, int height, int feature) {
        StFace[] faceArray = null;
        int i = 0;

        if (stopRequested || (detectPaused != 0) || (trackPaused != 0) || (verifyPaused != 0) || (attrPaused != 0)
                || (dbPaused != 0) || (buf == null)) {
            return -1;
        }

        long mBeginTime = System.currentTimeMillis();

        if (rerunFlag == 1) {
            // track an all-zero frame once so the tracker drops the current faces
            if (trackBuffer == null || ((trackBufWidth * trackBufHeight) < (width * height))) {
                trackBuffer = new byte[width * height * 2];
                trackBufWidth = width;
                trackBufHeight = height;
                int i1;
                for (i1 = 0; i1 < trackBuffer.length; i1++) {
                    trackBuffer[i1] = 0;
                }
            }

            trackLock.lock();
            try {
                faceArray = tracker.track(trackBuffer, StImageFormat.ST_PIX_FMT_NV21, width, height, width, trackOrientation);
            } catch (StFaceException e) {

                e.printStackTrace();
            }
            trackLock.unlock();
            // The incoming frame is not tracked in this call, and clearing the flag lets the next
            // call track normally.
            rerunFlag = 0;
        }
        else {
            trackLock.lock();
            try {
                faceArray = tracker.track(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, trackOrientation);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(TAG, "mipsDetectOneFrame: tracker.track");
            }
            trackLock.unlock();
        }

        int index = 0;

        // flgInUse is set to 1 below for each known face kept in this frame, and removeUnusedSlots
        // frees slots left at 0 afterwards.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);

        frameResultFlag = 0;
        faceCount = 0;
        frameWidth = width;
        frameHeight = height;
        if ((faceArray != null) && (faceArray.length) > 0) {
            faceTotal = faceArray.length;

            for (i = 0; i < faceTotal; i++) {


                index = findTrackSlot(faceArray[i].getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if (index >= 0) {
                    StRect faceRect = faceArray[i].getFaceRect();
                    // A face carrying the liveness flag that has moved clear of the verify area
                    // sets rerunFlag, so the next call gives the tracker the blank frame.
                    if (checkLivenessInArea(index, new Rect(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom)) >= 0) {
                        rerunFlag = 1;
                    }
                    // A known face below faceScoreThreshold is skipped before flgInUse is set, so
                    // it is neither updated nor counted.
                    if (faceArray[i].getScore() < faceScoreThreshold) {
                        continue;
                    }
                    faceInfos[index].flgInUse = 1;
                    if (refreshRectEnabled == 1) {
                        frameResultFlag = 1;
                    }
                    // nothing left to verify or attribute for this face: only refresh its rect
                    if (((getVipFlag(index) == 1 && vipVerifyEnabled == 1 && refreshVipEnabled == 0) || vipVerifyEnabled == 0
                            || (refreshVipEnabled == 1 && getFaceIdxDb(index) >= 0 && vipVerifyEnabled == 1))
                            && ((getAttrFlag(index) == 1 && refreshAttrEnabled == 0 && faceAttrEnabled == 1) || faceAttrEnabled == 0)) {
                        // Example: with verification on, refreshVipEnabled 0 and attributes off, a
                        // matched face with flgSetVIP 1 ends here every frame, while an unmatched
                        // one falls through and is queued again. With refreshVipEnabled 1 a face
                        // is queued while its FaceIdxDB is below 0 and stops once a match stores
                        // an id of 0 or more.
                        updateFaceRect(index, faceArray[i]);
                        faceCount++;
                        continue;
                    }
                } else {
                    // A new face must pass score, width and pose; a roll of 28 with rollOffset 5
                    // is tested as 33 and rejected against rollMax 30.
                    if ((faceArray[i].getScore() < faceScoreThreshold) || (faceArray[i].getFaceRect().right - faceArray[i].getFaceRect().left) < faceWidthThreshold || (faceArray[i].getRoll() + rollOffset) > rollMax ||
                            (faceArray[i].getRoll() + rollOffset) < rollMin || faceArray[i].getYaw() > yawMax || faceArray[i].getYaw() < yawMin || faceArray[i].getPitch() > pitchMax ||
                            faceArray[i].getPitch() < pitchMin) {
                        continue;
                    }
                    // A negative index means no slot was handed out, and the face is left for a
                    // later frame.
                    index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);
                    if (index < 0) {
                        continue;
                    }
                    createFaceSlot(index, faceArray[i].getId());
                }


                updateFaceRect(index, faceArray[i]);

                //recordFaces=1  不录像
                if (recordFaces == 0) {
                    synchronized (pendingFaces) {
                    if(pendingFaces.size() == 0) {
                        // The copy is sized width*height*2, more than the 1.5 bytes per pixel of
                        // NV21, and is reallocated when the pixel count changes; buf.length bytes
                        // are copied into it.
                        if (frameBuffer == null || ((bufferWidth * bufferHeight) != (width * height))) {
                            frameBuffer = new byte[width * height * 2];
                        }
                        bufferWidth = width;
                        bufferHeight = height;

                        // Only the first face queued since the worker last cleared the list copies
                        // the frame, and bufferWidth and bufferHeight give its size. Later faces in
                        // the same frame, and faces queued before the worker catches up, share
                        // that copy.
                        System.arraycopy(buf, 0, frameBuffer, 0, buf.length);
                    }

                    // The queued entry is a new StFace built from the tracked face's rectangle,
                    // points, score, angles, eye distance and id, for the worker to use with
                    // frameBuffer.
                    pendingFaces.add(new StFace(
                            faceArray[i].getFaceRect(),
                            faceArray[i].getPointsArray(),
                            faceArray[i].getScore(),
                            faceArray[i].getYaw(),
                            faceArray[i].getPitch(),
                            faceArray[i].getRoll(),
                            faceArray[i].getEyeDist(),
                            faceArray[i].getId()));
                    }


                }

                faceCount++;
                frameResultFlag = 1;

                // mBeginTime restarts after each face, so the first face's time counts from the
                // start of the call and each later face's from the previous face.
                faceInfos[index].detectTimeDebug = System.currentTimeMillis() - mBeginTime;

                mBeginTime = System.currentTimeMillis();


            }
        }


        removeUnusedSlots();
        // A changed face count marks the frame as changed on its own; the change flags are
        // consumed only when the count is the same, so a flag set in a frame whose count changed
        // is reported by a later call.
        if (prevFaceCount != faceCount) {
            frameResultFlag = 1;
        } else {
            if (consumeChangeFlags() == 1) {
                frameResultFlag = 1;
            }

        }



        // The notify goes through notifyThread's monitor, which the worker waits on; a notify sent
        // while the worker is still processing wakes nobody, but the faces stay queued and a later
        // call with a non-empty list notifies again.
        if (recordFaces == 0)
            if (pendingFaces.size() > 0) {
                synchronized (notifyThread) {
                    notifyThread.notify();
                }
            }

        prevFaceCount = faceCount;
        return frameResultFlag;
    }


    /**
     * Private twin of crop_face taking the rectangle from a FaceInfo; it clamps rawFace.faceRect
     * itself, so the caller's FaceInfo changes.
     */
    private Bitmap cropNv21Face(byte[] nv21Data, FaceInfo rawFace, int imgWidth, int imgHeight) {
        int WIDTH = 0;
        int HEIGHT = 0;

        if (rawFace.faceRect.left >= rawFace.faceRect.right || rawFace.faceRect.top >= rawFace.faceRect.bottom) {
            return null;
        }
        if (nv21Data == null) {
            return null;
        }

        Rect rectFace = rawFace.faceRect;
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

        // Edges are rounded outward to even values because NV21 stores one V and U pair per 2 by 2
        // block of pixels; left 101, right 250, top 31 and bottom 180 become 100, 250, 30 and 180,
        // a 150 by 150 crop.
        int realLeft = rectFace.left / 2 * 2;
        int realRight = (rectFace.right + 1) / 2 * 2;
        int realTop = rectFace.top / 2 * 2;
        int realBottom = (rectFace.bottom + 1) / 2 * 2;

        int dstWidth = realRight - realLeft;
        int dstHeight = realBottom - realTop;

        // Both bounds use 2 bytes per pixel, and a row copy that would pass either bound logs the
        // sizes and returns null.
        int sizeSrc = imgWidth * imgHeight * 2;
        int sizeDst = dstWidth * dstHeight * 2;

        byte[] dstArray = new byte[dstWidth * dstHeight * 2];
        int addrBaseSrc = realTop * imgWidth + realLeft;
        int addrBaseDst = 0;

        // y
        for (int i = 0; i < dstHeight; i++) {

            if (addrBaseSrc > sizeSrc || (addrBaseSrc + dstWidth) > sizeSrc
                    || addrBaseDst > sizeDst || (addrBaseDst + dstWidth) > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth
                        + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right
                        + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(nv21Data, addrBaseSrc, dstArray, addrBaseDst, dstWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += dstWidth;
        }

        // uv
        addrBaseSrc = imgWidth * imgHeight + realTop / 2 * imgWidth + realLeft;
        addrBaseDst = dstWidth * dstHeight;
        // Chroma rows start after the luma plane, one per two image rows; the V and U bytes are
        // interleaved, so a chroma row holds as many bytes as the crop is wide.
        for (int i = 0; i < dstHeight / 2; i++) {
            if (addrBaseSrc > sizeSrc || (addrBaseSrc + dstWidth) > sizeSrc
                    || addrBaseDst > sizeDst || (addrBaseDst + dstWidth) > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth
                        + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right +
                        " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(nv21Data, addrBaseSrc, dstArray, addrBaseDst, dstWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += dstWidth;
        }

        return ColorConvertUtil.nv21ToBitmap(dstArray, dstWidth, dstHeight);
    }

    /**
     * Writes the bitmap as name.png in the external storage root, deleting any earlier file first;
     * Bitmap.compress ignores the quality value 90 for PNG.
     */
    private void saveBitmapPng(Bitmap bitmap, String name) {
        java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), name + ".png");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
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

    @Override
    public Bitmap crop_face(byte[] nv21Data, Rect rectFace, int imgWidth, int imgHeight) {
        int WIDTH = 0;
        int HEIGHT = 0;

        if (rectFace.left >= rectFace.right || rectFace.top >= rectFace.bottom) {
            return null;
        }
        if (nv21Data == null) {
            return null;
        }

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

        int realLeft = rectFace.left / 2 * 2;
        int realRight = (rectFace.right + 1) / 2 * 2;
        int realTop = rectFace.top / 2 * 2;
        int realBottom = (rectFace.bottom + 1) / 2 * 2;

        int dstWidth = realRight - realLeft;
        int dstHeight = realBottom - realTop;

        int sizeSrc = imgWidth * imgHeight * 2;
        int sizeDst = dstWidth * dstHeight * 2;

        byte[] dstArray = new byte[dstWidth * dstHeight * 2];
        int addrBaseSrc = realTop * imgWidth + realLeft;
        int addrBaseDst = 0;

        // y
        for (int i = 0; i < dstHeight; i++) {
            if (addrBaseSrc > sizeSrc || (addrBaseSrc + dstWidth) > sizeSrc
                    || addrBaseDst > sizeDst || (addrBaseDst + dstWidth) > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth
                        + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right
                        + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(nv21Data, addrBaseSrc, dstArray, addrBaseDst, dstWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += dstWidth;
        }

        // uv
        addrBaseSrc = imgWidth * imgHeight + realTop / 2 * imgWidth + realLeft;
        addrBaseDst = dstWidth * dstHeight;
        for (int i = 0; i < dstHeight / 2; i++) {
            if (addrBaseSrc > sizeSrc || (addrBaseSrc + dstWidth) > sizeSrc
                    || addrBaseDst > sizeDst || (addrBaseDst + dstWidth) > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth
                        + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right
                        + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(nv21Data, addrBaseSrc, dstArray, addrBaseDst, dstWidth);
            addrBaseSrc += imgWidth;
            addrBaseDst += dstWidth;
        }

        return ColorConvertUtil.nv21ToBitmap(dstArray, dstWidth, dstHeight);
    }

    /**
     * Writes the text as name.txt in the external storage root using the platform default charset,
     * replacing any earlier file.
     */
    private void saveTextFile(String text, String name) {
        java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), name + ".txt");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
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
     * With mode 1 the features are loaded from the database file at dbPath. It returns 1 if that
     * file already existed and 0 otherwise. Any other mode starts an empty list kept only in
     * memory. dbMode decides whether later adds and deletes also touch the file.
     */
    @Override
    public int initFaceDB(Context context, String dbPath, String key, int mode) {
        int ret = 0;
        dbMode = mode;
        if (mode == 1) {
            if (FileUtil.fileIsExists(dbPath)) {
                ret = 1;
            }
            dbFeatures = FaceSearchDBManager.getInstance(context, dbPath).getAllFeatureInfos();
            this.dbPath = dbPath;

        } else {
            dbFeatures = new ArrayList<FeatureInfoItem>();
        }
        // -1 when the database manager returned no list.
        if (dbFeatures == null) {
            return -1;
        }
        return ret;
    }

    @Override
    public int saveFaceDB(String path) {
        if (verifier == null)
            return -1;

        return 0;
    }

    @Override
    public int deleteAllFaceFrDB(Context context) {
        int ret = 0;
        verifyLock.lock();
        if (dbMode == 1) {
            FaceSearchDBManager.getInstance(context, dbPath).removeAllFeatureInfo();
            clearFeatures();

        } else {
            clearFeatures();
        }

        verifyLock.unlock();
        return ret;
    }

    /**
     * Copies path1 to path2 in 1444-byte chunks when path1 exists, closing both streams in the
     * finally block; errors are printed and otherwise ignored.
     */
    private void copyFile(String path1, String path2) {
        int bytesum = 0;
        int byteread = 0;
        try {
            File oldfile = new File(path1);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(path1); //读入原文件
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(path2);
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小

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

    @Override
    public int deleteOneFaceFrDB(Context context, int idx) {
        int ret = -1;
        if (verifier == null) {
            Log.i(TAG, "verify is null");
            return -1;
        }
        verifyLock.lock();

        if (idx < 0) {

            verifyLock.unlock();
            return -1;
        } else {
            if (dbMode == 1)
                FaceSearchDBManager.getInstance(context, dbPath).removeFeatureInfo(idx);

            int count = dbFeatures.size();
            for (int i = 0; i < count; i++) {
                int indexToRemove = findFeatureIndex(idx);
                if (indexToRemove < 0)
                    break;
                else
                    ret = 0;

                if (dbFeatures.get(indexToRemove).getSTFeature() != null)
                    dbFeatures.get(indexToRemove).mstFeature.recycle();
                dbFeatures.remove(indexToRemove);
            }
            verifyLock.unlock();
            if (ret < 0)
                return -1;
            else
                return 0;
        }

    }

    @Override
    public int verifyVipImage(String[] imagePath, int faceCnt) {
        int fResult = -1;
        Bitmap sourceBitmap = null;
        StFace[] faceArray = null;
        float score = 0.000001f;

        if (imagePath == null) {
            Log.i(TAG, "imagePath is null");
            return -1;
        } else if (detector == null) {
            Log.i(TAG, "detector is null");
            return -1;
        } else {
            int faceCount = 0;
            if (imagePath.length < faceCnt) {
                faceCount = imagePath.length;
            } else {
                faceCount = faceCnt;
            }

            for (int i = 0; i < faceCount; i++) {
                Log.i(TAG, "" + imagePath[i]);
                if (imagePath[i] == null) {
                    Log.i(TAG, "imagePath[" + i + "]=null");
                    continue;
                }
                sourceBitmap = BitmapFactory.decodeFile(imagePath[i]);
                if (sourceBitmap == null) {

                    Log.i(TAG, "sourceBitmapFace == null " + i);
                } else {
                    faceArray = null;
                    detectLock.lock();
                    try {
                        faceArray = detector.detect(sourceBitmap, 1);
                    } catch (StFaceException e) {
                        e.printStackTrace();
                        Log.d(TAG, "verifyVipImage: detector.detect failed");
                    }
                    detectLock.unlock();
                    if (faceArray == null) {
                        Log.i(TAG, "faces == null " + i);
                        continue;
                    } else if (faceArray.length <= 0) {
                        Log.i(TAG, "faces.length <= 0 " + i);
                        continue;
                    } else {
                        float faceScore = 0.001f;

                        int facesTotal = faceArray.length;
                        int faceCountVerify = 0;
                        int facePassIdx = -1;
                        for (int j = 0; j < facesTotal; j++) {
                            Log.i(TAG, "faces.mScore " + faceArray[j].getScore());
                            // faceScore and facePassIdx end at the last passing face, which is the
                            // only one when faceCountVerify is 1.
                            if (faceArray[j].getScore() >= verifyScoreThreshold) {
                                faceScore = faceArray[j].getScore();
                                faceCountVerify++;
                                facePassIdx = j;
                            }
                        }


                        if (faceCountVerify == 1 && (facePassIdx >= 0)) {
                            if ((faceArray[facePassIdx].getRoll() > rollVipMax) || (faceArray[facePassIdx].getRoll() < rollVipMin)) {
                                continue;
                            } else if ((faceArray[facePassIdx].getYaw() > yawVipMax) || (faceArray[facePassIdx].getYaw() < yawVipMin)) {
                                continue;
                            } else if ((faceArray[facePassIdx].getPitch() > pitchVipMax) || (faceArray[facePassIdx].getPitch() < pitchVipMin)) {
                                continue;
                            } else if ((faceArray[facePassIdx].getFaceRect().right - faceArray[facePassIdx].getFaceRect().left) < picFaceWidth) {
                                continue;
                            } else {
                                if (score < faceScore) {
                                    fResult = i;
                                    score = faceScore;
                                }
                            }
                        } else {
                            Log.i(TAG, "faceVerifyPassCnt: " + faceCountVerify);
                        }


                    }
                }
            }

            return fResult;
        }

    }

    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap sourceBitmap) {
        return null;
    }


    @Override
    public int addOneFaceToDB(Context context, mipsFaceVipDB vip) {
        Bitmap sourceBitmap = null;
        StFace[] faceArray = null;
        StFaceFeature feature = null;
        boolean status = false;

        sourceBitmap = BitmapFactory.decodeFile(vip.imagePath);
        Log.i(TAG, "read file:" + vip.imagePath);
        if (sourceBitmap == null) {
            Log.i(TAG, "erro file:" + vip.imagePath);
            return -1;
        } else if (detector == null) {
            Log.i(TAG, "detector is null");
            return -1;
        } else if (verifier == null) {
            Log.i(TAG, "verify is null");
            return -2;
        } else if (vip.idxInFaceDB < 0) {
            Log.i(TAG, "idxInFaceDB < 0:" + vip.idxInFaceDB);
            return -3;
        } else {
            detectLock.lock();
            try {
                faceArray = detector.detect(sourceBitmap, 1);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(TAG, "verifyVipImage: detector.detect failed");
            }
            detectLock.unlock();
            if (faceArray == null) {
                Log.i(TAG, "faces == null");
                return -1;
            } else if (faceArray.length <= 0) {
                Log.i(TAG, "faces.length <= 0:" + faceArray.length);
                return -1;
            } else {
                int facesTotal = faceArray.length;

                int facePassIdx = -1;
                int max = 0;
                for (int j = 0; j < facesTotal; j++) {
                    if ((faceArray[j].getFaceRect().right - faceArray[j].getFaceRect().left) < picFaceWidth) {
                        continue;
                    }

                    if (faceArray[j].getScore() < verifyScoreThreshold) {
                        continue;
                    }

                    if ((faceArray[j].getRoll() > rollMax) || (faceArray[j].getRoll() < rollMin)) {
                        continue;
                    } else if ((faceArray[j].getYaw() > yawMax) || (faceArray[j].getYaw() < yawMin)) {
                        continue;
                    } else if ((faceArray[j].getPitch() > pitchMax) || (faceArray[j].getPitch() < pitchMin)) {
                        continue;
                    } else {
                        if ((faceArray[j].getFaceRect().right - faceArray[j].getFaceRect().left) > max) {
                            max = (faceArray[j].getFaceRect().right - faceArray[j].getFaceRect().left);
                            facePassIdx = j;

                        } else {
                            continue;
                        }
                    }
                }
                if (facePassIdx < 0) {
                    Log.i(TAG, "addOneFaceToDB erro: idx < 0");
                    return -1;
                }
                status = false;
                verifyLock.lock();
                try {
                    feature = verifier.getFeature(sourceBitmap, faceArray[facePassIdx]);
                    if (feature != null) {
                        FeatureInfoItem obj = new FeatureInfoItem(vip.idxInFaceDB,
                                feature.getByteFeature());
                        // With dbMode 1 the row is written first and the in-memory entry added
                        // only when the write succeeds, so the list gets only features whose write
                        // went through.
                        if (dbMode == 1) {
                            status = FaceSearchDBManager.getInstance(context, dbPath).insertFeatureInfos(obj, 1);
                            if (status == true) {
                                dbFeatures.add(obj);
                            }
                        } else {
                            status = true;
                            dbFeatures.add(obj);
                        }
                    }
                } catch (StFaceException e) {
                    Log.d(TAG, "addOneFaceToDB: verify.getFeature :" + e.getLocalizedMessage());
                }
                verifyLock.unlock();

                if (feature != null) {
                    feature.recycle();
                }
                sourceBitmap = null;
                if (status == true) {
                    return 0;
                } else {
                    return -4;
                }

            }
        }

    }

    @Override
    public int addOneFaceToDB(Context context, byte[] vip, int idxInFaceDB) {
        if (verifier == null) {
            Log.i(TAG, "verify is null");
            return -1;
        } else if (vip == null) {
            Log.i(TAG, "feature is null");
            return -2;
        } else if (idxInFaceDB < 0) {
            Log.i(TAG, "idxInFaceDB < 0:" + idxInFaceDB);
            return -3;
        } else {
            boolean status = false;
            verifyLock.lock();
            status = false;
            FeatureInfoItem obj = new FeatureInfoItem(idxInFaceDB, vip);
            if (dbMode == 1) {
                status = FaceSearchDBManager.getInstance(context, dbPath).insertFeatureInfos(obj, 1);
                if (status == true) {
                    dbFeatures.add(obj);
                }
            } else {
                status = true;
                dbFeatures.add(obj);
            }
            verifyLock.unlock();
            if (status == true) {
                return 0;
            } else {
                return -4;
            }

        }

    }


    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {

        return faceInfos;
    }

    @Override
    public int mipsGetFaceCnt() {


        return faceCount;
    }

    @Override
    public int mipsGetDbFaceCnt() {


        return dbFeatures.size();
    }

    @Override
    public Bitmap[] mipsGetFaceBitmap() {

        return faceBitmaps;
    }

    @Override
    public void mipsSetRollAngle(float Angle) {

        rollMax = Angle;
        rollMin = -Angle;
    }

    @Override
    public float mipsGetRollAngle() {

        return rollMax;
    }

    @Override
    public void mipsSetYawAngle(float Angle) {

        yawMax = Angle;
        yawMin = -Angle;
    }

    @Override
    public float mipsGetYawAngle() {

        return yawMax;
    }

    @Override
    public void mipsSetPitchAngle(float pitch) {

        pitchMax = pitch;
        pitchMin = -pitch;
    }

    @Override
    public float mipsGetPitchAngle() {

        return pitchMax;
    }

    @Override
    public void mipsSetFaceScoreThrehold(float threhold) {

        faceScoreThreshold = threhold;
    }

    @Override
    public float mipsGetFaceScoreThrehold() {


        return faceScoreThreshold;
    }

    @Override
    public void mipsSetSimilarityThrehold(float threhold) {

        similarityThreshold = threhold;
    }

    @Override
    public float mipsGetSimilarityThrehold() {

        return similarityThreshold;
    }

    @Override
    public void mipsSetVerifyScoreThrehold(float threhold) {

        verifyScoreThreshold = threhold;
    }

    @Override
    public float mipsGetVerifyScoreThrehold() {

        return verifyScoreThreshold;
    }

    @Override
    public void mipsSetMaxFaceTrackCnt(int cnt) {

        trackLock.lock();
        this.maxTrackCount = cnt;
        try {
            tracker.setMaxFaceLimit(maxTrackCount);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsSetMaxFaceTrackCnt: setMaxFaceLimit");
        }
        trackLock.unlock();
    }

    @Override
    public int mipsGetMaxFaceTrackCnt() {

        return maxTrackCount;
    }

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

    @Override
    public void mipsEnableFaceFeature() {


    }

    @Override
    public void mipsDisableFaceFeature() {

    }

    @Override
    public int mipsGetFaceFeatureState() {
        return 0;
    }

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

    @Override
    public void mipsDisableRefreshFaceAttr() {

    }

    @Override
    public int mipsEnableFaceLiveness() {
        return 0;
    }

    @Override
    public void mipsDisableFaceLiveness() {

    }

    @Override
    public int mipsGetFaceLivenessState() {
        return 0;
    }

    @Override
    public void mipsEnableRefreshFaceLiveness() {

    }

    @Override
    public void mipsDisableRefreshFaceLiveness() {

    }

    @Override
    public int mipsGetRefreshFaceLivenessState() {
        return 0;
    }

    @Override
    public void killTread() {
        stopRequested = true;
        if (notifyThread != null) notifyThread.interrupt();
    }

    /**
     * When a worker was started, waits for it to count down the latch before the native handles
     * are released.
     */
    @Override
    public void mipsUninit() {
        killTread();
        try {
            if (notifyThread != null) stopLatch.await();
        } catch (InterruptedException e) {
            Log.d(TAG, "mipsUninit: latch.await()");
        }
        // The handles are released after the worker has counted down, so no worker call uses a
        // released handle.
        if (tracker != null) {
            tracker.release();
        }
        if (attributer != null) {
            attributer.release();
        }
        if (detector != null) {
            detector.release();
        }
        if(verifier != null){
            verifier.release();
        }

        if (lastFeature != null) {
            lastFeature.recycle();
        }

        tracker = null;
        attributer = null;
        detector = null;
        verifier = null;

        lastFeature = null;

        // The in-memory features are recycled and the list emptied; rows stored under dbMode 1
        // stay in the database file.
        clearFeatures();
    }

    @Override
    public void mipsSetFaceWidthThrehold(int value) {
        faceWidthThreshold = value;
    }

    @Override
    public int mipsGetFaceWidthThrehold() {
        return faceWidthThreshold;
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
    public void mipsSetLivenessType(int livType) {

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
    public void mipsSetPicYawAngle(float yaw) {

    }

    @Override
    public float mipsGetPicYawAngle() {
        return 0;
    }

    @Override
    public void mipsSetPicRollAngle(float roll) {

    }

    @Override
    public float mipsGetPicRollAngle() {
        return 0;
    }

    @Override
    public void mipsSetPicPitchAngle(float pitch) {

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
     * Returns the device description from Auth with a newline appended, or null if Auth throws.
     */
    public static String mipsGetDeviceInfo(Context context) {
        String deviceInfo = null;

        try {
            deviceInfo = Auth.mipsGetDeviceInfo();
            deviceInfo += "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * Fills a detached record with every attribute score and the face rectangle; unlike
     * updateAttributes it takes no lock, applies no age offset and sets no change flags. Returns
     * -1 for a null record.
     */
    private int fillTrackAttributes(mipsFaceInfoTrack faceInfo, StAttributeResult attrib, Rect rect) {


        if (faceInfo == null) {
            Log.i(TAG, "update_face_rect: null");
            return -1;
        }

        faceInfo.age = attrib.getAge();
        faceInfo.isMale = attrib.getGenderMaleScore();
        faceInfo.attrActive = attrib.getAttrActive();
        faceInfo.isEyeGlass = attrib.getEyeGlassScore();
        faceInfo.isSunGlass = attrib.getSunGlassScore();
        faceInfo.isSmile = attrib.getSmileScore();
        faceInfo.isMask = attrib.getMaskScore();
        faceInfo.race = attrib.getRace();

        faceInfo.isEyeOpen = attrib.getEyeOpenScore();
        faceInfo.isMoutnOpen = attrib.getMouthOpenScore();
        faceInfo.isBeard = attrib.getBeardScore();
        faceInfo.isAngry = attrib.getAngryScore();
        faceInfo.isCalm = attrib.getCalmScore();
        faceInfo.isConfused = attrib.getConfusedScore();
        faceInfo.isDisgust = attrib.getDisgustScore();
        faceInfo.isHappy = attrib.getHappyScore();
        faceInfo.isSad = attrib.getSadScore();
        faceInfo.isScared = attrib.getScaredScore();
        faceInfo.isSuprised = attrib.getSurprisedScore();
        faceInfo.isSquint = attrib.getSquintScore();
        faceInfo.isScream = attrib.getScreamScore();


        faceInfo.faceRect.top = rect.top;
        faceInfo.faceRect.bottom = rect.bottom;
        faceInfo.faceRect.left = rect.left;
        faceInfo.faceRect.right = rect.right;


        return 0;
    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap sourceBitmap) {
        StFace[] faceArray = null;
        mipsFaceInfoTrack faceInfo;
        List<mipsFaceInfoTrack> faceInfoList = new ArrayList<mipsFaceInfoTrack>();

        if (detector == null) {
            Log.i(TAG, "detector is null");
            return null;
        } else if (sourceBitmap == null) {

            Log.i(TAG, "sourceBitmapFace == null " + frameIndex);
            return null;
        } else {
            detectLock.lock();
            try {
                faceArray = detector.detect(sourceBitmap, 1);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(TAG, "mipsImageAttribute: detector.detect failed");
            }
            detectLock.unlock();
            if (faceArray == null) {
                Log.i(TAG, "faces == null " + frameIndex);
                return null;
            } else if (faceArray.length <= 0) {
                Log.i(TAG, "faces.length <= 0 " + frameIndex);
                return null;
            } else {
                int facesTotal = faceArray.length;

                for (int j = 0; j < facesTotal; j++) {


                    if (faceArray[j].getScore() < verifyScoreThreshold) {
                        continue;
                    } else if ((faceArray[j].getFaceRect().right - faceArray[j].getFaceRect().left) < faceWidthThreshold) {
                        continue;
                    } else if ((faceArray[j].getRoll() > rollMax) || (faceArray[j].getRoll() < rollMin)) {
                        continue;
                    } else if ((faceArray[j].getYaw() > yawMax) || (faceArray[j].getYaw() < yawMin)) {
                        continue;
                    } else if ((faceArray[j].getPitch() > pitchMax) || (faceArray[j].getPitch() < pitchMin)) {
                        continue;
                    } else if (attributer != null) {
                        // lastAttrResult is a shared field. It is cleared first, so a call that
                        // throws leaves no earlier face's result in it.
                        attrLock.lock();
                        lastAttrResult = null;
                        try {
                            lastAttrResult = attributer.attribute(sourceBitmap, faceArray[j]);
                        } catch (StFaceException e) {
                            e.printStackTrace();
                        }
                        attrLock.unlock();

                        if (lastAttrResult != null) {
                            faceInfo = new mipsFaceInfoTrack(-1, -1, 0.0f);

                            fillTrackAttributes(faceInfo, lastAttrResult,
                                    new Rect(faceArray[j].getFaceRect().left,
                                            faceArray[j].getFaceRect().top,
                                            faceArray[j].getFaceRect().right,
                                            faceArray[j].getFaceRect().bottom
                                    ));

                            faceInfoList.add(faceInfo);
                        }
                    }
                }
            }
            return faceInfoList;
        }

    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] buf, int width, int height) {
        StFace[] faceArray = null;
        mipsFaceInfoTrack faceInfo;
        List<mipsFaceInfoTrack> faceInfoList = new ArrayList<mipsFaceInfoTrack>();

        if (detector == null) {
            Log.i(TAG, "detector is null");
            return null;
        } else if (buf == null) {

            Log.i(TAG, "sourceBitmapFace == null " + frameIndex);
            return null;
        } else {
            detectLock.lock();
            try {
                faceArray = detector.detect(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, trackOrientation);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(TAG, "mipsImageAttribute: detector.detect failed");
            }
            detectLock.unlock();
            if (faceArray == null) {
                Log.i(TAG, "faces == null " + frameIndex);
                return null;
            } else if (faceArray.length <= 0) {
                Log.i(TAG, "faces.length <= 0 " + frameIndex);
                return null;
            } else {
                int facesTotal = faceArray.length;

                for (int j = 0; j < facesTotal; j++) {
                    if (faceArray[j].getScore() < verifyScoreThreshold) {
                        continue;
                    } else if ((faceArray[j].getFaceRect().right - faceArray[j].getFaceRect().left) < faceWidthThreshold) {
                        continue;
                    } else if ((faceArray[j].getRoll() > rollMax) || (faceArray[j].getRoll() < rollMin)) {
                        continue;
                    } else if ((faceArray[j].getYaw() > yawMax) || (faceArray[j].getYaw() < yawMin)) {
                        continue;
                    } else if ((faceArray[j].getPitch() > pitchMax) || (faceArray[j].getPitch() < pitchMin)) {
                        continue;
                    } else if (attributer != null) {

                        attrLock.lock();
                        lastAttrResult = null;
                        try {
                            lastAttrResult = attributer.attribute(buf, StImageFormat.ST_PIX_FMT_NV21, width, height, width, faceArray[j]);
                        } catch (StFaceException e) {
                            e.printStackTrace();
                        }
                        attrLock.unlock();

                        if (lastAttrResult != null) {
                            faceInfo = new mipsFaceInfoTrack(-1, -1, 0.0f);

                            fillTrackAttributes(faceInfo, lastAttrResult,
                                    new Rect(faceArray[j].getFaceRect().left,
                                            faceArray[j].getFaceRect().top,
                                            faceArray[j].getFaceRect().right,
                                            faceArray[j].getFaceRect().bottom
                                    ));


                            faceInfoList.add(faceInfo);
                        }
                    }
                }
            }
            return faceInfoList;
        }

    }


    @Override
    public void mipsSetTrackLandscape() {
        trackOrientation = 1;

    }

    @Override
    public void mipsSetTrackPortrait() {
        trackOrientation = 2;

    }

    @Override
    public void mipsSetTrackReverseLandscape() {
        trackOrientation = 4;

    }

    @Override
    public void mipsSetTrackReversePortrait() {
        trackOrientation = 8;

    }

    @Override
    public void mipsSetTrackConfig21() {
        trackerConfig = 1114368;
    }

    @Override
    public void mipsSetTrackConfig106() {
        trackerConfig = 1114624;
    }

    @Override
    public void mipsSetDetectorConfig21() {
        detConfig = 4352;
    }

    @Override
    public void mipsSetDetectorConfig106() {
        detConfig = 4608;
    }

    @Override
    public void mipsSetTrackConfig(int config) {
        trackerConfig = config;
    }

    @Override
    public void mipsSetDetectorConfig(int config) {
        detConfig = config;
    }


    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int FeatureID) {
        mipsFaceFeature feature = null;

        if (dbFeatures == null) {
            return null;
        } else {
            verifyLock.lock();
            for (int i = 0; i < dbFeatures.size(); i++) {
                if (FeatureID == (dbFeatures.get(i).getFeatureUserID())) {
                    feature = new mipsFaceFeature(dbFeatures.get(i).getFeature(), null);
                }
            }
            verifyLock.unlock();

            return feature;
        }
    }

    @Override
    public void capturePictures(String filePath) {

    }

    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD(float ratio) {

        faceMoveThreshold = ratio;

    }

    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD() {

        return faceMoveThreshold;
    }

    @Override
    public void mipsEnableFaceMoveDetect() {

        moveDetectEnabled = 1;
    }

    @Override
    public void mipsDisableFaceMoveDetect() {

        moveDetectEnabled = 0;
    }

    @Override
    public int mipsGetFaceMoveDetectState() {

        return moveDetectEnabled;
    }

    @Override
    public void mipsSetFaceMoveDetectRatioMode(int mode) {

        moveRatioMode = mode;
    }

    @Override
    public int mipsGetFaceMoveDetectRatioMode() {

        return moveRatioMode;
    }

    @Override
    public void mipsSetFaceMoveDetectTimer(int timer) {

        moveTimer = timer;
    }

    @Override
    public int mipsGetFaceMoveDetectTimer() {

        return moveTimer;
    }

    @Override
    public void mipsSetIDProCropFaceBorderwidth(int borderwidth) {

        cropBorderWidth = borderwidth;
    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return cropBorderWidth;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {
        cropFaceEnabled = 1;
    }

    @Override
    public void mipsDisableIDFeatureCropFace() {
        cropFaceEnabled = 0;
    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return cropFaceEnabled;
    }


    private int updateMoveDetect(int idx) {
        // Compares how far the top-left corner moved between the previous and current rectangle
        // and counts consecutive still updates in moveDetectCnt; a larger move resets the count
        // and clears flgFaceMotionless. The count is tested before it is incremented, so with
        // moveTimer 5 and a count starting at 0 the flag is set on the seventh still update.
        // Called from updateFaceRect with the write lock held.
        int ret = -1;
        int tmp = 0;

        int move_h = 0;
        int move_w = 0;

        faceRwLock.readLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if ((faceInfos[idx] != null) && (faceInfos[idx].faceRectLastFrame != null) && (faceInfos[idx].faceRect != null)) {
                Rect rect1 = faceInfos[idx].faceRectLastFrame;
                Rect rect2 = faceInfos[idx].faceRect;
                move_h = Math.abs(rect2.top - rect1.top);
                move_w = Math.abs(rect2.left - rect1.left);

                // Mode 0 compares the movement as a fraction of the face size. Any other mode
                // compares raw pixels. Both use the same faceMoveThreshold (20 by default),
                // so the value suited to one mode differs from the other.
                if (moveRatioMode == 0) {
                    float float_w = 0.0f;
                    float float_h = 0.0f;

                    // Example for mode 0: a 10-pixel shift on a 200-pixel-wide face gives 0.05.
                    float_w = (float) move_w / rect2.width();
                    float_h = (float) move_h / rect2.height();

                    if ((float_w < faceMoveThreshold) && (float_h < faceMoveThreshold)) {
                        if (faceInfos[idx].moveDetectCnt++ > moveTimer) {
                            faceInfos[idx].flgFaceMotionless = 1;

                        }
                    } else {
                        faceInfos[idx].moveDetectCnt = 0;
                        faceInfos[idx].flgFaceMotionless = 0;
                    }

                } else {
                    if ((move_h < faceMoveThreshold) && (move_w < faceMoveThreshold)) {
                        if (faceInfos[idx].moveDetectCnt++ > moveTimer) {
                            faceInfos[idx].flgFaceMotionless = 1;
                        }
                    } else {
                        faceInfos[idx].moveDetectCnt = 0;
                        faceInfos[idx].flgFaceMotionless = 0;
                    }
                }


                Log.i(TAG, "moveX:" + move_w + ",moveY:" + move_h + ",FaceMoveRitio_THRESHOLD:" + faceMoveThreshold);
            }
            faceRwLock.readLock().unlock();
            return ret;
        } else {
            faceRwLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Returns 1 when move detection is off, so the worker's verification is not held back;
     * otherwise the slot's flgFaceMotionless, or -1 for an empty slot or bad index.
     */
    final int getMotionlessFlag(int idx) {
        int ret = -1;

        if (moveDetectEnabled == 0) {
            return 1;
        }

        faceRwLock.readLock().lock();

        if ((idx >= 0) && (idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
            if (faceInfos[idx] != null)
                if ((faceInfos[idx].faceRectLastFrame != null) && (faceInfos[idx].faceRect != null)) {
                    ret = faceInfos[idx].flgFaceMotionless;
                }
            faceRwLock.readLock().unlock();
            return ret;
        } else {
            faceRwLock.readLock().unlock();
            return -1;
        }
    }

    /**
     * Returns 0 only when the area check is enabled, an area is set, auto reset is on, and the
     * slot's face has flgSetLiveness 1 but shares no point with the area as containSamePoint tests
     * it; -1 in every other case.
     */
    private int checkLivenessInArea(int idx, Rect rect) {
        int ret = -1;


        if ((verifyAreaEnabled == 0) || (verifyArea == null) || (verifyAreaAutoReset != 1)) {
            return -1;
        }

        if (idx < 0) {
            return -1;
        }
        if (faceInfos[idx] == null)
            return -1;

        faceRwLock.readLock().lock();

        if (faceInfos[idx].flgSetLiveness == 1) {
            if (containSamePoint(rect, verifyArea) == false) {
                ret = 0;
            }
        }

        faceRwLock.readLock().unlock();

        return ret;
    }

    /**
     * Tests four points, whether either rectangle contains the other's top-left or bottom-right
     * corner, with Rect.contains counting the left and top edges but not the right and bottom.
     * Face (0,0,100,100) with area (50,50,300,300) gives true through the area's top-left, and
     * face (0,100,200,200) with area (100,0,300,150) gives false because none of the four points
     * lies inside the other rectangle.
     */
    private boolean containSamePoint(Rect rect1, Rect rect2) {
        if ((verifyAreaEnabled == 0) || (rect2 == null) || (rect1 == null))
            return false;

        if (rect1.contains(rect2.left, rect2.top) ||
                rect1.contains(rect2.right, rect2.bottom) ||
                rect2.contains(rect1.left, rect1.top) ||
                rect2.contains(rect1.right, rect1.bottom)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the area check is off or no area is set; otherwise true only when the
     * rectangle lies fully inside the area, edges included.
     */
    public boolean isInVerifyArea(Rect rect) {
        if ((verifyAreaEnabled == 0) || (verifyArea == null))
            return true;

        if ((rect.top < verifyArea.top) || (rect.left < verifyArea.left) ||
                (rect.right > verifyArea.right) || (rect.bottom > verifyArea.bottom))
            return false;
        else
            return true;
    }

    /**
     * Same effect as mipsSetVIPRollAngle; these three VIP setters also keep each limit pair
     * symmetric.
     */
    public void mipsSetVIPRollAngleThrehold(float Angle) {
        rollVipMax = Angle;
        rollVipMin = -Angle;
    }

    public float mipsGetVIPRollAngleThrehold() {
        return rollVipMax;
    }

    public void mipsSetVIPYawAngleThrehold(float Angle) {
        yawVipMax = Angle;
        yawVipMin = -Angle;
    }

    public float mipsGetVIPYawAngleThrehold() {
        return yawVipMax;
    }

    public void mipsSetVIPPitchAngleThrehold(float pitch) {
        pitchVipMax = pitch;
        pitchVipMin = -pitch;
    }

    public float mipsGetVIPPitchAngleThrehold() {
        return pitchVipMax;
    }


    @Override
    public void mipsEnableFaceVerifyArea() {

        verifyAreaEnabled = 1;
    }

    @Override
    public void mipsDisableFaceVerifyArea() {

        verifyAreaEnabled = 0;
    }

    @Override
    public int mipsGetFaceVerifyAreaState() {

        return verifyAreaEnabled;
    }

    @Override
    public void mipsSetFaceVerifyArea(Rect rect) {
        verifyArea = new Rect(rect);
    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        return verifyArea;
    }

    @Override
    public void mipsFaceVerifyAreaAutoReset() {
        verifyAreaAutoReset = 1;
    }

    @Override
    public void mipsFaceVerifyAreaManuReset() {
        verifyAreaAutoReset = 0;
    }


    @Override
    public void mipsSetMirrorFrameNum(int mirrorNum) {

    }

    @Override
    public int mipsGetMirrorFrameNum() {
        return 0;
    }

    @Override
    public void mipsEnableMirrorFrame() {

    }

    @Override
    public void mipsDisableMirrorFrame() {

    }

    @Override
    public void mipsSetTrackPeriod(int period) {

    }

    @Override
    public void mipsSetSimilarityThreholdMask(float threhold) {

    }

    @Override
    public float mipsGetSimilarityThreholdMask() {
        return 0.01f;
    }

    @Override
    public void mipsEnableUpdataKeyPoint() {
        faceLandmarkEnabled = 1;
    }

    @Override
    public void mipsDisableUpdataKeyPoint() {
        faceLandmarkEnabled = 0;
    }


    @Override
    public void mipsSetVIPRollAngle(float Angle) {
        rollVipMax = Angle;
        rollVipMin = -Angle;
    }

    @Override
    public void mipsSetVIPYawAngle(float Angle) {
        yawVipMax = Angle;
        yawVipMin = -Angle;
    }

    @Override
    public void mipsSetVIPPitchAngle(float pitch) {
        pitchVipMax = pitch;
        pitchVipMin = -pitch;
    }

    @Override
    public float mipsGetVIPRollAngle() {
        return rollVipMax;
    }

    @Override
    public float mipsGetVIPYawAngle() {
        return yawVipMax;
    }

    @Override
    public float mipsGetVIPPitchAngle() {
        return pitchVipMax;
    }

    @Override
    public void mipsSetLivenessMode(int livMode) {

    }

    @Override
    public int mipsGetLivenessMode() {
        return 0;
    }

    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] buf, int purpose, int format) {
        return null;
    }

    @Override
    public void mipsResetTracker(int config, int trackNum, int detectionInterval, int maxFaceNum,
                                 int detectInputScale) {

    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters() {
        return null;
    }

    @Override
    public String mipsGetTrackerStatus(int percent) {
        return null;
    }


    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(int picFaceThreshold) {

        vipFaceWidth = picFaceThreshold;
    }


    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() {
        return vipFaceWidth;
    }


    @Override
    public void mipsSetPicFaceWidthThrehold(int value) {
        picFaceWidth = value;
    }

    @Override
    public int mipsGetPicFaceWidthThrehold() {
        return picFaceWidth;
    }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() {
        return 0;
    }

    @Override
    public void mipsSetLivenessFaceWidthThrehold(int value) {

    }

    @Override
    public void mipsSetFaceScoreThreholdVIP(float threhold) {
        vipScoreThreshold = threhold;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {
        return vipScoreThreshold;
    }


    @Override
    public boolean mipsCheckVipIdValid(int idx) {
        return false;
    }

    @Override
    public int mipsGetVipVerifyCntThrehold() {
        return 0;
    }

    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int vipCnt) {

    }

    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] dbID) {
        return null;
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

    @Override
    public String mipsGetAlgorithmInfo() {
        return "SenseTime Basic V1";
    }

}

/*
 * Runs face tracking on a video stream and answers still-image face queries, using native
 * tracking, detection, attribute and feature engines that mipsInit builds from model files. Each
 * mipsDetectOneFrame call tracks the frame, rotated first if an orientation is set. It keeps one
 * mipsFaceInfoTrack per tracked face in the fixed faceInfos slot array under faceInfoLock, copies
 * the frame into frameBuffer and queues the faces in collectedFaces. A worker thread started by
 * mipsInit wakes on notify or every five seconds. It computes attributes, searches each queued
 * face's feature in the in-memory database and writes results only into slots that still hold the
 * same track ID. The database is three parallel containers, featureItems, featureList and
 * featureArray, guarded by featureLock and also stored through FaceSearchDBManager when initFaceDB
 * runs in mode 1.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.sensetime.ad.core.StFaceAttribute;
import com.sensetime.ad.core.StFaceDetect;
import com.sensetime.ad.core.StFaceImage;
import com.sensetime.ad.core.StFaceLiveness;
import com.sensetime.ad.core.StFaceTrack;
import com.sensetime.ad.core.StFaceVerify;
import com.sensetime.ad.core.StImageUtils;
import com.sensetime.ad.sdk.StAttributeResult;
import com.sensetime.ad.sdk.StFeatureSearchResult;
import com.sensetime.ad.sdk.StImage;
import com.sensetime.ad.sdk.StLibrary;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StFaceFeature;
import com.sensetime.faceapi.StFaceLicense;
import com.sensetime.faceapi.StFaceSearch;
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
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Per-instance state covers the engines, the slot array and the feature database. licenseLoaded,
 * mipsAt24Status, mipsAt24Ready, sdkVariant, licenseFileName and fps are static and therefore
 * shared by every instance in the process.
 */
public class mipsVideoFaceTrackV4 extends mipsVideoFaceTrackBase {

    // the object for face trackers
    private StFaceTrack tracker = null;
    /**
     * Selects how mipsDetectOneFrame rotates each frame before tracking and how rotateFaceRect
     * transforms the rects: 1 landscape, 2 reverse landscape, 3 portrait, 4 reverse portrait, as
     * set by the mipsSetTrack methods. Any other value tracks the frame unrotated.
     */
    private int trackOrientation = 1;
    /**
     * Added to each new face's roll before the rollMin and rollMax check in mipsDetectOneFrame;
     * known faces and the still-image paths compare the raw roll.
     */
    int rollOffset = 0;
    /**
     * When 1, both attribute update methods add 2 to the reported age; resetFaceDetectCounter sets
     * it back to 0 during mipsInit.
     */
    private int ageAdjust = 0;
    /**
     * When 0, mipsVerifyID also requires FileUtil.getValidState() to be true; setIdFeatureFlag
     * sets it to 1 during mipsInit, which lifts that extra requirement.
     */
    private int validCheckEnabled = 0;
    private Thread frameThread;
    /**
     * Set by killTread; once true the worker leaves its loop and mipsDetectOneFrame returns -1 on
     * every call.
     */
    boolean threadKilled = false;

    private byte[] scratchBuffer;
    private Bitmap cachedBitmap;

    public static int fps;
    static final String TAG = mipsVideoFaceTrackV4.class.getSimpleName();
    static boolean sdkInitialized = false;

    private boolean hasLastFrame = false;

    //the object for face properties getting
    StFaceAttribute attributeDetector;
    /**
     * Still-image detector shared by the detector-based mipsGetFeature overloads, verifyVipImage,
     * addOneFaceToDB and mipsImageAttribute; every detect call holds detectLock.
     */
    private StFaceDetect faceDetector = null;
    /**
     * The mipsDetectOneFrame overload with a face count processes frames only while this is 0.
     */
    private int detectMode;
    /**
     * Database file given to initFaceDB in mode 1, reused for every later FaceSearchDBManager call
     * that deletes or inserts.
     */
    private String faceDbPath;
    //the object for return attributions getting
    StAttributeResult lastAttribute;

    //the object for face bitmap getting
    private Bitmap lastFaceBitmap;

    /**
     * Written only by mipsDetectOneFrame. It is read by the worker for attributes and features,
     * and by the frame-based mipsGetFeature overloads when they cut the ID crop.
     */
    byte[] frameBuffer = null;

    /**
     * 0 makes mipsDetectOneFrame queue qualifying faces for the worker and wake it; any other
     * value only updates the slots.
     */
    int collectMode = 0;

    private byte[] spareBuffer = null;
    private int reservedCount = 0;
    private int reservedIndex = 0;
    private int reservedTotal = 0;
    private static int mipsAt24Status = -1;
    private static boolean mipsAt24Ready = false;

    //some data for frame operation.
    int frameWidth;
    /**
     * frameWidth and frameHeight hold the size of the last tracked frame after rotation, so
     * orientations 3 and 4 report the caller's width and height swapped.
     */
    int frameHeight;
    /**
     * cropWidth and cropHeight give the size of the frame now held in frameBuffer. They change
     * only together with a new copy, and the ID crop in the frame-based feature methods clamps its
     * rect to them.
     */
    int cropWidth = 0;
    int cropHeight = 0;

    //the object for face feature operations
    StFaceVerify verifier = null;

    private StFaceSearch faceSearcher;
    StFaceLiveness liveness = null;
    StFaceImage faceImage = null;
    /**
     * Scratch output of rotateFaceRect, filled as left, top, right, bottom. Only
     * updateFaceRectRotated uses it, and it does so while holding the faceInfoLock write lock, so
     * two frames cannot interleave their writes.
     */
    int[] rectBuffer = new int[4];
    // data for tracking status checking

    private int lastTrackCount = 0;
    /**
     * Faces counted in the last mipsDetectOneFrame call. lastFaceCount keeps the previous frame's
     * value, so a change in count marks the result as changed.
     */
    private int faceCount = 0;
    private int detectedFaceCount = 0;
    private int reservedFaceCount = 0;
    private int lastFaceCount = 0;
    /**
     * 1 lets the worker extract features and search the database for faces that are motionless and
     * not yet matched.
     */
    int vipVerifyEnabled = 0;

    /**
     * 1 lets the worker compute attributes for queued faces; it also decides when allTimeDebug is
     * recorded.
     */
    int faceAttrEnabled = 1;
    private int keyPointEnabled = 0;
    /**
     * Lowest search or compare score accepted as the same person. At the default 0.7, a top match
     * of 0.72 is accepted and 0.69 is not.
     */
    float similarityThreshold = 0.7f;//identify threshold.

    //Lock for ensuring the different thread can work in the same algothrim without crash.
    Lock featureLock = new ReentrantLock();

    /**
     * detectLock, trackLock and attrLock each serialise calls into one engine: the detector, the
     * tracker and the attribute engine. featureLock does the same for the verifier and also keeps
     * featureItems, featureList and featureArray in step, so a search never sees them half
     * updated.
     */
    private Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    Lock attrLock = new ReentrantLock();

    // result array
    mipsFaceInfoTrack[] faceInfos;
    private Thread idleThread;
    /**
     * Worker created by mipsInit. Its own monitor is the wait and notify object shared with
     * mipsDetectOneFrame and killTread.
     */
    Thread notifyThread;

    /**
     * monitor guards paused for the pause helpers; a thread waiting in waitWhilePaused is woken by
     * clearPaused.
     */
    private Object monitor;
    /**
     * Guards faceInfos, an array of MAX_FACE_CNT_ONEfRAME slots indexed by position rather than
     * track ID, with null marking a free slot. Readers take the read lock and updaters the write
     * lock. A thread holding the write lock may also take the read lock of a
     * ReentrantReadWriteLock, and the nested helper calls inside the updaters rely on that.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    private boolean paused;
    // settings
    int refreshFaceRect = 0;
    /**
     * When 1, the worker recomputes attributes for faces that already have them, and known faces
     * keep being queued for it.
     */
    int refreshFaceAttr = 0;
    /**
     * When 1, the worker searches already matched faces again. A known face then keeps being
     * queued until its slot has been searched vipVerifyCntThreshold times.
     */
    int refreshFaceVip = 0;

    /**
     * 1 when the caller should redraw: a new or queued face, a count change, a consumed attribute
     * or verify change, or refreshFaceRect with a known face. mipsDetectOneFrame returns it.
     */
    int resultChanged;
    int reservedState;

    int imageIndex;

    StFaceFeature lastFeature = null;
    byte[] pendingFeatureBytes = null;
    byte[] cachedFeatureBytes = null;
    private static boolean licenseLoaded = false;

    //debug bitmap array
    Bitmap[] faceBitmaps;

    /**
     * Size of the faceBitmaps array that initFaceInfoArray allocates with null entries and
     * mipsGetFaceBitmap hands out as it is.
     */
    int maxBitmapCount = 10000;
    // set license retry times
    int licenseRetries = 5;
    int reservedValue = 0;

    /**
     * Yaw, pitch and roll limits for new tracked faces and for mipsImageAttribute; their setters
     * keep each range symmetric around 0.
     */
    private float yawMax = 30, yawMin = -30;
    private float pitchMax = 25, pitchMin = -25;
    private float rollMax = 30, rollMin = -30;
    /**
     * Minimum tracker score for a face in mipsDetectOneFrame and for the candidates of the
     * tracker-based mipsGetFeature.
     */
    private float faceScoreThreshold = 0.3f;
    private float reservedLimit = 9.9f;
    private float reservedScore = 0.99f;
    /**
     * VIP pose limits used by verifyVipImage; each Neg partner is kept as the negative of its
     * limit by the setters.
     */
    float vipYawAngle = 25;
    float vipYawAngleNeg = -25;
    float vipPitchAngle = 20;
    float vipPitchAngleNeg = -20;
    float vipRollAngle = 20;
    float vipRollAngleNeg = -20;
    float vipFaceScoreThreshold = 0.8f;
    private float reservedVipLimit = 9.9f;
    private float reservedVipScore = 0.99f;
    /**
     * Minimum detector score in the detector-based paths: feature extraction, verifyVipImage,
     * addOneFaceToDB and mipsImageAttribute.
     */
    private float verifyScoreThreshold = 0.5f;
    private int maxTrackCount = 4;
    private int unusedMinWidth = 80;
    /**
     * The chosen face in both frame-based mipsGetFeature overloads must be strictly wider than
     * this, on top of passing faceWidthThreshold.
     */
    int vipDetectWidth = 90;
    /**
     * Minimum face width for pictures. addOneFaceToDB and verifyVipImage reject narrower faces,
     * and the bitmap mipsGetFeature needs a face strictly wider.
     */
    private int picFaceWidth = 90;
    /**
     * Minimum width of a new tracked face, and of candidates in the frame-based feature paths and
     * in mipsImageAttribute.
     */
    private int faceWidthThreshold = 90;
    /**
     * License file name that mipsAt24Init passes to mipsAt24CheckLic.
     */
    private static String licenseFileName = "license.lic";
    /**
     * Set by detectSdkVariant to 2 when a system library file exists and to 1 otherwise.
     */
    private static int sdkVariant = 2;

    /**
     * Queue from mipsDetectOneFrame to the worker. Each single call on the list is synchronized.
     * Compound steps, such as checking for an empty list before copying the frame or clearing a
     * handled prefix, also lock the list itself.
     */
    List<StFace> collectedFaces = Collections.synchronizedList(new ArrayList<StFace>());//for result buff
    private int[] reservedCodes = {25771};
    private int[] reservedOffsets = {3141};
    /**
     * One FeatureInfoItem2 per stored face. featureList and featureArray hold the features in the
     * same order, so a search index i maps back to featureItems.get(i).
     */
    private List<FeatureInfoItem2> featureItems;
    /**
     * 1 means every add and delete also goes through FaceSearchDBManager at faceDbPath; any other
     * value keeps the database in memory only.
     */
    private int dbMode = 0;

    private int trackConfig = 1114624;
    private int detectorConfig = 4608;
    /**
     * Counted down once when the worker leaves its loop; mipsUninit waits on it before releasing
     * the engines.
     */
    final CountDownLatch exitLatch = new CountDownLatch(1);
    /**
     * Movement limit for updateMotionState: a ratio of the face size when faceMoveRatioMode is 0,
     * otherwise pixels.
     */
    private float faceMoveThreshold = 20f;
    /**
     * When 0, getMotionlessFlag reports every face as motionless, so the worker's VIP search is
     * not held back by movement.
     */
    private int faceMoveEnabled = 0;
    private int faceMoveRatioMode = 1;
    /**
     * Number of consecutive still frames that updateMotionState needs before it marks a face
     * motionless.
     */
    private int faceMoveTimer = 5;
    /**
     * When 1, the feature methods also return a crop around the face, widened by half of
     * idCropBorderWidth on every side.
     */
    int idCropEnabled = 0;
    int idCropBorderWidth = 200;
    /**
     * When 1 and verifyArea is set, checkLivenessInArea, rectsIntersect and isInVerifyArea test
     * face rects against verifyArea.
     */
    int verifyAreaEnabled = 0;
    /**
     * Set when a face marked live leaves the verify area. The next mipsDetectOneFrame tracks a
     * blank buffer instead of the caller's frame and then clears the flag.
     */
    private int pendingTrackRefresh = 0;

    //the rect for vip get area
    private Rect verifyArea;

    //logic for vip get area
    private int verifyAreaAutoReset = 0;
    /**
     * All-zero buffer of 2 bytes per pixel, tracked in place of a frame while pendingTrackRefresh
     * is 1. It is reallocated only when a new frame has a larger area; trackFrameWidth and
     * trackFrameHeight record the size it was made for.
     */
    private byte[] trackFrameBuffer = null;
    int trackFrameWidth = 0;
    int trackFrameHeight = 0;
    /**
     * Rebuilt from featureList after every add and delete, and set to null by clearFeatureCaches.
     */
    private StFaceFeature[] featureArray;//The features are stored in an array instead of feature list.
    private ArrayList<StFaceFeature> featureList;
    /**
     * imageUtils and imageBuffer are reused for every frame rotation. imageBuffer wraps the
     * caller's frame, so it is only touched while trackLock is held.
     */
    private StImageUtils imageUtils;
    private StImage imageBuffer;

    /**
     * Pose limits for database pictures in addOneFaceToDB; the setters keep each range symmetric.
     */
    private float picYawAngle = 15;
    private float picYawAngleNeg = -15;
    private float picPitchAngle = 15;
    private float picPitchAngleNeg = -15;
    private float picRollAngle = 15;
    private float picRollAngleNeg = -15;
    /**
     * Number of searches a slot must have had before mipsDetectOneFrame stops re-queuing a known
     * face while refreshFaceVip is 1.
     */
    private int vipVerifyCntThreshold = 2;
    /**
     * Number of candidates requested from each search; only the first result is read.
     */
    private int searchTopN = 1;//the limit of return results.
    private int vipFastMode = 1;

    /**
     * Allocates an empty slot array and a fresh faceBitmaps array, dropping any earlier slots;
     * mipsInit calls it once the engines exist.
     */
    private void initFaceInfoArray() {
        int index;
        faceInfos = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        this.faceBitmaps = new Bitmap[maxBitmapCount];
        for (index = 0; index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; index++)
            this.faceInfos[index] = null;
    }
    //find feature index in featureItems by userID.
    private int findFeatureIndexByUserId(int userID) {
        // Linear scan that returns the first position whose user ID matches, or -1. Its caller
        // holds featureLock, so the list cannot change during the scan.
        int i;
        for (i = 0; i < this.featureItems.size(); i++) {
            if (userID == this.featureItems.get(i).getFeatureUserID())
                return i;
        }
        return -1;
    }

    /**
     * Recycles the native features held by featureItems and featureList, empties both lists and
     * drops featureArray. Afterwards the searches return null through their empty-database checks
     * instead of reaching featureArray.
     */
    private void clearFeatureCaches() {
        int i;
        if (this.featureItems != null) {
            for (i = 0; i < this.featureItems.size(); i++) {
                if (this.featureItems.get(i).getSTFeature() != null)
                    this.featureItems.get(i).mstFeature.recycle();
            }
            this.featureItems.clear();
        }
        if (this.featureList != null) {
            Iterator<StFaceFeature> iterator = this.featureList.iterator();
            while (iterator.hasNext()) {
                StFaceFeature item = iterator.next();
                if (item != null)
                    item.recycle();
            }
            this.featureList.clear();
        }
        this.featureArray = null;
    }

    /**
     * Builds the tracker from the track, align and head-pose models. Any engine exception becomes
     * -2, which mipsInit returns unchanged.
     */
    private int initTracker(Context context) {
        int ret = 0;

        try {
            String tracker_model = FileUtil.getCommonModelPath(context, FileUtil.COM_TRACK_MODEL_INDEX);
            String detect_model = FileUtil.getCommonModelPath(context, FileUtil.COM_ALIGN_MODEL_INDEX);
            String align_model = FileUtil.getCommonModelPath(context, FileUtil.COM_HEADPOSE_MODEL_INDEX);
            this.tracker = new StFaceTrack(tracker_model, detect_model, align_model, 0);

            if (this.tracker == null) {
                ret = -2;
            }
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsInit: new StFaceTrack , " + e);
            ret = -2;
        }
        return ret;
    }

    /**
     * Builds the feature engine from the align and verify models; an engine exception becomes -5.
     */
    private int initVerifier(Context context) {
        int ret = 0;

        try {
            String detect_model = FileUtil.getCommonModelPath(context, FileUtil.COM_ALIGN_MODEL_INDEX);
            String verify_model = FileUtil.getCommonModelPath(context, FileUtil.COM_VERIFY_MODEL_INDEX);
            this.verifier = new StFaceVerify(detect_model, verify_model);

            if (this.verifier == null) {
                ret = -5;
            }
        } catch (StFaceException e2) {
            Log.d(TAG, "initFaceVerify: failed , " + e2);
            ret = -5;
        }
        return ret;
    }

    /**
     * Builds the still-image detector from the detect, align and head-pose models; an engine
     * exception becomes -6.
     */
    private int initDetector(Context context) {
        int ret = 0;
        try {
            String detector_model = FileUtil.getCommonModelPath(context, FileUtil.COM_DETECT_MODEL_INDEX);
            String detect_model = FileUtil.getCommonModelPath(context, FileUtil.COM_ALIGN_MODEL_INDEX);
            String align_model = FileUtil.getCommonModelPath(context, FileUtil.COM_HEADPOSE_MODEL_INDEX);
            this.faceDetector = new StFaceDetect(detector_model, detect_model, align_model, 0);

            if (this.faceDetector == null) {
                ret = -6;
            }
        } catch (StFaceException e2) {
            e2.printStackTrace();
            Log.e(TAG, "mipsInit: new StFaceDetect failed," + e2);
            ret = -6;
        }
        return ret;
    }

    /**
     * Builds the attribute engine from the attribute and align models; an engine exception becomes
     * -8.
     */
    private int initAttribute(Context context) {
        int ret = 0;
        try {
            this.attributeDetector = new StFaceAttribute(FileUtil.getCommonModelPath(context, FileUtil.COM_ATTR_MODEL_INDEX), FileUtil.getCommonModelPath(context, FileUtil.COM_ALIGN_MODEL_INDEX));

            if (this.attributeDetector == null) {
                ret = -8;
            }
        } catch (StFaceException e2) {
            e2.printStackTrace();
            Log.e(TAG, "mipsInit: new mCvFaceAttribute failed," + e2);
            ret = -8;
        }
        return ret;
    }

    /**
     * Builds the liveness engine from the liveness and align models; an engine exception becomes
     * -9.
     */
    private int initLiveness(Context context) {
        int ret = 0;
        try {
            this.liveness = new StFaceLiveness(FileUtil.getCommonModelPath(context, FileUtil.COM_LIVENESS_MODEL_INDEX), FileUtil.getCommonModelPath(context, FileUtil.COM_ALIGN_MODEL_INDEX));

            if (this.liveness == null) {
                ret = -9;
            }
        } catch (StFaceException e2) {
            e2.printStackTrace();
            Log.e(TAG, "mipsInit: new stFaceLiveness failed," + e2);
            ret = -9;
        }
        return ret;
    }

    /**
     * Builds the face image engine from the align model; an engine exception becomes -10.
     */
    private int initFaceImage(Context context) {
        int ret = 0;
        try {
            this.faceImage = new StFaceImage(FileUtil.getCommonModelPath(context, FileUtil.COM_ALIGN_MODEL_INDEX));

            if (this.faceImage == null) {
                ret = -10;
            }
        } catch (StFaceException e2) {
            e2.printStackTrace();
            Log.e(TAG, "mipsInit: new StFaceDetector failed," + e2);
            ret = -10;
        }
        return ret;
    }

    /**
     * Returns the slot's flgSetAttr, which is 1 once attributes were stored, or -1 for an index
     * outside the array or an empty slot.
     */
    private int getAttrFlag(int idxInAraay) {
        int ret = -1;
        this.faceInfoLock.readLock().lock();
        if (idxInAraay < 0 || idxInAraay >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }

        if (this.faceInfos[idxInAraay] != null)
            ret = this.faceInfos[idxInAraay].flgSetAttr;

        this.faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Returns the first of the first maxCountInfaceArray slots holding trackID, or -1. Every exit
     * path releases the read lock it took.
     */
    private int findFaceIdxByTrackId(int trackID, int maxCountInfaceArray) {

        int result = -1;
        int slot;
        this.faceInfoLock.readLock().lock();
        if (maxCountInfaceArray <= 0) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }
        for (slot = 0; slot < maxCountInfaceArray; ++slot) {
            if (this.faceInfos[slot] != null && trackID == this.faceInfos[slot].FaceTRrackID) {
                this.faceInfoLock.readLock().unlock();
                return slot;
            }
        }
        this.faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Returns the slot's flgSetVIP, which is 1 once a database match was stored, or -1 for a bad
     * index or an empty slot.
     */
    private int getVipFlag(int idxInAraay) {
        int ret = -1;

        this.faceInfoLock.readLock().lock();
        if (idxInAraay < 0 || idxInAraay >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
              return -1;
        }
        if (this.faceInfos[idxInAraay] != null)
            ret = this.faceInfos[idxInAraay].flgSetVIP;

        this.faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Returns the slot's matched user ID from the database, -1 for an empty slot and -2 for an
     * index outside the array, so a test for >= 0 rejects both error cases.
     */
    private int getFaceIdxDb(int idxInAraay) {
        int ret = -1;
        this.faceInfoLock.readLock().lock();
        if (idxInAraay < 0 || idxInAraay >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
            return -2;
        }
        if (this.faceInfos[idxInAraay] != null)
            ret = this.faceInfos[idxInAraay].FaceIdxDB;

        this.faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Reports whether any slot had a pending attribute or verify change and clears those flags, so
     * each change raises resultChanged on one frame only.
     */
    private int consumeChangedFlags() {
        int ret = 0;
        int index;
        this.faceInfoLock.readLock().lock();
        for (index = 0; index < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; index++) {
            if (this.faceInfos[index] == null) {
                continue;
            }
            if (this.faceInfos[index].flgAttrChanged == 1) {
                ret = 1;
                this.faceInfos[index].flgAttrChanged = 0;
            }
            if (this.faceInfos[index].flgVerifyChanged == 1) {
                ret = 1;
                this.faceInfos[index].flgVerifyChanged = 0;
            }
        }
        this.faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Stores a worker search result with its timing. The write is dropped when the slot now holds
     * another track, because the slot may have been freed and reused since the face was queued.
     */
    final void updateVipResultTimed(int index, int statusValue, int faceIdx, int trackID, float similarity, long timeDebug) {
        this.faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return;
        }
        if (this.faceInfos[index] != null) {
            if (trackID != this.faceInfos[index].FaceTRrackID) {
                Log.i(TAG, "[setflgSetVIP]face not existtrackID: " + trackID + "FaceTRrackID: " + this.faceInfos[index].FaceTRrackID);
            }
            else {
                this.faceInfos[index].flgSetVIP = statusValue;
                this.faceInfos[index].FaceIdxDB = faceIdx;
                this.faceInfos[index].flgVerifyChanged = 1;
                this.faceInfos[index].mfaceSimilarity = similarity;
                this.faceInfos[index].vipTimeDebug = timeDebug;
                // update total time debug
                if (getAttrFlag(index) == 1 && this.faceAttrEnabled == 1 || this.faceAttrEnabled == 0) {
                    // Reached only when this result completes the face: attributes are already
                    // stored, or attribute analysis is off. Example: a face first seen 800 ms ago
                    // whose attributes are done gets allTimeDebug 800.
                    this.faceInfos[index].allTimeDebug = System.currentTimeMillis() - this.faceInfos[index].appearFirstTime;
                    Log.i(TAG, "allTimeDebug:" + this.faceInfos[index].allTimeDebug);
                }
            }
        }
        this.faceInfoLock.writeLock().unlock();
    }

    /**
     * Same as updateVipResultTimed without the timing fields; it writes only while the slot still
     * holds trackId.
     */
    private void updateVipResult(int index, int statusValue, int faceIdx, int trackId, float similarity) {
        this.faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return;
        }
        if (this.faceInfos[index] != null) {
            if (trackId != this.faceInfos[index].FaceTRrackID) {
                Log.i(TAG, "[setflgSetVIP]face not existtrackID: " + trackId + "FaceTRrackID: " + this.faceInfos[index].FaceTRrackID);
            }
            else {
                this.faceInfos[index].flgSetVIP = statusValue;
                this.faceInfos[index].FaceIdxDB = faceIdx;
                this.faceInfos[index].flgVerifyChanged = 1;
                this.faceInfos[index].mfaceSimilarity = similarity;
            }
        }
        this.faceInfoLock.writeLock().unlock();
    }

    //clean not in use face info.
    private void removeUnusedFaceInfos() {
        // Frees every slot whose flgInUse is 0 once the current frame has been matched, so such a
        // face loses its stored attribute, VIP and motion state.
        this.faceInfoLock.writeLock().lock();
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (this.faceInfos[i] == null) {
                continue;
            }
            if (this.faceInfos[i].flgInUse != 0)
                continue;
            this.faceInfos[i] = null;
        }
        this.faceInfoLock.writeLock().unlock();
    }

    /**
     * Replaces the slot with a fresh entry for trackId, discarding any earlier state.
     */
    private void allocFaceInfo(int idx, int trackId) {
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return;
        }
        this.faceInfos[idx] = new mipsFaceInfoTrack(trackId, -1, 0.0f);
        this.faceInfoLock.writeLock().unlock();
    }

    //update face current result.
    private int updateFaceRect(int idx, StFace info) {
        // Moves the current rect into faceRectLastFrame before copying in the tracker rect, so
        // updateMotionState compares this frame with the previous one. Returns -1 for a bad index
        // or an empty slot.
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": transport msg");
        //keep the current rect as the last frame rect.
        this.faceInfos[idx].faceRectLastFrame.top = this.faceInfos[idx].faceRect.top;
        this.faceInfos[idx].faceRectLastFrame.bottom = this.faceInfos[idx].faceRect.bottom;
        this.faceInfos[idx].faceRectLastFrame.left = this.faceInfos[idx].faceRect.left;
        this.faceInfos[idx].faceRectLastFrame.right = this.faceInfos[idx].faceRect.right;

        this.faceInfos[idx].faceRect.top = info.getFaceRect().top;
        this.faceInfos[idx].faceRect.bottom = info.getFaceRect().bottom;
        this.faceInfos[idx].faceRect.left = info.getFaceRect().left;
        this.faceInfos[idx].faceRect.right = info.getFaceRect().right;

        updateMotionState(idx);

        this.faceInfoLock.writeLock().unlock();
        return 0;

    }

    //update face rect with rotation
    private int updateFaceRectRotated(int idx, StFace info, int width, int height) {
        // Like updateFaceRect, except the new rect first goes through rotateFaceRect with
        // trackOrientation and the tracked frame size.
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": transport msg");
        //keep the current rect as the last frame rect.
        this.faceInfos[idx].faceRectLastFrame.top = this.faceInfos[idx].faceRect.top;
        this.faceInfos[idx].faceRectLastFrame.bottom = this.faceInfos[idx].faceRect.bottom;
        this.faceInfos[idx].faceRectLastFrame.left = this.faceInfos[idx].faceRect.left;
        this.faceInfos[idx].faceRectLastFrame.right = this.faceInfos[idx].faceRect.right;

        // width and height are the rotated frame's size as passed by mipsDetectOneFrame, which is
        // what rotateFaceRect takes.
        rotateFaceRect(info, this.trackOrientation, width, height, this.rectBuffer);

        this.faceInfos[idx].faceRect.top = this.rectBuffer[1];
        this.faceInfos[idx].faceRect.bottom = this.rectBuffer[3];
        this.faceInfos[idx].faceRect.left = this.rectBuffer[0];
        this.faceInfos[idx].faceRect.right = this.rectBuffer[2];

        updateMotionState(idx);
        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Copies a full attribute result into the slot under the write lock, provided the slot still
     * holds trackid, and marks it set and changed for consumeChangedFlags.
     */
    private int updateFaceAttrTimed(int idx, int trackid, StAttributeResult result, long timedebug) {
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (trackid != this.faceInfos[idx].FaceTRrackID) {
            Log.i(TAG, "face not existtrackID: " + trackid + "FaceTRrackID: " + this.faceInfos[idx].FaceTRrackID);
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        this.faceInfos[idx].age = result.getAge();
        if (this.ageAdjust == 1)
            this.faceInfos[idx].age += 2;
        // Gender is scaled by 100 as it stands. Glass value 1 sets isEyeGlass and 2 sets
        // isSunGlass; emotion 1 sets isCalm and 3 sets isHappy. Every other value leaves each of
        // these flags at 0.
        this.faceInfos[idx].isMale = result.getGender() * 100;
        this.faceInfos[idx].attrActive = result.getAttrActive();
        this.faceInfos[idx].isEyeGlass = result.getGlass() == 1 ? 1 : 0;
        this.faceInfos[idx].isSunGlass = result.getGlass() == 2 ? 1 : 0;
        this.faceInfos[idx].isSmile = (result.getSmileScore());
        this.faceInfos[idx].isMask = result.getMask();
        this.faceInfos[idx].isCalm = result.getEmotion() == 1 ? 1 : 0;
        this.faceInfos[idx].isHappy = result.getEmotion() == 3 ? 1 : 0;
        this.faceInfos[idx].flgSetAttr = 1;
        this.faceInfos[idx].flgAttrChanged = 1;
        this.faceInfos[idx].faceattrTimeDebug = timedebug;
        // Mirrors the rule in updateVipResultTimed: the total time is recorded here when the VIP
        // match is already stored or VIP search is off, so whichever result arrives last records
        // it.
        if (getVipFlag(idx) == 1 && this.vipVerifyEnabled == 1 || this.vipVerifyEnabled == 0) {
            this.faceInfos[idx].allTimeDebug = System.currentTimeMillis() - this.faceInfos[idx].appearFirstTime;
            Log.i(TAG, "allTimeDebug:" + this.faceInfos[idx].allTimeDebug);
        }

        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    //update the face age.
    private int updateFaceAttr(int idx, int trackId, StAttributeResult result) {
        // Stores only the age and the set and changed flags, with the same index, slot and track
        // checks as updateFaceAttrTimed.
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (trackId != this.faceInfos[idx].FaceTRrackID) {
            Log.i(TAG, "face not existtrackID: " + trackId + "FaceTRrackID: " + this.faceInfos[idx].FaceTRrackID);
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        this.faceInfos[idx].age = result.getAge();
        if (ageAdjust == 1) {
            this.faceInfos[idx].age += 2;
        }
        this.faceInfos[idx].flgSetAttr = 1;
        this.faceInfos[idx].flgAttrChanged = 1;
        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Wraps the bytes as a native feature and builds the target arrays from featureItems on every
     * call. Returns the top user ID and score, or null when the search gives nothing or throws.
     */
    private SearchResult searchFeatureBytesInList(byte[] feature) {
        StFaceFeature src_feature;
        float[] scores;
        StFeatureSearchResult result;
        int len;
        StFaceFeature[] dst_features;
        StFeatureSearchResult searchResult = null;

        SearchResult return_result = null;
        int[] found_indexes = new int[this.searchTopN];
        scores = new float[this.searchTopN];
        src_feature = StFaceFeature.createStFaceFeature(feature);

        if (feature == null)
            return null;
        // usedUserIds keeps the user ID at each search position, so the returned index maps
        // straight to a user.
        int length = featureItems.size();
        dst_features = new StFaceFeature[length];
        int[] usedUserIds = new int[length];
        for (int i = 0; i < length; i++) {
            dst_features[i] = featureItems.get(i).getSTFeature();
            usedUserIds[i] = featureItems.get(i).getFeatureUserID();
        }
        int serch_result_len = 0;
        try {
            searchResult = this.verifier.searchFeature(src_feature, dst_features, this.searchTopN);
            if (searchResult != null) {
                serch_result_len = searchResult.getResultSize();
            }
        } catch (StFaceException e) {
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getMessage() + ")");
        }
        if (serch_result_len > 0) {
            int index = searchResult.getIndexes()[0];
            float score = searchResult.getScores()[0];
            return_result = new SearchResult(usedUserIds[index], score);
        }
        src_feature.recycle();
        return return_result;
    }
    //Comparing and searching a feature from array by same way.
    private SearchResult searchFeatureBytesInArray(byte[] feature) {
        // Searches the prebuilt featureArray instead of rebuilding arrays. This relies on
        // featureArray being in featureItems order, which every add and delete keeps. Both callers
        // hold featureLock.
        StFaceFeature src_feature;
        // An empty database has no featureArray to search, as in searchFeatureInArray.
        if (featureItems == null || featureItems.size() == 0) {
            return null;
        }
        src_feature = StFaceFeature.createStFaceFeature(feature);
        SearchResult return_result = null;

        if (feature == null)
            return null;
        StFaceFeature[] dst_features = featureArray;
        int serch_result_len = 0;
        StFeatureSearchResult searchResult = null;
        try {
            searchResult = this.verifier.searchFeature(src_feature, dst_features, this.searchTopN);
            if (searchResult != null) {
                serch_result_len = searchResult.getResultSize();
            }
        } catch (StFaceException e) {
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getMessage() + ")");
        }
        if (serch_result_len > 0) {

                int index = searchResult.getIndexes()[0];
                float score = searchResult.getScores()[0];
            return_result = new SearchResult(featureItems.get(index).getFeatureUserID(), score);
        }
        // The wrapper made from the caller's bytes is recycled here; the stored features stay with
        // the database.
        src_feature.recycle();
        return return_result;
    }

    //The core compare and search feature method.
    private SearchResult searchFeatureInList(StFaceFeature src_feature) {
        // Same search as searchFeatureBytesInList, but for a native feature that the caller keeps
        // and recycles. Null input or an empty database gives null.
        float[] scores = null;
        StFeatureSearchResult searchResult = null;
        SearchResult return_result = null ;

        if (src_feature == null) {
            return null;
        }
        if (featureItems == null || featureItems.size() == 0) {
            return null;
        }

        int len = featureItems.size();
        StFaceFeature[] dst_features = new StFaceFeature[len];
        int[] usedUserIds = new int[len];
        for (int i = 0; i < len; i++) {
            dst_features[i] = featureItems.get(i).getSTFeature();
            usedUserIds[i] = featureItems.get(i).getFeatureUserID();
        }
        int serch_result_len = 0;
        try {
            searchResult = this.verifier.searchFeature(src_feature, dst_features, this.searchTopN);
            if (searchResult != null) {
                serch_result_len = searchResult.getResultSize();
            }
        } catch (StFaceException e) {
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getMessage() + ")");
        }
        if (serch_result_len > 0) {
            int index = searchResult.getIndexes()[0];
            float score = searchResult.getScores()[0];
            return_result = new SearchResult(usedUserIds[index], score);
        }

        return return_result;
    }

    /**
     * Searches featureArray for a feature the caller keeps. The worker calls it under featureLock
     * and recycles the feature afterwards.
     */
    private SearchResult searchFeatureInArray(StFaceFeature src_feature) {
        SearchResult return_result = null;

        if (src_feature == null) {
            return null;
        }
        if (featureItems == null || featureItems.size() == 0) {
            return null;
        }

        StFaceFeature[] dst_features = this.featureArray;

        int serch_result_len = 0;
        StFeatureSearchResult searchResult = null;
        try {
            searchResult = this.verifier.searchFeature(src_feature, dst_features, this.searchTopN);
            if (searchResult != null) {
                serch_result_len = searchResult.getResultSize();
            }
        } catch (StFaceException e) {
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getMessage() + ")");
        }
        if (serch_result_len > 0) {
            int index = searchResult.getIndexes()[0];
            float score = searchResult.getScores()[0];
            return_result = new SearchResult(featureItems.get(index).getFeatureUserID(), score);
        }

        return return_result;
    }

    /**
     * Maps the helper's license result to 0 on success and to -1 for any nonzero code.
     */
    private int verifyLicenseString(String licensse) {
        int result = FaceSDKHelper.initLicense(licensse);
        if (result != 0) {
            Log.i(TAG, "mipsLicenseVerify: failed: " + result);
            return -1;
        } else {
            Log.i(TAG, "mipsLicenseVerify:" + "success");
            return 0;
        }
    }

    /**
     * Chooses the engine variant by whether one system library file exists, stores it in
     * sdkVariant and returns it.
     */
    private static int detectSdkVariant() {
        String mipsSdkDll = "/system/lib/libjni_mid_cvface_api.so";
        File mipsSdkDllFile = new File(mipsSdkDll);
        if (mipsSdkDllFile.exists()) {
            sdkVariant = 2;
        } else {
            sdkVariant = 1;
        }
        return sdkVariant;
    }

    public static int mipsFaceSdkCheck(Context context, String licensse) {


        return 0;
    }
    
    public static String mipsFaceSdkCheck(Context context) {
        return "MIPS_AI_Basic_V4";
    }

    private void initSyncObjects() {
        this.monitor = new Object();
        this.paused = false;
    }

    /**
     * Marks the paused state; waiters block in waitWhilePaused until clearPaused runs.
     */
    private void setPaused() {
        synchronized (this.monitor) {
            this.paused = true;
            return;
        }
    }

    /**
     * Clears the paused state and wakes every thread waiting on monitor.
     */
    private void clearPaused() {
        synchronized (this.monitor) {
            this.paused = false;
            this.monitor.notifyAll();
            return;
        }
    }

    /**
     * Returns at once when not paused; otherwise waits once on monitor and returns when woken or
     * interrupted.
     */
    private void waitWhilePaused() {
        synchronized (this.monitor) {
            if (!this.paused) {
                return;
            }
            try {
                this.monitor.wait();
            }
            catch (Exception e) {
                Log.v("thread", "fails");
                return;
            }
        }
    }

    private boolean isPaused() {
        synchronized (this.monitor) {
            if (!this.paused) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the license file out if needed, reads it from the system path and initialises the
     * license up to licenseRetries times, pausing 10 ms after each failure. With 5 retries the
     * worst case is five attempts and about 50 ms of sleep. Returns -5 when the file cannot be
     * read and -6 when every attempt fails. The static licenseLoaded flag makes later calls in the
     * process return 0 after the read.
     */
    private int loadLicenseFile(Context context, String fileName) {
        FileUtil.copyFileIfNeed(context, fileName, Environment.getExternalStorageDirectory());
        String licence = FileUtil.readFileFromSDCard2("/system/smdt/" + fileName);
        if (licence == null) {
            return -5;
        }
        if (!mipsVideoFaceTrackV4.licenseLoaded) {
            int i = 0;
            for (; i < this.licenseRetries; i++) {
                if (StFaceLicense.initLicense(licence) == 0) {
                    break;
                }
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "mipsInit: initLicense failed! tyr again");
            }

            if (i >= this.licenseRetries) {
                return -6;
            }
            mipsVideoFaceTrackV4.licenseLoaded = true;
        }

        return 0;
    }

    /**
     * Returns true for the first regular file in the directory whose name ends in .lic and which
     * Auth.startAuthList accepts. A directory that cannot be listed gives false.
     */
    private boolean hasLicenseFile(String path) {
        File file = new File(path);
        if (file == null)
            return false;
        File[] files = file.listFiles();
        if (files == null)
            return false;
        for (int idx = 0; idx < files.length; idx++)
        {
            String fileName = files[idx].getName();
            if ((fileName.equals(".")) || (fileName.equals("..")) || (files[idx].isDirectory()))
                continue;
            int i = fileName.lastIndexOf('.');
            // A name with no dot, or with the dot as its last character, has no suffix and is
            // skipped.
            if ((i <= -1) || (i >= fileName.length() - 1))
                continue;
            String suffix = fileName.substring(i + 1);
            if ((!suffix.equals("lic")) || (!Auth.startAuthList(files[idx].getAbsolutePath())))
                continue;
            return true;
        }

        return false;
    }

    /**
     * Replaces the slot's feature with the worker's result; returns -1 for a bad index or an empty
     * slot.
     */
    private int updateFaceFeature(int idx, mipsFaceFeature info) {
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]" + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }
        this.faceInfos[idx].mfaceFeature = info;
        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    public int mipsInit(Context context, String licensefileName) {
        return 0;
    }

    //check the AT24 license
    public static int mipsAt24CheckLic(Context context, String licensefileName) {
        // Reads the license from the general models folder and checks it through
        // StLibrary.checkLicenseWithClipper up to twice, with a 10 ms pause after a failure.
        // Boards whose product name contains 3399 select I2C bus 4 before each check. It shares
        // licenseLoaded with loadLicenseFile, so once either succeeds this returns 0 without
        // checking.
        String licence = FileUtil.readFileFromSDCard2("/system/smdt/general_models/" + licensefileName);
        int retry = 2;
        if (licence == null) {
            return -1;
        }
        if (!mipsVideoFaceTrackV4.licenseLoaded) {
            int i = 0;
            for (; i < retry; i++) {
                if (Build.PRODUCT.contains("3399")) {
                    StLibrary.setClipperI2CBusNum(4);
                }
                if (StLibrary.checkLicenseWithClipper("SenseInsight", licence) == 0) {
                    break;
                }
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "mipsInit: initLicense failed! tyr again");
            }

            if (i >= retry) {
                return -1;
            }
            mipsVideoFaceTrackV4.licenseLoaded = true;
        }

        return 0;
    }

    /**
     * Runs the license check until it succeeds. On success the status becomes 5 and later calls
     * return 5 without checking; while it fails the status stays -1 and the next call tries again.
     */
    public static int mipsAt24Init(Context context)
    {
        if (!mipsVideoFaceTrackV4.mipsAt24Ready && mipsVideoFaceTrackV4.mipsAt24Status < 0 && mipsVideoFaceTrackV4.mipsAt24CheckLic(context, mipsVideoFaceTrackV4.licenseFileName) >= 0L) {
            mipsVideoFaceTrackV4.mipsAt24Status = 5;
            mipsVideoFaceTrackV4.mipsAt24Ready = true;
        }
        return mipsVideoFaceTrackV4.mipsAt24Status;
    }

    /**
     * Creates every engine in a fixed order and returns the first negative code: the model copy,
     * then -2 tracker, -5 verifier, -6 detector, -8 attribute, -9 liveness, -10 face image.
     * Engines created before a failure stay assigned. Only on success are the rotation helpers,
     * slot array and pause monitor set up and the worker started, so frame and feature calls must
     * follow a successful return.
     */
    public int mipsInit(Context context, int wdh, int hgt, String databasepath, int collectDebugMode) {

        //init cache of related modules and files.
        int ret = FileUtil.copyCommonModelFile(context);
        if (ret < 0) {
            return ret;
        }

        ret = initTracker(context);
        if (ret < 0) {
            return ret;
        }
        // resetFaceDetectCounter zeroes ageAdjust, and setIdFeatureFlag sets validCheckEnabled to
        // 1, before the feature engines are built.
        resetFaceDetectCounter(context);

        setIdFeatureFlag(context);
        ret = initVerifier(context);
        if (ret < 0) {
            return ret;
        }

        ret = initDetector(context);
        if (ret < 0) {
            return ret;
        }
        ret = initAttribute(context);
        if (ret < 0) {
            return ret;
        }
        ret = initLiveness(context);
        if (ret < 0) {
            return ret;
        }
        ret = initFaceImage(context);
        if (ret < 0) {
            return ret;
        }

        this.imageUtils = new StImageUtils();
        this.imageBuffer = new StImage();
        initFaceInfoArray();
        initSyncObjects();
        // worker that analyses the faces collected by mipsDetectOneFrame
        this.notifyThread = new Thread() {
            @Override
            public void run() {
                // wait and notify use the worker thread object's own monitor, matching
                // synchronized (notifyThread) in mipsDetectOneFrame and killTread. A notify sent
                // while the worker is busy is not kept, so leftover faces are picked up by the
                // next frame's notify or, at the latest, by the 5000 ms timeout.
                while (!threadKilled) {
                    synchronized (this) {
                        try {
                            // Rechecking threadKilled inside the lock means a kill that happened
                            // before the lock was taken does not cost a full five-second wait.
                            if (!threadKilled)
                                wait(5000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Leaves before touching the engines, so mipsUninit can release them once
                    // exitLatch is counted down.
                    if (threadKilled) {
                        break;
                    }
                    int i;
                    // The size is read on every pass, so faces appended while this pass runs are
                    // handled in it too; i ends as the number of handled faces.
                    for (i = 0; i < collectedFaces.size(); i++) {
                        StFace face = collectedFaces.get(i);
                        // Faces whose slot was freed since they were queued are skipped, since
                        // their results would have no slot to go to.
                        int idx = findFaceIdxByTrackId(face.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (idx < 0) {
                            continue;
                        }
                        // Attributes are computed for a face that lacks them, or for every face
                        // while refreshFaceAttr is 1. They come from the frameBuffer copy with its
                        // cropWidth and cropHeight.
                        if (faceAttrEnabled == 1 && (getAttrFlag(idx) != 1 || refreshFaceAttr == 1)) {
                            long attrStart = System.currentTimeMillis();
                            StAttributeResult attribute = null;
                            attrLock.lock();
                            try {
                                attribute = attributeDetector.attribute(frameBuffer, 3, cropWidth, cropHeight, face);
                            } catch (StFaceException e) {
                                e.printStackTrace();
                            }
                            attrLock.unlock();
                            if (attribute != null) {
                                // The elapsed time covers only the attribute call;
                                // updateFaceAttrTimed still checks that the slot holds this track.
                                updateFaceAttrTimed(idx, face.getId(), attribute, System.currentTimeMillis() - attrStart);
                            }
                        }
                        // VIP search runs only for faces that getMotionlessFlag reports as still,
                        // which is every face while movement detection is off. It covers faces not
                        // yet matched, or all faces while refreshFaceVip is 1.
                        if (vipVerifyEnabled == 1 && getMotionlessFlag(idx) == 1
                                && (getVipFlag(idx) != 1 || refreshFaceVip == 1)) {
                            long vipStart = System.currentTimeMillis();
                            featureLock.lock();
                            try {
                                // featureLock is held across extraction and search, so the
                                // database cannot change between them.
                                StFaceFeature feature = verifier.getFeature(frameBuffer, 3, cropWidth, cropHeight, face);
                                if (feature != null) {
                                    updateFaceFeature(idx, new mipsFaceFeature(feature.getByteFeature(), null));
                                    SearchResult found = searchFeatureInArray(feature);
                                    // The search count rises on every search, matched or not;
                                    // mipsDetectOneFrame compares this count with
                                    // vipVerifyCntThreshold.
                                    incrementVipVerifiedCnt(idx);
                                    // Only a match at or above similarityThreshold is stored.
                                    // Below it the slot keeps flgSetVIP unset, so the face is
                                    // searched again on a later pass. Example: at 0.7, a top score
                                    // of 0.65 leaves the slot unmatched.
                                    if (found != null && found.score >= similarityThreshold) {
                                        updateVipResultTimed(idx, 1, found.userID, face.getId(), found.score,
                                                System.currentTimeMillis() - vipStart);
                                    }
                                    // The feature was copied into the slot as bytes, so the native
                                    // object can be recycled here.
                                    feature.recycle();
                                }
                            } catch (StFaceException e) {
                                Log.d(TAG, "notifyThread: verify.getFeature" + e.getLocalizedMessage());
                            }
                            featureLock.unlock();
                        }
                    }
                    // Emptying the list lets mipsDetectOneFrame copy a fresh frame for the next
                    // batch. Only the handled faces are removed: one queued after the last size
                    // check stays for the next pass.
                    synchronized (collectedFaces) {
                        collectedFaces.subList(0, i).clear();
                    }
                }
                // Counted down after the loop, so mipsUninit knows that no engine call from the
                // worker is still running.
                exitLatch.countDown();
            }
        };

        this.notifyThread.start();
        return ret;
    }

    public int mipsInit(Context context, String licensefileName, int max_face_cnt) {
        return 0;
    }


    /**
     * Tracks data with the video tracker rather than the still detector. It picks the widest face
     * that passes faceScoreThreshold and faceWidthThreshold and is strictly wider than
     * vipDetectWidth. A nonzero extractFeat returns that face's rect, score, track ID and pose
     * without a feature; 0 also extracts the feature bytes. Returns null for null data, no faces
     * or no qualifying face.
     */
    public mipsFaceFeature mipsGetFeature(byte[] data, int width, int height, int extractFeat) {
        int i;
        StFace[] faces = null;
        if (data == null) {
            return null;
        }
        byte[] feat = null;
        StFaceFeature p_feature = null;
        this.trackLock.lock();
        try {
            faces = this.tracker.track(data, 3, width, height, 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: tracker.track");
        }
        this.trackLock.unlock();

        if (faces == null || faces.length <= 0) {
            return null;
        }

        int count = 0;
        int bestFaceIdx = -1;
        int maxWidth = 0;
        // Example with both width limits at 90: of widths 85, 120 and 100, 85 is dropped, 120 is
        // chosen, and 100 does not replace it because it is not wider than 120.
        for (i = 0; i < faces.length; i++) {
            if (faces[i].getScore() < this.faceScoreThreshold) {
                continue;
            }
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left < this.faceWidthThreshold) {
                continue;
            }
            count++;
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > maxWidth) {
                if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > this.vipDetectWidth) {
                    maxWidth = faces[i].getFaceRect().right - faces[i].getFaceRect().left;
                    bestFaceIdx = i;
                }
            }
        }
        if (bestFaceIdx < 0)
            return null;
        mipsFaceFeature result = new mipsFaceFeature(null, new Rect(faces[bestFaceIdx].getFaceRect().left,
                faces[bestFaceIdx].getFaceRect().top, faces[bestFaceIdx].getFaceRect().right, faces[bestFaceIdx].getFaceRect().bottom));
        result.mScore = faces[bestFaceIdx].getScore();
        result.ID = faces[bestFaceIdx].getId();
        result.mYaw = faces[bestFaceIdx].getYaw();
        result.mPitch = faces[bestFaceIdx].getPitch();
        result.mRoll = faces[bestFaceIdx].getRoll();

        if (extractFeat != 0) {
            return result;
        }
        this.featureLock.lock();
        try {
            p_feature = this.verifier.getFeature(data, 3, width, height, faces[bestFaceIdx]);
            if (p_feature != null) {
                // The crop is cut from frameBuffer, the worker's frame copy, and clamped to
                // cropWidth and cropHeight rather than to width and height. Example with border
                // 200: a face at left 50 gets left 50 - 100, which is clamped to 0.
                if (this.idCropEnabled == 1) {
                    Rect crop_rect = new Rect();
                    crop_rect.top = faces[bestFaceIdx].getFaceRect().top - this.idCropBorderWidth / 2 < 0 ? 0 : faces[bestFaceIdx].getFaceRect().top - this.idCropBorderWidth / 2;
                    crop_rect.left = faces[bestFaceIdx].getFaceRect().left - this.idCropBorderWidth / 2 < 0 ? 0 : faces[bestFaceIdx].getFaceRect().left - this.idCropBorderWidth / 2;
                    crop_rect.bottom = faces[bestFaceIdx].getFaceRect().bottom + this.idCropBorderWidth / 2 > this.cropHeight ? this.cropHeight : faces[bestFaceIdx].getFaceRect().bottom + this.idCropBorderWidth / 2;
                    crop_rect.right = faces[bestFaceIdx].getFaceRect().right + this.idCropBorderWidth / 2 > this.cropWidth ? this.cropWidth : faces[bestFaceIdx].getFaceRect().right + this.idCropBorderWidth / 2;
                    result.mBitmapFace = this.crop_face(this.frameBuffer, crop_rect, this.cropWidth, this.cropHeight);
                }

                // Only the bytes are kept; the native feature is recycled at once.
                feat = p_feature.getByteFeature();
                p_feature.recycle();
                p_feature = null;
            }
        } catch (StFaceException e) {
            Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
        }
        this.featureLock.unlock();
        result.mfaceFeature = feat;
        return result;
    }

    /**
     * Same selection as the tracker overload, but with the still detector and
     * verifyScoreThreshold, and the feature is always extracted. The result carries null feature
     * bytes when extraction fails.
     */
    public mipsFaceFeature mipsGetFeature(byte[] data, int width, int height) {
        StFace[] faces = null;
        if (data == null) {
            return null;
        }
        byte[] feat = null;
        StFaceFeature p_feature = null;
        this.detectLock.lock();
        try {
            faces = this.faceDetector.detect(data, 3, width, height, 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: detector.detect failed");
        }
        this.detectLock.unlock();

        if (faces == null || faces.length <= 0) {
            return null;
        }

        int i;
        int count = 0;
        int bestFaceIdx = -1;
        int maxWidth = 0;
        for (i = 0; i < faces.length; i++) {
            if (faces[i].getScore() < this.verifyScoreThreshold) {
                continue;
            }
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left < this.faceWidthThreshold) {
                continue;
            }
            count++;
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > maxWidth) {
                if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > this.vipDetectWidth) {
                    maxWidth = faces[i].getFaceRect().right - faces[i].getFaceRect().left;
                    bestFaceIdx = i;
                }
            }
        }
        if (bestFaceIdx < 0)
            return null;
        this.featureLock.lock();
        try {
            p_feature = this.verifier.getFeature(data, 3, width, height, faces[bestFaceIdx]);
            if (p_feature != null) {
                feat = p_feature.getByteFeature();
                p_feature.recycle();
                p_feature = null;
            }
        } catch (StFaceException e) {
            Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
        }
        this.featureLock.unlock();
        mipsFaceFeature result = new mipsFaceFeature(feat, new Rect(faces[bestFaceIdx].getFaceRect().left,
                faces[bestFaceIdx].getFaceRect().top, faces[bestFaceIdx].getFaceRect().right, faces[bestFaceIdx].getFaceRect().bottom));
        result.mScore = faces[bestFaceIdx].getScore();
        result.ID = faces[bestFaceIdx].getId();
        result.mYaw = faces[bestFaceIdx].getYaw();
        result.mPitch = faces[bestFaceIdx].getPitch();
        result.mRoll = faces[bestFaceIdx].getRoll();

        // As in the tracker overload, the crop comes from frameBuffer and is clamped to cropWidth
        // and cropHeight.
        if (this.idCropEnabled == 1) {
            Rect crop_rect = new Rect();
            crop_rect.top = faces[bestFaceIdx].getFaceRect().top - this.idCropBorderWidth / 2 < 0 ? 0 : faces[bestFaceIdx].getFaceRect().top - this.idCropBorderWidth / 2;
            crop_rect.left = faces[bestFaceIdx].getFaceRect().left - this.idCropBorderWidth / 2 < 0 ? 0 : faces[bestFaceIdx].getFaceRect().left - this.idCropBorderWidth / 2;
            crop_rect.bottom = faces[bestFaceIdx].getFaceRect().bottom + this.idCropBorderWidth / 2 > this.cropHeight ? this.cropHeight : faces[bestFaceIdx].getFaceRect().bottom + this.idCropBorderWidth / 2;
            crop_rect.right = faces[bestFaceIdx].getFaceRect().right + this.idCropBorderWidth / 2 > this.cropWidth ? this.cropWidth : faces[bestFaceIdx].getFaceRect().right + this.idCropBorderWidth / 2;
            result.mBitmapFace = this.crop_face(this.frameBuffer, crop_rect, this.cropWidth, this.cropHeight);
        }

        return result;
    }

    /**
     * Copies the bitmap's pixels in their in-memory layout into a new array of getByteCount()
     * bytes.
     */
    public static byte[] convertBitmapToByteArrayUncompressed(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer.array();
    }

    /**
     * Keeps the first three bytes of every four and drops the fourth: 8 input bytes become 6, with
     * bytes 0, 1, 2 and 4, 5, 6 kept. For an input length that is not a multiple of 4, the
     * leftover bytes are not copied.
     */
    public static byte[] BGRA2BGR(byte[] data)
    {
        byte[] result = new byte[data.length * 3 / 4];
        for (int i = 0; i < result.length / 3; i++) {
            result[(3 * i)] = data[(4 * i)];
            result[(1 + 3 * i)] = data[(1 + 4 * i)];
            result[(2 + 3 * i)] = data[(2 + 4 * i)];
        }
        return result;
    }

    public mipsFaceFeature mipsGetFeature(Bitmap faceBmp, boolean flag) {
        return mipsGetFeature(faceBmp);
    }

    /**
     * Reads the bitmap's pixels at 4 bytes each, drops every fourth byte and detects with format
     * 5. Only faces wider than picFaceWidth qualify; there is no score or pose gate. When the crop
     * is enabled it is cut from the bitmap.
     */
    public mipsFaceFeature mipsGetFeature(Bitmap faceBmp) {
        StFace[] faces = null;
        if (faceBmp == null) {
            return null;
        }
        // The bitmap's pixels become a packed buffer of three bytes per pixel. The detector and
        // verifier both receive it with format 5 and the bitmap's own size.
        byte[] bgrSource = BGRA2BGR(convertBitmapToByteArrayUncompressed(faceBmp));
        if (bgrSource == null) {
            Log.e(TAG, "mipsGetFeature: convert bitmap failed");
        }
        byte[] feat = null;
        StFaceFeature p_feature = null;
        this.detectLock.lock();
        try {
            faces = this.faceDetector.detect(bgrSource, 5, faceBmp.getWidth(), faceBmp.getHeight(), 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsGetFeature: detector.detect failed");
        }
        this.detectLock.unlock();

        if (faces == null || faces.length <= 0) {
            return null;
        }

        int i;
        int count = 0;
        int bestFaceIdx = -1;
        int maxWidth = 0;

        // Example with picFaceWidth 90: widths 80, 95 and 150 choose the 150-wide face, and a
        // picture whose only face is 80 wide gives null.
        for (i = 0; i < faces.length; i++) {

            count++;
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > maxWidth) {
                if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > this.picFaceWidth) {
                    maxWidth = faces[i].getFaceRect().right - faces[i].getFaceRect().left;
                    bestFaceIdx = i;
                }
            }
        }
        if (bestFaceIdx < 0)
            return null;
        this.featureLock.lock();
        try {
            p_feature = this.verifier.getFeature(bgrSource, 5, faceBmp.getWidth(), faceBmp.getHeight(), faces[bestFaceIdx]);
            if (p_feature != null) {
                feat = p_feature.getByteFeature();
                p_feature.recycle();
                p_feature = null;
            }
        } catch (StFaceException e) {
            Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
        }
        this.featureLock.unlock();
        mipsFaceFeature result = new mipsFaceFeature(feat, new Rect(faces[bestFaceIdx].getFaceRect().left,
                faces[bestFaceIdx].getFaceRect().top, faces[bestFaceIdx].getFaceRect().right, faces[bestFaceIdx].getFaceRect().bottom));
        result.mScore = faces[bestFaceIdx].getScore();
        result.ID = faces[bestFaceIdx].getId();
        result.mYaw = faces[bestFaceIdx].getYaw();
        result.mPitch = faces[bestFaceIdx].getPitch();
        result.mRoll = faces[bestFaceIdx].getRoll();

        if (this.idCropEnabled == 1) {
            Rect crop_rect = new Rect();
            crop_rect.top = faces[bestFaceIdx].getFaceRect().top - this.idCropBorderWidth / 2 < 0 ? 0 : faces[bestFaceIdx].getFaceRect().top - this.idCropBorderWidth / 2;
            crop_rect.left = faces[bestFaceIdx].getFaceRect().left - this.idCropBorderWidth / 2 < 0 ? 0 : faces[bestFaceIdx].getFaceRect().left - this.idCropBorderWidth / 2;
            crop_rect.bottom = faces[bestFaceIdx].getFaceRect().bottom + this.idCropBorderWidth / 2 > faceBmp.getHeight() ? faceBmp.getHeight() : faces[bestFaceIdx].getFaceRect().bottom + this.idCropBorderWidth / 2;
            crop_rect.right = faces[bestFaceIdx].getFaceRect().right + this.idCropBorderWidth / 2 > faceBmp.getWidth() ? faceBmp.getWidth() : faces[bestFaceIdx].getFaceRect().right + this.idCropBorderWidth / 2;
            // Unlike in the frame overloads, the crop is cut from faceBmp itself and clamped to
            // its size, so it shows the picture the feature came from.
            result.mBitmapFace = Bitmap.createBitmap(faceBmp, crop_rect.left, crop_rect.top, crop_rect.width(), crop_rect.height());
        }

        return result;
    }

    //feature compare function
    private float compareFeatureBytes(byte[] reference, byte[] target) {
        // Compares two feature byte arrays under featureLock and returns the engine's score.
        // 0.0001 comes back when either array is null or when the engine throws before a score is
        // set.
        StFaceFeature referenceFeature;
        StFaceFeature targetFeature;
        float score = 0.0001f;

        if (reference == null || target == null)
            return score;
        referenceFeature = StFaceFeature.createStFaceFeature(reference);
        targetFeature = StFaceFeature.createStFaceFeature(target);

        this.featureLock.lock();
        try {
            score = this.verifier.compareFeature(referenceFeature, targetFeature);
            referenceFeature.recycle();
            targetFeature.recycle();
        } catch (StFaceException e) {
            Log.d(TAG, "mipsCompareFeature: verify.compareFeature" + e.getLocalizedMessage());
        }
        this.featureLock.unlock();

        return score;
    }

    public void mipsVerifyInit() {

    }

    /**
     * Takes the widest qualifying face found by the detector, searches featureArray and returns
     * the matched user ID. Returns -1 for null data and -2 when no face qualifies. Returns -3 when
     * the database is empty or the best score is below similarityThreshold.
     */
    public int mipsVerifyInFaceDB(byte[] data, int width, int height) {
        mipsFaceFeature cur_feature = null;
        SearchResult findResult = null;
        int index = -1;

        int[] usedUserIds = new int[4];
        float[] usedScores = new float[4];

        if (data == null) {
            return -1;
        }
        cur_feature = mipsGetFeature(data, width, height);
        if (cur_feature == null) {
            return -2;
        }
        this.featureLock.lock();
        findResult = searchFeatureBytesInArray(cur_feature.mfaceFeature);
        this.featureLock.unlock();

        if(findResult != null) {
            if (findResult.score >= this.similarityThreshold) {//passed
                index = findResult.userID;
                return index;
            }
        }
        return -3;
    }

    /**
     * Searches with a feature produced earlier. Returns -1 for null input, -2 for missing feature
     * bytes, -3 for no match at or above similarityThreshold, otherwise the user ID.
     */
    public int mipsVerifyInFaceDB(mipsFaceFeature tff) {
        SearchResult usedUserItem = null;
        int index = -1;

        if (tff == null) {
            return -1;
        }
        if (tff.mfaceFeature == null) {
            return -2;
        }

        this.featureLock.lock();
        usedUserItem = searchFeatureBytesInArray(tff.mfaceFeature);
        this.featureLock.unlock();

        if(usedUserItem != null) {
            if (usedUserItem.score >= this.similarityThreshold) {//passed

                    index = usedUserItem.userID;
                    return index;

            }
        }
        return -3;
    }
    //compares the face in the video frame with the face in the captured bitmap
    public int mipsVerifyID(byte[] data, int width, int height, Bitmap capturedFaceBitmap) {
        // Returns 1 when the frame's face and the bitmap's face score at or above
        // similarityThreshold and validState holds, 0 when they do not. Returns -1 for null input,
        // -2 when the frame has no qualifying face and -3 when the bitmap has none.
        mipsFaceFeature tff1 = null;
        mipsFaceFeature tff2 = null;
        boolean validState = true;
        float th = similarityThreshold;

        if (data == null || capturedFaceBitmap == null) {
            return -1;
        }
        // After mipsInit, validCheckEnabled is 1, so validState stays true unless the flag is set
        // back to 0.
        if (validCheckEnabled == 0) {
            validState = FileUtil.getValidState();
        }

        tff1 = mipsGetFeature(data, width, height);
        if (tff1 == null) {
            return -2;
        }
        tff2 = mipsGetFeature(capturedFaceBitmap);
        if (tff2 == null) {
            return -3;
        }
        if (compareFeatureBytes(tff1.mfaceFeature, tff2.mfaceFeature) >= th && validState) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns -1.0 when either side lacks feature bytes; otherwise the raw compare score, with no
     * threshold applied.
     */
    public float mipsVerifyID(mipsFaceFeature feature1, mipsFaceFeature feature2) {
        if (feature1 == null || feature1.mfaceFeature == null || feature2 == null || feature2.mfaceFeature == null) {
            return -1.0f;
        }
        return compareFeatureBytes(feature1.mfaceFeature, feature2.mfaceFeature);
    }

    public int mipsDetectOneFrame(byte[] bgrFrame, int width, int height) {
        return 0;
    }

    @Override
    public int mipsDetectOneFrame(byte[] frame, int width, int height, byte[] irFrame, int irWidth, int irHeight, int trackId) {
        return 0;
    }

    @Override
    public int mipsDetectOneFrame(byte[] frame, int width, int height, byte[] irFrame, int irWidth, int irHeight) {
        return 0;
    }

    /**
     * Tracks one video frame, refreshes the slot array and queues faces for the worker. Returns 1
     * when the visible result changed and 0 when it did not. Returns -1 after killTread, while
     * detectMode is nonzero, or for a null frame.
     */
    public int mipsDetectOneFrame(byte[] frame, int width, int height, int faceNum) {

        if (threadKilled)
            return -1;
        if (detectMode != 0) {
            return -1;
        }

        if (frame == null) {
            return -1;
        }
        StFace[] faces = null;
        int i;

        int slot = 0;

        // detectStart is reset after each handled face, so each slot's detectTimeDebug is the time
        // since the previous handled face, or since the frame started for the first one.
        long detectStart = System.currentTimeMillis();

        // A pending refresh tracks an all-zero buffer of the frame's size once, instead of the
        // caller's frame, and clears the flag. The faces returned for that blank image go through
        // the loop below as usual.
        if (this.pendingTrackRefresh == 1) {
            // The buffer is reused while its area is at least the new frame's; for example, a 640
            // by 480 buffer serves a 480 by 640 frame.
            if (trackFrameBuffer == null || trackFrameWidth * trackFrameHeight < width * height) {
                trackFrameBuffer = new byte[width * height * 2];
                trackFrameWidth = width;
                trackFrameHeight = height;
                for (i = 0; i < trackFrameBuffer.length; i++) {
                    trackFrameBuffer[i] = 0;
                }
            }

            this.trackLock.lock();
            try {
                faces = this.tracker.track(trackFrameBuffer, 3, width, height, 1);
            } catch (StFaceException e) {
                e.printStackTrace();
            }
            this.trackLock.unlock();
            this.pendingTrackRefresh = 0;
        }
        else {
            // trackLock covers the rotation as well as the track call, because imageBuffer and
            // imageUtils are shared.
            this.trackLock.lock();
            try {
                this.imageBuffer.setImageData(frame);
                this.imageBuffer.setWidth(width);
                this.imageBuffer.setHeight(height);
                // Orientation 1 tracks the frame as given. Orientation 2 rotates 180 degrees and
                // keeps the size. Orientations 3 and 4 rotate 90 and 270 degrees and take the
                // swapped width and height from the rotated image. From here on frame,
                // width and height describe the rotated frame, and that frame is also what
                // gets copied into frameBuffer.
                switch (this.trackOrientation) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        frame = this.imageUtils.rotate(this.imageBuffer, 3, 180).getImageData();
                        break;
                    }
                    case 3: {
                        StImage rotatedImage = this.imageUtils.rotate(this.imageBuffer, 3, 90);
                        frame = rotatedImage.getImageData();
                        width = rotatedImage.getWidth();
                        height = rotatedImage.getHeight();
                        break;
                    }
                    case 4: {
                        StImage srcImg = this.imageUtils.rotate(this.imageBuffer, 3, 270);
                        frame = srcImg.getImageData();
                        width = srcImg.getWidth();
                        height = srcImg.getHeight();
                        break;
                    }
                    default:
                        break;
                }
                // frame, width and height now describe the rotated image; the tracker, the rect
                // rotation and the frame copy all use them.
                faces = this.tracker.track(frame, 3, width, height, 1);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(TAG, "mipsDetectOneFrame: tracker.track");
            }
            this.trackLock.unlock();
        }
        // disableArray runs over every slot before matching. removeUnusedFaceInfos after the loop
        // frees each slot whose flgInUse is then 0, and this loop sets it to 1 for each known face
        // above faceScoreThreshold.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, this.faceInfos);
        this.resultChanged = 0;
        this.faceCount = 0;
        this.frameWidth = width;
        this.frameHeight = height;

        if (faces != null) {
            Log.e(TAG, "mipsDetectOneFrame: detect face:" + faces.length);
        }

        if (faces != null && faces.length > 0) {
            this.detectedFaceCount = faces.length;
            for (i = 0; i < this.detectedFaceCount; i++) {

                //Set the specific value for each faceinfo.
                slot = findFaceIdxByTrackId(faces[i].getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if (slot >= 0) {
                    StRect curRect = faces[i].getFaceRect();
                    // With verify area auto reset on, a face already marked live whose rect no
                    // longer overlaps verifyArea schedules a blank-frame track for the next call.
                    int lidx = checkLivenessInArea(slot, new Rect(curRect.left, curRect.top, curRect.right, curRect.bottom));
                    if (lidx >= 0) {
                        this.pendingTrackRefresh = 1;
                    }
                    Log.i(TAG, "faces[i].score:" + faces[i].getScore() + "," + "idx=" + slot);
                    // A known face below faceScoreThreshold is skipped before flgInUse is set, so
                    // its slot is not marked in use this frame.
                    if (faces[i].getScore() < this.faceScoreThreshold) {
                        continue;
                    }
                    this.faceInfos[slot].flgInUse = 1;
                    if (this.refreshFaceRect == 1) {
                        this.resultChanged = 1;
                    }
                    // A known face skips the worker queue only when all of these hold:
                    // refreshFaceVip is 1; VIP is off, or the slot holds a database index >= 0;
                    // attributes are done with refreshFaceAttr at 0, or attributes are off; the
                    // slot has been verified at least vipVerifyCntThreshold times. It still gets
                    // its rect updated and counts towards faceCount. Every other known face falls
                    // through and is queued again.
                    if ((getVipFlag(slot) == 1 && this.vipVerifyEnabled == 1 && this.refreshFaceVip == 0 || this.vipVerifyEnabled == 0)
                            || (this.refreshFaceVip == 1 && getFaceIdxDb(slot) >= 0 && this.vipVerifyEnabled == 1)) {
                        if ((getAttrFlag(slot) == 1 && this.refreshFaceAttr == 0 && this.faceAttrEnabled == 1) || this.faceAttrEnabled == 0) {
                            if ((this.refreshFaceVip == 1) && getVipVerifiedCnt(slot) >= vipVerifyCntThreshold) {
                                Log.i("jdoe", "update_face_rect haha ");
                                // The skipped face still gets its rect and motion state updated
                                // and is counted, but it is neither queued nor timed.
                                updateFaceRectRotated(slot, faces[i], width, height);
                                ++this.faceCount;
                                continue;
                            }
                        }
                    }
                }
                else {
                    // A track ID with no slot is a new face. It must pass the score, width and
                    // pose checks before a slot is allocated.
                    if (faces[i].getScore() < this.faceScoreThreshold) {
                        Log.i("jdoe", "faces[i].score:" + faces[i].getScore());
                        continue;
                    }
                    if (faces[i].getFaceRect().right - faces[i].getFaceRect().left < this.faceWidthThreshold) {
                        Log.i("jdoe", "faces[i].width:" + (faces[i].getFaceRect().right - faces[i].getFaceRect().left));
                        continue;
                    }
                    // rollOffset shifts only the roll check. Example with rollMax 30 and
                    // rollOffset 5: a roll of 28 gives 33 and is rejected, while a roll of -33
                    // gives -28 and passes.
                    if (((faces[i].getRoll() + (float) this.rollOffset) > this.rollMax || (faces[i].getRoll() + (float) this.rollOffset) < this.rollMin)
                            || faces[i].getYaw() > this.yawMax || faces[i].getYaw() < this.yawMin
                            || faces[i].getPitch() > this.pitchMax || faces[i].getPitch() < this.pitchMin) {
                        Log.i("jdoe", "faces[i] angle err:" + faces[i].getRoll() + " , " + faces[i].getPitch() + " , " + faces[i].getYaw());
                        continue;
                    }

                    // Takes a free slot from mipsFaceInfoTrack.getIdxInArray; when none is free,
                    // the face is not tracked until a slot opens.
                    slot = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, this.faceInfos);
                    if (slot < 0) {
                        Log.i("jdoe", "faces[i] max out  ");
                        continue;
                    } else {
                        Log.i("jdoe", "mallocFaceInfoTrack  idx = " + slot + " ," + "i = " + i + ",faces[i].getId()=" + faces[i].getId());
                        allocFaceInfo(slot, faces[i].getId());
                    }
                }

                // Known faces that were not skipped and accepted new faces both reach this point.
                updateFaceRectRotated(slot, faces[i], width, height);
                if (this.collectMode == 0) {
                    // frameBuffer holds 2 bytes per pixel of the rotated frame and is reallocated
                    // whenever the area changes. The frame is copied only while the queue is
                    // empty, and cropWidth and cropHeight always describe its content. Every face
                    // queued until the worker clears collectedFaces is therefore analysed against
                    // that one snapshot.
                    synchronized (this.collectedFaces) {
                    // Checking the size and copying under the list's lock keeps the worker from
                    // clearing the queue between the check and the add.
                    if (this.collectedFaces.size() == 0) {
                        if (frameBuffer == null || this.cropWidth * this.cropHeight != width * height) {
                            frameBuffer = new byte[width * height * 2];
                        }
                        this.cropWidth = width;
                        this.cropHeight = height;
                        // The copy length is the frame's own length, so the frame must be no
                        // longer than width * height * 2 bytes of the rotated size.
                        System.arraycopy(frame, 0, frameBuffer, 0, frame.length);
                    }
                    this.collectedFaces.add(faces[i]);
                    }
                }
                // A face reaching this point counts toward faceCount and marks the frame changed,
                // whether it is new or a known face queued again.
                ++this.faceCount;
                this.resultChanged = 1;
                this.faceInfos[slot].detectTimeDebug = System.currentTimeMillis() - detectStart;
                detectStart = System.currentTimeMillis();
            }
        }
        // Freeing runs after the loop, so the slots of faces seen in this frame are already marked
        // in use.
        removeUnusedFaceInfos();
        // When the count changed, consumeChangedFlags is not called, so pending change flags stay
        // set and raise resultChanged on the next frame as well.
        if (lastFaceCount != this.faceCount || consumeChangedFlags() == 1) {
            this.resultChanged = 1;
        }
        // The worker is woken only when faces are queued; notify must be called while holding the
        // thread object's monitor.
        if (this.collectMode == 0 && this.collectedFaces.size() > 0) {
            synchronized (notifyThread) {
                notifyThread.notify();
            }
        }
        // lastFaceCount keeps this frame's count for the next comparison.
        this.lastFaceCount = this.faceCount;
        return this.resultChanged;
    }

    /**
     * Cuts the face rect out of an NV21 frame. The rect is clamped to the frame, which changes
     * fi.faceRect itself, and widened to even bounds. The luma rows are copied first, then half as
     * many interleaved chroma rows. Example: left 13, right 50, top 7, bottom 41 become 12, 50, 6,
     * 42, giving a 38 by 36 crop. Returns null for an empty rect, a null source or any row that
     * would run past either buffer.
     */
    private Bitmap cropNv21FaceInfo(byte[] src, FaceInfo fi, int width, int height) {
        int sizeDst;
        int addrBaseSrc;
        int addrBaseDst;
        int i;
        if (fi.faceRect.left >= fi.faceRect.right || fi.faceRect.top >= fi.faceRect.bottom) {
            return null;
        }
        if (src == null) {
            return null;
        }
        Rect rectFace = fi.faceRect;

        if (rectFace.right > width) {
            rectFace.right = width;
        }
        if (rectFace.bottom > height) {
            rectFace.bottom = height;
        }
        if (rectFace.left < 0) {
            rectFace.left = 0;
        }
        if (rectFace.top < 0) {
            rectFace.top = 0;
        }
        // NV21 chroma covers 2 by 2 pixel blocks, so even bounds keep each copied chroma row
        // aligned with its luma rows.
        int rectLeft = rectFace.left / 2 * 2;
        int rectRight = (rectFace.right + 1) / 2 * 2;
        int rectTop = rectFace.top / 2 * 2;
        int rectBottom = (rectFace.bottom + 1) / 2 * 2;
        int dstWidth = rectRight - rectLeft;
        int dstHeight = rectBottom - rectTop;
        int sizeOfWholeImage = (width * height) * 2;
        byte[] ret = new byte[(sizeDst = (dstWidth * dstHeight) * 2)];
        addrBaseSrc = rectLeft + rectTop * width;
        addrBaseDst = 0;
        for (i = 0; i < dstHeight; i++) {
            if (addrBaseSrc > sizeOfWholeImage || addrBaseSrc + dstWidth > sizeOfWholeImage || addrBaseDst > sizeDst ||
                    addrBaseDst + dstWidth > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeOfWholeImage + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace" +
                        ".bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(src, addrBaseSrc, ret, addrBaseDst, dstWidth);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }
        // The chroma plane starts after width * height luma bytes, and each chroma row serves two
        // luma rows, hence rectTop / 2.
        addrBaseSrc = width * height + rectTop / 2 * width + rectLeft;
        addrBaseDst = dstWidth * dstHeight;
        for (i = 0; i < dstHeight / 2; i++) {
            if (addrBaseSrc > sizeOfWholeImage || addrBaseSrc + dstWidth > sizeOfWholeImage || addrBaseDst > sizeDst ||
                    addrBaseDst + dstWidth > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeOfWholeImage + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace" +
                        ".bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(src, addrBaseSrc, ret, addrBaseDst, dstWidth);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }
        return ColorConvertUtil.nv21ToBitmap(ret, dstWidth, dstHeight);
    }


    /**
     * Writes bmp as a PNG to the external storage root, replacing any file of that name. The
     * quality hint of 90 has no effect for lossless PNG, and IO errors are only printed.
     */
    private void saveBitmapPng(Bitmap bmp, String strFileName) {
        File file = new File(Environment.getExternalStorageDirectory(), strFileName + ".png");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

//cropping and get the face bitmap from the origin full frame
    public Bitmap crop_face(byte[] src, Rect rectFace, int width, int height) {

        // Same crop as cropNv21FaceInfo for a plain Rect. It clamps rectFace in place, rounds to
        // even bounds and copies luma, then chroma rows into a new NV21 buffer before converting
        // it to a bitmap. Returns null for an empty rect, a null source or an out-of-range row.
        int sizeDst;
        Bitmap bmap;
        byte[] dst;
        int addrBaseSrc;
        int addrBaseDst;
        int i;
        if (rectFace.left >= rectFace.right || rectFace.top >= rectFace.bottom)
            return null;

        if (src == null) {
            return null;
        }
        if (rectFace.right > width) {
            rectFace.right = width;
        }
        if (rectFace.bottom > height) {
            rectFace.bottom = height;
        }
        if (rectFace.left < 0) {
            rectFace.left = 0;
        }
        if (rectFace.top < 0) {
            rectFace.top = 0;
        }

        int rectLeft = rectFace.left / 2 * 2;
        int rectRight = (rectFace.right + 1) / 2 * 2;
        int rectTop = rectFace.top / 2 * 2;
        int rectBottom = (rectFace.bottom + 1) / 2 * 2;

        int dstWidth = rectRight - rectLeft;
        int dstHeight = rectBottom - rectTop;
        int sizeOfWholeImage = width * height * 2;
        sizeDst = dstWidth * dstHeight * 2;
        dst = new byte[dstWidth * dstHeight * 2];

        addrBaseSrc = rectTop * width + rectLeft;
        addrBaseDst = 0;
        for (i = 0; i < dstHeight; i++) {
            if (addrBaseSrc > sizeOfWholeImage || addrBaseSrc + dstWidth > sizeOfWholeImage || addrBaseDst > sizeDst || addrBaseDst + dstWidth > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeOfWholeImage + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace" +
                        ".bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(src, addrBaseSrc, dst, addrBaseDst, dstWidth);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }

        addrBaseSrc = width * height + rectTop / 2 * width + rectLeft;
        addrBaseDst = dstWidth * dstHeight;
        for (i = 0; i < dstHeight / 2; i++) {
            if (addrBaseSrc > sizeOfWholeImage || addrBaseSrc + dstWidth > sizeOfWholeImage || addrBaseDst > sizeDst || addrBaseDst + dstWidth > sizeDst) {
                Log.e(TAG, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeOfWholeImage + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(TAG, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace" +
                        ".bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(src, addrBaseSrc, dst, addrBaseDst, dstWidth);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }
        bmap = ColorConvertUtil.nv21ToBitmap(dst, dstWidth, dstHeight);

        return bmap;
    }

    /**
     * Writes str in the platform default charset to a .txt file at the external storage root,
     * replacing any existing file.
     */
    private void saveStringToTxt(String str, String strFileName) {

        File file = new File(Environment.getExternalStorageDirectory(), strFileName + ".txt");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            out.write(str.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

//init the userID and related feature database.
    public int initFaceDB(Context context, String dbPath, String key, int mode) {
        //get all features and store to the structs.
        this.dbMode = mode;
        // Mode 1 loads every stored item from the database at dbPath, builds featureList and
        // featureArray from them and keeps the path. It returns 1 when the file existed before
        // loading and 0 when it did not. Any other mode starts an empty in-memory list and returns
        // 0. A null item list from the loader gives -1.
        int index = 0;
        //get and set feature search table
        if (mode == 1) {
            if (FileUtil.fileIsExists(dbPath)) {
                index = 1;
            }
            this.featureItems = FaceSearchDBManager.getInstance(context, dbPath).getAllFeatureInfos2();
            buildFaceDbList();
            if (this.featureList != null) {
                this.featureArray = this.featureList.toArray(new StFaceFeature[this.featureList.size()]);
            }
            this.faceDbPath = dbPath;

        } else {

            index = 0;
            this.featureItems = new ArrayList<FeatureInfoItem2>();
        }
        if (this.featureItems == null)
            return -1;
        return index;
    }

    /**
     * featureList holds the same native feature objects as the items, in the same order. An empty
     * or null item list leaves featureList as it was.
     */
    private void buildFaceDbList() {
        if (this.featureItems == null || this.featureItems.size() <= 0) {
            return;
        }
        this.featureList = new ArrayList<StFaceFeature>();
        int size = this.featureItems.size();
        for (int i = 0; i < size; i++) {
            this.featureList.add(this.featureItems.get(i).mstFeature);
        }
    }

    public int saveFaceDB(String databasepath) {
        if (this.verifier == null)
            return -1;
        return 0;
    }

    /**
     * In mode 1 the stored rows are removed first. The in-memory containers are cleared in every
     * mode, under featureLock so that no search runs meanwhile.
     */
    public int deleteAllFaceFrDB(Context context) {
        this.featureLock.lock();
        if (this.dbMode == 1) {
            FaceSearchDBManager.getInstance(context, this.faceDbPath).removeAllFeatureInfo();
            clearFeatureCaches();
        } else {
            clearFeatureCaches();
        }
        this.featureLock.unlock();
        return 0;
    }

    //copy a single file.
    private void copyFileSafely(String oldPath, String newPath) {
        // Streams oldPath to newPath in 1444-byte chunks; a missing source does nothing, and any
        // exception is printed.
        try {
            int count = 0;
            int read = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((read = inStream.read(buffer)) != -1) {
                    count += read;

                    fs.write(buffer, 0, read);
                }
                inStream.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    //delete face record with specific userid.
    public int deleteOneFaceFrDB(Context context, int userID) {
        // Removes every entry for userID, from the database file in mode 1 and from featureItems,
        // featureList and featureArray. Returns 0 when at least one in-memory entry was removed.
        // Returns -1 when none matched, the verifier is missing or userID is negative.
        int count = -1;
        int idx = -1;
        if (this.verifier == null) {
            Log.i(TAG, "verify is null");
            return -1;
        }
        this.featureLock.lock();
        if (userID < 0) {
            this.featureLock.unlock();
            return -1;
        }
        if (this.dbMode == 1) {
            FaceSearchDBManager.getInstance(context, this.faceDbPath).removeFeatureInfo(userID);
        }
        int cnt = featureItems.size();
        // Each pass removes the first remaining match, so cnt passes cover any number of
        // duplicates. Example: two entries for user 7 go in two passes, and the third pass breaks
        // on -1.
        for (int i = 0; i < cnt; i++) {
            idx = findFeatureIndexByUserId(userID);
            if (idx < 0) {
                break;
            }
            count = 0;
            featureItems.remove(idx);
            // Removing the same index from featureList keeps it aligned with featureItems for
            // searchFeatureInArray. Its native feature is recycled, as in clearFeatureCaches.
            if (featureList.get(idx) != null)
                featureList.get(idx).recycle();
            featureList.remove(idx);
            // featureArray is rebuilt after each removal, so search indexes keep pointing at the
            // right items.
            featureArray = featureList.toArray(new StFaceFeature[featureList.size()]);
        }
        this.featureLock.unlock();
        return count < 0 ? -1 : 0;
    }

    /*
     * Returns the index of the image whose single valid face passes the VIP angle and width checks
     * with the highest score, or -1.
     */
    public int verifyVipImage(String[] imagePath, final int maxImageCount) {
        float faceScore = 0.001f;
        int idx = -1;
        int bestImageIdx = -1;
        float bestScore = 0.000001f;
        if (imagePath == null) {
            Log.i(TAG, "imagePath is null");
            return -1;
        }
        StFace[] faces = null;
        if (faceDetector == null) {
            Log.i(TAG, "detector is null");
            return -1;
        }
        Bitmap sourceBitmapFace;
        int faceVerifyPassCnt = -1;
        // At most maxImageCount paths are checked; for example, 5 paths with maxImageCount 3 check
        // only the first three.
        int cnt = imagePath.length < maxImageCount ? imagePath.length : maxImageCount;
        for (int i = 0; i < cnt; i++) {
            Log.i(TAG, "" + imagePath[i]);
            if (imagePath[i] == null) {
                Log.i(TAG, "imagePath[" + i + "]=null");
                continue;
            }
            sourceBitmapFace = BitmapFactory.decodeFile(imagePath[i]);
            if (sourceBitmapFace == null) {
                Log.i(TAG, "sourceBitmapFace == null " + i);
                continue;
            }

            this.detectLock.lock();
            try {
                byte[] data = BGRA2BGR(convertBitmapToByteArrayUncompressed(sourceBitmapFace));
                faces = this.faceDetector.detect(data, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), 1);
            } catch (StFaceException e) {
                e.printStackTrace();
                Log.d(TAG, "verifyVipImage: detector.detect failed");
            }
            this.detectLock.unlock();
            if (faces == null) {
                Log.i(TAG, "faces == null " + i);
                continue;
            }
            if (faces.length <= 0) {
                Log.i(TAG, "faces.length <= 0 " + i);
                continue;
            }

            // The per-image counters restart here. faceScore and idx end up describing the last
            // face at or above verifyScoreThreshold.
            faceVerifyPassCnt = 0;
            faceScore = 0.001f;
            idx = -1;
            for (int j = 0; j < faces.length; j++) {
                Log.i(TAG, "faces.mScore " + faces[j].getScore());
                if (faces[j].getScore() < this.verifyScoreThreshold) {
                    continue;
                }
                faceVerifyPassCnt++;
                faceScore = faces[j].getScore();
                idx = j;
            }
            // Images with no such face, or with several, are passed over.
            if (faceVerifyPassCnt == 1 && idx >= 0) {
                if (faces[idx].getRoll() > this.vipRollAngle || faces[idx].getRoll() < this.vipRollAngleNeg) {
                    continue;
                }
                if (faces[idx].getYaw() > this.vipYawAngle || faces[idx].getYaw() < this.vipYawAngleNeg) {
                    continue;
                }
                if (faces[idx].getPitch() > this.vipPitchAngle || faces[idx].getPitch() < this.vipPitchAngleNeg) {
                    continue;
                }
                if (faces[idx].getFaceRect().right - faces[idx].getFaceRect().left < this.picFaceWidth) {
                    continue;
                }
                // The strict comparison keeps the earlier image on a tie; for example, scores
                // 0.90, 0.95 and 0.95 pick index 1.
                if (bestScore < faceScore) {
                    bestImageIdx = i;
                    bestScore = faceScore;
                }
            } else {
                Log.i(TAG, "faceVerifyPassCnt: " + faceVerifyPassCnt);
            }
        }

        return bestImageIdx;
    }

    public mipsFaceVerifyInfo verifyVipImage(Bitmap capturedFaceBitmap) {
        return null;
    }
/*
 * add the picture to the databse by specific UserID.
 */
    public int addOneFaceToDB(Context context, mipsFaceVipDB vipdb) {
        // Decodes the picture, picks the widest face that passes picFaceWidth,
        // verifyScoreThreshold and the pic pose limits, extracts its feature and appends it to the
        // database. Returns 0 on success. Returns -1 for an unreadable file, a missing detector or
        // no qualifying face; -2 without verifier; -3 for a negative idxInFaceDB; -10 once 20000
        // entries are stored; -4 when extraction or the database insert fails.
        int idx = -1;
        StFace[] faces = null;
        StFaceFeature feature = null;
        Bitmap sourceBitmapFace;
        byte[] data = null;

        sourceBitmapFace = BitmapFactory.decodeFile(vipdb.imagePath);
        Log.i(TAG, "read file:" + vipdb.imagePath);

        if (sourceBitmapFace == null) {
            Log.i(TAG, "erro file:" + vipdb.imagePath);
            return -1;
        }

        if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return -1;
        }
        if (this.verifier == null) {
            Log.i(TAG, "verify is null");
            return -2;
        }
        if (vipdb.idxInFaceDB < 0) {
            Log.i(TAG, "idxInFaceDB < 0:" + vipdb.idxInFaceDB);
            return -3;
        }
        // Here the 20000-entry limit is measured on featureItems; the byte overload measures it on
        // featureList.
        if (featureItems != null && featureItems.size() >= 20000) {
            return -10;
        }

        this.detectLock.lock();
        try {
            data = BGRA2BGR(convertBitmapToByteArrayUncompressed(sourceBitmapFace));
            faces = this.faceDetector.detect(data, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "verifyVipImage: detector.detect failed");
        }
        this.detectLock.unlock();
        if (faces == null) {
            Log.i(TAG, "faces == null");
            return -1;
        }
        if (faces.length <= 0) {
            Log.i(TAG, "faces.length <= 0:" + faces.length);
            return -1;
        }

        int maxWidth = 0;
        for (int i = 0; i < faces.length; i++) {
            Log.i(TAG, "add one face to db , width:" + (faces[i].getFaceRect().right - faces[i].getFaceRect().left) + " , roll:" + faces[i].getRoll() +
                    " , pitch:" + faces[i].getPitch() + ",yaw:" + faces[i].getYaw() + ", score:" + faces[i].getScore());

            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left < this.picFaceWidth) {
                continue;
            }
            if (faces[i].getScore() < this.verifyScoreThreshold) {
                continue;
            }
            if (faces[i].getRoll() > this.picRollAngle || faces[i].getRoll() < this.picRollAngleNeg) {
                continue;
            }
            if (faces[i].getYaw() > this.picYawAngle || faces[i].getYaw() < this.picYawAngleNeg) {
                continue;
            }
            if (faces[i].getPitch() > this.picPitchAngle || faces[i].getPitch() < this.picPitchAngleNeg) {
                continue;
            }

            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left > maxWidth) {
                maxWidth = faces[i].getFaceRect().right - faces[i].getFaceRect().left;
                idx = i;
            }
        }
        if (idx < 0) {
            Log.i(TAG, "addOneFaceToDB erro: idx < 0");
            return -1;
        }

        boolean ret = false;

        this.featureLock.lock();
        try {
            // The feature comes from the same three-byte buffer and format that the detector saw,
            // so the face rect matches the pixels.
            feature = this.verifier.getFeature(data, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), faces[idx]);
            if (feature != null) {
                if (featureList == null) {

                    featureList = new ArrayList<StFaceFeature>();
                }
                String picfilename = vipdb.imagePath;

                String curUserID = "";
                if (FileUtil.fileIsExists(picfilename)) {
                    // The file name stem becomes the user ID string: faces/1234.jpg gives "1234".
                    // A file name without an extension is taken whole.
                    curUserID = FileUtil.getFileNameStem(picfilename);
                } else {
                    curUserID = String.valueOf(vipdb.idxInFaceDB);
                }

                String tm = currentTimestamp();

                // The item keeps the feature bytes with idxInFaceDB as its numeric user ID, the
                // value 1, the string "[]", the user ID string and the time stamp from
                // currentTimestamp.
                FeatureInfoItem2 item = new FeatureInfoItem2(feature.getByteFeature(), vipdb.idxInFaceDB, 1, "[]", curUserID, tm);
                if (this.dbMode == 1) {
                    // In mode 1 the in-memory lists are updated only when the insert succeeds;
                    // otherwise the call returns -4.
                    ret = FaceSearchDBManager.getInstance(context, this.faceDbPath).insertFeatureInfos2(item);
                    if (ret) {
                        this.featureItems.add(item);
                        // featureList gets a separate native feature built from the bytes, so the
                        // one extracted above can be recycled after the lock is released.
                        this.featureList.add(StFaceFeature.createStFaceFeature(feature.getByteFeature()));
                        this.featureArray = this.featureList.toArray(new StFaceFeature[this.featureList.size()]);
                    }


                } else {
                    // Outside mode 1 the entry lives only in memory and counts as stored at once.
                    ret = true;
                    this.featureItems.add(item);
                    this.featureList.add(StFaceFeature.createStFaceFeature(feature.getByteFeature()));
                    this.featureArray = this.featureList.toArray(new StFaceFeature[this.featureList.size()]);
                }

            }
        } catch (StFaceException e) {
            Log.d(TAG, "addOneFaceToDB: verify.getFeature" + ":" + e.getLocalizedMessage());
        }
        this.featureLock.unlock();
        if (feature != null) {
            feature.recycle();
        }
        return ret ? 0 : -4;
    }

//add one feature info to the database by user id.
    public int addOneFaceToDB(Context context, byte[] featureData, int idxInFaceDB) {
        // Appends precomputed feature bytes under idxInFaceDB, with its decimal form as the user
        // ID string. Returns 0 on success, -1 without verifier, -2 for null bytes, -3 for a
        // negative ID, -10 at 20000 entries and -4 when the mode 1 insert fails.
        // mipsCheckVipIdValid reports whether an ID is already stored.
        if (verifier == null) {
            Log.i(TAG, "verify is null");
            return -1;
        }
        if (featureData == null) {
            Log.i(TAG, "feature is null");
            return -2;
        }
        if (idxInFaceDB < 0) {
            Log.i(TAG, "idxInFaceDB < 0:" + idxInFaceDB);
            return -3;
        }

        this.featureLock.lock();
        boolean ret = false;
        if (featureList == null) {
            featureList = new ArrayList<StFaceFeature>();

        } else if (featureList.size() >= 20000) {
            this.featureLock.unlock();
            return -10;
        }
        String curUserID = "";
        curUserID = Integer.toString(idxInFaceDB);
        String tm = currentTimestamp();
        FeatureInfoItem2 item = new FeatureInfoItem2(featureData, idxInFaceDB, 1, "[]", curUserID, tm);
        if (this.dbMode == 1) {
            ret = FaceSearchDBManager.getInstance(context, this.faceDbPath).insertFeatureInfos2(item);
            if (ret) {
                this.featureItems.add(item);
                this.featureList.add(StFaceFeature.createStFaceFeature(featureData));
                this.featureArray = this.featureList.toArray(new StFaceFeature[this.featureList.size()]);
            }
        } else {
            ret = true;
            this.featureItems.add(item);
            this.featureList.add(StFaceFeature.createStFaceFeature(featureData));
            this.featureArray = this.featureList.toArray(new StFaceFeature[this.featureList.size()]);
        }
        this.featureLock.unlock();
        return ret ? 0 : -4;
    }

    private void noOpFeatureHook(byte[] feature) {
    }

//return the tracked mipsFaceInfoTrack array include the track idx and post info.
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        // Returns the live slot array, not a copy, so its entries keep changing as frames and
        // worker results arrive.
        return this.faceInfos;

    }

    public int mipsGetFaceCnt() {
        return this.faceCount;
    }

    public int mipsGetDbFaceCnt() {
      // Counts featureItems, so initFaceDB must have run first.
      return this.featureItems.size();
    }

    public Bitmap[] mipsGetFaceBitmap() {
        return faceBitmaps;
    }

    /**
     * Sets a symmetric range: 20 gives -20 to 20 for the new-face roll check.
     */
    public void mipsSetRollAngle(float maxAngle) {
        this.rollMax = maxAngle;
        this.rollMin = -this.rollMax;
    }

    public float mipsGetRollAngle() {
        return this.rollMax;
    }

    public void mipsSetYawAngle(float maxAngle) {
        this.yawMax = maxAngle;
        this.yawMin = -this.yawMax;
    }

    public float mipsGetYawAngle() {
        return this.yawMax;
    }

    public void mipsSetPitchAngle(float maxAngle) {
        this.pitchMax = maxAngle;
        this.pitchMin = -this.pitchMax;
    }

    public float mipsGetPitchAngle() {
        return this.pitchMax;
    }

    public void mipsSetFaceScoreThrehold(float thresold) {
        this.faceScoreThreshold = (thresold);
    }

    public float mipsGetFaceScoreThrehold() {
        return this.faceScoreThreshold;
    }

    public void mipsSetSimilarityThrehold(float thresold) {
        this.similarityThreshold = thresold;
    }

    public float mipsGetSimilarityThrehold() {
        return this.similarityThreshold;
    }

    public void mipsSetVerifyScoreThrehold(float thresold) {
        this.verifyScoreThreshold = (thresold);
    }

    public float mipsGetVerifyScoreThrehold() {
        return this.verifyScoreThreshold;
    }

    public void mipsSetMaxFaceTrackCnt(int maxCnt) {

    }

    public int mipsGetMaxFaceTrackCnt() {
        return this.maxTrackCount;
    }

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
        this.faceAttrEnabled = 1;
    }

    public void mipsDisableFaceAttr() {
        this.faceAttrEnabled = (0);
    }

    public int mipsGetFaceAttrState() {
        return this.faceAttrEnabled;

    }

    public void mipsEnableRefreshFaceRect() {
        this.refreshFaceRect = (1);
    }

    public void mipsDisableRefreshFaceRect() {
        this.refreshFaceRect = (0);
    }

    public void mipsEnableRefreshFaceAttr() {
        this.refreshFaceAttr = 1;
    }

    public void mipssDisableRefreshFaceAttr() {
        this.refreshFaceAttr = (0);
    }

    public int mipsGetRefreshFaceAttrState() {
        return this.refreshFaceAttr;
    }


    public void mipsEnableRefreshFaceVIP() {
        this.refreshFaceVip = 1;
    }

    public void mipsDisableRefreshFaceVIP() {
        this.refreshFaceVip = (0);
    }

    public int mipsGetRefreshFaceVIPState() {
        return this.refreshFaceVip;
    }

    /**
     * Wakes the worker, which then leaves its loop. mipsDetectOneFrame returns -1 from then on.
     */
    public void killTread() {

        this.threadKilled = true;
        if (this.notifyThread != null) {
            // notify must be called while holding the thread's monitor, which is the same one the
            // worker waits on.
            synchronized (this.notifyThread) {
                this.notifyThread.notify();
            }
        }
    }

    /**
     * Sets threadKilled and, when a worker was started, waits on exitLatch until it has left its
     * loop. It then releases the engines and frees the feature caches.
     */
    public void mipsUninit() {
        // The worker is stopped and awaited first, so none of its engine calls can run while the
        // engines below are released.
        killTread();
        try {
            if (this.notifyThread != null)
                this.exitLatch.await();
        } catch (InterruptedException e) {
            Log.d(TAG, "mipsUninit: latch.await()");
        }
        if (this.tracker != null) {
            this.tracker.release();
        }
        if (this.attributeDetector != null) {
            this.attributeDetector.release();
        }
        if (this.faceDetector != null) {
            this.faceDetector.release();
        }
        if (this.verifier != null) {
            this.verifier.release();
        }
        if (this.lastFeature != null) {
            this.lastFeature.recycle();
        }
        if (this.faceImage != null) {
            this.faceImage.release();
        }
        this.tracker = null;
        this.attributeDetector = null;
        this.faceDetector = null;
        this.verifier = null;
        this.lastFeature = null;

        // The feature caches are cleared last, after the verifier that produced them is released.
        clearFeatureCaches();
    }

    public void mipsSetFaceWidthThrehold(int width) {
        this.faceWidthThreshold = width;
    }

    public int mipsGetFaceWidthThrehold() {
        return this.faceWidthThreshold;
    }

    public void mipsSetVIPDetectFaceWidthThrehold(int num) {
        this.vipDetectWidth = num;
    }

    public int mipsGetVIPDetectFaceWidthThrehold() {
        return this.vipDetectWidth;
    }

    public void mipsSetPicFaceWidthThrehold(int num) {
        this.picFaceWidth = num;
    }

    public int mipsGetPicFaceWidthThrehold() {
        return this.picFaceWidth;
    }

    /**
     * Returns the Auth device info followed by a newline, or null when the call throws.
     */
    public static String mipsGetDeviceInfo(Context context) {
        String deviceInfo = null;
        try {
            deviceInfo = Auth.mipsGetDeviceInfo() + "\n";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Copies only the age, attrActive, the smile score and the rect into track. Returns -1 for a
     * null track and expects a non-null attribute.
     */
    private int copyAttributeToTrack(mipsFaceInfoTrack track, StAttributeResult attribute, Rect rect) {

        if (track == null) {
            Log.i(TAG, "update_face_rect: null");
            return -1;
        }


        track.age = attribute.getAge();
        track.attrActive = attribute.getAttrActive();

        track.isSmile = attribute.getSmileScore();
        track.faceRect.top = rect.top;
        track.faceRect.bottom = rect.bottom;
        track.faceRect.left = rect.left;
        track.faceRect.right = rect.right;

        return 0;
    }

    /**
     * Detects every face in the bitmap and returns one entry per face that passes
     * verifyScoreThreshold, faceWidthThreshold and the yaw, pitch and roll limits, each with track
     * ID -1. Returns null when the detector, the bitmap or any face is missing, and an empty list
     * when faces exist but none pass.
     */
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap sourceBitmapFace) {

        int idx = -1;
        float maxSroce = 0.001f;
        StFace[] faces = null;
        List<mipsFaceInfoTrack> array = new ArrayList<mipsFaceInfoTrack>();

        if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return null;
        }
        if (sourceBitmapFace == null) {
            Log.i(TAG, "sourceBitmapFace == null " + this.imageIndex);
            return null;
        }

        byte[] data = BGRA2BGR(convertBitmapToByteArrayUncompressed(sourceBitmapFace));
        this.detectLock.lock();
        try {
            faces = this.faceDetector.detect(data, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsImageAttribute: detector.detect failed");
        }
        this.detectLock.unlock();

        if (faces == null) {
            Log.i(TAG, "faces == null " + this.imageIndex);
            return null;
        }
        if (faces.length <= 0) {
            Log.i(TAG, "faces.length <= 0 " + this.imageIndex);
            return null;
        }

        int maxWidth = 0;
        idx = -1;
        for (int i = 0; i < faces.length; i++) {

            if (faces[i].getScore() < this.verifyScoreThreshold) {
                continue;
            }
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left < this.faceWidthThreshold) {
                continue;
            }
            if (faces[i].getRoll() > this.rollMax || faces[i].getRoll() < this.rollMin) {
                continue;
            }
            if (faces[i].getYaw() > this.yawMax || faces[i].getYaw() < this.yawMin) {
                continue;
            }
            if (faces[i].getPitch() > this.pitchMax || faces[i].getPitch() < this.pitchMin) {
                continue;
            }

            this.attrLock.lock();
            // lastAttribute is cleared first, so a throwing engine call leaves null and the face
            // is left out.
            this.lastAttribute = null;
            try {
                this.lastAttribute = this.attributeDetector.attribute(data, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), faces[i]);
            } catch (StFaceException e) {
                e.printStackTrace();
            }
            this.attrLock.unlock();

            if (this.lastAttribute != null) {
                mipsFaceInfoTrack attr = new mipsFaceInfoTrack(-1, -1, 0.0f);
                copyAttributeToTrack(attr, this.lastAttribute, new Rect(faces[i].getFaceRect().left,
                        faces[i].getFaceRect().top, faces[i].getFaceRect().right, faces[i].getFaceRect().bottom));
                array.add(attr);
            }

        }
        return array;

    }

    /**
     * Same as the bitmap overload for a raw frame, passed with format 3 and the caller's width and
     * height.
     */
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int width, int height) {
        StFace[] faces = null;
        int idx = -1;
        float maxSroce = 0.001f;
        List<mipsFaceInfoTrack> array = new ArrayList<mipsFaceInfoTrack>();
        if (this.faceDetector == null) {
            Log.i(TAG, "detector is null");
            return null;
        }
        if (data == null) {
            Log.i(TAG, "sourceBitmapFace == null " + this.imageIndex);
            return null;
        }
        this.detectLock.lock();
        try {

            faces = this.faceDetector.detect(data, 3, width, height, 1);
        } catch (StFaceException e) {
            e.printStackTrace();
            Log.d(TAG, "mipsImageAttribute: detector.detect failed");
        }
        this.detectLock.unlock();
        if (faces == null) {
            Log.i(TAG, "faces == null " + this.imageIndex);
            return null;
        }
        if (faces.length <= 0) {
            Log.i(TAG, "faces.length <= 0 " + this.imageIndex);
            return null;
        }

        int maxWidth = 0;
        idx = -1;
        for (int i = 0; i < faces.length; i++) {

            if (faces[i].getScore() < this.verifyScoreThreshold) {
                continue;
            }
            if (faces[i].getFaceRect().right - faces[i].getFaceRect().left < this.faceWidthThreshold) {
                continue;
            }
            if (faces[i].getRoll() > this.rollMax || faces[i].getRoll() < this.rollMin) {
                continue;
            }
            if (faces[i].getYaw() > this.yawMax || faces[i].getYaw() < this.yawMin) {
                continue;
            }
            if (faces[i].getPitch() > this.pitchMax || faces[i].getPitch() < this.pitchMin) {
                continue;
            }

            this.attrLock.lock();
            this.lastAttribute = null;
            try {
                this.lastAttribute = this.attributeDetector.attribute(data, 3, width, height, faces[i]);
            } catch (StFaceException e) {
                e.printStackTrace();
            }
            this.attrLock.unlock();

            if (this.lastAttribute != null) {

                mipsFaceInfoTrack attr = new mipsFaceInfoTrack(-1, -1, 0.0f);
                copyAttributeToTrack(attr, this.lastAttribute, new Rect(faces[i].getFaceRect().left, faces[i].getFaceRect().top,
                        faces[i].getFaceRect().right, faces[i].getFaceRect().bottom));
                array.add(attr);
            }

        }
        return array;

    }

    /**
     * The four orientation setters choose the codes read by mipsDetectOneFrame and rotateFaceRect:
     * landscape 1, portrait 3, reverse landscape 2, reverse portrait 4.
     */
    public void mipsSetTrackLandscape() {
        this.trackOrientation = 1;
    }

    public void mipsSetTrackPortrait() {
        this.trackOrientation = 3;
    }

    public void mipsSetTrackReverseLandscape() {
        this.trackOrientation = 2;
    }

    public void mipsSetTrackReversePortrait() {
        this.trackOrientation = 4;
    }

    /**
     * Zeroes ageAdjust, so stored ages equal the engine's ages; mipsInit calls it.
     */
    private void resetFaceDetectCounter(Context context) {
        this.ageAdjust = 0;
    }


    public void mipsSetTrackConfig21() {
        this.trackConfig = 1114368;
    }

    public void mipsSetTrackConfig106() {
        this.trackConfig = 1114624;
    }

    public void mipsSetTrackConfig(int config) {
        this.trackConfig = config;
    }


    public void mipsSetDetectorConfig21() {
        this.detectorConfig = 4352;
    }

    public void mipsSetDetectorConfig106() {
        this.detectorConfig = 4608;
    }

    public void mipsSetDetectorConfig(int config) {
        this.detectorConfig = config;
    }

    /**
     * Sets validCheckEnabled to 1, after which mipsVerifyID no longer consults
     * FileUtil.getValidState().
     */
    private void setIdFeatureFlag(Context context) {
        this.validCheckEnabled = (1);
    }

    /**
     * Returns the stored bytes of the last entry with userID, wrapped without a rect, or null when
     * none matches or initFaceDB never ran.
     */
    public mipsFaceFeature mipsGetFeatureFrDB(int userID) {
        mipsFaceFeature mff = null;
        if (this.featureItems == null) {
            return null;
        }
        this.featureLock.lock();
        for (int i = 0; i < featureItems.size(); i++) {
            if (userID == featureItems.get(i).getFeatureUserID()){
                mff = new mipsFaceFeature(featureItems.get(i).getFeature(), null);
            }
        }
        this.featureLock.unlock();
        return mff;
    }


    public void mipsSetFaceMoveRitio_THRESHOLD(float threshold) {
        faceMoveThreshold = threshold;
    }


    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return faceMoveThreshold;
    }


    public void mipsEnableFaceMoveDetect() {
        faceMoveEnabled = 1;
    }


    public void mipsDisableFaceMoveDetect() {
        faceMoveEnabled = 0;
    }


    public int mipsGetFaceMoveDetectState() {
        return faceMoveEnabled;
    }


    /**
     * 0 measures movement as a fraction of the face size; any other value measures it in pixels.
     */
    public void mipsSetFaceMoveDetectRatioMode(int ratioMode) {
        faceMoveRatioMode = ratioMode;
    }


    public int mipsGetFaceMoveDetectRatioMode() {
        return faceMoveRatioMode;
    }


    public void mipsSetFaceMoveDetectTimer(int timerThreshold) {
        faceMoveTimer = timerThreshold;
    }


    public int mipsGetFaceMoveDetectTimer() {
        return faceMoveTimer;
    }


    public void mipsSetIDProCropFaceBorderwidth(int borderwidth) {
        idCropBorderWidth = borderwidth;
    }


    public int mipsGetIDProCropFaceBorderwidth() {
        return idCropBorderWidth;
    }


    public void mipsEnableIDFeatureCropFace() {
        idCropEnabled = 1;
    }


    public void mipsDisableIDFeatureCropFace() {
        idCropEnabled = 0;
    }


    public int mipsGetIDFeatureCropFaceState() {
        return idCropEnabled;
    }

    /**
     * Compares the slot's current and previous top-left corners and counts consecutive still
     * frames. In pixel mode with threshold 20, moving 12 px left and 5 px down counts as still,
     * while a 25 px move resets the count and clears flgFaceMotionless. With faceMoveTimer 5 and a
     * count starting at 0, the post-increment test first succeeds on the seventh still frame. It
     * always returns -1.
     */
    private int updateMotionState(int idx) {

        int ret = -1;
        Rect cur, last;
        int x_movement, y_movement;
        float x_movement_ritio, y_movement_ritio;

        this.faceInfoLock.readLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] != null) {
            if (this.faceInfos[idx].faceRectLastFrame == null) {
                this.faceInfoLock.readLock().unlock();
                return ret;
            }

            if (this.faceInfos[idx].faceRect == null) {
                this.faceInfoLock.readLock().unlock();
                return ret;
            }


            last = this.faceInfos[idx].faceRectLastFrame;
            cur = this.faceInfos[idx].faceRect;

            y_movement = Math.abs(cur.top - last.top);
            x_movement = Math.abs(cur.left - last.left);
            // Ratio mode divides by the current rect's width and height, so a 6 px move of a face
            // 120 px wide gives 0.05.
            x_movement_ritio = (float) x_movement / cur.width();
            y_movement_ritio = (float) y_movement / cur.height();

            if (this.faceMoveRatioMode == 0) {
                if (x_movement_ritio < this.faceMoveThreshold && y_movement_ritio < this.faceMoveThreshold) {
                    if (this.faceInfos[idx].moveDetectCnt++ > this.faceMoveTimer) {
                        this.faceInfos[idx].flgFaceMotionless = 1;
                    }
                } else {
                    this.faceInfos[idx].moveDetectCnt = 0;
                    this.faceInfos[idx].flgFaceMotionless = 0;
                }
            } else {
                if (y_movement < this.faceMoveThreshold && x_movement < this.faceMoveThreshold) {
                    if (this.faceInfos[idx].moveDetectCnt++ > this.faceMoveTimer) {
                        this.faceInfos[idx].flgFaceMotionless = 1;
                    }
                } else {
                    this.faceInfos[idx].moveDetectCnt = 0;
                    this.faceInfos[idx].flgFaceMotionless = 0;
                }
            }
            Log.i(TAG, "moveX:" + x_movement + ",moveY:" + y_movement + ",FaceMoveRitio_THRESHOLD:" + this.faceMoveThreshold);
        }
        this.faceInfoLock.readLock().unlock();

        return -1;
    }

    /**
     * Returns 1 for every face while movement detection is off; otherwise the slot's
     * flgFaceMotionless, or -1 for a bad index or an empty slot. The worker needs exactly 1.
     */
    private int getMotionlessFlag(int idx) {
        int ret = -1;
        mipsFaceInfoTrack info = null;

        if (this.faceMoveEnabled == 0) {
            return 1;
        }

        this.faceInfoLock.readLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] != null) {
            if (this.faceInfos[idx].faceRectLastFrame == null) {
                this.faceInfoLock.readLock().unlock();
                return ret;
            }

            if (this.faceInfos[idx].faceRect == null) {
                this.faceInfoLock.readLock().unlock();
                return ret;
            }

            ret = this.faceInfos[idx].flgFaceMotionless;
        }
        this.faceInfoLock.readLock().unlock();
        return ret;
    }

//check the liveness status for detector.
    private int checkLivenessInArea(int idx, Rect rect) {
        // Returns 0 only when the verify area is on and set, auto reset is on, the slot is marked
        // live and rect does not overlap verifyArea. Otherwise it returns -1, which leaves
        // pendingTrackRefresh alone.
        int ret = -1;

        if (this.verifyAreaEnabled == 0 || this.verifyArea == null) {
            return ret;
        }
        if (this.verifyAreaAutoReset != 1) {
            return ret;
        }
        if (idx < 0) {
            return ret;
        }

        if (this.faceInfos[idx] == null)
            return ret;
        this.faceInfoLock.readLock().lock();
        if (this.faceInfos[idx].flgSetLiveness == 1) {
            if (!rectsIntersect(rect, this.verifyArea)) {
                ret = 0;
            }
        }
        this.faceInfoLock.readLock().unlock();
        return ret;
    }

    /**
     * Reports overlap when either rect contains the other's top-left or bottom-right corner.
     * Rect.contains includes the left and top edges and excludes the right and bottom ones.
     * Example: a face at 100..200 that encloses an area at 120..180 is found through the area's
     * top-left corner. It is always false while the verify area is off.
     */
    private boolean rectsIntersect(Rect dettest, Rect verify) {

        if (this.verifyAreaEnabled == 0 || verify == null || dettest == null) {
            return false;
        }
        if (dettest.contains(verify.left, verify.top) || dettest.contains(verify.right, verify.bottom)
                || verify.contains(dettest.left, dettest.top) || verify.contains(dettest.right, dettest.bottom)) {
            return true;
        }
        return false;
    }


    /**
     * True while the area is off or unset; otherwise rect must lie inside verifyArea, and touching
     * edges are allowed. Example with area 100, 100, 500, 500: 120, 110, 300, 320 is inside, and
     * 90, 110, 300, 320 is not.
     */
    public boolean isInVerifyArea(Rect rect) {
        if (this.verifyAreaEnabled == 0 || this.verifyArea == null) {
            return true;
        }
        if (rect.top < this.verifyArea.top
                || rect.left < this.verifyArea.left
                || rect.right > this.verifyArea.right
                || rect.bottom > this.verifyArea.bottom) {
            return false;
        }
        return true;
    }

    /**
     * VIP limits are symmetric: 25 allows a roll from -25 to 25 in verifyVipImage.
     */
    public void mipsSetVIPRollAngleThrehold(float rollThreshold) {
        this.vipRollAngle = rollThreshold;
        this.vipRollAngleNeg = -this.vipRollAngle;
    }

    public float mipsGetVIPRollAngleThrehold() {
        return this.vipRollAngle;
    }

    public void mipsSetVIPYawAngleThrehold(float yawThreshold) {
        this.vipYawAngle = yawThreshold;
        this.vipYawAngleNeg = -this.vipYawAngle;
    }

    public float mipsGetVIPYawAngleThrehold() {
        return this.vipYawAngle;

    }

    public void mipsSetVIPPitchAngleThrehold(float pitchThreshold) {
        this.vipPitchAngle = pitchThreshold;
        this.vipPitchAngleNeg = -this.vipPitchAngle;

    }

    public float mipsGetVIPPitchAngleThrehold() {
        return this.vipPitchAngle;
    }

    public void capturePictures(String string) {

    }

    public void mipsEnableFaceFeature() {
    }

    public int mipsGetLivenessFaceWidthThrehold() {
        return 0;
    }

    public void mipsSetLivenessFaceWidthThrehold(int faceWidthThreshold) {
    }

    public void mipsDisableFaceFeature() {
    }

    public int mipsGetFaceFeatureState() {
        return 0;
    }

    public void mipsDisableRefreshFaceAttr() {
    }

    public void mipsDisableFaceLiveness() {
    }

    public int mipsGetFaceLivenessState() {
        return 0;
    }

    public int mipsEnableFaceLiveness() {
        return 0;
    }

    public int mipsGetRefreshFaceLivenessState() {
        return 0;
    }

    public void mipsDisableRefreshFaceLiveness() {
    }

    public void mipsEnableRefreshFaceLiveness() {
    }

    public int mipsGetLivenessType() {
        return 0;
    }

    public int mipsGetLivenessDetectCnt() {
        return 0;
    }

    public void mipsSetMaxLivenessDetectCnt(int maxCnt) {
    }

    public void mipsSetLivenessType(int livenessType) {
    }

    /**
     * Same effect as mipsSetVIPYawAngleThrehold, and the roll and pitch twins below match their
     * Threhold setters too.
     */
    public void mipsSetVIPYawAngle(float yawThreshold) {
        this.vipYawAngle = yawThreshold;
        this.vipYawAngleNeg = -this.vipYawAngle;
    }

    public void mipsSetVIPRollAngle(float rollThreshold) {
        this.vipRollAngle = rollThreshold;
        this.vipRollAngleNeg = -this.vipRollAngle;
    }

    public float mipsGetVIPRollAngle() {
        return this.vipRollAngle;
    }

    public float mipsGetVIPYawAngle() {
        return this.vipYawAngle;
    }

    public void mipsSetVIPPitchAngle(float pitchThreshold) {
        this.vipPitchAngle = pitchThreshold;
        this.vipPitchAngleNeg = -this.vipPitchAngle;
    }


    public float mipsGetVIPPitchAngle() {
        return this.vipPitchAngle;
    }

    public void mipsEnableFaceVerifyArea() {
        this.verifyAreaEnabled = 1;
    }

    public void mipsDisableFaceVerifyArea() {
        this.verifyAreaEnabled = 0;
    }

    public int mipsGetFaceVerifyAreaState() {
        return this.verifyAreaEnabled;
    }

    /**
     * Stores a copy of rect, so later changes to the caller's rect do not move the area; the
     * getter returns the stored copy itself.
     */
    public void mipsSetFaceVerifyArea(Rect rect) {
        this.verifyArea = new Rect(rect);
    }

    public Rect mipsGetFaceVerifyArea(){
        return this.verifyArea;
    }

    public void mipsFaceVerifyAreaAutoReset() {
        this.verifyAreaAutoReset = 1;
    }

    public void mipsFaceVerifyAreaManuReset() {
        this.verifyAreaAutoReset = 0;
    }

    public void mipsSetLivenessMode(int livenessMode) {

    }

    public int mipsGetLivenessMode() {
        return 0;
    }

    public void mipsEnableIDFeature() {

    }

    public void mipsDisableIDFeature() {
    }

    public int mipsGetIDFeatureState() {
        return 0;
    }

    /**
     * Symmetric pic yaw range, used by addOneFaceToDB.
     */
    public void mipsSetPicYawAngle(float yawThreshold) {
        this.picYawAngle = yawThreshold;
        this.picYawAngleNeg = -this.picYawAngle;

    }

    public float mipsGetPicYawAngle() {
        return this.picYawAngle;
    }

    public void mipsSetPicRollAngle(float rollThreshold) {
        this.picRollAngle = rollThreshold;
        this.picRollAngleNeg = -this.picRollAngle;
    }

    public float mipsGetPicRollAngle() {
        return this.picRollAngle;
    }

    public void mipsSetPicPitchAngle(float pitchThreshold) {
        this.picPitchAngle = pitchThreshold;
        this.picPitchAngleNeg = -this.picPitchAngle;
    }

    public float mipsGetPicPitchAngle() {
        return this.picPitchAngle;
    }

    public float mipsGetLivenessScoreThrehold() {
        return 0.0f;
    }

    public void mipsSetLivenessScoreThrehold(float livenessThreshold) {

    }

    public float mipsGetLivenessScoreThreholdBinocular() {
        return 0.0f;
    }

    public void mipsSetLivenessScoreThreholdBinocular(float livenessThreshold) {
    }

//check if the userid exist,true if exist already.
    public boolean mipsCheckVipIdValid(int idx) {
        // Returns true when any stored entry has this user ID, scanning featureItems under
        // featureLock.
        this.featureLock.lock();
        if (this.featureItems != null && this.featureItems.size() > 0) {
            for (FeatureInfoItem2 item : featureItems) {
                if (item.getFeatureUserID() == idx) {
                    this.featureLock.unlock();
                    return true;
                }
            }
        }
        this.featureLock.unlock();
        return false;
    }

    public void mipsSetTrackPeriod(int mSdkHostPid) {
    }


    public void mipsEnableUpdataKeyPoint() {
        this.keyPointEnabled = 1;
    }

    public void mipsDisableUpdataKeyPoint() {
        this.keyPointEnabled = 0;
    }

    public void mipsSetMaxVipVerifyCntThrehold(int vipVerifyCntThreshold) {
        this.trackLock.lock();
        this.vipVerifyCntThreshold = vipVerifyCntThreshold;
        this.trackLock.unlock();
    }


    public int mipsGetVipVerifyCntThrehold() {
        return this.vipVerifyCntThreshold;
    }

    /**
     * Returns the slot's search count, or 0 for a bad index or an empty slot.
     */
    private int getVipVerifiedCnt(int idx) {

        int ret = 0;
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return ret;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]"+ ": null");
            this.faceInfoLock.writeLock().unlock();
            return ret;
        }

        ret = this.faceInfos[idx].vipVerifiedCnt;
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    /**
     * Adds one to the slot's search count; returns -1 for a bad index or an empty slot.
     */
    private int incrementVipVerifiedCnt(int idx) {

        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]"  + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        this.faceInfos[idx].vipVerifiedCnt++;
        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] userIds) {
        return null;
    }

    public List<mipsDetectResult> mipsDetectFaces(byte[] data, int width, int height) {
        return null;
    }

    /**
     * An unknown track ID gives index -1, and each reset below then returns without changes. The
     * flags come in the order of mipsFaceTrackLivenessTensorFlowV2's: liveness, VIP, ID feature.
     */
    public void mipsResetTracker(int id, int iResetLiveness, int iResetVIP, int iResetIDPro, int iResetSetting) {

        int idx = findFaceIdxByTrackId(id, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
        if (iResetLiveness == 1) {
            resetLivenessState(idx);
        }
        if (iResetVIP == 1) {
            resetVipState(idx);
        }
        if (iResetIDPro == 1) {
            resetIdProState(idx);
        }
    }

    /**
     * Clears the slot's liveness flags, counters and timings, setting each timing field to 0 or
     * -1.
     */
    private int resetLivenessState(int idx) {

        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]"  + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        this.faceInfos[idx].flgSetLiveness = 0;
        this.faceInfos[idx].flgLivenessChanged = 0;
        this.faceInfos[idx].flgLiveness = 0;
        this.faceInfos[idx].LivenessTimeDebug = 0;
        this.faceInfos[idx].LivenessTimeDebugGrey = -1;
        this.faceInfos[idx].LivenessTimeDebugColor = -1;
        this.faceInfos[idx].LivenessTimeDebugDetect = -1;
        this.faceInfos[idx].livenessDetectedCnt = 0;
        this.faceInfos[idx].livenessIrDetectedCnt = 0;
        this.faceInfos[idx].livenessDetecting = 0;

        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    /**
     * Clears the match and its debug fields and sets the slot's track ID to -1. Lookups for the
     * face's track then miss this slot, and pending worker results for it fail the track check.
     * The next frame treats the face as new.
     */
    private int resetVipState(int idx) {

        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]"  + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        this.faceInfos[idx].FaceTRrackID = -1;
        this.faceInfos[idx].flgSetVIP = 0;
        this.faceInfos[idx].flgVerifyChanged = 0;
        this.faceInfos[idx].mfaceFeature = null;
        this.faceInfos[idx].mVipSearchTimeDebug = -1;

        this.faceInfos[idx].vipVerifiedCnt = 0;
        this.faceInfos[idx].flgMirror = 0;
        this.faceInfos[idx].mDebugFaceIdxDB = -1;
        this.faceInfos[idx].mDebugFaceSimilarity = 0;
        this.faceInfos[idx].mDebugMirrorTopOneFaceId = -1;
        this.faceInfos[idx].mDebugMirrorTopOneFaceSimilarity = 0;

        this.faceInfoLock.writeLock().unlock();
        return 0;

    }

    /**
     * Clears the slot's ID feature flags, its feature bytes and its feature timing.
     */
    private int resetIdProState(int idx) {
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]"  + ": null");
            this.faceInfoLock.writeLock().unlock();
            return -1;
        }

        this.faceInfos[idx].flgIDProChanged = 0;
        this.faceInfos[idx].flgSetIDPro = 0;
        this.faceInfos[idx].mfaceFeature = null;
        this.faceInfos[idx].mFeatureTimeDebug = 0;

        this.faceInfoLock.writeLock().unlock();
        return 0;
    }

    public mipsSdkParameters mipsGetSdkParameters() {

        return new mipsSdkParameters(-1, -1, this.verifyAreaEnabled, this.verifyArea, this.vipRollAngle, this.vipYawAngle, this.vipPitchAngle, this.vipDetectWidth, this.vipFaceScoreThreshold, this.picRollAngle, this.picYawAngle, this.picPitchAngle, this.picFaceWidth, this.verifyScoreThreshold);
    }

    /**
     * The argument is a track ID; it is mapped to a slot first, and null comes back when no slot
     * holds it.
     */
    public String mipsGetTrackerStatus(int idx) {

        idx = findFaceIdxByTrackId(idx, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
        return buildTrackerStatusString(idx);
    }

    /**
     * The text labels the slot index as trackId and prints -1 for the liveness mode, fast mode and
     * threshold.
     */
    private String buildTrackerStatusString(int idx) {
        this.faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.writeLock().unlock();
            return null;
        }

        if (this.faceInfos[idx] == null) {
            Log.i(TAG, "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]"  + ": null");
            this.faceInfoLock.writeLock().unlock();
            return null;
        }

        mipsFaceInfoTrack status = this.faceInfos[idx];
        String info = "{ MIPSFaceSDK Status: " +

                "   trackId:" + idx +
                " [Vip: time:" + status.mVipSearchTimeDebug + " , " +
                "times:" + status.vipVerifiedCnt + " , " +
                "flag:" + status.flgSetVIP + " , " +
                "vipid:" + status.FaceIdxDB + " ," +

                "debug_id:" + status.mDebugFaceIdxDB + " , " +
                "topSimilarity:" + status.mDebugFaceSimilarity + " , " +
                "mirror:" + status.flgMirror + " , " +
                "mirrorId:" + status.mDebugMirrorTopOneFaceId + " , " +
                "mirrorScore:" + status.mDebugMirrorTopOneFaceSimilarity + " , " +
                "threshold:" + this.similarityThreshold + " ] " +
                "  [Liveness: time:" + status.LivenessTimeDebug + " , times:" + status.livenessDetectedCnt + " , flag:" + status.flgSetLiveness +
                ""  + " ,mode:" + -1 + " , fastMode:" + -1 + " ,liveness:" + status
                .flgLiveness + " , score:" + status.livenessScore + " , threshold:" + -1 + " ] }";

        this.faceInfoLock.writeLock().unlock();
        return info;
    }

    public void mipsEnableMirrorFrame() {

    }


    public void mipsDisableMirrorFrame() {

    }

    public void mipsSetMirrorFrameNum(int num) {

    }

    public int mipsGetMirrorFrameNum() {
        return 0;
    }

    /**
     * Transforms a rect from the tracked frame according to the orientation, using the tracked
     * frame's width and height, and writes it into targetRect as left, top, right, bottom.
     * Orientation 2 mirrors both axes: in a 640 by 480 frame, 100, 200, 180, 300 becomes 460, 180,
     * 540, 280.
     */
    private int[] rotateFaceRect(StFace face, int orientation, int imageWidth, int imageHeight, int
            [] targetRect) {
        int top, left, right, bottom;
        left = face.getFaceRect().left;
        top = face.getFaceRect().top;
        right = face.getFaceRect().right;
        bottom = face.getFaceRect().bottom;
        switch (orientation) {
            case 2:
                top = imageHeight - bottom;
                left = imageWidth - right;
                bottom = imageHeight - face.getFaceRect().top;
                right = imageWidth - face.getFaceRect().left;
                break;
            // Orientation 3 swaps the axes. With a tracked frame 480 wide, 100, 200, 180, 300
            // becomes left 200, top 300, right 300, bottom 380.
            case 3:
                top = imageWidth - right;
                left = face.getFaceRect().top;
                bottom = imageWidth - face.getFaceRect().left;
                right = face.getFaceRect().bottom;
                break;

            // Orientation 4 swaps them the other way. With a tracked frame 640 tall, the same rect
            // becomes left 340, top 100, right 440, bottom 180.
            case 4:
                top = left;
                left = imageHeight - bottom;
                bottom = right;
                right = imageHeight - face.getFaceRect().top;
                break;
            default:
                break;
        }
        targetRect[0] = left;
        targetRect[1] = top;
        targetRect[2] = right;
        targetRect[3] = bottom;
        return targetRect;

    }

    /**
     * Formats the current local time as year, month and day, a hyphen, then 24-hour
     * hours:minutes:seconds; this is the stamp stored with each new database entry.
     */
    private String currentTimestamp() {
        String str = null;

        Date d = new Date();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        str = s.format(d);

        return str;
    }

    public void mipsSetSimilarityThreholdMask(float similarityThreshold) {

    }

    public float mipsGetSimilarityThreholdMask() {
        return 0.01f;
    }

    public void mipsSetFaceScoreThreholdVIP(float faceScore) {
        this.vipFaceScoreThreshold = (faceScore);
    }


    public float mipsGetFaceScoreThreholdVIP() {
        return this.vipFaceScoreThreshold;
    }

    public void mipsEnableVipFastMod() {
        this.vipFastMode = 1;
    }


    public void mipsDisableVipFastMod() {
        this.vipFastMode = 0;
    }


    public int mipsGetVipFastMod() {
        return this.vipFastMode;
    }

    public String mipsGetAlgorithmInfo() {
        return "SenseTime Insight V1";
    }

}

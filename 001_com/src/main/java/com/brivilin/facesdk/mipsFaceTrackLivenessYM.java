/*
 * Wraps a YMFaceTrack tracker as a mipsVideoFaceTrackBase. It turns camera frames into per-face
 * track slots and offers feature extraction, one-to-one comparison and a person album tied to a
 * DataSource user table. A caller runs mipsInit once and then feeds frames to mipsDetectOneFrame,
 * which tracks faces under trackLock, keeps the faceInfos slots in step with tracker IDs and, when
 * faces are present, copies the frames and wakes frameThread. That worker reads the published face
 * list and fills attributes, liveness, features and album matches into each slot once, guided by
 * per-slot set flags, while changed flags tell the next detect call to report new results. Album
 * edits store the tracker's person ID against the caller's index in the user table, and mipsUninit
 * stops the worker and releases the tracker.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.sensetime.mid.faceapi.FaceSDKHelper;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsDetectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mobile.ReadFace.YMFace;
import mobile.ReadFace.YMFaceTrack;
import mobile.ReadFace.YMPerson;

public class mipsFaceTrackLivenessYM extends mipsVideoFaceTrackBase {
    static final String logTag = mipsFaceTrackLivenessYM.class.getSimpleName();
    private static boolean sdkReadyFlagI = false;
    private static boolean sdkReadyFlagJ = false;
    /**
     * Tracker created in mipsInit and set to null by mipsUninit; every tracking, feature and album
     * call goes through it, and the frame worker and a few entry points test it for null first.
     */
    YMFaceTrack faceTrack = null;
    /**
     * Rotation in degrees (0, 90, 180 or 270) given to initTrack and used by computeRotatedRect to
     * map tracker rects into slot rects; the orientation setters change only that mapping later.
     */
    private int trackRotation = 0;
    /**
     * When 1, applyFaceAttribute adds 2 to every age it stores in a slot.
     */
    private int ageOffsetEnabled = 0;
    /**
     * When 0, mipsVerifyID on a frame and an ID card also needs FileUtil.getValidState to be true
     * before it reports a match.
     */
    private int validStateCheckMode = 0;
    private Thread detectThread;
    /**
     * Set by killTread; the frame worker checks it after each wait, leaves its loop and counts
     * down exitLatch.
     */
    boolean threadKilled = false;
    private byte[] frameData;
    private Bitmap cachedBitmap;
    public static int fps;
    static boolean dgSaveBitMap = false;
    private boolean isFaceDetected = false;
    private int faceDetectCounter;
    private int waitFrameIdx;
    private int waitTrackIdx;
    private int waitInterval;
    private int detectWaitTime;
    private int lastFaceCard;
    private String algoVersion;
    private Bitmap sourceBitmapFace;
    /**
     * Copy of the last frame in which faces were tracked, width*height*2 bytes, with yuvWidth and
     * yuvHeight as its size; ID crops and capturePictures read it.
     */
    byte[] yuvFrame = null;
    /**
     * Copy of the last infrared frame passed in together with tracked faces; the worker's liveness
     * step reads it and skips liveness while it is null.
     */
    byte[] irFrame = null;
    int waitTrack = 3;
    /**
     * When 0, each detect call that finds faces publishes its list to lastFaceList for the worker;
     * any other value keeps the worker on the list it already has.
     */
    int faceListCaching = 0;
    private byte[] faceFeatureTmp = null;
    private int maskEra = 0;
    private int lastMaskValue = 0;
    private int notMaskCount = 0;
    /**
     * Size of the frame given to the last detect call.
     */
    int frameWidth;
    int frameHeight;
    int yuvWidth = 0;
    int yuvHeight = 0;
    int irWidth = 0;
    int irHeight = 0;
    private int detectCounter = 0;
    /**
     * Reset to 0 at the start of each detect call and raised once when any face is tracked, so
     * after a call it holds 1 with faces and 0 without; mipsGetFaceCnt returns it.
     */
    private int detectedFaceCount = 0;
    private int frameIndex = 0;
    private int yuvDetectCounter = 0;
    /**
     * detectedFaceCount of the previous detect call, compared with the new one so a change between
     * frames makes the call return 1.
     */
    private int lastFaceState = 0;
    /**
     * vipVerifyEnabled and the switches below are 0/1 flags the frame worker reads on every pass,
     * so a change takes effect on its next wake-up.
     */
    int vipVerifyEnabled = 0;
    int faceAttrEnabled = 1;
    int livenessEnabled = 1;
    private int keyPointUpdateEnabled = 0;
    /**
     * Liveness setting given to mipsInit; mipsEnableFaceLiveness restores livenessEnabled to this
     * value rather than to 1.
     */
    private int livenessDefault = 0;
    int faceFeatureEnabled = 0;
    private int faceBeautyScore = 0;
    /**
     * verifyThreshold and similarityThreshold are fractions that callers multiply by 100 before
     * comparing with tracker scores, so 0.7 asks for a score of at least 70.
     */
    private float verifyThreshold = 0.7F;
    float similarityThreshold = 0.75F;
    /**
     * dbLock serialises album deletions; trackLock serialises tracker tracking and detection calls
     * and is held over a whole worker pass; trackRwLock guards the faceInfos slots.
     */
    private Lock dbLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    private Lock sdkLock = new ReentrantLock();
    /**
     * Track slots, indexed on their own and not by position in the tracker's face list; each slot
     * keeps the tracker ID it was created for plus set and changed flags for every processing
     * step.
     */
    mipsFaceInfoTrack[] faceInfos;
    private Thread sdkThread;
    Thread frameThread;
    /**
     * pauseLock and paused let the worker be held inside waitIfPaused until resumeThread wakes it.
     */
    private Object pauseLock;
    private ReadWriteLock trackRwLock = new ReentrantReadWriteLock();
    private boolean paused;
    /**
     * When 1, a detect call returns 1 whenever it updates a known track, not only when something
     * changed.
     */
    int refreshRectEnabled = 0;
    int refreshAttrEnabled = 0;
    int refreshVipEnabled = 0;
    int refreshLivenessEnabled = 0;
    /**
     * Result of the last detect call: 1 means the caller has something to refresh.
     */
    int faceFoundFlag;
    int maskFaceIdx;
    int maskOnlyEnabled;
    byte[] scratchBuffer = null;
    byte[] scratchBuffer2 = null;
    /**
     * Selects the tracker call in livenessDetectByMode: 0 for livenessDetect, 1 for
     * livenessDetectInfrared.
     */
    int livenessMode = 0;
    /**
     * Last face rect values, each taken over only when the new value differs by more than 5
     * pixels.
     */
    float[] lastRect;
    Bitmap[] faceBitmaps;
    int maxFaceBitmapCount = 10000;
    int maxFaceCount = 5;
    int facesMax = 0;
    private float faceScoreThreshold = 0.98F;
    /**
     * General pose limits in degrees, checked as absolute values when starting a slot or
     * extracting a feature; each neg field mirrors its limit as a negative and is kept in step by
     * the setters.
     */
    private float yawThreshold = 30.0F;
    private float negYawThreshold = -30.0F;
    private float pitchThreshold = 25.0F;
    private float negPitchThreshold = -25.0F;
    private float rollThreshold = 30.0F;
    private float negRollThreshold = -30.0F;
    private float faceQualityThreshold = 9.9F;
    private float defaultFaceQualityThreshold = 0.5F;
    /**
     * Pose limits for album identification features; extractFaceFeature and buildFeatureFromFace
     * require a face to pass these and the general limits, so the tighter of each pair decides.
     */
    float vipYawThreshold = 25.0F;
    private float negVipYawThreshold = -25.0F;
    float vipPitchThreshold = 20.0F;
    private float negVipPitchThreshold = -20.0F;
    float vipRollThreshold = 20.0F;
    private float negVipRollThreshold = -20.0F;
    /**
     * Pose limits in degrees for enrolment pictures, used by verifyVipImage, addOneFaceToDB and
     * addFaceFromImageIndex.
     */
    private float picYawThreshold = 10.0F;
    private float negPicYawThreshold = -10.0F;
    private float picPitchThreshold = 10.0F;
    private float negPicPitchThreshold = -10.0F;
    private float picRollThreshold = 10.0F;
    private float negPicRollThreshold = -10.0F;
    /**
     * Set to defaultScoreThreshold by mipsInit and changed by mipsSetFaceScoreThreholdVIP; the
     * code here only hands it back through mipsGetFaceScoreThreholdVIP.
     */
    private float vipFaceScoreThreshold = 9.9F;
    private float vipFaceQualityThreshold = 9.9F;
    private float defaultScoreThreshold = 0.5F;
    /**
     * Minimum quality for an enrolment face, compared with the tracker's quality divided by 10.
     */
    private float verifyScoreThreshold = 0.7F;
    /**
     * At most this many faces from the start of the published list are handled in one worker pass.
     */
    private int maxFaceTrackCount = 4;
    private int minFaceWidth = 80;
    /**
     * Minimum face width in pixels before the worker asks the tracker to identify a face in the
     * album.
     */
    int vipDetectFaceWidth = 90;
    /**
     * Minimum face width in pixels for a face in an enrolment picture.
     */
    private int picFaceWidthThreshold = 90;
    /**
     * Minimum face width in pixels for starting a new slot in a detect call and for extracting a
     * feature from a frame.
     */
    private int faceWidthThreshold = 90;
    /**
     * Minimum face width in pixels before the worker runs liveness on a face.
     */
    int livenessFaceWidthThreshold = 90;
    private String licensePath = "/sdcard/mipsLic/mipsAi.lic";
    private String licenseListPath = "/system/smdt/mipslist1.lic";
    private String licenseListDir = "/system/smdt/mipslist";
    private static String licenseDirName = "mipsLic";
    private static String licenseFileName = "mipsAi.lic";
    private static String gerLicenseFileName = "license_ger.lic";
    private static String license2FileName = "license2.lic";
    private static String attributeModelName = "attribute.model";
    private static String verifyModelName = "verify.model";
    private static boolean authPassed = false;
    private static int verifyState = 1;
    private List<mipsFaceAttrInfo> listFacesAttrinfo = new ArrayList<>();
    private List<mipsFaceAttrInfo> listFacesAttrinfoTmp = new ArrayList<>();
    private List<YMFace> faceList = new ArrayList<>();
    private int[] cameraProductIds = {25771};
    private int[] cameraVendorIds = {3141};
    private int cameraIdx = 0;
    /**
     * Returned unchanged by mipsGetVersion.
     */
    private static String sdkVersion = "MIPS_AI_Basic_GerLivenessOffline:V2.3.1";
    /**
     * Counted down once when the worker loop ends; mipsUninit waits on it before releasing the
     * tracker.
     */
    final CountDownLatch exitLatch = new CountDownLatch(1);
    /**
     * Face list of the last detect call with faces, read by the worker; detect calls replace the
     * reference rather than changing the list.
     */
    List<YMFace> lastFaceList = new ArrayList<>();
    private int livenessIdx = -1;
    private int lastAge = 0;
    private int lastGenderConfidence = 0;
    private int lastGender = 0;
    /**
     * Score kept by the infrared mipsVerifyID, as compareFeatures returned it, and set to 0 on the
     * not-live and no-card paths; mipsGetVerifyIDScore returns it.
     */
    private float lastVerifyScore = 0.0F;
    /**
     * firstFaceLogged and firstFaceTime record, once per instance, the time the first frame with
     * faces was tracked.
     */
    int firstFaceLogged = 0;
    long firstFaceTime = 0L;
    long startTime = 0L;
    /**
     * When 1, extracted features carry a bitmap crop of the face from yuvFrame, widened by
     * cropBorderWidth.
     */
    private int idCropEnabled = 0;
    private int cropBorderWidth = 200;
    /**
     * User table linking caller indices to tracker person IDs and names; created in mipsInit and
     * used by every album method that maps an index.
     */
    DataSource userDataSource;
    /**
     * Verify-area switches: with the area enabled, a rect set and auto reset on, a
     * liveness-checked face that leaves the area makes the next detect call track a blank frame.
     */
    int faceVerifyAreaEnabled = 0;
    /**
     * When 1, the next detect call tracks zeroFrame instead of the real frame and then clears the
     * flag.
     */
    private int useZeroFrame = 0;
    private Rect verifyAreaRect;
    private int verifyAreaAutoReset = 0;
    private byte[] zeroFrame = null;
    int zeroFrameWidth = 0;
    int zeroFrameHeight = 0;
    /**
     * Largest accepted picture area is picMaxWidth*picMaxHeight pixels, 4096*2688 = 11,010,048;
     * the check compares areas, so a picture of another shape with no more pixels passes.
     */
    private int picMaxWidth = 4096;
    private int picMaxHeight = 2688;
    /**
     * Enrolment through addOneFaceToDB with a picture is refused once the album holds this many
     * persons.
     */
    private int maxDbFaceNum = 20000;
    private int faceDbMode = 1;
    /**
     * Running counters for importPicturesFromDir; that method only increments them and never
     * resets them.
     */
    int skippedFileCount = 0;
    int addedFileCount = 0;
    int addFailCount = 0;
    int updatedFileCount = 0;
    int updateFailCount = 0;
    /**
     * Read back through mipsGetVipFastMod only.
     */
    private int vipFastMode = 1;

    /**
     * Allocates the slot array with every entry empty, the face bitmap array and lastRect;
     * mipsInit calls it only after the tracker starts, so slot methods need a successful mipsInit
     * first.
     */
    private void initFaceInfoArray() {
        faceInfos = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        faceBitmaps = new Bitmap[maxFaceBitmapCount];
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            faceInfos[i] = null;
        }
        lastRect = new float[4];
    }

    /**
     * Returns the slot's attribute set flag, or -1 for an out-of-range index or an empty slot; the
     * worker fetches attributes only while this is not 1.
     */
    private int getAttrSetFlag(int faceIdx) {
        int ret = -1;
        trackRwLock.readLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.readLock().unlock();
            return ret;
        }
        if (faceInfos[faceIdx] != null) {
            ret = faceInfos[faceIdx].flgSetAttr;
        }
        trackRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Liveness counterpart of getAttrSetFlag: the flag, or -1 for an empty or out-of-range slot.
     */
    final int getLivenessSetFlag(int faceIdx) {
        int ret = -1;
        trackRwLock.readLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.readLock().unlock();
            return ret;
        }
        if (faceInfos[faceIdx] != null) {
            ret = faceInfos[faceIdx].flgSetLiveness;
        }
        trackRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Returns the first slot among the first maxFaces that holds tracker ID id, or -1 when none
     * matches or maxFaces is 0 or negative; callers pass MAX_FACE_CNT_ONEfRAME so the loop stays
     * inside the array.
     */
    private int findTrackIndex(int id, int maxFaces) {
        trackRwLock.readLock().lock();
        if (maxFaces <= 0) {
            trackRwLock.readLock().unlock();
            return -1;
        }
        for (int i = 0; i < maxFaces; i++) {
            if (faceInfos[i] == null) continue;
            if (id == faceInfos[i].FaceTRrackID) {
                trackRwLock.readLock().unlock();
                return i;
            }
        }
        trackRwLock.readLock().unlock();
        return -1;
    }

    /**
     * The slot's VIP flag, -1 when empty or out of range; setVipMatch sets it to 1 on a match so
     * the worker stops identifying that face.
     */
    final int getVipSetFlag(int faceIdx) {
        int ret = -1;
        trackRwLock.readLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.readLock().unlock();
            return ret;
        }

        if (faceInfos[faceIdx] != null) {
            ret = faceInfos[faceIdx].flgSetVIP;
        }
        trackRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Separates an index out of range (-2) from an empty slot (-1); otherwise gives the album
     * index stored by setVipMatch, which starts at -1 in a new slot.
     */
    final int getFaceIdxDB(int faceIdx) {
        int ret = -1;//-1 is vip unidentified
        trackRwLock.readLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.readLock().unlock();
            return -2;//-2: index out of range
        }
        if (faceInfos[faceIdx] != null) {
            ret = faceInfos[faceIdx].FaceIdxDB;
        }
        trackRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Returns 1 if any slot has a changed attribute, verify, liveness or feature flag and clears
     * all of them, so each change makes one detect call return 1; with nothing pending it returns
     * 0.
     */
    private int consumeChangedFlags() {
        int isChnge = 0;
        trackRwLock.readLock().lock();
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (faceInfos[i] == null) continue;
            if (faceInfos[i].flgAttrChanged == 1) {
                isChnge = 1;
                faceInfos[i].flgAttrChanged = 0;
            }
            if (faceInfos[i].flgVerifyChanged == 1) {
                isChnge = 1;
                faceInfos[i].flgVerifyChanged = 0;
            }
            if (faceInfos[i].flgLivenessChanged == 1) {
                isChnge = 1;
                faceInfos[i].flgLivenessChanged = 0;
            }
            if (faceInfos[i].flgFaceFeatureChanged == 1) {
                isChnge = 1;
                faceInfos[i].flgFaceFeatureChanged = 0;
            }
        }
        trackRwLock.readLock().unlock();
        return isChnge;
    }

    /**
     * Records an album match only if the slot still holds trackId, so a result computed for a face
     * whose slot has since gone to another track is dropped; the name is looked up with
     * personIdxDB as the user ID string.
     */
    final void setVipMatch(int faceIdx, int flag, int personIdxDB, int trackId, int mfaceSimilarity) {
        trackRwLock.writeLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.writeLock().unlock();
            return;
        }
        if (faceInfos[faceIdx] != null) {
            if (trackId != faceInfos[faceIdx].FaceTRrackID) {
                Log.i(logTag, "[setflgSetVIP]face not exist"
                        + "trackID: " + trackId + "FaceTRrackID: " + faceInfos[faceIdx].FaceTRrackID);
            } else {
                faceInfos[faceIdx].flgSetVIP = flag;
                faceInfos[faceIdx].FaceIdxDB = personIdxDB;
                faceInfos[faceIdx].flgVerifyChanged = 1;
                faceInfos[faceIdx].mfaceSimilarity = mfaceSimilarity;
                if (userDataSource != null) {
                    User user = userDataSource.getUserByUserId(String.valueOf(personIdxDB));
                    if (user != null) {
                        faceInfos[faceIdx].name = user.getName();
                    }
                }
            }
        }
        trackRwLock.writeLock().unlock();
    }

    /**
     * Empties each slot whose flgInUse is 0; detect calls set flgInUse to 1 on every slot matched
     * in the current frame before calling this.
     */
    private void removeUnusedFaces() {
        trackRwLock.writeLock().lock();
        // clear unused faceInfos
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if (faceInfos[i] == null) {
                continue;
            }
            if (faceInfos[i].flgInUse == 0) {
                faceInfos[i] = null;
            }
        }
        trackRwLock.writeLock().unlock();
    }

    /**
     * Starts a fresh slot for trackId with album index -1 and similarity 0, replacing whatever the
     * slot held.
     */
    private void creatFaceTrack(int faceIdx, int trackId) {
        trackRwLock.writeLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.writeLock().unlock();
            return;
        }
        faceInfos[faceIdx] = new mipsFaceInfoTrack(trackId, -1, 0.0F);
        trackRwLock.writeLock().unlock();
    }

    /**
     * Writes the face rect into the slot after mapping it for trackRotation; returns -1 for a bad
     * index or an empty slot and 0 otherwise.
     */
    private int updateFaceRect(int faceIdx, YMFace face, int width, int height) {
        trackRwLock.writeLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (faceInfos[faceIdx] == null) {
            Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + faceIdx + "]: null");
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (faceInfos[faceIdx].faceRect == null) {
            Log.e(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + faceIdx + "].faceRect: null");
        }
        // only take over coordinates that moved by more than 5 pixels
        for (int i = 0; i < 4; i++) {
            // With lastRect[0] at 100, a new x of 104 leaves it at 100 while 106 replaces it with
            // 106.
            if (Math.abs(lastRect[i] - face.getRect()[i]) > 5.0F) {
                lastRect[i] = face.getRect()[i];
            }
        }
        // computeRotatedRect returns left, top, right and bottom in that order, which are copied
        // field by field.
        int[] tmpRect = computeRotatedRect(face, trackRotation, width, height);
        faceInfos[faceIdx].faceRect.top = tmpRect[1];
        faceInfos[faceIdx].faceRect.bottom = tmpRect[3];
        faceInfos[faceIdx].faceRect.left = tmpRect[0];
        faceInfos[faceIdx].faceRect.right = tmpRect[2];
        trackRwLock.writeLock().unlock();
        return 0;
    }

    /**
     * Copies tracker attributes into the slot if it still belongs to trackId, then sets flgSetAttr
     * so the worker stops asking and flgAttrChanged so the next detect call returns 1; -1 for a
     * bad index, empty slot or other track.
     */
    private int applyFaceAttribute(int faceIdx, int trackId, mipsFaceAttrInfo mfaceAttrInfo) {
        trackRwLock.writeLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (faceInfos[faceIdx] == null) {
            Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + faceIdx + "]: null");
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (trackId != faceInfos[faceIdx].FaceTRrackID) {
            Log.i(logTag, "face not exist"
                    + "trackID: " + trackId + "FaceTRrackID: " + faceInfos[faceIdx].FaceTRrackID);
            trackRwLock.writeLock().unlock();
            return -1;
        }
        faceInfos[faceIdx].age = mfaceAttrInfo.getAge();
        Log.e(logTag, "addFacesLiveness ,  setFaceAttribute,age:" + mfaceAttrInfo.getAge());
        if (lastAge != mfaceAttrInfo.getAge()) {
            lastAge = mfaceAttrInfo.getAge();
        }
        // The offset is applied after lastAge is taken, so lastAge keeps the age as the tracker
        // gave it.
        if (ageOffsetEnabled == 1) faceInfos[faceIdx].age += 2;
        // Gender 1 is stored as isMale 100 and any other value as 0; glasses are stored the same
        // way as 100 or 0.
        faceInfos[faceIdx].isMale = (mfaceAttrInfo.getGender() == 1) ? 100 : 0;
        faceInfos[faceIdx].attrActive = mfaceAttrInfo.getBeautyScore();
        faceInfos[faceIdx].isEyeGlass = (mfaceAttrInfo.isEyeGlass()) ? 100 : 0;

        if (lastGenderConfidence != mfaceAttrInfo.getGenderConfidence()) {
            lastGenderConfidence = mfaceAttrInfo.getGenderConfidence();
        }
        if (lastGender != mfaceAttrInfo.getGender()) {
            lastGender = mfaceAttrInfo.getGender();
        }
        Log.i(logTag, "setFaceAttribute face age:" + faceInfos[faceIdx].age + ",gender:" + mfaceAttrInfo.getGender() + "getGenderConfidence isMale: " + mfaceAttrInfo.getGenderConfidence() + ",attrActive: " + faceInfos[faceIdx].attrActive);
        faceInfos[faceIdx].flgSetAttr = 1;
        faceInfos[faceIdx].flgAttrChanged = 1;
        trackRwLock.writeLock().unlock();
        return 0;
    }

    /**
     * Feature counterpart of getAttrSetFlag: the flag, or -1 for an empty or out-of-range slot.
     */
    final int getFaceFeatureSetFlag(int faceIdx) {
        int ret = -1;
        trackRwLock.readLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.readLock().unlock();
            return ret;
        }
        if (faceInfos[faceIdx] != null) {
            ret = faceInfos[faceIdx].flgSetFaceFeature;
        }
        trackRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Stores the feature for the slot if it still holds trackId and, when the feature has data,
     * asks the tracker for similar album persons and keeps up to five as candidates ranked from 0,
     * confidence divided by 100 so 87 becomes 0.87. The old candidates are replaced only when the
     * tracker returns at least one person and the slot has a list.
     */
    private int applyFaceFeature(int faceIdx, int trackId, mipsFaceFeature mfaceFeature) {
        trackRwLock.readLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.readLock().unlock();
            return -1;
        }
        if (faceInfos[faceIdx] == null) {
            trackRwLock.readLock().unlock();
            return -1;
        }
        if (trackId != faceInfos[faceIdx].FaceTRrackID) {
            trackRwLock.readLock().unlock();
            return -1;
        }
        faceInfos[faceIdx].mfaceFeature = mfaceFeature;
        faceInfos[faceIdx].flgSetFaceFeature = 1;
        faceInfos[faceIdx].flgFaceFeatureChanged = 1;
        if (mfaceFeature != null && mfaceFeature.mfaceFeature != null) {
            List faceCandidates = faceTrack.findSimilarPerson(byteArrayToFloatArray(mfaceFeature.mfaceFeature));
            if (faceCandidates != null && faceCandidates.size() > 0 && faceInfos[faceIdx].faceCandidates != null) {
                faceInfos[faceIdx].faceCandidates.clear();
                // keep the five best candidates
                for (int i = 0; i < faceCandidates.size() && i < 5; i++) {
                    YMPerson person = (YMPerson) faceCandidates.get(i);

                    mipsFaceCandidate candidate = new mipsFaceCandidate(i, person.getPerson_id(),
                            person.getConfidence() / 100.0F);
                    faceInfos[faceIdx].faceCandidates.add(candidate);
                }
            }
        }
        trackRwLock.readLock().unlock();
        return 0;
    }

    /**
     * Returns 0 when FaceSDKHelper accepts the license file and -1 for any other result code,
     * which is only logged.
     */
    private int verifyLicense(String licensePath) {
        int ret = FaceSDKHelper.initLicense(licensePath);
        if (ret != 0) {
            Log.i(logTag, "mipsLicenseVerify: failed: " + ret);
            return -1;
        } else {
            Log.i(logTag, "mipsLicenseVerify:success");
            return 0;
        }
    }

    private static int getVerifyState() {
        return verifyState;
    }

    public static int mipsFaceSdkCheck(Context context, String licPath) {
        return 0;
    }

    public static String mipsFaceSdkCheck(Context context) {
        return "MIPS_AI_Basic_LivenessOffline";
    }

    /**
     * Has to run before the worker starts, since waitIfPaused and the other pause methods
     * synchronise on pauseLock.
     */
    private void initPauseLock() {
        pauseLock = new Object();
        paused = false;
    }

    private void pauseThread() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    /**
     * notifyAll wakes the worker if it is blocked in waitIfPaused.
     */
    private void resumeThread() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Holds the calling thread while paused; an interrupt or other exception is only logged and
     * the caller carries on.
     */
    private void waitIfPaused() {
        synchronized (pauseLock) {
            if (paused) {
                try {
                    pauseLock.wait();
                } catch (Exception e) {
                    Log.v("thread", "fails");
                }
            }
        }
    }

    private boolean isPaused() {
        synchronized (pauseLock) {
            return paused ? true : false;
        }
    }

    // true if a ".lic" file in the directory passes the list authorization
    private boolean hasLicenseFile(String path) {
        File dir = new File(path);

        if (dir == null) return false;

        File[] filelist = dir.listFiles();
        if (filelist == null) {
            return false;
        }

        for (int i = 0; i < filelist.length; i++) {
            String name = filelist[i].getName();
            if (name.equals(".") || name.equals("..")) {
                continue;
            }
            if (filelist[i].isDirectory()) {
                continue;
            }
            // The extension is the text after the last dot and must be exactly lic, so a.lic goes
            // on to Auth.startAuthList while a.LIC or a name ending in a dot does not; the first
            // file that passes ends the scan.
            int position = name.lastIndexOf('.');
            if (position > -1 && position < name.length() - 1
                    && name.substring(position + 1).equals("lic")
                    && Auth.startAuthList(filelist[i].getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a liveness result for the slot if it still holds trackId, clears the
     * livenessDetecting mark set by setLivenessDetecting and raises the changed flag; -1 for a bad
     * index, empty slot or other track.
     */
    private int applyLiveness(int faceIdx, int trackId, int liveFlg) {
        trackRwLock.writeLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (faceInfos[faceIdx] == null) {
            Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + faceIdx + "]: null");
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (trackId != faceInfos[faceIdx].FaceTRrackID) {
            Log.i(logTag, "face not exist"
                    + "trackID: " + trackId + "FaceTRrackID: " + faceInfos[faceIdx].FaceTRrackID);
            trackRwLock.writeLock().unlock();
            return -1;
        }
        faceInfos[faceIdx].flgLivenessChanged = 1;
        faceInfos[faceIdx].flgSetLiveness = 1;
        faceInfos[faceIdx].livenessDetecting = 0;
        faceInfos[faceIdx].flgLiveness = liveFlg;

        trackRwLock.writeLock().unlock();
        return 0;
    }

    /**
     * Distance types 0 to 3 go to the tracker as they are; mipsInit uses 2 for anything else.
     */
    private boolean isValidDistanceType(int type) {
        return ((type >= 0) && (type <= 3)) ? true : false;
    }

    public String mipsGetVersion() {
        return sdkVersion;
    }

    /**
     * Starts a tracker with rotation 0 only to see whether initialisation succeeds and releases it
     * at once; returns 3 on success and the tracker's result code otherwise.
     */
    public static int mipsAt24Init(Context context) {
        YMFaceTrack mFaceTrackLivenessYM = null;
        int ret = 0;
        // init tracker
        mFaceTrackLivenessYM = new YMFaceTrack();
        if (mFaceTrackLivenessYM == null) return -1;

        ret = mFaceTrackLivenessYM.initTrack(context, 0,
                640,
                "YOUR_APP_KEY",
                "YOUR_APP_SECRET");
        mFaceTrackLivenessYM.onRelease();

        if (ret == 0) return 3;
        else return ret;
    }

    @Override
    public int mipsInit(Context context, String licpath) {
        return 0;
    }

    /**
     * Starts the tracker and the frame worker. The slot array, pause lock and user table must
     * exist before frameThread starts, since the worker and detect calls use them. Returns -3 for
     * a rotation other than 0, 90, 180 or 270, the tracker's code when initTrack fails, in which
     * case no worker is started, and 0 on success.
     */
    @Override
    public int mipsInit(Context context, int distanceType, int facerotation, String licensePath, int livenessEnabled) {
        trackRotation = facerotation;

        int ret = 0;

        // init tracker
        faceTrack = new YMFaceTrack();
        if (faceTrack == null) return -1;
        if (isValidDistanceType(distanceType))
            faceTrack.setDistanceType(distanceType);
        else
            faceTrack.setDistanceType(2);
        // The empty statement accepts the four rotations; any other value returns -3 before
        // initTrack runs.
        if (trackRotation == 0 ||
                trackRotation == 90 ||
                trackRotation == 180 ||
                trackRotation == 270) ;
        else return -3;
        ret = faceTrack.initTrack(context, trackRotation,
                640,
                "YOUR_APP_KEY",
                "YOUR_APP_SECRET");
        if (ret == 0) {
            // The recognition confidence is set on the tracker before the worker can call
            // identifyPerson.
            faceTrack.setRecognitionConfidence(75);
            this.livenessEnabled = livenessEnabled;
            livenessDefault = this.livenessEnabled;
        } else {
            return ret;
        }
        initFaceInfoArray();
        initPauseLock();
        initDataSource(context);
        vipFaceScoreThreshold = defaultScoreThreshold;
        // works on the faces of the latest frame after mipsDetectOneFrame wakes it up
        frameThread = new Thread() {
            @Override
            public void run() {
                while (!threadKilled) {
                    // The worker waits on its own thread object, the monitor detect calls notify;
                    // the 100 ms timeout makes it run a pass even when no notify comes.
                    synchronized (this) {
                        try {
                            this.wait(100);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop the same way as killTread.
                            break;
                        }
                    }
                    if (threadKilled) {
                        break;
                    }
                    waitIfPaused();
                    // The list reference is read once, so a detect call that swaps lastFaceList
                    // during the pass does not change the list under this loop.
                    List<YMFace> faces = lastFaceList;
                    if (faces == null || faceTrack == null) {
                        continue;
                    }
                    // trackLock is held over the whole pass because the tracker calls below take a
                    // face index into the list of the last trackMulti, and a new trackMulti would
                    // change what those indices point at.
                    trackLock.lock();
                    for (int faceIdx = 0; faceIdx < faces.size() && faceIdx < maxFaceTrackCount; faceIdx++) {
                        YMFace face = faces.get(faceIdx);
                        int trackId = face.getTrackId();
                        // Faces without a slot, such as those too narrow or turned too far when
                        // first seen, are skipped.
                        int trackIdx = findTrackIndex(trackId, mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                        if (trackIdx < 0) {
                            continue;
                        }
                        // The tracker fills the attributes into the face at its position in the list.
                        if (faceAttrEnabled == 1 && getAttrSetFlag(trackIdx) != 1
                                && faceTrack.getFaceAttribute(faceIdx, faces) == 0) {
                            // Face quality is divided by 10 here, as in every other quality check
                            // of this class.
                            applyFaceAttribute(trackIdx, trackId, new mipsFaceAttrInfo(face.getRect(), face.getLandmarks(), trackId,
                                    face.getGender(), face.getGenderConfidence(), face.getAge(), face.getBeautyScore(),
                                    face.getFaceQuality() / 10f, face.getPersonId()));
                        }
                        // Liveness runs once per slot on the latest infrared copy and only for
                        // faces at least livenessFaceWidthThreshold wide, 90 by default;
                        // livenessDetecting is set first so a reader of the slot can see a check
                        // in progress.
                        if (livenessEnabled != 0 && getLivenessSetFlag(trackIdx) != 1 && irFrame != null
                                && face.getRect()[2] >= livenessFaceWidthThreshold) {
                            setLivenessDetecting(trackIdx);
                            int liveness = faceTrack.livenessDetectFrame(irFrame, irWidth, irHeight, face.getRect());
                            applyLiveness(trackIdx, trackId, liveness);
                        }
                        // buildFeatureFromFace returns null for a face turned too far, which
                        // leaves the flag unset so the next pass tries again.
                        if (faceFeatureEnabled == 1 && getFaceFeatureSetFlag(trackIdx) != 1) {
                            mipsFaceFeature feature = getFaceFeatureFromFace(face, faceIdx, null, 0);
                            if (feature != null) {
                                applyFaceFeature(trackIdx, trackId, feature);
                            }
                        }
                        // A positive person ID from identifyPerson is turned into the caller's
                        // index through the user table; 0 or less leaves the slot unset for the
                        // next pass.
                        if (vipVerifyEnabled == 1 && getVipSetFlag(trackIdx) != 1
                                && face.getRect()[2] >= vipDetectFaceWidth) {
                            int personId = faceTrack.identifyPerson(faceIdx);
                            if (personId > 0 && userDataSource != null) {
                                setVipMatch(trackIdx, 1, userDataSource.getUserIdByPersonId(personId), trackId,
                                        (int) faceTrack.getRecognitionConfidence());
                            }
                        }
                    }
                    trackLock.unlock();
                }
                // Lets mipsUninit know the loop has ended.
                exitLatch.countDown();
            }
        };
        frameThread.start();
        return 0;
    }

    @Override
    public int mipsInit(Context context, String licensePath, int distanceType) {
        return 0;
    }

    private void initDataSource(Context context) {
        userDataSource = new DataSource(context);
    }

    /**
     * Picks the widest face, ties going to the later one (widths 120, 150, 150 pick index 2),
     * rejects it when narrower than faceWidthThreshold or beyond either pose limit set, and builds
     * the feature with the rect as left, top, right, bottom. A nonzero age skips the feature
     * vector and returns only rect, track ID and pose.
     */
    private mipsFaceFeature extractFaceFeature(List<YMFace> faces, final int age) {
        if (faces != null && faces.size() > 0) {
            int i = 0;
            byte[] featureIDByte = null;
            YMFace maxFace = null;
            int maxFaceIdx = 0;
            for (i = 1; i < faces.size(); i++) {
                if (faces.get(maxFaceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                    maxFaceIdx = i;
            }
            maxFace = faces.get(maxFaceIdx);
            if (maxFace != null) {
                if (maxFace.getRect()[2] < faceWidthThreshold)
                    return null;

                // Head pose holds roll, pitch and yaw at indices 0, 1 and 2. With default settings
                // the effective limits are roll 20, yaw 25 and pitch 20 degrees, the smaller of
                // each general and VIP pair.
                float[] headPoses = maxFace.getHeadpose();
                Log.d(logTag, "max face headposes roll yaw pitch:" + Math.abs(headPoses[0]) + " , " + Math.abs(headPoses[2]) + " , " + Math.abs(headPoses[1]));
                if (Math.abs(headPoses[0]) > rollThreshold ||
                        Math.abs(headPoses[2]) > yawThreshold ||
                        Math.abs(headPoses[1]) > pitchThreshold ||
                        Math.abs(headPoses[0]) > vipRollThreshold ||
                        Math.abs(headPoses[2]) > vipYawThreshold ||
                        Math.abs(headPoses[1]) > vipPitchThreshold) {
                    return null;
                }
            }
            if (age == 0) {
                featureIDByte = floatArrayToByteArray(faceTrack.getFaceFeature(maxFaceIdx));
            }
            int t = (int) maxFace.getRect()[1];
            int b = (int) (maxFace.getRect()[1] + maxFace.getRect()[3]);
            int l = (int) maxFace.getRect()[0];
            int r = (int) (maxFace.getRect()[0] + maxFace.getRect()[2]);
            Rect rect = new Rect(l, t, r, b);
            mipsFaceFeature tmp = new mipsFaceFeature(featureIDByte, rect);
            tmp.ID = maxFace.getTrackId();
            tmp.mYaw = maxFace.getHeadpose()[2];
            tmp.mPitch = maxFace.getHeadpose()[1];
            tmp.mRoll = maxFace.getHeadpose()[0];
            // The crop widens the face by half of cropBorderWidth on each side, clamped to
            // yuvFrame: border 200 and a face 50..250 by 40..260 in 640x480 give left 0, top 0,
            // right 350, bottom 360. It is cut from the last frame stored by a detect call, and
            // crop_face clamps the rect again.
            if (idCropEnabled == 1) {
                Rect rectTmp = new Rect();
                rectTmp.top = (t - cropBorderWidth / 2 < 0) ? 0 : t - cropBorderWidth / 2;
                rectTmp.left = (l - cropBorderWidth / 2 < 0) ? 0 : l - cropBorderWidth / 2;
                rectTmp.bottom = (b + cropBorderWidth / 2 > yuvHeight) ? yuvHeight : b + cropBorderWidth / 2;
                rectTmp.right = (r + cropBorderWidth / 2 > yuvWidth) ? yuvWidth : r + cropBorderWidth / 2;
                tmp.mBitmapFace = crop_face(yuvFrame, rectTmp, yuvWidth, yuvHeight);
            }
            return tmp;
        }
        return null;
    }

    /**
     * Same selection as extractFaceFeature but with only the general pose limits; with VIP
     * verification on and featureValue given, that vector is packed instead of asking the tracker.
     */
    private mipsFaceFeature extractFaceFeatureWithFloats(List<YMFace> faces, float[] featureValue, final int age) {
        if (faces != null && faces.size() > 0) {
            int i = 0;
            byte[] featureIDByte = null;
            YMFace maxFace = null;
            int maxFaceIdx = 0;
            for (i = 1; i < faces.size(); i++) {
                if (faces.get(maxFaceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                    maxFaceIdx = i;
            }
            maxFace = faces.get(maxFaceIdx);
            if (maxFace.getRect()[2] < faceWidthThreshold)
                return null;

            float[] headPoses = maxFace.getHeadpose();
            Log.d(logTag, "max face headposes roll yaw pitch:" + Math.abs(headPoses[0]) + " , " + Math.abs(headPoses[2]) + " , " + Math.abs(headPoses[1]));
            if (Math.abs(headPoses[0]) > rollThreshold ||
                    Math.abs(headPoses[2]) > yawThreshold ||
                    Math.abs(headPoses[1]) > pitchThreshold) {
                return null;
            }
            if (age == 0) {
                if (vipVerifyEnabled == 1 && featureValue != null) {
                    featureIDByte = floatArrayToByteArray(featureValue);
                } else {
                    //get feature from face directly
                    float[] featureID = faceTrack.getFaceFeature(maxFaceIdx);
                    featureIDByte = floatArrayToByteArray(featureID);
                }
            }
            int t = (int) maxFace.getRect()[1];
            int b = (int) (maxFace.getRect()[1] + maxFace.getRect()[3]);
            int l = (int) maxFace.getRect()[0];
            int r = (int) (maxFace.getRect()[0] + maxFace.getRect()[2]);
            Rect rect = new Rect(l, t, r, b);
            mipsFaceFeature tmp = new mipsFaceFeature(featureIDByte, rect);
            tmp.ID = maxFace.getTrackId();
            tmp.mYaw = maxFace.getHeadpose()[2];
            tmp.mPitch = maxFace.getHeadpose()[1];
            tmp.mRoll = maxFace.getHeadpose()[0];
            if (idCropEnabled == 1) {
                Rect rectTmp = new Rect();
                rectTmp.top = (t - cropBorderWidth / 2 < 0) ? 0 : t - cropBorderWidth / 2;
                rectTmp.left = (l - cropBorderWidth / 2 < 0) ? 0 : l - cropBorderWidth / 2;
                rectTmp.bottom = (b + cropBorderWidth / 2 > yuvHeight) ? yuvHeight : b + cropBorderWidth / 2;
                rectTmp.right = (r + cropBorderWidth / 2 > yuvWidth) ? yuvWidth : r + cropBorderWidth / 2;
                tmp.mBitmapFace = crop_face(yuvFrame, rectTmp, yuvWidth, yuvHeight);
            }
            return tmp;
        }
        return null;
    }

    /**
     * Builds a feature for one given face: no width check, both pose limit sets, and maxFaceIdx
     * must be the face's position in the tracker's last list because getFaceFeature takes it.
     */
    private mipsFaceFeature buildFeatureFromFace(YMFace maxFace, int maxFaceIdx, float[] featureValue, final int age) {
        if (maxFace == null) {
            return null;
        }
        byte[] featureIDByte = null;
        float[] headPoses = maxFace.getHeadpose();
        Log.d(logTag, "max face headposes roll yaw pitch:" + Math.abs(headPoses[0]) + " , " + Math.abs(headPoses[2]) + " , " + Math.abs(headPoses[1]));
        if (Math.abs(headPoses[0]) > rollThreshold ||
                Math.abs(headPoses[2]) > yawThreshold ||
                Math.abs(headPoses[1]) > pitchThreshold) {
            return null;
        }
        if (Math.abs(maxFace.getHeadpose()[0]) > vipRollThreshold
                || Math.abs(maxFace.getHeadpose()[2]) > vipYawThreshold
                || Math.abs(maxFace.getHeadpose()[1]) > vipPitchThreshold) {
            return null;
        }
        if (age == 0) {
            if (vipVerifyEnabled == 1 && featureValue != null) {
                featureIDByte = floatArrayToByteArray(featureValue);
            } else {
                float[] featureID = faceTrack.getFaceFeature(maxFaceIdx);
                featureIDByte = floatArrayToByteArray(featureID);
            }
        }
        int t = (int) maxFace.getRect()[1];
        int b = (int) (maxFace.getRect()[1] + maxFace.getRect()[3]);
        int l = (int) maxFace.getRect()[0];
        int r = (int) (maxFace.getRect()[0] + maxFace.getRect()[2]);
        Rect rect = new Rect(l, t, r, b);
        mipsFaceFeature tmp = new mipsFaceFeature(featureIDByte, rect);
        tmp.ID = maxFace.getTrackId();
        tmp.mYaw = maxFace.getHeadpose()[2];
        tmp.mPitch = maxFace.getHeadpose()[1];
        tmp.mRoll = maxFace.getHeadpose()[0];

        if (idCropEnabled == 1) {
            Rect rectTmp = new Rect();
            rectTmp.top = (t - cropBorderWidth / 2 < 0) ? 0 : t - cropBorderWidth / 2;
            rectTmp.left = (l - cropBorderWidth / 2 < 0) ? 0 : l - cropBorderWidth / 2;
            rectTmp.bottom = (b + cropBorderWidth / 2 > yuvHeight) ? yuvHeight : b + cropBorderWidth / 2;
            rectTmp.right = (r + cropBorderWidth / 2 > yuvWidth) ? yuvWidth : r + cropBorderWidth / 2;
            tmp.mBitmapFace = crop_face(yuvFrame, rectTmp, yuvWidth, yuvHeight);
        }
        return tmp;
    }

    /**
     * ID-card variant: widest face, width check but no pose check, and the vector comes from
     * getFaceFeatureCard.
     */
    private mipsFaceFeature extractFaceFeatureCard(List<YMFace> faces, final int age) {
        if (faces != null && faces.size() > 0) {
            int i = 0;
            byte[] featureIDByte = null;
            YMFace maxFace = null;
            int maxFaceIdx = 0;
            for (i = 1; i < faces.size(); i++) {
                if (faces.get(maxFaceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                    maxFaceIdx = i;
            }
            maxFace = faces.get(maxFaceIdx);

            if (maxFace.getRect()[2] < faceWidthThreshold)
                return null;
            if (age == 0) {
                featureIDByte = floatArrayToByteArray(faceTrack.getFaceFeatureCard(maxFaceIdx));
            }
            int t = (int) maxFace.getRect()[1];
            int b = (int) (maxFace.getRect()[1] + maxFace.getRect()[3]);
            int l = (int) maxFace.getRect()[0];
            int r = (int) (maxFace.getRect()[0] + maxFace.getRect()[2]);
            Rect rect = new Rect(l, t, r, b);
            mipsFaceFeature tmp = new mipsFaceFeature(featureIDByte, rect);
            tmp.ID = maxFace.getTrackId();
            tmp.mYaw = maxFace.getHeadpose()[2];
            tmp.mPitch = maxFace.getHeadpose()[1];
            tmp.mRoll = maxFace.getHeadpose()[0];

            if (idCropEnabled == 1) {
                Rect rectTmp = new Rect();
                rectTmp.top = (t - cropBorderWidth / 2 < 0) ? 0 : t - cropBorderWidth / 2;
                rectTmp.left = (l - cropBorderWidth / 2 < 0) ? 0 : l - cropBorderWidth / 2;
                rectTmp.bottom = (b + cropBorderWidth / 2 > yuvHeight) ? yuvHeight : b + cropBorderWidth / 2;
                rectTmp.right = (r + cropBorderWidth / 2 > yuvWidth) ? yuvWidth : r + cropBorderWidth / 2;
                tmp.mBitmapFace = crop_face(yuvFrame, rectTmp, yuvWidth, yuvHeight);
            }
            return tmp;
        }
        return null;
    }

    /**
     * Tracks the frame under trackLock, then extracts from the widest face after the lock is
     * released; null for a null frame or when no face qualifies.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] yuv, int width, int height, final int age) {
        List<YMFace> faces = null;
        if (yuv == null) return null;
        trackLock.lock();
        faces = faceTrack.trackMulti(yuv, width, height);
        trackLock.unlock();

        return extractFaceFeature(faces, age);
    }

    private mipsFaceFeature getFaceFeatureFromList(List<YMFace> faces, int age) {
        return extractFaceFeature(faces, age);
    }

    private mipsFaceFeature getFaceFeatureWithFloats(List<YMFace> faces, float[] featureValue, int age) {
        return extractFaceFeatureWithFloats(faces, featureValue, age);
    }

    /**
     * Used by the frame worker; faceIdx has to point into the list of the last trackMulti.
     */
    final mipsFaceFeature getFaceFeatureFromFace(YMFace face, int faceIdx, float[] featureVal, int age) {
        return buildFeatureFromFace(face, faceIdx, featureVal, age);
    }

    /**
     * Tracks a bitmap instead of a frame and extracts with the card feature model, ignoring pose.
     */
    public mipsFaceFeature mipsGetFeatureCard(Bitmap bitmap) {
        List<YMFace> faces = null;
        trackLock.lock();
        faces = faceTrack.trackMulti(bitmap);
        trackLock.unlock();
        return extractFaceFeatureCard(faces, 0);
    }

    /**
     * Same as the age variant with age 0, so the feature vector is always computed.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] yuv, int width, int height) {
        List<YMFace> faces = null;
        if (yuv == null) return null;
        trackLock.lock();
        faces = faceTrack.trackMulti(yuv, width, height);
        trackLock.unlock();

        return extractFaceFeature(faces, 0);
    }

    /**
     * Tracks the frame, takes the widest face, runs liveness on ir_yuv with that face's rect and
     * returns its feature with mLiveness set. ir_yuv is read with the color frame's width and
     * height, so both frames must have the same size; null when no face is tracked.
     */
    private mipsFaceFeature extractFeatureWithLiveness(byte[] yuv, int width, int height, byte[] ir_yuv) {
        List<YMFace> faces = null;
        if (yuv == null) return null;
        trackLock.lock();
        faces = faceTrack.trackMulti(yuv, width, height);
        trackLock.unlock();
        int liveness = 0;
        int i = 0;
        mipsFaceFeature tmp = null;
        YMFace maxFace = null;
        if (faces.size() == 0) return null;
        int maxFaceIdx = 0;
        for (i = 1; i < faces.size(); i++) {
            if (faces.get(maxFaceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                maxFaceIdx = i;
        }
        maxFace = faces.get(maxFaceIdx);
        liveness = faceTrack.livenessDetectFrame(ir_yuv, width, height, maxFace.getRect());
        float[] feature = faceTrack.getFaceFeature(maxFaceIdx);
        byte[] iDfeature = floatArrayToByteArray(feature);
        int t = (int) maxFace.getRect()[1];
        int b = (int) (maxFace.getRect()[1] + maxFace.getRect()[3]);
        int l = (int) maxFace.getRect()[0];
        int r = (int) (maxFace.getRect()[0] + maxFace.getRect()[2]);
        Rect rect = new Rect(l, t, r, b);
        tmp = new mipsFaceFeature(iDfeature, rect);
        // ID carries the person ID here, while the other extractors store the track ID.
        tmp.ID = maxFace.getPersonId();
        tmp.mYaw = maxFace.getHeadpose()[2];
        tmp.mPitch = maxFace.getHeadpose()[1];
        tmp.mRoll = maxFace.getHeadpose()[0];
        tmp.mLiveness = liveness;
        return tmp;
    }

    /**
     * For a non-null bitmap an object always comes back: when the tracker finds no feature,
     * mfaceFeature is null and the rect is empty.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        mipsFaceFeature mipsFaceFeature = null;
        float[] faceFeature = faceTrack.getFaceFeatureFromBitmap(bitmap);
        // floatArrayToByteArray gives null for a null vector, so a bitmap without a feature yields
        // a null mfaceFeature.
        byte[] faceFeatureTmp = floatArrayToByteArray(faceFeature);

        mipsFaceFeature = new mipsFaceFeature(faceFeatureTmp, new Rect(0, 0, 0, 0));

        return mipsFaceFeature;
    }

    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap,
                                          boolean isDetectFace) {
        return mipsGetFeature(bitmap);
    }

    @Override
    public void mipsVerifyInit() {
    }

    /**
     * Returns 0.0001 when either side is missing, so callers see a score below any threshold;
     * otherwise compareFaceFeatureMix on the unpacked vectors, a score that callers compare with
     * thresholds times 100.
     */
    private float compareFeatures(byte[] featureID, byte[] faceFeature) {
        if ((null == featureID) || (null == faceFeature)) {
            Log.e(logTag, "mipsVerifyID mipsCompareFeature2  feature1 or feature2 is null");
            return 0.0001f;
        }

        return faceTrack.compareFaceFeatureMix(byteArrayToFloatArray(featureID), byteArrayToFloatArray(faceFeature));
    }

    /**
     * Same as compareFeatures but with the tracker's card comparison.
     */
    private float compareFeaturesCard(byte[] featureID, byte[] faceFeature) {
        if ((null == featureID) || (null == faceFeature)) {
            Log.e(logTag, "mipsVerifyID mipsCompareFeature2  feature1 or feature2 is null");
            return 0.0001f;
        }

        return faceTrack.compareFaceFeatureCard(byteArrayToFloatArray(featureID), byteArrayToFloatArray(faceFeature));
    }

    /**
     * Integer comparison through compareFaceFeature; 0 when either feature is missing.
     */
    private int compareFeaturesBasic(byte[] featureID, byte[] faceFeature) {
        if ((null == featureID) || (null == faceFeature)) {
            Log.e(logTag, "mipsVerifyID mipsCompareFeature2  feature1 or feature2 is null");
            return 0;
        }

        return faceTrack.compareFaceFeature(byteArrayToFloatArray(featureID), byteArrayToFloatArray(faceFeature));
    }

    /**
     * Returns -1 for a null frame, -2 when no face passes the width and pose checks, -3 when the
     * second tracking finds no face, otherwise the caller's index for a mapped person or
     * identifyPerson's raw result. The frame is tracked twice, once inside mipsGetFeature and once
     * here.
     */
    @Override
    public int mipsVerifyInFaceDB(byte[] yuv, int width, int height) {
        List<YMFace> faces = null;
        int[] face_IDs = new int[4];
        float[] face_scores = new float[4];
        if (yuv == null) return -1;
        if (mipsGetFeature(yuv, width, height) == null) {
            return -2;
        }

        faces = faceTrack.trackMulti(yuv, width, height);

        if (faces != null && faces.size() > 0) {
            int maxFaceIdx = 0;
            for (int i = 1; i < faces.size(); i++) {
                if (faces.get(maxFaceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                    maxFaceIdx = i;
            }

            // The widest face of the second tracking is identified by its index in that list.
            int persId = faceTrack.identifyPerson(maxFaceIdx);
            if (persId > 0 && userDataSource != null) {
                return userDataSource.getUserIdByPersonId(persId);
            }
            return persId;
        }
        return -3;  // -3: no face at least one
    }

    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature mfaceFeature) {
        return 0;
    }

    /**
     * Checks that the widest face in the live frame is live, then compares it with the card photo.
     * Codes: -1 missing input, -2 no face, -3 not live, -4 no card feature, 1 when the score
     * reaches similarityThreshold*100, 0 below; the score is kept for mipsGetVerifyIDScore.
     */
    public int mipsVerifyID(byte[] yuv, int width, int height, byte[] ir_yuv, Bitmap idCard) {
        int resultCode = -1;
        if ((yuv == null) || (ir_yuv == null) || (idCard == null)) {
            return -1;
        } else {
            mipsFaceFeature faceFeature = null;
            faceFeature = extractFeatureWithLiveness(yuv, width, height, ir_yuv);
            if (faceFeature == null) {
                resultCode = -2; // -2: no face in video frame
            } else if (faceFeature.mLiveness == 0) {
                resultCode = -3; // -3: no face live
                lastVerifyScore = 0.0f;
            } else {
                mipsFaceFeature cardFeature = mipsGetFeature(idCard);
                if (cardFeature == null) {
                    resultCode = -4; // -4: no face in id card
                    lastVerifyScore = 0.0f;
                } else {
                    float ret = 0.0f;
                    ret = compareFeatures(faceFeature.mfaceFeature, cardFeature.mfaceFeature);
                    lastVerifyScore = ret;
                    Log.e(logTag, "mipsVerifyID mipsCompareFeature2 ret:" + ret);
                    // With similarityThreshold 0.75 a score of 75.0 matches and 74.9 does not.
                    if (ret >= similarityThreshold * 100.0F) {
                        resultCode = 1;
                    } else {
                        resultCode = 0;
                    }
                }
            }
            return resultCode;
        }
    }

    public float mipsGetVerifyIDScore() {
        return lastVerifyScore;
    }

    /**
     * Like the infrared variant without liveness, using verifyThreshold (70 at default) and, while
     * validStateCheckMode is 0, FileUtil.getValidState. Codes: -1 missing input, -2 no face, -3 no
     * card feature, 1 match, 0 otherwise.
     */
    @Override
    public int mipsVerifyID(byte[] yuv, int width, int height, Bitmap idCard) {
        int resultCode = -1;
        boolean validSt = true;
        if ((yuv == null) || (idCard == null)) {
            return -1;
        } else {
            if (validStateCheckMode == 0) {
                validSt = FileUtil.getValidState();
            }
            mipsFaceFeature faceFeature = mipsGetFeature(yuv, width, height);
            if (faceFeature == null) {
                resultCode = -2; // -2: no face in video frame
            } else {
                mipsFaceFeature cardFeature = mipsGetFeature(idCard);
                if (cardFeature == null) {
                    resultCode = -3; // -3: no face in id card
                } else {
                    float ret = 0.0f;
                    ret = compareFeatures(faceFeature.mfaceFeature, cardFeature.mfaceFeature);
                    Log.e(logTag, "mipsCompareFeature2 ret:" + ret);
                    if (ret >= verifyThreshold * 100.0F && validSt) {
                        resultCode = 1;
                    } else {
                        resultCode = 0;
                    }
                }
            }
            return resultCode;
        }
    }

    @Override
    public int mipsDetectOneFrame(byte[] yuv, int width, int height) {
        return 0;
    }

    /**
     * Returns the score divided by 100, so 82 gives 0.82, or -1 and -2 when the ID or face feature
     * is missing.
     */
    @Override
    public float mipsVerifyID(mipsFaceFeature featureID, mipsFaceFeature faceFeature) {
        float scoreRet = 0;
        if (featureID == null || featureID.mfaceFeature == null) {
            return -1.0f;//-1: no id feature
        } else if (faceFeature == null || faceFeature.mfaceFeature == null) {
            return -2.0f;//-2: no face in video frame
        } else {
            scoreRet = compareFeatures(featureID.mfaceFeature, faceFeature.mfaceFeature);
            Log.e(logTag, "mipsVerifyID  ret : " + scoreRet);
            return scoreRet / 100.0F;
        }
    }

    /**
     * Card comparison: -1 when any feature is missing, otherwise the score divided by 100.
     */
    public float mipsVerifyIDCard(mipsFaceFeature featureID, mipsFaceFeature faceFeature) {
        float ret = 0;
        if (featureID == null || featureID.mfaceFeature == null || faceFeature == null || faceFeature.mfaceFeature == null) {
            Log.e(logTag, "mipsVerifyID because null return -1 ");
            return -1.0f;
        } else {
            ret = compareFeaturesCard(featureID.mfaceFeature, faceFeature.mfaceFeature);
            Log.e(logTag, "mipsVerifyID  ret : " + ret);
            return ret / 100.0F;
        }
    }

    /**
     * Returns the highest slot index whose liveness flag is set, or -1 when none is.
     */
    private int findLivenessFaceIdx() {
        int livenessIdx = -1;
        trackRwLock.readLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if ((faceInfos[idx] != null) && (faceInfos[idx].flgSetLiveness == 1)) {
                livenessIdx = idx;
            }
        }
        trackRwLock.readLock().unlock();
        return livenessIdx;
    }

    /**
     * Marks a liveness check as running on the slot; applyLiveness clears the mark when the result
     * is stored.
     */
    private int setLivenessDetecting(int faceIdx) {
        trackRwLock.writeLock().lock();
        if (faceIdx < 0 || faceIdx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            trackRwLock.writeLock().unlock();
            return -1;
        }
        if (faceInfos[faceIdx] == null) {
            Log.i(logTag, "update_face_rect:mFaceTrackIdIdxDB[" + faceIdx + "]: null");
            trackRwLock.writeLock().unlock();
            return -1;
        }
        faceInfos[faceIdx].livenessDetecting = 1;
        trackRwLock.writeLock().unlock();
        return 0;
    }

    /**
     * Main per-frame entry. Tracks the frame, or one blank frame after a verify-area reset,
     * matches tracked faces to slots by tracker ID, starts slots for new faces that are wide and
     * frontal enough, drops slots not seen, copies the frames and wakes the worker. Returns -1 for
     * a null frame or tracker, 1 when faces are present or something changed, else 0; maxFaces,
     * func_mask and maksOnlyFlag are not read.
     */
    @Override
    public int mipsDetectOneFrame(byte[] yuv, int width, int height, byte[] ir_yuv, int maxFaces, int func_mask, int maksOnlyFlag) {
        List<YMFace> faces = null;

        if (yuv == null || faceTrack == null) return -1;

        // The real frame is not tracked on this call; zeroFrame is kept while its area covers
        // width*height and holds zero bytes throughout.
        if (useZeroFrame == 1) {
            // track one blank frame so the tracker drops the faces it holds
            if (zeroFrame == null || (zeroFrameWidth * zeroFrameHeight) < width * height) {
                zeroFrame = new byte[width * height * 2];
                zeroFrameWidth = width;
                zeroFrameHeight = height;
                for (int i = 0; i < zeroFrame.length; i++)
                    zeroFrame[i] = 0;
            }
            trackLock.lock();
            // trackLock is held only around trackMulti, so the worker never runs its index-based
            // calls in the middle of a tracking step.
            faces = faceTrack.trackMulti(zeroFrame, width, height);
            trackLock.unlock();
            useZeroFrame = 0;
        } else {
            trackLock.lock();
            faces = faceTrack.trackMulti(yuv, width, height);
            trackLock.unlock();
        }

        // disableArray runs over every slot before matching; matched slots get flgInUse 1 below,
        // and removeUnusedFaces later empties those left at 0.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);
        detectedFaceCount = 0;
        frameWidth = width;
        frameHeight = height;
        faceFoundFlag = 0;
        // A null or empty result skips matching and frame copies, but removeUnusedFaces still runs
        // below, so slots are cleaned up on frames without faces too.
        if (faces != null && faces.size() > 0) {
            if (firstFaceLogged == 0) {
                firstFaceTime = System.currentTimeMillis();
                firstFaceLogged = 1;
                Log.e(logTag, "mipsDetectOneFrame trackMulti have faces:" + faces.size());
            }
            for (int t = 0; t < faces.size(); t++) {
                YMFace face = faces.get(t);
                int trackIdx = findTrackIndex(face.getTrackId(),
                        mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if (trackIdx >= 0) {
                    int top = (int) face.getRect()[1];
                    int bottom = (int) (face.getRect()[1] + face.getRect()[3]);
                    int left = (int) face.getRect()[0];
                    int right = (int) (face.getRect()[0] + face.getRect()[2]);
                    // A face whose verify-area check returns 0 schedules the blank frame for the
                    // next call.
                    if (checkFaceInVerifyArea(trackIdx, new Rect(left, top, right, bottom)) >= 0) {
                        useZeroFrame = 1;
                    }
                    faceInfos[trackIdx].flgInUse = 1;
                    updateFaceRect(trackIdx, face, width, height);
                    if (refreshRectEnabled == 1) {
                        faceFoundFlag = 1;
                    }
                } else if (!(face.getRect()[2] < faceWidthThreshold)) {
                    float[] headPoses = face.getHeadpose();
                    Log.d(logTag, "max face headposes yaw[水平，左负右正]:" + headPoses[2]
                            + " , headposes pitch[俯仰角，下正上负]: " + headPoses[1]
                            + " , headposes roll[倾斜角，左正右负]:" + headPoses[0]);
                    if (!(Math.abs(headPoses[0]) > rollThreshold) &&
                            !(Math.abs(headPoses[2]) > yawThreshold) &&
                            !(Math.abs(headPoses[1]) > pitchThreshold)) {
                        // getIdxInArray gives a free slot index or a negative value; with no slot
                        // the face is ignored for this frame.
                        int freeSlot = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);
                        if (freeSlot >= 0) {
                            creatFaceTrack(freeSlot, face.getTrackId());
                            updateFaceRect(freeSlot, face, width, height);
                        }
                    }
                }
            }
            detectedFaceCount++;
            faceFoundFlag = 1;
            if (faceListCaching == 0) {
                lastFaceList = faces;
            }
            // The infrared buffer grows only when too small and the color buffer is reallocated
            // whenever the area changes; both hold width*height*2 bytes, enough for an NV21 frame
            // of width*height*3/2 bytes.
            if (irFrame == null || (irWidth * irHeight) < width * height) {
                irFrame = new byte[width * height * 2];
                irWidth = width;
                irHeight = height;
            }
            if (yuvFrame == null || yuvWidth * yuvHeight != width * height) {
                yuvFrame = new byte[width * height * 2];
                yuvWidth = width;
                yuvHeight = height;
            }
            // arraycopy copies the full length of each input, so yuv and ir_yuv must be no longer
            // than the buffers and ir_yuv must not be null once faces are found.
            System.arraycopy(yuv, 0, yuvFrame, 0, yuv.length);
            System.arraycopy(ir_yuv, 0, irFrame, 0, ir_yuv.length);
            // Wakes the worker, which waits on its own thread object.
            synchronized (frameThread) {
                frameThread.notify();
            }
        }
        removeUnusedFaces();
        // Change flags are consumed only when the face state is unchanged, since the || skips the
        // call otherwise; pending flags then wait for the next call.
        if ((lastFaceState != detectedFaceCount) || (consumeChangedFlags() == 1)) {
            faceFoundFlag = 1;
        }
        lastFaceState = detectedFaceCount;

        return faceFoundFlag;
    }

    @Override
    public int mipsDetectOneFrame(byte[] yuv, int width, int height, byte[] ir_yuv, int maxFaces, int func_mask) {
        return 0;
    }

    /**
     * Color-only twin of the infrared variant with the same slot handling; irFrame is left as an
     * earlier call stored it, so the worker's liveness step works on that copy if there is one.
     * maxFaces is not read.
     */
    @Override
    public int mipsDetectOneFrame(byte[] yuv, int width, int height, int maxFaces) {

        List<YMFace> faces = null;

        if (yuv == null || faceTrack == null) return -1;

        if (useZeroFrame == 1) {
            // track one blank frame so the tracker drops the faces it holds
            if (zeroFrame == null || (zeroFrameWidth * zeroFrameHeight) < width * height) {
                zeroFrame = new byte[width * height * 2];
                zeroFrameWidth = width;
                zeroFrameHeight = height;
                for (int i = 0; i < zeroFrame.length; i++)
                    zeroFrame[i] = 0;
            }
            trackLock.lock();
            faces = faceTrack.trackMulti(zeroFrame, width, height);
            trackLock.unlock();
            useZeroFrame = 0;
        } else {
            trackLock.lock();
            faces = faceTrack.trackMulti(yuv, width, height);
            trackLock.unlock();
        }

        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);
        detectedFaceCount = 0;
        frameWidth = width;
        frameHeight = height;
        faceFoundFlag = 0;

        if (faces != null && faces.size() > 0) {
            if (firstFaceLogged == 0) {
                firstFaceTime = System.currentTimeMillis();
                firstFaceLogged = 1;
                Log.e(logTag, "mipsDetectOneFrame trackMulti have faces:" + faces.size());
            }
            for (int t = 0; t < faces.size(); t++) {
                YMFace face = faces.get(t);
                int trackIdx = findTrackIndex(face.getTrackId(),
                        mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if (trackIdx >= 0) {
                    int top = (int) face.getRect()[1];
                    int bottom = (int) (face.getRect()[1] + face.getRect()[3]);
                    int left = (int) face.getRect()[0];
                    int right = (int) (face.getRect()[0] + face.getRect()[2]);
                    if (checkFaceInVerifyArea(trackIdx, new Rect(left, top, right, bottom)) >= 0) {
                        useZeroFrame = 1;
                    }
                    faceInfos[trackIdx].flgInUse = 1;
                    updateFaceRect(trackIdx, face, width, height);
                    if (refreshRectEnabled == 1) {
                        faceFoundFlag = 1;
                    }
                } else if (!(face.getRect()[2] < faceWidthThreshold)) {
                    float[] headPoses = face.getHeadpose();
                    Log.d(logTag, "max face headposes yaw[水平，左负右正]:" + headPoses[2]
                            + " , headposes pitch[俯仰角，下正上负]: " + headPoses[1]
                            + " , headposes roll[倾斜角，左正右负]:" + headPoses[0]);
                    if (!(Math.abs(headPoses[0]) > rollThreshold) &&
                            !(Math.abs(headPoses[2]) > yawThreshold) &&
                            !(Math.abs(headPoses[1]) > pitchThreshold)) {
                        int freeSlot = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfos);
                        if (freeSlot >= 0) {
                            creatFaceTrack(freeSlot, face.getTrackId());
                            updateFaceRect(freeSlot, face, width, height);
                        }
                    }
                }
            }
            detectedFaceCount++;
            faceFoundFlag = 1;
            if (faceListCaching == 0) {
                lastFaceList = faces;
            }

            if (yuvFrame == null || yuvWidth * yuvHeight != width * height) {
                yuvFrame = new byte[width * height * 2];
                yuvWidth = width;
                yuvHeight = height;
            }

            System.arraycopy(yuv, 0, yuvFrame, 0, yuv.length);

            synchronized (frameThread) {
                frameThread.notify();
            }
        }
        removeUnusedFaces();
        if ((lastFaceState != detectedFaceCount) || (consumeChangedFlags() == 1)) {
            faceFoundFlag = 1;
        }
        lastFaceState = detectedFaceCount;

        return faceFoundFlag;
    }

    /**
     * Decodes compressed image bytes at one eighth of each side, so 640x480 gives 80x60; null when
     * decoding fails. The soft reference is read at once and adds no caching.
     */
    public static Bitmap byteToBitmap(byte[] mFaceBitmap) {
        Bitmap bitmap = null;
        ByteArrayInputStream inStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        inStream = new ByteArrayInputStream(mFaceBitmap);
        SoftReference<Bitmap> softRefbitmap = new SoftReference<>(BitmapFactory.decodeStream(
                inStream, null, options));
        bitmap = softRefbitmap.get();
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Packs each float as 4 little-endian bytes, 128 floats giving 512 bytes; null stays null, and
     * byteArrayToFloatArray reverses it.
     */
    public static byte[] floatArrayToByteArray(float[] params) {
        byte[] ret = null;
        if (null != params) {
            ByteBuffer buf = ByteBuffer.allocate(Float.SIZE / 8 * params.length).order(ByteOrder.LITTLE_ENDIAN);
            for (float para : params)
                buf.putFloat(para);
            ret = buf.array();
        }
        return ret;
    }

    /**
     * Reads length/4 little-endian floats and ignores leftover bytes: 10 bytes give 2 floats.
     */
    public static float[] byteArrayToFloatArray(byte[] params) {
        float[] ret = null;
        if (null != params) {
            final int size = params.length;
            FloatBuffer buf = ByteBuffer.wrap(params, 0, size).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            ret = new float[size / 4];
            buf.get(ret, 0, ret.length);
        }
        return ret;
    }

    /**
     * Modes other than 0 and 1 do nothing; the result is always 0, whatever the tracker did.
     */
    int livenessDetectByMode(int livnessIdx) {
        if (livenessMode == 0) {
            faceTrack.livenessDetect(livnessIdx);
        } else if (livenessMode == 1) {
            faceTrack.livenessDetectInfrared(livnessIdx);
        }
        return 0;
    }

    /**
     * Crops a face from an NV21 frame into a bitmap. The rect is clamped to the frame in place, so
     * ptFI.faceRect itself changes, and its edges are then widened to even values because each
     * chroma pair covers a 2x2 block of pixels.
     */
    private Bitmap cropFaceFromNv21(byte[] nv21, FaceInfo ptFI, int width, int height) {
        int faceW = 0;
        int faceH = 0;
        int addrBaseSrc = 0;
        int addrBaseDst = 0;

        // An empty or inverted rect gives null before any clamping.
        if (ptFI.faceRect.left >= ptFI.faceRect.right || ptFI.faceRect.top >= ptFI.faceRect.bottom) {
            return null;
        }
        if (null == nv21) {
            return null;
        }
        Rect rectFace = ptFI.faceRect;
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
        // align the crop to even coordinates for the NV21 chroma plane
        int alignedLeft = rectFace.left / 2 * 2;
        // Left and top round down and right and bottom round up: 101..201 by 51..150 becomes
        // 100..202 by 50..150, a 102x100 crop.
        int alignedRight = (rectFace.right + 1) / 2 * 2;
        int alignedTop = rectFace.top / 2 * 2;
        int alignedBottom = (rectFace.bottom + 1) / 2 * 2;
        faceW = alignedRight - alignedLeft;
        faceH = alignedBottom - alignedTop;

        // Both sizes assume 2 bytes per pixel; the checks in each loop return null before a copy
        // could run past either buffer.
        int sizeSrc = width * height * 2;
        int sizeDst = faceW * faceH * 2;
        byte[] faceNV21 = new byte[faceW * faceH * 2];

        addrBaseSrc = alignedTop * width + alignedLeft;
        addrBaseDst = 0;
        // Copies faceH luma rows of faceW bytes, stepping the source by one frame row and the
        // destination by one crop row.
        for (int i = 0; i < faceH; i++) {
            if (addrBaseSrc > sizeSrc || addrBaseSrc + faceW > sizeSrc || addrBaseDst > sizeDst || addrBaseDst + faceW > sizeDst) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + faceW + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(nv21, addrBaseSrc, faceNV21, addrBaseDst, faceW);
            addrBaseSrc += width;
            addrBaseDst += faceW;
        }

        // The interleaved chroma plane starts after width*height luma bytes; its row alignedTop/2
        // matches the crop's first row, faceW bytes hold faceW/2 pairs, and these rows follow the
        // crop's luma.
        addrBaseSrc = height * width + alignedTop / 2 * width + alignedLeft;
        addrBaseDst = (faceW * faceH);
        for (int i = 0; i < faceH / 2; i++) {
            if (addrBaseSrc > sizeSrc || addrBaseSrc + faceW > sizeSrc || addrBaseDst > sizeDst || addrBaseDst + faceW > sizeDst) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + faceW + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(nv21, addrBaseSrc, faceNV21, addrBaseDst, faceW);
            addrBaseSrc += width;
            addrBaseDst += faceW;
        }

        return ColorConvertUtil.nv21ToBitmap(faceNV21, faceW, faceH);
    }

    /**
     * Writes the bitmap as fileName.png under external storage, deleting a file of that name
     * first; errors are only printed.
     */
    private void saveBitmapPng(Bitmap bm, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName + ".png");
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same NV21 crop as cropFaceFromNv21 for a plain Rect, also clamped in place, so the caller's
     * rect changes.
     */
    @Override
    public Bitmap crop_face(byte[] nv21, Rect rectFace,
                            int width, int height) {
        int faceW = 0;
        int faceH = 0;
        int addrBaseSrc = 0;
        int addrBaseDst = 0;

        if (rectFace.left >= rectFace.right || rectFace.top >= rectFace.bottom) {
            return null;
        }

        if (null == nv21) {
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
        // align the crop to even coordinates for the NV21 chroma plane
        int alignedLeft = rectFace.left / 2 * 2;
        // Rect 0..349 by 10..359 becomes 0..350 by 10..360, a 350x350 crop.
        int alignedRight = (rectFace.right + 1) / 2 * 2;
        int alignedTop = rectFace.top / 2 * 2;
        int alignedBottom = (rectFace.bottom + 1) / 2 * 2;
        faceW = alignedRight - alignedLeft;
        faceH = alignedBottom - alignedTop;

        int sizeSrc = width * height * 2;
        int sizeDst = faceW * faceH * 2;
        byte[] faceNV21 = new byte[faceW * faceH * 2];

        // The source offset starts at row alignedTop, column alignedLeft of the luma plane.
        addrBaseSrc = alignedTop * width + alignedLeft;
        addrBaseDst = 0;
        Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " ,sizeSrc:" + sizeSrc + " ,sizeDst:" + sizeDst
                + " ,dstHeight:" + faceH + ",srcWidth:" + width + " ,dstWidth:" + faceW);
        for (int i = 0; i < faceH; i++) {
            if (addrBaseSrc > sizeSrc || addrBaseSrc + faceW > sizeSrc
                    || addrBaseDst > sizeDst || addrBaseDst + faceW > sizeDst) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + faceW + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(nv21, addrBaseSrc, faceNV21, addrBaseDst, faceW);
            addrBaseSrc += width;
            addrBaseDst += faceW;
        }
        // Chroma rows begin at row alignedTop/2 of the plane that follows the luma bytes.
        addrBaseSrc = height * width + alignedTop / 2 * width + alignedLeft;
        addrBaseDst = (faceW * faceH);
        for (int i = 0; i < faceH / 2; i++) {
            if (addrBaseSrc > sizeSrc || addrBaseSrc + faceW > sizeSrc
                    || addrBaseDst > sizeDst || addrBaseDst + faceW > sizeDst) {
                Log.e(logTag, "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + faceW + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e(logTag, "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(nv21, addrBaseSrc, faceNV21, addrBaseDst, faceW);
            addrBaseSrc += width;
            addrBaseDst += faceW;
        }

        return ColorConvertUtil.nv21ToBitmap(faceNV21, faceW, faceH);
    }

    /**
     * Writes message as name.txt under external storage with the platform's default charset,
     * deleting a file of that name first.
     */
    private void saveTextFile(String message, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name + ".txt");
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(message.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the tracker album and then the user table under dbLock. Returns -1 without a tracker,
     * the tracker's code if resetAlbum fails, 1 when both are cleared, -2 when the table delete
     * fails, and 0 when there is no user table.
     */
    @Override
    public int deleteAllFaceFrDB(Context context) {
        int ret = -1;
        dbLock.lock();
        if (faceTrack != null) {
            ret = faceTrack.resetAlbum();
            if (ret == 0) {
                if (userDataSource != null) {
                    if (true == userDataSource.deleteAllUser()) {
                        ret = 1;
                    } else {
                        ret = -2;
                    }
                }
            }
        }
        dbLock.unlock();
        return ret;
    }

    /**
     * Copies srcFile to dstFile in 1444-byte chunks when the source exists; errors are printed,
     * not returned.
     */
    private void copyFile(String srcFile, String dstFile) {
        int numBytes = 0;
        int fileBytes = 0;
        try {
            if ((new File(srcFile)).exists()) {
                InputStream inStream = new FileInputStream(srcFile); //读入原文件
                FileOutputStream fs = new FileOutputStream(dstFile);
                byte[] buffer = new byte[1444];
                while ((numBytes = inStream.read(buffer)) != -1) {
                    fileBytes += numBytes;
                    fs.write(buffer, 0, numBytes);
                }
                inStream.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * Deletes one person by caller index: the user row gives the tracker person ID, deletePerson
     * removes it, and only on 0 is the row deleted and that result returned. -1 for a negative
     * index or unknown user, the tracker's code when deletion fails; dbLock is released on each
     * return path.
     */
    @Override
    public int deleteOneFaceFrDB(Context context, int idxInFaceDB) {
        int ret = -1;
        dbLock.lock();
        if (idxInFaceDB < 0) {
            dbLock.unlock();
            return -1;
        }
        if (userDataSource != null) {
            User user = userDataSource.getUserByUserId(String.valueOf(idxInFaceDB));
            if (user != null) {
                Log.e(logTag, "delete person :" + user.getUser_id() + ",personId:" + user.getPersonId());
                ret = faceTrack.deletePerson(Integer.parseInt(user.getPersonId()));
                if (ret == 0) {
                    dbLock.unlock();
                    return userDataSource.deleteByUserId(user.getUser_id());
                }
            }
        }
        dbLock.unlock();
        return ret;
    }

    /**
     * Returns the tracker's quality for the widest face in the picture without dividing by 10; -1
     * for a null path, -2 for an undecodable file, -3 when no face is found.
     */
    public int verifyQualityVipImage(Context context, String imagePathFile) {
        Bitmap sourceBitmapFace = null;
        if (imagePathFile == null) {
            Log.i(logTag, "erro file:" + imagePathFile);
            return -1;
        }
        sourceBitmapFace = BitmapFactory.decodeFile(imagePathFile);
        Log.i(logTag, "read file:" + imagePathFile);
        if (sourceBitmapFace == null) {
            Log.i(logTag, "erro file decode:" + imagePathFile);
            return -2;
        }

        List<YMFace> faces = null;
        trackLock.lock();
        faces = faceTrack.detectMultiBitmap(sourceBitmapFace);
        trackLock.unlock();
        int faceIdx = 0;
        if (faces == null) {
            Log.i(logTag, "faces == null");
            return -3;
        } else if (faces.size() <= 0) {
            Log.i(logTag, "faces.size <= 0:" + faces.size());
            return -3;
        }
        for (int i = 1; i < faces.size(); i++) {
            if (faces.get(faceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                faceIdx = i;
        }
        return faceTrack.getFaceQuality(faceIdx);
    }

    /**
     * Picks the best picture for enrolment among the paths and returns its index, or -1 when the
     * array is null or no picture qualifies.
     */
    @Override
    public int verifyVipImage(String[] imagePathArrayFile, int maxImageToBeUsedForVip) {
        int bestImageIdx = -1;// index of the best image, -1 if none passed
        float faceSelectedWeight = 0.000001f;
        List<YMFace> faces = null;
        if (imagePathArrayFile == null) {
            Log.i(logTag, "imagePath is null");
            return -1;
        }
        // Only the first min(length, maxImageToBeUsedForVip) paths are tried: 5 paths with a limit
        // of 3 try indices 0 to 2.
        int imgNums = imagePathArrayFile.length < maxImageToBeUsedForVip ? imagePathArrayFile.length : maxImageToBeUsedForVip;
        for (int i = 0; i < imgNums; i++) {
            if (imagePathArrayFile[i] == null) {
                Log.i(logTag, "imagePath[" + i + "]=null");
                continue;
            }
            Log.i(logTag, imagePathArrayFile[i]);
            Bitmap sourceBitmapFace = BitmapFactory.decodeFile(imagePathArrayFile[i]);
            if (sourceBitmapFace == null) {
                Log.i(logTag, "sourceBitmapFace == null " + i);
                continue;
            }
            if ((sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight())
                    > (picMaxWidth * picMaxHeight)) {
                Log.i(logTag, "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "
                        + picMaxWidth + "*" + picMaxHeight + " pic:" + i);
                continue;
            }

            if (faces != null) {
                faces.clear();
            }
            trackLock.lock();
            faces = faceTrack.detectMultiBitmap(sourceBitmapFace);
            trackLock.unlock();
            if (faces == null) {
                Log.i(logTag, "faces == null " + i);
                continue;
            } else if (faces.size() <= 0) {
                Log.i(logTag, "faces.length <= 0 " + i);
                continue;
            }
            float faceScore = 0.001f;
            int faceVerifyPassCnt = 0;
            int faceSelected = -1;
            // Counts faces whose quality divided by 10 reaches verifyScoreThreshold and remembers
            // the last one.
            for (int faceIdx = 0; faceIdx < faces.size(); faceIdx++) {
                float faceQuality = faceTrack.getFaceQuality(faceIdx) / 10.0F;
                Log.i(logTag, "faces.mScore " + faceQuality);
                if (faceQuality >= verifyScoreThreshold) {
                    faceScore = faceQuality;
                    faceVerifyPassCnt++;
                    faceSelected = faceIdx;
                }
            }
            // only images with exactly one good face qualify
            if (faceVerifyPassCnt == 1 && faceSelected >= 0) {
                YMFace maxFace = faces.get(faceSelected);
                float[] headPoses = maxFace.getHeadpose();
                Log.d(logTag, "max face headposes roll yaw pitch:" + Math.abs(headPoses[0]) + " , " + Math.abs(headPoses[2]) + " , " + Math.abs(headPoses[1]));
                // The single good face must also be within the picture pose limits and at least
                // picFaceWidthThreshold wide, and its score must beat the best so far strictly, so
                // of two equal scores the earlier picture wins; the starting weight 0.000001 lets
                // any positive score win.
                if (!(Math.abs(headPoses[0]) > picRollThreshold)
                        && !(Math.abs(headPoses[2]) > picYawThreshold)
                        && !(Math.abs(headPoses[1]) > picPitchThreshold)
                        && !(maxFace.getRect()[2] < picFaceWidthThreshold)
                        && faceSelectedWeight < faceScore) {
                    bestImageIdx = i;
                    faceSelectedWeight = faceScore;
                }
            } else {
                Log.i(logTag, "faceVerifyPassCnt: " + faceVerifyPassCnt);
            }
        }

        if (faces != null) {
            faces.clear();
        }
        return bestImageIdx;
    }

    /**
     * Copies the current picture limits into the result so callers see what the faces were checked
     * against.
     */
    private void applyVerifyThresholds(mipsFaceVerifyInfo mipsFaceVerifyInfo) {
        if (mipsFaceVerifyInfo != null) {
            mipsFaceVerifyInfo.PIC_FACE_WIDTH_THRESHOLD = picFaceWidthThreshold;
            mipsFaceVerifyInfo.PIC_SCORE_THRESHOLD = verifyScoreThreshold;
            mipsFaceVerifyInfo.PIC_ROLL_THRESHOLD = picRollThreshold;
            mipsFaceVerifyInfo.PIC_YAW_THRESHOLD = picYawThreshold;
            mipsFaceVerifyInfo.PIC_PITCH_THRESHOLD = picPitchThreshold;
            mipsFaceVerifyInfo.PIC_RESOLUTION_X_THRESHOLD = picMaxWidth;
            mipsFaceVerifyInfo.PIC_RESOLUTION_Y_THRESHOLD = picMaxHeight;
        }
    }

    /**
     * Checks one enrolment picture and reports every face. A picture over the pixel limit gives
     * one entry with score -1 and the resolution error; no face gives HAVE_NO_FACE_ERR with
     * faceCnt 0.
     */
    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap sourceBitmapFace) {
        long t = System.currentTimeMillis();
        List<YMFace> faces = null;
        mipsFaceVerifyInfo mipsFaceVerifyInfo = null;
        if (sourceBitmapFace == null) {
            Log.i(logTag, "sourceBitmapFace == null ");
            return null;
        }
        mipsFaceVerifyInfo = new mipsFaceVerifyInfo();
        applyVerifyThresholds(mipsFaceVerifyInfo);
        int bitmapWidth = sourceBitmapFace.getWidth();
        int bitmapHeight = sourceBitmapFace.getHeight();
        if (bitmapWidth * bitmapHeight > picMaxWidth * picMaxHeight) {
            List<mipsFaceDetailedInfo> infoList = new ArrayList<mipsFaceDetailedInfo>();
            mipsFaceVerifyInfo.infoList = infoList;
            if ((infoList) != null) {
                mipsFaceDetailedInfo info = new mipsFaceDetailedInfo(-1.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                        bitmapWidth, bitmapHeight,
                        mipsResultCode.PIC_RESOLUTION_OUT_OF_RANGE_ERR, null);
                infoList.add(info);
                mipsFaceVerifyInfo.resultCode = mipsResultCode.PIC_RESOLUTION_OUT_OF_RANGE_ERR;
            }
            return mipsFaceVerifyInfo;
        }
        trackLock.lock();
        faces = faceTrack.detectMultiBitmap(sourceBitmapFace);
        trackLock.unlock();
        if (faces != null && faces.size() > 0) {
            int bestIdx = -1;
            int maxFaceSize = 0;

            List<mipsFaceDetailedInfo> infoList = new ArrayList<mipsFaceDetailedInfo>();

            mipsFaceVerifyInfo.infoList = infoList;
            for (int i = 0; i < faces.size(); i++) {
                YMFace face = faces.get(i);

                if (((infoList) != null) && (face != null)) {

                    float[] headPoses = face.getHeadpose();
                    float roll = headPoses[0];
                    float yaw = headPoses[2];
                    float pitch = headPoses[1];
                    float face_width = face.getRect()[2];
                    float score = faceTrack.getFaceQuality(i) / 10.0F;

                    int ret = 0;

                    // Only the first failing check is recorded, in the order width, quality, roll,
                    // yaw, pitch; a face passing all of them keeps ret 0.
                    if (face_width < picFaceWidthThreshold) {
                        Log.i(logTag, "face width error , width :" + face_width
                                + " , threshold: " + picFaceWidthThreshold
                                + " , face size: " + faces.size());
                        ret = mipsResultCode.FACE_WIDTH_OUT_OF_THRESHOLD_ERR;
                    } else if (score < verifyScoreThreshold) {
                        Log.i(logTag, "face score error , score :" + score
                                + " , threshold: " + verifyScoreThreshold
                                + " , face size: " + faces.size());
                        ret = mipsResultCode.FACE_SCORE_OUT_OF_THRESHOLD_ERR;
                    } else if (Math.abs(roll) > picRollThreshold) {
                        Log.i(logTag, "face Roll rect error , value :" + roll
                                + " , threshold: " + picRollThreshold
                                + " , face size: " + faces.size());
                        ret = mipsResultCode.FACE_ROLL_OUT_OF_THRESHOLD_ERR;
                    } else if (Math.abs(yaw) > picYawThreshold) {
                        Log.i(logTag, "face Yaw rect error , value :" + yaw
                                + " , threshold: " + picYawThreshold
                                + " , face size: " + faces.size());
                        ret = mipsResultCode.FACE_YAW_OUT_OF_THRESHOLD_ERR;
                    } else if (Math.abs(pitch) > picPitchThreshold) {
                        Log.i(logTag, "face Pitch rect error , value :" + headPoses[1]
                                + " , threshold: " + picPitchThreshold
                                + " , face size: " + faces.size());
                        ret = mipsResultCode.FACE_PITCH_OUT_OF_THRESHOLD_ERR;
                    }

                    int t_t = (int) face.getRect()[1];
                    int t_b = (int) (face.getRect()[1] + face.getRect()[3]);
                    int t_l = (int) face.getRect()[0];
                    int t_r = (int) (face.getRect()[0] + face.getRect()[2]);

                    infoList.add(new mipsFaceDetailedInfo(score, yaw,
                            pitch, roll, face_width,
                            bitmapWidth,
                            bitmapHeight,
                            ret, new Rect(t_l, t_t, t_r, t_b)));

                    //found the biggest face, then take its result
                    if (face_width > maxFaceSize) {
                        maxFaceSize = (int) face_width;
                        bestIdx = i;
                    }

                    // With one face its own code is the result; otherwise the result follows the
                    // widest face seen so far, ties keeping the earlier face, and is rewritten as
                    // the loop goes on.
                    if (faces.size() == 1) {
                        mipsFaceVerifyInfo.resultCode = ret;
                    } else if (infoList.size() >= bestIdx) {
                        mipsFaceVerifyInfo.resultCode =
                                mipsFaceVerifyInfo.infoList.get(bestIdx).ret;
                    }
                }
            }
            mipsFaceVerifyInfo.faceCnt = faces.size();
            if (faces != null) {
                faces.clear();
            }
            t = System.currentTimeMillis();
            return mipsFaceVerifyInfo;
        } else {
            Log.i(logTag, "faces == null or faces size is <= 0");
            mipsFaceVerifyInfo.faceCnt = 0;
            mipsFaceVerifyInfo.resultCode = mipsResultCode.HAVE_NO_FACE_ERR;
            return mipsFaceVerifyInfo;//face detect failed
        }
    }

    /**
     * Adds the picture's feature to the album without a user row; -1 null path, -2 undecodable
     * file, -4 no feature, otherwise addPerson's result.
     */
    private int addFaceFromFile(Context context, String imagePathFile) {
        Bitmap fg_bitmap = null;
        if (imagePathFile == null) {
            Log.i(logTag, "erro file:" + imagePathFile);
            return -1;
        }
        fg_bitmap = BitmapFactory.decodeFile(imagePathFile);
        if (fg_bitmap == null) {
            Log.i(logTag, "erro file decode:" + imagePathFile);
            return -2;
        }

        float[] faceFeature = faceTrack.getFaceFeatureFromBitmap(fg_bitmap);
        if (faceFeature == null) {
            return -4;
        }

        return faceTrack.addPerson(faceFeature);
    }

    /**
     * Enrols one picture. Order: album capacity, bitmap, name, resolution, index, face checks,
     * then feature and user row. Returns 0 on success, a mipsResultCode error for capacity,
     * resolution or face checks, -1 with no bitmap, -3 for a negative index or no feature, and -9
     * when the person or user row cannot be added.
     */
    @Override
    public int addOneFaceToDB(Context context, mipsFaceVipDB mipsFaceVipDB) {
        int rejectCode = -1;
        Bitmap fg_bitmap = null;
        int faceIdx = -1;
        float[] faceFeature = null;
        List<YMFace> faces = null;
        boolean isFromBitMap = false;
        int faceWidthL = 0;
        String name = "";
        long t = System.currentTimeMillis();
        // With the default maxDbFaceNum, an album of 20000 persons refuses any further picture.
        if (mipsGetDbFaceCnt() >= maxDbFaceNum) {
            return mipsResultCode.USER_CNT_OUT_OF_RANGE_ERR;
        }
        // isFromBitMap is true when the bitmap is decoded here, and only then is it recycled on
        // the early returns, leaving a bitmap handed in by the caller alone.
        if (mipsFaceVipDB.sourceBitmapFace == null) {
            isFromBitMap = true;
            fg_bitmap = BitmapFactory.decodeFile(mipsFaceVipDB.imagePath);
        } else {
            fg_bitmap = mipsFaceVipDB.sourceBitmapFace;
        }
        if (fg_bitmap == null) {
            Log.i(logTag, "erro file:" + mipsFaceVipDB.imagePath);
            return -1;
        }
        // The stored name is the file name without directory and extension, so front_view.jpg
        // gives front_view; a file name without an extension is taken whole. Without a file, the
        // index itself is the name.
        if (FileUtil.fileIsExists(mipsFaceVipDB.imagePath)) {
            name = FileUtil.getFileNameStem(mipsFaceVipDB.imagePath);
        } else {
            name = String.valueOf(mipsFaceVipDB.idxInFaceDB);
        }
        Log.i(logTag, " addOneFaceToDB path：" + mipsFaceVipDB.imagePath + ",name:" + name);
        if ((fg_bitmap.getWidth() * fg_bitmap.getHeight())
                > (picMaxWidth * picMaxHeight)) {
            Log.i(logTag, "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "
                    + picMaxWidth + "*" + picMaxHeight);
            if (isFromBitMap && (fg_bitmap != null)) {
                fg_bitmap.recycle();
                fg_bitmap = null;
            }
            return mipsResultCode.PIC_RESOLUTION_OUT_OF_RANGE_ERR;
        }

        if (mipsFaceVipDB.idxInFaceDB < 0) {
            Log.i(logTag, "idxInFaceDB < 0:" + mipsFaceVipDB.idxInFaceDB);
            if (isFromBitMap && (fg_bitmap != null)) {
                fg_bitmap.recycle();
                fg_bitmap = null;
            }
            return -3;
        }

        // trackLock covers detection and the quality queries below, because those take face
        // indices into this detection.
        trackLock.lock();
        faces = faceTrack.detectMultiBitmap(fg_bitmap);
        if (faces == null) {
            trackLock.unlock();
            Log.i(logTag, "faces == null");
            if (isFromBitMap && (fg_bitmap != null)) {
                fg_bitmap.recycle();
                fg_bitmap = null;
            }
            return mipsResultCode.HAVE_NO_FACE_ERR;
        } else if (faces.size() <= 0) {
            trackLock.unlock();
            Log.i(logTag, "faces.length <= 0:" + faces.size());
            if (isFromBitMap && (fg_bitmap != null)) {
                fg_bitmap.recycle();
                fg_bitmap = null;
            }
            return mipsResultCode.DETECTED_FACE_ERR;
        }
        // Each face is checked in the order width, quality, roll, yaw, pitch; among faces that
        // pass all checks the widest is kept, only a strictly wider one replacing it.
        for (int i = 0; i < faces.size(); i++) {
            YMFace face = faces.get(i);
            float[] headPoses = face.getHeadpose();
            float roll = headPoses[0];
            float yaw = headPoses[2];
            float pitch = headPoses[1];
            float face_width = face.getRect()[2];
            float face_score = faceTrack.getFaceQuality(i) / 10.0F;
            String detailStr = name + "  , score :" + face_score + "  , width :" + face_width + "  , pitch :" + pitch + "  ,  yaw :" + yaw + "  , roll :" + roll;
            Log.d(logTag, "addOneFaceToDB :" + detailStr);

            if (face_width < picFaceWidthThreshold) {
                rejectCode = mipsResultCode.FACE_WIDTH_OUT_OF_THRESHOLD_ERR;
                Log.i(logTag, "face width error , width :" + face_width
                        + " , threshold: " + picFaceWidthThreshold
                        + " , face size: " + faces.size() + ", face (" + i + ")");
            } else if (face_score < verifyScoreThreshold) {
                rejectCode = mipsResultCode.FACE_SCORE_OUT_OF_THRESHOLD_ERR;
                Log.i(logTag, "face score error , score :" + face_score
                        + " , threshold: " + verifyScoreThreshold
                        + " , face size: " + faces.size() + ", face (" + i + ")");
            } else if (Math.abs(roll) > picRollThreshold) {
                rejectCode = mipsResultCode.FACE_ROLL_OUT_OF_THRESHOLD_ERR;
                Log.i(logTag, "face Roll rect error , value :" + roll
                        + " , threshold: " + picRollThreshold
                        + " , face size: " + faces.size() + ", face (" + i + ")");
            } else if (Math.abs(yaw) > picYawThreshold) {
                rejectCode = mipsResultCode.FACE_YAW_OUT_OF_THRESHOLD_ERR;
                Log.i(logTag, "face Yaw rect error , value :" + yaw
                        + " , threshold: " + picYawThreshold
                        + " , face size: " + faces.size() + ", face (" + i + ")");
            } else if (Math.abs(pitch) > picPitchThreshold) {
                rejectCode = mipsResultCode.FACE_PITCH_OUT_OF_THRESHOLD_ERR;
                Log.i(logTag, "face Pitch rect error , value :" + pitch
                        + " , threshold: " + picPitchThreshold
                        + " , face size: " + faces.size() + ", face (" + i + ")");
            } else {
                Log.i(logTag, "faces.get(j).getRect().width(): " + face_width
                        + " , tmp_facewidth:" + faceWidthL);
                if (face_width > faceWidthL) {
                    faceWidthL = (int) face_width;
                    faceIdx = i;
                }
            }
        }
        trackLock.unlock();
        // rejectCode holds the code of the last rejected face and is returned only when no face
        // passed.
        if (faceIdx < 0) {
            Log.i(logTag, "addOneFaceToDB erro: face width or rect degree out of range");
            if (isFromBitMap && (fg_bitmap != null)) {
                fg_bitmap.recycle();
                fg_bitmap = null;
            }
            return rejectCode;
        }

        // The feature is taken from the whole bitmap; faceIdx only decides whether enrolment goes
        // ahead.
        faceFeature = faceTrack.getFaceFeatureFromBitmap(fg_bitmap);
        if (faceFeature == null) {
            return -3;
        }
        int personId = faceTrack.addPerson(faceFeature);

        Log.i(logTag, "addOneFaceToDB personId: " + personId);
        // The user row links the caller's index to the tracker's person ID under the derived name.
        if ((personId >= 0) && (userDataSource != null)) {
            User user = new User(String.valueOf(mipsFaceVipDB.idxInFaceDB),
                    String.valueOf(personId), name);
            if (userDataSource.insert(user) < 0L) {
                return -9; // -9: upload failed
            }
            return 0;
        }
        return -9;
    }

    /**
     * Enrols the widest face of a picture by its detection index, without a user row; -1 null
     * path, -2 undecodable file, -3 no face, -4 too narrow or turned too far, else addPerson's
     * result.
     */
    private int addFaceFromImageIndex(Context context, String imagePathFile) {
        Bitmap sourceBitmapFace = null;
        if (imagePathFile == null) {
            Log.i(logTag, "erro file:" + imagePathFile);
            return -1;
        }
        sourceBitmapFace = BitmapFactory.decodeFile(imagePathFile);
        Log.i(logTag, "read file:" + imagePathFile);
        if (sourceBitmapFace == null) {
            Log.i(logTag, "erro file decode:" + imagePathFile);
            return -2;
        }

        List<YMFace> faces = null;
        trackLock.lock();
        faces = faceTrack.detectMultiBitmap(sourceBitmapFace);
        trackLock.unlock();
        int faceIdx = 0;

        if (faces == null) {
            Log.i(logTag, "faces == null");
            return -3;
        } else if (faces.size() <= 0) {
            Log.i(logTag, "faces.size <= 0:" + faces.size());
            return -3;
        }
        for (int i = 1; i < faces.size(); i++) {
            if (faces.get(faceIdx).getRect()[2] <= faces.get(i).getRect()[2])
                faceIdx = i;
        }
        YMFace maxFace = faces.get(faceIdx);
        float[] headPoses = maxFace.getHeadpose();
        float face_width = maxFace.getRect()[2];
        if (face_width < picFaceWidthThreshold || Math.abs(headPoses[0]) > picRollThreshold ||
                Math.abs(headPoses[2]) > picYawThreshold ||
                Math.abs(headPoses[1]) > picPitchThreshold) {
            Log.i(logTag, "addOneFaceToDB erro: idx < 0");
            return -4;
        }
        return faceTrack.addPerson(faceIdx);
    }

    /**
     * Enrols a packed feature vector. Returns the caller's index on success, -1 for a null
     * feature, -2 for a negative index, -4 when the tracker refuses or there is no user table; the
     * row has no name and its insert result is not checked.
     */
    @Override
    public int addOneFaceToDB(Context context, byte[] vipFeature, int idxInFaceDB) {
        int ret;
        float[] faceFeature;
        if (vipFeature == null) {
            return -1;
        }
        if (idxInFaceDB < 0) {
            Log.i(logTag, "idxInFaceDB < 0:" + idxInFaceDB);
            return -2;
        }

        faceFeature = byteArrayToFloatArray(vipFeature);
        if (faceFeature == null) {
            return -3;
        }
        ret = faceTrack.addPerson(faceFeature);
        if ((ret >= 0) && (userDataSource != null)) {
            User user = new User(String.valueOf(idxInFaceDB),
                    String.valueOf(ret), null);
            userDataSource.insert(user);
            ret = idxInFaceDB;
        } else {
            ret = -4;
        }

        return ret;
    }

    /**
     * Replaces the album feature of an existing person with one from a new picture, mapping the
     * caller's index to the tracker person ID through the user table. -1 missing input, -2
     * negative index or undecodable file, -3 no feature, -4 no mapping, else updatePerson's code.
     */
    public int updateOneFaceInDB(Context context, mipsFaceVipDB mipsFaceVipDB) {
        Bitmap fg_bitmap = null;
        float[] faceFeature = null;
        if (mipsFaceVipDB == null) {
            Log.i(logTag, "mipsFaceVipDB is null");
            return -1;
        }
        if (mipsFaceVipDB.imagePath == null) {
            Log.i(logTag, "mipsFaceVipDB imagePath is null");
            return -1;
        }
        if (mipsFaceVipDB.idxInFaceDB < 0) {
            Log.i(logTag, "mipsFaceVipDB idxInFaceDB < 0:" + mipsFaceVipDB.idxInFaceDB);
            return -2;
        }
        fg_bitmap = BitmapFactory.decodeFile(mipsFaceVipDB.imagePath);
        if (fg_bitmap == null) {
            Log.i(logTag, "erro file decode:" + mipsFaceVipDB.imagePath);
            return -2;
        }
        faceFeature = faceTrack.getFaceFeatureFromBitmap(fg_bitmap);
        if (faceFeature == null) {
            return -3;
        }
        if (userDataSource != null) {
            User user = userDataSource.getUserByUserId(String.valueOf(mipsFaceVipDB.idxInFaceDB));
            if (user != null) {
                return faceTrack.updatePerson(Integer.parseInt(user.getPersonId()), faceFeature);
            }
        }
        return -4;
    }

    /**
     * Feature-vector variant: -1 for a null vector, -4 when the index has no user row, else
     * updatePerson's code.
     */
    public int updateOneFaceInDB(Context context, int idxInFaceDB, byte[] vipFeature) {
        float[] faceFeature = null;
        if (vipFeature == null) {
            return -1;
        }
        faceFeature = byteArrayToFloatArray(vipFeature);
        if (faceFeature == null) {
            return -2;
        }
        if (userDataSource != null) {
            User user = userDataSource.getUserByUserId(String.valueOf(idxInFaceDB));
            if (user != null) {
                return faceTrack.updatePerson(Integer.parseInt(user.getPersonId()), faceFeature);
            }
        }
        return -4;
    }

    /**
     * Returns the slot array itself, whose entries change and become null as frames are processed.
     */
    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfos;
    }

    /**
     * 0 or 1 after each detect call, as set there.
     */
    @Override
    public int mipsGetFaceCnt() {
        return detectedFaceCount;
    }

    /**
     * Album size from the tracker, 0 before mipsInit or after mipsUninit.
     */
    @Override
    public int mipsGetDbFaceCnt() {
        int ret = 0;
        if (faceTrack != null) {
            ret = faceTrack.getAlbumSize();
        }
        return ret;
    }

    @Override
    public Bitmap[] mipsGetFaceBitmap() {
        return faceBitmaps;
    }

    /**
     * Only absolute values are compared, so a limit of 30 accepts roll from -30 to 30.
     */
    @Override
    public void mipsSetRollAngle(float rollAngle) {
        rollThreshold = rollAngle;
        negRollThreshold = -rollAngle;
    }

    @Override
    public float mipsGetRollAngle() {
        return rollThreshold;
    }

    @Override
    public void mipsSetYawAngle(float Angle) {
        yawThreshold = Angle;
        negYawThreshold = -Angle;
    }

    @Override
    public float mipsGetYawAngle() {
        return yawThreshold;
    }

    @Override
    public void mipsSetPitchAngle(float Angle) {
        pitchThreshold = Angle;
        negPitchThreshold = -Angle;
    }

    @Override
    public float mipsGetPitchAngle() {
        return pitchThreshold;
    }

    @Override
    public void mipsSetFaceScoreThrehold(float Threhold) {
    }

    @Override
    public float mipsGetFaceScoreThrehold() {
        return 0.0F;
    }

    /**
     * A fraction compared with scores times 100 by the infrared mipsVerifyID: 0.8 means a score of
     * 80.
     */
    @Override
    public void mipsSetSimilarityThrehold(float Threhold) {
        similarityThreshold = Threhold;
    }

    @Override
    public float mipsGetSimilarityThrehold() {
        return similarityThreshold;
    }

    /**
     * Compared with the tracker's quality divided by 10 in the enrolment checks.
     */
    @Override
    public void mipsSetVerifyScoreThrehold(float Threhold) {
        verifyScoreThreshold = Threhold;
    }

    @Override
    public float mipsGetVerifyScoreThrehold() {
        return verifyScoreThreshold;
    }

    /**
     * Changed under trackLock, so the worker sees the new count only between passes.
     */
    @Override
    public void mipsSetMaxFaceTrackCnt(int maxFaceTrack) {
        trackLock.lock();
        maxFaceTrackCount = maxFaceTrack;
        trackLock.unlock();
    }

    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return maxFaceTrackCount;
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
    public void mipsEnableFaceFeature() {
        faceFeatureEnabled = 1;
    }

    @Override
    public void mipsDisableFaceFeature() {
        faceFeatureEnabled = 0;
    }

    @Override
    public int mipsGetFaceFeatureState() {
        return faceFeatureEnabled;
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
    }

    @Override
    public void mipsDisableRefreshFaceAttr() {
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
     * The worker notices at its next wake, within about 100 ms.
     */
    @Override
    public void killTread() {
        threadKilled = true;
    }

    /**
     * Stops the worker and releases the tracker; afterwards faceTrack is null, so detect calls
     * return -1 and mipsGetDbFaceCnt gives 0.
     */
    @Override
    public void mipsUninit() {
        killTread();
        try {
            // The wait is 10 microseconds, far shorter than the worker's 100 ms wait; a timeout is
            // not an error and release goes ahead.
            exitLatch.await(10L, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Log.d(logTag, "mipsUninit: latch.await()");
        }
        if (faceTrack != null) {
            faceTrack.onRelease();
            faceTrack = null;
        }
    }

    @Override
    public void mipsSetFaceWidthThrehold(final int faceWidth) {
        faceWidthThreshold = faceWidth;
    }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() {
        return livenessFaceWidthThreshold;
    }

    @Override
    public void mipsSetLivenessFaceWidthThrehold(final int livenessFaceWidth) {
        livenessFaceWidthThreshold = livenessFaceWidth;
    }

    @Override
    public int mipsGetFaceWidthThrehold() {
        return faceWidthThreshold;
    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap sourceBitmap) {
        return null;
    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] yuv, int width, int height) {
        return null;
    }

    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(final int faceWidth) {
        vipDetectFaceWidth = faceWidth;
    }

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() {
        return vipDetectFaceWidth;
    }

    @Override
    public void mipsSetPicFaceWidthThrehold(final int faceWidth) {
        picFaceWidthThreshold = faceWidth;
    }

    @Override
    public int mipsGetPicFaceWidthThrehold() {
        return picFaceWidthThreshold;
    }

    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD(float threshold) {
    }

    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return 0.0F;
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
    public void mipsSetFaceMoveDetectRatioMode(int ratioCheckMode) {
    }

    @Override
    public int mipsGetFaceMoveDetectRatioMode() {
        return 0;
    }

    @Override
    public void mipsSetFaceMoveDetectTimer(int innerX) {
    }

    @Override
    public int mipsGetFaceMoveDetectTimer() {
        return 0;
    }

    /**
     * Returns the device info followed by a newline, or null when Auth throws.
     */
    public static String mipsGetDeviceInfo(Context context) {
        String ret = null;
        try {
            ret = Auth.mipsGetDeviceInfo();
            ret += "\n";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * The orientation setters change trackRotation for later rect mapping only; the tracker keeps
     * the rotation it was given in mipsInit.
     */
    @Override
    public void mipsSetTrackLandscape()// 横屏追踪
    {
        trackRotation = 0;
    }

    @Override
    public void mipsSetTrackPortrait()// 竖屏追踪
    {
        trackRotation = 90;
    }

    @Override
    public void mipsSetTrackReverseLandscape()// 反向横屏追踪
    {
        trackRotation = 180;
    }

    @Override
    public void mipsSetTrackReversePortrait()// 反向竖屏追踪
    {
        trackRotation = 270;
    }

    @Override
    public void mipsSetTrackConfig21() {
    }

    @Override
    public void mipsSetTrackConfig106() {
    }

    @Override
    public void mipsSetTrackConfig(int config) {
    }

    @Override
    public void mipsSetDetectorConfig21() {
    }

    @Override
    public void mipsSetDetectorConfig106() {
    }

    @Override
    public void mipsSetDetectorConfig(int config) {
    }

    @Override
    public void mipsEnableRefreshFaceLiveness() {
        refreshLivenessEnabled = 1;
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
    public void mipsSetMaxLivenessDetectCnt(int maxTimes) {
    }

    @Override
    public void mipsSetLivenessType(int livenessType) {
    }

    @Override
    public void mipsDisableRefreshFaceLiveness() {
        refreshLivenessEnabled = 0;
    }

    @Override
    public int mipsGetRefreshFaceLivenessState() {
        return refreshLivenessEnabled;
    }

    /**
     * Restores the value given to mipsInit, so if that was 0, liveness stays off.
     */
    @Override
    public int mipsEnableFaceLiveness() {
        livenessEnabled = livenessDefault;
        return 0;
    }

    @Override
    public void mipsDisableFaceLiveness() {
        livenessEnabled = 0;
    }

    @Override
    public int mipsGetFaceLivenessState() {
        return livenessEnabled;
    }

    /**
     * True for an extension of jpg in any case, so a.JPG passes while a.jpeg does not and is
     * counted in skippedFileCount.
     */
    private boolean isJpegFile(File file) {
        String name = file.getName();
        String postfix = name.substring(name.lastIndexOf(".") + 1, name.length());
        if (postfix.toLowerCase().equals("jpg")) {
            return true;
        }
        skippedFileCount++;
        return false;
    }

    /**
     * Imports jpg pictures from a directory and its direct subdirectories into the album. Each
     * picture's feature is identified; -111 means no match and adds a person, anything else
     * updates that person. Returns the number of jpg files attempted, 0 without a tracker.
     */
    private int importPicturesFromDir(Context context, String dirPath) {
        File fileDir = new File(dirPath);
        int fileCount = 0;
        if (faceTrack == null) {
            Log.e(logTag, "getAllPictures , mFaceTrack is null");
            return fileCount;
        }

        long start = System.currentTimeMillis();

        if (fileDir.exists()) {
            if (fileDir.canRead()) {
                File[] files = fileDir.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        File[] fileArr = file.listFiles();
                        for (File index : fileArr) {
                            if (isJpegFile(index)) {
                                String picName = index.getName();
                                // The name is the stem with each '-', ',' and '_' turned into a
                                // space: mary_ann-lee.jpg gives mary ann lee.
                                String name = picName.substring(0, picName.lastIndexOf(".")).replaceAll("[-,_]", " ");
                                String path = index.getAbsolutePath();
                                fileCount++;
                                Bitmap fg_bitmap = BitmapFactory.decodeFile(path);
                                float[] faceFeature = faceTrack.getFaceFeatureFromBitmap(fg_bitmap);

                                if (faceFeature == null) {
                                    Log.e(logTag, "this is a  null , path:" + path);
                                    continue;
                                }

                                // identifyPerson is called with the feature vector here, unlike
                                // the index form the worker uses.
                                int personId = faceTrack.identifyPerson(faceFeature);
                                Log.e(logTag, "personId  11:" + personId + " ,path:" + path);
                                // -111: no matching person in the album
                                if (personId == -111) {
                                    personId = faceTrack.addPerson(faceFeature);
                                    Log.e(logTag, "add person personId  22:" + personId);
                                    // Only a positive person ID counts as added; 0 or a negative
                                    // value counts as a failure.
                                    if (personId > 0) {
                                        // Gender, confidence, age and quality are read for face
                                        // index 0; the gender letter is stored only when
                                        // confidence is at least 90, a blank otherwise.
                                        faceTrack.getGender(0);
                                        int genderConfidence = faceTrack.getGenderConfidence(0);
                                        String showStr = " ";
                                        if (genderConfidence >= 90) {
                                            showStr = faceTrack.getGender(0) == 0 ? "F" : "M";
                                        }
                                        int age = faceTrack.getAge(0);
                                        float quality = faceTrack.getFaceQuality(0) / 10.0F;
                                        if (userDataSource != null) {
                                            // In this branch the user ID is the person ID itself,
                                            // not a caller index.
                                            User user = new User(String.valueOf(personId), String.valueOf(personId), name, showStr);
                                            user.setQuality(String.valueOf(quality));
                                            userDataSource.insert(user);
                                        }
                                        addedFileCount++;
                                    } else {
                                        addFailCount++;
                                    }
                                } else {
                                    Log.d(logTag, "before update Face : " + personId
                                            + ",already have faces count:" + faceTrack.getFaceCountByPersonId(personId));
                                    // Here updatePerson is given 0 instead of the feature; a
                                    // result of 0 or more counts as success and no user row is
                                    // written.
                                    int ret = faceTrack.updatePerson(personId, 0);
                                    if (ret >= 0) {
                                        updatedFileCount++;
                                    } else {
                                        updateFailCount++;
                                    }
                                    Log.d(logTag, "update Face done ret value: " + ret);
                                }
                            }
                        }
                    } else {
                        // Top-level files follow the same path, but updates pass the new feature
                        // and write a user row too, each insert through a new DataSource.
                        if (isJpegFile(file)) {
                            String picName = file.getName();
                            String name = picName.substring(0, picName.lastIndexOf(".")).replaceAll("[-,_]", " ");
                            String path = file.getAbsolutePath();
                            fileCount++;
                            Bitmap fg_bitmap = BitmapFactory.decodeFile(path);

                            float[] faceFeature = faceTrack.getFaceFeatureFromBitmap(fg_bitmap);
                            Log.e(logTag, "startTrack , the picture " + picName);

                            if (faceFeature == null) {
                                Log.e(logTag, "startTrack , the picture feature is a  null ");
                                continue;
                            }

                            int personId = faceTrack.identifyPerson(faceFeature);

                            float confidence = faceTrack.getRecognitionConfidence();
                            Log.e(logTag, "startTrack , personId:" + personId + ",confidence:" + confidence);

                            if (personId == -111) {
                                personId = faceTrack.addPerson(faceFeature);
                                if (personId > 0) {
                                    if (userDataSource != null) {
                                        User user = new User(String.valueOf(personId), String.valueOf(personId), name);
                                        new DataSource(context).insert(user);
                                    }
                                    addedFileCount++;
                                } else {
                                    addFailCount++;
                                }
                            } else {
                                Log.d(logTag, "startTrack , before update Face : " + personId
                                        + ",already have faces count:" + faceTrack.getFaceCountByPersonId(personId));
                                // updatePerson's result replaces personId; 0 or more counts as
                                // success and becomes the user ID of the row.
                                personId = faceTrack.updatePerson(personId, faceFeature);
                                if (personId >= 0) {
                                    if (userDataSource != null) {
                                        User user = new User(String.valueOf(personId), String.valueOf(personId), name);
                                        new DataSource(context).insert(user);
                                    }
                                    updatedFileCount++;
                                } else {
                                    updateFailCount++;
                                }
                                Log.d(logTag, "startTrack , update Face done ret value: " + personId);
                            }
                        }
                    }
                }
            }
        } else {
            Log.e(logTag, "startTrack ,getAllPictures , path( " + dirPath + " ) is not exist");
        }

        long cost = System.currentTimeMillis() - start;
        Log.d(logTag, "startTrack , getAllPictures files( " + fileCount + "), add success files:" + addedFileCount + ",failed files:" + addFailCount + ",update success files:" + updatedFileCount + ",update fail files:" + updateFailCount + ",time:" + cost / 1000L + " s");
        return fileCount;
    }

    /**
     * Saves the stored color and infrared frames as fileName_c and fileName_ir; both are converted
     * with the color frame's size, and nothing is written until both frames exist.
     */
    @Override
    public void capturePictures(String fileName) {
        if (yuvFrame == null || irFrame == null)
            return;
        FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(yuvFrame, yuvWidth, yuvHeight, ImageFormat.NV21), fileName + "_c");
        FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(irFrame, yuvWidth, yuvHeight, ImageFormat.NV21), fileName + "_ir");
    }

    /**
     * Returns up to five album candidates for the bitmap, ranked from 0, with confidence divided
     * by 100, or null when there is no tracker, bitmap, feature or candidate.
     */
    public List<mipsFaceCandidate> mipsGetTop5PersonsFromBitmap(Bitmap sourceBitmap) {
        if (faceTrack == null) return null;
        if (sourceBitmap == null) return null;
        mipsFaceFeature feature = mipsGetFeature(sourceBitmap);
        if (feature.mfaceFeature == null) return null;
        List faceCandidates = faceTrack.findSimilarPerson(byteArrayToFloatArray(feature.mfaceFeature));
        if (faceCandidates != null && faceCandidates.size() > 0) {
            List<mipsFaceCandidate> t = new ArrayList<mipsFaceCandidate>(5);
            t.clear();
            for (int i = 0; i < faceCandidates.size() && i < 5; i++) {
                YMPerson person = (YMPerson) faceCandidates.get(i);
                t.add(new mipsFaceCandidate(i, person.getPerson_id(),
                        person.getConfidence() / 100.0F));
            }
            return t;
        }
        return null;
    }

    @Override
    public void mipsSetIDProCropFaceBorderwidth(int border) {
        cropBorderWidth = border;
    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return cropBorderWidth;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {
        idCropEnabled = 1;
    }

    @Override
    public void mipsDisableIDFeatureCropFace() {
        idCropEnabled = 0;
    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return idCropEnabled;
    }

    @Override
    public void mipsSetVIPRollAngle(float Angle) {
        vipRollThreshold = Angle;
        negVipRollThreshold = -Angle;
    }

    @Override
    public float mipsGetVIPRollAngle() {
        return vipRollThreshold;
    }

    @Override
    public void mipsSetVIPYawAngle(float Angle) {
        vipYawThreshold = Angle;
        negVipYawThreshold = -Angle;
    }

    @Override
    public float mipsGetVIPYawAngle() {
        return vipYawThreshold;
    }

    @Override
    public void mipsSetVIPPitchAngle(float Angle) {
        vipPitchThreshold = Angle;
        negVipPitchThreshold = -Angle;
    }

    @Override
    public float mipsGetVIPPitchAngle() {
        return vipPitchThreshold;
    }

    @Override
    public void mipsEnableFaceVerifyArea() {
        faceVerifyAreaEnabled = 1;
    }

    @Override
    public void mipsDisableFaceVerifyArea() {
        faceVerifyAreaEnabled = 0;
    }

    @Override
    public int mipsGetFaceVerifyAreaState() {
        return faceVerifyAreaEnabled;
    }

    /**
     * Copies the rect, so later changes to the caller's object do not move the area.
     */
    @Override
    public void mipsSetFaceVerifyArea(Rect rect) {
        verifyAreaRect = new Rect(rect);
    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        return verifyAreaRect;
    }

    @Override
    public void mipsFaceVerifyAreaAutoReset() {
        verifyAreaAutoReset = 1;
    }

    @Override
    public void mipsFaceVerifyAreaManuReset() {
        verifyAreaAutoReset = 0;
    }

    // returns 0 when a face that passed liveness has left the verify area
    private int checkFaceInVerifyArea(int trackArrayIdx, Rect faceRectFrame) {
        // Needs the area enabled, a rect set, auto reset on, a valid slot and a stored liveness
        // result; any missing condition gives -1, and the face rect is tested against the area
        // with rectsOverlap.
        if (faceVerifyAreaEnabled == 0)
            return -1;
        if (verifyAreaRect == null)
            return -1;
        if (verifyAreaAutoReset != 1)
            return -1;
        if (trackArrayIdx < 0)
            return -1;
        if (faceInfos[trackArrayIdx] == null)
            return -1;
        int ret = -1;
        trackRwLock.readLock().lock();

        if (faceInfos[trackArrayIdx].flgSetLiveness == 1) {
            if (!rectsOverlap(faceRectFrame, verifyAreaRect)) {
                ret = 0;
            }
        }
        trackRwLock.readLock().unlock();
        return ret;
    }

    /**
     * Counts rects as overlapping when the top-left or bottom-right corner of either lies inside
     * the other, Rect.contains taking left and top as inside and right and bottom as outside. Area
     * 0,0,100,100 and face 50,50,150,150 overlap because the face's top-left is inside the area.
     */
    private boolean rectsOverlap(Rect faceRectFrame, Rect faceRectArea) {
        if (faceVerifyAreaEnabled == 0)
            return false;
        if (faceRectArea == null)
            return false;
        if (faceRectFrame == null)
            return false;
        if (faceRectArea.contains(faceRectFrame.left, faceRectFrame.top)
                || faceRectArea.contains(faceRectFrame.right, faceRectFrame.bottom)
                || faceRectFrame.contains(faceRectArea.left, faceRectArea.top)
                || faceRectFrame.contains(faceRectArea.right, faceRectArea.bottom))
            return true;
        return false;
    }

    /**
     * Whether the rect lies inside the verify area; always true when the area is off or unset.
     */
    public boolean isInVerifyArea(Rect rect) {
        if (faceVerifyAreaEnabled == 0)
            return true;
        if (verifyAreaRect == null) {
            return true;
        }
        // Requires full containment: area 100,100,300,300 accepts 120,120,280,280 but not
        // 90,120,280,280.
        if (rect.top < verifyAreaRect.top
                || rect.left < verifyAreaRect.left
                || rect.right > verifyAreaRect.right
                || rect.bottom > verifyAreaRect.bottom) {
            return false;
        }
        return true;
    }

    @Override
    public void mipsSetLivenessMode(int livenessMode) {
    }

    @Override
    public int mipsGetLivenessMode() {
        return 0;
    }

    @Override
    public int initFaceDB(Context context, String dirPath, String dbName, int maxPersons) {
        return 0;
    }

    @Override
    public int saveFaceDB(String filePathName) {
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

    /**
     * Picture limits only affect enrolment checks; negPicRollThreshold mirrors the limit as a
     * negative.
     */
    @Override
    public void mipsSetPicRollAngle(float Angle) {
        picRollThreshold = Angle;
        negPicRollThreshold = -Angle;
    }

    @Override
    public float mipsGetPicRollAngle() {
        return picRollThreshold;
    }

    @Override
    public void mipsSetPicYawAngle(float Angle) {
        picYawThreshold = Angle;
        negPicYawThreshold = -Angle;
    }

    @Override
    public float mipsGetPicYawAngle() {
        return picYawThreshold;
    }

    @Override
    public void mipsSetPicPitchAngle(float Angle) {
        picPitchThreshold = Angle;
        negPicPitchThreshold = -Angle;
    }

    @Override
    public float mipsGetPicPitchAngle() {
        return picPitchThreshold;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {
        return 0.0F;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float Threhold) {
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {
        return 0.0F;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float Threhold) {
    }

    @Override
    public boolean mipsCheckVipIdValid(int idxInFaceDB) {
        return false;
    }

    @Override
    public void mipsSetTrackPeriod(int faceTrackingCnt) {
    }

    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int idxInFaceDB) {
        return null;
    }

    @Override
    public void mipsEnableUpdataKeyPoint() {
        keyPointUpdateEnabled = 1;
    }

    @Override
    public void mipsDisableUpdataKeyPoint() {
        keyPointUpdateEnabled = 0;
    }

    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int vipVerifyThr) {
    }

    @Override
    public int mipsGetVipVerifyCntThrehold() {
        return 0;
    }

    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] idxArray) {
        return null;
    }

    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] yuv, int width, int height) {
        return null;
    }

    @Override
    public void mipsResetTracker(int distanceType, int needDetectNewFace, int maxFacePerFrame, int minFace, int smoothFlg) {
    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters() {
        return null;
    }

    @Override
    public String mipsGetTrackerStatus(int faceNum) {
        return null;
    }

    @Override
    public void mipsEnableMirrorFrame() {
    }

    @Override
    public void mipsDisableMirrorFrame() {
    }

    @Override
    public void mipsSetMirrorFrameNum(int mirrorCnt) {
    }

    @Override
    public int mipsGetMirrorFrameNum() {
        return 0;
    }

    // maps the tracker rect (x, y, w, h) to {left, top, right, bottom} for the given rotation
    private int[] computeRotatedRect(YMFace face, int rotation, int width, int height) {
        // Each component is truncated to int before adding, so x 10.7 and width 20.6 give right
        // 30.
        int left = (int) face.getRect()[0];
        int top = (int) face.getRect()[1];
        int right = (int) face.getRect()[0] + (int) face.getRect()[2];
        int bottom = (int) face.getRect()[1] + (int) face.getRect()[3];
        int rotTop;
        int rotLeft;
        int rotRight;
        int rotBottom;
        // For x 100, y 50, w 80, h 90 in a 640x480 frame: 90 gives left 50, top 300, right 140,
        // bottom 380; 180 gives 460, 340, 540, 430; 270 gives 500, 100, 590, 180; any other
        // rotation keeps 100, 50, 180, 140.
        switch (rotation) {
            case 90:
                rotTop = height - right;
                rotLeft = top;
                rotRight = bottom;
                rotBottom = height - left;
                break;
            case 180:
                rotTop = height - bottom;
                rotLeft = width - right;
                rotRight = width - left;
                rotBottom = height - top;
                break;
            case 270:
                rotTop = left;
                rotLeft = width - bottom;
                rotRight = width - top;
                rotBottom = right;
                break;
            default:
                rotTop = top;
                rotLeft = left;
                rotRight = right;
                rotBottom = bottom;
                break;
        }
        return new int[]{rotLeft, rotTop, rotRight, rotBottom};
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float inFaceVerifyMaskThr) {
    }

    @Override
    public float mipsGetSimilarityThreholdMask() {
        return 0.01F;
    }

    @Override
    public void mipsSetFaceScoreThreholdVIP(float faceScoreThresholdVIP) {
        vipFaceScoreThreshold = faceScoreThresholdVIP;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {
        return vipFaceScoreThreshold;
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
     * Fixed text, the same whatever the tracker reports.
     */
    @Override
    public String mipsGetAlgorithmInfo() {
        return "ReadFace V1";
    }
}

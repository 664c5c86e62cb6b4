/*
 * Runs a video face engine on top of a native face library: tracking, liveness scoring, feature
 * extraction and one-to-many search against stored features. mipsInit loads the models, creates
 * the tracker, liveness, verify and detector handles and starts a LivenessWorker thread. Each
 * mipsDetectOneFrame call tracks faces into the faceInfoTracks slots under faceInfoLock, queues
 * qualifying faces into candidate lists, copies the frame and wakes the worker. The worker then
 * writes liveness, ID and search results back into the same slots. Stored features live either in
 * a database, which FeatureLoader chunks into featureGroups and the parallel featureBatches and
 * indexList, or only in featureList.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import com.alibaba.fastjson.JSON;
import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsSearchResultNative;
import com.cv.faceapi.CvFace;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
import com.sensetime.senseid.facepro.jniwrapper.library.StringResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FastFeatureDetector;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.SVM;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase {

     /**
      * Static, so every instance and the static license methods use the same object. mipsAt24Init
      * creates it only when it is missing, while each five-argument mipsInit call replaces it with
      * a new instance.
      */
     static FaceLibrary faceLibrary = null;
     //Sensetime handle  for face tracke
     private HandleResult trackHandle = null;
     /**
      * Filled only by initLivenessSelector. mipsUninit destroys it when it holds a native handle.
      */
     private HandleResult livenessSelectorHandle = null;
     //Senetime handle for single mode liveness
     HandleResult livenessHandle = null;
     //Sensetime handle for detect mode face detecte
     HandleResult detectorHandle = null;
     //Sensetime handle for face verification
     HandleResult verifyHandle = null;
     //Detect mode tract mode flag
     int pixelFormat = 3;
     /**
      * Passed to the tracker and detector with every camera frame. crop_face and colorPaperGetRect
      * also read it: values 1 and 4 keep a crop's width and height as they are, while any other
      * value swaps them.
      */
     int trackOrientation = 1;
     //Face track data
     mipsFaceInfoTrack[] faceInfoTracks = null;
     private FarnebackOpticalFlow opticalFlow;
     /**
      * Size of the latest frame given to a tracking overload of mipsDetectOneFrame.
      */
     private int frameWidth =0, frameHeight = 0;
     /**
      * Size of the latest aux frame, recorded by the two overloads that take one, even when no
      * liveness candidate is queued.
      */
     private int auxWidth = 0, auxHeight = 0;
     /**
      * Set to 1 to turn on the VIP candidate checks in mipsDetectOneFrame and the worker's search
      * stage. The skip test also reads it: with 0 the VIP clause always passes.
      */
     int vipVerifyEnabled = 0;
     /**
      * 0 turns liveness off, 1 selects the worker's single-frame stage and 2 selects its
      * two-camera stage, which only the aux overloads feed. mipsInit sets it, and
      * mipsEnableFaceLiveness restores it from activeLicenseMode.
      */
     int faceLivenessState = 2;
     /**
      * Mode chosen by mipsInit. mipsEnableFaceLiveness copies it back into faceLivenessState after
      * a disable, so re-enabling returns to 1 or 2 and not to a fixed value.
      */
     private int activeLicenseMode = 0;
     /**
      * Static result of mipsAt24Init: -1 until a license file is accepted, then 1 for the liveness
      * license or 0 for the plain one.
      */
     private static int lastFaceIndex = -1;
     /**
      * Static; once true, mipsAt24Init skips the license checks and returns lastFaceIndex.
      */
     private static boolean licenseInitialized = false;
     /**
      * Set to 1 to queue ID candidates. Only the overloads that take selectedTrackId do so, and
      * the worker's ID stage also requires it.
      */
     int idFeatureEnabled = 0;
     /**
      * Return value of the current mipsDetectOneFrame call, reset to 0 at its start and set to 1
      * by any change that should be redrawn.
      */
     private int resultChanged;
     /**
      * faceCount is rebuilt by each frame and reported by mipsGetFaceCnt. resultCount is the
      * number of tracker results in the frame.
      */
     private int faceCount = 0, resultCount = 0;
     /**
      * With 1, a face keeps being offered for liveness until it is judged live, and the aux
      * overloads cap this with counters. With 0, a face is offered only until any liveness result
      * is stored, whatever its verdict.
      */
     int refreshLivenessEnabled = 1;
     /**
      * With 1, a face without a database match is searched again and its stored feature is
      * re-extracted. With 0, a face is searched only until its VIP flag is set.
      */
     int refreshVipEnabled = 0;
     /**
      * Added to a new face's roll before the roll limits are checked. Nothing in this class
      * changes it from 0.
      */
     private int rollOffset=0;
     /**
      * Nothing in this class changes it from 0, so mipsVerifyID asks FileUtil.getValidState on
      * every call.
      */
     private int recordCount=0;
     /**
      * Guards faceInfoTracks. The update methods hold the write lock for every slot access,
      * including the early return on a bad index.
      * All slot accessors below take it and return -1 or null for
      * a null or out-of-range slot.
      */
     private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();



    /**
     * Serializes database access and every extraction or comparison on verifyHandle. When a method
     * needs both locks it takes this one before searchLock, as addOneFaceToDB and
     * removeUserFromList do, and that shared order keeps the two from blocking each other.
     */
    Lock dbLock = new ReentrantLock();
    /**
     * Held around every detect call on detectorHandle and around the detector's destruction,
     * whether the call comes from a caller's thread or from the worker's IR detection.
     */
    Lock detectLock = new ReentrantLock();
    /**
     * Held around tracker calls, tracker configuration and tracker destruction, so calls on
     * different threads never run the tracker at the same time. The two counter setters also take
     * it for their writes.
     */
    private Lock trackLock = new ReentrantLock();
    /**
     * Guards featureBatches and indexList while they are searched, rebuilt or shrunk.
     * searchFeature holds it for a whole search, while searchFace and searchInFaceDb take it once
     * per batch.
     */
    private Lock searchLock= new ReentrantLock();


    /**
     * Limits for admitting a new tracked face; the setters keep each range symmetric, so
     * mipsSetYawAngle(20) gives [-20, 20].
     */
    private float maxYaw = 30.0f, minYaw = -30.0f;
    private float maxPitch = 25.0f, minPitch = -25.0f;
    private float maxRoll = 30.0f, minRoll = -30.0f;
    /**
     * Minimum score for a match. Worker search results at or above it are recorded as the user;
     * below it they are recorded only as topOneId. mipsVerifyInFaceDB and mipsVerifyID use the
     * same cut-off.
     */
    float  similarityThreshold = 0.83f;
    /**
     * Minimum tracker score for admitting a new face and for keeping a known face in a frame. The
     * tracking-based mipsGetFeature uses it too.
     */
    private float faceScoreThreshold = 0.50f;
    private float liveScoreThreshold = 0.99f;
    private float maskScoreThreshold = 0.99f;
    /**
     * Pose limits shared by the VIP, ID and two-camera liveness candidate checks. Each pair is
     * kept symmetric by its setter.
     */
    private float vipYawMax =25.0f;
    private float vipYawMin = -25.0f;
    private float vipPitchMax =20.0f;
    private float vipPitchMin = -20.0f;
    private float vipRollMax =20.0f;
    private float vipRollMin = -20.0f;
    private float vipFaceScoreThreshold = 9.9f;
    private float mouthOpenThreshold = 9.9f;
    private float glassesThreshold = 0.99f;
    /**
     * Minimum detector score for faces found in still images and in detect-mode frames.
     * verifyVipImage and the enrolment paths use it too.
     */
    private float verifyScoreThreshold=0.7f;
    /**
     * Last limit passed to the tracker through mipsSetMaxFaceTrackCnt. mipsInit does not pass this
     * default to the tracker.
     */
    private int maxFaceTrackCount = 4;
    private int minQuality = 80;
    /**
     * Minimum face width for a liveness candidate.
     */
    private int livenessFaceWidthThreshold = 90;
    /**
     * Minimum face width for VIP and ID candidates.
     */
    private int vipFaceWidthThreshold= 90;
    /**
     * Width, score and pose limits for faces in still images used for enrolment and verification.
     * The setters keep each negative field equal to the negated positive one.
     */
    private int picFaceWidthThreshold = 90;
    private float picYawThreshold = 10.0f, negativePicYawThreshold = -10.0f;
    private float picPitchThreshold = 10.0f, negativePicPitchThreshold = -10.0f;
    private float picRollThreshold = 10.0f, negativePicRollThreshold  = -10.0f;
    /**
     * Minimum width for admitting a new tracked face and for the frame-based mipsGetFeature
     * overloads.
     */
    private int faceWidthThreshold=90;
    /**
     * picMaxWidth times picMaxHeight bounds the pixel count accepted from a Bitmap.
     */
    private int picMaxWidth = 4096;
    /**
     * Together with picMaxWidth this allows 4096 x 2688 = 11,010,048 pixels; a 4000 x 3000 photo,
     * at 12,000,000 pixels, is rejected.
     */
    private int picMaxHeight = 2688;
    /**
     * With 1, a rect update on any known face makes the frame report a change, so the caller
     * redraws every frame that has a face.
     */
    private int refreshRectEnabled = 1;
    private static final String LOG_TAG = "mipsFaceTrackLivenessV1";
    private static final String TAG = "mipsFaceTrackLivenessV1";
    /**
     * Handoff flag between the frame thread and LivenessWorker. Candidate lists, colorFrame and
     * auxBuffer are only written while it is 0, and the frame thread sets it to 1 under the
     * worker's monitor before notifying. Being volatile, each side sees the other's writes without
     * taking a lock.
     */
    volatile int workerBusy = 0;
    /**
     * Matching mode read by the worker's two-camera stage: 0 runs the SVM paper checks on crops
     * before accepting an IR face, and any other value accepts the first IR face near the tracked
     * one. mipsInit's parameter of the same name does not set it.
     */
    int livenessMode = 1;
    /**
     * Pixel tolerance for width, left and top when an IR detection is paired with the tracked
     * colour face.
     */
    int irMatchTolerance = 100;
    /**
     * Copy of the frame handed to the worker, sized at 2 bytes per pixel of colorFrameWidth x
     * colorFrameHeight. It is written only while workerBusy is 0 and read by the worker during its
     * pass.
     */
    byte[] colorFrame = null;
    /**
     * Copy of the aux frame for the two-camera stage, sized at 2 bytes per pixel of the aux size
     * and written only when a liveness candidate is queued.
     */
    byte[]   auxBuffer=null;
    int colorFrameWidth=0, colorFrameHeight=0;
    int auxBufferWidth=0, auxBufferHeight=0;
    /**
     * Faces queued by mipsDetectOneFrame for the worker. Each list is consumed and cleared by its
     * stage of the worker's pass.
     */
    List<mipsDetectResult> livenessCandidates = new ArrayList();
    List<mipsDetectResult> vipCandidates = new ArrayList();
    private List<mipsDetectResult> pendingResults = new ArrayList();
    List<mipsDetectResult> idFeatureCandidates = new ArrayList();
    /**
     * Face count of the previous call; a different count forces resultChanged to 1.
     */
    private int lastFaceCount = 0;
    /**
     * The LivenessWorker. Its monitor is also used for wait and notify between the frame thread
     * and the worker.
     */
    Thread workerThread;
    /**
     * Set by killTread. The worker checks it at the top of each pass and again under the monitor
     * before waiting.
     */
    boolean stopRequested = false;
    /**
     * Counted down once, when the worker's run method exits.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Cut-off for the single-frame liveness score: setLivenessResult marks scores below it as
     * live, and the worker saves images for scores below it when saving is on.
     */
    float liveFaceThreshold = 0.98f;
    /**
     * Passed to the TensorFlow detector and used by setLivenessResultAlt, where a score at or
     * above it counts as live.
     * runLivenessCheck returns 1 only for a model score strictly above this value.
     */
    float binocularLivenessThreshold = 0.8f;
    /**
     * In-memory feature store used when dbMode is not 1. rebuildSearchBatches turns it into
     * featureBatches and indexList after each add.
     */
    private List<FeatureInfoItem> featureList;
    /**
     * Database features grouped by type, position 0 holding type 1. refreshFeatureList chunks each
     * group into featureBatches.
     */
    List<List> featureGroups = new ArrayList();
    /**
     * Chunk size for the in-memory store in rebuildSearchBatches.
     */
    private int batchSize = 10000;
    private ExecutorService searchExecutor;
    private int workerCount, workerIndex;
    private String workerTag;
    private int workerFlags;
    private float matchThreshold = 0.75f;
    /**
     * Milliseconds of the worker's last fresh VIP feature extraction. It is added to every
     * reported search time.
     */
    long lastExtractTime = 0;
    /**
     * Becomes 1 once features are ready: at once for the in-memory store, and after FeatureLoader
     * finishes for the database. searchFeature and mipsGetDbFaceCnt check it.
     */
    int featuresLoaded = 0;
    /**
     * Latest score from runLivenessCheck, rounded to two decimals. setColorPaperResult copies it
     * into the slot.
     */
    private float lastLivenessScore = -1.0f;
    /**
     * Search batches. Each String[] holds feature strings, and the int[] at the same position in
     * indexList holds their user ids, so both lists must always grow, shrink and clear together.
     */
    List<String[]> featureBatches = new LinkedList<String[]>();
    List<int[]> indexList = new LinkedList<int[]>();
    /**
     * The add methods return -10 once mipsGetDbFaceCnt reaches this.
     */
    private int maxDbFaceCount = 20000;
    /**
     * New users are given type 1 while getUserListCount(1) stays below this; otherwise the add
     * methods pass priority -1.
     */
    private int groupOneLimit = 20000;
    /**
     * Batch index that searchFace reports as priority 1.
     */
    private int topGroupIndex = 0;
    /**
     * assignFeatureGroup reloads type 1 and rebuilds every batch when the caller's count equals
     * this.
     */
    private int mostFrequentSize = 10000;
    private int frequentMax = 12000;
    /**
     * Per-batch size that assignFeatureGroup uses to decide when a type 2 face needs a batch of
     * its own.
     */
    private int frequentSize = 3000;
    /**
     * Batch indices that searchFace reports as priority 2; indices above the end are reported as
     * priority 3.
     */
    private int frequentIndexStart = 1;
    private int frequentIndexEnd = 4;
    private int leastFrequentMax = 3000;
    private int leastFrequentIndex = 5;
    /**
     * Set by initFaceDB in mode 1. Because it is static, every instance shares the last database
     * that was opened.
     */
    static FaceSearchDBManager dbManager = null; //全局的db Manager
    private final int MODE_REGISTER = 1;
    private final int MODE_VERIFY =2;
    private final int MODE_SEARCH = 3;
    private List<FeatureInfoItem> registeredFeatures;
    private List<FeatureInfoItem> verifyFeatures;
    private List<FeatureInfoItem> searchFeatures;
    private List<FeatureInfoItem>[] featureBuckets;
    /**
     * 1 selects the database-backed store and any other value the in-memory featureList.
     * initFaceDB sets it, and the add and delete methods branch on it.
     */
    private int dbMode = 0;
    /**
     * Path given to initFaceDB, reused by mipsCompareFeatureInfaceDb.
     */
    private String dbName;
    /**
     * Static: once one license call has succeeded, later calls on any instance skip the library
     * call and return 0.
     */
    private static boolean licenseActivated = false;
    /**
     * Number of license attempts before giving up, with a 10 ms pause after each failure.
     */
    int captureLimit = 5;
    /**
     * License file name chosen by mipsInit from the liveness mode.
     */
    private String licenseFileName = null;
    /**
     * Config passed to createTracker. updateFacePoints also reads it on every frame to size the
     * landmark array, 106 entries when bit 0x200 is set and 21 otherwise, so a change after
     * mipsInit resizes that array without reconfiguring the tracker.
     */
    private int detectFlags = 1114624;
    /**
     * Config passed to createDetector in mipsInit; a later change only affects a detector created
     * afterwards. The worker also passes it to colorPaperGetRect.
     */
    int detectorConfig = 2560;
    /**
     * With 1, the single-frame stage writes frames that score below liveFaceThreshold to storage.
     */
    int livenessSaveImageFlag = 0;
    /**
     * With 1, updateFaceRect also copies the landmarks into the slot.
     */
    private int keyPointUpdateEnabled = 0;
    private String defaultLicensePath = "/sdcard/mipsLic/mipsAi.lic";
    private String systemLicensePath = "/system/smdt/mipslist1.lic";
    private String systemListPrefix = "/system/smdt/mipslist";
    /**
     * Units depend on faceMoveRatioMode: a fraction of face size in mode 0, pixels otherwise.
     */
    private float faceMoveThreshold=10.0f;
    /**
     * These three are plain mutable fields: move detection stores its enable flag in faceMoveEnabled,
     * its ratio mode in faceMoveRatioMode and its timer in faceMoveTimer.
     */
    private int faceMoveEnabled = 0;
    // 0: movement measured relative to the face size, otherwise in pixels
    private int faceMoveRatioMode = 1;
    /**
     * Still-frame count needed before a face counts as motionless: with 2, the fourth consecutive
     * still frame after a reset to 0 sets flgFaceMotionless.
     */
    private int faceMoveTimer = 2;
    /**
     * With 1, the worker attaches a face crop to ID and VIP features. The crop is the detection
     * rect grown by idCropBorderWidth in total, half on each side.
     */
    int idCropEnabled = 0;
    int idCropBorderWidth = 0;
    private Mat grayImage = null;
    private Mat binaryImage = null;
    //灰纸和色纸人脸数据
    private SVM colorSvm=null,greySvm=null;
    /**
     * Asset names that mipsInit copies into the app files folder and loads as SVMs when the
     * liveness mode is 2.
     */
    private  String greyModelFile= "model_g.bin",colorModelFile = "model_c.bin";
    //活检用的tensorflow
    private mipsLivedetect liveDetector=null;
    private mipsLiveDetectTFLite tfliteLiveDetector=null;
    /**
     * Side of the square image fed to the TensorFlow detector; runLivenessCheck stretches each
     * face to this size.
     */
    private int inputSize=128;
    private static final String tensorflowModelAsset = "file:///android_asset/mn_v2_ori_128.pb";
    private static final String tfliteModelAsset = "mn_v2_128.tflite";
    /**
     * 0 makes the two-camera stage score the IR and colour crops together with predictPairScore,
     * and 1 scores the IR crop alone. The setter accepts only these two values.
     */
    int livenessType = 1;
    /**
     * Face count read from the database by initFaceDB and decremented by bulk deletes.
     * mipsGetDbFaceCnt returns it only while featuresLoaded is not 1.
     */
    private int dbFaceCount =0;
    /**
     * With refreshLivenessEnabled 1, limits how often the aux overloads and the worker retry
     * liveness for one face.
     */
    int maxLivenessDetectCount = 2;
    /**
     * With refreshVipEnabled 1, a face is queued for VIP search while peekVipVerifiedCnt is at
     * most this value.
     */
    private int maxVipVerifyCntThreshold = 2;
    /**
     * Batch with spare room found by getUserListCount, with the position of its first free entry.
     * The add methods rebuild every batch when both are set, then reset both to -1.
     */
    private int freeGroupIndex = -1, freeIndex = -1;
    /**
     * 1 turns on verify-area checks: candidates must lie inside verifyArea, and with auto reset
     * on, a judged face leaving it triggers a blank frame.
     */
    private int faceVerifyAreaState = 0;
    /**
     * Set when a face with a stored liveness result leaves the verify area while auto reset is on.
     * The next call tracks a zero-filled frame instead of the camera data, then clears the flag.
     */
    private int trackBlankFrameNext = 0;
    /**
     * Area that faces must lie within while faceVerifyAreaState is 1; null disables the check.
     */
    private Rect verifyArea;
    /**
     * 1 lets checkLivenessArea request a blank frame; with any other value it never does.
     */
    private int verifyAreaAutoReset=0;
    /**
     * Zero-filled frame kept between calls and reallocated only when a larger frame arrives.
     */
    private byte[] blankFrame=null;


    /**
     * Size the blank frame was last allocated for.
     */
    int blankFrameWidth = 0;
    int blankFrameHeight=0;

    /**
     * Reused by mipsBulkDeleteFaces: each call clears it, refills it and returns the same list
     * object.
     */
    List<mipsDeleteResult> deleteResults = new ArrayList<mipsDeleteResult>();


    /**
     * Number of top results that searchFace asks for in each batch.
     */
    private int batchSearchTopN = 30;
    private int minFrameCount =10;
    private int FrameSkipRate = 1;

    /**
     * Length of arrays that searchFeature allocates for results.
     */
    private int maxSearchResults = 30;
    /**
     * Number of top results that searchFeature asks for in each batch.
     */
    private int searchTopN = 10;

    /**
     * Score a match must exceed to be listed by searchInFaceDb.
     */
    private float similaritySetThreshold = 0.75f;
    /**
     * Size above which a type 1 list is logged as out of range; it does not limit the list.
     */
    private int oversizedListSize = 20000;
    private int topTierGroupIndex = 0;

    /**
     * Batch size for type 1 in refreshFeatureList. getUserListCount treats a batch below it as
     * having room.
     */
    private int mMostLableCount = 10000;
    /**
     * Size above which a type 2 list is logged as out of range.
     */
    private int mMostLableDBSize = 12000;
    /**
     * Batch size for type 2 in refreshFeatureList.
     */
    private int mReLabels = 3000;
    /**
     * Batch indices that searchInFaceDb and getUserListCount treat as the type 2 range.
     * removeUserFromList uses the start of this range as the last batch it maps to type 1.
     */
    private int mReLabelsIdxBegin = 1;
    private int mReLabelsIdxEnd = 4;

    /**
     * Batch size for type 3 in refreshFeatureList, also the size above which a type 3 list is
     * logged.
     */
    private int mToOldLableCount = 3000;
    /**
     * Batch index that getUserListCount(3) reports as free.
     */
    private int mToOldIndex = 5;
    /**
     * Number of top results that searchInFaceDb asks for in each batch.
     */
    private int groupSearchTopN = 30;
    private int vipFastMode = 1;




    /**
     * Creates the tracker with detectFlags and resets it before first use. It returns -4 when the
     * native handle is null and leaves the failed wrapper in trackHandle; mipsInit then clears the
     * field and returns -2.
     */
    private int initTracker() {
        int ret = 0;
        int detectFlag = this.detectFlags;

        Log.d("SenseId", "begin to createTracker with config: "+detectFlag+", at: " + SystemClock.elapsedRealtime());
        trackHandle = faceLibrary.createTracker(null, detectFlag);
        Log.d("SenseId", "createTracker: " + trackHandle + ", at: " + SystemClock.elapsedRealtime());
        if (trackHandle.getHandle() == null) {
            ret = -4;
        } else {
            //reset track
            Log.d("SenseId", "begin to resetTracker: " + trackHandle.getHandle() + ", at: " + SystemClock.elapsedRealtime());
            faceLibrary.resetTracker(trackHandle.getHandle());
            Log.d("SenseId", "resetTracker, at: " + SystemClock.elapsedRealtime());
        }

        return ret;
    }



    /**
     * Copies an app asset into a fixed folder on external storage and returns the path, or null.
     * An existing file is deleted first so the copy always starts empty. A failed delete, a failed
     * folder creation or an IOException gives null.
     */
    private String copyAssetFile(Context context, String assetName) {
        String sznPath = Environment.getExternalStorageDirectory().getPath() + "/sensetime/" + assetName;
        try {
            File filePath = new File(sznPath);
            if (filePath.exists()) {
                boolean ret = filePath.delete();
                if (!ret) {
                    return null;
                }
            } else {
                File parentFile = filePath.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        return null;
                    }
                }
            }

            InputStream in = context.getApplicationContext().getAssets().open(assetName);
            OutputStream out = new FileOutputStream(sznPath);
            byte[] buffer = new byte[1024];
            int count = in.read(buffer);
            // read returns -1 at the end of the asset, which ends the loop.
            while (count > 0) {
                out.write(buffer, 0, count);
                count = in.read(buffer);
            }
            in.close();
            out.close();
            return sznPath;
        }
        catch (IOException e) {
            e.printStackTrace();
            sznPath = null;
        }
        return sznPath;
    }

    /**
     * Stores the selector in livenessSelectorHandle, not trackHandle. Returns -4 if creation failed;
     * otherwise the selector is reset before use.
     */
    private int initLivenessSelector(Context context) {
        int result = 0;
        String str;

        str = FileUtil.getModelPathSelector(context);
        Log.d("SenseId", "begin to createLivenessSelector: "+str+" at: " + SystemClock.elapsedRealtime());
        //create LivenessSelector
        livenessSelectorHandle = faceLibrary.createLivenessSelector(str);
        Log.d("SenseId", "createLivenessSelector: "+livenessSelectorHandle.getHandle()+", at: " + SystemClock.elapsedRealtime());

        if (livenessSelectorHandle.getHandle() == null) {
            result = -4;
        } else {
            Log.d("SenseId", "begin to resetLivenessSelector: "+livenessSelectorHandle.getHandle()+", at: " + SystemClock.elapsedRealtime());
            //reset
            faceLibrary.resetLivenessSelector(livenessSelectorHandle.getHandle());
            Log.d("SenseId", "resetLivenessSelector, at: " + SystemClock.elapsedRealtime());
        }

        return result;
    }


    /**
     * Creates the single-frame liveness handle from the liveness model path. -4 means the native
     * handle is null, which mipsInit turns into -3 after clearing the field.
     */
    private int initSingleLiveness(Context context) {

        int result = 0;
        String modelPath;
        modelPath = FileUtil.getModelPathLiveness(context);
        Log.d("SenseId", "begin to createSingleliveness: "+modelPath+", at: " + SystemClock.elapsedRealtime());
        livenessHandle = faceLibrary.createSingleliveness(modelPath, 0);
        Log.d("SenseId", "createSingleliveness: " + livenessHandle.getHandle() + ", at: " + SystemClock.elapsedRealtime());
        if (livenessHandle.getHandle() == null) {
            result = -4;
        }
        return result;
    }



    /**
     * Creates the slot array with every slot empty. addFaceTrack fills a slot when a new face is
     * admitted, and releaseUnusedFaces empties it when the face is no longer tracked.
     */
    private void allocateFaceTracks() {
        faceInfoTracks = new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
        for(int lj = 0; lj < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; lj++ )
        {
            faceInfoTracks[lj] = null;
        }
    }

    /**
     * Stores a VIP search result in slot nIndex, but only while the slot still holds track
     * nTrackID. The worker searches outside the lock, and by the time it finishes the face may
     * have left and the slot been given to another track. Setting flgVerifyChanged makes a later
     * frame report the change through consumeChangedFlags.
     */
    final void updateFaceResult( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity,long mVipSearchTimeDebug,String name,int serchFaceCount,String similaritySet)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
                faceInfoTracks[nIndex].mVipSearchTimeDebug = mVipSearchTimeDebug;
                faceInfoTracks[nIndex].name = name;
                faceInfoTracks[nIndex].serchFaceCount = serchFaceCount;
                faceInfoTracks[nIndex].similaritySet = similaritySet;
            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Same as updateFaceResult, plus topOneId. The worker calls it for scores below
     * similarityThreshold with faceIdxDb -1, so the slot records the best candidate without
     * claiming a match.
     */
    final void updateFaceResultWithTopOne( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity,long mVipSearchTimeDebug,String name,int serchFaceCount,String similaritySet,int TopOneId)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
                faceInfoTracks[nIndex].mVipSearchTimeDebug = mVipSearchTimeDebug;
                faceInfoTracks[nIndex].name = name;
                faceInfoTracks[nIndex].serchFaceCount = serchFaceCount;
                faceInfoTracks[nIndex].similaritySet = similaritySet;
                faceInfoTracks[nIndex].topOneId = TopOneId;

            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }


    /**
     * Writes only the VIP flag, database index and similarity, with the same track id guard as
     * updateFaceResult.
     */
    private void updateFaceSimilarity( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Records a search that found nothing. The worker passes flag 1, index -1 and similarity 0, so
     * the face counts as searched while its elapsed time is still kept.
     */
    final void updateFaceSearchTime( int nIndex,int flgSetVIP,int faceIdxDb,int nTrackID,float mfaceSimilarity,long mVipSearchTimeDebug)
    {
        int lnTrackID = -1;
        faceInfoLock.writeLock().lock();
        if (nIndex < 0|| nIndex >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
        {
            faceInfoLock.writeLock().unlock();
            return;
        }

        if(faceInfoTracks[nIndex]!=null)
        {
            lnTrackID =faceInfoTracks[nIndex].FaceTRrackID;

            if(nTrackID != lnTrackID )
            {
                Log.i(LOG_TAG, "[setflgSetVIP]face not existtrackID: "+nTrackID+"FaceTRrackID: "+lnTrackID);
            }
            else
            {
                faceInfoTracks[nIndex].flgSetVIP =  flgSetVIP ;
                faceInfoTracks[nIndex].FaceIdxDB = faceIdxDb ;
                faceInfoTracks[nIndex].flgVerifyChanged =  1;
                faceInfoTracks[nIndex].mfaceSimilarity = mfaceSimilarity;
                faceInfoTracks[nIndex].mVipSearchTimeDebug = mVipSearchTimeDebug;
            }

        }

        faceInfoLock.writeLock().unlock();

        return ;
    }

    /**
     * Reads a license from the model folder and adds it, retrying up to captureLimit times.
     * Returns -5 when the file is missing or unreadable, -6 when every attempt fails, and 0
     * otherwise. Since licenseActivated is static, only the first successful call in the process
     * reaches the library; later calls only confirm that the file can be read.
     */
    private int loadLicenseFile(Context context, String fileName)
    {

        int i, ret = 0;
        //get license
        String licenseContent = FileUtil.readFileFromSDCard2(FileUtil.getModelPath()+ File.separator+fileName);
        if(licenseContent == null) {
            return -5;
        }
        Log.d("SenseId", "begin to call addLicense, at: " + SystemClock.elapsedRealtime());
        if(!licenseActivated) {
            // retry a few times before giving up
            for ( i = 0; i < captureLimit; i++) {
                ret = faceLibrary.addLicense(licenseContent);
                Log.d("SenseId", "addLicense: " + ret + ", " + FaceLibrary.getErrorNameByCode(ret) + ", at: " + SystemClock.elapsedRealtime());
                if (ret >= 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "mipsInit: initLicense failed! tyr again");
                }
            }
            // i reaches captureLimit only when no attempt broke out of the loop, so every attempt
            // failed.
            if(i >= captureLimit)
            {
                return -6;
            }
            licenseActivated = true;


        }

        return 0;
    }

    /**
     * Same retry pattern as loadLicenseFile, but each attempt derives an activation code from the
     * license text and activates with it. The license is read with getStringContent rather than
     * readFileFromSDCard2.
     */
    private int activateLicenseCode(Context context, String fileName)
    {

        int i, ret = 0;
        //get license
        String licenseContent = FileUtil.getStringContent(FileUtil.getModelPath()+ File.separator+fileName);
        if(licenseContent == null)
            return -5;
        Log.d("SenseId", "begin to call addLicense, at: " + SystemClock.elapsedRealtime());
        if(!licenseActivated) {
            // retry a few times before giving up
            for ( i = 0; i < captureLimit; i++) {
                StringResult activeCode = faceLibrary.getActivationCode(licenseContent);
                ret = faceLibrary.activite(activeCode.getString());
                if (ret >= 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG, "mipsInit: initLicense failed! tyr again");
                }
            }
            if(i >= captureLimit)
                return -6;
            licenseActivated = true;


        }

        return 0;
    }

    /**
     * Scans the folder at path for files whose extension is exactly lic and hands each to
     * Auth.startAuthList until one is accepted. Returns false for a missing or unreadable folder,
     * where listFiles gives null, and when no file is accepted.
     */
    private boolean hasAuthorizedLicense(String path) {
        boolean authorizedValid = false;
        int licNameIndex = 0;

        String licFileType = "lic";
        String licFileName=null;
        File licFile = new File(path);

        if(licFile == null )
            return false;
        File[] fileList = licFile.listFiles();
        if(fileList == null)
            return false;
        int i=0;
        for(i=0;i<fileList.length;i++)
        {
            licFileName = fileList[i].getName();
            if( licFileName.equals(".") || licFileName.equals("..") ||fileList[i].isDirectory() )
                continue;

            // A name like a.lic yields the extension lic. A name ending in a dot, like a., has
            // nothing after it and is skipped. The comparison is case-sensitive, so A.LIC is
            // skipped too.
            licNameIndex = licFileName.lastIndexOf('.');
            if( licNameIndex > -1 && licNameIndex < licFileName.length() - 1)
            {
                licNameIndex++;
                String licType = licFileName.substring(licNameIndex);
                if(licType.equals(licFileType)) {
                    authorizedValid = Auth.startAuthList(fileList[i].getAbsolutePath());
                    if (authorizedValid)
                        break;
                }
            }
        }

        return authorizedValid;


    }


    // Share of pixels in the cropped face that stay above the mean level of its bright (>100) pixels.
    private double computeEyeRegionRatio(byte[] bytes, int width, int height, mipsDetectResult faceInfo) {
        double pupilScore = 0;
        // crop_face clamps the face rect in place and returns null for an empty or out-of-bounds
        // crop, in which case the ratio is 0.
        Bitmap bitmap = crop_face(bytes, faceInfo.getRect(), width, height);
        if (bitmap == null) {
            return 0;
        }
        Mat rgb = new Mat();
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, rgb);
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);

        Mat binaryGray = new Mat();
        int mask_width,mask_heigth;
        mask_width = gray.cols();
        mask_heigth= gray.rows();
        int sum_int=0;
        byte[] pixel = new byte[mask_width * mask_heigth];
        int pix,count=0;
        gray.get(0, 0, pixel);
        for(int u = 0; u < mask_width*mask_heigth; u++ )
        {
            pix = pixel[u]&0xff;
            if(pix>100){
                count++;
                sum_int += pix;
            }
        }
        // The threshold is the mean of the bright pixels: values 120 and 200, both above 100, give
        // 160. When no pixel exceeds 100, the mean over the whole image is used instead.
        double threshold2;
        if(count>0)
        {
            threshold2 = (double) sum_int/count;

        }
        else
        {

            threshold2 = Core.mean(gray).val[0];

        }

        // THRESH_BINARY sets a pixel to 255 only when it is strictly above the threshold, so
        // pixels equal to the mean stay black.
        Imgproc.threshold(gray, binaryGray, threshold2, 255.0, Imgproc.THRESH_BINARY);
        Log.i(LOG_TAG, " binocular:"+threshold2);

        int binary_width,binary_heigth;
        binary_width = binaryGray.cols();
        binary_heigth = binaryGray.rows();
        int whiteCount = 0;
        byte[] binaryGrayData = new byte[binary_width * binary_heigth];
        binaryGray.get(0, 0, binaryGrayData);
        for (int i = 0; i < binary_width * binary_heigth; i++) {
            if (i >= binary_width * binary_heigth) {
                Log.i(LOG_TAG, " binocular: !!!"+ i + " " + binary_width*binary_heigth);
                break;
            }
            // Java bytes are signed, so a pixel set to 255 by the threshold reads as -1 here. This
            // counts the white pixels.
            if (binaryGrayData[i] < 0) {
                whiteCount++;
            }
        }
        binaryGray.release();
        // Share of white pixels, for example 300 white out of 10000 gives 0.03.
        pupilScore = whiteCount / (binary_width * binary_heigth*1.0);

        rgb.release();
        gray.release();

        return   pupilScore;
    }


    // 1 if the peak of the first HSV channel's histogram lies above bin 20, 0 if not, -1 for an empty histogram.
    private   double isGreyImage(Bitmap bitmap) {

        Mat rgb = new Mat();
        Mat hist = new Mat();
        Mat hsv = new Mat();
        Mat mask = new Mat();
        Utils.bitmapToMat(bitmap, rgb);

        Imgproc.cvtColor(rgb, hsv, Imgproc.COLOR_RGB2HSV);
        MatOfFloat ranges=new MatOfFloat(0,256);
        MatOfInt histSize = new MatOfInt(256);
        ArrayList<Mat> hsvMats = new ArrayList<Mat>();
        hsvMats.add(hsv);
        MatOfInt channels=new MatOfInt(0);

        // The mask is an empty Mat, so every pixel is counted. hist ends up as a 256 x 1 float
        // column of hue counts.
        Imgproc.calcHist(hsvMats,channels , mask, hist, histSize, ranges);
        Log.i(LOG_TAG, " isGrey:size:"+hist.size()+" width:"+hist.width()+" cols:"+hist.cols()+" rows:"+hist.rows());
        if(hist.rows()*hist.cols()<=0)
            return -1;

        double max=-1;
        int index=0;
        // The strict > keeps the first bin among equal maxima.
        for(int u=0;u<hist.rows();u++) {
            double[] v=hist.get(u,0);
            for (int k=0;k<v.length;k++) {
                if (v[k] > max) {
                    max = v[k];
                    index = u;

                }
            }

        }


        Log.i(LOG_TAG, " "+index);
        // With 8-bit images OpenCV stores hue as 0 to 179, so only bins up to 179 can hold the
        // peak.
        if(index > 20 )
            return 1;
        else
            return 0;

    }

    /**
     * Average of the chroma plane of a semi-planar YUV frame inside the face rectangle,
     * scaled to 0..1; -1 on invalid input.
     */
    private double cropChromaAverage(byte[] data, Rect rectFace, int width, int height) {
        if ((rectFace.left >= rectFace.right) || (rectFace.top >= rectFace.bottom))
            return -1;
        if (data == null)
            return -1;
        // The clamping writes into the caller's Rect, so the caller sees the clipped rectangle
        // afterwards.
        if (rectFace.right > width)
            rectFace.right = width;
        if(rectFace.bottom > height)
            rectFace.bottom = height;
        if(rectFace.left < 0)
            rectFace.left = 0;
        if (rectFace.top < 0)
            rectFace.top = 0;

        // Edges are rounded outward to even values so they stay aligned with the 2 x 2 chroma
        // blocks: left 13 becomes 12, right 101 becomes 102 and top 21 becomes 20.
        int left = rectFace.left/2*2;
        int newright = (rectFace.right+1)/2*2;
        int newtop = rectFace.top/2*2;
        int newbottom = (rectFace.bottom+1)/2*2;

        int newWidth = newright - left;
        int newHeight = newbottom - newtop;
        // Bounds are checked against 2 bytes per pixel, the size of the frames this class
        // allocates; a semi-planar frame only fills 1.5 of them.
        int sizeSrc = width*height*2;
        int sizeDst = newWidth*newHeight*2;
        byte[] cropY = new byte[newWidth*newHeight];
        byte[] cropUV = new byte[newWidth*newHeight/2];

        int y, addrBaseSrc = newtop*width + left, addrBaseDst = 0;
        for (y = 0; y < newHeight; y++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + newWidth > sizeSrc) ||
                    (addrBaseDst > sizeDst) || ((addrBaseDst + newWidth) > sizeDst)) {
                Log.e("mipsFaceTrackLivenessV1", "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + newWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV1", "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return -1;
            }
            System.arraycopy(data, addrBaseSrc, cropY, addrBaseDst, newWidth);
            addrBaseSrc += width;
            addrBaseDst += newWidth;
        }

        // The chroma plane starts after the width*height luma bytes and has one row per two luma
        // rows. Each chroma row interleaves two values per pixel pair, so newWidth bytes cover the
        // crop's width.
        addrBaseSrc = height*width + rectFace.top/2*width + left;
        addrBaseDst = 0;
        for (y = 0; y < newHeight/2; y++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + newWidth > sizeSrc) ||
                    (addrBaseDst > sizeDst) || ((addrBaseDst + newWidth) > sizeDst)) {
                Log.e("mipsFaceTrackLivenessV1", "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + newWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV1", "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return -1;
            }

            System.arraycopy(data, addrBaseSrc, cropUV, addrBaseDst, newWidth);
            addrBaseSrc += width;
            addrBaseDst += newWidth;
        }

        int sumY = 0;
        int sumUV = 0;
        int countUV = 0;
        for (int i = 0; i < cropY.length; i++) {
            sumY += (cropY[i] | 0xff);
        }

        for (int i = 0; i < cropUV.length; i++) {
            if(cropUV[i] < 10)
                countUV++;
            sumUV += (cropUV[i] & 0xff);
        }

        // An all-128 chroma crop gives 128/255, about 0.502.
        if (cropUV.length > 0)
            return (double) sumUV/(cropUV.length*255);

        return -1;
    }

    /**
     * Saves both bitmaps, matches FAST keypoint descriptors between them and logs the
     * match statistics.
     *
     * @return a fixed score
     */
    private double computeBinocularMatchScore(Bitmap leftBitmap, Bitmap rightBitmap, int detectCount) {
        Mat leftRgba = new Mat();
        Mat leftGray = new Mat();
        Mat rightRgba = new Mat();
        Mat rightGrayResized = new Mat();
        Mat rightGray = new Mat();
        // Both inputs are also written to storage under fake/2, named by detectCount with _1 and
        // _2 suffixes, so a repeated count overwrites the earlier pair.
        FileUtil.writeBitmapToSDCard(leftBitmap,"fake/2/"+ Integer.toString(detectCount)+"_1");
        FileUtil.writeBitmapToSDCard(rightBitmap,"fake/2/"+ Integer.toString(detectCount)+"_2");
        Utils.bitmapToMat(leftBitmap, leftRgba);
        Imgproc.cvtColor(leftRgba, leftGray, Imgproc.COLOR_RGB2GRAY);
        Utils.bitmapToMat(rightBitmap, rightRgba);
        Imgproc.cvtColor(rightRgba, rightGray, Imgproc.COLOR_RGB2GRAY);
        // The right image is scaled to the left image's size before its descriptors are computed.
        Imgproc.resize(rightGray, rightGrayResized, leftGray.size());

        // create the fast detector
        FastFeatureDetector fastDetector = FastFeatureDetector.create(10, true, FastFeatureDetector.TYPE_5_8);

        MatOfKeyPoint mkpLeft = new MatOfKeyPoint();
        fastDetector.detect(leftGray, mkpLeft);

        MatOfKeyPoint mkpRight = new MatOfKeyPoint();
        fastDetector.detect(rightRgba, mkpRight);

        Mat mdesLeft = new Mat();
        Mat mdesRight = new Mat();

        ORB descriptor = ORB.create();
        descriptor.compute(leftGray, mkpLeft, mdesLeft);
        descriptor.compute(rightGrayResized, mkpRight, mdesRight);

        MatOfDMatch match = new MatOfDMatch();
        DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE);

        // Brute-force matching gives one best match for each left descriptor. The log line reports
        // the sizes of both descriptor Mats and of the match list, and the ratio of matches to the
        // larger size.
        matcher.match(mdesLeft, mdesRight, match);

        Log.d("mipsFaceTrackLivenessV1", "binocular " + mdesLeft.height() * mdesLeft.width() + ": " + mdesRight.height() * mdesRight.width() + ": " + match.height() * match.width() + ": " +
                (float) match.height() * match.width() / ((mdesLeft.height() * mdesLeft.width() > (mdesRight.height() * mdesRight.width()) ? mdesLeft.height() * mdesLeft.width() : mdesRight.height() * mdesRight.width()))
        );

        return 0.1f;
    }
    /**
     * Histogram of channel 0 of the face's RGBA image, 256 bins over [0, 255), scaled so the
     * fullest bin is 255 and transposed into a 1 x 256 row that can be joined with other rows for
     * an SVM. The caller owns the returned Mat and must release it.
     */
    private Mat grayHistogram(Bitmap faceBitmap) {
        Mat mat2 = new Mat();
        Mat rgba = new Mat();
        Mat mat2gray = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat mHistUv_gray = new Mat();


        Utils.bitmapToMat(faceBitmap, rgba);

        Imgproc.cvtColor(rgba, mHistUv_gray, Imgproc.COLOR_RGB2GRAY);

        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        // histogram of channel 0 of the RGBA image
        Imgproc.calcHist(Arrays.asList(rgba), channels0, mHistUv_i, mHistUv, histSize, range);

        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat histRow = ranges_hist.t();
        mat2.release();
        rgba.release();
        mat2gray.release();
        mHistUv_i.release();
        mHistUv.release();
        ranges_hist.release();
        mHistUv_gray.release();
        range.release();
        histSize.release();
        channels0.release();
        return histRow;
    }

    /**
     * Hue histogram of the face as a normalized 1 x 256 row. With 8-bit images OpenCV stores hue
     * as 0 to 179, so bins from 180 upward stay empty. predictPairScore places this row between
     * the two IR histograms.
     */
    private Mat channel0Histogram(Bitmap faceBitmap) {
        Mat mat2 = new Mat();
        Mat rgba = new Mat();
        Mat mat2gray = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat hsv = new Mat();

        Utils.bitmapToMat(faceBitmap, rgba);
        Imgproc.cvtColor(rgba, hsv, Imgproc.COLOR_RGB2HSV);
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(hsv), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat histRow = ranges_hist.t();
        mat2.release();
        rgba.release();
        mat2gray.release();
        mHistUv_i.release();
        mHistUv.release();
        ranges_hist.release();
        hsv.release();
        range.release();
        histSize.release();
        channels0.release();
        return histRow;
    }
    /**
     * Saturation histogram of the face as a normalized 1 x 256 row; the caller owns the returned
     * Mat.
     */
    private Mat channel1Histogram(Bitmap faceBitmap) {
        Mat mat2 = new Mat();
        Mat rgba = new Mat();
        Mat mat2gray = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat hsv = new Mat();

        Utils.bitmapToMat(faceBitmap, rgba);
        Imgproc.cvtColor(rgba, hsv, Imgproc.COLOR_RGB2HSV);
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels = new MatOfInt(1);
        Imgproc.calcHist(Arrays.asList(hsv), channels, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        return ranges_hist.t();
    }
    /**
     * Edge-strength histogram. The input is converted to 8 bits and equalized in place, so the
     * caller's Mat changes. The absolute X and Y Sobel responses are averaged with weight 0.5
     * each, and with 256 bins over [0, 256) an average of 300 falls outside every bin. Each bin is
     * logged before the row is returned.
     */
    private Mat sobelHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);

        Mat gradX = new Mat();
        Mat gradY = new Mat();
        mGray.convertTo(mGray, CvType.CV_8U);
        Imgproc.equalizeHist( mGray, mGray );

        Imgproc.Sobel(mGray, gradX, CvType.CV_16S, 1, 0); //x
        Imgproc.Sobel(mGray, gradY, CvType.CV_16S, 0, 1); //y

        gradX.get(0, 0, new short[gradX.rows()*gradX.cols()]);
        gradY.get(0, 0, new short[gradY.rows()*gradY.cols()]);

        Mat zeros = Mat.zeros(gradX.size(), CvType.CV_16S);
        Mat absGradX = Mat.zeros(gradX.size(), CvType.CV_16S);
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: cols:"+gradX.cols() + " rows:"+gradX.rows()+" type:"+gradX.type()+" ");

        Core.absdiff(gradX, zeros, absGradX); //x
        Mat absGradY = Mat.zeros(gradY.size(), CvType.CV_16S);
        Core.absdiff(gradY, zeros, absGradY); //y

        Mat matSobel = new Mat();
        Core.addWeighted( absGradX, 0.5, absGradY, 0.5, 0, matSobel );
        matSobel.convertTo(matSobel, CvType.CV_16U);
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: matSobel cols:"+matSobel.cols() + " rows:"+matSobel.rows()+" type:"+matSobel.type()+" ");

        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(matSobel), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat histRow = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+histRow.cols() + " rows:"+histRow.rows()+" type:"+histRow.type()+" ");
        float[] judgePrice = new float[histRow.rows()*histRow.cols()];
        histRow.get(0, 0, judgePrice);
        for(int i=0;i<judgePrice.length;i++)
            Log.i("mipsFaceTrackLivenessV1","isColorPaper: "+ i + ":" + judgePrice[i] );

       return histRow;
    }

    /**
     * Histogram of 20 times the natural log of the absolute DFT output of the equalized image. The
     * input is equalized and converted to CV_32F in place. Converting to 8 bits saturates each
     * value: an output of 1000 gives about 138, anything below 1 gives a negative value that
     * becomes 0, and anything above about 344,000 becomes 255. The caller owns the returned row.
     */
    private Mat dftHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mHistUv = new Mat();
        Mat mHistUv_i = new Mat();

        MatOfFloat van = new MatOfFloat(0f, 256f);
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat vanmat = new Mat();
        Mat mat22 = new Mat();
        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels0 = new MatOfInt(0);

        MatOfFloat mat = new MatOfFloat();
        Imgproc.equalizeHist( mGray, mGray );
        mGray.convertTo(mGray, CvType.CV_32F);

        Core.dft(mGray, mat);

        Mat vanmat_r = Mat.zeros(mat.size(), CvType.CV_32FC1);
        Mat vanmat_r1 = Mat.zeros(mat.size(), CvType.CV_32FC1);
        Core.absdiff(mat, vanmat_r, vanmat_r1);
        MatOfFloat vanmatofFloat = new MatOfFloat();
        Core.log(vanmat_r1, vanmatofFloat);
        MatOfDouble factor = new MatOfDouble(20.00);
        float[] judgePrice = new float[vanmatofFloat.rows()*vanmatofFloat.cols()];
        vanmatofFloat.get(0, 0, judgePrice);
        Mat vanmatfloatVar = vanmatofFloat.mul(factor);
        float[] judgePrice1 = new float[vanmatfloatVar.rows()*vanmatfloatVar.cols()];
        vanmatfloatVar.get(0, 0, judgePrice1);

        vanmatfloatVar.convertTo(vanmatfloatVar, CvType.CV_8U);
        byte[] matbyte= new byte[vanmatfloatVar.rows()*vanmatfloatVar.cols()];
        vanmatfloatVar.get(0, 0, matbyte);

        Imgproc.calcHist(Arrays.asList(vanmatfloatVar), channels0, mHistUv_i, mHistUv, histSize, range);

        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat histRow = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+histRow.cols() + " rows:"+histRow.rows()+" type:"+histRow.type()+" ");
        mMat2.release();
        mHistUv.release();
        mHistUv_i.release();
        van.release();
        ranges_hist.release();
        vanmat.release();
        mat22.release();
        range.release();
        histSize.release();
        channels0.release();
        mat.release();
        vanmat_r.release();
        vanmat_r1.release();
        vanmatofFloat.release();
        factor.release();
        vanmatfloatVar.release();
        return histRow;
    }

    /**
     * Histogram of the absolute Laplacian responses of the equalized image, as a normalized 1 x
     * 256 row. Like sobelHistogram, it converts and equalizes the input Mat in place.
     */
    private Mat laplacianHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);

        Mat laplacian = new Mat();
        mGray.convertTo(mGray, CvType.CV_8U);
        Imgproc.equalizeHist( mGray, mGray );

        Imgproc.Laplacian(mGray, laplacian, CvType.CV_16S);

        Mat zeros = Mat.zeros(laplacian.size(), CvType.CV_16S);
        Mat absLaplacian = Mat.zeros(laplacian.size(), CvType.CV_16S);
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: cols:"+laplacian.cols() + " rows:"+laplacian.rows()+" type:"+laplacian.type()+" ");

        Core.absdiff(laplacian, zeros, absLaplacian);
        absLaplacian.convertTo(absLaplacian, CvType.CV_16U);

        Log.i("mipsFaceTrackLivenessV1","isColorPaper: matSobel cols:"+absLaplacian.cols() + " rows:"+absLaplacian.rows()+" type:"+absLaplacian.type()+" ");

        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(absLaplacian), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat histRow = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+histRow.cols() + " rows:"+histRow.rows()+" type:"+histRow.type()+" ");

        return histRow;
    }

    /**
     * Histogram of the image's integral sums. The input is converted to 8 bits and equalized in
     * place. The integral Mat is one row and one column larger than the image, and its sums grow
     * toward the bottom-right, so min-max scaling maps the total sum to 255 and the zero first row
     * and column to 0 before the 256-bin histogram is taken.
     */
    private Mat integralHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);

        Mat integral = new Mat();
        mGray.convertTo(mGray, CvType.CV_8U);
        Imgproc.equalizeHist( mGray, mGray );

        Imgproc.integral(mGray, integral, CvType.CV_32S);

        Core.normalize(integral, integral, 0, 255, Core.NORM_MINMAX);
        integral.convertTo(integral, CvType.CV_8U);

        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(integral), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat histRow = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+histRow.cols() + " rows:"+histRow.rows()+" type:"+histRow.type()+" ");
        mMat2.release();
        mat22.release();
        mHistUv_i.release();
        mHistUv.release();
        ranges_hist.release();
        integral.release();
        range.release();
        histSize.release();
        channels0.release();

        return histRow;
    }

    /**
     * Resizes the face to the model input size and runs the liveness model.
     *
     * @return 1 if the model score is above the threshold, else 0
     */
    private int runLivenessCheck(Bitmap faceBitmap) {
        int isColorPaperNum = 0;
        if (faceBitmap==null)
            return isColorPaperNum;

        Mat rgba = new Mat();
        Mat resized = new Mat();
        Utils.bitmapToMat(faceBitmap, rgba);
        // The model takes an inputSize x inputSize image, so the face is stretched to 128 x 128
        // whatever its aspect ratio.
        Imgproc.resize(rgba, resized, new Size(inputSize,inputSize));

        Bitmap bitmap = Bitmap.createBitmap(resized.width(), resized.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resized, bitmap);

        // Without a detector, as in every liveness mode other than 2, the result is 0 and
        // lastLivenessScore keeps its previous value.
        if (liveDetector != null) {
            liveDetector.getPicturePixel(bitmap);
            float score = liveDetector.predict();
            lastLivenessScore = score;
            // The US locale makes the formatted text use '.' as the decimal separator, so
            // parseFloat can read it back. Only lastLivenessScore is rounded; the threshold test uses
            // the raw score.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(2);// 设置保留多少位小数
            // For example, 0.98765 is formatted as 0.99 and read back as 0.99f.
            lastLivenessScore = Float.parseFloat(nf.format(lastLivenessScore));
            if (score > binocularLivenessThreshold)
                isColorPaperNum = 1;
        }
        return isColorPaperNum;
    }

    /**
     * Scores an IR face and a colour face together with colorSvm and returns the predicted label.
     * It returns 1 when either bitmap is null, which the worker's > 0.8 test treats the same as a
     * high label.
     */
    private double predictPairScore(Bitmap irFace, Bitmap rgbFace) {
        Mat label = new Mat();
        Mat irGray = new Mat();
        Mat rgbGray = new Mat();
        Mat mat22 = new Mat();
        Mat irMat = new Mat();
        Mat rgbMat = new Mat();
        Mat trainingData = new Mat();

        int isColorPaperNum = 1;

       if ((irFace==null) || (rgbFace==null))
           return isColorPaperNum;

        Utils.bitmapToMat(irFace, irMat);
        Imgproc.cvtColor(irMat, irGray, Imgproc.COLOR_RGB2GRAY);
        Mat mHistUv_gray1 = dftHistogram(irGray);

        Utils.bitmapToMat(rgbFace, rgbMat);
        Imgproc.cvtColor(rgbMat, rgbGray, Imgproc.COLOR_RGB2GRAY);
        Mat mHistUv_1 = channel0Histogram(rgbFace);
        // dftHistogram has already equalized irGray in place and turned it into CV_32F.
        // integralHistogram converts it back to 8-bit before use, so these two calls cannot swap
        // order without also changing the conversions.
        Mat mHistUv_i11 = integralHistogram(irGray);

        List<Mat> bgr_planesX = new ArrayList<Mat>();
        bgr_planesX.add(mHistUv_i11);
        bgr_planesX.add(mHistUv_1);
        bgr_planesX.add(mHistUv_gray1);
        // The feature row is the integral histogram of the IR face, then the hue histogram of
        // the colour face, then the DFT histogram of the IR face, 3 x 256 = 768 columns.
        // colorSvm must have been trained on this same column order.
        Core.hconcat(bgr_planesX, trainingData);

        // Flag 0 asks predict for the label itself, which is read back from the 1 x 1 result.
        colorSvm.predict(trainingData, label, 0);

        double score = label.get(0,0)[0];
        label.release();
        irGray.release();
        rgbGray.release();
        mat22.release();
        irMat.release();
        rgbMat.release();
        trainingData.release();
        mHistUv_gray1.release();
        mHistUv_1.release();
        mHistUv_i11.release();
        return score;
    }
    /**
     * Scores one face with colorSvm from a 512-column row: the DFT histogram of its gray image
     * followed by its channel-0 histogram. Returns 1 for a null bitmap. The worker turns a label
     * of exactly 0 into 1.0 and any other label into 0.0001.
     */
    private double predictSingleScore(Bitmap faceBitmap) {
        Mat label = new Mat();
        Mat gray = new Mat();
        Mat rgba = new Mat();
        Mat trainingData = new Mat();

        int isColorPaperNum = 1;

        if (null==faceBitmap)
            return isColorPaperNum;

        Utils.bitmapToMat(faceBitmap, rgba);
        Utils.bitmapToMat(faceBitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGB2GRAY);

        Mat mHistUv_gray1 = dftHistogram(gray);
        Mat mHistUv_grey = grayHistogram(faceBitmap);

        List<Mat> bgr_planesX = new ArrayList<Mat>();
        bgr_planesX.add(mHistUv_gray1);
        bgr_planesX.add(mHistUv_grey);
        Core.hconcat(bgr_planesX, trainingData);


        colorSvm.predict(trainingData, label, 0);

        double score = label.get(0,0)[0];
        label.release();
        gray.release();
        rgba.release();
        trainingData.release();
        mHistUv_gray1.release();
        mHistUv_grey.release();
        return score;
    }
    /**
     * Scores a colour face with greySvm from its hue histogram and returns the label, or 1 for a
     * null bitmap. The worker rejects the IR face under test when this exceeds 0.8.
     */
    private double predictHistogramScore(Bitmap faceBitmap) {
        Mat rgba = new Mat();
        Mat mHistUv_1 = new Mat();
        Mat hsv = new Mat();
        Mat mHistUv_gray1 = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat out = new Mat();

        int isColorPaperNum = 1;

        if (null==faceBitmap)
            return isColorPaperNum;

        Utils.bitmapToMat(faceBitmap, rgba);
        Imgproc.cvtColor(rgba, hsv, Imgproc.COLOR_RGB2HSV);
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(hsv), channels0, mHistUv_gray1, mHistUv_1, histSize, range);

        Core.normalize(mHistUv_1, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat mat = ranges_hist.t();
        greySvm.predict(mat, out, 0);
        double score = out.get(0,0)[0];
        rgba.release();
        mHistUv_1.release();
        hsv.release();
        mHistUv_gray1.release();
        ranges_hist.release();
        out.release();
        range.release();
        histSize.release();
        channels0.release();
        mat.release();
        return score;
    }

    /**
     * Mean of the positive Sobel responses over the first width*height values of the
     * grayscale image, width and height taken from the face rectangle.
     */
    private double computeFaceSobelMean(Bitmap faceBitmap, CvFace faceInfo) {
        Mat rgba = new Mat();
        Mat gray = new Mat();
        Utils.bitmapToMat(faceBitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGB2GRAY);

        byte[] dataCrop = new byte[faceInfo.mCvFaceRect.width()*faceInfo.mCvFaceRect.height()];
        gray.get(0, 0,  dataCrop);

        Mat matSobel = new Mat();
        Imgproc.Sobel(gray,matSobel,CvType.CV_16U,1,1);
        int width = gray.cols();
        int height = gray.rows();

        int width1 = matSobel.cols();
        int height1 = matSobel.rows();

        int shortNum = faceInfo.mCvFaceRect.width() * faceInfo.mCvFaceRect.height();
        short[] dataCrop1 = new short[shortNum];
        matSobel.get(0, 0, dataCrop1);
        long sum = 0;
        int count = 0;
        for (int i = 0; i < faceInfo.mCvFaceRect.width() * faceInfo.mCvFaceRect.height(); i++) {
            if (dataCrop1[i] > 0) {
                sum += dataCrop1[i];
                count++;
            }
        }
        return (double) sum / count;
    }

    /**
     * Adds the license at /system/<liveness model path>/licFileName to the shared faceLibrary, so
     * mipsAt24Init must have created the library first. Returns -5 when the file cannot be read,
     * -1 after two failed attempts 10 ms apart, and 0 on success.
     */
    public static int mipsAt24CheckLic(Context context, String licFileName) {
        String path = "/system/"+ FileUtil.getModelPathLiveness();

        String licenseFilePath = path + File.separator + licFileName;
        String licenseData = FileUtil.readFileFromSDCard2(licenseFilePath);
        if (null==licenseData)
            return -5;

        int tryTime = 0;
        int maxTryTime = 2;
        while (tryTime < maxTryTime) {
            int errCode = faceLibrary.addLicense(licenseData);
            Log.d("SenseId", "addLicense: " + errCode + ", " + FaceLibrary.getErrorNameByCode(errCode) + ", at: " + SystemClock.elapsedRealtime());
            if (errCode >= 0) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tryTime++;
                Log.d("mipsFaceTrackLivenessV1", "mipsInit: initLicense failed! tyr again");
                if (tryTime == maxTryTime) {
                    return -1;
                }
            }
        }
        // Reaching here means the loop broke on success before tryTime reached maxTryTime.
        if (tryTime<maxTryTime)
            return 0;
        else
            return -1;
    }
    /*************************************************************************************
     * Function: mipsAt24Init
     * Description:
     *     Checks the license files once and remembers which one was accepted,
     *     later calls return the stored result.
     * inparam:
     *   context: application context
     * outparam:
     * Return: 1 for the liveness license, 0 for the plain license,
     *     -1 if no license file was accepted
     *
     **************************************************************************************/
    public static int mipsAt24Init(Context context) {

        // The library is created here only when missing; a later five-argument mipsInit still
        // replaces it with a new instance.
        if (faceLibrary == null)
            faceLibrary = new FaceLibrary();

        if (!licenseInitialized) {
            int result = 0;
            // The liveness license is tried first and the plain one only if it failed, so a device
            // holding both reports 1.
            if (lastFaceIndex < 0) {
                result = mipsAt24CheckLic(context, "license_facepro_liveness.lic");
                Log.d("SenseId" ,   "addLicense: " + result + ", " + FaceLibrary.getErrorNameByCode(result)  + ", at: " + SystemClock.elapsedRealtime());
                if (result >= 0) {
                    lastFaceIndex = 1;
                    licenseInitialized = true;
                }
            }
            if (lastFaceIndex < 0) {
                result = mipsAt24CheckLic(context, "license_facepro.lic");
                Log.d("SenseId" ,   "addLicense: " + result + ", " + FaceLibrary.getErrorNameByCode(result)  + ", at: " + SystemClock.elapsedRealtime());
                if (result >= 0) {
                    lastFaceIndex = 0;
                    licenseInitialized = true;
                }
            }
        }

        //Set it to use all later,do not need to re-check.
        return lastFaceIndex;
    }

    /**
     * The two- and three-argument overloads return 0 without creating any handle or thread; only
     * the five-argument overload initializes the engine.
     */
    @Override
    public int mipsInit(Context context , String path){return 0;}

    @Override
    public int mipsInit(Context context , String path, int  maxFaceCnt  ){
        return 0;
    }


    /**
     * Initializes the engine in a fixed order and returns 0 or the first error: a negative
     * copyModelFile result as is, -14 or -15 when an SVM model cannot be copied, -11 to -13 for
     * model loading in mode 2, then -2 for the tracker, -3 for single liveness, -5 for verify and
     * -6 for the detector. Each native handle is created only while its field is null, so a
     * repeated call keeps existing handles, and the worker thread is started once.
     */
    @Override
    public int  mipsInit(Context context , int  maxFace, int  cameraType, String path, int livenessMode){
        int ret = FileUtil.copyModelFile(context);
        if ( ret < 0 )
            return ret;

        if (0 > FileUtil.copyFilefrAsset(context, greyModelFile))
        {
            return -14;
        }

        if (0 > FileUtil.copyFilefrAsset(context, colorModelFile))
        {
            return -15;
        }

        // Replaces the static shared library object on every call.
        faceLibrary  =     new FaceLibrary();

        // mode 1: single liveness, mode 2: detect mode with SVM and tensorflow liveness
        if (livenessMode == 1)
        {
            licenseFileName = "license_facepro_liveness.lic";
            faceLivenessState = 1;
            activeLicenseMode = faceLivenessState;
        }
        else
        {
            licenseFileName = "license_facepro.lic";
            // The livenessMode parameter shadows the field of the same name. This branch sets
            // faceLivenessState, while the field read by the worker's two-camera stage keeps its
            // value.
            faceLivenessState = livenessMode;
            activeLicenseMode = faceLivenessState;

            if (livenessMode == 2) {
                // OpenCV's native code has to be loaded before SVM.load and before the OpenCV
                // calls made by the paper checks.
                OpenCVLoader.initDebug();
                greySvm = SVM.load( context.getFilesDir().getAbsolutePath() + File.separator + greyModelFile);
                if (greySvm == null)
                {
                    return -11;
                }
                colorSvm = SVM.load(context.getFilesDir().getAbsolutePath() + File.separator + colorModelFile);
                if (colorSvm == null)
                {
                    return -12;
                }

                // The TensorFlow detector reads its model from the assets and receives inputSize
                // and the binocular threshold in force at this moment.
                liveDetector = new mipsLivedetect(tensorflowModelAsset,  inputSize ,  binocularLivenessThreshold , context.getAssets());
                if (liveDetector == null)
                {
                    return -13;
                }
            }

        }

        //*******************sensetime track module *************************************************************
        if (trackHandle == null)
        {
            if (initTracker() != 0) {
                trackHandle = null;
                return -2;
            }
        }

        //******************sensetime liveness module, single mode only *****************************
        if(livenessHandle == null && faceLivenessState == 1) {
            if (initSingleLiveness(context) != 0) {
                livenessHandle = null;
                return -3;
            }
        }
        //******************sensetime face verify module*****************************
        if (verifyHandle == null) {
            // One verify handle serves feature extraction, comparison and list search for the
            // whole engine.
            String   mModuleDir = FileUtil.getModelPathVerify(context);
            verifyHandle = faceLibrary.verifyCreateHandle(mModuleDir);
            if (verifyHandle.getHandle() == null) {
                verifyHandle = null;
                return -5;
            }
        }
        //******************sensetime face detect module*****************************
        if (detectorHandle == null) {

            detectorHandle = faceLibrary.createDetector(null, detectorConfig);
            if (detectorHandle.getHandle() == null) {
                detectorHandle = null;
                return -6;
            }
        }


        //Face data init
        if (faceInfoTracks == null)
            allocateFaceTracks();

        //***********************Start track liveness thread****************************
        if (workerThread == null) {
            // stopRequested is cleared before the worker starts, so calling mipsInit after a
            // completed mipsUninit runs a new worker.
            stopRequested = false;
            workerThread = new LivenessWorker(this);
        workerThread.start();
    }

        return 0;
    }

    // Returns the slot whose track id matches, searching the first count slots, or -1.
    private int findFaceIndex(int trackId, int count) {
        faceInfoLock.readLock().lock();
        if (count <= 0) {
            faceInfoLock.readLock().unlock();
            return -1;
        }
        for (int idx = 0; idx < count; idx++) {
            if (faceInfoTracks[idx] != null && trackId == faceInfoTracks[idx].FaceTRrackID) {
                faceInfoLock.readLock().unlock();
                return idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Copies the result's landmarks into a new array sized by detectFlags: 106 entries when bit
     * 0x200 is set, otherwise 21. The result must carry no more points than that. updateFaceRect
     * calls this while already holding the write lock, which the reentrant lock allows.
     */
    private int updateFacePoints(int idx, mipsDetectResult result) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            if ((detectFlags & 0x200) != 0) {
                faceInfoTracks[idx].facePoint = new PointF[106];
            } else {
                faceInfoTracks[idx].facePoint = new PointF[21];
            }
            for (int p = 0; p < result.getPointsArray().size(); p++) {
                faceInfoTracks[idx].facePoint[p] = new PointF(result.getPointsArray().get(p).x,
                        result.getPointsArray().get(p).y);
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Moves the current rect into faceRectLastFrame before copying in the new rect, score and
     * angles, so updateFaceMotion can measure the shift between two consecutive frames.
     * updateFaceMotion takes the read lock while this thread holds the write lock, which
     * ReentrantReadWriteLock permits.
     */
    private int updateFaceRect(int idx, mipsDetectResult result) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].faceRectLastFrame.top = faceInfoTracks[idx].faceRect.top;
            faceInfoTracks[idx].faceRectLastFrame.bottom = faceInfoTracks[idx].faceRect.bottom;
            faceInfoTracks[idx].faceRectLastFrame.left = faceInfoTracks[idx].faceRect.left;
            faceInfoTracks[idx].faceRectLastFrame.right = faceInfoTracks[idx].faceRect.right;
            faceInfoTracks[idx].faceRect.top = result.getRect().top;
            faceInfoTracks[idx].faceRect.bottom = result.getRect().bottom;
            faceInfoTracks[idx].faceRect.left = result.getRect().left;
            faceInfoTracks[idx].faceRect.right = result.getRect().right;
            faceInfoTracks[idx].mfaceScore = result.getScore();
            faceInfoTracks[idx].mYaw = result.getYaw();
            faceInfoTracks[idx].mPitch = result.getPitch();
            faceInfoTracks[idx].mRoll = result.getRoll();
            updateFaceMotion(idx);
            if (keyPointUpdateEnabled == 1) {
                updateFacePoints(idx, result);
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * -1 for an empty or out-of-range slot, so callers comparing with 1 treat both as not yet
     * flagged VIP.
     */
    private int getFaceVipFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgSetVIP;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Returns the slot's database user index, -1 for an empty slot and -2 for an index out of
     * range. Callers test > 0 for matched and < 0 for unmatched, so an index of 0 counts as
     * neither.
     */
    private int getFaceIdxDB(int idx) {
        int faceIdxDB = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                faceIdxDB = faceInfoTracks[idx].FaceIdxDB;
            }
            faceInfoLock.readLock().unlock();
            return faceIdxDB;
        }
        faceInfoLock.readLock().unlock();
        return -2;
    }

    /**
     * Liveness verdict of the slot, 1 for live and 0 for not, or -1 for an empty or out-of-range
     * slot.
     */
    private int getLivenessFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgLiveness;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * 1 once any liveness result has been stored for the slot, whatever its verdict; -1 for an
     * empty or out-of-range slot.
     */
    private int getSetLivenessFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgSetLiveness;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Replaces slot idx with a new track for trackId, discarding whatever it held; an out-of-range
     * index is ignored.
     */
    private void addFaceTrack(int idx, int trackId) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            faceInfoTracks[idx] = new mipsFaceInfoTrack(trackId, -1, 0.0F);
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoLock.writeLock().unlock();
    }

    // Drops the slots that are no longer in use together with their bitmaps.
    private void releaseUnusedFaces() {
        faceInfoLock.writeLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            // A slot is dropped when flgInUse is still 0 after the frame's loop. Its bitmap
            // references are cleared first, so code still holding the old slot object sees them
            // gone.
            if (faceInfoTracks[idx] != null && faceInfoTracks[idx].flgInUse == 0) {
                if (faceInfoTracks[idx].mBitmapFaceRGB != null) {
                    faceInfoTracks[idx].mBitmapFaceRGB = null;
                }
                if (faceInfoTracks[idx].mBitmapFaceIR != null) {
                    faceInfoTracks[idx].mBitmapFaceIR = null;
                }
                if (faceInfoTracks[idx].mfaceFeature != null && faceInfoTracks[idx].mfaceFeature.mBitmapFace != null) {
                    faceInfoTracks[idx].mfaceFeature.mBitmapFace = null;
                }
                faceInfoTracks[idx] = null;
            }
        }
        faceInfoLock.writeLock().unlock();
    }

    // Returns 1 if any liveness, verify or ID change flag was set, and clears those flags.
    private int consumeChangedFlags() {
        int changed = 0;
        // The flags are cleared as they are read, so a change made by the worker is reported once.
        faceInfoLock.readLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if (faceInfoTracks[idx] != null) {
                if (faceInfoTracks[idx].flgLivenessChanged == 1) {
                    changed = 1;
                    faceInfoTracks[idx].flgLivenessChanged = 0;
                }
                if (faceInfoTracks[idx].flgVerifyChanged == 1) {
                    changed = 1;
                    faceInfoTracks[idx].flgVerifyChanged = 0;
                }
                if (faceInfoTracks[idx].flgIDProChanged == 1) {
                    changed = 1;
                    faceInfoTracks[idx].flgIDProChanged = 0;
                }
            }
        }
        faceInfoLock.readLock().unlock();
        return changed;
    }

    /**
     * 1 once the worker has stored an ID result for the slot; -1 for an empty or out-of-range
     * slot.
     */
    private int getSetIDProFlag(int idx) {
        int flag = -1;
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] != null) {
                flag = faceInfoTracks[idx].flgSetIDPro;
            }
            faceInfoLock.readLock().unlock();
            return flag;
        }
        faceInfoLock.readLock().unlock();
        return -1;
    }

    /**
     * Stores the worker's extracted feature so that later VIP passes can reuse it without
     * extracting again.
     */
    private int setFaceFeature(int idx, mipsFaceFeature mfaceFeature) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].mfaceFeature = mfaceFeature;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Returns the slot's stored feature, or null when none is stored, the slot is empty or idx is
     * out of range.
     */
    private mipsFaceFeature getFaceFeature(int idx) {
        faceInfoLock.readLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.readLock().unlock();
                return null;
            }
            mipsFaceFeature mfaceFeature = faceInfoTracks[idx].mfaceFeature;
            faceInfoLock.readLock().unlock();
            return mfaceFeature;
        }
        faceInfoLock.readLock().unlock();
        return null;
    }

    /**
     * Marks the ID stage as done for the slot and flags a change; a null feature keeps whatever
     * feature the slot already had.
     */
    private int setIDProResult(int idx, mipsFaceFeature mfaceFeature) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].flgIDProChanged = 1;
            faceInfoTracks[idx].flgSetIDPro = 1;
            if (mfaceFeature != null) {
                faceInfoTracks[idx].mfaceFeature = mfaceFeature;
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    // A hackness score below liveFaceThreshold counts as live.
    private int setLivenessResult(int idx, int trackId, float mhacknessScore) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            // The track id check drops a result for a face whose slot was reused while the worker
            // was scoring.
            if (trackId != faceInfoTracks[idx].FaceTRrackID) {
                Log.i("mipsFaceTrackLivenessV1", "face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfoTracks[idx].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].flgLivenessChanged = 1;
            faceInfoTracks[idx].flgSetLiveness = 1;
            faceInfoTracks[idx].mhacknessScore = mhacknessScore;
            faceInfoTracks[idx].livenessDetecting = 0;
            // With liveFaceThreshold at 0.98, a score of 0.5 is live and 0.99 is not.
            if (mhacknessScore < liveFaceThreshold) {
                faceInfoTracks[idx].flgLiveness = 1;
            } else {
                faceInfoTracks[idx].flgLiveness = 0;
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    // A score of at least binocularLivenessThreshold counts as live.
    private int setLivenessResultAlt(int idx, int trackId, float mhacknessScore) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            if (trackId != faceInfoTracks[idx].FaceTRrackID) {
                Log.i("mipsFaceTrackLivenessV1", "face not existtrackID: " + trackId + "FaceTRrackID: " + faceInfoTracks[idx].FaceTRrackID);
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].flgLivenessChanged = 1;
            faceInfoTracks[idx].flgSetLiveness = 1;
            faceInfoTracks[idx].mhacknessScore = mhacknessScore;
            faceInfoTracks[idx].livenessDetecting = 0;
            // With the default 0.8, the worker's accepted score of exactly 0.8 is live, and its
            // fallback score of 0.1 is not.
            if (mhacknessScore >= binocularLivenessThreshold) {
                faceInfoTracks[idx].flgLiveness = 1;
            } else {
                faceInfoTracks[idx].flgLiveness = 0;
            }
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Stores how long the two-camera stage took for this face, in milliseconds.
     */
    private int setLivenessTimeDebug(int idx, long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebug = time;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Set when a face is queued for liveness, and cleared by setLivenessResult and
     * setLivenessResultAlt. If the single-frame score is not above 0 no result is written, so the
     * flag stays 1.
     */
    private int markLivenessDetecting(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].livenessDetecting = 1;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Stores the milliseconds spent in the IR detect call for this face.
     */
    private int setLivenessTimeDebugDetect(int idx, long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebugDetect = time;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Stores the greySvm label and the time it took.
     */
    private int setGreyPaperResult(int idx, double isGreyPaper, long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebugGrey = time;
            faceInfoTracks[idx].isGreyPaper = isGreyPaper;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Stores the pair or single SVM result with the time it took.
     */
    private int setColorPaperResult(int idx, double isColorPaper, long time) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            }
            faceInfoTracks[idx].LivenessTimeDebugColor = time;
            faceInfoTracks[idx].isColorPaper = isColorPaper;
            // Also stores lastLivenessScore as the slot's liveness score.
            faceInfoTracks[idx].livenessScore = lastLivenessScore;
            faceInfoLock.writeLock().unlock();
            return 0;
        }
        faceInfoLock.writeLock().unlock();
        return -1;
    }

    /**
     * Returns Bitmap.createBitmap of the stored IR crop, an immutable bitmap that Android may hand
     * back as the same object. It takes the write lock although it only reads, so it waits for all
     * readers.
     */
    private Bitmap getFaceIRBitmapCopy(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceIR);
            faceInfoLock.writeLock().unlock();
            return bitmap;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    /**
     * Returns the slot's own bitmap object, not a copy. A later setFaceIRBitmap replaces it in the
     * slot.
     */
    final Bitmap getFaceIRBitmap(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap mBitmapFaceIR = faceInfoTracks[idx].mBitmapFaceIR;
            faceInfoLock.writeLock().unlock();
            return mBitmapFaceIR;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    /**
     * Replaces the slot's IR crop; null clears it.
     */
    private void setFaceIRBitmap(int idx, Bitmap mBitmapFaceIR) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[idx].mBitmapFaceIR = mBitmapFaceIR;
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoLock.writeLock().unlock();
    }

    /**
     * Returns the slot's colour crop itself. The worker tests it for null to decide whether a crop
     * still has to be made.
     */
    final Bitmap getFaceRGBBitmap(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap mBitmapFaceRGB = faceInfoTracks[idx].mBitmapFaceRGB;
            faceInfoLock.writeLock().unlock();
            return mBitmapFaceRGB;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    /**
     * Counterpart of getFaceIRBitmapCopy for the colour crop, with the same locking.
     */
    final Bitmap getFaceRGBBitmapCopy(int idx) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceRGB);
            faceInfoLock.writeLock().unlock();
            return bitmap;
        }
        faceInfoLock.writeLock().unlock();
        return null;
    }

    /**
     * Stores the colour crop cut by the worker; it is kept until the slot is released.
     */
    private void setFaceRGBBitmap(int idx, Bitmap mBitmapFaceRGB) {
        faceInfoLock.writeLock().lock();
        if (idx >= 0 && idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            }
            faceInfoTracks[idx].mBitmapFaceRGB = mBitmapFaceRGB;
            faceInfoLock.writeLock().unlock();
            return;
        }
        faceInfoLock.writeLock().unlock();
    }

    // Returns the last slot whose liveness detection is still running, or -1.
    private int findDetectingFace() {
        int found = -1;
        faceInfoLock.readLock().lock();
        for (int idx = 0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++) {
            if (faceInfoTracks[idx] != null && faceInfoTracks[idx].livenessDetecting == 1) {
                found = idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return found;
    }

    /**
     * Returns the last slot with a stored liveness result, or -1. The selectedTrackId overload
     * queues a new single-frame candidate only while no slot has a result.
     */
    private int findLivenessFaceIndex() {
        int result = -1;
        faceInfoLock.readLock().lock();
        for (int i = 0; i < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; i++) {
            if ((faceInfoTracks[i] != null) && (faceInfoTracks[i].flgSetLiveness == 1)) {
                result = i;
            }
        }
        faceInfoLock.readLock().unlock();
        return result;
    }

    /**
     * Processes one camera frame: tracks faces, updates slots, queues faces for the worker and
     * returns 1 when the caller should redraw, 0 when nothing changed, or -1 without a tracker or
     * frame. data is copied whole into colorFrame, so it must not exceed width*height*2 bytes.
     * Candidate lists are only filled while workerBusy is 0, so a frame arriving during a worker
     * pass is tracked but queues nothing.
     */
    @Override
    public int mipsDetectOneFrame(byte[] data, int width, int height, int selectedTrackId) {
        if ((trackHandle != null) && (faceLibrary != null) && (data != null)) {
            if (trackHandle.getHandle() == null) {
                return -1;
            }
            mipsDetectResults faceResults = null;
            List<mipsDetectResult> resultList = null;
            int index = 0;
            long milliSeconds = System.currentTimeMillis();
            if (trackBlankFrameNext == 1) {
                // track once on a zero-filled frame
                if ((blankFrame == null) || (blankFrameWidth * blankFrameHeight < width * height)) {
                    blankFrame = new byte[width * height * 2];
                    blankFrameWidth = width;
                    blankFrameHeight = height;
                    for (int i = 0; i < blankFrame.length; i++) {
                        blankFrame[i] = 0;
                    }
                }
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), blankFrame, pixelFormat, width, height, width, trackOrientation);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
                trackBlankFrameNext = 0;
            }
            else {
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), data, pixelFormat, width, height, width, trackOrientation);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
            }
            // disableArray runs on all slots before the loop, and releaseUnusedFaces after the
            // loop drops the slots whose flgInUse is 0.
            mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
            resultChanged = 0;
            faceCount = 0;
            frameWidth = width;
            frameHeight = height;
            if (resultList != null && resultList.size() > 0) {
                resultCount = resultList.size();
                for (int idx = 0; idx < resultCount; ++idx) {
                    // Each tracker result is matched to a slot by its tracker id; -1 means a face
                    // this engine has not admitted yet.
                    index = findFaceIndex(resultList.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if (index < 0) {
                        // A new face is added only with score >= 0.5, width >= 90, roll +
                        // rollOffset within [-30, 30], yaw within [-30, 30] and pitch within
                        // [-25, 25]; the bounds are inclusive. Roll 28 passes with rollOffset 0,
                        // but with rollOffset 5 it gives 33 and the face is dropped.
                        if ((resultList.get(idx).getScore() < faceScoreThreshold) || (resultList.get(idx).getRect().width() < faceWidthThreshold) ||
                                ((resultList.get(idx).getRoll() + rollOffset) > maxRoll) || ((resultList.get(idx).getRoll() + rollOffset) < minRoll) ||
                                (resultList.get(idx).getYaw() > maxYaw) || (resultList.get(idx).getYaw() < minYaw) ||
                                (resultList.get(idx).getPitch() > maxPitch) || (resultList.get(idx).getPitch() < minPitch)) {
                            continue;
                        }
                        // getIdxInArray picks a slot for the new face; a negative index skips it.
                        index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                        if (index < 0) { continue; }
                        addFaceTrack(index, resultList.get(idx).getId());
                        updateFaceRect(index, resultList.get(idx));
                    }
                    else {
                        // A 0 from checkLivenessArea means this face already has a liveness result
                        // and has left the verify area, so the next frame is tracked blank.
                        int flag = checkLivenessArea(index, resultList.get(idx).getRect());
                        if (flag >= 0) { trackBlankFrameNext = 1; }
                        // A known face below the score threshold is skipped for this frame: it is
                        // not counted, not marked in use and not queued.
                        if (resultList.get(idx).getScore() < faceScoreThreshold) {
                            continue;
                        }
                        // Marking the slot in use keeps releaseUnusedFaces from dropping it at the
                        // end of this call.
                        faceInfoTracks[index].flgInUse = 1;
                        updateFaceRect(index, resultList.get(idx));
                        if (refreshRectEnabled == 1) { resultChanged = 1; }
                        // A clause holds when its mode value is 0, so with vipVerifyEnabled,
                        // faceLivenessState and idFeatureEnabled all 0 every known face is counted here
                        // and never becomes a candidate. In this overload the liveness clause
                        // tests faceLivenessState == 1, so with the default 2 neither this skip
                        // nor the liveness candidate at 167 can come from the liveness check.
                        if ((((getFaceVipFlag(index) == 1) && (vipVerifyEnabled == 1) && (refreshVipEnabled == 0)) || (vipVerifyEnabled == 0) || ((refreshVipEnabled == 1) && (getFaceIdxDB(index) > 0) && (vipVerifyEnabled == 1)))
                                && (((getSetLivenessFlag(index) == 1) && (refreshLivenessEnabled == 0) && (faceLivenessState == 1)) || (faceLivenessState == 0))
                                && (((getSetIDProFlag(index) == 1) && (idFeatureEnabled == 1)) || (idFeatureEnabled == 0))) {
                            faceCount++;
                            continue;
                        }
                    }
                    // A face just added falls through to here in the same frame and can become a
                    // candidate at once.
                    // selectedTrackId is compared with the tracker id, so only the face whose id equals
                    // selectedTrackId can become a liveness candidate. findLivenessFaceIndex() < 0 blocks
                    // this while any slot has flgSetLiveness == 1.
                    if ((workerBusy == 0) && (faceLivenessState == 1) && (selectedTrackId == resultList.get(idx).getId()) &&
                            (findLivenessFaceIndex() < 0) &&
                            (resultList.get(idx).getRect().width() >= livenessFaceWidthThreshold) &&
                            (((getSetLivenessFlag(index) != 1) && (refreshLivenessEnabled == 0)) || ((refreshLivenessEnabled == 1) && (getLivenessFlag(index) != 1))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        // Only the area is compared, so 640x480 and 480x640 reuse the same
                        // 614400-byte buffer (2 bytes per pixel). colorFrameWidth and
                        // colorFrameHeight hold the last allocated width and height.
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        livenessCandidates.add(resultList.get(idx));
                        // The slot stays marked as detecting until the worker stores a result.
                        markLivenessDetecting(index);
                    }
                    // ID candidate: needs idFeatureEnabled == 1, the id equal to selectedTrackId, width >= 90,
                    // roll within [-20, 20], yaw within [-25, 25], pitch within [-20, 20], a
                    // motionless face and no IDPro flag yet.
                    if ((workerBusy == 0) && (idFeatureEnabled == 1) && (selectedTrackId == resultList.get(idx).getId()) &&
                            (resultList.get(idx).getRect().width() >= vipFaceWidthThreshold) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (getFaceMotionless(index) > 0) && (getSetIDProFlag(index) != 1) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        idFeatureCandidates.add(resultList.get(idx));
                    }
                    // VIP candidate: && binds tighter than ||, so either the VIP flag is unset
                    // with refreshVipEnabled == 0, or refreshVipEnabled == 1 with no DB index and at most 2
                    // VIP verifications.
                    if ((workerBusy == 0) && (vipVerifyEnabled == 1) && (resultList.get(idx).getRect().width() >= vipFaceWidthThreshold) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (getFaceMotionless(index) > 0) &&
                            ((getFaceVipFlag(index) != 1) && (refreshVipEnabled == 0) || ((refreshVipEnabled == 1) && (getFaceIdxDB(index) < 0) && (peekVipVerifiedCnt(index) <= maxVipVerifyCntThreshold))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        vipCandidates.add(resultList.get(idx));
                    }
                    // faceCount counts the faces that reach here plus those skipped at 162;
                    // mipsGetFaceCnt returns it.
                    faceCount++;
                    resultChanged = 1;
                    // Milliseconds spent on this face since the previous counted face or the start
                    // of the call.
                    faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis() - milliSeconds;
                    milliSeconds = System.currentTimeMillis();
                }
                resultList.clear();
            }
            // Runs after the loop, so only slots marked in use during this frame survive.
            releaseUnusedFaces();
            // The || short-circuits: when the face count changed, consumeChangedFlags is not
            // called, and its flags stay set until a later frame with an unchanged count reports
            // them.
            if ((lastFaceCount != faceCount) || (consumeChangedFlags() == 1)) {
                resultChanged = 1;
            }
            if ((workerBusy == 0) && ((livenessCandidates.size() > 0) || (vipCandidates.size() > 0) || (idFeatureCandidates.size() > 0))) {
                // colorFrame was allocated in this call by whichever candidate branch fired, at 2
                // bytes per pixel of this frame's size.
                System.arraycopy(data, 0, colorFrame, 0, data.length);
                // The worker clears workerBusy and calls wait inside this same monitor, so this
                // notify cannot fall between those two steps and is not lost.
                synchronized (workerThread) { workerBusy = 1; workerThread.notify(); }
            }
            lastFaceCount = faceCount;
            return resultChanged;
        }
        return -1;
    }

    /**
     * Same flow as the selectedTrackId overload, but no face id filter and no ID-candidate path. It also
     * records the aux frame size.
     */
    @Override
    public int mipsDetectOneFrame(byte[] data, int width, int height, byte[] aux, int auxWidth, int auxHeight) {
        // Returns -1 without a tracker or frame. aux may be null only while no liveness candidate
        // is queued, since it is copied only then.
        if ((trackHandle != null) && (faceLibrary != null) && (data != null)) {
            if (trackHandle.getHandle() == null) {
                return -1;
            }
            mipsDetectResults faceResults = null;
            List<mipsDetectResult> resultList = null;
            int index = 0;
            long milliSeconds = System.currentTimeMillis();
            if (trackBlankFrameNext == 1) {
                // track once on a zero-filled frame
                if ((blankFrame == null) || (blankFrameWidth * blankFrameHeight < width * height)) {
                    blankFrame = new byte[width * height * 2];
                    blankFrameWidth = width;
                    blankFrameHeight = height;
                    for (int i = 0; i < blankFrame.length; i++) {
                        blankFrame[i] = 0;
                    }
                }
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), blankFrame, pixelFormat, width, height, width, trackOrientation);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
                trackBlankFrameNext = 0;
            }
            else {
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), data, pixelFormat, width, height, width, trackOrientation);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
            }
            mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
            resultChanged = 0;
            faceCount = 0;
            frameWidth = width;
            frameHeight = height;
            // The aux size is recorded on every call, while auxBuffer is resized only when a
            // liveness candidate is queued.
            this.auxWidth = auxWidth;
            this.auxHeight = auxHeight;
            if (resultList != null && resultList.size() > 0) {
                resultCount = resultList.size();
                for (int idx = 0; idx < resultCount; ++idx) {
                    index = findFaceIndex(resultList.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if (index < 0) {
                        if ((resultList.get(idx).getScore() < faceScoreThreshold) || (resultList.get(idx).getRect().width() < faceWidthThreshold) ||
                                ((resultList.get(idx).getRoll() + rollOffset) > maxRoll) || ((resultList.get(idx).getRoll() + rollOffset) < minRoll) ||
                                (resultList.get(idx).getYaw() > maxYaw) || (resultList.get(idx).getYaw() < minYaw) ||
                                (resultList.get(idx).getPitch() > maxPitch) || (resultList.get(idx).getPitch() < minPitch)) {
                            continue;
                        }
                        index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                        if (index < 0) { continue; }
                        addFaceTrack(index, resultList.get(idx).getId());
                        updateFaceRect(index, resultList.get(idx));
                    }
                    else {
                        int flag = checkLivenessArea(index, resultList.get(idx).getRect());
                        if (flag >= 0) { trackBlankFrameNext = 1; }
                        if (resultList.get(idx).getScore() < faceScoreThreshold) {
                            continue;
                        }
                        faceInfoTracks[index].flgInUse = 1;
                        updateFaceRect(index, resultList.get(idx));
                        if (refreshRectEnabled == 1) { resultChanged = 1; }
                        // Here the liveness clause tests faceLivenessState == 2, and also accepts
                        // getLivenessFlag when refreshLivenessEnabled == 1.
                        if ((((getFaceVipFlag(index) == 1) && (vipVerifyEnabled == 1) && (refreshVipEnabled == 0)) || (vipVerifyEnabled == 0) || ((refreshVipEnabled == 1) && (getFaceIdxDB(index) > 0) && (vipVerifyEnabled == 1)))
                                && (((getSetLivenessFlag(index) == 1) && (refreshLivenessEnabled == 0) && (faceLivenessState == 2)) || ((getLivenessFlag(index) == 1) && (refreshLivenessEnabled == 1) && (faceLivenessState == 2)) || (faceLivenessState == 0))
                                && (((getSetIDProFlag(index) == 1) && (idFeatureEnabled == 1)) || (idFeatureEnabled == 0))) {
                            faceCount++;
                            continue;
                        }
                    }
                    // This overload has no selectedTrackId filter. With refreshLivenessEnabled == 1, a face stays
                    // eligible until it has more than maxLivenessDetectCount (2) liveness detections or more
                    // than 4 IR detections.
                    if ((workerBusy == 0) && (faceLivenessState == 2) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (resultList.get(idx).getRect().width() >= livenessFaceWidthThreshold) &&
                            (getFaceMotionless(index) > 0) && (((getSetLivenessFlag(index) != 1) && (refreshLivenessEnabled == 0)) ||
                            (((refreshLivenessEnabled == 1) && (peekLivenessDetectedCnt(index) <= maxLivenessDetectCount) && (peekLivenessIrDetectedCnt(index) <= 2 * maxLivenessDetectCount)) && (getLivenessFlag(index) != 1))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        // auxBuffer is sized only on the liveness path, at auxWidth * auxHeight * 2
                        // bytes, and is compared by area like colorFrame.
                        if ((auxBuffer == null) || (auxBufferWidth * auxBufferHeight != auxWidth * auxHeight)) {
                            auxBuffer = new byte[auxWidth * auxHeight * 2];
                            auxBufferWidth = auxWidth;
                            auxBufferHeight = auxHeight;
                        }
                        livenessCandidates.add(resultList.get(idx));
                        markLivenessDetecting(index);
                    }
                    // The VIP rule matches the selectedTrackId overload: any face can qualify, not
                    // only a selected one.
                    if ((workerBusy == 0) && (vipVerifyEnabled == 1) && (resultList.get(idx).getRect().width() >= vipFaceWidthThreshold) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (getFaceMotionless(index) > 0) &&
                            ((getFaceVipFlag(index) != 1) && (refreshVipEnabled == 0) || ((refreshVipEnabled == 1) && (getFaceIdxDB(index) < 0) && (peekVipVerifiedCnt(index) <= maxVipVerifyCntThreshold))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        vipCandidates.add(resultList.get(idx));
                    }
                    faceCount++;
                    resultChanged = 1;
                    faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis() - milliSeconds;
                    milliSeconds = System.currentTimeMillis();
                }
                resultList.clear();
            }
            releaseUnusedFaces();
            if ((lastFaceCount != faceCount) || (consumeChangedFlags() == 1)) {
                resultChanged = 1;
            }
            if ((workerBusy == 0) && ((livenessCandidates.size() > 0) || (vipCandidates.size() > 0) || (idFeatureCandidates.size() > 0))) {
                System.arraycopy(data, 0, colorFrame, 0, data.length);
                // aux is copied only when there is a liveness candidate, and aux.length must not
                // exceed auxWidth * auxHeight * 2.
                if (livenessCandidates.size() > 0) { System.arraycopy(aux, 0, auxBuffer, 0, aux.length); }
                synchronized (workerThread) { workerBusy = 1; workerThread.notify(); }
            }
            lastFaceCount = faceCount;
            return resultChanged;
        }
        return -1;
    }

    /**
     * Two-camera variant that combines the other two: liveness and ID candidates are limited to
     * selectedTrackId, VIP candidates are not, and aux is copied only when a liveness candidate is
     * queued. Return values match the other overloads.
     */
    @Override
    public int mipsDetectOneFrame(byte[] data, int width, int height, byte[] aux, int auxWidth, int auxHeight, int selectedTrackId) {
        if ((trackHandle != null) && (faceLibrary != null) && (data != null)) {
            if (trackHandle.getHandle() == null) {
                return -1;
            }
            mipsDetectResults faceResults = null;
            List<mipsDetectResult> resultList = null;
            int index = 0;
            long milliSeconds = System.currentTimeMillis();
            if (trackBlankFrameNext == 1) {
                // track once on a zero-filled frame
                if ((blankFrame == null) || (blankFrameWidth * blankFrameHeight < width * height)) {
                    blankFrame = new byte[width * height * 2];
                    blankFrameWidth = width;
                    blankFrameHeight = height;
                    for (int i = 0; i < blankFrame.length; i++) {
                        blankFrame[i] = 0;
                    }
                }
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), blankFrame, pixelFormat, width, height, width, trackOrientation);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
                trackBlankFrameNext = 0;
            }
            else {
                trackLock.lock();
                faceResults = faceLibrary.track(trackHandle.getHandle(), data, pixelFormat, width, height, width, trackOrientation);
                if (faceResults != null) {
                    resultList = faceResults.getDetectResults();
                }
                trackLock.unlock();
            }
            mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
            resultChanged = 0;
            faceCount = 0;
            frameWidth = width;
            frameHeight = height;
            this.auxWidth = auxWidth;
            this.auxHeight = auxHeight;
            if (resultList != null && resultList.size() > 0) {
                resultCount = resultList.size();
                for (int idx = 0; idx < resultCount; ++idx) {
                    index = findFaceIndex(resultList.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                    if (index < 0) {
                        if ((resultList.get(idx).getScore() < faceScoreThreshold) || (resultList.get(idx).getRect().width() < faceWidthThreshold) ||
                                ((resultList.get(idx).getRoll() + rollOffset) > maxRoll) || ((resultList.get(idx).getRoll() + rollOffset) < minRoll) ||
                                (resultList.get(idx).getYaw() > maxYaw) || (resultList.get(idx).getYaw() < minYaw) ||
                                (resultList.get(idx).getPitch() > maxPitch) || (resultList.get(idx).getPitch() < minPitch)) {
                            continue;
                        }
                        index = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                        if (index < 0) { continue; }
                        addFaceTrack(index, resultList.get(idx).getId());
                        updateFaceRect(index, resultList.get(idx));
                    }
                    else {
                        int flag = checkLivenessArea(index, resultList.get(idx).getRect());
                        if (flag >= 0) { trackBlankFrameNext = 1; }
                        if (resultList.get(idx).getScore() < faceScoreThreshold) {
                            continue;
                        }
                        faceInfoTracks[index].flgInUse = 1;
                        updateFaceRect(index, resultList.get(idx));
                        if (refreshRectEnabled == 1) { resultChanged = 1; }
                        // Same skip rule as the aux-only overload: in state 2, a face whose
                        // liveness is settled and whose VIP and ID work is done is counted without
                        // being queued.
                        if ((((getFaceVipFlag(index) == 1) && (vipVerifyEnabled == 1) && (refreshVipEnabled == 0)) || (vipVerifyEnabled == 0) || ((refreshVipEnabled == 1) && (getFaceIdxDB(index) > 0) && (vipVerifyEnabled == 1)))
                                && (((getSetLivenessFlag(index) == 1) && (refreshLivenessEnabled == 0) && (faceLivenessState == 2)) || ((getLivenessFlag(index) == 1) && (refreshLivenessEnabled == 1) && (faceLivenessState == 2)) || (faceLivenessState == 0))
                                && (((getSetIDProFlag(index) == 1) && (idFeatureEnabled == 1)) || (idFeatureEnabled == 0))) {
                            faceCount++;
                            continue;
                        }
                    }
                    // Liveness candidate as in the aux overload, restricted to the id given in
                    // selectedTrackId.
                    if ((workerBusy == 0) && (faceLivenessState == 2) && (selectedTrackId == resultList.get(idx).getId()) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (resultList.get(idx).getRect().width() >= livenessFaceWidthThreshold) &&
                            (getFaceMotionless(index) > 0) && (((getSetLivenessFlag(index) != 1) && (refreshLivenessEnabled == 0)) ||
                            (((refreshLivenessEnabled == 1) && (peekLivenessDetectedCnt(index) <= maxLivenessDetectCount) && (peekLivenessIrDetectedCnt(index) <= 2 * maxLivenessDetectCount)) && (getLivenessFlag(index) != 1))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        if ((auxBuffer == null) || (auxBufferWidth * auxBufferHeight != auxWidth * auxHeight)) {
                            auxBuffer = new byte[auxWidth * auxHeight * 2];
                            auxBufferWidth = auxWidth;
                            auxBufferHeight = auxHeight;
                        }
                        livenessCandidates.add(resultList.get(idx));
                        markLivenessDetecting(index);
                    }
                    // The ID rule matches the selectedTrackId overload without aux.
                    if ((workerBusy == 0) && (idFeatureEnabled == 1) && (selectedTrackId == resultList.get(idx).getId()) &&
                            (resultList.get(idx).getRect().width() >= vipFaceWidthThreshold) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (getFaceMotionless(index) > 0) && (getSetIDProFlag(index) != 1) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        idFeatureCandidates.add(resultList.get(idx));
                    }
                    if ((workerBusy == 0) && (vipVerifyEnabled == 1) && (resultList.get(idx).getRect().width() >= vipFaceWidthThreshold) &&
                            (resultList.get(idx).getRoll() <= vipRollMax) && (resultList.get(idx).getRoll() >= vipRollMin) &&
                            (resultList.get(idx).getYaw() <= vipYawMax) && (resultList.get(idx).getYaw() >= vipYawMin) &&
                            (resultList.get(idx).getPitch() <= vipPitchMax) && (resultList.get(idx).getPitch() >= vipPitchMin) &&
                            (getFaceMotionless(index) > 0) &&
                            ((getFaceVipFlag(index) != 1) && (refreshVipEnabled == 0) || ((refreshVipEnabled == 1) && (getFaceIdxDB(index) < 0) && (peekVipVerifiedCnt(index) <= maxVipVerifyCntThreshold))) &&
                            (isInVerifyArea(resultList.get(idx).getRect()) == true)) {
                        if ((colorFrame == null) || (colorFrameWidth * colorFrameHeight != width * height)) {
                            colorFrame = new byte[width * height * 2];
                            colorFrameWidth = width;
                            colorFrameHeight = height;
                        }
                        vipCandidates.add(resultList.get(idx));
                    }
                    faceCount++;
                    resultChanged = 1;
                    faceInfoTracks[index].detectTimeDebug = System.currentTimeMillis() - milliSeconds;
                    milliSeconds = System.currentTimeMillis();
                }
                resultList.clear();
            }
            releaseUnusedFaces();
            if ((lastFaceCount != faceCount) || (consumeChangedFlags() == 1)) {
                resultChanged = 1;
            }
            if ((workerBusy == 0) && ((livenessCandidates.size() > 0) || (vipCandidates.size() > 0) || (idFeatureCandidates.size() > 0))) {
                System.arraycopy(data, 0, colorFrame, 0, data.length);
                if (livenessCandidates.size() > 0) { System.arraycopy(aux, 0, auxBuffer, 0, aux.length); }
                synchronized (workerThread) { workerBusy = 1; workerThread.notify(); }
            }
            lastFaceCount = faceCount;
            return resultChanged;
        }
        return -1;
    }

    /**
     * Returns the slot array itself, not a copy, and reads it without faceInfoLock. Slots can be
     * replaced or cleared by the next frame or by the worker while the caller reads them.
     */
    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfoTracks;
    }

    /**
     * Faces counted in the last mipsDetectOneFrame call, both those that reached the candidate
     * checks and those skipped as already done.
     */
    @Override
    public int mipsGetFaceCnt() {
        return faceCount;
    }

    @Override
    public void mipsSetTrackLandscape() {
        // trackOrientation is passed as the last argument to track; the four orientations use 1, 2, 4 and 8.
        trackOrientation = 1;
    }

    /**
     * Portrait value 2 also makes crop_face and colorPaperGetRect swap width and height.
     */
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

    /**
     * Drops every in-memory copy of stored features: featureList, the search batches and the
     * groups. The database is untouched and featuresLoaded keeps its value, so searches after this
     * find no batches and return null until features are added again.
     */
    private void clearCaches()
    {
        if (featureList != null)
        {
            for (int i=0; i<featureList.size(); i++)
            {
                if (featureList.get(i).getSTFeatureLiveness() != null)
                    featureList.get(i).mByteFeature = null;
            }
            featureList.clear();
        }

        if (featureBatches != null && featureBatches.size() > 0)
        {
            featureBatches.clear();
        }

        if (indexList != null && indexList.size() > 0)
        {
            indexList.clear();
        }

        if (featureGroups != null && featureGroups.size() > 0)
        {
            featureGroups.clear();
        }
    }

    /**
     * Selects the feature store and returns 1 when a database file already existed at dbPath, else
     * 0. Mode 1 opens the shared database manager, caches its face count and loads features on a
     * background thread; featuresLoaded turns 1 only when that thread finishes, so searchFeature
     * returns null before then. Any other mode starts an empty in-memory list.
     */
    @Override
    public int initFaceDB(Context context, String dbPath, String sql, int dbMode)
    {
        int iExistDb = 0;
        // The parameter shadows the dbMode field.
        this.dbMode = dbMode;
        if (dbMode == 1)
        {
            if (FileUtil.fileIsExists(dbPath))
                iExistDb = 1;

            dbManager = FaceSearchDBManager.getInstance(context, dbPath);
            if (dbManager != null) {
                dbLock.lock();
                dbFaceCount = (int) dbManager.getDbFaceCnt2();
                dbLock.unlock();

                // Each successful call in mode 1 starts a new thread running
                // FeatureLoader.
                Thread thread = new Thread(new FeatureLoader(this));
                thread.start();
            }
            this.dbName = dbPath;
        }
        else {
                    featureList = new ArrayList<FeatureInfoItem>();
                    // The in-memory store is searchable at once; its batches come from featureList.
                    featuresLoaded = 1;
        }

        return iExistDb;
    }

    /**
     * Copies the file at srcFolder to strDistPath, overwriting the destination. A missing source
     * does nothing, and errors are only printed.
     */
    private void copyFile(String srcFolder, String strDistPath)
    {
        try
        {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(srcFolder);
            if (oldfile.exists())
            { //文件存在时
                InputStream inStream = new FileInputStream(srcFolder); //读入原文件
                FileOutputStream fs = new FileOutputStream(strDistPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For every stored user with similar users scoring above 0.8, copies those users' images, then
     * the user's own image, from faceVIP/imageVIP to faceVIP/imageSet on external storage. Images
     * are named after the user name with a .jpg suffix, and copyFile skips missing ones.
     */
    private void calcAndCopyMatchedImages()
    {
        if (featureGroups == null || featureGroups.size() <= 0)
            return;
        String strVIPFolder = Environment.getExternalStorageDirectory().getPath() + "/faceVIP" + "/imageVIP" + '/';
        String strSetFolder = Environment.getExternalStorageDirectory().getPath() + "/faceVIP" + "/imageSet" + '/';
        int i, j;

        for (i=0; i<featureGroups.size(); i++)
        {
            List<FeatureInfoItem> itemList = featureGroups.get(i);
            if (itemList == null || itemList.size() <= 0)
                continue;
            int []temp = new int[itemList.size()];
            String []userName = new String[itemList.size()];
            for (j=0; j<itemList.size(); j++) {
                int cnt90 = 0;
                int cnt85 = 0;
                int cnt80 = 0;
                int cnt75 = 0;
                String strSet = itemList.get(j).getmFeatureSimilaritySet();
                // The similarity set is a JSON array of UserTensorFlow entries; a null parse
                // result skips the user.
                List<UserTensorFlow> userTensorFlowList = JSON.parseArray(strSet, UserTensorFlow.class);
                if (userTensorFlowList == null)
                    continue;

                temp[j] = userTensorFlowList.size();
                for (int k = 0; k < userTensorFlowList.size(); k++)
                {
                    float s = userTensorFlowList.get(k).getSimilarity();
                    if (s >= 0.9f)
                        cnt90++;

                    if (s >= 0.85f)
                        cnt85++;

                    // Only this strict test leads to copying, so a similarity of exactly 0.8 is
                    // not copied.
                    if (s > 0.8)
                    {
                        cnt80++;

                        String strCopyName = userTensorFlowList.get(k).getName() + ".jpg";
                        copyFile(strVIPFolder + strCopyName, strSetFolder + strCopyName);
                    }

                    if (s >= 0.75f)
                        cnt75++;

                }

                if (cnt80 > 0)
                {
                    String strCopyName = itemList.get(j).getmFeatureName() + ".jpg";
                    copyFile(strVIPFolder + strCopyName, strSetFolder + strCopyName);
                }

            }
        }


    }

    /**
     * Writes one text file per feature group, record<i>.txt under FreezeTest, listing each user
     * with its number of similar users and how many reach 0.9, 0.85, above 0.8 and 0.75,
     * most-connected users first. The count labelled 0.7+ is the number of entries in the set.
     */
    private void writeRecords()
    {
        if (featureGroups == null || featureGroups.size() <= 0)
            return;

        int i, j;

        for (i=0; i<featureGroups.size(); i++)
        {
            List<FeatureInfoItem> itemList = featureGroups.get(i);
            if (itemList == null || itemList.size() <= 0)
                continue;
            int []temp = new int[itemList.size()];
            String []userName = new String[itemList.size()];
            for (j=0; j<itemList.size(); j++) {
                int cnt90 = 0;
                int cnt85 = 0;
                int cnt80 = 0;
                int cnt75 = 0;
                String strSet = itemList.get(j).getmFeatureSimilaritySet();
                List<UserTensorFlow> userTensorFlowList = JSON.parseArray(strSet, UserTensorFlow.class);
                if (userTensorFlowList == null)
                    continue;

                temp[j] = userTensorFlowList.size();
                int cnt = userTensorFlowList.size();
                // Example: similarities 0.92, 0.86, 0.81 and 0.76 give counts 1, 2, 3 and 4 for
                // the four thresholds.
                for (int k = 0; k < userTensorFlowList.size(); k++)
                {
                    float s = userTensorFlowList.get(k).getSimilarity();
                    if (s >= 0.9f)
                        cnt90++;

                    if (s >= 0.85f)
                        cnt85++;

                    if (s > 0.8)
                        cnt80++;

                    if (s >= 0.75f)
                        cnt75++;


                }

                userName[j] = "userName: " + itemList.get(j).getmFeatureName() + "        ,userId: " + itemList.get(j).getFeatureUserID() +
                        "        ( 0.9+：" + cnt90 + " ,0.85+：" + cnt85 + " ,0.8+：" + cnt80 + " ,0.75+：" + cnt75 + " ,0.7+：" + cnt + " )" ;
            }

            // The sort moves each name together with its count, so every line still pairs the
            // right user with its total.
            sortByCount(temp, userName);

            //写文件

            for (int s=0; s<temp.length; s++) {
                String str = "cnt:" + temp[s] + " , " + userName[s];
                int ret = appendToFreezeLog("record" + String.valueOf(i) + ".txt", str);
                if (ret > 0)
                    Log.d("yunboa", "record done , well done !!!!" );

            }


        }


    }

    /**
     * Bubble sort into descending count order that moves each name with its count. The strict >
     * keeps equal counts in their original order. Example: counts 2, 5, 3 become 5, 3, 2.
     */
    private static void sortByCount(int [] array, String [] name) {
        for (int i = 0; i < array.length - 1; i++) {
            for (int j = 0; j < array.length - i - 1; j++) {
                if (array[j + 1] > array[j]) {
                    int tmpCount = array[j];
                    String tmpName = name[j];

                    array[j] = array[j + 1];
                    name[j] = name[j + 1];

                    array[j + 1] = tmpCount;
                    name[j + 1] = tmpName;


                }
            }
        }
    }


    /**
     * Returns -1 without a verify handle and 0 otherwise.
     */
    @Override
    public int saveFaceDB(String path)
    {
        if (verifyHandle == null) {
            return -1;
        }

        return 0;
    }

    /**
     * In mode 1, removes every database row and then the in-memory copies, all under dbLock so no
     * feature read or extraction overlaps; other modes only clear memory. Always returns 0.
     * dbFaceCount keeps its value, but mipsGetDbFaceCnt sums the now empty batches once
     * featuresLoaded is 1.
     */
    @Override
    public int deleteAllFaceFrDB(Context context)
    {
        if (dbMode == 1)
        {
            dbLock.lock();
            dbManager.removeAllFeatureInfo();
            // 清除featureList
            clearCaches();
            dbLock.unlock();
        }
        else
        {
            // 清除featureList
            clearCaches();
        }
        return 0;
    }

    /**
     * Asks the worker to stop and wakes it if it is waiting. A pass already running finishes
     * first.
     */
    @Override
    public void killTread()
    {
        stopRequested = true;
        if (workerThread!=null)
        {
            synchronized (workerThread)
            {
                workerThread.notify();
            }
        }
    }

    /**
     * Stops the worker, waits for it, then destroys each native handle under the lock its users
     * take, so no frame, detect or extraction call runs on a destroyed handle. The search batches
     * and groups are cleared, while featureList, the static faceLibrary and dbManager remain.
     */
    @Override
    public void mipsUninit()
    {
        killTread();
        try {
            initLatch.await(10, TimeUnit.MICROSECONDS);
        } catch (InterruptedException ex) {
            Log.d("mipsFaceTrackLivenessV1", "mipsUninit: latch.await()");
        }

        // join has no timeout, so this blocks until the worker's current pass ends.
        if (workerThread != null) {
            try {
                workerThread.join();
                workerThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (trackHandle != null && trackHandle.getHandle() != null) {
            trackLock.lock();
            faceLibrary.destroyTracker(trackHandle.getHandle());
            trackHandle = null;
            trackLock.unlock();
        }

        if (livenessHandle != null && livenessHandle.getHandle() != null) {
            faceLibrary.destroySingleliveness(livenessHandle.getHandle());
            livenessHandle = null;
        }

        if (livenessSelectorHandle != null && livenessSelectorHandle.getHandle() != null) {
            faceLibrary.destroyLivenessSelector(livenessSelectorHandle.getHandle());
            livenessSelectorHandle = null;
        }

        if (detectorHandle != null && detectorHandle.getHandle() != null) {
            detectLock.lock();
            faceLibrary.destroyDetector(detectorHandle.getHandle());
            detectorHandle = null;
            detectLock.unlock();
        }

        if (verifyHandle != null && verifyHandle.getHandle() != null) {
            dbLock.lock();
            faceLibrary.verifyDestroyHandle(verifyHandle.getHandle());
            verifyHandle = null;
            dbLock.unlock();
        }

        if (featureBatches != null && featureBatches.size() > 0)
        {
            Log.d("yunboa", "in mipsUninit , clear mSTfeaturelist : " + featureBatches.size());
            featureBatches.clear();
        }

        if (indexList != null && indexList.size() > 0)
        {
            Log.d("yunboa", "in mipsUninit , clear mSTuserID : " + indexList.size());
            indexList.clear();
        }


        if (featureGroups != null && featureGroups.size() > 0)
        {
            Log.d("yunboa", "in mipsUninit , clear mAllFeatureList : " + featureGroups.size());
            featureGroups.clear();
        }


        Log.d("mipsFaceTrackLivenessV1", "mipsUninit: over");

    }

    // Bounding rect of landmarks 93/34 and 61/52; which pair gives x and which y depends on the trackOrientation field.
    public Rect colorPaperGetRect(Rect rectOrig, List<PointF> psPoints, int rotation)
    {
        // Fewer than 106 landmarks, as a 21-point configuration gives, produce null.
        if (psPoints.size() < 106) {
            return null;
        }

        if (psPoints.get(93) == null || psPoints.get(52) == null || psPoints.get(61) == null || psPoints.get(34) == null)
        {
            return null;
        }

        int xMax = 0;
        int xMin = 0;
        int yMax = 0;
        int yMin = 0;

                // Example in orientation 1: point 61 at x 200 and point 52 at x 150 give xMin 150
                // and xMax 200, while points 93 and 34 give the y range.
                if (trackOrientation != 1 && trackOrientation != 4) {
                    if (((int) psPoints.get(93).x) > ((int) psPoints.get(34).x)) {
                        xMax = (int) psPoints.get(93).x;
                        xMin = (int) psPoints.get(34).x;
                    } else {
                        xMax = (int) psPoints.get(34).x;
                        xMin = (int) psPoints.get(93).x;
                    }

                    if (((int) psPoints.get(61).y) > ((int) psPoints.get(52).y)) {
                        yMax = (int) psPoints.get(61).y;
                        yMin = (int) psPoints.get(52).y;
                    } else {
                        yMax = (int) psPoints.get(52).y;
                        yMin = (int) psPoints.get(61).y;
                    }
                } else
                {
                    if (((int) psPoints.get(61).x) > ((int) psPoints.get(52).x)) {
                        xMax = (int) psPoints.get(61).x;
                        xMin = (int) psPoints.get(52).x;
                    } else {
                        xMax = (int) psPoints.get(52).x;
                        xMin = (int) psPoints.get(61).x;
                    }

                    if (((int) psPoints.get(93).y) > ((int) psPoints.get(34).y)) {
                        yMax = (int) psPoints.get(93).y;
                        yMin = (int) psPoints.get(34).y;
                    } else {
                        yMax = (int) psPoints.get(34).y;
                        yMin = (int) psPoints.get(93).y;
                    }
                }

        return new Rect(xMin, yMin, xMax, yMax);
    }

    /**
     * Cuts the face rect out of a semi-planar YUV frame and turns it into a Bitmap. Returns null
     * for an empty rect, a null frame, or a crop that would read past 2 bytes per pixel. The Rect
     * is clamped to the frame in place, and its edges are rounded outward to even values: (13, 21,
     * 100, 101) becomes (12, 20, 100, 102), an 88 x 82 crop.
     */
    @Override
    public Bitmap crop_face(byte[] bFrame, Rect rectOrig, int iWidth, int iHeight)
    {
        int addrBaseSrc = 0;
        int addrBaseDst = 0;

        if ((rectOrig.left >= rectOrig.right) || (rectOrig.top >= rectOrig.bottom))
            return null;

        if (bFrame == null)
            return null;

        if (rectOrig.right > iWidth)
            rectOrig.right = iWidth;

        if (rectOrig.bottom > iHeight)
            rectOrig.bottom = iHeight;

        if (rectOrig.left < 0)
            rectOrig.left = 0;

        if (rectOrig.top < 0)
            rectOrig.top = 0;


        //均为偶数
        int dstLeft = rectOrig.left / 2 * 2;
        int dstRight = ((rectOrig.right + 1) / 2 * 2);
        int dstTop = rectOrig.top / 2 * 2;
        int dstBottom = ((rectOrig.bottom + 1) / 2 * 2);
        int dstWidth = dstRight - dstLeft;
        int dstHeight = dstBottom - dstTop;
        int sizeSrc = iWidth * iHeight * 2;
        int sizeDst = dstWidth * dstHeight * 2;

        // The buffer has room for 2 bytes per pixel, but only the first 1.5 are filled: the luma
        // rows, then half as many interleaved chroma rows.
        byte[] bDst = new byte[dstWidth * dstHeight * 2];

        addrBaseSrc = dstTop * iWidth + dstLeft;
        //YYYY.....
        //UV UV UV
        for (int i=0; i<dstHeight; i++)
        {
            if (addrBaseSrc > sizeSrc || (addrBaseSrc + dstWidth) > sizeSrc
            || addrBaseDst > sizeDst || (addrBaseDst + dstWidth) > sizeDst)
            {
                Log.e("mipsFaceTrackLivenessV1", "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                        + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst );

                Log.e("mipsFaceTrackLivenessV1", "rectFace.left:" + rectOrig.left + " rectFace.right:" + rectOrig.right +
                        " rectFace.top:" + rectOrig.top + " rectFace.bottom:" +rectOrig.bottom);

                return null;
            }
            System.arraycopy(bFrame, addrBaseSrc, bDst, addrBaseDst, dstWidth);
            addrBaseSrc += iWidth;
            addrBaseDst += dstWidth;
        }

        // Chroma for crop row dstTop starts at row dstTop/2 of the chroma plane, which follows the
        // width*height luma bytes.
        addrBaseSrc = iWidth * iHeight + (dstTop / 2) * iWidth + dstLeft;
        addrBaseDst = dstWidth * dstHeight;

        for (int i=0; i<(dstHeight/2); i++)
        {
            if (addrBaseSrc > sizeSrc || (addrBaseSrc + dstWidth) > sizeSrc
                    || addrBaseDst > sizeDst || (addrBaseDst + dstWidth) > sizeDst)
            {
                Log.e("mipsFaceTrackLivenessV1", "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                        + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst );

                Log.e("mipsFaceTrackLivenessV1", "rectFace.left:" + rectOrig.left + " rectFace.right:" + rectOrig.right +
                        " rectFace.top:" + rectOrig.top + " rectFace.bottom:" +rectOrig.bottom);

                return null;
            }
            System.arraycopy(bFrame, addrBaseSrc, bDst, addrBaseDst, dstWidth);
            addrBaseSrc += iWidth;
            addrBaseDst += dstWidth;
        }

        Bitmap bmpRst;
        // For orientations other than 1 and 4, the rotated data is read as a bitmap dstHeight wide
        // and dstWidth high.
        if (trackOrientation != 4 && trackOrientation != 1) {
            byte[] yuv = FileUtil.rotateYUV420(bDst, dstWidth, dstHeight, trackOrientation);

            bmpRst = ColorConvertUtil.nv21ToBitmap(yuv, dstHeight, dstWidth);
            return  bmpRst;
        } else {
            byte[] yuv = FileUtil.rotateYUV420(bDst, dstWidth, dstHeight, trackOrientation);

            bmpRst = ColorConvertUtil.nv21ToBitmap(yuv, dstWidth, dstHeight);
            return bmpRst;
        }
    }

    /**
     * Turns an ARGB_8888 bitmap into packed B, G, R bytes for the detector's format 5.
     * copyPixelsToBuffer stores such pixels as R, G, B, A bytes, so a pixel with bytes 10, 20, 30,
     * 255 becomes 30, 20, 10. The bitmap must be ARGB_8888, because other configs use a different
     * number of bytes per pixel.
     */
    private byte[] bitmapToBgrBytes(Bitmap bitmap)
    {
        // Inefficient but simple way of getting bytes from bitmap with alpha channel
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] argb = byteBuffer.array();

        byte[] bgr = new byte[(argb.length / 4) * 3];  // no alpha value
        for (int i = 0; i < (argb.length / 4); i++)
        {
            bgr[3 * i] = argb[4 * i + 2];
            bgr[3 * i + 1] = argb[4 * i + 1];
            bgr[3 * i + 2] = argb[4 * i];
        }
        return bgr;
    }

    /**
     * Position in featureList of the first entry with userId, or -1.
     */
    private int indexOfUserId(int userId)
    {
        for (int i = 0; i < featureList.size(); i++) {
            if (userId == featureList.get(i).getFeatureUserID())
                return i;
        }
        return -1;
    }

    /**
     * Searches one batch and copies the native result into indices and scores, which must hold at
     * least the result length. Returns that length, or 0 without a verify handle or result.
     * Indices are copied as the library returns them; the other search paths subtract 1 before
     * using them.
     */
    private int searchSingleBatch(String[] featureBatch, String strFeature, int topN, int[] indices, float[] scores)
    {
        mipsSearchResultNative result = null;

        if (verifyHandle == null || verifyHandle.getHandle() == null) {
            return 0;
        }

        searchLock.lock();
        result = faceLibrary.verifySearchFaceFromList(verifyHandle.getHandle(), featureBatch, featureBatch.length, strFeature, topN, strFeature.length());
        searchLock.unlock();

        if (result == null)
            return 0;

        for (int i=0; i<result.getResultLength(); i++) {
            indices[i] = result.getTopIdxs()[i];
            scores[i] = result.getTopScores()[i];
        }
        return (result == null ? 0: result.getResultLength());
    }

    /**
     * Rebuilds featureBatches and indexList from featureList in chunks of batchSize, keeping the
     * two lists parallel. Callers hold searchLock. Each feature's bytes become a String in the
     * platform charset, the same conversion the search methods apply to their target.
     */
    private void rebuildSearchBatches()
    {
        if (featureBatches.size() > 0)
        {
            featureBatches.clear();
        }

        if (indexList.size() > 0)
        {
            indexList.clear();
        }


        if (featureList.size() > 0)
        {
            Log.i("yunboa", "refreshSTFeatureList mFeatureList size:" + featureList.size());
            int id = 0;
            int start = 0;
            while (start < featureList.size())
            {
                String[] batch = null;
                int[] ids = null;
                // Example: 25000 features give chunks of 10000, 10000 and 5000.
                if ((featureList.size() - start) > batchSize)
                {
                    batch = new String[batchSize];
                    ids = new int[batchSize];
                }
                else
                {
                    batch = new String[(featureList.size() - start)];
                    ids = new int[(featureList.size() - start)];
                }

                for (int i=0; i<batch.length; i++)
                {
                    batch[i] = new String(featureList.get(start).getFeature());
                    ids[i] = featureList.get(start).getFeatureUserID();
                    start++;
                }

                if (batch != null && ids != null)
                {
                    featureBatches.add(batch);
                    indexList.add(ids);
                }

                id++;
            }
        }
    }

    // Searches every feature batch and returns the best-scoring user, or null when nothing is found.
    private mipsSearchResult searchFeature(byte[] feature)
    {
        int[] ids = new int[maxSearchResults];
        float[] scores = new float[maxSearchResults];
        mipsSearchResult rst = null;
            if (feature == null) {
                return null;
            }
            String strFeature = new String(feature);

        if (verifyHandle == null || verifyHandle.getHandle() == null) {
            return null;
        }

        // This checks featuresLoaded. Any value other than 1 returns null without searching.
        if (featuresLoaded ==1)
        {
            // searchLock is held across the whole search, so batches cannot be rebuilt or shrunk
            // part way through.
            searchLock.lock();
            if (featureBatches == null || featureBatches.size() == 0) {
                searchLock.unlock();
                return null;
            }

            mipsSearchResultNative [] result = new mipsSearchResultNative[featureBatches.size()];
            int topN = searchTopN;
            // A top score must beat 0.0001 to count at all.
            float max = 0.0001f;

            float topUserScore = max;
            int uservId = -1;
            int charIdx = 0;
            String strCost = "";

            int indexDb = -1;
            long searchBegin = System.currentTimeMillis();
            for (int i = 0; i < featureBatches.size(); i++) {
                result[i] = faceLibrary.verifySearchFaceFromList(verifyHandle.getHandle(), featureBatches.get(i), featureBatches.get(i).length, strFeature,
                        topN, strFeature.length());
                if (result[i] == null || result[i].getTopIdxs() == null || result[i].getTopScores() == null)
                    continue;
                // Only each batch's top hit is compared. Example: batch 0 tops at 0.6 for user 17
                // and batch 1 at 0.9 for user 40, so user 40 is returned with 0.9. Top indexes are
                // 1-based, hence the -1 into the parallel indexList array.
                if (result[i].getTopScores()[0] > topUserScore) {
                    topUserScore = result[i].getTopScores()[0];
                    uservId = indexList.get(i)[result[i].getTopIdxs()[0] - 1];
                    if (topUserScore > similarityThreshold)
                        indexDb = i;
                }
                Log.d("mipsFaceTrackLivenessV1", "i : " + i + ", top score :" + result[i].getTopScores()[0] + ",top user id:" + indexList.get(i)[result[i].getTopIdxs()[0] - 1]);
            }
            searchLock.unlock();
            long searchEnd = System.currentTimeMillis();
            // null means no batch scored above 0.0001. A returned result can still fall below
            // similarityThreshold, which the callers check.
            if (indexDb < 0 && (uservId < 0 || topUserScore <= 0.0f))
                return null;

            // The name is looked up only in the first feature group, so users of other types, and
            // every user of the in-memory store, get a null name.
            FeatureInfoItem item = findFeatureByUserId(uservId, 0);
            String name = null;
            if (item != null)
                name = item.getmFeatureName();

            rst = new mipsSearchResult(uservId, topUserScore, searchEnd - searchBegin,
                    name, charIdx, strCost);
            return rst;
        }
        else
            return null;
    }


    /**
     * For each user listed in userID's similarity set, rewrites that user's own entry for userID
     * with the same similarity and name but the new cost, then saves it. Each database read and
     * write takes dbLock separately.
     */
    private int updateUserSimilarity(int userID, int cost)
    {
        FeatureInfoItem user;


        dbLock.lock();
        user = dbManager.getFeatureInfoByUserId(userID);

        dbLock.unlock();



        if(user != null)
        {
            //更新本用户的相似用户的相似度值
            String strSet = user.getmFeatureSimilaritySet();

            List<UserTensorFlow> userTensorFlowList = JSON.parseArray(strSet, UserTensorFlow.class);
            if (userTensorFlowList == null)
                return -1;

            for (int k=0; k<userTensorFlowList.size(); k++) {
                int vipId = userTensorFlowList.get(k).getVipId();

                dbLock.lock();
                FeatureInfoItem neighbour = dbManager.getFeatureInfoByUserId(vipId);
                dbLock.unlock();

                if (neighbour == null)
                    continue;

                strSet = neighbour.getmFeatureSimilaritySet();
                List<UserTensorFlow> userTensorFlowList2 = JSON.parseArray(strSet, UserTensorFlow.class);
                if (userTensorFlowList2 == null)
                    continue;
                for (int t=0; t<userTensorFlowList2.size(); t++) {
                    int vipId2 = userTensorFlowList2.get(t).getVipId();
                    if (userID == vipId2) //是当前用户
                    {
                        float similarity = userTensorFlowList2.get(t).getSimilarity();
                        String name = userTensorFlowList2.get(t).getName();
                        // Removing and re-inserting at t keeps the entry's position in the list.
                        userTensorFlowList2.remove(t);

                        UserTensorFlow item = new UserTensorFlow(userID, similarity, name, cost);
                        userTensorFlowList2.add(t, item);

                        dbLock.lock();
                        int updateResult = dbManager.updateSimilaritySetInfo(vipId, JSON.toJSONString(userTensorFlowList2, true));
                        dbLock.unlock();

                        Log.d("yunboa", "updateResult:" + updateResult);
                    }
                }
            }




        }

        return -1;

    }

    /**
     * Wraps the stored feature bytes of userId, with no rect. It returns null only when no
     * database is open; for an unknown id it wraps whatever bytes the manager returns.
     */
    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int userId) {
        mipsFaceFeature MIPSFaceFeature = null;
        if (dbManager != null) {
            dbLock.lock();
            byte[] Item = dbManager.getFeatureByUserId(userId);
            MIPSFaceFeature = new mipsFaceFeature(Item, null);
            dbLock.unlock();
        }
        return MIPSFaceFeature;
    }

    /**
     * Finds the widest qualifying tracked face in a frame and returns its geometry, plus its
     * feature when featureAsync is 0. It runs the shared tracker, so it advances the same tracking
     * state that mipsDetectOneFrame uses; trackLock keeps the two calls apart. Returns null for a
     * null frame, no verify handle, or no qualifying face.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] frame,
                                           int frameWidth,
                                           int frameHeight,
                                           int featureAsync)
    {
        mipsFaceFeature feature = null;

        if (frame == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;

        List<mipsDetectResult> mfDetectResult = null;

        byte[] faceFeature = null;

        trackLock.lock();
        // The stride passed is frameWidth, so rows in frame must lie frameWidth bytes apart for
        // pixelFormat.
        mipsDetectResults trackResults = faceLibrary.track(trackHandle.getHandle(), frame, pixelFormat,
                frameWidth,
                frameHeight,
                frameWidth,
                trackOrientation);
        if (trackResults != null) {
            mfDetectResult = trackResults.getDetectResults();
        }
        trackLock.unlock();

        // Example with the default limits: widths 80, 120 and 100 at good scores give the 120
        // face, and the 80 face is skipped.
        if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                // Faces scoring below faceScoreThreshold (0.5) or narrower than faceWidthThreshold (90) are
                // skipped on this tracking path. The detect paths use verifyScoreThreshold
                // instead.
                if ((mfDetectResult.get(i).getScore() < faceScoreThreshold)
                        || (mfDetectResult.get(i).getRect().width() < faceWidthThreshold))
                {
                    continue;
                }

                detectedfaceNum ++;
                if ((mfDetectResult.get(i).getRect().width() > maxFaceWidth)
                        && (mfDetectResult.get(i).getRect().width() >= faceWidthThreshold))
                {
                    maxFaceWidth = mfDetectResult.get(i).getRect().width();
                    if (maxFaceWidth >= faceWidthThreshold) {
                        maxFaceWidthIdx = i;
                    }


                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                feature = new mipsFaceFeature(null, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
                // Any other featureAsync value leaves mfaceFeature null, so the caller gets only
                // the rect, id, score and angles.
                if (featureAsync==0) {

                    dbLock.lock();
                    String featureString = faceLibrary
                            .verifyGetFeature(verifyHandle.getHandle(), frame, pixelFormat, frameWidth, frameHeight, frameWidth,
                                    mfDetectResult.get(maxFaceWidthIdx)).getString();
                    if (featureString != null) {
                        faceFeature = featureString.getBytes();
                    }
                    dbLock.unlock();
                    feature.mfaceFeature = faceFeature;
                }
                return feature;
            }

      }



        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    /**
     * Detector-based version: runs a one-shot detect on the frame, picks the widest face that
     * passes, extracts its feature under dbLock and returns it with the face's geometry. Returns
     * null when any handle is missing or no face passes. The tracker is not touched.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] buf,
                                             int frameWidth,
                                             int frameHeight)
    {
        mipsFaceFeature feature = null;

        if (buf == null)
            return null;
        if (detectorHandle == null)
            return null;

        if (detectorHandle.getHandle() == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;


        List<mipsDetectResult> mfDetectResult = null;

   detectLock.lock();
        mfDetectResult = faceLibrary.detect(detectorHandle.getHandle(), buf, pixelFormat,
             frameWidth,
             frameHeight,
             frameWidth,
             trackOrientation).getDetectResults();
        detectLock.unlock();
 // The detect path accepts only faces scoring at least verifyScoreThreshold (0.7) and at least
 // faceWidthThreshold wide.
 if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                if ((mfDetectResult.get(i).getScore() < verifyScoreThreshold)
                        || (mfDetectResult.get(i).getRect().width() < faceWidthThreshold)
                )
                {
                    continue;
                }

                detectedfaceNum ++;
                // Example: widths 95, 140 and 110 with scores above 0.7 give the 140 face; among
                // equal widths the first face found is kept.
                if ((mfDetectResult.get(i).getRect().width() > maxFaceWidth)
                        && (mfDetectResult.get(i).getRect().width() >= faceWidthThreshold)
                )
                {
                    maxFaceWidth = mfDetectResult.get(i).getRect().width();
                    maxFaceWidthIdx = i;
                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                byte[] faceFeature = null;
                dbLock.lock();
                String featureString = faceLibrary.verifyGetFeature(verifyHandle.getHandle(), buf, pixelFormat, frameWidth, frameHeight, frameWidth,
                        mfDetectResult.get(maxFaceWidthIdx)).getString();
                // A null string from the library leaves the feature bytes null, but the face is
                // still returned.
                if (featureString != null) {
                    faceFeature = featureString.getBytes();
                }
                dbLock.unlock();

                feature = new mipsFaceFeature(faceFeature, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
            }
        }
        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    /**
     * A face passes when it is at least picFaceWidthThreshold (90) wide and scores at least 0.7. Each of
     * roll, yaw and pitch must be within plus or minus 10. The bounds are inclusive, so a yaw of
     * exactly 10 passes.
     */
    private boolean isFaceQualified(mipsDetectResult detectRet)
    {
        // The checks run in a fixed order, and only the first failure is logged.
        if (detectRet.getRect().width() < picFaceWidthThreshold)
        {
            Log.i("mipsFaceTrackLivenessV1", "face width error , width :" + detectRet.getRect().width() + " , threshold: " + picFaceWidthThreshold);
            return false;
        }
        if (detectRet.getScore() < verifyScoreThreshold) {
            Log.i("mipsFaceTrackLivenessV1", "face score error , score :" + detectRet.getScore() + " , threshold: " + verifyScoreThreshold);
            return false;
        }

        if (Math.abs(detectRet.getRoll()) > picRollThreshold) {
            Log.i("mipsFaceTrackLivenessV1", "face Roll rect error , value :" + detectRet.getRoll() + " , threshold: " + picRollThreshold);
            return false;
        }
        if (Math.abs(detectRet.getYaw()) > picYawThreshold) {
            Log.i("mipsFaceTrackLivenessV1", "face Yaw rect error , value :" + detectRet.getYaw() + " , threshold: " + picYawThreshold);
            return false;
        }
        if (Math.abs(detectRet.getPitch()) > picPitchThreshold) {
            Log.i("mipsFaceTrackLivenessV1", "face Pitch rect error , value :" + detectRet.getPitch() + " , threshold: " + picPitchThreshold);
            return false;
        }

        return true;
    }

    /**
     * Extracts the feature of the widest acceptable face in a bitmap. Returns null for a null
     * bitmap, missing handles, more than picMaxWidth x picMaxHeight pixels, or no acceptable face.
     * Detection and extraction both use the BGR copy with format 5 and orientation 1, whatever the
     * camera orientation.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap, boolean skipQualityCheck)
    {
        mipsFaceFeature feature = null;

        if (bitmap == null)
            return null;
        if (detectorHandle == null)
            return null;

        if (detectorHandle.getHandle() == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;

        // Example: 4000 x 3000 is 12,000,000 pixels, over the 11,010,048 limit, so the call
        // returns null.
        if ((bitmap.getWidth() *  bitmap.getHeight()) > (picMaxWidth * picMaxHeight)) {
            Log.i("mipsFaceTrackLivenessV1", "bitmap.getWidth() * bitmap.getHeight()) > " + picMaxWidth + "*" + picMaxHeight);
            return null;
        }



        List<mipsDetectResult> mfDetectResult = null;
        byte[] buf = bitmapToBgrBytes(bitmap);

        if (buf == null) {
            return null;
        }


   detectLock.lock();
        // image data is 3 bytes per pixel, so the stride is width * 3
        mfDetectResult = faceLibrary.detect(detectorHandle.getHandle(), buf, 5,
             bitmap.getWidth(),
             bitmap.getHeight(),
             bitmap.getWidth() * 3,
             1).getDetectResults();
        detectLock.unlock();

      if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            mipsDetectResult detectRet;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                detectRet = mfDetectResult.get(i);
                // With skipQualityCheck set, every face is counted, but only faces at least
                // picFaceWidthThreshold wide can be selected below.
                if (!skipQualityCheck) {

                    if (!isFaceQualified(detectRet)) {
                        continue;
                    }
                }

                detectedfaceNum ++;
                if ((mfDetectResult.get(i).getRect().width() > maxFaceWidth)
                        && (mfDetectResult.get(i).getRect().width() >= picFaceWidthThreshold)
                )
                {
                    maxFaceWidth = mfDetectResult.get(i).getRect().width();
                    maxFaceWidthIdx = i;
                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                byte[] faceFeature = null;
                dbLock.lock();
                // Extraction must use the same buffer, format 5 and stride as detection, because
                // the chosen mipsDetectResult describes that image.
                String featureString = faceLibrary.verifyGetFeature(verifyHandle.getHandle(), buf, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3,
                        mfDetectResult.get(maxFaceWidthIdx)).getString();
                if (featureString != null) {
                    faceFeature = featureString.getBytes();
                }
                dbLock.unlock();
                feature = new mipsFaceFeature(faceFeature, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
            }
        }

        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    /**
     * Same as the two-argument overload, with the quality check always applied.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap)
    {
        mipsFaceFeature feature = null;

        if (bitmap == null)
            return null;
        if (detectorHandle == null)
            return null;

        if (detectorHandle.getHandle() == null)
            return null;

        if (verifyHandle == null)
            return null;

        if (verifyHandle.getHandle() == null)
            return null;

        if ((bitmap.getWidth() *  bitmap.getHeight()) > (picMaxWidth * picMaxHeight)) {
            Log.i("mipsFaceTrackLivenessV1", "bitmap.getWidth() * bitmap.getHeight()) > " + picMaxWidth + "*" + picMaxHeight);
            return null;
        }



        List<mipsDetectResult> mfDetectResult = null;
        byte[] buf = bitmapToBgrBytes(bitmap);

        if (buf == null) {
            return null;
        }


        detectLock.lock();
        mfDetectResult = faceLibrary.detect(detectorHandle.getHandle(), buf, 5,
             bitmap.getWidth(),
             bitmap.getHeight(),
             bitmap.getWidth() * 3,
             1).getDetectResults();

        detectLock.unlock();

      if ((mfDetectResult != null) && (mfDetectResult.size() > 0))
        {
            int detectedfaceNum = 0;
            int maxFaceWidthIdx = -1;
            int maxFaceWidth = 0;
            mipsDetectResult detectRet;
            for(int i=0; i < mfDetectResult.size(); i++)
            {
                detectRet = mfDetectResult.get(i);



                if (!isFaceQualified(detectRet)) {
                    continue;
                }


                detectedfaceNum ++;
                if ((mfDetectResult.get(i).getRect().width() > maxFaceWidth)
                        && (mfDetectResult.get(i).getRect().width() >= picFaceWidthThreshold)
                )
                {
                    maxFaceWidth = mfDetectResult.get(i).getRect().width();
                    maxFaceWidthIdx = i;
                }
            }

            if (maxFaceWidthIdx >= 0)
            {
                byte[] faceFeature = null;
                dbLock.lock();
                String featureString = faceLibrary.verifyGetFeature(verifyHandle.getHandle(), buf, 5, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 3,
                        mfDetectResult.get(maxFaceWidthIdx)).getString();
                if (featureString != null) {
                    faceFeature = featureString.getBytes();
                }
                dbLock.unlock();
                feature = new mipsFaceFeature(faceFeature, mfDetectResult.get(maxFaceWidthIdx).getRect());

                feature.mScore = mfDetectResult.get(maxFaceWidthIdx).getScore();
                feature.ID = mfDetectResult.get(maxFaceWidthIdx).getId();
                feature.mYaw = mfDetectResult.get(maxFaceWidthIdx).getYaw();
                feature.mPitch = mfDetectResult.get(maxFaceWidthIdx).getPitch();
                feature.mRoll = mfDetectResult.get(maxFaceWidthIdx).getRoll();
            }
        }

        if (mfDetectResult != null)
        {
            mfDetectResult.clear();
        }
        return feature;
    }

    /**
     * Compares two features under dbLock and returns the library's similarity, or 0.0001 when
     * either feature is null.
     */
    private float compareFeatures(byte[] feature1, byte[] feature2)
    {
        float sim = 0.0001f;
        if ((feature1 == null) || (feature2 == null))
        {
            return sim;
        }
        dbLock.lock();
       sim = faceLibrary.verifyCompareFeature(verifyHandle.getHandle(), new String(feature1), new String(feature2)).getFloat();
        dbLock.unlock();
        return sim;
    }

@Override
    public void mipsVerifyInit()
    {

    }

    /**
     * Identifies the widest face in a frame against the store. Returns the user id when the best
     * match reaches similarityThreshold, -1 for a null frame, -2 when no face was found, and -3
     * when nothing matches well enough. dbLock is taken before searchFeature takes searchLock, the
     * order every method taking both uses.
     */
    @Override
    public int mipsVerifyInFaceDB(byte[] buf, int width, int height)
    {
        int[] userIds = new int[4];
        float[] attrParams = new float[4];
        mipsFaceFeature faceFeature = null;

        if (buf == null)
        {
            return -1;
        }
        faceFeature = mipsGetFeature(buf, width, height);
        if (faceFeature == null) {
            return -2;
        }
      dbLock.lock();
       mipsSearchResult searchResult = searchFeature(faceFeature.mfaceFeature);
        dbLock.unlock();

        if (searchResult!=null&&searchResult.score >= similarityThreshold) {
            return searchResult.userID;
        }else{
            return -3;
        }

    }

    /**
     * Same search for a feature the caller already holds; -2 when it carries no bytes.
     */
    @Override
    public int mipsVerifyInFaceDB(mipsFaceFeature faceFeature)
    {
        if (faceFeature == null) {
            return -1;
        }
        if (faceFeature.mfaceFeature == null) {
            return -2;
        }
        dbLock.lock();
        mipsSearchResult searchResult = searchFeature(faceFeature.mfaceFeature);
        dbLock.unlock();

        if (searchResult!=null&&searchResult.score >= similarityThreshold) {
            return searchResult.userID;
        }else{
            return -3;
        }

    }

    /**
     * One-to-one check between the widest face in a frame and the widest qualified face in a
     * bitmap. Returns 1 when their similarity reaches similarityThreshold and
     * FileUtil.getValidState agreed, 0 otherwise, -1 for null input, and -2 or -3 when the frame
     * or the bitmap yields no face. A feature without bytes compares as 0.0001 and so gives 0.
     */
    @Override
    public int mipsVerifyID(byte[] buf, int width, int height, Bitmap bitmap)
    {
        mipsFaceFeature faceFeature1 = null;
        mipsFaceFeature faceFeature2 = null;
        float sim = 0.0f;

        if (buf == null || bitmap == null)
        {
            return -1;
        }
        boolean isValid = true;
        if (recordCount == 0) {
            isValid = FileUtil.getValidState();
        }
        faceFeature1 = mipsGetFeature(buf, width, height);

        if (faceFeature1 == null) {
            return -2;
        }
        faceFeature2 = mipsGetFeature(bitmap);
        if (faceFeature2 == null) {
            return -3;
        }
      sim = compareFeatures(faceFeature1.mfaceFeature, faceFeature2.mfaceFeature);

        if (sim>= similarityThreshold&&isValid) {
            return 1;
        }else {
            return 0;
        }

    }

    /**
     * Returns 0 without tracking; only the overloads that take a track id or an aux frame do any
     * work.
     */
    @Override
    public int mipsDetectOneFrame(byte[] frame, int frameWidth, int frameHeight)
    {
        return 0;
    }

    /**
     * Similarity of two features, or -1 when either feature or its bytes is missing.
     */
    @Override
    public float mipsVerifyID(mipsFaceFeature faceFeature1, mipsFaceFeature faceFeature2)
    {
        if (faceFeature1 == null || faceFeature1.mfaceFeature == null
                || faceFeature2 == null || faceFeature2.mfaceFeature == null)
        {
            return -1.0f;
        }
        return compareFeatures(faceFeature1.mfaceFeature, faceFeature2.mfaceFeature);
    }

    /**
     * Returns null; faces are reported only through the slots filled by mipsDetectOneFrame.
     */
    @Override
    public List<mipsDetectResult> mipsDetectFaces(byte[] frame, int frameWidth, int frameHeight)
    {
        return null;
    }

    @Override
    public void mipsResetTracker(int minFaceSize, int videoWidth, int videoHeight, int maxFaceSize, int sensitivity)
    {
    }

    @Override
    public mipsSdkParameters mipsGetSdkParameters()
    {
            return null;

    }

    @Override
    public String mipsGetTrackerStatus(int faceIndex)
    {
        return null;
    }

    @Override
    public void mipsEnableMirrorFrame()
    {
    }

    @Override
    public void mipsDisableMirrorFrame()
    {
    }

    @Override
    public void mipsSetMirrorFrameNum(int num)
    {
        return;
    }

    @Override
    public int mipsGetMirrorFrameNum()
    {
        return 0;
    }

    /**
     * Return codes: 0 added, -1 null feature, -2 no verify handle, -3 negative or already used id,
     * -10 database full at maxDbFaceCount (20000), -9 insert failed. When dbMode is not 1, the
     * item is appended to featureList in memory, and the search batches are rebuilt from it.
     */
    @Override
    public int addOneFaceToDB(Context context, byte[] faceFeature, int userId) {

        int resultCode = -1;
        if ( verifyHandle == null || verifyHandle.getHandle() == null ) {
            Log.i("mipsFaceTrackLivenessV1", "verify is null");
            resultCode = -2;
            return resultCode;
        }
        if ( faceFeature == null ){
            Log.i("mipsFaceTrackLivenessV1", "feature is null");
            resultCode = -1;
            return resultCode;
        }

        if ( userId < 0 || !checkVipIdUnique(userId) ) {
            Log.i("mipsFaceTrackLivenessV1", "idxInFaceDB < 0:" + userId);
            resultCode = -3;
            return resultCode;
        }
        if ( mipsGetDbFaceCnt() >= maxDbFaceCount) {
            resultCode = -10;
            return resultCode;
        }
        // batchCount stays -1 when no batches exist; assignFeatureGroup then takes its first-load
        // branch if no group exists yet.
        int batchCount = -1;
        int groupIndex = -1;

        // Group 1 is used while it holds fewer than groupOneLimit (20000) users or no batches exist
        // yet. Otherwise groupIndex stays -1 when passed to assignFeatureGroup.
        if ((featureBatches == null) || (featureBatches.size() <= 0) )
        {
            groupIndex = 1;
        }
        else
        {
            // getUserListCount also records in freeGroupIndex and freeIndex the first batch with
            // room, which decides below whether the batches are rebuilt.
            batchCount = getUserListCount(1);

            if (batchCount < groupOneLimit) {
                groupIndex = 1;
            }
        }



        Date date   = new Date();
        SimpleDateFormat formatter  = new SimpleDateFormat( "yyyyMMdd-HH:mm:ss" );
        String faceUpdateTime = formatter.format(date);


        // The item stores the id as its name, an empty similarity set and the current time
        // formatted as yyyyMMdd-HH:mm:ss.
        FeatureInfoItem featureInfoItem = new FeatureInfoItem(faceFeature, userId, groupIndex, "[]", Integer.toString(userId), faceUpdateTime);

        boolean long_ret = true;
        if (dbMode==1) {
            dbLock.lock();
            long_ret = dbManager.insertFeatureInfos(featureInfoItem);
            if ( long_ret )
            {
                // A 1 means assignFeatureGroup did not append batches itself. If a batch with room
                // was recorded, every batch is then rebuilt from the groups so the new face
                // becomes searchable.
                if (assignFeatureGroup(groupIndex, featureInfoItem, batchCount) == 1){

                    if ((freeGroupIndex >= 0) && (freeIndex >= 0)) {
                        if ((featureBatches != null) && (featureBatches.size() >= freeGroupIndex + 1) && (indexList != null) && (indexList.size() >= freeGroupIndex + 1)) {
                            // rebuild the search batches from all feature groups
                            searchLock.lock();
                            featureBatches.clear();
                            indexList.clear();
                            if (featureGroups != null && featureGroups.size() > 0) {
                                long startTime = System.currentTimeMillis();
                                for (int i = 0; i < featureGroups.size(); i++) {
                                    List<FeatureInfoItem> featureInfoHashMap = featureGroups.get(i);
                                    if ((featureInfoHashMap != null) && featureInfoHashMap.size() > 0) {
                                        refreshFeatureList(featureInfoHashMap, i + 1);
                                    }
                                }
                            }
                            searchLock.unlock();
                        }
                        // The recorded free slot is used up, so the next add looks for room again.
                        freeGroupIndex = -1;
                        freeIndex = -1;

                    }
                }
            }
            dbLock.unlock();
        }
        else {
            long_ret = true;
            // featureList must exist, which initFaceDB guarantees for any mode other than 1.
            featureList.add(featureInfoItem);
            searchLock.lock();
            rebuildSearchBatches();
            searchLock.unlock();
        }


        if (long_ret) {
            resultCode = 0;
        } else {
            resultCode = -9;
        }


        return resultCode;
    }


    /**
     * Deletes one user in database mode: first from the search batches, then from the database,
     * then from its feature group. Returns 0 on success and -1 for a missing verify handle, a
     * negative id, an id not in the batches, a failed database removal, or any mode other than 1.
     */
    @Override
    public int deleteOneFaceFrDB(Context context, int idxInFaceDB) {
        boolean db_ret = false;
        int resultCode = -1;

        if ( verifyHandle == null || verifyHandle.getHandle() == null ) {
            Log.i("mipsFaceTrackLivenessV1", "verify is null");
            resultCode = -1;
            return resultCode;
        }
        if ( idxInFaceDB < 0 ) {
            resultCode = -1;
            return resultCode;
        }
        int priority = 0;
        if (dbMode==1) {
            dbLock.lock();
            // removeUserFromList reports the batch where the user was found, with batches 0 and 1
            // both reported as 1, and priority - 1 then selects the group. Example: a user found
            // in batch 3 gives 3 and group index 2.
            priority = removeUserFromList(idxInFaceDB);

            if (priority != -1) {
                db_ret = dbManager.removeFeatureInfo(idxInFaceDB);
                if (!db_ret) {
                    resultCode = -1;
                    dbLock.unlock();
                    return resultCode;
                } else {
                    removeFeatureFromGroup(idxInFaceDB, priority - 1);
                }

            }
            dbLock.unlock();

        }

        if ( db_ret ) {
            resultCode = 0;
        }
        else {
            resultCode = -1;
        }

        return resultCode;
    }

    /**
     * Deletes many users in database mode and returns the shared deleteResults list, which holds
     * only failures: -1 for an id not in the batches, -3 when removal from the batches failed, and
     * -2 for every id when the database delete fails. Cleanly deleted ids get no entry, so an
     * empty list means full success. Returns null outside mode 1 or for an empty array.
     */
    @Override
    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] idxInFaceDB) {

        int priority = 0;

        if (dbMode!=1 || idxInFaceDB == null || idxInFaceDB.length <=0) {

            return null;
        }


        if (deleteResults != null && deleteResults.size() > 0)
            deleteResults.clear();

        String usersToDelete = "";
        for (int i=0; i<idxInFaceDB.length; i++)
        {
            int idx = idxInFaceDB[i];

            // Ids are joined with commas, so 3, 7 and 9 give "3,7,9"; every requested id is
            // included, whether it was found or not.
            usersToDelete += idx ;
            if (i != idxInFaceDB.length - 1) {
                usersToDelete += ",";
            }

            // checkVipIdUnique is true for an id that no batch holds, which here means there is
            // nothing to delete.
            if (checkVipIdUnique(idx)) {
                deleteResults.add(new mipsDeleteResult(idx,-1));
                continue;
            }


            dbLock.lock();
            priority = removeUserFromList(idx);

            Log.d("yunboa", "deleteOneFaceFrDB getUserPriorityByUserId: " + priority + ",idxInFaceDB:" + idx);

            if (priority != -1) {

                dbFaceCount--;
                removeFeatureFromGroup(idx, priority - 1);
                dbLock.unlock();

            } else {
                dbLock.unlock();
                deleteResults.add(new mipsDeleteResult(idx,-3));
            }
        }

        dbLock.lock();
        // A single database call deletes the whole id list after the in-memory removals.
        boolean bulkDeleteRet = dbManager.bulkDelete(usersToDelete);

        Log.d("yunboa", "bulkDeleteFaces ret:" + bulkDeleteRet);
        if (!bulkDeleteRet)
        {
            if (idxInFaceDB != null && idxInFaceDB.length > 0) {
                for (int i = 0; i < idxInFaceDB.length; i++) {
                    int idx = idxInFaceDB[i];
                    deleteResults.add(new mipsDeleteResult(idx, -2));
                }
            }
        }
        dbLock.unlock();



        return deleteResults;
    }

    /**
     * Returns the index of the best enrolment photo among the first min(paths, iCount), or -1. A
     * photo counts only when exactly one face reaches verifyScoreThreshold and that face is within
     * the pose and width limits. The higher score wins, and an equal later score does not replace
     * an earlier one. Example: photo 0 with one face at 0.8 and photo 1 with one face at 0.9 give
     * 1.
     */
    @Override
    public int verifyVipImage(String[] imagePaths, int iCount) {
        int ret_face = -1;
        float faceQuality = 1e-06f;

        List<mipsDetectResult> faces = null;
        if( imagePaths == null){
            Log.i("mipsFaceTrackLivenessV1", "imagePath is null");
            return ret_face;
        }

        if(detectorHandle == null || detectorHandle.getHandle() == null){
            Log.i("mipsFaceTrackLivenessV1", "detector is null");
            return ret_face;
        }

        // An iCount larger than the array is capped at the array length.
        int maxCount = imagePaths.length < iCount ? imagePaths.length : iCount;
        for( int i=0;i< maxCount;i++){
            Log.i("mipsFaceTrackLivenessV1", imagePaths[i]);
            if( imagePaths[i] ==null){
                Log.i("mipsFaceTrackLivenessV1", "imagePath["+i+"]=null");
                continue;
            }
            Bitmap sourceBitmapFace = BitmapFactory.decodeFile(imagePaths[i]);
            if( sourceBitmapFace == null ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null "+i);
                continue;
            }
            if( (sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > picMaxWidth*picMaxHeight ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "+picMaxWidth+"*"+picMaxHeight+" pic:"+i);
                continue;
            }
            byte[] pixels = bitmapToBgrBytes(sourceBitmapFace);
            // -2 ends the whole scan, not just this photo.
            if(pixels == null) return -2;
            if( faces != null){
                faces.clear();
                faces = null;
            }
            detectLock.lock();
            faces = faceLibrary.detect(detectorHandle.getHandle(), pixels,5,sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth()*3, 1).getDetectResults();
            detectLock.unlock();

            if( faces == null ){
                Log.i("mipsFaceTrackLivenessV1", "faces == null "+i);
                continue;
            }
            if( faces.size() <= 0 ){
                Log.i("mipsFaceTrackLivenessV1", "faces.length <= 0 "+i);
                continue;
            }
            int faceVerifyPassCnt = 0;
            int k =-1;
            float score = 0.001f;
            // After this loop, k is the last face at or above verifyScoreThreshold and score is
            // that face's score. Both are used only when exactly one face passes.
            for (int c = 0; c < faces.size(); c++) {
                Log.i("mipsFaceTrackLivenessV1", "faces.mScore " + faces.get(c).getScore());
                if( faces.get(c).getScore() >= verifyScoreThreshold ){
                    score = faces.get(c).getScore();
                    faceVerifyPassCnt++;
                    k = c;
                }
            }

            // A photo with two faces above the threshold is skipped even when one of them is
            // clearly better.
            if( faceVerifyPassCnt == 1 ){
                if( k >= 0 ){
                    if( Math.abs(faces.get(k).getRoll()) > picRollThreshold){
                        continue;
                    }
                    if( Math.abs(faces.get(k).getYaw()) > picYawThreshold  ){
                        continue;
                    }
                    if( Math.abs(faces.get(k).getPitch()) > picPitchThreshold ){
                        continue;
                    }
                    if( faces.get(k).getRect().width() < picFaceWidthThreshold ){
                        continue;
                    }
                    if( faceQuality < score){
                        faceQuality = score;
                        ret_face = i;
                    }

                }
            }else{
                Log.i("mipsFaceTrackLivenessV1", "faceVerifyPassCnt: "+faceVerifyPassCnt);
            }
        }
        if( faces != null){
            faces.clear();
        }
        return ret_face;
    }

    /**
     * Copies the limits in force into the result, so the caller can show why a face failed.
     */
    private void applyThresholds(mipsFaceVerifyInfo info) {
        if (info == null) {
            return;
        }
        info.PIC_FACE_WIDTH_THRESHOLD = picFaceWidthThreshold;
        info.PIC_SCORE_THRESHOLD = verifyScoreThreshold;
        info.PIC_ROLL_THRESHOLD = picRollThreshold;
        info.PIC_YAW_THRESHOLD = picYawThreshold;
        info.PIC_PITCH_THRESHOLD = picPitchThreshold;
        info.PIC_RESOLUTION_X_THRESHOLD = picMaxWidth;
        info.PIC_RESOLUTION_Y_THRESHOLD = picMaxHeight;
    }

    /**
     * Checks a photo face by face and returns one detailed entry per detected face, carrying the
     * code of the first failed check in the order width, score, roll, yaw, pitch. resultCode is -5
     * with one placeholder entry for an oversized photo, -7 when no face is found, and otherwise
     * the code of the widest face, 0 when it passes. Returns null for a null bitmap or a failed
     * conversion.
     */
    @Override
    public mipsFaceVerifyInfo verifyVipImage(Bitmap sourceBitmapFace) {
        long start = System.currentTimeMillis();
        List<mipsDetectResult> faces= null;
        if( sourceBitmapFace == null ){
            Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null ");
            return null;
        }

        mipsFaceVerifyInfo info = new mipsFaceVerifyInfo();
        applyThresholds(info);

        int sourceBitmapFace_width = sourceBitmapFace.getWidth();
        int sourceBitmapFace_height = sourceBitmapFace.getHeight();
        if ( sourceBitmapFace_width * sourceBitmapFace_height > picMaxWidth*picMaxHeight ) {
            info.infoList = new ArrayList<>();
            if (info.infoList != null) {
                info.infoList.add(new mipsFaceDetailedInfo(-1, 0, 0, 0, 0, sourceBitmapFace_width, sourceBitmapFace_height, -5, null));
                info.resultCode = -5;
            }
            return info;
        }

        byte[] imageData;

        imageData = bitmapToBgrBytes(sourceBitmapFace);
        if(imageData == null) {
            Log.e("mipsFaceTrackLivenessV1", "verifyVipImage getPixelsBgr error! ");
            return null;
        }
        {
            if (faces != null) {
                faces.clear();
                faces = null;
            }
            detectLock.lock();
            faces = faceLibrary.detect(detectorHandle.getHandle(), imageData, 5, sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth() * 3, 1).getDetectResults();
            detectLock.unlock();
        }

        int newface = -1;
        int   largest_face = 0;

        if( faces != null && faces.size() > 0 ){
            info.infoList = new ArrayList<mipsFaceDetailedInfo>();

        }else{
            Log.i("mipsFaceTrackLivenessV1", "faces == null or faces size is <= 0");
            info.faceCnt = 0;
            info.resultCode = -7;
            return info;
        }

        for(int  i = 0 ;i<faces.size();i++){
            Log.i("mipsFaceTrackLivenessV1", "faces.mScore "+faces.get(i).getScore());
            if( faces.get(i) == null || info.infoList == null ){
                continue;
            }
            int faceError = 0;
            if( faces.get(i).getRect().width() < picFaceWidthThreshold){
                faceError = mipsResultCode.FACE_WIDTH_OUT_OF_THRESHOLD_ERR;
                Log.i("mipsFaceTrackLivenessV1", "face width error , width :" + faces.get(i).getRect().width() + " , threshold: " + picFaceWidthThreshold+" , face size: " + faces.size());
            }
            else if( faces.get(i).getScore() < verifyScoreThreshold){
                Log.i("mipsFaceTrackLivenessV1", "face score error , score :" + faces.get(i).getScore() + " , threshold: " + verifyScoreThreshold+" , face size: " + faces.size());
                faceError = mipsResultCode.FACE_SCORE_OUT_OF_THRESHOLD_ERR;
            } else if( Math.abs(faces.get(i).getRoll()) > picRollThreshold){
                Log.i("mipsFaceTrackLivenessV1", "face Roll rect error , value :" + faces.get(i).getRoll() + " , threshold: " + picRollThreshold+" , face size: " + faces.size());
                faceError = mipsResultCode.FACE_ROLL_OUT_OF_THRESHOLD_ERR;
            }
            else if( Math.abs(faces.get(i).getYaw()) > picYawThreshold  ){
                Log.i("mipsFaceTrackLivenessV1", "face Yaw rect error , value :" + faces.get(i).getYaw() + " , threshold: " + picYawThreshold+" , face size: " + faces.size());
                faceError = mipsResultCode.FACE_YAW_OUT_OF_THRESHOLD_ERR;
            }
            else if( Math.abs(faces.get(i).getPitch()) > picPitchThreshold ){
                Log.i("mipsFaceTrackLivenessV1", "face Pitch rect error , value :" + faces.get(i).getPitch() + " , threshold: " + picPitchThreshold+" , face size: " + faces.size());
                faceError = mipsResultCode.FACE_PITCH_OUT_OF_THRESHOLD_ERR;
            }
            info.infoList.add(new mipsFaceDetailedInfo(  faces.get(i).getScore(), faces.get(i).getYaw(),faces.get(i).getPitch(),faces.get(i).getRoll(),faces.get(i).getRect().width(),
                    sourceBitmapFace_width, sourceBitmapFace_height,
                    faceError,faces.get(i).getRect()));

            // The widest face so far is tracked with a strict >, so the first of equally wide
            // faces wins.
            if( faces.get(i).getRect().width() > largest_face){
                largest_face = faces.get(i).getRect().width();
                newface = i;
            }

            if( faces.size() == 1 ){
                info.resultCode = faceError;
            }else{
                // resultCode is reassigned for every face, so after the loop it holds the code of
                // the widest face overall. Example: widths 100 (passes) then 150 (yaw error) end
                // with the yaw error.
                if( info.infoList.size() >= newface ){
                    info.resultCode = info.infoList.get(newface).ret;
                }
            }
        }
        info.faceCnt = faces.size();
        if( faces != null){
            faces.clear();
        }
        long end = System.currentTimeMillis();
        return info;
    }

    /**
     * Version of the path-based scan for records that may already carry a bitmap; a missing bitmap
     * is decoded from imagePath. Entries with a null imagePath are skipped even when they hold a
     * bitmap. The pose limits use the separate positive and negative fields, which the setters
     * keep symmetric. Returns -4 when a bitmap cannot be converted.
     */
    public int verifyVipImage(mipsFaceVipDB[] DB, int iCount) {
        int ret_face = -1;
        float faceQuality = 1e-06f;

        long start = System.currentTimeMillis();
        List<mipsDetectResult> faces = null;
        if( DB == null){
            Log.i("mipsFaceTrackLivenessV1", "imagePath is null");
            return ret_face;
        }

        if(detectorHandle == null || detectorHandle.getHandle() == null){
            Log.i("mipsFaceTrackLivenessV1", "detector is null");
            return ret_face;
        }

        int maxCount = DB.length < iCount ? DB.length : iCount;
        for( int i=0;i< maxCount;i++){
            Log.i("mipsFaceTrackLivenessV1", DB[i].imagePath);
            if( DB[i].imagePath ==null){
                Log.i("mipsFaceTrackLivenessV1", "imagePath["+i+"]=null");
                continue;
            }
            Bitmap sourceBitmapFace = DB[i].sourceBitmapFace;
            if( sourceBitmapFace == null ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null "+i);
                sourceBitmapFace = BitmapFactory.decodeFile(DB[i].imagePath);
                if( sourceBitmapFace == null ){
                    Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace == null after  decodeFile , "+i);
                    continue;
                }
            }
            if( (sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > picMaxWidth*picMaxHeight ){
                Log.i("mipsFaceTrackLivenessV1", "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "+picMaxWidth+"*"+picMaxHeight+" pic:"+i);
                continue;
            }
            byte[] pixels = bitmapToBgrBytes(sourceBitmapFace);
            if(pixels == null) return -4;

                if( faces != null) {
                    faces.clear();
                    faces = null;
                }
                detectLock.lock();
                faces = faceLibrary.detect(detectorHandle.getHandle(), pixels, 5,sourceBitmapFace.getWidth(), sourceBitmapFace.getHeight(), sourceBitmapFace.getWidth()*3,1).getDetectResults();
                detectLock.unlock();

                if( faces == null ){
                    Log.i("mipsFaceTrackLivenessV1", "faces == null "+i);
                    continue;
                }
                if( faces.size() <= 0 ){
                    Log.i("mipsFaceTrackLivenessV1", "faces.length <= 0 "+i);
                    continue;
                }
                int faceVerifyPassCnt = 0;
                int k =-1;
                float score = 0.001f;
                for (int c = 0; c < faces.size(); c++) {
                    Log.i("mipsFaceTrackLivenessV1", "faces.mScore " + faces.get(c).getScore());
                    if( faces.get(c).getScore() >= verifyScoreThreshold ){
                        score = faces.get(c).getScore();
                        faceVerifyPassCnt++;
                        k = c;
                    }
                }

                if( faceVerifyPassCnt == 1 ){
                    if( k >= 0 ){
                        if( faces.get(k).getRoll() > picRollThreshold){
                            continue;
                        }
                        if( faces.get(k).getRoll() < negativePicRollThreshold ){
                            continue;
                        }
                        if( faces.get(k).getYaw() > picYawThreshold  ){
                            continue;
                        }
                        if( faces.get(k).getYaw() < negativePicYawThreshold ){
                            continue;
                        }
                        if( faces.get(k).getPitch() > picPitchThreshold ){
                            continue;
                        }
                        if( faces.get(k).getPitch() < negativePicPitchThreshold ){
                            continue;
                        }
                        if( faces.get(k).getRect().width() < picFaceWidthThreshold ){
                            continue;
                        }
                        if( faceQuality < score){
                            faceQuality = score;
                            ret_face = i;
                        }

                    }
                }else{
                    Log.i("mipsFaceTrackLivenessV1", "faceVerifyPassCnt: "+faceVerifyPassCnt);
                }

        }
        if( faces != null){
            faces.clear();
        }
        long end = System.currentTimeMillis();
        return ret_face;
    }
    /**
     * Sets a symmetric roll range for admitting new tracked faces, so 20 gives [-20, 20]; the
     * getter returns the positive bound.
     */
    @Override
    public void mipsSetRollAngle(float rollAngle) {
        maxRoll = rollAngle;
        minRoll = -rollAngle;
    }
    @Override
    public float mipsGetRollAngle() {
        return maxRoll;
    }

    /**
     * Symmetric yaw range for admitting new tracked faces.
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
     * Symmetric pitch range for admitting new tracked faces.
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

    @Override
    public void mipsSetFaceScoreThrehold(float score) {
        // The face score setter and getter use faceScoreThreshold. The verify paths compare against
        // verifyScoreThreshold, which is set through mipsSetVerifyScoreThrehold.
        faceScoreThreshold = score;
    }
    @Override
    public float mipsGetFaceScoreThrehold() {
        return faceScoreThreshold;
    }

    @Override
    public void mipsSetSimilarityThrehold(float score) {
        similarityThreshold = score;
    }
    @Override
    public float mipsGetSimilarityThrehold() {
        return similarityThreshold;
    }

    @Override
    public void mipsSetVerifyScoreThrehold(float score) {
        verifyScoreThreshold = score;
    }
    @Override
    public float mipsGetVerifyScoreThrehold() {
        return verifyScoreThreshold;
    }

    @Override
    public void mipsSetFaceWidthThrehold(int width) {
        // The width is kept in faceWidthThreshold and read back by the getter. The verify paths use
        // picFaceWidthThreshold instead, which is set through mipsSetPicFaceWidthThrehold.
        faceWidthThreshold = width;
    }
    @Override
    public int mipsGetFaceWidthThrehold() {return faceWidthThreshold;}

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bmp) {
        return null;

    }

    @Override
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int w , int h) {
        return null;
    }

    /**
     * Minimum width for VIP and ID candidates.
     */
    @Override
    public void mipsSetVIPDetectFaceWidthThrehold(int width) { vipFaceWidthThreshold = width;}

    @Override
    public int mipsGetVIPDetectFaceWidthThrehold() { return vipFaceWidthThreshold; }

    @Override
    public int mipsGetLivenessFaceWidthThrehold() { return livenessFaceWidthThreshold; }

    /**
     * Minimum width for liveness candidates in every overload.
     */
    @Override
    public void mipsSetLivenessFaceWidthThrehold(int width) { livenessFaceWidthThreshold = width; }

    @Override
    public void mipsSetPicFaceWidthThrehold(int width) { picFaceWidthThreshold = width; }

    @Override
    public int mipsGetPicFaceWidthThrehold() { return picFaceWidthThreshold; }

    @Override
    public void mipsDisableFaceFeature() {
    }

    @Override
    public void mipsEnableFaceFeature() {
    }

    /**
     * Turns on VIP candidates in mipsDetectOneFrame and the worker's search stage.
     */
    @Override
    public void mipsEnableVipFaceVerify() {
        vipVerifyEnabled = 1;
    }

    /**
     * 关闭vip人脸比对算法
     *
     */
    @Override
    public void mipsDisableVipFaceVerify() {
        vipVerifyEnabled = 0;
    }

    /**
     * vip人脸比对算法模块开关状态获取
     *
     * @return 当前vip人脸比对模块是否使能，1:使能(enabled),0:关闭(disabled)
     */
    @Override
    public int mipsGetVipFaceVerifyState() {
        return vipVerifyEnabled;
    }

    @Override
    public void mipsEnableFaceAttr() {
    }

    @Override
    public void mipsDisableFaceAttr() {
    }

    @Override
    public int mipsGetFaceAttrState() {
        return 0;
    }

    /**
     * 使能Liveness算法
     *
     */
    @Override
    public int mipsEnableFaceLiveness() {
        // Restores the mode mipsInit chose, 1 or 2, rather than a fixed value; before mipsInit has
        // run this restores 0.
        faceLivenessState = activeLicenseMode;
        return 0;
    }

    /**
     * 关闭Liveness算法
     *
     */
    @Override
    public void mipsDisableFaceLiveness() {
        // With 0, the liveness clause of the skip test always passes, so a known face no longer
        // waits for a liveness result before being counted as done.
        faceLivenessState = 0;
    }

    /**
     * faceLiveness 算法开关状态的获取
     *
     * @return 当前faceLiveness 状态，0:disable
     */
    @Override
    public int mipsGetFaceLivenessState() {
        return faceLivenessState;
    }

    /**
     * 使能ID特征算法
     *
     */
    @Override
    public void mipsEnableIDFeature() {
        // Only the overloads that take selectedTrackId queue ID candidates.
        idFeatureEnabled = 1;
    }

    /**
     * 关闭ID特征算法
     *
     */
    @Override
    public void mipsDisableIDFeature() {
        idFeatureEnabled = 0;
    }

    /**
     * ID特征算法开关
     *
     * @return 当前ID特征算法是否使能，1:enable，0:disable
     */
    @Override
    public int mipsGetIDFeatureState() {
        return idFeatureEnabled;
    }

    /**
     * 刷帧时保留画框结果
     *
     */
    @Override
    public void mipsEnableRefreshFaceRect() {
        refreshRectEnabled = 1;
    }

    /**
     * 刷帧时不保留画框结果
     *
     */
    @Override
    public void mipsDisableRefreshFaceRect() {
        // With 0, a rect update on a known face no longer sets resultChanged by itself.
        refreshRectEnabled = 0;
    }

    @Override
    public void mipsEnableRefreshFaceAttr() {
    }

    @Override
    public void mipssDisableRefreshFaceAttr() {
    }

    @Override
    public int mipsGetRefreshFaceAttrState() {
        return 0;
    }

    /**
     * 刷帧时保留假人判断结果
     *
     */
    @Override
    public void mipsEnableRefreshFaceLiveness() {
        // With 1, a face judged not live is offered for liveness again on later frames; the aux
        // overloads cap this with maxLivenessDetectCount.
        refreshLivenessEnabled = 1;
    }

    /**
     * 刷帧时不保留假人判断结果
     *
     */
    @Override
    public void mipsDisableRefreshFaceLiveness() {
        refreshLivenessEnabled = 0;
    }

    /**
     * 假人判断保留刷帧状态的获取
     *
     * @return 当刷帧时是否保留假人判断结果，1：保留，0：不保留
     */
    @Override
    public int mipsGetRefreshFaceLivenessState() {
        return refreshLivenessEnabled;
    }

    /**
     * 刷帧时保留vip比对结果
     *
     */
    @Override
    public void mipsEnableRefreshFaceVIP() {
        // With 1, a face without a database match is searched again, up to
        // maxVipVerifyCntThreshold times, and its stored feature is re-extracted from each new
        // frame.
        refreshVipEnabled = 1;
    }

    /**
     * 刷帧时不保留vip比对结果
     *
     */
    @Override
    public void mipsDisableRefreshFaceVIP() {
        refreshVipEnabled = 0;
    }

    /**
     * vip比对保留刷帧状态的获取
     *
     * @return 当刷帧时是否保留vip比对结果，1：保留，0：不保留
     */
    @Override
    public int mipsGetRefreshFaceVIPState() {
        return refreshVipEnabled;
    }

    /**
     * 设置跟踪最大人脸数
     *
     * @param maxFaceTrackCnt 最大人脸数量
     */
    @Override
    public void mipsSetMaxFaceTrackCnt(int maxFaceTrackCnt) {
        // Applied to the running tracker under trackLock. trackHandle must exist, so this has to
        // follow mipsInit.
        trackLock.lock();
        maxFaceTrackCount = maxFaceTrackCnt;
        faceLibrary.trackSetDetectFaceCntLimit(trackHandle.getHandle(), maxFaceTrackCount);
        trackLock.unlock();
    }

    /**
     * 获取跟踪的最大人脸数
     *
     * @return 当前跟踪最大人脸数
     */
    @Override
    public int mipsGetMaxFaceTrackCnt() {
        return maxFaceTrackCount;
    }

    /**
     * 获取sdk版本
     *
     * @return 返回版本号
     */
    public static String mipsGetVersion(){

        return "MIPS_AI_Basic_LivenessIDCheckOffline_V1.0_1";

    }

    /**
     * 用21个点检测
     */
    @Override
    public void mipsSetTrackConfig21() {
        // Takes effect only when a tracker is created, but updateFacePoints reads detectFlags on
        // every frame, so landmarks copied from an existing tracker are sized by the new value.
        detectFlags= 1114368;
    }

    /**
     * 用106个点检测
     */
    @Override

    public void mipsSetTrackConfig106() {
        detectFlags= 1114624;
    }

    @Override
    public  void mipsSetTrackConfig(int config){
        detectFlags = config;
    }

    /**
     * 用21个点检测
     */
    @Override
    public void mipsSetDetectorConfig21() {
        // Read only when mipsInit creates the detector.
        detectorConfig = 256;
    }

    /**
     * 用106个点检测
     */
    @Override
    public void mipsSetDetectorConfig106() {
        detectorConfig = 512;
    }

    @Override
    public void mipsSetDetectorConfig(int config){
        detectorConfig = config;
    }


    /**
     * 启用活的图片保存功能
     */
    public void mipsEnableLivenessSaveImage() {
        // Makes the single-frame stage write low-scoring frames to storage as an image, a raw .yuv
        // and a .txt.
        livenessSaveImageFlag = 1;
    }
    /**
     * 关闭活的图片保存功能
     */
    public void mipsDisableLivenessSaveImage() {
        livenessSaveImageFlag = 0;
    }

    @Override
    public void mipsEnableUpdataKeyPoint(){
        // Makes each rect update also copy the landmarks into the slot.
        keyPointUpdateEnabled = 1;
    }
    @Override
    public void mipsDisableUpdataKeyPoint(){
        keyPointUpdateEnabled = 0;
    }



    /**
     * 调节人脸检测翻转roll阈值
     * @param vipRollAngle
     */
    @Override
    public void  mipsSetVIPRollAngle(float vipRollAngle) {
        // The VIP roll angle is kept in vipRollMax and vipRollMin as a symmetric range.
        vipRollMax = vipRollAngle;
        vipRollMin = -vipRollMax;
    }
    /**
     * 获取人脸检测roll阈值
     *
     * @return vipRollAngle
     */
    @Override
    public float mipsGetVIPRollAngle() {
        return vipRollMax;
    }

    /**
     * 调节人脸检测翻转yaw阈值
     * @param vipYawAngle
     */
    @Override
    public void mipsSetVIPYawAngle(float vipYawAngle) {
        // Symmetric yaw range for VIP, ID and two-camera liveness candidates.
        vipYawMax = vipYawAngle;
        vipYawMin = -vipYawAngle;
    }

    /**
     * 获取人脸检测vip yaw阈值
     *
     * @return vipYawAngle
     */
    @Override
    public float mipsGetVIPYawAngle() {
        return vipYawMax;
    }

    /**
     * 调节人脸检测翻转pitch阈值
     * @param vipPitchAngle
     */
    @Override
    public void mipsSetVIPPitchAngle(float vipPitchAngle) {
        vipPitchMax = vipPitchAngle;
        vipPitchMin = -vipPitchAngle;
    }

    /**
     * 获取人脸检测pitch阈值
     *
     * @return vipPitchAngle
     */
    @Override
    public float mipsGetVIPPitchAngle() {
        return vipPitchMax;
    }

    /**
     * 启用人脸校验区功能
     *
     */
    @Override
    public  void mipsEnableFaceVerifyArea() { faceVerifyAreaState = 1; }

    /**
     * 禁用人脸校验区功能
     *
     */
    @Override
    public  void mipsDisableFaceVerifyArea() {
        // With 0, isInVerifyArea accepts every face and the blank-frame reset never fires.
        faceVerifyAreaState = 0;
    }

    /**
     * 获取人脸校验区使能状态
     *
     * @return 人脸校验区开启状态，1:使能(enabled),0:关闭(disabled)
     */
    @Override
    public int mipsGetFaceVerifyAreaState() {
        return faceVerifyAreaState;
    }

    /**
     * 配置人脸校验区
     */
    @Override
    public void mipsSetFaceVerifyArea( Rect rect) {
        // Stores a copy, so later changes to the caller's rect have no effect.
        verifyArea = new Rect(rect);
    }

    @Override
    public Rect mipsGetFaceVerifyArea() {
        // Returns the stored rect itself, so changing it changes the area in use.
        return verifyArea;
    }

    /**
     * 超出人脸校验区自动复位
     */
    @Override
    public void mipsFaceVerifyAreaAutoReset() {
        // With 1, a face that has a liveness result and leaves the verify area makes the next
        // frame be tracked blank.
        verifyAreaAutoReset =1;
    }

    /**
     * 超出人脸校验区手动复位
     */
    @Override
    public void mipsFaceVerifyAreaManuReset() {
        verifyAreaAutoReset =0;
    }

    @Override
    public void mipsDisableRefreshFaceAttr() {

    }

    @Override
    public int mipsGetFaceFeatureState() {
        return 0;
    }


    /**
     * Saves the last frames handed to the worker, colour with _c and aux with _ir, both decoded as
     * NV21. It does nothing until both buffers exist, which needs a liveness candidate from an aux
     * overload.
     */
    @Override
    public void capturePictures(String picLocation){
        if (colorFrame != null && auxBuffer != null) {
            FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(colorFrame, colorFrameWidth, colorFrameHeight, ImageFormat.NV21), picLocation + "_c");
            FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(auxBuffer, auxBufferWidth, auxBufferHeight, ImageFormat.NV21), picLocation + "_ir");
        }
    }

    /**
     * 调节人脸检测翻转roll阈值
     * @param roll
     */
    @Override
    public void mipsSetPicRollAngle(float roll) {
        // Sets both roll bounds used by the DB check. picRollThreshold is also the limit in the abs-based
        // checks and is reported as PIC_ROLL_THRESHOLD.
        picRollThreshold = roll;
        negativePicRollThreshold = -roll;
    }
    /**
     * 获取人脸检测roll阈值
     *
     * roll
     */
    @Override
    public float mipsGetPicRollAngle() {
        return picRollThreshold;
    }

    /**
     * 调节人脸检测翻转yaw阈值
     * @param yaw
     */
    @Override
    public void mipsSetPicYawAngle(float yaw) {
        picYawThreshold = yaw;
        negativePicYawThreshold = -yaw;
    }

    /**
     * 获取人脸检测yaw阈值
     *
     * yaw
     */
    @Override
    public float mipsGetPicYawAngle() {
        return picYawThreshold;
    }

    /**
     * 调节人脸检测翻转pitch阈值
     * @param pitch
     */
    @Override
    public void mipsSetPicPitchAngle(float pitch) {
        picPitchThreshold = pitch;
        negativePicPitchThreshold = -pitch;
    }

    /**
     * 获取人脸检测pitch阈值
     *
     * pitch
     */
    @Override
    public float mipsGetPicPitchAngle() {
        return picPitchThreshold;
    }

    /**
     * 配置人脸移动阈值
     * @param ratio
     */
    @Override
    public void mipsSetFaceMoveRitio_THRESHOLD( float ratio ) {
        // The units follow faceMoveRatioMode, as described on faceMoveThreshold.
        faceMoveThreshold =  ratio;
    }
    @Override
    public float mipsGetFaceMoveRitio_THRESHOLD(){
        return faceMoveThreshold;
    }

    /**
     * 启用人脸移动检测
     *
     */
    @Override
    public  void mipsEnableFaceMoveDetect() { faceMoveEnabled = 1; }

    /**
     * 禁用人脸移动检测
     *
     */
    @Override
    public  void mipsDisableFaceMoveDetect() { faceMoveEnabled = 0; }

    /**
     * 人脸运动检测是否使能状态获取
     *
     * @return 人脸运动检测使能状态，1:使能(enabled),0:关闭(disabled)
     */
    @Override
    public int mipsGetFaceMoveDetectState() {
        return faceMoveEnabled;
    }

    /**
     * Mode 0 measures the shift relative to face size, and any other value measures it in pixels.
     */
    @Override
    public void mipsSetFaceMoveDetectRatioMode( int mode ) { faceMoveRatioMode = mode; }
    @Override
    public int mipsGetFaceMoveDetectRatioMode() { return faceMoveRatioMode; }

    /**
     * 人脸移动超时设置
     * @param timeout
     * 超时
     */
    @Override
    public void mipsSetFaceMoveDetectTimer( int timeout ) { faceMoveTimer = timeout; }

    /**
     * 获取人脸移动超时配置
     * @return
     * 超时
     */
    @Override
    public int mipsGetFaceMoveDetectTimer() { return faceMoveTimer;}

    @Override
    public void mipsSetIDProCropFaceBorderwidth(int border) {
        // Total extra width added around ID and VIP crops, half of it on each side.
        this.idCropBorderWidth = border;
    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return this.idCropBorderWidth;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {
        this.idCropEnabled = 1;
    }

    @Override
    public void mipsDisableIDFeatureCropFace() {
        this.idCropEnabled = 0;
    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return this.idCropEnabled;
    }

    /**
     * Marks a track motionless after enough consecutive frames whose top/left shift stays under
     * faceMoveThreshold. Width and height changes alone never count as movement. Returns 0 at once
     * when motion checking is off, without touching any track.
     */
    private int updateFaceMotion(int i) {
        int iRet = -1;
        int mFlgRunning = 0;
        if (this.faceMoveEnabled == 0) {
            return 0;
        }

        this.faceInfoLock.readLock().lock();

        if (i < 0 || i >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }

        if (null == this.faceInfoTracks[i] || null == this.faceInfoTracks[i].faceRectLastFrame || null == this.faceInfoTracks[i].faceRect) {
            this.faceInfoLock.readLock().unlock();
            return iRet;
        }
        Rect rtLast = this.faceInfoTracks[i].faceRectLastFrame;
        Rect rtCur = this.faceInfoTracks[i].faceRect;
        int h = Math.abs(rtCur.top - rtLast.top);
        int w = Math.abs(rtCur.left - rtLast.left);

        // Mode 0 compares the shift as a fraction of the current face size. For example, 9 px on a
        // 90 px wide face gives 0.1. Any other mode compares raw pixels against the same
        // faceMoveThreshold.
        if (this.faceMoveRatioMode == 0) {
            float fw = (float) w / rtCur.width();
            float fh = (float) h / rtCur.height();
            if ((fw < this.faceMoveThreshold) && (fh < this.faceMoveThreshold)) {
                if (this.faceInfoTracks[i].moveDetectCnt++ > this.faceMoveTimer) {
                    this.faceInfoTracks[i].flgFaceMotionless = 1;
                }
            } else {
                this.faceInfoTracks[i].moveDetectCnt = 0;
                this.faceInfoTracks[i].flgFaceMotionless = 0;
            }
        } else if ((h < this.faceMoveThreshold) && (w < this.faceMoveThreshold)) {
            // The post-increment compares the old count: with faceMoveTimer 2, counts 0, 1 and 2
            // fail, and the fourth still frame after a reset, seeing 3, sets the flag.
            if (this.faceInfoTracks[i].moveDetectCnt++ > this.faceMoveTimer) {
                this.faceInfoTracks[i].flgFaceMotionless = 1;
            }
        } else {
            this.faceInfoTracks[i].moveDetectCnt = 0;
            this.faceInfoTracks[i].flgFaceMotionless = 0;
        }

        this.faceInfoLock.readLock().unlock();

        return iRet;
    }

    /**
     * Returns 1 when motion checking is off, so the motion test always passes; otherwise the
     * slot's flag, 1 for motionless and else 0, or -1 for a bad or empty slot.
     */
    private int getFaceMotionless(int idx) {
        int iRet = -1;
        int mFlgRunning = 0;
        if (this.faceMoveEnabled == 0) {
            return 1;
        }

        this.faceInfoLock.readLock().lock();

        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            this.faceInfoLock.readLock().unlock();
            return -1;
        }

        if (null == this.faceInfoTracks[idx] || null == this.faceInfoTracks[idx].faceRectLastFrame || null == this.faceInfoTracks[idx].faceRect) {
            this.faceInfoLock.readLock().unlock();
            return iRet;
        }
        iRet = this.faceInfoTracks[idx].flgFaceMotionless;

        this.faceInfoLock.readLock().unlock();

        return iRet;
    }

    /**
     * Returns 0 only when verify-area checking is on, a verify area is set, verifyAreaAutoReset is exactly 1,
     * the track has flgSetLiveness == 1 and the face does not overlap the verify area. Every other
     * case gives -1.
     */
    private int checkLivenessArea(int index, Rect rectFace) {
        int iRet = -1;
        if ((this.faceVerifyAreaState == 0) || (this.verifyArea == null) || (this.verifyAreaAutoReset != 1)) {
            return -1;
        }
        if (index < 0) {
            return -1;
        }
        if (this.faceInfoTracks[index] == null) {
            return -1;
        }
        this.faceInfoLock.readLock().lock();
        if (this.faceInfoTracks[index].flgSetLiveness == 1) {
            if (!rectsOverlap(rectFace, this.verifyArea)) {
                iRet = 0;
            }
        }
        this.faceInfoLock.readLock().unlock();

        return iRet;
    }

    /**
     * Tests whether either rect contains the top-left or bottom-right corner of the other.
     * Rect.contains excludes the right and bottom edges. Returns false while verify-area checking
     * is off.
     */
    private boolean rectsOverlap(Rect faceRect, Rect areaRect) {
        if ((this.faceVerifyAreaState == 0) || (areaRect == null) || (faceRect == null)) {
            return false;
        }
        if (faceRect.contains(areaRect.left, areaRect.top)
                || faceRect.contains(areaRect.right, areaRect.bottom)
                || areaRect.contains(faceRect.left, faceRect.top)
                || areaRect.contains(faceRect.right, faceRect.bottom))
            return true;

        return false;
    }

    /**
     * Returns true whenever verify-area checking is off or no verify area is set. A face touching
     * the verify area's edges still counts as inside.
     */
    public boolean isInVerifyArea(Rect frameFace) {
        if ((this.faceVerifyAreaState == 0) || (this.verifyArea == null)) {
            return true;
        }
        // Example: area (100, 100, 500, 500) accepts face (100, 120, 300, 500) and rejects face
        // (90, 120, 300, 400).
        if (frameFace.top < this.verifyArea.top || frameFace.left < this.verifyArea.left || frameFace.right > this.verifyArea.right || frameFace.bottom > this.verifyArea.bottom) {
            return false;
        }

        return true;
    }

    @Override
    public void mipsSetLivenessMode(int value) {
        // Sets the two-camera matching mode read by the worker; mipsInit does not change it.
        this.livenessMode = value;
    }

    @Override
    public int mipsGetLivenessMode() {
        return this.livenessMode;
    }

    @Override
    public void mipsSetLivenessType(int value) {
        // Values other than 0 and 1 are ignored.
        if (value == 0 || value == 1) {
            this.livenessType = value;
        }
    }

    @Override
    public int mipsGetLivenessType() {
        return this.livenessType;
    }

    /**
     * Pretty-printed JSON of the list, or null for a null or empty list.
     */
    public String ListToJson(List<UserTensorFlow> u) {
        if (u == null || u.size() == 0) {
            return null;
        }
        return JSON.toJSONString(u, true);
    }

    public String toJsonString(UserTensorFlow u) {
        if (u == null) {
            return null;
        }
        return JSON.toJSONString(u);
    }

    public User2 JsonToJavaBean(String param) {
        return JSON.parseObject(param, User2.class);
    }

    /**
     * Searches every batch and returns the best top hit, with a priority derived from its batch.
     * Returns null when there are no batches or no handle, or when nothing scores above 0.0001.
     * Unlike searchFeature, it takes searchLock once per batch, so the batches can change between
     * two batch searches.
     */
    private mipsSearchResult searchFace(byte[] feature) {
        // batchSearchTopN (30) is used here as the number of top results requested per batch.
        int topResultNum = this.batchSearchTopN;
        int[] retIndex = new int[topResultNum];
        float[] retSco = new float[topResultNum];
        String featureString = new String(feature);
        mipsSearchResult searchResult = null;
        if (null == feature) {
            return null;
        }
        if ((this.featureBatches != null) && (this.featureBatches.size() != 0)) {
            if ((this.verifyHandle == null) || (this.verifyHandle.getHandle() == null)) {
                return null;
            }

            mipsSearchResultNative[] senseSearchResult =
                    new mipsSearchResultNative[this.featureBatches.size()];

            int numDB = -1;
            float tmpScore = 0.0001f;
            long tBe = System.currentTimeMillis();
            long tEnd;

            // Every stored user id is logged before the search starts.
            if (this.indexList != null && this.indexList.size() > 0) {
                for (int i = 0; i < this.indexList.size(); i++) {
                    for (int j = 0; j < this.indexList.get(i).length; j++) {
                        Log.d(TAG, "mSTuserID.size() :" + this.indexList.size() + ", j :" + j + ", id:" + this.indexList.get(i)[j]);
                    }
                }
            }

            int j = 0;
            for (int i = 0; i < this.featureBatches.size(); i++) {
                this.searchLock.lock();
                long t2 = System.currentTimeMillis();
                senseSearchResult[j] = faceLibrary.verifySearchFaceFromList(this.verifyHandle.getHandle(), this.featureBatches.get(j), this.featureBatches.get(j).length, featureString, this.batchSearchTopN, featureString.length());
                t2 = System.currentTimeMillis();
                this.searchLock.unlock();

                float[] tScores = null;
                int[] tIdx = null;

                if (senseSearchResult != null) {
                    if ((senseSearchResult[j].getTopIdxs() != null) && (senseSearchResult[j].getTopScores() != null)) {
                        if (senseSearchResult[j].getTopScores()[0] > tmpScore) {

                            tmpScore = senseSearchResult[j].getTopScores()[0];
                            numDB = j;
                        }
                    }
                }
                j++;
            }
            tEnd = System.currentTimeMillis();

            if (numDB >= 0) {
                // Batch index to priority: index equal to topGroupIndex (0) gives 1, indices 1..4
                // give 2, anything above 4 gives 3. For example, a best match in batch 2 gives
                // priority 2.
                int priority = 1;
                if (numDB == this.topGroupIndex) {
                    priority = 1;
                } else if (numDB >= this.frequentIndexStart && numDB <= this.frequentIndexEnd) {
                    priority = 2;
                } else if (numDB > this.frequentIndexEnd) {
                    priority = 3;
                }
                searchResult = new mipsSearchResult(this.indexList.get(numDB)[senseSearchResult[numDB].getTopIdxs()[0] - 1], senseSearchResult[numDB].getTopScores()[0], (tEnd - tBe), priority);
            }
        } else {
            return null;
        }

        return searchResult;
    }

    /**
     * True when the id is not present in any loaded search batch.
     */
    @Override
    public boolean mipsCheckVipIdValid(int inputId) {
        return checkVipIdUnique(inputId);
    }

    @Override
    public void mipsSetTrackPeriod(int t) {
        return;
    }

    /**
     * Returns true when no search batch holds id. Only loaded batches are scanned, so in database
     * mode an id stored under a type that has not been loaded is not seen.
     */
    private boolean checkVipIdUnique(int id) {
        boolean flgVipIdValid = true;
        long t = System.currentTimeMillis();
        this.searchLock.lock();

        if (this.indexList != null) {
            for (int i = 0; i < this.indexList.size(); i++) {
                int[] seg = this.indexList.get(i);
                if ((seg == null) || (seg.length <= 0)) {
                    continue;
                }

                for (int j = 0; j < seg.length; j++) {
                    if (id == seg[j]) {
                        flgVipIdValid = false;
                        this.searchLock.unlock();
                        long tDelta = System.currentTimeMillis() - t;
                        Log.d(TAG, "the vipId:" + id + " is already exist! take time:" + tDelta);
                        return flgVipIdValid;
                    }
                }

            }
        }
        this.searchLock.unlock();

        return flgVipIdValid;
    }

    /**
     * Enrols a face from a photo: detects faces, picks the widest one within the still-image
     * limits, extracts its feature and stores it. Returns 0 on success, -10 when full, -1 for an
     * undecodable photo, -5 when oversized, -6 or -2 for a missing detector or verify handle, -3
     * for a negative or existing id, -4 on conversion failure, -7 or -8 when no face is found, the
     * last face's quality code when none passes, and -9 otherwise. A bitmap decoded here is
     * recycled; a caller's bitmap is left alone.
     */
    @Override
    public int addOneFaceToDB(Context ctx, mipsFaceVipDB faceVipDB) {
        Bitmap sourceBitmapTmp = null;
        int l_FaceIndex = -1;
        String token = null;
        int iResultDbAdd = -1;
        String name = "";
        boolean bNeedRelease = false;

        long t1 = System.currentTimeMillis();
        if (mipsGetDbFaceCnt() >= this.maxDbFaceCount) {
            return -10;
        }

        if (faceVipDB.sourceBitmapFace == null) {
            bNeedRelease = true;
            sourceBitmapTmp = BitmapFactory.decodeFile(faceVipDB.imagePath);
        } else {
            sourceBitmapTmp = faceVipDB.sourceBitmapFace;
        }
        if (sourceBitmapTmp == null) {
            Log.i(TAG, "erro file:" + faceVipDB.imagePath);
            return -1;
        }

        // The name is the photo's file name without its extension, or the id as text when
        // imagePath is not an existing file.
        if (FileUtil.fileIsExists(faceVipDB.imagePath)) {
            name = FileUtil.getFileNameStem(faceVipDB.imagePath);
        } else {
            name = String.valueOf(faceVipDB.idxInFaceDB);
        }

        Log.i(TAG, " addOneFaceToDB path：" + faceVipDB.imagePath + ",name:" + name);

        if (sourceBitmapTmp.getWidth() * sourceBitmapTmp.getHeight()
                > this.picMaxWidth * this.picMaxHeight) {
            Log.i(TAG, "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "
                    + this.picMaxWidth + "*" + this.picMaxHeight);
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -5;
        }

        if (this.detectorHandle == null || this.detectorHandle.getHandle() == null) {
            Log.i(TAG, "detector is null");

            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -6;
        }
        if (this.verifyHandle == null || this.verifyHandle.getHandle() == null) {
            Log.i(TAG, "verify is null");
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -2;
        }

        if (faceVipDB.idxInFaceDB < 0 || (checkVipIdUnique(faceVipDB.idxInFaceDB) == false)) {
            Log.i(TAG, "idxInFaceDB < 0:" + faceVipDB.idxInFaceDB);
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -3;
        }

        byte[] imgData = bitmapToBgrBytes(sourceBitmapTmp);
        if (imgData == null) {
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -4;
        }

        List<mipsDetectResult> faces = null;

        this.detectLock.lock();
        faces = faceLibrary.detect(this.detectorHandle.getHandle(), imgData, 5, sourceBitmapTmp.getWidth(), sourceBitmapTmp.getHeight(), sourceBitmapTmp.getWidth() * 3, 1).getDetectResults();
        this.detectLock.unlock();

        if (faces == null) {
            Log.i(TAG, "faces == null");
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -7;
        }

        if (faces.size() <= 0) {
            Log.i(TAG, "faces.length <= 0:" + faces.size());
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -8;
        }
        int tmp_facewidth = 0;
        for (int j = 0; j < faces.size(); j++) {
            StringBuilder sb = new StringBuilder();

            sb.append(name).append("  , score :").append(faces.get(j).getScore()).append("  , width :").append(faces.get(j).getRect().width()).append("  , pitch :").append(faces.get(j).getPitch()).append("  ,  yaw :").append(faces.get(j).getYaw()).append("  , roll :").append(faces.get(j).getRoll());
            String str = sb.toString();
            Log.d(TAG, "addOneFaceToDB :" + str);
            // Example: widths 100 (passes), 150 (yaw 20) and 120 (passes) select the 120 face. If
            // no face passes, iResultDbAdd holds the error of the last face checked.
            if ((faces.get(j).getRect().width() < this.picFaceWidthThreshold)) {
                iResultDbAdd = mipsResultCode.FACE_WIDTH_OUT_OF_THRESHOLD_ERR;
                Log.i(TAG, "face width error , width :"
                        + faces.get(j).getRect().width() + " , threshold: " + this.picFaceWidthThreshold + " , face size: " + faces.size() + ", face (" + j + ")");
            } else if (faces.get(j).getScore() < this.verifyScoreThreshold) {
                iResultDbAdd = mipsResultCode.FACE_SCORE_OUT_OF_THRESHOLD_ERR;
                Log.i(TAG, "face score error , score :"
                        + faces.get(j).getScore() + " , threshold: " + this.verifyScoreThreshold + " , face size: " + faces.size() + ", face (" + j + ")");
            } else if (Math.abs(faces.get(j).getRoll()) > this.picRollThreshold) {
                iResultDbAdd = mipsResultCode.FACE_ROLL_OUT_OF_THRESHOLD_ERR;
                Log.i(TAG, "face Roll rect error , value :"
                        + faces.get(j).getRoll() + " , threshold: " + this.picRollThreshold + " , face size: " + faces.size() + ", face (" + j + ")");
            } else if (Math.abs(faces.get(j).getYaw()) > this.picYawThreshold) {
                iResultDbAdd = mipsResultCode.FACE_YAW_OUT_OF_THRESHOLD_ERR;
                Log.i(TAG, "face Yaw rect error , value :"
                        + faces.get(j).getYaw() + " , threshold: " + this.picYawThreshold + " , face size: " + faces.size() + ", face (" + j + ")");
            } else if (Math.abs(faces.get(j).getPitch()) > this.picPitchThreshold) {
                iResultDbAdd = mipsResultCode.FACE_PITCH_OUT_OF_THRESHOLD_ERR;
                Log.i(TAG, "face Pitch rect error , value :"
                        + faces.get(j).getPitch() + " , threshold: " + this.picPitchThreshold + " , face size: " + faces.size() + ", face (" + j + ")");
            } else {
                Log.i(TAG, "faces.get(j).getRect().width(): " + faces.get(j).getRect().width() + " , tmp_facewidth:" + tmp_facewidth);
                if (faces.get(j).getRect().width() > tmp_facewidth) {
                    tmp_facewidth = faces.get(j).getRect().width();
                    l_FaceIndex = j;
                }
            }
        }
        if (l_FaceIndex < 0) {
            Log.i(TAG, "addOneFaceToDB erro: face width or rect degree out of range");
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return iResultDbAdd;
        }

        boolean flgAddFaceOK = false;
        this.dbLock.lock();
        token = faceLibrary.verifyGetFeature(this.verifyHandle.getHandle(), imgData, 5, sourceBitmapTmp.getWidth(), sourceBitmapTmp.getHeight(), sourceBitmapTmp.getWidth() * 3, faces.get(l_FaceIndex)).getString();
        this.dbLock.unlock();
        if (token != null) {
            int priority = -1;
            int l = -1;

            // Priority stays -1 when batches exist and getUserListCount(1) is at least groupOneLimit
            // (20000). assignFeatureGroup then matches only its reload branches.
            if ((this.featureBatches != null) && (this.featureBatches.size() > 0)) {
                l = getUserListCount(1);
                if ((l < this.groupOneLimit)) {
                    priority = 1;
                }
            } else {
                priority = 1;
            }

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
            String strDateTime = formatter.format(date);
            String aliasListInstStr = "[]";
            List<String> aliasList = new ArrayList<>();

            if (aliasList != null && aliasList.size() > 0) {
                aliasListInstStr = JSON.toJSONString(aliasList, true);
            }
            FeatureInfoItem mNewFeatureItem = new FeatureInfoItem(token.getBytes(), faceVipDB.idxInFaceDB, priority, aliasListInstStr, name, strDateTime);

            // Mode 1 persists to the database and may rebuild search batches. Any other mode
            // appends to featureList in memory, rebuilds the batches from it and counts that as success.
            if (this.dbMode == 1) {
                this.dbLock.lock();
                flgAddFaceOK = this.dbManager.insertFeatureInfos(mNewFeatureItem);
                this.dbLock.unlock();

                if (this.featureGroups == null) {
                    Log.d(TAG, "insertFeatureInfos mAllFeatureList is null");
                } else {
                    Log.d(TAG, "insertFeatureInfos mAllFeatureList is not null , size :" + this.featureGroups.size());
                }

                if (flgAddFaceOK == true) {
                    // assignFeatureGroup takes dbLock itself; dbLock has already been released
                    // here, and searchLock is taken only after the call returns.
                    int iAssignGroupState = this.assignFeatureGroup(priority, mNewFeatureItem, l);

                    // As in the feature-array overload, a 1 with a recorded free batch causes
                    // every batch to be rebuilt from the groups.
                    if ((iAssignGroupState == 1) && (this.freeGroupIndex >= 0) && (this.freeIndex >= 0)) {
                        if ((this.featureBatches != null) && (this.featureBatches.size() >= (this.freeGroupIndex + 1)) && (this.indexList != null) && (this.indexList.size() >= (this.freeGroupIndex + 1))) {
                            this.searchLock.lock();
                            this.featureBatches.clear();
                            this.indexList.clear();
                            if (this.featureGroups != null && this.featureGroups.size() > 0) {
                                long tNow = System.currentTimeMillis();
                                for (int k = 0; k < this.featureGroups.size(); k++) {
                                    List<FeatureInfoItem> featureList = this.featureGroups.get(k);
                                    if (featureList != null && featureList.size() > 0) {
                                        this.refreshFeatureList(featureList, 1 + k);
                                    }
                                }
                            }
                            this.searchLock.unlock();
                        }
                        this.freeGroupIndex = -1;
                        this.freeIndex = -1;
                    }
                }
            } else {
                flgAddFaceOK = true;
                this.featureList.add(mNewFeatureItem);
                this.searchLock.lock();
                this.rebuildSearchBatches();
                this.searchLock.unlock();
            }
        }
        if (faces != null) {
            faces.clear();
        }
        faces = null;

        long tNow = System.currentTimeMillis();
        if (bNeedRelease && (sourceBitmapTmp != null)) {
            sourceBitmapTmp.recycle();
            sourceBitmapTmp = null;
        }

        if (flgAddFaceOK) {
            return 0;
        }

        return -9;
    }

    /**
     * Returns a copy one element longer with number at index, which must lie between 0 and
     * arr.length. Example: [1, 2, 3] with 9 at 1 gives [1, 9, 2, 3].
     */
    private static int[] insertIntoArray(int arr[], int number, int index) {
        int arrLength = arr.length;
        int[] newarr = new int[arrLength + 1];
        //copy the elements from starting till given index from original array to new array
        System.arraycopy(arr, 0, newarr, 0, index);
        //insert the number in new array at given index
        newarr[index] = number;
        //copy the remaining elements to new array
        System.arraycopy(arr, index, newarr, index + 1, arrLength - index);
        return newarr;
    }

    /**
     * Puts a newly stored feature into featureGroups. Returns 0 when it also appended search
     * batches, and 1 when the caller must decide on a rebuild. With no groups yet it loads type 1
     * from the database, which already holds the new row; with one group it loads type 2 or 3 for
     * the first face of that type, or reloads type 1 and re-chunks everything when groupSize
     * equals mostFrequentSize. Otherwise the feature is appended to group priority - 1, and
     * priority -1 changes nothing.
     */
    private int assignFeatureGroup(int priority, FeatureInfoItem feature, int groupSize) {
        // dbLock is reentrant, so the feature-array overload can call this while it already holds
        // the lock.
        this.dbLock.lock();
        long t = System.currentTimeMillis();

        if ((this.featureGroups == null)) {
            this.dbLock.unlock();
            return 1;
        }
        if (this.featureGroups.size() == 0) {
            List<FeatureInfoItem> freeFeatureList = this.dbManager.getAllFeatureInfosLivenessByType(1);
            if ((freeFeatureList == null) || (freeFeatureList.size() <= 0)) {
                this.dbLock.unlock();
                return 1;
            }
            this.featureGroups.add(freeFeatureList);

            this.refreshFeatureList(freeFeatureList, 1);

            long tDeltaFix = System.currentTimeMillis() - t;
            Log.e("facedev2", "priority:" + 1 + ", size:" + freeFeatureList.size() + ",get info take time:" + tDeltaFix);

            this.dbLock.unlock();
            return 0;
        } else if (this.featureGroups.size() == 1 && groupSize == this.mostFrequentSize) {
            List<FeatureInfoItem> freeFeatureList = this.dbManager.getAllFeatureInfosLivenessByType(1);
            if ((freeFeatureList == null) || (freeFeatureList.size() <= 0)) {
                this.dbLock.unlock();
                return 1;
            }
            this.featureGroups.clear();
            this.featureGroups.add(freeFeatureList);

            this.rebuildFeatureLists();
        } else if (this.featureGroups.size() == 1 && priority == 2) {
            List<FeatureInfoItem> freeFeatureList = this.dbManager.getAllFeatureInfosLivenessByType(2);
            if ((freeFeatureList == null) || (freeFeatureList.size() <= 0)) {
                this.dbLock.unlock();
                return 1;
            }
            this.featureGroups.add(freeFeatureList);

            this.refreshFeatureList(freeFeatureList, 2);

            long tDeltaFix = System.currentTimeMillis() - t;
            Log.e("facedev2", "priority:" + 2 + ", size:" + freeFeatureList.size() + ",get info take time:" + tDeltaFix);

            this.dbLock.unlock();
            return 0;
        } else if (this.featureGroups.size() == 2 && priority == 3) {
            List<FeatureInfoItem> freeFeatureList = this.dbManager.getAllFeatureInfosLivenessByType(3);
            if ((freeFeatureList == null) || (freeFeatureList.size() <= 0)) {
                this.dbLock.unlock();
                return 1;
            }
            this.featureGroups.add(freeFeatureList);

            this.refreshFeatureList(freeFeatureList, 3);

            long tDeltaFix = System.currentTimeMillis() - t;
            Log.e("facedev2", "priority:" + 3 + ", size:" + freeFeatureList.size() + ",get info take time:" + tDeltaFix);

            this.dbLock.unlock();
            return 0;
        } else if ((this.featureGroups.size() >= priority) && priority >= 1) {
            this.featureGroups.get(priority - 1).add(feature);
            // For type 2, when the group grows past frequentSize times one less than the batch
            // count, the new feature gets a batch of its own. Example: 3 batches give 6000, so a
            // group of 6001 adds a one-feature batch.
            if (this.featureGroups.size() == 2 && priority == 2) {
                int l = this.frequentSize * (this.featureBatches.size() - 1);
                if (this.featureGroups.get(priority - 1).size() > l) {
                    List<FeatureInfoItem> freeFeatureList1 = new ArrayList<FeatureInfoItem>();
                    freeFeatureList1.add(feature);
                    this.refreshFeatureList(freeFeatureList1, priority);

                    this.dbLock.unlock();
                    return 0;
                }
            }
        }
        this.dbLock.unlock();

        return 1;
    }

    /**
     * Appends text and a CRLF to FreezeTest/<fileName> on external storage, creating the folder
     * when needed. Returns 1 on success and -1 on failure.
     */
    private int appendToFreezeLog(String fileName, String text) {
        String fileroot = Environment.getExternalStorageDirectory().getPath();
        String filepath = fileroot + "/FreezeTest/" + fileName;

        FileOutputStream fos;
        try {
            File file = new File(filepath);
            if (!file.exists()) {
                File dir = file.getParentFile();
                if (null != dir && !dir.exists()) {
                    if (!dir.mkdirs()) {
                        return -1;
                    }
                }
            }
            fos = new FileOutputStream(filepath, true);

            fos.write(text.getBytes());
            fos.write("\r\n".getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }
    /**
     * Searches every group in featureBatches and collects the matches above similaritySetThreshold.
     * Returns null when feature is null, when no groups are loaded or when there is no search
     * handle. Returns an empty list when nothing scores above the threshold.
     */
    private List<mipsSearchResult> searchInFaceDb(byte[] feature) {
        if(feature == null){
            return null;
        }
        int [] userIDarray = new int[groupSearchTopN];
        float[] scoreArr = new float[groupSearchTopN];

        String targetSTfeature = new String(feature);

        mipsSearchResultNative searchresult[] = null;
        List<mipsSearchResult> searchResult = new ArrayList<>();

        if(featureBatches== null || featureBatches.size() == 0){
            return null;
        }
        if(verifyHandle != null && verifyHandle.getHandle() != null){

            searchresult = new mipsSearchResultNative[featureBatches.size()];
            int groupID = - 1 ;
            float matchScore = 0.0001f ; // >= 0.0001 and <= 1.0
            long start = System.currentTimeMillis();
            Log.e("facedbg", "mSTfeaturelist.size(): " + featureBatches.size());

            for (int i = 0; i < featureBatches.size(); i++) {

                searchLock.lock();
                long start2 = System.currentTimeMillis();
                String[] searchListTemp = featureBatches.get(i);

                //  begin  check that the user feature list is correct
                if(searchListTemp != null)
                {
                    for(int j = 0 ; j < searchListTemp.length ; j ++)
                    {
                        // A feature whose string length is not 700 is only logged; it is still
                        // searched.
                        if( searchListTemp[j].length() != 700)
                        {
                            Log.e("facedbg", "searchInFaceDB3 ==> we get a big problem ," +
                                            "  index of mSTfeaturelist  :" + i  +
                                            " , location: " + j +
                                            " , actually feature length: " + searchListTemp[j].length()
                                    );

                        }
                    }
                }
                else
                {
                    Log.e("facedbg", "searchInFaceDB3 ==> mSTfeaturelist.get( " + i + " ) is null !");
                }
                //  end  check that the user feature list is correct

                if (targetSTfeature == null || targetSTfeature.isEmpty()){
                    Log.e("facedbg", "debug ==> before  verifySearchFaceFromList , the feature is null");
                }
                Log.d("facedbg", "debug ==> before  verifySearchFaceFromList ," +
                                " ( " + i +  " )  mSTfeaturelist.get( " +i + " ).lendght ：" + featureBatches.get(i).length +
                                ", feature.lenght:" + targetSTfeature.length()
                        );
                searchresult[i] = faceLibrary.verifySearchFaceFromList(verifyHandle.getHandle(),
                                                                       searchListTemp,
                                                                       searchListTemp.length,
                                                                       targetSTfeature,
                                                                       groupSearchTopN,
                                                                       targetSTfeature.length());
                Log.d("facedbg", "debug ==> end  verifySearchFaceFromList , ( " + i + " ) ");

                long compareTime = System.currentTimeMillis();
                searchLock.unlock();
                Log.e("facedbg", "score: search time:" + (compareTime - start2)
                        + ",compare take time:" + (System.currentTimeMillis() - compareTime) + ",compare result:" + 0.0f
                        + ",compare id:" + 0);

                if(searchresult != null && searchresult[i].getTopIdxs() != null && searchresult[i].getTopScores() != null){
                    Log.e("facedbg", "debug  i: " + i + " score :" + searchresult[i].getTopScores()[0] + ", lenght:" + searchresult[i].getTopScores().length);
                    int index = 1;
                    // Example with threshold 0.75: scores 0.9, 0.8, 0.7, 0.85 give two results,
                    // because the run ends at 0.7.
                    for (int j = 0; j < searchresult[i].getTopIdxs().length; j++) {
                        float score = searchresult[i].getTopScores()[j];
                        Log.e("facedbg", "i: " + i + ", j:" + j + " score :" + score);
                        if (score > similaritySetThreshold) {
                            if(i == topTierGroupIndex){
                                index = 1;
                            }else if(i >= mReLabelsIdxBegin && i <= mReLabelsIdxEnd){
                                index = 2;
                            }else if(i > mReLabelsIdxEnd){
                                index = 3;
                            }
                            // Top indexes from the native search are 1-based, hence the -1 when
                            // reading the indexList array that is parallel to this group.
                            searchResult.add(new mipsSearchResult(indexList.get(i)[searchresult[i].getTopIdxs()[j] - 1], score, compareTime - start2, index));
                        }else{
                            Log.e("facedbg", "i: " + i + ", j:" + j + " searchInFaceDB3   break ~~~~~");
                            // The loop stops at the first score not above similaritySetThreshold, so
                            // only the leading run of results above the threshold is kept for this
                            // group.
                            break;
                        }
                    }
                }
            }
            long finishTime = System.currentTimeMillis();
            return searchResult;
        }
        return null;
    }

    /**
     * Compares two stored users by id, fetching both rows through the database manager for dbName.
     * Returns 0.0001 when either user is missing, and needs a verify handle.
     */
    public float mipsCompareFeatureInfaceDb(Context context, int uid1, int uid2){
        FeatureInfoItem item_1 =  FaceSearchDBManager.getInstance(context, dbName).getFeatureInfoByUserId(uid1);
        FeatureInfoItem item_2 =  FaceSearchDBManager.getInstance(context, dbName).getFeatureInfoByUserId(uid2);
        if(item_1 == null || item_2 == null){
            return 0.0001f;
        }

        float score = 0.0001f;
        this.dbLock.lock();
        score = faceLibrary.verifyCompareFeature(verifyHandle.getHandle(),
                                                 new String(item_1.getFeature()),
                                                 new String(item_2.getFeature())).getFloat();
        this.dbLock.unlock();
        return score;
    }

    /**
     * Appends the features of one type to featureBatches and indexList in chunks. index must be 1,
     * 2 or 3, which select chunk sizes of 10000, 3000 and 3000. The size bounds for the three
     * types are only logged, not enforced.
     */
    private void refreshFeatureList(List<FeatureInfoItem> lists, int index) {
        if (lists.size()>0) {
            int totalSize = lists.size();
            int subTotalSize = 0;
            if (index == 1) {
                if(totalSize > oversizedListSize){
                    Log.e("facedbg", "MOST FREQUENTLY QUERY USER COUNT is out of range(0~5000):" + totalSize);
                }
                subTotalSize = mMostLableCount;
            } else if (index == 2) {
                if(totalSize > mMostLableDBSize){
                    Log.e("facedbg", "FREQUENTLY QUERY USER COUNT is out of range(0~12000):" + totalSize);
                }
                subTotalSize = mReLabels;
            } else if (index == 3) {
                if(totalSize > mToOldLableCount){
                    Log.e("facedbg", "LEAST FREQUENTLY QUERY USER COUNT is out of range(0~3000):" + totalSize);
                }
                subTotalSize = mToOldLableCount;
            }
            int startIndex = 0;
            int startIndex2 = 0;
            while (startIndex < totalSize) {
                String[] featuresTemp = null;
                int[] userIDTemp = null;
                // The list is split into chunks of subTotalSize; for example, 23000 type 1 entries
                // become groups of 10000, 10000 and 3000. Each chunk is appended to featureBatches
                // and indexList together, which keeps the two lists parallel.
                if ((totalSize - startIndex) > subTotalSize) {
                    featuresTemp = new String[subTotalSize];
                    userIDTemp = new int[subTotalSize];
                } else {
                    featuresTemp = new String[totalSize - startIndex];
                    userIDTemp = new int[totalSize - startIndex];
                }

                for (int i = 0; i < featuresTemp.length; i++) {
                    featuresTemp[i] = new String(lists.get(startIndex).getFeature());
                    userIDTemp[i] = lists.get(startIndex).getFeatureUserID();
                    startIndex++;
                }
                if(featuresTemp != null && userIDTemp != null){
                    featureBatches.add(featuresTemp);
                    indexList.add(userIDTemp);
                }
                startIndex2++;
            }
            for(int i=0;i<featureBatches.size();i++){
                Log.e("facedbg", "refreshSTFeatureList2 mSTfeaturelist.size() :" + featureBatches.size() + " ,i :" + i + " , user count: " + featureBatches.get(i).length);
            }
        }
    }

    @Override
    public int mipsGetDbFaceCnt(){
        int retDbCnt = 0;

        // Once featuresLoaded is 1 the count is the sum of the in-memory group sizes. Otherwise it is the
        // cached dbFaceCount, or 0 when there is no dbManager.
        if(this.featuresLoaded == 1) {

            // Example: batches of 10000 and 2500 give 12500.
            if (featureBatches != null) {
                for (int i = 0; i < featureBatches.size(); i++) {
                    retDbCnt += featureBatches.get(i).length;
                    Log.d("facedbg", "mipsGetDbFaceCnt2 i:" + i + " , count:" + retDbCnt + ",mSTfeaturelist size :" + featureBatches.size() + ",mSTuserID size:" + indexList.size());
                }
            }
        }
        else
        {
            if(dbManager != null)
            {
                retDbCnt = dbFaceCount;
            }
        }

        return retDbCnt;
    }

    /**
     * Always returns an empty array.
     */
    @Override
    public Bitmap[] mipsGetFaceBitmap(){

        Bitmap bmpFaceArray[] = new Bitmap[0];

        return bmpFaceArray;
    }

    /**
     * Rebuilds every group and batch from the database, types 1 to 3 in order, each type loaded
     * under its own dbLock hold.
     */
    private void reloadFeatureLists(){
        if(featureBatches == null || indexList == null){ return; }
        if(featureBatches.size() > 0){ featureBatches.clear(); }
        if(indexList.size() > 0){ indexList.clear(); }
        if(featureGroups != null && featureGroups.size() > 0){ featureGroups.clear();}
        Log.e("facedbg", "after clear mSTfeaturelist size :" + featureBatches.size() + " mSTuserID size :" + indexList.size());

        // Types are loaded in the order 1, 2, 3 because group positions in featureBatches, and
        // positions 0 to 2 in featureGroups, stand for the type.
        for(int i=1;i<=3;i++){
            dbLock.lock();
            List<FeatureInfoItem> groups = dbManager.getAllFeatureInfosLivenessByType(i);
            featureGroups.add(groups);
            refreshFeatureList(groups,i);

            Log.e("facedbg", "update mSTfeaturelist and mSTuserID :" + i + ", size:" + groups.size());
            dbLock.unlock();
        }
    }

    public void mipsSetSimilaritySetThrehold(float threshold) {
        this.similaritySetThreshold = threshold;
    }

    public float mipsGetSimilaritySetThrehold() {
        return this.similaritySetThreshold;
    }

    /**
     * Counts stored users in one type's batches and records in freeGroupIndex and freeIndex a
     * batch that still has room. idx 1 walks from batch 0 and stops at the first batch below
     * mMostLableCount: batches of 10000 and 4000 give 14000, with free batch 1 at position 4000.
     * If every batch is full it returns the total and leaves the free fields unchanged. idx 2 sums
     * batches 1 to 4 and records the last one under 3000; idx 3 returns the length of batch 5.
     */
    private int getUserListCount(int idx){
        int count = 0;
        int index = 0;
        if(featureBatches != null){
            index = featureBatches.size();
        }
        Log.d("facedbg", "mipsGetUserListCount mSTfeaturelist size:" + featureBatches.size());
        if(idx == 1){
            if(index > 0){
                for (int i = 0; i < index; i++) {
                    if(featureBatches.get(i) != null) {
                        count = count + featureBatches.get(i).length;
                        if(featureBatches.get(i).length < mMostLableCount){
                            freeGroupIndex = i;
                            freeIndex = featureBatches.get(i).length;
                            Log.d("facedbg", "add one face to db mipsGetUserListCount priority 1 :" + freeGroupIndex + " , freeIndex :" + freeIndex);
                            return count;
                        }
                    }
                }
            }
        }else if(idx == 2){
            for (int i = mReLabelsIdxBegin; i <= mReLabelsIdxEnd; i++) {
                if(index <= i){
                    continue;
                }
                if(featureBatches.get(i) != null) {
                    count = count + featureBatches.get(i).length;
                    if(featureBatches.get(i).length < 3000){
                        freeGroupIndex = i;
                        freeIndex = featureBatches.get(i).length;
                    }
                }
            }
            Log.d("facedbg", "add one face to db mipsGetUserListCount priority 2:" + freeGroupIndex + " , freeIndex : " + freeIndex);
            return count;
        }else if(idx == 3){
            if(index > mToOldIndex){
                if(featureBatches.get(mToOldIndex) != null) {
                    freeGroupIndex = mToOldIndex;
                    freeIndex = featureBatches.get(mToOldIndex).length;
                    Log.d("facedbg", "add one face to db mipsGetUserListCount  priority 3:" + freeGroupIndex + " , freeIndex :" + freeIndex);
                    return freeIndex;
                }
            }
        }
        Log.e("facedbg", "add one face to db mipsGetUserListCount end !!");
        return count;
    }

    private FeatureInfoItem findFeatureByUserId(int personId, int index){
        // index is a position in featureGroups, which is the type minus 1. The scan is
        // linear, and the first matching user wins.
        if(featureGroups == null || featureGroups.size() <=0 || featureGroups.size() <= index || index < 0){
            return null;
        }

        int size = featureGroups.get(index).size();
        List<FeatureInfoItem> subFeatureItems = featureGroups.get(index);
        for(int j = 0; j < size; j++) {
            if (personId == (subFeatureItems.get(j).getFeatureUserID())) {
                return subFeatureItems.get(j);
            }
        }
        return null;
    }

    /**
     * Re-chunks featureGroups into featureBatches and indexList, with group j treated as type j +
     * 1; the database is not read.
     */
    private void rebuildFeatureLists(){
        if(featureBatches == null || indexList == null){ return; }
        if(featureBatches.size() > 0){ featureBatches.clear(); }
        if(indexList.size() > 0){ indexList.clear(); }
        if(featureGroups != null && featureGroups.size() > 0){
            for(int j = 0;j < featureGroups.size();j++){
                refreshFeatureList(featureGroups.get(j),j+1);
            }
        }
    }

    /**
     * Removes personId from the search batches by moving each batch's last entry into its place
     * and shortening both parallel arrays, so ids [5, 8, 9] without 5 become [9, 8] and order
     * within a batch is not kept. Returns the batch index where it was last found, with batches 0
     * and 1 mapped to 1, or -1 when it is absent.
     */
    private int removeUserFromList(int personId){
        int type = -1;
        if(indexList == null || indexList.size() <= 0){
            return type;
        }
        for(int index = 0; index < indexList.size(); index++){
            int[] userIDArr = indexList.get(index);
            for(int i = 0;i < userIDArr.length; i++){
                if(personId == userIDArr[i] ){
                    type = index;
                    userIDArr[i] = userIDArr[userIDArr.length - 1];
                    userIDArr = Arrays.copyOf(userIDArr, userIDArr.length - 1);
                    indexList.set(index, userIDArr);
                    searchLock.lock();
                    String[] featureArr = featureBatches.get(index);
                    featureArr[i] = featureArr[featureArr.length - 1];
                    featureArr = Arrays.copyOf(featureArr, featureArr.length - 1);
                    featureBatches.set(index, featureArr);
                    searchLock.unlock();
                }
            }
        }
        if(type >= topTierGroupIndex && type <= mReLabelsIdxBegin){
            type = 1;
        }
        return type;
    }

    private int removeFeatureFromGroup(int userId, int index){
        // index is a position in featureGroups, and only the first entry with userId is
        // removed. Returns 1 on removal and -1 otherwise.
        if(featureGroups == null || featureGroups.size() <= 0 || featureGroups.size() <= index){
            return -1;
        }
        int userArrSize = featureGroups.get(index).size();
        List<FeatureInfoItem> subFeatureItems = featureGroups.get(index);
        for (int j = 0; j < userArrSize; j++) {
            if (userId == (subFeatureItems.get(j).getFeatureUserID())) {
                featureGroups.get(index).remove(j);
                return 1;
            }
        }
        return -1;
    }

    /**
     * Caps two-camera liveness retries while refreshLivenessEnabled is 1.
     */
    @Override
    public void mipsSetMaxLivenessDetectCnt(int count) {
        this.trackLock.lock();
        this.maxLivenessDetectCount = count;
        this.trackLock.unlock();
    }

    @Override
    public int mipsGetLivenessDetectCnt() {
        return this.maxLivenessDetectCount;
    }

    /**
     * Returns the count the track would have after one more increment. Returns 0 when idx
     * is outside 0 to MAX_FACE_CNT_ONEfRAME - 1 or the slot is empty.
     */
    final int peekLivenessDetectedCnt(int idx) {
        int ret = 0;
        this.faceInfoLock.writeLock().lock();
        do {
            if ((idx < 0) || (idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                break;
            }
            ret = faceInfoTracks[idx].livenessDetectedCnt + 1;
        } while (false);
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    /**
     * Returns 0 after incrementing, and -1 when idx is out of range or the slot is empty.
     */
    final int incrementLivenessDetectedCnt(int idx) {
        int ret = -1;
        faceInfoLock.writeLock().lock();
        do {
            if ((idx < 0) || (idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                break;
            }
            faceInfoTracks[idx].livenessDetectedCnt++;
            ret = 0;
        } while (false);
        faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {
        return liveFaceThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float threshold){
        liveFaceThreshold = threshold;
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {
        return binocularLivenessThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float threshold) {
        binocularLivenessThreshold = threshold;
    }

    /**
     * IR detection count the face would have after one more, or 0 for a bad or empty slot. The aux
     * overloads queue a face while this is at most 2 * maxLivenessDetectCount; with 2, counts 0 to
     * 3 give 1 to 4, so four IR detections are allowed.
     */
    final int peekLivenessIrDetectedCnt(int idx) {
        int ret = 0;
        faceInfoLock.writeLock().lock();
        do {
            if ((idx < 0) || (idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                break;
            }
            ret = faceInfoTracks[idx].livenessIrDetectedCnt + 1;
        } while (false);
        faceInfoLock.writeLock().unlock();
        return ret;
    }


    /**
     * Called by the worker before each IR detect. Returns 0, or -1 for a bad or empty slot.
     */
    final int incrementLivenessIrDetectedCnt(int idx) {
        int ret = -1;
        faceInfoLock.writeLock().lock();
        do {
            if ((idx < 0) || (idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                break;
            }
            faceInfoTracks[idx].livenessIrDetectedCnt++;
            ret = 0;
        } while (false);
        faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int count) {
        this.trackLock.lock();
        this.maxVipVerifyCntThreshold = count;
        this.trackLock.unlock();
    }

    @Override
    public int mipsGetVipVerifyCntThrehold() {
        return this.maxVipVerifyCntThreshold;
    }

    /**
     * Number of VIP searches the face would have after one more, or 0 for a bad or empty slot.
     * With maxVipVerifyCntThreshold 2, counts 0 and 1 give 1 and 2 and pass, so an unmatched face
     * is queued for at most two searches.
     */
    private int peekVipVerifiedCnt(int idx) {
        int ret = 0;
        this.faceInfoLock.writeLock().lock();
        do {
            if ((idx < 0) || (idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                break;
            }
            ret = faceInfoTracks[idx].vipVerifiedCnt + 1;
        } while (false);
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    /**
     * Counted only when a feature was obtained, just before the search.
     */
    final int incrementVipVerifiedCnt(int idx) {
        int ret = -1;
        this.faceInfoLock.writeLock().lock();
        do {
            if ((idx < 0) || (idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                break;
            }
            faceInfoTracks[idx].vipVerifiedCnt++;
            ret = 0;
        } while (false);
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float fMask){
    }

    @Override
    public float mipsGetSimilarityThreholdMask(){
        return 0.01f;
    }

    @Override
    public void mipsSetFaceScoreThreholdVIP(float score) {
        // The VIP face score threshold is kept in vipFaceScoreThreshold.
        this.vipFaceScoreThreshold = score;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {
        return this.vipFaceScoreThreshold;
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
    public String mipsGetAlgorithmInfo(){
        return "SenseTime IDCheck V1" ;
    }

    /**
     * Background thread that runs one pass over the candidate lists each time mipsDetectOneFrame
     * wakes it. A pass runs up to four stages in order, single-frame liveness, ID feature, VIP
     * search, then two-camera liveness, and each stage clears the list it consumed. The first pass
     * runs at start with empty lists. On exit, after stopRequested or an interrupt, it counts down
     * initLatch.
     */
    static class LivenessWorker extends Thread {
       final mipsFaceTrackLivenessTensorFlowV1 engine;

       LivenessWorker(mipsFaceTrackLivenessTensorFlowV1 engine) {
          super();
          this.engine = engine;
       }

       @Override
       public void run() {
          try {
             while(!this.engine.stopRequested) {
                int index;
                int[] ids = new int[4];
                float[] scores = new float[4];
                // workerBusy is 1 while a pass runs and is reset to 0 just before waiting.
                this.engine.workerBusy = 1;
                // Only the first liveness candidate is scored. The list is cleared afterwards, so any
                // other entries are dropped without a score.
                if(this.engine.faceLivenessState == 1 && this.engine.livenessHandle != null && this.engine.livenessHandle.getHandle() != null && this.engine.livenessCandidates.size() > 0 && this.engine.colorFrame != null) {
                   // The score is computed on the full colorFrame for the first candidate's face,
                   // and only a score above 0 is stored.
                   float liveScore = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.singlelivenessDetect(this.engine.livenessHandle.getHandle(), this.engine.colorFrame, this.engine.pixelFormat, this.engine.colorFrameWidth, this.engine.colorFrameHeight, this.engine.colorFrameWidth, this.engine.trackOrientation, this.engine.livenessCandidates.get(0)).getFloat();
                   if (liveScore > 0.0F) {
                      // The slot is looked up again by track id, because the face may have changed
                      // slot or left since it was queued.
                      index = this.engine.findFaceIndex(this.engine.livenessCandidates.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                      if (index >= 0) {
                         this.engine.setLivenessResult(index, this.engine.livenessCandidates.get(0).getId(), liveScore);
                      }

                      // Frames scoring below liveFaceThreshold are dumped as a bitmap, a raw .yuv and
                      // a .txt named by track id. A repeated id reuses the same names.
                      if (liveScore < this.engine.liveFaceThreshold && this.engine.livenessSaveImageFlag == 1) {
                         Bitmap bitmap = FileUtil.yuvToBitmap(this.engine.colorFrame, this.engine.colorFrameWidth, this.engine.colorFrameHeight, ImageFormat.NV21);
                         String userName = Integer.toString(this.engine.livenessCandidates.get(0).getId());
                         FileUtil.writeBitmapToSDCard(bitmap, userName);
                         String yuvName = this.engine.livenessCandidates.get(0).getId() + ".yuv";
                         FileUtil.writeFileToSDCard(null, yuvName, this.engine.colorFrame);
                         String txtName = this.engine.livenessCandidates.get(0).getId() + ".txt";
                         FileUtil.writeFileToSDCard(null, txtName, this.engine.livenessCandidates.get(0).toString());
                      }
                   }

                   this.engine.livenessCandidates.clear();
                }

                String featureString;
                if(this.engine.idFeatureEnabled == 1 && this.engine.verifyHandle != null && this.engine.verifyHandle.getHandle() != null && this.engine.idFeatureCandidates.size() > 0 && this.engine.colorFrame != null) {
                   // Only the first ID candidate is handled; the list is cleared afterwards.
                   index = this.engine.findFaceIndex(this.engine.idFeatureCandidates.get(0).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                   if (index >= 0) {
                      featureString = null;
                      mipsFaceFeature faceFeature;
                      // With liveness off (state 0) every tracked face qualifies. Otherwise only faces
                      // whose liveness flag is 1 qualify.
                      if (this.engine.faceLivenessState == 0 || this.engine.faceLivenessState > 0 && this.engine.getLivenessFlag(index) == 1) {
                         if (this.engine.faceLivenessState == 0 || this.engine.faceInfoTracks[index].flgLiveness == 1) {
                            faceFeature = this.engine.getFaceFeature(index);
                            if (faceFeature != null && faceFeature.mfaceFeature != null) {
                               // A feature already stored by the VIP stage is reused instead of
                               // being extracted again.
                               featureString = new String(faceFeature.mfaceFeature);
                            } else {
                               this.engine.dbLock.lock();
                               featureString = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.verifyGetFeature(this.engine.verifyHandle.getHandle(), this.engine.colorFrame, this.engine.pixelFormat, this.engine.colorFrameWidth, this.engine.colorFrameHeight, this.engine.colorFrameWidth, this.engine.idFeatureCandidates.get(0)).getString();
                               this.engine.dbLock.unlock();
                            }
                         }

                         // Without a feature the ID result is still stored, with null bytes, so
                         // the face is not queued for ID again.
                         if(featureString == null) {
                            faceFeature = new mipsFaceFeature(null, this.engine.idFeatureCandidates.get(0).getRect());
                         } else {
                            faceFeature = new mipsFaceFeature(featureString.getBytes(), this.engine.idFeatureCandidates.get(0).getRect());
                         }

                         faceFeature.mScore = this.engine.idFeatureCandidates.get(0).getScore();
                         faceFeature.ID = this.engine.idFeatureCandidates.get(0).getId();
                         faceFeature.mYaw = this.engine.idFeatureCandidates.get(0).getYaw();
                         faceFeature.mPitch = this.engine.idFeatureCandidates.get(0).getPitch();
                         faceFeature.mRoll = this.engine.idFeatureCandidates.get(0).getRoll();
                         if(this.engine.idCropEnabled == 1) {
                            Rect r = new Rect();
                            // The crop grows the detection rect by idCropBorderWidth/2 per side,
                            // clamped to 0 at top and left, colorFrameHeight at bottom and
                            // colorFrameWidth at right. With border 40 and left 10, left becomes 0. A
                            // right edge of 300 with colorFrameWidth 640 becomes 320.
                            r.top = this.engine.idFeatureCandidates.get(0).getRect().top - this.engine.idCropBorderWidth / 2 < 0?0:this.engine.idFeatureCandidates.get(0).getRect().top - this.engine.idCropBorderWidth / 2;
                            r.left = this.engine.idFeatureCandidates.get(0).getRect().left - this.engine.idCropBorderWidth / 2 < 0?0:this.engine.idFeatureCandidates.get(0).getRect().left - this.engine.idCropBorderWidth / 2;
                            r.bottom = this.engine.idFeatureCandidates.get(0).getRect().bottom + this.engine.idCropBorderWidth / 2 > this.engine.colorFrameHeight?this.engine.colorFrameHeight:this.engine.idFeatureCandidates.get(0).getRect().bottom + this.engine.idCropBorderWidth / 2;
                            r.right = this.engine.idFeatureCandidates.get(0).getRect().right + this.engine.idCropBorderWidth / 2 > this.engine.colorFrameWidth?this.engine.colorFrameWidth:this.engine.idFeatureCandidates.get(0).getRect().right + this.engine.idCropBorderWidth / 2;
                            faceFeature.mBitmapFace = this.engine.crop_face(this.engine.colorFrame, r, this.engine.colorFrameWidth, this.engine.colorFrameHeight);
                         }

                         this.engine.setIDProResult(index, faceFeature);
                      }
                   }

                   // A face skipped for lacking a positive liveness result has no ID flag set, so
                   // later frames queue it again.
                   this.engine.idFeatureCandidates.clear();
                }

                if(this.engine.vipVerifyEnabled == 1 && this.engine.verifyHandle != null && this.engine.verifyHandle.getHandle() != null && this.engine.vipCandidates.size() > 0 && this.engine.colorFrame != null) {
                   // Every VIP candidate is handled in this pass, unlike the other stages.
                   for (mipsDetectResult result : this.engine.vipCandidates) {
                      index = this.engine.findFaceIndex(result.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                      // Skipped: faces with no slot, faces flagged VIP when refreshVipEnabled is 0, and
                      // faces already matched to a DB user when refreshVipEnabled is 1.
                      if (index < 0 || this.engine.getFaceVipFlag(index) == 1 && this.engine.vipVerifyEnabled == 1 && this.engine.refreshVipEnabled == 0
                            || this.engine.refreshVipEnabled == 1 && this.engine.getFaceIdxDB(index) > 0 && this.engine.vipVerifyEnabled == 1) {
                         continue;
                      }

                      mipsFaceFeature storedFeature = this.engine.getFaceFeature(index);
                      if(storedFeature != null && storedFeature.mfaceFeature != null) {
                         // With refreshVipEnabled equal to 1, the feature is re-extracted from the current
                         // frame even though one is stored. The new one is used for search but not
                         // stored back.
                         if(this.engine.refreshVipEnabled != 1) {
                            featureString = new String(storedFeature.mfaceFeature);
                         } else {
                            this.engine.dbLock.lock();
                            featureString = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.verifyGetFeature(this.engine.verifyHandle.getHandle(), this.engine.colorFrame, this.engine.pixelFormat, this.engine.colorFrameWidth, this.engine.colorFrameHeight, this.engine.colorFrameWidth, result).getString();
                            this.engine.dbLock.unlock();
                         }
                      } else {
                         // lastExtractTime is updated only on this path. Searches that reuse a stored
                         // feature add the previous extraction's time to their reported time.
                         this.engine.dbLock.lock();
                         long extractStart = System.currentTimeMillis();
                         featureString = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.verifyGetFeature(this.engine.verifyHandle.getHandle(), this.engine.colorFrame, this.engine.pixelFormat, this.engine.colorFrameWidth, this.engine.colorFrameHeight, this.engine.colorFrameWidth, result).getString();
                         this.engine.lastExtractTime = System.currentTimeMillis() - extractStart;
                         this.engine.dbLock.unlock();
                         mipsFaceFeature newFeature = new mipsFaceFeature(featureString == null ? null : featureString.getBytes(), result.getRect());
                         newFeature.mScore = result.getScore();
                         newFeature.ID = result.getId();
                         newFeature.mYaw = result.getYaw();
                         newFeature.mPitch = result.getPitch();
                         newFeature.mRoll = result.getRoll();
                         if(this.engine.idCropEnabled == 1) {
                            Rect cropRect = new Rect();
                            cropRect.top = result.getRect().top - this.engine.idCropBorderWidth / 2 < 0?0:result.getRect().top - this.engine.idCropBorderWidth / 2;
                            cropRect.left = result.getRect().left - this.engine.idCropBorderWidth / 2 < 0?0:result.getRect().left - this.engine.idCropBorderWidth / 2;
                            cropRect.bottom = result.getRect().bottom + this.engine.idCropBorderWidth / 2 > this.engine.colorFrameHeight?this.engine.colorFrameHeight:result.getRect().bottom + this.engine.idCropBorderWidth / 2;
                            cropRect.right = result.getRect().right + this.engine.idCropBorderWidth / 2 > this.engine.colorFrameWidth?this.engine.colorFrameWidth:result.getRect().right + this.engine.idCropBorderWidth / 2;
                            newFeature.mBitmapFace = this.engine.crop_face(this.engine.colorFrame, cropRect, this.engine.colorFrameWidth, this.engine.colorFrameHeight);
                         }

                         // The fresh feature is stored before the search, so later passes on this
                         // face reuse it unless refreshVipEnabled is 1.
                         this.engine.setFaceFeature(index, newFeature);
                      }

                      // A failed extraction leaves the face unsearched and uncounted, so it stays
                      // eligible on later frames.
                      if(featureString != null) {
                         this.engine.incrementVipVerifiedCnt(index);
                         long searchStart = System.currentTimeMillis();
                         mipsSearchResult searchResult = this.engine.searchFeature(featureString.getBytes());
                         long searchEnd = System.currentTimeMillis();
                         if(searchResult != null) {
                            // At or above similarityThreshold the user is recorded as the match;
                            // below it the face is marked searched with index -1, and the best
                            // user is kept as topOneId.
                            if(searchResult.score >= this.engine.similarityThreshold) {
                               this.engine.updateFaceResult(index, 1, searchResult.userID, result.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + this.engine.lastExtractTime, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet);
                            } else {
                               this.engine.updateFaceResultWithTopOne(index, 1, -1, result.getId(), searchResult.score, searchResult.mVipSearchTimeDebug + this.engine.lastExtractTime, searchResult.name, searchResult.serchFaceCount, searchResult.similaritySet, searchResult.userID);
                            }
                         } else {
                            // When no batch scored above 0.0001, only the elapsed time is
                            // recorded, with similarity 0.
                            long elapsed = searchEnd - searchStart + this.engine.lastExtractTime;
                            this.engine.updateFaceSearchTime(index, 1, -1, result.getId(), 0.0F, elapsed);
                         }
                      }
                   }

                   this.engine.vipCandidates.clear();
                }

                this.engine.livenessCandidates.size();
                // State 2 re-detects faces in auxBuffer and pairs them with each tracked colour face.
                // Since faceLivenessState has one value per pass, only one of the two
                // livenessCandidates blocks consumes the list.
                if(this.engine.faceLivenessState == 2 && this.engine.livenessCandidates.size() > 0 && this.engine.auxBuffer != null) {
                   for (mipsDetectResult result : this.engine.livenessCandidates) {
                      Log.e("trackdbg", "faceLiveness track id is :" + result.getId());
                      index = this.engine.findFaceIndex(result.getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                      // With refreshLivenessEnabled 1, a face gets IR attempts only until liveness is set, and
                      // the count is checked before incrementing with <=. For maxLivenessDetectCount 3, counts 0 to
                      // 6 pass, giving 7 attempts. refreshLivenessEnabled 0 has no cap.
                      if(this.engine.refreshLivenessEnabled == 1 && this.engine.peekLivenessIrDetectedCnt(index) <= this.engine.maxLivenessDetectCount * 2 && this.engine.getLivenessFlag(index) != 1 || this.engine.refreshLivenessEnabled == 0) {
                         this.engine.incrementLivenessIrDetectedCnt(index);
                         long startDetect = System.currentTimeMillis();
                         this.engine.detectLock.lock();
                         // The aux frame is detected afresh with the detector, not the tracker, at
                         // its own size and the camera orientation.
                         List detectResults = mipsFaceTrackLivenessTensorFlowV1.faceLibrary.detect(this.engine.detectorHandle.getHandle(), this.engine.auxBuffer, 3, this.engine.auxBufferWidth, this.engine.auxBufferHeight, this.engine.auxBufferWidth, this.engine.trackOrientation).getDetectResults();
                         this.engine.detectLock.unlock();
                         long endDetect = System.currentTimeMillis();
                         // With index < 0 the face has left, and nothing is stored for it.
                         if (index >= 0) {
                            this.engine.setLivenessTimeDebugDetect(index, endDetect - startDetect);
                            if (detectResults != null && detectResults.size() > 0) {
                               int matchCount = 0;
                               Rect rectTrack = result.getRect();
                               // The colour crop is made once per slot from the landmark rect. It
                               // stays null when the face has fewer than 106 landmarks, which
                               // blocks the SVM checks below.
                               if (this.engine.getFaceRGBBitmap(index) == null) {
                                  Rect rgbRect = this.engine.colorPaperGetRect(result.getRect(), result.getPointsArray(), this.engine.detectorConfig);
                                  if (rgbRect != null) {
                                     this.engine.setFaceRGBBitmap(index, this.engine.crop_face(this.engine.colorFrame,
                                             rgbRect,
                                             this.engine.colorFrameWidth,
                                             this.engine.colorFrameHeight));
                                  }
                               }

                               int i;
                               // Example: with irMatchTolerance 20 and a tracked width 100 and left 50,
                               // an IR face needs width 80 to 120 and left 30 to 70. Top uses the same
                               // tolerance.
                               for (i = 0; i < detectResults.size(); i++) {
                                  float rectMatchDiff = 0.01F;
                                  // only an IR face close to the tracked RGB face in size and position counts
                                  if ((((mipsDetectResult) detectResults.get(i)).getRect().width() > (rectTrack.width() + this.engine.irMatchTolerance))
                                          || (((mipsDetectResult) detectResults.get(i)).getRect().width() < (rectTrack.width() - this.engine.irMatchTolerance))
                                          || (((mipsDetectResult) detectResults.get(i)).getRect().left < (rectTrack.left - this.engine.irMatchTolerance))
                                          || (((mipsDetectResult) detectResults.get(i)).getRect().left > (rectTrack.left + this.engine.irMatchTolerance))
                                          || (((mipsDetectResult) detectResults.get(i)).getRect().top < (rectTrack.top - this.engine.irMatchTolerance))
                                          || (((mipsDetectResult) detectResults.get(i)).getRect().top > (rectTrack.top + this.engine.irMatchTolerance))) {
                                     continue;
                                  }
                                  // livenessMode 0 runs the SVM checks on the crops, while any
                                  // other value accepts the first IR face that matched in size and
                                  // position.
                                  if (this.engine.livenessMode == 0) {
                                     if (this.engine.getFaceRGBBitmap(index) != null) {
                                        long start = System.currentTimeMillis();
                                        double grayScore = this.engine.predictHistogramScore(this.engine.getFaceRGBBitmapCopy(index));
                                        long end = System.currentTimeMillis();
                                        this.engine.setGreyPaperResult(index, grayScore, end - start);
                                        // A grey-paper label above 0.8 rejects this IR face, and
                                        // the loop moves on to the next one.
                                        if (grayScore > 0.8) {
                                           continue;
                                        }
                                     }

                                     // refreshLivenessEnabled 1 re-crops the IR face for every candidate.
                                     // refreshLivenessEnabled 0 keeps the first IR crop.
                                     if ((this.engine.refreshLivenessEnabled == 0 && this.engine.getFaceIRBitmap(index) == null || this.engine.refreshLivenessEnabled == 1) && this.engine.getFaceRGBBitmap(index) != null) {
                                        Rect irRect = this.engine.colorPaperGetRect(((mipsDetectResult) detectResults.get(i)).getRect(), ((mipsDetectResult) detectResults.get(i)).getPointsArray(), this.engine.detectorConfig);
                                        this.engine.setFaceIRBitmap(index, irRect == null ? null : this.engine.crop_face(this.engine.auxBuffer, irRect, this.engine.auxBufferWidth, this.engine.auxBufferHeight));
                                     }

                                     // With refreshLivenessEnabled 1 this stage allows at most maxLivenessDetectCount + 1
                                     // checks per face. When the gate fails, the loop moves on to the
                                     // next IR face.
                                     if (this.engine.getFaceIRBitmap(index) != null && this.engine.getFaceRGBBitmap(index) != null
                                             && (this.engine.refreshLivenessEnabled == 1 && this.engine.peekLivenessDetectedCnt(index) <= this.engine.maxLivenessDetectCount && this.engine.getLivenessFlag(index) != 1 || this.engine.refreshLivenessEnabled == 0)) {
                                        this.engine.incrementLivenessDetectedCnt(index);
                                        // livenessType 0 scores the IR and colour crops as a pair.
                                        // Otherwise only the IR crop is scored.
                                        if (this.engine.livenessType == 0) {
                                           long start = System.currentTimeMillis();
                                           double pairScore = this.engine.predictPairScore(this.engine.getFaceIRBitmapCopy(index), this.engine.getFaceRGBBitmapCopy(index));
                                           long end = System.currentTimeMillis();
                                           this.engine.setColorPaperResult(index, pairScore, end - start);
                                           if (pairScore > 0.8) {
                                              continue;
                                           }
                                        } else {
                                           long start = System.currentTimeMillis();
                                           float singleScore = (float) this.engine.predictSingleScore(this.engine.getFaceIRBitmapCopy(index));
                                           long end = System.currentTimeMillis();
                                           double pairScore = 0.0001;
                                           // A single-crop label of exactly 0 becomes 1.0 and is
                                           // rejected, while any other label becomes 0.0001 and
                                           // passes.
                                           if (singleScore == 0.0F) {
                                              pairScore = 1.0;
                                           }
                                           this.engine.setColorPaperResult(index, pairScore, end - start);
                                           if (pairScore > 0.8) {
                                              continue;
                                           }
                                        }

                                        // livenessScore equals binocularLivenessThreshold, so the test
                                        // holds. The first IR face reaching this point is stored with
                                        // that score and ends the loop.
                                        float livenessScore = this.engine.binocularLivenessThreshold;
                                        if (livenessScore >= this.engine.binocularLivenessThreshold) {
                                           this.engine.setLivenessResultAlt(index, result.getId(), livenessScore);
                                           break;
                                        }
                                     }
                                  } else {
                                     float livenessScore = this.engine.binocularLivenessThreshold;
                                     if (livenessScore >= this.engine.binocularLivenessThreshold) {
                                        this.engine.setLivenessResultAlt(index, result.getId(), livenessScore);
                                        break;
                                     }
                                  }
                               }

                               // no IR face passed the checks
                               if (i >= detectResults.size()) {
                                  this.engine.setLivenessResultAlt(index, result.getId(), 0.1F);
                               }
                            } else {
                               // An aux frame with no faces at all also stores 0.1, a not-live
                               // result.
                               this.engine.setLivenessResultAlt(index, result.getId(), 0.1F);
                            }
                         }

                         // Total time of the stage for this face, measured from before the IR
                         // detect.
                         this.engine.setLivenessTimeDebug(index, System.currentTimeMillis() - startDetect);
                      }
                   }

                   this.engine.livenessCandidates.clear();
                }

                // Blocks until workerThread is notified. Interruption leaves the loop through the
                // catch. The flag is read under the monitor killTread notifies on, so a stop request
                // made while a pass runs is not missed.
                synchronized(this.engine.workerThread) {
                   this.engine.workerBusy = 0;
                   if (!this.engine.stopRequested) this.engine.workerThread.wait();
                }
             }
          } catch (InterruptedException e) {
             e.printStackTrace();
          }

          // Reached when the loop ends or wait is interrupted; mipsUninit waits on this latch.
          this.engine.initLatch.countDown();
       }
    }

    /**
     * Loads type 1 liveness features into featureGroups and the batch lists while holding dbLock, so
     * worker extraction does not overlap the rebuild. featuresLoaded becomes 1 even when nothing was loaded.
     */
    static class FeatureLoader implements Runnable {
        final mipsFaceTrackLivenessTensorFlowV1 engine;

        FeatureLoader(mipsFaceTrackLivenessTensorFlowV1 engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            if(this.engine.featureBatches.size() > 0) {
                this.engine.featureBatches.clear();
            }

            if(this.engine.indexList.size() > 0) {
                this.engine.indexList.clear();
            }

            int priority = 1;
            this.engine.dbLock.lock();
            long start = System.currentTimeMillis();
            // Only type 1 is loaded here. Groups for types 2 and 3 are added later by
            // assignFeatureGroup when a face of that type is stored.
            List mfaceFeatures = mipsFaceTrackLivenessTensorFlowV1.dbManager.getAllFeatureInfosLivenessByType(priority);
            if(mfaceFeatures != null && mfaceFeatures.size() > 0) {
                // An empty or null result adds no group, so featureGroups stays empty and the next
                // add loads type 1 through assignFeatureGroup.
                this.engine.featureGroups.add(mfaceFeatures);
                this.engine.refreshFeatureList(mfaceFeatures, priority);
                Log.d("trackdbg", "priority:" + priority + ", size:" + mfaceFeatures.size() + "," + "thread name:" + Thread.currentThread().getName() + ",get info take time:" + (System.currentTimeMillis() - start));
            }

            this.engine.dbLock.unlock();
            this.engine.featuresLoaded = 1;
        }
    }
}

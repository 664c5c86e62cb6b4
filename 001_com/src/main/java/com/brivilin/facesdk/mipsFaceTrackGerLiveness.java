/*
 * Runs live face tracking with single-camera liveness checks, face attributes and watch-list (VIP)
 * matching on top of the face SDK, and also offers still-image detection, feature extraction and a
 * feature database. mipsInit checks the device licence and the SDK licences, then startEngines
 * builds the tracker, liveness, attribute, verify and detector handles and starts a worker thread.
 * Each mipsDetectOneFrame call tracks one frame and keeps per-face state in the faceTracks slots
 * under trackRwLock. It queues faces that still need liveness, attributes or a database search and
 * copies the frame into cropFrame for the worker. The worker drains those queues and writes each
 * result back into the slot whose track id still matches, and the caller reads the slots whenever
 * the per-frame change flag is 1. mipsUninit stops the worker and releases the models.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.sensetime.faceapi.StAttributeResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceAttribute;
import com.sensetime.faceapi.StFaceDetector;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StFaceFeature;
import com.sensetime.faceapi.StFaceLicense;
import com.sensetime.faceapi.StFaceSearch;
import com.sensetime.faceapi.StFaceVerify;
import com.sensetime.faceapi.StImageFormat;
import com.sensetime.faceapi.StPointF;
import com.sensetime.faceapi.StRect;
import com.sensetime.mid.faceapi.FaceSDKHelper;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
import com.brivilin.deviceauth.Auth;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;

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

public class mipsFaceTrackGerLiveness extends mipsVideoFaceTrackBase{
	private Thread workThread;
	private Thread spareThread;
	/**
	 * Counted down once by the worker after its loop ends; mipsUninit and startEngines wait for
	 * the worker with join rather than with this latch.
	 */
	final CountDownLatch exitLatch = new CountDownLatch(1);
	/**
	 * Worker thread created by startEngines. Its own monitor is also where it sleeps when every
	 * queue is empty, and mipsDetectOneFrame and killTread notify that monitor to wake it.
	 */
	Thread trackThread;
	/**
	 * Monitor for the pause helpers. It is created by initMonitor, so setPaused, resumeWaiters,
	 * waitWhilePaused and isPaused can only be used after startEngines has run.
	 */
	private Object pauseMonitor;
	/**
	 * Stop request for the worker. killTread sets it, the worker tests it before each pass and
	 * before sleeping, and startEngines clears it before starting a new worker.
	 */
	boolean threadKilled=false;
	private boolean paused;
	/**
	 * Guards the faceTracks slots and their fields. Lookups take the read lock and updates take
	 * the write lock; a thread holding the write lock may also take the read lock, which
	 * updateFaceFromDetect relies on when it calls computeMotion.
	 */
	private ReadWriteLock trackRwLock	= new ReentrantReadWriteLock();
	/**
	 * When 1, every known face above the score threshold sets trackChanged in mipsDetectOneFrame,
	 * so the caller is told to redraw even if no result changed.
	 */
	int refreshRect=0;
	/**
	 * When 1, the attribute stage is queued and run again for faces that already have attributes,
	 * and such faces never take the fast path in mipsDetectOneFrame.
	 */
	int refreshAttr=0;
	/**
	 * When 1, faces whose database index is still -1 are queued for search again. A matched face
	 * then stays on the fast path only while its database index is above 0.
	 */
	int refreshVip=0;
	/**
	 * When 1, a face that already has a liveness result no longer takes the fast path in
	 * mipsDetectOneFrame. The liveness queue itself still depends on findLivenessTrack.
	 */
	private int refreshLiveness=0;
    static final String TAG = mipsFaceTrackGerLiveness.class.getSimpleName();
    private byte[] frameBuffer;
    private Bitmap lastBitmap;
    public static int fps;
    /**
     * Return value of the most recent mipsDetectOneFrame call: 1 when the caller should re-read
     * faceTracks, otherwise 0.
     */
    int trackChanged;
    int spareCountD;
    /**
     * Loop counter of mipsDetectOneFrame kept as a field. The still-image methods also print it in
     * their log messages.
     */
    int imageIndex;
    StFaceFeature featureCache = null;
    byte[] spareFeatureA=null;
    byte[] spareFeatureB=null;
    
    /**
     * Array of maxBitmapCount entries allocated by initTracks and returned as is by
     * mipsGetFaceBitmap.
     */
    Bitmap[] faceBitmaps;
    int maxBitmapCount=10000;
    /**
     * Number of attempts for each SDK licence in initBasicLicense and initLivenessLicense before
     * they give up and return -6.
     */
    int retryCount=5;
    int spareCountE=0;
    
    /**
     * Shared by every instance: the native library object and whether each SDK licence has been
     * added. A second mipsInit in the same process therefore skips adding the licences again.
     */
    static FaceLibrary faceLibrary = null;
    static boolean isInitialized=false;
    private static boolean basicLicenseReady = false;
    private static boolean liveLicenseReady = false;
    /**
     * Tracker and liveness handles. startEngines creates each one only while the field is null;
     * mipsUninit destroys the tracker and sets trackerHandle back to null.
     */
    private HandleResult trackerHandle = null;
    HandleResult livenessHandle = null;
    
    private int rollOffset=0;
    /**
     * When 1, updateAttribute and updateAttributeDebug add 2 to the age the attribute model
     * reports; resetAgeAdjust sets it back to 0.
     */
    private int ageAdjust=0;
    /**
     * While 0, mipsVerifyID also requires FileUtil.getValidState() to be true. enableValidState
     * sets it to 1, and the check is then skipped.
     */
    private int validStateNeeded=0;
    
    private boolean pendingFlag=false;
    
    private int spareIndexA;
    private int spareIndexB;
    private int spareIndexC;
    private int spareIndexD;
    private int spareIndexE;
    private int spareIndexF;
    /**
     * Feature extractor and comparer. It stays null if its model fails to load, and the feature,
     * search and database methods then return null or an error code.
     */
    StFaceVerify verify = null;
    private String faceDbPath;
    private StFaceDetector detector = null;
    StFaceAttribute attributeModel;
    private StAttributeResult attributeResult;
	/**
	 * Search over the in-memory feature list. It is built on verify by initFaceVerify.
	 */
	private StFaceSearch search;
    /**
     * Pixel format code passed with each frame buffer to the tracker and to liveness detection.
     */
    int pixelFormat=3;
    /**
     * Orientation code passed to the track, detect and liveness calls. The four orientation
     * setters set it to 1, 2, 4 or 8.
     */
    int trackOrientation=1;
    private Bitmap spareBitmap;
    int frameWidth;
    int frameHeight;
    /**
     * Size of the frame currently held in cropFrame. The worker and the crop code read cropFrame
     * using these dimensions.
     */
    int bufferWidth=0;
    int bufferHeight=0;
    /**
     * Size used to build blankFrame. The blank frame is rebuilt only when a larger frame area
     * arrives.
     */
    int trackWidth=0;
    int trackHeight=0;
    /**
     * Copy of the last frame that queued work. mipsDetectOneFrame fills it just before waking the
     * worker, and the worker's liveness, attribute and feature calls read it.
     */
    byte[] cropFrame=null;
    /**
     * Zero-filled frame that is fed to the tracker instead of the real frame when a reset is
     * pending.
     */
    private byte[] blankFrame=null;
    /**
     * Not changed in this class. While it is 0, mipsDetectOneFrame runs its queueing steps and
     * copies the frame on every call.
     */
    int skipFrame=0;
    private byte[] spareBuffer=null;
    private int spareCountA=0;
    private int spareCountB=0;
    private int spareCountC=0;
    /**
     * Face count from the previous mipsDetectOneFrame call. A change in the count alone makes that
     * call return 1.
     */
    private int lastFaceCount=0;
    /**
     * Stage switches (1 on, 0 off). A disabled stage is not queued and counts as done when
     * deciding whether a face can take the fast path.
     */
    int livenessEnabled=1;
    int faceAttrEnabled=1;
    int vipVerifyEnabled=0;
    int spareFlagC=0;
    private int spareFlagA=0;
    private int spareFlagB=0;
    /**
     * Number of faces counted in the last mipsDetectOneFrame call; mipsGetFaceCnt returns it.
     */
    private int faceCount=0;
    private int detectCount=0;
    private int keyPointUpdate=0;
    /**
     * Minimum search or comparison score for a match in mipsVerifyInFaceDB, mipsVerifyID and the
     * worker's VIP stage.
     */
    float similarityThreshold=0.7f;
    /**
     * A liveness score below this marks the face live. For example 0.42 gives flgLiveness 1, while
     * the 1.0 written after a failed check gives 0.
     */
    float livenessThreshold=0.98f;
    /**
     * Pose limits in degrees for admitting a new face into a tracking slot and for
     * mipsImageAttribute. Each setter keeps the range symmetric around zero.
     */
    private float yawMax=30;
    private float yawMin=-30;
    private float pitchMax=25;
    private float pitchMin=-25;
    private float rollMax=30;
    private float rollMin=-30;
    /**
     * Minimum tracker score for keeping or admitting a face in mipsDetectOneFrame and for picking
     * a face in the tracker-based mipsGetFeature. startEngines resets it to defaultFaceScore.
     */
    private float faceScoreThreshold=0.5f;
    private float spareScoreA=9.9f;
    private float defaultFaceScore=0.5f;
    
    /**
     * Pose limits in degrees that a tracked face must meet before it is queued for the database
     * search.
     */
    private float vipYawMax=25;
    private float vipYawMin=-25;
    private float vipPitchMax=20;
    private float vipPitchMin=-20;
    private float vipRollMax=20;
    private float vipRollMin=-20;
    /**
     * Stored and returned by its setter and getter; startEngines resets it to defaultVipScore.
     */
    private float vipScoreThreshold=9.9f;
    private float spareScoreB=9.9f;
    private float defaultVipScore=0.5f;
    
    /**
     * Minimum detector score for the still-image and detector-based feature, attribute and
     * enrolment methods.
     */
    private float verifyScoreThreshold=0.7f;
    
    /**
     * Face limit sent to the tracker by mipsSetMaxFaceTrackCnt.
     */
    private int maxFaceTrackCnt=4;
    private int spareWidthA=80;
    /**
     * Minimum face widths in pixels: for a frame face to be queued for search, for a picture face
     * to be enrolled or chosen, for a face to be tracked, and for a face to be checked for
     * liveness.
     */
    private int vipFaceWidthThreshold=90;
    private int picFaceWidthThreshold=90;
    private int faceWidthThreshold=90;
    private int livenessFaceWidthThreshold=200;
    /**
     * Verify area. When it is enabled and set, only faces fully inside it are queued for any
     * stage. With auto reset on, a face with a liveness result that leaves the area makes the
     * tracker reset.
     */
    private Rect faceVerifyArea;
    private int verifyAreaEnabled=0;
    private int verifyAreaAutoReset=0;
    /**
     * Set to 1 by mipsResetTrack or by the auto reset of the verify area. The next
     * mipsDetectOneFrame then tracks blankFrame once and clears the flag.
     */
    private int trackResetFlag=0;
    /**
     * Device licence locations tried in order by mipsInit: the single file, then the list file,
     * then any .lic file in the directory.
     */
    private String licensePath="/sdcard/mipsLic/mipsAi.lic";
    private String licenseListPath="/system/smdt/mipslist1.lic";
    private String licenseListDir="/system/smdt/mipslist";
    private static String licenseDirName="mipsLic";
    private static String licenseFileName="mipsAi.lic";
    private static String gerLicenseName="license_ger.lic";
    private static String secondLicenseName="license2.lic";
    private static String attributeModelName="attribute.model";
    private static String verifyModelName="verify.model";
    private static boolean spareStaticFlag=false;
    private static int mode=1;
    /**
     * Work queues filled by mipsDetectOneFrame and drained head first by the worker: faces waiting
     * for attributes, faces waiting for the database search, and faces waiting for liveness.
     */
    List<StFace> pendingFaces=Collections.synchronizedList(new ArrayList<StFace>());
    List<StFace> vipFaces=Collections.synchronizedList(new ArrayList<StFace>());
    List<mipsDetectResult> detectResultList=Collections.synchronizedList(new ArrayList<mipsDetectResult>());
    private List<StFace> spareFaces=new ArrayList<StFace>();
    private int[] spareCodesA={25771};
    private int[] spareCodesB={3141};
    /**
     * In-memory feature database searched by the VIP stage and by mipsVerifyInFaceDB. It is filled
     * by initFaceDB and changed under featureLock.
     */
    private List<FeatureInfoItem> featureItems;
    private int dbMode=0;
    /**
     * Tracker and detector configuration codes read when startEngines creates the tracker or
     * detector. Changing them affects only a tracker or detector created afterwards.
     */
    private int trackConfig=1114624;
    private int detectorConfig=4608;
    /**
     * Movement test used by computeMotion. A face counts as still once its top and left edges have
     * moved less than faceMoveThreshold on more than faceMoveTimer consecutive updates. The
     * threshold is read as a ratio of the face size when faceMoveRatioMode is 0 and as pixels
     * otherwise.
     */
    private float faceMoveThreshold=20;
    private int faceMoveEnabled=0;
    private int faceMoveRatioMode=1;
    private int faceMoveTimer=5;
    /**
     * When idCropEnabled is 1, feature results include a crop of cropFrame padded by
     * cropBorderWidth/2 on every side; with the default of 200 that is 100 pixels.
     */
    int idCropEnabled=0;
    int cropBorderWidth=200;
    private float picYawMax=10;
    private float picYawMin=-10;
    private float picPitchMax=10;
    private float picPitchMin=-10;
    private float picRollMax=10;
    private float picRollMin=-10;
    /**
     * Number of hits asked from the search. It also sizes the index and score arrays, and only the
     * first hit is used.
     */
    private int maxResultCount=1;
    private int vipFastMode=1;
    /**
     * featureLock serialises the verify model and the featureItems list; detectLock, trackLock and
     * attributeLock serialise the detector, the tracker and the attribute model.
     */
    Lock featureLock	= new ReentrantLock();
    private Lock detectLock	= new ReentrantLock();
    private Lock trackLock	= new ReentrantLock();
    Lock attributeLock = new ReentrantLock();
    /**
     * Fixed slots of MAX_FACE_CNT_ONEfRAME tracked faces; null means the slot is free. The slot
     * index, not the track id, is what the helper methods take.
     */
    mipsFaceInfoTrack[] faceTracks;

	/**
	 * Adds both SDK licences without the device licence check that mipsInit does. Returns -5 when
	 * a licence file cannot be read and -1 when a licence is rejected. It leaves basicLicenseReady
	 * and liveLicenseReady unchanged, so a later mipsInit adds the licences again.
	 */
	public static int mipsAt24Init(Context context)
	{
		 if(!basicLicenseReady)
		 {
			 String  fileName=FileUtil.getModelPathBasic()+File.separator+"license_basicfacepro_basic.lic";
			 String license = FileUtil.readFileFromSDCard2("/system/"+fileName);
			 if (license == null) {
		         return -5;
		     }
		
		     if(StFaceLicense.initLicense(license)!=0)
		     {
		     	return -1;
		     }
		 }
	
	     if (!liveLicenseReady) 
	     {
	         // The native library object is created lazily here and shared through the static
	         // field.
	         if (null == faceLibrary) {
	             faceLibrary = new FaceLibrary();
	         }
	         String license = FileUtil.readFileFromSDCard2("/system/"+FileUtil.getModelPathLiveness()+File.separator+"license_basicfacepro_facepro.lic");
			 if (license == null) {
		         return -5;
		     }
		     
		      int iLic=faceLibrary.addLicense(license);
		      Log.d("SenseId", "addLicense: " + iLic + ", " + FaceLibrary.getErrorNameByCode(iLic) + ", at: " + (SystemClock.elapsedRealtime()));
		      if(iLic<0)
		      {
		      	return -1;
		      }
	
	     }
	
	     return 0;
	}

	/**
	 * Discards every existing face slot and the bitmap array. startEngines calls it, so any track
	 * state from an earlier init is lost.
	 */
	private void initTracks() {
		faceTracks=new mipsFaceInfoTrack[mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME];
		faceBitmaps=new Bitmap[maxBitmapCount];
		for(int i=0;i<mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME;i++)
		{
			faceTracks[i]=null;
		}
	}
	
	/**
	 * Linear search for the first feature entry with this user id; returns its list index, or -1
	 * when there is none.
	 */
	private int findFeatureIndex(int featureID) {
		for(int i=0;i<featureItems.size();i++)
		{
			if(featureID==featureItems.get(i).getFeatureUserID())
				return i;
		}
		return -1;
	}
	
	/**
	 * Recycles each entry's native feature before emptying the list, so the entries must not be
	 * used afterwards.
	 */
	private void clearFeatures() {
		for(int i=0;i<featureItems.size();i++)
		{
			if(featureItems.get(i).getSTFeature()!=null)
				featureItems.get(i).mstFeature.recycle();
		}
		featureItems.clear();
	}

	/**
	 * Loads the verify model and builds the search on it. If loading throws, the failure is only
	 * logged, and verify and search keep their previous values.
	 */
	private void initFaceVerify(Context context) {
		try {
            verify = new StFaceVerify(FileUtil.getModelPathVerify(context));
            // 若verify初始化未成功
            if (null == verify) {
                return;
            }
            search = new StFaceSearch(verify);
        } catch (StFaceException e) {
            Log.d(TAG, "initFaceVerify: failed");
        }
	}

	/**
	 * Returns -1 for an index out of range or an empty slot, otherwise the slot's flgSetAttr.
	 */
	private int getAttrFlag(int idxInTrackArray) {
		int valFlg=-1;
		trackRwLock.readLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.readLock().unlock();
			return -1;
		}
		if(faceTracks[idxInTrackArray]!=null)
			valFlg=faceTracks[idxInTrackArray].flgSetAttr;
		trackRwLock.readLock().unlock();
    	return valFlg;
	}
	/**
	 * Same contract as getAttrFlag but returns flgSetLiveness.
	 */
	private int getLivenessFlag(int idxInTrackArray) {
		int valFlg=-1;
		trackRwLock.readLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.readLock().unlock();
			return -1;
		}
		if(faceTracks[idxInTrackArray]!=null)
			valFlg=faceTracks[idxInTrackArray].flgSetLiveness;
		trackRwLock.readLock().unlock();
    	return valFlg;
	}

	/**
	 * Returns the slot index holding the given tracker id among the first max slots, or -1 when
	 * max is 0 or below or no slot matches.
	 */
	private int findTrackIndex(int idx, int max) {
		trackRwLock.readLock().lock();
    	if(max<=0)
    	{
    		
    		trackRwLock.readLock().unlock();
    		return -1;
    	}
    	
    	for(int i=0;i<max;i++)
    	{
    		if(faceTracks[i]!=null)
    			if(idx==faceTracks[i].FaceTRrackID)
    			{
    				trackRwLock.readLock().unlock();
    				return i;
    			}
    	}
    	trackRwLock.readLock().unlock();
		return -1;
	}
	//获取当前脸的VIP标志
	private int getVipFlag(int idxInTrackArray) {
		int valFlg=-1;
		trackRwLock.readLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.readLock().unlock();
			return -1;
		}
		if(faceTracks[idxInTrackArray]!=null)
			valFlg=faceTracks[idxInTrackArray].flgSetVIP;
		trackRwLock.readLock().unlock();
    	return valFlg;
	}
	//获取当前脸的VIP在数据库中的idx
	private int getFaceIdxDb(int idxInTrackArray) {
		int faceIdxInDB=-1;
		trackRwLock.readLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.readLock().unlock();
			return -2;
		}
		if(faceTracks[idxInTrackArray]!=null)
			faceIdxInDB=faceTracks[idxInTrackArray].FaceIdxDB;
		trackRwLock.readLock().unlock();
    	return faceIdxInDB;
	}
	
	/**
	 * Clears the attribute, verify and liveness change flags of every slot and returns 1 if any
	 * was set. Each result change is therefore reported to mipsDetectOneFrame exactly once.
	 */
	private int consumeChangeFlags() {
		int flgChanged=0;
		trackRwLock.readLock().lock();
		for(int i=0;i<mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME;i++)
		{
			if(faceTracks[i]==null)
				continue;
			else
			{
				if(faceTracks[i].flgAttrChanged==1)
				{
					flgChanged=1;
					faceTracks[i].flgAttrChanged=0;
				}
				if(faceTracks[i].flgVerifyChanged==1)
				{
					flgChanged=1;
					faceTracks[i].flgVerifyChanged=0;
				}
				if(faceTracks[i].flgLivenessChanged==1)
				{
					flgChanged=1;
					faceTracks[i].flgLivenessChanged=0;
				}
			}
		}
		trackRwLock.readLock().unlock();
    	return flgChanged;
	}

	/**
	 * Records a database match for a slot, but only while the slot still holds the same tracker
	 * id. A slot freed and reused by another face since the job was queued is left untouched.
	 */
	private void setVipResult(int idxInTrackArray, int verifyFlag, int vipFaceDBIdx, int faceTRrackID, float similarity) {
		int trackIndex=-1;
		trackRwLock.writeLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return ;
		}
		if(faceTracks[idxInTrackArray]!=null)
		{
			if(faceTRrackID!=faceTracks[idxInTrackArray].FaceTRrackID)
			{
				Log.i(TAG,"[setflgSetVIP]face not exist"+"trackID: "+faceTRrackID+"FaceTRrackID: "+faceTracks[idxInTrackArray].FaceTRrackID);
			}else
			{
				faceTracks[idxInTrackArray].flgSetVIP=verifyFlag;
				faceTracks[idxInTrackArray].FaceIdxDB=vipFaceDBIdx;
				faceTracks[idxInTrackArray].flgVerifyChanged=1;
				faceTracks[idxInTrackArray].mfaceSimilarity=similarity;
			}
			
		}
		trackRwLock.writeLock().unlock();
    	return ;
	}
	
	/**
	 * setVipResult that also stores the search time. When the other stages are done or disabled,
	 * it also stores allTimeDebug, the time since the face first appeared.
	 */
	final void setVipResultDebug(int idxInTrackArray, int verifyFlag, int vipFaceDBIdx, int faceTRrackID, float similarity,long vipTimeDebug) {
		int trackIndex=-1;
		trackRwLock.writeLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return ;
		}
		if(faceTracks[idxInTrackArray]!=null)
		{
			if(faceTRrackID!=faceTracks[idxInTrackArray].FaceTRrackID)
			{
				Log.i(TAG,"[setflgSetVIP]face not exist"+"trackID: "+faceTRrackID+"FaceTRrackID: "+faceTracks[idxInTrackArray].FaceTRrackID);
			}else
			{
				faceTracks[idxInTrackArray].flgSetVIP=verifyFlag;
				faceTracks[idxInTrackArray].FaceIdxDB=vipFaceDBIdx;
				faceTracks[idxInTrackArray].flgVerifyChanged=1;
				faceTracks[idxInTrackArray].mfaceSimilarity=similarity;
				faceTracks[idxInTrackArray].vipTimeDebug=vipTimeDebug;
	    		// Liveness done with liveness on completes the face. With liveness off, the face
	    		// is complete when attributes are done with attributes on, or attributes are off.
	    		if(((getLivenessFlag(idxInTrackArray)==1)&&(livenessEnabled==1))||((livenessEnabled==0)&&((getAttrFlag(idxInTrackArray)==1)&&(faceAttrEnabled==1)||(faceAttrEnabled==0))))
	    		{
	    			faceTracks[idxInTrackArray].allTimeDebug=System.currentTimeMillis()-faceTracks[idxInTrackArray].appearFirstTime;
	    			Log.i(TAG,"allTimeDebug:"+faceTracks[idxInTrackArray].allTimeDebug);
	    		}
			}
			
		}
		trackRwLock.writeLock().unlock();
    	return ;
	}
	
	/**
	 * Frees every slot whose flgInUse is still 0. Tracks that mipsDetectOneFrame did not mark in
	 * use for the current frame are dropped here.
	 */
	private void removeStaleTracks() {
		trackRwLock.writeLock().lock();
		for(int i=0;i<mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME;i++)
		{
			if(faceTracks[i]!=null)
				if(faceTracks[i].flgInUse==0)
				{
					faceTracks[i]=null;
				}
		}
		trackRwLock.writeLock().unlock();
		
	}

	/**
	 * Puts a fresh mipsFaceInfoTrack for trackID into the slot, replacing anything it held; an
	 * index out of range is ignored.
	 */
	private void createTrack(int idxTracks, int trackID) {
		trackRwLock.writeLock().lock();
		if(idxTracks<0||idxTracks>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return ;
		}
		faceTracks[idxTracks]=new mipsFaceInfoTrack(trackID,-1,0);
		trackRwLock.writeLock().unlock();
		
	}

	/**
	 * Copies rectangle, score, pose and eye distance from an SDK face into the slot and then
	 * updates the motion state; returns -1 for a bad or empty slot.
	 */
	private int updateFaceFromStFace(int idxTracks, StFace fDetect) {
		trackRwLock.writeLock().lock();
		if(idxTracks<0||idxTracks>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxTracks]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxTracks+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		// The previous rectangle is saved before it is overwritten, so computeMotion can compare
		// this frame with the last one.
		faceTracks[idxTracks].faceRectLastFrame.top=faceTracks[idxTracks].faceRect.top;
		faceTracks[idxTracks].faceRectLastFrame.bottom=faceTracks[idxTracks].faceRect.bottom;
		faceTracks[idxTracks].faceRectLastFrame.left=faceTracks[idxTracks].faceRect.left;
		faceTracks[idxTracks].faceRectLastFrame.right=faceTracks[idxTracks].faceRect.right;
		faceTracks[idxTracks].faceRect.top=fDetect.getFaceRect().top;
		faceTracks[idxTracks].faceRect.bottom=fDetect.getFaceRect().bottom;
		faceTracks[idxTracks].faceRect.left=fDetect.getFaceRect().left;
		faceTracks[idxTracks].faceRect.right=fDetect.getFaceRect().right;
		faceTracks[idxTracks].mfaceScore=fDetect.getScore();
		faceTracks[idxTracks].mYaw=fDetect.getYaw();
		faceTracks[idxTracks].mPitch=fDetect.getPitch();
		faceTracks[idxTracks].mRoll=fDetect.getRoll();
		faceTracks[idxTracks].mEyeDist=fDetect.getEyeDist();
		// Called while the write lock is held; computeMotion takes the read lock too, which the
		// reentrant read-write lock allows for the holder of the write lock.
		computeMotion(idxTracks);
		trackRwLock.writeLock().unlock();
		return 0;
	}
	/**
	 * Same as updateFaceFromStFace but takes a tracker result and updates only the rectangle and
	 * score before the motion check.
	 */
	private int updateFaceFromDetect(int idxTracks, mipsDetectResult fDetect) {
		trackRwLock.writeLock().lock();
		if(idxTracks<0||idxTracks>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxTracks]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxTracks+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		faceTracks[idxTracks].faceRectLastFrame.top=faceTracks[idxTracks].faceRect.top;
		faceTracks[idxTracks].faceRectLastFrame.bottom=faceTracks[idxTracks].faceRect.bottom;
		faceTracks[idxTracks].faceRectLastFrame.left=faceTracks[idxTracks].faceRect.left;
		faceTracks[idxTracks].faceRectLastFrame.right=faceTracks[idxTracks].faceRect.right;
		faceTracks[idxTracks].faceRect.top=fDetect.getRect().top;
		faceTracks[idxTracks].faceRect.bottom=fDetect.getRect().bottom;
		faceTracks[idxTracks].faceRect.left=fDetect.getRect().left;
		faceTracks[idxTracks].faceRect.right=fDetect.getRect().right;
		faceTracks[idxTracks].mfaceScore=fDetect.getScore();
		computeMotion(idxTracks);
		trackRwLock.writeLock().unlock();
		return 0;
	}

	/**
	 * Writes the attribute scores into the slot and sets both the done flag and the change flag.
	 * Returns -1 when the index is bad, the slot is empty or the slot now holds another tracker
	 * id.
	 */
	private int updateAttribute(int idxTracks, int FaceTrackID, StAttributeResult fDetectAttribute) {
		trackRwLock.writeLock().lock();
		if(idxTracks<0||idxTracks>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxTracks]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxTracks+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(FaceTrackID!=faceTracks[idxTracks].FaceTRrackID)
		{
			Log.i(TAG,"face not exist"+"trackID: "+FaceTrackID+"FaceTRrackID: "+faceTracks[idxTracks].FaceTRrackID);
			trackRwLock.writeLock().unlock();
			return -1;
		}
		faceTracks[idxTracks].age=fDetectAttribute.getAge();
		// With ageAdjust 1 a reported age of 30 is stored as 32.
		if(ageAdjust==1)
			faceTracks[idxTracks].age=faceTracks[idxTracks].age+2;
	    faceTracks[idxTracks].isMale=fDetectAttribute.getGenderMaleScore();
	    
	    faceTracks[idxTracks].attrActive=fDetectAttribute.getAttrActive();
	    faceTracks[idxTracks].isEyeGlass=fDetectAttribute.getEyeGlassScore();
	    faceTracks[idxTracks].isSunGlass=fDetectAttribute.getSunGlassScore();
	    faceTracks[idxTracks].isSmile=fDetectAttribute.getSmileScore();
	    faceTracks[idxTracks].isMask=fDetectAttribute.getMaskScore();
	    faceTracks[idxTracks].race=fDetectAttribute.getRace();
	    
	    faceTracks[idxTracks].isEyeOpen=fDetectAttribute.getEyeOpenScore();
	    faceTracks[idxTracks].isMoutnOpen=fDetectAttribute.getMouthOpenScore();
	    faceTracks[idxTracks].isBeard=fDetectAttribute.getBeardScore();
	    faceTracks[idxTracks].isAngry=fDetectAttribute.getAngryScore();
	    faceTracks[idxTracks].isCalm=fDetectAttribute.getCalmScore();
	    faceTracks[idxTracks].isConfused=fDetectAttribute.getConfusedScore();
	    faceTracks[idxTracks].isDisgust=fDetectAttribute.getDisgustScore();
	    faceTracks[idxTracks].isHappy=fDetectAttribute.getHappyScore();
	    faceTracks[idxTracks].isSad=fDetectAttribute.getSadScore();
	    faceTracks[idxTracks].isScared=fDetectAttribute.getScaredScore();
	    faceTracks[idxTracks].isSuprised=fDetectAttribute.getSurprisedScore();
	    faceTracks[idxTracks].isSquint=fDetectAttribute.getSquintScore();
	    faceTracks[idxTracks].isScream=fDetectAttribute.getScreamScore();
	    // flgSetAttr keeps the face from being queued again unless refreshAttr is on;
	    // flgAttrChanged is picked up once by consumeChangeFlags.
	    faceTracks[idxTracks].flgSetAttr=1;
	    faceTracks[idxTracks].flgAttrChanged=1;
		trackRwLock.writeLock().unlock();
		return 0;
	}
	
	/**
	 * updateAttribute that also stores the attribute time and, once the other stages are finished,
	 * allTimeDebug.
	 */
	private int updateAttributeDebug(int idxTracks, int FaceTrackID, StAttributeResult fDetectAttribute,long faceattrTimeDebug) {
		trackRwLock.writeLock().lock();
		if(idxTracks<0||idxTracks>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxTracks]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxTracks+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(FaceTrackID!=faceTracks[idxTracks].FaceTRrackID)
		{
			Log.i(TAG,"face not exist"+"trackID: "+FaceTrackID+"FaceTRrackID: "+faceTracks[idxTracks].FaceTRrackID);
			trackRwLock.writeLock().unlock();
			return -1;
		}
		faceTracks[idxTracks].age=fDetectAttribute.getAge();
		if(ageAdjust==1)
			faceTracks[idxTracks].age=faceTracks[idxTracks].age+2;
	    faceTracks[idxTracks].isMale=fDetectAttribute.getGenderMaleScore();
	    
	    faceTracks[idxTracks].attrActive=fDetectAttribute.getAttrActive();
	    faceTracks[idxTracks].isEyeGlass=fDetectAttribute.getEyeGlassScore();
	    faceTracks[idxTracks].isSunGlass=fDetectAttribute.getSunGlassScore();
	    faceTracks[idxTracks].isSmile=fDetectAttribute.getSmileScore();
	    faceTracks[idxTracks].isMask=fDetectAttribute.getMaskScore();
	    faceTracks[idxTracks].race=fDetectAttribute.getRace();
	    
	    faceTracks[idxTracks].isEyeOpen=fDetectAttribute.getEyeOpenScore();
	    faceTracks[idxTracks].isMoutnOpen=fDetectAttribute.getMouthOpenScore();
	    faceTracks[idxTracks].isBeard=fDetectAttribute.getBeardScore();
	    faceTracks[idxTracks].isAngry=fDetectAttribute.getAngryScore();
	    faceTracks[idxTracks].isCalm=fDetectAttribute.getCalmScore();
	    faceTracks[idxTracks].isConfused=fDetectAttribute.getConfusedScore();
	    faceTracks[idxTracks].isDisgust=fDetectAttribute.getDisgustScore();
	    faceTracks[idxTracks].isHappy=fDetectAttribute.getHappyScore();
	    faceTracks[idxTracks].isSad=fDetectAttribute.getSadScore();
	    faceTracks[idxTracks].isScared=fDetectAttribute.getScaredScore();
	    faceTracks[idxTracks].isSuprised=fDetectAttribute.getSurprisedScore();
	    faceTracks[idxTracks].isSquint=fDetectAttribute.getSquintScore();
	    faceTracks[idxTracks].isScream=fDetectAttribute.getScreamScore();
	    faceTracks[idxTracks].flgSetAttr=1;
	    faceTracks[idxTracks].flgAttrChanged=1;
	    faceTracks[idxTracks].faceattrTimeDebug=faceattrTimeDebug;
		// Liveness done with liveness on completes the face. With liveness off, the face is
		// complete when the VIP match is set with VIP on, or VIP is off.
		if(((getLivenessFlag(idxTracks)==1)&&(livenessEnabled==1))||((livenessEnabled==0)&&((getVipFlag(idxTracks)==1)&&(vipVerifyEnabled==1)||(vipVerifyEnabled==0))))
		{
			faceTracks[idxTracks].allTimeDebug=System.currentTimeMillis()-faceTracks[idxTracks].appearFirstTime;
			Log.i(TAG,"allTimeDebug:"+faceTracks[idxTracks].allTimeDebug);
		}
		trackRwLock.writeLock().unlock();
		return 0;
	}

	/**
	 * Searches the in-memory database with a feature given as bytes and returns the top user id
	 * and score, or null when there is no hit. The caller holds featureLock.
	 */
	private SearchResult searchByBytes(byte[] feature) {
		int[] maxFaceIndex=new int[maxResultCount];
		SearchResult mSearchResult=null;
		float[] scoreIndex=new float[maxResultCount];
        if(feature==null)
        	return null;
        StFaceFeature featureSearch=new StFaceFeature(feature);
        int numSearch;
        StFaceFeature[] dbFeatures=new StFaceFeature[featureItems.size()];
        int[] featureIDs=new int[featureItems.size()];
        for(int i=0;i<featureItems.size();i++)
        {
        	dbFeatures[i]=featureItems.get(i).getSTFeature();
        	featureIDs[i]=featureItems.get(i).getFeatureUserID();
        }
        try {
            // A search failure is logged and treated as zero hits.
            numSearch = search.searchFaceFromList(dbFeatures, featureSearch, maxResultCount, maxFaceIndex, scoreIndex);
        } catch (StFaceException e) {
            numSearch=0;
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getResultCode() + ")");
        }
        if(numSearch>0)
        {
        	 // The returned index is read as one-based: a top hit of 1 maps to featureIDs[0].
        	 mSearchResult = new SearchResult(featureIDs[maxFaceIndex[0] - 1], scoreIndex[0]);
        }
        // Only the wrapper made here is recycled; the database features stay alive.
        featureSearch.recycle();
		return mSearchResult;
	}

	/**
	 * Like searchByBytes but takes an SDK feature that the caller owns and recycles. Returns null
	 * at once when the database is missing or empty.
	 */
	private SearchResult searchByFeature(StFaceFeature featureSearch) {
		int[] maxFaceIndex=new int[maxResultCount];
		SearchResult mSearchResult=null;
		float[] scoreIndex=new float[maxResultCount];
        if(featureSearch==null||featureItems==null)
        	return null;
        if(featureItems.size()==0)
        	return null;
        int numSearch;
        StFaceFeature[] dbFeatures=new StFaceFeature[featureItems.size()];
        int[] featureIDs=new int[featureItems.size()];
        for(int i=0;i<featureItems.size();i++)
        {
        	dbFeatures[i]=featureItems.get(i).getSTFeature();
        	featureIDs[i]=featureItems.get(i).getFeatureUserID();
        }
        try {
            numSearch = search.searchFaceFromList(dbFeatures, featureSearch, maxResultCount, maxFaceIndex, scoreIndex);
        } catch (StFaceException e) {
            numSearch=0;
            Log.d(TAG, "searchInFaceDB: searchFaceFromList" + e.getLocalizedMessage() + "(" + e.getResultCode() + ")");
        }
        if(numSearch>0)
        {
        	 mSearchResult = new SearchResult(featureIDs[maxFaceIndex[0] - 1], scoreIndex[0]);
        }
		return mSearchResult;
	}

	/**
	 * Adds a licence through the helper SDK and returns 0 on success or -1 on failure.
	 */
	private int initHelperLicense(String license) {
		int result=FaceSDKHelper.initLicense(license);
		if(result!=0)
		{
			Log.i(TAG,"mipsLicenseVerify: failed: "+result);
			return -1;
		}
		Log.i(TAG,"mipsLicenseVerify:success");
		return 0;
	}
	
    private static int getMode() {
    	return mode;
    }
    /**
     * Returns 0 without checking anything.
     */
    public static int mipsFaceSdkCheck(Context context, String license) {
    	
		return 0;
	}
	public static String mipsFaceSdkCheck(Context context)
	{
		return "MIPS_AI_Basic_LivenessOffline";
	}
	/**
	 * Creates the pause monitor in the running state; startEngines calls it every time it starts a
	 * worker.
	 */
	private void initMonitor() {
        pauseMonitor = new Object();
        paused = false;
        
    }
	
	/**
	 * Sets the pause flag; a thread then blocks in waitWhilePaused until resumeWaiters.
	 */
	private void setPaused()
    {
    	synchronized (pauseMonitor)
    	{
    		paused = true;
    	}
    }
	/**
	 * Clears the pause flag and wakes every thread blocked in waitWhilePaused.
	 */
	private void resumeWaiters()
    {
    	synchronized (pauseMonitor)
    	{
    		paused = false;
    		pauseMonitor.notifyAll();
    	}
    }
	
	/**
	 * Waits at most once: the caller returns after the first wake-up, or at once when not paused.
	 */
	private void waitWhilePaused()
    {
    	synchronized (pauseMonitor)
    	{
    		if (paused)
    		{
    			try
    			{
    				pauseMonitor.wait();
    			}
    			catch (Exception e)
    			{
    				Log.v("thread","fails");
    			}
    		}
    	}	
    }
	
    private boolean isPaused()
    {
    	synchronized (pauseMonitor)
    	{
    		if(!paused)
    			return false;
    		
    		return true;
    	}
    }

    /**
     * Returns true as soon as Auth.startAuthList accepts a file whose extension after the last dot
     * is exactly "lic". For example "a.lic" is tried and "a.lic.bak" is not. A missing or
     * unreadable directory gives false.
     */
    private boolean hasLicenseInDir(String licDir) {
		
		File dir=new File(licDir);
		if(dir==null)
			return false;
		File[] files = dir.listFiles();
		if(files==null)
			return false;
    	for (int i = 0; i < files.length; i++) {
    		 String tmp = files[i].getName();
    		 if (tmp.equals(".") || tmp.equals("..")) {  
                 continue;  
             }  
    		 if (!files[i].isDirectory()) {  
				int index = tmp.lastIndexOf('.');
				if (index > -1 && index < tmp.length() - 1 && tmp.substring(index + 1).equals("lic")) {
					if(Auth.startAuthList(files[i].getAbsolutePath()))
						return true;
				}
            }
        }  
		return false;
	}
    
    /**
     * Adds the liveness SDK licence read from the system model path. Returns -5 when the file
     * cannot be read, -6 after retryCount rejections, and 0 on success or when it was already
     * added. faceLibrary must exist already.
     */
    private int initLivenessLicense(Context context,String LicFileName) {
        String License = FileUtil.readFileFromSDCard2("/system/"+FileUtil.getModelPathLiveness()+File.separator+LicFileName);
      if (License == null) {
          return -5;
      }
      int iLic;
      Log.d("SenseId", "begin to call addLicense, at: " + (SystemClock.elapsedRealtime()));
      // The file is read before this check, so a missing file returns -5 even when the licence is
      // already in place.
      if(liveLicenseReady)
      {
    	  return 0;
      }
      int i;
      // Each rejection is followed by a 10 ms pause. With retryCount 5 and five negative results,
      // i ends at 5 and the method returns -6.
      for (i = 0; i < retryCount; i++)
      {
          iLic=faceLibrary.addLicense(License);
          Log.d("SenseId", "addLicense: " + iLic + ", " + FaceLibrary.getErrorNameByCode(iLic) + ", at: " + (SystemClock.elapsedRealtime()));
          if(iLic<0)
          {
	          try {
	              Thread.sleep(10);
	          } catch (InterruptedException e) {
	              e.printStackTrace();
	          }
	          Log.d(TAG, "mipsInit: initLicense failed! tyr again");
          }
          else
          {
          	break;
          }
      }
      if(i>=retryCount)
      {
    	  return -6;
      }
      liveLicenseReady=true;
      return 0;
	}
	/**
	 * Creates the tracker from trackConfig and resets it. Returns -4 when the library gives no
	 * native handle; the caller then discards trackerHandle.
	 */
	private int createTrackerHandle() {
        int config_track = trackConfig;
        Log.d("SenseId", "begin to createTracker with config: " + config_track + ", at: " + (SystemClock.elapsedRealtime()));
        // 创建人脸跟踪器
        trackerHandle = faceLibrary.createTracker(null, config_track);
        Log.d("SenseId", "createTracker: " + trackerHandle + ", at: " + (SystemClock.elapsedRealtime()));
        if (null == trackerHandle.getHandle()) {
            return -4;
        }
        Log.d("SenseId", "begin to resetTracker: " + trackerHandle.getHandle() + ", at: " + (SystemClock.elapsedRealtime()));
        faceLibrary.resetTracker(trackerHandle.getHandle());
        Log.d("SenseId", "resetTracker, at: " + (SystemClock.elapsedRealtime()));
        return 0;
	}
	
	/**
	 * Creates the single-camera liveness detector from the liveness model path. Returns -4 when no
	 * native handle is produced.
	 */
	private int createLivenessHandle(Context context) {
        String model = FileUtil.getModelPathLiveness(context);
        // 通过模型文件创建单目活体检测器
        Log.d("SenseId", "begin to createSingleliveness: " + model + ", at: " + (SystemClock.elapsedRealtime()));
        livenessHandle = faceLibrary.createSingleliveness(model, 0);
        Log.d("SenseId", "createSingleliveness: " + livenessHandle.getHandle() + ", at: " + (SystemClock.elapsedRealtime()));
        if (livenessHandle.getHandle() == null) {
            return -4;
        }
        return 0;
	}
	
	/**
	 * Loads the attribute model. Returns -1 when the model is still null afterwards, including
	 * after a logged load failure.
	 */
	private int initAttributeModel(Context context) {
        try {
            attributeModel = new StFaceAttribute(FileUtil.getModelPathAttribute(context));
        } catch (StFaceException e) {
            Log.d(TAG, "startAttributeIfNeed: failed");
        }

        // 若带有attr功能的模型初始化失败
        if (null == attributeModel) {
            return -1;
        }
        return 0;
	}
	
	/**
	 * Adds the basic SDK licence with the same file, retry and ready-flag rules as
	 * initLivenessLicense.
	 */
	private int initBasicLicense(Context context,String LicFileName) {
        Log.d("licPath 111",FileUtil.getModelPathBasic()+File.separator+LicFileName);
        String License = FileUtil.readFileFromSDCard2("/system/"+FileUtil.getModelPathBasic()+File.separator+LicFileName);
        if (License == null) {
            return -5;
        }
        if (basicLicenseReady) {
            return 0;
        }

        int i = 0;
        // initLicense is called again after each failure, with a 10 ms pause, until it returns 0
        // or retryCount attempts have failed.
        while (i < retryCount && StFaceLicense.initLicense(License) != 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "mipsInit: initLicense failed! tyr again");
            i++;
        }

        if (i >= retryCount) {
            // 激活失败
            return -6;
        }
        basicLicenseReady = true;
        return 0;
	}

	/**
	 * Stores a liveness score for a slot that still holds the same tracker id and clears its
	 * livenessDetecting mark. Scores below livenessThreshold set flgLiveness to 1.
	 */
	private int setLivenessResult(int idxInTrackArray, int FaceTrackID, float LivenessScore) {
		trackRwLock.writeLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxInTrackArray]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxInTrackArray+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(FaceTrackID!=faceTracks[idxInTrackArray].FaceTRrackID)
		{
			Log.i(TAG,"face not exist"+"trackID: "+FaceTrackID+"FaceTRrackID: "+faceTracks[idxInTrackArray].FaceTRrackID);
			trackRwLock.writeLock().unlock();
			return -1;
		}
		faceTracks[idxInTrackArray].flgLivenessChanged=1;
	    faceTracks[idxInTrackArray].flgSetLiveness=1;
	    faceTracks[idxInTrackArray].mhacknessScore=LivenessScore;
	    faceTracks[idxInTrackArray].livenessDetecting=0;
	    if(LivenessScore<livenessThreshold)
	    	faceTracks[idxInTrackArray].flgLiveness=1;
	    else
	    	faceTracks[idxInTrackArray].flgLiveness=0;
		trackRwLock.writeLock().unlock();
		return 0;
	}

/**
 * setLivenessResult that also stores the liveness time and, once the other stages are finished,
 * allTimeDebug.
 */
private int setLivenessResultDebug(int idxInTrackArray, int FaceTrackID, float LivenessScore,long livenessTimeDebug) {
		trackRwLock.writeLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxInTrackArray]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxInTrackArray+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(FaceTrackID!=faceTracks[idxInTrackArray].FaceTRrackID)
		{
			Log.i(TAG,"face not exist"+"trackID: "+FaceTrackID+"FaceTRrackID: "+faceTracks[idxInTrackArray].FaceTRrackID);
			trackRwLock.writeLock().unlock();
			return -1;
		}
		faceTracks[idxInTrackArray].flgLivenessChanged=1;
	    faceTracks[idxInTrackArray].flgSetLiveness=1;
	    faceTracks[idxInTrackArray].mhacknessScore=LivenessScore;
	    faceTracks[idxInTrackArray].livenessDetecting=0;
	    faceTracks[idxInTrackArray].LivenessTimeDebug=livenessTimeDebug;
	    if(LivenessScore<livenessThreshold)
	    	faceTracks[idxInTrackArray].flgLiveness=1;
	    else
	    	faceTracks[idxInTrackArray].flgLiveness=0;
	    // VIP set with VIP on completes the face. With VIP off, the face is complete when
	    // attributes are done with attributes on, or attributes are off.
	    if(((getVipFlag(idxInTrackArray)==1)&&(vipVerifyEnabled==1))||((vipVerifyEnabled==0)&&((getAttrFlag(idxInTrackArray)==1)&&(faceAttrEnabled==1)||(faceAttrEnabled==0))))
	    {
	    	faceTracks[idxInTrackArray].allTimeDebug=System.currentTimeMillis()-faceTracks[idxInTrackArray].appearFirstTime;
			Log.i(TAG,"allTimeDebug:"+faceTracks[idxInTrackArray].allTimeDebug);
	    }
		trackRwLock.writeLock().unlock();
		return 0;
	}
    /**
     * Initialises everything in order: device licence, SDK licences, then engines. Returns -7
     * without a device licence, -1 for an SDK licence failure, otherwise the result of
     * startEngines. A non-null licFile replaces the default licence path.
     */
    @Override
    public int mipsInit(Context context, String licFile) {
        if (null != licFile) {
            licensePath = licFile;
        }
        // Model files are copied before any licence or model is read from their paths.
        FileUtil.copyModelFile(context);
        boolean licFileEnable = false;
        if (FileUtil.fileIsExists(licensePath)) {
            licFileEnable = Auth.startAuth(licensePath);
        }
        boolean licListEnable = false;
        // The list file is tried only when the single licence file did not pass, and the directory
        // scan only when neither passed.
        if (FileUtil.fileIsExists(licenseListPath) && !licFileEnable) {
            licListEnable = Auth.startAuthList(licenseListPath);
        }
        boolean multiLicEnable = false;
        if (!licFileEnable && !licListEnable)
        	multiLicEnable=hasLicenseInDir(licenseListDir);
        
        if (!licFileEnable && !licListEnable && !multiLicEnable) {
            return -7;
        }
        
        if (null == faceLibrary) {
            faceLibrary = new FaceLibrary();
        }

        //1.初始化basic license
        if (initBasicLicense(context, "license_basicfacepro_basic.lic") < 0) {
            return -1;
        }

        if (initLivenessLicense(context, "license_basicfacepro_facepro.lic") < 0) {
            return -1;
        }

        return startEngines(context);
    }

    /**
     * Builds the tracker, liveness, attribute, verify and detector handles and starts the worker;
     * mipsInit calls it once the device and SDK licences have passed.
     */
    private int startEngines(Context context) {
        // Each handle is built only while its field is null, so a repeated init reuses existing
        // handles. A failure returns -2 for the tracker and -3 for liveness.
        if ((null == trackerHandle) && (0 != createTrackerHandle())) {
            trackerHandle = null;
            return -2;
        }

        if ((null == livenessHandle) && (0 != createLivenessHandle(context))) {
            livenessHandle = null;
            return -3;
        }

        // An attribute model failure also returns -3.
        if ((null == attributeModel) && (initAttributeModel(context) < 0)) {
            return -3;
        }
        
        // A verify model that fails to load does not stop the init; the feature and search methods
        // then return null or error codes.
        if(verify==null)
        {
        	initFaceVerify(context);
        }
        
        if (null == detector) {
        	try {
				detector = new StFaceDetector(null, detectorConfig);
			} catch (StFaceException e) {
				Log.d(TAG, "mipsInit: new StFaceDetector failed");
			}
            
            if (null == detector) {
                return -4;
            }
        }

        // A worker left from an earlier mipsInit is stopped before a new one starts.
        if(trackThread!=null)
        {
        	killTread();
        	try {
        		trackThread.join();
        	} catch (InterruptedException e) {
        		Log.d(TAG, "startEngines: join interrupted");
        	}
        }
        // Must be cleared before the new worker starts, otherwise a flag left by killTread would
        // end its loop at once.
        threadKilled=false;
        initTracks();
        initMonitor();
        // Both score thresholds return to their defaults on every init, overriding earlier setter
        // calls.
        faceScoreThreshold=defaultFaceScore;
        vipScoreThreshold=defaultVipScore;
    // 活体、属性和VIP比对在后台线程中处理
    trackThread=new Thread()
    {
    	@Override
    	public void run()
    	{
    		while(!threadKilled)
    		{
    			// Liveness jobs are served first; attribute and VIP jobs run only when the
    			// liveness queue is empty.
    			if(detectResultList.size()>0)
    			{
    				mipsDetectResult detectResult=detectResultList.get(0);
    				// A face whose track has gone since it was queued is skipped but still removed
    				// from the queue.
    				int trackIndex=findTrackIndex(detectResult.getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
    				if(trackIndex>=0)
    				{
    					long startTime=System.currentTimeMillis();
    					float[] livenessScore=new float[1];
    					// Checks the queued face on cropFrame, which mipsDetectOneFrame filled
    					// from the frame that queued the job.
    					int ire=faceLibrary.singleLivenessDetect(livenessHandle.getHandle(), cropFrame, pixelFormat, bufferWidth, bufferHeight, bufferWidth, trackOrientation, detectResult, livenessScore);
    					if(ire>=0)
    					{
    						setLivenessResultDebug(trackIndex, detectResult.getId(), livenessScore[0], System.currentTimeMillis()-startTime);
    					}
    					else
    					{
    						// A failed check is stored as score 1.0, which is not below
    						// livenessThreshold, so the face is marked not live instead of being
    						// left pending.
    						setLivenessResultDebug(trackIndex, detectResult.getId(), 1.0f, System.currentTimeMillis()-startTime);
    					}
    				}
	    			// The head is removed only after it has been processed, so the producer keeps
	    			// appending to the tail meanwhile.
	    			detectResultList.remove(0);
    			}
    			else if(pendingFaces.size()>0||vipFaces.size()>0)
    			{
	    			if(pendingFaces.size()>0)
	    			{
	    				StFace face=pendingFaces.get(0);
	    				int trackIndex=findTrackIndex(face.getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
	    				// Attributes run for a face with no attributes yet, or for every face
	    				// while refreshAttr is 1.
	    				if(trackIndex>=0&&faceAttrEnabled==1&&(getAttrFlag(trackIndex)==0&&refreshAttr==0||refreshAttr==1))
	    				{
	    					long startTime=System.currentTimeMillis();
	    					StAttributeResult result=null;
	    					// The same lock guards the attribute model in mipsImageAttribute.
	    					attributeLock.lock();
	    					try {
	    						result=attributeModel.attribute(cropFrame, StImageFormat.ST_PIX_FMT_NV21, bufferWidth, bufferHeight, bufferWidth, face);
	    					} catch (StFaceException e) {
	    						Log.d(TAG, "attribute failed: " + e.getLocalizedMessage());
	    					}
	    					attributeLock.unlock();
	    					if(result!=null)
	    					{
	    						updateAttributeDebug(trackIndex, face.getId(), result, System.currentTimeMillis()-startTime);
	    					}
	    				}
	    				pendingFaces.remove(0);
	    			}
	    			if(vipFaces.size()>0)
	    			{
	    				StFace face=vipFaces.get(0);
	    				int trackIndex=findTrackIndex(face.getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
	    				// A search runs only with VIP verify on, a verify model loaded, and either
	    				// no match yet or refreshVip set.
	    				if(trackIndex>=0&&vipVerifyEnabled==1&&verify!=null&&(getVipFlag(trackIndex)==0||refreshVip==1))
	    				{
	    					long startTime=System.currentTimeMillis();
	    					StFaceFeature feature=null;
	    					byte[] featureByte=null;
	    					SearchResult sr=null;
	    					// featureLock covers both the feature extraction and the read of
	    					// featureItems during the search.
	    					featureLock.lock();
	    					try {
	    						feature=verify.getFeature(cropFrame, StImageFormat.ST_PIX_FMT_NV21, bufferWidth, bufferHeight, bufferWidth, face);
	    						if(feature!=null)
	    						{
	    							featureByte=feature.getByteFeature();
	    							sr=searchByFeature(feature);
	    							feature.recycle();
	    						}
	    					} catch (StFaceException e) {
	    						Log.d(TAG, "VipFaceVerify: verify.getFeature" + e.getLocalizedMessage());
	    					}
	    					featureLock.unlock();
	    					// The face's feature is stored on its slot even when the search finds
	    					// no match.
	    					if(featureByte!=null)
	    					{
	    						StRect faceRect=face.getFaceRect();
	    						setTrackFeature(trackIndex, new mipsFaceFeature(featureByte, new Rect(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom)));
	    					}
	    					// A score below similarityThreshold records nothing, so the VIP flag
	    					// stays 0 and mipsDetectOneFrame queues the face again on later
	    					// frames.
	    					if(sr!=null&&sr.score>=similarityThreshold)
	    					{
	    						setVipResultDebug(trackIndex, 1, sr.userID, face.getId(), sr.score, System.currentTimeMillis()-startTime);
	    					}
	    				}
	    				vipFaces.remove(0);
	    			}
    			}
    			else
    			{
	    			synchronized (trackThread) {
	    				try {
	    					// killTread sets the flag before it takes this monitor to notify, so
	    					// testing the flag inside the monitor keeps the worker from sleeping
	    					// through a stop request.
	    					if(!threadKilled)
	    						trackThread.wait();
	    				}
	    				catch(Exception e)
	    				{
	    					Log.d(TAG, "trackThread: wait interrupted");
	    				}
	    			}
    			}
    		}
    		// Counted down when threadKilled ends the loop.
    		exitLatch.countDown();
    	}
    };
    trackThread.start();
        return 0;
    }

	/**
	 * Returns 0 without initialising anything.
	 */
	@Override
	public int mipsInit(Context context,String licPathName,int max_face_cnt) {
		return 0;
	}

	@Override
	public int mipsInit(Context context,int vipPeroid,int detectPeroid,String licPathName,int max_face_cnt) {
		return 0;
	}

	/**
	 * Attaches a feature to a slot without checking the tracker id; returns -1 for a bad or empty
	 * slot.
	 */
	private int setTrackFeature(int idxInTrackArray, mipsFaceFeature mipsFaceFeatureObj) {
		trackRwLock.writeLock().lock();
		if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.writeLock().unlock();
			return -1;
		}
		if(faceTracks[idxInTrackArray]==null)
		{
			Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxInTrackArray+"]: "+"null");
			trackRwLock.writeLock().unlock();
			return -1;
		}
		faceTracks[idxInTrackArray].mfaceFeature=mipsFaceFeatureObj;

		trackRwLock.writeLock().unlock();
		return 0;
	}

	/**
	 * Runs the shared tracker on the frame, so this call also advances the tracking state used by
	 * mipsDetectOneFrame. Among faces passing faceScoreThreshold and faceWidthThreshold it picks
	 * the widest; for example widths 120 and 95 with threshold 90 pick 120. Returns null when none
	 * qualify.
	 */
	@Override
    public mipsFaceFeature mipsGetFeature(byte[] bufSrc, int dwWidth, int dwHeight,int faceCnt) {
        mipsFaceFeature mFaceFeature=null;
        if (bufSrc == null)
            return null;

        if (verify == null) {
            return null;
        }
        byte[] feature=null;
        List<mipsDetectResult> faces=null;
        trackLock.lock();
    	mipsDetectResults trackResults=faceLibrary.track(trackerHandle.getHandle(), bufSrc, pixelFormat, dwWidth, dwHeight, dwWidth, trackOrientation);
    	if(trackResults!=null)
    		faces=trackResults.getDetectResults();
    	trackLock.unlock();
		if(faces!=null&&faces.size()>0)
		{
			int widthMax=0;
			int idxMax=-1;
			int faceCnt1=0;
			for(int i=0;i<faces.size();i++)
			{
				if(faces.get(i).getScore()<faceScoreThreshold)
				{
					continue;
				}
				if(faces.get(i).getRect().width()<faceWidthThreshold)
				{
					continue;
				}
				faceCnt1++;
    			if(((faces.get(i).getRect().width()>widthMax)&&(faces.get(i).getRect().width()>=faceWidthThreshold)))
				{
    				widthMax=faces.get(i).getRect().width();
    				idxMax=i;
				}
			}
			if(idxMax>=0)
			{
				mipsFaceFeature faceFeature=new mipsFaceFeature(null,faces.get(idxMax).getRect());
				faceFeature.mScore=faces.get(idxMax).getScore();
				faceFeature.ID=faces.get(idxMax).getId();
				faceFeature.mYaw=faces.get(idxMax).getYaw();
				faceFeature.mPitch=faces.get(idxMax).getPitch();
				faceFeature.mRoll=faces.get(idxMax).getRoll();
				
				// A feature is extracted only when the last argument is 0; any other value returns
				// the position and pose with a null feature.
				if(faceCnt==0)
				{
					featureLock.lock();
					try {
						List<PointF> listPt=faces.get(idxMax).getPointsArray();
						StPointF[] arrPt=new StPointF[listPt.size()];
						
						for(int i=0;i<listPt.size();i++)
						{
							arrPt[i]=new StPointF(listPt.get(i).x,listPt.get(i).y);
						}
						Rect rect=faces.get(idxMax).getRect();
						StRect faceRect=new StRect(rect.left,rect.top,rect.right,rect.bottom);
						StFace face=new StFace(faceRect,arrPt,faces.get(idxMax).getScore(),faces.get(idxMax).getYaw(),faces.get(idxMax).getPitch(),faces.get(idxMax).getRoll(),faces.get(idxMax).getEyeDist(),faces.get(idxMax).getId());
						StFaceFeature sstfeature=verify.getFeature(bufSrc, StImageFormat.ST_PIX_FMT_NV21, dwWidth, dwHeight, dwWidth, face);
						if(sstfeature!=null)
						{
							feature=sstfeature.getByteFeature();
							// The optional crop is cut from cropFrame, the last frame copied by
							// mipsDetectOneFrame, using bufferWidth and bufferHeight, not from
							// bufSrc.
							if(idCropEnabled==1)
							{
								Rect rect1=new Rect();
								rect1.top=faces.get(idxMax).getRect().top-cropBorderWidth/2<0?0:faces.get(idxMax).getRect().top-cropBorderWidth/2;
								rect1.left=faces.get(idxMax).getRect().left-cropBorderWidth/2<0?0:faces.get(idxMax).getRect().left-cropBorderWidth/2;
								rect1.bottom=faces.get(idxMax).getRect().bottom+cropBorderWidth/2>bufferHeight?bufferHeight:faces.get(idxMax).getRect().bottom+cropBorderWidth/2;
								rect1.right=faces.get(idxMax).getRect().right+cropBorderWidth/2>bufferWidth?bufferWidth:faces.get(idxMax).getRect().right+cropBorderWidth/2;
							    faceFeature.mBitmapFace=crop_face(cropFrame,rect1,bufferWidth,bufferHeight);
							}
							sstfeature.recycle();
							sstfeature=null;
						}
					} catch (StFaceException e) {
						Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
					}
					featureLock.unlock();
					faceFeature.mfaceFeature=feature;
				}
				return faceFeature;
			}
		}
		if(faces!=null)
			faces.clear();
        return mFaceFeature;
    }

    /**
     * Detector-based variant that leaves the tracker untouched. Faces must pass
     * verifyScoreThreshold and faceWidthThreshold, and the widest chosen face must also reach
     * vipFaceWidthThreshold. Returns null when none does.
     */
    @Override
    public mipsFaceFeature mipsGetFeature(byte[] bufSrc, int dwWidth, int dwHeight) {
        StFace[] faces=null;
        mipsFaceFeature mFaceFeature=null;
        if (bufSrc == null)
            return null;

        byte[] feature=null;
		int idxMax=-1;
        detectLock.lock();
        try {
			faces=detector.detect(bufSrc, StImageFormat.ST_PIX_FMT_NV21, dwWidth, dwHeight, dwWidth, trackOrientation);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "mipsGetFeature: detector.detect failed");
		}
    	detectLock.unlock();
		
		if(faces!=null&&faces.length>0)
		{
			int faceCnt=0;
			int widthMax=0;
			for(int i=0;i<faces.length;i++)
			{
				if(faces[i].getScore()<verifyScoreThreshold)
				{
					continue;
				}
				if(faces[i].getFaceRect().right-faces[i].getFaceRect().left<faceWidthThreshold)
				{
					continue;
				}
				faceCnt++;
    			if(((faces[i].getFaceRect().right-faces[i].getFaceRect().left>widthMax)&&(faces[i].getFaceRect().right-faces[i].getFaceRect().left>=vipFaceWidthThreshold)))
				{
    				widthMax=faces[i].getFaceRect().right-faces[i].getFaceRect().left;
    				idxMax=i;
				}
			}
			
			if(idxMax>=0)
			{
				featureLock.lock();
				try {
					StFaceFeature sstfeature=verify.getFeature(bufSrc, StImageFormat.ST_PIX_FMT_NV21, dwWidth, dwHeight, dwWidth, faces[idxMax]);
					if(sstfeature!=null)
					{
						feature=sstfeature.getByteFeature();
						sstfeature.recycle();
						sstfeature=null;
					}
				} catch (StFaceException e) {
					Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
				}
				featureLock.unlock();
				// The result is built even when extraction failed, in which case its feature bytes
				// are null.
				mFaceFeature=new mipsFaceFeature(feature,new Rect(faces[idxMax].getFaceRect().left,faces[idxMax].getFaceRect().top,faces[idxMax].getFaceRect().right,faces[idxMax].getFaceRect().bottom));
				mFaceFeature.mScore=faces[idxMax].getScore();
				mFaceFeature.ID=faces[idxMax].getId();
				mFaceFeature.mYaw=faces[idxMax].getYaw();
				mFaceFeature.mPitch=faces[idxMax].getPitch();
				mFaceFeature.mRoll=faces[idxMax].getRoll();
				
				if(idCropEnabled==1)
				{
					Rect rect1=new Rect();
					rect1.top=faces[idxMax].getFaceRect().top-cropBorderWidth/2<0?0:faces[idxMax].getFaceRect().top-cropBorderWidth/2;
					rect1.left=faces[idxMax].getFaceRect().left-cropBorderWidth/2<0?0:faces[idxMax].getFaceRect().left-cropBorderWidth/2;
					rect1.bottom=faces[idxMax].getFaceRect().bottom+cropBorderWidth/2>bufferHeight?bufferHeight:faces[idxMax].getFaceRect().bottom+cropBorderWidth/2;
					rect1.right=faces[idxMax].getFaceRect().right+cropBorderWidth/2>bufferWidth?bufferWidth:faces[idxMax].getFaceRect().right+cropBorderWidth/2;
				    mFaceFeature.mBitmapFace=crop_face(cropFrame,rect1,bufferWidth,bufferHeight);
				}
				return mFaceFeature;
			}
			return null;
		}
        return null;
    }

	/**
	 * Checks an image file for enrolment quality. It succeeds only when exactly one face reaches
	 * verifyScoreThreshold and returns that face's position and pose without a feature. For
	 * example, scores 0.9 and 0.8 with threshold 0.7 give two passing faces and null.
	 */
	public mipsFaceFeature verifyVipImage(String imagePath){
		
        StFace[] faces=null;
        
        long startTime=System.currentTimeMillis();
        if (imagePath == null)
        {
            Log.i(TAG,"imagePath is null");
            return null;
        }
        
        Bitmap sourceBitmapFace=BitmapFactory.decodeFile(imagePath);
        
        if (sourceBitmapFace == null)
        {
            Log.i(TAG,"sourceBitmapFace == null "+imageIndex);
            return null;
        }
        detectLock.lock();
        try {
			faces=detector.detect(sourceBitmapFace, 1);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "verifyVipImage: detector.detect failed");
		}
    	detectLock.unlock();
    	
		if(faces==null)
		{
			Log.i(TAG,"faces == null " +imageIndex);
			return null;
		}
		if(faces.length<=0)
		{
			Log.i(TAG,"faces.length <= 0 " +imageIndex);
			return null;
		}
		float fMaxScore=0.001f;
		int faceVerifyPassCnt=0;
		int detectIndex=-1;
		for(int i=0;i<faces.length;i++)
		{
			Log.i(TAG,"faces.mScore "+faces[i].getScore());
			if(faces[i].getScore()<verifyScoreThreshold)
			{
				continue;
			}
			faces[i].getScore();
			faceVerifyPassCnt++;
			detectIndex=i;
		}
	    if(faceVerifyPassCnt!=1||detectIndex<0)
	    {
	    	Log.i(TAG,"faceVerifyPassCnt: "+faceVerifyPassCnt);
	    	return null;
	    }
	    
		mipsFaceFeature mipsFaceFeatureObj=new mipsFaceFeature(null,new Rect(faces[detectIndex].getFaceRect().left,faces[detectIndex].getFaceRect().top,faces[detectIndex].getFaceRect().right,faces[detectIndex].getFaceRect().bottom));
	     mipsFaceFeatureObj.mScore=faces[detectIndex].getScore();
	     mipsFaceFeatureObj.ID=faces[detectIndex].getId();
	     mipsFaceFeatureObj.mYaw=faces[detectIndex].getYaw();
	     mipsFaceFeatureObj.mPitch=faces[detectIndex].getPitch();
	     mipsFaceFeatureObj.mRoll=faces[detectIndex].getRoll();
	    
	    long endTime=System.currentTimeMillis();
	     Log.d("sdkTiming","verify vip image quanlity take time in sdk:"+(endTime-startTime));
	    
	    return mipsFaceFeatureObj;
	}

	/**
	 * Reports every detected face with score, pose, width and image size, without filtering by
	 * score. resultCode is -7 when no face is found and 0 once any face is listed.
	 */
	@Override
	public mipsFaceVerifyInfo verifyVipImage(Bitmap sourceBitmapFace){
		
        if (sourceBitmapFace == null)
        {
            Log.i(TAG,"sourceBitmapFace == null "+imageIndex);
            return null;
        }
        StFace[] faces=null;
        mipsFaceVerifyInfo mFaceInfo=new mipsFaceVerifyInfo();
        detectLock.lock();
        try {
			faces=detector.detect(sourceBitmapFace, 1);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "verifyVipImage: detector.detect failed");
		}
    	detectLock.unlock();
    	
		if(faces!=null&&faces.length>0)
		{
    		mFaceInfo.infoList=new ArrayList<mipsFaceDetailedInfo>();
			for(int i=0;i<faces.length;i++)
			{
				Log.i(TAG,"faces.mScore "+faces[i].getScore());
				if((mFaceInfo.infoList==null)||(faces[i]==null))
				{
					continue;
				}
				StRect rect=faces[i].getFaceRect();
				if(rect==null)
				{
					continue;
				}
				mipsFaceDetailedInfo mipsFaceDetailedInfoObj=new mipsFaceDetailedInfo(faces[i].getScore(),faces[i].getYaw(),faces[i].getPitch(),faces[i].getRoll(),rect.right-rect.left,sourceBitmapFace.getWidth(),sourceBitmapFace.getHeight(),0,new Rect(rect.left,rect.top,rect.right,rect.bottom));
				mFaceInfo.infoList.add(mipsFaceDetailedInfoObj);
				mFaceInfo.resultCode=0;
				// Ends as the total number of faces found, including any skipped for a missing
				// rectangle.
				mFaceInfo.faceCnt=i+1;
			}
    		return mFaceInfo;

		}else
		{
			Log.i(TAG,"faces == null or faces length is <= 0");
    		mFaceInfo.resultCode=-7;
			return mFaceInfo;
		}
	}

	/**
	 * Extracts the feature of the widest face in a bitmap. With skipQualityCheck true the score
	 * and faceWidthThreshold checks are skipped, but the chosen face must still be at least
	 * picFaceWidthThreshold wide.
	 */
	@Override
	public mipsFaceFeature mipsGetFeature(Bitmap sourceBitmapFace, boolean skipQualityCheck) {
		StFace[] faces=null;
		if(sourceBitmapFace==null)
			return null;
		byte[] feature=null;
		detectLock.lock();
		try {
			faces=detector.detect(sourceBitmapFace, 1);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "mipsGetFeature: detector.detect failed");
		}
		detectLock.unlock();
		if(faces!=null&&faces.length>0)
		{
			int faceCnt=0;
			int idxMax=-1;
			int widthMax=0;
			for(int i=0;i<faces.length;i++)
			{
				// Operator precedence makes this skipQualityCheck OR (score check AND width
				// check).
				if(skipQualityCheck||faces[i].getScore()>=verifyScoreThreshold&&faces[i].getFaceRect().right-faces[i].getFaceRect().left>=faceWidthThreshold)
				{
					faceCnt++;
					if(faces[i].getFaceRect().right-faces[i].getFaceRect().left>widthMax&&faces[i].getFaceRect().right-faces[i].getFaceRect().left>=picFaceWidthThreshold)
					{
						widthMax=faces[i].getFaceRect().right-faces[i].getFaceRect().left;
						idxMax=i;
					}
				}
			}
			if(idxMax>=0)
			{
				featureLock.lock();
				try {
					StFaceFeature sstfeature=verify.getFeature(sourceBitmapFace, faces[idxMax]);
					if(sstfeature!=null)
					{
						feature=sstfeature.getByteFeature();
						sstfeature.recycle();
						sstfeature=null;
					}
				} catch (StFaceException e) {
					Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
				}
				featureLock.unlock();
				mipsFaceFeature mFaceFeature=new mipsFaceFeature(feature,new Rect(faces[idxMax].getFaceRect().left,faces[idxMax].getFaceRect().top,faces[idxMax].getFaceRect().right,faces[idxMax].getFaceRect().bottom));
				mFaceFeature.mScore=faces[idxMax].getScore();
				mFaceFeature.ID=faces[idxMax].getId();
				mFaceFeature.mYaw=faces[idxMax].getYaw();
				mFaceFeature.mPitch=faces[idxMax].getPitch();
				mFaceFeature.mRoll=faces[idxMax].getRoll();
				if(idCropEnabled==1)
				{
					Rect rect1=new Rect();
					rect1.top=faces[idxMax].getFaceRect().top-cropBorderWidth/2<0?0:faces[idxMax].getFaceRect().top-cropBorderWidth/2;
					rect1.left=faces[idxMax].getFaceRect().left-cropBorderWidth/2<0?0:faces[idxMax].getFaceRect().left-cropBorderWidth/2;
					rect1.bottom=faces[idxMax].getFaceRect().bottom+cropBorderWidth/2>bufferHeight?bufferHeight:faces[idxMax].getFaceRect().bottom+cropBorderWidth/2;
					rect1.right=faces[idxMax].getFaceRect().right+cropBorderWidth/2>bufferWidth?bufferWidth:faces[idxMax].getFaceRect().right+cropBorderWidth/2;
					mFaceFeature.mBitmapFace=crop_face(cropFrame,rect1,bufferWidth,bufferHeight);
				}
				return mFaceFeature;
			}
			return null;
		}
		return null;
	}

	/**
	 * Same as the variant above with the quality checks always applied.
	 */
	@Override
	public mipsFaceFeature mipsGetFeature(Bitmap sourceBitmapFace) {
		StFace[] faces=null;
		if(sourceBitmapFace==null)
			return null;
		byte[] feature=null;
		detectLock.lock();
		try {
			faces=detector.detect(sourceBitmapFace, 1);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "mipsGetFeature: detector.detect failed");
		}
		detectLock.unlock();
		if(faces!=null&&faces.length>0)
		{
			int faceCnt=0;
			int idxMax=-1;
			int widthMax=0;
			for(int i=0;i<faces.length;i++)
			{
				if(faces[i].getScore()>=verifyScoreThreshold&&faces[i].getFaceRect().right-faces[i].getFaceRect().left>=faceWidthThreshold)
				{
					faceCnt++;
					if(faces[i].getFaceRect().right-faces[i].getFaceRect().left>widthMax&&faces[i].getFaceRect().right-faces[i].getFaceRect().left>=picFaceWidthThreshold)
					{
						widthMax=faces[i].getFaceRect().right-faces[i].getFaceRect().left;
						idxMax=i;
					}
				}
			}
			if(idxMax>=0)
			{
				featureLock.lock();
				try {
					StFaceFeature sstfeature=verify.getFeature(sourceBitmapFace, faces[idxMax]);
					if(sstfeature!=null)
					{
						feature=sstfeature.getByteFeature();
						sstfeature.recycle();
						sstfeature=null;
					}
				} catch (StFaceException e) {
					Log.d(TAG, "mipsGetFeature: verify.getFeature" + e.getLocalizedMessage());
				}
				featureLock.unlock();
				mipsFaceFeature mFaceFeature=new mipsFaceFeature(feature,new Rect(faces[idxMax].getFaceRect().left,faces[idxMax].getFaceRect().top,faces[idxMax].getFaceRect().right,faces[idxMax].getFaceRect().bottom));
				mFaceFeature.mScore=faces[idxMax].getScore();
				mFaceFeature.ID=faces[idxMax].getId();
				mFaceFeature.mYaw=faces[idxMax].getYaw();
				mFaceFeature.mPitch=faces[idxMax].getPitch();
				mFaceFeature.mRoll=faces[idxMax].getRoll();
				if(idCropEnabled==1)
				{
					Rect rect1=new Rect();
					rect1.top=faces[idxMax].getFaceRect().top-cropBorderWidth/2<0?0:faces[idxMax].getFaceRect().top-cropBorderWidth/2;
					rect1.left=faces[idxMax].getFaceRect().left-cropBorderWidth/2<0?0:faces[idxMax].getFaceRect().left-cropBorderWidth/2;
					rect1.bottom=faces[idxMax].getFaceRect().bottom+cropBorderWidth/2>bufferHeight?bufferHeight:faces[idxMax].getFaceRect().bottom+cropBorderWidth/2;
					rect1.right=faces[idxMax].getFaceRect().right+cropBorderWidth/2>bufferWidth?bufferWidth:faces[idxMax].getFaceRect().right+cropBorderWidth/2;
					mFaceFeature.mBitmapFace=crop_face(cropFrame,rect1,bufferWidth,bufferHeight);
				}
				return mFaceFeature;
			}
			return null;
		}
		return null;
	}

	/**
	 * Compares two feature byte arrays with the verify model. Returns 0.0001 when either array is
	 * null or the comparison throws, which stays below any usual similarity threshold.
	 */
	private float compareFeatures(byte[] featureA, byte[] featureB) {
		if(featureA!=null&&featureB!=null)
		{
			StFaceFeature stFeatureA=new StFaceFeature(featureA);
			StFaceFeature stFeatureB=new StFaceFeature(featureB);
			float score=0.0001f;
			featureLock.lock();
			try {
				score=verify.compareFeature(stFeatureA, stFeatureB);
				stFeatureA.recycle();
				stFeatureB.recycle();
			} catch (StFaceException e) {
				Log.d(TAG, "mipsCompareFeature: verify.compareFeature" + e.getLocalizedMessage());
			}
			featureLock.unlock();
			return score;
		}
		return 0.0001f;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void mipsVerifyInit() {
	}

	/**
	 * Returns the matched user id, -1 for a null frame, -2 when no face yields a result, or -3
	 * when nothing reaches similarityThreshold. A face whose extraction failed also ends at -3.
	 */
	@Override
	public int mipsVerifyInFaceDB(byte[] bufSrc, int dwWidth, int dwHeight) {
		if(bufSrc==null)
			return -1;
		mipsFaceFeature mFaceFeature=mipsGetFeature(bufSrc, dwWidth, dwHeight);
		if(mFaceFeature==null)
			return -2;
		featureLock.lock();
		SearchResult sr=searchByBytes(mFaceFeature.mfaceFeature);
		featureLock.unlock();
		if(sr!=null&&sr.score>=similarityThreshold)
			return sr.userID;
		return -3;
	}

	/**
	 * Same codes as the frame variant, with -2 meaning the given result has no feature bytes.
	 */
	@Override
	public int mipsVerifyInFaceDB(mipsFaceFeature mFaceFeature) {
		if(mFaceFeature==null)
			return -1;
		if(mFaceFeature.mfaceFeature==null)
			return -2;
		featureLock.lock();
		SearchResult sr=searchByBytes(mFaceFeature.mfaceFeature);
		featureLock.unlock();
		if(sr!=null&&sr.score>=similarityThreshold)
			return sr.userID;
		return -3;
	}

	/**
	 * Returns 1 when the frame face and the ID photo face reach similarityThreshold and the
	 * valid-state check passes, 0 when they do not, and -1, -2 or -3 for missing input or a
	 * missing face.
	 */
	@Override
	public int mipsVerifyID(byte[] bufSrc, int dwWidth, int dwHeight, Bitmap bitmapID) {
		boolean validState=true;
		if(bufSrc==null||bitmapID==null)
			return -1;
		if(validStateNeeded==0)
			validState=FileUtil.getValidState();
		mipsFaceFeature frameFeature=mipsGetFeature(bufSrc, dwWidth, dwHeight);
		if(frameFeature==null)
			return -2;
		mipsFaceFeature idFeature=mipsGetFeature(bitmapID);
		if(idFeature==null)
			return -3;
		if(compareFeatures(frameFeature.mfaceFeature, idFeature.mfaceFeature)>=similarityThreshold&&validState)
			return 1;
		return 0;
	}

	/**
	 * The detection variants without a track id do nothing and return 0.
	 */
	@Override
	public int mipsDetectOneFrame(byte[] frame, int width, int height) {
		return 0;
	}

	@Override
	public int mipsDetectOneFrame(byte[] frame, int width, int height, byte[] irFrame, int irWidth, int irHeight, int selectedTrackID) {
		return 0;
	}

	@Override
	public int mipsDetectOneFrame(byte[] frame, int width, int height, byte[] irFrame, int irWidth, int irHeight) {
		return 0;
	}

	/**
	 * Returns the similarity score, or -1.0 when either side or its feature bytes is missing.
	 */
	@Override
	public float mipsVerifyID(mipsFaceFeature featureA, mipsFaceFeature featureB) {
		if(featureA!=null&&featureA.mfaceFeature!=null&&featureB!=null&&featureB.mfaceFeature!=null)
			return compareFeatures(featureA.mfaceFeature, featureB.mfaceFeature);
		return -1.0f;
	}

	/**
	 * Mode 1 loads features from the database file through FaceSearchDBManager; any other mode
	 * starts an empty in-memory list. Returns 1 when the file already existed, 0 otherwise, and -1
	 * when the load gave null.
	 */
	@Override
	public int initFaceDB(Context context, String fileNameFaceDB,String fileNameFaceDBKey,int modeVAL) {
    	int dbFlag=0;
    	dbMode=modeVAL;
    	if(modeVAL==1)
    	{
    		if(FileUtil.fileIsExists(fileNameFaceDB))
    		{
    			dbFlag=1;
    		}
    		
    		featureItems=FaceSearchDBManager.getInstance(context, fileNameFaceDB).getAllFeatureInfos();
    		faceDbPath=fileNameFaceDB;
    	}else
    		featureItems=new ArrayList<FeatureInfoItem>();
		if(featureItems==null)
		{
			return -1;
		}else
			return dbFlag;
	}

	/**
	 * Only checks that the verify model exists; nothing is written.
	 */
	@Override
	public int saveFaceDB(String fileName) {
		if(verify== null)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * In mode 1 the stored records are removed too. In both modes the native features are recycled
	 * and the list is emptied under featureLock.
	 */
	@Override
	public int deleteAllFaceFrDB(Context context) {
		featureLock.lock();
		if(dbMode==1)
		{
			FaceSearchDBManager.getInstance(context, faceDbPath).removeAllFeatureInfo();
			clearFeatures();
		}else
		{
			clearFeatures();
		}
		featureLock.unlock();
		return 0;
	}

	/**
	 * Copies a file in 1444-byte chunks when the source exists; any exception is printed and
	 * swallowed.
	 */
	private void copyFile(String srcPath, String dstPath) {
		try {
			int byteSum=0;
			int unused=0;
			if(new File(srcPath).exists())
			{
				InputStream in=new FileInputStream(srcPath);
				FileOutputStream out=new FileOutputStream(dstPath);
				byte[] buffer=new byte[1444];
				int read;
				while((read=in.read(buffer))!=-1)
				{
					byteSum+=read;
					out.write(buffer, 0, read);
				}
				in.close();
			}
		} catch (Exception e) {
			System.out.println("\u590d\u5236\u5355\u4e2a\u6587\u4ef6\u64cd\u4f5c\u51fa\u9519");
			e.printStackTrace();
		}
	}

	/**
	 * Removes every entry with this user id. In mode 1 the stored record is removed first. Returns
	 * 0 if at least one in-memory entry was removed, otherwise -1.
	 */
	@Override
	public int deleteOneFaceFrDB(Context context, int userID) {
		if(verify==null)
		{
			Log.i(TAG,"verify is null");
			return -1;
		}
		featureLock.lock();
		if(userID<0)
		{
			featureLock.unlock();
			return -1;
		}
		if(dbMode==1)
		{
			FaceSearchDBManager.getInstance(context, faceDbPath).removeFeatureInfo(userID);
		}
		int result=-1;
		int size=featureItems.size();
		// Each pass removes one match, so two entries with user id 7 are both removed in two
		// passes, and the loop stops at the first miss.
		for(int i=0;i<size;i++)
		{
			int index=findFeatureIndex(userID);
			if(index<0)
				break;
			result=0;
			featureItems.remove(index);
		}
		featureLock.unlock();
		return result>=0?0:-1;
	}

	/**
	 * Picks the best enrolment image among the first fileCnt paths. An image counts only with
	 * exactly one face reaching verifyScoreThreshold and within the picture pose and width limits.
	 * Returns the index of the counting image whose face scores highest, or -1.
	 */
	@Override
	public int verifyVipImage(String[] imagePath,int fileCnt){
		
        float fMaxScore=0.000001f;
        StFace[] faces=null;
        int idxMax=-1;
        if (imagePath == null)
        {
            Log.i(TAG,"imagePath is null");
            return -1;
        }
        if(detector==null)
        {
            Log.i(TAG,"detector is null");
            return -1;
        }
        int cntFile;
        if(imagePath.length<fileCnt)
        	cntFile=imagePath.length;
        else
        	cntFile=fileCnt;
        
        for(int i=0;i<cntFile;i++)
        {
    		Log.i(TAG,imagePath[i]);
            if (imagePath[i] == null)
            {
                Log.i(TAG,"imagePath["+i+"]=null");
                continue;
            }
            
            Bitmap sourceBitmapFace=BitmapFactory.decodeFile(imagePath[i]);
            
            if (sourceBitmapFace == null)
            {
                Log.i(TAG,"sourceBitmapFace == null "+i);
                continue;
            }
            
            detectLock.lock();
            try {
    			faces=detector.detect(sourceBitmapFace, 1);
    		} catch (StFaceException e) {
    			e.printStackTrace();
    			Log.d(TAG, "verifyVipImage: detector.detect failed");
    		}
        	detectLock.unlock();
        	
        	if(faces==null)
        	{
        		Log.i(TAG,"faces == null " +i);
        		continue;
        	}
        	if(faces.length<=0)
        	{
        		Log.i(TAG,"faces.length <= 0 " +i);
        		continue;
        	}
            int faceVerifyPassCnt=0;
            int detectIndex=-1;
    		float fScoreTmp=0.001f;
    		for(int j=0;j<faces.length;j++)
    		{
    			Log.i(TAG,"faces.mScore "+faces[j].getScore());
    			if(faces[j].getScore()<verifyScoreThreshold)
    			{
    				continue;
    			}
    			fScoreTmp=faces[j].getScore();
    			faceVerifyPassCnt++;
    			detectIndex=j;
    		}
    	    if(faceVerifyPassCnt!=1||detectIndex<0)
    	    {
    	    	Log.i(TAG,"faceVerifyPassCnt: "+faceVerifyPassCnt);
    	    	continue;
    	    }
    	    // Picture pose limits are tighter by default, ten degrees each way, than the video
    	    // limits.
    	    if((faces[detectIndex].getRoll()>picRollMax)||(faces[detectIndex].getRoll()<picRollMin)||(faces[detectIndex].getYaw()>picYawMax)||(faces[detectIndex].getYaw()<picYawMin)||(faces[detectIndex].getPitch()>picPitchMax)||(faces[detectIndex].getPitch()<picPitchMin)||(faces[detectIndex].getFaceRect().right-faces[detectIndex].getFaceRect().left<picFaceWidthThreshold))
    	    	continue;
    		// A strict comparison keeps the earlier image when two scores are equal.
    		if(fMaxScore<fScoreTmp)
    		{
    		    idxMax=i;
    		    fMaxScore=fScoreTmp;
    		}
        }
        
    	return idxMax;
	}

	/**
	 * Enrols the widest face of an image file that passes the picture width, score and pose
	 * limits. Returns 0 on success and distinct negative codes for each failure, for example -15
	 * when no face qualifies and -9 when the feature or store insert fails.
	 */
	@Override
	public int addOneFaceToDB(Context context, mipsFaceVipDB mFaceVipDBitem) {
        int idxMax=-1;
        StFace[] faces=null;
		StFaceFeature feature=null;
        Bitmap sourceBitmapFace=BitmapFactory.decodeFile(mFaceVipDBitem.imagePath);
        Log.i(TAG,"read file:"+mFaceVipDBitem.imagePath);
        if (sourceBitmapFace==null)
        {
            Log.i(TAG,"erro file:"+mFaceVipDBitem.imagePath);
            
            return -1;
        }
        if (detector == null)
        {
            Log.i(TAG,"detector is null");
            return -6;
        }
        if (verify== null)
        {
            Log.i(TAG,"verify is null");
            return -2;
        }
        if (mFaceVipDBitem.idxInFaceDB<0)
        {
            Log.i(TAG,"idxInFaceDB < 0:"+mFaceVipDBitem.idxInFaceDB);
            return -3;
        }
        
        detectLock.lock();
        try {
			faces=detector.detect(sourceBitmapFace, 1);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "verifyVipImage: detector.detect failed");
		}
    	detectLock.unlock();
    	
		if(faces==null)
		{
			Log.i(TAG,"faces == null");
			return -7;
		}
		if(faces.length<=0)
		{
			Log.i(TAG,"faces.length <= 0:"+faces.length);
			return -8;
		}
		int width_tmp=0;
		for(int i=0;i<faces.length;i++)
		{
			if(faces[i].getFaceRect().right-faces[i].getFaceRect().left<picFaceWidthThreshold)
			{
				continue;
			}
			if(faces[i].getScore()<verifyScoreThreshold)
			{
				continue;
			}
			if((faces[i].getRoll()>picRollMax)||(faces[i].getRoll()<picRollMin)||(faces[i].getYaw()>picYawMax)||(faces[i].getYaw()<picYawMin)||(faces[i].getPitch()>picPitchMax)||(faces[i].getPitch()<picPitchMin))
	    		continue;
			if(faces[i].getFaceRect().right-faces[i].getFaceRect().left>width_tmp)
			{
				width_tmp=faces[i].getFaceRect().right-faces[i].getFaceRect().left;
				idxMax=i;
			}
		}
		if(idxMax<0)
		{
			Log.i(TAG,"addOneFaceToDB erro: idx < 0");
			return -15;
		}
		boolean addFaceFlag=false;
		featureLock.lock();
		try {
			feature=verify.getFeature(sourceBitmapFace, faces[idxMax]);
			if(feature!=null)
			{
				FeatureInfoItem featureItem=new FeatureInfoItem(mFaceVipDBitem.idxInFaceDB,feature.getByteFeature());
				// In mode 1 the entry goes to the persistent store and to the in-memory list;
				// otherwise only to the list.
				if(dbMode==1)
				{
					addFaceFlag=FaceSearchDBManager.getInstance(context, faceDbPath).insertFeatureInfos(featureItem, 1);
					featureItems.add(featureItem);
				}else
				{
					addFaceFlag=true;
					featureItems.add(featureItem);
				}
			}
        	
		} catch (StFaceException e) {
			Log.d(TAG, "addOneFaceToDB: verify.getFeature :"+e.getLocalizedMessage());
		}
		featureLock.unlock();
		// The native feature is recycled after its bytes were copied into the entry.
		if(feature!=null)
			feature.recycle();
		return addFaceFlag==true?0:-9;
	}
	
	/**
	 * Enrols feature bytes produced earlier, such as by mipsGetFeature, under the given database
	 * index, with the same storage rules as the image variant.
	 */
	@Override
	public int addOneFaceToDB(Context context, byte[] feature, int idxInFaceDB) {
    	if (verify== null)
        {
            Log.i(TAG,"verify is null");
            return -2;
        }
        if (feature == null)
        {
            Log.i(TAG,"feature is null");
            
            return -1;
        }
        if (idxInFaceDB<0)
        {
            Log.i(TAG,"idxInFaceDB < 0:"+idxInFaceDB);
            return -3;
        }
        
        featureLock.lock();
        boolean addFaceFlag=false;
        FeatureInfoItem featureItem=new FeatureInfoItem(idxInFaceDB,feature);
        if(dbMode==1)
        {
        	addFaceFlag=FaceSearchDBManager.getInstance(context, faceDbPath).insertFeatureInfos(featureItem, 1);
        	featureItems.add(featureItem); 
        }
        else
        {
        	addFaceFlag=true;
        	featureItems.add(featureItem);
        }
        featureLock.unlock();
        
		return addFaceFlag==true?0:-9;
	}
	/**
	 * Returns the live slot array itself, so entries may change or become null while the caller
	 * reads them.
	 */
	@Override
	public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
		return faceTracks;
	}

	@Override
	public int mipsGetFaceCnt() {
		return faceCount;
	}

	@Override
	public int mipsGetDbFaceCnt() {
		return featureItems.size();
	}

	@Override
	public Bitmap[] mipsGetFaceBitmap() {
		return faceBitmaps;
	}
	
	/**
	 * Sets a symmetric range: 20 gives -20 to 20 degrees.
	 */
	@Override
	public void mipsSetRollAngle(float fMax) {
		rollMax=fMax;
		rollMin=-fMax;
	}
	
	@Override
	public float mipsGetRollAngle() {
		return rollMax;
	}

	@Override
	public void mipsSetYawAngle(float fMax) {
		yawMax=fMax;
		yawMin=-fMax;
	}
	
	@Override
	public float mipsGetYawAngle() {
		return yawMax;
	}
	
	@Override
	public void mipsSetPitchAngle(float fMax) {
		pitchMax=fMax;
		pitchMin=-fMax;
	}
	
	@Override
	public float mipsGetPitchAngle() {
		return pitchMax;
	}
	
	@Override
	public void mipsSetFaceScoreThrehold(float fMin) {
		faceScoreThreshold=fMin;
	}
	@Override
	public float mipsGetFaceScoreThrehold() {
		return faceScoreThreshold;
	}
	
	@Override
	public void mipsSetSimilarityThrehold(float fMin) {
		similarityThreshold=fMin;
	}
	@Override
	public float mipsGetSimilarityThrehold() {
		return similarityThreshold;
	}
	
	@Override
	public void mipsSetVerifyScoreThrehold(float fMin) {
		verifyScoreThreshold=fMin;
	}
	@Override
	public float mipsGetVerifyScoreThrehold() {
		return verifyScoreThreshold;
	}
	
	/**
	 * Needs the tracker from mipsInit, since trackerHandle is used directly. The default of 4 is
	 * sent to the tracker only through this call.
	 */
	@Override
	public void mipsSetMaxFaceTrackCnt(int maxCnt) {
		trackLock.lock();
		maxFaceTrackCnt=maxCnt;
		faceLibrary.trackSetDetectFaceCntLimit(trackerHandle.getHandle(), maxFaceTrackCnt);
		trackLock.unlock();
	}
	@Override
	public int mipsGetMaxFaceTrackCnt() {
		return maxFaceTrackCnt;
	}
	
	/**
	 * Takes effect from the next mipsDetectOneFrame call, which starts queueing faces for the
	 * database search.
	 */
	@Override
	public void mipsEnableVipFaceVerify(){
		vipVerifyEnabled=1;
	}
	@Override
	public void mipsDisableVipFaceVerify(){
		vipVerifyEnabled=0;
	}
	
	@Override
	public int mipsGetVipFaceVerifyState() {
		return vipVerifyEnabled;
	}
	
	@Override
    public void mipsEnableFaceAttr(){
		faceAttrEnabled=1;
	}
	@Override
	public void mipsDisableFaceAttr(){
		faceAttrEnabled=0;
	}
	
	@Override
	public int mipsGetFaceAttrState() {
		return faceAttrEnabled;
	}
	
	@Override
    public void mipsEnableRefreshFaceRect()
    {
		refreshRect=1;
    }
	
	@Override
    public void mipsDisableRefreshFaceRect()
    {
		refreshRect=0;
    }
	
	@Override
    public void mipsEnableRefreshFaceAttr()
    {
		refreshAttr=1;
    }
	
	@Override
    public void mipssDisableRefreshFaceAttr()
    {
		refreshAttr=0;
    }
	
	@Override
	public int mipsGetRefreshFaceAttrState() {
		return refreshAttr;
	}
	
	@Override
    public void mipsEnableRefreshFaceVIP()
    {
		refreshVip=1;
    }
	
	@Override
    public void mipsDisableRefreshFaceVIP()
    {
		refreshVip=0;
    }
	
	@Override
	public int mipsGetRefreshFaceVIPState() {
		return refreshVip;
	}
	
	/**
	 * Asks the worker to stop and wakes it if it is waiting; it does not wait for the worker to
	 * end.
	 */
	@Override
	public void killTread()
	{
		threadKilled=true;
		if(trackThread!=null)
		{
			synchronized (trackThread) {
				trackThread.notifyAll();
			}
		}
	}
	
	@Override
	public void mipsUninit() {
		killTread();
		try
		{
			// Waits for the worker to end, then destroys the tracker and releases the models.
			// The fields are nulled, so a later mipsInit recreates them.
			if(trackThread!=null)
				trackThread.join();
		}
		catch(InterruptedException e)
		{
			Log.d(TAG, "mipsUninit: latch.await()");
		}
		// The tracker is destroyed under trackLock so a concurrent track call does not use it
		// mid-destruction.
		if(trackerHandle!=null&&trackerHandle.getHandle()!=null)
		{
			trackLock.lock();
			faceLibrary.destroyTracker(trackerHandle.getHandle());
			trackLock.unlock();
		}
		if(attributeModel!=null)
		attributeModel.release();
		if(detector!=null)
			detector.release();
		if(verify!=null)
		verify.release();
		if(featureCache!=null)
			featureCache.recycle();
		trackerHandle=null;
		attributeModel=null;
		detector=null;
		verify=null;
		featureCache=null;
		// The database list is emptied too, so initFaceDB must run again before searching after a
		// re-init.
		if(featureItems!=null)
			clearFeatures();
    }

	@Override
	public void mipsSetFaceWidthThrehold(int width) {
		faceWidthThreshold=width;
	}

	@Override
	public int mipsGetLivenessFaceWidthThrehold() {
		return livenessFaceWidthThreshold;
	}

	@Override
	public void mipsSetLivenessFaceWidthThrehold(int width) {
		livenessFaceWidthThreshold=width;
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
	public int mipsGetFaceWidthThrehold() {
		return faceWidthThreshold;
	}

	@Override
	public void mipsSetVIPDetectFaceWidthThrehold(int width) {
		vipFaceWidthThreshold=width;
	}

	@Override
	public int mipsGetVIPDetectFaceWidthThrehold() {
		return vipFaceWidthThreshold;
	}

	@Override
	public void capturePictures(String path) {
	}

	@Override
	public void mipsEnableFaceFeature() {
	}

	@Override
	public void mipsSetPicFaceWidthThrehold(int width) {
		picFaceWidthThreshold=width;
	}

	@Override
	public int mipsGetPicFaceWidthThrehold() {
		return picFaceWidthThreshold;
	}

	/**
	 * Returns the device information from Auth followed by a newline, or null when Auth throws.
	 */
	public static String mipsGetDeviceInfo(Context context) {
		String info=null;
		try {
			info=Auth.mipsGetDeviceInfo()+"\n";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Copies the attribute scores and a rectangle into a stand-alone track for image results.
	 * Unlike updateAttribute, it applies no age adjustment and sets no flags.
	 */
	private int fillTrackAttribute(mipsFaceInfoTrack track, StAttributeResult fDetectAttribute, Rect rect) {
		if(track==null)
		{
			Log.i(TAG,"update_face_rect: null");
			return -1;
		}
		track.age=fDetectAttribute.getAge();
		track.isMale=fDetectAttribute.getGenderMaleScore();
		track.attrActive=fDetectAttribute.getAttrActive();
		track.isEyeGlass=fDetectAttribute.getEyeGlassScore();
		track.isSunGlass=fDetectAttribute.getSunGlassScore();
		track.isSmile=fDetectAttribute.getSmileScore();
		track.isMask=fDetectAttribute.getMaskScore();
		track.race=fDetectAttribute.getRace();
		track.isEyeOpen=fDetectAttribute.getEyeOpenScore();
		track.isMoutnOpen=fDetectAttribute.getMouthOpenScore();
		track.isBeard=fDetectAttribute.getBeardScore();
		track.isAngry=fDetectAttribute.getAngryScore();
		track.isCalm=fDetectAttribute.getCalmScore();
		track.isConfused=fDetectAttribute.getConfusedScore();
		track.isDisgust=fDetectAttribute.getDisgustScore();
		track.isHappy=fDetectAttribute.getHappyScore();
		track.isSad=fDetectAttribute.getSadScore();
		track.isScared=fDetectAttribute.getScaredScore();
		track.isSuprised=fDetectAttribute.getSurprisedScore();
		track.isSquint=fDetectAttribute.getSquintScore();
		track.isScream=fDetectAttribute.getScreamScore();
		track.faceRect.top=rect.top;
		track.faceRect.bottom=rect.bottom;
		track.faceRect.left=rect.left;
		track.faceRect.right=rect.right;
		return 0;
	}

	/**
	 * Runs the attribute model on every bitmap face that passes the verify score, face width and
	 * video pose limits. Returns null when no detector, image or face is available, otherwise a
	 * list with one track per face analysed.
	 */
	@Override
	public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap sourceBitmapFace) {
		List<mipsFaceInfoTrack> list=new ArrayList<mipsFaceInfoTrack>();
		StFace[] faces=null;
		if(detector==null)
		{
			Log.i(TAG,"detector is null");
			return null;
		}
		if(sourceBitmapFace==null)
		{
			Log.i(TAG,"sourceBitmapFace == null "+imageIndex);
			return null;
		}
		detectLock.lock();
		try {
			faces=detector.detect(sourceBitmapFace, 1);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "mipsImageAttribute: detector.detect failed");
		}
		detectLock.unlock();
		if(faces==null)
		{
			Log.i(TAG,"faces == null "+imageIndex);
			return null;
		}
		if(faces.length<=0)
		{
			Log.i(TAG,"faces.length <= 0 "+imageIndex);
			return null;
		}
		for(int i=0;i<faces.length;i++)
		{
			if(faces[i].getScore()<verifyScoreThreshold||faces[i].getFaceRect().right-faces[i].getFaceRect().left<faceWidthThreshold
					||faces[i].getRoll()>rollMax||faces[i].getRoll()<rollMin||faces[i].getYaw()>yawMax
					||faces[i].getYaw()<yawMin||faces[i].getPitch()>pitchMax||faces[i].getPitch()<pitchMin)
				continue;
			attributeLock.lock();
			try {
				attributeResult=attributeModel.attribute(sourceBitmapFace, faces[i]);
			} catch (StFaceException e) {
				e.printStackTrace();
			}
			attributeLock.unlock();
			if(attributeResult!=null)
			{
				// Image results use track id -1 because they belong to no tracked face.
				mipsFaceInfoTrack track=new mipsFaceInfoTrack(-1,-1,0);
				fillTrackAttribute(track, attributeResult, new Rect(faces[i].getFaceRect().left,faces[i].getFaceRect().top,faces[i].getFaceRect().right,faces[i].getFaceRect().bottom));
				list.add(track);
			}
		}
		return list;
	}

	/**
	 * Same as the bitmap variant for an NV21 buffer, using the current tracking orientation.
	 */
	@Override
	public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] bufSrc, int dwWidth, int dwHeight) {
		List<mipsFaceInfoTrack> list=new ArrayList<mipsFaceInfoTrack>();
		StFace[] faces=null;
		if(detector==null)
		{
			Log.i(TAG,"detector is null");
			return null;
		}
		if(bufSrc==null)
		{
			Log.i(TAG,"sourceBitmapFace == null "+imageIndex);
			return null;
		}
		detectLock.lock();
		try {
			faces=detector.detect(bufSrc, StImageFormat.ST_PIX_FMT_NV21, dwWidth, dwHeight, dwWidth, trackOrientation);
		} catch (StFaceException e) {
			e.printStackTrace();
			Log.d(TAG, "mipsImageAttribute: detector.detect failed");
		}
		detectLock.unlock();
		if(faces==null)
		{
			Log.i(TAG,"faces == null "+imageIndex);
			return null;
		}
		if(faces.length<=0)
		{
			Log.i(TAG,"faces.length <= 0 "+imageIndex);
			return null;
		}
		for(int i=0;i<faces.length;i++)
		{
			if(faces[i].getScore()<verifyScoreThreshold||faces[i].getFaceRect().right-faces[i].getFaceRect().left<faceWidthThreshold
					||faces[i].getRoll()>rollMax||faces[i].getRoll()<rollMin||faces[i].getYaw()>yawMax
					||faces[i].getYaw()<yawMin||faces[i].getPitch()>pitchMax||faces[i].getPitch()<pitchMin)
				continue;
			attributeLock.lock();
			try {
				attributeResult=attributeModel.attribute(bufSrc, StImageFormat.ST_PIX_FMT_NV21, dwWidth, dwHeight, dwWidth, faces[i]);
			} catch (StFaceException e) {
				e.printStackTrace();
			}
			attributeLock.unlock();
			if(attributeResult!=null)
			{
				mipsFaceInfoTrack track=new mipsFaceInfoTrack(-1,-1,0);
				fillTrackAttribute(track, attributeResult, new Rect(faces[i].getFaceRect().left,faces[i].getFaceRect().top,faces[i].getFaceRect().right,faces[i].getFaceRect().bottom));
				list.add(track);
			}
		}
		return list;
	}

	/**
	 * Orientation setters take effect on the next track, detect or liveness call.
	 */
	@Override
	public void mipsSetTrackLandscape() {
		trackOrientation=1;
	}
	@Override
	public void mipsSetTrackPortrait() {
		trackOrientation=2;
	}
	
	@Override
	public void mipsSetTrackReverseLandscape() {
		trackOrientation=4;
	}
	@Override
	public void mipsSetTrackReversePortrait() {
		trackOrientation=8;
	}

	private void resetAgeAdjust(Context context) {
		ageAdjust=0;
	}

	/**
	 * Configuration setters change only the stored code; it is read the next time startEngines
	 * creates a tracker or detector, such as after mipsUninit.
	 */
	@Override
	public void mipsSetTrackConfig21() {
		trackConfig=1114368;
	}

	@Override
	public void mipsSetTrackConfig106() {
		trackConfig=1114624;
	}

	@Override
	public void mipsSetTrackConfig(int config) {
		trackConfig=config;
	}

	@Override
	public void mipsSetDetectorConfig21() {
		detectorConfig=4352;
	}

	@Override
	public void mipsSetDetectorConfig106() {
		detectorConfig=4608;
	}

	@Override
	public void mipsSetDetectorConfig(int config) {
		detectorConfig=config;
	}
	
	/**
	 * Switches off the extra valid-state condition in mipsVerifyID.
	 */
	private void enableValidState(Context context) {
		validStateNeeded=1;
	}

	/**
	 * Only the context-free getter reflects this flag; the overridden context-free enable and
	 * disable methods do nothing.
	 */
	public void mipsEnableRefreshFaceLiveness(Context context) {
		refreshLiveness=1;
	}

	public void mipssDisableRefreshFaceLiveness() {
		refreshLiveness=0;
	}

	@Override
	public int mipsGetRefreshFaceLivenessState() {
		return refreshLiveness;
	}

	/**
	 * Do nothing; the liveness refresh flag changes only through the methods above.
	 */
	@Override
	public void mipsDisableRefreshFaceLiveness() {
	}

	@Override
	public void mipsEnableRefreshFaceLiveness() {
	}

	/**
	 * Liveness type, count and mode methods are fixed at 0 or do nothing.
	 */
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
	public void mipsSetLivenessType(int type) {
	}

	/**
	 * Sets the symmetric yaw range a face must meet before being queued for the database search.
	 */
	@Override
	public void mipsSetVIPYawAngle(float fMax) {
		vipYawMax=fMax;
		vipYawMin=-fMax;
	}

	@Override
	public void mipsSetVIPRollAngle(float fMax) {
		vipRollMax=fMax;
		vipRollMin=-fMax;
	}

	@Override
	public float mipsGetVIPRollAngle() {
		return vipRollMax;
	}

	@Override
	public float mipsGetVIPYawAngle() {
		return vipYawMax;
	}

	@Override
	public void mipsSetVIPPitchAngle(float fMax) {
		vipPitchMax=fMax;
		vipPitchMin=-fMax;
	}

	@Override
	public float mipsGetVIPPitchAngle() {
		return vipPitchMax;
	}

	/**
	 * Turns liveness queueing on and returns 1; the context is not used.
	 */
	public int mipsEnableFaceLiveness(Context context) {
		livenessEnabled=1;
		return 1;
	}

	@Override
	public void mipsDisableFaceLiveness() {
		livenessEnabled=0;
	}

	@Override
	public int mipsGetFaceLivenessState() {
		return livenessEnabled;
	}

	@Override
	public int mipsEnableFaceLiveness() {
		livenessEnabled=1;
		return 1;
	}

	/**
	 * Returns the feature bytes of the last entry with this user id, without a rectangle, or null
	 * when there is none.
	 */
	@Override
	public mipsFaceFeature mipsGetFeatureFrDB(int userID) {
		mipsFaceFeature mFaceFeature=null;
		if(featureItems==null)
			return null;
		featureLock.lock();
		for(int i=0;i<featureItems.size();i++)
		{
			if(userID==featureItems.get(i).getFeatureUserID())
				mFaceFeature=new mipsFaceFeature(featureItems.get(i).getFeature(),null);
		}
		featureLock.unlock();
		return mFaceFeature;
	}

	/**
	 * Sets the movement limit compared by computeMotion, read as a ratio or as pixels depending on
	 * the ratio mode.
	 */
	@Override
	public void mipsSetFaceMoveRitio_THRESHOLD(float threshold) {
		faceMoveThreshold=threshold;
	}

	@Override
	public float mipsGetFaceMoveRitio_THRESHOLD() {
		return faceMoveThreshold;
	}

	@Override
	public void mipsEnableFaceMoveDetect() {
		faceMoveEnabled=1;
	}

	@Override
	public void mipsDisableFaceMoveDetect() {
		faceMoveEnabled=0;
	}

	@Override
	public int mipsGetFaceMoveDetectState() {
		return faceMoveEnabled;
	}

	@Override
	public void mipsSetFaceMoveDetectRatioMode(int ratioMode) {
		faceMoveRatioMode=ratioMode;
	}

	@Override
	public int mipsGetFaceMoveDetectRatioMode() {
		return faceMoveRatioMode;
	}

	@Override
	public void mipsSetFaceMoveDetectTimer(int timer) {
		faceMoveTimer=timer;
	}

	@Override
	public int mipsGetFaceMoveDetectTimer() {
		return faceMoveTimer;
	}

	/**
	 * A width of 200 pads each side of the crop by 100 pixels before clamping to the frame.
	 */
	@Override
	public void mipsSetIDProCropFaceBorderwidth(int width) {
		cropBorderWidth=width;
	}

	@Override
	public int mipsGetIDProCropFaceBorderwidth() {
		return cropBorderWidth;
	}

	@Override
	public void mipsEnableIDFeatureCropFace() {
		idCropEnabled=1;
	}

	@Override
	public void mipsDisableIDFeatureCropFace() {
		idCropEnabled=0;
	}

	@Override
	public int mipsGetIDFeatureCropFaceState() {
		return idCropEnabled;
	}

	@Override
	public void mipsSetFaceVerifyArea(Rect rect) {
		// A copy is kept, so later changes to the caller's Rect have no effect.
		faceVerifyArea=new Rect(rect);
	}

	@Override
	public Rect mipsGetFaceVerifyArea() {
		return faceVerifyArea;
	}

	@Override
	public void mipsEnableFaceVerifyArea() {
		verifyAreaEnabled=1;
	}

	@Override
	public void mipsDisableFaceVerifyArea() {
		verifyAreaEnabled=0;
	}

	@Override
	public int mipsGetFaceVerifyAreaState() {
		return verifyAreaEnabled;
	}

	/**
	 * Turns on the tracker reset that mipsDetectOneFrame triggers when a face with a liveness
	 * result leaves the verify area.
	 */
	@Override
	public void mipsFaceVerifyAreaAutoReset() {
		verifyAreaAutoReset=1;
	}

	@Override
	public void mipsSetLivenessMode(int livenessMode) {
	}

	@Override
	public int mipsGetLivenessMode() {
		return 0;
	}

	@Override
	public void mipsFaceVerifyAreaManuReset() {
		verifyAreaAutoReset=0;
	}

	/**
	 * Defers the reset: the next mipsDetectOneFrame tracks a blank frame instead of its input.
	 */
	public void mipsResetTrack() {
		trackResetFlag=1;
	}

	/**
	 * Resets at once through doResetTrack.
	 */
	public void mipsResetTrack2() {
		doResetTrack();
	}

	/**
	 * Resets the tracker under trackLock when a tracker handle exists; otherwise it does nothing.
	 */
	public void doResetTrack() {
		if(trackerHandle!=null&&faceLibrary!=null)
		{
			if(trackerHandle.getHandle()==null)
				return;
			trackLock.lock();
			faceLibrary.resetTracker(trackerHandle.getHandle());
			trackLock.unlock();
			return;
		}
	}

	/**
	 * Updates the slot's movement counter and motionless flag by comparing this frame's top-left
	 * corner with the previous one. Always returns -1; callers read the outcome through
	 * getMotionlessFlag.
	 */
	private int computeMotion(int idx) {
		int ires=-1;
		int bMotionless=0;
		trackRwLock.readLock().lock();
		if(idx<0||idx>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.readLock().unlock();
			return -1;
		}
		if(faceTracks[idx]==null||faceTracks[idx].faceRectLastFrame==null||faceTracks[idx].faceRect==null)
		{
			trackRwLock.readLock().unlock();
			return ires;
		}
		
		Rect rectLast=faceTracks[idx].faceRectLastFrame;
		Rect rectCur=faceTracks[idx].faceRect;
		int iDiffTop=Math.abs(rectCur.top-rectLast.top);
		int iDiffLeft=Math.abs(rectCur.left-rectLast.left);
		if(faceMoveRatioMode==0)//按照相对人脸宽高的比例计算移动
		{
			// For example, a 10 pixel shift on a face 200 pixels wide gives a ratio of 0.05.
			float fDiffLeftRatio=(float)iDiffLeft/rectCur.width();
			float fDiffTopRatio=(float)iDiffTop/rectCur.height();
			if((fDiffLeftRatio<faceMoveThreshold)&&(fDiffTopRatio<faceMoveThreshold))
			{
				// The count is compared before it is incremented. Starting from 0 with
				// faceMoveTimer 5, the flag is set on the seventh still update in a row.
				if(faceTracks[idx].moveDetectCnt++>faceMoveTimer)
				{
					faceTracks[idx].flgFaceMotionless=1;
				}
			}else
			{
				faceTracks[idx].moveDetectCnt=0;
				faceTracks[idx].flgFaceMotionless=0;
			}
		}else//计算移动的按照像素来判断,
		{
			// With a threshold of 20, a move of 12 down and 5 across counts as still, while a move
			// of 25 down resets the count and clears the flag.
			if((iDiffTop<faceMoveThreshold)&&(iDiffLeft<faceMoveThreshold))
			{
				if(faceTracks[idx].moveDetectCnt++>faceMoveTimer)
				{
					faceTracks[idx].flgFaceMotionless=1;
				}
			}else
			{
				faceTracks[idx].moveDetectCnt=0;
				faceTracks[idx].flgFaceMotionless=0;
			}
			
		}
		
		trackRwLock.readLock().unlock();
		return ires;
		
	}
	/**
	 * Returns 1 whenever movement detection is off, so the motion condition in mipsDetectOneFrame
	 * then always passes. Otherwise it returns the slot's motionless flag, or -1 for a bad or
	 * empty slot.
	 */
	private int getMotionlessFlag(int idx) {
		int ires=-1;
		boolean bMotionless=false;
		if(faceMoveEnabled==0)
			return 1;
		trackRwLock.readLock().lock();
		if(idx<0||idx>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
		{
			trackRwLock.readLock().unlock();
			return -1;
		}
		if(faceTracks[idx]==null||faceTracks[idx].faceRectLastFrame==null||faceTracks[idx].faceRect==null)
		{
			trackRwLock.readLock().unlock();
			return ires;
		}
		
		ires=faceTracks[idx].flgFaceMotionless;
		
		trackRwLock.readLock().unlock();
		return ires;
		
	}
	/**
	 * Returns 0 only when the verify area is enabled, set and in auto-reset mode, and the face
	 * already has a liveness result but no longer overlaps the area; otherwise -1. A 0 makes
	 * mipsDetectOneFrame schedule a tracker reset.
	 */
	private int checkVerifyArea(int idxInTrackArray, Rect rectFrame) {
		int resultFlg=-1;
		if(verifyAreaEnabled==0||faceVerifyArea==null||verifyAreaAutoReset!=1)
			return resultFlg;
		if(idxInTrackArray<0)
			return -1;
		if(faceTracks[idxInTrackArray]==null)
			return -1;
		trackRwLock.readLock().lock();
		if(faceTracks[idxInTrackArray].flgSetLiveness==1&&(!rectsOverlap(rectFrame,faceVerifyArea)))
			resultFlg=0;
		trackRwLock.readLock().unlock();
		return resultFlg;
	}

	/**
	 * 检查两个框有没有重合。
	 */
	private boolean rectsOverlap(Rect a, Rect b) {
		// Reports no overlap whenever the verify area is disabled.
		if(verifyAreaEnabled==0)
			return false;
		if(b==null||a==null)
			return false;
	    // b 的左上角或右下角在 a 的内部
	    if (a.contains(b.left, b.top) || a.contains(b.right, b.bottom)) {
	      return true;
	    }
	    // a 的左上角或右下角在 b 的内部
	    if (b.contains(a.left, a.top) || b.contains(a.right, a.bottom)) {
	      return true;
	    }
	    return false;

	}

	/**
	 * True when the area is off or unset, or when the face lies fully inside it. A face from 100
	 * to 300 inside an area from 50 to 400 passes, while a face whose right edge is 420 fails.
	 */
	public boolean isInVerifyArea(Rect rect) {
		if(verifyAreaEnabled==0||faceVerifyArea==null)
			return true;
		if(rect.top>=faceVerifyArea.top&&rect.left>=faceVerifyArea.left&&rect.right<=faceVerifyArea.right&&rect.bottom<=faceVerifyArea.bottom)
			return true;
		return false;
	}

	public static String mipsGetVersion() {
		return "MIPS_AI_Basic_GerLivenessOffline_V1.1.0";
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
	 * Picture pose limits apply to the image enrolment and best-image selection methods.
	 */
	@Override
	public void mipsSetPicRollAngle(float fMax) {
		picRollMax=fMax;
		picRollMin=-fMax;
	}

	@Override
	public float mipsGetPicRollAngle() {
		return picRollMax;
	}

	@Override
	public void mipsSetPicYawAngle(float fMax) {
		picYawMax=fMax;
		picYawMin=-fMax;
	}

	@Override
	public float mipsGetPicYawAngle() {
		return picYawMax;
	}

	@Override
	public void mipsSetPicPitchAngle(float fMax) {
		picPitchMax=fMax;
		picPitchMin=-fMax;
	}

	@Override
	public float mipsGetPicPitchAngle() {
		return picPitchMax;
	}

	/**
	 * The liveness score threshold methods are fixed at 0 or do nothing; the threshold actually
	 * used is livenessThreshold.
	 */
	@Override
	public float mipsGetLivenessScoreThrehold() {
		return 0;
	}

	@Override
	public void mipsSetLivenessScoreThrehold(float threshold) {
	}

	@Override
	public float mipsGetLivenessScoreThreholdBinocular() {
		return 0;
	}

	@Override
	public void mipsSetLivenessScoreThreholdBinocular(float threshold) {
	}

	/**
	 * Always reports the id as invalid.
	 */
	@Override
	public boolean mipsCheckVipIdValid(int vipID) {
		return false;
	}

			/**
			 * Crops a face from an NV21 buffer into a Bitmap, like crop_face, but takes the
			 * rectangle from a FaceInfo. It clamps that rectangle in place, so the FaceInfo itself
			 * is changed.
			 */
			private Bitmap cropFromFaceInfo(byte[] bytesSrc, FaceInfo faceInfo,  int Width, int Height) {
			     int xBase=0;
			     int yBase=0;
			     
				if((faceInfo.faceRect.left>=faceInfo.faceRect.right)||(faceInfo.faceRect.top>=faceInfo.faceRect.bottom))
				{
					return null;
				}
				if(bytesSrc==null)
					return null;
				Rect rectFace=faceInfo.faceRect;
				
				if(rectFace.right>Width)
					rectFace.right=Width;
				if(rectFace.bottom>Height)
					rectFace.bottom=Height;
				if(rectFace.left<0)
					rectFace.left=0;
				if(rectFace.top<0)
					rectFace.top=0;
				// 左上、右下坐标对齐到偶数
				int left=(rectFace.left/2)*2;
				// Edges are aligned to even pixels for the shared chroma rows: left 101, right
				// 250, top 33 and bottom 180 become 100, 250, 32 and 180, a 150 by 148 crop.
				int right=((rectFace.right+1)/2)*2;
				int top=(rectFace.top/2)*2;
				int bottom=((rectFace.bottom+1)/2)*2;
				int faceWidth=right-left;
				int faceHeight=bottom-top;
				// Both bounds allow twice the pixel count, more than the one and a half times an
				// NV21 frame needs.
				int frameSizeSrc=Width*Height*2;
				int frameSizeDst=faceWidth*faceHeight*2;
				byte[] cropData=new byte[faceWidth*faceHeight*2];
				int dstWidth=faceWidth;
				int dstHeight=faceHeight;
				// Luma rows start at top*Width+left and advance by the full source width for each
				// copied row.
				int addrBaseSrc=top*Width+left;
				int addrBaseDst=0;
				for(int i=0;i<dstHeight;i++)
				{
					if((addrBaseSrc>frameSizeSrc)||(addrBaseSrc+dstWidth>frameSizeSrc)||(addrBaseDst>frameSizeDst)||(addrBaseDst+dstWidth>frameSizeDst))
					{
						Log.e(TAG,"addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+frameSizeSrc+" dstWidth:"+dstWidth+
								" addrBaseDst:"+addrBaseDst+" sizeDst:"+frameSizeDst);
						Log.e(TAG,"rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+
								" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);

						return null;
					}
					System.arraycopy(bytesSrc, addrBaseSrc, cropData, addrBaseDst, dstWidth);
					addrBaseSrc+=Width;
					addrBaseDst+=dstWidth;
					
				}
				// UV 分量
				addrBaseSrc=Height*Width+top/2*Width+left;
				// Chroma rows follow the luma block in the crop. There is one chroma row per two
				// pixel rows, so dstHeight/2 rows are copied.
				addrBaseDst=dstWidth*dstHeight;
				for(int i=0;i<dstHeight/2;i++)
				{
					if((addrBaseSrc>frameSizeSrc)||(addrBaseSrc+dstWidth>frameSizeSrc)||(addrBaseDst>frameSizeDst)||(addrBaseDst+dstWidth>frameSizeDst))
					{
						Log.e(TAG,"addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+frameSizeSrc+" dstWidth:"+dstWidth+
								" addrBaseDst:"+addrBaseDst+" sizeDst:"+frameSizeDst);
						Log.e(TAG,"rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+
								" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);
						return null;
					}
					System.arraycopy(bytesSrc, addrBaseSrc, cropData, addrBaseDst, dstWidth);
					addrBaseSrc+=Width;
					addrBaseDst+=dstWidth;
					
				}
				
				return ColorConvertUtil.nv21ToBitmap(cropData, dstWidth, dstHeight);
			}
			/**
			 * Writes a PNG under external storage at the given path plus ".png", replacing an
			 * existing file. Errors are printed and ignored.
			 */
			private void saveBitmap(Bitmap bitmap,String path) {
				File file =new File(Environment.getExternalStorageDirectory(),path+".png"); 
				if(file.exists())
				{
					file.delete();
				}
				FileOutputStream out;
				try{ 
				
				out=new FileOutputStream(file); 
				
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush(); 
				out.close();  
				} 
				catch (FileNotFoundException e) { 
				e.printStackTrace(); 
				} 
				catch (IOException e) { 
				e.printStackTrace(); 
				} 
			}
			/**
			 * Crops an NV21 frame to rectFace and returns it as a Bitmap, or null for an empty
			 * rectangle, missing data or a copy out of range. rectFace is clamped to the frame in
			 * place, so the caller's Rect is changed.
			 */
			@Override
			public Bitmap crop_face(byte[] data, Rect rectFace, int width, int height) {
				int xBase=0;
				int yBase=0;
				     
				if((rectFace.left>=rectFace.right)||(rectFace.top>=rectFace.bottom))
				{
					return null;
				}
				if(data==null)
					return null;
				if(rectFace.right>width)
					rectFace.right=width;
				if(rectFace.bottom>height)
					rectFace.bottom=height;
				if(rectFace.left<0)
					rectFace.left=0;
				if(rectFace.top<0)
					rectFace.top=0;
				// 左上、右下坐标对齐到偶数
				int left=(rectFace.left/2)*2;
				// Rounds right and bottom up to even: a right edge of 251 becomes 252, then
				// checked against the buffer bounds.
				int right=((rectFace.right+1)/2)*2;
				int top=(rectFace.top/2)*2;
				int bottom=((rectFace.bottom+1)/2)*2;
				int faceWidth=right-left;
				int faceHeight=bottom-top;
				int frameSizeSrc=width*height*2;
				int frameSizeDst=faceWidth*faceHeight*2;
				byte[] cropData=new byte[faceWidth*faceHeight*2];
				int dstWidth=faceWidth;
				int dstHeight=faceHeight;
				// Each luma row of faceWidth bytes is copied from top*width+left onward, one
				// source row apart.
				int addrBaseSrc=top*width+left;
				int addrBaseDst=0;
				for(int i=0;i<dstHeight;i++)
				{
					if((addrBaseSrc>frameSizeSrc)||(addrBaseSrc+dstWidth>frameSizeSrc)||(addrBaseDst>frameSizeDst)||(addrBaseDst+dstWidth>frameSizeDst))
					{
						Log.e(TAG,"addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+frameSizeSrc+" dstWidth:"+dstWidth+
								" addrBaseDst:"+addrBaseDst+" sizeDst:"+frameSizeDst);
						Log.e(TAG,"rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+
								" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);

						return null;
					}
					System.arraycopy(data, addrBaseSrc, cropData, addrBaseDst, dstWidth);
					addrBaseSrc+=width;
					addrBaseDst+=dstWidth;
					
				}
				// UV 分量
				addrBaseSrc=height*width+top/2*width+left;
				// Chroma rows start after the full luma plane of the source at row top/2, and
				// after the dstWidth*dstHeight luma bytes in the crop.
				addrBaseDst=dstWidth*dstHeight;
				for(int i=0;i<dstHeight/2;i++)
				{
					if((addrBaseSrc>frameSizeSrc)||(addrBaseSrc+dstWidth>frameSizeSrc)||(addrBaseDst>frameSizeDst)||(addrBaseDst+dstWidth>frameSizeDst))
					{
						Log.e(TAG,"addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+frameSizeSrc+" dstWidth:"+dstWidth+
								" addrBaseDst:"+addrBaseDst+" sizeDst:"+frameSizeDst);
						Log.e(TAG,"rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+
								" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);
						return null;
					}
					System.arraycopy(data, addrBaseSrc, cropData, addrBaseDst, dstWidth);
					addrBaseSrc+=width;
					addrBaseDst+=dstWidth;
					
				}
				
				return ColorConvertUtil.nv21ToBitmap(cropData, dstWidth, dstHeight);
			}
			/**
			 * Writes a text file under external storage at the given path plus ".txt", replacing
			 * an existing file.
			 */
			private void saveText(String str,String path) {
				File file =new File(Environment.getExternalStorageDirectory(),path+".txt"); 
				if(file.exists())
				{
					file.delete();
				}
				FileOutputStream out;
				try{ 
				
				out=new FileOutputStream(file); 
				out.write(str.getBytes());
				out.flush(); 
				out.close();  
				} 
				catch (FileNotFoundException e) { 
				e.printStackTrace(); 
				} 
				catch (IOException e) { 
				e.printStackTrace(); 
				} 
			}
			/**
			 * Does nothing.
			 */
			@Override
			public void mipsSetTrackPeriod(int trackPeriod) {
			}

    /**
     * Only stores the flag.
     */
    @Override
	    public void mipsEnableUpdataKeyPoint() {
	        keyPointUpdate = 1;
	    }

	    @Override
	    public void mipsDisableUpdataKeyPoint() {
	        keyPointUpdate = 0;
	    }

	    /**
	     * These methods do nothing or return fixed values.
	     */
	    @Override
	    public void mipsSetMaxVipVerifyCntThrehold(int value) {
	    }

	    @Override
	    public int mipsGetVipVerifyCntThrehold() {
	        return 0;
	    }

	    @Override
	    public List<mipsDeleteResult> mipsBulkDeleteFaces(Context context, int[] userIDs) {
	        return null;
	    }

		@Override
		public List<mipsDetectResult> mipsDetectFaces(byte[] bytesSrc, int iWidth, int iHeight) {
			return null;
		}

		@Override
		public void mipsResetTracker(int minFaceSize, int videoWidth, int videoHeight, int maxFaceSize, int sensitivity) {
		}

		@Override
		public mipsSdkParameters mipsGetSdkParameters() {
			return null;
		}

		@Override
		public String mipsGetTrackerStatus(int faceIndex) {
			return null;
		}
		
		/**
		 * Returns the last slot with a liveness result, provided the given face rectangle lies in
		 * the verify area, or -1. mipsDetectOneFrame queues a new liveness check only while this
		 * returns -1.
		 */
		private int findLivenessTrack(Rect rectFrame) {
			int trackIndex=-1;
			trackRwLock.readLock().lock();
			
			for(int i=0;i<mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME;i++)
			{
				if(faceTracks[i]==null)
					continue;
				else
				{
					if((faceTracks[i].flgSetLiveness==1)&&isInVerifyArea(rectFrame))
					{
						trackIndex=i;
					}
				}
			}
			trackRwLock.readLock().unlock();
	    	return trackIndex;
		}
		
		/**
		 * Marks a slot as waiting for a liveness result; setLivenessResult clears the mark.
		 */
		private int markLivenessDetecting(int idxInTrackArray) {
			trackRwLock.writeLock().lock();
			if(idxInTrackArray<0||idxInTrackArray>=mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)
			{
				trackRwLock.writeLock().unlock();
				return -1;
			}
			if(faceTracks[idxInTrackArray]==null)
			{
				Log.i(TAG,"update_face_rect:mFaceTrackIdIdxDB["+idxInTrackArray+"]: "+"null");
				trackRwLock.writeLock().unlock();
				return -1;
			}
			faceTracks[idxInTrackArray].livenessDetecting=1;
			trackRwLock.writeLock().unlock();
			return 0;
		}
		
		
		/**
		 * Tracks one NV21 frame, updates the face slots and queues liveness, attribute and search
		 * work. Only the face whose tracker id equals selectedTrackID is checked for liveness.
		 * Returns 1 when the caller should re-read faceTracks, 0 when nothing changed, or -1
		 * without a tracker or frame.
		 */
		@Override
		public int mipsDetectOneFrame(byte[] frame, int width, int height, int selectedTrackID) {
			List<mipsDetectResult> faces=null;
			long startTime;
			if(trackerHandle==null||faceLibrary==null||frame==null)
			{
				return -1;
			}
		    if(trackerHandle.getHandle()==null)
		    	return -1;
		    startTime=System.currentTimeMillis();
		    if(trackResetFlag==1)
		    {
		    	// 用全零帧送入跟踪器以清除已有跟踪
		    	if((blankFrame==null)||(trackWidth*trackHeight<width*height))
		    	{
			        // The blank frame holds width*height*2 bytes. It is rebuilt only when the
			        // frame area grows, so a smaller frame reuses it.
			        blankFrame=new byte[width*height*2];
			        trackWidth=width;
			        trackHeight=height;
			        for(int i=0;i<blankFrame.length;i++)
			        {
			        	blankFrame[i]=0;
			        }
		    	}
		    	trackLock.lock();
			    mipsDetectResults trackResults=faceLibrary.track(trackerHandle.getHandle(), blankFrame, pixelFormat,width, height, width, trackOrientation);
			    if(trackResults!=null)
			    	faces=trackResults.getDetectResults();
		    	trackLock.unlock();

		        // The reset takes a single call; that call tracks only the blank frame and ignores
		        // the real one.
		        trackResetFlag=0;
		    }else
		    {
		    	trackLock.lock();
			    mipsDetectResults trackResults=faceLibrary.track(trackerHandle.getHandle(), frame, pixelFormat,width, height, width, trackOrientation);
			    if(trackResults!=null)
			    	faces=trackResults.getDetectResults();
			    trackLock.unlock();
		    }
			
			// Every slot not marked in use again below is freed by removeStaleTracks at the end of
			// this call.
			mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME,faceTracks);
			
			trackChanged=0;
			faceCount=0;
			int trackIndex;
			frameWidth=width;
			frameHeight=height;
			
			if(faces!=null&&faces.size()>0)
			{
				detectCount=faces.size();
				
			    for(imageIndex=0;imageIndex<detectCount;imageIndex++)
			    {
			    	trackIndex=findTrackIndex(faces.get(imageIndex).getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
			        if(trackIndex>=0)//记录中的脸
			        {
			        	// When checkVerifyArea reports that the face left the area, the reset
			        	// applies from the next call.
			        	int ndx=checkVerifyArea(trackIndex, faces.get(imageIndex).getRect());
			        	if(ndx>=0)
			        	{
			        		//如果校验区域设置需要自动清除
			        		trackResetFlag=1;
			        	}
			        	// A known face below the score threshold is not marked in use, so its slot
			        	// is freed at the end of this call.
			        	if(faces.get(imageIndex).getScore()<faceScoreThreshold)
			        	{
			        		continue;
			        	}
		    			faceTracks[trackIndex].flgInUse=1;
			        	if(refreshRect==1)
			        		trackChanged=1;
			        	// Fast path: when search, attributes and liveness are each done or
			        	// disabled, only the rectangle is updated and the face is counted. With
			        	// refreshVip on, the face also needs a database index above 0.
			        	if((((getVipFlag(trackIndex)==1)&&(vipVerifyEnabled==1)&&(refreshVip==0))||((vipVerifyEnabled==0)))||((refreshVip==1)&&(getFaceIdxDb(trackIndex)>0)&&(vipVerifyEnabled==1)))
			        	{
				    		if(
				    				((getAttrFlag(trackIndex)==1)&&(refreshAttr==0)&&(faceAttrEnabled==1))||
				    				(faceAttrEnabled==0))
					    	{
				    			if(
				    			(((getLivenessFlag(trackIndex)==1)&&(refreshLiveness==0)&&(livenessEnabled==1))||
					    				(livenessEnabled==0)))
				    				{
				    					updateFaceFromDetect(trackIndex, faces.get(imageIndex));
				    					faceCount++;
				    					continue;
				    				}
					    	}
			        	}
			        }else  //新脸
			        {
				    	// A new face must pass the score, width and pose limits. For example, with
				    	// the default limits a face 80 pixels wide or with a yaw of 35 is not
				    	// admitted.
				    	if(faces.get(imageIndex).getScore()<faceScoreThreshold)
				    	{
				    		Log.i(TAG,"faces[i].score:"+faces.get(imageIndex).getScore());
				    		continue;
				    	}
				    	if((faces.get(imageIndex).getRect().width()<faceWidthThreshold)||(faces.get(imageIndex).getRoll()+rollOffset)>rollMax||(faces.get(imageIndex).getRoll()+rollOffset)<rollMin||
				    			(faces.get(imageIndex).getYaw())>yawMax||(faces.get(imageIndex).getYaw())<yawMin||
				    			(faces.get(imageIndex).getPitch())>pitchMax||(faces.get(imageIndex).getPitch())<pitchMin)
				    		continue;
				    	// A new face gets the free slot chosen by getIdxInArray; with no free slot
				    	// it is skipped for this frame.
				    	trackIndex=mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME,faceTracks);
	    	   			if(trackIndex<0)
	    	   			{
	    	   				continue;
	    	   			}
	    	   			createTrack(trackIndex,faces.get(imageIndex).getId());
			        }
			        // Known faces that missed the fast path and newly admitted faces update their
			        // slot here before the queues are considered.
			        updateFaceFromDetect(trackIndex, faces.get(imageIndex));
			    	// Liveness is queued only for the selected face, only while no face already
			    	// has a liveness result in the area, and only when the face is wide enough,
			    	// still and inside the verify area.
			    	if((skipFrame==0)&&(livenessEnabled==1)&&(faces.get(imageIndex).getId()==selectedTrackID)&&(findLivenessTrack(faces.get(imageIndex).getRect())<0)&&(faces.get(imageIndex).getRect().width()>=livenessFaceWidthThreshold)&&(getMotionlessFlag(trackIndex)>0)&&isInVerifyArea(faces.get(imageIndex).getRect()))
			    	{
				        // cropFrame is reallocated to width*height*2 bytes whenever the frame
				        // width or height changes.
				        if(cropFrame==null||bufferWidth!=width||bufferHeight!=height)
				        {
				        	cropFrame=new byte[width*height*2];
				    		bufferWidth=width;
				    		bufferHeight=height;
				        }
    		    		detectResultList.add(faces.get(imageIndex));
    		    		// The slot is marked before the worker runs, so its state shows that a
    		    		// liveness check is pending.
    		    		markLivenessDetecting(trackIndex);
			    	}
			        // Attributes are queued for a face inside the verify area that has none yet,
			        // or for every face while refreshAttr is on.
			        if((skipFrame==0)&&(faceAttrEnabled==1)&&(((getAttrFlag(trackIndex)==0)&&(refreshAttr==0))||(refreshAttr==1))&&isInVerifyArea(faces.get(imageIndex).getRect()))
			        {
				        if(cropFrame==null||bufferWidth!=width||bufferHeight!=height)
				        {
				        	cropFrame=new byte[width*height*2];
				    		bufferWidth=width;
				    		bufferHeight=height;
				        }
		                // The tracker's landmarks and box are rebuilt as an SDK face, which the
		                // attribute and verify models take as input.
		                List<PointF> listPt=faces.get(imageIndex).getPointsArray();
		                StPointF[] stpts=new StPointF[listPt.size()];
		                for(int i1=0;i1<listPt.size();i1++)
		                {
		                    stpts[i1]=new StPointF(listPt.get(i1).x,listPt.get(i1).y);
					    }
		                Rect rect=faces.get(imageIndex).getRect();
		                StRect fRect=new StRect(rect.left,rect.top,rect.right,rect.bottom);
		                StFace detectFace=new StFace(fRect,stpts,faces.get(imageIndex).getScore(),
		                		faces.get(imageIndex).getYaw(), faces.get(imageIndex).getPitch(), faces.get(imageIndex).getRoll(),faces.get(imageIndex).getEyeDist(),
		                		faces.get(imageIndex).getId());
		                
		                pendingFaces.add(detectFace);
			        }
					// A face is queued for search when it has no match yet, or while refreshVip is
					// on with index -1. It must also be wide enough, inside the VIP pose limits,
					// still and inside the verify area.
					if((skipFrame==0)&&(vipVerifyEnabled==1)&&((((getVipFlag(trackIndex)==0)&&(refreshVip==0))||((getFaceIdxDb(trackIndex)==-1)&&(refreshVip==1))))
										&&(faces.get(imageIndex).getRect().width()>=vipFaceWidthThreshold)&&faces.get(imageIndex).getRoll()<=vipRollMax&&faces.get(imageIndex).getRoll()>=vipRollMin&&faces.get(imageIndex).getYaw()<=vipYawMax
								&&faces.get(imageIndex).getYaw()>=vipYawMin&&faces.get(imageIndex).getPitch()<=vipPitchMax&&faces.get(imageIndex).getPitch()>=vipPitchMin
								&&(getMotionlessFlag(trackIndex)>0)&&isInVerifyArea(faces.get(imageIndex).getRect()))
			        {
				        if(cropFrame==null||bufferWidth!=width||bufferHeight!=height)
				        {
				        	cropFrame=new byte[width*height*2];
				    		bufferWidth=width;
				    		bufferHeight=height;
				        }
		                List<PointF> listPt=faces.get(imageIndex).getPointsArray();
		                StPointF[] stpts=new StPointF[listPt.size()];
		                for(int i2=0;i2<listPt.size();i2++)
		                {
		                    stpts[i2]=new StPointF(listPt.get(i2).x,listPt.get(i2).y);
					    }
		                Rect rect=faces.get(imageIndex).getRect();
		                StRect fRect=new StRect(rect.left,rect.top,rect.right,rect.bottom);
		                StFace detectFace=new StFace(fRect,stpts,faces.get(imageIndex).getScore(),
		                		faces.get(imageIndex).getYaw(), faces.get(imageIndex).getPitch(), faces.get(imageIndex).getRoll(),faces.get(imageIndex).getEyeDist(),
		                		faces.get(imageIndex).getId());
		                
		                vipFaces.add(detectFace);
			        }
					// Every face reaching here is counted and sets the change flag, since its slot
					// was created or updated.
					faceCount++;
				
				    trackChanged=1;
				    // Time since the call started for the first face, then since the previous
				    // face.
				    faceTracks[trackIndex].detectTimeDebug=System.currentTimeMillis()-startTime;
			    	startTime=System.currentTimeMillis();
				}
			}
			removeStaleTracks();
			// A changed face count or any result change seen by consumeChangeFlags also makes the
			// call return 1.
			if((lastFaceCount!=faceCount)||(consumeChangeFlags()==1))
			{
			    trackChanged=1;
			}
		    if((skipFrame==0)&&((detectResultList.size()>0)||(vipFaces.size()>0)||(pendingFaces.size()>0)))
		    {
		    	// The frame is copied only when work is queued. Copying before notify gives the
		    	// worker the frame these jobs came from, and frame.length must not exceed
		    	// cropFrame.
		    	System.arraycopy(frame, 0, cropFrame, 0, frame.length);
		    	synchronized (trackThread) {
                    trackThread.notify();
				}
		    }
			// Remembered so the next call can detect a change in face count.
			lastFaceCount=faceCount;
			return trackChanged;
		}
		/**
		 * Mirror frame methods do nothing or return 0.
		 */
		@Override
		public void mipsEnableMirrorFrame() {
		}

		@Override
		public void mipsDisableMirrorFrame() {
		}

		@Override
		public void mipsSetMirrorFrameNum(int mirrorNum) {
		}

		@Override
		public int mipsGetMirrorFrameNum() {
			return 0;
		}

		@Override
		public void mipsSetSimilarityThreholdMask(float val) {
		}

		/**
		 * Returns a fixed value; the setter above does nothing.
		 */
		@Override
		public float mipsGetSimilarityThreholdMask() {
			return 0.01f;
		}

		/**
		 * Only stored and returned; startEngines resets it to defaultVipScore.
		 */
		@Override
		public void mipsSetFaceScoreThreholdVIP(float fMin) {
			vipScoreThreshold=fMin;
		}

		@Override
		public float mipsGetFaceScoreThreholdVIP() {
			return vipScoreThreshold;
		}

		/**
		 * Only stores the flag.
		 */
		@Override
		public void mipsEnableVipFastMod() {
			vipFastMode=1;
		}

		@Override
		public void mipsDisableVipFastMod() {
			vipFastMode=0;
		}

		@Override
		public int mipsGetVipFastMod() {
			return vipFastMode;
		}

		@Override
		public String mipsGetAlgorithmInfo() {
			return "SenseTime BasicLiveness V1";
		}
		
	}

/*
 * Holds a native face detector's settings and checks still images with it. Most methods only store
 * thresholds and on/off flags that other code reads. verifyVipImage runs the native detector on a
 * Bitmap and grades each face against the picture limits for size, score and angle. Locks split
 * the shared state: detectLock covers the native detect call, featureLock the vipId scan,
 * faceInfoLock's read lock the per-face tracking array, and trackLock the track-count setter. The
 * motion helpers compare each tracked face's rectangle with its previous frame's and count still
 * frames in a row, while the remaining helpers convert User objects to and from JSON with
 * fastjson.
 */
package com.brivilin.facesdk;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
	int captureModeC = 0;
	int cropLeft = 0;
	int cropTop = 0;

	private int batchSize = 1;
	/**
	 * Static, so every instance shares one native binding; mipsSetFaceWidthThrehold checks it for
	 * null before use, while verifyVipImage calls it directly.
	 */
	static mipsFaceProNative faceProNative;
	/**
	 * Frame buffers that capturePictures writes out; it saves nothing unless both are non-null,
	 * and it decodes both with pendingCount as width and bufferHeight as height.
	 */
	byte[] colorYuvFrame = null;
	byte[] irYuvFrame = null;
	int pendingCount = 0;
	int bufferHeight = 0;
	/**
	 * Each entry is an int array of ids; hasVipId scans every element of every array under
	 * featureLock.
	 */
	List<int[]> boxQueue = new LinkedList<>();
	int livenessMode = 1;
	int livenessType = 1;

	int channels = 3;
	int detectStepCount = 1;
	mipsFaceInfoTrack[] faceInfoTracks = null;
	private int previewWidth;
	private int previewHeight;
	int frameCounter = 0;
	int captureModeB = 2;
	private int keyPointUpdateState = 0;
	private int activeLicenseType = 0;
	int matchModeA = 1;
	int matchModeB = 0;
	/**
	 * detectFaceMotion and getFaceMotionless take only the read lock of this pair around their use
	 * of faceInfoTracks.
	 */
	private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
	Lock featureLock = new ReentrantLock();
	Lock detectLock = new ReentrantLock();
	private Lock trackLock = new ReentrantLock();
	/**
	 * Each setter below keeps the negative limit equal to minus the positive one, e.g. setting 20
	 * gives 20 and -20; the getters return only the positive value.
	 */
	private float yawAngle = 30.0f;
	private float yawAngleNegative = -30.0f;
	private float pitchAngle = 25.0f;
	private float pitchAngleNegative = -25.0f;
	private float rollAngle = 30.0f;
	private float rollAngleNegative = -30.0f;
	/**
	 * Read and written through mipsSetSimilarityThrehold and mipsGetSimilarityThrehold.
	 */
	float livenessScoreThreshold = 0.83f;
	private float faceScoreThreshold = 0.5f;
	private float captureYawMax = 15.0f;
	private float captureYawMin = -15.0f;
	private float capturePitchMax = 15.0f;
	private float capturePitchMin = -15.0f;
	private float captureRollMax = 15.0f;
	private float captureRollMin = -15.0f;
	/**
	 * Lowest detector score verifyVipImage accepts, set through mipsSetVerifyScoreThrehold; a face
	 * scoring 0.65 against the default 0.70 gets code -12.
	 */
	private float confidenceLow = 0.70f;
	private int maxFaceTrackCnt = 4;
	private int captureMinWidthA = 90;
	private int captureMinWidthB = 90;
	/**
	 * Narrowest face rectangle verifyVipImage accepts, set through mipsSetPicFaceWidthThrehold.
	 */
	private int minFaceWidth = 90;
	/**
	 * Yaw (1), pitch (2) and roll (3) limits for verifyVipImage; the check compares the absolute
	 * angle with the High value, so yaw -16 fails a limit of 15 just as +16 does.
	 */
	private float angleHigh1 = 15.0f;
	private float angleLow1 = -15.0f;
	private float angleHigh2 = 15.0f;
	private float angleLow2 = -15.0f;
	private float angleHigh3 = 15.0f;
	private float angleLow3 = -15.0f;
	/**
	 * Passed to the native tracker by mipsSetFaceWidthThrehold whenever a live handle exists.
	 */
	private int minTrackWidth = 100;
	/**
	 * Only the product is checked, giving a cap of 4096*2688 = 11,010,048 pixels: a 5000x2000
	 * image (10,000,000) passes although it is wider than 4096.
	 */
	private int maxImageWidth = 4096;
	private int maxImageHeight = 2688;
	final CountDownLatch latch = new CountDownLatch(1);
	private int featureFlags = 1114368;
	int detectorConfig = 2304;
	int livenessSaveImage = 0;
	/**
	 * In move-ratio mode 0 this is compared with the offset divided by the face size; in any other
	 * mode, with the raw pixel offset, so the default 10.0 means 10 pixels in the default mode 1.
	 */
	private float faceMoveRatioThreshold = 10.0f;
	private int faceMoveDetectState = 0;
	private int faceMoveRatioMode = 1;
	/**
	 * Number of still frames the motion counter must exceed before a face is marked motionless;
	 * set through mipsSetFaceMoveDetectTimer.
	 */
	private int busyState = 2;
	private mipsHandleResult handleResult;
	mipsHandleResult detectHandle = null;

	@Override
	public mipsFaceVerifyInfo verifyVipImage(Bitmap sourceBitmapFace)
	{

		mipsDetectResults faceDetectRet = null;
		mipsFaceVerifyInfo faceVerifyInfo = null;
		long startTime = 0;
		List<mipsDetectResult> detectResultList = null;
		startTime = System.currentTimeMillis();



		// Both early exits here return null rather than an info object, so callers must handle
		// null as well as a negative resultCode.
		if(detectHandle == null || detectHandle.getHandle() == 0)
		{
			Log.i("mipsFaceTrackLivenessV2", "detector is null");
			return null;
		}


		if(sourceBitmapFace == null)
		{
			Log.i("mipsFaceTrackLivenessV2", "sourceBitmapFace == null ");
			return null;
		}


		faceVerifyInfo = new mipsFaceVerifyInfo();
		fillVerifyInfoThresholds(faceVerifyInfo);

		// Images over the area cap are rejected before any pixel conversion or native call, so the
		// result holds one placeholder entry with score -1, the image size and code -5.
		int imageArea = sourceBitmapFace.getWidth()*sourceBitmapFace.getHeight();
		if(imageArea >  maxImageWidth*maxImageHeight)
		{
			faceVerifyInfo.infoList = new ArrayList<mipsFaceDetailedInfo>();

			if(faceVerifyInfo.infoList != null){
				faceVerifyInfo.infoList.add(new mipsFaceDetailedInfo(-1.0f,0.0f,0.0f,0.0f,0.0f,sourceBitmapFace.getWidth(),sourceBitmapFace.getHeight(),-5,null));
				faceVerifyInfo.resultCode = -5;
			}
			//注册图片分辨率过大时，返回错误码，提示用户使用小分辨率图片注册
			return faceVerifyInfo;
		}


		int width = sourceBitmapFace.getWidth();
		int height = sourceBitmapFace.getHeight();
		// The detect call below passes width * 3 as the row stride, so this buffer is read as
		// packed rows of three bytes per pixel.
		byte[] sourebuf = bitmapToBgr(sourceBitmapFace);
		if(sourebuf == null)
		{
			Log.e("mipsFaceTrackLivenessV2", "verifyVipImage getPixelsBgr error! ");
			return null;
		}


		if(detectResultList != null)
		{
			detectResultList.clear();
			detectResultList = null;
		}


		// Only the native call and the list fetch run under detectLock, so callers take turns on
		// the one native handle while grading runs unlocked.
		detectLock.lock();
		faceDetectRet = faceProNative.detect(detectHandle.getHandle(),sourebuf, 5, width, height, width * 3, 1);

		if(faceDetectRet != null)
		{
			detectResultList = faceDetectRet.getDetectResults();
		}
		detectLock.unlock();
		if(detectResultList != null && detectResultList.size() > 0)
		{
			int faceMaxWidth  = 0 ;
			int faceMaxWidthIndex = -1 ;
			faceVerifyInfo.infoList = new ArrayList<mipsFaceDetailedInfo>();

			for(int i= 0; i < detectResultList.size(); i++)
			{
				Log.i("mipsFaceTrackLivenessV2", "faces.mScore " + detectResultList.get(i).getScore());
				mipsDetectResult faceTmpInfo = (mipsDetectResult)detectResultList.get(i);
				if(faceVerifyInfo.infoList != null && faceTmpInfo!= null )
				{

					// Checks run in a fixed order and the first failure sets the code: width,
					// score, roll, yaw, then pitch. An 80-pixel face scoring 0.5 gets -11, not
					// -12. Zero means every check passed.
					int errorCode = 0;
					if(faceTmpInfo.getRect().width() < minFaceWidth)
					{
						errorCode = -11;
						Log.i("mipsFaceTrackLivenessV2","face width error , width :" + faceTmpInfo.getRect().width() + " , threshold: " + minFaceWidth + " , face size: "+ detectResultList.size());
					}
					else if(faceTmpInfo.getScore() < confidenceLow)
					{
						errorCode = -12;
						Log.i("mipsFaceTrackLivenessV2","face score error , score :" + faceTmpInfo.getScore() + " , threshold: " + confidenceLow+ " , face size: "+ detectResultList.size());
					}
					else if(Math.abs(faceTmpInfo.getRoll()) > angleHigh3)
					{
						errorCode = -13;
						Log.i("mipsFaceTrackLivenessV2","face Roll rect error , value :" + faceTmpInfo.getRoll() + " , threshold: " + angleHigh3  +  " , face size: "+ detectResultList.size());
					}
					else if(Math.abs(faceTmpInfo.getYaw()) > angleHigh1)
					{
						errorCode = -14;
						Log.i("mipsFaceTrackLivenessV2","face Yaw rect error , value :" + faceTmpInfo.getYaw() + " , threshold: " + angleHigh1+ " , face size: "+ detectResultList.size());

					}
					else if(Math.abs(faceTmpInfo.getPitch()) > angleHigh2)
					{
						errorCode = -15;
						Log.i("mipsFaceTrackLivenessV2","face Pitch rect error , value :" + faceTmpInfo.getPitch() + " , threshold: " + angleHigh2+ " , face size: "+ detectResultList.size());
					}
					// Failing faces are added too, each with its own code, so infoList positions
					// match detector positions as long as no entry is null.
					faceVerifyInfo.infoList.add(new mipsFaceDetailedInfo(faceTmpInfo.getScore(),faceTmpInfo.getYaw(),faceTmpInfo.getPitch(),faceTmpInfo.getRoll(),faceTmpInfo.getRect().width(),sourceBitmapFace.getWidth(),sourceBitmapFace.getHeight(),errorCode,faceTmpInfo.getRect()));

					// Strict comparison means a tie in width keeps the earlier face as the widest.
					if(faceTmpInfo.getRect().width() >faceMaxWidth)
					{
						faceMaxWidth = faceTmpInfo.getRect().width();
						faceMaxWidthIndex = i;
					}


					// With several faces resultCode is recomputed on every pass, so after the loop
					// it is the widest face's code: widths 120 (passed, 0) and 95 (score failed,
					// -12) leave resultCode 0.
					if(detectResultList.size() == 1)
					{
						faceVerifyInfo.resultCode = errorCode;
					}
					// with several faces the result follows the widest face
					else if(faceVerifyInfo.infoList.size()>=faceMaxWidthIndex) {
						faceVerifyInfo.resultCode = faceVerifyInfo.infoList.get(faceMaxWidthIndex).ret;
					}
				}
			}

			// Counts every detected face, including those with a nonzero code.
			faceVerifyInfo.faceCnt = detectResultList.size();
			if(detectResultList != null)
			{
				// The detector's list is emptied once its values have been copied into infoList.
				detectResultList.clear();
			}

			long time2 = System.currentTimeMillis();
			Log.d("yunboa", "verifyVipImage take time in sdk:" + (time2-startTime));


			return faceVerifyInfo;
		}
		else
		{
			// No face found (or a null result from the detector) gives faceCnt 0 and code -7 with
			// infoList left unset.
			Log.i("mipsFaceTrackLivenessV2", "faces == null or faces size is <= 0");
			faceVerifyInfo.faceCnt = 0;
			faceVerifyInfo.resultCode = -7;
		}

		return faceVerifyInfo;
	}

	@Override public void mipsSetRollAngle(float setRollAngle) {
		rollAngle  = setRollAngle ;
		rollAngleNegative = -setRollAngle ;

	}

	@Override public float mipsGetRollAngle() {
		return rollAngle;
	}

	@Override public void mipsSetYawAngle(float setYawAngle) {
		yawAngle  = setYawAngle  ;
		yawAngleNegative = -setYawAngle ;


	}

	@Override public float mipsGetYawAngle() {
		return yawAngle;
	}

	@Override public void mipsSetPitchAngle(float setPitchAngle) {
		pitchAngle  = setPitchAngle ;
		pitchAngleNegative = -setPitchAngle ;

	}

	@Override public float mipsGetPitchAngle() {
		return pitchAngle;
	}

	@Override public void mipsSetFaceScoreThrehold(float setFaceScoreThrehold) {
		faceScoreThreshold  = setFaceScoreThrehold;
	}

	@Override public float mipsGetFaceScoreThrehold() {
		return faceScoreThreshold;
	}

	@Override public void mipsSetSimilarityThrehold(float setSimilarityThrehold) {
		livenessScoreThreshold = setSimilarityThrehold;
	}

	@Override public float mipsGetSimilarityThrehold() {
		return livenessScoreThreshold;
	}

	@Override public void mipsSetVerifyScoreThrehold(float setVerifyScoreThrehold) {
		confidenceLow = setVerifyScoreThrehold;
	}

	@Override public float mipsGetVerifyScoreThrehold() {
		return confidenceLow;
	}

	/**
	 * The value is always stored, but it reaches the native tracker only when the native binding
	 * exists and handleResult holds a nonzero handle.
	 */
	@Override public void mipsSetFaceWidthThrehold(int minWidth) {
		minTrackWidth = minWidth;
		if((faceProNative != null) && (handleResult != null) && (handleResult.getHandle() != 0))
		{
			faceProNative.setTrackMinFaceSize(handleResult.getHandle(), minTrackWidth);
		}
	}

	@Override public int mipsGetFaceWidthThrehold() {
		return minTrackWidth;
	}

	/**
	 * Both overloads return null, so callers get no list from either.
	 */
	@Override public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bitmap) {
		return null;
	}

	@Override public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] data, int width, int height) {
		return null;
	}

	@Override public void mipsSetVIPDetectFaceWidthThrehold(int captureFaceWidthThresholdB) {
		captureMinWidthB = captureFaceWidthThresholdB;
	}

	@Override public int mipsGetVIPDetectFaceWidthThrehold() {
		return captureMinWidthB;
	}

	@Override public int mipsGetLivenessFaceWidthThrehold() {
		return captureMinWidthA;
	}

	@Override public void mipsSetLivenessFaceWidthThrehold(int captureFaceWidthThresholdA) {
		captureMinWidthA = captureFaceWidthThresholdA;
	}

	@Override public void mipsDisableFaceFeature() {

	}

	@Override public int mipsGetFaceFeatureState() {
		return 0;
	}

	@Override public void mipsDisableRefreshFaceAttr() {

	}

	@Override public void mipsSetPicFaceWidthThrehold(int minWidthLimit) {
		this.minFaceWidth = minWidthLimit;
	}

	@Override public int mipsGetPicFaceWidthThrehold() {
		return minFaceWidth;
	}

	/**
	 * frameCounter works here as an on/off flag: 1 after enable, 0 after disable.
	 */
	@Override
	public void mipsEnableVipFaceVerify() {
		frameCounter = 1;

	}

	@Override
	public void mipsDisableVipFaceVerify() {
		frameCounter = 0;

	}

	@Override
	public int mipsGetVipFaceVerifyState() {
		return frameCounter;
	}

	@Override public void mipsEnableFaceAttr() {

	}

	@Override public void mipsDisableFaceAttr() {

	}

	@Override public int mipsGetFaceAttrState() {
		return 0;
	}

	/**
	 * Enabling copies activeLicenseType into captureModeB and returns 0 every time; before any
	 * enable or disable call the state reads 2, the field's initial value.
	 */
	@Override public int mipsEnableFaceLiveness() {
		captureModeB = activeLicenseType ;
		return 0;
	}

	@Override public void mipsDisableFaceLiveness() {
		captureModeB = 0 ;

	}

	@Override public int mipsGetFaceLivenessState() {
		return captureModeB;
	}

	@Override public void mipsEnableIDFeature() {
		captureModeC = 1;
	}

	@Override public void mipsDisableIDFeature() {
		captureModeC = 0;

	}

	@Override public int mipsGetIDFeatureState() {
		return captureModeC;
	}

	/**
	 * batchSize acts as the refresh flag: 1 after enable, 0 after disable.
	 */
	@Override public void mipsEnableRefreshFaceRect() {
		batchSize = 1;

	}

	@Override public void mipsDisableRefreshFaceRect() {
		batchSize = 0;

	}

	@Override public void mipsEnableRefreshFaceAttr() {

	}

	@Override public void mipssDisableRefreshFaceAttr() {

	}

	@Override public int mipsGetRefreshFaceAttrState() {
		return 0;
	}

	@Override
	public void mipsEnableRefreshFaceLiveness() {
		matchModeA = 1;

	}

	@Override
	public void mipsDisableRefreshFaceLiveness() {
		matchModeA = 0;

	}

	@Override
	public int mipsGetRefreshFaceLivenessState() {
		return matchModeA;
	}

	@Override
	public void mipsEnableRefreshFaceVIP() {
		matchModeB = 1;

	}

	@Override
	public void mipsDisableRefreshFaceVIP() {
		matchModeB =0 ;
	}

	@Override
	public int mipsGetRefreshFaceVIPState() {
		return matchModeB;
	}

	/**
	 * The write happens under trackLock; the getter below reads without it.
	 */
	@Override
	public void mipsSetMaxFaceTrackCnt(int maxFaceTrack) {
		trackLock.lock();
		maxFaceTrackCnt = maxFaceTrack;
		trackLock.unlock();

	}

	@Override
	public int mipsGetMaxFaceTrackCnt() {
		return maxFaceTrackCnt;
	}

	/**
	 * Static, so the version string can be read without creating an instance.
	 */
	public static String mipsGetVersion(){
		return "MIPS_AI_Basic_LivenessIDCheckOffline_V1.0_1";
	}

	/**
	 * The two preset methods store fixed flag values; the overload taking an int ignores its
	 * argument.
	 */
	@Override public void mipsSetTrackConfig21() {
		featureFlags = 1114368;
	}

	@Override public void mipsSetTrackConfig106() {
		featureFlags = 1114624;
	}

	@Override public void mipsSetTrackConfig(int setTrackConfig) {

	}

	/**
	 * The presets store 256 or 512, and neither equals the initial value 2304; the int overload
	 * ignores its argument.
	 */
	@Override public void mipsSetDetectorConfig21() {
		detectorConfig = 256;
	}

	@Override public void mipsSetDetectorConfig106() {
		detectorConfig = 512;
	}

	@Override public void mipsSetDetectorConfig(int setDetectorConfig) {

	}

	public void mipsEnableLivenessSaveImage() {
		livenessSaveImage = 1;
	}

	public void mipsDisableLivenessSaveImage() {
		livenessSaveImage = 0;
	}

	@Override public void mipsEnableUpdataKeyPoint() {
		keyPointUpdateState = 1;
	}

	@Override public void mipsDisableUpdataKeyPoint() {
		keyPointUpdateState = 0;
	}

	/**
	 * The VIP angle setters keep the Min limit equal to minus the Max one, and the getters return
	 * the Max value.
	 */
	@Override public void mipsSetVIPRollAngle(float setVIPRollAngle) {
		captureRollMax = setVIPRollAngle;
		captureRollMin = -setVIPRollAngle;
	}

	@Override public float mipsGetVIPRollAngle() {
		return captureRollMax;
	}

	@Override public void mipsSetVIPYawAngle(float setVIPYawAngle) {
		captureYawMax = setVIPYawAngle;
		captureYawMin = -setVIPYawAngle;

	}

	@Override public float mipsGetVIPYawAngle() {
		return captureYawMax;
	}

	@Override public void mipsSetVIPPitchAngle(float setVIPPitchAngle) {
		capturePitchMax = setVIPPitchAngle;
		capturePitchMin = -setVIPPitchAngle;
	}

	@Override public float mipsGetVIPPitchAngle() {
		return capturePitchMax;
	}

	@Override public void mipsEnableFaceVerifyArea() {
	}

	@Override public void mipsSetFaceVerifyArea(Rect setFaceVerifyArea) {

	}

	@Override public void mipsFaceVerifyAreaAutoReset() {

	}

	/**
	 * These feed verifyVipImage: roll sets angleHigh3, yaw angleHigh1 and pitch angleHigh2, each
	 * with its negative Low pair.
	 */
	@Override public void mipsSetPicRollAngle(float setPicRollAngle) {
		angleHigh3 = setPicRollAngle ;
		angleLow3 = -setPicRollAngle;
	}

	@Override public float mipsGetPicRollAngle() {
		return angleHigh3;
	}

	@Override public void mipsSetPicYawAngle(float setPicYawAngle) {
		angleHigh1 = setPicYawAngle ;
		angleLow1 = -setPicYawAngle;

	}

	@Override public float mipsGetPicYawAngle() {
		return angleHigh1;
	}

	@Override public void mipsSetPicPitchAngle(float setPicPitchAngle) {
		angleHigh2 = setPicPitchAngle ;
		angleLow2 = -setPicPitchAngle;
	}

	@Override public float mipsGetPicPitchAngle() {
		return angleHigh2;
	}

	@Override public void mipsSetFaceMoveRitio_THRESHOLD(float setFaceMoveRitio_THRESHOLD) {
		this.faceMoveRatioThreshold = setFaceMoveRitio_THRESHOLD;
	}

	@Override public float mipsGetFaceMoveRitio_THRESHOLD() {
		return faceMoveRatioThreshold;
	}

	@Override public void mipsEnableFaceMoveDetect() {
		faceMoveDetectState = 1;
	}

	@Override public void mipsDisableFaceMoveDetect() {
		faceMoveDetectState = 0;
	}

	@Override public int mipsGetFaceMoveDetectState() {
		return faceMoveDetectState;
	}

	@Override public void mipsSetFaceMoveDetectRatioMode(int faceMoveRatioMode) {
		this.faceMoveRatioMode = faceMoveRatioMode;
	}

	@Override public int mipsGetFaceMoveDetectRatioMode() {
		return faceMoveRatioMode;
	}

	@Override public void mipsSetFaceMoveDetectTimer(int setFaceMoveDetectTimer) {
		busyState = setFaceMoveDetectTimer;
	}

	@Override public int mipsGetFaceMoveDetectTimer() {
		return busyState;
	}

	/**
	 * The border width is kept in cropTop and the crop on/off flag in cropLeft.
	 */
	@Override public void mipsSetIDProCropFaceBorderwidth(int setIDProCropFaceBorderwidth) {
		this.cropTop = setIDProCropFaceBorderwidth;
	}

	@Override public int mipsGetIDProCropFaceBorderwidth() {
		return cropTop;
	}

	@Override public void mipsEnableIDFeatureCropFace() {
		this.cropLeft = 1;
	}

	@Override public void mipsDisableIDFeatureCropFace() {
		this.cropLeft = 0;
	}

	@Override public int mipsGetIDFeatureCropFaceState() {
		return cropLeft;
	}


	@Override public void capturePictures(String m_strPath) {
		// frames are NV21 (format 17)
		if(colorYuvFrame != null && irYuvFrame != null){
			// Both frames share one size and a path prefix, told apart by the suffixes _c and _ir.
			FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(colorYuvFrame, pendingCount, bufferHeight, 17), m_strPath + "_c");
			FileUtil.writeBitmapToSDCard(FileUtil.yuvToBitmap(irYuvFrame, pendingCount, bufferHeight, 17), m_strPath + "_ir");
		}
	}

	@Override public void mipsEnableFaceFeature() {

	}

	/**
	 * Returns 0 at once when move detection is off and -1 for an index outside the per-frame face
	 * array; otherwise it updates the face's still counter and motionless flag from how far the
	 * rectangle's top-left corner moved.
	 */
	private int detectFaceMotion(int faceIndex) {
		int res = -1;

		if(faceMoveDetectState == 0){
			return 0;
		}


		faceInfoLock.readLock().lock();
		if((faceIndex >= 0) && (faceIndex < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
			if ((faceInfoTracks[faceIndex] != null) && (faceInfoTracks[faceIndex].faceRectLastFrame != null) && (faceInfoTracks[faceIndex].faceRect != null)) {
				//计算当前帧与上一帧的矩形位置变化
				int diffInY = 0;
				int diffInX = 0;
				float diffInXRatio = 0;
				float diffInYRatio = 0;
				Rect faceRect1 = faceInfoTracks[faceIndex].faceRectLastFrame;
				Rect faceRect2 = faceInfoTracks[faceIndex].faceRect;
				diffInY = Math.abs(faceRect1.top - faceRect2.top);
				diffInX = Math.abs(faceRect1.left - faceRect2.left);

				if (faceMoveRatioMode == 0) {

					// Example for mode 0: a face 200 pixels wide that moved 10 pixels gives 0.05.
					// A zero-sized rectangle makes the ratio infinite or NaN, and either fails the
					// comparison, so the face counts as moved.
					diffInXRatio = (float) diffInX / (float) faceRect2.width();
					diffInYRatio = (float) diffInY / (float) faceRect2.height();

					if (diffInXRatio < faceMoveRatioThreshold && diffInYRatio < faceMoveRatioThreshold) {
						//如果连续静止不动的次数超过阈值
						if (faceInfoTracks[faceIndex].moveDetectCnt++ > busyState) {
							faceInfoTracks[faceIndex].flgFaceMotionless = 1;
						}
					} else {
						faceInfoTracks[faceIndex].moveDetectCnt = 0;
						faceInfoTracks[faceIndex].flgFaceMotionless = 0;
					}
				} else {

					// With the default threshold of 10, a shift of 9 pixels on both axes counts as
					// still, while 10 on either axis resets the counter and the flag.
					if (diffInY < faceMoveRatioThreshold && diffInX < faceMoveRatioThreshold) {
						//如果连续静止不动的次数超过阈值
						if (faceInfoTracks[faceIndex].moveDetectCnt++ > busyState) {
							faceInfoTracks[faceIndex].flgFaceMotionless = 1;
						}
					} else {
						faceInfoTracks[faceIndex].moveDetectCnt = 0;
						faceInfoTracks[faceIndex].flgFaceMotionless = 0;
					}
				}

			}

			// The read lock is released in both branches before the method returns.
			faceInfoLock.readLock().unlock();
		}
		else {
			faceInfoLock.readLock().unlock();
			return -1;
		}

		return res;
	}
	/**
	 * Returns 1 when move detection is off, so every face then counts as motionless. It returns -1
	 * for an index outside the array or a face missing either rectangle, and the stored motionless
	 * flag otherwise.
	 */
	private int getFaceMotionless(int connFlg) {
		int res = -1;



		if(faceMoveDetectState == 0){

			return 1;
		}


		faceInfoLock.readLock().lock();
		if((connFlg >= 0) && (connFlg < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME))
		{
			if ((faceInfoTracks[connFlg] != null) && (faceInfoTracks[connFlg].faceRectLastFrame != null) && (faceInfoTracks[connFlg].faceRect != null))
			{
				res = faceInfoTracks[connFlg].flgFaceMotionless;
			}

			faceInfoLock.readLock().unlock();
		}
		else
		{
			faceInfoLock.readLock().unlock();
			return -1;
		}

		return res;
	}

	@Override public void mipsSetLivenessMode(int setLivenessMode) {
		livenessMode = setLivenessMode;
	}

	@Override public int mipsGetLivenessMode() {
		return livenessMode;
	}

	/**
	 * Values other than 0 or 1 are ignored, leaving the previous type in place;
	 * mipsSetLivenessMode stores any value.
	 */
	@Override
	public void mipsSetLivenessType(int setLivenessType) {
		if(setLivenessType == 0 || setLivenessType == 1) {
			livenessType = setLivenessType;
		}
	}

	@Override
	public int mipsGetLivenessType() {
		return livenessType;
	}



	public String ListToJson(List<User> list){

		// A null or empty list gives null rather than an empty JSON array; the true argument asks
		// fastjson for indented output.
		if (list == null || list.size() == 0) {
			return null;
		}

		String jsonList = JSON.toJSONString(list, true);
		return jsonList;
	}

	public String toJsonString(User users) {

		// A null User gives null rather than the JSON text "null".
		if (users != null) {

			String json = JSON.toJSONString(users);
			return json;
		}

		return null;
	}

	public User2 JsonToJavaBean(String JsonObject) {

		User2 user = JSON.parseObject(JsonObject, User2.class);
		return user;
	}


	/**
	 * True means the id was not found in boxQueue and can still be used.
	 */
	@Override public boolean mipsCheckVipIdValid(int vipId) {

		boolean ret = this.hasVipId(vipId);

		return ret;
	}




	// returns false when the id is already registered
	private boolean hasVipId(int vipId) {
		long begin = System.currentTimeMillis();
		boolean ret = true;

		// Every int of every array is compared, so the cost grows with the total number of stored
		// ids; the lock is released before the early return as well as at the end.
		featureLock.lock();
		if(boxQueue != null){
			for(int i = 0; i < boxQueue.size(); i++){
				int[] tmp = boxQueue.get(i);
				if(tmp != null && tmp.length > 0){
					for(int j = 0; j < tmp.length; j++){
						if(vipId == tmp[j]){
							featureLock.unlock();
							long end = System.currentTimeMillis();
							Log.d("mipsFaceTrackLivenessV2", "the vipId:" + vipId + " is already exist! take time:" + (end-begin));
							return false;
						}
					}
				}
			}
		}
		featureLock.unlock();
		long end = System.currentTimeMillis();
		Log.d("mipsFaceTrackLivenessV2", "check vipId:" + vipId + " take time:" + (end-begin));
		return ret;
	}





}

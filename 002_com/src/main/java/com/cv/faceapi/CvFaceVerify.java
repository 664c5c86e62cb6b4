/*
 * Wraps a native face-verification handle. The constructor loads a model into nativeHandle; the
 * getFeature overloads turn a bitmap or raw pixel array into a feature byte array, and
 * compareFeature scores two such features. A second native handle, dbHandle, holds a feature
 * library that the lower methods fill, search, save, load and prune. Each feature and compare call
 * passes the status written into resultCodes[0] to checkResultCode, and destroyHandle frees both
 * handles.
 */
package com.cv.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

public class CvFaceVerify extends CvFaceHandleBase {

	private static final String TAG = "CvFaceVerify";
	private static final boolean DEBUG = true;
	
	/**
	 * Stays 0 until createVerifyDbHandle runs. The library methods below pass whatever value it
	 * holds, and destroyHandle frees it only when it is non-zero.
	 */
	private long dbHandle;
	public CvFaceVerify(String modelPath) {
		loadModel(modelPath);
	}
	
	private void loadModel(String modelPath){
		if (null == modelPath || "".equals(modelPath)) {
			throw new RuntimeException("CvFaceVerify model path is null!");
		}
		nativeHandle = CvFaceLibrary.cvFaceCreateVerify(modelPath);
	}
	
	public byte[] getFeature(Bitmap img, CvFace face) {
		return getFeature(img, face, null);
	}

	public byte[] getFeature(Bitmap img, CvFace face, byte[] notNecessary){
		if (img == null || img.isRecycled()) {
			if (DEBUG) Log.w("CvFaceVerify", "detect image is null or Recycled");
			return null;
		}
		
		// Bitmaps that are not ARGB_8888 are copied, so the BGRA extraction below reads 4-byte
		// pixels.
		if (img.getConfig() != Bitmap.Config.ARGB_8888)
			img = img.copy(Bitmap.Config.ARGB_8888, false);

		// A caller's buffer must hold exactly four bytes per pixel, e.g. 1,228,800 bytes for
		// 640x480; otherwise one is obtained from obtainBuffer.
		if (notNecessary == null) {
			notNecessary = obtainBuffer(img.getWidth(), img.getHeight());
		} else if (notNecessary.length != img.getWidth() * img.getHeight() * 4) {
			throw new RuntimeException("detect buffer is ilegel !!!");
		}
		
		CvColorConvertCommon.getBGRADataFromBitmap(img, notNecessary);
		return getFeature(notNecessary, 4, img.getWidth(), img.getHeight(), face);
	}
	
	public byte[] getFeature(int[] in, int channels, int in_w, int in_h, int pixstride, CvFace face) {
		byte[] result = CvFaceLibrary.cvFaceGetFeatureInts(nativeHandle, in, channels, in_w, in_h, pixstride, face, resultCodes);
		checkResultCode(resultCodes[0]);
		return result;
	}

	/**
	 * Same as the overload below with pixstride set to in_w.
	 */
	public byte[] getFeature(byte[] in, int channels, int in_w, int in_h, CvFace face) {
		byte[] result = CvFaceLibrary.cvFaceGetFeatureBytes(nativeHandle, in, channels, in_w, in_h, in_w, face, resultCodes);
		checkResultCode(resultCodes[0]);
		return result;
	}

	public byte[] getFeature(byte[] in, int channels, int in_w, int in_h, int pixstride, CvFace face){
		byte[] result = CvFaceLibrary.cvFaceGetFeatureBytes(nativeHandle, in, channels, in_w, in_h, pixstride, face, resultCodes);
		checkResultCode(resultCodes[0]);
		return result;
	}

	public float compareFeature(byte[] feature1, byte[] feature2) {
		float result = CvFaceLibrary.cvFaceCompareFeature(nativeHandle, feature1, feature2, resultCodes);
		checkResultCode(resultCodes[0]);
		return result;
	}
	
	@Override
	protected void destroyHandle(){
		CvFaceLibrary.cvFaceDestroyVerify(nativeHandle);
		if (dbHandle != 0) {
			CvFaceLibrary.cvFaceDestroyDB(dbHandle);
			dbHandle = 0;
		}
	}
	
	/************  people verify 相关验证接口  *********************/
	public void createVerifyDbHandle(){
		dbHandle = CvFaceLibrary.cvFaceCreateDB();
	}
	
	public int addFaceDb(byte[] feature){
	  return CvFaceLibrary.cvFaceInsertIntoDB(dbHandle, feature);
	}
	
	/**
	 * Copies at most outdataLen hits into the output arrays but returns the full hit count. For
	 * example, 3 hits with outdataLen 5 copies 3 and returns 3, while 8 hits copies 5 and returns
	 * 8. With no hits it returns 0 and leaves the arrays untouched.
	 */
	public int serchFaceDb(byte[] feature, int[] outpersonid, float[] outscore,int outdataLen){
		CvFaceSearchResult searchResult = CvFaceLibrary.cvFaceSearchFromDB(nativeHandle, dbHandle, feature, outdataLen);
		if(searchResult.mLength <= 0 )
			return 0;

		int min = outdataLen > searchResult.mLength ? searchResult.mLength : outdataLen;
		
		for(int i = 0; i < min; i++){
			outpersonid[i] = searchResult.mIndexs[i];
			outscore[i] = searchResult.mScores[i];
		}
		
		return searchResult.mLength;
	}
  
	public int cv_verify_save_db(String dbFlieName){
		CvFaceLibrary.cvFaceSaveDB(dbHandle,dbFlieName);
	    return 0;
	}
	
	public int cv_verify_load_db(String dbFlieName){
		return CvFaceLibrary.cvFaceLoadDB(dbHandle,dbFlieName);
	}
	
	public int cv_delete_from_db(int index){
		return CvFaceLibrary.cvFaceDeleteFromDB(dbHandle,index);
	}
}

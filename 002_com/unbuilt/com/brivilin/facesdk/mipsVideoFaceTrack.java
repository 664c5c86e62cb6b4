/*
 * Picks one of several face-tracking engines at run time and forwards its face operations to that
 * engine. mipsCheckSdkType reads an engine number from the "sdktype" file in the app's files
 * directory and probes the matching engine's mipsAt24Init. When needed it falls back through the
 * other engines, then writes the resulting number back. The number lives in a static field shared
 * by all instances. mipsInit uses it to create and initialise the delegate engine, and most other
 * instance methods pass their arguments straight to that delegate, so mipsInit must succeed before
 * they are called.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.util.List;

// 视频人脸识别类
public class mipsVideoFaceTrack {
    /**
     * Tag for the Log.d call in mipsInit, taken from the class's simple name.
     */
    private static final String  logTag              = mipsVideoFaceTrack.class.getSimpleName();
    /**
     * Filled lazily by mipsGetVersion from mipsGetSdkVersion; -1 means it has not been fetched yet
     * in this process.
     */
    private static int           sdkVersion          = -1;                                                       // SDK版本
    /**
     * Static, so every instance shares one engine choice; -1 means unknown, and 0 to 4 select the
     * engines listed in mipsInit.
     */
    private static int           sdkType             = -1;                                                       // SDK类型, persisted in the "sdktype" file
    /**
     * Null until mipsInit picks an engine; methods that dereference it without a check throw
     * NullPointerException before then. Each mipsInit call replaces it with a fresh engine
     * instance.
     */
    private mipsVideoFaceTrackBase faceTrackDelegate   = null;

    /**
     * Does nothing; the engine is chosen later in mipsInit.
     */
    public mipsVideoFaceTrack()
    {
    }
    //get sdkversion
    public static int mipsGetSdkVersion()
    {
        // Fixed value; mipsGetVersion caches it in sdkVersion.
        return 4;
    }

    /**
     * Returns the engine number, or a negative value when no engine's mipsAt24Init succeeds, and
     * updates the shared sdkType as a side effect.
     */
    public static int mipsCheckSdkType(Context context)
    {
        // Result of probing the engine named in the file; stays -1 when there is no file or the
        // number is outside 0 to 4.
        int sdkTypeTemp = -1;
        //get sdk type from files
        String sdktypeFilePath = context.getFilesDir().getAbsolutePath() + File.separator+ "sdktype";
        // The same path is rebuilt below for writing, so reading and saving use one file.
        boolean pathIsExist = FileUtil.fileIsExists(sdktypeFilePath);
        if(pathIsExist)
        {
            String str = FileUtil.readFileFromSDCard(context, context.getFilesDir(), "sdktype");
            // The content must parse as an int or NumberFormatException leaves this method and
            // mipsInit. Without the file, sdkType keeps whatever value it already had in this
            // process.
            sdkType = Integer.parseInt(str);
        }

        if(sdkType >= 0)
        {
            // Types 0 and 1 both probe the same engine class; each probe's return value is
            // compared with the file value below.
            if(sdkType == 0 || sdkType == 1)
            {
                sdkTypeTemp = mipsFaceTrackLivenessTensorFlowV1.mipsAt24Init(context);
            }
            else if(sdkType == 2)
            {
                sdkTypeTemp = mipsFaceTrackLivenessTensorFlowV2.mipsAt24Init(context);
            }
            else if(sdkType == 3)
            {
                sdkTypeTemp = mipsFaceTrackLivenessYM.mipsAt24Init(context);
            }
            else if(sdkType == 4)
            {
                sdkTypeTemp = mipsVideoFaceTrackV3.mipsAt24Init(context);
            }
        }

        // Rewrites the file only when the probe disagrees with the stored number or the number is
        // still unknown. Example: file holds "2" and the V2 probe returns 2, so nothing is written
        // and 2 is returned.
        if(sdkTypeTemp!= sdkType || sdkType < 0)
        {
            // The probe failed or never ran. The chain then tries V1, V2, V3 and YM in that order,
            // each only while sdkType is still negative. Example: no file, V1 returns -1, V2
            // returns 2, so V3 and YM are never called and sdkType becomes 2.
            if(sdkTypeTemp < 0)
            {
                // Each guard tests sdkType, not sdkTypeTemp, so the chain runs only when no
                // non-negative type was read from the file; otherwise sdkType keeps the file's
                // value.
                if(sdkType < 0)
                    sdkType = mipsFaceTrackLivenessTensorFlowV1.mipsAt24Init(context);
                if(sdkType < 0)
                    sdkType = mipsFaceTrackLivenessTensorFlowV2.mipsAt24Init(context);
                if(sdkType < 0)
                    sdkType = mipsVideoFaceTrackV3.mipsAt24Init(context);
                if(sdkType < 0)
                    sdkType = mipsFaceTrackLivenessYM.mipsAt24Init(context);
            }
            else
                sdkType = sdkTypeTemp;

            //save sdk type to files
            String displayname = context.getFilesDir().getAbsolutePath() + File.separator+ "sdktype";
            // Saved as decimal text, including a negative result; on the next run "-1" parses to a
            // negative type, skips the probe switch and runs the whole fallback chain again.
            String sSdkType = Integer.toString(sdkType);
            FileUtil.writeFileToFile(context, displayname, sSdkType);
        }
        // The same value stays in the static sdkType, so later mipsInit calls skip this method.
        return sdkType;
    }

    /**
     * Maps the engine number to a vendor string, probing the engine only while the type is
     * unknown; failure gives the literal text "null", not a null reference.
     */
    public static String mipsGetAlgorithmType(Context context)
    {
        if (sdkType < 0) {
            if (0 > mipsCheckSdkType(context))
                return "null";
        }

        if (sdkType < 0)
            return "null";
        else
        {
            // Types 0, 1 and 2 give the same name and type 3 another; type 4 and any other number
            // fall through to "null".
            if(sdkType == 0 || sdkType == 1)
                return "SenseTime";
            else if(sdkType == 2)
                return "SenseTime";
            else if(sdkType == 3)
                return "ReadSense";
            else
                return "null";
        }
    }

    /**
     * Returns -1 when no engine type is known or the number is outside 0 to 4, -2 for type 0 with
     * detectMode 1, and otherwise the delegate's own init result. Calling it again reuses the
     * static type and replaces the delegate.
     */
    public int mipsInit(Context context, int cropFaceWidth, int orientation, String appid, int detectMode) {
        int ret = -1;
        // The engine probe runs at most once per process while the type is unknown; a known type
        // is reused without reading the file.
        if (sdkType < 0)
        {
            if (0 > mipsCheckSdkType(context))
                return -1;
        }

        // Type 0 refuses detectMode 1 and logs why; the delegate is left as it was and no init
        // runs.
        if(sdkType == 0 && detectMode == 1)
        {
            Log.d(logTag, "mipsInit: 人证版本不支持单目活体");
            return -2;
        }

        if(sdkType == 0 || sdkType == 1)
        {
            faceTrackDelegate = new mipsFaceTrackLivenessTensorFlowV1();
        }
        else if(sdkType == 2)
        {
            faceTrackDelegate = new mipsFaceTrackLivenessTensorFlowV2();
        }
        else if(sdkType == 3)
        {
            // this engine takes the orientation as a rotation in degrees
            int orientationTmp = 0;
            // Example: orientation code 1 becomes 270, 2 becomes 180, 3 becomes 90, and 0 or any
            // other value becomes 0; the other engines receive the code unchanged.
            if (orientation == 1)
                orientationTmp = 270;
            else if(orientation == 2)
                orientationTmp = 180;
            else if(orientation == 3)
                orientationTmp = 90;
            else
                orientationTmp = 0;
            faceTrackDelegate = new mipsFaceTrackLivenessYM();
            // Overwriting the parameter lets the single init call below serve every branch.
            orientation = orientationTmp;
        }
        else if(sdkType == 4)
        {
            faceTrackDelegate = new mipsVideoFaceTrackV3();
        }
        else
            return -1;

        // The delegate stays assigned whatever this returns, so the forwarding methods reach it
        // even when its init reported failure.
        ret = faceTrackDelegate.mipsInit(context, cropFaceWidth, orientation, appid, detectMode);
        return ret;
    }
    // get face feature of the image
    public mipsFaceFeature mipsGetFeature(byte[] imageData, int width, int height, int orientation) {
        // The three overloads differ only in input form; only this one passes an orientation
        // through.
        return faceTrackDelegate.mipsGetFeature( imageData,  width,  height,  orientation);
    }
    public mipsFaceFeature mipsGetFeature(byte[] imageData, int width, int height) {
        return faceTrackDelegate.mipsGetFeature( imageData,  width,  height);
    }
    public mipsFaceFeature mipsGetFeature(Bitmap bitmap) {
        return faceTrackDelegate.mipsGetFeature(bitmap);
    }

    /**
     * Forwards to the engine, which owns any verification state it sets up.
     */
    public void mipsVerifyInit()
    {
        faceTrackDelegate.mipsVerifyInit();
    }

    // one-to-N search with image data
    public int mipsVerifyInFaceDB(byte[] imageData, int width, int height) {
        // The int result comes straight from the engine's one-to-N search over its face database.
        return faceTrackDelegate.mipsVerifyInFaceDB(imageData, width, height);
    }
    // one-to-N search with an already extracted feature
    public int mipsVerifyInFaceDB(mipsFaceFeature feat) {
        // Same search as the overload above but skips feature extraction by taking a feature
        // already produced by mipsGetFeature.
        return faceTrackDelegate.mipsVerifyInFaceDB(feat);
    }
    /*
    Feature comparison, returns the similarity score of the two features
    */
    public float mipsVerifyID(mipsFaceFeature feat1, mipsFaceFeature feat2)
    {
        // The float score comes from the engine unchanged; no threshold is applied here.
        return faceTrackDelegate.mipsVerifyID(feat1, feat2);
    }

    /*
    One-to-one comparison of image data against a bitmap
    */
    public int mipsVerifyID(byte[] imageData, int width, int height, Bitmap bitmap)
    {
        return faceTrackDelegate.mipsVerifyID(imageData, width, height, bitmap);
    }

    /*
    Face detection on a single frame
    */
    public int mipsDetectOneFrame(byte[] imageData, int width, int height)
    {
        // All four detection overloads forward unchanged; they differ in whether a second output
        // buffer and a rotation in degrees are passed.
        return faceTrackDelegate.mipsDetectOneFrame(imageData, width, height);
    }
    /*
       Face detection on a single frame with a second image buffer and a rotation
    */
    public int mipsDetectOneFrame(byte[] imageData, int width, int height, byte[] outImageData, int outWidth, int outHeight, int rotationDegree)
    {
        return faceTrackDelegate.mipsDetectOneFrame(imageData, width, height, outImageData, outWidth, outHeight, rotationDegree);
    }
    public int mipsDetectOneFrame(byte[] imageData, int width, int height, int rotationDegree)
    {
        return faceTrackDelegate.mipsDetectOneFrame(imageData, width, height, rotationDegree);
    }
    /*
       Face detection on a single frame with a second image buffer
    */
    public int mipsDetectOneFrame(byte[] imageData, int width, int height, byte[] outImageData, int outWidth, int outHeight)
    {
        return faceTrackDelegate.mipsDetectOneFrame(imageData, width, height, outImageData, outWidth, outHeight);
    }
   /*
        crop the face area out of the image
        */
    public Bitmap crop_face( byte[] rgb_image, Rect face_position, int width, int height)
    {
        // The engine decides how face_position is applied to the width by height buffer.
        return faceTrackDelegate.crop_face(rgb_image, face_position, width, height);
    }
    /*
        Initialize the face database
    */
    public int         initFaceDB(Context context, String imagePath, String vipFaceIdFilePath, int iVipNum)
    {
        // Builds the engine's face database from the given paths and count; the result code is the
        // engine's.
        return faceTrackDelegate.initFaceDB(context, imagePath, vipFaceIdFilePath, iVipNum);
    }
    /*
        Save the face database to the given path
    */
    public int          saveFaceDB(String path)
    {
        // Persists whatever database the engine currently holds to the given path.
        return faceTrackDelegate.saveFaceDB(path);
    }
    /*
        Delete one face from the face database
    */
    public int deleteOneFaceFrDB(Context context, int nDesIdx)
    {
        // nDesIdx is interpreted by the engine as a database index; Context is passed through for
        // its storage.
        return faceTrackDelegate.deleteOneFaceFrDB(context, nDesIdx);
    }
    /*
        Reset face database,
    */
    public int deleteAllFaceFrDB(Context context)
    {
        // Clears the engine's database; the returned code is the engine's.
        return faceTrackDelegate.deleteAllFaceFrDB(context);
    }
    /*
        Multiple users specify multiple photo matches
        imagePaths specify the image full path and file name
    */
    public int          verifyVipImage(String[]imagePaths,  int iVipNum)
    {
        // Matches several image files against the given count of entries; the result code comes
        // from the engine.
        return faceTrackDelegate.verifyVipImage(imagePaths, iVipNum);
    }
    /*
       Check the face information of a photo
    */
    public mipsFaceVerifyInfo verifyVipImage(Bitmap bmp)
    {
        // Returns the engine's verify info for a single bitmap rather than a status code.
        return faceTrackDelegate.verifyVipImage(bmp);
    }
    /*
        Add a face to the database
    */
    public int addOneFaceToDB(Context context, mipsFaceVipDB vipFaceSt)
    {
        // Adds a prepared database entry through the engine.
        return faceTrackDelegate.addOneFaceToDB(context, vipFaceSt);
    }
    /*
      Adding from raw image data is not supported, always returns 0
    */
    public int addOneFaceToDB(Context context, byte[] rgb_image, int  width)
    {
        // Ignores every argument and never touches the delegate, so it returns 0 even before
        // mipsInit.
        return 0;
    }

    /**
    *  get FaceTracks
    * */
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected()
    {
        // Returns the engine's array of tracked faces from its latest processing.
        return faceTrackDelegate.mipsGetFaceInfoDetected();
    }
    /*
      get the Num of current effective face
    */
    public int  mipsGetFaceCnt()
    {
        // Count of faces the engine currently tracks, as opposed to the database count below.
        return faceTrackDelegate.mipsGetFaceCnt();
    }

    /**
     * Number of entries in the engine's face database.
     */
    public int  mipsGetDbFaceCnt()
    {
        return faceTrackDelegate.mipsGetDbFaceCnt();
    }

    /**
     * Face images as returned by the engine.
     */
    public Bitmap[] mipsGetFaceBitmap()
    {
        return faceTrackDelegate.mipsGetFaceBitmap();
    }

    /**
     * Roll, yaw and pitch setter and getter pairs store their limits in the engine, so a getter
     * reflects the last value set only as far as the engine keeps it.
     */
    public void mipsSetRollAngle(float angle)
    {
        faceTrackDelegate.mipsSetRollAngle(angle);
    }
    public float mipsGetRollAngle()
    {
        return  faceTrackDelegate.mipsGetRollAngle();

    }

    public void mipsSetYawAngle(float angle)
    {
        faceTrackDelegate.mipsSetYawAngle(angle);
    }
    public float mipsGetYawAngle()
    {
        return  faceTrackDelegate.mipsGetYawAngle();
    }

    public void mipsSetPitchAngle(float angle)
    {
        faceTrackDelegate.mipsSetPitchAngle(angle);
    }
    public float mipsGetPitchAngle()
    {
        return  faceTrackDelegate.mipsGetPitchAngle();
    }

    /**
     * Score threshold pair kept by the engine.
     */
    public void mipsSetFaceScoreThrehold(float threshold) { faceTrackDelegate.mipsSetFaceScoreThrehold(threshold); }
    public float mipsGetFaceScoreThrehold() { return faceTrackDelegate.mipsGetFaceScoreThrehold(); }

    // for One-to-one comparison
    public void mipsSetSimilarityThrehold(float threshold) { faceTrackDelegate.mipsSetSimilarityThrehold(threshold); }
    /**
     * Threshold for one-to-one comparison; the wrapper itself never compares against it.
     */
    public float mipsGetSimilarityThrehold() { return faceTrackDelegate.mipsGetSimilarityThrehold(); }

    // for One-to-N comparison
    public void mipsSetVerifyScoreThrehold(float threshold)
    {
        // Threshold for one-to-N search, kept by the engine.
        faceTrackDelegate.mipsSetVerifyScoreThrehold(threshold);
    }
    public float mipsGetVerifyScoreThrehold()
    {
        return  faceTrackDelegate.mipsGetVerifyScoreThrehold();
    }

    /**
     * Upper bound on simultaneously tracked faces, enforced by the engine.
     */
    public void mipsSetMaxFaceTrackCnt(int maxFaceCnt)
    {
        faceTrackDelegate.mipsSetMaxFaceTrackCnt(maxFaceCnt);
    }
    public int mipsGetMaxFaceTrackCnt()
    {
        return  faceTrackDelegate.mipsGetMaxFaceTrackCnt();
    }

    /**
     * Enable, disable and state query for database verification during tracking; the state int
     * comes from the engine.
     */
    public void mipsEnableVipFaceVerify()
    {
        faceTrackDelegate.mipsEnableVipFaceVerify();
    }
    public void mipsDisableVipFaceVerify()
    {
        faceTrackDelegate.mipsDisableVipFaceVerify();
    }
    public int mipsGetVipFaceVerifyState()
    {
        return faceTrackDelegate.mipsGetVipFaceVerifyState();
    }
    /**  Face attribute detection switches
     */
    public void mipsEnableFaceAttr() {faceTrackDelegate.mipsEnableFaceAttr(); }
    /**
     * Companion switch and state query to the enable call above, all held by the engine.
     */
    public void mipsDisableFaceAttr() {faceTrackDelegate.mipsDisableFaceAttr();    }
    public int mipsGetFaceAttrState()  {return faceTrackDelegate.mipsGetFaceAttrState();    }

    /**
     * Switches for refreshing face rectangles, attributes and database matches; each pair toggles
     * a flag inside the engine.
     */
    public void mipsEnableRefreshFaceRect() {faceTrackDelegate.mipsEnableRefreshFaceRect();}
    public void mipsDisableRefreshFaceRect() {faceTrackDelegate.mipsDisableRefreshFaceRect(); };

    public void mipsEnableRefreshFaceAttr() {faceTrackDelegate.mipsEnableRefreshFaceAttr(); }
    /**
     * Forwards to the delegate method of the same spelling, which is separate from the one
     * mipsDisableRefreshFaceAttr below calls.
     */
    public void mipssDisableRefreshFaceAttr() {faceTrackDelegate.mipssDisableRefreshFaceAttr(); }
    public int mipsGetRefreshFaceAttrState() { return faceTrackDelegate.mipsGetRefreshFaceAttrState(); }

    public void mipsEnableRefreshFaceVIP() {faceTrackDelegate.mipsEnableRefreshFaceVIP(); }
    public void mipsDisableRefreshFaceVIP() { faceTrackDelegate.mipsDisableRefreshFaceVIP(); }
    public int mipsGetRefreshFaceVIPState() { return faceTrackDelegate.mipsGetRefreshFaceVIPState(); };

    // stop the worker thread and release the resources of the SDK
    public void         killTread() {faceTrackDelegate.killTread(); };
    /**
     * Uninit does not clear faceTrackDelegate, so later calls still reach the same engine object.
     */
    public void         mipsUninit() {faceTrackDelegate.mipsUninit();};

    /**
     * Minimum face width pair kept by the engine.
     */
    public void mipsSetFaceWidthThrehold(int width)  {faceTrackDelegate.mipsSetFaceWidthThrehold(width); }
    public int  mipsGetFaceWidthThrehold()  {return faceTrackDelegate.mipsGetFaceWidthThrehold();  }

    /**
     * Both overloads return the engine's attribute list for one still image, given as a bitmap or
     * as raw frame data with a rotation.
     */
    public List<mipsFaceInfoTrack> mipsImageAttribute(Bitmap bmpImg) {return faceTrackDelegate.mipsImageAttribute(bmpImg); }
    public List<mipsFaceInfoTrack> mipsImageAttribute(byte[] frame, int landmarkWidth, int rotation) {return faceTrackDelegate.mipsImageAttribute(frame, landmarkWidth, rotation);  }


    // Sets the face tracking orientation
    public void mipsSetTrackLandscape()
    {
        // Each of the four orientation setters forwards to the engine and takes no argument.
        faceTrackDelegate.mipsSetTrackLandscape();
    }
    public void mipsSetTrackPortrait()
    {
        faceTrackDelegate.mipsSetTrackPortrait();
    }
    public void mipsSetTrackReverseLandscape()
    {
        faceTrackDelegate.mipsSetTrackReverseLandscape();
    }
    public void mipsSetTrackReversePortrait()
    {
        faceTrackDelegate.mipsSetTrackReversePortrait();
    }

    /**
     * Static, so it works before mipsInit; it caches sdkVersion but returns a fixed string that
     * depends on neither the cached number nor sdkType.
     */
    public static String mipsGetVersion()
    {
        if(sdkVersion < 0)
            sdkVersion = mipsGetSdkVersion();

        return " MIPS_AI_Basic_BinocularIDCheck_V2.0";
    }

    /**
     * Set the face tracking to 21 landmark points
     */
    public void mipsSetTrackConfig21() {
        // Landmark count for tracking; this and the next two setters configure the engine's
        // tracker.
        faceTrackDelegate.mipsSetTrackConfig21();
    }

    /**
     * Set the face tracking to 106 landmark points
     */
    public void mipsSetTrackConfig106() {
        faceTrackDelegate.mipsSetTrackConfig106();
    }

    /**
     * Set the face tracking configuration
     */
    public void mipsSetTrackConfig(int nConfig) {
        faceTrackDelegate.mipsSetTrackConfig(nConfig);
    }

    /**
     * Set the face detection to 21 key points
     */
    public void mipsSetDetectorConfig21() {
        // Same choice for the detector, set independently of the tracker configuration.
        faceTrackDelegate.mipsSetDetectorConfig21();
    }

    /**
     * Set the face detection to 106 key points
     */
    public void mipsSetDetectorConfig106() {
        faceTrackDelegate.mipsSetDetectorConfig106();
    }

    /**
     * Set the face detection configuration
     */
    public void mipsSetDetectorConfig(int nConfig) {
        faceTrackDelegate.mipsSetDetectorConfig(nConfig);
    }

    /**
     * Set the face width threshold for VIP face detection
     * @param     iWidth  : face width threshold
     */
    public void mipsSetVIPDetectFaceWidthThrehold(int iWidth) {
        // Width threshold used by the engine for database face detection; the getter below returns
        // the engine's value.
        faceTrackDelegate.mipsSetVIPDetectFaceWidthThrehold(iWidth);
    }

    public int mipsGetVIPDetectFaceWidthThrehold() {
        return faceTrackDelegate.mipsGetVIPDetectFaceWidthThrehold();
    }

    /**
     * Set the face width threshold for uploaded photos
     * @param     width  : face width threshold of the uploaded photos
     */
    public void mipsSetPicFaceWidthThrehold(int width) {
        // Width threshold for faces in uploaded photos, kept by the engine.
        faceTrackDelegate.mipsSetPicFaceWidthThrehold(width);
    }

    public int mipsGetPicFaceWidthThrehold() {
        return faceTrackDelegate.mipsGetPicFaceWidthThrehold();
    }

    /**
     * Set the face movement detection threshold
     * @param     width  : face movement ratio threshold
     */
    public void mipsSetFaceMoveRitio_THRESHOLD(float width) {
        // Ratio threshold for movement detection; the parameter name does not match its meaning.
        faceTrackDelegate.mipsSetFaceMoveRitio_THRESHOLD(width);
    }

    public float mipsGetFaceMoveRitio_THRESHOLD() {
        return faceTrackDelegate.mipsGetFaceMoveRitio_THRESHOLD();
    }

    /**
     * Face movement detection switches
     */
    public void mipsEnableFaceMoveDetect() {
        // Turns movement detection on in the engine.
        faceTrackDelegate.mipsEnableFaceMoveDetect();
    }

    public void mipsDisableFaceMoveDetect() {
        faceTrackDelegate.mipsDisableFaceMoveDetect();
    }

    public int mipsGetFaceMoveDetectState() {
        // Only method here that checks for a missing delegate; before mipsInit it returns -1
        // instead of throwing.
        if (faceTrackDelegate != null)
            return faceTrackDelegate.mipsGetFaceMoveDetectState();
        else
            return -1;
    }

    /**
     * Set the mode of leaving the face movement state
     * @param     mode
     */
    public void mipsSetFaceMoveDetectRatioMode(int mode) {
        // The mode value is interpreted by the engine.
        faceTrackDelegate.mipsSetFaceMoveDetectRatioMode(mode);
    }

    public int mipsGetFaceMoveDetectRatioMode() {
        return faceTrackDelegate.mipsGetFaceMoveDetectRatioMode();
    }

    /**
     * Set how long the face movement state lasts
     * @param     timer exit time, in milliseconds
     */
    public void mipsSetFaceMoveDetectTimer(int timer) {
        // Exit time in milliseconds, passed through unchanged.
        faceTrackDelegate.mipsSetFaceMoveDetectTimer(timer);
    }

    public int mipsGetFaceMoveDetectTimer() {
        return faceTrackDelegate.mipsGetFaceMoveDetectTimer();
    }

    /**
     * Set the border width around the face when cropping the identity photo
     * @param     borderwidth value
     */
    public void mipsSetIDProCropFaceBorderwidth(int borderwidth) {
        // Border width used when the engine crops an identity photo.
        faceTrackDelegate.mipsSetIDProCropFaceBorderwidth(borderwidth);
    }

    public int mipsGetIDProCropFaceBorderwidth() {
        return faceTrackDelegate.mipsGetIDProCropFaceBorderwidth();
    }

    /**
     * Identity photo feature with face cropping switches
     */
    public void mipsEnableIDFeatureCropFace() {
        // Switch and state for cropping the face before computing the identity photo feature.
        faceTrackDelegate.mipsEnableIDFeatureCropFace();
    }

    public void mipsDisableIDFeatureCropFace() {
        faceTrackDelegate.mipsDisableIDFeatureCropFace();
    }

    public int mipsGetIDFeatureCropFaceState() {
        return faceTrackDelegate.mipsGetIDFeatureCropFaceState();
    }

    /**
     * Save the images cached in the sdk
     * @param     szPath save path
     */
    public void capturePictures(String szPath) {
        // The engine writes its cached images under szPath.
        faceTrackDelegate.capturePictures(szPath);
    }

    /**
     * Face feature switches
     */
    public void mipsEnableFaceFeature() {
        // Switch and state for feature extraction, held by the engine.
        faceTrackDelegate.mipsEnableFaceFeature();
    }

    /**
     * Liveness width threshold pair; the setter follows below.
     */
    public int mipsGetLivenessFaceWidthThrehold() {
        return faceTrackDelegate.mipsGetLivenessFaceWidthThrehold();
    }

    /**
     * Face width threshold for liveness detection
     * @param     width face width threshold
     */
    public void mipsSetLivenessFaceWidthThrehold(int width) {
        faceTrackDelegate.mipsSetLivenessFaceWidthThrehold(width);
    }

    public void mipsDisableFaceFeature() {
        faceTrackDelegate.mipsDisableFaceFeature();
    }

    public int mipsGetFaceFeatureState() {
        return faceTrackDelegate.mipsGetFaceFeatureState();
    }

    /**
     * Calls the delegate method with this spelling, separate from mipssDisableRefreshFaceAttr
     * above.
     */
    public void mipsDisableRefreshFaceAttr() {
        faceTrackDelegate.mipsDisableRefreshFaceAttr();
    }

    /**
     * Unlike the other enable calls this one returns the engine's int result.
     */
    public int mipsEnableFaceLiveness() {
        return faceTrackDelegate.mipsEnableFaceLiveness();
    }

    public void mipsDisableFaceLiveness() {
        faceTrackDelegate.mipsDisableFaceLiveness();
    }

    public int mipsGetFaceLivenessState() {
        return faceTrackDelegate.mipsGetFaceLivenessState();
    }

    public int mipsGetRefreshFaceLivenessState() {
        return faceTrackDelegate.mipsGetRefreshFaceLivenessState();
    }

    public void mipsDisableRefreshFaceLiveness() {
        faceTrackDelegate.mipsDisableRefreshFaceLiveness();
    }

    public void mipsEnableRefreshFaceLiveness() {
        faceTrackDelegate.mipsEnableRefreshFaceLiveness();
    }

    /**
     * Mode, type and count settings for liveness detection, all stored in the engine.
     */
    public int mipsGetLivenessMode() {
        return faceTrackDelegate.mipsGetLivenessMode();
    }

    /**
     * Set the liveness detection mode
     * @param     iLivenessMode  liveness detection mode
     */
    public void mipsSetLivenessMode(int iLivenessMode) {
        faceTrackDelegate.mipsSetLivenessMode(iLivenessMode);
    }

    public int mipsGetLivenessType() {
        return faceTrackDelegate.mipsGetLivenessType();
    }

    public int mipsGetLivenessDetectCnt() {
        return faceTrackDelegate.mipsGetLivenessDetectCnt();
    }

    /**
     * Upper limit on liveness detection attempts, interpreted by the engine.
     */
    public void mipsSetMaxLivenessDetectCnt(int max_cnt) {
        faceTrackDelegate.mipsSetMaxLivenessDetectCnt(max_cnt);
    }

    public void mipsSetLivenessType(int type) {
        faceTrackDelegate.mipsSetLivenessType(type);
    }

    /**
     * roll Angle threshold
     */
    public void mipsSetVIPRollAngle(float angle) {
        // Roll, yaw and pitch limits for database verification, separate from the tracking angles
        // set by mipsSetRollAngle and its companions.
        faceTrackDelegate.mipsSetVIPRollAngle(angle);
    }

    public float mipsGetVIPRollAngle() {
        return faceTrackDelegate.mipsGetVIPRollAngle();
    }

    /**
     * Yaw Angle threshold
     */
    public void mipsSetVIPYawAngle(float angle) {
        faceTrackDelegate.mipsSetVIPYawAngle(angle);
    }

    public float mipsGetVIPYawAngle() {
        return faceTrackDelegate.mipsGetVIPYawAngle();
    }

    /**
     * pitch Angle threshold
     */
    public void mipsSetVIPPitchAngle(float angle) {
        faceTrackDelegate.mipsSetVIPPitchAngle(angle);
    }

    public float mipsGetVIPPitchAngle() {
        return faceTrackDelegate.mipsGetVIPPitchAngle();
    }

    /**
     * Face verification area
     */
    public void mipsEnableFaceVerifyArea() {
        // Enables the verification area; the rectangle comes from mipsSetFaceVerifyArea.
        faceTrackDelegate.mipsEnableFaceVerifyArea();
    }

    public void mipsSetFaceVerifyArea(Rect rect) {
        faceTrackDelegate.mipsSetFaceVerifyArea(rect);
    }

    /**
     * Automatically reset the face verification area
     */
    public void mipsFaceVerifyAreaAutoReset() {
        // Hands area resetting over to the engine.
        faceTrackDelegate.mipsFaceVerifyAreaAutoReset();
    }

    /**
     * Identity card functions
     */
    public void mipsEnableIDFeature() {
        // Switch and state for identity-card features.
        faceTrackDelegate.mipsEnableIDFeature();
    }

    public void mipsDisableIDFeature() {
        faceTrackDelegate.mipsDisableIDFeature();
    }

    public int mipsGetIDFeatureState() {
        return faceTrackDelegate.mipsGetIDFeatureState();
    }

    /**
     * Set the photo's roll Angle threshold
     */
    public void mipsSetPicRollAngle(float angle) {
        // Angle limits applied to photos, separate from both the tracking and the database limits.
        faceTrackDelegate.mipsSetPicRollAngle(angle);
    }

    public float mipsGetPicRollAngle() {
        return faceTrackDelegate.mipsGetPicRollAngle();
    }

    /**
     * Set the photo's yaw Angle threshold
     */
    public void mipsSetPicYawAngle(float angle) {
        faceTrackDelegate.mipsSetPicYawAngle(angle);
    }

    public float mipsGetPicYawAngle() {
        return faceTrackDelegate.mipsGetPicYawAngle();
    }

    /**
     * Set the photo's pitch Angle threshold
     */
    public void mipsSetPicPitchAngle(float angle) {
        faceTrackDelegate.mipsSetPicPitchAngle(angle);
    }

    public float mipsGetPicPitchAngle() {
        return faceTrackDelegate.mipsGetPicPitchAngle();
    }

    /**
     * Liveness score threshold
     */
    public float mipsGetLivenessScoreThrehold() {
        // Separate thresholds for single-camera and binocular liveness scores.
        return faceTrackDelegate.mipsGetLivenessScoreThrehold();
    }

    public void mipsSetLivenessScoreThrehold(float threhold) {
        faceTrackDelegate.mipsSetLivenessScoreThrehold(threhold);
    }

    public float mipsGetLivenessScoreThreholdBinocular() {
        return faceTrackDelegate.mipsGetLivenessScoreThreholdBinocular();
    }

    public void mipsSetLivenessScoreThreholdBinocular(float threhold) {
        faceTrackDelegate.mipsSetLivenessScoreThreholdBinocular(threhold);
    }

    public boolean mipsCheckVipIdValid(int idx) {
        // The engine decides whether idx names a valid database entry.
        return faceTrackDelegate.mipsCheckVipIdValid(idx);
    }

    /**
     * Set the tracking period
     * @param iType period value
     */
    public void mipsSetTrackPeriod(int iType) {
        // The period value is interpreted by the engine.
        faceTrackDelegate.mipsSetTrackPeriod(iType);
    }

    // Get the feature of the idx face of the database
    public mipsFaceFeature mipsGetFeatureFrDB(int idx) {
        // Returns the stored feature for database index idx, usable with mipsVerifyID.
        return faceTrackDelegate.mipsGetFeatureFrDB(idx);
    }

    /**
     * Key point update switches
     */
    public void mipsEnableUpdataKeyPoint() {
        // Switches whether the engine updates landmark points.
        faceTrackDelegate.mipsEnableUpdataKeyPoint();
    }

    public void mipsDisableUpdataKeyPoint() {
        faceTrackDelegate.mipsDisableUpdataKeyPoint();
    }

}

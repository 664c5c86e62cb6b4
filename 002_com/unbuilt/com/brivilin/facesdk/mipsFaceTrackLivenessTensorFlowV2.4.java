/*
 * Manages a face-tracking engine's native handles, a feature database reached through a static
 * manager, and in-memory lists of feature records. mipsUninit tears everything down in a fixed
 * order: it signals the worker thread, joins it, destroys each native handle under its lock, then
 * clears the lists. searchFeature runs the native verify search once per entry of featureBuckets
 * and keeps the best top-1 score; it looks up a name only when that score passes
 * livenessScoreThreshold. Other helpers walk featureCache's JSON similarity sets to count score
 * tiers, copy image files or write ranked logs, and crop_face clips and rotates a face region of
 * an NV21 frame into a Bitmap.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import com.brivilin.mipsfacesdk.mipsSearchResultNative;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
    int trackMode = 3;
    /**
     * Passed as the rotation argument to FileUtil.rotateYUV420; values 1 and 4 keep the crop's
     * width-by-height order, any other value swaps them, and colorPaperGetRect swaps its x and y
     * landmark pairs the same way.
     */
    int detectStepCount = 1;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private FarnebackOpticalFlow opticalFlow;
    private int flowWidth;
    private int flowHeight;
    int frameCount = 0;
    /**
     * featureLock guards dbManager calls and the teardown of verifyHandle and handleResultC;
     * trackLock guards handleResult and detectLock guards detectHandle.
     */
    Lock featureLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    /**
     * A bucket's top-1 score must be strictly above this value before searchFeature records it as
     * a hit and looks up the face name.
     */
    float livenessScoreThreshold = 0.83F;
    int roiLeft = 0;
    int roiTop = 0;
    int roiRight = 0;
    int roiBottom = 0;
    /**
     * killTread sets running to true and notifies this thread's monitor; mipsUninit resets running
     * to false only after the thread has been joined and cleared.
     */
    Thread workerThread;
    boolean running = false;
    final CountDownLatch initLatch = new CountDownLatch(1);
    private List<FeatureInfoItem> featureItems;
    /**
     * Holds lists of FeatureInfoItem; the outer index i names the output file "record"+i+".txt" in
     * writeSimilarityRecords, and only index 0 is read by findLeastFrequentUserId.
     */
    List<List> featureCache = new ArrayList<>();
    /**
     * searchFeature searches only when this equals 1 and returns null for any other value.
     */
    int dbQueryMode = 0;
    /**
     * Only the size of this list is read in the code shown here: it sets how many bucket indices
     * searchFeature passes to the native search, and an empty list makes searchFeature return
     * null.
     */
    List<List> featureBuckets = new LinkedList<>();
    List<int[]> boxQueue = new LinkedList<>();
    /**
     * In searchFeature, currentBucketIndex maps to lookup bucket 0, indices from
     * firstMidBucketIndex to lastMidBucketIndex map to 1, indices above lastMidBucketIndex map to
     * 2, and any remaining index falls back to 0.
     */
    int currentBucketIndex = 0;
    private int firstMidBucketIndex = 1;
    private int lastMidBucketIndex = 4;
    static FaceSearchDBManager dbManager = null;
    /**
     * With a value of 1, deleteAllFaceFrDB also removes the stored feature records through
     * dbManager; any other value clears only the caches.
     */
    private int dbMode = 0;
    private int searchCount = 0;
    private int dbFaceCount = 0;
    static mipsFaceProNative faceProNative;
    private mipsHandleResult handleResult;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    mipsHandleResult handleResultC = null;
    /**
     * fpsHigh sizes two local arrays in searchFeature, and fpsLow is passed as the third argument
     * of verifySearchFaceFromDB.
     */
    private int fpsHigh = 30;
    private int fpsLow = 10;

    /**
     * Returns -1 when no verify handle exists and 0 otherwise; no file is written from strPath
     * here.
     */
    @Override
    public int saveFaceDB(String strPath) {
        if(verifyHandle == null){
            return -1;
        }else
            return 0;
    }

    /**
     * For every item in every featureCache list, parses its JSON similarity set and copies each
     * neighbour whose similarity is above 0.8 from faceVIP/imageVIP to faceVIP/imageSet under
     * external storage, using the file name name + ".jpg". If at least one neighbour was copied,
     * the item's own image is copied too.
     */
    private void copySimilarImages() {
        int i, j;
        int cnt_0_9f;
        int cnt_0_85f;
        int cnt_0_8f;
        int cnt_0_6f;

        int[] arr;
        String[] astr;
        List<UserTensorFlow> listSimilarity;

        if (featureCache != null && featureCache.size() > 0) {
            String strDir = Environment.getExternalStorageDirectory().getPath();
            String srcDir = strDir + "/faceVIP/imageVIP" + '/';
            String destDir = strDir + "/faceVIP/imageSet" + '/';
            for (i = 0; i < featureCache.size(); i++) {
                List<FeatureInfoItem> list = featureCache.get(i);
                if(list != null && list.size() > 0){
                    arr = new int[list.size()];
                    astr = new String[list.size()];
                    for (j = 0; j < list.size(); j++){
                        // A null parse result skips the item entirely, so it adds no copies.
                        listSimilarity = JSON.parseArray(list.get(j).getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if(listSimilarity != null){
                            arr[j] = listSimilarity.size();
                            cnt_0_9f = 0;  cnt_0_85f = 0;  cnt_0_8f = 0; cnt_0_6f = 0;
                            for(int k = 0; k < listSimilarity.size(); k++){
                                if(listSimilarity.get(k).getSimilarity() >= 0.9f)
                                    cnt_0_9f++;
                                if(listSimilarity.get(k).getSimilarity() >= 0.85f)
                                    cnt_0_85f++;
                                // The float is widened to double before the strict comparison, so
                                // a stored 0.8f (about 0.80000001 as a double) counts as above
                                // 0.8.
                                if(listSimilarity.get(k).getSimilarity() > 0.8){
                                    cnt_0_8f++;
                                    String srcFileName = listSimilarity.get(k).getName() + ".jpg";
                                    String destFileName = listSimilarity.get(k).getName() + ".jpg";
                                    copyFile(
                                            srcDir + srcFileName ,
                                            destDir + destFileName
                                    );
                                }
                                if(listSimilarity.get(k).getSimilarity() >= 0.75f)
                                    cnt_0_6f++;
                            }
                            // The item's own image follows only when at least one neighbour image
                            // was copied for it, so the two sets stay paired in imageSet.
                            if(cnt_0_8f > 0){
                                String srcFileName = list.get(j).getmFeatureName() + ".jpg";
                                String destFileName = list.get(j).getmFeatureName() + ".jpg";
                                copyFile(
                                        srcDir + srcFileName ,
                                        destDir + destFileName
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each featureCache list i, builds one summary line per item with tier counts and sorts
     * the lines by the similarity-set size, largest first. It then appends them to
     * "record"+i+".txt" through appendLogToFile.
     */
    private void writeSimilarityRecords() {
        int i,j;
        int[] arr;
        String[] astr;
        List<UserTensorFlow> listSimilarity;

        if (featureCache != null && featureCache.size() > 0) {
            for (i = 0; i < featureCache.size(); i++) {
                List<FeatureInfoItem> list = featureCache.get(i);
                if(list != null && list.size() > 0){
                    arr = new int[list.size()];
                    astr = new String[list.size()];
                    for (j = 0; j < list.size(); j++){
                        int cnt_0_6f = 0;int cnt_0_9f = 0;int cnt_0_85f = 0;int cnt_0_8f = 0;

                        // Worked example: similarities 0.92, 0.86 and 0.78 give 0.9+ = 1, 0.85+ =
                        // 2, 0.8+ = 2, 0.75+ = 3, and a total size of 3.
                        listSimilarity = JSON.parseArray(list.get(j).getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if(listSimilarity != null){
                            // An item whose set parses to null keeps arr[j] = 0 and astr[j] =
                            // null, so it sorts last and is written as "cnt:0 , null".
                            arr[j] = listSimilarity.size();
                            for(int k = 0; k < listSimilarity.size(); k++){
                                if(listSimilarity.get(k).getSimilarity() >= 0.9f)
                                    cnt_0_9f++;
                                if(listSimilarity.get(k).getSimilarity() >= 0.85f)
                                    cnt_0_85f++;
                                if(listSimilarity.get(k).getSimilarity() > 0.8)
                                    cnt_0_8f++;
                                if(listSimilarity.get(k).getSimilarity() >= 0.75f)
                                    cnt_0_6f++;
                            }
                            String strUserName = "userName: " + list.get(j).getmFeatureName() + "        ,userId: " + list.get(j).getFeatureUserID() +
                                    "        ( 0.9+：" + cnt_0_9f +
                                    " ,0.85+：" + cnt_0_85f +
                                    " ,0.8+：" + cnt_0_8f +
                                    " ,0.75+：" + cnt_0_6f +
                                    " ,0.7+：" + listSimilarity.size() + " )";
                            astr[j] = strUserName;
                        }
                    }
                    // Sorts arr and astr together so each count stays with its own summary line.
                    sortRecordsByCount(arr, astr);
                    for(j = 0; j < arr.length; j++) {
                        /* 从高到低 */
                        String strLog = "cnt:" + arr[j] + " , " + astr[j];
                        // A positive return from appendLogToFile is treated as a successful write
                        // and only triggers a debug log.
                        if(appendLogToFile("record"+i+".txt" , strLog) > 0){
                            Log.d("yunboa" , "record done , well done !!!!");
                        }
                    }
                }
            }
        }
    }

    /* 排序(从高到低) */
    private static void sortRecordsByCount(int[] arr, String[] astr) {
        // Bubble sort in descending order that swaps both arrays in step. The strict comparison
        // leaves equal counts in their original order, so [2, 5a, 5b] becomes [5a, 5b, 2].
        for (int i = 0; i < arr.length - 1; i++) {
            for (int j = 0; j < arr.length - i - 1; j++) {
                if (arr[j + 1] > arr[j]) {
                    int mun = arr[j];
                    String name = astr[j];
                    arr[j] = arr[j + 1];
                    arr[j + 1] = mun;
                    astr[j] = astr[j + 1];
                    astr[j + 1] = name;
                }
            }
        }
    }

    /**
     * With dbMode 1, removes all stored feature info and clears the caches under featureLock, but
     * only when featureBuckets is non-empty; otherwise it only clears the caches. It always
     * returns 0.
     */
    @Override
    public int deleteAllFaceFrDB(Context context) {
        if(dbMode == 1){
            featureLock.lock();
            if(featureBuckets != null && featureBuckets.size() > 0){
                dbManager.removeAllFeatureInfo();
                clearCaches();
            }
            featureLock.unlock();
        }
        else{
            clearCaches();
        }

        return 0; //success
    }

    /**
     * Sets running and wakes the worker with notify, which requires holding the thread object's
     * monitor, hence the synchronized block.
     */
    @Override
    public void killTread() {
        running = true;
        if(workerThread != null){
            synchronized (workerThread){
                workerThread.notify();
            }
        }
    }

    /**
     * Order matters here: the worker is signalled and joined before any native handle is
     * destroyed, and each destroy runs under the same lock that guards that handle's use, so no
     * handle is freed while a locked call on it is in progress.
     */
    @Override
    public void mipsUninit() {
        killTread();

        try {
            // MICROSECONDS bounds the wait to 10 µs, so this returns almost at once whether or not
            // the latch has reached zero.
            initLatch.await(10, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Log.d("mipsFaceTrackLivenessV2" , "mipsUninit: latch.await()");
        }
        if(workerThread != null) {
            try {
                // Blocks until the worker exits; if the join is interrupted, workerThread stays
                // non-null and the next line leaves running set.
                workerThread.join();
                workerThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(workerThread == null) running = false;

        // A handle value of 0 is treated as never created and is skipped; each reference is set to
        // null after its destroy call.
        if(handleResultC != null && handleResultC.getHandle() != 0){
            featureLock.lock();
            faceProNative.destroySingleliveness(handleResultC.getHandle());
            handleResultC = null;
            featureLock.unlock();
        }

        if(handleResult!= null && handleResult.getHandle() != 0){
            trackLock.lock();
            faceProNative.destroyTracker(handleResult.getHandle());
            handleResult = null;
            trackLock.unlock();
        }

        if(detectHandle != null && detectHandle.getHandle() != 0){
            detectLock.lock();
            faceProNative.destroyDetector(detectHandle.getHandle());
            detectHandle = null;
            detectLock.unlock();
        }

        if(verifyHandle != null && verifyHandle.getHandle() != 0){
            featureLock.lock();
            // The verify handle is destroyed together with its compare handle in a single native
            // call.
            faceProNative.verifyDestroyHandle(verifyHandle.getHandle(),verifyHandle.getCompareHandle());
            verifyHandle = null;
            featureLock.unlock();
        }

        if(featureBuckets != null && featureBuckets.size() > 0){
            Log.d("yunboa" , "in mipsUninit , clear mSTfeaturelist : " + featureBuckets.size());
            featureBuckets.clear();
        }

        if(boxQueue != null && boxQueue.size() > 0){
            Log.d("yunboa" , "in mipsUninit , clear mSTuserID : " + boxQueue.size());
            boxQueue.clear();
        }

        if(featureCache != null && featureCache.size() > 0){
            Log.d("yunboa" , "in mipsUninit , clear mAllFeatureList : " + featureCache.size());
            featureCache.clear();
        }

        Log.d("mipsFaceTrackLivenessV2" , "mipsUninit: over");
    }

    /**
     * Builds a rectangle from four landmark points. With bit 0x200 set in align, it needs at least
     * 106 points and uses indices 93/34 and 61/52; otherwise it needs 21 points and uses 15/1 and
     * 9/6. It returns null if the list is too short or any of the four points is null. The rect
     * argument is not read.
     */
    public Rect colorPaperGetRect(Rect rect, List<PointF> ppt, int align){
        int minX,minY,maxX,maxY;

        // 0x200 selects the 106-point landmark layout, otherwise 21 points are expected
        if((align & 0x200) > 0){
            if(ppt.size() < 106){
                return null;
            }

            if(ppt.get(93) == null || ppt.get(52) == null || ppt.get(61) == null ||ppt.get(34) == null){
                return null;
            }
            // When detectStepCount is 1 or 4, the first pair sets the vertical extent and the
            // second the horizontal one; any other value swaps the axes. Values are truncated to
            // int before they are compared.
            if(detectStepCount == 1 || detectStepCount == 4){
                if((int)ppt.get(93).y > (int)ppt.get(34).y){
                    maxY = (int) ppt.get(93).y;
                    minY = (int) ppt.get(34).y;
                }else{
                    maxY = (int) ppt.get(34).y;
                    minY = (int) ppt.get(93).y;
                }

                if((int)ppt.get(61).x > (int)ppt.get(52).x){
                    maxX = (int) ppt.get(61).x;
                    minX = (int)ppt.get(52).x;
                }else{
                    maxX = (int) ppt.get(52).x;
                    minX = (int)ppt.get(61).x;
                }
            }else {
                if((int)ppt.get(93).x > (int)ppt.get(34).x){
                    maxX = (int) ppt.get(93).x;
                    minX = (int) ppt.get(34).x;
                }else{
                    maxX = (int) ppt.get(34).x;
                    minX = (int) ppt.get(93).x;
                }

                if((int)ppt.get(61).y > (int)ppt.get(52).y){
                    maxY = (int) ppt.get(61).y;
                    minY = (int)ppt.get(52).y;
                }else{
                    maxY = (int) ppt.get(52).y;
                    minY = (int)ppt.get(61).y;
                }
            }
        }else{
            if(ppt.size() < 21){
                return null;
            }

            if(ppt.get(15) == null || ppt.get(6) == null || ppt.get(9) == null ||ppt.get(1) == null){
                return null;
            }
            // Worked example in 21-point mode with detectStepCount 1: p15.y = 300.7, p1.y = 120.2,
            // p9.x = 250, p6.x = 90 gives Rect(90, 120, 250, 300).
            if(detectStepCount == 1 || detectStepCount == 4){
                if((int)ppt.get(15).y > (int)ppt.get(1).y){
                    maxY = (int) ppt.get(15).y;
                    minY = (int) ppt.get(1).y;
                }else{
                    maxY = (int) ppt.get(1).y;
                    minY = (int) ppt.get(15).y;
                }

                if((int)ppt.get(9).x > (int)ppt.get(6).x){
                    maxX = (int) ppt.get(9).x;
                    minX = (int)ppt.get(6).x;
                }else{
                    maxX = (int) ppt.get(6).x;
                    minX = (int)ppt.get(9).x;
                }
            }else {
                if((int)ppt.get(15).x > (int)ppt.get(1).x){
                    maxX = (int) ppt.get(15).x;
                    minX = (int) ppt.get(1).x;
                }else{
                    maxX = (int) ppt.get(1).x;
                    minX = (int) ppt.get(15).x;
                }

                if((int)ppt.get(9).y > (int)ppt.get(6).y){
                    maxY = (int) ppt.get(9).y;
                    minY = (int)ppt.get(6).y;
                }else{
                    maxY = (int) ppt.get(6).y;
                    minY = (int)ppt.get(9).y;
                }
            }
        }

        return new Rect(minX,minY,maxX,maxY);
    }


    /**
     * Clips rectFace to the frame by modifying the caller's Rect in place, then copies the luma
     * rows and the interleaved chroma rows of the region into a new buffer. It rotates that buffer
     * and converts it to a Bitmap, or returns null if the rect is empty, the data is null or a row
     * falls outside the bounds.
     */
    @Override
    public Bitmap crop_face(byte[] imageData, Rect rectFace, int width, int height) {
        if(rectFace.left >= rectFace.right || rectFace.top >= rectFace.bottom){
            return null;
        }
        if(imageData == null){
            return null;
        }
        if(rectFace.right > width){
            rectFace.right = width;
        }
        if(rectFace.bottom > height){
            rectFace.bottom = height;
        }
        if(rectFace.left < 0){
            rectFace.left = 0;
        }
        if(rectFace.top < 0){
            rectFace.top = 0;
        }

        // align the crop to even coordinates for the NV21 chroma plane
        int left = (rectFace.left / 2) * 2;
        // Left and top round down to even values and right and bottom round up. For example, left
        // 101, right 251, top 33, bottom 190 becomes 100, 252, 32, 190, which gives a 152×158
        // crop.
        int right = ((rectFace.right + 1) / 2) * 2;
        int top = (rectFace.top / 2) * 2;
        int bottom = ((rectFace.bottom + 1) / 2) * 2;

        int dstWidth = right - left;
        int dstHeight = bottom - top;

        // The destination is sized at twice the pixel count, and sizeSrc and sizeDst use the same
        // factor; each row copy is checked against these limits and aborts with null on overflow.
        byte[] desData = new byte[dstWidth * dstHeight * 2];
        int addrBaseSrc, addrBaseDst, sizeSrc,sizeDst,dataLen;
        sizeSrc = width * height * 2;
        sizeDst = dstWidth * dstHeight * 2;


        // The luma plane is copied row by row, starting at row top and column left and stepping by
        // the frame width in the source and by the crop width in the destination.
        addrBaseSrc = width * top + left;
        addrBaseDst = 0;

        dataLen = dstWidth;
        for(int j = 0; j< dstHeight; j++) {
            if (addrBaseSrc > sizeSrc || addrBaseSrc + dstWidth> sizeSrc || addrBaseDst > sizeDst || addrBaseDst + dstWidth > sizeDst) {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst );
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(imageData, addrBaseSrc, desData, addrBaseDst, dataLen);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }

        // The chroma plane starts after width*height luma bytes, and each chroma row covers two
        // luma rows, so copying starts at row top/2. For example, a 640×480 frame with top 32 and
        // left 100 starts at 307200 + 10240 + 100 = 317540.
        addrBaseSrc = width * height + width * (top/2) + left;
        dataLen = dstWidth;
        addrBaseDst = dstWidth * dstHeight;
        for(int j = 0; j < dstHeight / 2; j++) {
            if (addrBaseSrc > sizeSrc || addrBaseSrc + dstWidth> sizeSrc || addrBaseDst > sizeDst  || addrBaseDst + dstWidth > sizeDst) {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + dstWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst );
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return null;
            }
            System.arraycopy(imageData, addrBaseSrc, desData, addrBaseDst, dataLen);
            addrBaseSrc += width;
            addrBaseDst += dstWidth;
        }

        byte[] imageNv21;

        Bitmap bm;
        // After rotation, the Bitmap keeps the crop's width-by-height order for steps 1 and 4 and
        // takes height-by-width for any other step.
        if(detectStepCount == 4 || detectStepCount == 1) {
            imageNv21 = FileUtil.rotateYUV420(desData, dstWidth, dstHeight, detectStepCount);
            bm = ColorConvertUtil.nv21ToBitmap(imageNv21, dstWidth, dstHeight);
        }else {
            imageNv21 = FileUtil.rotateYUV420(desData, dstWidth, dstHeight, detectStepCount);
            bm = ColorConvertUtil.nv21ToBitmap(imageNv21, dstHeight, dstWidth);
        }
        return bm;
    }


    /**
     * Expects four bytes per pixel. For an ARGB_8888 bitmap, whose buffer holds R, G, B, A per
     * pixel, each output triplet is B, G, R and alpha is dropped, so 10 pixels give 30 bytes.
     */
    private byte[] bitmapToRgbBytes(Bitmap bitmap){
        ByteBuffer bi = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(bi);
        byte[] arr = bi.array();
        byte[] rgb = new byte[arr.length/4*3];
        for(int i = 0; i< rgb.length/3; i++){
            rgb[i * 3] = arr[i * 4 + 2];
            rgb[i * 3 + 1] = arr[i * 4 + 1];
            rgb[i * 3 + 2] = arr[i * 4];
        }
        return rgb;
    }

    /**
     * Linear scan of featureItems that returns the index of the first item with a matching user
     * id, or -1 if none matches.
     */
    private int findFeatureIndexByUserId(int userId)
    {
        for(int i = 0; i< featureItems.size();i++){
            if(userId == featureItems.get(i).getFeatureUserID()) {
                return i ;
            }
        }
        return -1;
    }

    /**
     * Returns null when the feature is null, no buckets exist, the verify handle is missing, or
     * dbQueryMode is not 1. Otherwise it searches each bucket index in turn and keeps the id from
     * the bucket whose first score is the highest so far, above the 0.0001 floor.
     */
    private mipsSearchResult searchFeature(float[] feature){
        mipsSearchResultNative[] resultNative;

        int bestIdx = -1;
        float minScore = 0.0001f;
        float topScore = 0.0001f;
        int[] topIdxs = new int[fpsHigh];
        float[] topScores = new float[fpsHigh];
        int featureIndexid = -1;
        String faceName = null;
        int faceCount = 0;
        String faceBackupData = "";
        Long start = 0L;
        Long end = 0L;

        if(feature == null){
            return null;
        }
        if(featureBuckets == null || featureBuckets.size() ==0){
            return null;
        }

        if(verifyHandle == null || verifyHandle.getHandle() == 0){
            return null;
        }

        if(dbQueryMode == 1){
            resultNative = new mipsSearchResultNative[featureBuckets.size() ];

            start = System.currentTimeMillis();
            for(int i = 0; i < featureBuckets.size(); i++){
                resultNative[i] = faceProNative.verifySearchFaceFromDB(verifyHandle.getCompareHandle(), feature, fpsLow, feature.length, i);

                end = System.currentTimeMillis(); //毫秒ms

                // Element [0] of each bucket's result is taken as its top-1 entry; a bucket
                // updates the best only if both arrays are present and its score beats every
                // earlier bucket.
                if (resultNative != null
                        && resultNative[i].getTopIdxs() != null
                        && resultNative[i].getTopScores() != null
                        && resultNative[i].getTopScores()[0] > topScore
                ){
                    topScore = resultNative[i].getTopScores()[0];
                    featureIndexid = resultNative[i].getTopIdxs()[0];
                    Log.d("mipsFaceTrackLivenessV2", "getmFeatureName get userid : " + featureIndexid + ",score:" + topScore + ", size:" + resultNative[i].getTopIdxs().length);
                    faceCount = dbFaceCount;

                    // Example with threshold 0.83: bucket scores 0.5 then 0.9 leave topScore at
                    // 0.9 and bestIdx at 1, and the name is looked up only for the 0.9 hit; with
                    // currentBucketIndex 0 and mid range 1..4, index 1 maps to lookup bucket 1.
                    if (topScore > livenessScoreThreshold) {
                        bestIdx = i;
                        end = System.currentTimeMillis(); //毫秒ms
                        int indexBucket;
                        if(i == currentBucketIndex){
                            indexBucket = 0;
                        }else if(i >= firstMidBucketIndex && i <= lastMidBucketIndex) {
                            indexBucket = 1;
                        }else if(i > lastMidBucketIndex){
                            indexBucket = 2;
                        }else
                            indexBucket = 0;

                        FeatureInfoItem mFeatureInfoItem = findFeatureItemByUserId(featureIndexid,indexBucket);
                        if(mFeatureInfoItem != null){
                            faceName = mFeatureInfoItem.getmFeatureName();
                        }
                    }
                }
            }
            end = System.currentTimeMillis(); // 毫秒ms
            long during = (end - start);
            // A result is returned if any bucket passed the threshold, or if the best top-1 has
            // an index of 0 or more and a positive score. faceName is set only in the first
            // case.
            if(bestIdx >= 0 || (featureIndexid >= 0 && topScore > 0) ){
                Log.d("mipsFaceTrackLivenessV2","getmFeatureName: userid:" + featureIndexid + ",top1Score:" + topScore  + ",name:" + faceName + ",take time:" + (end - start));
                return new mipsSearchResult(featureIndexid, topScore, during, faceName ,faceCount, faceBackupData);
            }

            return null;
        }

        return null;
    }

    /**
     * For every neighbour in the user's similarity set, loads that neighbour's record, replaces
     * each entry pointing back at userId with a copy that keeps its score and name but carries the
     * new similarity value, and writes the whole list back as pretty-printed JSON. It always
     * returns -1.
     */
    private int updateSimilarityForUser(int userId, int similarity){
        featureLock.lock();
        FeatureInfoItem featureInfoItem = dbManager.getFeatureInfoByUserId(userId);
        featureLock.unlock();

        if(featureInfoItem != null){
            List<UserTensorFlow> listSimilarity = JSON.parseArray(featureInfoItem.getmFeatureSimilaritySet(), UserTensorFlow.class);
            if(listSimilarity != null){
                for(int i = 0; i < listSimilarity.size(); i++){
                    UserTensorFlow tf = listSimilarity.get(i);
                    // featureLock is held only around each single dbManager call, so the read, the
                    // edit and the write of a record are separate locked steps.
                    featureLock.lock();
                    FeatureInfoItem item = dbManager.getFeatureInfoByUserId(tf.getVipId());
                    featureLock.unlock();
                    if(item != null){
                        List<UserTensorFlow> list = JSON.parseArray(item.getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if(list != null){
                            for(int j = 0; j < list.size(); j++){
                                UserTensorFlow tensorFlow = list.get(j);
                                if(userId == tensorFlow.getVipId().intValue()){
                                    float score = tensorFlow.getSimilarity();
                                    String name = tensorFlow.getName();
                                    // Removing and re-inserting at index j keeps the entry's
                                    // position in the list, and each match triggers its own
                                    // database write.
                                    list.remove(j);
                                    UserTensorFlow mSimilarity = new UserTensorFlow(userId, score, name, similarity);
                                    list.add(j, mSimilarity);

                                    featureLock.lock();
                                    int flag = dbManager.updateSimilaritySetInfo(tf.getVipId(), JSON.toJSONString(list, true));
                                    featureLock.unlock();
                                    Log.d("yunboa", "updateResult:" + flag);
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Scans only featureCache.get(0) and returns the user id of the item with the earliest parsed
     * time, or -1 when there is no such list or it is empty.
     */
    private int findLeastFrequentUserId(){
        int userId = -1;

        if(featureCache != null && featureCache.size() > 0){
            List<FeatureInfoItem> list = null;
            list = featureCache.get(0);

            if(list != null && list.size() > 0){
                Date datetemp = null;
                FeatureInfoItem item = null;
                Date featureTime = null;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

                Log.d("yunboa", "executorService getLeastFrequentlyQueryUserIdFrMostFreQueryUserList , listsize: " + list.size() + " , getmFeatureTime:" + list.get(0).getmFeatureTime() + ", userId:" + list.get(0).getFeatureUserID());
                //首次进入，默认值。
                try {
                    // If the first time fails to parse, datetemp stays null, so the first later
                    // item that parses takes over; until then the first item's id is kept.
                    datetemp = formatter.parse(list.get(0).getmFeatureTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                userId = list.get(0).getFeatureUserID();

                //获取最早的时间。
                for(int i = 1; i < list.size(); i++){
                    item = list.get(i);
                    String timeStr = item.getmFeatureTime();
                    try {
                        featureTime = formatter.parse(timeStr);
                        // after() is strict, so on equal times the earlier item in the list is
                        // kept.
                        if(datetemp == null || datetemp.after(featureTime)){
                            userId = item.getFeatureUserID();
                            datetemp = featureTime;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return userId;
    }

    /**
     * Returns null when no dbManager exists; otherwise it wraps the feature fetched for the id,
     * with null as the second constructor argument, reading it under featureLock.
     */
    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int id) {
        mipsFaceFeature mFaceFeature = null;
        if(dbManager != null){
            featureLock.lock();
            mFaceFeature = new mipsFaceFeature(dbManager.getFeatureByUserId(Integer.valueOf(id)), null);
            featureLock.unlock();
        }

        return mFaceFeature;
    }

}

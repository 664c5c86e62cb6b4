package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV1  extends mipsVideoFaceTrackBase
{
    static FaceLibrary faceLibrary = null;


    private HandleResult trackHandle = null;
    private HandleResult cachedTrackHandle = null;
    HandleResult livenessHandle = null;
    HandleResult detectorHandle = null;
    HandleResult verifyHandle = null;

    int trackMode = 3;
    int mode = 1;

    private FarnebackOpticalFlow opticalFlow;
    Lock dbLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    private Lock searchLock = new ReentrantLock();
    float similarityThreshold = 0.83f;
    int dbSearchState = 0;

    int frameBufferHeight = 0;


    int unknownCount = 0;
    int errorCount = 0;
    Thread workerThread;
    boolean stopRequested =  false;
    final CountDownLatch initLatch = new CountDownLatch(1);


    private List<FeatureInfoItem> featureList;

    List<List> featureGroups = new ArrayList<List>();

    private int batchSize = 10000;

    int dbMode = 0;
    List<String[]> featureBatches = new LinkedList<String[]>();
    List<int[]> indexList = new LinkedList<int[]>();

static    FaceSearchDBManager    dbManager = null;

    private List<FeatureInfoItem>[] featureBuckets;
    private int dbMode2 = 0;
    private String dbName;
    private int dbFaceCount = 0;

    int frameCounter = 0;
    int trackIndex = 0;


    List<mipsDeleteResult> deleteResults = new ArrayList<>();

    private int maxSearchResults = 30;
    private int searchTopN = 10;

    /**
     * Drops cached byte features only for items that have a liveness feature, then empties all
     * cached lists. It takes no lock itself; deleteAllFaceFrDB holds dbLock around it in mode 1.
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

    @Override
    public int initFaceDB(Context context, String dbPath, String sql, int dbMode)
    {
        // Returns 1 only in mode 1 when the file already existed. Existence is checked before
        // getInstance opens the path.
        int iExistDb = 0;
        // Only dbMode2 records the mode; the parameter shadows the dbMode field.
        dbMode2 = dbMode;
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
                // featureSearchRunnable.
                Thread thread = new Thread(featureSearchRunnable);
                thread.start();
            }
            this.dbName = dbPath;
        }
        else
                    featureList = new ArrayList<FeatureInfoItem>();

        return iExistDb;
    }

    /**
     * Does nothing when the source is missing. Any I/O error is printed and swallowed, which can
     * leave a partial destination file.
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
     * For each group member, copies the image of every similar user scoring above 0.8, plus the
     * member's own image if any did, from imageVIP to imageSet under external storage.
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
     * Writes one file per group, recordN.txt, listing each member's similar-user counts at
     * cumulative thresholds, with members ordered by total count.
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
                // A set that fails to parse leaves count 0 and a null name, and that entry is
                // still written.
                if (userTensorFlowList == null)
                    continue;

                temp[j] = userTensorFlowList.size();
                // The total number of entries, which the record labels 0.7+.
                int cnt = userTensorFlowList.size();
                for (int k = 0; k < userTensorFlowList.size(); k++)
                {
                    float s = userTensorFlowList.get(k).getSimilarity();
                    if (s >= 0.9f)
                        cnt90++;

                    if (s >= 0.85f)
                        cnt85++;

                    // This threshold is strictly above 0.8, unlike the inclusive ones, so a score
                    // of exactly 0.8 counts only toward 0.75+.
                    if (s > 0.8)
                        cnt80++;

                    if (s >= 0.75f)
                        cnt75++;


                }

                userName[j] = "userName: " + itemList.get(j).getmFeatureName() + "        ,userId: " + itemList.get(j).getFeatureUserID() +
                        "        ( 0.9+：" + cnt90 + " ,0.85+：" + cnt85 + " ,0.8+：" + cnt80 + " ,0.75+：" + cnt75 + " ,0.7+：" + cnt + " )" ;
            }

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
     * Bubble sort by count, descending, moving names in step with counts. The strict comparison
     * keeps equal counts in their original order. For example, counts [2,5,5] become [5,5,2].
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


    @Override
    public int saveFaceDB(String path)
    {
        // Nothing is written to path; the result only reports whether a verify handle exists.
        if (verifyHandle == null) {
            return -1;
        }

        return 0;
    }

    @Override
    public int deleteAllFaceFrDB(Context context)
    {
        // In mode 1, the stored rows and the caches are cleared under a single dbLock hold.
        if (dbMode2 == 1)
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

    @Override
    public void killTread()
    {
        // Sets the stop flag, then notifies on the worker thread object to wake it if it is
        // waiting on that monitor. notify requires the monitor to be held.
        stopRequested = true;
        if (workerThread!=null)
        {
            synchronized (workerThread)
            {
                workerThread.notify();
            }
        }
    }

    @Override
    public void mipsUninit()
    {
        killTread();
        try {
            initLatch.await(10, TimeUnit.MICROSECONDS);
        } catch (InterruptedException ex) {
            Log.d("mipsFaceTrackLivenessV1", "mipsUninit: latch.await()");
        }

        // The worker is joined before any handle is destroyed, so it is no longer running at that
        // point. join waits without a time limit.
        if (workerThread != null) {
            try {
                workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each handle is destroyed only when both the wrapper and its native handle are non-null.
        if (trackHandle != null && trackHandle.getHandle() != null) {
            trackLock.lock();
            faceLibrary.destroyTracker(trackHandle.getHandle());
            trackLock.unlock();
        }

        if (livenessHandle != null && livenessHandle.getHandle() != null)
            faceLibrary.destroySingleliveness(livenessHandle.getHandle());

        if (cachedTrackHandle != null && cachedTrackHandle.getHandle() != null)
            faceLibrary.destroyLivenessSelector(cachedTrackHandle.getHandle());

        if (detectorHandle != null && detectorHandle.getHandle() != null) {
            detectLock.lock();
            faceLibrary.destroyDetector(detectorHandle.getHandle());
            detectLock.unlock();
        }

        if (verifyHandle != null && verifyHandle.getHandle() != null) {
            dbLock.lock();
            faceLibrary.verifyDestroyHandle(verifyHandle.getHandle());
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

    // Bounding rect of landmarks 93/34 and 61/52; which pair gives x and which y depends on the mode field.
    public Rect colorPaperGetRect(Rect rectOrig, List<PointF> psPoints, int rotation)
    {
        // Needs at least 106 landmarks. Returns null otherwise, or when any of the four points
        // used is null.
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

                // Modes 1 and 4 take x from points 61/52 and y from 93/34; other modes swap the
                // pairs.
                if (mode != 1 && mode != 4) {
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

        Rect rect = new Rect(xMin, yMin, xMax, yMax);
        return rect;
    }

    @Override
    public Bitmap crop_face(byte[] bFrame, Rect rectOrig, int iWidth, int iHeight)
    {
        int addrBaseSrc = 0;
        int addrBaseDst = 0;

        // Empty or inverted rects are rejected before clamping. The clamping below writes back
        // into the caller's rectOrig, so the caller sees the clamped bounds.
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
        // Left and top are rounded down, and right and bottom rounded up, to even values so the
        // crop covers whole 2x2 chroma blocks. For example, left 3 and right 10 give 2..10, a
        // width of 8.
        int dstRight = ((rectOrig.right + 1) / 2 * 2);
        int dstTop = rectOrig.top / 2 * 2;
        int dstBottom = ((rectOrig.bottom + 1) / 2 * 2);
        int dstWidth = dstRight - dstLeft;
        int dstHeight = dstBottom - dstTop;
        // sizeSrc and sizeDst bound every row copy. A row that would start or end past them makes
        // the crop return null instead of throwing.
        int sizeSrc = iWidth * iHeight * 2;
        int sizeDst = dstWidth * dstHeight * 2;

        byte[] bDst = new byte[dstWidth * dstHeight * 2];

        // Luma rows: dstHeight rows of dstWidth bytes each, read with source stride iWidth.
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

        // The interleaved chroma plane starts after the iWidth*iHeight luma bytes and has one row
        // per two luma rows, so it begins at row dstTop/2. Each chroma row holds dstWidth bytes
        // because every pixel pair shares one two-byte chroma sample.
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
        // For modes other than 1 and 4, the rotated buffer is decoded with width and height
        // swapped.
        if (mode != 4 && mode != 1) {
            byte[] yuv = FileUtil.rotateYUV420(bDst, dstWidth, dstHeight, mode);

            bmpRst = ColorConvertUtil.nv21ToBitmap(yuv, dstHeight, dstWidth);
            return  bmpRst;
        } else {
            byte[] yuv = FileUtil.rotateYUV420(bDst, dstWidth, dstHeight, mode);

            bmpRst = ColorConvertUtil.nv21ToBitmap(yuv, dstWidth, dstHeight);
            return bmpRst;
        }
    }

    /**
     * Assumes four bytes per pixel stored R,G,B,A in memory, as ARGB_8888 gives. For example,
     * bytes [10,20,30,255] become [30,20,10]; alpha is dropped.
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
     * Linear scan returning the first matching position, or -1 when there is no match.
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
     * Copies getResultLength entries into indices and scores, which must be at least that long.
     * Returns 0 when there is no handle or no result.
     */
    private int searchSingleBatch(String[] featureBatch, String strFeature, int topN, int[] indices, float[] scores)
    {
        com.sensetime.senseid.facepro.jniwrapper.library.SearchResult result = null;

        if (verifyHandle == null || verifyHandle.getHandle() == null) {
            return 0;
        }

        // searchLock serializes native search calls on the shared verify handle.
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
     * Splits featureList into parallel batches of at most batchSize features and user ids. For
     * example, 25000 items give batches of 10000, 10000 and 5000. featureList must be non-null.
     * Both lists are cleared first, so an empty featureList leaves no batches.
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

                // start advances once per copied item, so the batches take consecutive items in
                // list order and the ids stay aligned with the features.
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

        // This checks the dbMode field. Any value other than 1 returns null without searching.
        if (dbMode ==1)
        {
            // searchLock is held across every batch so featureBatches and indexList are read as
            // one consistent pair for the whole scan.
            searchLock.lock();
            if (featureBatches == null || featureBatches.size() == 0) {
                searchLock.unlock();
                return null;
            }

            com.sensetime.senseid.facepro.jniwrapper.library.SearchResult [] result = new com.sensetime.senseid.facepro.jniwrapper.library.SearchResult[featureBatches.size()];
            int topN = 0;
            topN = searchTopN;
            // This is the starting floor: a batch's top score must exceed 0.0001 to select a user.
            float max = 0.0001f;

            float topUserScore = max;
            int uservId = -1;
            int charIdx = 0;
            String strCost = "";

            int indexDb = -1;
            Long searchBegin = System.currentTimeMillis();
            for (int i = 0; i < featureBatches.size(); i++) {
                result[i] = faceLibrary.verifySearchFaceFromList(verifyHandle.getHandle(), featureBatches.get(i), featureBatches.get(i).length, strFeature,
                        topN, strFeature.length());
                if (result[i] == null || result[i].getTopIdxs() == null || result[i].getTopScores() == null)
                    continue;
                // Only element 0 of each batch result is read, taken as that batch's best match.
                if (result[i].getTopScores()[0] > topUserScore) {
                    topUserScore = result[i].getTopScores()[0];
                    // Returned indices are treated as 1-based, so index 1 maps to element 0 of
                    // that batch's id array.
                    uservId = indexList.get(i)[result[i].getTopIdxs()[0] - 1];
                    if (topUserScore > similarityThreshold)
                        indexDb = i;
                }
                Log.d("mipsFaceTrackLivenessV1", "i : " + i + ", top score :" + result[i].getTopScores()[0] + ",top user id:" + indexList.get(i)[result[i].getTopIdxs()[0] - 1]);
            }
            searchLock.unlock();
            Long searchEnd = System.currentTimeMillis();
            // A best score at or below similarityThreshold still produces a result, so callers
            // must compare the returned score themselves. Null comes back only when no batch beat
            // the starting floor.
            if (indexDb < 0 && (uservId < 0 || topUserScore <= 0.0f))
                return null;

            FeatureInfoItem item = findFeatureByUserId(uservId, 0);
            String name = null;
            if (item != null)
                name = item.getmFeatureName();

            // The time is the milliseconds spent searching all batches. charIdx and strCost are
            // always 0 and empty here.
            rst = new mipsSearchResult(uservId, topUserScore, searchEnd - searchBegin,
                    name, charIdx, strCost);
            return rst;
        }
        else
            return null;
    }


    /**
     * For each neighbour in this user's similarity set, rewrites that neighbour's entry for this
     * user with the new cost, keeping similarity and name, and stores the set back. Always returns
     * -1.
     */
    private int updateUserSimilarity(int userID, int cost)
    {
        FeatureInfoItem iter;


        // dbLock is held only for each single database call, not across the read-update-write
        // sequence.
        dbLock.lock();
        iter = dbManager.getFeatureInfoByUserId(userID);

        dbLock.unlock();



        if(iter != null)
        {
            //更新本用户的相似用户的相似度值
            String strSet = ((FeatureInfoItem)iter).getmFeatureSimilaritySet();

            List<UserTensorFlow> userTensorFlowList = JSON.parseArray(strSet, UserTensorFlow.class);
            if (userTensorFlowList == null)
                return -1;

            for (int k=0; k<userTensorFlowList.size(); k++) {
                int vipId = userTensorFlowList.get(k).getVipId();

                dbLock.lock();
                FeatureInfoItem iter2 = dbManager.getFeatureInfoByUserId(vipId);
                dbLock.unlock();

                if (iter2 == null)
                    continue;

                strSet = ((FeatureInfoItem)iter2).getmFeatureSimilaritySet();
                List<UserTensorFlow> userTensorFlowList2 = JSON.parseArray(strSet, UserTensorFlow.class);
                if (userTensorFlowList2 == null)
                    continue;
                for (int t=0; t<userTensorFlowList2.size(); t++) {
                    int vipId2 = userTensorFlowList2.get(t).getVipId();
                    if (userID == vipId2) //是当前用户
                    {
                        float similarity = userTensorFlowList2.get(t).getSimilarity();
                        String name = userTensorFlowList2.get(t).getName();
                        // Removing and then inserting at t keeps the entry in the same position in
                        // the list.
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

    @Override
    public mipsFaceFeature mipsGetFeatureFrDB(int userId) {
        mipsFaceFeature MIPSFaceFeature = null;
        // Returns null only when dbManager is null; a missing user still gets a wrapper.
        if (dbManager != null) {
            dbLock.lock();
            FeatureInfoItem Item = dbManager.getFeatureByUserId(userId);
            MIPSFaceFeature = new mipsFaceFeature(Item, null);
            dbLock.unlock();
        }
        return MIPSFaceFeature;
    }

}

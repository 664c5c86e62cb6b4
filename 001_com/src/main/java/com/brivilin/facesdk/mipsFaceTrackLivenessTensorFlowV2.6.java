package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import com.brivilin.mipsfacesdk.mipsSearchResultNative;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//mips FaceTrack with Tesorflow
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {
    int channelCount = 3;

    int detectMode = 1;


    mipsFaceInfoTrack[] faceInfoTracks = null;
    private int trackState;

    private int pendingCount = 0;

    Lock featureLock = new ReentrantLock();

    Lock detectLock=new ReentrantLock();

    private Lock trackLock=new ReentrantLock();

    int bufferWidth = 0;

    int detectRound = 0;
    int errorCount = 0;

    Thread featureThread;

    boolean running = false;

    final CountDownLatch initLatch = new CountDownLatch(1);
    final CountDownLatch readyLatch = new CountDownLatch(1);
    private List<FeatureInfoItem> featureInfoList;

    List<List> allFeatureList = new ArrayList<>();
    int dbLoadMode = 0;
    List<List> batchLists = new LinkedList<>();
    List<int []> idIndexLists = new LinkedList<>();
    int cacheCount = 0;
    private int midGroupStart = 1;
    private int midGroupEnd = 4;

    static FaceSearchDBManager faceDbManager = null;
    private int dbMode = 0;

    int detectFaceLimit = 5;
    int bufferSize = 2048;


    private int dbFaceCount = 0;

    static mipsFaceProNative faceProNative;
    private mipsHandleResult trackHandle;
    mipsHandleResult verifyHandle = null;
    mipsHandleResult detectHandle = null;
    mipsHandleResult livenessHandle = null;

    int pendingIndex = 0;

    int lastFrameHeight = 0;

    mipsHandleResult alignHandle;


    int frameCount=0;
    private int fpsLimit = 30;
    private int fpsCount = 10;



    /**
     * For each group, writes one line per person to record<i>.txt. Each line counts that person's
     * stored similarities at each threshold, and people are ordered by their total count.
     */
    private void writeRecords() {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            for (int i = 0; i < allFeatureList.size(); i++) {
                List<FeatureInfoItem> group = allFeatureList.get(i);
                int[] totalCount = null;
                String[] userName = null;
                if (null != group && group.size() > 0) {
                    totalCount = new int[group.size()];
                    userName = new String[group.size()];
                    for (int j = 0; j < group.size(); j++) {

                        String right = group.get(j).getmFeatureSimilaritySet();
                        List<UserTensorFlow> parseArray = JSON.parseArray(right, UserTensorFlow.class);
                        // A null parse leaves totalCount[j] at 0 and userName[j] null, and both
                        // still go through the sort and the output loop.
                        if (null != parseArray) {
                            totalCount[j] = parseArray.size();
                            int c09 = 0;
                            int c085 = 0;
                            int c08 = 0;
                            int c075 = 0;
                            int c07 = 0;
                            // The "0.7+" column is the total number of entries, not a count
                            // against 0.7.
                            c07 = parseArray.size();
                            for (int k = 0; k < parseArray.size(); k++) {
                                float f = parseArray.get(k).getSimilarity();
                                // The thresholds are cumulative, so a 0.92 score is counted in
                                // every column.
                                if (f >= 0.9F) {
                                    c09++;
                                }
                                if (f >= 0.85F) {
                                    c085++;
                                }
                                // This test is strict and compares as a double, so a score of
                                // exactly 0.8 is not counted here.
                                if (f > 0.80) {
                                    c08++;
                                }
                                if (f >= 0.75F) {
                                    c075++;
                                }
                            }
                            String str = "userName: " + group.get(j).getmFeatureName() + "        "
                                    + ",userId: " + group.get(j).getFeatureUserID() + "        "
                                    + "( 0.9+：" + c09 + " "
                                    + ",0.85+：" + c085 + " "
                                    + ",0.8+：" + c08 + " "
                                    + ",0.75+：" + c075 + " "
                                    + ",0.7+：" + c07 + " )";
                            userName[j] = str;
                        }
                    }
                    // sort
                    sortRecordsByCount(totalCount, userName);

                    for (int j = 0; j < totalCount.length; j++) {
                        String content = "cnt:" + totalCount[j] + " , " + userName[j];
                        final int writeCount = appendToFreezeLog("record" + i + ".txt", content);
                        if (writeCount > 0) {
                            Log.d("facedbg", "record done , well done !!!!");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts by count, highest first. Both arrays are swapped together so each count stays with its
     * line, and the strict comparison keeps equal counts in their original order.
     */
    private static void sortRecordsByCount(int[] totalCount, String[] userName) {
        //冒泡排序
        for (int i = 0; i < totalCount.length - 1; i++) {
            for (int j = 0; j < totalCount.length - i - 1; j++) {
                if (totalCount[j + 1] > totalCount[j]) {
                    int x = totalCount[j];
                    String s = userName[j];
                    //交换顺序
                    totalCount[j] = totalCount[j + 1];
                    totalCount[j + 1] = x;
                    userName[j] = userName[j + 1];
                    userName[j + 1] = s;
                }
            }
        }
    }

    @Override
    public int saveFaceDB(final String groupname) {
        // Returns -1 when there is no verification handle, otherwise 0; nothing is saved here.
        if (verifyHandle == null) return -1;
        return 0;
    }

    @Override
    public int deleteAllFaceFrDB(Context context) {
        // In dbMode 1, stored rows are removed under featureLock, and only when batchLists is
        // non-empty. Other modes clear only the in-memory lists.
        if (dbMode == 1) {
            featureLock.lock();
            if (batchLists != null && batchLists.size() > 0) {
                faceDbManager.removeAllFeatureInfo();
                clearFeatureLists();
            }

            featureLock.unlock();
        } else {
            clearFeatureLists();
        }
        return 0;
    }


    @Override
    public void killTread() {
        // Sets running to true and wakes featureThread if it waits on its own monitor. notify must
        // be called while holding that monitor, hence the synchronized block.
        running = true;
        if (null != featureThread) {
            synchronized (featureThread) {
                featureThread.notify();
            }
        }
    }

    @Override
    public void mipsUninit() {


        killTread();


        try {
            // Each latch is waited on for at most 10 microseconds, so uninit goes on whether or
            // not they have counted down.
            initLatch.await(10, TimeUnit.MICROSECONDS);
            readyLatch.await(10, TimeUnit.MICROSECONDS);
        } catch (InterruptedException ie) {
            Log.d("mipsFaceTrackLivenessV2", "mipsUninit: latch.await()");
        }

        if (featureThread != null) {
            try {
                // Blocks until the feature thread ends, so the handles below are destroyed only
                // after it has stopped.
                featureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // Each native handle is destroyed while holding the lock that guards its use: featureLock,
        // trackLock or detectLock.
        if (livenessHandle != null && livenessHandle.getHandle() != 0) {
            featureLock.lock();

            // pendingCount picks the liveness destroy call. Any other value, or dual mode without
            // support, leaves the handle undestroyed.
            if (pendingCount == 1) {
                faceProNative.destroySingleliveness(livenessHandle.getHandle());
            } else if (pendingCount == 2) {
                if (mipsFaceProNative.isSupportDuallivess()) {
                    faceProNative.destroyDualliveness(livenessHandle.getHandle());
                }
            }

            featureLock.unlock();
        }


        if (trackHandle != null && trackHandle.getHandle() != 0) {
            trackLock.lock();
            faceProNative.destroyTracker(trackHandle.getHandle());

            trackLock.unlock();
        }


        if (detectHandle != null && detectHandle.getHandle() != 0) {
            detectLock.lock();
            faceProNative.destroyDetector(detectHandle.getHandle());
            detectLock.unlock();
        }


        if (verifyHandle != null && verifyHandle.getHandle() != 0) {
            featureLock.lock();
            faceProNative.verifyDestroyHandle(verifyHandle.getHandle(), verifyHandle.getHandle2());
            featureLock.unlock();
        }

        if (alignHandle != null && alignHandle.getHandle() != 0) {
            featureLock.lock();
            faceProNative.destroyAttribute(alignHandle.getHandle());
            featureLock.unlock();
        }

        // The feature lists are cleared only after every native handle is released.
        if (batchLists != null && batchLists.size() > 0) {
            Log.d("facedbg", "in mipsUninit , clear mSTfeaturelist : " + batchLists.size());
            batchLists.clear();
        }

        if (idIndexLists != null && idIndexLists.size() > 0) {
            Log.d("facedbg", "in mipsUninit , clear mSTuserID : " + idIndexLists.size());
            idIndexLists.clear();
        }

        if (allFeatureList != null && allFeatureList.size() > 0) {
            Log.d("facedbg", "in mipsUninit , clear mAllFeatureList : " + allFeatureList.size());
            allFeatureList.clear();
        }

        Log.d("mipsFaceTrackLivenessV2", "mipsUninit: over");
    }


    /**
     * Returns the bounding box of four landmarks. Returns null when there are too few points or
     * one of the four is null.
     */
    public Rect colorPaperGetRect(Rect rect, List<PointF> points, int mStFaceLandSize) {

        int bigPointX = 0;
        int smallPointX = 0;
        int bigPointY = 0;
        int smallPointY = 0;


        // flag 0x200: 106-point landmarks, otherwise 21 points
        if ((mStFaceLandSize & 0x200) > 0) {
            if (points.size() < 106) {
                return null;
            }

            if (points.get(93) == null || points.get(52) == null
                    || points.get(61) == null || points.get(34) == null) {
                return null;
            }

            // In modes 1 and 4, X comes from points 61 and 52 and Y from 93 and 34. Other modes
            // swap the axes, and the 21-point branch uses 9/6 and 15/1 the same way.
            if (detectMode ==1||detectMode ==4 ) {
                bigPointX = (int) points.get(61).x > (int) points.get(52).x ? (int) points.get(61).x : (int) points.get(52).x;
                smallPointX = (int) points.get(61).x > (int) points.get(52).x ? (int) points.get(52).x : (int) points.get(61).x;

                smallPointY = (int) points.get(93).y > (int) points.get(34).y ? (int) points.get(34).y : (int) points.get(93).y;
                bigPointY = (int) points.get(93).y > (int) points.get(34).y ? (int) points.get(93).y : (int) points.get(34).y;
            } else {
                smallPointX = (int) points.get(93).x > (int) points.get(34).x ? (int) points.get(34).x : (int) points.get(93).x;
                bigPointX = (int) points.get(93).x > (int) points.get(34).x ? (int) points.get(93).x : (int) points.get(34).x;

                bigPointY = (int) points.get(61).y > (int) points.get(52).y ? (int) points.get(61).y : (int) points.get(52).y;
                smallPointY = (int) points.get(61).y > (int) points.get(52).y ? (int) points.get(52).y : (int) points.get(61).y;
            }
        } else {
            if (points.size() < 21) {
                return null;
            }

            if (points.get(15) == null || points.get(6) == null
                    || points.get(9) == null || points.get(1) == null) {
                return null;
            }


            if (detectMode ==1||detectMode ==4 ) {
                bigPointX = (int) points.get(9).x > (int) points.get(6).x ? (int) points.get(9).x : (int) points.get(6).x;
                smallPointX = (int) points.get(9).x > (int) points.get(6).x ? (int) points.get(6).x : (int) points.get(9).x;

                smallPointY = (int) points.get(15).y > (int) points.get(1).y ? (int) points.get(1).y : (int) points.get(15).y;
                bigPointY = (int) points.get(15).y > (int) points.get(1).y ? (int) points.get(15).y : (int) points.get(1).y;
            } else {
                smallPointX = (int) points.get(15).x > (int) points.get(1).x ? (int) points.get(1).x : (int) points.get(15).x;
                bigPointX = (int) points.get(15).x > (int) points.get(1).x ? (int) points.get(15).x : (int) points.get(1).x;

                bigPointY = (int) points.get(9).y > (int) points.get(6).y ? (int) points.get(9).y : (int) points.get(6).y;
                smallPointY = (int) points.get(9).y > (int) points.get(6).y ? (int) points.get(6).y : (int) points.get(9).y;
            }
        }




        // Taking min and max keeps left <= right and top <= bottom whatever order the landmarks
        // are in.
        Rect rRect = new Rect(smallPointX, smallPointY, bigPointX, bigPointY);

        return rRect;

    }

    //NV21
    public byte[] getFeatureMirror(byte[] data, Rect faceRect, int width, int height) {

        if(faceRect.left >= faceRect.right || faceRect.top >= faceRect.bottom)
        {
            return null;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        if (null == data) return null;

        // rectFace is the caller's Rect, not a copy, so the clamping below changes faceRect for
        // the caller too.
        Rect rectFace = faceRect;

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

        // Snap the crop to even coordinates, because NV21 chroma is shared by 2x2 pixel blocks and
        // an odd edge would split a block. Left and top round down, right and bottom round up:
        // left 5, right 9 become 4 and 10.
        left = rectFace.left / 2 * 2;
        top = rectFace.top / 2 * 2;
        right = (rectFace.right + 1) / 2 * 2;
        bottom = (rectFace.bottom + 1) / 2 * 2;


        // The crop buffer is sized at twice the luma area; the copies fill the luma rows and then
        // half as many interleaved chroma rows.
        int faceLength = right - left;
        int faceheight = bottom - top;
        int sizeSrc = width * height * 2;
        int sizeDst = faceLength * faceheight * 2;

        byte[] faceData = new byte[faceLength * faceheight * 2];

        int addrBaseSrc = top * width + left;
        int addrBaseDst = 0;

        for (int i = 0; i < faceheight; i++) {

            // Return null rather than let arraycopy throw when a row would run past either buffer.
            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc) || addrBaseDst > sizeDst || (addrBaseDst + faceLength) > sizeDst)
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        // The chroma plane starts after width*height luma bytes, and each chroma row covers two
        // luma rows, so the crop starts at chroma row top/2. With width 640 and top 100, that is
        // 307200 + 50*640 + left.
        addrBaseSrc = width * height + (top / 2) * width + left;

        addrBaseDst = faceLength * faceheight;


        for (int i = 0; i < faceheight / 2; i++) {

            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc)  || (addrBaseDst > sizeDst) ||(addrBaseDst + faceLength > sizeDst))
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                        +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        byte[] rotateData = FileUtil.rotateYUV420(faceData, faceLength, faceheight, detectMode);



        byte[] mirrorData;

        // In modes 1 and 4 the rotated crop keeps faceLength by faceheight. In other modes width
        // and height are swapped, so mirroring and conversion must use the swapped sizes.
        int faceWidth = faceheight;
        int faceHeight = faceLength;

        if (detectMode == 4 ||detectMode ==1)
        {
            faceWidth = faceLength;
            faceHeight = faceheight;
            mirrorData = FileUtil.NV21_mirror(rotateData, faceLength, faceheight);
        }else
        {
            faceWidth = faceheight;
            faceHeight = faceLength;
            mirrorData = FileUtil.NV21_mirror(rotateData, faceheight, faceLength);
        }



        Bitmap bmp = null;
        if (mipsFaceProNative.isSupportNv21ToJpeg()) {
            bmp = yuvToBitmap(mirrorData, faceWidth, faceHeight, channelCount);
        } else {
            bmp = ColorConvertUtil.nv21ToBitmap(mirrorData, faceWidth, faceHeight);
        }
        if (bmp == null) {
            Log.e("mipsFaceTrackLivenessV2", "getFeatureMirror: bitmap is null");
            return null;
        }

        // The bitmap is only needed for feature extraction, so it is recycled on both paths.
        mipsFaceFeature featureVIP = mipsGetFeatureVIP(bmp);
        if (featureVIP == null) {

            bmp.recycle();
            return  null;
        }
        else{
            bmp.recycle();
            return featureVIP.mfaceFeature;
        }

    }


    @Override
    public Bitmap crop_face(byte[] data, Rect faceRect, int width, int height) {

        if(faceRect.left >= faceRect.right || faceRect.top >= faceRect.bottom)
        {
            return null;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        if (null == data) return null;

        Rect rectFace = faceRect;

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

        left = rectFace.left / 2 * 2;
        top = rectFace.top / 2 * 2;
        right = (rectFace.right + 1) / 2 * 2;
        bottom = (rectFace.bottom + 1) / 2 * 2;


        int faceLength = right - left;
        int faceheight = bottom - top;
        int sizeSrc = width * height * 2;
        int sizeDst = faceLength * faceheight * 2;

        byte[] faceData = new byte[faceLength * faceheight * 2];

        int addrBaseSrc = top * width + left;
        int addrBaseDst = 0;

        for (int i = 0; i < faceheight; i++) {

            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc) || addrBaseDst > sizeDst || (addrBaseDst + faceLength) > sizeDst)
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        addrBaseSrc = width * height + (top / 2) * width + left;

        addrBaseDst = faceLength * faceheight;


        for (int i = 0; i < faceheight / 2; i++) {

            if(addrBaseSrc > sizeSrc || (addrBaseSrc + faceLength > sizeSrc)  || (addrBaseDst > sizeDst) ||(addrBaseDst + faceLength > sizeDst))
            {
                Log.e("mipsFaceTrackLivenessV2","addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc
                        +" dstWidth:" + faceLength + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV2","rectFace.left:" + rectFace.left+" rectFace.right:" + rectFace.right
                        +" rectFace.top:" + rectFace.top+" rectFace.bottom:" + rectFace.bottom);
                return null;
            }

            System.arraycopy(data, addrBaseSrc, faceData, addrBaseDst, faceLength);
            addrBaseSrc += width;
            addrBaseDst += faceLength;
        }

        Bitmap crop_bitmap = null;
        // The same rule applies here: only modes 1 and 4 keep the unrotated width and height.
        if (detectMode ==4||detectMode ==1) {
            if (mipsFaceProNative.isSupportNv21ToJpeg()) {
                crop_bitmap = yuvToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, detectMode), faceLength, faceheight, channelCount);
            } else {
                crop_bitmap = ColorConvertUtil.nv21ToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, detectMode), faceLength, faceheight);
            }
        }
        else {
            if (mipsFaceProNative.isSupportNv21ToJpeg()) {
                crop_bitmap = yuvToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, detectMode), faceheight, faceLength, channelCount);
            } else {
                crop_bitmap = ColorConvertUtil.nv21ToBitmap(FileUtil.rotateYUV420(faceData, faceLength, faceheight, detectMode), faceheight, faceLength);
            }
        }

        return crop_bitmap;
    }


    /**
     * Assumes 4 bytes per pixel. Bytes 0, 1 and 2 of each pixel are written in reverse order and
     * the fourth byte is dropped, so a 2x2 bitmap goes from 16 bytes to 12.
     */
    private byte[] bitmapToRgbBytes(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount()); //计算图片中所有的字节数
        bitmap.copyPixelsToBuffer(buffer);//将图片所有的像素拷贝到缓存
        byte[] rgba = buffer.array(); //取出字节数组
        //将字节数组中的4字节数据转换为3字节（B、G、R）
        byte[] pixels = new byte[(rgba.length / 4) * 3];
        int count = rgba.length / 4;
        for (int i = 0; i < count; i++) {
            pixels[i * 3] = rgba[i * 4 + 2]; //B
            pixels[i * 3 + 1] = rgba[i * 4 + 1]; //G
            pixels[i * 3 + 2] = rgba[i * 4]; //R
        }
        return pixels;
    }

    /**
     * Linear scan that returns the first matching index, or -1. featureInfoList must be non-null.
     */
    private int findFeatureIndex(int featureUserID) {

        for (int i = 0; i < featureInfoList.size(); i++) {
            if (featureUserID == featureInfoList.get(i).getFeatureUserID()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when there is no feature, no batch list, or no verification handle, and also
     * whenever dbLoadMode is not 1.
     */
    private mipsSearchResult searchFaceInDb(float [] featureCompare,float threshold)
    {
        mipsSearchResult result_search = null;

        float top1Score = 0.0001f;
        int top1userId = -1;
        FeatureInfoItem featureInfoItem = null;
        int localDBLength = 0;
        int[] userId= new int[fpsLimit];
        float[] userSimilarity= new float[fpsLimit];


        Long end = 0l;

        String setName = null;


        if (null == featureCompare) return result_search;


        if (batchLists == null || batchLists.size() == 0) return result_search;

        if (verifyHandle == null || verifyHandle.getHandle() == 0) return result_search;

        if (dbLoadMode == 1) {
            //loacl array compare method

            mipsSearchResultNative[] searchResults = new mipsSearchResultNative[batchLists.size()];
            int maxResultIndex = -1;
            String parseString = "";
            final long vStart = System.currentTimeMillis();
            long vEnd = 0l;


            // Each non-empty batch list is searched by its index. top1Score and top1userId are
            // overwritten by every searched group, so after the loop they hold the last group's
            // best. setName and maxResultIndex change only for groups above the threshold.
            for (int i = 0; i < batchLists.size(); i++) {
                if (batchLists.get(i) != null && batchLists.get(i).size() > 0) {

                    searchResults[i] = faceProNative.verifySearchFaceFromDB(verifyHandle.getHandle2(),featureCompare,fpsCount,featureCompare.length, i);
                    vEnd = System.currentTimeMillis();

                    if(searchResults != null && searchResults[i].getTopIdxs() != null && searchResults[i].getTopScores() != null) {
                        top1Score = searchResults[i].getTopScores()[0];
                        top1userId = searchResults[i].getTopIdxs()[0];
                        Log.d("mipsFaceTrackLivenessV2","getmFeatureName get userid : " + top1userId + ",score:" +top1Score + ", size:" + searchResults[i].getTopIdxs().length);
                        localDBLength = dbFaceCount;

                        if (top1Score > threshold) {
                            maxResultIndex = i;
                            end = System.currentTimeMillis();
                            // group type: 0 cache group, 1 middle groups, 2 groups after them
                            int type = 0;
                            // With the defaults (cacheCount 0, middle groups 1 to 4), group 0 is
                            // type 0, groups 1-4 are type 1 and group 5 onward is type 2. An index
                            // matching none of these keeps type 0.
                            if (i == cacheCount) {
                                type = 0;
                            } else if (i >= midGroupStart && i <= midGroupEnd) {
                                type = 1;
                            } else if (i > midGroupEnd) {
                                type = 2;
                            }
                            featureInfoItem = findFeatureByUserId(top1userId, type);
                            if (featureInfoItem != null)
                                setName = featureInfoItem.getmFeatureName();
                        }
                    }
                }
            }

            end = System.currentTimeMillis();
            // A result is built if any group passed the threshold, or if the last searched group
            // gave a non-negative id and a positive score. The reported time runs from before the
            // first search.
            if (maxResultIndex >= 0|| (top1userId >=0 && top1Score>0) ) {
                Log.d("mipsFaceTrackLivenessV2", "getmFeatureName: userid:" + top1userId + ",top1Score:" + top1Score + ",name:" + setName +",take time:" + (end - vStart));
                result_search = new mipsSearchResult(top1userId, top1Score, end - vStart,setName,localDBLength,parseString);

            }
        }
        return  result_search;
    }
}

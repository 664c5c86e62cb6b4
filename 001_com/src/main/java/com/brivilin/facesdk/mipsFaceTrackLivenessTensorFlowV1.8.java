package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.sensetime.senseid.facepro.jniwrapper.library.DetectResult;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase {
    private static final String TAG = "mipsFaceTrackLivenessV1";

    static FaceLibrary faceLibrary = null;
    private HandleResult trackHandle = null;
    private HandleResult livenessHandle = null;
    HandleResult attributeHandle = null;
    HandleResult detectorHandle = null;
    HandleResult verifyHandle = null;
    int trackMode = 3;
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private int activeLicenseMode = 0;
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    Lock dbLock = new ReentrantLock();
    Lock detectLock = new ReentrantLock();
    private Lock searchLock = new ReentrantLock();
    private float detectScoreThreshold = 0.7f;
    private int FACE_WIDTH_THRESHOLD = 90;
    private float maxYaw2 = 10;
    private float maxPitch = 10;
    private float maxRoll2 = 10;
    private int frameBufferSize = 4096;
    private int imageSizeLimit = 2688;
    int livenessMode = 1;
    int dbSearchState = 0;
    int errorCount = 0;
    final CountDownLatch initLatch = new CountDownLatch(1);
    private List<FeatureInfoItem> mAllFeatureList;
    List<List> featureGroups = new ArrayList<List>();
    List<String[]> featureBatches = new LinkedList<String[]>();
    List<int[]> indexList = new LinkedList<int[]>();
    private int maxDbFaceCount = 20000;
    private int initTimeout = 20000;
    private int initAttempts = 0;
    private int mostFrequentSize = 10000;
    private int frequentSize = 3000;
    private int frequentIndexStart = 1;
    private int frequentIndexEnd = 4;
    static FaceSearchDBManager dbManager = null;
    private List<FeatureInfoItem>[] mFeatureLists;
    private int dbMode2 = 0;
    /**
     * Units depend on motionCheckMode: a fraction of face size in mode 0, pixels otherwise.
     */
    private float MAX_DEGREE_MOVE = 10;
    private int motionCheckEnabled = 0;
    // 0: movement measured relative to the face size, otherwise in pixels
    private int motionCheckMode = 1;
    private int motionlessFrameThreshold = 2;
    int faceIndexCursor = 0;
    int idCropBorderWidth = 0;
    int faceCountLimit = 1;
    private int freeGroupIndex = -1;
    private int freeIndex = -1;
    private int faceVerifyAreaState = 0;
    private Rect cropRect;
    private int cropOffset = 0;
    int frameCounter = 0;
    int trackIndex = 0;
    private int frameRateLimit = 30;

    @Override
    public void mipsSetIDProCropFaceBorderwidth(int border) {
        this.idCropBorderWidth = border;
    }

    @Override
    public int mipsGetIDProCropFaceBorderwidth() {
        return this.idCropBorderWidth;
    }

    @Override
    public void mipsEnableIDFeatureCropFace() {
        this.faceIndexCursor = 1;
    }

    @Override
    public void mipsDisableIDFeatureCropFace() {
        this.faceIndexCursor = 0;
    }

    @Override
    public int mipsGetIDFeatureCropFaceState() {
        return this.faceIndexCursor;
    }

    /**
     * Marks a track motionless after enough consecutive frames whose top/left shift stays under
     * MAX_DEGREE_MOVE. Width and height changes alone never count as movement. Returns 0 at once
     * when motion checking is off, without touching any track.
     */
    private int updateFaceMotion(int i) {
        int iRet = -1;
        int mFlgRunning = 0;
        if (this.motionCheckEnabled == 0) {
            return 0;
        }

        // The lock is taken before the index check, so every early return below must release it.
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
        // MAX_DEGREE_MOVE.
        if (this.motionCheckMode == 0) {
            float fw = (float) w / rtCur.width();
            float fh = (float) h / rtCur.height();
            if ((fw < this.MAX_DEGREE_MOVE) && (fh < this.MAX_DEGREE_MOVE)) {
                // Post-increment: with a threshold of 2 and the counter starting from a reset at
                // 0, the flag is set on the fourth consecutive still frame (counts 0, 1 and 2
                // fail, 3 > 2 passes).
                if (this.faceInfoTracks[i].moveDetectCnt++ > this.motionlessFrameThreshold) {
                    this.faceInfoTracks[i].flgFaceMotionless = 1;
                }
            } else {
                this.faceInfoTracks[i].moveDetectCnt = 0;
                this.faceInfoTracks[i].flgFaceMotionless = 0;
            }
        } else if ((h < this.MAX_DEGREE_MOVE) && (w < this.MAX_DEGREE_MOVE)) {
            if (this.faceInfoTracks[i].moveDetectCnt++ > this.motionlessFrameThreshold) {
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
     * Returns 1 when motion checking is off, so every face then counts as motionless. Returns -1
     * for an out-of-range index or a track without both rects, and otherwise the stored flag.
     */
    private int getFaceMotionless(int idx) {
        int iRet = -1;
        int mFlgRunning = 0;
        if (this.motionCheckEnabled == 0) {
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
     * Returns 0 only when verify-area checking is on, a crop rect is set, cropOffset is exactly 1,
     * the track has flgSetLiveness == 1 and the face does not overlap the crop rect. Every other
     * case gives -1.
     */
    private int checkLivenessArea(int index, Rect rectFace) {
        int iRet = -1;
        if ((this.faceVerifyAreaState == 0) || (this.cropRect == null) || (this.cropOffset != 1)) {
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
            if (!rectsOverlap(rectFace, this.cropRect)) {
                iRet = 0;
            }
        }
        this.faceInfoLock.readLock().unlock();

        return iRet;
    }

    /**
     * Only the top-left and bottom-right corners of each rect are tested against the other. A
     * crossing overlap with no such corner inside either rect reports false. Rect.contains is
     * half-open (left <= x < right, top <= y < bottom), so a corner lying exactly on a right or
     * bottom edge does not count. Returns false whenever verify-area checking is off.
     */
    private boolean rectsOverlap(Rect roi_source, Rect roi_faceCropped) {
        if ((this.faceVerifyAreaState == 0) || (roi_faceCropped == null) || (roi_source == null)) {
            return false;
        }
        if (roi_source.contains(roi_faceCropped.left, roi_faceCropped.top)
                || roi_source.contains(roi_faceCropped.right, roi_faceCropped.bottom)
                || roi_faceCropped.contains(roi_source.left, roi_source.top)
                || roi_faceCropped.contains(roi_source.right, roi_source.bottom))
            return true;

        return false;
    }

    /**
     * Returns true whenever verify-area checking is off or no crop rect is set. A face touching
     * the crop rect's edges still counts as inside.
     */
    public boolean isInVerifyArea(Rect frameFace) {
        if ((this.faceVerifyAreaState == 0) || (this.cropRect == null)) {
            return true;
        }
        if (frameFace.top < this.cropRect.top || frameFace.left < this.cropRect.left || frameFace.right > this.cropRect.right || frameFace.bottom > this.cropRect.bottom) {
            return false;
        }

        return true;
    }

    @Override
    public void mipsSetLivenessMode(int value) {
        this.livenessMode = value;
    }

    @Override
    public int mipsGetLivenessMode() {
        return this.livenessMode;
    }

    /**
     * Only 0 or 1 are accepted; any other value is ignored and the previous setting kept.
     */
    @Override
    public void mipsSetLivenessType(int value) {
        if (value == 0 || value == 1) {
            this.faceCountLimit = value;
        }
    }

    @Override
    public int mipsGetLivenessType() {
        return this.faceCountLimit;
    }

    /**
     * Returns null for a null or empty list; otherwise gives pretty-printed JSON.
     */
    public String ListToJson(List<UserTensorFlow> u) {
        if (u == null || u.size() == 0) {
            return null;
        }
        String strJson = JSON.toJSONString(u, true);
        return strJson;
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
     * Finds the best match across all feature batches. Returns null when there are no batches, no
     * verify handle, or no batch whose top score exceeds 0.0001.
     */
    private mipsSearchResult searchFace(byte[] sourceImg) {
        // frameRateLimit (30) is used here as the number of top results requested per batch.
        int topResultNum = this.frameRateLimit;
        int[] retIndex = new int[topResultNum];
        float[] retSco = new float[topResultNum];
        // The bytes are turned back into a String with the platform default charset, mirroring
        // token.getBytes() in addOneFaceToDB. Both sides must keep using the same charset for
        // features to match.
        String sourceTemp = new String(sourceImg);
        mipsSearchResult searchResult = null;
        if (null == sourceImg) {
            return null;
        }
        if ((this.featureBatches != null) && (this.featureBatches.size() != 0)) {
            if ((this.verifyHandle == null) || (this.verifyHandle.getHandle() == null)) {
                return null;
            }

            com.sensetime.senseid.facepro.jniwrapper.library.SearchResult[] senseSearchResult =
                    new com.sensetime.senseid.facepro.jniwrapper.library.SearchResult[this.featureBatches.size()];

            int numDB = -1;
            float tmpScore = 0.0001f;
            Long tBe = System.currentTimeMillis();
            Long tEnd;

            if (this.indexList != null && this.indexList.size() > 0) {
                for (int i = 0; i < this.indexList.size(); i++) {
                    for (int j = 0; j < this.indexList.get(i).length; j++) {
                        Log.d(TAG, "mSTuserID.size() :" + this.indexList.size() + ", j :" + j + ", id:" + this.indexList.get(i)[j]);
                    }
                }
            }

            int j = 0;
            // i and j advance together; j is the batch index used below. searchLock is held for
            // one native call at a time, so a batch rebuild in addOneFaceToDB cannot run in the
            // middle of a call.
            for (int i = 0; i < this.featureBatches.size(); i++) {
                this.searchLock.lock();
                Long t2 = System.currentTimeMillis();
                senseSearchResult[j] = faceLibrary.verifySearchFaceFromList(this.verifyHandle.getHandle(), this.featureBatches.get(j), this.featureBatches.get(j).length, sourceTemp, this.frameRateLimit, sourceTemp.length());
                t2 = System.currentTimeMillis();
                this.searchLock.unlock();

                float[] tScores = null;
                int[] tIdx = null;

                if (senseSearchResult != null) {
                    if ((senseSearchResult[j].getTopIdxs() != null) && (senseSearchResult[j].getTopScores() != null)) {
                        // Strict greater-than: on equal top scores the earlier batch wins.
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
                // Batch index to priority: index equal to initAttempts (0) gives 1, indices 1..4
                // give 2, anything above 4 gives 3. For example, a best match in batch 2 gives
                // priority 2.
                int priority = 1;
                if (numDB == this.initAttempts) {
                    priority = 1;
                } else if (numDB >= this.frequentIndexStart && numDB <= this.frequentIndexEnd) {
                    priority = 2;
                } else if (numDB > this.frequentIndexEnd) {
                    priority = 3;
                }
                // The native top index is treated as 1-based. A top index of 3 in batch numDB maps
                // to indexList.get(numDB)[2].
                searchResult = new mipsSearchResult(this.indexList.get(numDB)[senseSearchResult[numDB].getTopIdxs()[0] - 1], senseSearchResult[numDB].getTopScores()[0], (tEnd - tBe), priority);
            }
        } else {
            return null;
        }

        return searchResult;
    }

    @Override
    public boolean mipsCheckVipIdValid(int inputId) {
        return checkVipIdUnique(inputId);
    }

    /**
     * The period is ignored; this setting has no effect here.
     */
    @Override
    public void mipsSetTrackPeriod(int t) {
        return;
    }

    /**
     * Linear scan of every stored id under searchLock. Returns true when the id is absent or no
     * index list exists. The early-return path must release the lock itself.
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
     * Return codes: 0 added; -10 database full; -1 image not decodable; -5 too many pixels; -6 no
     * detector; -2 no verifier; -3 id negative or already used; -4 conversion failed; -7/-8 no
     * faces; -11..-15 face quality; -9 feature or insert failed.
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

        // A bitmap decoded here is owned by this method and recycled on every exit. A
        // caller-supplied bitmap is never recycled.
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

        // The name comes from the file's base name when the file exists, so
        // "/sdcard/faces/1234.jpg" gives "1234". Otherwise the numeric id is used as the name.
        if (FileUtil.fileIsExists(faceVipDB.imagePath)) {
            name = faceVipDB.imagePath.substring(faceVipDB.imagePath.lastIndexOf("/") + 1, faceVipDB.imagePath.lastIndexOf("."));
        } else {
            name = String.valueOf(faceVipDB.idxInFaceDB);
        }

        Log.i(TAG, " addOneFaceToDB path：" + faceVipDB.imagePath + ",name:" + name);

        // Limit is 4096 * 2688 = 11,010,048 pixels. For example, a 4000x3000 image (12,000,000
        // pixels) returns -5.
        if (sourceBitmapTmp.getWidth() * sourceBitmapTmp.getHeight()
                > this.frameBufferSize * this.imageSizeLimit) {
            Log.i(TAG, "sourceBitmapFace.getWidth() * sourceBitmapFace.getHeight()) > "
                    + this.frameBufferSize + "*" + this.imageSizeLimit);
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

        List<DetectResult> grdList = null;

        this.detectLock.lock();
        // Stride is width * 3, one byte per channel of a packed three-channel buffer. The same
        // buffer, format argument and stride are passed again to verifyGetFeature below.
        grdList = faceLibrary.detect(this.detectorHandle.getHandle(), imgData, 5, sourceBitmapTmp.getWidth(), sourceBitmapTmp.getHeight(), sourceBitmapTmp.getWidth() * 3, 1).getDetectResults();
        this.detectLock.unlock();

        if (grdList == null) {
            Log.i(TAG, "faces == null");
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -7;
        }

        if (grdList.size() <= 0) {
            Log.i(TAG, "faces.length <= 0:" + grdList.size());
            if (bNeedRelease && (sourceBitmapTmp != null)) {
                sourceBitmapTmp.recycle();
                sourceBitmapTmp = null;
            }
            return -8;
        }
        int tmp_facewidth = 0;
        // Each face is checked in order: width, score, roll, yaw, pitch. The first failing check
        // sets the code. Of the faces that pass every check, the widest is kept, and on equal
        // width the earlier one stays.
        for (int j = 0; j < grdList.size(); j++) {
            StringBuilder sb = new StringBuilder();

            sb.append(name).append("  , score :").append(grdList.get(j).getScore()).append("  , width :").append(grdList.get(j).getRect().width()).append("  , pitch :").append(grdList.get(j).getPitch()).append("  ,  yaw :").append(grdList.get(j).getYaw()).append("  , roll :").append(grdList.get(j).getRoll());
            String str = sb.toString();
            Log.d(TAG, "addOneFaceToDB :" + str);
            if ((grdList.get(j).getRect().width() < this.FACE_WIDTH_THRESHOLD)) {
                iResultDbAdd = -11;
                Log.i(TAG, "face width error , width :"
                        + grdList.get(j).getRect().width() + " , threshold: " + this.FACE_WIDTH_THRESHOLD + " , face size: " + grdList.size() + ", face (" + j + ")");
            } else if (grdList.get(j).getScore() < this.detectScoreThreshold) {
                iResultDbAdd = -12;
                Log.i(TAG, "face score error , score :"
                        + grdList.get(j).getScore() + " , threshold: " + this.detectScoreThreshold + " , face size: " + grdList.size() + ", face (" + j + ")");
            } else if (Math.abs(grdList.get(j).getRoll()) > this.maxRoll2) {
                iResultDbAdd = -13;
                Log.i(TAG, "face Roll rect error , value :"
                        + grdList.get(j).getRoll() + " , threshold: " + this.maxRoll2 + " , face size: " + grdList.size() + ", face (" + j + ")");
            } else if (Math.abs(grdList.get(j).getYaw()) > this.maxYaw2) {
                iResultDbAdd = -14;
                Log.i(TAG, "face Yaw rect error , value :"
                        + grdList.get(j).getYaw() + " , threshold: " + this.maxYaw2 + " , face size: " + grdList.size() + ", face (" + j + ")");
            } else if (Math.abs(grdList.get(j).getPitch()) > this.maxPitch) {
                iResultDbAdd = -15;
                Log.i(TAG, "face Pitch rect error , value :"
                        + grdList.get(j).getPitch() + " , threshold: " + this.maxPitch + " , face size: " + grdList.size() + ", face (" + j + ")");
            } else {
                Log.i(TAG, "faces.get(j).getRect().width(): " + grdList.get(j).getRect().width() + " , tmp_facewidth:" + tmp_facewidth);
                if (grdList.get(j).getRect().width() > tmp_facewidth) {
                    tmp_facewidth = grdList.get(j).getRect().width();
                    l_FaceIndex = j;
                }
            }
        }
        // When no face passed, the code returned is the one from the last rejected face, not the
        // first.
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
        token = faceLibrary.verifyGetFeature(this.verifyHandle.getHandle(), imgData, 5, sourceBitmapTmp.getWidth(), sourceBitmapTmp.getHeight(), sourceBitmapTmp.getWidth() * 3, grdList.get(l_FaceIndex)).getString();
        this.dbLock.unlock();
        if (token != null) {
            int priority = -1;
            int l = -1;

            // Priority stays -1 when batches exist and getUserListCount(1) is at least initTimeout
            // (20000). assignFeatureGroup then matches only its reload branches.
            if ((this.featureBatches != null) && (this.featureBatches.size() > 0)) {
                l = getUserListCount(1);
                if ((l < this.initTimeout)) {
                    priority = 1;
                }
            } else {
                priority = 1;
            }

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
            String strDateTime = formatter.format(date);
            String aliasListInstStr = "[]";
            // aliasList is created empty, so the stored alias string is always "[]".
            List<String> aliasList = new ArrayList<>();

            if (aliasList != null && aliasList.size() > 0) {
                aliasListInstStr = JSON.toJSONString(aliasList, true);
            }
            FeatureInfoItem mNewFeatureItem = new FeatureInfoItem(token.getBytes(), faceVipDB.idxInFaceDB, priority, aliasListInstStr, name, strDateTime);

            // Mode 1 persists to the database and may rebuild search batches. Any other mode only
            // appends to mAllFeatureList in memory and counts that as success.
            if (this.dbMode2 == 1) {
                this.dbLock.lock();
                flgAddFaceOK = this.dbManager.insertFeatureInfos(mNewFeatureItem);
                this.dbLock.unlock();

                if (this.featureGroups == null) {
                    Log.d(TAG, "insertFeatureInfos mAllFeatureList is null");
                } else {
                    Log.d(TAG, "insertFeatureInfos mAllFeatureList is not null , size :" + this.featureGroups.size());
                }

                if (flgAddFaceOK == true) {
                    // dbLock is released before this call because assignFeatureGroup takes and
                    // releases it itself.
                    int iAssignGroupState = this.assignFeatureGroup(priority, mNewFeatureItem, l);

                    if ((iAssignGroupState == 1) && (this.freeGroupIndex >= 0) && (this.freeIndex >= 0)) {
                        if ((this.featureBatches != null) && (this.featureBatches.size() >= (this.freeGroupIndex + 1)) && (this.indexList != null) && (this.indexList.size() >= (this.freeGroupIndex + 1))) {
                            // Batches and id lists are cleared and rebuilt under searchLock, so
                            // searchFace never runs a native call against a half-built set. Group
                            // k is rebuilt with the 1-based number k + 1.
                            this.searchLock.lock();
                            this.featureBatches.clear();
                            this.indexList.clear();
                            if (this.featureGroups != null && this.featureGroups.size() > 0) {
                                Long tNow = System.currentTimeMillis();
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
                this.mAllFeatureList.add(mNewFeatureItem);
            }
        }
        if (grdList != null) {
            grdList.clear();
        }
        grdList = null;

        Long tNow = System.currentTimeMillis();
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
     * Returns a new array one longer with number placed at index. For example, [4, 7, 9], 5, 1
     * gives [4, 5, 7, 9]. Requires 0 <= index <= arr.length, otherwise arraycopy throws.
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
     * Returns 0 when this call already refreshed the search lists, and 1 when the caller may need
     * to rebuild them. Every exit releases dbLock. The caller inserts the feature into the
     * database first, so branches that reload a type from dbManager pick it up without adding the
     * argument.
     */
    private int assignFeatureGroup(int priority, FeatureInfoItem feature, int groupSize) {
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
            if (this.featureGroups.size() == 2 && priority == 2) {
                // Group 2 limit is frequentSize * (batches - 1). For example, 3 batches give 6000.
                // Past that, only the new feature is refreshed as its own list.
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
     * Appends text plus CRLF to FreezeTest/<fileName> under external storage, creating the parent
     * folders if needed. Returns 1 on success and -1 on any failure.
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
}

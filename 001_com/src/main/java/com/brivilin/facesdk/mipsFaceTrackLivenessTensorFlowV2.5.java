package com.brivilin.facesdk;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-frame face tracker. It keeps up to MAX_FACE_CNT_ONEfRAME track slots and queues faces for
 * attributes, liveness, high-quality detection and DB compare. The queued work is done by
 * featureThread on copies of the frame.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    //===================================== 可调整参数开始  ====================================
    //媒体参数
    int channelCount = 3;

    //跟踪方向（1：横屏 2：竖屏 4：反向横屏 8：反向竖屏）
    int detectMode = 1;
    mipsFaceInfoTrack[] faceInfoTracks=null;

    //原图尺寸
    private int frameWidth;
    private int frameHeight;

    //第二路图像尺寸
    private int frameSetWidth;
    private int frameSetHeight;

    //是否进行底库比对 1：比对
    int flgVipVerify = 0;

    //活体模式 2：进行活体检测 0：不需要活体
    int flgVerifyMode = 2;

    private int pendingCount = 0;

    //高质量检测 1：开 0：关
    int flgHighQualityMode = 0;

    //当前帧是否需要更新
    private int flgNeedUpdate;

    //当前帧的最终人脸个数--需要显示的
    private int faceCount2 = 0;

    //跟踪返回的人脸数量
    private int detectCount = 0;

    //活体判断方式
    int flgCompareMode = 1;

    //底库比对判断方式
    int featureMode = 0;

    //roll角的偏移量
    private int rollOffset = 0;

    Lock featureLock = new ReentrantLock();

    //跟踪锁
    private Lock mipsTrackLock = new ReentrantLock();

    //新建跟踪的最大角度
    private float maxYaw = 30f;
    private float minYaw = -30f;
    private float maxPitch = 25f;
    private float minPitch = -25f;
    private float maxRoll = 30f;
    private float minRoll = -30f;

    //新建跟踪的最小得分
    private float minScore = 0.5f;

    //活体与比对的角度范围
    private float livenessMaxYaw = 15f;
    private float livenessMinYaw = -15f;
    private float livenessMaxPitch = 15f;
    private float livenessMinPitch = -15f;
    private float livenessMaxRoll = 15f;
    private float livenessMinRoll = -15f;

    //底库比对的最小得分
    private float blurThreshold = 0.8f;

    //活体的最小人脸宽度
    private int livenessFaceWidthThreshold = 90;

    //底库比对的最小人脸宽度
    private int vipFaceWidthThreshold = 90;

    //新建跟踪的最小人脸宽度
    private int faceWidthThreshold = 100;

    //已跟踪的人脸是否总是更新
    private int flgUpdateOnTrack = 1;

    //处理线程忙碌状态
    int flgBusy = 0;

    //数据
    byte[] frameBuffer = null;
    byte[] frameBufferSet = null;
    int bufferWidth = 0;
    int bufferHeight = 0;
    int bufferSetWidth = 0;
    int bufferSetHeight = 0;

    //待活体检测的人脸
    List<mipsDetectResult> livenessDetectResults = new ArrayList<>();

    //待底库比对的人脸
    List<mipsDetectResult> vipDetectResults = new ArrayList<>();

    //待高质量检测的人脸
    List<mipsDetectResult> idProDetectResults = new ArrayList<>();

    //上一帧人脸数量
    private int lastFaceCnt = 0;

    Thread featureThread;

    final CountDownLatch startLatch = new CountDownLatch(1);
    final CountDownLatch stopLatch = new CountDownLatch(1);

    //全零帧及其尺寸
    private int flgBlankFrame = 0;
    private byte[] blankFrame = null;
    int blankFrameWidth = 0;
    int blankFrameHeight = 0;

    List<mipsDeleteResult> deleteResults = new ArrayList<>();

    //是否进行人脸属性检测 1：检测
    int flgAttrEnable = 1;

    //待属性检测的人脸
    List<mipsDetectResult> attrDetectResults = new ArrayList<>();

    //1：每帧都做属性检测 0：仅未检测过的人脸
    int flgAttrRepeat = 0;

    private int flgProVersion = 0;

    /**
     * Static, so all instances share one native object.
     */
    static mipsFaceProNative faceProNative;
    private mipsHandleResult mipstrackHandle;


    //====================================  可调整参数结束 ====================================


    @Override
    public int mipsDetectOneFrame(byte[] frameData, int frameWidth, int frameHeight, byte[] frameDataSet, int frameW, int frameH) {

        if(mipstrackHandle == null || faceProNative == null || frameData == null)
            return -1;

        //检测handle是否有效
        if(mipstrackHandle.getHandle() == 0)
            return -1;

        List<mipsDetectResult> resultLst = null;
        Long startTime, endTime, procTime;
        startTime = System.currentTimeMillis();
        // When the previous frame set flgBlankFrame, this call tracks a zero-filled frame instead
        // of frameData, then clears the flag, so this happens for one call only. The real
        // frameData of this call is still what gets copied to frameBuffer below.
        if(flgBlankFrame == 1) {
            //用全零帧跟踪一次
            if(blankFrame == null || blankFrameWidth * blankFrameHeight < frameWidth * frameHeight) {
                blankFrame = new byte[frameWidth * frameHeight * 2];
                blankFrameWidth = frameWidth;
                blankFrameHeight = frameHeight;
                for(int i = 0; i < blankFrame.length; i++) {
                    blankFrame[i] = 0;
                }
            }

            //检测锁
            mipsTrackLock.lock();
            // The frame width is passed as the row stride, and detectMode (1, 2, 4 or 8) selects
            // the orientation.
            mipsDetectResults results = faceProNative.track(mipstrackHandle.getHandle(), blankFrame, channelCount, frameWidth, frameHeight, frameWidth, detectMode);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            mipsTrackLock.unlock();

            flgBlankFrame = 0;
        } else {

            //检测锁
            mipsTrackLock.lock();
            mipsDetectResults results = faceProNative.track(mipstrackHandle.getHandle(), frameData, channelCount, frameWidth, frameHeight, frameWidth, detectMode);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            mipsTrackLock.unlock();
        }

        // Every track slot is marked unused before this frame. Only faces matched or created below
        // are marked again, and releaseInactiveFaces() afterwards frees the rest.
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
        flgNeedUpdate = 0;
        faceCount2 = 0;
        this.frameWidth = frameWidth;//原图宽度
        this.frameHeight = frameHeight;//原图高度
        this.frameSetWidth = frameW;
        this.frameSetHeight = frameH;
        int checkRet = 0;
        if(resultLst != null && resultLst.size() > 0) {

            int faceIdx = -1;
            int idx = 0;

            //人脸数量
            detectCount = resultLst.size();
            for(idx = 0; idx < detectCount; idx ++)
            {
                //判断该人脸是否在跟踪中找到
                faceIdx = findTrackIndex(resultLst.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if(faceIdx >= 0)
                {

                    checkRet = 0;
                    //检测人脸框，需要时下一帧用全零帧跟踪
                    checkRet = checkFaceVerifyArea(faceIdx, resultLst.get(idx).getRect());
                    // A non-negative result from checkFaceVerifyArea makes the next frame track
                    // the zero frame.
                    if(checkRet >= 0)
                        flgBlankFrame = 1;

                    //更新人脸框
                    faceInfoTracks[faceIdx].flgInUse = 1;
                    updateFaceRect(faceIdx, resultLst.get(idx));

                    if(flgUpdateOnTrack == 1)
                        flgNeedUpdate = 1;

                    //所有需要的处理都已完成，无需再处理
                    if((((getFlgSetVIP(faceIdx) == 1 && flgVipVerify == 1 && featureMode == 0) || flgVipVerify == 0 || (featureMode == 1 && getFaceIdxDB(faceIdx) > 0 && flgVipVerify == 1)) &&
                            ((getFlgSetLiveness(faceIdx) == 1 && flgCompareMode == 0 && flgVerifyMode == 2) || (getFlgLiveness(faceIdx) == 1 && flgCompareMode == 1 && flgVerifyMode == 2) || (flgVerifyMode == 0)) &&
                            ((getFlgSetIDPro(faceIdx) == 1 && flgHighQualityMode == 1) || flgHighQualityMode == 0) &&
                            ((getFlgSetAttr(faceIdx) == 1 && flgAttrRepeat == 0 && flgAttrEnable == 1 || flgAttrEnable == 0))))
                    {
                        // A finished face still counts toward the displayed face count.
                        faceCount2++;
                        continue;
                    }
                }
                else
                {
                    //未跟踪的人脸  检测分数与最小人脸宽度
                    if(resultLst.get(idx).getScore() < minScore || resultLst.get(idx).getRect().width() < faceWidthThreshold) {
                        continue;
                    }

                    //检测角度
                    if ((resultLst.get(idx).getRoll() + rollOffset) > maxRoll ||
                            (resultLst.get(idx).getRoll() + rollOffset) < minRoll ||
                            resultLst.get(idx).getYaw() > maxYaw ||
                            resultLst.get(idx).getYaw() < minYaw ||
                            resultLst.get(idx).getPitch() > maxPitch ||
                            resultLst.get(idx).getPitch() < minPitch) {
                        continue;
                    }

                    //取得索引
                    faceIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                    // With no free slot the face is dropped for this frame and is not counted.
                    if(faceIdx < 0)
                        continue;

                    //创建跟踪记录
                    createFaceTrack(faceIdx, resultLst.get(idx).getId());
                }



                // New faces get their first rect here. Tracked faces that were not skipped have it
                // updated a second time with the same result.
                updateFaceRect(faceIdx, resultLst.get(idx));


                //人脸属性
                if(flgBusy == 0 && flgAttrEnable == 1 && (getFlgSetAttr(faceIdx) == 0 && flgAttrRepeat == 0 || flgAttrRepeat == 1) && isInVerifyArea(resultLst.get(idx).getRect())) {
                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    attrDetectResults.add(resultLst.get(idx));
                }

                //活体检测
                if(flgBusy == 0 && flgVerifyMode == 2 &&
                        ((resultLst.get(idx).getRoll() <= livenessMaxRoll && resultLst.get(idx).getRoll() >= livenessMinRoll && resultLst.get(idx).getYaw() <= livenessMaxYaw && resultLst.get(idx).getYaw() >= livenessMinYaw
                                && resultLst.get(idx).getPitch() <= livenessMaxPitch && resultLst.get(idx).getPitch() >= livenessMinPitch && resultLst.get(idx).getRect().width() >= livenessFaceWidthThreshold)
                                && getFaceMotionless(faceIdx) > 0 || (flgProVersion == 1)&&(mipsFaceProNative.SDK_VERSION == 2)) &&
                        ((getFlgSetLiveness(faceIdx) != 1 && flgCompareMode == 0) || (flgCompareMode == 1 && (getLivenessDetectedCnt(faceIdx) <= maxLivenessCnt) && (nextLivenessIrCnt(faceIdx) <= 2 * maxLivenessCnt) && getFlgLiveness(faceIdx) != 1)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    if(frameBufferSet == null || bufferSetWidth * bufferSetHeight != frameW * frameH) {
                        frameBufferSet = new byte[frameW * frameH * 2];
                        bufferSetWidth = frameW;
                        bufferSetHeight = frameH;
                    }

                    livenessDetectResults.add(resultLst.get(idx));

                    //设置状态
                    setFaceStartLiveness(faceIdx);
                }

                //底库比对
                if(flgBusy == 0 && flgVipVerify == 1 &&
                        (((resultLst.get(idx).getScore() >= blurThreshold && resultLst.get(idx).getRect().width() >= vipFaceWidthThreshold
                                && resultLst.get(idx).getRoll() <= livenessMaxRoll && resultLst.get(idx).getRoll() >= livenessMinRoll
                                && resultLst.get(idx).getYaw() <= livenessMaxYaw && resultLst.get(idx).getYaw() >= livenessMinYaw
                                && resultLst.get(idx).getPitch() <= livenessMaxPitch && resultLst.get(idx).getPitch() >= livenessMinPitch)
                                && getFaceMotionless(faceIdx) > 0) || (flgProVersion == 1)&&(mipsFaceProNative.SDK_VERSION == 2))
                        &&((getFlgSetVIP(faceIdx) != 1 && featureMode == 0) || (featureMode == 1 && (getFaceIdxDB(faceIdx) < 0) && nextVipVerifiedCnt(faceIdx) <= maxVipVerifyCnt)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    vipDetectResults.add(resultLst.get(idx));
                }


                faceCount2 ++;

                flgNeedUpdate = 1;

                // detectTimeDebug is the time since the previous face finished. For the first face
                // this includes the track call. The clock restarts for the next face.
                endTime = System.currentTimeMillis();
                procTime = endTime-startTime;
                faceInfoTracks[faceIdx].detectTimeDebug = procTime;

                startTime = System.currentTimeMillis();
            }
            if(resultLst != null)
                resultLst.clear();
        }

        //需要释放的脸
        releaseInactiveFaces();

        //如果人脸数量发生变化
        if(lastFaceCnt != faceCount2 || consumeChangedFlags() == 1)
            flgNeedUpdate = 1;

        //有待处理的人脸时复制图像并唤醒处理线程
        if(flgBusy == 0 && (livenessDetectResults.size() > 0 || vipDetectResults.size() > 0 || idProDetectResults.size() > 0 || attrDetectResults.size() > 0)) {
            // The copy length is frameData.length, so frameData must fit in frameBuffer, which
            // holds frameWidth * frameHeight * 2 bytes. For 640x480 that is 614400 bytes.
            System.arraycopy(frameData, 0, frameBuffer, 0, frameData.length);
            // The second image is copied only when a liveness face is queued. Only that path sizes
            // frameBufferSet, to frameW * frameH * 2 bytes.
            if(livenessDetectResults.size() > 0)
                System.arraycopy(frameDataSet, 0, frameBufferSet, 0, frameDataSet.length);

            // notify() must be called while holding the monitor of featureThread, or Java throws
            // IllegalMonitorStateException. featureThread must already exist here. The call wakes
            // one thread waiting on that object and has no effect if none is waiting.
            synchronized (featureThread) {
                featureThread.notify();
            }
        }

        //记录当前人脸数量
        lastFaceCnt = faceCount2;
        // Returns 1 when the display should refresh, 0 when nothing changed, and -1 when the
        // handle, native object or frame is missing.
        return flgNeedUpdate;
    }

    /**
     * Same flow as the other overload, except liveness and high-quality checks run only for the
     * face whose id equals ringFaceId. Attributes and compare still apply to every face.
     */
    @Override
    public int mipsDetectOneFrame(byte[] frameData, int frameWidth, int frameHeight, byte[] frameDataSet, int frameW, int frameH, int ringFaceId) {

        if(mipstrackHandle == null || faceProNative == null || frameData == null)
            return -1;

        //检测handle是否有效
        if(mipstrackHandle.getHandle() == 0)
            return -1;

        List<mipsDetectResult> resultLst = null;
        Long startTime, endTime, procTime;
        startTime = System.currentTimeMillis();
        if(flgBlankFrame == 1) {
            //用全零帧跟踪一次
            if(blankFrame == null || blankFrameWidth * blankFrameHeight < frameWidth * frameHeight) {
                blankFrame = new byte[frameWidth * frameHeight * 2];
                blankFrameWidth = frameWidth;
                blankFrameHeight = frameHeight;
                for(int i = 0; i < blankFrame.length; i++) {
                    blankFrame[i] = 0;
                }
            }

            //检测锁
            startTime = System.currentTimeMillis();
            mipsTrackLock.lock();
            mipsDetectResults results = faceProNative.track(mipstrackHandle.getHandle(), blankFrame, channelCount, frameWidth, frameHeight, frameWidth, detectMode);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            mipsTrackLock.unlock();
            endTime = System.currentTimeMillis();
            procTime = endTime-startTime;

            flgBlankFrame = 0;
        } else {

            //检测锁
            startTime = System.currentTimeMillis();
            mipsTrackLock.lock();
            mipsDetectResults results = faceProNative.track(mipstrackHandle.getHandle(), frameData, channelCount, frameWidth, frameHeight, frameWidth, detectMode);
            if(results != null) {
                resultLst = results.getDetectResults();
            }

            //检测锁
            mipsTrackLock.unlock();
            endTime = System.currentTimeMillis();
            procTime = endTime-startTime;
        }

        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
        flgNeedUpdate = 0;
        faceCount2 = 0;
        this.frameWidth = frameWidth;//原图宽度
        this.frameHeight = frameHeight;//原图高度
        this.frameSetWidth = frameW;
        this.frameSetHeight = frameH;
        int checkRet = 0;
        if(resultLst != null && resultLst.size() > 0) {

            int faceIdx = -1;
            int idx = 0;

            //人脸数量
            detectCount = resultLst.size();
            for(idx = 0; idx < detectCount; idx ++)
            {
                //判断该人脸是否在跟踪中找到
                faceIdx = findTrackIndex(resultLst.get(idx).getId(), mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                if(faceIdx >= 0)
                {
                    checkRet = 0;
                    //检测人脸框，需要时下一帧用全零帧跟踪
                    checkRet = checkFaceVerifyArea(faceIdx, resultLst.get(idx).getRect());
                    if(checkRet >= 0)
                        flgBlankFrame = 1;

                    //更新人脸框
                    faceInfoTracks[faceIdx].flgInUse = 1;
                    updateFaceRect(faceIdx, resultLst.get(idx));

                    if(flgUpdateOnTrack == 1)
                        flgNeedUpdate = 1;

                    //所有需要的处理都已完成，无需再处理
                    if((((getFlgSetVIP(faceIdx) == 1 && flgVipVerify == 1 && featureMode == 0) || flgVipVerify == 0 || (featureMode == 1 && getFaceIdxDB(faceIdx) > 0 && flgVipVerify == 1)) &&
                            ((getFlgSetLiveness(faceIdx) == 1 && flgCompareMode == 0 && flgVerifyMode == 2) || (getFlgLiveness(faceIdx) == 1 && flgCompareMode == 1 && flgVerifyMode == 2) || (flgVerifyMode == 0)) &&
                            ((getFlgSetIDPro(faceIdx) == 1 && flgHighQualityMode == 1) || flgHighQualityMode == 0) &&
                            ((getFlgSetAttr(faceIdx) == 1 && flgAttrRepeat == 0 && flgAttrEnable == 1 || flgAttrEnable == 0))))
                    {
                        faceCount2++;
                        continue;
                    }
                }
                else
                {
                    //未跟踪的人脸  检测分数与最小人脸宽度
                    if(resultLst.get(idx).getScore() < minScore || resultLst.get(idx).getRect().width() < faceWidthThreshold) {
                        continue;
                    }

                    //检测角度
                    if ((resultLst.get(idx).getRoll() + rollOffset) > maxRoll ||
                            (resultLst.get(idx).getRoll() + rollOffset) < minRoll ||
                            resultLst.get(idx).getYaw() > maxYaw ||
                            resultLst.get(idx).getYaw() < minYaw ||
                            resultLst.get(idx).getPitch() > maxPitch ||
                            resultLst.get(idx).getPitch() < minPitch)
                        continue;

                    //取得索引
                    faceIdx = mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME, faceInfoTracks);
                    if(faceIdx < 0)
                        continue;

                    //创建跟踪记录
                    createFaceTrack(faceIdx, resultLst.get(idx).getId());
                }


                updateFaceRect(faceIdx, resultLst.get(idx));


                //人脸属性
                if(flgBusy == 0 && flgAttrEnable == 1 && (getFlgSetAttr(faceIdx) == 0 && flgAttrRepeat == 0 || flgAttrRepeat == 1) && isInVerifyArea(resultLst.get(idx).getRect())) {
                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    attrDetectResults.add(resultLst.get(idx));
                }

                //活体检测（仅限指定的人脸）
                if(flgBusy == 0 && flgVerifyMode == 2 && ringFaceId == resultLst.get(idx).getId() &&
                        ((resultLst.get(idx).getRoll() <= livenessMaxRoll && resultLst.get(idx).getRoll() >= livenessMinRoll && resultLst.get(idx).getYaw() <= livenessMaxYaw && resultLst.get(idx).getYaw() >= livenessMinYaw
                                && resultLst.get(idx).getPitch() <= livenessMaxPitch && resultLst.get(idx).getPitch() >= livenessMinPitch && resultLst.get(idx).getRect().width() >= livenessFaceWidthThreshold)
                                && getFaceMotionless(faceIdx) > 0 || (flgProVersion == 1)&&(mipsFaceProNative.SDK_VERSION == 2)) &&
                        ((getFlgSetLiveness(faceIdx) != 1 && flgCompareMode == 0) || (flgCompareMode == 1 && (getLivenessDetectedCnt(faceIdx) <= maxLivenessCnt) && (nextLivenessIrCnt(faceIdx) <= 2 * maxLivenessCnt) && getFlgLiveness(faceIdx) != 1)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    if(frameBufferSet == null || bufferSetWidth * bufferSetHeight != frameW * frameH) {
                        frameBufferSet = new byte[frameW * frameH * 2];
                        bufferSetWidth = frameW;
                        bufferSetHeight = frameH;
                    }

                    livenessDetectResults.add(resultLst.get(idx));

                    //设置状态
                    setFaceStartLiveness(faceIdx);
                }

                //高质量检测（仅限指定的人脸）
                if(flgBusy == 0 && flgHighQualityMode == 1 && ringFaceId == resultLst.get(idx).getId() &&
                        ((resultLst.get(idx).getScore() >= blurThreshold && resultLst.get(idx).getRect().width() >= vipFaceWidthThreshold
                                && resultLst.get(idx).getRoll() <= livenessMaxRoll && resultLst.get(idx).getRoll() >= livenessMinRoll
                                && resultLst.get(idx).getYaw() <= livenessMaxYaw && resultLst.get(idx).getYaw() >= livenessMinYaw
                                && resultLst.get(idx).getPitch() <= livenessMaxPitch && resultLst.get(idx).getPitch() >= livenessMinPitch)
                                && getFaceMotionless(faceIdx) > 0) && getFlgSetIDPro(faceIdx) != 1 && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    idProDetectResults.add(resultLst.get(idx));
                }

                //底库比对
                if(flgBusy == 0 && flgVipVerify == 1 &&
                        (((resultLst.get(idx).getScore() >= blurThreshold && resultLst.get(idx).getRect().width() >= vipFaceWidthThreshold
                                && resultLst.get(idx).getRoll() <= livenessMaxRoll && resultLst.get(idx).getRoll() >= livenessMinRoll
                                && resultLst.get(idx).getYaw() <= livenessMaxYaw && resultLst.get(idx).getYaw() >= livenessMinYaw
                                && resultLst.get(idx).getPitch() <= livenessMaxPitch && resultLst.get(idx).getPitch() >= livenessMinPitch)
                                && getFaceMotionless(faceIdx) > 0) || (flgProVersion == 1)&&(mipsFaceProNative.SDK_VERSION == 2))
                        &&((getFlgSetVIP(faceIdx) != 1 && featureMode == 0) || (featureMode == 1 && (getFaceIdxDB(faceIdx) < 0) && nextVipVerifiedCnt(faceIdx) <= maxVipVerifyCnt)) && isInVerifyArea(resultLst.get(idx).getRect()))
                {

                    if(frameBuffer == null || bufferWidth * bufferHeight != frameWidth * frameHeight) {
                        frameBuffer = new byte[frameWidth * frameHeight * 2];
                        bufferWidth = frameWidth;
                        bufferHeight = frameHeight;
                    }

                    vipDetectResults.add(resultLst.get(idx));
                }

                faceCount2 ++;

                flgNeedUpdate = 1;

                endTime = System.currentTimeMillis();
                procTime = endTime-startTime;
                faceInfoTracks[faceIdx].detectTimeDebug = procTime;
                startTime = System.currentTimeMillis();


            }
            resultLst.clear();
        }

        //需要释放的脸
        releaseInactiveFaces();

        //如果人脸数量发生变化
        if(lastFaceCnt != faceCount2 || consumeChangedFlags() == 1)
            flgNeedUpdate = 1;


        //有待处理的人脸时复制图像并唤醒处理线程
        if(flgBusy == 0 && (livenessDetectResults.size() > 0 || vipDetectResults.size() > 0 || idProDetectResults.size() > 0 || attrDetectResults.size() > 0)) {
            System.arraycopy(frameData, 0, frameBuffer, 0, frameData.length);
            if(livenessDetectResults.size() > 0) {
                System.arraycopy(frameDataSet, 0, frameBufferSet, 0, frameDataSet.length);
            }

            synchronized (featureThread) {

                featureThread.notify();
            }
        }

        //记录当前人脸数量
        lastFaceCnt = faceCount2;
        return flgNeedUpdate;
    }

    @Override
    public mipsFaceInfoTrack[] mipsGetFaceInfoDetected() {
        return faceInfoTracks;
    }

    @Override
    public int mipsGetFaceCnt() {
        return faceCount2;
    }

    /**
     * Orientation codes: 1 landscape, 2 portrait, 4 reverse landscape, 8 reverse portrait.
     */
    @Override
    public void mipsSetTrackLandscape() {
        detectMode = 1;
    }

    @Override
    public void mipsSetTrackPortrait() {
        detectMode = 2;
    }

    @Override
    public void mipsSetTrackReverseLandscape() {
        detectMode = 4;
    }

    @Override
    public void mipsSetTrackReversePortrait() {
        detectMode = 8;
    }

    //活体检测次数上限
    int maxLivenessCnt = 2;

    private List<FeatureInfoItem> featureInfoList;

    List<List> allFeatureList = new ArrayList<>();

    List<List> batchLists = new LinkedList<>();

    List<int[]> idIndexLists = new LinkedList<>();

    /**
     * Drops the in-memory DB and the batch, index and result lists. mByteFeature is released only
     * on items that have a liveness feature.
     */
    private void clearFaceDB() {

        //清空当前的底库数据
        if(featureInfoList!=null){
            for(int i = 0; i<featureInfoList.size(); i++){
                if(featureInfoList.get(i).getSTFeatureLiveness() != null)
                    featureInfoList.get(i).mByteFeature = null;
            }
            featureInfoList.clear();
        }
        if(batchLists != null && batchLists.size() > 0)
            batchLists.clear();
        if(idIndexLists != null && idIndexLists.size() > 0)
            idIndexLists.clear();
        if(allFeatureList != null && allFeatureList.size() > 0)
            allFeatureList.clear();

    }

    //人脸库管理
    static FaceSearchDBManager faceDbManager = null;

    //是否使用底库模式 0：不使用底库  1：使用底库模式
    private int dbMode = 0;

    private String dbName;

    int bufferSize = 2048;

    //底库人数
    private int dbFaceCount = 0;

    //创建人脸库(库文件已存在返回1 否则返回0)
    @Override
    public int initFaceDB(Context context, String dbPath, String modelMipsPath, int dbMode) {
        int retVal = 0;

        //记录当前的模式
        this.dbMode = dbMode;

        // 拼接路径
        dbPath = dbPath + "V" + mipsFaceProNative.SDK_VERSION;

        if(dbMode == 1) {
            //底库
            if(FileUtil.fileIsExists(dbPath)) {
                //已经存在
                retVal = 1;
            }

            // faceDbManager is static, so every instance shares the last manager opened.
            faceDbManager = FaceSearchDBManager.getInstance(context, dbPath);
            if(faceDbManager != null) {
                // The DB count is read under featureLock, the same lock used around feature data.
                featureLock.lock();
                dbFaceCount = (int)faceDbManager.getDbFaceCnt2();
                featureLock.unlock();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                thread.start();
            }

            dbName = dbPath;
        } else {
            featureInfoList = new ArrayList<>();
        }

        return retVal;
    }


    /**
     * Copies nothing when the source is missing. Any I/O error is printed and otherwise ignored.
     */
    private void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    //底库比对的次数上限
    private int maxVipVerifyCnt = 10;

    /**
     * For each compared item, every similar person scoring strictly above 0.8 has their image
     * copied from faceVIP/imageVIP to faceVIP/imageSet under external storage. If at least one
     * did, the item's own image is copied too.
     */
    private void copySuspectImages() {
        //将相似度高于0.8的人员及其对应人员的图片复制到imageSet目录
        String src, dst;
        if (allFeatureList != null && allFeatureList.size() > 0) {
            String faceRoot = Environment.getExternalStorageDirectory().getPath() + "/faceVIP/imageVIP" + "/";
            String setRoot = Environment.getExternalStorageDirectory().getPath() + "/faceVIP/imageSet" + "/";

            for (int ik = 0; ik < allFeatureList.size(); ik++) {
                List fLst = allFeatureList.get(ik);
                if (fLst != null && fLst.size() > 0) {
                    float dataSimilarity;

                    //比对数量
                    int dataNum[] = new int[fLst.size()];
                    //人员编号
                    String dataName[] = new String[fLst.size()];

                    FeatureInfoItem tmpInfoItem;
                    for(int idx = 0; idx < fLst.size(); idx ++) {
                        //相似人员集合
                        tmpInfoItem = (FeatureInfoItem)fLst.get(idx);
                        // The similarity set is stored as JSON text. A null parse result skips the
                        // item.
                        List tmpFeatureSetLst = JSON.parseArray(tmpInfoItem.getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if(tmpFeatureSetLst != null) {
                            dataNum[idx] = tmpFeatureSetLst.size();
                            //不低于0.90的数量
                            int cnt90 = 0;
                            //不低于0.85的数量
                            int cnt85 = 0;
                            //大于0.80的数量
                            int cnt80 = 0;
                            //不低于0.75的数量
                            int cnt75 = 0;
                            for (int il = 0; il < tmpFeatureSetLst.size(); il++) {
                                dataSimilarity = ((UserTensorFlow) tmpFeatureSetLst.get(il)).getSimilarity();

                                if(dataSimilarity >= 0.90f) {
                                    cnt90 ++;
                                }
                                if(dataSimilarity >= 0.85f) {
                                    cnt85 ++;
                                }
                                // This threshold is strict (> 0.8), while the other bands include
                                // their bound.
                                if(dataSimilarity > 0.8) {
                                    cnt80 ++;
                                    src = faceRoot + ((UserTensorFlow) tmpFeatureSetLst.get(il)).getName()+ ".jpg";
                                    dst = setRoot + ((UserTensorFlow) tmpFeatureSetLst.get(il)).getName()+ ".jpg";
                                    copyFile(src,dst);
                                }
                                if(dataSimilarity >= 0.75f) {
                                    cnt75 ++;
                                }
                            }
                            if(cnt80 > 0) {
                                src = faceRoot + tmpInfoItem.getmFeatureName() + ".jpg";
                                dst = setRoot + tmpInfoItem.getmFeatureName() + ".jpg";
                                //如果图片文件存在则复制图片
                                copyFile(src,dst);
                            }
                        }
                    }
                }
            }
        }
    }

}

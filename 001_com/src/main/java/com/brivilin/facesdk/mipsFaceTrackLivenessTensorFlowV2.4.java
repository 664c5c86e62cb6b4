package com.brivilin.facesdk;
import android.graphics.Bitmap;
import android.util.Log;
import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tracks faces frame by frame and keeps per-slot state in faceInfoTracks, guarded by faceInfoLock.
 * Native track calls are serialized by trackLock. Faces that need attribute, liveness,
 * high-quality or feature work are queued, and one frame copy is handed to featureThread.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase{
    int channelCount=3;
    int detectMode=1;
    mipsFaceInfoTrack[]faceInfoTracks=null;
    private int frameWidth,frameHeight;
    int faceCount=0;
    int flgVerifyMode=2;
    int flgHighQualityMode=0;   //是否进行高质量抓拍模式：1-高质量 0-低质量
    private int flgNeedUpdate;
    private int faceCount2 =0;
    private int detectCount =0;
    int flgCompareMode=1;
    int featureMode=0;
    private int rollOffset=0;
    private ReadWriteLock faceInfoLock=new ReentrantReadWriteLock();
    private Lock trackLock=new ReentrantLock();
    /**
     * Admission window for a face with no track yet. Once a track exists, these limits are no
     * longer checked for it.
     */
    private float maxYaw=30f, minYaw=-30f, maxPitch=25f, minPitch=-25f, maxRoll=30f, minRoll=-30f, minScore=0.5F;
    private float attrThreshold=15f;
    private float livenessMinYaw=-15f;
    private float ageThreshold=15f;
    private float livenessMinPitch=-15f;
    private float genderThreshold=15f;
    private float livenessMinRoll=-15f;
    private float blurThreshold=0.8f;

    /**
     * Only the liveness crop uses this width. The high-quality and feature crops use
     * livenessMinWidth.
     */
    private int livenessFaceWidthThreshold=90;
    private int livenessMinWidth=90;
    private int faceWidthThreshold=100;
    private int cameraRotation=1;
    int flgBusy=0;
    byte[]frameBuffer=null;
    int bufferWidth=0,bufferHeight=0;
    int detectRound =0;
    int errorCount=0;
    List<mipsDetectResult> detectResults=new ArrayList<>();
    List<mipsDetectResult> trackResults=new ArrayList<>();
    List<mipsDetectResult> livenessResults=new ArrayList<>();
    private int lastFaceCnt=0;
    Thread featureThread;
    final CountDownLatch initLatch=new CountDownLatch(1);
    final CountDownLatch readyLatch=new CountDownLatch(1);
    private float lastLivenessScore =0;
    int detectFaceLimit=5;
    int bufferSize=2048;
    private int maxAngleDiff=10;
    static mipsFaceProNative faceProNative;
    private mipsHandleResult trackHandle;
    private int flagB=0;
    private byte[]cropBytes=null;
    int pendingIndex=0;
    int lastFrameHeight=0;
    List<mipsDeleteResult>deleteResults=new ArrayList<>();
    int attrCount=1;//属性过滤

    List<mipsDetectResult> verifyAreaResults=new ArrayList<>();
    int frameCount=0;
    private int flgProVersion=0;

    /**
     * Sets or stores per-slot state under the write lock. Returns -1 for an index outside
     * MAX_FACE_CNT_ONEfRAME or an empty slot.
     */
    private int markLivenessDetecting(int idx){
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[idx].livenessDetecting = 1;
            }
            faceInfoLock.writeLock().unlock();
        }
        return 0;
    }

    private int setLivenessDetectTime(int index,Long time){
        faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].LivenessTimeDebugDetect = time;
            }
            faceInfoLock.writeLock().unlock();
        }
        return 0;
    }

    private int setGreyPaperInfo(int index,double score,Long time){
        faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].LivenessTimeDebugGrey = time;
                faceInfoTracks[index].isGreyPaper = score;
            }
            faceInfoLock.writeLock().unlock();
        }
        return 0;
    }

    private int setColorPaperInfo(int index,double score,Long time){
        faceInfoLock.writeLock().lock();
        if (index < 0 || index >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return -1;
        }else {
            if (faceInfoTracks[index] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + index + "]: null");
                faceInfoLock.writeLock().unlock();
                return -1;
            } else {
                faceInfoTracks[index].LivenessTimeDebugColor = time;
                faceInfoTracks[index].isColorPaper = score;
                faceInfoTracks[index].livenessScore = lastLivenessScore;
            }
            faceInfoLock.writeLock().unlock();
        }
        // The score comes from the lastLivenessScore field, not from a parameter.
        return 0;
    }


    final Bitmap getFaceIrBitmapCopy(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceIR);
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    /**
     * Returns the stored reference itself. getFaceIrBitmapCopy goes through Bitmap.createBitmap
     * instead.
     */
    final Bitmap getFaceIrBitmap(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=faceInfoTracks[idx].mBitmapFaceIR;
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    private void setFaceIrBitmap(int idx,Bitmap bitmap){
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            } else {
                faceInfoTracks[idx].mBitmapFaceIR=bitmap;
            }
            faceInfoLock.writeLock().unlock();
        }
    }

    final Bitmap getFaceRgbBitmap(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=faceInfoTracks[idx].mBitmapFaceRGB;
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    final Bitmap getFaceRgbBitmapCopy(int idx){
        Bitmap bitmap;
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return null;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return null;
            } else {
                bitmap=Bitmap.createBitmap(faceInfoTracks[idx].mBitmapFaceRGB);
            }
            faceInfoLock.writeLock().unlock();
        }
        return bitmap;
    }

    private void setFaceRgbBitmap(int idx,Bitmap bitmap){
        faceInfoLock.writeLock().lock();
        if (idx < 0 || idx >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME){
            faceInfoLock.writeLock().unlock();
            return;
        }else {
            if (faceInfoTracks[idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + idx + "]: null");
                faceInfoLock.writeLock().unlock();
                return;
            } else {
                faceInfoTracks[idx].mBitmapFaceRGB=bitmap;
            }
            faceInfoLock.writeLock().unlock();
        }
    }

    /**
     * Returns the highest slot index with the flag set, or -1 if none has it.
     */
    private int findLivenessDetectingIndex(){
        int index=-1;
        faceInfoLock.readLock().lock();
        for (int idx=0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++){
            if (faceInfoTracks[idx]!=null&&faceInfoTracks[idx].livenessDetecting==1){
                index=idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return index;
    }

    private int findFlgSetLivenessIndex(){
        int index=-1;
        faceInfoLock.readLock().lock();
        for (int idx=0; idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME; idx++){
            if (faceInfoTracks[idx]!=null&&faceInfoTracks[idx].flgSetLiveness==1){
                index=idx;
            }
        }
        faceInfoLock.readLock().unlock();
        return index;
    }




    @Override
    public int mipsDetectOneFrame(byte[] frameData, int frameWidth2, int frameHeight2, int personIdx) {
        // Returns -1 without tracking when the handle, the native instance or the frame is
        // missing.
        if (trackHandle==null||faceProNative==null||frameData==null) return -1;
        if (trackHandle.getHandle()==0) return -1;
        List<mipsDetectResult>detectedFaces=null;
        mipsDetectResults mResults;
        Long goTime= System.currentTimeMillis();

        //flagB置位后，本帧改用全零缓冲区追踪
        if (flagB==1) {
            // The zero buffer is reallocated only when the stored area is smaller than the current
            // frame. Example: after 640x480 (614400 bytes), a 320x240 frame reuses it, because
            // 307200 < 76800 is false.
            if (cropBytes==null||pendingIndex*lastFrameHeight<frameWidth2*frameHeight2){
                cropBytes=new byte[frameWidth2*frameHeight2*2];
                pendingIndex=frameWidth2;
                lastFrameHeight=frameHeight2;
                for (int t=0;t<cropBytes.length;t++){
                    cropBytes[t]=0;
                }
            }
            trackLock.lock();
            // The row stride passed is frameWidth2, so rows are taken as tightly packed.
            mResults=faceProNative.track(trackHandle.getHandle(),cropBytes,channelCount, frameWidth2,frameHeight2,frameWidth2,detectMode);
            if (mResults != null) detectedFaces = mResults.getDetectResults();
            trackLock.unlock();
            flagB=0;
        }else{
            trackLock.lock();
            mResults=faceProNative.track(trackHandle.getHandle(),frameData,channelCount, frameWidth2,frameHeight2,frameWidth2,detectMode);
            if (mResults != null) detectedFaces = mResults.getDetectResults();
            trackLock.unlock();
        }

        //release all
        mipsFaceInfoTrack.disableArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME,faceInfoTracks);
        flgNeedUpdate=0;
        faceCount2 =0;
        frameWidth=frameWidth2;
        frameHeight=frameHeight2;
        if (detectedFaces!=null&&detectedFaces.size()>0){
            detectCount =detectedFaces.size();
            for(int q=0; q< detectCount; q++){
                //找到是否有已有的
                int index=findTrackIndex(detectedFaces.get(q).getId(),mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME);
                //找到已有的，更新本次追踪
                if (index>=0){
                    // A face that passes checkFaceVerifyArea makes the next call track on the zero
                    // buffer.
                    if (checkFaceVerifyArea(index,detectedFaces.get(q).getRect())>=0) flagB=1;
                    faceInfoTracks[index].flgInUse =1;
                    updateFaceRect(index,detectedFaces.get(q));
                    if (cameraRotation==1) flgNeedUpdate=1;
                    //已开启的各项识别均已完成，不再截取图片
                    if ((getFlgSetVIP(index)==1&&faceCount==1&&featureMode==0||faceCount==0||featureMode==1&&getFaceIdxDB(index)>0&&faceCount==1)
                            &&(getFlgSetLiveness(index)==1&&flgCompareMode==0&&flgVerifyMode==1||flgVerifyMode==0)
                            &&(getFlgSetIDPro(index)==1&&flgHighQualityMode==1||flgHighQualityMode==0)
                            &&(getFlgSetAttr(index)==1&&frameCount==0&&attrCount==1||attrCount==0)){
                        faceCount2 +=1;
                        continue;
                    }
                }else{
                    // rollOffset shifts roll only, not yaw or pitch. Example: roll 25 with
                    // rollOffset 10 gives 35 > maxRoll 30, so the face is skipped.
                    if (detectedFaces.get(q).getScore()<minScore|| detectedFaces.get(q).getRect().width()<faceWidthThreshold|| detectedFaces.get(q).getRoll()+rollOffset>maxRoll|| detectedFaces.get(q).getRoll()+rollOffset<minRoll|| detectedFaces.get(q).getYaw()>maxYaw|| detectedFaces.get(q).getYaw()<minYaw|| detectedFaces.get(q).getPitch()>maxPitch|| detectedFaces.get(q).getPitch()<minPitch){
                        continue;//跳过后面的操作，直接continue
                    }
                    index=mipsFaceInfoTrack.getIdxInArray(mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME,faceInfoTracks);
                    // No free slot means the face is dropped for this frame. No track is created,
                    // so it is checked again on the next frame.
                    if (index<0){
                        continue;
                    }
                    createFaceTrack(index,detectedFaces.get(q).getId());
                }

                updateFaceRect(index,detectedFaces.get(q));//更新数据
                //截取图片用于属性识别
                if (flgBusy==0&&attrCount==1&&(getFlgSetAttr(index)==0&&frameCount==0||frameCount==1)&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    // Every queue shares one buffer of width*height*2 bytes. The copy below uses
                    // frameData.length, so a frame must not exceed that size. At 640x480 the limit
                    // is 614400 bytes.
                    if (frameBuffer==null||bufferWidth*bufferHeight!=frameWidth2*frameHeight2) {
                        frameBuffer = new byte[frameWidth2 * frameHeight2 * 2];
                        bufferWidth=frameWidth2;
                        bufferHeight=frameHeight2;
                    }
                    verifyAreaResults.add(detectedFaces.get(q));
                }
                //截取图片用于活体识别
                if (flgBusy==0&&flgVerifyMode==1&&personIdx==detectedFaces.get(q).getId()&&findFlgSetLivenessIndex()<0&&detectedFaces.get(q).getRect().width()>=livenessFaceWidthThreshold&&(getFlgSetLiveness(index)!=1&&flgCompareMode==0||flgCompareMode==1&&getFlgLiveness(index)!=1)&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    if (frameBuffer==null||bufferWidth*bufferHeight!=frameWidth2*frameHeight2) {
                        frameBuffer = new byte[frameWidth2 * frameHeight2 * 2];
                        bufferWidth=frameWidth2;
                        bufferHeight=frameHeight2;
                    }
                    detectResults.add(detectedFaces.get(q));
                    markLivenessDetecting(index);
                }
                //截取图片用于高质量识别
                if (flgBusy==0&&flgHighQualityMode==1&&personIdx==detectedFaces.get(q).getId()&&detectedFaces.get(q).getScore()>=blurThreshold&&detectedFaces.get(q).getRect().width()>=livenessMinWidth&&detectedFaces.get(q).getRoll()<=genderThreshold&&detectedFaces.get(q).getRoll()>=livenessMinRoll&&detectedFaces.get(q).getYaw()<=attrThreshold&&detectedFaces.get(q).getYaw()>=livenessMinYaw&&detectedFaces.get(q).getPitch()<=ageThreshold&&detectedFaces.get(q).getPitch()>=livenessMinPitch&&getFaceMotionless(index)>0&&getFlgSetIDPro(index)!=1&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    if (frameBuffer==null||bufferWidth*bufferHeight!=frameWidth2*frameHeight2) {
                        frameBuffer = new byte[frameWidth2 * frameHeight2 * 2];
                        bufferWidth=frameWidth2;
                        bufferHeight=frameHeight2;
                    }
                    livenessResults.add(detectedFaces.get(q));
                }

                //截取图片用于人脸特征识别
                if (flgBusy==0&&faceCount==1&&((detectedFaces.get(q).getScore()>=blurThreshold&&detectedFaces.get(q).getRect().width()>=livenessMinWidth&&detectedFaces.get(q).getRoll()<=genderThreshold&&detectedFaces.get(q).getRoll()>=livenessMinRoll&&detectedFaces.get(q).getYaw()<=attrThreshold&&detectedFaces.get(q).getYaw()>=livenessMinYaw&&detectedFaces.get(q).getPitch()<=ageThreshold&&detectedFaces.get(q).getPitch()>=livenessMinPitch&&getFaceMotionless(index)>0)||(flgProVersion==1&&mipsFaceProNative.SDK_VERSION==2))&&(getFlgSetVIP(index)!=1&&featureMode==0||featureMode==1&&getFaceIdxDB(index)<0&&nextVipVerifiedCnt(index)<=maxAngleDiff)&&isInVerifyArea(detectedFaces.get(q).getRect())){
                    if (frameBuffer==null||bufferWidth*bufferHeight!=frameWidth2*frameHeight2) {
                        frameBuffer = new byte[frameWidth2 * frameHeight2 * 2];
                        bufferWidth=frameWidth2;
                        bufferHeight=frameHeight2;
                    }
                    trackResults.add(detectedFaces.get(q));
                }

                faceCount2 +=1;
                flgNeedUpdate=1;
                // Holds the time since the previous processed face, or since the start of the call
                // for the first one.
                faceInfoTracks[index].detectTimeDebug=System.currentTimeMillis()-goTime;
                goTime= System.currentTimeMillis();
            }

            detectedFaces.clear();
        }

        //删除人脸
        releaseInactiveFaces();

        //找到的目标数量不一致
        if (lastFaceCnt!= faceCount2||consumeChangedFlags()==1){
            flgNeedUpdate=1;
        }

        // One frame copy serves all four queues. Nothing is queued or copied while flgBusy is
        // non-zero. featureThread must be set before any face is queued, because synchronizing on
        // null throws.
        if (flgBusy==0&&(detectResults.size()>0||trackResults.size()>0||livenessResults.size()>0||verifyAreaResults.size()>0)){
            System.arraycopy(frameData,0,frameBuffer,0,frameData.length);
            synchronized (featureThread) {
                featureThread.notify();
            }
        }

        lastFaceCnt= faceCount2;
        // Returns 1 when the caller should refresh the face display, and 0 otherwise.
        return flgNeedUpdate;
    }



}

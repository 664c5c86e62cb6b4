package com.brivilin.facesdk;

import android.util.Log;

import com.brivilin.mipsfacesdk.mipsFaceProNative;

import java.util.List;

/**
 * Loads type 1 liveness features under featureLock, then allocates a native database of cacheCount
 * + 1 and fills it batch by batch. dbLoadMode becomes 1 even when nothing was loaded.
 */
class mipsFaceTrackLivenessTensorFlowV2$2 implements Runnable {
    final mipsFaceTrackLivenessTensorFlowV2 tracker;

    mipsFaceTrackLivenessTensorFlowV2$2(mipsFaceTrackLivenessTensorFlowV2 tttFaceTrackLivenessTensorFlowV2) {
        this.tracker = tttFaceTrackLivenessTensorFlowV2;
    }

    @Override
    public void run() {
        if(this.tracker.batchLists.size() > 0) {
            this.tracker.batchLists.clear();
        }

        if(this.tracker.idIndexLists.size() > 0) {
            this.tracker.idIndexLists.clear();
        }

        this.tracker.featureLock.lock();
        Long start = Long.valueOf(System.currentTimeMillis());
        int priority = 1;
        List mfaceFeatures = mipsFaceTrackLivenessTensorFlowV2.faceDbManager.getAllFeatureInfosLivenessByType(priority);
        if(mfaceFeatures != null && mfaceFeatures.size() > 0) {
            this.tracker.allFeatureList.add(mfaceFeatures);
            this.tracker.splitFeatureBatches(mfaceFeatures, priority);
            Log.d("trackdbg", "priority:" + priority + ", size:" + mfaceFeatures.size() + "," + "thread name:" + Thread.currentThread().getName() + ",get info take time:" + (System.currentTimeMillis() - start.longValue()));
        }

        this.tracker.featureLock.unlock();
        // Allocated whether or not any batches were built.
        mipsFaceTrackLivenessTensorFlowV2.faceProNative.mallocFaceDB(this.tracker.cacheCount + 1);
        if(this.tracker.batchLists != null && this.tracker.batchLists.size() > 0 && mipsFaceTrackLivenessTensorFlowV2.faceProNative != null) {
            for(int i = 0; i < this.tracker.batchLists.size(); ++i) {
                int batchCount = 0;
                // Batch capacity by position: 0 uses cacheSizeLimit, 1 to 4 use maxMidCount, 5
                // uses maxLowCount, and later batches get 0. idIndexLists entry i is passed with
                // batch i, so both lists must stay in the same order.
                if(i == 0) {
                    batchCount = this.tracker.cacheSizeLimit;
                } else if(i >= 1 && i <= 4) {
                    batchCount = this.tracker.maxMidCount;
                } else if(i == 5) {
                    batchCount = this.tracker.maxLowCount;
                }

                mipsFaceTrackLivenessTensorFlowV2.faceProNative.initFaceDB((List)this.tracker.batchLists.get(i), (int[])this.tracker.idIndexLists.get(i), ((List)this.tracker.batchLists.get(i)).size(), mipsFaceProNative.getFeatureLen(), batchCount, i);
            }
        }

        this.tracker.dbLoadMode = 1;
    }
}

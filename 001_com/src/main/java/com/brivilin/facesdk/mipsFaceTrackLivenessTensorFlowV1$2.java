package com.brivilin.facesdk;

import android.util.Log;

import java.util.List;

/**
 * Loads type 1 liveness features into featureGroups and the batch lists while holding dbLock, so
 * worker extraction does not overlap the rebuild. dbMode becomes 1 even when nothing was loaded.
 */
class mipsFaceTrackLivenessTensorFlowV1$2 implements Runnable {
    final mipsFaceTrackLivenessTensorFlowV1 tracker;

    mipsFaceTrackLivenessTensorFlowV1$2(mipsFaceTrackLivenessTensorFlowV1 ttFaceTrackLivenessTensorFlowV1) {
        this.tracker = ttFaceTrackLivenessTensorFlowV1;
    }

    @Override
    public void run() {
        if(this.tracker.featureBatches.size() > 0) {
            this.tracker.featureBatches.clear();
        }

        if(this.tracker.indexList.size() > 0) {
            this.tracker.indexList.clear();
        }

        int priority = 1;
        this.tracker.dbLock.lock();
        Long start = Long.valueOf(System.currentTimeMillis());
        List mfaceFeatures = mipsFaceTrackLivenessTensorFlowV1.dbManager.getAllFeatureInfosLivenessByType(priority);
        if(mfaceFeatures != null && mfaceFeatures.size() > 0) {
            this.tracker.featureGroups.add(mfaceFeatures);
            this.tracker.refreshFeatureList(mfaceFeatures, priority);
            Log.d("trackdbg", "priority:" + priority + ", size:" + mfaceFeatures.size() + "," + "thread name:" + Thread.currentThread().getName() + ",get info take time:" + (System.currentTimeMillis() - start.longValue()));
        }

        this.tracker.dbLock.unlock();
        this.tracker.dbMode = 1;
    }
}

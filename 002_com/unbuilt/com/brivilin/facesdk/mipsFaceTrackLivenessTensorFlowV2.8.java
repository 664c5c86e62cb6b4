/*
 * Keeps an in-memory store of face features for a liveness-checking face tracker, along with
 * per-face liveness counters. featureCache holds one FeatureInfoItem list per priority, and
 * 1-based priority p lives at index p-1. boxQueue and featureBuckets are parallel per-bucket
 * views: an int[] of user ids and a list of float[] features. refreshFeatureAndUserIdLists clears
 * both and refills them by passing each featureCache list to buildFeatureBuckets. Removal and swap
 * methods edit both views at the same slot, so an id and its features stay paired. Liveness
 * counters sit in faceInfoTracks and are read and bumped under faceInfoLock.
 */
package com.brivilin.facesdk;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    int channels = 3;
    int detectStepCount = 1;
    /**
     * Per-face tracking slots indexed by face id; the counter methods accept ids in 0 to
     * MAX_FACE_CNT_ONEfRAME - 1 and treat an empty slot as missing.
     */
    mipsFaceInfoTrack[] faceInfoTracks = null;
    private int flowLevels;
    private int keyPointUpdateState = 0;
    private int activeLicenseType = 0;

    int captureModeC;
    private int frameWidthCache;
    private int faceCount = 0;
    private int detectedCount = 0;
    /**
     * Guards faceInfoTracks for the liveness counter methods, which take the write lock even for a
     * peek.
     */
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();
    /**
     * Only mipsSetMaxLivenessDetectCnt takes this lock; the matching getter reads without it.
     */
    private Lock trackLock = new ReentrantLock();
    int pendingCount = 0;
    int bufferHeight = 0;
    int livenessFrameCount = 0;
    int errorCount = 0;
    final CountDownLatch initLatch  = new CountDownLatch(1);
    float livenessScoreThreshold2 = 0.98f;
    float livenessScoreThresholdBinocular = 0.8f;  // liveness thresholds to for binocular liveness
    /**
     * Indexed by priority minus one; each inner list holds FeatureInfoItem objects.
     */
    List<List> featureCache = new ArrayList<List>();
    /**
     * Same bucket order as boxQueue; featureBuckets.get(b).get(k) holds the float[] for user id
     * boxQueue.get(b)[k].
     */
    List<List> featureBuckets = new LinkedList();
    List<int[]> boxQueue = new LinkedList();
    /**
     * With the default values, bucket 0 maps to priority class 1, buckets 1 to 4 map to class 2
     * and bucket 5 maps to class 3 in removeUserIdFromPriorityList.
     */
    int currentBucketIndex = 0;
    private int firstMidBucketIndex = 1;
    private int lastMidBucketIndex = 4;
    private int lowPriorityBucketIndex  = 5;
    int faceDetectInterval = 5;
    int maxLivenessDetectCnt = 2; // by default do 2 times per face to check if this face is a live face
    /**
     * Static, so all tracker instances share one native engine.
     */
    static mipsFaceProNative faceProNative;
    private mipsHandleResult handleResult;

    /**
     * Looks up user_id in featureCache[_priority] and overwrites its stored priority with
     * _replace_priority. Returns the item's index in that list, or -1 when the cache is empty, the
     * index is out of range or the id is absent.
     */
    private int updatePriorityByUserId(int user_id, int _priority, int _replace_priority){
        if (featureCache != null && featureCache.size() > 0 ){
            if (featureCache.size() <= _priority || _priority < 0 ){
                return -1;
            }

            Log.e("yunboa","updatePriorityByUserId user id :"+user_id+", type:"+_priority+",priority:"+_replace_priority);
            List sub_List = featureCache.get(_priority);
            int size = sub_List.size();

            for ( int i = 0; i < size; i++ ) {
                FeatureInfoItem featureInfoItem = (FeatureInfoItem) sub_List.get(i);
                if (user_id == featureInfoItem.getFeatureUserID()){
                    Log.e("yunboa","updatePriorityByUserId found !!! , id:"+user_id);
                    featureInfoItem.setmFeaturePriority(_replace_priority);
                    // Writes the same object back; the priority change has already been made on
                    // it.
                    sub_List.set(i,featureInfoItem);
                    return i;
                }
            }
            return -1;
        }

        return -1;
    }

    /**
     * Rebuilds boxQueue and featureBuckets from featureCache. Cache list i is passed with i+1, the
     * 1-based priority. If either view is null, nothing is rebuilt.
     */
    private void refreshFeatureAndUserIdLists() {
        int i = 0;
        if (featureBuckets == null || boxQueue == null) return;

        if (featureBuckets.size() > 0) {
            featureBuckets.clear();
        }
        if (boxQueue.size() > 0) {
             boxQueue.clear();
        }

        if (featureCache != null && featureCache.size() > 0){
            for (i = 0; i < featureCache.size(); i++){
                List sub_list = featureCache.get(i);
                buildFeatureBuckets(sub_list, i+1);
                Log.e("yunboa2", "refreshSTFeatureAndUserIdListNew update mSTfeaturelist and mSTuserID :"+i + ", size:"+sub_list.size());
            }
        }
    }

    /**
     * Removes the id from every bucket that holds it. The later ids of the int[] move up one slot,
     * as the items of the feature list do, and the array shrinks by one, because Java arrays
     * cannot be resized in place.
     */
    private int removeUserIdFromPriorityList(int user_id) {
        // priority stays -1 when the id is found in no bucket, and none of the mapping branches
        // below matches -1.
        int i, j, priority = -1;
        if (boxQueue == null || boxQueue.size() <= 0) return priority;

        for (i = 0; i < boxQueue.size(); ++i) {
            int[] priority_list = boxQueue.get(i);
            Log.d("yunboa","getUserPriorityByUserIdAndUpdateUserIdFeatureList mSTuserID size: "+boxQueue.size()+", list size:"+priority_list.length + ",i:"+i);
            for (j = 0; j < priority_list.length; ++j) {
                if (user_id == priority_list[j]) {
                    priority = i;
                    Log.d("yunboa2", "before remove face , mSTuserID size: " + boxQueue.get(priority).length + ", mSTfeaturelist size:" + featureBuckets.get(priority).size());
                    System.arraycopy(priority_list, j + 1, priority_list, j, priority_list.length - j - 1);
                    priority_list = Arrays.copyOf(priority_list, priority_list.length - 1);
                    boxQueue.set(priority, priority_list);
                    // Removes index j from the feature list too, so features keep lining up with
                    // the shortened id array.
                    featureBuckets.get(priority).remove(j);
                    Log.d("yunboa2", "after remove face , mSTuserID size: " + boxQueue.get(priority).length + ", mSTfeaturelist size:" + featureBuckets.get(priority).size());
                    // The native store is told the bucket index, not the mapped priority class.
                    faceProNative.deleteOneFeatureFrDB(user_id, priority);
                }
            }
        }

        // map the bucket index to its priority class
        if (priority == currentBucketIndex) {
            priority = 1;
        } else if (priority >= firstMidBucketIndex && priority <= lastMidBucketIndex) {
            priority = 2;
        } else if (priority == lowPriorityBucketIndex) {
            priority = 3;
        }
        return priority;
    }

    /**
     * Removes the first item for user_id from featureCache[priority], where priority is a 0-based
     * list index and must be non-negative. Returns 1 on removal and -1 otherwise.
     */
    private int removeUserFromFeatureList(int user_id, int priority) {
        if (featureCache != null && featureCache.size() > 0 ){
            if (featureCache.size() <= priority){
                return -1;
            }

            int size = featureCache.get(priority).size();
            Log.e("yunboa", "removeUserFrFeatureList user id :" + user_id + ", type:" + priority + ",count:" + size);
            List sub_List = featureCache.get(priority);

            for ( int i = 0; i < size; i++ ) {
                FeatureInfoItem featureInfoItem = (FeatureInfoItem) sub_List.get(i);
                if (user_id == featureInfoItem.getFeatureUserID()) {
                    Log.e("yunboa", "removeUserFrFeatureList found !!! , id:" + user_id + ",delete before size:" + featureCache.get(priority).size());
                    // Returning right after remove(i) avoids reading past the shortened list with
                    // the old size.
                    featureCache.get(priority).remove(i);
                    Log.d("yunboa", "removeUserFrFeatureList found !!! , id:" + user_id + ",delete after size:" + featureCache.get(priority).size());
                    return 1;
                }
            }
            return -1;
        }

        return -1;
    }

    /**
     * Returns the slot of user_id inside bucket priority, or -1 when that bucket does not exist or
     * lacks the id.
     */
    private int findUserIdIndex(int user_id, int priority) {
        if (boxQueue == null || boxQueue.size() <= 0 || boxQueue.size() < priority + 1) {
            return -1;
        }
        int[] priority_list = boxQueue.get(priority);
        for (int i = 0; i < priority_list.length; ++i) {
            if(user_id==priority_list[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first bucket index whose id array holds user_id, or -1; unlike removal, it stops
     * at the first hit.
     */
    private int findUserIdListIndex(int user_id) {
        int index = -1;
        if (boxQueue == null || boxQueue.size() <= 0) {
            return index;
        }

        for (int i = 0; i < boxQueue.size(); ++i) {
            int[] priority_list = boxQueue.get(i);
            for (int j = 0; j < priority_list.length; ++j) {
                if (user_id == priority_list[j]) {
                    index = i;
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Swaps featureCache[curr_type][new_index] with featureCache[last_type][last_index] in place.
     * Both types are 0-based list indexes, and last_type must be above curr_type.
     */
    private int swapFeatureEntries(int new_index, int curr_type, int last_index, int last_type) {
        List sub_List1, sub_List2;

        if (featureCache != null && featureCache.size() > 0){
            if (featureCache.size() <= last_type || curr_type < 0 || last_type <= curr_type){
                return -1;
            }
            sub_List1 = featureCache.get(curr_type);
            sub_List2 = featureCache.get(last_type);
            if (sub_List1.size() < new_index || sub_List2.size() < last_index) {
                return -1;
            }
            FeatureInfoItem temp = (FeatureInfoItem) sub_List1.get(new_index);
            sub_List1.set(new_index, (FeatureInfoItem) sub_List2.get(last_index));
            sub_List2.set(last_index, temp);
            return 1;
        }

        return -1;
    }

    /**
     * Swaps two users between bucket 0 and a later bucket in both parallel views. Any curr_type
     * other than 0 is refused.
     */
    private int swapUserIdEntries(int user_id, int curr_type, int last_user_id, int last_type) {
        Log.e("yunboa2", " updateSTfeaturelistAndSTuserIDlist  sourceId: " + user_id + ",sourceIndex: " + curr_type + ", " + last_user_id + "," + last_type + ", mSTuserID.size:" + boxQueue.size());
        if (boxQueue == null || boxQueue.size() <= 0 || boxQueue.size() <= last_type) {
            return -1;
        }

        if (curr_type != 0 || last_type <= curr_type) {
            return -1;
        }

        int indexSrc = findUserIdIndex(user_id, curr_type);
        int indexDes = findUserIdIndex(last_user_id, last_type);
        Log.e("yunboa2", " updateSTfeaturelistAndSTuserIDlist  indexSrc: " + indexSrc + ",indexDesc: " + indexDes);
        if (indexSrc == -1 || indexDes == -1) {
            return -1;
        }

        Log.e("yunboa2", "before  updateSTfeaturelistAndSTuserIDlist , userid source :" + user_id + ", indexSrc :" + indexSrc + ", userid desc:" + last_user_id + "," + indexDes);
        // Ids and features are swapped at the same two slots, keeping the pairing rule of boxQueue
        // and featureBuckets.
        boxQueue.get(curr_type)[indexSrc] = last_user_id;
        boxQueue.get(last_type)[indexDes] = user_id;
        Log.e("yunboa2", "after  updateSTfeaturelistAndSTuserIDlist , userid source :" + boxQueue.get(curr_type)[indexSrc] + ", userid desc:" + boxQueue.get(last_type)[indexDes]);

        float [] temptAarray = (float[])featureBuckets.get(curr_type).get(indexSrc);
        featureBuckets.get(curr_type).set(indexSrc, (float[])featureBuckets.get(last_type).get(indexDes));
        featureBuckets.get(last_type).set(indexDes, temptAarray);
        return 1;
    }

    /**
     * curr_type and last_type are 1-based priorities, so each is lowered by one to index
     * featureCache. Example: new user at priority 1, index 2, and last user at priority 3, index
     * 0. The first item gets priority 3 and the second gets priority 1, then the two entries trade
     * places. The result is -1 unless both lookups succeed and the swap passes its checks.
     */
    private int reorderFeature(int new_user_id, int curr_type, int last_user_id, int last_type) {
        int ret = -1;
        int oldpriority = updatePriorityByUserId(new_user_id, curr_type - 1, last_type);
        int newpriority = updatePriorityByUserId(last_user_id, last_type - 1, curr_type);

        if (oldpriority >= 0 && newpriority >= 0) {
            ret = swapFeatureEntries(oldpriority, curr_type - 1, newpriority, last_type - 1);
        }
        return ret;
    }

    /**
     * For every user listed in the similarity set of replace_user_id, finds that user's own set
     * and rewrites its entry for replace_user_id. The similarity and name are kept and
     * find_user_id goes in as the fourth constructor argument. The result is 1 once the first item
     * and its set are found, even if no entry changes.
     */
    private int updateSimilarityInLists(int replace_user_id, int replace_priority, int find_user_id) {
        FeatureInfoItem item = findFeatureItemByUserId(replace_user_id, replace_priority - 1);
        if (item == null){
            Log.d("yunboa2", "we can't find user any more , id:" + replace_user_id + " , priority:" + replace_priority);
            return -1;
        }
        // Similarity sets are stored as JSON text and parsed with fastjson into UserTensorFlow
        // objects.
        List<UserTensorFlow> array = JSON.parseArray(item.getmFeatureSimilaritySet(),UserTensorFlow.class);
        if (array == null){  // similarity lists
            return -1;
        }
        for (int i=0; i< array.size(); i++){
            UserTensorFlow userSimilarity = array.get(i);
            int user_id = userSimilarity.getVipId();  // user needs to update info
            int priority = userSimilarity.getPriority();
            // Stored priorities are 1-based, hence the minus one for the cache lookup.
            FeatureInfoItem similarityItem = findFeatureItemByUserId(user_id, priority-1);
            if (similarityItem == null){
                continue;
            }

            List<UserTensorFlow> similarityArray = JSON.parseArray(similarityItem.getmFeatureSimilaritySet(),UserTensorFlow.class);
            if (similarityArray == null){
                continue;
            }
            for (int j=0; j< similarityArray.size(); j++){
                UserTensorFlow similarityUserSimilarity = similarityArray.get(j);
                int tmp = similarityUserSimilarity.getVipId();
                if (replace_user_id == tmp){
                    float similarity = similarityUserSimilarity.getSimilarity();
                    String name = similarityUserSimilarity.getName();
                    UserTensorFlow newTensor = new UserTensorFlow(replace_user_id,similarity,name,find_user_id);
                    similarityArray.set(j, newTensor);

                    // Saves the edited list back as pretty-printed JSON; the break stops at the
                    // first entry naming replace_user_id.
                    updateSimilaritySetByUserId(userSimilarity.getVipId(), userSimilarity.getPriority()-1,JSON.toJSONString(similarityArray, true));
                    break;
                }
            }

        }

        return 1;
    }

    @Override
    public void mipsSetMaxLivenessDetectCnt(int cnt) {
        trackLock.lock();
        maxLivenessDetectCnt = cnt;
        trackLock.unlock();
    }

    @Override
    public int mipsGetLivenessDetectCnt() {
        return maxLivenessDetectCnt;
    }

    /**
     * Returns the stored liveness count plus one, the number the next check would have. Example: a
     * count of 1 returns 2. It returns 0 for an out-of-range id or an empty slot, so 0 means no
     * slot, never a count.
     */
    final int peekLivenessDetectedCnt(int id) {
        int cnt = 0;
        faceInfoLock.writeLock().lock();
        if (id >= 0 && id < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[id] == null) {

                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + id + "]: null");
                faceInfoLock.writeLock().unlock();
                return cnt;
            }
            cnt = faceInfoTracks[id].livenessDetectedCnt + 1;
        }
        faceInfoLock.writeLock().unlock();
        return (cnt);
    }

    /**
     * Adds one to the face's liveness count and returns 0, or returns -1 for an out-of-range id or
     * an empty slot.
     */
    final int incrementLivenessDetectedCnt(int id) {
        int ret = -1;
        faceInfoLock.writeLock().lock();
        if (id >= 0 && id < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[id] == null) {

                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + id + "]: null");
                faceInfoLock.writeLock().unlock();
                return ret;
            }
            faceInfoTracks[id].livenessDetectedCnt++;
            ret = 0;
        }
        faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {
        return livenessScoreThreshold2;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float score) {
        livenessScoreThreshold2 = score;
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {
        return livenessScoreThresholdBinocular;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float score) {
        livenessScoreThresholdBinocular = score;
    }

    @Override
    public void mipsSetTrackPeriod(int period) {
        if (faceProNative != null && handleResult != null && handleResult.getHandle() != 0) {
            faceProNative.setTrackPeriod(handleResult.getHandle(), period);
        }
    }

    /**
     * Same as peekLivenessDetectedCnt, but it reads the separate infrared count, so the two counts
     * advance on their own.
     */
    final int peekLivenessIrDetectedCnt(int id) {
        int cnt = 0;
        faceInfoLock.writeLock().lock();
        if (id >= 0 && id < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[id] == null) {

                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + id + "]: null");
                faceInfoLock.writeLock().unlock();
                return cnt;
            }
            cnt = faceInfoTracks[id].livenessIrDetectedCnt + 1;
        }
        faceInfoLock.writeLock().unlock();
        return (cnt);
    }

    /**
     * Adds one to the infrared liveness count only; it returns 0 on success and -1 for a bad id or
     * an empty slot.
     */
    final int incrementLivenessIrDetectedCnt(int id) {
        int ret = -1;
        faceInfoLock.writeLock().lock();
        if (id >= 0 && id < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[id] == null) {

                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + id + "]: null");
                faceInfoLock.writeLock().unlock();
                return ret;
            }
            faceInfoTracks[id].livenessIrDetectedCnt++;
            ret = 0;
        }
        faceInfoLock.writeLock().unlock();
        return ret;
    }
}

package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.opencv.video.FarnebackOpticalFlow;

public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase {

    int channelCount = 3;

    // Per-face tracking state
    mipsFaceInfoTrack[] faceInfoTracks = null;

    private FarnebackOpticalFlow mOpticalFlow;

    private int trackState;
    private int frameWidth;
    private int continueCount;

    int faceCount = 0;
    int flgVerifyMode = 2;

    private ReadWriteLock rwlFaceInfoTrack = new ReentrantReadWriteLock();    // lock to access FaceInfo data

    Lock lockFeature = new ReentrantLock();
    private Lock lockTrackFace = new ReentrantLock();

    int bufferWidth = 0;
    int bufferHeight = 0;
    int readPos = 0;
    int writePos = 0;

    final CountDownLatch signal = new CountDownLatch(1);

    // Search-related
    List<List> allFeatureList = new ArrayList<>();

    private float minSimilarity = 0.75f;

    int dbLoadMode = 0;
    /**
     * Index i here is the native group id passed to initFaceDB, addOneFeatureToDB and
     * deleteOneFeatureFrDB.
     */
    List<List> batchLists = new LinkedList<>(); // feature batches handed to the native search DB
    List<int[]> idIndexLists = new LinkedList<>(); // user ids, parallel to batchLists

    // Fixed-size partition limits
    int cacheSizeLimit = 20000;
    /**
     * Batch index of the cache group, tier 1.
     */
    int cacheCount = 0;
    private int maxFrequentCount = 12000;
    int maxMidCount = 3000;
    /**
     * Mid batches, tier 2, are batch indices midGroupStart..midGroupEnd, which is 1 to 4.
     */
    private int midGroupStart = 1;
    private int midGroupEnd = 4;
    int maxLowCount = 3000;
    /**
     * Batch index of the tier-3 group.
     */
    private int dedupCount = 5;

    static FaceSearchDBManager faceDbManager = null;
    private String dbName;
    private int dbFaceCount = 0; // the total face count with db mode

    int channelCount2 = 2;

    // index queue
    private int currentUserPriority = -1;
    private int currentUserIndex = -1;

    static mipsFaceProNative faceProNative;
    mipsHandleResult verifyHandle = null;

    int pendingIndex = 0;

    /**
     * Returns a new array one longer with value at index and the later elements shifted right,
     * e.g. {4,7,9}, 5, 1 gives {4,5,7,9}. index must lie in 0..original.length, or
     * System.arraycopy throws.
     */
    private static int[] insertIntoArray(int[] original, int value, int index) {
        int newLength = original.length + 1;
        int[] newArray = new int[newLength];
        System.arraycopy(original, 0, newArray, 0, index);
        newArray[index] = value;
        System.arraycopy(original, index, newArray, index + 1, newLength - 1 - index);
        return newArray;
    }

    /**
     * allFeatureList holds one list per tier, tier p at index p-1, and tiers are loaded strictly
     * in order 1, 2, 3. Returns 0 when a tier was loaded or a new native batch was made, and 1
     * otherwise, including a plain append to an already loaded tier.
     */
    private int insertOneFeatureToFeatureList(int priority, FeatureInfoItem featureInfoItem) {
        long currentTimeMillis = System.currentTimeMillis();

        if (allFeatureList != null) {
            // The first call loads tier 1 from the database and hands every resulting batch to the
            // native search DB. featureInfoItem itself is not appended in this branch.
            if (allFeatureList.size() == 0) {
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(1);
                if (allFeatureInfoList != null && allFeatureInfoList.size() > 0) {
                    allFeatureList.add(allFeatureInfoList);
                    splitFeatureBatches(allFeatureInfoList, 1);
                    if (batchLists != null && batchLists.size() > 0) {
                        if (faceProNative != null) {
                            for (int i = 0; i < batchLists.size(); i++) {
                                // Batch index picks the native group capacity: 0 is the cache
                                // batch with cacheSizeLimit, 1 to 4 are mid batches with
                                // maxMidCount, 5 is the tier-3 batch with maxLowCount, and any
                                // other index gets 0.
                                int maxGroupCount = 0;
                                if (i == 0) {
                                    maxGroupCount = cacheSizeLimit;
                                } else if (i >= 1 && i <= 4) {
                                    maxGroupCount = maxMidCount;
                                } else if (i == 5) {
                                    maxGroupCount = maxLowCount;
                                }

                                faceProNative.initFaceDB(batchLists.get(i), idIndexLists.get(i), batchLists.get(i).size(), faceProNative.getFeatureLen(), maxGroupCount, i);
                            }
                        }
                    }
                    return 0;
                }
            } else if (allFeatureList.size() == 1 && priority == 2) {
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(2);
                if (allFeatureInfoList != null && allFeatureInfoList.size() > 0) {
                    allFeatureList.add(allFeatureInfoList);
                    splitFeatureBatches(allFeatureInfoList, 2);
                    faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(featureInfoItem.getFeature()), featureInfoItem.getFeatureUserID(), midGroupStart);
                    Log.e("yunboa2", "priority:" + 2 + ", size:" + allFeatureInfoList.size() + ",get info take time:" + (System.currentTimeMillis() - currentTimeMillis));
                    return 0;
                }
            } else if (allFeatureList.size() == 2 && priority == 3) {
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(3);

                if (allFeatureInfoList != null && allFeatureInfoList.size() > 0) {
                    allFeatureList.add(allFeatureInfoList);
                    splitFeatureBatches(allFeatureInfoList, 3);
                    faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(featureInfoItem.getFeature()), featureInfoItem.getFeatureUserID(), dedupCount);
                    Log.e("yunboa2", "priority:" + 3 + ", size:" + allFeatureInfoList.size() + ",get info take time:" + (System.currentTimeMillis() - currentTimeMillis));
                    return 0;
                }
            } else {
                // Rejects priorities below 1 and tiers that are not loaded yet, so get(priority -
                // 1) stays in range.
                if (allFeatureList.size() < priority || priority < 1) return 1;
                allFeatureList.get(priority - 1).add(featureInfoItem);
                if (allFeatureList.size() == 2 && priority == 2) {
                    // Capacity of the mid batches is maxMidCount per batch after the cache batch.
                    // With 3 batches that is 3000 * 2 = 6000, so the 6001st tier-2 user opens a
                    // new batch.
                    int totalBatch = 0;
                    totalBatch = maxMidCount * (batchLists.size() - 1);
                    if (allFeatureList.get(priority - 1).size() > totalBatch) {
                        List<FeatureInfoItem> featureInfoItemList = new ArrayList<>();
                        featureInfoItemList.add(featureInfoItem);
                        splitFeatureBatches(featureInfoItemList, priority);
                        // batchLists.size() - 1 was read before splitFeatureBatches appended, so
                        // it equals the index of the one-item batch just created.
                        faceProNative.addOneFeatureToDB(faceProNative.byteArrayToFloatArray(featureInfoItem.getFeature()), featureInfoItem.getFeatureUserID(), batchLists.size() - 1);
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Appends content and a CRLF to a file in the FreezeTest folder on external storage, creating
     * the folder when needed. Returns 1 on success, and -1 when the folder cannot be made or the
     * write fails.
     */
    private int writeFreezeLog(String fileName, String content) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/FreezeTest/" + fileName;
        FileOutputStream fos;

        try {
            File file = new File(path);
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        return -1;
                    }
                }
            }
            fos = new FileOutputStream(path, true);

            fos.write(content.getBytes());
            fos.write("\r\n".getBytes());
            fos.close();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public float mipsCompareFeatureInfaceDb(Context context, int frontDbId, int rearDbId) {
        FaceSearchDBManager faceSearchDBManager = FaceSearchDBManager.getInstance(context, dbName);
        FeatureInfoItem frontCameraUser = faceSearchDBManager.getFeatureInfoByUserId(frontDbId);
        FeatureInfoItem rearCameraUser = faceSearchDBManager.getFeatureInfoByUserId(rearDbId);

        // A score of 0.0001 is returned when either user id is missing from the database.
        float faceSimilarityScore = 1 / 10000.0f;
        if (frontCameraUser == null || rearCameraUser == null)
            return faceSimilarityScore;

        // lockFeature serialises use of verifyHandle with the other feature operations.
        lockFeature.lock();
        float alignScore = faceProNative.verifyCompareFeature(verifyHandle.getHandle2(), faceProNative.byteArrayToFloatArray(frontCameraUser.getFeature()), faceProNative.byteArrayToFloatArray(rearCameraUser.getFeature()));
        lockFeature.unlock();

        return alignScore;
    }

    /**
     * Appends batches to batchLists and idIndexLists without clearing them, so a rebuild must
     * clear both first. Entry j of a feature batch and entry j of its id array always describe the
     * same user.
     */
    private void splitFeatureBatches(List<FeatureInfoItem> allFeatureInfoList, int priority) {
        if (allFeatureInfoList.size() > 0) {
            int userCount = allFeatureInfoList.size();
            int maxValue = 0;

            // Batch size per tier: 1 uses cacheSizeLimit (20000), 2 uses maxMidCount (3000), 3
            // uses maxLowCount (3000). The range warnings only log; oversized tiers are still
            // split into more batches.
            if (priority == 1) {
                if (userCount > cacheSizeLimit) {
                    Log.e("yunboa", "MOST FREQUENTLY QUERY USER COUNT is out of range(0~" + 5000 + "):" + userCount);
                }
                maxValue = cacheSizeLimit;
            } else if (priority == 2) {
                if (userCount > maxFrequentCount) {
                    Log.e("yunboa", "FREQUENTLY QUERY USER COUNT is out of range(0~" + 12000 + "):" + userCount);
                }
                maxValue = maxMidCount;
            } else if (priority == 3) {
                if (userCount > maxLowCount) {
                    Log.e("yunboa", "LEAST FREQUENTLY QUERY USER COUNT is out of range(0~" + 3000 + "):" + userCount);
                }
                maxValue = maxLowCount;
            }

            int position = 0;
            int batches = 0;
            // Cut the users into batches of at most maxValue entries
            while (position < userCount) {
                List<float[]> OneListForAdd;
                int[] dbIndexArray;
                if (userCount - position > maxValue) {
                    OneListForAdd = new LinkedList<>();
                    dbIndexArray = new int[maxValue];
                } else {
                    OneListForAdd = new LinkedList<>();
                    dbIndexArray = new int[userCount - position];
                }
                for (int j = 0; j < dbIndexArray.length; j++) {
                    OneListForAdd.add(faceProNative.byteArrayToFloatArray(allFeatureInfoList.get(position).getFeature()));
                    dbIndexArray[j] = allFeatureInfoList.get(position).getFeatureUserID();
                    position++;
                }
                if (OneListForAdd != null && dbIndexArray != null) {
                    batchLists.add(OneListForAdd);
                    idIndexLists.add(dbIndexArray);
                }
                batches++;
            }

            for (int i = 0; i < batchLists.size(); i++) {
                Log.i("yunboa", "refreshSTFeatureList2 mSTfeaturelist.size() :" + batchLists.size() + " ,i :" + i + " , user count: " + batchLists.get(i).size());
            }
        }
    }

    @Override
    public int mipsGetDbFaceCnt() {
        int totalCount = 0;

        lockFeature.lock();
        totalCount = countFaces();
        lockFeature.unlock();

        return totalCount;
    }

    /**
     * The caller holds lockFeature. In dbLoadMode 1 the count is the sum of all batch sizes.
     * Otherwise it is dbFaceCount, or 0 when no faceDbManager exists.
     */
    private int countFaces(){
        int totalCount = 0;
        if(dbLoadMode ==1){
            if(batchLists!=null){
                for (int i = 0; i < batchLists.size(); i++) {
                    totalCount = totalCount + batchLists.get(i).size();
                    Log.d("yunboa", "mipsGetDbFaceCnt2 i:" + i + " , count:" + totalCount);
                }
            }
            return totalCount;
        }else {
            if (faceDbManager != null) {
                totalCount = dbFaceCount;
            }
        }
        return totalCount;
    }

    @Override
    public Bitmap[] mipsGetFaceBitmap() {
        return new Bitmap[0];
    }

    /**
     * Clears all three structures, then reloads tiers 1 to 3 in order, so allFeatureList index i-1
     * is tier i and batches are appended tier by tier. lockFeature is held per tier, not across
     * the whole reload.
     */
    private void reloadAllFeatures() {

        if (batchLists != null && idIndexLists != null) {
            if (batchLists.size() > 0) {
                batchLists.clear();
            }
            if (idIndexLists.size() > 0) {
                idIndexLists.clear();
            }
            if (allFeatureList != null && allFeatureList.size() > 0) {
                allFeatureList.clear();
            }
            Log.e("yunboa", "after clear mSTfeaturelist size :" + batchLists.size() + " mSTuserID size :" + idIndexLists.size());
            for (int i = 1; i <= 3; i++) {
                lockFeature.lock();
                List<FeatureInfoItem> allFeatureInfoList = faceDbManager.getAllFeatureInfosLivenessByType(i);
                allFeatureList.add(allFeatureInfoList);
                splitFeatureBatches(allFeatureInfoList, i);
                Log.e("yunboa", "update mSTfeaturelist and mSTuserID :" + i + ", size:" + allFeatureInfoList.size());
                lockFeature.unlock();
            }
        }
    }

    public void mipsSetSimilaritySetThrehold(float threshold) {
        minSimilarity = threshold;
    }

    public float mipsGetSimilaritySetThrehold() {
        return minSimilarity;
    }

    /**
     * Besides the count, this sets currentUserPriority and currentUserIndex to a batch index and
     * its next free slot, which is the batch size.
     */
    private int countGroupFaces(int priority) {
        int totalCount = 0;
        int currentGroupCount = 0;
        if (batchLists != null) {
            currentGroupCount = batchLists.size();
        }

        if (priority == 1) {
            if (currentGroupCount > 0) {
                if (batchLists.get(cacheCount) != null) {
                    currentUserPriority = cacheCount;
                    currentUserIndex = batchLists.get(cacheCount).size();
                    totalCount = currentUserIndex;
                }
            }
        } else if (priority == 2) {
            // A later mid batch that is below maxMidCount overwrites an earlier one. For example,
            // sizes 3000 and 1200 in batches 1 and 2 give currentUserPriority 2, currentUserIndex
            // 1200 and a total of 4200.
            for (int i = midGroupStart; i <= midGroupEnd; i++) {
                if (currentGroupCount > i) {
                    if (batchLists.get(i) != null) {
                        totalCount = totalCount + batchLists.get(i).size();
                        if (batchLists.get(i).size() < maxMidCount) {
                            currentUserPriority = i;
                            currentUserIndex = batchLists.get(i).size();
                        }
                    }
                }
            }
        } else if (priority == 3) {
            if (currentGroupCount > dedupCount) {
                if (batchLists.get(dedupCount) != null) {
                    currentUserPriority = dedupCount;
                    currentUserIndex = batchLists.get(dedupCount).size();
                    totalCount = currentUserIndex;
                }
            }
        }
        return totalCount;
    }

    /**
     * index is the zero-based tier (priority - 1). Returns the first item with userId, or null
     * when the tier is out of range or holds no such user.
     */
    private FeatureInfoItem findFeatureByUserId(int userId, int index) {
        FeatureInfoItem featureInfoItem = null;
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index && index >= 0) {
                int userCount = allFeatureList.get(index).size();
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                for (int i = 0; i < userCount; i++) {
                    if (userId == featureInfoItems.get(i).getFeatureUserID()) {
                        featureInfoItem = featureInfoItems.get(i);
                        return featureInfoItem;
                    }
                }
            }
        }
        return featureInfoItem;
    }

    /**
     * index is the zero-based tier. Returns 1 when the user's similarity set was replaced and -1
     * when the user was not found.
     */
    private int updateSimilaritySet(int userId, int index, String similaritySet) {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index && index >= 0) {
                int userCount = allFeatureList.get(index).size();
                Log.e("yunboa", "updateSimilaritySetInfoByUserId user id :" + userId + ", type:" + index + ",count:" + userCount);
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                for (int i = 0; i < userCount; i++) {
                    FeatureInfoItem featureInfoItem = featureInfoItems.get(i);
                    if (userId == featureInfoItem.getFeatureUserID()) {
                        Log.e("yunboa", "updateSimilaritySetInfoByUserId found !!! , id:" + userId);
                        featureInfoItem.setmFeatureSimilaritySet(similaritySet);
                        allFeatureList.get(index).set(i, featureInfoItem);
                        return 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Changes only the stored priority field; the item stays in the tier list at index. Returns
     * its position there, or -1.
     */
    private int updatePriority(int userId, int index, int priority) {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index && index >= 0) {
                Log.e("yunboa", "updatePriorityByUserId user id :" + userId + ", type:" + index + ",priority:" + priority);
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                int userCount = featureInfoItems.size();
                for (int i = 0; i < userCount; i++) {
                    FeatureInfoItem featureInfoItem = featureInfoItems.get(i);
                    if (userId == featureInfoItem.getFeatureUserID()) {
                        Log.e("yunboa", "updatePriorityByUserId found !!! , id:" + userId);
                        featureInfoItem.setmFeaturePriority(priority);
                        featureInfoItems.set(i, featureInfoItem);
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Rebuilds the batches from the in-memory tier lists without reading the database, treating
     * list i as tier i + 1.
     */
    private void rebuildFeatureBatches() {
        if (batchLists != null && idIndexLists != null) {
            if (batchLists.size() > 0) {
                batchLists.clear();
            }
            if (idIndexLists.size() > 0) {
                idIndexLists.clear();
            }
            if (allFeatureList != null && allFeatureList.size() > 0) {

                for (int i = 0; i < allFeatureList.size(); i++) {
                    List<FeatureInfoItem> allFeatureInfoList = allFeatureList.get(i);
                    splitFeatureBatches(allFeatureInfoList, i + 1);
                    Log.e("yunboa2", "refreshSTFeatureAndUserIdListNew update mSTfeaturelist and mSTuserID :" + i + ", size:" + allFeatureInfoList.size());
                }
            }
        }
    }

    /**
     * Maps the batch the user was found in back to a tier: batch cacheCount gives 1, batches
     * midGroupStart..midGroupEnd give 2, and batch dedupCount gives 3. It returns -1 when the user
     * is in no batch.
     */
    private int removeUserFromBatches(int userId) {
        int groupType = -1;
        if (idIndexLists != null && idIndexLists.size() > 0) {
            for (int i = 0; i < idIndexLists.size(); i++) {
                int[] userList = idIndexLists.get(i);
                Log.d("yunboa", "getUserPriorityByUserIdAndUpdateUserIdFeatureList mSTuserID size: " + idIndexLists.size() + ", list size:" + userList.length + ",i:" + i);
                for (int j = 0; j < userList.length; j++) {
                    if (userId == userList[j]) {
                        groupType = i;
                        Log.d("yunboa2", "before remove face , mSTuserID size: " + idIndexLists.get(i).length + ", mSTfeaturelist size:" + batchLists.get(i).size());
                        userList[j] = userList[userList.length - 1];
                        userList = Arrays.copyOf(userList, userList.length - 1);
                        idIndexLists.set(i, userList);
                        batchLists.get(i).remove(j);
                        Log.d("yunboa2", "after remove face , mSTuserID size: " + idIndexLists.get(i).length + ", mSTfeaturelist size:" + batchLists.get(i).size());
                        faceProNative.deleteOneFeatureFrDB(userId, i);

                    }
                }
            }
        }
        if (groupType == cacheCount) {
            return 1;
        } else if (groupType >= midGroupStart && groupType <= midGroupEnd) {
            return 2;
        } else if (groupType == dedupCount) {
            return 3;
        }
        return groupType;
    }

    /**
     * index is the zero-based tier; the first matching user is removed. Returns 1 when removed and
     * -1 otherwise.
     */
    private int removeUserFromFeatureList(int userId, int index) {
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > index) {
                int userCount = allFeatureList.get(index).size();
                Log.e("yunboa", "removeUserFrFeatureList user id :" + userId + ", type:" + index + ",count:" + userCount);
                List<FeatureInfoItem> featureInfoItems = allFeatureList.get(index);
                for (int i = 0; i < userCount; i++) {
                    FeatureInfoItem featureInfoItem = featureInfoItems.get(i);
                    if (userId == featureInfoItem.getFeatureUserID()) {
                        Log.e("yunboa", "removeUserFrFeatureList found !!! , id:" + userId + ",delete before size:" + allFeatureList.get(index).size());
                        allFeatureList.get(index).remove(i);
                        Log.d("yunboa", "removeUserFrFeatureList found !!! , id:" + userId + ",delete after size:" + allFeatureList.get(index).size());
                        return 1;
                    }
                }
            }
        }
        return -1;
    }

    // get the index between userid and database index by one array group
    private int indexOfUserInBatch(int userId, int priority) {
        int dbIndex = -1;
        int userCountList;
        if (idIndexLists != null && idIndexLists.size() > 0) {
            // start by get the user index from idIndexLists
            if (idIndexLists.size() >= priority + 1) {
                int[] dbIndexList = idIndexLists.get(priority);
                userCountList = dbIndexList.length;

                for (int j = 0; j < userCountList; j++) {

                    if (userId == dbIndexList[j]) {
                        dbIndex = j;
                        break;
                    }
                }
            }
        }
        return dbIndex;
    }

    // get the group index of userid by the whole array group
    private int findBatchOfUser(int userId) {
        int batch = -1;
        if (idIndexLists != null && idIndexLists.size() > 0) {

            // start by get the user index from idIndexLists
            for (int k = 0; k < idIndexLists.size(); k++) {
                int[] dbIndexList = idIndexLists.get(k);
                int userCountList = dbIndexList.length;
                for (int j = 0; j < userCountList; j++) {
                    if (userId == dbIndexList[j]) {
                        batch = k;
                        return batch;
                    }
                }
            }
        }
        return batch;
    }

    /**
     * srcIndex and descIndex are zero-based tiers and must satisfy 0 <= srcIndex < descIndex.
     * indexSrc and indexDesc are positions within those tier lists.
     */
    private int swapFeatures(int indexSrc, int srcIndex, int indexDesc, int descIndex) {
        int state = -1;
        if (allFeatureList != null && allFeatureList.size() > 0) {
            if (allFeatureList.size() > descIndex && srcIndex >= 0 && descIndex > srcIndex) {
                List<FeatureInfoItem> featureSrcInfoItems = allFeatureList.get(srcIndex);
                List<FeatureInfoItem> featureDescInfoItems = allFeatureList.get(descIndex);

                if (featureSrcInfoItems.size() >= indexSrc && featureDescInfoItems.size() >= indexDesc) {
                    FeatureInfoItem featureInfoItem = featureSrcInfoItems.get(indexSrc);

                    featureSrcInfoItems.set(indexSrc, featureDescInfoItems.get(indexDesc));

                    featureDescInfoItems.set(indexDesc, featureInfoItem);
                    return 1;
                }
                return -1;
            }
        }
        return state;
    }

    /**
     * Acts only when the source is the cache batch 0 and the destination is a later batch. Ids and
     * feature vectors are swapped at the same positions so that batchLists and idIndexLists stay
     * parallel. The native DB is not touched here.
     */
    private int swapUserIdsInBatches(int userIdSrc, int srcIndex, int userIdDesc, int descIndex) {
        int state = -1;
        int indexSrc = -1;
        int indexDesc = -1;
        Log.e("yunboa2", " updateSTfeaturelistAndSTuserIDlist  sourceId: " + userIdSrc + "," + "sourceIndex: " + srcIndex + ", " + userIdDesc + "," + descIndex + ", mSTuserID.size:" + idIndexLists.size());
        if (idIndexLists != null && idIndexLists.size() > 0) {
            if (idIndexLists.size() > descIndex) {
                if (srcIndex == 0 && descIndex > srcIndex) {
                    indexSrc = indexOfUserInBatch(userIdSrc, srcIndex);
                    indexDesc = indexOfUserInBatch(userIdDesc, descIndex);
                    Log.e("yunboa2", " updateSTfeaturelistAndSTuserIDlist  indexSrc: " + indexSrc + "," + "indexDesc: " + indexDesc);
                    if (indexSrc != -1 && indexDesc != -1) {
                        Log.e("yunboa2", "before  updateSTfeaturelistAndSTuserIDlist , userid source :" + userIdSrc + ", indexSrc :" + indexSrc + ", userid desc:" + userIdDesc + "," + indexDesc);
                        // swap user id in db list
                        idIndexLists.get(srcIndex)[indexSrc] = userIdDesc;
                        idIndexLists.get(descIndex)[indexDesc] = userIdSrc;
                        Log.e("yunboa2", "after  updateSTfeaturelistAndSTuserIDlist , userid source :" + idIndexLists.get(srcIndex)[indexSrc] + ", userid desc:" + idIndexLists.get(descIndex)[indexDesc]);
                        // swap user feature in db list
                        float[] f1 = (float[]) batchLists.get(srcIndex).get(indexSrc);
                        float[] f2 = (float[]) batchLists.get(descIndex).get(indexDesc);
                        batchLists.get(srcIndex).set(indexSrc, f2);
                        batchLists.get(descIndex).set(indexDesc, f1);
                    }
                }
            }
        }
        return state;
    }

    /**
     * srcType and descType are one-based tiers. Each user's priority is set to the other tier
     * before the items swap lists, so every item's priority field matches the tier list it ends up
     * in.
     */
    private int swapUsersBetweenGroups(int userIdSrc, int srcType, int userIdDesc, int descType) {
        int state = -1;

        int indexSrc = updatePriority(userIdSrc, srcType - 1, descType);
        int indexDesc = updatePriority(userIdDesc, descType - 1, srcType);

        if (indexSrc >= 0 && indexDesc >= 0) {
            state = swapFeatures(indexSrc, srcType - 1, indexDesc, descType - 1);
        }
        return state;
    }

    /**
     * For every user in userId's similarity set, this rewrites that user's entry for userId with
     * priority swapType, keeping the similarity and the name. Stored neighbour entries then point
     * at the tier userId moves to.
     */
    private int updateSimilarUsers(int userId, int currentType, int swapType) {
        FeatureInfoItem featureInfoItem = findFeatureByUserId(userId, currentType - 1);
        List<UserTensorFlow> featureListBefore = null;
        List<UserTensorFlow> currentFeatureList = null;
        if (featureInfoItem != null) {
            featureListBefore = JSON.parseArray(featureInfoItem.getmFeatureSimilaritySet(), UserTensorFlow.class);
            if (featureListBefore != null) {
                // get the swap user information by comparing the set before
                for (int j = 0; j < featureListBefore.size(); j++) {
                    UserTensorFlow userTensorFlow = featureListBefore.get(j);

                    FeatureInfoItem similarSetUser = findFeatureByUserId(userTensorFlow.getVipId(), userTensorFlow.getPriority() - 1);
                    if (similarSetUser != null) {
                        currentFeatureList = JSON.parseArray(similarSetUser.getmFeatureSimilaritySet(), UserTensorFlow.class);
                        if (currentFeatureList != null) {
                            for (int i = 0; i < currentFeatureList.size(); i++) {
                                UserTensorFlow dbItem = currentFeatureList.get(i);
                                if (userId == dbItem.getVipId()) {
                                    float similarity = dbItem.getSimilarity();
                                    String name = dbItem.getName();

                                    UserTensorFlow makeSwapUser1 = new UserTensorFlow(userId, similarity, name, swapType);
                                    currentFeatureList.set(i, makeSwapUser1);
                                    String s = JSON.toJSONString(currentFeatureList, true);
                                    // write back to the list
                                    updateSimilaritySet(userTensorFlow.getVipId(), userTensorFlow.getPriority() - 1, s);
                                    break;
                                }
                            }
                        }
                    }
                }
                // 1 means userId's own set was parsed, even when no neighbour entry matched. -1
                // means the user was not in tier currentType or its set gave no list.
                return 1;
            }
        } else {
            Log.d("yunboa2", "we can't find user any more , id:" + userId + " , priority:" + currentType);
        }
        return -1;
    }

    // deal with the max times for liveness detect.
    @Override
    public void mipsSetMaxLivenessDetectCnt(int times) {
        lockTrackFace.lock();
        channelCount2 = times;
        lockTrackFace.unlock();
    }

    // get the maximum times for liveness detect
    @Override
    public int mipsGetLivenessDetectCnt() {
        return channelCount2;
    }

    // Get live detection counts
    final int getLivenessDetectedCnt(int track_id_idx) {
        int detectedCnt_ = 0;

        rwlFaceInfoTrack.writeLock().lock();

        if (track_id_idx >= 0 && track_id_idx < mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME) {
            if (faceInfoTracks[track_id_idx] == null) {
                Log.i("mipsFaceTrackLivenessV2", "update_face_rect:mFaceTrackIdIdxDB[" + track_id_idx + "]: null");
                // The lock is released on this early return as well as at the end.
                rwlFaceInfoTrack.writeLock().unlock();
                return detectedCnt_;
            }

            detectedCnt_ = faceInfoTracks[track_id_idx].livenessDetectedCnt + 1;
        }

        rwlFaceInfoTrack.writeLock().unlock();

        return detectedCnt_;
    }

}

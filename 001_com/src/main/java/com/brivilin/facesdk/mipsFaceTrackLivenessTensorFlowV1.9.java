package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;
import com.sensetime.senseid.facepro.jniwrapper.library.HandleResult;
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

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase {

    /**
     * Shared by all instances of this class.
     */
    static FaceLibrary faceLibrary = null;
    private HandleResult mSearchHandleRes = null;
    HandleResult mLivenessHandleRes = null;
    HandleResult searchHandle = null;
    int mDetectMode = 3;
    int mProcessMode = 1;
    mipsFaceInfoTrack[] mFaceTrackIdIdxDB = null;

    private FarnebackOpticalFlow opticalFlow;
    private int frameWidth;
    private int frameHeight;
    private int auxWidth;
    private int auxHeight;
    private ReadWriteLock faceInfoLock = new ReentrantReadWriteLock();

    Lock dbLock = new ReentrantLock();
    private Lock trackLock = new ReentrantLock();
    private Lock searchLock = new ReentrantLock();

    private float eyeOpenThreshold = 9.9f;
    int mDbSearchState = 0;
    int frameBufferHeight = 0;
    int unknown_cnt = 0 ;
    int zero_cnt = 0;
    final CountDownLatch pendingTrackFinish = new CountDownLatch(1);
    float liveFaceThreshold = 0.98f;
    float liveFaceBinocularThreshold = 0.80f;
    List<List> featurelistAllIndex = new ArrayList<List>();
    private float searchAndCmpThre2 = 0.75f;
    int mSearchMode = 0;
    List<String[]> featurelist = new LinkedList<String[]>();
    List<int[]> userID = new LinkedList<int[]>();
    /**
     * Used only as the size above which a type 1 list is logged as oversized.
     */
    private int secondTryInterval = 20000;
    /**
     * Index of the group searched as the top tier, which gets label 1.
     */
    private int thirdTryInterval = 0;

    private int mMostLableCount = 10000;
    private int mMostLableDBSize = 12000;
    private int mReLabels = 3000;
    private int mReLabelsIdxBegin = 1;
    /**
     * Groups mReLabelsIdxBegin to mReLabelsIdxEnd are treated as type 2 by the search labels and
     * the free-slot lookup.
     */
    private int mReLabelsIdxEnd = 4;

    private int mToOldLableCount = 3000;
    /**
     * The group used as the free slot for type 3.
     */
    private int mToOldIndex = 5;

    /**
     * Shared by all instances of this class.
     */
    static FaceSearchDBManager dbManager = null;
    private List<FeatureInfoItem>[] mFeatureLists;
    private String dbName;
    int mCacheSize = 5;
    private int  dbFaceCount = 0;
    int maxFaces = 2;
    private int vipverifyCnt = 2;
    private int freeGroupIndex = -1;
    private int freeIndex = -1;
    int saveFrame = 0;
    int mFaceTrackIdIdx = 0;
    /**
     * Number of top candidates asked for in each group search.
     */
    private int frameThreshold = 30;
    private int vipFastMode = 1;

    /**
     * Searches every group in featurelist and collects the matches above searchAndCmpThre2.
     * Returns null when feature is null, when no groups are loaded or when there is no search
     * handle. Returns an empty list when nothing scores above the threshold.
     */
    private List<mipsSearchResult> searchInFaceDb(byte[] feature) {
        if(feature == null){
            return null;
        }
        int [] userIDarray = new int[frameThreshold];
        float[] scoreArr = new float[frameThreshold];

        // Features go to the native library as strings, and the length given for the target is the
        // string length.
        String targetSTfeature = new String(feature);

        com.sensetime.senseid.facepro.jniwrapper.library.SearchResult searchresult[] = null;
        List<mipsSearchResult> searchResult = new ArrayList<>();

        if(featurelist== null || featurelist.size() == 0){
            return null;
        }
        if(searchHandle != null && searchHandle.getHandle() != null){

            searchresult = new com.sensetime.senseid.facepro.jniwrapper.library.SearchResult[featurelist.size()];
            int groupID = - 1 ;
            float matchScore = 0.0001f ; // >= 0.0001 and <= 1.0
            Long start = System.currentTimeMillis();
            Log.e("facedbg", "mSTfeaturelist.size(): " + featurelist.size());

            for (int i = 0; i < featurelist.size(); i++) {

                // searchLock is held only around one group's native search, so removals can run
                // between groups.
                searchLock.lock();
                Long start2 = System.currentTimeMillis();
                String[] searchListTemp = featurelist.get(i);

                //  begin  check that the user feature list is correct
                if(searchListTemp != null)
                {
                    for(int j = 0 ; j < searchListTemp.length ; j ++)
                    {
                        // Stored features are expected to be 700 characters long; a mismatch is
                        // only logged and the search goes on.
                        if( searchListTemp[j].length() != 700)
                        {
                            Log.e("facedbg", "searchInFaceDB3 ==> we get a big problem ," +
                                            "  index of mSTfeaturelist  :" + i  +
                                            " , location: " + j +
                                            " , actually feature length: " + searchListTemp[j].length()
                                    );

                        }
                    }
                }
                else
                {
                    Log.e("facedbg", "searchInFaceDB3 ==> mSTfeaturelist.get( " + i + " ) is null !");
                }
                //  end  check that the user feature list is correct

                if (targetSTfeature == null || targetSTfeature.isEmpty()){
                    Log.e("facedbg", "debug ==> before  verifySearchFaceFromList , the feature is null");
                }
                Log.d("facedbg", "debug ==> before  verifySearchFaceFromList ," +
                                " ( " + i +  " )  mSTfeaturelist.get( " +i + " ).lendght ：" + featurelist.get(i).length +
                                ", feature.lenght:" + targetSTfeature.length()
                        );
                searchresult[i] = faceLibrary.verifySearchFaceFromList(searchHandle.getHandle(),
                                                                       searchListTemp,
                                                                       searchListTemp.length,
                                                                       targetSTfeature,
                                                                       frameThreshold,
                                                                       targetSTfeature.length());
                Log.d("facedbg", "debug ==> end  verifySearchFaceFromList , ( " + i + " ) ");

                Long compareTime = System.currentTimeMillis();
                searchLock.unlock();
                Log.e("facedbg", "score: search time:" + (compareTime - start2)
                        + ",compare take time:" + (System.currentTimeMillis() - compareTime) + ",compare result:" + 0.0f
                        + ",compare id:" + 0);

                if(searchresult != null && searchresult[i].getTopIdxs() != null && searchresult[i].getTopScores() != null){
                    Log.e("facedbg", "debug  i: " + i + " score :" + searchresult[i].getTopScores()[0] + ", lenght:" + searchresult[i].getTopScores().length);
                    int index = 1;
                    for (int j = 0; j < searchresult[i].getTopIdxs().length; j++) {
                        float score = searchresult[i].getTopScores()[j];
                        Log.e("facedbg", "i: " + i + ", j:" + j + " score :" + score);
                        if (score > searchAndCmpThre2) {
                            // The tier label comes from the group position alone: group 0 gives 1,
                            // groups 1 to 4 give 2, later groups give 3. This matches the load
                            // types only while type 1 fills group 0 (up to 10000 entries) and type
                            // 2 fills groups 1 to 4 (4 x 3000 = 12000).
                            if(i == thirdTryInterval){
                                index = 1;
                            }else if(i >= mReLabelsIdxBegin && i <= mReLabelsIdxEnd){
                                index = 2;
                            }else if(i > mReLabelsIdxEnd){
                                index = 3;
                            }
                            // Top indexes from the native search are 1-based, hence the -1 when
                            // reading the userID array that is parallel to this group.
                            searchResult.add(new mipsSearchResult(userID.get(i)[searchresult[i].getTopIdxs()[j] - 1], score, compareTime - start2, index));
                        }else{
                            Log.e("facedbg", "i: " + i + ", j:" + j + " searchInFaceDB3   break ~~~~~");
                            // The loop stops at the first score not above searchAndCmpThre2, so
                            // only the leading run of results above the threshold is kept for this
                            // group.
                            break;
                        }
                    }
                }
            }
            Long finishTime = System.currentTimeMillis();
            return searchResult;
        }
        return null;
    }

    public float mipsCompareFeatureInfaceDb(Context context, int uid1, int uid2){
        FeatureInfoItem item_1 =  FaceSearchDBManager.getInstance(context, dbName).getFeatureInfoByUserId(uid1);
        FeatureInfoItem item_2 =  FaceSearchDBManager.getInstance(context, dbName).getFeatureInfoByUserId(uid2);
        // 0.0001 is returned when either user is not in the database, the same floor as the lowest
        // match score.
        if(item_1 == null || item_2 == null){
            return 0.0001f;
        }

        float score = 0.0001f;
        // dbLock keeps this native compare apart from the per-type loads in reloadFeatureLists.
        this.dbLock.lock();
        score = faceLibrary.verifyCompareFeature(searchHandle.getHandle(),
                                                 new String(item_1.getFeature()),
                                                 new String(item_2.getFeature())).getFloat();
        this.dbLock.unlock();
        return score;
    }

    private void refreshFeatureList(List<FeatureInfoItem> lists, int index) {
        if (lists.size()>0) {
            int totalSize = lists.size();
            int subTotalSize = 0;
            // Chunk size per type: 1 uses mMostLableCount (10000), 2 uses mReLabels (3000) and 3
            // uses mToOldLableCount (3000). The size checks only log; oversized lists are still
            // loaded in full.
            if (index == 1) {
                if(totalSize > secondTryInterval){
                    Log.e("facedbg", "MOST FREQUENTLY QUERY USER COUNT is out of range(0~5000):" + totalSize);
                }
                subTotalSize = mMostLableCount;
            } else if (index == 2) {
                if(totalSize > mMostLableDBSize){
                    Log.e("facedbg", "FREQUENTLY QUERY USER COUNT is out of range(0~12000):" + totalSize);
                }
                subTotalSize = mReLabels;
            } else if (index == 3) {
                if(totalSize > mToOldLableCount){
                    Log.e("facedbg", "LEAST FREQUENTLY QUERY USER COUNT is out of range(0~3000):" + totalSize);
                }
                subTotalSize = mToOldLableCount;
            }
            int startIndex = 0;
            int startIndex2 = 0;
            while (startIndex < totalSize) {
                String[] featuresTemp = null;
                int[] userIDTemp = null;
                // The list is split into chunks of subTotalSize; for example, 23000 type 1 entries
                // become groups of 10000, 10000 and 3000. Each chunk is appended to featurelist
                // and userID together, which keeps the two lists parallel.
                if ((totalSize - startIndex) > subTotalSize) {
                    featuresTemp = new String[subTotalSize];
                    userIDTemp = new int[subTotalSize];
                } else {
                    featuresTemp = new String[totalSize - startIndex];
                    userIDTemp = new int[totalSize - startIndex];
                }

                for (int i = 0; i < featuresTemp.length; i++) {
                    featuresTemp[i] = new String(lists.get(startIndex).getFeature());
                    userIDTemp[i] = lists.get(startIndex).getFeatureUserID();
                    startIndex++;
                }
                if(featuresTemp != null && userIDTemp != null){
                    featurelist.add(featuresTemp);
                    userID.add(userIDTemp);
                }
                startIndex2++;
            }
            for(int i=0;i<featurelist.size();i++){
                Log.e("facedbg", "refreshSTFeatureList2 mSTfeaturelist.size() :" + featurelist.size() + " ,i :" + i + " , user count: " + featurelist.get(i).length);
            }
        }
    }

    @Override
    public int mipsGetDbFaceCnt(){
        int retDbCnt = 0;

        // In search mode 1 the count is the sum of the in-memory group sizes. Otherwise it is the
        // cached dbFaceCount, or 0 when there is no dbManager.
        if(this.mSearchMode == 1) {

            if (featurelist != null) {
                for (int i = 0; i < featurelist.size(); i++) {
                    retDbCnt += featurelist.get(i).length;
                    Log.d("facedbg", "mipsGetDbFaceCnt2 i:" + i + " , count:" + retDbCnt + ",mSTfeaturelist size :" + featurelist.size() + ",mSTuserID size:" + userID.size());
                }
            }
        }
        else
        {
            if(dbManager != null)
            {
                retDbCnt = dbFaceCount;
            }
        }

        return retDbCnt;
    }

    @Override
    public Bitmap[] mipsGetFaceBitmap(){

        // Always returns an empty array, never null.
        Bitmap bmpFaceArray[] = new Bitmap[0];

        return bmpFaceArray;
    }

    private void reloadFeatureLists(){
        if(featurelist == null || userID == null){ return; }
        if(featurelist.size() > 0){ featurelist.clear(); }
        if(userID.size() > 0){ userID.clear(); }
        if(featurelistAllIndex != null && featurelistAllIndex.size() > 0){ featurelistAllIndex.clear();}
        Log.e("facedbg", "after clear mSTfeaturelist size :" + featurelist.size() + " mSTuserID size :" + userID.size());

        // Types are loaded in the order 1, 2, 3 because group positions in featurelist, and
        // positions 0 to 2 in featurelistAllIndex, stand for the type.
        for(int i=1;i<=3;i++){
            dbLock.lock();
            List<FeatureInfoItem> groups = dbManager.getAllFeatureInfosLivenessByType(i);
            featurelistAllIndex.add(groups);
            refreshFeatureList(groups,i);

            Log.e("facedbg", "update mSTfeaturelist and mSTuserID :" + i + ", size:" + groups.size());
            dbLock.unlock();
        }
    }

    public void mipsSetSimilaritySetThrehold(float fmImsSimilarityThrehold) {
        this.searchAndCmpThre2 = fmImsSimilarityThrehold;
    }

    public float mipsGetSimilaritySetThrehold() {
        return this.searchAndCmpThre2;
    }

    private int getUserListCount(int idx){
        int count = 0;
        int index = 0;
        if(featurelist != null){
            index = featurelist.size();
        }
        Log.d("facedbg", "mipsGetUserListCount mSTfeaturelist size:" + featurelist.size());
        // For type 1, the first group under mMostLableCount entries becomes the free slot, and the
        // return counts entries up to and including that group. If every group is full, the total
        // is returned and freeGroupIndex and freeIndex keep their previous values.
        if(idx == 1){
            if(index > 0){
                for (int i = 0; i < index; i++) {
                    if(featurelist.get(i) != null) {
                        count = count + featurelist.get(i).length;
                        if(featurelist.get(i).length < mMostLableCount){
                            freeGroupIndex = i;
                            // freeIndex is the next position to fill, which is the group's current
                            // length.
                            freeIndex = featurelist.get(i).length;
                            Log.d("facedbg", "add one face to db mipsGetUserListCount priority 1 :" + freeGroupIndex + " , freeIndex :" + freeIndex);
                            return count;
                        }
                    }
                }
            }
        }else if(idx == 2){
            // For type 2, only those of groups 1 to 4 that exist are counted, and the last one
            // under 3000 entries wins the free slot.
            for (int i = mReLabelsIdxBegin; i <= mReLabelsIdxEnd; i++) {
                if(index <= i){
                    continue;
                }
                if(featurelist.get(i) != null) {
                    count = count + featurelist.get(i).length;
                    if(featurelist.get(i).length < 3000){
                        freeGroupIndex = i;
                        freeIndex = featurelist.get(i).length;
                    }
                }
            }
            Log.d("facedbg", "add one face to db mipsGetUserListCount priority 2:" + freeGroupIndex + " , freeIndex : " + freeIndex);
            return count;
        }else if(idx == 3){
            // For type 3, the free slot is always group mToOldIndex, and the return is that
            // group's length rather than a running count.
            if(index > mToOldIndex){
                if(featurelist.get(mToOldIndex) != null) {
                    freeGroupIndex = mToOldIndex;
                    freeIndex = featurelist.get(mToOldIndex).length;
                    Log.d("facedbg", "add one face to db mipsGetUserListCount  priority 3:" + freeGroupIndex + " , freeIndex :" + freeIndex);
                    return freeIndex;
                }
            }
        }
        Log.e("facedbg", "add one face to db mipsGetUserListCount end !!");
        return count;
    }

    private FeatureInfoItem findFeatureByUserId(int personId, int index){
        // index is a position in featurelistAllIndex, which is the type minus 1. The scan is
        // linear, and the first matching user wins.
        if(featurelistAllIndex == null || featurelistAllIndex.size() <=0 || featurelistAllIndex.size() <= index || index < 0){
            return null;
        }

        int size = featurelistAllIndex.get(index).size();
        List<FeatureInfoItem> subFeatureItems = featurelistAllIndex.get(index);
        for(int j = 0; j < size; j++) {
            if (personId == (subFeatureItems.get(j).getFeatureUserID())) {
                return subFeatureItems.get(j);
            }
        }
        return null;
    }

    private void rebuildFeatureLists(){
        if(featurelist == null || userID == null){ return; }
        if(featurelist.size() > 0){ featurelist.clear(); }
        if(userID.size() > 0){ userID.clear(); }
        if(featurelistAllIndex != null && featurelistAllIndex.size() > 0){
            for(int j = 0;j < featurelistAllIndex.size();j++){
                // This rebuilds from the cached per-type lists without reading the database;
                // position j holds type j + 1.
                refreshFeatureList(featurelistAllIndex.get(j),j+1);
            }
        }
    }

    private int removeUserFromList(int personId){
        int type = -1;
        if(userID == null || userID.size() <= 0){
            return type;
        }
        for(int index = 0; index < userID.size(); index++){
            int[] userIDArr = userID.get(index);
            for(int i = 0;i < userIDArr.length; i++){
                if(personId == userIDArr[i] ){
                    type = index;
                    // A user is removed by moving the last entry into the hole and shrinking the
                    // array by one. Order inside a group is not kept, so search indexes taken
                    // before the removal no longer line up.
                    userIDArr[i] = userIDArr[userIDArr.length - 1];
                    userIDArr = Arrays.copyOf(userIDArr, userIDArr.length - 1);
                    userID.set(index, userIDArr);
                    // The feature array is swapped under searchLock, which searchInFaceDb holds
                    // around each group's native search.
                    searchLock.lock();
                    String[] featureArr = featurelist.get(index);
                    featureArr[i] = featureArr[featureArr.length - 1];
                    featureArr = Arrays.copyOf(featureArr, featureArr.length - 1);
                    featurelist.set(index, featureArr);
                    searchLock.unlock();
                }
            }
        }
        // Group indexes 0 and 1 both come back as 1. Higher groups come back as their raw index,
        // and -1 means the user was not found.
        if(type >= thirdTryInterval && type <= mReLabelsIdxBegin){
            type = 1;
        }
        return type;
    }

    private int removeFeatureFromGroup(int userId, int index){
        // index is a position in featurelistAllIndex, and only the first entry with userId is
        // removed. Returns 1 on removal and -1 otherwise.
        if(featurelistAllIndex == null || featurelistAllIndex.size() <= 0 || featurelistAllIndex.size() <= index){
            return -1;
        }
        int userArrSize = featurelistAllIndex.get(index).size();
        List<FeatureInfoItem> subFeatureItems = featurelistAllIndex.get(index);
        for (int j = 0; j < userArrSize; j++) {
            if (userId == (subFeatureItems.get(j).getFeatureUserID())) {
                featurelistAllIndex.get(index).remove(j);
                return 1;
            }
        }
        return -1;
    }

    @Override
    public void mipsSetMaxLivenessDetectCnt(int _cnt) {
        // The setter takes trackLock, while the getter reads without it.
        this.trackLock.lock();
        this.maxFaces = _cnt;
        this.trackLock.unlock();
    }

    @Override
    public int mipsGetLivenessDetectCnt() {
        return this.maxFaces;
    }

    /**
     * Returns the count the track would have after one more increment. Returns 0 when FaceTrackId
     * is outside 0 to MAX_FACE_CNT_ONEfRAME - 1 or the slot is empty.
     */
    final int peekLivenessDetectedCnt(int FaceTrackId) {
        int ret = 0;
        this.faceInfoLock.writeLock().lock();
        do {
            if ((FaceTrackId < 0) || (FaceTrackId >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (mFaceTrackIdIdxDB[FaceTrackId] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTrackId + "]: null");
                break;
            }
            ret = mFaceTrackIdIdxDB[FaceTrackId].livenessDetectedCnt + 1;
        } while (false);
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    /**
     * Returns 0 after incrementing, and -1 when FaceTrackId is out of range or the slot is empty.
     */
    final int incrementLivenessDetectedCnt(int FaceTrackId) {
        int ret = -1;
        faceInfoLock.writeLock().lock();
        do {
            if ((FaceTrackId < 0) || (FaceTrackId >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (mFaceTrackIdIdxDB[FaceTrackId] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTrackId + "]: null");
                break;
            }
            mFaceTrackIdIdxDB[FaceTrackId].livenessDetectedCnt++;
            ret = 0;
        } while (false);
        faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public float mipsGetLivenessScoreThrehold() {
        return liveFaceThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThrehold(float _threhold){
        liveFaceThreshold = _threhold;
    }

    @Override
    public float mipsGetLivenessScoreThreholdBinocular() {
        return liveFaceBinocularThreshold;
    }

    @Override
    public void mipsSetLivenessScoreThreholdBinocular(float _threhold) {
        liveFaceBinocularThreshold = _threhold;
    }

    /**
     * Same contract as peekLivenessDetectedCnt, for the IR count.
     */
    final int peekLivenessIrDetectedCnt(int FaceTrackId) {
        int ret = 0;
        faceInfoLock.writeLock().lock();
        do {
            if ((FaceTrackId < 0) || (FaceTrackId >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (mFaceTrackIdIdxDB[FaceTrackId] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTrackId + "]: null");
                break;
            }
            ret = mFaceTrackIdIdxDB[FaceTrackId].livenessIrDetectedCnt + 1;
        } while (false);
        faceInfoLock.writeLock().unlock();
        return ret;
    }


    /**
     * Same contract as incrementLivenessDetectedCnt, for the IR count.
     */
    final int incrementLivenessIrDetectedCnt(int FaceTrackId) {
        int ret = -1;
        faceInfoLock.writeLock().lock();
        do {
            if ((FaceTrackId < 0) || (FaceTrackId >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (mFaceTrackIdIdxDB[FaceTrackId] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTrackId + "]: null");
                break;
            }
            mFaceTrackIdIdxDB[FaceTrackId].livenessIrDetectedCnt++;
            ret = 0;
        } while (false);
        faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public void mipsSetMaxVipVerifyCntThrehold(int _cnt) {
        this.trackLock.lock();
        this.vipverifyCnt = _cnt;
        this.trackLock.unlock();
    }

    @Override
    public int mipsGetVipVerifyCntThrehold() {
        return this.vipverifyCnt;
    }

    /**
     * Same contract as peekLivenessDetectedCnt, for the VIP verification count.
     */
    private int peekVipVerifiedCnt(int FaceTrackId) {
        int ret = 0;
        this.faceInfoLock.writeLock().lock();
        do {
            if ((FaceTrackId < 0) || (FaceTrackId >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (mFaceTrackIdIdxDB[FaceTrackId] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTrackId + "]: null");
                break;
            }
            ret = mFaceTrackIdIdxDB[FaceTrackId].vipVerifiedCnt + 1;
        } while (false);
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    /**
     * Same contract as incrementLivenessDetectedCnt, for the VIP verification count.
     */
    final int incrementVipVerifiedCnt(int FaceTrackId) {
        int ret = -1;
        this.faceInfoLock.writeLock().lock();
        do {
            if ((FaceTrackId < 0) || (FaceTrackId >= mipsFaceInfoTrack.MAX_FACE_CNT_ONEfRAME)) {
                break;
            }
            if (mFaceTrackIdIdxDB[FaceTrackId] == null) {
                Log.i("mipsFaceTrackLivenessV1", "update_face_rect:mFaceTrackIdIdxDB[" + FaceTrackId + "]: null");
                break;
            }
            mFaceTrackIdIdxDB[FaceTrackId].vipVerifiedCnt++;
            ret = 0;
        } while (false);
        this.faceInfoLock.writeLock().unlock();
        return ret;
    }

    @Override
    public void mipsSetSimilarityThreholdMask(float fMask){
    }

    @Override
    public float mipsGetSimilarityThreholdMask(){
        // The mask threshold is not stored, and this getter always returns 0.01.
        return 0.01f;
    }

    @Override
    public void mipsSetFaceScoreThreholdVIP(float score) {
        // The VIP face score threshold is kept in eyeOpenThreshold.
        this.eyeOpenThreshold = score;
    }

    @Override
    public float mipsGetFaceScoreThreholdVIP() {
        return this.eyeOpenThreshold;
    }

    @Override
    public void mipsEnableVipFastMod() {
        vipFastMode = 1;
    }
    
    @Override
    public void mipsDisableVipFastMod() {
        vipFastMode = 0;
    }
    
    @Override
    public int mipsGetVipFastMod() {
        return vipFastMode;
    }

    @Override
    public String mipsGetAlgorithmInfo(){
        return "SenseTime IDCheck V1" ;
    }

}

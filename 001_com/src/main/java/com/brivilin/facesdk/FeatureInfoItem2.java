/*
 * Holds one stored face feature: the raw feature bytes, optionally a parsed StFaceFeature built
 * from those bytes, and metadata such as user ID, index, priority, import time, similarity text
 * and name. Each constructor fills a different subset of fields. Only the constructors taking
 * (userID, bytes), (bytes, userID), (index, userID, bytes) or (bytes) call
 * StFaceFeature.createStFaceFeature. With the other constructors, getSTFeature returns null until
 * mstFeature is assigned directly. The class is Serializable, so instances can be written out and
 * read back with the standard Java object streams.
 */
package com.brivilin.facesdk;

import com.sensetime.faceapi.StFaceFeature;

import java.io.Serializable;

public class FeatureInfoItem2 implements Serializable {

    /**
     * Stays 0 unless a constructor taking an index or setFeatureIndex supplies one.
     */
    private int featureIndex = 0;
    private int featureUserID = 0;//人的ID
    /**
     * Public and shared by getFeature, setFeature and getSTFeatureLiveness, so a write through any
     * of them is visible to the others.
     */
    public byte[] mByteFeature = null;
    /**
     * Parsed form of mByteFeature, built only by some constructors; nothing else in this class
     * keeps it in step with the bytes.
     */
    public StFaceFeature mstFeature = null;

    // 特征优先级
    private int mFeaturePriority = -1;
    // 向量导入时间
    private String mFeatureTime = null;
    // 相似度
    private String mFeatureSimilaritySet = null;
    // 特征名称
    private String mFeatureName = null;

    public FeatureInfoItem2() {
    }


    /**
     * Does the same work as the (byte[], int) constructor, with the parameters in the other order.
     */
    public FeatureInfoItem2(int featureUserID, byte[] feature) {
        super();
        this.mByteFeature = feature;
        this.featureUserID = featureUserID;
        mstFeature = StFaceFeature.createStFaceFeature(feature);

    }

    public FeatureInfoItem2(byte[] feature, int featureUserID) {
        super();
        this.mByteFeature = feature;
        this.featureUserID = featureUserID;
        mstFeature = StFaceFeature.createStFaceFeature(feature);

    }


    public FeatureInfoItem2(int featureIndex, int featureUserID, byte[] feature) {
        super();
        this.mByteFeature = feature;
        this.featureIndex = featureIndex;
        this.featureUserID = featureUserID;
        mstFeature = StFaceFeature.createStFaceFeature(feature);

    }

    /**
     * Unlike the three-argument int-first constructor, this one does not build mstFeature, so
     * getSTFeature returns null.
     */
    public FeatureInfoItem2(byte[] feature, int featureIndex,
                            int featureUserID) {
        super();
        this.mByteFeature = feature;
        this.featureIndex = featureIndex;
        this.featureUserID = featureUserID;

    }


    /**
     * Stores the time string but does not build mstFeature.
     */
    public FeatureInfoItem2(byte[] feature, int featureIndex,
                            int featureUserID, String userTime) {
        super();
        this.mByteFeature = feature;
        this.featureIndex = featureIndex;
        this.featureUserID = featureUserID;
        this.mFeatureTime = userTime;

    }

    public FeatureInfoItem2(byte[] feature) {
        super();
        this.mByteFeature = feature;
        mstFeature = StFaceFeature.createStFaceFeature(feature);

    }

    /**
     * Fills all metadata fields, including priority and name, but does not build mstFeature.
     */
    public FeatureInfoItem2(byte[] feature, int userID, int priority, String similaritySet,
                            String userName, String time) {
        super();
        this.mByteFeature = feature;
        this.featureUserID = userID;
        this.mFeaturePriority = priority;
        this.mFeatureSimilaritySet = similaritySet;
        this.mFeatureName = userName;
        this.mFeatureTime = time;

    }

    public byte[] getFeature() {
        return mByteFeature;
    }

    /**
     * Replaces only the bytes; mstFeature keeps whatever was parsed earlier, so the two can
     * describe different features afterwards.
     */
    public void setFeature(byte[] feature) {
        this.mByteFeature = feature;
    }

    /**
     * Returns the same array as getFeature.
     */
    public byte[] getSTFeatureLiveness() {
        return mByteFeature;
    }


    public StFaceFeature getSTFeature() {
        return mstFeature;
    }


    /**
     * @return the featureIndex
     */
    public int getFeatureIndex() {
        return featureIndex;
    }


    /**
     * @param featureIndex the featureIndex to set
     */
    public void setFeatureIndex(int featureIndex) {
        this.featureIndex = featureIndex;
    }


    /**
     * @return the featureUserID
     */
    public int getFeatureUserID() {
        return featureUserID;
    }


    /**
     * @param featureUserID the featureUserID to set
     */
    public void setFeatureUserID(int featureUserID) {
        this.featureUserID = featureUserID;
    }


    /**
     * @return the mFeaturePriority
     */
    public int getmFeaturePriority() {
        return mFeaturePriority;
    }


    /**
     * @param mFeaturePriority the mFeaturePriority to set
     */
    public void setmFeaturePriority(int mFeaturePriority) {
        this.mFeaturePriority = mFeaturePriority;
    }


    /**
     * @return the mFeatureSimilaritySet
     */
    public String getmFeatureSimilaritySet() {
        return mFeatureSimilaritySet;
    }


    /**
     * @param mFeatureSimilaritySet the mFeatureSimilaritySet to set
     */
    public void setmFeatureSimilaritySet(String mFeatureSimilaritySet) {
        this.mFeatureSimilaritySet = mFeatureSimilaritySet;
    }


    /**
     * @return the mFeatureTime
     */
    public String getmFeatureTime() {
        return mFeatureTime;
    }


    /**
     * @param mFeatureTime the mFeatureTime to set
     */
    public void setmFeatureTime(String mFeatureTime) {
        this.mFeatureTime = mFeatureTime;
    }

    public String getmFeatureName() {
        return mFeatureName;
    }

    public void setmFeatureName(String mFeatureName) {
        this.mFeatureName = mFeatureName;
    }

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -5385633168842739630L;
}

/*
 * Holds one stored face feature: its table row index, user ID, raw feature bytes, and the
 * priority, similarity set, name and time values, each with a getter and setter. Some constructors
 * also wrap the bytes in an StFaceFeature for comparison and others leave that wrapper null. A
 * caller that needs getSTFeature must therefore pick a constructor that builds it, or call
 * setSTFeature. The database manager's read methods produce these objects and its insert methods
 * consume them.
 */
package com.brivilin.facesdk;

import com.sensetime.faceapi.StFaceFeature;

import java.io.Serializable;

public class FeatureInfoItem implements Serializable{

	private static final long serialVersionUID = -5385633168842739630L;
	/**
	 * 该特征在数据库中的索引
	 */
	private int featureIndex = 0;
	/**
	 * 该特征所对应的用户ID
	 */
	private int featureUserId = 0;
	/**
	 * 特征内容
	 */
	public byte[] mByteFeature = null;
	/**
	 * STFaceFeature格式的特征值,用于底层的比对
	 */
	public StFaceFeature mstFeature = null;

	/**
	 * add 特征可分类型
	 */

	private int featurePriority = -1;
	/**
	 * These stay null unless set by the six-argument constructor or the setters. The manager's
	 * six-column insert binds all three as strings.
	 */
	private String featureSimilaritySet = null;
	private String featureTime = null;
	private String featureName = null;


	/**
	 * 构造函数
	 */
	public FeatureInfoItem() {

	}

	//FeatureInfoItem函数的重载
	public FeatureInfoItem(int featureUserId, byte[] mByteFeature) {
		this.mByteFeature = mByteFeature;
		this.featureUserId = featureUserId;
		this.mstFeature = new StFaceFeature(mByteFeature);
	}

	/**
	 * Differs from the (int, byte[]) constructor only in argument order; both build the
	 * StFaceFeature from the same bytes.
	 */
	public FeatureInfoItem(byte[] mByteFeature, int featureUserId) {
		this.mByteFeature = mByteFeature;
		this.featureUserId = featureUserId;
		this.mstFeature = new StFaceFeature(mByteFeature);
	}

	public FeatureInfoItem(int featureIndex, int featureUserId, byte[] mByteFeature) {
		this.mByteFeature = mByteFeature;
		this.featureIndex = featureIndex;
		this.featureUserId = featureUserId;
		this.mstFeature = new StFaceFeature(mByteFeature);
	}

	/**
	 * Unlike the (int, int, byte[]) form, this leaves mstFeature null. getAllFeatureInfosLiveness
	 * uses it, so its items carry only raw bytes.
	 */
	public FeatureInfoItem(byte[] mByteFeature, int featureIndex, int featureUserId) {
		this.mByteFeature = mByteFeature;
		this.featureIndex = featureIndex;
		this.featureUserId = featureUserId;
	}

	/**
	 * Also leaves mstFeature null; only the time is added to the index, user ID and bytes.
	 */
	public FeatureInfoItem(byte[] mByteFeature, int featureIndex, int featureUserId,String time) {
		this.mByteFeature = mByteFeature;
		this.featureIndex = featureIndex;
		this.featureUserId = featureUserId;
		this.featureTime = time;
	}

	public FeatureInfoItem(byte[] mByteFeature) {
		this.mByteFeature = mByteFeature;
		this.mstFeature = new StFaceFeature(mByteFeature);
	}

	//add
	public FeatureInfoItem(byte[] mByteFeature, int featureUserId,int priority,String similarity,String name,String time) {
		// featureIndex stays 0 and mstFeature stays null. getAllFeatureInfosLivenessByType builds
		// its items this way, so those items carry no row index.
		this.mByteFeature = mByteFeature;
		this.featureUserId = featureUserId;
		this.featurePriority = priority;
		this.featureSimilaritySet = similarity;
		this.featureName = name;
		this.featureTime = time;
	}

	//获取底层库特征值
	public byte[] getFeature() {
		return mByteFeature;
	}

	//设置底层库特征值
	public void setFeature(byte[] byteFeature) {
		// Replaces only the bytes and does not rebuild mstFeature, so the two can hold different
		// features after this call.
		this.mByteFeature = byteFeature;
	}

	public byte[] getSTFeatureLiveness() {
		// Returns the same raw bytes as getFeature, not the StFaceFeature wrapper.
		return mByteFeature;
	}

	//获取STFaceFeature格式的特征值
	public StFaceFeature getSTFeature() {
		return mstFeature;
	}

	public void setSTFeature(StFaceFeature feature) {
		this.mstFeature = feature;
	}

	//获取索引
	public int getFeatureIndex() {
		return featureIndex;
	}

	//设置索引
	public void setFeatureIndex(int featureIndex) {
		this.featureIndex = featureIndex;
	}

	//获取用户ID
	public int getFeatureUserID() {
		return featureUserId;
	}

	//设置用户ID
	public void setFeatureUserID(int featureUserId) {
		this.featureUserId = featureUserId;
	}


	//获取featurePriority
	public int getmFeaturePriority() {
		// Returns -1 when neither a constructor nor the setter has assigned a priority.
		return featurePriority;
	}

	//设置featurePriority
	public void setmFeaturePriority(int featurePriority) {
		this.featurePriority = featurePriority;
	}


	//获取featureSimilaritySet
	public String getmFeatureSimilaritySet() {
		return featureSimilaritySet;
	}

	//设置featureSimilaritySet
	public void setmFeatureSimilaritySet(String featureSimilaritySet) {
		this.featureSimilaritySet = featureSimilaritySet;
	}

	//获取featureTime
	public String getmFeatureTime() {
		return featureTime;
	}

	//设置featureTime
	public void setmFeatureTime(String featureTime) {
		this.featureTime = featureTime;
	}


	//获取featureName
	public String getmFeatureName() {
		return featureName;
	}

	//设置featureName
	public void setmFeatureName(String featureName) {
		this.featureName = featureName;
	}


}

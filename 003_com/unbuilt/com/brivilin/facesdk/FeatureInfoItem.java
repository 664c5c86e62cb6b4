/*
 * Holds one stored face feature: its database row index, its user id, its raw bytes, and an
 * StFaceFeature built from those same bytes at construction. The three constructors differ only in
 * which of index and user id they set, and any left unset stays 0. setFeature replaces only the
 * byte array and setSTFeature only the StFaceFeature, so after either call the two can describe
 * different features.
 */
package com.brivilin.facesdk;

import com.sensetime.faceapi.StFaceFeature;

import java.io.Serializable;

public class FeatureInfoItem implements Serializable{

	private static final long serialVersionUID = -5385633168842739630L;
    private int featureIndex = 0;
    private int featureUserID = 0;
    private byte feature[] = null;
    /**
     * Public, so it can also be reassigned without touching the byte array.
     */
    public StFaceFeature mstFeature = null;

    public FeatureInfoItem(byte feature[]) {
        this.feature = feature;
        mstFeature = new StFaceFeature(feature);
    }

    public FeatureInfoItem(int featureUserID, byte feature[]) {
        this.feature = feature;
        this.featureUserID = featureUserID;
        mstFeature = new StFaceFeature(feature);
    }
    public FeatureInfoItem(int featureIndex, int featureUserID, byte feature[]) {
        this.feature = feature;
        this.featureIndex = featureIndex;
        this.featureUserID = featureUserID;
        mstFeature = new StFaceFeature(feature);
    }

    public byte[] getFeature() {
        return feature;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    public StFaceFeature getSTFeature() {
        return mstFeature;
    }

    public void setSTFeature(StFaceFeature feature) {
        this.mstFeature = feature;
    }
    
    public int getFeatureIndex() {
		return featureIndex;
	}

	public void setFeatureIndex(int featureIndex) {
		this.featureIndex = featureIndex;
	}

	public int getFeatureUserID() {
		return featureUserID;
	}

	public void setFeatureUserID(int featureUserID) {
		this.featureUserID = featureUserID;
	}

}

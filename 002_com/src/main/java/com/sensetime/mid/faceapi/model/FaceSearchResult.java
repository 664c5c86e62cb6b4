/*
 * Pairs a user ID with its float score from a feature comparison, both public and set by the
 * constructor; toString prints both.
 */
package com.sensetime.mid.faceapi.model;

/**
 * 人脸特征比对结果
 */
public class FaceSearchResult {

    /**
     * 查询到对应的ID
     */
    public int userID;

    /**
     * 得分值
     */
    public float score;

    public FaceSearchResult(int userID, float score) {
        this.userID = userID;
        this.score = score;
    }

    @Override
    public String toString() {
        return "FaceSearchResult{" +
                "userID=" + userID +
                ", score=" + score +
                '}';
    }
}

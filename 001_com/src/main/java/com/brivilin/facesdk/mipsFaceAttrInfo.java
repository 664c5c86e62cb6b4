/*
 * Carries attributes for one face: box and landmark arrays, track ID, emotion and head-pose
 * arrays, gender, age, score, quality, person ID, confidence and a glasses flag. It is a plain
 * holder with getters and setters for most fields. The nine-argument constructor also logs the
 * main values at error level on each construction.
 */
package com.brivilin.facesdk;

import android.util.Log;

public class mipsFaceAttrInfo {
    private float[] rect;
    //矩形框
    private float[] landmarks;
    //特征点
    private int trackId;
    private float[] emotions;
    //表情
    private float[] headpose;
    //头部姿态
    private int gender = -1;
    //性别
    private int genderConfidence = -1;
    //性别置信度。
    private int age = -1;
    //年龄。
    private int beautyScore;

    /**
     * Stored as float, but setFaceQuality takes an int, so only the nine-argument constructor can
     * set a fractional value.
     */
    private float faceQuality;
    //人脸质量
    private int personId;
    private int confidence;
    private boolean unusedFlag1;
    private boolean unusedFlag2;
    private boolean unusedFlag3;
    private boolean unusedFlag4;


    private boolean eyeGlass;


    public boolean isEyeGlass() {
        return eyeGlass;
    }

    public void setEyeGlass(boolean eyeGlass) {
        this.eyeGlass = eyeGlass;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int mPersonId) {
        this.personId = mPersonId;
    }

    public mipsFaceAttrInfo() {
    }

    /**
     * Fills only the track, person and confidence fields. For example, after (7, 3, 90), age and
     * gender remain -1, and the rect and landmarks arrays remain null.
     */
    public mipsFaceAttrInfo(int TrackID, int mPersonId, int mConfidence) {
        trackId = TrackID;
        personId = mPersonId;
        confidence = mConfidence;

    }

    /**
     * Does not set confidence, emotions, headpose or eyeGlass; those keep their defaults.
     */
    public mipsFaceAttrInfo(float[] mRect, float[] mLandmarks, int mTrackId, int mGender, int mGenderConfidence,
                            int mAge, int mBeautyScore, float mFaceQuality, int mPersonId) {
        rect = mRect;
        landmarks = mLandmarks;
        trackId = mTrackId;
        gender = mGender;
        genderConfidence = mGenderConfidence;
        age = mAge;
        beautyScore = mBeautyScore;
        faceQuality = mFaceQuality;
        personId = mPersonId;

        // Runs on every call, so each face built this way adds one error-level log line.
        Log.e("yunboa", "mipsFaceAttrInfo trackId:" + mTrackId + ",age:" + mAge + ",beautyScore:" + mBeautyScore + ",gender:" + mGender);
    }


    public float[] getRect() {
        return rect;
    }

    public void setRect(float[] rect) {
        this.rect = rect;
    }

    public float[] getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public float[] getEmotions() {
        return emotions;
    }

    public void setEmotions(float[] emotions) {
        this.emotions = emotions;
    }

    public float[] getHeadpose() {
        return headpose;
    }

    public void setHeadpose(float[] headpose) {
        this.headpose = headpose;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getGenderConfidence() {
        return genderConfidence;
    }

    public void setGenderConfidence(int genderConfidence) {
        this.genderConfidence = genderConfidence;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getBeautyScore() {
        return beautyScore;
    }

    public void setBeautyScore(int beautyScore) {
        this.beautyScore = beautyScore;
    }

    public float getFaceQuality() {
        return faceQuality;
    }

    /**
     * Takes an int that is widened to float; a quality of 0.75 cannot be passed through here.
     */
    public void setFaceQuality(int faceQuality) {
        this.faceQuality = faceQuality;
    }

}

/*
 * Holds the attributes found for one tracked face: box, landmarks, gender, age, scores, emotions,
 * head pose, person id and confidence. Values are read and written through plain getters and
 * setters. Gender, genderConfidence and age start at -1 until a constructor or setter gives them a
 * value. Other int fields start at 0 and arrays at null. The array getters and setters hand over
 * the same array reference the caller passed, so changes on either side are shared.
 */
package com.brivilin.facesdk;

import android.util.Log;

public class mipsFaceAttrInfo {
    private float[] rect;
    private float[] landmarks;
    private int trackId;
    private int gender = -1;
    private int genderConfidence = -1;
    private int age = -1;
    private int beautyScore;
    private int faceQuality;
    private float[] emotions;
    private float[] headpose;
    private int personId;
    private int confidence;
    private boolean isSmiling;
    private boolean isMasked;
    private boolean isBlurred;
    private boolean isOccluded;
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

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public mipsFaceAttrInfo( ) {

    }
    /**
     * Fills only the tracking fields, so gender, genderConfidence and age stay -1 and rect,
     * landmarks, emotions and headpose stay null.
     */
    public mipsFaceAttrInfo( int  trackId,int personId,int confidence) {
            this.trackId = trackId;
            this.personId = personId;
            this.confidence = confidence;
    }

    /**
     * Fills everything except emotions, headpose, confidence and the booleans. It logs the values
     * at error level on each construction.
     */
    public mipsFaceAttrInfo(float[] rect, float[] landmarks, int trackId, int gender, int genderConfidence, int age, int beautyScore, int faceQuality, int personId) {
        this.rect = rect;
        this.landmarks = landmarks;
        this.trackId = trackId;
        this.gender = gender;
        this.genderConfidence = genderConfidence;
        this.age = age;
        this.beautyScore = beautyScore;
        this.faceQuality = faceQuality;
        this.personId = personId;
        Log.e("facedev","mipsFaceAttrInfo trackId:" + trackId + ",age:" +age + ",beautyScore:" + beautyScore + ",gender:" + gender) ;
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

    public int getFaceQuality() {
        return faceQuality;
    }

    public void setFaceQuality(int faceQuality) {
        this.faceQuality = faceQuality;
    }
}

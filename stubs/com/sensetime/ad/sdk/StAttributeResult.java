package com.sensetime.ad.sdk;

// Stand-in for the missing vendor attribute result: the values StFaceAttribute computed for one face.
public class StAttributeResult {

    private final int age, gender, attrActive, glass, smileScore, mask, emotion;

    /** glass: 0 none, 1 eyeglasses, 2 sunglasses; emotion: 1 calm, 3 happy. */
    public StAttributeResult(int age, int gender, int attrActive, int glass, int smileScore, int mask, int emotion) {
        this.age = age;
        this.gender = gender;
        this.attrActive = attrActive;
        this.glass = glass;
        this.smileScore = smileScore;
        this.mask = mask;
        this.emotion = emotion;
    }

    public int getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public int getAttrActive() {
        return attrActive;
    }

    public int getGlass() {
        return glass;
    }

    public int getSmileScore() {
        return smileScore;
    }

    public int getMask() {
        return mask;
    }

    public int getEmotion() {
        return emotion;
    }
}

package com.cv.faceapi;

/** Stand-in for the cv SDK's attribute result: scores in two arrays filled by CvFaceLibrary.attribute. */
public class CvAttributeResult {
    private final int[] attribute = new int[32];
    private final int[] emotion = new int[32];

    public int[] getAttribute() { return attribute; }
    public int[] getEmotion() { return emotion; }
    public int getAge() { return attribute[0]; }
    public int getSexScore() { return attribute[1]; }
    public int getAttrActive() { return attribute[2]; }
    public int isEyeGlass() { return attribute[3]; }
    public int isSunGlass() { return attribute[4]; }
    public int isSmile() { return attribute[5]; }
    public int isMask() { return attribute[6]; }
    public int getRace() { return attribute[7]; }
    public int isEyeOpen() { return attribute[8]; }
    public int isMouthOpen() { return attribute[9]; }
    public int isBeard() { return attribute[10]; }
    public int isAngry() { return emotion[0]; }
    public int isCalm() { return emotion[1]; }
    public int isConfused() { return emotion[2]; }
    public int isDisgust() { return emotion[3]; }
    public int isHappy() { return emotion[4]; }
    public int isSad() { return emotion[5]; }
    public int isScared() { return emotion[6]; }
    public int isSuprised() { return emotion[7]; }
    public int isSquint() { return emotion[8]; }
    public int isScream() { return emotion[9]; }
}

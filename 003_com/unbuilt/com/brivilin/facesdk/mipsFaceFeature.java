/*
 * Holds a face feature's bytes and face rectangle from the constructor; every other public field
 * starts at zero.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;

public class mipsFaceFeature {
    public byte[] mfaceFeature;
    public Rect mfaceRect;
    public int ID;
    public float mScore;
    public float mYaw,mPitch,mRoll;
    public mipsFaceFeature(byte[] f, Rect r) { mfaceFeature=f; mfaceRect=r;};
}

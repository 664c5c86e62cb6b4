/*
 * Holds a face feature, as bytes or floats, with its rectangle, pose, score, liveness value, an
 * optional face bitmap and an isGrey value, all in public fields.
 */
package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class mipsFaceFeature {
    public float mScore, mYaw,mPitch,mRoll;
    public int ID;
    public int mLiveness;
    public byte[] mfaceFeature;
    public float[] mfaceFeaturef;
    public Rect mfaceRect;
    public Bitmap mBitmapFace;
    public double isGrey;

    /**
     * Sets isGrey to 0.00001 and the bitmap to null, and leaves mfaceFeaturef null.
     */
    public mipsFaceFeature(byte[] facefeature, Rect rect)
    {
        mfaceFeature = facefeature;
        mfaceRect = rect;
        mBitmapFace = null;
        isGrey = 0.00001;

    }
    /**
     * Here isGrey keeps its default of 0.0 and mBitmapFace stays null.
     */
    public mipsFaceFeature( Rect rect)
    {
        mfaceFeature =null;
        mfaceFeaturef =null;
        mfaceRect = rect;

    }
}

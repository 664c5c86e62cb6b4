/*
 * Holds one detected face's score, yaw, pitch, roll, width, frame resolution, result code and
 * rectangle in public fields filled by the constructor.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;

public class mipsFaceDetailedInfo {
    public float mScore, mYaw,mPitch,mRoll,mWidth;
    public Rect mfaceRect;
    public int ret;
    public int mResolutionX;
    public int mResolutionY;
    /**
     * In the argument list the result code comes after the resolution pair and before the rect.
     */
    public mipsFaceDetailedInfo(float fscore, float fYaw, float fPitch,float fRoll,float fwidth, int resolutionX,int resolutionY, int result, Rect rect)
    {
        mScore = fscore;
        mYaw   = fYaw;
        mPitch = fPitch;
        mRoll  = fRoll;
        mWidth = fwidth;
        mResolutionX = resolutionX;
        mResolutionY = resolutionY;
        mfaceRect = rect;
        ret       = result;
    }
}

package com.cv.faceapi;

import android.graphics.PointF;
import android.graphics.Rect;

/** Stand-in for the cv SDK's face: box, score, head angles, track ID and landmarks (filled by CvFaceLibrary). */
public class CvFace implements Cloneable {
    public int ID;
    public Rect mCvFaceRect;
    public float mScore, mYaw, mPitch, mRoll;
    PointF[] points = new PointF[0];

    public Rect getFaceRect() {
        return mCvFaceRect;
    }

    public void setFaceRect(Rect rect) {
        mCvFaceRect = rect;
    }

    public PointF[] getFacePoints() {
        return points;
    }

    public void setFacePoints(int index, PointF point) {
        points[index] = point;
    }

    @Override
    public CvFace clone() {
        try {
            CvFace copy = (CvFace) super.clone();
            copy.mCvFaceRect = mCvFaceRect == null ? null : new Rect(mCvFaceRect);
            copy.points = new PointF[points.length];
            for (int i = 0; i < points.length; i++) copy.points[i] = new PointF(points[i].x, points[i].y);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

package com.sensetime.mid.faceapi.model;

import android.graphics.PointF;
import android.graphics.Rect;

/** Stand-in for the mid SDK's face: box, landmarks, score, track ID and head angles (filled by the FaceLibrary shadow). */
public class FaceInfo implements Cloneable {
    public Rect faceRect;
    public PointF[] facePoints;
    public float alignmentScore;
    public int id;
    public float yaw, pitch, roll;

    @Override
    public FaceInfo clone() {
        try {
            FaceInfo copy = (FaceInfo) super.clone();
            copy.faceRect = faceRect == null ? null : new Rect(faceRect);
            if (facePoints != null) {
                copy.facePoints = new PointF[facePoints.length];
                for (int i = 0; i < facePoints.length; i++) copy.facePoints[i] = new PointF(facePoints[i].x, facePoints[i].y);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

package com.cv.faceapi;

import android.graphics.Rect;

/** Stand-in for the cv SDK's video tracker: a face keeps its ID while its centre stays in the last frame's box. */
public class CvFaceTrack {
    private int faceLimit = 1;
    private Rect last;
    private int lastId, nextId;

    public CvFaceTrack(int config) {
    }

    public void setFaceLimit(int limit) {
        faceLimit = limit;
    }

    /** data: an NV21 frame. */
    public CvFace[] track(byte[] data, int width, int height, int orientation) {
        return track(CvFaceLibrary.gray(data, 3, width, height, width), width, height);
    }

    public synchronized CvFace[] track(int[] gray, int width, int height) {
        CvFace[] faces = faceLimit > 0 ? CvFaceLibrary.detect(gray, width, height) : new CvFace[0];
        for (CvFace face : faces) {
            boolean same = last != null && last.contains(face.mCvFaceRect.centerX(), face.mCvFaceRect.centerY());
            face.ID = lastId = same ? lastId : ++nextId;
            last = face.mCvFaceRect;
        }
        if (faces.length == 0) last = null;
        return faces;
    }
}

package com.cv.faceapi;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cv SDK's video tracker (the mid FaceLibrary shadow runs its trackers on it too): each face keeps its
 * ID while its centre stays in its box of the last frame. At most the face limit, largest first, of the faces scoring
 * at least the threshold; between detections (every interval-th frame from the first or a reset) only faces already
 * tracked are followed. The roll is the one the given orientation gives a face in the frame.
 */
public class CvFaceTrack {
    /** Roll for orientations 0 up, 1 left, 2 down, 3 right (where the head's top points in the frame). */
    private static final float[] ROLLS = {0, 90, 180, -90};
    private int faceLimit = 1, interval = 1, frames;
    private float threshold;
    private final List<Rect> lastBoxes = new ArrayList<>();
    private final List<Integer> lastIds = new ArrayList<>();
    private int nextId;

    public CvFaceTrack(int config) {
    }

    public void setFaceLimit(int limit) {
        faceLimit = limit;
    }

    public int getFaceLimit() {
        return faceLimit;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setDetectInterval(int interval) {
        this.interval = interval;
    }

    public int getDetectInterval() {
        return interval;
    }

    /** Forgets the tracked faces: the next frame is a first one, and its faces get new IDs. */
    public synchronized void reset() {
        lastBoxes.clear();
        lastIds.clear();
        frames = 0;
    }

    /** data: an NV21 frame. */
    public CvFace[] track(byte[] data, int width, int height, int orientation) {
        return track(CvFaceLibrary.gray(data, 3, width, height, width), width, height, orientation);
    }

    public synchronized CvFace[] track(int[] gray, int width, int height, int orientation) {
        boolean detecting = frames++ % Math.max(1, interval) == 0;
        List<CvFace> faces = new ArrayList<>();
        List<Rect> boxes = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (CvFace face : CvFaceLibrary.detect(gray, width, height)) {
            if (faces.size() >= faceLimit || face.mScore < threshold) continue;
            int last = -1;
            for (int i = 0; i < lastBoxes.size() && last < 0; i++) {
                if (!ids.contains(lastIds.get(i)) && lastBoxes.get(i).contains(face.mCvFaceRect.centerX(), face.mCvFaceRect.centerY())) last = i;
            }
            if (last < 0 && !detecting) continue;
            face.ID = last >= 0 ? lastIds.get(last) : ++nextId;
            face.mRoll = ROLLS[orientation & 3];
            faces.add(face);
            boxes.add(new Rect(face.mCvFaceRect));
            ids.add(face.ID);
        }
        lastBoxes.clear();
        lastBoxes.addAll(boxes);
        lastIds.clear();
        lastIds.addAll(ids);
        return faces.toArray(new CvFace[0]);
    }
}

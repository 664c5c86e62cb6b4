package com.cv.faceapi;

/** Stand-in for the cv SDK's search result: hit count, DB indexes and scores, best first. */
public class CvFaceSearchResult {
    public int mLength;
    public int[] mIndexs;
    public float[] mScores;
}

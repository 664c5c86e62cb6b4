package com.brivilin.mipsfacesdk;

/**
 * The best matches of one search, best first: their ids and scores. Both arrays are null when
 * nothing was searched.
 */
public class mipsSearchResultNative {
    private int[] topIdxs;
    private float[] topScores;

    public mipsSearchResultNative(int[] topIdxs, float[] topScores) {
        this.topIdxs = topIdxs;
        this.topScores = topScores;
    }

    public int[] getTopIdxs() {
        return topIdxs;
    }

    public float[] getTopScores() {
        return topScores;
    }

    public int getResultLength() {
        return topIdxs == null ? 0 : topIdxs.length;
    }
}

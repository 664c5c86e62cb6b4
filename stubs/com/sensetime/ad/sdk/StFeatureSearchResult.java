package com.sensetime.ad.sdk;

// Stand-in for the missing vendor search result: the indexes and scores that StFaceVerify.searchFeature found.
public class StFeatureSearchResult {

    private final int[] indexes;
    private final float[] scores;

    public StFeatureSearchResult(int[] indexes, float[] scores) {
        this.indexes = indexes;
        this.scores = scores;
    }

    public int[] getIndexes() {
        return indexes;
    }

    public float[] getScores() {
        return scores;
    }

    public int getResultSize() {
        return indexes.length;
    }
}

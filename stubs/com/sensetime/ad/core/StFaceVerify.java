package com.sensetime.ad.core;

import com.sensetime.ad.sdk.StFeatureSearchResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StFaceFeature;
import com.sensetime.faceapi.StFaceSearch;

import java.util.Arrays;

// Stand-in for the missing vendor verifier: features, similarities and searches through
// com.sensetime.faceapi's StFaceVerify and StFaceSearch (whose stand-in takes a feature from the face
// box's pixels and a similarity from two features).
public class StFaceVerify {

    private final com.sensetime.faceapi.StFaceVerify verifier;
    private final StFaceSearch search;

    public StFaceVerify(String detectModel, String verifyModel) throws StFaceException {
        verifier = new com.sensetime.faceapi.StFaceVerify(verifyModel);
        search = new StFaceSearch(verifier);
    }

    public StFaceFeature getFeature(byte[] image, int format, int width, int height, StFace face) throws StFaceException {
        return verifier.getFeature(image, format, width, height, StFaceDetect.stride(format, width), face);
    }

    public float compareFeature(StFaceFeature a, StFaceFeature b) throws StFaceException {
        return verifier.compareFeature(a, b);
    }

    /** The topN most similar features of the list, best first, with 0-based indexes into the list. */
    public StFeatureSearchResult searchFeature(StFaceFeature query, StFaceFeature[] list, int topN) throws StFaceException {
        int[] indexes = new int[topN];
        float[] scores = new float[topN];
        int n = search.searchFaceFromList(list, query, topN, indexes, scores);
        int[] found = new int[n];
        for (int i = 0; i < n; i++) {
            found[i] = indexes[i] - 1;
        }
        return new StFeatureSearchResult(found, Arrays.copyOf(scores, n));
    }

    public void release() {
        verifier.release();
    }
}

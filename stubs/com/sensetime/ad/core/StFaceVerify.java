package com.sensetime.ad.core;

import com.sensetime.ad.sdk.StFeatureSearchResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StFaceFeature;

import java.nio.ByteBuffer;
import java.util.Arrays;

// Stand-in for the missing vendor verifier: a feature holds the face box's grey grid (StImagePixels) as
// float bytes; the similarity of two features is the cosine of their vectors.
public class StFaceVerify {

    public StFaceVerify(String detectModel, String verifyModel) throws StFaceException {
        if (detectModel == null || verifyModel == null) {
            throw new StFaceException(-1);
        }
    }

    public StFaceFeature getFeature(byte[] image, int format, int width, int height, StFace face) throws StFaceException {
        if (face == null) {
            throw new StFaceException(-1);
        }
        float[] f = StImagePixels.feature(image, format, width, height, face);
        ByteBuffer bytes = ByteBuffer.allocate(f.length * 4);
        bytes.asFloatBuffer().put(f);
        return StFaceFeature.createStFaceFeature(bytes.array());
    }

    public float compareFeature(StFaceFeature a, StFaceFeature b) throws StFaceException {
        if (a == null || b == null) {
            throw new StFaceException(-1);
        }
        float[] x = vector(a), y = vector(b);
        if (x.length != y.length) {
            throw new StFaceException(-1);
        }
        float dot = 0;
        for (int i = 0; i < x.length; i++) {
            dot += x[i] * y[i];
        }
        return dot;
    }

    /** The topN features of the list most similar to the query, best first; null entries are skipped. */
    public StFeatureSearchResult searchFeature(StFaceFeature query, StFaceFeature[] list, int topN) throws StFaceException {
        if (query == null || list == null) {
            throw new StFaceException(-1);
        }
        Integer[] order = new Integer[list.length];
        float[] scores = new float[list.length];
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                scores[i] = compareFeature(query, list[i]);
                order[n++] = i;
            }
        }
        Arrays.sort(order, 0, n, (i, j) -> Float.compare(scores[j], scores[i]));
        n = Math.min(n, topN);
        int[] indexes = new int[n];
        float[] best = new float[n];
        for (int k = 0; k < n; k++) {
            indexes[k] = order[k];
            best[k] = scores[order[k]];
        }
        return new StFeatureSearchResult(indexes, best);
    }

    private static float[] vector(StFaceFeature feature) throws StFaceException {
        byte[] bytes = feature.getByteFeature();
        float[] f = new float[bytes == null ? 0 : bytes.length / 4];
        if (bytes != null) {
            ByteBuffer.wrap(bytes).asFloatBuffer().get(f);
        }
        return f;
    }

    public void release() {
    }
}

/*
 * Forwards each call to one mipsFaceProNative instance, and a handle of 0 from it becomes a null
 * HandleResult handle. Detector and liveness-selector handles are made by createTracker,
 * resetLivenessSelector calls resetTracker, and every destroy method calls destroyTracker.
 * verifyGetFeature encodes a feature as Base64 of the float array's bytes, and the compare and
 * search calls trim their text and decode it the same way.
 */
package com.sensetime.senseid.facepro.jniwrapper.library;

// Stand-in for the vendor's face library (not available): it runs on the mipsFaceProNative stand-in and
// passes features as Base64 text. Licence and activation calls always refuse.

import com.brivilin.mipsfacesdk.mipsDetectResult;
import com.brivilin.mipsfacesdk.mipsDetectResults;
import com.brivilin.mipsfacesdk.mipsFaceProNative;
import com.brivilin.mipsfacesdk.mipsHandleResult;
import com.brivilin.mipsfacesdk.mipsSearchResultNative;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class FaceLibrary {
    public static final int LICENSE_REFUSED = -1;
    private final mipsFaceProNative proNative = new mipsFaceProNative();

    public int addLicense(String license) {
        return LICENSE_REFUSED;
    }

    public StringResult getActivationCode(String license) {
        return new StringResult(null);
    }

    public int activite(String activationCode) {
        return LICENSE_REFUSED;
    }

    public static String getErrorNameByCode(int code) {
        return code >= 0 ? "OK" : code == LICENSE_REFUSED ? "LICENSE_REFUSED" : "ERROR " + code;
    }

    private static HandleResult handle(mipsHandleResult result) {
        return new HandleResult(result.getHandle() == 0 ? null : result.getHandle());
    }

    public HandleResult createTracker(String model, int config) {
        return handle(proNative.createTracker(model, config));
    }

    public HandleResult createDetector(String model, int config) {
        return handle(proNative.createTracker(model, config));
    }

    public HandleResult createSingleliveness(String model, int config) {
        return handle(proNative.createSingleliveness(model, config));
    }

    public HandleResult createLivenessSelector(String model) {
        return handle(proNative.createTracker(model, 0));
    }

    public HandleResult verifyCreateHandle(String model) {
        return handle(proNative.verifyCreateHandle(model));
    }

    public void resetTracker(long handle) {
        proNative.resetTracker(handle);
    }

    public void resetLivenessSelector(long handle) {
        proNative.resetTracker(handle);
    }

    public void destroyTracker(long handle) {
        proNative.destroyTracker(handle);
    }

    public void destroyDetector(long handle) {
        proNative.destroyTracker(handle);
    }

    public void destroySingleliveness(long handle) {
        proNative.destroyTracker(handle);
    }

    public void destroyLivenessSelector(long handle) {
        proNative.destroyTracker(handle);
    }

    public void verifyDestroyHandle(long handle) {
        proNative.destroyTracker(handle);
    }

    public int trackSetDetectFaceCntLimit(long handle, int limit) {
        return proNative.setTrackConfig(handle, mipsFaceProNative.TRACK_CONFIG_MAX_FACE_NUM, limit);
    }

    public mipsDetectResults track(long handle, byte[] image, int format, int width, int height, int stride, int orientation) {
        return proNative.track(handle, image, format, width, height, stride, orientation);
    }

    public mipsDetectResults detect(long handle, byte[] image, int format, int width, int height, int stride, int orientation) {
        return proNative.detect_v(handle, 0, image, format, width, height, stride, orientation);
    }

    public FloatResult singlelivenessDetect(long handle, byte[] image, int format, int width, int height, int stride, int orientation, mipsDetectResult face) {
        return new FloatResult(proNative.singlelivenessDetect_v(handle, image, format, width, height, stride, orientation, face.getPointsArray(), face.getRect()));
    }

    /** Writes the score (as singlelivenessDetect's, below the callers' threshold is live) to score[0]; 0 on success, -1 when nothing was scored. */
    public int singleLivenessDetect(long handle, byte[] image, int format, int width, int height, int stride, int orientation, mipsDetectResult face, float[] score) {
        score[0] = singlelivenessDetect(handle, image, format, width, height, stride, orientation, face).getFloat();
        return score[0] > 0 ? 0 : -1;
    }

    /** The face's feature as Base64 text, null when none was read. */
    public StringResult verifyGetFeature(long handle, byte[] image, int format, int width, int height, int stride, mipsDetectResult face) {
        float[] feature = proNative.verifyGetFeature_v(handle, image, format, width, height, stride, face.getPointsArray(), face.getRect(), 0).getFeature();
        return new StringResult(feature == null ? null : Base64.getEncoder().encodeToString(mipsFaceProNative.floatArrayToByteArray(feature)));
    }

    private static float[] feature(String text) {
        return mipsFaceProNative.byteArrayToFloatArray(Base64.getDecoder().decode(text.trim()));
    }

    public FloatResult verifyCompareFeature(long handle, String feature1, String feature2) {
        return new FloatResult(proNative.verifyCompareFeature(handle, feature(feature1), feature(feature2)));
    }

    /** The topN of the list's first count features most like the feature, as 1-based positions. */
    public mipsSearchResultNative verifySearchFaceFromList(long handle, String[] list, int count, String feature, int topN, int featureLength) {
        List<float[]> features = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            features.add(feature(list[i]));
            positions.add(i + 1);
        }
        return proNative.search(feature(feature), features, positions, topN);
    }
}

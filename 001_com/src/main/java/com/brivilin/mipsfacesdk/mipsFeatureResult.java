package com.brivilin.mipsfacesdk;

/**
 * The feature the native library extracted from one face; null when it found no face to read.
 */
public class mipsFeatureResult {
    private float[] feature;

    public mipsFeatureResult(float[] feature) {
        this.feature = feature;
    }

    public float[] getFeature() {
        return feature;
    }
}

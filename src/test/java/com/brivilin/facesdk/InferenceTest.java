/*
 * Runs three inference wrappers on two-colour squares from TestAssets.halves, with models read
 * through the asset manager that TestAssets.app extends. Each wrapper is handed its pixels first
 * and then asked for a score or a feature, so the load call must come before predict or
 * getFeature. Swapping which half is black moves the liveness score from about 0.88 to about 0.12.
 * A feature is expected to match only an image with the same layout.
 */
package com.brivilin.facesdk;

import static com.brivilin.facesdk.TestAssets.halves;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InferenceTest {
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
    private final AssetManager assets = TestAssets.app().getAssets();

    @Test
    public void livenessGraphScoresTheFacePixels() {
        // The arguments are a graph asset path, an input side of 128 and 0.8. No assertion below
        // depends on the 0.8.
        mipsLivedetect detector = new mipsLivedetect("file:///android_asset/mn_v2_ori_128.pb", 128, 0.8f, assets);
        // A return of 0 means the pixels were loaded. A null bitmap returns -1 instead, as the
        // last assertion shows.
        assertEquals(0, detector.getPicturePixel(halves(128, BLACK, WHITE)));
        assertEquals(0.88f, detector.predict(), 0.01f);
        detector.getPicturePixel(halves(128, WHITE, BLACK));
        assertEquals(0.12f, detector.predict(), 0.01f);
        assertEquals(-1, detector.getPicturePixel(null));
    }

    @Test
    public void tfliteLivenessScoresTheFacePixels() {
        mipsLiveDetectTFLite detector = new mipsLiveDetectTFLite("mn_v2_128.tflite", 128, 0.8f, assets);
        detector.convertBitmapToByteBuffer(halves(128, BLACK, WHITE));
        assertEquals(0.88f, detector.predict(), 0.01f);
        detector.convertBitmapToByteBuffer(halves(128, WHITE, BLACK));
        assertEquals(0.12f, detector.predict(), 0.01f);
    }

    @Test
    public void featureOfAFaceImageMatchesItselfOnly() {
        mipsFaceFeatureInfrence inference = new mipsFaceFeatureInfrence("file:///android_asset/face_feature_160.pb", 160, assets);
        inference.getPicturePixel(halves(200, BLACK, WHITE));
        // The clone keeps the first vector intact even if the next getPicturePixel call rewrites
        // the array that getFeature hands back.
        float[] first = inference.getFeature().clone();
        assertEquals(128, first.length);
        inference.getPicturePixel(halves(90, BLACK, WHITE));
        // The same layout at 90 pixels instead of 200 gives a compare of 0. Compare therefore
        // works as a distance, and the swapped image lies above 1.
        assertEquals(0f, mipsFaceFeatureInfrence.compare(first, inference.getFeature()), 0.01f);
        inference.getPicturePixel(halves(200, WHITE, BLACK));
        assertTrue(mipsFaceFeatureInfrence.compare(first, inference.getFeature()) > 1f);
    }
}

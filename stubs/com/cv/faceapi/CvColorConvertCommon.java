package com.cv.faceapi;

import android.graphics.Bitmap;

/** Stand-in for the cv SDK's colour helper: a Bitmap's pixels as BGRA bytes. */
public class CvColorConvertCommon {
    public static void getBGRADataFromBitmap(Bitmap bitmap, byte[] out) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            out[i * 4] = (byte) pixels[i];
            out[i * 4 + 1] = (byte) (pixels[i] >> 8);
            out[i * 4 + 2] = (byte) (pixels[i] >> 16);
            out[i * 4 + 3] = (byte) (pixels[i] >> 24);
        }
    }
}

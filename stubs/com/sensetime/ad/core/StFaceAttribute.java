package com.sensetime.ad.core;

import com.sensetime.ad.sdk.StAttributeResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StRect;

// Stand-in for the missing vendor attribute model: attributes from the grey levels of the face box
// (brightness gives age and gender, contrast the smile, a dark upper or lower half glasses or a mask).
public class StFaceAttribute {

    public StFaceAttribute(String attributeModel, String detectModel) throws StFaceException {
        if (attributeModel == null || detectModel == null) {
            throw new StFaceException(-1);
        }
    }

    public StAttributeResult attribute(byte[] image, int format, int width, int height, StFace face) throws StFaceException {
        int[] g = StImagePixels.grey(image, format, width, height);
        StRect r = face.getFaceRect();
        int mid = (Math.max(0, r.top) + Math.min(height, r.bottom)) / 2;
        long upper = 0, lower = 0, square = 0, n = 0, nUpper = 0;
        for (int y = Math.max(0, r.top); y < Math.min(height, r.bottom); y++) {
            for (int x = Math.max(0, r.left); x < Math.min(width, r.right); x++) {
                int v = g[y * width + x];
                if (y < mid) {
                    upper += v;
                    nUpper++;
                } else {
                    lower += v;
                }
                square += v * v;
                n++;
            }
        }
        if (n == 0 || nUpper == 0 || nUpper == n) {
            throw new StFaceException(-1);
        }
        float mean = (upper + lower) / (float) n, up = upper / (float) nUpper, low = lower / (float) (n - nUpper);
        int smile = (int) Math.min(100, Math.sqrt(Math.max(0, square / (float) n - mean * mean)));
        return new StAttributeResult(10 + (int) (mean * 60 / 255), mean >= 128 ? 1 : 0, 1,
                up < low - 40 ? 1 : 0, smile, low < up - 40 ? 1 : 0, smile >= 50 ? 3 : 1);
    }

    public void release() {
    }
}

package com.sensetime.ad.core;

import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StRect;

// Stand-in helper for the missing vendor library: a face is the bounding box of the pixels whose grey
// level differs from the top-left (background) pixel; a feature is the 16x16 grid of grey means of that box.
final class StImagePixels {

    static final int GRID = 16;

    private StImagePixels() {
    }

    /** Grey level per pixel: the Y plane for NV21 (format 3), the mean of B, G, R for BGR888 (5). */
    static int[] grey(byte[] data, int format, int width, int height) throws StFaceException {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * (format == 5 ? 3 : 1)) {
            throw new StFaceException(-1);
        }
        int[] g = new int[width * height];
        for (int i = 0; i < g.length; i++) {
            g[i] = format == 5 ? ((data[3 * i] & 255) + (data[3 * i + 1] & 255) + (data[3 * i + 2] & 255)) / 3
                    : data[i] & 255;
        }
        return g;
    }

    /** The face of the image with the given id, or no face when every pixel matches the background. */
    static StFace[] faces(byte[] data, int format, int width, int height, int id) throws StFaceException {
        int[] g = grey(data, format, width, height);
        int left = width, top = height, right = -1, bottom = -1, differing = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(g[y * width + x] - g[0]) > 16) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                    differing++;
                }
            }
        }
        if (right < 0) {
            return new StFace[0];
        }
        // score: the share of the box that differs from the background; no pose is estimated
        float score = differing / (float) ((right - left) * (bottom - top));
        return new StFace[]{new StFace(new StRect(left, top, right, bottom), null, score, 0, 0, 0,
                (right - left) / 3f, id)};
    }

    /** Grey means of a GRID x GRID split of the face box, centred on their mean and of unit length. */
    static float[] feature(byte[] data, int format, int width, int height, StFace face) throws StFaceException {
        int[] g = grey(data, format, width, height);
        StRect r = face.getFaceRect();
        int left = Math.max(0, r.left), top = Math.max(0, r.top);
        int w = Math.min(width, r.right) - left, h = Math.min(height, r.bottom) - top;
        if (w <= 0 || h <= 0) {
            throw new StFaceException(-1);
        }
        float[] f = new float[GRID * GRID];
        float mean = 0;
        for (int i = 0; i < f.length; i++) {
            int x0 = left + (i % GRID) * w / GRID, x1 = Math.max(x0 + 1, left + (i % GRID + 1) * w / GRID);
            int y0 = top + (i / GRID) * h / GRID, y1 = Math.max(y0 + 1, top + (i / GRID + 1) * h / GRID);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    f[i] += g[Math.min(y, height - 1) * width + Math.min(x, width - 1)];
                }
            }
            f[i] /= (x1 - x0) * (y1 - y0);
            mean += f[i] / f.length;
        }
        float norm = 0;
        for (int i = 0; i < f.length; i++) {
            f[i] -= mean;
            norm += f[i] * f[i];
        }
        for (int i = 0; i < f.length; i++) {
            f[i] = norm > 0 ? f[i] / (float) Math.sqrt(norm) : 0;
        }
        return f;
    }
}

package com.brivilin.mipsfacesdk;

// Stand-in for the binding to the native face library, which is not available. A face is the bounding
// box of a run of columns whose pixels differ from the background colour (the top-left pixel); the
// feature is a 16x16 grid of the face's brightness, compared by cosine. The licence start refuses.

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class mipsFaceProNative {
    public static final int SDK_VERSION = 2;
    public static final int TRACK_CONFIG_MIN_FACE_SIZE = 1;
    public static final int TRACK_CONFIG_MAX_FACE_NUM = 2;
    private static final int GRID = 16;
    private static final int POINT_COUNT = 106;
    private static final int DIFF = 24;

    private long nextHandle = 1;
    private int nextTrackId = 1;
    // per handle: {min face size, max face count, track period}
    private final Map<Long, int[]> configs = new HashMap<>();
    private final Map<Long, List<mipsDetectResult>> lastFaces = new HashMap<>();
    private final List<Map<Integer, float[]>> faceDB = new ArrayList<>();

    public int NativeInit_v(Context context, String licenseName, String dir) {
        return -1;
    }

    public static boolean isSupportDuallivess() {
        return true;
    }

    public static boolean isSupportNv21ToJpeg() {
        return false;
    }

    public static int getFeatureLen() {
        return GRID * GRID;
    }

    public static float[] byteArrayToFloatArray(byte[] bytes) {
        float[] values = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return values;
    }

    public static byte[] floatArrayToByteArray(float[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(values);
        return buffer.array();
    }

    private synchronized mipsHandleResult newHandle(int handles) {
        long handle = nextHandle++;
        long handle2 = handles == 2 ? nextHandle++ : 0;
        configs.put(handle, new int[]{0, Integer.MAX_VALUE, 1});
        return new mipsHandleResult(handle, handle2, 0);
    }

    public mipsHandleResult createTracker(String model, int config) {
        return newHandle(1);
    }

    public mipsHandleResult createAttribute(String model, int config) {
        return newHandle(1);
    }

    public mipsHandleResult createSingleliveness(String model, int config) {
        return newHandle(1);
    }

    public mipsHandleResult createDualliveness(String model, int config) {
        return newHandle(1);
    }

    public mipsHandleResult verifyCreateHandle(String model) {
        return newHandle(2);
    }

    public mipsHandleResult detectCreateHandle(String trackModel, String alignModel) {
        return newHandle(2);
    }

    public synchronized void destroyTracker(long handle) {
        configs.remove(handle);
        lastFaces.remove(handle);
    }

    public void destroyAttribute(long handle) {
        destroyTracker(handle);
    }

    public void destroySingleliveness(long handle) {
        destroyTracker(handle);
    }

    public void destroyDualliveness(long handle) {
        destroyTracker(handle);
    }

    public void destroyDetector(long handle) {
        destroyTracker(handle);
    }

    public void verifyDestroyHandle(long handle, long compareHandle) {
        destroyTracker(handle);
    }

    public synchronized int setTrackConfig(long handle, int key, int value) {
        int[] config = configs.get(handle);
        if (config == null || (key != TRACK_CONFIG_MIN_FACE_SIZE && key != TRACK_CONFIG_MAX_FACE_NUM)) {
            return -1;
        }
        config[key - 1] = value;
        return 0;
    }

    public synchronized int setTrackPeriod(long handle, int period) {
        int[] config = configs.get(handle);
        if (config == null) {
            return -1;
        }
        config[2] = period;
        return 0;
    }

    /** Forgets the faces seen so far, so the next frame gives new track ids. */
    public synchronized void resetTracker(long handle) {
        lastFaces.remove(handle);
    }

    /** Faces of a frame; a face that overlaps one of the handle's last frame keeps its id. */
    public synchronized mipsDetectResults track(long handle, byte[] image, int format, int width, int height, int stride, int orientation) {
        int[] config = configs.get(handle);
        if (config == null || image == null || width <= 0 || height <= 0) {
            return new mipsDetectResults(new ArrayList<mipsDetectResult>());
        }
        Pixels pixels = new Pixels(image, format, width, height, stride);
        List<mipsDetectResult> last = lastFaces.get(handle);
        List<mipsDetectResult> faces = new ArrayList<>();
        for (Rect box : pixels.faceBoxes()) {
            if (box.width() < config[0]) {
                continue;
            }
            int id = 0;
            for (int i = 0; last != null && i < last.size() && id == 0; i++) {
                if (Rect.intersects(last.get(i).getRect(), box)) {
                    id = last.get(i).getId();
                }
            }
            faces.add(pixels.describe(id == 0 ? nextTrackId++ : id, box));
        }
        faces.sort((a, b) -> b.getRect().width() * b.getRect().height() - a.getRect().width() * a.getRect().height());
        if (faces.size() > config[1]) {
            faces = new ArrayList<>(faces.subList(0, config[1]));
        }
        lastFaces.put(handle, new ArrayList<>(faces));
        return new mipsDetectResults(faces);
    }

    /** Faces of a still image: a fresh track every time. */
    public mipsDetectResults detect_v(long handle, long alignHandle, byte[] image, int format, int width, int height, int stride, int orientation) {
        resetTracker(handle);
        return track(handle, image, format, width, height, stride, orientation);
    }

    public mipsFeatureResult verifyGetFeature_v(long handle, byte[] image, int format, int width, int height, int stride, List<PointF> points, Rect rect, int mode) {
        if (!configs.containsKey(handle) || image == null || rect == null) {
            return new mipsFeatureResult(null);
        }
        return new mipsFeatureResult(new Pixels(image, format, width, height, stride).feature(rect));
    }

    /** Cosine of the two features, 0 when they point apart. */
    public float verifyCompareFeature(long compareHandle, float[] feature1, float[] feature2) {
        if (feature1 == null || feature2 == null || feature1.length != feature2.length) {
            return 0;
        }
        double dot = 0, norm1 = 0, norm2 = 0;
        for (int i = 0; i < feature1.length; i++) {
            dot += feature1[i] * feature2[i];
            norm1 += feature1[i] * feature1[i];
            norm2 += feature2[i] * feature2[i];
        }
        if (norm1 == 0 || norm2 == 0) {
            return 0;
        }
        return (float) Math.max(0, dot / Math.sqrt(norm1 * norm2));
    }

    /**
     * Hackness of the face, in its callers' sense (below their threshold is live): 1 for a flat,
     * print-like face, falling with the spread of its brightness to 0.01 for a textured one; 0 when
     * nothing was scored.
     */
    public float singlelivenessDetect_v(long handle, byte[] image, int format, int width, int height, int stride, int mode, List<PointF> points, Rect rect) {
        if (!configs.containsKey(handle) || image == null || rect == null) {
            return 0;
        }
        return 1 - 0.99f * new Pixels(image, format, width, height, stride).contrast(rect);
    }

    /**
     * Hackness in its callers' sense (below their threshold is live): the share of the infrared face
     * area that does not differ from the infrared background, so a face that shows in the infrared
     * frame scores low and one that does not (or no infrared face) scores 1.
     */
    public float duallivenessDetect(long handle, byte[] rgbImage, byte[] irImage, int format, int width, int height, int stride, int mode, List<PointF> rgbPoints, List<PointF> irPoints) {
        if (!configs.containsKey(handle) || rgbImage == null || irImage == null || irPoints == null || irPoints.isEmpty()) {
            return 1;
        }
        return 1 - new Pixels(irImage, format, width, height, stride).fill(boxOf(irPoints));
    }

    /** Attribute codes read from the brightness of the face's bands (forehead, eyes, mouth). */
    public mipsAttributeResult attributeDetect(long handle, byte[] image, int format, int width, int height, int stride, List<PointF> points, int mode) {
        mipsAttributeResult result = new mipsAttributeResult();
        if (!configs.containsKey(handle) || image == null || points == null || points.isEmpty()) {
            result.mResultCode = -1;
            return result;
        }
        Pixels pixels = new Pixels(image, format, width, height, stride);
        Rect box = boxOf(points);
        int h = box.height();
        float top = pixels.mean(new Rect(box.left, box.top, box.right, box.top + h / 3));
        float eyes = pixels.mean(new Rect(box.left, box.top + h / 3, box.right, box.top + h / 2));
        float mouth = pixels.mean(new Rect(box.left, box.top + 2 * h / 3, box.right, box.bottom));
        float all = pixels.mean(box);
        result.age = 10 + Math.round(all * 60 / 255);
        result.age_lower_limit = result.age - 5;
        result.age_up_limit = result.age + 5;
        result.gender = top < mouth ? 1 : 0;
        result.glasses = eyes < all - 2 * DIFF ? 2 : eyes < all - DIFF ? 1 : 0;
        result.mask = Math.abs(mouth - top) > 2 * DIFF ? 1 : 0;
        result.beard = mouth < all - DIFF ? 1 : 0;
        result.expression = mouth > all + DIFF ? 1 : 3;
        return result;
    }

    public synchronized int mallocFaceDB(int groups) {
        faceDB.clear();
        for (int i = 0; i < groups; i++) {
            faceDB.add(new LinkedHashMap<Integer, float[]>());
        }
        return 0;
    }

    private Map<Integer, float[]> group(int group) {
        while (faceDB.size() <= group) {
            faceDB.add(new LinkedHashMap<Integer, float[]>());
        }
        return faceDB.get(group);
    }

    public synchronized int initFaceDB(List<float[]> features, int[] userIds, int count, int featureLen, int capacity, int group) {
        Map<Integer, float[]> members = group(group);
        members.clear();
        for (int i = 0; i < count; i++) {
            members.put(userIds[i], features.get(i));
        }
        return 0;
    }

    public synchronized int addOneFeatureToDB(float[] feature, int userId, int group) {
        group(group).put(userId, feature);
        return 0;
    }

    public synchronized int deleteOneFeatureFrDB(int userId, int group) {
        return group(group).remove(userId) == null ? -1 : 0;
    }

    /** The topN user ids of the group most like the feature, best first. */
    public synchronized mipsSearchResultNative verifySearchFaceFromDB(long compareHandle, float[] feature, int topN, int featureLen, int group) {
        List<Integer> ids = new ArrayList<>(group(group).keySet());
        List<float[]> features = new ArrayList<>(group(group).values());
        return search(feature, features, ids, topN);
    }

    /** The topN of ids whose features are most like the feature, best first; null arrays when there are none. */
    public mipsSearchResultNative search(float[] feature, List<float[]> features, List<Integer> ids, int topN) {
        List<float[]> scored = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            scored.add(new float[]{ids.get(i), verifyCompareFeature(0, feature, features.get(i))});
        }
        scored.sort((a, b) -> Float.compare(b[1], a[1]));
        int n = Math.min(Math.max(topN, 1), scored.size());
        if (n == 0) {
            return new mipsSearchResultNative(null, null);
        }
        int[] topIds = new int[n];
        float[] topScores = new float[n];
        for (int i = 0; i < n; i++) {
            topIds[i] = (int) scored.get(i)[0];
            topScores[i] = scored.get(i)[1];
        }
        return new mipsSearchResultNative(topIds, topScores);
    }

    /** The face box that the landmarks of describe() outline. */
    static Rect boxOf(List<PointF> points) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (PointF p : points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    /** Brightness of an NV21/grey frame (its Y plane) or a BGR image (format 5). */
    static class Pixels {
        final byte[] data;
        final int width, height, stride, step;

        Pixels(byte[] data, int format, int width, int height, int stride) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.step = format == 5 ? 3 : 1;
            this.stride = Math.max(stride, width * step);
        }

        int at(int x, int y) {
            int i = y * stride + x * step;
            if (step == 1) {
                return data[i] & 0xff;
            }
            return ((data[i] & 0xff) + (data[i + 1] & 0xff) + (data[i + 2] & 0xff)) / 3;
        }

        boolean face(int x, int y) {
            return Math.abs(at(x, y) - at(0, 0)) > DIFF;
        }

        /** One box per run of columns holding face pixels, from the first to the last such row. */
        List<Rect> faceBoxes() {
            List<Rect> boxes = new ArrayList<>();
            int start = -1, top = height, bottom = -1;
            for (int x = 0; x <= width; x++) {
                int columnTop = height, columnBottom = -1;
                for (int y = 0; x < width && y < height; y++) {
                    if (face(x, y)) {
                        columnTop = Math.min(columnTop, y);
                        columnBottom = y;
                    }
                }
                if (columnBottom >= 0) {
                    start = start < 0 ? x : start;
                    top = Math.min(top, columnTop);
                    bottom = Math.max(bottom, columnBottom);
                } else if (start >= 0) {
                    boxes.add(new Rect(start, top, x, bottom + 1));
                    start = -1;
                    top = height;
                    bottom = -1;
                }
            }
            return boxes;
        }

        /** Score = share of face pixels in the box; yaw, pitch from their left/right and top/bottom balance; roll from their tilt. */
        mipsDetectResult describe(int id, Rect box) {
            double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
            for (int y = box.top; y < box.bottom; y++) {
                for (int x = box.left; x < box.right; x++) {
                    if (face(x, y)) {
                        n++;
                        sx += x;
                        sy += y;
                        sxx += (double) x * x;
                        syy += (double) y * y;
                        sxy += (double) x * y;
                    }
                }
            }
            double cx = sx / n, cy = sy / n;
            double mxx = sxx / n - cx * cx, myy = syy / n - cy * cy, mxy = sxy / n - cx * cy;
            float yaw = (float) (90 * (cx + 0.5 - box.exactCenterX()) / box.width());
            float pitch = (float) (90 * (cy + 0.5 - box.exactCenterY()) / box.height());
            float roll = (float) Math.toDegrees(0.5 * Math.atan2(2 * mxy, Math.abs(myy - mxx)));
            List<PointF> points = new ArrayList<>();
            for (int i = 0; i < POINT_COUNT; i++) {
                double angle = 2 * Math.PI * i / POINT_COUNT;
                points.add(new PointF((float) (box.exactCenterX() + Math.cos(angle) * box.width() / 2),
                        (float) (box.exactCenterY() + Math.sin(angle) * box.height() / 2)));
            }
            return new mipsDetectResult(id, box, points, (float) (n / (box.width() * box.height())),
                    yaw, pitch, roll, box.width() * 0.4f);
        }

        /** The part of the box inside the image; empty when none is. */
        Rect clip(Rect box) {
            Rect inside = new Rect(box);
            return inside.intersect(0, 0, width, height) ? inside : new Rect();
        }

        float mean(Rect box) {
            Rect r = clip(box);
            long sum = 0;
            for (int y = r.top; y < r.bottom; y++) {
                for (int x = r.left; x < r.right; x++) {
                    sum += at(x, y);
                }
            }
            return r.isEmpty() ? 0 : (float) sum / (r.width() * r.height());
        }

        float fill(Rect box) {
            Rect r = clip(box);
            int n = 0;
            for (int y = r.top; y < r.bottom; y++) {
                for (int x = r.left; x < r.right; x++) {
                    n += face(x, y) ? 1 : 0;
                }
            }
            return r.isEmpty() ? 0 : (float) n / (r.width() * r.height());
        }

        float contrast(Rect box) {
            Rect r = clip(box);
            float mean = mean(r);
            double sum = 0;
            for (int y = r.top; y < r.bottom; y++) {
                for (int x = r.left; x < r.right; x++) {
                    sum += (at(x, y) - mean) * (at(x, y) - mean);
                }
            }
            return r.isEmpty() ? 0 : (float) Math.min(1, Math.sqrt(sum / (r.width() * r.height())) / 64);
        }

        /** The box's mean brightness on a GRID x GRID raster, less its mean, unit length; null for an empty box. */
        float[] feature(Rect box) {
            Rect r = clip(box);
            if (r.width() < GRID || r.height() < GRID) {
                return null;
            }
            float[] feature = new float[GRID * GRID];
            float mean = mean(r);
            double norm = 0;
            for (int i = 0; i < feature.length; i++) {
                int x = r.left + r.width() * (i % GRID) / GRID, y = r.top + r.height() * (i / GRID) / GRID;
                feature[i] = mean(new Rect(x, y, r.left + r.width() * (i % GRID + 1) / GRID,
                        r.top + r.height() * (i / GRID + 1) / GRID)) - mean;
                norm += feature[i] * feature[i];
            }
            for (int i = 0; i < feature.length && norm > 0; i++) {
                feature[i] /= (float) Math.sqrt(norm);
            }
            return feature;
        }
    }
}

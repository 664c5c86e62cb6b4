/*
 * Under Robolectric, the @Implementation methods here replace the matching static methods of
 * StFaceLibrary. Each create call stores a Handle under a new id, and the other calls look that id
 * up and check its kind, setting INVALID_HANDLE when it is missing or of another kind. Features
 * are float vectors kept in a static map, and the map key is written into the feature's
 * mNativeFeature field by reflection. One counter, lastId, numbers both handles and features, and
 * all of this state is static, so it is shared by every handle in the process until a destroy or
 * release call removes an entry.
 */
package com.sensetime.faceapi;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the missing native library behind StFaceLibrary (Robolectric shadow). A "face" is each
 * 4-connected region of pixels whose colour differs from the top-left pixel (sum of |dR|+|dG|+|dB| > 48;
 * YUV/gray: Y only), at least 8x8 px, filling its box at least to the detect threshold (default 0.5): a
 * filled rectangle on a plain background is one face. Detected faces have id 0; tracked faces keep their
 * id while their boxes overlap from frame to frame.
 */
@Implements(StFaceLibrary.class)
public class ShadowStFaceLibrary {
    private static final int GRID = 8;
    private static final int MAGIC = 0x53544646;
    private static final float CLUSTER_SIMILARITY = 0.9f;
    private static final Map<Long, Handle> HANDLES = new HashMap<>();
    private static final Map<Long, float[]> FEATURES = new HashMap<>();
    private static long lastId;

    /** One created instance; kind is the name of the create call. */
    private static class Handle {
        final String kind;
        final int config;
        float threshold = 0.5f;
        int trackLimit = Integer.MAX_VALUE;
        int nextTrackId = 1;
        List<StFace> previous = new ArrayList<>();

        Handle(String kind, int config) {
            this.kind = kind;
            this.config = config;
        }
    }

    /** Pixels as 0xRRGGBB, row-major, with the image size. */
    private static class Image {
        final int[] rgb;
        final int width;
        final int height;

        Image(int[] rgb, int width, int height) {
            this.rgb = rgb;
            this.width = width;
            this.height = height;
        }
    }

    // ---------------------------------------------------------------- licence: always refused

    @Implementation
    protected static String getActivationCode(String license, int[] resultCode) {
        resultCode[0] = StResult.LICENSE_REFUSED;
        return null;
    }

    @Implementation
    protected static int activate(String activeCode) {
        return StResult.LICENSE_REFUSED;
    }

    @Implementation
    protected static int initLicense(String license) {
        return StResult.LICENSE_REFUSED;
    }

    // ---------------------------------------------------------------- handles

    private static synchronized long create(String kind, int config, int[] resultCode) {
        HANDLES.put(++lastId, new Handle(kind, config));
        resultCode[0] = StResult.OK;
        return lastId;
    }

    private static synchronized Handle handle(long id, String kind, int[] resultCode) {
        Handle h = HANDLES.get(id);
        if (h == null || !h.kind.equals(kind)) {
            resultCode[0] = StResult.INVALID_HANDLE;
            return null;
        }
        resultCode[0] = StResult.OK;
        return h;
    }

    private static synchronized void destroy(long id) {
        HANDLES.remove(id);
    }

    @Implementation
    protected static long stFaceCreateDetector(String model, int config, int[] resultCode) {
        return create("detect", config, resultCode);
    }

    @Implementation
    protected static void stFaceDestroyDetector(long handle) {
        destroy(handle);
    }

    @Implementation
    protected static float getDetectThreshold(long handle, int[] resultCode) {
        Handle h = handle(handle, "detect", resultCode);
        return h == null ? 0 : h.threshold;
    }

    @Implementation
    protected static void setDetectThreshold(long handle, float threshold, int[] resultCode) {
        Handle h = handle(handle, "detect", resultCode);
        if (h != null && (threshold < 0 || threshold > 1)) {
            resultCode[0] = StResult.INVALID_ARGUMENT;
        } else if (h != null) {
            h.threshold = threshold;
        }
    }

    @Implementation
    protected static long stFaceCreateTrack(String model, int config, int[] resultCode) {
        return create("track", config, resultCode);
    }

    @Implementation
    protected static void stFaceDestroyTrack(long handle) {
        destroy(handle);
    }

    @Implementation
    protected static int setTrackCountLimit(long handle, int maxTrackCount, int[] resultCode) {
        Handle h = handle(handle, "track", resultCode);
        if (h == null || maxTrackCount < 1) {
            resultCode[0] = h == null ? StResult.INVALID_HANDLE : StResult.INVALID_ARGUMENT;
            return 0;
        }
        return h.trackLimit = maxTrackCount;
    }

    @Implementation
    protected static long stFaceCreateVerify(String model, int[] resultCode) {
        return create("verify", 0, resultCode);
    }

    @Implementation
    protected static long stFaceCreateMultiVerify(long handle, int[] resultCode) {
        return handle(handle, "verify", resultCode) == null ? 0 : create("verify", 0, resultCode);
    }

    @Implementation
    protected static void stFaceDestroyVerify(long handle) {
        destroy(handle);
    }

    @Implementation
    protected static long stFaceCreateAttribute(String model, int[] resultCode) {
        return create("attribute", 0, resultCode);
    }

    @Implementation
    protected static void stFaceDestroyAttribute(long handle) {
        destroy(handle);
    }

    @Implementation
    protected static long stFaceCreateClustering(String config, int[] resultCode) {
        return create("cluster", 0, resultCode);
    }

    @Implementation
    protected static void stFaceDestroyClustering(long handle) {
        destroy(handle);
    }

    @Implementation
    protected static long stFaceCreateDeWatermark(String modelPath, int[] resultCode) {
        return create("dewatermark", 0, resultCode);
    }

    @Implementation
    protected static void stFaceDestroyDeWatermark(long handle) {
        destroy(handle);
    }

    // ---------------------------------------------------------------- images

    /** Bytes per pixel of the first plane, 0 for an unknown format. */
    private static int bytesPerPixel(int format) {
        return format == StImageFormat.ST_PIX_FMT_BGRA8888 || format == StImageFormat.ST_PIX_FMT_RGBA8888 ? 4
                : format == StImageFormat.ST_PIX_FMT_BGR888 || format == StImageFormat.ST_PIX_FMT_RGB888 ? 3
                : format >= 0 && format <= StImageFormat.ST_PIX_FMT_NV21 ? 1 : 0;
    }

    /** Reads a byte image; YUV and gray formats are read from their Y plane only. Null if it doesn't fit. */
    private static Image image(byte[] data, int format, int width, int height, int stride) {
        int bytes = bytesPerPixel(format);
        if (data == null || bytes == 0 || width <= 0 || height <= 0 || stride < width * bytes
                || data.length < stride * (height - 1) + width * bytes) {
            return null;
        }
        boolean bgr = format == StImageFormat.ST_PIX_FMT_BGRA8888 || format == StImageFormat.ST_PIX_FMT_BGR888;
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * stride + x * bytes;
                int c0 = data[p] & 0xFF;
                if (bytes == 1) {
                    rgb[y * width + x] = c0 << 16 | c0 << 8 | c0;
                } else {
                    int c2 = data[p + 2] & 0xFF;
                    rgb[y * width + x] = (bgr ? c2 << 16 | c0 : c0 << 16 | c2) | (data[p + 1] & 0xFF) << 8;
                }
            }
        }
        return new Image(rgb, width, height);
    }

    private static Image image(Object bitmap) {
        if (!(bitmap instanceof Bitmap)) {
            return null;
        }
        Bitmap b = (Bitmap) bitmap;
        int[] argb = new int[b.getWidth() * b.getHeight()];
        b.getPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; i < argb.length; i++) {
            argb[i] &= 0xFFFFFF;
        }
        return new Image(argb, b.getWidth(), b.getHeight());
    }

    private static int difference(int a, int b) {
        return Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    /** The faces of an image, largest first: regions that differ from the top-left pixel. */
    private static List<StFace> findFaces(Image img, float threshold, int config) {
        int w = img.width;
        boolean[] seen = new boolean[img.rgb.length];
        int[] stack = new int[img.rgb.length];
        List<StFace> faces = new ArrayList<>();
        for (int start = 0; start < img.rgb.length; start++) {
            if (seen[start] || difference(img.rgb[start], img.rgb[0]) <= 48) {
                continue;
            }
            int sp = 0, count = 0, left = w, right = 0, upper = img.height, lower = 0;
            long sumX = 0, sumY = 0;
            seen[start] = true;
            stack[sp++] = start;
            while (sp > 0) {
                int p = stack[--sp], x = p % w, y = p / w;
                count++;
                sumX += x;
                sumY += y;
                left = Math.min(left, x);
                right = Math.max(right, x + 1);
                upper = Math.min(upper, y);
                lower = Math.max(lower, y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w};
                for (int q : next) {
                    if (q >= 0 && q < seen.length && !seen[q] && difference(img.rgb[q], img.rgb[0]) > 48) {
                        seen[q] = true;
                        stack[sp++] = q;
                    }
                }
            }
            int bw = right - left, bh = lower - upper;
            float fill = count / (float) (bw * bh);
            if (bw < GRID || bh < GRID || fill < threshold) {
                continue;
            }
            // Yaw and pitch follow how far the region's centre of mass sits from its box centre.
            float yaw = 90f * ((float) sumX / count + 0.5f - (left + right) / 2f) / bw;
            float pitch = 90f * ((float) sumY / count + 0.5f - (upper + lower) / 2f) / bh;
            faces.add(new StFace(new StRect(left, upper, right, lower), landmarks(left, upper, bw, bh, config),
                    fill, yaw, pitch, 0, bw * 0.4f, 0));
        }
        faces.sort((a, b) -> Float.compare(area(b.getFaceRect()), area(a.getFaceRect())));
        return faces;
    }

    private static float area(StRect r) {
        return (float) (r.right - r.left) * (r.bottom - r.top);
    }

    /** 21 or 106 points (as the config asks) spread in rows of 11 over the box, else none. */
    private static StPointF[] landmarks(int left, int top, int width, int height, int config) {
        int n = (config & StFaceConfig.ST_DETECT_ENABLE_ALIGN_106) != 0 ? 106
                : (config & StFaceConfig.ST_DETECT_ENABLE_ALIGN_21) != 0 ? 21 : 0;
        if (n == 0) {
            return null;
        }
        StPointF[] points = new StPointF[n];
        int rows = (n + 10) / 11;
        for (int i = 0; i < n; i++) {
            points[i] = new StPointF(left + (i % 11 + 0.5f) * width / 11, top + (i / 11 + 0.5f) * height / rows);
        }
        return points;
    }

    private static StFace[] detect(long handle, Image img, int[] resultCode) {
        Handle h = handle(handle, "detect", resultCode);
        if (h == null || img == null) {
            resultCode[0] = h == null ? StResult.INVALID_HANDLE : StResult.INVALID_ARGUMENT;
            return null;
        }
        return findFaces(img, h.threshold, h.config).toArray(new StFace[0]);
    }

    /** Faces up to the limit; a face overlapping one of the previous frame keeps its id. */
    private static StFace[] track(long handle, Image img, int[] resultCode) {
        Handle h = handle(handle, "track", resultCode);
        if (h == null || img == null) {
            resultCode[0] = h == null ? StResult.INVALID_HANDLE : StResult.INVALID_ARGUMENT;
            return null;
        }
        List<StFace> found = findFaces(img, h.threshold, h.config);
        List<StFace> tracked = new ArrayList<>();
        for (StFace f : found.subList(0, Math.min(found.size(), h.trackLimit))) {
            int id = 0;
            for (StFace p : h.previous) {
                if (overlaps(p.getFaceRect(), f.getFaceRect()) && id == 0) {
                    id = p.getId();
                }
            }
            tracked.add(new StFace(f.getFaceRect(), f.getPointsArray(), f.getScore(), f.getYaw(), f.getPitch(),
                    f.getRoll(), f.getEyeDist(), id != 0 ? id : h.nextTrackId++));
        }
        h.previous = tracked;
        return tracked.toArray(new StFace[0]);
    }

    private static boolean overlaps(StRect a, StRect b) {
        return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom;
    }

    @Implementation
    protected static StFace[] stFaceDetectBytes(long handle, byte[] imageData, int pixelFormat, int width,
                                                int height, int stride, int config, int[] resultCode) {
        return detect(handle, image(imageData, pixelFormat, width, height, stride), resultCode);
    }

    @Implementation
    protected static StFace[] stFaceDetect(long handle, Object cvBitmap, int config, int[] resultCode) {
        return detect(handle, image(cvBitmap), resultCode);
    }

    @Implementation
    protected static StFace[] stFaceTrackBytes(long handle, byte[] imageData, int pixelFormat, int width,
                                               int height, int stride, int config, int[] resultCode) {
        return track(handle, image(imageData, pixelFormat, width, height, stride), resultCode);
    }

    @Implementation
    protected static StFace[] stFaceTrack(long handle, Object cvBitmap, int config, int[] resultCode) {
        return track(handle, image(cvBitmap), resultCode);
    }

    // ---------------------------------------------------------------- features

    /** Mean R, G, B (0..1) of each cell of an 8x8 grid over the face box, clipped to the image. */
    private static float[] describe(Image img, StFace face) {
        StRect r = face == null ? null : face.getFaceRect();
        if (img == null || r == null) {
            return null;
        }
        int left = Math.max(0, r.left), top = Math.max(0, r.top);
        int right = Math.min(img.width, r.right), bottom = Math.min(img.height, r.bottom);
        if (right - left < GRID || bottom - top < GRID) {
            return null;
        }
        float[] cells = new float[GRID * GRID * 3];
        int[] counts = new int[GRID * GRID];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int cell = (y - top) * GRID / (bottom - top) * GRID + (x - left) * GRID / (right - left);
                int c = img.rgb[y * img.width + x];
                cells[cell * 3] += c >> 16 & 0xFF;
                cells[cell * 3 + 1] += c >> 8 & 0xFF;
                cells[cell * 3 + 2] += c & 0xFF;
                counts[cell]++;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= 255f * counts[i / 3];
        }
        return cells;
    }

    private static synchronized StFaceFeature store(float[] vector) {
        StFaceFeature feature = new StFaceFeature();
        FEATURES.put(++lastId, vector);
        setNative(feature, lastId);
        return feature;
    }

    private static void setNative(StFaceFeature feature, long id) {
        try {
            Field f = StFaceFeature.class.getDeclaredField("mNativeFeature");
            f.setAccessible(true);
            f.setLong(feature, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized float[] vector(StFaceFeature feature) {
        return feature == null ? null : FEATURES.get(feature.getNativeFeature());
    }

    private static StFaceFeature feature(long handle, Image img, StFace face, int[] resultCode) {
        float[] vector = describe(img, face);
        if (handle(handle, "verify", resultCode) != null && vector == null) {
            resultCode[0] = StResult.INVALID_ARGUMENT;
        }
        return resultCode[0] == StResult.OK ? store(vector) : null;
    }

    /** 1 minus the mean absolute difference of two vectors: 1 for the same pixels, lower the more they differ. */
    private static float similarity(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return 1 - sum / a.length;
    }

    @Implementation
    protected static StFaceFeature stFaceGetFeatureBytes(long handle, byte[] imageData, int pixelFormat, int width,
                                                         int height, int stride, StFace detect, int[] resultCode) {
        return feature(handle, image(imageData, pixelFormat, width, height, stride), detect, resultCode);
    }

    @Implementation
    protected static StFaceFeature stFaceGetFeature(long handle, Object image, StFace detect, int[] resultCode) {
        return feature(handle, image(image), detect, resultCode);
    }

    @Implementation
    protected static float stFaceCompareFaceFeature(long handle, StFaceFeature vectorLeft, StFaceFeature vectorRight,
                                                    int[] resultCode) {
        float[] a = vector(vectorLeft), b = vector(vectorRight);
        if (handle(handle, "verify", resultCode) != null && (a == null || b == null)) {
            resultCode[0] = StResult.INVALID_ARGUMENT;
        }
        return resultCode[0] == StResult.OK ? similarity(a, b) : 0;
    }

    @Implementation
    protected static byte[] stFaceSerializeFeature(StFaceFeature faceFeature, int[] resultCode) {
        float[] v = vector(faceFeature);
        if (v == null) {
            resultCode[0] = StResult.INVALID_ARGUMENT;
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * v.length).putInt(MAGIC).putInt(v.length);
        for (float f : v) {
            buffer.putFloat(f);
        }
        resultCode[0] = StResult.OK;
        return buffer.array();
    }

    /** Bytes that are not a serialised feature leave the feature empty (native 0). */
    @Implementation
    protected static void stFaceDeserializeFeature(byte[] imageData, StFaceFeature faceFeature) {
        ByteBuffer buffer = ByteBuffer.wrap(imageData);
        float[] v = new float[GRID * GRID * 3];
        if (imageData.length != 8 + 4 * v.length || buffer.getInt() != MAGIC || buffer.getInt() != v.length) {
            return;
        }
        for (int i = 0; i < v.length; i++) {
            v[i] = buffer.getFloat();
        }
        synchronized (ShadowStFaceLibrary.class) {
            FEATURES.put(++lastId, v);
            setNative(faceFeature, lastId);
        }
    }

    @Implementation
    protected static synchronized void stFaceReleaseFeatures(StFaceFeature faceFeature) {
        FEATURES.remove(faceFeature.getNativeFeature());
    }

    /** Ranks the list by similarity to the feature; indexes are 1-based, as the engines read them. */
    @Implementation
    protected static int stFaceSearchFaceFromList(long handle, StFaceFeature[] faceFeatures, StFaceFeature feature,
                                                  int maxSearchNum, int[] indexArray, float[] scoreArray,
                                                  int[] matchCount) {
        int[] code = new int[1];
        float[] probe = vector(feature);
        if (handle(handle, "verify", code) == null) {
            return code[0];
        }
        if (probe == null || faceFeatures == null || maxSearchNum < 1) {
            return StResult.INVALID_ARGUMENT;
        }
        List<float[]> ranked = new ArrayList<>();
        for (int i = 0; i < faceFeatures.length; i++) {
            float[] v = vector(faceFeatures[i]);
            if (v == null) {
                return StResult.INVALID_ARGUMENT;
            }
            ranked.add(new float[] {i + 1, similarity(probe, v)});
        }
        ranked.sort((a, b) -> Float.compare(b[1], a[1]));
        int n = Math.min(Math.min(maxSearchNum, ranked.size()), Math.min(indexArray.length, scoreArray.length));
        for (int i = 0; i < n; i++) {
            indexArray[i] = (int) ranked.get(i)[0];
            scoreArray[i] = ranked.get(i)[1];
        }
        matchCount[0] = n;
        return StResult.OK;
    }

    /** Each feature joins the first cluster whose first member is similar enough, else starts one. */
    @Implementation
    protected static int stFaceClustering(long handle, StFaceFeature[] vec, int[] recordid) {
        int[] code = new int[1];
        if (handle(handle, "cluster", code) == null) {
            return code[0];
        }
        if (vec == null || recordid == null || recordid.length < vec.length) {
            return StResult.INVALID_ARGUMENT;
        }
        List<float[]> heads = new ArrayList<>();
        for (int i = 0; i < vec.length; i++) {
            float[] v = vector(vec[i]);
            if (v == null) {
                return StResult.INVALID_ARGUMENT;
            }
            int c = 0;
            while (c < heads.size() && similarity(heads.get(c), v) < CLUSTER_SIMILARITY) {
                c++;
            }
            if (c == heads.size()) {
                heads.add(v);
            }
            recordid[i] = c;
        }
        return StResult.OK;
    }

    // ---------------------------------------------------------------- attributes

    /**
     * Scores 0..100 from the brightness of the face box's grid rows: forehead 0-1, eyes 2-3, cheeks 4,
     * mouth 5-6, chin 7 (a dark eye band reads as glasses, a bright mouth band as a smile), and from
     * the overall brightness, contrast and red/blue balance.
     */
    private static void attributes(long handle, Image img, StFace face, int[] feature, int[] emotion,
                                   int[] resultCode) {
        float[] cells = describe(img, face);
        if (handle(handle, "attribute", resultCode) == null || cells == null) {
            resultCode[0] = resultCode[0] == StResult.OK ? StResult.INVALID_ARGUMENT : resultCode[0];
            return;
        }
        float[] row = new float[GRID];
        float mean = 0, spread = 0, blueOverRed = 0;
        for (int i = 0; i < cells.length; i += 3) {
            float luma = (cells[i] + cells[i + 1] + cells[i + 2]) / 3;
            row[i / 3 / GRID] += luma / GRID;
            mean += luma / (GRID * GRID);
            blueOverRed += (cells[i + 2] - cells[i]) / (GRID * GRID);
        }
        for (int i = 0; i < cells.length; i += 3) {
            spread += Math.abs((cells[i] + cells[i + 1] + cells[i + 2]) / 3 - mean) / (GRID * GRID);
        }
        float forehead = (row[0] + row[1]) / 2, eyes = (row[2] + row[3]) / 2, cheeks = row[4];
        float mouth = (row[5] + row[6]) / 2, chin = row[7];
        int[] values = {Math.round(10 + 60 * mean), score(0.5f + blueOverRed / 2), score(1 - spread * 2),
                score(2 * (forehead - eyes)), score(4 * (forehead - eyes) - 1), score(2 * (mouth - cheeks)),
                score(2 * ((cheeks + mouth + chin) / 3 - forehead)), mean > 0.5f ? 0 : 1,
                score(4 * Math.abs(eyes - forehead)), score(2 * (cheeks - mouth)), score(2 * (cheeks - chin))};
        System.arraycopy(values, 0, feature, 0, values.length);
        int[] moods = {score(cheeks - mouth), score(1 - 4 * spread), score(2 * spread), score(chin - mouth),
                score(2 * (mouth - cheeks)), score(cheeks - chin), score(2 * (eyes - forehead)),
                score(2 * (cheeks - mouth)), score(2 * (forehead - eyes)), score(4 * (cheeks - mouth) - 1)};
        System.arraycopy(moods, 0, emotion, 0, moods.length);
    }

    private static int score(float value) {
        return Math.round(100 * Math.max(0, Math.min(1, value)));
    }

    @Implementation
    protected static void stFaceAttributeBytes(long handle, byte[] imageData, int pixelFormat, int width,
                                               int height, int stride, StFace faceInfo, int[] feature,
                                               int[] emotion, int[] resultCode) {
        attributes(handle, image(imageData, pixelFormat, width, height, stride), faceInfo, feature, emotion,
                resultCode);
    }

    @Implementation
    protected static void stFaceAttribute(long handle, Object image, StFace faceInfo, int[] feature, int[] emotion,
                                          int[] resultCode) {
        attributes(handle, image(image), faceInfo, feature, emotion, resultCode);
    }

    // ---------------------------------------------------------------- dewatermark

    /**
     * Copies the image; a pixel brighter than the threshold (on any channel, or on Y for YUV/gray, in the
     * first plane) is watermark and takes the top-left pixel's value.
     */
    @Implementation
    protected static void stFaceDeWatermarkBytes(long handle, byte[] imageData, byte[] srcImageData, int pixelFormat,
                                                 int width, int height, int stride, int dewmThreshold,
                                                 int[] resultCode) {
        Image img = image(imageData, pixelFormat, width, height, stride);
        if (handle(handle, "dewatermark", resultCode) == null || img == null) {
            resultCode[0] = resultCode[0] == StResult.OK ? StResult.INVALID_ARGUMENT : resultCode[0];
            return;
        }
        System.arraycopy(imageData, 0, srcImageData, 0, imageData.length);
        int bytes = bytesPerPixel(pixelFormat);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = img.rgb[y * width + x];
                if (Math.max(c >> 16 & 0xFF, Math.max(c >> 8 & 0xFF, c & 0xFF)) > dewmThreshold) {
                    System.arraycopy(imageData, 0, srcImageData, y * stride + x * bytes, bytes);
                }
            }
        }
    }
}

package mobile.ReadFace;

// Stand-in for the missing native library "readface" behind FaceAnalyze (Robolectric shadow).
// A face is a 4-connected region, at least 8x8, whose luma differs from the top-left pixel's by more than 24
// (frames are read as given: rotation and resize arguments are not applied). Images it writes are PGM (gray) or PPM (colour).

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Half;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = FaceAnalyze.class, isInAndroidSdk = false)
public class ShadowFaceAnalyze {
    static final int LICENCE_REFUSED = -13;
    static final int NO_MATCH = -111;
    /** A feature is the face box's luma sampled on a grid of 16 columns by 32 rows, scaled to 0..1. */
    static final int COLS = 16, ROWS = 32;
    /** Landmarks {x, y} of eyes, nose and mouth corners as fractions of the face box. */
    private static final float[] LANDMARKS = {.3f, .4f, .7f, .4f, .5f, .6f, .35f, .8f, .65f, .8f};

    /** Luma plane of the last tracked or detected frame, and its faces {x, y, width, height}, largest first. */
    public static final class Frame {
        final int[] luma;
        final int w, h;
        public final List<int[]> faces;

        Frame(int[] luma, int w, int h) {
            this.luma = luma;
            this.w = w;
            this.h = h;
            faces = findFaces(luma, w, h);
        }
    }

    private static volatile Frame last;
    /** The last tracked frame, and {x, y, width, height, trackId} of its faces. */
    private static volatile Frame tracked;
    private static List<int[]> tracks = new ArrayList<>();
    private static int nextTrackId;
    private static int nextPersonId;
    private static final Map<Integer, List<float[]>> album = new ConcurrentSkipListMap<>();
    private static final Map<Integer, String> names = new ConcurrentHashMap<>();
    /** Features collected by video enrolment until it completes. */
    private static final List<float[]> enrolling = new ArrayList<>();
    private static int threshold = 75;
    /** Factor of the root mean square difference in the album's scores (see score). */
    private static int spread = 5;
    /** Score of the last identification. */
    private static float lastConfidence;

    @Resetter
    public static void reset() {
        last = null;
        tracked = null;
        tracks = new ArrayList<>();
        nextTrackId = 0;
        nextPersonId = 0;
        album.clear();
        names.clear();
        enrolling.clear();
        threshold = 75;
        spread = 5;
        lastConfidence = 0;
    }

    /** The licence start: always refused. */
    @Implementation
    protected static long nativeCreateObject(Context context, String licensePath, String appSecret, String path,
                                             int previewWidth, float previewHeight, int maxFaceCount, int degree) {
        return LICENCE_REFUSED;
    }

    @Implementation
    protected static long nativeValidateLicenseAuth(String licensePath, String appSecret, String cacheDir,
                                                    int previewWidth, float previewHeight, int maxFaceCount, int degree) {
        return LICENCE_REFUSED;
    }

    /** The device licence: always refused (no licence). */
    @Implementation
    protected static String nativeGetDeviceLicense(Context context, String serialNum) {
        return null;
    }

    @Implementation
    protected static String nativeSDKVersion() {
        return "stand-in, features of " + COLS * ROWS + " values";
    }

    @Implementation
    protected static void nativeDestroyObject() {
        reset();
    }

    static List<int[]> findFaces(int[] luma, int w, int h) {
        List<int[]> faces = new ArrayList<>();
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || Math.abs(luma[start] - luma[0]) <= 24) continue;
            int n = 0, x0 = w, y0 = h, x1 = 0, y1 = 0;
            stack[n++] = start;
            seen[start] = true;
            while (n > 0) {
                int p = stack[--n], x = p % w, y = p / w;
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                for (int q : new int[]{x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, y < h - 1 ? p + w : -1}) {
                    if (q >= 0 && !seen[q] && Math.abs(luma[q] - luma[0]) > 24) {
                        seen[q] = true;
                        stack[n++] = q;
                    }
                }
            }
            if (x1 - x0 >= 7 && y1 - y0 >= 7) faces.add(new int[]{x0, y0, x1 - x0 + 1, y1 - y0 + 1});
        }
        faces.sort((a, b) -> b[2] * b[3] - a[2] * a[3]);
        return faces;
    }

    /** Frame of ARGB pixels, in luma as YMUtil.bitmapToYuv computes it. */
    public static Frame frame(int[] argb, int w, int h) {
        int[] luma = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            luma[i] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        }
        return new Frame(luma, w, h);
    }

    static Frame frame(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return frame(px, w, h);
    }

    /** The Y plane (first width*height bytes) of an NV21 or gray frame; null when the data is too short. */
    static Frame frame(byte[] data, int w, int h) {
        if (data == null || w <= 0 || h <= 0 || data.length < w * h) return null;
        int[] luma = new int[w * h];
        for (int i = 0; i < luma.length; i++) luma[i] = data[i] & 0xff;
        return new Frame(luma, w, h);
    }

    /** R, G, B bytes when the data holds 3 a pixel, else as frame(byte[], int, int) reads it. */
    static Frame frameBySize(byte[] data, int w, int h) {
        if (data == null || w <= 0 || h <= 0 || data.length < 3 * w * h) return frame(data, w, h);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) argb[i] = (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | data[3 * i + 2] & 0xff;
        return frame(argb, w, h);
    }

    /** The buffer's remaining bytes, read by frameBySize. */
    static Frame frame(ByteBuffer data, int w, int h) {
        if (data == null) return null;
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return frameBySize(bytes, w, h);
    }

    /** Box {x, y, width, height} of a rect {left, top, right, bottom, ...} clipped to the frame; null when empty. */
    private static int[] box(Frame f, float[] rect) {
        if (f == null || rect == null || rect.length < 4) return null;
        int x0 = Math.max(0, (int) rect[0]), y0 = Math.max(0, (int) rect[1]);
        int x1 = Math.min(f.w, (int) rect[2]), y1 = Math.min(f.h, (int) rect[3]);
        return x1 > x0 && y1 > y0 ? new int[]{x0, y0, x1 - x0, y1 - y0} : null;
    }

    public static float[] feature(Frame f, int[] r) {
        float[] out = new float[COLS * ROWS];
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int x = r[0] + (2 * col + 1) * r[2] / (2 * COLS), y = r[1] + (2 * row + 1) * r[3] / (2 * ROWS);
                out[row * COLS + col] = f.luma[y * f.w + x] / 255f;
            }
        }
        return out;
    }

    private static float mean(float[] g, int col0, int col1, int row0, int row1) {
        float sum = 0;
        for (int row = row0; row < row1; row++) {
            for (int col = col0; col < col1; col++) sum += g[row * COLS + col];
        }
        return sum / ((col1 - col0) * (row1 - row0));
    }

    /** Share of the box's pixels that differ from the frame's background (the top-left pixel). */
    static float fill(Frame f, float[] r) {
        int x0 = Math.max(0, (int) r[0]), y0 = Math.max(0, (int) r[1]);
        int x1 = Math.min(f.w, (int) (r[0] + r[2])), y1 = Math.min(f.h, (int) (r[1] + r[3]));
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) if (Math.abs(f.luma[y * f.w + x] - f.luma[0]) > 24) count++;
        }
        return x1 > x0 && y1 > y0 ? count / (float) ((x1 - x0) * (y1 - y0)) : 0;
    }

    /** 0..10: the smaller of the face's shorter side / 8 and its contrast to the background / 8. */
    static int quality(Frame f, int[] r) {
        float contrast = Math.abs(mean(feature(f, r), 0, COLS, 0, ROWS) * 255 - f.luma[0]);
        return (int) Math.min(10, Math.min(Math.min(r[2], r[3]) / 8f, contrast / 8));
    }

    /** Similarity 0..100 of the first n values: score with a spread of 5. */
    public static float similarity(float[] a, float[] b, int n) {
        return score(a, b, n, 5);
    }

    /** 100 * (1 - spread * root mean square difference) of the first n values, at least 0. */
    private static float score(float[] a, float[] b, int n, int spread) {
        n = Math.min(n, Math.min(a.length, b.length));
        double sum = 0;
        for (int i = 0; i < n; i++) sum += (a[i] - b[i]) * (a[i] - b[i]);
        return n == 0 ? 0 : (float) (100 * Math.max(0, 1 - spread * Math.sqrt(sum / n)));
    }

    /** {roll, pitch, yaw} in degrees from the brightness balance of the feature's quadrants. */
    private static float[] headPose(float[] g) {
        float tl = mean(g, 0, 8, 0, 16), tr = mean(g, 8, 16, 0, 16), bl = mean(g, 0, 8, 16, 32), br = mean(g, 8, 16, 16, 32);
        return new float[]{(tr + bl - tl - br) * 45, (bl + br - tl - tr) * 45, (tr + br - tl - bl) * 45};
    }

    private static YMFace describe(YMFace face, Frame f, int[] r, int trackId) {
        float[] g = feature(f, r);
        float[] landmarks = new float[LANDMARKS.length];
        for (int i = 0; i < landmarks.length; i++) landmarks[i] = r[i % 2] + LANDMARKS[i] * r[2 + i % 2];
        face.setRect(new float[]{r[0], r[1], r[2], r[3]});
        face.setTrackId(trackId);
        face.setHeadPose(headPose(g));
        face.setLandmarks(landmarks);
        face.setFaceQuality(quality(f, r));
        return face;
    }

    /**
     * Describes the frame's faces into out and makes it the last frame. Tracking keeps a track id while a
     * face's centre stays inside a face box of the previous tracked frame; detection gives track id 0.
     */
    private static long faces(Frame f, List<YMFace> out, boolean tracking) {
        if (f == null) return -1;
        List<int[]> now = new ArrayList<>();
        for (int[] r : f.faces) {
            int id = 0, cx = r[0] + r[2] / 2, cy = r[1] + r[3] / 2;
            if (tracking) {
                for (int[] t : tracks) {
                    if (cx >= t[0] && cx < t[0] + t[2] && cy >= t[1] && cy < t[1] + t[3]) id = t[4];
                }
                if (id == 0) id = ++nextTrackId;
            }
            now.add(new int[]{r[0], r[1], r[2], r[3], id});
            out.add(describe(new YMFace(), f, r, id));
        }
        if (tracking) {
            tracks = now;
            tracked = f;
        }
        last = f;
        return 0;
    }

    /** Face box {x, y, width, height} number index of the last frame, or null. */
    private static int[] face(int index) {
        Frame f = last;
        return f == null || index < 0 || index >= f.faces.size() ? null : f.faces.get(index);
    }

    private static float[] feature(int index) {
        int[] r = face(index);
        return r == null ? null : feature(last, r);
    }

    private static long copy(float[] feature, float[] out) {
        if (feature == null) return -1;
        System.arraycopy(feature, 0, out, 0, Math.min(feature.length, out.length));
        return 0;
    }

    @Implementation
    protected long nativeMultiFaceTrack(byte[] data, int width, int height, int pixelOpts, int degree, List<YMFace> faceList) {
        return faces(frame(data, width, height), faceList, true);
    }

    @Implementation
    protected long nativeMultiFaceTrack3(Bitmap bitmap, int degree, int limit, List<YMFace> faceList) {
        return faces(frame(bitmap), faceList, true);
    }

    /** A ByteBuffer frame (colour, infrared or depth) as frame(ByteBuffer, int, int) reads it. */
    @Implementation
    protected long nativeTrackByteBuffer(ByteBuffer data, int width, int height, int pixelOpts, List<YMFace> faceList, int degree) {
        return faces(frame(data, width, height), faceList, true);
    }

    /** Tracks the frame and describes its largest face into face; -1 when it has none. */
    private static long trackOne(Frame f, YMFace face) {
        List<YMFace> faces = new ArrayList<>();
        if (faces(f, faces, true) != 0 || faces.isEmpty()) return -1;
        describe(face, last, last.faces.get(0), faces.get(0).getTrackId());
        return 0;
    }

    @Implementation
    protected long nativeFaceTrack(byte[] data, int width, int height, int pixelOpts, int degree, YMFace face) {
        return trackOne(frame(data, width, height), face);
    }

    @Implementation
    protected long nativeFaceTrack3(Bitmap bitmap, int degree, int limit, YMFace face) {
        return trackOne(frame(bitmap), face);
    }

    @Implementation
    protected long nativeFaceDetect(byte[] data, int width, int height, int pixelOpts, int degree, List<YMFace> faceList) {
        return faces(frame(data, width, height), faceList, false);
    }

    @Implementation
    protected long nativeFaceDetect3(Bitmap bitmap, int degree, int limit, List<YMFace> faceList) {
        return faces(frame(bitmap), faceList, false);
    }

    @Implementation
    protected long getFaceFeature(int index, float[] faceFeatureArray) {
        return copy(feature(index), faceFeatureArray);
    }

    @Implementation
    protected long getFaceFeatureCard(int index, float[] faceFeatureArray) {
        return copy(feature(index), faceFeatureArray);
    }

    /** Feature of the largest face; the bitmap becomes the last frame. */
    @Implementation
    protected long getFaceFeatureFromBitmap(Bitmap bitmap, float[] face) {
        faces(frame(bitmap), new ArrayList<>(), false);
        return copy(feature(0), face);
    }

    /** Feature of the rect {left, top, right, bottom, ...} of the frame (gray, NV21 or RGB by its size). */
    @Implementation
    protected long getFaceFeatureByRect(byte[] data, int width, int height, float[] rect, float[] faceFeatureArray) {
        Frame f = frameBySize(data, width, height);
        int[] r = box(f, rect);
        return r == null ? -1 : copy(feature(f, r), faceFeatureArray);
    }

    /** Feature of the rect {left, top, right, bottom, ...} of the bitmap. */
    @Implementation
    protected long getFaceFeatureFromBitmap2(Bitmap bitmap, float[] face, float[] rect) {
        Frame f = frame(bitmap);
        int[] r = box(f, rect);
        return r == null ? -1 : copy(feature(f, r), face);
    }

    @Implementation
    protected long compareFaceFeature(float[] face1, float[] face2) {
        return Math.round(similarity(face1, face2, Integer.MAX_VALUE));
    }

    @Implementation
    protected float compareFaceFeatureMix(float[] face1, float[] face2, int index) {
        return similarity(face1, face2, index);
    }

    @Implementation
    protected float compareFaceFeatureIdcard(float[] face1, float[] face2) {
        return similarity(face1, face2, Integer.MAX_VALUE);
    }

    private static long addPerson(float[] feature) {
        if (feature == null) return -1;
        List<float[]> faces = new ArrayList<>();
        faces.add(feature);
        synchronized (album) {
            album.put(++nextPersonId, faces);
            return nextPersonId;
        }
    }

    @Implementation
    protected long addPerson(int groupId) {
        return addPerson(feature(groupId));
    }

    @Implementation
    protected long addPersonWithFeature(float[] face) {
        return addPerson(face == null ? null : face.clone());
    }

    /** Returns the person id, or -1 for an unknown person or a missing feature. */
    private static long updatePerson(int personId, float[] feature) {
        List<float[]> faces = album.get(personId);
        if (faces == null || feature == null) return -1;
        faces.add(feature);
        return personId;
    }

    @Implementation
    protected long updatePerson(int groupId, int index) {
        return updatePerson(groupId, feature(index));
    }

    @Implementation
    protected long updatePersonWithFeature(int groupId, float[] face) {
        return updatePerson(groupId, face == null ? null : face.clone());
    }

    @Implementation
    protected long deletePerson(int groupId) {
        names.remove(groupId);
        return album.remove(groupId) == null ? -1 : 0;
    }

    @Implementation
    protected long resetAlbum() {
        album.clear();
        names.clear();
        return 0;
    }

    /** Names a person of the album (null clears the name); -1 for an unknown person. */
    @Implementation
    protected long setPersonName(int groupId, String name) {
        if (!album.containsKey(groupId)) return -1;
        if (name == null) names.remove(groupId);
        else names.put(groupId, name);
        return 0;
    }

    @Implementation
    protected String getPersonName(int groupId) {
        return names.get(groupId);
    }

    @Implementation
    protected long nativeGetEnrolledPersonIds(List<Integer> outList) {
        outList.addAll(album.keySet());
        return 0;
    }

    /** 1 when every album feature has this stand-in's length (COLS * ROWS), else 0. */
    @Implementation
    protected long nativeIsFeatureVersionMatch() {
        for (List<float[]> faces : album.values()) {
            for (float[] f : faces) if (f.length != COLS * ROWS) return 0;
        }
        return 1;
    }

    /** No face images are kept to extract features again: 0 when every album feature already matches, else -1. */
    @Implementation
    protected long updateFaceFeatures() {
        return nativeIsFeatureVersionMatch() == 1 ? 0 : -1;
    }

    /** Collects the feature of the frame's largest face; -1 when the frame has none. */
    @Implementation
    protected long faceVideoEnroll(byte[] data, int width, int height, int pixelOpts, int degree) {
        Frame f = frame(data, width, height);
        if (f == null || f.faces.isEmpty()) return -1;
        enrolling.add(feature(f, f.faces.get(0)));
        return 0;
    }

    /** Adds the collected features as one person and returns its id; -1 when none were collected. */
    @Implementation
    protected long completeFaceVideoEnroll() {
        if (enrolling.isEmpty()) return -1;
        long id = addPerson(enrolling.remove(0));
        while (!enrolling.isEmpty()) updatePerson((int) id, enrolling.remove(0));
        return id;
    }

    @Implementation
    protected long getAlbumSize() {
        return album.size();
    }

    @Implementation
    protected long getFaceCountByPersonId(int groupId) {
        List<float[]> faces = album.get(groupId);
        return faces == null ? 0 : faces.size();
    }

    /** Every person with the best score of their faces, best first. */
    @Implementation
    protected long findSimilarPerson(float[] face, List<YMPerson> outList) {
        return similar(face, outList);
    }

    private static long similar(float[] face, List<YMPerson> outList) {
        if (face == null) return -1;
        for (Map.Entry<Integer, List<float[]>> person : album.entrySet()) outList.add(new YMPerson(person.getKey(), best(face, person.getValue())));
        outList.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return 0;
    }

    /** The best score of the face against a person's faces. */
    private static float best(float[] face, List<float[]> faces) {
        float best = 0;
        for (float[] f : faces) best = Math.max(best, score(face, f, Integer.MAX_VALUE, spread));
        return best;
    }

    /** The best person when its score reaches the recognition confidence, else NO_MATCH. */
    private static long identify(float[] feature) {
        List<YMPerson> persons = new ArrayList<>();
        if (similar(feature, persons) != 0) return -1;
        lastConfidence = persons.isEmpty() ? 0 : persons.get(0).getConfidence();
        return persons.isEmpty() || lastConfidence < threshold ? NO_MATCH : persons.get(0).getPerson_id();
    }

    /** Score of face index of the last frame against the person's faces; -1 for an unknown person or face. */
    @Implementation
    protected float identifyPersonByPersonId(int personId, int index) {
        List<float[]> faces = album.get(personId);
        float[] feature = feature(index);
        return faces == null || feature == null ? -1 : best(feature, faces);
    }

    @Implementation
    protected long identifyPerson(int groupId) {
        return identify(feature(groupId));
    }

    @Implementation
    protected long identifyPersonWithFeature(float[] face) {
        return identify(face);
    }

    @Implementation
    protected long setRecognitionConfidence(int confidence) {
        threshold = confidence;
        return 0;
    }

    @Implementation
    protected long getRecognitionConfidence() {
        return (long) lastConfidence;
    }

    @Implementation
    protected float getRecoConfidenceF() {
        return lastConfidence;
    }

    /** Sets the spread of the album's scores (at least 1; 5 at start); -1 otherwise. */
    @Implementation
    protected long setConfidenceParams(int params) {
        if (params < 1) return -1;
        spread = params;
        return 0;
    }

    /**
     * 14 values from the face's luma: [0] gender (1 when dark), [1] its confidence, [2] age, [4] glasses
     * (dark eye band), [6] mouth open (dark mouth band), [8] beauty (evenness), [10] eyes closed (bright
     * eye band), [12] smile (bright mouth band).
     */
    @Implementation
    protected long getFaceAttr(int index, int[] attr) {
        float[] g = feature(index);
        if (g == null) return -1;
        float m = mean(g, 0, COLS, 0, ROWS), eyes = mean(g, 0, COLS, 8, 16), mouth = mean(g, 0, COLS, 24, 32), var = 0;
        for (float v : g) var += (v - m) * (v - m) / g.length;
        int[] values = {m < .5f ? 1 : 0, (int) (50 + Math.abs(m - .5f) * 100), (int) (10 + m * 60), 0,
                eyes < m - .1f ? 1 : 0, 0, mouth < m - .1f ? 1 : 0, 0, (int) (100 * (1 - Math.sqrt(var))), 0,
                eyes > m + .1f ? 1 : 0, 0, mouth > m + .1f ? 1 : 0, 0};
        System.arraycopy(values, 0, attr, 0, Math.min(values.length, attr.length));
        return 0;
    }

    private long attribute(int index, int i) {
        int[] attr = new int[14];
        return getFaceAttr(index, attr) == 0 ? attr[i] : -1;
    }

    @Implementation
    protected long getGender(int index) {
        return attribute(index, 0);
    }

    @Implementation
    protected long getGenderConfidence(int index) {
        return attribute(index, 1);
    }

    @Implementation
    protected long getAge(int index) {
        return attribute(index, 2);
    }

    @Implementation
    protected long getGlassValue(int index) {
        return attribute(index, 4);
    }

    @Implementation
    protected long getMouthOpenValue(int index) {
        return attribute(index, 6);
    }

    @Implementation
    protected long getFaceBeautyScore(int index) {
        return attribute(index, 8);
    }

    /** 1 when the eyes are open (not closed as getFaceAttr finds), else 0; -1 without a face. */
    @Implementation
    protected long getEyeOpenValue(int index) {
        long closed = attribute(index, 10);
        return closed < 0 ? -1 : 1 - closed;
    }

    /** 5 times the mouth band's mean luma less the face's, within -1..1: a smile above 0.5, an open mouth below -0.5. */
    private static float smile(float[] g) {
        return Math.max(-1, Math.min(1, 5 * (mean(g, 0, COLS, 24, 32) - mean(g, 0, COLS, 0, ROWS))));
    }

    /** Scores 0..1: [0] happy (a smile), [1] surprised (an open mouth), [2] calm (the rest); the others stay 0. */
    @Implementation
    protected long getEmotion(int index, float[] emotion) {
        float[] g = feature(index);
        if (g == null || emotion == null || emotion.length < 3) return -1;
        float s = smile(g);
        emotion[0] = Math.max(0, s);
        emotion[1] = Math.max(0, -s);
        emotion[2] = 1 - Math.abs(s);
        return 0;
    }

    /** Happy score 0..100. */
    @Implementation
    protected long getHappyScore(int index) {
        float[] g = feature(index);
        return g == null ? -1 : Math.round(100 * Math.max(0, smile(g)));
    }

    /** {eyes closed, mouth open, smile, head turned, head raised or lowered, head tilted}: 1 or 0, a turn being over 15 degrees. */
    @Implementation
    protected long getFacialActions(int index, int[] facialActions) {
        int[] attr = new int[14];
        if (facialActions == null || getFaceAttr(index, attr) != 0) return -1;
        float[] pose = headPose(feature(index));
        int[] actions = {attr[10], attr[6], attr[12], Math.abs(pose[2]) > 15 ? 1 : 0, Math.abs(pose[1]) > 15 ? 1 : 0, Math.abs(pose[0]) > 15 ? 1 : 0};
        System.arraycopy(actions, 0, facialActions, 0, Math.min(actions.length, facialActions.length));
        return 0;
    }

    @Implementation
    protected long getFaceQuality(int index) {
        int[] r = face(index);
        return r == null ? -1 : quality(last, r);
    }

    /** Quality of the rect {left, top, right, bottom, ...} of the frame (gray, NV21 or RGB by its size). */
    @Implementation
    protected long getFaceQualityByRect(byte[] data, int width, int height, float[] rect) {
        Frame f = frameBySize(data, width, height);
        int[] r = box(f, rect);
        return r == null ? -1 : quality(f, r);
    }

    /** Writes the face's head pose {roll, pitch, yaw} to quality. */
    @Implementation
    protected long getFaceAngleQuality(int index, float[] quality) {
        float[] g = feature(index);
        return g == null || quality == null ? -1 : copy(headPose(g), quality);
    }

    /** The face's quality, writing its head pose {roll, pitch, yaw} to quality. */
    @Implementation
    protected long getFaceQualityWithHeadpose(int index, float[] quality) {
        return getFaceAngleQuality(index, quality) == 0 ? getFaceQuality(index) : -1;
    }

    /** liveness[0] is 1 when at least `invalidity` of the face box differs from the background; [1] is that share in %. */
    private static long liveness(int index, int[] liveness, float invalidity) {
        int[] r = face(index);
        if (r == null) {
            liveness[0] = -1;
            return -1;
        }
        float share = fill(last, new float[]{r[0], r[1], r[2], r[3]});
        liveness[0] = share >= invalidity ? 1 : 0;
        liveness[1] = (int) (share * 100);
        return 0;
    }

    @Implementation
    protected long nativeLivenessDetect(int personId, int[] liveness, float invalidity) {
        return liveness(personId, liveness, invalidity);
    }

    @Implementation
    protected long nativeLivenessDetectInfrared(int personId, int[] liveness, float invalidity) {
        return liveness(personId, liveness, invalidity);
    }

    /** Liveness keeps nothing between frames, so there is nothing to clear: 0 for a face of the last frame, else -1. */
    @Implementation
    protected long nativeResetLivenessDetect(int personId) {
        return face(personId) == null ? -1 : 0;
    }

    /**
     * 1 when at least threshold % of the frame's largest face differs from the background, else 0; -1 without one.
     * YMFaceTrack passes its threshold where the pixel options stand.
     */
    @Implementation
    protected long nativeLivenessDetectOb2(ByteBuffer data, int width, int height, int threshold) {
        Frame f = frame(data, width, height);
        if (f == null || f.faces.isEmpty()) return -1;
        int[] r = f.faces.get(0);
        return nativeLivenessDetectOb2Rect(data, width, height, threshold, new float[]{r[0], r[1], r[2], r[3]});
    }

    /** As nativeLivenessDetectOb2 for the rect {x, y, width, height}. */
    @Implementation
    protected long nativeLivenessDetectOb2Rect(ByteBuffer data, int width, int height, int threshold, float[] rect) {
        Frame f = frame(data, width, height);
        if (f == null || rect == null || rect.length < 4) return -1;
        return fill(f, rect) * 100 >= threshold ? 1 : 0;
    }

    /** 1 when at least 70% of the rect {x, y, width, height} of the infrared frame differs from its background, else 0; -1 on bad input. */
    @Implementation
    protected long livenessDetectFrame(byte[] data, int width, int height, int pixelOpts, float[] liveness) {
        Frame f = frame(data, width, height);
        if (f == null || liveness == null || liveness.length < 4) return -1;
        return fill(f, liveness) >= .7f ? 1 : 0;
    }

    /**
     * Writes the face box {x, y, width, height} of an NV21 frame to savePath: its Y plane as a gray PGM
     * image, or in colour mode (imgWidth carries the crop mode) as an RGB PPM image.
     */
    @Implementation
    protected long nativeCropFace(byte[] data, int width, int height, int degree, float[] faceRect, String savePath, int imgWidth) {
        Frame f = frame(data, width, height);
        if (f == null || faceRect == null || faceRect.length < 4 || savePath == null) return -1;
        int x0 = Math.max(0, (int) faceRect[0]), y0 = Math.max(0, (int) faceRect[1]);
        int w = Math.min(width, (int) (faceRect[0] + faceRect[2])) - x0, h = Math.min(height, (int) (faceRect[1] + faceRect[3])) - y0;
        boolean colour = imgWidth == YMFaceTrack.CROP_MODE_COLOR;
        if (w <= 0 || h <= 0 || colour && data.length < width * height * 3 / 2) return -1;
        int c = colour ? 3 : 1;
        byte[] source = data;
        if (colour) YMUtil.decodeYUV420SP(source = new byte[width * height * 3], data, width, height);
        byte[] pixels = new byte[w * h * c];
        for (int y = 0; y < h; y++) System.arraycopy(source, ((y0 + y) * width + x0) * c, pixels, y * w * c, w * c);
        return write(savePath, pixels, w, h, c);
    }

    /** Writes w x h pixels of c bytes (1: gray, 3: R, G, B) to path as a PGM or PPM image; 0, or -1 when it cannot. */
    private static long write(String path, byte[] pixels, int w, int h, int c) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(((c == 3 ? "P6\n" : "P5\n") + w + " " + h + "\n255\n").getBytes());
            out.write(pixels, 0, w * h * c);
            return 0;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** Luma of the box {x, y, width, height} of the frame. */
    private static byte[] gray(Frame f, int[] r) {
        byte[] out = new byte[r[2] * r[3]];
        for (int y = 0; y < r[3]; y++) {
            for (int x = 0; x < r[2]; x++) out[y * r[2] + x] = (byte) f.luma[(r[1] + y) * f.w + r[0] + x];
        }
        return out;
    }

    /** Box of the track id's face in the last tracked frame, scale times as wide and high about its centre, clipped to the frame. */
    private static int[] trackedBox(Frame f, int trackId, int scale) {
        if (f == null || scale < 1) return null;
        for (int[] t : tracks) {
            if (t[4] != trackId) continue;
            int x0 = Math.max(0, t[0] + t[2] / 2 - t[2] * scale / 2), y0 = Math.max(0, t[1] + t[3] / 2 - t[3] * scale / 2);
            return new int[]{x0, y0, Math.min(f.w, x0 + t[2] * scale) - x0, Math.min(f.h, y0 + t[3] * scale) - y0};
        }
        return null;
    }

    /** Writes the face of the track id (see trackedBox; YMFaceTrack passes the scale last) to fileName as a gray image. */
    @Implementation
    protected long nativeCropFaceByTrackingId(String fileName, int trackId, int scale) {
        Frame f = tracked;
        int[] r = trackedBox(f, trackId, scale);
        return r == null || fileName == null ? -1 : write(fileName, gray(f, r), r[2], r[3], 1);
    }

    /**
     * The face of the track id to facePath as nativeCropFaceByTrackingId writes it, the whole tracked frame to
     * backgroundPath, and the face's box {x, y, width, height} in it to rect unless null. YMFaceTrack passes the
     * track id and the scale where the widths stand.
     */
    @Implementation
    protected long getCroppedFaceAndBackgroundByTrackId(String facePath, String backgroundPath, int trackId, int scale, float[] rect) {
        Frame f = tracked;
        int[] r = trackedBox(f, trackId, scale);
        if (r == null || facePath == null || backgroundPath == null || write(facePath, gray(f, r), r[2], r[3], 1) != 0) return -1;
        if (rect != null) {
            for (int i = 0; i < Math.min(4, rect.length); i++) rect[i] = r[i];
        }
        return write(backgroundPath, gray(f, new int[]{0, 0, f.w, f.h}), f.w, f.h, 1);
    }

    /** Writes a frame of B, G, R bytes to filePath as a colour image. */
    @Implementation
    protected long nativeSaveImage(String filePath, byte[] data, int width, int height) {
        if (filePath == null || data == null || width <= 0 || height <= 0 || data.length < width * height * 3) return -1;
        byte[] rgb = new byte[width * height * 3];
        for (int i = 0; i < rgb.length; i += 3) {
            rgb[i] = data[i + 2];
            rgb[i + 1] = data[i + 1];
            rgb[i + 2] = data[i];
        }
        return write(filePath, rgb, width, height, 3);
    }

    /** An NV21 frame to one int a channel: B, G, R, A (255) for each pixel; -1 when the input or the output is short. */
    @Implementation
    protected static long nativeGetBGRAFromYuv(byte[] data, int width, int height, int[] rect) {
        int n = width * height;
        if (data == null || rect == null || width <= 0 || height <= 0 || data.length < n * 3 / 2 || rect.length < n * 4) return -1;
        byte[] rgb = new byte[n * 3];
        YMUtil.decodeYUV420SP(rgb, data, width, height);
        for (int i = 0; i < n; i++) {
            rect[4 * i] = rgb[3 * i + 2] & 0xff;
            rect[4 * i + 1] = rgb[3 * i + 1] & 0xff;
            rect[4 * i + 2] = rgb[3 * i] & 0xff;
            rect[4 * i + 3] = 255;
        }
        return 0;
    }

    /** IEEE 754 half precision, one value a char. */
    @Implementation
    protected long nativeFloat2Half(float[] floatVector, char[] halfBytePtr, int sizeInFloatNum) {
        if (floatVector == null || halfBytePtr == null || sizeInFloatNum < 0 || sizeInFloatNum > Math.min(floatVector.length, halfBytePtr.length)) return -1;
        for (int i = 0; i < sizeInFloatNum; i++) halfBytePtr[i] = (char) Half.toHalf(floatVector[i]);
        return 0;
    }

    @Implementation
    protected long nativeHalf2Float(char[] halfBytePtr, float[] floatVector, int sizeInHalfNum) {
        if (floatVector == null || halfBytePtr == null || sizeInHalfNum < 0 || sizeInHalfNum > Math.min(floatVector.length, halfBytePtr.length)) return -1;
        for (int i = 0; i < sizeInHalfNum; i++) floatVector[i] = Half.toFloat((short) halfBytePtr[i]);
        return 0;
    }
}

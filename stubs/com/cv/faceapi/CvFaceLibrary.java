package com.cv.faceapi;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the missing cv face native library (the mid FaceLibrary shadow uses it too): a face is the
 * bounding box of a region of pixels that differ from the top-left pixel's grey; its feature is an 8x8 grid of grey means.
 */
public class CvFaceLibrary {
    static final int FEATURE_GRID = 8;
    private static final Map<Long, TreeMap<Integer, byte[]>> dbs = new TreeMap<>();
    private static long handles;

    /** Grey values (0..255) of an image; formats as MidPixelFormat (0-3: Y plane, 4 BGRA, 5 BGR, 6 RGBA). */
    public static int[] gray(byte[] data, int format, int w, int h, int stride) {
        int bpp = format == 5 ? 3 : format >= 4 ? 4 : 1;
        int row = Math.max(stride, w * bpp), r = format == 6 ? 0 : 2;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * row + x * bpp;
                out[y * w + x] = bpp == 1 ? data[i] & 0xff
                        : ((data[i + r] & 0xff) * 299 + (data[i + 1] & 0xff) * 587 + (data[i + 2 - r] & 0xff) * 114) / 1000;
            }
        }
        return out;
    }

    static int[] gray(Bitmap bitmap) {
        byte[] bgra = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
        CvColorConvertCommon.getBGRADataFromBitmap(bitmap, bgra);
        return gray(bgra, 4, bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /**
     * The faces, largest first: each 4-connected region of pixels more than 32 grey levels from the top-left pixel
     * gives the box around it; IDs are the face's index.
     */
    public static CvFace[] detect(int[] gray, int w, int h) {
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        List<CvFace> faces = new ArrayList<>();
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || Math.abs(gray[start] - gray[0]) <= 32) continue;
            int left = w, top = h, right = -1, bottom = -1, count = 0, sp = 0;
            seen[start] = true;
            stack[sp++] = start;
            while (sp > 0) {
                int p = stack[--sp], x = p % w, y = p / w;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
                count++;
                for (int q : new int[]{x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w}) {
                    if (q >= 0 && q < seen.length && !seen[q] && Math.abs(gray[q] - gray[0]) > 32) {
                        seen[q] = true;
                        stack[sp++] = q;
                    }
                }
            }
            faces.add(face(gray, w, new Rect(left, top, right + 1, bottom + 1), count));
        }
        faces.sort((a, b) -> b.mCvFaceRect.width() * b.mCvFaceRect.height() - a.mCvFaceRect.width() * a.mCvFaceRect.height());
        for (int i = 0; i < faces.size(); i++) faces.get(i).ID = i;
        return faces.toArray(new CvFace[0]);
    }

    /** A face of count pixels in box: head angles from the box's 2x2 grey grid, five landmarks at fixed places. */
    private static CvFace face(int[] gray, int w, Rect box, int count) {
        CvFace face = new CvFace();
        face.mCvFaceRect = box;
        face.mScore = count / (float) (box.width() * box.height());
        int[] g = grid(gray, w, box, 2);
        face.mYaw = (g[0] + g[2] - g[1] - g[3]) * 45f / 255;
        face.mPitch = (g[0] + g[1] - g[2] - g[3]) * 45f / 255;
        float[][] at = {{.3f, .35f}, {.7f, .35f}, {.5f, .55f}, {.35f, .75f}, {.65f, .75f}};
        face.points = new PointF[at.length];
        for (int i = 0; i < at.length; i++) {
            face.points[i] = new PointF(box.left + at[i][0] * box.width(), box.top + at[i][1] * box.height());
        }
        return face;
    }

    /** Mean grey of each cell of an n x n grid over box (clipped to the image). */
    static int[] grid(int[] gray, int w, Rect box, int n) {
        int[] sum = new int[n * n], cnt = new int[n * n];
        int h = gray.length / w;
        for (int y = Math.max(box.top, 0); y < Math.min(box.bottom, h); y++) {
            for (int x = Math.max(box.left, 0); x < Math.min(box.right, w); x++) {
                int c = (y - box.top) * n / box.height() * n + (x - box.left) * n / box.width();
                sum[c] += gray[y * w + x];
                cnt[c]++;
            }
        }
        for (int c = 0; c < sum.length; c++) sum[c] = cnt[c] == 0 ? 0 : sum[c] / cnt[c];
        return sum;
    }

    public static byte[] feature(int[] gray, int w, Rect box, int[] resultCode) {
        if (box == null || box.isEmpty()) {
            resultCode[0] = ResultCode.CV_E_INVALIDARG.getResultCode();
            return null;
        }
        resultCode[0] = 0;
        int[] g = grid(gray, w, box, FEATURE_GRID);
        byte[] f = new byte[g.length];
        for (int i = 0; i < g.length; i++) f[i] = (byte) g[i];
        return f;
    }

    /** 1 minus the mean absolute difference of two features, scaled to 0..1. */
    public static float compare(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) return 0;
        long d = 0;
        for (int i = 0; i < a.length; i++) d += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        return 1 - d / (255f * a.length);
    }

    /** Attribute and emotion scores 0..100 from the grey cells of the face box (age from its mean). */
    public static void attribute(int[] gray, int w, Rect box, int[] attribute, int[] emotions) {
        int[] g = grid(gray, w, box, FEATURE_GRID);
        int mean = 0;
        for (int v : g) mean += v;
        attribute[0] = 10 + mean / g.length * 60 / 255;
        for (int i = 1; i < 11; i++) attribute[i] = g[i * 5] * 100 / 255;
        for (int i = 0; i < 10; i++) emotions[i] = g[i * 6 + 3] * 100 / 255;
    }

    /** Top n entries of db by similarity to feature, best first. */
    public static CvFaceSearchResult search(Map<Integer, byte[]> db, byte[] feature, int n) {
        Integer[] ids = db.keySet().toArray(new Integer[0]);
        java.util.Arrays.sort(ids, (a, b) -> Float.compare(compare(db.get(b), feature), compare(db.get(a), feature)));
        CvFaceSearchResult result = new CvFaceSearchResult();
        result.mLength = Math.min(n, ids.length);
        result.mIndexs = new int[result.mLength];
        result.mScores = new float[result.mLength];
        for (int i = 0; i < result.mLength; i++) {
            result.mIndexs[i] = ids[i];
            result.mScores[i] = compare(db.get(ids[i]), feature);
        }
        return result;
    }

    /** Writes db as count, then id, length, bytes per entry; 0 or CV_E_FAIL. */
    public static int saveDB(Map<Integer, byte[]> db, String path) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(db.size());
            for (Map.Entry<Integer, byte[]> e : db.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            return 0;
        } catch (IOException e) {
            return ResultCode.CV_E_FAIL.getResultCode();
        }
    }

    /** Replaces db with the file's entries; 0, or CV_E_FILE_NOT_FOUND when it cannot be read. */
    public static int loadDB(Map<Integer, byte[]> db, String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            Map<Integer, byte[]> read = new TreeMap<>();
            for (int n = in.readInt(); n > 0; n--) {
                int id = in.readInt();
                byte[] f = new byte[in.readInt()];
                in.readFully(f);
                read.put(id, f);
            }
            db.clear();
            db.putAll(read);
            return 0;
        } catch (IOException e) {
            return ResultCode.CV_E_FILE_NOT_FOUND.getResultCode();
        }
    }

    public static synchronized long cvFaceCreateVerify(String modelPath) {
        return ++handles;
    }

    public static void cvFaceDestroyVerify(long handle) {
    }

    /** Each int of in holds one pixel's 4 bytes, lowest byte first. */
    public static byte[] cvFaceGetFeatureInts(long handle, int[] in, int format, int w, int h, int stride, CvFace face, int[] resultCodes) {
        ByteBuffer bytes = ByteBuffer.allocate(in.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asIntBuffer().put(in);
        return cvFaceGetFeatureBytes(handle, bytes.array(), format, w, h, stride, face, resultCodes);
    }

    public static byte[] cvFaceGetFeatureBytes(long handle, byte[] in, int format, int w, int h, int stride, CvFace face, int[] resultCodes) {
        return feature(gray(in, format, w, h, stride), w, face == null ? null : face.mCvFaceRect, resultCodes);
    }

    public static float cvFaceCompareFeature(long handle, byte[] feature1, byte[] feature2, int[] resultCodes) {
        resultCodes[0] = 0;
        return compare(feature1, feature2);
    }

    public static synchronized long cvFaceCreateDB() {
        dbs.put(++handles, new TreeMap<>());
        return handles;
    }

    public static synchronized void cvFaceDestroyDB(long db) {
        dbs.remove(db);
    }

    /** Adds under the next free index and returns it. */
    public static int cvFaceInsertIntoDB(long db, byte[] feature) {
        TreeMap<Integer, byte[]> m = dbs.get(db);
        int index = m.isEmpty() ? 0 : m.lastKey() + 1;
        m.put(index, feature);
        return index;
    }

    public static CvFaceSearchResult cvFaceSearchFromDB(long verify, long db, byte[] feature, int n) {
        return search(dbs.get(db), feature, n);
    }

    public static int cvFaceSaveDB(long db, String path) {
        return saveDB(dbs.get(db), path);
    }

    public static int cvFaceLoadDB(long db, String path) {
        return loadDB(dbs.get(db), path);
    }

    public static int cvFaceDeleteFromDB(long db, int index) {
        return dbs.get(db).remove(index) != null ? 0 : ResultCode.CV_E_DELNOTFOUND.getResultCode();
    }
}

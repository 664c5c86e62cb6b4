/*
 * Imitates FaceLibrary's native calls under Robolectric. Image bytes are turned to grey by
 * CvFaceLibrary.gray, and detection, features, comparison, attributes, search and the feature
 * database's file form all come from that class's helpers. Each create call stores a new number in
 * handles: a tracker's number maps to its own CvFaceTrack, and the others' map to a name. A
 * destroy call removes the number, and any call on a number that is gone does nothing with it
 * beyond answering CV_E_HANDLE, null or 0 where it returns a value. Tracker calls treat a number
 * that is not a tracker's the same way. Features sit in one static map keyed by user id, which
 * insert, delete, search, load and save all share. The reset between tests clears that map and the
 * handles, but handle numbers keep counting upward.
 */
package com.sensetime.mid.faceapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.cv.faceapi.CvFace;
import com.cv.faceapi.CvFaceLibrary;
import com.cv.faceapi.CvFaceSearchResult;
import com.cv.faceapi.CvFaceTrack;
import com.cv.faceapi.ResultCode;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FacePose;
import com.sensetime.mid.faceapi.model.FaceSearchResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the mid natives (library jni_cvface_api), computed by the cv stand-in CvFaceLibrary: a face is the box
 * of a region of pixels differing from the top-left pixel. A handle stays until its destroy call; a call on another
 * answers CV_E_HANDLE. The licence calls always refuse.
 */
@Implements(FaceLibrary.class)
public class ShadowFaceLibrary {
    private static final Map<Integer, byte[]> db = new TreeMap<>();
    /** Live handles: a tracker's is its CvFaceTrack, the others' the name of what they are. */
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static long lastHandle;
    /** Byte offsets of red, green and blue in an ARGB_8888 Bitmap's memory on this host. */
    private static int[] rgbOffsets;

    @Resetter
    public static void reset() {
        db.clear();
        handles.clear();
    }

    @Implementation
    protected static int initLicense(String licensePath, String authorizeServerAddr) {
        return -1;
    }

    @Implementation
    protected static String activateLicense(String activateUrl) {
        return null;
    }

    private static synchronized long newHandle(Object what) {
        handles.put(++lastHandle, what);
        return lastHandle;
    }

    /** True for a live handle; otherwise writes CV_E_HANDLE to resultCode. */
    private static boolean live(long handle, int[] resultCode) {
        resultCode[0] = handles.containsKey(handle) ? 0 : ResultCode.CV_E_HANDLE.getResultCode();
        return resultCode[0] == 0;
    }

    /** The tracker of a live tracker handle, else null. */
    private static CvFaceTrack tracker(long handle) {
        Object tracker = handles.get(handle);
        return tracker instanceof CvFaceTrack ? (CvFaceTrack) tracker : null;
    }

    /** Applies a setting to the tracker of a live tracker handle: 0, else CV_E_HANDLE. */
    private static int setting(long handle, Consumer<CvFaceTrack> setting) {
        CvFaceTrack tracker = tracker(handle);
        if (tracker == null) return ResultCode.CV_E_HANDLE.getResultCode();
        setting.accept(tracker);
        return 0;
    }

    @Implementation
    protected static long midFaceCreateDetectorModelInline() {
        return newHandle("detector");
    }

    @Implementation
    protected static void midFaceDestroyDetector(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static long midFaceCreateTrackerModelInline() {
        return newHandle(new CvFaceTrack(0));
    }

    @Implementation
    protected static void midFaceDestroyTracker(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static long midFaceCreateVerifyModelInline() {
        return newHandle("verify");
    }

    @Implementation
    protected static void midFaceDestroyVerify(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static long midFaceCreateAttribute() {
        return newHandle("attribute");
    }

    @Implementation
    protected static void midFaceDestroyAttribute(long handle) {
        handles.remove(handle);
    }

    @Implementation
    protected static long midFaceCreatePoseDetector() {
        return newHandle("pose");
    }

    @Implementation
    protected static void midFaceDestroyPoseDetector(long handle) {
        handles.remove(handle);
    }

    private static FaceInfo[] toFaceInfos(CvFace[] faces, int[] resultCode) {
        resultCode[0] = 0;
        FaceInfo[] infos = new FaceInfo[faces.length];
        for (int i = 0; i < faces.length; i++) {
            infos[i] = new FaceInfo();
            infos[i].faceRect = faces[i].mCvFaceRect;
            infos[i].facePoints = faces[i].getFacePoints();
            infos[i].alignmentScore = faces[i].mScore;
            infos[i].id = faces[i].ID;
            infos[i].yaw = faces[i].mYaw;
            infos[i].pitch = faces[i].mPitch;
            infos[i].roll = faces[i].mRoll;
        }
        return infos;
    }

    @Implementation
    protected static FaceInfo[] midFaceDetectBytes(long handle, byte[] imageData, int imageFormat, int imgWidth, int imgHeight,
                                                  int imageStride, int orientation, int[] resultCode) {
        if (!live(handle, resultCode)) return null;
        int[] gray = CvFaceLibrary.gray(imageData, imageFormat, imgWidth, imgHeight, imageStride);
        return toFaceInfos(CvFaceLibrary.detect(gray, imgWidth, imgHeight), resultCode);
    }

    @Implementation
    protected static FaceInfo[] midFaceTrackBytes(long handle, byte[] imageData, int imageFormat, int imgWidth, int imgHeight,
                                                 int imageStride, int orientation, int[] resultCode) {
        CvFaceTrack tracker = tracker(handle);
        if (tracker == null) {
            resultCode[0] = ResultCode.CV_E_HANDLE.getResultCode();
            return null;
        }
        int[] gray = CvFaceLibrary.gray(imageData, imageFormat, imgWidth, imgHeight, imageStride);
        return toFaceInfos(tracker.track(gray, imgWidth, imgHeight, orientation), resultCode);
    }

    @Implementation
    protected static int midFaceTrackSetDetectFaceCntLimit(long handle, int faceCntLimit) {
        return setting(handle, tracker -> tracker.setFaceLimit(faceCntLimit));
    }

    @Implementation
    protected static int midFaceTrackGetDetectFaceCntLimit(long handle) {
        return tracker(handle) == null ? 0 : tracker(handle).getFaceLimit();
    }

    @Implementation
    protected static int midFaceTrackSetThreshold(long handle, float threshold) {
        return setting(handle, tracker -> tracker.setThreshold(threshold));
    }

    @Implementation
    protected static float midFaceTrackGetThreshold(long handle) {
        return tracker(handle) == null ? 0 : tracker(handle).getThreshold();
    }

    @Implementation
    protected static int midFaceTrackSetDetectInterval(long handle, int detectInterval) {
        return setting(handle, tracker -> tracker.setDetectInterval(detectInterval));
    }

    @Implementation
    protected static int midFaceTrackGetDetectInterval(long handle) {
        return tracker(handle) == null ? 0 : tracker(handle).getDetectInterval();
    }

    @Implementation
    protected static void midFaceResetTracker(long handle) {
        setting(handle, CvFaceTrack::reset);
    }

    @Implementation
    protected static byte[] midFaceGetFeatureBytes(long handle, byte[] imageData, int imageFormat, int imgWidth, int imgHeight,
                                                   int imageStride, FaceInfo faceInfo, int[] resultCode) {
        if (!live(handle, resultCode)) return null;
        int[] gray = CvFaceLibrary.gray(imageData, imageFormat, imgWidth, imgHeight, imageStride);
        return CvFaceLibrary.feature(gray, imgWidth, faceInfo == null ? null : faceInfo.faceRect, resultCode);
    }

    @Implementation
    protected static float midFaceCompareFeature(long handle, byte[] feature1, byte[] feature2, int[] resultCode) {
        if (!live(handle, resultCode)) return 0;
        return CvFaceLibrary.compare(feature1, feature2);
    }

    @Implementation
    protected static void midFaceAttributeBytes(long handle, byte[] imageData, int imageFormat, int imageWidth, int imageHeight,
                                                int imageStride, FaceInfo faceInfo, int[] attribute, int[] emotions, int[] resultCode) {
        if (!live(handle, resultCode)) return;
        int[] gray = CvFaceLibrary.gray(imageData, imageFormat, imageWidth, imageHeight, imageStride);
        CvFaceLibrary.attribute(gray, imageWidth, faceInfo.faceRect, attribute, emotions);
    }

    /** The stand-in's features are square grids of grey means: the version is the grid's side, or -1 for another length. */
    @Implementation
    protected static int midGetVerifyModelVersion(byte[] feature) {
        int side = (int) Math.round(Math.sqrt(feature.length));
        return side > 0 && side * side == feature.length ? side : -1;
    }

    /**
     * Eye line angle gives roll; the nose's offset from the eyes' middle, along the eye line and along the eyes-to-mouth
     * axis, gives yaw and pitch.
     */
    @Implementation
    protected static FacePose midFacePoseDetect(long handle, PointF[] p) {
        if (!handles.containsKey(handle)) return null;
        FacePose pose = new FacePose();
        float eyeX = (p[0].x + p[1].x) / 2, eyeY = (p[0].y + p[1].y) / 2;
        float eyeDx = p[1].x - p[0].x, eyeDy = p[1].y - p[0].y;
        float mouthDx = (p[3].x + p[4].x) / 2 - eyeX, mouthDy = (p[3].y + p[4].y) / 2 - eyeY;
        float noseDx = p[2].x - eyeX, noseDy = p[2].y - eyeY;
        pose.roll = (float) Math.toDegrees(Math.atan2(eyeDy, eyeDx));
        pose.yaw = (noseDx * eyeDx + noseDy * eyeDy) / (eyeDx * eyeDx + eyeDy * eyeDy) * 90;
        pose.pitch = ((noseDx * mouthDx + noseDy * mouthDy) / (mouthDx * mouthDx + mouthDy * mouthDy) - 0.5f) * 90;
        return pose;
    }

    /** Grey contrast (standard deviation / 64, at most 1), lowered by the head's angles. */
    @Implementation
    protected static float midFaceGetQuality(byte[] imageData, int imgWidth, int imgHeight, int imageStride, int imageFormat,
                                             FacePose facePose) {
        int[] gray = CvFaceLibrary.gray(imageData, imageFormat, imgWidth, imgHeight, imageStride);
        double sum = 0, squares = 0;
        for (int g : gray) {
            sum += g;
            squares += g * g;
        }
        double mean = sum / gray.length;
        float contrast = (float) Math.min(1, Math.sqrt(squares / gray.length - mean * mean) / 64);
        if (facePose == null) return contrast;
        return contrast * Math.max(0, 1 - (Math.abs(facePose.yaw) + Math.abs(facePose.pitch) + Math.abs(facePose.roll)) / 180);
    }

    /** 0 up, 1 left, 2 down, 3 right: where the head's top points, seen from the eyes-to-mouth direction. */
    @Implementation
    protected static int midJudgeFaceOrientation(FaceInfo faceInfo) {
        PointF[] p = faceInfo.facePoints;
        float dx = p[3].x + p[4].x - p[0].x - p[1].x, dy = p[3].y + p[4].y - p[0].y - p[1].y;
        return Math.abs(dy) >= Math.abs(dx) ? (dy > 0 ? 0 : 2) : (dx > 0 ? 1 : 3);
    }

    /** src: an ARGB_8888 Bitmap's memory, 4 bytes per pixel in the host's order (see rgbOffsets). */
    @Implementation
    protected static void midCovertARGB2BGR(byte[] src, int width, int height, byte[] dst) {
        int[] rgb = rgbOffsets();
        for (int i = 0; i < width * height; i++) {
            dst[i * 3] = src[i * 4 + rgb[2]];
            dst[i * 3 + 1] = src[i * 4 + rgb[1]];
            dst[i * 3 + 2] = src[i * 4 + rgb[0]];
        }
    }

    /** Found once: where the red, green and blue of an opaque pixel land when a Bitmap's memory is copied out. */
    private static synchronized int[] rgbOffsets() {
        if (rgbOffsets == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.setPixel(0, 0, Color.rgb(1, 2, 3));
            ByteBuffer memory = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(memory);
            rgbOffsets = new int[3];
            for (int i = 0; i < 4; i++) {
                int value = memory.get(i);
                if (value >= 1 && value <= 3) rgbOffsets[value - 1] = i;
            }
        }
        return rgbOffsets;
    }

    /** Types as ColorConvertType: 0 NV21 to BGR, 1 NV21 to BGRA, 2 BGR to NV21, 3 NV12 to BGR, 4 BGR to NV12. */
    @Implementation
    protected static void midConvertColorSpace(byte[] src, int width, int height, byte[] dst, int colorSpaceType) {
        boolean nv21 = colorSpaceType < 3, toYuv = colorSpaceType == 2 || colorSpaceType == 4;
        int bpp = colorSpaceType == 1 ? 4 : 3;
        byte[] yuv = toYuv ? dst : src, bgr = toYuv ? src : dst;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * bpp, c = width * height + y / 2 * width + x / 2 * 2;
                int v = nv21 ? c : c + 1, u = nv21 ? c + 1 : c;
                if (toYuv) {
                    float b = bgr[p] & 0xff, g = bgr[p + 1] & 0xff, r = bgr[p + 2] & 0xff;
                    yuv[y * width + x] = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                    yuv[u] = clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                    yuv[v] = clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                } else {
                    float lum = yuv[y * width + x] & 0xff, cu = (yuv[u] & 0xff) - 128, cv = (yuv[v] & 0xff) - 128;
                    bgr[p] = clamp(lum + 1.772f * cu);
                    bgr[p + 1] = clamp(lum - 0.344f * cu - 0.714f * cv);
                    bgr[p + 2] = clamp(lum + 1.402f * cv);
                    if (bpp == 4) bgr[p + 3] = (byte) 255;
                }
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Implementation
    protected static void midCropBGRData(byte[] src, int srcWidth, int srcHeight, int x, int y, int cropWidth, int cropHeight,
                                         byte[] dst) {
        for (int row = 0; row < cropHeight; row++) {
            System.arraycopy(src, ((y + row) * srcWidth + x) * 3, dst, row * cropWidth * 3, cropWidth * 3);
        }
    }

    /** Flips an image of packed pixels: mode 0 left-right, 1 top-bottom (as ColorConvertUtil.rotateImage says). */
    @Implementation
    protected static byte[] midRotateImage(byte[] img, int width, int height, int pixelStride, int mode) {
        int bpp = img.length / (width * height);
        byte[] out = new byte[img.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int from = (mode == 1 ? height - 1 - y : y) * width + (mode == 0 ? width - 1 - x : x);
                System.arraycopy(img, from * bpp, out, (y * width + x) * bpp, bpp);
            }
        }
        return out;
    }

    @Implementation
    protected static FaceSearchResult midSearchFeatureFromDB(long handle, byte[] feature) {
        if (!handles.containsKey(handle)) return null;
        CvFaceSearchResult best = CvFaceLibrary.search(db, feature, 1);
        return best.mLength == 0 ? null : new FaceSearchResult(best.mIndexs[0], best.mScores[0]);
    }

    @Implementation
    protected static int midInsertFeatureIntoDB(int userId, byte[] feature) {
        db.put(userId, feature);
        return 0;
    }

    @Implementation
    protected static int midDeleteFeatureFromDB(int userId) {
        return db.remove(userId) != null ? 0 : -5;
    }

    @Implementation
    protected static void midDeleteFeatureDB() {
        db.clear();
    }

    @Implementation
    protected static int midLoadFeatureDB(String path) {
        return CvFaceLibrary.loadDB(db, path);
    }

    @Implementation
    protected static int midSaveFeatureDB(String path) {
        return CvFaceLibrary.saveDB(db, path);
    }
}

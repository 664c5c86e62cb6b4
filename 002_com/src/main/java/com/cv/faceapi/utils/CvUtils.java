/*
 * Helpers that copy bitmap pixels into int arrays, convert YUV camera frames to bitmaps and draw
 * detected faces on a canvas. YUV conversion first tries RenderScript, keeping the script and
 * allocations in static fields that every call shares and that are rebuilt only when the frame
 * size changes. If the probe or any step throws, it falls back to a JPEG encode and decode. The
 * draw helpers skip a null canvas or a null face.
 */
package com.cv.faceapi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.util.TimingLogger;

import com.cv.faceapi.CvFace;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

public class CvUtils {
	public static final String TAG = "CvUtils";
	public static final boolean DEBUG = true;
	
	public static int[] getBGRAFromBitmap(Bitmap bitmap) {
		return getBGRAFromBitmap(bitmap, null);
	}
	
	/**
	 * A caller's buffer must have a limit equal to the pixel count and be array-backed, because
	 * its backing array is what is returned; e.g. 640x480 needs a limit of 307,200.
	 */
	public static int[] getBGRAFromBitmap(Bitmap bitmap, IntBuffer buffer) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}

		int size = bitmap.getWidth() * bitmap.getHeight();
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}

		if (buffer == null) {
			buffer = IntBuffer.allocate(size);
		} else if (buffer.limit() != size) {
			throw new RuntimeException("getBGRAFromBitmap buffer size is illgel !");
		}

		// The ints receive the bitmap's in-memory pixel bytes unchanged, four bytes per int.
		bitmap.copyPixelsToBuffer(buffer);

		return buffer.array();
	}
	
	public static Bitmap nv21ToBitmapRs(Context context, byte[] data, int width, int height) {
		return nv21ToBitmapRs(context, data, width, height, null);
	}
	
	public static Bitmap nv21ToBitmapRs(Context context, byte[] data, int width, int height, Bitmap bitmap) {
		return yuvToBitmapRs(context, data, width, height, ImageFormat.NV21, bitmap);
	}

	// need API >= 17
	@SuppressLint("NewApi")
	public static Bitmap yuvToBitmapRs(Context context, byte[] data, int width, int height, int yuvFormat, Bitmap bitmap) {
		// TimingLogger records and dumps only when its tag is loggable at VERBOSE.
		TimingLogger timings = new TimingLogger(TIMING_TAG, "NV21ToRGBABitmap");

		// A supplied bitmap is reused as the output and must match width and height; otherwise a
		// new ARGB_8888 bitmap is created.
		if (bitmap != null) {
			if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
				throw new RuntimeException("yuvToBitmap buffer is illgel !");
			}
		} else {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		try {
	        //check availablity
	        Class<?> elementClz = Class.forName("android.renderscript.Element$DataKind");
	        elementClz.getField("PIXEL_YUV");
	        Class.forName("android.renderscript.ScriptIntrinsicYuvToRGB");

	        byte[] byteData = data;

	        // The cache is rebuilt on the first call or when the output size differs. The old
	        // allocations, script and context are destroyed before the new ones are made.
	        if (renderScript == null || outputAllocation.getType().getX() != width || outputAllocation.getType().getY() != height) {
				if (renderScript != null) {
					inputAllocation.destroy();
					outputAllocation.destroy();
					yuvToRgbScript.destroy();
					renderScript.destroy();
				}
				renderScript = RenderScript.create(context);
				yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
				Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.createPixel(renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
				yuvTypeBuilder.setX(width);
				yuvTypeBuilder.setY(height);
				yuvTypeBuilder.setMipmaps(false);
				yuvTypeBuilder.setYuvFormat(yuvFormat);
				inputAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);
				timings.addSplit("Prepare for ain");

				Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
				rgbaTypeBuilder.setX(width);
				rgbaTypeBuilder.setY(height);
				rgbaTypeBuilder.setMipmaps(false);
				outputAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(),	0);
				timings.addSplit("Prepare for aOut");

				timings.addSplit("Create Bitmap");
			}

			// data must hold a full frame in the set format, e.g. 460,800 bytes for 640x480 NV21
			// at 1.5 bytes per pixel.
			inputAllocation.copyFrom(byteData);
			timings.addSplit("ain copyFrom");
			
			yuvToRgbScript.setInput(inputAllocation);
			timings.addSplit("setInput ain");

			yuvToRgbScript.forEach(outputAllocation);
			timings.addSplit("NV21 to ARGB forEach");

			// copyTo fills the bitmap in place; its size matches the allocation because of the
			// size check above.
			outputAllocation.copyTo(bitmap);
			timings.addSplit("Allocation to Bitmap");
		} catch (Exception e) {
			 // The fallback returns a newly decoded bitmap, so any bitmap passed in is ignored and
			 // the timings are not dumped.
			 return yuvToBitmap(data, width, height, yuvFormat);
		}

		timings.dumpToLog();

		return bitmap;
	}
	
	private static RenderScript renderScript = null;
	private static ScriptIntrinsicYuvToRGB yuvToRgbScript = null;
	private static Allocation inputAllocation = null;
	private static Allocation outputAllocation = null;
	private final static String TIMING_TAG = "CvUtils timing";
	
	public static Bitmap yuvToBitmap(byte[] data, int width, int height, int yuvFormat) {
		YuvImage yuvImage = new YuvImage(data, yuvFormat, width, height, null);
		ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
		// Quality 100 still goes through lossy JPEG, and the result is a new bitmap decoded with
		// BitmapFactory defaults.
		yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, jpegStream);
		byte[] jpegData = jpegStream.toByteArray();
		return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
	}

	/**
	 * A null array is logged and skipped; drawFace skips null entries.
	 */
	public static void drawFaces(Canvas canvas, CvFace[] faces, Paint paint) {

		if (canvas == null || faces == null) {
			if (DEBUG)
				Log.w(TAG, "drawFaces canvas or faces is null !");
			return;
		}

		for (CvFace face : faces)
			drawFace(canvas, face, paint);
	}

	public static void drawFace(Canvas canvas, CvFace face, Paint paint) {
		if (canvas == null || face == null) {
			if (DEBUG)
				Log.w(TAG, "drawFace canvas or faces is null !");
			return;
		}

		drawFaceRect(canvas, face.getFaceRect(), paint);
		drawPoints(canvas, face.getFacePoints(), paint);
	}
	
	public static void drawFaceRect(Canvas canvas, Rect rect, Paint paint) {
		if (canvas == null) {
			return;
		}
		canvas.drawRect(rect, paint);
	}
	
	/**
	 * points must be non-null; each one is drawn as a single point with the given paint.
	 */
	public static void drawPoints(Canvas canvas, PointF[] points, Paint paint) {
		if (canvas == null) {
			return;
		}

		for (PointF myPoint : points) {
			canvas.drawPoint(myPoint.x, myPoint.y, paint);
		}
	}
}

/*
 * Builds one synthetic face as either an ARGB Bitmap or an NV21 frame: a background at level 16
 * with the box at the given grey level, so both forms show the same face.
 */
package com.cv.faceapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

/** Test images: a grey rectangle (the face) on a dark uniform background. */
public class FaceImages {
    public static Bitmap bitmap(int width, int height, Rect box, int level) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(16, 16, 16));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(level, level, level));
        new Canvas(bitmap).drawRect(box, paint);
        return bitmap;
    }

    public static byte[] nv21(int width, int height, Rect box, int level) {
        // NV21 needs width*height*3/2 bytes. The fill sets the chroma to neutral 128, and the loop
        // overwrites the luma.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int i = 0; i < width * height; i++) {
            // Index i maps to x = i % width and y = i / width; for a width of 80, i = 165 is (5,
            // 2). Rect.contains leaves out the right and bottom edges.
            data[i] = (byte) (box.contains(i % width, i / width) ? level : 16);
        }
        return data;
    }
}

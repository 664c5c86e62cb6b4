/*
 * Draws detected faces onto a Canvas: drawFaces walks the array and drawFace draws each face's
 * rectangle and then its landmark points, all with the same Paint. A null canvas or face array
 * returns early with a warning.
 */
package com.sensetime.mid.faceapi.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.sensetime.mid.faceapi.model.FaceInfo;

public class FaceDrawUtil {
    public static final boolean DEBUG = true;
    public static final String TAG = "FaceDrawUtil";

    public static void drawFaces(Canvas canvas, FaceInfo[] faces, Paint paint){
        if (canvas == null || faces == null) {
            Log.w(TAG, "drawFaces canvas or faces is null !");
            return;
        }

        for(FaceInfo faceInfo: faces){
            drawFace(canvas, faceInfo, paint);
        }
    }

    /**
     * 画人脸信息
     */
    public static void drawFace(Canvas canvas, FaceInfo info, Paint paint){
        if(canvas == null || info == null){
            Log.w(TAG, "drawFace canvas or faces is null !");
            return;
        }
        drawFaceRect(canvas, info.faceRect, paint);
        drawPoints(canvas, info.facePoints, paint);
    }

    /**
     * 画人脸矩形信息
     */
    public static void drawFaceRect(Canvas canvas, Rect faceRect, Paint paint){
        if (canvas == null){
            return;
        }
        // Only the canvas is checked, so faceRect must be non-null.
        canvas.drawRect(faceRect, paint);
    }

    /**
     * 画点信息
     */
    public static void drawPoints(Canvas canvas, PointF[] points, Paint paint){
        if (canvas == null){
            return;
        }
        // points must be non-null; each point is drawn as a single dot whose size follows the
        // Paint's stroke width.
        for(PointF point : points){
            canvas.drawPoint(point.x, point.y, paint);
        }
    }

}

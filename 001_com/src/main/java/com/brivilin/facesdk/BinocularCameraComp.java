/*
 * Loads OpenCV and finds a chessboard pattern of chess_w by chess_h inner corners in Android
 * bitmaps, then reduces the found corners to an axis-aligned bounding box. Each bitmap becomes a
 * Mat, is turned to grayscale and is searched with findChessboardCorners. The native Mats are
 * released as soon as the corner points are copied into a Java array. computOne returns the box
 * for one image, while comput finds boxes in an RGB and an IR image and only logs how far each
 * edge differs between them. init must run first so the OpenCV native library is loaded before any
 * Mat is built.
 */
package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BinocularCameraComp {
	// chess board x_coor grid_width: default 7
	public static int chess_w = 7;
	// chess board y_coor grid_width: default 7
	public static int chess_h = 7;
	
	public static int  init(){

		// The boolean result of initDebug is dropped, so init returns 0 whether or not the native
		// library loaded.
		OpenCVLoader.initDebug();
		return 0;
		
	}
	
	public static Rect computOne( Bitmap bitmap){
        Mat src=new Mat();
	
        Mat gray=new Mat();
	
        MatOfPoint2f corners = new MatOfPoint2f();    //corners of chess
    
        Utils.bitmapToMat(bitmap, src, true);
	
        Imgproc.cvtColor(src,gray,Imgproc.COLOR_RGB2GRAY );
	
        Calib3d.findChessboardCorners(gray, new Size(chess_w,chess_h),corners);
        
        Point[] list = corners.toArray();
        src.release();
        gray.release();
        corners.release();
        
        // A failed or partial detection gives a point count other than chess_w*chess_h (49 with
        // the 7 by 7 default), and then no box is returned.
        if(list.length!=chess_w*chess_h) return null;
        
        // The bounds start at 0 and 10000 so that the first corner replaces them; coordinates are
        // truncated to int, so x 123.8 becomes 123.
        int x_max=0;
        int x_min=10000;
        int y_max=0;
        int y_min=10000;
        
        for(int index=0;index<list.length;index++){
        	if(list[index].x>x_max) x_max=(int)list[index].x;
        	if(list[index].x<x_min) x_min=(int)list[index].x;
        	if(list[index].y>y_max) y_max=(int)list[index].y;
        	if(list[index].y<y_min) y_min=(int)list[index].y;
        	
        }
				
        
        // Android's Rect takes left, top, right, bottom, so the result spans from the smallest to
        // the largest corner coordinate rather than holding a width and height.
        return new Rect(x_min,y_min,x_max,y_max);
		
	}
	
	public static int comput( Bitmap rgb,Bitmap ir){
		
        Mat src_rgb=new Mat();
        Mat src_ir=new Mat();

        
        Mat gray_rgb=new Mat();
        Mat gray_ir=new Mat();

	
        MatOfPoint2f corners_rgb = new MatOfPoint2f();    //corners of chess
        MatOfPoint2f corners_ir = new MatOfPoint2f();    //corners of chess

	
        Utils.bitmapToMat(rgb, src_rgb, true);
        Utils.bitmapToMat(ir, src_ir, true);

	
        Imgproc.cvtColor(src_rgb,gray_rgb,Imgproc.COLOR_RGB2GRAY );
        Imgproc.cvtColor(src_ir,gray_ir,Imgproc.COLOR_RGB2GRAY );

        Calib3d.findChessboardCorners(gray_rgb, new Size(chess_w,chess_h),corners_rgb);
        Calib3d.findChessboardCorners(gray_ir, new Size(chess_w,chess_h),corners_ir);

        
        Point[] list_rgb = corners_rgb.toArray();
        src_rgb.release();
        gray_rgb.release();
        corners_rgb.release();
        // Unlike computOne, the corner count is not checked here; when no corners are found the
        // loop never runs and the logged bounds stay at 0 and 10000.
        int x_max_rgb=0;
        int x_min_rgb=10000;
        int y_max_rgb=0;
        int y_min_rgb=10000;

        
        for(int index=0;index<list_rgb.length;index++){
        	if(list_rgb[index].x>x_max_rgb) x_max_rgb=(int)list_rgb[index].x;
        	if(list_rgb[index].x<x_min_rgb) x_min_rgb=(int)list_rgb[index].x;
        	if(list_rgb[index].y>y_max_rgb) y_max_rgb=(int)list_rgb[index].y;
        	if(list_rgb[index].y<y_min_rgb) y_min_rgb=(int)list_rgb[index].y;
        }
        
        Point[] list_ir = corners_ir.toArray();
        src_ir.release();
        gray_ir.release();
        corners_ir.release();
        int x_max_ir=0;
        int x_min_ir=10000;
        int y_max_ir=0;
        int y_min_ir=10000;

        
        for(int index=0;index<list_ir.length;index++){
        	if(list_ir[index].x>x_max_ir) x_max_ir=(int)list_ir[index].x;
        	if(list_ir[index].x<x_min_ir) x_min_ir=(int)list_ir[index].x;
        	if(list_ir[index].y>y_max_ir) y_max_ir=(int)list_ir[index].y;
        	if(list_ir[index].y<y_min_ir) y_min_ir=(int)list_ir[index].y;
        }

				
        String TAG="BinocularCameraComp";
        // Each line logs the RGB value, the IR value and RGB minus IR; for example, x_max 410 in
        // RGB and 395 in IR logs an offset of 15.
        Log.i(TAG,"x_max_RGB: "+x_max_rgb+" x_max_IR: "+x_max_ir+" x_max: "+(x_max_rgb-x_max_ir));
        Log.i(TAG,"x_min_RGB: "+x_min_rgb+" x_min_IR: "+x_min_ir+" x_min: "+(x_min_rgb-x_min_ir));
        Log.i(TAG,"y_max_RGB: "+y_max_rgb+" y_max_IR: "+y_max_ir+" y_max: "+(y_max_rgb-y_max_ir));
        Log.i(TAG,"y_min_RGB: "+y_min_rgb+" y_min_IR: "+y_min_ir+" y_min: "+(y_min_rgb-y_min_ir));
        
		// The result is always 0, so the offsets exist only in the log output.
		return 0;
		
	}
	
}

/*
 * Remaps face rectangles and key points in place so they match an image turned by 0, 90, 180 or
 * 270 degrees, with an optional horizontal mirror. rotateCvFaces walks an array, and rotateCvFace
 * updates one face's rect and each of its points; the overloads without degrees use 90. Any other
 * angle, such as -90 or 360, returns the data unchanged. imgWidth and imgHeight are the dimensions
 * before turning.
 */
package com.cv.faceapi.utils;

import android.graphics.PointF;
import android.graphics.Rect;

import com.cv.faceapi.CvFace;

public class CvRotateUtils {
	
	/**
	 * 旋转人脸数据
	 * @param faces
	 * @param imgWidth  原始图片宽度
	 * @param imgHeight 原始图片高度
	 * @param mirror  水平是否镜像
	 * @param degrees 将人脸旋转的角度
	 */
	public static void rotateCvFaces(CvFace[] faces, int imgWidth, int imgHeight, boolean mirror, int degrees){
		if (faces == null || faces.length == 0) {
			return ;
		}
		
		for (CvFace face : faces){
			rotateCvFace(face, imgWidth, imgHeight, mirror, degrees);
		}
	}
	
	/**
	 * 旋转人脸数据，旋转90度
	 * @param faces
	 * @param imgWidth  原始图片宽度
	 * @param imgHeight 原始图片高度
	 * @param mirror  水平是否镜像
	 */
	public static void rotateCvFaces(CvFace[] faces, int imgWidth, int imgHeight, boolean mirror){
		rotateCvFaces(faces, imgWidth, imgHeight, mirror, 90);
	}
	
	/**<p> 旋转人脸框和人脸关键点数据 </p>
	 * @param face
	 * @param imgWidth  原始图片宽度
	 * @param imgHeight 原始图片高度
	 * @param mirror 水平是否镜像
	 * @param degrees 将人脸旋转的角度
	 */
	public static void rotateCvFace(CvFace face, int imgWidth, int imgHeight, boolean mirror, int degrees){
		if (face == null) {
			return;
		}
		
		// The rect from getFaceRect is edited in place and then written back through setFaceRect.
		face.setFaceRect(rotateFaceRect(face.getFaceRect(), imgWidth, imgHeight, mirror, degrees));
		
		PointF[] points = face.getFacePoints();
		// getFacePoints must not return null; each point is turned and stored back by index.
		for (int i = 0; i < points.length; ++i){
			points[i] = rotateFaceKeyPoints(points[i], imgWidth, imgHeight, mirror, degrees);
			face.setFacePoints(i,points[i]);
		}
	}
	
	/**<p> 旋转人脸框和人脸关键点数据，旋转90度 </p>
	 * @param face
	 * @param imgWidth  原始图片宽度
	 * @param imgHeight 原始图片高度
	 * @param mirror 水平是否镜像
	 */
	public static void rotateCvFace(CvFace face, int imgWidth, int imgHeight, boolean mirror){
		rotateCvFace(face, imgWidth, imgHeight, mirror,  90);
	}
	
	
	public static Rect rotateFaceRect(Rect faceRect, final int imgWidth, final int imgHeight, boolean mirror, int degrees){
		switch (degrees){
			case 0:
				if (mirror){
					// 左右翻转
					faceRect.left = imgWidth - faceRect.left;
					faceRect.right = imgWidth - faceRect.right;
				}
				break;
			case 90:
				// left is saved because the new top needs the original value. For example, with
				// imgWidth 640 and imgHeight 480, rect (100,50,200,150) becomes (330,100,430,200);
				// with mirror, its top and bottom become 440 and 540.
				int left = faceRect.left;
				faceRect.left = imgHeight - faceRect.bottom;
				faceRect.bottom = faceRect.right;
				faceRect.right = imgHeight - faceRect.top;
				faceRect.top = left;
				
				if (mirror) {
					int top = faceRect.top;
					faceRect.top = imgWidth - faceRect.bottom;
					faceRect.bottom = imgWidth - top;
				}
				break;
			case 180:
				// A 180-degree turn reflects both axes and a mirror reflects x back, so x is
				// reflected only when there is no mirror.
				faceRect.top = imgHeight - faceRect.top;
				faceRect.bottom = imgHeight - faceRect.bottom;
				
				if (!mirror) {
					faceRect.left = imgWidth - faceRect.left;
					faceRect.right = imgWidth - faceRect.right;
				}
				break;
			case 270:
				// After the 90-degree mapping, left and right are reflected across imgHeight,
				// which makes the x range equal to the original y range. For example,
				// (100,50,200,150) with imgWidth 640 and no mirror ends as (50,440,150,540).
				int faceLeft = faceRect.left;
				faceRect.left = imgHeight - faceRect.bottom;
				faceRect.bottom = faceRect.right;
				faceRect.right = imgHeight - faceRect.top; 
				faceRect.top = faceLeft;
				
				faceLeft = faceRect.left;
				faceRect.left = imgHeight - faceRect.right;
				faceRect.right = imgHeight - faceLeft;
				
				if (!mirror) {
					int top = faceRect.top;
					faceRect.top = imgWidth - faceRect.bottom;
					faceRect.bottom = imgWidth - top;
				}
				break;
			default:
				break;
		}
		
		return faceRect;
	}
	
	public static Rect rotateFaceRect(Rect faceRect, final int imgWidth, final int imgHeight, boolean mirror){
		return rotateFaceRect(faceRect, imgWidth, imgHeight, mirror, 90);
	}
	
	public static PointF rotateFaceKeyPoints(PointF points,  final int imgWidth, final int imgHeight, boolean mirror, int degrees) {
		switch(degrees){
			case 0:
				if (mirror) {// x轴翻转(左右)
					points.x = imgWidth - points.x;
				}
				break;
			case 90:
				// For example, point (100,50) with imgHeight 480 becomes (430,100), and with
				// mirror and imgWidth 640 it becomes (430,540).
				float x = points.x;
				points.x = imgHeight - points.y;
				points.y = x;

				if (mirror) {//x轴翻转
					points.y = imgWidth - points.y;
				}
				break;
			case 180:
				points.y = imgHeight - points.y;
				if (!mirror) {
					points.x = imgWidth - points.x;
				}
				break;
			case 270:
				// Swaps x and y, then reflects y across imgWidth unless mirrored. For example,
				// (100,50) becomes (50,540) with imgWidth 640, matching the rect case.
				float y = points.x;
				points.x = points.y;
				points.y = y;
				if (!mirror) {
					points.y = imgWidth - points.y;
				}
				break;
			default:
				break;
		}
		return points;
	}
	
	//90度旋转
	public static PointF rotateFaceKeyPoints(PointF points,  final int imgWidth, final int imgHeight, boolean mirror) {
		return rotateFaceKeyPoints(points, imgWidth, imgHeight, mirror, 90);
	}
}

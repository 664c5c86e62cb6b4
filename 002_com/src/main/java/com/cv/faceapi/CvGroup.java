/*
 * Holds a group-recognition result: the face count, each face's library index and a group flag.
 */
package com.cv.faceapi;

public class CvGroup{
	public int mCount; //<1>.测试图中人脸个数
	public int[] mIdxs; //<2>.每个人脸在底库中的索引
	public int mGroupFlags;//<3>.是否是群组识别
	
	@Override
	public String toString() {
		StringBuilder indexStr = new StringBuilder();
		for (int i = 0; i < mCount; ++i){
			indexStr.append(mIdxs[i]+ " ");
		}
		return "mCount : " + mCount + " mIdxs " + indexStr;
	}
}

package com.sensetime.mid.faceapi.model;

import com.cv.faceapi.CvAttributeResult;

/** Stand-in for the mid SDK's attributes: the same result as the cv SDK's, whose emotion array it also names getEmotionArray. */
public class FaceAttrInfo extends CvAttributeResult {
    public int[] getEmotionArray() {
        return getEmotion();
    }
}

package com.sensetime.ad.core;

import com.sensetime.ad.sdk.StAttributeResult;
import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;

// Stand-in for the missing vendor attribute model: the scores (0..100) of com.sensetime.faceapi's
// StFaceAttribute (whose stand-in reads them from the face box's pixels), a class where a score reaches 50.
public class StFaceAttribute {

    private final com.sensetime.faceapi.StFaceAttribute attribute;

    public StFaceAttribute(String attributeModel, String detectModel) throws StFaceException {
        attribute = new com.sensetime.faceapi.StFaceAttribute(attributeModel);
    }

    public StAttributeResult attribute(byte[] image, int format, int width, int height, StFace face) throws StFaceException {
        com.sensetime.faceapi.StAttributeResult r =
                attribute.attribute(image, format, width, height, StFaceDetect.stride(format, width), face);
        return new StAttributeResult(r.getAge(), r.getGenderMaleScore() >= 50 ? 1 : 0, r.getAttrActive(),
                r.getSunGlassScore() >= 50 ? 2 : r.getEyeGlassScore() >= 50 ? 1 : 0, r.getSmileScore(),
                r.getMaskScore() >= 50 ? 1 : 0, r.getHappyScore() > r.getCalmScore() ? 3 : 1);
    }

    public void release() {
        attribute.release();
    }
}

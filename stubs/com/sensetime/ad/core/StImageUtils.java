package com.sensetime.ad.core;

import com.brivilin.facesdk.FileUtil;
import com.sensetime.ad.sdk.StImage;

// Stand-in for the missing vendor image utilities: rotates an NV21 image (format 3) with the project's own
// FileUtil rotations.
public class StImageUtils {

    /** Clockwise by 90, 180 or 270 degrees; any other angle or format gives a copy of the image as it is. */
    public StImage rotate(StImage image, int format, int degrees) {
        StImage out = new StImage();
        int w = image.getWidth(), h = image.getHeight();
        byte[] data = image.getImageData();
        boolean nv21 = format == 3;
        out.setImageData(!nv21 ? data.clone() : degrees == 90 ? FileUtil.rotateYUV420Degree90(data, w, h)
                : degrees == 180 ? FileUtil.rotateYUV420Degree180(data, w, h)
                : degrees == 270 ? FileUtil.rotateYUV420Degree270(data, w, h) : data.clone());
        boolean swap = nv21 && (degrees == 90 || degrees == 270);
        out.setWidth(swap ? h : w);
        out.setHeight(swap ? w : h);
        return out;
    }
}

package com.sensetime.ad.core;

import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;
import com.sensetime.faceapi.StRect;

// Stand-in for the missing vendor tracker: finds the face from the frame's pixels (StImagePixels) and keeps
// its id while its box overlaps the box of the previous frame.
public class StFaceTrack {

    private int lastId = 0;
    private StRect lastRect = null;

    public StFaceTrack(String trackModel, String detectModel, String alignModel, int config) throws StFaceException {
        if (trackModel == null || detectModel == null || alignModel == null) {
            throw new StFaceException(-1);
        }
    }

    /** The orientation is not used: faces are found in the frame as given. */
    public StFace[] track(byte[] frame, int format, int width, int height, int orientation) throws StFaceException {
        StFace[] faces = StImagePixels.faces(frame, format, width, height, 0);
        if (faces.length == 0) {
            lastRect = null;
            return faces;
        }
        StRect r = faces[0].getFaceRect();
        if (lastRect == null || r.left >= lastRect.right || lastRect.left >= r.right
                || r.top >= lastRect.bottom || lastRect.top >= r.bottom) {
            lastId++;
        }
        lastRect = r;
        return new StFace[]{new StFace(r, null, faces[0].getScore(), 0, 0, 0, faces[0].getEyeDist(), lastId)};
    }

    public void release() {
    }
}

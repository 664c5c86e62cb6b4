/*
 * Holds the outcome of checking a picture: per-face details, a result code that starts at -1, a
 * face count that starts at 0, and the picture thresholds used.
 */
package com.brivilin.facesdk;

import java.util.List;

public class mipsFaceVerifyInfo {
   public List<mipsFaceDetailedInfo> infoList;
   public int resultCode = -1;
   public int faceCnt = 0;
   public float PIC_SCORE_THRESHOLD;
   public float PIC_YAW_THRESHOLD;
   public float PIC_PITCH_THRESHOLD;
   public float PIC_ROLL_THRESHOLD;
   public float PIC_FACE_WIDTH_THRESHOLD;
   public int PIC_RESOLUTION_X_THRESHOLD;
   public int PIC_RESOLUTION_Y_THRESHOLD;
}

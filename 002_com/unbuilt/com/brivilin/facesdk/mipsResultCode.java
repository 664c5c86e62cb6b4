/*
 * Integer result codes for the face SDK, where 0 means success and negative values name a failure.
 * The values are not all distinct: BITMAP_NULL_ERR and FEATURE_NULL_ERR are both -1, and the two
 * success codes are both 0, so a caller can't tell those pairs apart by value.
 */
package com.brivilin.facesdk;

public class mipsResultCode {
   public static final int BITMAP_NULL_ERR = -1;
   public static final int FEATURE_NULL_ERR = -1;
   public static final int FACE_FEATURE_EXTRACTOR_ABNORMAL_ERR = -2;
   public static final int VIP_ID_INVALID_ERR = -3;
   public static final int BITMAP_GET_BGR_ERR = -4;
   public static final int PIC_RESOLUTION_OUT_OF_RANGE_ERR = -5;
   public static final int FACE_DETECTOR_ABNORMAL_ERR = -6;
   public static final int HAVE_NO_FACE_ERR = -7;
   public static final int DETECTED_FACE_ERR = -8;
   public static final int DB_UTIL_FAILED_ERR = -9;
   public static final int USER_CNT_OUT_OF_RANGE_ERR = -10;
   public static final int FACE_WIDTH_OUT_OF_THRESHOLD_ERR = -11;
   public static final int FACE_SCORE_OUT_OF_THRESHOLD_ERR = -12;
   public static final int FACE_ROLL_OUT_OF_THRESHOLD_ERR = -13;
   public static final int FACE_YAW_OUT_OF_THRESHOLD_ERR = -14;
   public static final int FACE_PITCH_OUT_OF_THRESHOLD_ERR = -15;
   public static final int ADD_FACE_SUCCESS = 0;
   public static final int VER_PIC_VERIFY_OK = 0;

   public mipsResultCode() {
   }
}

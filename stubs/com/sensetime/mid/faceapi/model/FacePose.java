package com.sensetime.mid.faceapi.model;

/** Stand-in for the mid SDK's head pose, in degrees (computed from landmarks by the FaceLibrary shadow). */
public class FacePose {
    public float yaw, pitch, roll;
}

package com.velvalia.hcicloudsdk.common.hwr;

/** Stand-in for the cloud speech SDK type of a handwriting stroke point (only held in lists and arrays). */
public class ColorPoint {
}

package com.velvalia.hcicloudsdk.common.kb;

/** Stand-in for the cloud speech SDK type of a name-coding conversion result (only held in lists and arrays). */
public class KbConvResultItem {
}

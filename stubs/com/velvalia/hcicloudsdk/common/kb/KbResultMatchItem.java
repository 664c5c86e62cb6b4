package com.velvalia.hcicloudsdk.common.kb;

/** Stand-in for the cloud speech SDK type of a name-coding match detail (only held in lists and arrays). */
public class KbResultMatchItem {
}

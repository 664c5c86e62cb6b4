package com.sensetime.a;

/** Stand-in for the cv SDK's licence check (V1's verifyLicense): it always refuses. */
public class a {
    /** Answers -1 (refused) for every licence; 0 would mean accepted. */
    public static int a(String license) {
        return -1;
    }
}

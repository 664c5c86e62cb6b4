package com.brivilin.mipsfacesdk;

import java.util.List;

/**
 * The faces one track or detect call found in a frame.
 */
public class mipsDetectResults {
    private List<mipsDetectResult> detectResults;

    public mipsDetectResults(List<mipsDetectResult> detectResults) {
        this.detectResults = detectResults;
    }

    public List<mipsDetectResult> getDetectResults() {
        return detectResults;
    }
}

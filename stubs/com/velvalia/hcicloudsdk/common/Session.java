package com.velvalia.hcicloudsdk.common;

/** Stand-in for the cloud speech SDK's session handle. */
public class Session {
    private final int sessionId;

    public Session(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }
}

package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.Session;

/** Stand-in for the cloud speech SDK's synthesis controller: its session, its audio buffer and the last error. */
public class SynthController {
    Session session;
    private final SynthAudioBuffer audioBuffer;
    int lastError;

    public SynthController(Session session, SynthAudioBuffer audioBuffer) {
        this.session = session;
        this.audioBuffer = audioBuffer;
    }

    public Session getSession() {
        return session;
    }

    public SynthAudioBuffer getAudioBuffer() {
        return audioBuffer;
    }

    public void onSynthError(int errorCode) {
        lastError = errorCode;
    }
}

package com.velvalia.hcicloudsdk.common.tts;

/** Stand-in for one synthesized chunk of the cloud speech SDK: its text, its audio, and whether more follows. */
public class TtsSynthResult {
    private final String currentSynthText;
    private final byte[] voiceData;
    private final boolean hasMoreData;

    public TtsSynthResult(String currentSynthText, byte[] voiceData, boolean hasMoreData) {
        this.currentSynthText = currentSynthText;
        this.voiceData = voiceData;
        this.hasMoreData = hasMoreData;
    }

    public String getCurrentSynthText() {
        return currentSynthText;
    }

    public byte[] getVoiceData() {
        return voiceData;
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }
}

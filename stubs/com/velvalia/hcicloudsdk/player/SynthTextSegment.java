package com.velvalia.hcicloudsdk.player;

/** Stand-in for the cloud speech SDK's text segment: a text range and where its audio starts. */
public class SynthTextSegment {
    int startIndex;
    int endIndex;
    int audioOffset;

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setAudioOffset(int audioOffset) {
        this.audioOffset = audioOffset;
    }
}

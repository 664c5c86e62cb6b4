package com.velvalia.hcicloudsdk.player;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the cloud speech SDK's audio buffer: the synthesized audio and the text segments it covers. */
public class SynthAudioBuffer {
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final List<SynthTextSegment> segments = new ArrayList<>();

    public int getDataLength() {
        return data.size();
    }

    public void addTextSegment(SynthTextSegment segment) {
        segments.add(segment);
    }

    public void writeData(byte[] bytes, int length) {
        data.write(bytes, 0, length);
    }
}

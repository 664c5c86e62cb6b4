/*
 * Feeds TTS synthesis results to SynthResultCallback, which is built from a SynthController
 * holding a session and a SynthAudioBuffer, plus an optional output stream. A result is expected
 * to reach both the buffer and the stream together with its text range, while an error code or a
 * controller that has moved to another session stops the callback without writing.
 */
package com.velvalia.hcicloudsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthResult;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SynthResultCallbackTest {

    @Test
    public void chunksGoToTheBufferAndTheFileWithTheirTextRanges() throws Exception {
        SynthAudioBuffer buffer = new SynthAudioBuffer();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(file);
        SynthResultCallback callback = new SynthResultCallback(new SynthController(new Session(3), buffer), out);
        callback.setContinueSynth(true);

        // The return value follows the result's last argument: true for the first chunk, false for
        // the second.
        assertTrue(callback.onSynthFinish(0, new TtsSynthResult("Hello", new byte[4], true)));
        assertFalse(callback.onSynthFinish(0, new TtsSynthResult("abc", new byte[3], false)));
        // BufferedOutputStream keeps small writes in its buffer, so without flush the
        // ByteArrayOutputStream would still be empty.
        out.flush();
        assertEquals(7, buffer.getDataLength());
        assertEquals(7, file.size());
        SynthTextSegment second = buffer.segments.get(1);
        // Hello fills text positions 0 to 5 and 4 bytes of audio, so abc is expected at 5 to 8
        // with its audio starting at byte 4.
        assertEquals("5-8@4", second.startIndex + "-" + second.endIndex + "@" + second.audioOffset);
    }

    @Test
    public void errorsAndOtherSessionsStopWithoutWriting() {
        SynthAudioBuffer buffer = new SynthAudioBuffer();
        SynthController controller = new SynthController(new Session(3), buffer);
        // A null stream is accepted; only the buffer is checked in this test.
        SynthResultCallback callback = new SynthResultCallback(controller, null);
        callback.setContinueSynth(true);
        assertFalse(callback.onSynthFinish(7, new TtsSynthResult("x", new byte[1], true)));
        // A nonzero code, 7 here, is stored on the controller and the callback returns false.
        assertEquals(7, controller.lastError);

        // After the controller's session is swapped for another, a result with code 0 is refused
        // too, and neither call has put any bytes into the buffer.
        controller.session = new Session(4);
        assertFalse(callback.onSynthFinish(0, new TtsSynthResult("x", new byte[1], true)));
        assertEquals(0, buffer.getDataLength());
    }
}

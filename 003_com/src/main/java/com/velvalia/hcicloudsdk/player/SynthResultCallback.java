/*
 * Receives text-to-speech synthesis results chunk by chunk on behalf of a SynthController. Each
 * onSynthFinish call first checks that the controller's current session is still the one captured
 * at construction. It then appends the chunk's voice data to the controller's audio buffer and to
 * the optional output stream. It also records a text segment that maps the chunk's character range
 * to the buffer offset where its audio begins. The return value is false on an error, a stale
 * session or the last chunk, and otherwise the isContinueSynth flag set by the owner.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.io.IOException;

final class SynthResultCallback implements ITtsSynthCallback {

    private SynthController controller;

    private BufferedOutputStream outputStream;

    private int sessionId;

    private boolean isContinueSynth;

    protected final void setContinueSynth(boolean continueSynth) {
        isContinueSynth = continueSynth;
    }

    protected final boolean isContinueSynth() {
        return isContinueSynth;
    }

    /**
     * onSynthFinish dereferences the controller on every call, so this should only follow the last
     * callback.
     */
    protected final void releaseController() {
        controller = null;
    }

    /**
     * Running count of characters already covered by text segments; each chunk's segment starts
     * where the previous one ended.
     */
    private int synthedLength;

    /**
     * The session id is read once here, so the controller must already hold a session when the
     * callback is built.
     */
    public SynthResultCallback(SynthController controller, BufferedOutputStream outputStream) {
        this.outputStream = outputStream;
        this.controller = controller;
        this.sessionId = controller.getSession().getSessionId();
        synthedLength = 0;
    }

    @Override
    public final boolean onSynthFinish(int errorCode, TtsSynthResult ttsSynthResult) {
        CloudLog.i("SynthResultProcess",
                "onSynthFinish() start" + errorCode);

        Session session = controller.getSession();
        // Results from a session other than the captured one are dropped; a null session skips the
        // check.
        if (session != null && sessionId != session.getSessionId()) {
            CloudLog.i("SynthResultProcess", "onSynthFinish = session no same!");
            return false;
        }

        if (errorCode != 0) {
            controller.onSynthError(errorCode);
            return false;
        }
        SynthAudioBuffer buffer = controller.getAudioBuffer();
        if (null != buffer) {
            // 添加文本索引
            String currentSynthText = ttsSynthResult.getCurrentSynthText();
            if (null != currentSynthText) {
                // For example, after chunks of 5 and 3 characters synthedLength is 8, so a
                // 4-character chunk gets indexes 8 to 12. The audio offset is read before this
                // chunk's data is written, so it marks where that audio starts.
                int oldIndex = synthedLength;
                int currentStartId = oldIndex;
                int currentEndId = oldIndex + currentSynthText.length();
                synthedLength = currentEndId;

                SynthTextSegment segmnet = new SynthTextSegment();
                segmnet.setStartIndex(currentStartId);
                segmnet.setEndIndex(currentEndId);
                segmnet.setAudioOffset(buffer.getDataLength());

                buffer.addTextSegment(segmnet);
            }

            byte[] voiceData = ttsSynthResult.getVoiceData();
            if (voiceData != null) {
                // 写入合成的语音文件
                buffer.writeData(voiceData, voiceData.length);

                if (null != outputStream) {
                    try {
                        // A failed write to the file copy is only logged; the audio buffer already
                        // holds the data.
                        outputStream.write(voiceData);
                    } catch (IOException e) {
                        CloudLog.e("SynthResultProcess", "output to voice data file error");
                    }
                }

                CloudLog.v("SynthResultProcess", "voice data len: " + voiceData.length);
            }
        }
        boolean hasMoreData = ttsSynthResult.isHasMoreData();

        // Returns false on the last chunk whatever isContinueSynth holds.
        if (!hasMoreData) {
            return false;
        }

        CloudLog.i("SynthResultProcess", "onSynthFinish() stop");
        return isContinueSynth;
    }

}

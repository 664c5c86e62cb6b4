package com.velvalia.hcicloudsdk.common.tts;

/** Stand-in for the cloud speech SDK's synthesis callback: true asks for the next chunk. */
public interface ITtsSynthCallback {
    boolean onSynthFinish(int errorCode, TtsSynthResult result);
}

package com.brivilin.facesdk;

import org.tensorflow.lite.Delegate;

/** Finds TensorFlow Lite's GPU delegate when the app ships it; without it the interpreter runs on the CPU. */
class GpuDelegateHelper {
    private static final String GPU_DELEGATE_CLASS = "org.tensorflow.lite.gpu.GpuDelegate";

    static boolean isGpuDelegateAvailable() {
        try {
            Class.forName(GPU_DELEGATE_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static Delegate createGpuDelegate() {
        try {
            return (Delegate) Class.forName(GPU_DELEGATE_CLASS).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

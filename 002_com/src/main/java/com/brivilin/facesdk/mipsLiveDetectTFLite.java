/*
 * Runs a TensorFlow Lite liveness model on one square face bitmap. The constructor memory-maps the
 * model from assets, adds a GPU delegate when the helper reports one, and preallocates a direct
 * float input buffer. Callers first fill that buffer with convertBitmapToByteBuffer and then call
 * predict. predict builds the Interpreter on its first call and returns the second of two output
 * scores. close releases the interpreter and the delegate and drops the model buffer.
 */
package com.brivilin.facesdk;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;

public class mipsLiveDetectTFLite {
    private static final String TAG = "mipsLiveDetectTFLite";
    // Float model
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 128.0f;

    private static final int IMAGE_CHANNELS = 3;
    private static final int BYTES_PER_FLOAT = 4;


    /**
     * Receives the model's 1x2 result, and predict returns entry [0][1].
     */
    private float[][] outputBuffer = new float[1][2];


    private float threshold;

    /**
     * Side of the square input in pixels; convertBitmapToByteBuffer expects a bitmap of exactly
     * inputSize by inputSize, since it copies the whole bitmap into pixelValues and reads back
     * inputSize * inputSize entries.
     */
    private int inputSize;



    /**
     * These options are read when predict creates the Interpreter, so the delegate and thread
     * count set here reach the model only if they are set before that first predict.
     */
    private final Interpreter.Options interpreterOptions = new Interpreter.Options();

    /* Preallocated buffers for storing image data in. */
    private int[] pixelValues;


    /**
     * Null until the first predict, and set back to null by close.
     */
    private Interpreter interpreter;
    private MappedByteBuffer modelBuffer;
    /**
     * Direct buffer of inputSize * inputSize * 3 floats of 4 bytes each; for a 64-pixel input that
     * is 64 * 64 * 3 * 4 = 49,152 bytes.
     */
    private ByteBuffer imgData = null;
    /**
     * Non-null once useGpu has added a delegate, and the null check in useGpu keeps a second one
     * from being added.
     */
    private Delegate gpuDelegate = null;

    mipsLiveDetectTFLite(String model_path, int net_size, float net_threshold,AssetManager assetManager) {

        this.inputSize = net_size;
        this.threshold = net_threshold;
        this.pixelValues = new int[inputSize * inputSize];

        // Read the model.
        modelBuffer = loadModelFile(model_path, assetManager);

        // The delegate is added to the options before any Interpreter exists, so the first predict
        // uses it.
        useGpu();

        // Pre-allocate buffers.
        imgData = ByteBuffer.allocateDirect(1 * inputSize* inputSize * IMAGE_CHANNELS * BYTES_PER_FLOAT);
        // The floats are written with putFloat, so they must use native byte order, which
        // TensorFlow Lite expects for direct input buffers.
        imgData.order(ByteOrder.nativeOrder());



    }


    private void resetInterpreter() {
    }

    /** Load TF Lite model. */
    private MappedByteBuffer loadModelFile(String model_path, AssetManager assetManager) {
        // Maps read-only only the asset's byte range, from its start offset for its declared
        // length. The mapping stays valid after the stream and the descriptor are closed in the
        // finally blocks.
        try {
            AssetFileDescriptor fileDescriptor = assetManager.openFd(model_path);
            try {
                FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
                try {
                    FileChannel fileChannel = inputStream.getChannel();
                    long startOffset = fileDescriptor.getStartOffset();
                    long declaredLength = fileDescriptor.getDeclaredLength();
                    return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
                } finally {
                    inputStream.close();
                }
            } finally {
                fileDescriptor.close();
            }
        } catch (Throwable e) {
            // Any failure, including an IOException from openFd, leaves the constructor unwrapped,
            // even though this method declares no checked exceptions.
            throw sneakyThrow(e);
        }

    }

    public void useGpu() {
        // The delegate is created only once, and only when the helper reports GPU support.
        if (gpuDelegate == null && GpuDelegateHelper.isGpuDelegateAvailable()) {
            gpuDelegate = GpuDelegateHelper.createGpuDelegate();
            interpreterOptions.addDelegate(gpuDelegate);
            resetInterpreter();
        }
    }


    /**
     * Only the options change, so the new count reaches the model when predict next creates the
     * Interpreter.
     */
    public void setNumThreads(int numThreads) {
        interpreterOptions.setNumThreads(numThreads);
        resetInterpreter();
    }

    public void close() {
        if (interpreter != null) {
            interpreter.close();
        }
        interpreter = null;
        // The delegate is closed only if it implements Closeable; a failure to close is logged and
        // not rethrown.
        if (gpuDelegate instanceof Closeable) {
            try {
                ((Closeable) gpuDelegate).close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close GPU delegate", e);
            }
            gpuDelegate = null;
        }
        modelBuffer = null;
    }

    /** Writes Image data into a {@code ByteBuffer}. */
    public void convertBitmapToByteBuffer(Bitmap bitmap) {
        // Without a buffer there is nowhere to write, so the call does nothing.
        if (imgData == null) {
            return;
        }
        // Rewinding sets the write position back to 0, so each call overwrites the previous image
        // instead of running past the end of the buffer.
        imgData.rewind();
        // Copies the bitmap as packed ARGB ints with a row stride equal to its width, so the
        // bitmap's pixel count has to fit in pixelValues.
        bitmap.getPixels(pixelValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Convert the image to floating point.
        int pixel = 0;
        long startTime = SystemClock.uptimeMillis();

        // Walks inputSize * inputSize pixels in row order and writes three floats for each, which
        // fills imgData exactly.
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                final int val = pixelValues[pixel++];
                addPixelValue(val);
            }
        }
        long endTime = SystemClock.uptimeMillis();
        Log.d(TAG,"Timecost to put values into ByteBuffer: " + Long.toString(endTime - startTime));
    }

    /** Add pixelValue to byteBuffer. */
    private void addPixelValue(int pixelValue) {
        // Shifting by 16, 8 and 0 takes red, green and blue and drops alpha. For example,
        // 0xFF80FF00 gives R=128 → 0.0039, G=255 → 0.996 and B=0 → -0.996.
        imgData.putFloat((((pixelValue >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
        imgData.putFloat((((pixelValue >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
        imgData.putFloat(((pixelValue & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
    }


    public float predict(){
        if (interpreter == null) {
            // Built once from the mapped model and the options as they stand at this moment.
            interpreter = new Interpreter(modelBuffer, interpreterOptions);
        }
        interpreter.run(imgData, outputBuffer);
        Log.d("tflite output_data: ", String.valueOf(outputBuffer[0][0]) + " " + String.valueOf(outputBuffer[0][1]));
        return outputBuffer[0][1];
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the original throwable be thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }


}

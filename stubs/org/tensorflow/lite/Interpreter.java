package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Stand-in for the TensorFlow Lite interpreter. The model is the text graph of the TensorFlow
 * stand-in; run fills the first output row from the float input buffer.
 */
public class Interpreter {
    private String[] output;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] text = new byte[model.limit()];
        model.duplicate().rewind().get(text);
        for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("output") && output == null) {
                output = fields;
            }
        }
        if (output == null) {
            throw new IllegalArgumentException("Model has no output");
        }
    }

    public void run(Object input, Object output) {
        ByteBuffer bytes = (ByteBuffer) input;
        FloatBuffer floats = bytes.duplicate().order(bytes.order()).rewind().asFloatBuffer();
        float[] values = new float[floats.remaining()];
        floats.get(values);
        float[] result = TensorFlowInferenceInterface.evaluate(values, this.output);
        float[] row = ((float[][]) output)[0];
        System.arraycopy(result, 0, row, 0, Math.min(result.length, row.length));
    }

    public void close() {
        output = null;
    }

    /** Delegates and threads do not change the result: the stand-in runs on the calling thread. */
    public static class Options {
        public Options addDelegate(Delegate delegate) {
            return this;
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}

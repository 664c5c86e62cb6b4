/*
 * Parses the text graph once and keeps a copy of the last fed input. Run computes each requested
 * output into a map that fetch copies from, so calls must go feed, run, fetch.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for TensorFlow's Android inference interface. Its model is a text graph: a line
 * "input NAME", and per output a line "output NAME SIZE softmax|l2norm"; an output is the input
 * averaged over SIZE equal slices, then passed through softmax or scaled to unit length.
 */
public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final Map<String, String[]> outputs = new HashMap<>();
    private final Map<String, float[]> results = new HashMap<>();
    private String inputName;
    private float[] input;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try (InputStream in = model.startsWith(ASSET_PREFIX)
                ? assetManager.open(model.substring(ASSET_PREFIX.length())) : new FileInputStream(model)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] fields = line.trim().split("\\s+");
                if (fields[0].equals("input")) {
                    inputName = fields[1];
                } else if (fields[0].equals("output")) {
                    outputs.put(fields[1], fields);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    /**
     * Unlike TensorFlow, which shapes the fed tensor by dims, this stub ignores dims and keeps
     * only the flat values.
     */
    public void feed(String inputName, float[] src, long... dims) {
        if (!inputName.equals(this.inputName)) {
            throw new IllegalArgumentException("No input node named " + inputName);
        }
        input = src.clone();
    }

    public void run(String[] outputNames) {
        for (String name : outputNames) {
            String[] node = outputs.get(name);
            if (node == null) {
                throw new IllegalArgumentException("No output node named " + name);
            }
            results.put(name, evaluate(input, node));
        }
    }

    public void fetch(String outputName, float[] dst) {
        float[] result = results.get(outputName);
        System.arraycopy(result, 0, dst, 0, Math.min(result.length, dst.length));
    }

    /** Computes an output node ("output NAME SIZE OP") from the input values. */
    public static float[] evaluate(float[] input, String[] node) {
        int size = Integer.parseInt(node[2]);
        float[] out = new float[size];
        for (int k = 0; k < size; k++) {
            int from = (int) ((long) input.length * k / size), to = (int) ((long) input.length * (k + 1) / size);
            for (int i = from; i < to; i++) {
                out[k] += input[i] / (to - from);
            }
        }
        double sum = 0;
        for (int k = 0; k < size; k++) {
            if (node[3].equals("softmax")) {
                out[k] = (float) Math.exp(out[k]);
                sum += out[k];
            } else {
                sum += out[k] * out[k];
            }
        }
        double scale = node[3].equals("softmax") ? sum : Math.sqrt(sum);
        for (int k = 0; k < size; k++) {
            out[k] /= (float) (scale == 0 ? 1 : scale);
        }
        return out;
    }
}

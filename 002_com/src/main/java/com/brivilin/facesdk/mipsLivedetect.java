/*
 * Runs a TensorFlow liveness graph through TensorFlowInferenceInterface. getPicturePixel
 * normalises a bitmap's RGB into the shared float input buffer. predict then feeds that buffer as
 * a 1 x size x size x 3 tensor, runs the softmax output node and returns its second value. The
 * calls must come in that order, because predict reads whatever getPicturePixel last wrote.
 */
package com.brivilin.facesdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class mipsLivedetect {

    private TensorFlowInferenceInterface inferenceInterface;
    /**
     * These names must match nodes in the loaded graph, because the input is fed and the output
     * fetched by name.
     */
    private static String INPUT_NAME = "input:0";
    private static String OUTPUT_NAME = "Logits/Softmax:0";
    float[] inputBuffer;
    float[] outputBuffer = new float[2];
    float threshold;
    int inputSize;


    public mipsLivedetect(String model_path, int net_size, float net_threshold,AssetManager assetManager){
        inferenceInterface = new TensorFlowInferenceInterface(assetManager,model_path);
        // Holds size * size pixels times 3 channels in RGB order; a size of 112 gives 112 * 112 *
        // 3 = 37,632 floats.
        inputBuffer = new float[net_size* net_size *3];
        inputSize = net_size;
        threshold = net_threshold;
    }

    public float predict(){
        inferenceInterface.feed(INPUT_NAME, inputBuffer, 1, inputSize, inputSize, 3);
        inferenceInterface.run(new String[]{OUTPUT_NAME});
        inferenceInterface.fetch(OUTPUT_NAME, outputBuffer);
        Log.d("output_data: ", String.valueOf(outputBuffer[0]) + " " + String.valueOf(outputBuffer[1]));
        return outputBuffer[1];
    }

    public int getPicturePixel(Bitmap bitmap){
        try {
            final float IMAGE_MEAN = 127.5f;
            final float IMAGE_STD = 128.0f;
            if(bitmap == null) return  -1;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // A bitmap with more than net_size squared pixels writes past inputBuffer, and the
            // resulting exception is caught below and gives -1.
            int[] picpixel = new int[w * h];
            bitmap.getPixels(picpixel, 0, w, 0, 0, w, h);

            for (int i = 0; i < picpixel.length; ++i) {
                final int val = picpixel[i];
                inputBuffer[i * 3 + 0] = (((val >> 16) & 0xFF)-IMAGE_MEAN)/IMAGE_STD;	//R
                inputBuffer[i * 3 + 1] = (((val >> 8) & 0xFF)-IMAGE_MEAN)/IMAGE_STD;	//G
                inputBuffer[i * 3 + 2] = ((val & 0xFF)-IMAGE_MEAN)/IMAGE_STD;		//B
            }
        } catch (Exception e) {
            Log.d("tag",e.getMessage());
            return -1;
        }
        // Returns 0 on success. A null bitmap or a failure in the catch gives -1.
        return 0;

    }

    public void setThreshould(float _threshold){
        threshold = _threshold;
    }


}

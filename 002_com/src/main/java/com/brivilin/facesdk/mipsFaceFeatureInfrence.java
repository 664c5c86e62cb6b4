/*
 * Turns a face bitmap into a 128-float embedding with a TensorFlow graph loaded from assets, and
 * measures the distance between two embeddings. Calls go in order: getPicturePixel resizes the
 * bitmap to an inputSize square and writes normalized RGB into the shared inputPixels buffer.
 * getFeature then feeds that buffer to the input node, runs the graph and copies the output node
 * into the shared embedding array. getFeature does not check whether the last fill succeeded, so
 * after a -1 it feeds whatever the buffer holds. compare is static and independent of both
 * buffers.
 */
package com.brivilin.facesdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class mipsFaceFeatureInfrence {

    private TensorFlowInferenceInterface inference;
    int inputSize;
    float[] inputPixels;
    private int featureSize = 128;
    /**
     * Reused by every getFeature call, so two results from successive calls are the same array;
     * copy one before extracting the next.
     */
    float[] embedding = new float[featureSize];
    private static String inputNodeName = "input:0";
    private static String outputNodeName = "embeddings:0";
    public mipsFaceFeatureInfrence(String modelPath, int inputSize, AssetManager mgr) {


        // Must run before getPicturePixel creates its first Mat, since that needs the native
        // OpenCV library loaded.
        OpenCVLoader.initDebug();
        inference = new TensorFlowInferenceInterface(mgr, modelPath);
        // Sized for inputSize squared pixels times three channels; inputSize 160 gives 76800
        // floats.
        inputPixels = new float[inputSize * inputSize * 3];
        this.inputSize = inputSize;
    }

    /**
     * Returns -1 for a null bitmap. On an exception it logs and returns -1, with
     * inputPixels left as the previous call or a partial loop wrote them.
     */
    public  int getPicturePixel(Bitmap bitmap){
        try {
            if (bitmap == null) {
                return -1;
            }

            Mat mRgba = new Mat();
            Mat dstMat = new Mat();
            Utils.bitmapToMat(bitmap, mRgba);
            // Scales to a square without keeping the aspect ratio, so the pixel count always
            // matches the buffer; a non-square face is stretched.
            Imgproc.resize(mRgba, dstMat, new Size(inputSize, inputSize));

            Bitmap bmpOtherSize = Bitmap.createBitmap(dstMat.width(), dstMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dstMat, bmpOtherSize);

            int bmpWidth = bmpOtherSize.getWidth();
            int bmpHeight = bmpOtherSize.getHeight();

            int size = bmpWidth * bmpHeight;
            int pixels[] = new int[size];

            bmpOtherSize.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
            mRgba.release();
            dstMat.release();
            bmpOtherSize.recycle();

            // Normalize each RGB channel to roughly [-1, 1]
            for (int i = 0; i < pixels.length; ++i) {
                // The shifts run before the mask, taking red from bits 16 to 23, green from 8 to
                // 15 and blue from 0 to 7, with alpha dropped. A channel value of 255 becomes
                // 0.99609375 and 0 becomes -0.99609375.
                inputPixels[i * 3 + 0] = ((0xFF & pixels[i]>>16) - 127.5f) / 128.0f;
                inputPixels[i * 3 + 1] = ((0xFF & pixels[i] >>8) - 127.5f) / 128.0f;
                inputPixels[i * 3 + 2] = ((0xFF & pixels[i]) - 127.5f)/ 128.0f;
            }
        }catch (Exception e){
            Log.d("tag",e.getMessage());
            return -1;
        }
        return 0;
    }

    public float[] getFeature(){
        long start = SystemClock.uptimeMillis();
        // The shape [1, inputSize, inputSize, 3] matches the interleaved RGB order written by
        // getPicturePixel.
        inference.feed(inputNodeName, inputPixels, 1, inputSize, inputSize, 3);
        inference.run(new String[] {outputNodeName});
        // The output node must yield exactly featureSize, 128, floats to fill the embedding array.
        inference.fetch(outputNodeName, embedding);
        Log.d("getFeature Time use: ", String.valueOf(SystemClock.uptimeMillis()- start));
        return embedding;
    }

    /**
     * Returns the squared Euclidean distance, not a similarity: identical embeddings give 0 and
     * larger values mean less alike. With assertions disabled the loop follows embedding1's
     * length, so a shorter embedding2 throws ArrayIndexOutOfBoundsException.
     */
    public static float compare(float[] embedding1, float[] embedding2) {
        Log.d("featdev 图片1",Arrays.toString(embedding1));
        Log.d("featdev 图片2",Arrays.toString(embedding2));
        assert embedding1.length == embedding2.length;
        float sum = 0.0f;
        for(int i = 0; i < embedding1.length; i ++) {
            sum += (embedding1[i] - embedding2[i]) * (embedding1[i] - embedding2[i]);
        }
        return sum;
    }
}

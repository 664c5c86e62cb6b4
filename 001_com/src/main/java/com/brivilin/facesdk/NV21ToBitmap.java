/*
 * Converts NV21 camera frames into ARGB_8888 Bitmaps using RenderScript's YUV-to-RGB intrinsic.
 * The RenderScript context and the script are created once per instance from a Context. Each
 * conversion call builds fresh input and output allocations and stores them in the instance
 * fields. It then copies the frame in, runs the script and copies the result into a new Bitmap.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

public class NV21ToBitmap {
    private static final String TAG = "NV21ToBitmap";

    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Type.Builder inputTypeBuilder;
    private Type.Builder outputTypeBuilder;

    public NV21ToBitmap(Context context) {
        renderScript = RenderScript.create(context);
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    /**
     * Returns null for a null frame. width and height must be the frame's real dimensions, since
     * the output allocation and Bitmap are sized from them, not from the array.
     */
    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        if (null == nv21) {
            Log.e(TAG, "nv21ToBitmap: nv21 is NULL");
            return null;
        }

        // The input is a one-dimensional U8 allocation sized to the array length, so the NV21
        // layout is interpreted by the intrinsic, not by this type.
        inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript))
                .setX(nv21.length);
        inputAllocation = Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);

        outputTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(width)
                .setY(height);
        outputAllocation = Allocation.createTyped(renderScript, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);

        inputAllocation.copyFrom(nv21);

        yuvToRgbScript.setInput(inputAllocation);
        // Writes one RGBA pixel per output cell, covering width × height.
        yuvToRgbScript.forEach(outputAllocation);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An RGBA_8888 allocation matches the ARGB_8888 Bitmap's four bytes per pixel, which the
        // copy relies on.
        outputAllocation.copyTo(bitmap);

        return bitmap;
    }
}

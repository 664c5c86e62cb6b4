/*
 * Puts the RGBA result on the output's shadow, where copyTo(Bitmap) reads it, and sizes the NV21
 * input from the output's type.
 */
package host.renderscript;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Robolectric shadow standing in for RenderScript's YUV-to-RGB intrinsic: converts the NV21 input with OpenCV. */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        OpenCVLoader.initDebug();
        int w = aout.getType().getX(), h = aout.getType().getY();
        Mat nv21 = new Mat(h * 3 / 2, w, CvType.CV_8UC1);
        nv21.put(0, 0, ((ShadowAllocation) Shadow.extract(input)).bytes);
        ShadowAllocation out = Shadow.extract(aout);
        out.rgba = new Mat();
        Imgproc.cvtColor(nv21, out.rgba, Imgproc.COLOR_YUV2RGBA_NV21);
    }
}

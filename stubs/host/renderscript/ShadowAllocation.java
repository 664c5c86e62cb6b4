package host.renderscript;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric shadow standing in for RenderScript's buffers, which the host leaves empty: holds what is copied in or computed. */
@Implements(Allocation.class)
public class ShadowAllocation {
    byte[] bytes;
    Mat rgba;

    @Implementation
    protected void copyFrom(byte[] d) {
        bytes = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        Utils.matToBitmap(rgba, b);
    }
}

package com.brivilin.facesdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the face SDK licence that the app ships in its assets under FileUtil.licenseName.
 */
public class LicenseUtils {

    /**
     * Throws FileNotFoundException when the app ships no licence, IOException when it can't be read.
     */
    public static String readLicenseFromAssets(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(FileUtil.licenseName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

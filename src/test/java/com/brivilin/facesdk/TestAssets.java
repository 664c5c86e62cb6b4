package com.brivilin.facesdk;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The test host app: its assets are those of 001_com, packed by the pom into target/assets.apk. */
final class TestAssets {

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, new File("target/assets.apk").getAbsolutePath()));
        return app;
    }

    /** A square image whose upper half has one colour and lower half another. */
    static Bitmap halves(int size, int top, int bottom) {
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i < pixels.length / 2 ? top : bottom;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}

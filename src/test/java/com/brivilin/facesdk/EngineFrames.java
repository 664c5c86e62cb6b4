package com.brivilin.facesdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Frames with filled boxes for the engine tests, and a wait for the engines' workers. */
public final class EngineFrames {
    private EngineFrames() {
    }

    /** NV21 frame of luma 16 with filled boxes {x, y, width, height, luma}. */
    public static byte[] nv21(int w, int h, int[]... boxes) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 16);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int[] b : boxes) {
            for (int y = b[1]; y < b[1] + b[3]; y++) Arrays.fill(nv21, y * w + b[0], y * w + b[0] + b[2], (byte) b[4]);
        }
        return nv21;
    }

    /** Dark bitmap with grey boxes {x, y, width, height, grey level}. */
    static Bitmap bitmap(int w, int h, int[]... boxes) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(16, 16, 16));
        for (int[] box : boxes) {
            int[] px = new int[box[2] * box[3]];
            Arrays.fill(px, Color.rgb(box[4], box[4], box[4]));
            b.setPixels(px, 0, box[2], box[0], box[1], box[2], box[3]);
        }
        return b;
    }

    /** The first slot in use, or null. */
    static mipsFaceInfoTrack tracked(mipsFaceInfoTrack[] slots) {
        for (mipsFaceInfoTrack t : slots) if (t != null && t.flgInUse == 1) return t;
        return null;
    }

    /** Waits up to five seconds for the condition; true when it came. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }

    /** Waits until the engine's worker waits: a wake-up sent before then is lost until the next frame. */
    static boolean awaitWorkerWaiting(Object engine, String worker) throws InterruptedException {
        Thread thread = ReflectionHelpers.getField(engine, worker);
        return await(() -> thread.getState() == Thread.State.WAITING);
    }
}

/*
 * Reflection helpers that read android.graphics.Bitmap or java.awt.image.BufferedImage objects
 * without compiling against either platform. Classes are matched by exact name, so subclasses fall
 * through to the "not an image" paths. getImageWidth and getImageHeight call getWidth or getHeight
 * by name. preProcessImage brings a Bitmap to ARGB_8888. getBGRAImageByte combines these to fetch
 * one packed int per pixel and unpack each into four bytes.
 */
package com.sensetime.faceapi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The utilities handler.
 */

public class StUtils {
    /**
     * get the RGBA byte array to BGRA type.
     * @param bitmap  input image.
     * @return the processed byte[].
     */
    public static byte[] getBGRAImageByte(Object bitmap) {
        // If neither class name matches, or reflection fails before filling it, this stays null,
        // and the unpacking loop below throws a NullPointerException.
        int[] pixelsArray = null;
        Method method = null;
        try {
            Class<?> cls = bitmap.getClass();
            // Size is read from the original object. Bitmap.copy keeps the dimensions, so the
            // array length still fits after conversion.
            int imageWidth = getImageWidth(bitmap);
            int imageHeight = getImageHeight(bitmap);

            if(cls.getName().equals("android.graphics.Bitmap")) {
                method = cls.getDeclaredMethod("getConfig");
                Class<?> cls1 = Class.forName("android.graphics.Bitmap$Config");
                method.setAccessible(true);
                Object value = method.invoke(bitmap);

                // copy(config, true) makes a mutable ARGB_8888 copy only when the current config
                // differs. Otherwise the original bitmap is read directly.
                Method meg = cls.getDeclaredMethod("copy", cls1, boolean.class);
                Object object = Enum.valueOf((Class<Enum>) cls1, "ARGB_8888");
                if (!value.equals(object)) {
                    meg.setAccessible(true);
                    bitmap = meg.invoke(bitmap, object, true);
                }

                if (bitmap != null) {
                    pixelsArray = new int[imageWidth * imageHeight];
                    Method getPixelsMethod = null;
                    getPixelsMethod = cls.getDeclaredMethod("getPixels", int[].class, int.class, int.class,
                            int.class, int.class, int.class, int.class);
                    getPixelsMethod.setAccessible(true);
                    // Arguments are offset 0, stride = width, and the region x 0, y 0, width,
                    // height. This fills a row-major array with one ARGB int per pixel.
                    getPixelsMethod.invoke(bitmap, pixelsArray, 0, imageWidth,
                            0, 0, imageWidth, imageHeight);
                }
            }

            if(cls.getName().equals("java.awt.image.BufferedImage")) {
                method = cls.getDeclaredMethod("getRGB", int.class, int.class, int.class, int.class,
                        int[].class, int.class, int.class);
                method.setAccessible(true);
                // Passing a null array makes getRGB allocate and return a new one in default ARGB
                // int form.
                pixelsArray = (int[])method.invoke(bitmap, 0, 0, imageWidth, imageHeight, null, 0, imageWidth);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each 0xAARRGGBB int is stored low byte first, giving B, G, R, A order. For example,
        // 0x80FF2010 becomes 0x10, 0x20, 0xFF, 0x80.
        byte[] argbResult = new byte[pixelsArray.length * 4];
        for (int i = 0; i < pixelsArray.length; i++) {
            argbResult[i*4+0] = (byte)(pixelsArray[i] & 0x000000FF);
            argbResult[i*4+1] = (byte)((pixelsArray[i] >> 8) & 0x000000FF);
            argbResult[i*4+2] = (byte)((pixelsArray[i] >> 16) & 0x000000FF);
            argbResult[i*4+3] = (byte)((pixelsArray[i] >> 24) & 0x000000FF);
        }

        return argbResult;
    }

    /**
     * process the Bitmap, make the config to  ARGB_8888.
     * @param bitmap  input image.
     * @return the processed bitmap, or null when it is not a Bitmap.
     */
    public static Object preProcessImage(Object bitmap)  {
        Method method = null;

        try {
            Class<?> cls = bitmap.getClass();
            if(cls.getName().equals("android.graphics.Bitmap")) {
                method = cls.getDeclaredMethod("getConfig");
                Class<?> cls1 = Class.forName("android.graphics.Bitmap$Config");
                method.setAccessible(true);
                Object value = method.invoke(bitmap);

                Method meg = cls.getDeclaredMethod("copy", cls1, boolean.class);
                Object object = Enum.valueOf((Class<Enum>) cls1, "ARGB_8888");
                // Comparing enum constants avoids a copy when the Bitmap is already ARGB_8888, in
                // which case the same object is returned.
                if (!value.equals(object)) {
                    meg.setAccessible(true);
                    bitmap = meg.invoke(bitmap, object, true);
                }

                return bitmap;
            }

            // Non-Bitmap input, including BufferedImage, returns null here. A reflection failure
            // also ends in null.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get the image width.
     * @param image  the Bitmap object.
     * @return image width.
     */
    public static int getImageWidth(Object image){
        Class<?> cls = image.getClass();
        int width = 0;
        try {
            Method method = cls.getDeclaredMethod("getWidth");
            method.setAccessible(true);
            // invoke returns a boxed Integer, which is parsed back from its text. Any caught
            // reflection exception leaves the width at 0.
            width = Integer.parseInt(method.invoke(image).toString());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return width;
    }

    /**
     * get the image height.
     * @param image  the Bitmap object.
     * @return image height.
     */
    public static int getImageHeight(Object image) {
        Class<?> cls = image.getClass();
        int height = 0;
        try {
            Method method = cls.getDeclaredMethod("getHeight");
            method.setAccessible(true);
            // Mirrors getImageWidth: it calls getHeight by name, and the height stays 0 when
            // reflection fails.
            height = Integer.parseInt(method.invoke(image).toString());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return height;
    }

}

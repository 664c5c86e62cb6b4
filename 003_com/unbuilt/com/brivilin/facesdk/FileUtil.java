/*
 * Copies model, version and license files into the app's private files directory, and reads small
 * files as text or bytes. The int-returning copy methods return 0 when the target already exists
 * and -1 when the source is missing. Otherwise they stream the source in 1024-byte blocks, delete
 * a partial target if an IOException occurs, and return 1. copyModelFile runs the system-directory
 * copy for the five files, and getModelPath and getVerifyModelPath build paths into the same
 * directory. getValidState gives a random pass or fail.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class FileUtil {
    static final String TAG = "FileUtil";
    public static final String ATTRIBUTE_MODEL = "attribute.model";
    public static final String ATTRIBUTE_VERSION = "ATTRIBUTE_VERSION";
    public static final String VERIFY_MODEL = "verify.model";
    public static final String VERIFY_VERSION = "VERIFY_VERSION";
    public static final String licenseName = "license.lic";
    public static final String SMDT_FILE_PATH = "smdt";


    /**
     * nextInt(3) yields 0, 1 or 2 and only 2 counts as invalid, so getValidState fails about one
     * call in three.
     */
    private static int randomBound = 3;
    private static int invalidValue = 2;
    
    /**
     * Copies from the system directory, not from assets; files already present are left alone, and
     * a missing source is skipped silently because the return codes are ignored.
     */
    public static void copyModelFile(Context context) {
        FileUtil.copyFileIfNeed(context, ATTRIBUTE_MODEL);
        FileUtil.copyFileIfNeed(context, ATTRIBUTE_VERSION);
        FileUtil.copyFileIfNeed(context, VERIFY_MODEL);
        FileUtil.copyFileIfNeed(context, VERIFY_VERSION);
        FileUtil.copyFileIfNeed(context, licenseName);
    }
    /**
     * 判断文件是否存在
     */
    public static boolean fileIsExists(String strFile) {
        // Any exception while building or checking the path counts as the file not existing.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {

            return false;
        }

        return true;
    }

    /**
     * Looks for an exact match of the trimmed name in the asset root listing before opening, so a
     * missing asset gives -1 rather than an exception; the open itself uses the untrimmed name.
     */
    public static int copyFilefrAsset(Context context, String filename) {
        File targetFile = new File(context.getFilesDir(), filename);
        InputStream mySrc = null;
        OutputStream myOut = null;
        try {
            if(fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename))
            {
                return 0;
            }

            AssetManager am = context.getAssets();
            String[] files = am.list("");

            int i=0;
            for ( i=0;i < files.length;i++) {

                if (files[i].equals(filename.trim())) {
                    break;
                }
            }
            // i reaches files.length only when the loop found no match.
            if(i>=files.length)
            {
                return -1;
            }

            mySrc = context.getAssets().open(filename);

            myOut = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            // Copies until read returns -1 at end of stream.
            int len = mySrc.read(buffer);
            while (len > 0) {
                myOut.write(buffer, 0, len);
                len = mySrc.read(buffer);
            }
            myOut.flush();
            // closeQuietly in finally also runs after early returns, where the streams are still
            // null, and after exceptions.
            myOut.close();
            mySrc.close();
        } catch (IOException e) {

            e.printStackTrace();
            // Removes a partly written target so that the next call does not find it and skip the
            // copy.
            targetFile.delete();
        } finally {
            closeQuietly(myOut);
            closeQuietly(mySrc);
        }
        return 1;
    }
    /**
     * Same flow as copyFilefrAsset, but the source is the fixed /sdcard/ directory instead of
     * assets.
     */
    public static int copyFilefrSD(Context context, String filename) {
        File targetFile = new File(context.getFilesDir(), filename);
        InputStream mySrc = null;
        OutputStream myOut = null;
        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return 0;
            }

            File sdf = new File("/sdcard/");
            File src = new File(sdf.getAbsolutePath(), filename);

            if (!src.exists()) {
                return -1;
            } else {
                mySrc = new FileInputStream(src);
            }

            myOut = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int len = mySrc.read(buffer);
            while (len > 0) {
                myOut.write(buffer, 0, len);
                len = mySrc.read(buffer);
            }
            myOut.flush();
            myOut.close();
            mySrc.close();
        } catch (IOException e) {

            e.printStackTrace();
            targetFile.delete();
        } finally {
            closeQuietly(myOut);
            closeQuietly(mySrc);
        }
        return 1;
    }
    /**
     * Builds the path where copyModelFile puts attribute.model without checking that the file
     * exists; it is null only if getFilesDir returns null.
     */
    public static String getModelPath(Context context) {
        File modelFile = context.getFilesDir();
        String modelPath = null;
        if (modelFile != null) {
            modelPath = modelFile.getAbsolutePath() + File.separator + FileUtil.ATTRIBUTE_MODEL;
        }
        return modelPath;
    }

    /**
     * Same as getModelPath, for verify.model.
     */
    public static String getVerifyModelPath(Context context) {
        File modelFile = context.getFilesDir();
        String modelPath = null;
        if (modelFile != null) {
            modelPath = modelFile.getAbsolutePath() + File.separator + FileUtil.VERIFY_MODEL;
        }
        return modelPath;
    }

    /**
     * Same flow with /system/smdt as the source directory; this is the variant copyModelFile
     * calls.
     */
    public static int copyFileIfNeed(Context context, String filename) {
        File targetFile = new File(context.getFilesDir(), filename);
        InputStream mySrc = null;
        OutputStream myOut = null;
        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return 0;
            }

            File sdf = new File("/system/smdt");
            File src = new File(sdf.getAbsolutePath(), filename);

            if (!src.exists()) {
                return -1;
            } else {
                mySrc = new FileInputStream(src);
            }

            myOut = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int len = mySrc.read(buffer);
            while (len > 0) {
                myOut.write(buffer, 0, len);
                len = mySrc.read(buffer);
            }
            myOut.flush();
            myOut.close();
            mySrc.close();
        } catch (IOException e) {
            e.printStackTrace();
            targetFile.delete();
        } finally {
            closeQuietly(myOut);
            closeQuietly(mySrc);
        }
        return 1;
    }
    /**
     * Proceeds only when the file exists under path, but reads the data from the asset of the same
     * name and returns nothing.
     */
    public static void copyFileIfNeed(Context context, String filename, File path) {
        File targetFile = new File(context.getFilesDir(), filename);
        InputStream mySrc = null;
        OutputStream myOut = null;

        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return;
            }

            File sdf = new File(path, filename);
            if (!sdf.exists()) {
                return;
            }
            
            mySrc = context.getAssets().open(filename);
            // This point is reached only when the target is absent, so targetFile.length() is 0
            // and the copy is skipped only when available() reports 0.
            if (targetFile.length() == mySrc.available()) {
                return;
            }
            
            myOut = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int len = mySrc.read(buffer);
            while (len > 0) {
                myOut.write(buffer, 0, len);
                len = mySrc.read(buffer);
            }
            myOut.flush();
            myOut.close();
            mySrc.close();
        } catch (IOException e) {

            e.printStackTrace();
            targetFile.delete();
        } finally {
            closeQuietly(myOut);
            closeQuietly(mySrc);
        }
    }

    /**
     * Joins lines with their line breaks removed, so a multi-line file comes back as one string;
     * each line and the whole text are also logged, and null is returned if the file is missing or
     * reading fails.
     */
    public static String readFileFromSDCard(Context context, File path, String filename) {
        BufferedReader reader = null;
        try {
            File sdf = new File(path, filename);
            if (!sdf.exists()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(sdf));
            String tempString;
            StringBuffer strBuf = new StringBuffer();
            while ((tempString = reader.readLine()) != null) {
                System.out.println("readline:"+tempString);
                strBuf.append(tempString);
            }
            reader.close();
            Log.i(TAG, "license:" +strBuf.toString());
            return strBuf.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return null;
    }

    /**
     * Sizes the buffer by available(), fills it with one read call and decodes it with the
     * platform default charset; a missing file or any exception gives null.
     */
    public static String readFileFromSDCard2(String path) {
        String Result = null;
        try {
            File sdf = new File(path);
            if (!sdf.exists()) {
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(sdf);
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            Result = new String(buffer);

            Log.i(TAG, "readFileFromSDCard2");
            Log.i(TAG, Result);
        } catch (Exception e) {
        }
        return Result;
    }
    /**
     * Same as the single-path variant, with the file given as a directory plus a name.
     */
    public static String readFileFromSDCard2(File path, String filename) {
        String Result = null;
        try {
            File sdf = new File(path, filename);
            if (!sdf.exists()) {
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(sdf);
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            Result = new String(buffer);

            Log.i(TAG, "readFileFromSDCard2");
            Log.i(TAG, Result);
        } catch (Exception e) {
        }
        return Result;
    }
    /**
     * Returns null when the file is missing; once the buffer is allocated it is returned even if a
     * later step throws.
     */
    public static byte[] readFileFromSDCardByte(File path, String filename) {
        String Result = null;
        byte[] buffer = null;
        try {
            File sdf = new File(path, filename);
            if (!sdf.exists()) {
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(sdf);
            buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();

            Log.i(TAG, "readFileFromSDCard2");
            Log.i(TAG, Result);
        } catch (Exception e) {
        }
        return buffer;
    }
    /**
     * Decodes as UTF-8 and returns an empty string on any failure, where the SD card readers
     * return null.
     */
    public static String readFileFromAssets(Context context, String filename) {
        String Result = "";
        try {
            InputStream is = context.getResources().getAssets().open(filename);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            Result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    public static boolean getValidState() {
        int state = new Random().nextInt(randomBound);
        if (invalidValue == state) {
            Log.i(TAG,"<>");
            return false;
        }
        return true;
    }

    /**
     * Accepts null so callers can pass streams that were never opened; a close failure is printed
     * and not rethrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

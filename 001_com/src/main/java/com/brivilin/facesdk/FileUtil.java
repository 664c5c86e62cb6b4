/*
 * Copies face-model and licence files into the app's private files directory from APK assets, from
 * directories under /system/smdt or from /sdcard, and keeps MD5 results for those copies in
 * check.txt in that same directory. The checked path runs copyFileIfNeed2 or copyFilefrAsset, then
 * readCheckedMd5 to fetch the last OK hash for a name. If the stored copy still hashes to it, they
 * return 0; otherwise copyFileFromDirWithCheck, copyAssetFile or copyAssetWithCheck recopy, rehash
 * and append a result line through appendToCheckFile. The path getters point into getFilesDir at
 * the names the copy methods write, so the copy must run before those paths are opened. The rest
 * reads and writes text, byte and PNG files, converts BGR and YUV frames to Bitmaps, and mirrors
 * or rotates NV21-style YUV420 buffers.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

/**
 * All members are static, so the class holds no per-instance state. The state its methods share
 * lives on disk, in check.txt and in the copied files under getFilesDir.
 */
public class FileUtil {
    static final String LOG_TAG = "FileUtil";
    /**
     * Copied by copyModelFile from /system/smdt/facepro; its copy is reached through
     * getModelPathSelector. copyModelFile ignores the result of this copy.
     */
    public static final String Selector_MODEL = "M_Liveness_Cnn_half_3.0.0_v1.model";
    public static final String ATTRIBUTE_MODEL = "attribute.model";
    public static final String ATTRIBUTE_VERSION = "ATTRIBUTE_VERSION";
    /**
     * Copied by copyModelFile, which returns -17 if this copy fails. getVerifyModelPath and
     * getModelPathVerify both point at the copy.
     */
    public static final String VERIFY_MODEL = "M_Verify_MIMICG2_Common_3.17.0_v1.model";
    public static final String VERIFY_VERSION = "VERIFY_VERSION";
    /**
     * Copied by copyModelAndLicenseFile from /system/smdt, and only when no file of this name is
     * already in the files directory.
     */
    public static final String licenseName = "license.lic";

    /**
     * A relative path with no leading slash. getModelPathLiveness() and getModelPathBasic return
     * it as is, while the copy methods read from the absolute "/system/smdt".
     */
    public static final String SMDT_FILE_PATH = "smdt";
    /**
     * Copied first by copyModelFile, which returns -16 if this copy fails.
     * getModelPathLiveness(Context) points at the copy.
     */
    public static final String LIVENESS_MODEL = "singleliveness.model";
    public static final String FACEPRO_FILE_PATH = "facepro";


    /**
     * FacePro FacePro版本名称
     */
    public static final String licenseName_BasicFacePro_FacePro = "license_basicfacepro_facepro.lic";
    public static final String licenseName_BasicFacePro_Basic = "license_basicfacepro_basic.lic";
    public static final String licenseName_FacePro = "license_facepro.lic";
    public static final String licenseName_FacePro_Liveness = "license_facepro_liveness.lic";

    // mRandom random of 3, return 2 fail
    private final static String CHECK_FILE_NAME = "check.txt";
    /**
     * nextInt(3) returns 0, 1 or 2 with equal chance, so getValidState returns false on about one
     * call in three.
     */
    private static int RANDOM_BOUND = 3;
    private static int RANDOM_TARGET = 2;

    /**
     * Holds the same string as ATTRIBUTE_MODEL and COMMON_ATTRIBUTE_MODEL, so getModelPath,
     * getGerAttrModelPath and getModelPathAttribute all build the same path.
     */
    public final static String GER_ATTRIBUTE_MODEL = "attribute.model";
    /**
     * Holds a different string from VERIFY_MODEL. copyGerModelFile and getGerVerifyModelPath use
     * this file, while copyModelFile and getVerifyModelPath use the other.
     */
    public final static String GER_VERIFY_MODEL = "verify.model";

    public final static String COMMON_ATTRIBUTE_MODEL = "attribute.model";
    public final static String COMMON_VERIFY_MODEL = "verify.model";
    /**
     * copyFileFromDirWithCheck runs this through new File(...).getAbsolutePath() and then
     * File(parent, name), so the trailing slash does not double the separator.
     */
    private static String COMMON_MODEL_DIR = "/system/smdt/general_models/";

    private static String COMMON_LICENSE_NAME = "license.lic";
    private static String COMMON_DETECT_MODEL = "M_Detect_Hunter_Common_Gray_10.1.1.model";
    private static String COMMON_HEADPOSE_MODEL = "M_Align_CalcPose_Ann_106_2.3.0.model";
    private static String COMMON_ALIGN_MODEL = "M_Align_Deepface_106_track_2.20.1.model";
    private static String COMMON_INSIGHT_VERIFY_MODEL = "M_Verify_Insight_Common_4.1.2.model";
    private static String COMMON_AD_ATTRIBUTE_MODEL = "M_Attribute_Face_Advertisement_2.11.1_2.11.1.model";
    private static String COMMON_LIVENESS_MODEL = "M_Liveness_Antispoofing_General_7.84.0.model";
    private static String COMMON_LARGE_FACE_DETECT_MODEL = "M_Detect_Hunter_LargeFace_Gray_11.5.1.model";

    /**
     * Each index is a position in COMMON_MODEL_NAMES. For example, COM_TRACK_MODEL_INDEX 1 selects
     * COMMON_DETECT_MODEL, and COM_DETECT_MODEL_INDEX 7 selects COMMON_LARGE_FACE_DETECT_MODEL.
     */
    public static final int COM_LICENSE_INDEX = 0;
    public static final int COM_TRACK_MODEL_INDEX = 1;
    public static final int COM_HEADPOSE_MODEL_INDEX = 2;
    public static final int COM_ALIGN_MODEL_INDEX = 3;
    public static final int COM_VERIFY_MODEL_INDEX = 4;
    public static final int COM_ATTR_MODEL_INDEX = 5;
    public static final int COM_LIVENESS_MODEL_INDEX = 6;
    public static final int COM_DETECT_MODEL_INDEX = 7;

    /**
     * The order here fixes which file each COM_*_INDEX returns in getCommonModelPath, and the
     * error code copyCommonModelFile gives, which is -16 minus the position. Reordering the
     * entries changes both.
     */
    private static String[] COMMON_MODEL_NAMES = {
            COMMON_LICENSE_NAME,
            COMMON_DETECT_MODEL,
            COMMON_HEADPOSE_MODEL,
            COMMON_ALIGN_MODEL,
            COMMON_INSIGHT_VERIFY_MODEL,
            COMMON_AD_ATTRIBUTE_MODEL,
            COMMON_LIVENESS_MODEL,
            COMMON_LARGE_FACE_DETECT_MODEL
    };

    /**
     * Walks the directory tree depth first and collects regular files whose lower-cased name ends
     * with mDataType. mDataType must therefore be lower case: ".jpg" matches "A.JPG", but ".JPG"
     * matches nothing. Subdirectory paths are built by plain concatenation, so strPath must end
     * with "/".
     */
    public static ArrayList<File> refreshFileList(String strPath, String mDataType) {
        ArrayList<File> image_list = new ArrayList<File>();
        File dir = new File(strPath);
        File[] files = dir.listFiles();

        // listFiles gives null when strPath is not a readable directory. The top-level call then
        // returns null, and a nested call's null is skipped at the addAll check.
        if (files == null)
            return null;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                String subPath = strPath + files[i].getName() + "/";
                ArrayList<File> tmp = refreshFileList(subPath, mDataType);
                if (tmp != null)
                    image_list.addAll(tmp);
            } else {
                if (files[i].getName().toLowerCase().endsWith(mDataType)) {
                    image_list.add(files[i]);
                }
            }
        }

        return image_list;
    }

    /**
     * Each file found is passed to copyFileIfNeed2 by bare name with strPath as the source
     * directory. The results of the individual copies are discarded, and the method returns 0.
     */
    public static int copyPath(Context context, String strPath, String mDataType) {

        ArrayList<File> list = refreshFileList(strPath, mDataType);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).getPath();
                copyFileIfNeed2(context, list.get(i).getName(), strPath);
            }
        }

        return 0;
    }

    /**
     * filename is the asset to read, and strPath is the destination name inside getFilesDir, which
     * is also the key searched in check.txt. It returns 0 when an existing copy matches its last
     * recorded OK hash, and otherwise the result of copyAssetWithCheck.
     */
    public static int copyFilefrAsset(Context context, String filename, String strPath) {
        if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + strPath)) {
            String preMd5 = readCheckedMd5(context, CHECK_FILE_NAME, strPath);
            File f = new File(context.getFilesDir(), strPath);

            String fileMd5 = getFileMd5(f);

            // preMd5 is null when check.txt is missing or holds no usable entry for strPath. An
            // existing file is then copied over even if its content is correct.
            if (preMd5 != null) {
                if (fileMd5.equals(preMd5)) {
                    return 0;
                } else {
                    Log.e("FileUtil", "Error model: " + filename + ", pre md5:" + preMd5 + ", cur md5:" + fileMd5 + " , recopy file!");
                    return copyAssetWithCheck(context, filename, strPath);
                }
            }
        }
        return copyAssetWithCheck(context, filename, strPath);
    }

    /**
     * Hashes the asset, copies it over any existing destination and hashes the copy. On a match it
     * appends "name MD5:hash, status:OK" and returns 1. On a mismatch it appends only the name and
     * a space, which readCheckedMd5 will not accept as OK, and returns -1. An IOException gives 0.
     */
    private static int copyAssetWithCheck(Context context, String filename, String strPath) {
        try {
            String[] fileNames = context.getAssets().list("");
            int i = 0;
            for (i = 0; i < fileNames.length; i++) {
                if (fileNames[i].equals(filename.trim())) break;
            }
            long pre = System.currentTimeMillis();
            File f = new File(context.getFilesDir(), strPath);

            // The expected hash comes from the asset bytes, and the copy is hashed byte for byte.
            String fileMD5 = getAssetMd5(context, filename);
            pre = System.currentTimeMillis();

            //创建输入数据流--model文件
            InputStream myInput;
            myInput = context.getAssets().open(filename);

            //创建输出数据流--对应file的输出文件
            if (f.exists()) {
                // The old copy is deleted before the new one is written. Once the copy loop
                // starts, a read or write failure leaves a partial file behind.
                f.delete();
            }
            OutputStream myOutput = null;
            try {
                myOutput = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int length = myInput.read(buffer);
                // The loop stops at the first read that returns 0 or -1 (end of stream).
                while (length > 0) {
                    myOutput.write(buffer, 0, length);
                    length = myInput.read(buffer);
                }

                myOutput.flush();
            } finally {
                // The finally block closes both streams even when a write throws, and the
                // IOException then reaches the outer catch.
                myInput.close();
                if (myOutput != null) {
                    myOutput.close();
                }
            }

            pre = System.currentTimeMillis();
            String fMd5 = getFileMd5(f);
            pre = System.currentTimeMillis();
            String ret = f.getName() + " ";
            // getAssetMd5 returns "" and getFileMd5 returns null on failure. Neither equals a real
            // 32-character hash, so any hashing failure ends in -1.
            if (fileMD5.equals(fMd5)) {
                ret += "MD5:" + fMd5 + ", status:OK\r\n";
                appendToCheckFile(context, CHECK_FILE_NAME, ret.getBytes());
                return 1;
            } else {
                appendToCheckFile(context, CHECK_FILE_NAME, ret.getBytes());
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Compares filename exactly against the direct entries of assetsPath only, without searching
     * deeper folders. An IOException from list gives false.
     */
    public static boolean isfileIsExistsAssets(Context context, String assetsPath, String filename) {
        AssetManager assetManager = context.getAssets();
        try {
            String[] fileNames = assetManager.list(assetsPath);
            Log.d(LOG_TAG, "copyPathFrAssets: ");
            for (String fileName : fileNames) {
                if (filename.equals(fileName)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each entry of the asset folder is read as path/name and written into getFilesDir under its
     * bare name, through the MD5-checked copy. Per-file results are ignored and the method returns
     * 0.
     */
    public static int copyPathFrAssets(Context context, String path, String outputPath) {
        AssetManager assetManager = context.getAssets();
        try {
            String fileNames[] = assetManager.list(path);
            Log.d(LOG_TAG, "copyPathFrAssets: ");
            for (String fileName : fileNames) {
                copyFilefrAsset(context, path + File.separator + fileName, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Both source and destination names come from /system/smdt/facepro, the folder getModelPath()
     * returns. The liveness failure code -16 returns before the verify model is tried, and -17
     * means liveness succeeded but verify did not.
     */
    public static int copyModelFile(Context context) {
        if (copyFileIfNeed2(context, LIVENESS_MODEL, "/system/smdt" + File.separator + FACEPRO_FILE_PATH) < 0) {
            return -16;
        }
        copyFileIfNeed2(context, Selector_MODEL, "/system/smdt" + File.separator + FACEPRO_FILE_PATH);

        if (copyFileIfNeed2(context, VERIFY_MODEL, "/system/smdt" + File.separator + FACEPRO_FILE_PATH) < 0) {
            return -17;
        }

        return 0;
    }

    /**
     * Copies the attribute and verify models, their version files and the licence from /system/smdt,
     * each only when it is absent from the files directory. A missing source is skipped silently.
     */
    public static void copyModelAndLicenseFile(Context context) {
        copyFileIfNeed(context, GER_ATTRIBUTE_MODEL);
        copyFileIfNeed(context, ATTRIBUTE_VERSION);
        copyFileIfNeed(context, GER_VERIFY_MODEL);
        copyFileIfNeed(context, VERIFY_VERSION);
        copyFileIfNeed(context, licenseName);
    }

    /**
     * Copies attribute.model and then verify.model from /system/smdt with MD5 checking. It stops
     * with -16 or -17 at the first copy that returns a negative code.
     */
    public static int copyGerModelFile(Context context) {
        if (copyFileIfNeed2(context, GER_ATTRIBUTE_MODEL, "/system/smdt") < 0) {
            return -16;
        }
        if (copyFileIfNeed2(context, GER_VERIFY_MODEL, "/system/smdt") < 0) {
            return -17;
        }

        return 0;
    }

    /**
     * Works like the asset version but reads fileName from directory strPath. The existing copy is
     * hashed only when a recorded OK hash exists. Results: 0 for kept or IOException, 1 for copied
     * and verified, -1 for a missing source or a hash mismatch. Callers only test for a value
     * below 0.
     */
    public static int copyFileIfNeed2(Context context, String fileName, String strPath) {
        if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + fileName)) {
            String preMd5 = readCheckedMd5(context, CHECK_FILE_NAME, fileName);
            File f = new File(context.getFilesDir(), fileName);
            if (preMd5 != null) {
                String fileMd5 = getFileMd5(f);
                if (fileMd5.equals(preMd5)) {
                    return 0;
                } else {
                    Log.e("FileUtil", "Error model: " + fileName + ", pre md5:" + preMd5 + ", cur md5:" + fileMd5 + " , recopy file!");
                    return copyFileFromDirWithCheck(context, fileName, strPath);
                }
            }
        }
        return copyFileFromDirWithCheck(context, fileName, strPath);
    }

    /**
     * The source is hashed before copying, and the copy is hashed afterwards. Comparing the two
     * hashes catches a short or corrupted write, and the result line records both hashes when they
     * differ.
     */
    private static int copyFileFromDirWithCheck(Context context, String fileName, String strPath) {
        try {
            String parentPath = new File(strPath).getAbsolutePath();
            File f = new File(parentPath, fileName);
            if (!f.exists()) {
                return -1;
            }
            long pre = System.currentTimeMillis();
            String fileMd5 = getFileMd5(f);
            pre = System.currentTimeMillis();
            InputStream myInput;
            myInput = new FileInputStream(f);
            // f is reused for the destination. The input stream was already opened on the source,
            // so reading still comes from strPath.
            f = new File(context.getFilesDir(), fileName);

            if (f.exists()) {
                f.delete();
            }
            OutputStream myOutput = null;
            try {
                myOutput = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int length = myInput.read(buffer);
                while (length > 0) {
                    myOutput.write(buffer, 0, length);
                    length = myInput.read(buffer);
                }

                myOutput.flush();
            } finally {
                myInput.close();
                if (myOutput != null) {
                    myOutput.close();
                }
            }

            pre = System.currentTimeMillis();
            String fMd5 = getFileMd5(f);
            pre = System.currentTimeMillis();
            String ret = f.getName() + " ";
            if (fileMd5.equals(fMd5)) {
                ret += "MD5:" + fMd5 + ", status:OK\r\n";
                appendToCheckFile(context, CHECK_FILE_NAME, ret.getBytes());
                return 1;
            } else {
                // This line holds "FAIL" and no "OK". readCheckedMd5 therefore drops it and never
                // returns a hash from it as an OK hash.
                ret += "preMd5: " + fileMd5 + " , now: " + fMd5 + " , status:FAIL\r\n";
                appendToCheckFile(context, CHECK_FILE_NAME, ret.getBytes());
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Also true for directories. new File(null) throws NullPointerException, which the catch turns
     * into false.
     */
    public static boolean fileIsExists(String strFile) {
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
     * 拷贝assets目录下的文件到/data/data/pakgename/files目录,
     *
     * @param context  来自activity,
     * @param filename 文件名
     * @return 0-无需拷贝或出错 1-成功 -1-失败
     */
    public static int copyFilefrAsset(Context context, String filename) {
        if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
            String preMd5 = readCheckedMd5(context, CHECK_FILE_NAME, filename);
            File f = new File(context.getFilesDir(), filename);

            String fileMd5 = getFileMd5(f);

            if (preMd5 != null) {
                if (fileMd5.equals(preMd5)) {
                    return 0;
                } else {
                    Log.e("FileUtil", "Error model: " + filename + ", pre md5:" + preMd5 + ", cur md5:" + fileMd5 + " , recopy file!");
                    return copyAssetFile(context, filename);
                }
            }
        }
        return copyAssetFile(context, filename);
    }

    /**
     * The asset is located by comparing against the trimmed name, but opened and written under the
     * untrimmed name. If the name is absent from the root listing, the method returns -1 without
     * touching the destination.
     */
    private static int copyAssetFile(Context context, String filename) {
        try {
            String[] fileNames = context.getAssets().list("");
            int i = 0;
            for (i = 0; i < fileNames.length; i++) {
                if (fileNames[i].equals(filename.trim())) break;
            }
            if (i < fileNames.length) {
                long pre = System.currentTimeMillis();
                File f = new File(context.getFilesDir(), filename);

                String fileMD5 = getAssetMd5(context, filename);
                pre = System.currentTimeMillis();

                //创建输入数据流--model文件
                InputStream myInput;
                myInput = context.getAssets().open(filename);

                //创建输出数据流--对应file的输出文件
                if (f.exists()) {
                    f.delete();
                }
                OutputStream myOutput = null;
                try {
                    myOutput = new FileOutputStream(f);
                    byte[] buffer = new byte[1024];
                    int length = myInput.read(buffer);
                    while (length > 0) {
                        myOutput.write(buffer, 0, length);
                        length = myInput.read(buffer);
                    }

                    myOutput.flush();
                } finally {
                    myInput.close();
                    if (myOutput != null) {
                        myOutput.close();
                    }
                }

                pre = System.currentTimeMillis();
                String fMd5 = getFileMd5(f);
                pre = System.currentTimeMillis();
                String ret = f.getName() + " ";
                if (fileMD5.equals(fMd5)) {
                    ret += "MD5:" + fMd5 + ", status:OK\r\n";
                    appendToCheckFile(context, CHECK_FILE_NAME, ret.getBytes());
                    return 1;
                } else {
                    appendToCheckFile(context, CHECK_FILE_NAME, ret.getBytes());
                    return -1;
                }
            } else
                return -1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns "" for null or empty input. Otherwise it hashes the platform-default encoding of str
     * and gives 32 lower-case hex digits, padding single-digit bytes with "0".
     */
    private static String md5OfString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            byte[] bytes = md5.digest(str.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Streams the asset through MD5 in 1 KB chunks and returns lower-case hex. Any exception gives
     * "", and the finally block closes the stream on every path.
     */
    private static String getAssetMd5(Context context, String name) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = context.getAssets().open(name);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return bytesToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * @param context
     * @param checkFileName
     * @param filename
     * @return null fail, |str md5 success
     */
    private static String readCheckedMd5(Context context, String checkFileName, String filename) {
        // Set to 1 when any matching line lacks OK. Only then is check.txt rewritten from
        // strContent, which keeps the OK lines for this name and all lines for other names.
        int rewrite = 0;
        String md5 = null;

        String status = null;
        String okMd5 = null;
        BufferedReader buffreader = null;
        try {
            File file = new File(context.getFilesDir(), checkFileName);
            if (!file.exists()) {
                return null;
            }

            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream);
            buffreader = new BufferedReader(inputreader);
            StringBuffer strContent = new StringBuffer();
            String line = null;
            while ((line = buffreader.readLine()) != null) {
                if (line.contains(filename)) {
                    status = null;
                    int index = line.indexOf(":");
                    if (index > 0) {
                        // A line must run more than 33 bytes past the colon, enough for the
                        // 32-character hash plus more, before it is parsed. The plain "name "
                        // lines written on an asset mismatch have no colon and leave status null.
                        if (line.getBytes().length - index > 33) {
                            status = line.substring(index + 1, line.getBytes().length);
                            md5 = line.substring(index + 1, index + 33);
                        }
                    }
                    // The last matching line whose status contains "OK" supplies the hash.
                    // Matching lines without "OK" are dropped from the rebuilt content, and the
                    // file is rewritten only in that case.
                    if (status != null && status.contains("OK")) {
                        strContent.append(line + "\r\n");
                        okMd5 = md5;
                    } else {
                        rewrite = 1;
                        strContent.append("");
                    }
                } else {
                    strContent.append(line + "\r\n");
                }
            }

            buffreader.close();
            instream.close();
            // Without any OK line, md5 keeps the 32 characters after the first colon of the last
            // long-enough matching line, or null if no matching line was long enough.
            if (okMd5 != null) {
                md5 = okMd5;
            }
            // The rewrite happens only if a failed entry was found. The check file then loses every
            // failed entry for this name, and the next copy appends a fresh line.
            if (rewrite == 1) {
                FileOutputStream writer = new FileOutputStream(file);
                writer.write(strContent.toString().getBytes());
                writer.flush();
                writer.close();
            }

            Log.i(LOG_TAG, status);
            return md5;
        } catch (java.io.FileNotFoundException e) {

        } catch (Exception e) {

        } finally {
            closeQuietly(buffreader);
        }
        return md5;
    }

    /**
     * @param context
     * @param checkFileName
     * @param filename
     * @return null fail, OK success
     */
    private static String readCheckStatus(Context context, String checkFileName, String filename) {
        String status = null;
        int rewrite = 0;
        try {
            File file = new File(context.getFilesDir(), checkFileName);
            if (!file.exists()) {
                return null;
            }

            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            StringBuffer strContent = new StringBuffer();
            String line = null;
            while ((line = buffreader.readLine()) != null) {
                if (line.contains(filename)) {
                    int index = line.indexOf(":");
                    if (index > 0)
                        status = line.substring(index + 1, line.getBytes().length);
                    if (status.equals("OK")) {
                        strContent = strContent.append(line + "\r\n");
                    } else {
                        rewrite = 1;
                        strContent = strContent.append("");
                    }
                } else
                    strContent = strContent.append(line + "\r\n");
            }

            buffreader.close();
            instream.close();
            if (rewrite == 1) {
                FileOutputStream writer = new FileOutputStream(file);
                writer.write(strContent.toString().getBytes());
                writer.flush();
                writer.close();
            }

            Log.i(LOG_TAG, status);
        } catch (java.io.FileNotFoundException e) {

        } catch (Exception e) {

        }
        return status;
    }

    /**
     * Passing null strides means rows are taken as tightly packed, so data must hold a whole frame
     * of the given size. YuvImage accepts NV21 or YUY2. The frame is JPEG-encoded at quality 100
     * and decoded again.
     */
    public static Bitmap yuvToBitmap(byte[] data, int width, int height, int format) {
        //指定图片的宽高和图片的格式。另一个可取的值是ImageFormat.NV21
        YuvImage img = new YuvImage(data, format, width, height, null);

        //创建输出流
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        //把原始图片压缩后就可以将其转化成bitmap,就可以执行耗时的圖像处理。
        img.compressToJpeg(new Rect(0, 0, width, height), 100, outStream);

        //然后利用解码工厂，把字节流转换为Bitmap 返回
        byte[] jdata = outStream.toByteArray();
        return BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

    }

    /**
     * Checks existence only, with no hash. It returns 0 if the destination exists and -1 if
     * /sdcard/filename is missing. Otherwise it returns 1, including after an IOException, in
     * which case the partial destination has been deleted.
     */
    public static int copyFilefrSD(Context context, String filename) {

        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return 0;
            }

            File f = new File(context.getFilesDir(), filename);

            // getAbsolutePath drops the trailing slash, and File(parent, name) then joins the two
            // with one separator.
            String parentPath = new File("/sdcard/").getAbsolutePath();
            File f1 = new File(parentPath, filename);
            if (!f1.exists()) {
                return -1;
            }
            myInput = new FileInputStream(f1);

            myOutput = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            ;
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            new File(context.getFilesDir(), filename).delete();
        } finally {
            closeQuietly(myOutput);
            closeQuietly(myInput);
        }
        return 1;
    }

    /**
     * Returns null only when getFilesDir returns null. The file is not checked for existence; it
     * is present only after a copy method has placed it.
     */
    public static String getModelPath(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + ATTRIBUTE_MODEL;
        }
        return strPath;
    }

    /**
     * Uses VERIFY_MODEL, the file copyModelFile writes. getGerVerifyModelPath instead points at
     * "verify.model", which copyGerModelFile writes.
     */
    public static String getVerifyModelPath(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + VERIFY_MODEL;
        }
        return strPath;
    }

    public static String getGerAttrModelPath(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + GER_ATTRIBUTE_MODEL;
        }
        return strPath;
    }

    public static String getGerVerifyModelPath(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + GER_VERIFY_MODEL;
        }
        return strPath;
    }

    /**
     * Copies filename from /system/smdt when no file of that name is in getFilesDir. Return codes
     * follow copyFilefrSD: 0 if present, -1 if the source is missing, and 1 otherwise, with a
     * partial copy deleted after an IOException.
     */
    public static int copyFileIfNeed(Context context, String filename) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return 0;
            }
            File f = new File(context.getFilesDir(), filename);

            String parentPath = new File("/system/smdt").getAbsolutePath();
            File f1 = new File(parentPath, filename);
            if (!f1.exists()) {
                return -1;
            }
            myInput = new FileInputStream(f1);

            myOutput = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            ;
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy must not leave a partial file, because the existence check at the top
            // would then skip that file on every later call.
            new File(context.getFilesDir(), filename).delete();
        } finally {
            closeQuietly(myOutput);
            closeQuietly(myInput);
        }
        return 1;
    }

    /**
     * Same as the two-argument form, but the source directory is parentPath, resolved to an
     * absolute path first.
     */
    public static int copyFileIfNeed(Context context, String filename, String parentPath) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return 0;
            }
            File f = new File(context.getFilesDir(), filename);

            File f1 = new File(new File(parentPath).getAbsolutePath(), filename);
            if (!f1.exists()) {
                return -1;
            }
            myInput = new FileInputStream(f1);

            myOutput = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            ;
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            new File(context.getFilesDir(), filename).delete();
        } finally {
            closeQuietly(myOutput);
            closeQuietly(myInput);
        }
        return 1;
    }

    /**
     * strFileName is used as a full path. The old file is deleted and recreated, the content is
     * written in the platform-default encoding, and the sync makes the bytes reach storage before
     * returning. Errors are swallowed, and the result is always 1.
     */
    public static int writeFileToFile(Context context, String strFileName, String strContent) {

        File licenseFile = new File(strFileName);
        if (licenseFile.exists()) {
            licenseFile.delete();
        }
        try {
            licenseFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(licenseFile);

            fop.write(strContent.getBytes());
            fop.flush();
            fop.getFD().sync();
            fop.close();

        } catch (FileNotFoundException e1) {
        } catch (IOException e) {
        }
        return 1;
    }

    /**
     * modelDir only decides whether to copy: the bytes come from the asset of the same name, not
     * from modelDir. Nothing happens when the destination already exists or modelDir lacks the
     * file.
     */
    public static void copyFileIfNeed(Context context, String filename, File modelDir) {

        InputStream myInput = null;
        OutputStream myOutput = null;

        try {
            if (fileIsExists(context.getFilesDir().getAbsolutePath() + File.separator + filename)) {
                return;
            }

            File f = new File(context.getFilesDir(), filename);
            // 模型目录中没有该文件则不拷贝;
            if (new File(modelDir, filename).exists()) {
                myInput = context.getAssets().open(filename);
            } else {
                return;
            }

            //如果文件存在,判断两个文件大小是否一致，如果不一致，删除旧的,拷贝新复制进去;
            long fileSize = f.length();
            long assetFileSize = myInput.available();
            if (fileSize == assetFileSize) {
                return;
            }

            myOutput = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            ;
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            new File(context.getFilesDir(), filename).delete();
        } finally {
            closeQuietly(myOutput);
            closeQuietly(myInput);
        }
    }

    /**
     * Lines are appended without separators, so a file holding "ab", a newline and "cd" gives
     * "abcd". A missing file or an IOException gives null. FileReader decodes with the
     * platform-default encoding.
     */
    public static String readFileFromSDCard(Context context,File modelDir, String filename){
        StringBuffer strfilecontent = new StringBuffer();
        BufferedReader Bread = null;
        String str = "";

        try {
            File sdCardDir = modelDir;
            File f = new File(sdCardDir, filename);
            if (!f.exists()) {
                return null;
            }
            Bread = new BufferedReader(new FileReader(f));

            while ((str = Bread.readLine()) != null) {
                System.out.println("readline:" + str);
                strfilecontent.append(str);
            }
            Bread.close();
            Log.i(LOG_TAG, "license:" + strfilecontent.toString());
            return strfilecontent.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(Bread);
        }
        return null;
    }

    /**
     * The buffer is sized from available() and filled by one read, then decoded with the
     * platform-default encoding. A missing file or an exception before decoding gives null.
     */
    public static String readFileFromSDCard2(String modelPath) {
        String strfilecontent = null;
        try {
            File f = new File(modelPath);
            if (!f.exists()) {
                return null;
            }

            FileInputStream fin = new FileInputStream(f);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            strfilecontent = new String(buffer);
            Log.i(LOG_TAG, "readFileFromSDCard2");
            Log.i(LOG_TAG, strfilecontent);
            fin.close();
        } catch (Exception e) {

        }

        return strfilecontent;
    }

    /**
     * Same as the path form, with the file resolved as modelDir/filename.
     */
    public static String readFileFromSDCard2(File modelDir, String filename) {
        String strfilecontent = null;
        try {
            File f = new File(modelDir, filename);
            if (!f.exists()) {
                return null;
            }

            FileInputStream fin = new FileInputStream(f);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            strfilecontent = new String(buffer);
            Log.i(LOG_TAG, "readFileFromSDCard2");
            fin.close();
            Log.i(LOG_TAG, strfilecontent);
        } catch (Exception e) {
        }
        return strfilecontent;
    }

    /**
     * Returns the raw bytes of modelDir/filename, or null when the file is missing. The buffer is
     * sized from available() and filled by one read.
     */
    public static byte[] readFileFromSDCardByte(File modelDir, String filename) {
        String strfilecontent = null;
        byte[] buffer = null;
        try {
            File f = new File(modelDir, filename);
            if (!f.exists()) {
                return null;
            }

            FileInputStream fin = new FileInputStream(f);
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            Log.i(LOG_TAG, "readFileFromSDCard2");
            Log.i(LOG_TAG, strfilecontent);
        } catch (Exception e) {
        }
        return buffer;
    }


    /**
     * Decodes the asset as UTF-8. On any exception it returns "" instead of null, so callers
     * cannot tell a missing asset from an empty one.
     */
    public static String readFileFromAssets(Context context, String name) {
        String Result = "";
        try {
            InputStream in = context.getResources().getAssets().open(name);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            Result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * A new Random is made on every call, so each result is independent of earlier calls.
     */
    public static boolean getValidState() {
        Random mRandom = new Random();
        if (mRandom.nextInt(RANDOM_BOUND) == RANDOM_TARGET) {
            Log.i(LOG_TAG, "<>");
            return false;
        }

        return true;
    }

    /**
     * Pixels are laid out with stride width, so bgrData needs at least width*height*3 bytes; a 2x2
     * image needs 12. If createBitmap throws on a short or mismatched array, the method returns
     * null.
     */
    public static Bitmap BGR2Bitmap(byte[] bgrData, int width, int height) {
        int[] pixels = bgrToArgbPixels(bgrData);
        if (null == pixels) {
            return null;
        }

        Bitmap retBitmap = null;
        try {
            retBitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
        return retBitmap;
    }

    /**
     * Packs each 3-byte group into one opaque ARGB_8888 int. Byte 3i+2 goes to bits 16–23, byte 3i+1
     * to bits 8–15 and byte 3i to bits 0–7. An empty array returns null.
     */
    private static int[] bgrToArgbPixels(byte[] bgr) {
        int bgrLength = bgr.length;
        if (bgrLength == 0) {
            return null;
        }
        // One extra slot is added when the length is not a multiple of 3. For 7 bytes, the first
        // two pixels come from bytes 0–5 and the third is opaque black.
        int b = bgrLength % 3 == 0 ? 0 : 1;
        int[] pixels = new int[(bgrLength / 3) + b];
        if (b == 0) {
            for (int i = 0; i < pixels.length; i++) {
                // Each mask removes the sign extension of a negative Java byte. The byte 0xF0 is
                // -16, and shifting it left by 16 gives 0xFFF00000; the mask cuts that to
                // 0x00F00000. Bytes 0x10, 0x20, 0x30 become 0xFF302010.
                pixels[i] = (0xFF000000) | ((bgr[i * 3 + 2] << 16) & 0x00FF0000) | ((bgr[i * 3 + 1] << 8) & 0x0000FF00) | (bgr[i * 3] & 0x000000FF);
            }
        } else {
            for (int i = 0; i < pixels.length - 1; i++) {
                pixels[i] = (0xFF000000) | ((bgr[i * 3 + 2] << 16) & 0x00FF0000)
                        | ((bgr[i * 3 + 1] << 8) & 0x0000FF00) | (bgr[i * 3] & 0x000000FF);
            }
            // The 1 or 2 trailing bytes are not read. The final pixel is set to opaque black.
            pixels[pixels.length - 1] = 0xFF000000;
        }

        return pixels;
    }

    /**
     * Bitmap.createBitmap may return src itself when the crop covers the whole bitmap. The
     * !src.equals(dst) test keeps the bitmap being returned from being recycled. x+w and y+h must
     * fit inside src, or createBitmap throws.
     */
    public static Bitmap ImageCrop(Bitmap src, int x, int y, int w, int h, boolean isRecycled) {
        if (src == null) {
            return null;
        }
        // 这里x，y 所在的Width 方向 ，Height 方向
        Bitmap dst = Bitmap.createBitmap(src, x, y, w, h, null, false);
        // 判断参数，看看是否需要释放资源
        if (isRecycled && src != null && !src.equals(dst) && !src.isRecycled()) {
            src.recycle();
            // Clearing src changes only the local variable. The caller's reference still points at
            // the recycled bitmap.
            src = null;
        }

        return dst;
    }

    /**
     * 图像左右镜像
     *
     * @param src
     * @param width
     * @param height
     * @return
     */
    public static byte[] NV21_mirror(byte[] src, int width, int height) {
        int i;
        int index;
        int index_start;
        int index_end;
        byte temp;
        int a, b;

        index_start = 0;
        //mirror y
        for (i = 0; i < height; i++) {
            a = index_start;
            b = index_start + width - 1;
            while (a < b) {
                temp = src[a];
                src[a] = src[b];
                src[b] = temp;
                a++;
                b--;
            }
            index_start += width;
        }
        //mirror u and v
        index_start = width * height;
        index = 0;
        for (i = 0; i < height / 2; i++) {
            a = index_start + index;
            b = index_start + index + width - 2;
            while (a < b) {
                temp = src[a];
                src[a] = src[b];
                src[b] = temp;
                a++;
                b++;

                temp = src[a];
                src[a] = src[b];
                src[b] = temp;
                a++;
                b -= 3;
            }
            index += width;
        }
        return src;
    }


    /**
     * Returns the relative "smdt/facepro". getModelPath() returns the absolute
     * /system/smdt/facepro used by copyModelFile.
     */
    public static String getModelPathLiveness() {
        return SMDT_FILE_PATH + File.separator + FACEPRO_FILE_PATH;
    }

    public static String getModelPathBasic() {
        return SMDT_FILE_PATH;
    }

    /**
     * This overload points at the copied liveness model inside getFilesDir, not at the source
     * folder the no-argument form returns.
     */
    public static String getModelPathLiveness(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + LIVENESS_MODEL;
        }
        return strPath;
    }

    /**
     * Builds the same path as getModelPath(Context) and getGerAttrModelPath, because all three
     * names hold the same string.
     */
    public static String getModelPathAttribute(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + ATTRIBUTE_MODEL;
        }
        return strPath;
    }

    /**
     * Builds the same path as getVerifyModelPath.
     */
    public static String getModelPathVerify(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + VERIFY_MODEL;
        }
        return strPath;
    }

    /**
     * 数据写入到本地存储
     *
     * @param context
     * @param filename
     * @param data
     */

    public static void writeFileToSDCard(Context context, String filename, byte[] data) {
        File licenseFile = new File(Environment.getExternalStorageDirectory(), filename);

        if (licenseFile.exists()) {
            licenseFile.delete();
        }

        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(licenseFile);

            fop.write(data);
            fop.flush();
            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * ".png" is always appended to filename. PNG is lossless, so Bitmap.compress ignores the
     * quality value 90.
     */
    public static void writeBitmapToSDCard(Bitmap bitmap, String filename) {
        File licenseFile = new File(Environment.getExternalStorageDirectory(), filename + ".png");

        if (licenseFile.exists()) {
            licenseFile.delete();
        }

        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(licenseFile);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fop);
            fop.flush();
            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * path must name an existing directory, which makeRootDirectory can create. Otherwise opening
     * the stream fails, and the error is only printed.
     */
    public static void writeBitmapToSDCard(Bitmap bitmap, String path, String filename) {
        Log.i(LOG_TAG, "writeBitmapToSDCard:" + filename + ".png");
        File licenseFile = new File(path, filename + ".png");

        if (licenseFile.exists()) {
            licenseFile.delete();
        }

        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(licenseFile);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fop);
            fop.flush();
            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 把文件信息保存到本地
     *
     * @param context
     * @param filename
     * @param data
     */
    public static void writeFileToSDCard(Context context, String filename, String data) {
        File licenseFile = new File(Environment.getExternalStorageDirectory(), filename);

        if (licenseFile.exists()) {
            licenseFile.delete();
        }

        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(licenseFile);

            fop.write(data.getBytes());
            fop.flush();
            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The file name without directory and extension: "/sdcard/faces/1234.jpg" gives "1234". A file
     * name without an extension is taken whole.
     */
    public static String getFileNameStem(String path) {
        int nameStart = path.lastIndexOf("/") + 1;
        int nameEnd = path.lastIndexOf(".");
        // A dot before the last slash is ignored. "/a.b/c" has its dot at 2 and its name start at
        // 5, so the result is "c". A path without "/" starts the name at index 0.
        return path.substring(nameStart, nameEnd < nameStart ? path.length() : nameEnd);
    }

    /**
     * Creates every missing directory above the last "/" in filePath. The substring runs before
     * the try, so a path with no "/" throws StringIndexOutOfBoundsException to the caller.
     */
    public static void makeRootDirectory(String filePath) {
        File file = null;
        String parentFile = filePath.substring(0, filePath.lastIndexOf("/"));
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        try {
            file = new File(parentFile);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    /**
     * Points at the copied Selector_MODEL in getFilesDir, the file copyModelFile writes second.
     */
    public static String getModelPathSelector(Context ctx) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir) {
            strPath = modelDir.getAbsolutePath() + File.separator + Selector_MODEL;
        }
        return strPath;
    }

    //读取文件
    public static String getStringContent(String filename) {
        StringBuilder result = null;
        BufferedReader bufReader = null;
        try {
            result = new StringBuilder();
            File file = new File(filename);
            if (!file.exists()) {
                return null;
            }

            FileInputStream is = new FileInputStream(file);
            bufReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }

            bufReader.close();
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufReader);
        }
        return null;
    }

    /**
     * The absolute folder copyModelFile reads the liveness, selector and verify models from.
     */
    public static String getModelPath() {
        return "/system/smdt" + File.separator + FACEPRO_FILE_PATH;
    }

    //获取文件的md5
    private static String getFileMd5(File f) {

        if (!f.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesToHex(digest.digest());
    }

    /**
     * Masking with 0xFF turns negative bytes into 0–255, and single digits get a leading 0, so
     * byte 0x0A becomes "0a". A null or empty array returns null.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Null is ignored and close failures are only printed, so this can run in finally blocks for
     * streams that were never opened.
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

    /**
     * Opens in append mode, which creates check.txt if it is absent. No separator is added, so the
     * caller must end each entry with "\r\n" to keep entries on separate lines.
     */
    private static void appendToCheckFile(Context context, String checkFileName, byte[] strContent) {
        File licenseFile = new File(context.getFilesDir(), checkFileName);

        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(licenseFile, true);

            fop.write(strContent);
            fop.flush();
            fop.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Rotates clockwise, and the result is imageHeight wide and imageWidth tall. For Y values a b
     * over c d, each column is read bottom to top, giving c a over d b. Chroma pairs are filled
     * from the end backwards, with each pair's byte x-1 placed before byte x.
     */
    public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        byte[] newData = new byte[imageWidth * imageHeight * 3 / 2];

        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                newData[i++] = data[y * imageWidth + x];
            }
        }

        int uvHeight = imageHeight / 2;
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < uvHeight; y++) {
                newData[i--] = data[imageWidth * imageHeight + y * imageWidth + x];
                newData[i--] = data[imageWidth * imageHeight + y * imageWidth + (x - 1)];
            }
        }

        return newData;
    }

    /**
     * Keeps the frame size. Y is reversed byte by byte, and chroma is reversed pair by pair, with
     * j stepping back by 2 and writing j-1 then j, so each pair keeps its internal order.
     */
    public static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] newData = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        for (int j = imageWidth * imageHeight - 1; j >= 0; j--) {
            newData[i++] = data[j];
        }

        for (int j = imageWidth * imageHeight * 3 / 2 - 1; j >= imageWidth * imageHeight; j -= 2) {
            newData[i++] = data[j - 1];
            newData[i++] = data[j];
        }

        return newData;
    }

    /**
     * Rotates counter-clockwise. Y columns are read from right to left, each top to bottom, so a b
     * over c d becomes b d over a c. Chroma is written forward from imageWidth*imageHeight,
     * visiting pair columns from the right.
     */
    public static byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) {
        byte[] newData = new byte[imageWidth * imageHeight * 3 / 2];

        int i = 0;
        for (int x = imageWidth - 1; x >= 0; x--) {
            for (int y = 0; y < imageHeight; y++) {
                newData[i++] = data[y * imageWidth + x];
            }
        }

        i = imageWidth * imageHeight;
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                newData[i++] = data[imageWidth * imageHeight + y * imageWidth + (x - 1)];
                newData[i++] = data[imageWidth * imageHeight + y * imageWidth + x];
            }
        }

        return newData;
    }

    /**
     * 2 selects the 90-degree rotation, 4 the 180-degree one and 8 the 270-degree one. Any other
     * value returns the input array itself, not a copy.
     */
    public static byte[] rotateYUV420(byte[] data, int imageWidth, int imageHeight, int roundAngle) {
        if (roundAngle == 2) {
            return rotateYUV420Degree90(data, imageWidth, imageHeight);
        } else if (roundAngle == 4) {
            return rotateYUV420Degree180(data, imageWidth, imageHeight);
        } else if (roundAngle == 8) {
            return rotateYUV420Degree270(data, imageWidth, imageHeight);
        }
        return data;
    }

    /**
     * Copies the files in array order and stops at the first failure, returning -16 minus its
     * index; a liveness failure at index 6 gives -22. Files copied before the failure stay in
     * place.
     */
    public static int copyCommonModelFile(Context context) {
        for (int i = 0; i < COMMON_MODEL_NAMES.length; i++) {
            if (copyFileIfNeed2(context, COMMON_MODEL_NAMES[i], COMMON_MODEL_DIR) < 0) {
                return -16 - i;
            }
        }
        return 0;
    }

    /**
     * Returns null for an index outside 0 to 7 or when getFilesDir is null. COM_VERIFY_MODEL_INDEX
     * 4, for example, gives getFilesDir plus COMMON_INSIGHT_VERIFY_MODEL.
     */
    public static String getCommonModelPath(Context ctx, int model_index) {
        String strPath = null;
        File modelDir = ctx.getFilesDir();
        if (null != modelDir && model_index >= 0 && model_index <= COMMON_MODEL_NAMES.length - 1) {
            strPath = modelDir.getAbsolutePath() + File.separator + COMMON_MODEL_NAMES[model_index];
        }
        return strPath;
    }
}

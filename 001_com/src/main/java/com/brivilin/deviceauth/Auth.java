/*
 * Checks a license file against this device's eth0 hardware address. Both check methods follow the
 * same path: read the whole file at licpath into bytes, pass them to RSAUtils.decryptByPublicKey,
 * and take the text after the "mac:" marker. startAuth accepts when that text contains the current
 * address. startAuthList accepts when the address falls inside a hex range. getMacAddress supplies
 * the upper-cased address text, which the mipsGetDeviceInfo overloads also Base64-encode through
 * AiBase64Utils.
 */
package com.brivilin.deviceauth;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

public class Auth {

    private static final String TAG = "Auth";
	public Auth(){}

	public void copyLic(){
    }
    /**
     * Returns true only when the decrypted license text holds "mac:" and the text after it
     * contains the current address. Any read, decrypt or lookup failure is logged and falls
     * through to false.
     */
    public static boolean startAuth(String licpath) {
        String inLic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "auth.txt";
        File outFile = new File(licpath);
        FileInputStream fis = null;
        byte[] outLic = null;
        try {
            fis = new FileInputStream(outFile);
            // available() stands in for the file size here. An empty file leaves outLic null,
            // which is later logged as a read error.
            if (fis.available() > 0) {
                outLic = new byte[fis.available()];
                fis.read(outLic);
            } else {
                Log.e(TAG, "startAuth: " + licpath + "cannot read");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Starting empty means a failed decryption yields no "mac:" marker, so the check ends as a
        // failure rather than working on stale text.
        String txtList = "";

        if (outLic != null && outLic.length > 0) {

            try {
                //此处进行rsa解密
                txtList = RSAUtils.decryptByPublicKey(outLic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 检测单mac
            String mac = "";
            int mac_idx = txtList.indexOf("mac:");
            if(mac_idx != -1) {
                // 单mac认证
                mac = txtList.substring(mac_idx + "mac:".length());
                String macCur = "";
                try {
                    macCur = getMacAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                if (macCur != null && macCur.length() > 0) {
                    // This is a substring match, so the license may list several addresses. For
                    // example, "mac:AABBCC112233,001122334455" accepts a current address of
                    // 001122334455.
                    if(mac.contains(macCur)) {
                        // 证书验证成功
                        return  true;
                    }
                } else {
                    Log.e(TAG, "startAuth: get mac failed");
                }
            } else {
                // 未找到mac字段
                Log.e(TAG, "startAuth: txtList.indexOf(mac) failed");
            }
        } else {
            Log.e(TAG, "startAuth: outLic read erro");
        }
        return false;
    }


    /**
     * Range form of the check: the text after "mac:" must be "MIN_MAX" in hex, and both bounds are
     * inclusive. For example, "mac:001122000000_0011220000FF" with current address 0011220000A0
     * gives 0x0011220000A0, which lies between the bounds, so the method returns true.
     */
    public static boolean startAuthList(String licpath) {
        String inLic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "auth.txt";
        File outFile = new File(licpath);
        FileInputStream fis = null;
        byte[] outLic = null;
        try {
            fis = new FileInputStream(outFile);
            if (fis.available() > 0) {
                outLic = new byte[fis.available()];
                fis.read(outLic);
            } else {
                Log.e(TAG, "startAuth: " + licpath + "cannot read");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String txtList = "";

        if (outLic != null && outLic.length > 0) {

            try {
                //此处进行rsa解密
                txtList = RSAUtils.decryptByPublicKey(outLic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int mac_idx = txtList.indexOf("mac:");
            String mac = "";
            if (mac_idx != -1) {
                // mac范围认证
                String macCur = mac;
                mac = txtList.substring(mac_idx + "mac:".length());

                // 本地mac
                try {
                    macCur = getMacAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }


                if (macCur != null && macCur.length() > 0) {
                    // 将证书内的range字符串分割,然后转为16进制数字
                    List<String> macs = Arrays.asList(mac.split("_"));
                    // A range without "_" or with non-hex text throws an unchecked exception,
                    // which is not caught here. A 12-digit hex address fits easily in a long.
                    Long MacRangeMin = Long.parseLong(macs.get(0), 16);
                    Long MacRangeMax = Long.parseLong(macs.get(1), 16);
                    Long MacCur = Long.parseLong(macCur, 16);

                    if (MacCur >= MacRangeMin && MacCur <= MacRangeMax) {
                        // 证书验证成功
                        return  true;
                    }
                } else {
                    Log.e(TAG, "startAuth: get mac failed");
                }
            } else {
                // 未找到mac字段
                Log.e(TAG, "startAuth: txtList.indexOf(mac) failed");
            }
        } else {
            Log.e(TAG, "startAuth: outLic read erro");
        }
        return false;
    }

    // 获取本机的Mac地址
    private static String getMacAddress() throws SocketException {
        // getByName returns null when no interface named eth0 exists.
        NetworkInterface network = NetworkInterface.getByName("eth0");
        byte[] macAddr = network.getHardwareAddress();
        // A null result is treated by both check methods as "get mac failed".
        if (macAddr == null) {
            return null;
        }
        String mac = HexUtils.toHex(macAddr);
        if (mac != null && !"".equals(mac)) {
            // Upper-casing makes the hex text compare by exact characters in the contains check.
            mac = mac.toUpperCase();
        }
        return mac;
    }

    /**
     * Encodes the address bytes alone when apiKey is empty, which gives the same result as the
     * no-argument overload. Otherwise it encodes the address with apiKey appended. getBytes uses
     * the platform default charset.
     */
    public static String mipsGetDeviceInfo(String apiKey) throws SocketException {
        String mac = getMacAddress();
        String deviceInfo = "";
        if (apiKey.length() == 0) {
            deviceInfo = AiBase64Utils.encode(mac.getBytes());
        } else {
            deviceInfo = AiBase64Utils.encode((mac + apiKey).getBytes());
        }
        return deviceInfo;

    }

    public static String mipsGetDeviceInfo() throws SocketException {
        String mac = getMacAddress();
        String deviceInfo = AiBase64Utils.encode(mac.getBytes());
        return deviceInfo;
    }

}

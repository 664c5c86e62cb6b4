package com.sensetime.faceapi;

/**
 * 结果码及其说明 (result codes of the library and their text)
 */
public final class StResult {
    public static final int OK = 0;
    /** A null or unsupported image, or an argument out of range. */
    public static final int INVALID_ARGUMENT = -1;
    /** A handle that was never created or was already released. */
    public static final int INVALID_HANDLE = -2;
    /** The licence was not accepted. */
    public static final int LICENSE_REFUSED = -3;
    /** The image could not be converted to pixels. */
    public static final int IMAGE_CONVERSION_FAILED = -1100;

    private StResult() {
    }

    public static String getErrorInfo(int code) {
        switch (code) {
            case OK: return "OK";
            case INVALID_ARGUMENT: return "invalid argument";
            case INVALID_HANDLE: return "invalid handle";
            case LICENSE_REFUSED: return "licence refused";
            case IMAGE_CONVERSION_FAILED: return "image conversion failed";
            default: return "unknown error " + code;
        }
    }

    public static String getCNErrorInfo(int code) {
        switch (code) {
            case OK: return "成功";
            case INVALID_ARGUMENT: return "参数无效";
            case INVALID_HANDLE: return "句柄无效";
            case LICENSE_REFUSED: return "授权无效";
            case IMAGE_CONVERSION_FAILED: return "图像转换失败";
            default: return "未知错误 " + code;
        }
    }
}

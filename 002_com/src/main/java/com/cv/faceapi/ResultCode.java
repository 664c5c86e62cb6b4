/*
 * Maps the integer status codes returned by the native face library to named constants.
 * getDescription scans values() in order and returns the matching constant's name, or "unknown"
 * when nothing matches, e.g. for -7 or -8, which fall in the gap between -6 and -10.
 */
package com.cv.faceapi;

/**
 * 函数调用结果，enum定义各状态返回码
 *
 */
public enum ResultCode {

	/**
	 * 成功
	 */
	CV_OK(0),
	
	/**
	 * 参数无效
	 */
	CV_E_INVALIDARG(-1),
	
	/**
	 * handle 无效
	 */	
	CV_E_HANDLE(-2),
	
	/**
	 * 申请内存失败
	 */	
	CV_E_OUTOFMEMORY(-3),
	
	/**
	 * 一般错误
	 */	
	CV_E_FAIL(-4),
	
	/**
	 * 删除指定的人脸失败，未找到此人
	 */	
	CV_E_DELNOTFOUND(-5),
	
	/**
	 * 像素格式非法
	 */	
	CV_E_INVALID_PIXEL_FORMAT(-6), //-6
	
	/**
	 * 模型文件不存在
	 */
	CV_E_FILE_NOT_FOUND (-10), //-10
	
	/**
	 * 模型文件非法，比如读取错误，文件错误，版本不匹配
	 */
	CV_E_INVALID_FILE_FORMAT(-11), //-11

	/**
	 * 未传入appid
	 */
	CV_E_INVALID_APPID(-12), //-12

	/**
	 * 授权码无效
	 */
	CV_E_INVALID_AUTH(-13), //-13

	/**
	 * 授权过期
	 */
	CV_E_AUTH_EXPIRE(-14), //-14

	/**
	 * 文件过期
	 */
	CV_E_FILE_EXPIRE(-15), //-15

	/**
	 *	硬件授权过期
	 */
	CV_E_DONGLE_EXPIRE(-16), //-16

	/**
	 *	在线鉴权失败
	 */
	CV_E_ONLINE_AUTH_FAIL(-17); //-17

	private final int code;
	private ResultCode(int code){
		this.code = code;
	}
	
	public int getResultCode(){
		return code;
	}

	public static String getDescription(int code){
		for (ResultCode resultCode : values()) {
			if (resultCode.code == code) return resultCode.name();
		}
		return "unknown";
	}
	
}

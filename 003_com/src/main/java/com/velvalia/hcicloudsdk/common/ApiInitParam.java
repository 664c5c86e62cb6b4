/*
 * Defines the JSON key names for initialization parameters and the two file-flag values named in
 * its comments, adding only string constants to what ParamProcessor supplies.
 */
package com.velvalia.hcicloudsdk.common;

/**
 * These static final String literals are compile-time constants, so Java inlines them into
 * callers, and a changed value takes effect there only after recompiling.
 */
public class ApiInitParam extends ParamProcessor {
	/**
	 * JSON Key，初始化时使用的能力key列表。
	 */
	public static final String PARAM_KEY_INIT_CAP_KEYS = "initCapKeys";
	/**
	 * JSON Key，数据路径。
	 */
	public static final String PARAM_KEY_DATA_PATH = "dataPath";
	/**
	 * JSON Key，文件标志，取值为VALUE_OF_PARAM_FILE_FLAG_ANDROID_SO或VALUE_OF_PARAM_FILE_FLAG_NONE。
	 */
	public static final String PARAM_KEY_FILE_FLAG = "fileFlag";

	/**
	 * PARAM_KEY_FILE_FLAG参数的取值"android_so"
	 */
	public static final String VALUE_OF_PARAM_FILE_FLAG_ANDROID_SO = "android_so";
	/**
	 * PARAM_KEY_FILE_FLAG参数的取值"none"
	 */
	public static final String VALUE_OF_PARAM_FILE_FLAG_NONE = "none";

}

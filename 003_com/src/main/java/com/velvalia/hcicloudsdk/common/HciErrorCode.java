/*
 * Defines the SDK's error codes as plain int constants with no methods or state, grouped by range:
 * -1 for an unknown error, 0 for no error, 1 to 24 for general failures, and then one block per
 * hundred from 100 to 1118, one block per capability as their Chinese comments show. Each value
 * appears once, so a code maps back to a single name. Because the constants are compile-time
 * values, Java copies them into the code that reads them, so renumbering one changes that code
 * only after it is recompiled.
 */
package com.velvalia.hcicloudsdk.common;

/**
 * 错误代码
 */
public class HciErrorCode {

	/**
	 * The only negative code, so a test such as code < 0 singles it out, while a test against
	 * HCI_ERR_NONE treats it like every other failure.
	 */
	public static final int HCI_ERR_UNKNOWN = -1;

	/**
	 * Zero is the success value, and code != HCI_ERR_NONE is true for every other constant here,
	 * the negative one included.
	 */
	public static final int HCI_ERR_NONE = 0;

	/**
	 * Value 1 opens the general block, numbered 1 through 24 with no gaps, so 25 to 99 have no
	 * name in this class.
	 */
	public static final int HCI_ERR_PARAM_INVALID = 1;

	/**
	 * Value 2, next in the general sequence; its name refers to memory rather than to any one
	 * capability.
	 */
	public static final int HCI_ERR_OUT_OF_MEMORY = 2;

	/**
	 * Value 3 opens the CONFIG run from 3 to 7, five adjacent codes whose names all begin with
	 * HCI_ERR_CONFIG.
	 */
	public static final int HCI_ERR_CONFIG_INVALID = 3;

	/**
	 * Value 4 shares the CONFIG_CAPKEY prefix with 5, while 12 and 13 also name a capkey but lack
	 * CONFIG and form a separate pair.
	 */
	public static final int HCI_ERR_CONFIG_CAPKEY_MISSING = 4;

	/**
	 * Value 5, the second CONFIG_CAPKEY code, so a handler grouping capkey configuration errors
	 * can test the adjacent pair 4 and 5.
	 */
	public static final int HCI_ERR_CONFIG_CAPKEY_NOT_MATCH = 5;

	/**
	 * Value 6; ApiInitParam in the same package defines the matching JSON key "dataPath" as
	 * PARAM_KEY_DATA_PATH.
	 */
	public static final int HCI_ERR_CONFIG_DATAPATH_MISSING = 6;

	/**
	 * Value 7 closes the CONFIG run; the similarly named HCI_ERR_UNSUPPORT is a different code,
	 * 22, so the two must not be mixed up.
	 */
	public static final int HCI_ERR_CONFIG_UNSUPPORT = 7;

	/**
	 * Value 8 opens the SERVICE run from 8 to 11, four adjacent codes whose names all begin with
	 * HCI_ERR_SERVICE.
	 */
	public static final int HCI_ERR_SERVICE_CONNECT_FAILED = 8;

	/**
	 * Value 9, second in the SERVICE run; the constant carries no timeout length or other detail,
	 * only its identity.
	 */
	public static final int HCI_ERR_SERVICE_TIMEOUT = 9;

	/**
	 * Value 10, third in the SERVICE run, between the timeout code 9 and the response-failure code
	 * 11.
	 */
	public static final int HCI_ERR_SERVICE_DATA_INVALID = 10;

	/**
	 * Value 11 ends the SERVICE run; the system block has its own response-failure codes, 112 and
	 * 113, which are separate values.
	 */
	public static final int HCI_ERR_SERVICE_RESPONSE_FAILED = 11;

	/**
	 * Value 12, first of two capkey codes outside the CONFIG run; 13 follows with the NOT_LOCAL
	 * form of the name.
	 */
	public static final int HCI_ERR_CAPKEY_NOT_FOUND = 12;

	/**
	 * Value 13, whose name shares the word LOCAL with 14.
	 */
	public static final int HCI_ERR_NOT_LOCAL_CAPKEY = 13;

	/**
	 * Value 14, the last code with LOCAL in its name; codes 21 and 23 name library loading
	 * separately, under DLL.
	 */
	public static final int HCI_ERR_LOCAL_LIB_MISSING = 14;

	/**
	 * Value 15; the system block names a cloud URL case separately as 103, so both values exist
	 * side by side.
	 */
	public static final int HCI_ERR_URL_MISSING = 15;

	/**
	 * Value 16 opens the SESSION run from 16 to 18; capability blocks add their own session-start
	 * codes, such as 306 and 503.
	 */
	public static final int HCI_ERR_SESSION_INVALID = 16;

	/**
	 * Value 17, middle of the SESSION run; the constant carries no session limit, only the code.
	 */
	public static final int HCI_ERR_TOO_MANY_SESSION = 17;

	/**
	 * Value 18 closes the SESSION run, so a handler grouping session errors can test the range 16
	 * to 18.
	 */
	public static final int HCI_ERR_ACTIVE_SESSION_EXIST = 18;

	/**
	 * Value 19, the only log-related code in the class.
	 */
	public static final int HCI_ERR_START_LOG_FAILED = 19;

	/**
	 * Value 20; the speech-recognition block has a narrower relative, 204, for grammar data that
	 * is too large.
	 */
	public static final int HCI_ERR_DATA_SIZE_TOO_LARGE = 20;

	/**
	 * Value 21, first of the two DLL codes, 21 and 23, which 22 separates, so they do not form one
	 * contiguous range.
	 */
	public static final int HCI_ERR_LOAD_CODEC_DLL = 21;

	/**
	 * Value 22; HCI_ERR_CONFIG_UNSUPPORT at 7 has a near-identical name, so a lookup by name must
	 * match the full identifier.
	 */
	public static final int HCI_ERR_UNSUPPORT = 22;

	/**
	 * Value 23, the second DLL code; a range test from 21 to 23 would also catch 22, which is not
	 * a DLL code.
	 */
	public static final int HCI_ERR_LOAD_FUNCTION_FROM_DLL = 23;

	/**
	 * Value 24 ends the general block; the next value, 100, opens the system block, and every
	 * block from there opens with NOT_INIT at x00 and ALREADY_INIT at x01, for example 500 and
	 * 501.
	 */
	public static final int HCI_ERR_TXACCOUNT_NOT_FOUND = 24;

	/** 系统未初始化 */
	public static final int HCI_ERR_SYS_NOT_INIT = 100;

	/** 系统已经初始化过 */
	public static final int HCI_ERR_SYS_ALREADY_INIT = 101;

	/** 系统验证目录缺失 */
	public static final int HCI_ERR_SYS_CONFIG_AUTHPATH_MISSING = 102;

	/** 系统云端服务的URL缺失 */
	public static final int HCI_ERR_SYS_CONFIG_CLOUDURL_MISSING = 103;

	/** 系统用户名缺失 */
	public static final int HCI_ERR_SYS_CONFIG_USERID_MISSING = 104;

	/** 系统密码缺失 */
	public static final int HCI_ERR_SYS_CONFIG_PASSWORD_MISSING = 105;

	/** 系统平台ID缺失 */
	public static final int HCI_ERR_SYS_CONFIG_PLATFORMID_MISSING = 106;

	/** 系统开发者ID缺失 */
	public static final int HCI_ERR_SYS_CONFIG_DEVELOPERID_MISSING = 107;

	/** 系统开发者key缺失 */
	public static final int HCI_ERR_SYS_CONFIG_DEVELOPERKEY_MISSING = 108;

	/** 系统应用编号缺失 */
	public static final int HCI_ERR_SYS_CONFIG_APPNO_MISSING = 109;

	/** 系统用户信息不合法 */
	public static final int HCI_ERR_SYS_USERINFO_INVALID = 110;

	/** 系统权限文件不合法 */
	public static final int HCI_ERR_SYS_AUTHFILE_INVALID = 111;

	/** 系统校验用户信息请求失败 */
	public static final int HCI_ERR_SYS_CHECKAUTH_RESPONSE_FAILED = 112;

	/** 系统云端注册失败 */
	public static final int HCI_ERR_SYS_REGISTER_RESPONSE_FAILED = 113;

	/** 系统还有线程使用该类的方法 */
	public static final int HCI_ERR_SYS_USING = 114;

	/**
	 * 系统应用key的配置缺失
	 */
	public static final int HCI_ERR_SYS_CONFIG_APPKEY_MISSING = 115;

	/** 语音识别系统未初始化 */
	public static final int HCI_ERR_ASR_NOT_INIT = 200;

	/** 语音识别系统已经初始化过 */
	public static final int HCI_ERR_ASR_ALREADY_INIT = 201;

	/** 语音识别确认上传没有任务 */
	public static final int HCI_ERR_ASR_CONFIRM_NO_TASK = 202;

	/** 语音识别参数校验标志非法 */
	public static final int HCI_ERR_ASR_PARAM_CHECK_FLAG_INVALID = 203;

	/** 语音识别语法数据过大 */
	public static final int HCI_ERR_ASR_GRAMMAR_DATA_TOO_LARGE = 204;

	/** 语音识别引擎没有初始化 */
	public static final int HCI_ERR_ASR_ENGINE_NOT_INIT = 205;

	/** 语音识别引擎初始化失败 */
	public static final int HCI_ERR_ASR_ENGINE_INIT_FAILED = 206;

	/** 语音识别打开语法文件失败 */
	public static final int HCI_ERR_ASR_OPEN_GRAMMAR_FILE = 207;

	/** 语音识别载入语法失败 */
	public static final int HCI_ERR_ASR_LOAD_GRAMMAR_FAILED = 208;

	/** 语音识别引擎运行失败 */
	public static final int HCI_ERR_ASR_ENGINE_FAILED = 209;

	/** 语音识别语法id不合法 */
	public static final int HCI_ERR_ASR_GRAMMAR_ID_INVALID = 210;

	/** 语音识别实时识别等待输入 */
	public static final int HCI_ERR_ASR_REALTIME_WAITING = 211;

	/** 语音识别语法数量超载 */
	public static final int HCI_ERR_ASR_GRAMMAR_OVERLOAD = 212;

	/** 语音识别语法正在使用中 */
	public static final int HCI_ERR_ASR_GRAMMAR_USING = 213;

	/** 语音识别实时识别结束 */
	public static final int HCI_ERR_ASR_REALTIME_END = 214;

	/** 语音识别上传没有数据 */
	public static final int HCI_ERR_ASR_UPLOAD_NO_DATA = 215;

	/** 语音识别实时识别没有语音输入 */
	public static final int HCI_ERR_ASR_REALTIME_NO_VOICE_INPUT = 216;

	/** 手写识别系统未初始化 */
	public static final int HCI_ERR_HWR_NOT_INIT = 300;

	/** 手写识别系统已经初始化过 */
	public static final int HCI_ERR_HWR_ALREADY_INIT = 301;

	/** 手写识别确认上传没有任务 */
	public static final int HCI_ERR_HWR_CONFIRM_NO_TASK = 302;

	/** 手写识别引擎初始化失败 */
	public static final int HCI_ERR_HWR_ENGINE_INIT_FAILED = 303;

	/** 手写识别引擎运行失败 */
	public static final int HCI_ERR_HWR_ENGINE_FAILED = 304;

	/** 手写识别上传没有数据 */
	public static final int HCI_ERR_HWR_UPLOAD_NO_DATA = 305;

	/** 手写识别引擎session启动失败 */
	public static final int HCI_ERR_HWR_ENGINE_SESSION_START_FAILED = 306;

	/** 手写识别引擎未初始化 */
	public static final int HCI_ERR_HWR_ENGINE_NOT_INIT = 307;

	/** 手写识别配置的子语言缺失 */
	public static final int HCI_ERR_HWR_CONFIG_SUBLANG_MISSING = 308;

	/** 手写识别领域数量超过限制 */
	public static final int HCI_ERR_HWR_TOO_MANY_DOMAIN = 309;

	/** 印刷体OCR系统未初始化 */
	public static final int HCI_ERR_OCR_NOT_INIT = 400;

	/** 印刷体OCR系统已经初始化过 */
	public static final int HCI_ERR_OCR_ALREADY_INIT = 401;

	/** 印刷体OCR 引擎初始化失败 */
	public static final int HCI_ERR_OCR_ENGINE_INIT_FAILED = 402;

	/** 印刷体OCR引擎运行失败 */
	public static final int HCI_ERR_OCR_ENGINE_FAILED = 403;

	/** 印刷体OCR引擎未初始化 */
	public static final int HCI_ERR_OCR_ENGINE_NOT_INIT = 404;

	/** 印刷体OCR加载图片数据失败 */
	public static final int HCI_ERR_OCR_LOAD_IMAGE = 405;

	/** 印刷体OCR保存图片数据失败 */
	public static final int HCI_ERR_OCR_SAVE_IMAGE = 406;

	/** 印刷体OCR未设置待识别的图片 */
	public static final int HCI_ERR_OCR_IMAGE_NOT_SET = 407;

	/** 印刷体OCR加载模板失败 */
	public static final int HCI_ERR_OCR_LOAD_TEMPLATE_FAILED = 408;

	/** 印刷体OCR模板数量超载 */
	public static final int HCI_ERR_OCR_TEMPLATE_OVERLOAD = 409;

	/** 印刷体OCR加载模板ID非法 */
	public static final int HCI_ERR_OCR_TEMPLATE_ID_INVALID = 410;

	/** 印刷体OCR模板正在使用中 */
	public static final int HCI_ERR_OCR_TEMPLATE_USING = 411;

	/** 印刷体OCR图片检测边角失败 */
	public static final int HCI_ERR_OCR_DETECT_CORNER_FAILED = 412;

	/** 印刷体OCR图片在标准化失败 */
	public static final int HCI_ERR_OCR_NORMALIZE_FAILED = 413;

	/** 印刷体OCR可识别性判断失败 */
	public static final int HCI_ERR_OCR_RECOGNIZABLE_FAILED = 414;

	/** 印刷体OCR图片清晰度不足 */
	public static final int HCI_ERR_OCR_IMAGE_NOT_CLEAR = 415;

	/** 印刷体OCR配置模板ID缺失 */
	public static final int HCI_ERR_OCR_CONFIG_TEMPLATE_ID_MISSING = 416;

	/** 印刷体OCR配置模板索引缺失 */
	public static final int HCI_ERR_OCR_CONFIG_TEMPLATE_INDEX_MISSING = 417;

	/** 印刷体OCR配置模板页索引缺失 */
	public static final int HCI_ERR_OCR_CONFIG_TEMPLATE_PAGE_INDEX_MISSING = 418;

	/** 印刷体OCR配置属性缺失 */
	public static final int HCI_ERR_OCR_CONFIG_PROPERTY_MISSING = 419;

	/** 语音合成系统未初始化 */
	public static final int HCI_ERR_TTS_NOT_INIT = 500;

	/** 语音合成系统已经初始化过 */
	public static final int HCI_ERR_TTS_ALREADY_INIT = 501;

	/** 语音合成系统合成忙 */
	public static final int HCI_ERR_TTS_SESSION_BUSY = 502;

	/** 语音合成引擎session启动失败 */
	public static final int HCI_ERR_TTS_ENGINE_SESSION_START_FAILED = 503;

	/** 语音合成引擎运行失败 */
	public static final int HCI_ERR_TTS_ENGINE_FAILED = 504;

	/** 语音合成引擎初始化失败 */
	public static final int HCI_ERR_TTS_ENGINE_INIT_FAILED = 505;

	/** 语音合成引擎未初始化 */
	public static final int HCI_ERR_TTS_ENGINE_NOT_INIT = 506;

	/** 机器翻译系统未初始化 */
	public static final int HCI_ERR_MT_NOT_INIT = 600;

	/** 机器翻译系统已经初始化过 */
	public static final int HCI_ERR_MT_ALREADY_INIT = 601;

	/** 文本理解系统未初始化 */
	public static final int HCI_ERR_NLU_NOT_INIT = 700;

	/** 文本理解系统已经初始化过 */
	public static final int HCI_ERR_NLU_ALREADY_INIT = 701;

	/** 文本理解引擎session启动失败 */
	public static final int HCI_ERR_NLU_ENGINE_SESSION_START_FAILED = 702;

	/** 文本理解引擎运行失败 */
	public static final int HCI_ERR_NLU_ENGINE_FAILED = 703;

	/** 拼音输入系统未初始化 */
	public static final int HCI_ERR_KB_NOT_INIT = 800;

	/** 拼音输入系统已经初始化过 */
	public static final int HCI_ERR_KB_ALREADY_INIT = 801;

	/** 拼音输入引擎session启动失败 */
	public static final int HCI_ERR_KB_ENGINE_SESSION_START_FAILED = 802;

	/** 拼音输入引擎运行失败 */
	public static final int HCI_ERR_KB_ENGINE_FAILED = 803;

	/** 拼音输入切分的音节非法 */
	public static final int HCI_ERR_KB_SYLLABLE_INVALID = 804;

	/** 拼音输入新词已经存在于词库 */
	public static final int HCI_ERR_KB_UDB_WORD_EXIST = 805;

	/** 拼音输入确认上传没有任务 */
	public static final int HCI_ERR_KB_CONFIRM_NO_TASK = 806;

	/** 声纹识别未初始化 */
	public static final int HCI_ERR_VPR_NOT_INIT = 900;

	/** 声纹识别已经初始化过 */
	public static final int HCI_ERR_VPR_ALREADY_INIT = 901;

	/** 声纹识别引擎初始化失败 */
	public static final int HCI_ERR_VPR_ENGINE_INIT_FAILED = 902;

	/** 声纹识别引擎运行失败 */
	public static final int HCI_ERR_VPR_ENGINE_FAILED = 903;

	/** 声纹识别的用户id不存在 */
	public static final int HCI_ERR_VPR_USERID_NOT_EXIST = 904;

	/** 声纹识别Session启动失败 */
	public static final int HCI_ERR_VPR_ENGINE_SESSION_START_FAILED = 905;

	/** 声纹识别用户ID缺失 */
	public static final int HCI_ERR_VPR_CONFIG_USER_ID_MISSING = 906;

	/** 声纹识别用组ID缺失 */
	public static final int HCI_ERR_VPR_CONFIG_GROUP_ID_MISSING = 907;

	/** 声纹识别实时等待输入 */
	public static final int HCI_ERR_VPR_REALTIME_WAIT = 908;

	/** 声纹识别输入语音太短 */
	public static final int HCI_ERR_VPR_VOICE_SHORT = 909;

	/** 声纹识别输入语音音量过大 */
	public static final int HCI_ERR_VPR_VOLUMN_HIGH = 910;

	/** 声纹识别输入语音音量过小 */
	public static final int HCI_ERR_VPR_VOLUMN_LOW = 911;

	/** 声纹识别输入语音噪音过高 */
	public static final int HCI_ERR_VPR_NOISE_HIGH = 912;

	/* 指纹识别错误 begin**********************************************************/
	/**
	 * 指纹识别未初始化
	 */
	public static final int HCI_ERR_FPR_NOT_INIT = 1000;

	/**
	 * 指纹识别已经初始化过
	 */
	public static final int HCI_ERR_FPR_ALREADY_INIT = 1001;

	/**
	 * 指纹识别引擎初始化失败
	 */
	public static final int HCI_ERR_FPR_ENGINE_INIT_FAILED = 1002;

	/**
	 * 指纹识别引擎运行失败
	 */
	public static final int HCI_ERR_FPR_ENGINE_FAILED = 1003;

	/**
	 * 指纹识别的用户id不存在
	 */
	public static final int HCI_ERR_FPR_USERID_NOT_EXIST = 1004;

	/**
	 * 指纹识别Session启动失败
	 */
	public static final int HCI_ERR_FPR_ENGINE_SESSION_START_FAILED = 1005;

	/**
	 * 指纹识别用户ID缺失
	 */
	public static final int HCI_ERR_FPR_CONFIG_USER_ID_MISSING = 1006;

	/**
	 * 指纹识别DPI配置缺失
	 */
	public static final int HCI_ERR_FPR_CONFIG_DPI_MISSING = 1007;

	/**
	 * 指纹识别背景色配置缺失
	 */
	public static final int HCI_ERR_FPR_CONFIG_BGCOLOR_MISSING = 1008;

	/**
	 * 指纹识别宽度配置缺失
	 */
	public static final int HCI_ERR_FPR_CONFIG_WIDTH_MISSING = 1009;

	/**
	 * 指纹识别高度配置缺失
	 */
	public static final int HCI_ERR_FPR_CONFIG_HEIGHT_MISSING = 1010;

	/**
	 * 指纹识别用组ID缺失
	 */
	public static final int HCI_ERR_FPR_CONFIG_GROUP_ID_MISSING = 1011;

	/* 指纹识别错误 end**********************************************************/
	/**
	 * 人脸识别未初始化
	 */

	public static final int HCI_ERR_AFR_NOT_INIT = 1100;
	/**
	 * 人脸识别已经初始化过
	 */
	public static final int HCI_ERR_AFR_ALREADY_INIT = 1101;
	/**
	 * 人脸识别引擎初始化失败
	 */
	public static final int HCI_ERR_AFR_ENGINE_INIT_FAILED = 1102;
	/**
	 * 人脸识别引擎运行失败
	 */
	public static final int HCI_ERR_AFR_ENGINE_FAILED = 1103;
	/**
	 * 人脸识别的用户id不存在
	 */
	public static final int HCI_ERR_AFR_USERID_NOT_EXIST = 1104;
	/**
	 * 人脸识别Session启动失败
	 */
	public static final int HCI_ERR_AFR_ENGINE_SESSION_START_FAILED = 1105;
	/**
	 * 人脸识别用户ID缺失
	 */
	public static final int HCI_ERR_AFR_CONFIG_USER_ID_MISSING = 1106;
	/**
	 * 人脸识别认人ID缺失
	 */
	public static final int HCI_ERR_AFR_CONFIG_FACE_ID_MISSING = 1107;

	/**
	 * 人脸识别用组ID缺失
	 */
	public static final int HCI_ERR_AFR_CONFIG_GROUP_ID_MISSING = 1108;
	/**
	 * 人脸识别Session图片缺失
	 */
	public static final int HCI_ERR_AFR_ENGINE_SESSION_IMAGE_MISSING = 1109;
	/**
	 * 人脸识别加载图片失败
	 */
	public static final int HCI_ERR_AFR_LOAD_IMAGE = 1110;
	/**
	 * 人脸识别加载的图片无效
	 */
	public static final int HCI_ERR_AFR_IMAGE_INVALID = 1111;
	/**
	 * 人脸识别模型无效
	 */
	public static final int HCI_ERR_AFR_MODEL_INVALID = 1112;
	/**
	 * 人脸识别配置无效
	 */
	public static final int HCI_ERR_AFR_CONFIG_INVALID = 1113;
	/**
	 * 人脸识别参数key错误
	 */
	public static final int HCI_ERR_AFR_PARAM_KEY = 1114;
	/**
	 * 人脸识别保存模型失败
	 */
	public static final int HCI_ERR_AFR_SAVE_MODEL = 1115;
	/**
	 * 人脸识别引擎错误
	 */
	public static final int HCI_ERR_AFR_ENGINE = 1116;
	/**
	 * 人脸识别找不到认人Id
	 */
	public static final int HCI_ERR_AFR_FACEID_NOT_EXIST = 1117;
	/**
	 * 人脸识别找不到模型数据
	 */
	public static final int HCI_ERR_AFR_MODEL_NOT_EXIST = 1118;

}

package com.velvalia.hcicloudsdk.common.kb;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * Java层对名称编码参数的类封装。
 */
public class KbConfig extends ParamProcessor {
	
	/** 创建Session参数项 */
	public static final class SessionConfig {
		/**
		 * 【必选】能力类型参数：用来指定调用的引擎标识。
		 */
		public static final String PARAM_KEY_CAP_KEY = "capKey";
		/** 【可选】不同语言资源的前缀。 */
		public static final String PARAM_KEY_RES_PREFIX = "resPrefix";
	}
	
	/** 输入参数项 */
	public static final class InputConfig {
		/** 【必选】名称编码输入数据的种类 */
		public static final String PARAM_KEY_INPUT_MODE = "inputmode";
		/** 【可选】键盘类型 */
		public static final String PARAM_KEY_KEYBOARD = "keyboard";
		/**
		 * 【可选】输入按键的模糊程度设定<br>
		 * 0:会有模糊处理，用户按键命中10%错误率，同时包含正确输入内容和纠错内容 (默认) <br>
		 * 1:会有模糊处理，用户按键命中10%错误率，但是只包含正确输入的内容<br>
		 *  2:不做模糊处理，用户所见即所得
		 */
		public static final String PARAM_KEY_FAULT_TOLERANT_LEVEL = "faultTolerantLevel";
		/**
		 * 【可选】指定用户的按键类型:<br>
		 * 0：用户不做输入<br>
		 * 1：用户按键，进行内容纠错处理<br>
		 * 2：用户点击某一个choice，对于后续内容进行补全<br>
		 * 3：对于选择的某一后续内容不进行补全只放入到左侧，等待下一个按键
		 */
		public static final String PARAM_KEY_INPUT_TYPE = "inputtype";
	}
	
	/** 输出的参数项 */
	public static final class ResultConfig {
		/** 【可选】名称编码查询结果页命中条数 */
		public static final String PARAM_KEY_PAGE_COUNT = "pagecount";
	}
}

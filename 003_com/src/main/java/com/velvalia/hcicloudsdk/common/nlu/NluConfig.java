package com.velvalia.hcicloudsdk.common.nlu;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * Java层对自然语言理解参数的类封装。
 */
public class NluConfig extends ParamProcessor {
	
	/** 创建Session参数项 */
	public static final class SessionConfig {
		/**
		 * 【必选】能力类型参数：用来指定调用的引擎标识。当创建session需要连接云端时此参数必选且为"capkey"。
		 */
		public static final String PARAM_KEY_CAP_KEY = "capKey";
	}
	
	/** 输出的参数项 */
	public static final class ResultConfig {
		/** 【可选】自然语言理解意图类型 */
		public static final String PARAM_KEY_INTENTION = "intention";
	}
}

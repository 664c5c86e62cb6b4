package com.velvalia.hcicloudsdk.common.hwr;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * 配置hwr手写笔迹的参数
 *
 */
public class PenScriptConfig extends ParamProcessor {
	
	/**
	 * 输出笔迹的模式
	 */
	public static final String PARAM_KEY_PEN_MODE = "penMode";

	/**
	 * 笔迹的颜色
	 */
	public static final String PARAM_KEY_PEN_COLOR = "penColor";

	/**
	 * 笔迹的宽度
	 */
	public static final String PARAM_KEY_PEN_WIDTH = "penWidth";

	/**
	 * 笔迹的速度
	 */
	public static final String PARAM_KEY_PEN_SPEED = "penSpeed";

	/**
	 * 黑色铅笔模式
	 */
	public static final String HCI_HWR_SCRIPT_PEN_MODE_PENCIL = "pencil";
	
	/**
	 * 铱金笔模式
	 */
	public static final String HCI_HWR_SCRIPT_PEN_MODE_PEN = "pen";
	
	/**
	 * 琉璃毛笔模式
	 */
	public static final String HCI_HWR_SCRIPT_PEN_MODE_BRUSH = "brush";
	
	/**
	 * 彩虹笔色
	 */
	public static final String HCI_HWR_SCRIPT_PEN_COLOR_RAINBOW = "rainbow";

}

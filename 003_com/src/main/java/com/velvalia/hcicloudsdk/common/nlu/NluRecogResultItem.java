/*
 * Wraps a single result string, which toString returns unchanged.
 */
package com.velvalia.hcicloudsdk.common.nlu;

/**
 * 查询后得到的结果信息
 */
public class NluRecogResultItem
{
	private String result;     		// 识别的结果，utf-8编码的字符串 
    
	public String getResult()
	{
		return result;
	}
	public void setResult(String result)
	{
		this.result = result;
	}
	
	/**
	 * Returns null if setResult was never called.
	 */
	@Override
	public String toString() {
		return this.result;
	}
}

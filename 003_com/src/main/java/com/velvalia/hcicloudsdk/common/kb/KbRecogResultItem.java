/*
 * Holds one query result: the result text, the symbols string used for matching, a match count,
 * and a list of extra match details, all filled in through setters.
 */
package com.velvalia.hcicloudsdk.common.kb;

import java.util.ArrayList;

/**
 * 查询后得到的结果信息
 */
public class KbRecogResultItem
{
	private String result;     		// 识别的结果，utf-8编码的字符串 
	private String symbols;			// 匹配用的字符串,utf-8编码的字符串 
	private int matchItemCount = 0;      // 匹配的数量，-1：失败；大于0：成功  
    private ArrayList<KbResultMatchItem> matchItemList = null;   // 匹配结果的附加信息  
    
	/**
	 * Only the two strings are set here; the count stays 0 and the list stays null.
	 */
	public KbRecogResultItem()
	{
		symbols = "";
		result = "";
	}
	
	public String getResult()
	{
		return result;
	}
	public void setResult(String result)
	{
		this.result = result;
	}
	public String getSymbols()
	{
		return symbols;
	}
	public void setSymbols(String symbols)
	{
		this.symbols = symbols;
	}
	public int getMatchItemCount()
	{
		return matchItemCount;
	}
	public void setMatchItemCount(int matchItemCount)
	{
		this.matchItemCount = matchItemCount;
	}
	/**
	 * Returns null unless setMatchItemList was called first.
	 */
	public ArrayList<KbResultMatchItem> getMatchItemList()
	{
		return matchItemList;
	}
	public void setMatchItemList(ArrayList<KbResultMatchItem> matchItemList)
	{
		this.matchItemList = matchItemList;
	}
}

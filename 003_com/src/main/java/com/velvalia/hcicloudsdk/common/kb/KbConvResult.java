/*
 * Carries a pinyin conversion result as a list of items plus an item count, which callers set
 * independently through the setters.
 */
package com.velvalia.hcicloudsdk.common.kb;

import java.util.ArrayList;

/**
 * pinyin 编码转换后的结果信息
 */
public final class KbConvResult
{
	/** 当前query的转换结果信息列表 */
	private ArrayList<KbConvResultItem> convResultItemList;
	/** 当前query的转换结果条数，-1：失败；大于0：成功，具体的转换结果信息存放在convResultItemList中 */
	private int convItemCount = 0;
		
	/**
	 * The list starts null and the count starts at 0, so callers must null-check the list before
	 * iterating it.
	 */
	public KbConvResult()
	{
		convResultItemList = null;
	}
	
	public final ArrayList<KbConvResultItem> getConvResultItemList()
	{
		return convResultItemList;
	}
	public final void setConvResultItemList(
			ArrayList<KbConvResultItem> convResultItemList)
	{
		this.convResultItemList = convResultItemList;
	}
	public final int getConvItemCount()
	{
		return convItemCount;
	}
	public final void setConvItemCount(int convItemCount)
	{
		this.convItemCount = convItemCount;
	}
}

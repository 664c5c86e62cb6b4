/*
 * Pairs a selected string with its matched string; both are set through setters.
 */
package com.velvalia.hcicloudsdk.common.kb;

/**
 * 用户选中的数据
 */
public class KbQuerySelectedItem
{
	private String selectedItem;
	private String matchedItem;
		
	/**
	 * Both fields start as empty strings rather than null, so a fresh object returns empty text.
	 */
	public KbQuerySelectedItem()
	{
		selectedItem = "";
		matchedItem = "";
	}
	
	public String getSelectedItem()
	{
		return selectedItem;
	}
	public void setSelectedItem(String selectedItem)
	{
		this.selectedItem = selectedItem;
	}
	public String getMatchedItem()
	{
		return matchedItem;
	}
	public void setMatchedItem(String matchedItem)
	{
		this.matchedItem = matchedItem;
	}
	
	
}

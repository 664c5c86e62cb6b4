/*
 * Wraps a template id in which -1 marks it as unset; the constructor starts it at -1.
 */
package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 表单识别参数对象
 */
public class OcrTemplateId
{
	/** 模板id，-1表示无效 */
	private int templateId;

	public OcrTemplateId()
	{
		templateId = -1;
	}

	/**
	 * 判断模板id是否有效
	 * 
	 * @return true 有效
	 */
	public boolean isValid()
	{
		// Only -1 counts as invalid; other negatives such as -2 report valid.
		if (templateId == -1)
		{
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		return String.valueOf(templateId);
	}

	public int getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(int templateId)
	{
		this.templateId = templateId;
	}
	
}

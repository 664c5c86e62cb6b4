/*
 * Holds a translation text and its integer score; toString joins them with a semicolon.
 */
package com.velvalia.hcicloudsdk.common.mt;

/**
 * 翻译结果。
 * <p>
 * 包含译文以及置信度。
 */
public final class MtTransResult
{
	/**
	 * 翻译结果
	 */
	private String transResult;

	/** 分值 */
	private int score;

	/**
	 * 默认构造函数
	 */
	public MtTransResult()
	{
		super();
	}

	public final String getTransResult()
	{
		return transResult;
	}

	public final void setTransResult(String transResult)
	{
		this.transResult = transResult;
	}

	public final int getScore()
	{
		return score;
	}

	public final void setScore(int score)
	{
		this.score = score;
	}

	/**
	 * For text "hello" and score 80 this yields "hello;80"; a null text appears as "null;80"
	 * because StringBuilder appends null that way.
	 */
	@Override
	public final String toString()
	{
		StringBuilder resultBuilder = new StringBuilder();

		resultBuilder.append(transResult).append(";").append(score);

		return resultBuilder.toString();
	}
}

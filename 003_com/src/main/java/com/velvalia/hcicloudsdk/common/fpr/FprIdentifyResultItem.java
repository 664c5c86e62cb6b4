package com.velvalia.hcicloudsdk.common.fpr;

public class FprIdentifyResultItem
{
	/** 用户标识 */
	private String userId;

	/** 分值 */
	private int score;

	/**
	 * 获取userId
	 * 
	 * @return 返回userId
	 */
	public String getUserId()
	{
		return userId;
	}

	/**
	 * 设置userId
	 * 
	 * @param userId
	 *            要设置的userId
	 */
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * 获取score
	 * 
	 * @return 返回score
	 */
	public int getScore()
	{
		return score;
	}

	/**
	 * 设置score
	 * 
	 * @param score
	 *            要设置的score
	 */
	public void setScore(int score)
	{
		this.score = score;
	}

	@Override
	public String toString()
	{
		// Output is userId;score, e.g. user01 with 85 gives user01;85; a null userId is printed as
		// the text null.
		StringBuilder fprSB = new StringBuilder();

		fprSB.append(userId).append(";").append(score);

		return fprSB.toString();
	}
}

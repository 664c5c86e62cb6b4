/*
 * Holds a buffer of stroke points plus a separate count of how many leading entries are
 * meaningful; the buffer starts with 4096 empty slots.
 */
package com.velvalia.hcicloudsdk.common.hwr;

/**
 * hwr返回的Script结构体
 *
 */
public class Script {
	
	/**
	 * 流式手写返回的笔迹点集合
	 */
	private ColorPoint[] arrayPoints = new ColorPoint[4096];

	/**
	 * 流式手写返回的笔迹点集合中的有效点个数
	 */
	private int pointsCount;
	
	public ColorPoint[] getArrayPoints()
	{
		return arrayPoints;
	}

	/**
	 * Replaces the buffer by reference; the point count is not changed here.
	 */
	public void setArrayPoints(ColorPoint[] arrayPoints)
	{
		this.arrayPoints = arrayPoints;
	}

	public int getPointsCount()
	{
		return pointsCount;
	}

	public void setPointsCount(int pointsCount)
	{
		this.pointsCount = pointsCount;
	}

}

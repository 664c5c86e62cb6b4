/*
 * Plain holder for a recognised card's validity, type, orientation, side, text-area corners and
 * text items, all in public fields.
 */
package com.sensetime.mid.faceapi.model;

import android.graphics.PointF;

import java.util.Arrays;

/**
 * 识别到的证件信息
 */
public class CardInfo {

    /**
     * 是否有效：0-无效，非0-有效
     */
    public int valid;

    /**
     * 证件类型
     */
    public int type;

    /**
     * 朝向，角度范围为：{0 90 180 270}
     */
    public int orient;

    /**
     * 面：0-正面，1-反面
     */
    public int side;

    /**
     * 文字区域的四个角的坐标:左上、右上、右下、左下
     */
    public PointF[] cornerPoints;

    /**
     * 文字信息,n个
     */
    public CardItem[] cardItems;

    /**
     * Output lists valid, type, orient and side, then the corner points; cardItems are left out.
     */
    @Override
    public String toString() {
        return "FaceInfo("
                + valid
                + ", " + type
                + ", " + orient
                + ", " + side
                + ")" + "  "
                + Arrays.toString(cornerPoints);
    }
}

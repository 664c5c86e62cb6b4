package com.sensetime.mid.faceapi.model;

import android.graphics.Rect;

/**
 * card text
 */
public class CardItem {

    /**
     * 是否有效：0-无效，非0-有效
     */
    public int valid;

    /**
     * 文字区域，即哪里有文字
     */
    public Rect text_region;

    /**
     * 关键字区域，该区域的具体含义要看具体识别的是什么证件
     */
    public Rect keyword_region;

    /**
     * 当前区域的文本内容
     * UTF8形式
     */
    public String text;
}

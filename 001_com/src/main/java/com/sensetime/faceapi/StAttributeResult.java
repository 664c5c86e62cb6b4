/*
 * Holds one face's attribute and expression results as two 32-slot int arrays that StFaceAttribute
 * fills through the package-private setters after a native call. Each public getter reads one
 * fixed slot: age from feature slot 0 through beard at slot 10, and angry from emotion slot 0
 * through scream at slot 9. The arrays exist from construction, so a getter called before any
 * setter returns 0, and toString formats both arrays as text.
 */
package com.sensetime.faceapi;

public class StAttributeResult {
    /**
     * The capacity of 32 is larger than the 11 attributes the getters read, so the buffers the
     * native call writes into have spare room; the same holds for the 10 expressions below.
     */
    public static final int ST_FEATURE_LENGTH = 32; // 返回人脸属性数量，当前有11个人脸属性
    private int[] mFeature = null;
    public static final int ST_EMOTION_LENGTH = 32; // 返回人脸表情属性数量，当前有10个表情属性
    private int[] mEmotion = null;

    // 人脸属性
    private int ST_FEATURE_AGE = 0;
    /**
     * These indices, with the age index above, are instance fields rather than constants but are
     * never reassigned; slots 11 through 31 of mFeature are read by no getter.
     */
    private int ST_FEATURE_GENDER_MALE = 1;
    private int ST_FEATURE_ATTRACTIVE = 2;
    private int ST_FEATURE_EYEGLASS = 3;
    private int ST_FEATURE_SUNGLASS = 4;
    private int ST_FEATURE_SMILE = 5;
    private int ST_FEATURE_MASK = 6;
    private int ST_FEATURE_RACE = 7;
    private int ST_FEATURE_EYE_OPEN = 8;
    private int ST_FEATURE_MOUTH_OPEN = 9;
    private int ST_FEATURE_BEARD = 10;

    //表情属性
    private int ST_EMOTION_ANGRY = 0;
    /**
     * Expression indices 0 to 9 into mEmotion; toString depends on its name list following this
     * same order.
     */
    private int ST_EMOTION_CALM = 1;
    private int ST_EMOTION_CONFUSED = 2;
    private int ST_EMOTION_DISGUST = 3;
    private int ST_EMOTION_HAPPY = 4;
    private int ST_EMOTION_SAD = 5;
    private int ST_EMOTION_SCARED = 6;
    private int ST_EMOTION_SUPRISED = 7;
    private int ST_EMOTION_SQUINT = 8;
    private int ST_EMOTION_SCREAM = 9;

    /**
     * Allocating here rather than in the setters means the setters copy into existing storage and
     * never replace the arrays.
     */
    public StAttributeResult() {
        mFeature = new int[ST_FEATURE_LENGTH];
        mEmotion = new int[ST_EMOTION_LENGTH];
    }

    /**
     * Copies feature.length values into the start of mFeature, so the result does not share the
     * caller's array. An input longer than 32 throws IndexOutOfBoundsException and a null one
     * throws NullPointerException. A shorter one leaves the later slots unchanged.
     */
    void setFeature(int[] feature) {
        System.arraycopy(feature, 0, mFeature, 0, feature.length);
    }

    /**
     * Same copying rule as setFeature, applied to the expression array.
     */
    void setEmotion(int[] emotion) {
        System.arraycopy(emotion, 0, mEmotion, 0, emotion.length);
    }

    /**
     * 获取人脸年龄估计结果，范围是0~100。
     *
     * @return
     */
    public int getAge() {
        return mFeature[ST_FEATURE_AGE];
    }

    /**
     * 获取人脸性别结果
     *
     * @return 0: 女，1: 男
     */
    public int getGenderMaleScore() {
        return mFeature[ST_FEATURE_GENDER_MALE];
    }

    /**
     * 获取人脸颜值评分结果，范围是0~100。
     *
     * @return
     */
    public int getAttrActive() {
        return mFeature[ST_FEATURE_ATTRACTIVE];
    }

    /**
     * 获取人脸戴眼镜分数，分数范围在0~100。
     *
     * @return
     */
    public int getEyeGlassScore() {
        return mFeature[ST_FEATURE_EYEGLASS];
    }

    /**
     * 获取人脸戴墨镜分数，分数范围在0~100。
     *
     * @return
     */
    public int getSunGlassScore() {
        return mFeature[ST_FEATURE_SUNGLASS];
    }

    /**
     * 人脸微笑分数，分数范围在0~100。
     *
     * @return
     */
    public int getSmileScore() {
        return mFeature[ST_FEATURE_SMILE];
    }

    /**
     * 获取人脸戴口罩分数，分数范围在0~100。
     *
     * @return
     */
    public int getMaskScore() {
        return mFeature[ST_FEATURE_MASK];
    }

    /**
     * 获取人脸种族： 0：黄种人；1：白种人；2：黑人
     *
     * @return
     */
    public int getRace() {
        return mFeature[ST_FEATURE_RACE];
    }

    /**
     * 获取人脸睁眼分数，分数范围在0-100。
     *
     * @return
     */
    public int getEyeOpenScore() {
        return mFeature[ST_FEATURE_EYE_OPEN];
    }

    /**
     * 获取人脸嘴巴张开分数，分数范围在0-100。
     *
     * @return
     */
    public int getMouthOpenScore() {
        return mFeature[ST_FEATURE_MOUTH_OPEN];
    }

    /**
     * 获取人脸胡子分数，分数范围在0-100。
     *
     * @return
     */
    public int getBeardScore() {
        return mFeature[ST_FEATURE_BEARD];
    }

    /**
     * 获取人脸生气表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getAngryScore() {
        return mEmotion[ST_EMOTION_ANGRY];
    }

    /**
     * 获取人平静表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getCalmScore() {
        return mEmotion[ST_EMOTION_CALM];
    }

    /**
     * 获取人脸困惑表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getConfusedScore() {
        return mEmotion[ST_EMOTION_CONFUSED];
    }

    /**
     * 获取人脸厌恶表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getDisgustScore() {
        return mEmotion[ST_EMOTION_DISGUST];
    }

    /**
     * 人脸微笑表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getHappyScore() {
        return mEmotion[ST_EMOTION_HAPPY];
    }

    /**
     * 人脸悲伤表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getSadScore() {
        return mEmotion[ST_EMOTION_SAD];
    }

    /**
     * 人脸惊恐表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getScaredScore() {
        return mEmotion[ST_EMOTION_SCARED];
    }

    /**
     * 获取人脸惊奇表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getSurprisedScore() {
        return mEmotion[ST_EMOTION_SUPRISED];
    }

    /**
     * 获取人脸眯眼表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getSquintScore() {
        return mEmotion[ST_EMOTION_SQUINT];
    }

    /**
     * 获取人脸尖叫表情分数，分数范围在0-100。
     *
     * @return
     */
    public int getScreamScore() {
        return mEmotion[ST_EMOTION_SCREAM];
    }

    @Override
    public String toString() {
        // Concatenates every attribute getter in slot order into one line; for example, age 25
        // gives "feature: { age: 25  GenderMaleScore: ...".
        String featureStr = "feature: { " +
                "age: " + getAge() + "  " +
                "GenderMaleScore: " + getGenderMaleScore() + "  " +
                "attractive: " + getAttrActive() + "  " +
                "eyeglass score: " + getEyeGlassScore() + "  " +
                "sunglass score: " + getSunGlassScore() + "  " +
                "smile score: " + getSmileScore() + "  " +
                "mask score: " + getMaskScore() + "  " +
                "race: " + getRace() + "  " +
                "eye open score: " + getEyeOpenScore() + "  " +
                "mouth open score: " + getMouthOpenScore() + "  " +
                "beard score: " + getBeardScore() + " }";
        // The names run in the same order as the expression indices, so loop index i reads
        // mEmotion[i] directly; only the first 10 slots are printed.
        String[] mEmotionStr = new String[]{"angry", "calm", "confused", "disgust", "happy", "sad",
                "scared", "suprised", "squint", "scream"};
        StringBuilder emotionStr = new StringBuilder();
        for (int i = 0; i < mEmotionStr.length; i++) {
            emotionStr.append(mEmotionStr[i] + " score :" + mEmotion[i]).append(" ");
        }
        emotionStr = new StringBuilder("emotion: { " + emotionStr + " }");
        return featureStr + "\n" + emotionStr;
    }
}

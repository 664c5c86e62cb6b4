/*
 * Holds one face's attribute codes as public ints and turns most of them into all-or-nothing
 * scores. Each score getter returns 100 when its field equals one of the private code constants
 * and 0 otherwise, so no partial confidence is ever reported. Age, race and gender are returned
 * exactly as stored. The private constants list what each code means, for example glasses 0 none,
 * 1 optical and 2 sun.
 */
package com.brivilin.mipsfacesdk;

public class mipsAttributeResult {
    public int mResultCode;
    public int age;          // 年龄
    public int beard;       // 胡须
    public int race;       // 种族
    public int mask;    // 口罩
    public int glasses;  //眼镜
    public int gender;  //性别
    public int zangjiang;  //脏酱
    public int expression;             // 表情
    public int hat;             // hat
    public int age_up_limit;         // 最大年龄
    public int age_lower_limit;      // 最小年龄
    public int age_type;

    /**
     * Code values the score getters compare against. They are instance fields, not static, so each
     * result object carries its own copy.
     */
    private int raceMongolian = 0;
    private int raceCaucasian = 1;
    private int female = 0;
    private int male = 1;
    private int noneBeard = 0;
    private int mustache = 1;
    private int shortBeard = 2;
    private int noneMask = 0;
    private int maskType1 = 1;
    private int noGlasses = 0;
    private int glassesOptical = 1;
    private int glassesSun = 2;
    private int noZangjiang = 0;
    private int zangjiangPresent = 1;
    private int expressionAngry = 0;
    private int expressionHappy = 1;
    private int expressionSad = 2;
    private int expressionCalm = 3;
    private int expressionSurprised = 4;
    private int expressionUnknown = 5;
    private int expressionFunny = 6;
    private int expressionCute = 7;
    private int noneHat = 0;
    private int hatPresent = 1;

    public int getResultCode()
    {
        return mResultCode;
    }
    public int getAge() {
        return age;
    }
    /**
     * Returns the raw gender code, not a boolean. By the constants above, 1 means male and 0
     * female.
     */
    public int isMale() {
        return gender;
    }

    /**
     * Glasses holds a single code, so the eyeglass and sunglass scores exclude each other. For
     * example, glasses = 2 gives 0 here and 100 from getSunGlassScore.
     */
    public int getEyeGlassScore() {
        if  (glasses == glassesOptical) {
            return 100;
        }
        return 0;
    }

    public int getSunGlassScore() {
        if  (glasses == glassesSun) {
            return 100;
        }
        return 0;
    }

    public int getMaskScore() {
        if  (mask == maskType1) {
            return 100;
        }
        return 0;
    }

    public int getRace() {
        return race;
    }

    public int getBeardScore() {
        if  (beard == male) {
            return 100;
        }
        return 0;
    }
    /**
     * Expression holds one code, so at most one of the expression getters returns 100 for a
     * result. Codes 5, 6 and 7 have no getter of their own and make every one of these return 0.
     */
    public int getAngryScore() {
        if  (expression == expressionAngry) {
            return 100;
        }
        return 0;
    }
    public int getCalmScore() {
        if  (expression == expressionCalm) {
            return 100;
        }
        return 0;
    }
    public int getHappyScore() {
        if  (expression == expressionHappy) {
            return 100;
        }
        return 0;
    }
    public int getSadScore() {
        if  (expression == expressionSad) {
            return 100;
        }
        return 0;
    }
    public int getSurprisedScore() {
        if  (expression == expressionSurprised) {
            return 100;
        }
        return 0;
    }

    public int getZangjiangScore() {
        if  (zangjiang == zangjiangPresent) {
            return 100;
        }
        return 0;
    }
    public int getHatScore() {
        if  (hat == hatPresent) {
            return 100;
        }
        return 0;
    }
}

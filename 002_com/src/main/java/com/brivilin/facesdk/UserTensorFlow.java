/*
 * Carries one match result: a vipId, a float similarity, and optionally a name and a priority,
 * filled by whichever constructor is called.
 */
package com.brivilin.facesdk;

public class UserTensorFlow {
    private Integer vipId;
    private Float similarity;
    private String name;
    private Integer priority;


    /**
     * Leaves every field null, and the shorter constructors leave name and priority null. The
     * boxed getters can therefore return null, and assigning that result to a primitive throws a
     * NullPointerException.
     */
    public UserTensorFlow(){};
    public UserTensorFlow(int vipId, float similarity) {
        this.vipId = vipId;
        this.similarity = similarity;
    }

    public UserTensorFlow(int vipId, float similarity,String name) {
        this.vipId = vipId;
        this.similarity = similarity;
        this.name = name;
    }
    public UserTensorFlow(int vipId, float similarity,String name,int priority) {
        this.vipId = vipId;
        this.similarity = similarity;
        this.name = name;
        this.priority = priority;
    }
    public Integer getVipId() {
        return vipId;
    }

    public void setVipId(Integer vipId) {
        this.vipId = vipId;
    }

    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPriority() {
        return priority;
    }
    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}

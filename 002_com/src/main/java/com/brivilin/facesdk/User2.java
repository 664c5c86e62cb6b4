/*
 * Holds a match as an integer id and a double score. fastjson reads and writes both fields under
 * the JSON keys id and score through the getters and setters.
 */
package com.brivilin.facesdk;

import com.alibaba.fastjson.annotation.JSONField;

public class User2 {
    @JSONField(name="id")
    private Integer id;
    @JSONField(name="score")
    private Double score;

    public User2(int id, double score) {
        this.id = id;
        this.score = score;
    }
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }
}

package com.brivilin.facesdk;

/**
 * One candidate person for a tracked face: its rank among the candidates, the person id and the
 * confidence (0 to 1).
 */
public class mipsFaceCandidate {
    public int rank;
    public int personId;
    public float confidence;

    public mipsFaceCandidate(int rank, int personId, float confidence) {
        this.rank = rank;
        this.personId = personId;
        this.confidence = confidence;
    }
}

package mobile.ReadFace;

/**
 * Person result class
 */

public class YMPerson {
    /**
     * Element type of the list returned by YMFaceTrack.findSimilarPerson. The no-argument
     * constructor leaves both the ID and the confidence at 0.
     */
    private int person_id;    //用户的人ID
    private float confidence;   //匹配的置信度

    public YMPerson(){

    }

    public YMPerson(int person_id,float confidence){
        this.person_id = person_id;
        this.confidence= confidence;
    }

    /**
     * 获取人员ID
     * @return 人员ID
     */
    public int getPerson_id() {
        return person_id;
    }

    /**
     * 获取置信度
     * @return 置信度
     */
    public float getConfidence() {
        return confidence;
    }

    /**
     * 设置置信度
     * @param confidence
     */
    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    /**
     * 设置人员ID
     * @param person_id
     */
    public void setPerson_id(int person_id) {
        this.person_id = person_id;
    }
}

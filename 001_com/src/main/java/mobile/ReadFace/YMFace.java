/*
 * Holds the results for one face: rectangle, landmarks, pose and expression arrays, identity,
 * demographic and liveness values, plus public timing and counter fields that have no accessors.
 * FaceAnalyze's native detect and track calls take lists of these objects. Several int fields
 * start at -1 to mean not yet set.
 */
package mobile.ReadFace;

public class YMFace {
	/**
	 * The array setters store the reference they receive, and the getters return that same
	 * reference. Changing an array outside this object therefore also changes this face's data.
	 */
	private float[] landmarks;
	private float[] rect;
	private float[] emotions;
	private float[] aus;
	private float[] headOrientations;
	private float[] headpose;
	private int[] facialActions;
	/**
	 * -1 marks no identified person; setPersonId and setIdentifiedPerson overwrite it.
	 */
	private int personId = -1;
	private int confidence;
	/**
	 * gender, genderConfidence and age share the -1 unset marker, so 0 is a real value for each of
	 * them.
	 */
	private int gender = -1;
	private int genderConfidence = -1;
	private int age = -1;
	private int beautyScore;
	private int faceQuality;
	
	private int trackId;
	private float trackConfidence;
	private boolean hasGlass;
	private int liveness = -1;// -1 = not detect
	private boolean isMouthOpen;
	private boolean isEyeClose;
	private boolean isSmile;

	/**
	 * Public fields with no accessors and no use inside this class; outside code reads and writes
	 * them directly. They start at 0.
	 */
	public long startTime;
	public long personTime;
	public long startTrackingTime;
	public long trackingTime;

	public int times;
	public int gazing_all;
	public int gazing;
	public int emo;

	/**
	 * Further plain public counters with no logic here; they also start at 0.
	 */
	public int identify_times;
	public int quality_match_count;
	// 性别上次检测
	public int pre_gender = -1;


	public boolean isHasGlass() {
		return hasGlass;
	}

	public void setHasGlass(boolean hasGlass) {
		this.hasGlass = hasGlass;
	}

	public int getLiveness() {
		return liveness;
	}

	public void setLiveness(int live) {
		this.liveness = live;
	}

	public boolean isMouthOpen() {
		return isMouthOpen;
	}

	public void setMouthOpen(boolean isMouthOpen) {
		this.isMouthOpen = isMouthOpen;
	}

	public boolean isSmile() {
		return isSmile;
	}

	public void setSmile(boolean isSmile) {
		this.isSmile = isSmile;
	}

	public void setPersonId(int index) {
		this.personId = index;
	}

	public void setTrackId(int id) {
		this.trackId = id;
	}

	/**
	 * Sets identity and confidence together. confidence has no setter of its own, so this is the
	 * only way to change it.
	 */
	public void setIdentifiedPerson(int index, int conf) {
		this.personId = index;
		this.confidence = conf;
	}

	public void setRect(float[] rect) {
		this.rect = rect;
	}

	public void setLandmarks(float[] landmark) {
		this.landmarks = landmark;
	}

	public void setEmotions(float[] emotions) {
		this.emotions = emotions;
	}

	public void setAUs(float[] aus) {
		this.aus = aus;
	}

	public void setHeadPose(float[] headpose) {
		this.headpose = headpose;
	}

	public void setHeadOrientations(float[] headOrientations) {
		this.headOrientations = headOrientations;
	}

	public void setFacialAction(int[] facialaction) {
		this.facialActions = facialaction;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setFaceQuality(int faceQuality) {
		this.faceQuality = faceQuality;
	}

	public void setBeautyScore(int beautyScore) {
		this.beautyScore = beautyScore;
	}

	public float[] getLandmarks() {
		return landmarks;
	}

	public float[] getRect() {
		return rect;
	}

	public float[] getEmotions() {
		return emotions;
	}

	public float[] getAus() {
		return aus;
	}

	public float[] getHeadpose() {
		return headpose;
	}

	public int getPersonId() {
		return personId;
	}

	public int getConfidence() {
		return confidence;
	}

	public float[] getHeadOrientations() {
		return headOrientations;
	}

	public int[] getFacialActions() {
		return facialActions;
	}

	public int getGender() {
		return gender;
	}

	public int getFaceQuality() {
		return faceQuality;
	}

	public int getAge() {
		return age;
	}

	public int getBeautyScore() {
		return beautyScore;
	}

	/**
	 * trackId has no -1 default, so it reads 0 until setTrackId is called.
	 */
	public int getTrackId() {
		return this.trackId;
	}

	public float getTrackConfidence() {
		return trackConfidence;
	}

	public void setTrackConfidence(float trackConfidence) {
		this.trackConfidence = trackConfidence;
	}

	public int getGenderConfidence() {
		return genderConfidence;
	}

	public void setGenderConfidence(int conf) {
		this.genderConfidence = conf;
	}

	/**
	 * Like hasGlass, isMouthOpen and isSmile, this flag has no initializer and reads false until
	 * its setter runs.
	 */
	public boolean isEyeClose() {
		return isEyeClose;
	}

	public void setEyeClose(boolean isEyeClose) {
		this.isEyeClose = isEyeClose;
	}

}

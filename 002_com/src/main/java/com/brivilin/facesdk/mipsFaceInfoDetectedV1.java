/*
 * Snapshots a tracked face: its track id, index, similarity and a private copy of its attribute
 * result, and marks the record in use.
 */
package com.brivilin.facesdk;

import com.cv.faceapi.CvAttributeResult;

public class mipsFaceInfoDetectedV1
{
    public int FaceTRrackID;
    public int FaceIdxDB;
    public float mfaceSimilarity;
    public CvAttributeResult mfaceAttributeResult;
    public int flgInUse;

    public mipsFaceInfoDetectedV1(int trackid, int faceidx,CvAttributeResult face_attribute,float simalarty)
    {
        FaceTRrackID = trackid;
        FaceIdxDB = faceidx;
        mfaceSimilarity = simalarty;
        mfaceAttributeResult = new CvAttributeResult();
        flgInUse = 1;
        // Copies the first 32 entries of each array into a new CvAttributeResult, so later changes
        // to face_attribute do not reach this record. Both arrays on each side must hold at least
        // 32 entries.
        System.arraycopy((face_attribute.getEmotion()), 0, (mfaceAttributeResult.getEmotion()), 0, 32);
        System.arraycopy((face_attribute.getAttribute()), 0, (mfaceAttributeResult.getAttribute()), 0, 32);
    }
};

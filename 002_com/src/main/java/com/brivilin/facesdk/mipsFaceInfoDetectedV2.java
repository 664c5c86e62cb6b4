/*
 * Records a tracked face's track id, index and similarity, and copies its FaceAttrInfo attributes
 * into a record marked in use.
 */
package com.brivilin.facesdk;

import com.sensetime.mid.faceapi.model.FaceAttrInfo;

public class mipsFaceInfoDetectedV2
{
    public int FaceTRrackID;
    public int FaceIdxDB;
    public float mfaceSimilarity;
    public FaceAttrInfo mfaceAttributeResult;
    public int flgInUse;

    public mipsFaceInfoDetectedV2(int trackid, int faceidx, FaceAttrInfo face_attribute, float simalarty)
    {
        FaceTRrackID = trackid;
        FaceIdxDB = faceidx;
        mfaceSimilarity = simalarty;
        mfaceAttributeResult = new FaceAttrInfo();
        flgInUse = 1;
        // Copies 32 entries of the emotion and attribute arrays into a fresh FaceAttrInfo instead
        // of keeping face_attribute's arrays. A shorter array on either side throws, and a null
        // face_attribute throws NullPointerException.
        System.arraycopy((face_attribute.getEmotion()), 0, (mfaceAttributeResult.getEmotion()), 0, 32);
        System.arraycopy((face_attribute.getAttribute()), 0, (mfaceAttributeResult.getAttribute()), 0, 32);
    }
};

/*
 * Describes one tracked face in public fields: tracker id, matched database index, similarity,
 * rectangle, attribute flags and timestamps. The static helpers work on an array of slots in which
 * null means free. getIdxInArray finds the first free slot, and disableArray clears flgInUse on
 * every occupied slot within the bound. The constructor marks a new track as in use, with its
 * attribute, VIP and change flags cleared and an empty rectangle.
 */
package com.brivilin.facesdk;

import android.graphics.Rect;

public class mipsFaceInfoTrack {
    public int FaceTRrackID;
    public int FaceIdxDB;
    public int flgSetVIP;
    public int flgSetAttr;
    public int flgInUse;
    public float mfaceSimilarity;
    public Rect faceRect;
    public int flgAttrChanged;
    public int flgVerifyChanged;
    public int age;
    public int isMale;
    public int race;
    public int isEyeGlass;
    public int isSunGlass;
    public int isSmile;
    public int isMask;
    public int isEyeOpen;
    public int isMoutnOpen;
    public int isBeard;
    public int isAngry;
    public int isCalm;
    public int isConfused;
    public int isDisgust;
    public int isHappy;
    public int isSad;
    public int isScared;
    public int isSuprised;
    public int isSquint;
    public int isScream;
    public int attrActive;
    public long appearFirstTime;
    public long detectTimeDebug;
    /**
     * Public and not final, so any caller can reassign it.
     */
    public static int MAX_FACE_CNT_ONEfRAME=32;

    /**
     * Returns the first null slot among the first iMax entries, or -1 when all are taken; iMax
     * must not exceed the array length.
     */
    public static int getIdxInArray(int iMax, mipsFaceInfoTrack[] tracks)
    {
        int i;
        for(i=0;i<iMax;i++)
        {
            if(tracks[i]==null)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Slots stay occupied; only their in-use flag drops to 0.
     */
    public static void disableArray(int iMax, mipsFaceInfoTrack[] tracks)
    {
        int i;
        for(i=0;i<iMax;i++)
        {
            if(tracks[i]!=null)
            {
                tracks[i].flgInUse=0;
            }
        }
    }
    public mipsFaceInfoTrack(int trackID, int faceiDX,float fSimilarity)
    {
        FaceTRrackID=trackID;
        FaceIdxDB=faceiDX;
        mfaceSimilarity=fSimilarity;
        flgInUse=1;
        flgSetAttr=0;
        flgSetVIP=0;
        flgAttrChanged=0;
        flgVerifyChanged=0;
        appearFirstTime=0;
        faceRect=new Rect();
    }

}

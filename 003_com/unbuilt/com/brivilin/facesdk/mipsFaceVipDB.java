/*
 * Holds an image path and an id for one entry. The constructor sets idxInFaceDB to the same value
 * as vipID until updateIdxInFaceDB changes it.
 */
package com.brivilin.facesdk;

public class mipsFaceVipDB
    {
        public String imagePath;
        public int idxInFaceDB;
        public int vipID;
        public void setImagePath(String strImagePath){imagePath=strImagePath;}
        public void updateIdxInFaceDB(int idx){idxInFaceDB=idx;}
        public void setVipID(int vipid){vipID=vipid;}
        public mipsFaceVipDB(String image, int vip)
        {
            imagePath=image;
            vipID=vip;
            idxInFaceDB=vip;
        }
    }

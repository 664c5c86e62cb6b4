/*
 * Describes one enrolled face: its image path, an optional source bitmap, its user id and its slot
 * index in the face database. Both constructors set the index equal to the id, and
 * updateIdxInFaceDB can later set it to a different value.
 */
package com.brivilin.facesdk;

import android.graphics.Bitmap;

public class mipsFaceVipDB {
   public Bitmap sourceBitmapFace;
   public String imagePath;
   public int vipID;
   public int idxInFaceDB;

   public void setImagePath(String imagePath) {
      this.imagePath = imagePath;
   }

   public void updateIdxInFaceDB(int idxInFaceDB) {
      this.idxInFaceDB = idxInFaceDB;
   }

   public void setVipID(int vipID) {
      this.vipID = vipID;
   }

   public mipsFaceVipDB(String imagePath, int vipID) {
      this.imagePath = imagePath;
      this.vipID = vipID;
      this.idxInFaceDB = vipID;
   }

   public mipsFaceVipDB(String imagePath, int vipID, Bitmap sourceBitmapFace) {
      this.imagePath = imagePath;
      this.vipID = vipID;
      this.idxInFaceDB = vipID;
      this.sourceBitmapFace = sourceBitmapFace;
   }
}

/*
 * Serializable result of a face search: the matched user id and its score, plus an optional search
 * time, priority, name, searched-face count and similarity text. Each constructor sets userID and
 * score and some of the other fields. Fields a constructor leaves out keep Java defaults of 0 or
 * null, and no constructor sets mFaceRect.
 */
package com.brivilin.facesdk;

import java.io.Serializable;

public class mipsSearchResult implements Serializable {
   public String similaritySet;
   public int serchFaceCount;
   public String mFaceRect;
   public float score;
   public int userID;
   public String name;
   public long mVipSearchTimeDebug;
   public int priority;

   public mipsSearchResult(int userID, float score) {
      this.userID = userID;
      this.score = score;
   }

   public mipsSearchResult(int userID, float score, long mVipSearchTimeDebug) {
      this.userID = userID;
      this.score = score;
      this.mVipSearchTimeDebug = mVipSearchTimeDebug;
   }

   public mipsSearchResult(int userID, float score, long mVipSearchTimeDebug, int priority) {
      this.userID = userID;
      this.score = score;
      this.mVipSearchTimeDebug = mVipSearchTimeDebug;
      this.priority = priority;
   }

   /**
    * Only this constructor fills serchFaceCount and similaritySet.
    */
   public mipsSearchResult(int userID, float score, long mVipSearchTimeDebug, String name, int serchFaceCount, String similaritySet) {
      this.userID = userID;
      this.score = score;
      this.mVipSearchTimeDebug = mVipSearchTimeDebug;
      this.name = name;
      this.serchFaceCount = serchFaceCount;
      this.similaritySet = similaritySet;
   }

   public mipsSearchResult(int userID, float score, long mVipSearchTimeDebug, String name) {
      this.userID = userID;
      this.score = score;
      this.mVipSearchTimeDebug = mVipSearchTimeDebug;
      this.name = name;
   }
}

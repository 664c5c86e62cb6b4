/*
 * Pairs a matched user ID with its score; mFaceRect stays null unless assigned.
 */
package com.brivilin.facesdk;

import java.io.Serializable;

public class SearchResult implements Serializable{

	public int userID;
	public float score;
	public String mFaceRect;
	
	public SearchResult(int userID,float score) {
		super();
		this.userID = userID;
		this.score = score;
	}
	
}

package com.example.sief.pa;

import android.graphics.Bitmap;

/**
 * One user on the network: the id, name and photo it announces, and the zyre peer it runs on.
 */
public class SPUserInfo {

	private String userID;      //用户ID
	private String userName;    //用户名
	/**
	 * The zyre node's own uuid, apart from userID; the tests whisper to this value.
	 */
	private String userPeer;    //zyre节点的uuid
	private Bitmap userPhoto;   //头像

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPeer() {
		return userPeer;
	}

	public void setUserPeer(String userPeer) {
		this.userPeer = userPeer;
	}

	public Bitmap getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(Bitmap userPhoto) {
		this.userPhoto = userPhoto;
	}
}

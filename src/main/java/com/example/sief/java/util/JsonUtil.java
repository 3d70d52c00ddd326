/*
 * Converts between JSON text and SPTransTask or SPUserInfo objects for peer messages. The integer
 * "cmd" field selects the message kind: 2 is a file offer, 4 a sender operation, 5 a receiver
 * operation and 6 a progress report. Bitmaps travel as Base64-encoded PNG. The package methods and
 * their matching parse cases use the same keys. Failures are caught and printed rather than
 * thrown, so callers get null or a partly filled object.
 */
package com.example.sief.java.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SPUserInfo;
import com.example.sief.pa.SharpenIEF;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * Taken once from the singleton when this helper is built; packageFileTask reads the local
	 * user's ID from it.
	 */
	SharpenIEF ief =SharpenIEF.getInstance();

	/**
	 * Returns a task only for cmd 2, 4, 5 and 6; cmd 0, 1, 3 or any other value falls out of the
	 * switch and returns null.
	 */
	public SPTransTask analysisJson(String message_body) {
		JSONObject json;
		try {
			json = new JSONObject(message_body);
			SPTransTask task = new SPTransTask();
			int cmd = json.getInt("cmd");
			switch (cmd) {
			case 0:
				System.out.println("普通文本信息");
				break;
			case 1:
				System.out.println("USERINFO");
				break;
			case 2:
				try {
					task.setFileName(json.getString("fileName"));
					task.setFileTotalSize(json.getLong("fileSize"));
					// Incoming offers always start with status 0 and type 1, whatever the sender
					// had.
					task.setTaskStatu(0);
					task.setTaskTag(json.getString("taskTag"));
					task.setTaskType(1);
					task.setFileUrl( json.getString("URL"));
					// The thumbnail is Base64 text of PNG bytes; decodeByteArray yields null when
					// the bytes are not a decodable image.
					byte[] decode = Base64.decode(json.getString("fileThumnail"), Base64.DEFAULT);
					Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
					task.setFileThumnail(decodeByteArray);
					return task;
				} catch (Exception e) {
					e.printStackTrace();
					return task;
				}
			case 3:
				System.out.println("接收文件信息");
				break;
			case 4:
				// Cases 4 and 5 share one layout: the "operate" code is stored as the task status,
				// and the peer UID is wrapped in an SPUserInfo.
				SPUserInfo info = new SPUserInfo();
				task.setTaskTag(json.getString("taskTag"));
				task.setTaskStatu(json.getInt("operate"));
				info.setUserID(json.getString("UID"));
				task.setMatchUserInfo(info);
				System.out.println("发送方操作文件");
			   return task;
			case 5:
				SPUserInfo info1 = new SPUserInfo();
				task.setTaskTag(json.getString("taskTag"));
				task.setTaskStatu(json.getInt("operate"));
				info1.setUserID(json.getString("UID"));
				task.setMatchUserInfo(info1);
				System.out.println("接收方操作文件");
			   return task;
			case 6:
				task.setFileCurrentSize(json.getLong("fileCurrentSize"));
				task.setTaskStatu(json.getInt("taskStatu"));
				task.setFileTransSpeed(json.getInt("fileSpeed"));
				task.setTaskTag(json.getString("taskTag"));
				// "transProgress" is optional; when it is absent, progress defaults to "0" instead
				// of failing the whole message.
				try{
					task.setTransProgress(json.getString("transProgress"));
				}catch (Exception e) {
					task.setTransProgress("0");
				}
				
				System.out.println("接收方返回文件信息");
			    return task;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("JSON", "解析出错了");
		}
		return null;
	}
		/**
		 * Reads a peer's "userInfo" header. On a JSONException it returns the object with the
		 * fields set up to the failing key. Only JSONException is caught, so other runtime errors
		 * from decoding reach the caller.
		 */
		public SPUserInfo analysisUserInfoJson(String header){
			SPUserInfo info = new SPUserInfo();
			JSONObject json;
			try {
				json = new JSONObject(header);
				info.setUserID(json.getString("userID"));
				info.setUserName(json.getString("userName"));
				info.setUserPeer(json.getString("userPeer"));
				byte[] decode = Base64.decode(json.getString("userPhoto"), Base64.DEFAULT);
				Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
				info.setUserPhoto(decodeByteArray);
		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return info;		
		}

	/**
	 * Inverse of analysisUserInfoJson, with the same keys. PNG is lossless, so the quality
	 * argument of 100 has no effect. Returns null on a JSONException; a null photo throws, and
	 * that exception is not caught.
	 */
	public String packageUserInfo(SPUserInfo info){
		String header=null;
		JSONObject json = new JSONObject();
		try {
			json.put("userName", info.getUserName());
			json.put("userID",  info.getUserID());
			json.put("userPeer", info.getUserPeer());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			info.getUserPhoto().compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] image = baos.toByteArray();
			String encode = Base64.encodeToString(image, Base64.DEFAULT);
			json.put("userPhoto", encode);
			header = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return header;
	}
	
	/**
	 * Builds the cmd 2 offer that analysisJson case 2 reads, adding the local user's UID. The
	 * result string is assigned before the log line, so a failure while logging still returns the
	 * JSON.
	 */
	public String packageFileTask(SPTransTask task){
		String fileTaskJson = null;
		JSONObject json = new JSONObject();
		try {
			json.put("cmd", 2);
		    json.put("fileName", task.getFileName());
		    json.put("fileSize", task.getFileTotalSize());
		    json.put("taskTag", task.getTaskTag());
		    json.put("URL", task.getFileUrl());
		    json.put("UID", ief.userInfo.getUserID());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			task.getFileThumnail().compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] image = baos.toByteArray();
			String encode = Base64.encodeToString(image, Base64.DEFAULT);
			json.put("fileThumnail", encode);
		    fileTaskJson = json.toString();
			org.wlf.filedownloader.base.Log.d("测试json数据", "测试json数据"+task.getMatchUserInfo().getUserID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileTaskJson;
	}
	/**
	 * Builds the cmd 6 progress report, using exactly the fields that analysisJson case 6 reads
	 * back.
	 */
	public String packageFileInfoState(SPTransTask task) {
		String state = null;
		JSONObject json = new JSONObject();
		try {
			json.put("cmd", 6);
		    json.put("taskTag",  task.getTaskTag());
		    json.put("fileSpeed", task.getFileTransSpeed());
		    json.put("fileCurrentSize", task.getFileCurrentSize());
		    json.put("taskStatu", task.getTaskStatu());
		    json.put("transProgress", task.getTransProgress());
			state = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
	/**
	 * Builds a cmd 5 message; its layout is the same as packageSendFileState, and only cmd tells
	 * the peer which side performed the operation.
	 */
	public String packageReceiveFileState(String uid,String taskTag,int operate){
		String state=null;
		JSONObject json = new JSONObject();
		try {
			json.put("cmd",5);
			json.put("taskTag", taskTag);
			json.put("operate",operate);
			json.put("UID", uid);
			state= json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
	public String packageSendFileState(String uid, String taskTag, int operate) {
		String state=null;
		JSONObject json = new JSONObject();
		try {
			json.put("cmd",4);
			json.put("taskTag", taskTag);
			json.put("operate",operate);
			json.put("UID", uid);
			state= json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
}

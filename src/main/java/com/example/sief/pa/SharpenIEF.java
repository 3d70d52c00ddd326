/*
 * Single shared entry point for finding peers and moving files between them. It loads the native
 * messaging libraries, keeps the local user, and forwards send and receive requests to four static
 * helper objects. The helpers are built on the first getInstance call. init must run before
 * stateHandler gets messages, because its broadcasts use mContext. The peer list and file maps are
 * cached in public fields that stateHandler and the getters replace with the helpers' current
 * data.
 */
package com.example.sief.pa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.example.sief.java.util.BroadCastUtil;
import com.example.sief.java.util.JsonUtil;
import com.example.sief.java.util.MessageUtils;
import com.example.sief.java.util.ReceiveFileUtil;
import com.example.sief.java.util.SendFileUtil;
import com.example.sief.java.util.ShellUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharpenIEF {

	private static SharpenIEF instance = null;
	public Context mContext = null;

	public List<SPUserInfo> receiveList = new ArrayList<SPUserInfo>();// 用于存储接收列表的信息
	public Map<String, SPTransTask> receiveFileInfoMap = new ConcurrentHashMap<String, SPTransTask>();
	public Map<String, SPTransTask> sendFileInfoMap = new ConcurrentHashMap<String, SPTransTask>();

	/**
	 * Builds the instance and all four helpers only on the first call; until then the helper
	 * fields are null and every forwarding method would fail.
	 */
	public static SharpenIEF getInstance() {
		if (instance == null) {
			instance = new SharpenIEF();
			jsonUtil = new JsonUtil();
			messageUtils = new MessageUtils();
			sendFileUtil = new SendFileUtil();
			receiveFileUtil = new ReceiveFileUtil();
		}
		return instance;
	}

	public static JsonUtil jsonUtil = null; // JSON数据转换工具类
	public static MessageUtils messageUtils = null; // 消息工具类
	public static SendFileUtil sendFileUtil = null; // 发送文件的工具类
	public static ReceiveFileUtil receiveFileUtil = null; // 接收文件的工具类

	/**
	 * Stores the context used for broadcasts and receiving, loads each base library before the JNI
	 * binding that links to it, then runs shell kill commands on the process IDs printed by the
	 * backquoted programs.
	 */
	public void init(Context context) {
		mContext = context;

		// 加载本地库
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("sodium");
		System.loadLibrary("zmq");
		System.loadLibrary("czmq");
		System.loadLibrary("czmqjni");
		System.loadLibrary("zyre");
		System.loadLibrary("zyrejni");

		// kill进程
		ShellUtils
				.execCommand(
						"kill `/data/data/com.example.sief/lib/libpause.so /data/data/com.example.sief/lib/libsend.so`",
						false, true);

		ShellUtils
				.execCommand(
						"kill `/data/data/com.example.sief/lib/libpause.so /data/data/com.example.sief/lib/libsend.so`",
						false, true);
		ShellUtils
				.execCommand(
						"kill `/data/data/com.example.sief/lib/libpause.so /data/data/com.example.sief/lib/libspget.so`",
						false, true);

	}

	/**
	 * Builds the local user record at once, then waits for peers on a background thread;
	 * userInfolist keeps its old value, possibly null, until recvShout returns.
	 */
	public void initInformation(final String name, final String UID,
			Bitmap photo) {
		// 设置本机的个人身份属性值
		userInfo = new SPUserInfo();
		userInfo.setUserID(UID);
		userInfo.setUserName(name);
		userInfo.setUserPhoto(photo);

		Thread cmdThread = new Thread(new Runnable() {
			@Override
			public void run() {
				userInfolist = messageUtils.recvShout(name, userInfo);
			}
		});

		cmdThread.start();
	}

	/**
	 * Created with the instance, so it binds to the Looper of the thread that first calls
	 * getInstance. Each case refreshes a cache from messageUtils before broadcasting, so receivers
	 * that read it see the new data.
	 */
	public Handler stateHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			Intent i;
			switch (msg.what) {
			// 1为用户上线，2为用户下线，3为文件信息更新
			case 1:
				userInfolist = messageUtils.getOthersUser();

				i = new Intent(BroadCastUtil.ACTION_DEVICE_ACCESS);
				mContext.getApplicationContext().sendBroadcast(i);
				break;

			case 2:
				userInfolist = messageUtils.getOthersUser();

				i = new Intent(BroadCastUtil.ACTION_DEVICE_EXIT);
				mContext.getApplicationContext().sendBroadcast(i);
				break;

			case 3:
				receiveFileInfoMap = messageUtils.getFileInfoMap();
				i = new Intent(BroadCastUtil.ACTION_FILE_INFO);
				mContext.getApplicationContext().sendBroadcast(i);
				break;

			}

		}
	};

	public MessageUtils getMessageUtils() {
		return messageUtils;
	}

	public JsonUtil getJsonUtils() {
		return jsonUtil;
	}

	public SendFileUtil getSendUtil() {
		return sendFileUtil;
	}

	public ReceiveFileUtil getReceiveFileUtil() {
		return receiveFileUtil;
	}

	public void reStart() {

	}

	// 用于存储用户信息数组
	public List<SPUserInfo> userInfolist;

	public SPUserInfo userInfo;

	/**
	 * Replaces whatever list the background thread or stateHandler stored.
	 */
	public List<SPUserInfo> getAllUserInfoArray() {
		userInfolist = messageUtils.getOthersUser();
		return userInfolist;
	}

	// 停止扫描
	public void stopScanOthers() {
		// Covers stopping before any peer list was fetched.
		if (userInfolist != null) {
			userInfolist.clear();// 清空列表
		}
		messageUtils.stop();
	}

	// 获取接收文件信息表
	public Map<String, SPTransTask> getReceiveFileInfoMap() {
		return receiveFileInfoMap;
	}

	/**
	 * Replaces the cache with the send helper's map on every call, unlike getReceiveFileInfoMap.
	 */
	public Map<String, SPTransTask> getSendFileInfoMap() {
		sendFileInfoMap = sendFileUtil.getAllSendFileInfoMap();
		return sendFileInfoMap;
	}

	public void initSendFile(List<SPUserInfo> userInfoList,
			List<String> fileList, final String workDir) {
		sendFileUtil.initSendFile(userInfoList, fileList,
				workDir);
	}

	// 设置发送计划类
	public void setFileSendPlan(SendFileUtil.FileSendPlan plan) {
		sendFileUtil.setFileSendPlan(plan);

	}

	/**
	 * Empties both caches and the maps held by three helpers.
	 */
	public void clearFileInfoList() {
		receiveFileInfoMap.clear();
		sendFileInfoMap.clear();
		sendFileUtil.clearMap();
		messageUtils.clearFileInfoMap();
		receiveFileUtil.clearReceiveFileInfoMap();

	}

	/**
	 * 开始接收文件，接收文件存储在SDCard上
	 */
	public void startReceiveFile(String taskTag, Map<String, SPTransTask> map) {
		// Re-initialises the receive helper with fixed settings on every start; mContext must
		// already be set by init.
		receiveFileUtil.initReceiveFile(mContext,
				"/mnt/sdcard/spfile", 5, 3, true, 20000);
		receiveFileUtil.startReceiveFile(taskTag, map);
	}

	// 实时更新接收列表的文件传输进度
	public Map<String, SPTransTask> getRealTimeReceiveFileInfoMap() {

		// Takes the receive helper's map in place of the one last delivered by message case 3,
		// unless the helper's map is empty.
		Map<String, SPTransTask> realTimeMap = receiveFileUtil.getAllFileInfoMap();
		if (realTimeMap.size() != 0) {
			receiveFileInfoMap = realTimeMap;
		}

		return receiveFileInfoMap;
	}

	// 接收文件暂停

	public void pauseReceiveFile(String taskTag) {
		receiveFileUtil.pauseFile(taskTag);

	}

	// 接收文件取消
	public void cancelReceiveFile(String taskTag) {
		receiveFileUtil.cancelFile(taskTag);
	}

	// 接收文件继续传输
	public void continueReceiveFile(String taskTag) {
		receiveFileUtil.continueFile(taskTag);
	}

	// 发送文件暂停
	public void pauseSendFile(String taskTag) {
		sendFileUtil.pauseFile(taskTag);
	}

	// 发送文件取消
	public void cancelSendFile(String taskTag) {
		sendFileUtil.cancelFile(taskTag);
	}

	// 发送文件继续传输
	public void continueSendFile(String taskTag) {

		sendFileUtil.continueFile(taskTag);
	}

	// 设置发送文件传输信息表
	public void setSendFileInfoMap(Map<String, SPTransTask> map) {
		// sendFileInfoMap here changes only at the next getSendFileInfoMap call.
		sendFileUtil.setFileInfoMap(map);

	}
}

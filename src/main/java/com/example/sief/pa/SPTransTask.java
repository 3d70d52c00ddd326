/*
 * Holds the state of one file transfer: its tag, type, name, thumbnail, extension, save path, byte
 * counts, speed, status, progress, peer user and download address. A task is filled either by the
 * full constructor or by the empty one plus setters. Progress is worked out from the byte counts
 * rather than read from the stored progress value.
 */
package com.example.sief.pa;

import android.graphics.Bitmap;

public class SPTransTask {
	
	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	/**
	 * Parses progress from a decimal string with Integer.valueOf, so a null or non-numeric string
	 * throws NumberFormatException; for example, "42" stores 42.
	 */
	public SPTransTask(String fileName, String taskTag, int taskType, Bitmap fileThumnail,
			String fileType, String fileSavePath, long fileTotalSize,
			long fileCurrentSize, float fileTransSpeed, int taskStatu,
			String transProgress, SPUserInfo matchUserInfo,String url) {
		super();
		this.fileName = fileName;
		this.taskTag = taskTag;
		this.taskType = taskType;
		this.fileThumnail = fileThumnail;
		this.fileType = fileType;
		this.fileSavePath = fileSavePath;
		this.fileTotalSize = fileTotalSize;
		this.fileCurrentSize = fileCurrentSize;
		this.fileTransSpeed = fileTransSpeed;
		this.taskStatu = taskStatu;
		this.transProgress = Integer.valueOf(transProgress);
		this.matchUserInfo = matchUserInfo;
		this.fileUrl = url;
	}

	/**
	 * Set from the constructor's last argument or through setFileUrl.
	 */
	private String fileUrl;     //下载地址


	public SPTransTask(){}

	private String taskTag;     //此次任务的唯一标记
	
	private int taskType;       //任务类型
	private String fileName;    //文件名称
	private Bitmap fileThumnail;   //文件缩略图
	private String fileType;    //文件的后缀名

	private String fileSavePath;   //文件下载后的保存路径
	private long fileTotalSize;    //文件的大小
	private long fileCurrentSize;  //已经传输的大小
	private float fileTransSpeed;  //文件传输的速度

	private int taskStatu; 		//文件传输的状态
	/**
	 * Written only by the constructor and setters and shown by toString; getTransProgress computes
	 * its own value from the sizes instead.
	 */
	private int transProgress;	//当前传输的进度
	private SPUserInfo matchUserInfo;  //接收文件或发送文件作为匹配项的用户信息
	
	
	
	public String getTaskTag() {
		return taskTag;
	}
	public void setTaskTag(String taskTag) {
		this.taskTag = taskTag;
	}
	public int getTaskType() {
		return taskType;
	}
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Bitmap getFileThumnail() {
		return fileThumnail;
	}
	public void setFileThumnail(Bitmap fileThumnail) {
		this.fileThumnail = fileThumnail;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileSavePath() {
		return fileSavePath;
	}
	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}
	public long getFileTotalSize() {
		return fileTotalSize;
	}
	public void setFileTotalSize(long fileTotalSize) {
		this.fileTotalSize = fileTotalSize;
	}
	public long getFileCurrentSize() {
		return fileCurrentSize;
	}
	public void setFileCurrentSize(long fileCurrentSize) {
		this.fileCurrentSize = fileCurrentSize;
	}
	public float getFileTransSpeed() {
		return fileTransSpeed;
	}
	public void setFileTransSpeed(float fileTransSpeed) {
		this.fileTransSpeed = fileTransSpeed;
	}
	public int getTaskStatu() {
		return taskStatu;
	}
	public void setTaskStatu(int taskStatu) {
		this.taskStatu = taskStatu;
	}
	// 由已传输大小和文件总大小计算进度（0-100）; 0 while the total size is unknown (zero)
	public int getTransProgress() {
		if (fileTotalSize == 0) {
			return 0;
		}
		// The 0.5 is added and the result truncated: 50 of 200 bytes gives 50.5/200 = 0.2525,
		// reported as 25, and 200 of 200 gives 100.25, reported as 100.
		float progress=(fileCurrentSize+0.5F)/fileTotalSize;
		return (int)(100.0F*progress);
	}
	/**
	 * Same parsing rule as the constructor: a non-numeric string throws and the old value stays.
	 */
	public void setTransProgress(String transProgress) {
		this.transProgress = Integer.valueOf(transProgress);
	}
	public void setTransProgress(int transProgress) {
		this.transProgress = transProgress;
	}
	public SPUserInfo getMatchUserInfo() {
		return matchUserInfo;
	}
	public void setMatchUserInfo(SPUserInfo matchUserInfo) {
		this.matchUserInfo = matchUserInfo;
	}
	@Override

	public String toString() {
		// Bitmap and SPUserInfo print through their own toString, and null fields print as "null".
		return "SPTransTask [taskTag=" + taskTag + ", taskType=" + taskType
				+ ", fileName=" + fileName + ", fileThumnail=" + fileThumnail
				+ ", fileType=" + fileType + ", fileSavePath=" + fileSavePath
				+ ", fileTotalSize=" + fileTotalSize + ", fileCurrentSize="
				+ fileCurrentSize + ", fileTransSpeed=" + fileTransSpeed
				+ ", taskStatu=" + taskStatu + ", transProgress="
				+ transProgress + ", matchUserInfo=" + matchUserInfo
				+ ", fileUrl=" + fileUrl + "]";
	}

}

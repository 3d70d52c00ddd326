/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: the state of one download, kept up to date by FileDownloader. */
package org.wlf.filedownloader;

import java.io.File;

public class DownloadFileInfo {
	final String url;
	final String dir;
	final String tempFilePath;
	volatile String fileName;
	volatile long fileSize = -1;
	volatile long downloadedSize;
	volatile boolean completed;

	DownloadFileInfo(String url, String dir, String fileName) {
		this.url = url;
		this.dir = dir;
		this.fileName = fileName;
		this.tempFilePath = new File(dir, fileName + ".temp").getPath();
	}

	public String getUrl() {
		return url;
	}

	/** The name of the finished file in the download folder (follows rename). */
	public String getFileName() {
		return fileName;
	}

	/** -1 while the size is not known (before Prepared, or no Content-Length until completed). */
	public int getFileSize() {
		return (int) fileSize;
	}

	public long getFileSizeLong() {
		return fileSize;
	}

	public long getDownloadedSizeLong() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}
}

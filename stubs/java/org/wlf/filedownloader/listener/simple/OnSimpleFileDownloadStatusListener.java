/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: a status listener with every callback empty. */
package org.wlf.filedownloader.listener.simple;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

public class OnSimpleFileDownloadStatusListener implements OnFileDownloadStatusListener {
	public void onFileDownloadStatusWaiting(DownloadFileInfo info) {}
	public void onFileDownloadStatusPreparing(DownloadFileInfo info) {}
	public void onFileDownloadStatusPrepared(DownloadFileInfo info) {}
	public void onFileDownloadStatusDownloading(DownloadFileInfo info, float downloadSpeed, long remainingTime) {}
	public void onFileDownloadStatusPaused(DownloadFileInfo info) {}
	public void onFileDownloadStatusCompleted(DownloadFileInfo info) {}
	public void onFileDownloadStatusRetrying(DownloadFileInfo info, int retryTimes) {}
	public void onFileDownloadStatusFailed(String url, DownloadFileInfo info, FileDownloadStatusFailReason failReason) {}
}

/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: download status callbacks, all called on the main thread. */
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnFileDownloadStatusListener {
	void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo);

	void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo);

	void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo);

	/** downloadSpeed in KB/s, remainingTime in seconds (-1 if unknown). */
	void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime);

	void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo);

	void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo);

	/** retryTimes counts the tries: 1, 2, ... */
	void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes);

	void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason);

	class FileDownloadStatusFailReason extends Exception {
		public static final String TYPE_URL_ILLEGAL = "TYPE_URL_ILLEGAL";
		public static final String TYPE_STORAGE_SPACE_IS_FULL = "TYPE_STORAGE_SPACE_IS_FULL";
		public static final String TYPE_NETWORK_DENIED = "TYPE_NETWORK_DENIED";
		public static final String TYPE_NETWORK_TIMEOUT = "TYPE_NETWORK_TIMEOUT";

		private final String url;
		private final String type;

		/** The message is never null: it falls back to the cause, then to the type. */
		public FileDownloadStatusFailReason(String url, String type, String message, Throwable cause) {
			super(message != null ? message : cause != null ? cause.toString() : type, cause);
			this.url = url;
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public String getType() {
			return type;
		}
	}
}

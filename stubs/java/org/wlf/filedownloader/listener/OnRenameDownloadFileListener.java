/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: callbacks of FileDownloader.rename(), called synchronously on the calling thread. */
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnRenameDownloadFileListener {
	void onRenameDownloadFilePrepared(DownloadFileInfo downloadFileInfo);

	void onRenameDownloadFileSuccess(DownloadFileInfo downloadFileInfo);

	void onRenameDownloadFileFailed(DownloadFileInfo downloadFileInfo, RenameDownloadFileFailReason failReason);

	class RenameDownloadFileFailReason extends Exception {
		public RenameDownloadFileFailReason(String message) {
			super(message);
		}
	}
}

/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: callbacks of FileDownloader.delete(), called synchronously on the calling thread. */
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnDeleteDownloadFileListener {
	void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo);

	void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo);

	void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason);

	class DeleteDownloadFileFailReason extends Exception {
		public DeleteDownloadFileFailReason(String message) {
			super(message);
		}
	}
}

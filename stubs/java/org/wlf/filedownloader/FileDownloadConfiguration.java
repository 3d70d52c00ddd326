/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: the settings FileDownloader.init() takes. */
package org.wlf.filedownloader;

import android.content.Context;

public class FileDownloadConfiguration {
	final String downloadDir;
	final int taskSize;
	final int retryTimes;
	final boolean debug;
	final int connectTimeout;

	private FileDownloadConfiguration(Builder b) {
		downloadDir = b.dir != null ? b.dir : b.context.getFilesDir().getAbsolutePath();
		taskSize = b.taskSize;
		retryTimes = b.retryTimes;
		debug = b.debug;
		connectTimeout = b.connectTimeout;
	}

	public static class Builder {
		private final Context context;
		private String dir;
		private int taskSize = 2;
		private int retryTimes = 0;
		private boolean debug;
		private int connectTimeout = 15000;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder configFileDownloadDir(String dir) {
			this.dir = dir;
			return this;
		}

		/** At least 1. */
		public Builder configDownloadTaskSize(int taskSize) {
			this.taskSize = Math.max(1, taskSize);
			return this;
		}

		public Builder configRetryDownloadTimes(int retryTimes) {
			this.retryTimes = Math.max(0, retryTimes);
			return this;
		}

		public Builder configDebugMode(boolean debug) {
			this.debug = debug;
			return this;
		}

		/** In milliseconds, used for connect and read; 0 or less keeps the default 15000. */
		public Builder configConnectTimeout(int millis) {
			if (millis > 0) {
				this.connectTimeout = millis;
			}
			return this;
		}

		public FileDownloadConfiguration build() {
			return new FileDownloadConfiguration(this);
		}
	}
}

/*
 * Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here:
 * downloads by HTTP with HttpURLConnection into <dir>/<last URL path segment>.temp, renamed to
 * <dir>/<segment> when complete. Status callbacks are posted to the main thread, in order.
 */
package org.wlf.filedownloader;

import static org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason.*;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.wlf.filedownloader.base.Log;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;
import org.wlf.filedownloader.listener.OnRenameDownloadFileListener;

public final class FileDownloader {
	private static final int WAITING = 0, PREPARING = 1, PREPARED = 2, DOWNLOADING = 3, PAUSED = 4, COMPLETED = 5, RETRYING = 6, FAILED = 7;
	private static final Object LOCK = new Object();
	private static final CopyOnWriteArrayList<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<>();
	// Guarded by LOCK: known downloads; tasks waiting or running (until their worker ends); the waiting queue.
	private static final Map<String, DownloadFileInfo> infos = new HashMap<>();
	private static final Map<String, Task> tasks = new HashMap<>();
	private static final LinkedList<Task> queue = new LinkedList<>();
	private static int running;
	private static volatile FileDownloadConfiguration config;

	/** May be called again: only replaces the configuration. */
	public static void init(FileDownloadConfiguration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("no configuration");
		}
		synchronized (LOCK) {
			config = configuration;
			schedule();
		}
	}

	public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
		listeners.remove(listener);
	}

	public static void start(String url) {
		if (config == null) {
			throw new IllegalStateException("FileDownloader.init() was not called");
		}
		if (!isHttp(url)) {
			post(FAILED, blank(url), 0, 0, 0, new FileDownloadStatusFailReason(url, TYPE_URL_ILLEGAL, "not an http(s) url: " + url, null));
			return;
		}
		synchronized (LOCK) {
			startLocked(url);
		}
	}

	public static void pause(String url) {
		synchronized (LOCK) {
			Task t = tasks.get(url);
			if (t == null) {
				return;
			}
			t.resume = false;
			if (queue.remove(t)) {
				tasks.remove(url);
				post(PAUSED, t.info, 0, 0, 0, null);
			} else {
				t.stop(); // its worker reports Paused once stopped
			}
		}
	}

	/** Calls the listener synchronously. */
	public static void delete(String url, boolean deleteDownloadedFile, OnDeleteDownloadFileListener listener) {
		DownloadFileInfo info;
		synchronized (LOCK) {
			info = infos.remove(url);
			Task t = tasks.get(url);
			if (info != null && t != null) {
				t.deleted = true;
				t.deleteFiles = deleteDownloadedFile;
				t.resume = false;
				if (queue.remove(t)) {
					tasks.remove(url);
				} else {
					t.stop();
				}
			}
			if (info != null && deleteDownloadedFile) {
				deleteFiles(info);
			}
		}
		if (listener != null && info == null) {
			listener.onDeleteDownloadFileFailed(blank(url), new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("unknown url: " + url));
		} else if (listener != null) {
			listener.onDeleteDownloadFilePrepared(info);
			listener.onDeleteDownloadFileSuccess(info);
		}
	}

	/** Renames a completed file in its folder, appending the old suffix unless includedSuffix. Calls the listener synchronously. */
	public static void rename(String url, String newFileName, boolean includedSuffix, OnRenameDownloadFileListener listener) {
		DownloadFileInfo info;
		String error = null;
		synchronized (LOCK) {
			info = infos.get(url);
			if (info == null) {
				if (listener != null) {
					listener.onRenameDownloadFileFailed(blank(url), new OnRenameDownloadFileListener.RenameDownloadFileFailReason("unknown url: " + url));
				}
				return;
			} else if (!info.completed) {
				error = "download not completed: " + url;
			} else if (newFileName == null || newFileName.isEmpty()) {
				error = "no file name";
			} else {
				String old = info.fileName;
				String name = includedSuffix || old.lastIndexOf('.') < 0 ? newFileName : newFileName + old.substring(old.lastIndexOf('.'));
				if (name.equals(old) || new File(info.dir, old).renameTo(new File(info.dir, name))) {
					info.fileName = name;
				} else {
					error = "cannot rename " + old + " to " + name + " in " + info.dir;
				}
			}
		}
		if (listener == null) {
			return;
		}
		listener.onRenameDownloadFilePrepared(info);
		if (error == null) {
			listener.onRenameDownloadFileSuccess(info);
		} else {
			listener.onRenameDownloadFileFailed(info, new OnRenameDownloadFileListener.RenameDownloadFileFailReason(error));
		}
	}

	private static void startLocked(String url) {
		Task t = tasks.get(url);
		if (t != null) {
			if (t.stopped) {
				t.resume = true; // still stopping after pause or delete: start again once stopped
			}
			return;
		}
		// Download records live only in this in-memory map, so they are lost when the process
		// ends, unlike FileDownloader, which keeps them in a database.
		DownloadFileInfo info = infos.get(url);
		if (info == null || info.completed) {
			info = blank(url);
			infos.put(url, info);
		}
		info.downloadedSize = new File(info.tempFilePath).length();
		t = new Task(info);
		tasks.put(url, t);
		queue.add(t);
		post(WAITING, info, 0, 0, 0, null);
		schedule();
	}

	private static void schedule() {
		while (running < config.taskSize && !queue.isEmpty()) {
			running++;
			new Thread(queue.poll(), "FileDownloader").start();
		}
	}

	private static void deleteFiles(DownloadFileInfo info) {
		new File(info.tempFilePath).delete();
		if (info.completed) {
			new File(info.dir, info.fileName).delete();
		}
	}

	private static boolean isHttp(String url) {
		try {
			URL u = new URL(url);
			return u.getProtocol().matches("(?i)https?") && !u.getHost().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/** The URL with what may not stand raw in a request percent-encoded as UTF-8; its % escapes kept. */
	private static String requestUrl(String url) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			encoded.append(b > ' ' && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
		}
		return encoded.toString();
	}

	/** A new record, named after the URL's last path segment, in the configured folder. */
	private static DownloadFileInfo blank(String url) {
		String name = url == null ? "" : url;
		try {
			name = new URL(url).getPath();
		} catch (Exception e) {
			// keep the raw text
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		try {
			name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			// keep it undecoded
		}
		name = name.replace('/', '_').replace('\\', '_');
		if (name.matches("\\.{0,2}")) {
			name = "download_" + Integer.toHexString(String.valueOf(url).hashCode());
		}
		return new DownloadFileInfo(url, config != null ? config.downloadDir : ".", name);
	}

	private static void post(int what, DownloadFileInfo info, float speed, long remaining, int retry, FileDownloadStatusFailReason reason) {
		post(null, what, info, speed, remaining, retry, reason);
	}

	/** A callback of this task is dropped when, by its delivery, the task was paused or deleted. */
	private static void post(Task from, int what, DownloadFileInfo info, float speed, long remaining, int retry, FileDownloadStatusFailReason reason) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (from != null && from.stopped) {
				return;
			}
			for (OnFileDownloadStatusListener l : listeners) {
				switch (what) {
				case WAITING: l.onFileDownloadStatusWaiting(info); break;
				case PREPARING: l.onFileDownloadStatusPreparing(info); break;
				case PREPARED: l.onFileDownloadStatusPrepared(info); break;
				case DOWNLOADING: l.onFileDownloadStatusDownloading(info, speed, remaining); break;
				case PAUSED: l.onFileDownloadStatusPaused(info); break;
				case COMPLETED: l.onFileDownloadStatusCompleted(info); break;
				case RETRYING: l.onFileDownloadStatusRetrying(info, retry); break;
				default: l.onFileDownloadStatusFailed(info.url, info, reason); break;
				}
			}
		});
	}

	/** A failure that is not retried. */
	private static final class Fail extends Exception {
		final String type;

		Fail(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	private static final class Task implements Runnable {
		final DownloadFileInfo info;
		volatile boolean stopped, deleted, deleteFiles, resume;
		private volatile HttpURLConnection conn;
		private boolean started; // a response came, so later network failures are retried

		Task(DownloadFileInfo info) {
			this.info = info;
		}

		void stop() {
			stopped = true;
			HttpURLConnection c = conn;
			if (c != null) { // disconnect off the caller's (main) thread; it ends a pending read
				new Thread(c::disconnect).start();
			}
		}

		@Override
		public void run() {
			post(PREPARING, info, 0, 0, 0, null);
			FileDownloadStatusFailReason reason = null;
			int tries = 0;
			while (!stopped && reason == null) {
				try {
					download();
					break;
				} catch (Throwable e) {
					boolean timeout = e instanceof SocketTimeoutException;
					if (stopped) {
						break;
					} else if (e instanceof IOException && (timeout || started) && tries < config.retryTimes) {
						post(this, RETRYING, info, 0, 0, ++tries, null);
						for (int i = 0; i < 10 && !stopped; i++) {
							SystemClock.sleep(100);
						}
					} else {
						reason = new FileDownloadStatusFailReason(info.url,
								e instanceof Fail ? ((Fail) e).type : timeout ? TYPE_NETWORK_TIMEOUT : TYPE_NETWORK_DENIED, e.getMessage(), e);
					}
				}
			}
			synchronized (LOCK) {
				running--;
				if (tasks.get(info.url) == this) {
					tasks.remove(info.url);
				}
				if (deleted) {
					if (deleteFiles) {
						deleteFiles(info);
					}
				} else if (info.completed) {
					post(COMPLETED, info, 0, 0, 0, null);
				} else if (stopped) {
					post(PAUSED, info, 0, 0, 0, null);
				} else {
					if (config.debug) {
						Log.e("FileDownloader", info.url + " failed: " + reason.getType() + " " + reason.getMessage());
					}
					post(FAILED, info, 0, 0, 0, reason);
				}
				if (resume) {
					startLocked(info.url);
				}
				schedule();
			}
		}

		private void download() throws Exception {
			File dir = new File(info.dir);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new Fail(TYPE_NETWORK_DENIED, "cannot create folder " + dir);
			}
			File temp = new File(info.tempFilePath);
			long have = temp.length();
			info.downloadedSize = have;
			if (have > 0 && have == info.fileSize) { // all there already
				complete(temp, dir);
				return;
			}
			HttpURLConnection con = (HttpURLConnection) new URL(requestUrl(info.url)).openConnection();
			conn = con;
			try {
				if (stopped) {
					return;
				}
				con.setConnectTimeout(config.connectTimeout);
				con.setReadTimeout(config.connectTimeout);
				con.setRequestProperty("Accept-Encoding", "identity");
				if (have > 0) {
					con.setRequestProperty("Range", "bytes=" + have + "-");
				}
				int code = con.getResponseCode();
				if (code == 416 && have > 0) { // the temp file does not fit the remote file: start from 0
					temp.delete();
					download();
					return;
				} else if (code == HttpURLConnection.HTTP_OK) {
					have = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					throw new Fail(TYPE_NETWORK_DENIED, "HTTP " + code + " for " + info.url);
				}
				long len = -1;
				try {
					len = Long.parseLong(con.getHeaderField("Content-Length"));
				} catch (Exception e) {
					// unknown length
				}
				long total = len >= 0 ? have + len : -1;
				info.fileSize = total;
				info.downloadedSize = have;
				if (len > 0 && dir.getUsableSpace() < len) {
					throw new Fail(TYPE_STORAGE_SPACE_IS_FULL, "need " + len + " bytes, " + dir.getUsableSpace() + " usable in " + dir);
				}
				started = true;
				post(PREPARED, info, 0, 0, 0, null);
				InputStream in = con.getInputStream();
				RandomAccessFile out = new RandomAccessFile(temp, "rw");
				long lastTime = System.nanoTime(), lastSize = have;
				try {
					out.setLength(have);
					out.seek(have);
					byte[] buf = new byte[8192];
					for (int n; !stopped && (total < 0 || have < total) && (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						info.downloadedSize = have += n;
						if (System.nanoTime() - lastTime >= 150000000L) {
							progress(have - lastSize, lastTime, total);
							lastTime = System.nanoTime();
							lastSize = have;
						}
					}
				} finally {
					out.close();
				}
				if (stopped) {
					return;
				}
				progress(have - lastSize, lastTime, total);
				if (total > 0 && have < total) {
					throw new IOException("connection closed after " + have + " of " + total + " bytes");
				}
				complete(temp, dir);
			} finally {
				con.disconnect();
			}
		}

		private void progress(long bytes, long since, long total) {
			float speed = bytes * 1e9f / Math.max(1, System.nanoTime() - since) / 1024; // KB/s
			post(this, DOWNLOADING, info, speed, total > 0 && speed > 0 ? (long) ((total - info.downloadedSize) / 1024 / speed) : -1, 0, null);
		}

		private void complete(File temp, File dir) throws Fail {
			info.fileSize = info.downloadedSize = temp.length();
			File dest = new File(dir, info.fileName);
			dest.delete();
			if (!temp.renameTo(dest)) {
				throw new Fail(TYPE_NETWORK_DENIED, "cannot rename " + temp + " to " + dest);
			}
			info.completed = true;
		}
	}
}

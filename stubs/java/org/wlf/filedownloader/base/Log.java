/* Stand-in for the FileDownloader library (org.wlf.filedownloader), which no registry serves here: its logger, handing on to android.util.Log. */
package org.wlf.filedownloader.base;

public final class Log {
	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}

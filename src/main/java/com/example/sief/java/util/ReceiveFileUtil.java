/*
 * Drives the receiving side of file transfers through the FileDownloader library and keeps each
 * transfer's state in fileInfoMap, a map from task tag to SPTransTask. initReceiveFile must run
 * first: it sets up the downloader and registers the status listener. The listener's callbacks
 * find the matching task by comparing its file URL with the download's URL, then write status,
 * speed, size and progress into that task. The public methods start, pause, resume or cancel one
 * task by tag. Pause, cancel and getAllFileInfoMap also send a JSON state message to the task's
 * peer through MessageUtils, and clearReceiveFileInfoMap empties the map and unregisters the
 * listener.
 */
package com.example.sief.java.util;

import android.content.Context;
import android.util.Log;

import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SharpenIEF;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRenameDownloadFileListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class ReceiveFileUtil {
	/**
	 * Keys are task tags; the values are shared with the listener callbacks, which run outside
	 * these methods. The initial ConcurrentHashMap lets callbacks iterate while entries are put or
	 * removed without ConcurrentModificationException. startReceiveFile and setReceiveFileInfoMap
	 * replace this reference with the caller's map, so that guarantee then depends on the caller's
	 * map type.
	 */
	public Map<String, SPTransTask> fileInfoMap = new ConcurrentHashMap<String, SPTransTask>();
	MessageUtils messageUtils;
	String path = null;
	// 工具类
	SharpenIEF sharpenIEF = SharpenIEF.getInstance();
	/**
	 * Field initialisers run in declaration order, so sharpenIEF is already set when this line
	 * reads the JSON helper from it.
	 */
	JsonUtil jsonUtil = sharpenIEF.getJsonUtils();

	public ReceiveFileUtil() {
		messageUtils = sharpenIEF.getMessageUtils();
	}

	/**
	 * Must be called before any other method here, because FileDownloader.start, pause, delete and
	 * rename all need the configuration installed by FileDownloader.init. It also registers the
	 * status listener, which clearReceiveFileInfoMap removes again.
	 */
	public void initReceiveFile(Context context, String path,
			int maxDownloadSize, int errorReconnect, boolean showNotification,
			int overtime) {

		FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(
				context);
		// 配置文件下载的路径
		this.path = path;
		builder.configFileDownloadDir(path);

		// 配置最大下载任务数
		builder.configDownloadTaskSize(maxDownloadSize);

		// 配置失败时尝试重试的次数
		builder.configRetryDownloadTimes(errorReconnect);

		// 开启调试模式
		builder.configDebugMode(true);

		// 配置连接网络超时时间
		builder.configConnectTimeout(overtime);
		FileDownloadConfiguration configuration = builder.build();

		// 使用配置文件初始化FileDownloader
		FileDownloader.init(configuration);
		// Without this registration no task in fileInfoMap would ever get status, speed or
		// progress updates.
		FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);
		return;
	}

	/**
	 * Replaces the stored map with the caller's map by reference, so later updates from the
	 * callbacks are visible through the caller's map too. It then starts only the entry whose key
	 * equals taskTag; if no key matches, nothing is started.
	 */
	public void startReceiveFile(String taskTag,
			Map<String, SPTransTask> fileInfoMap) {
		this.fileInfoMap = fileInfoMap;

		try {
			// Each entry is scanned, so a tag that appears once starts exactly one download. An
			// exception here, such as a null task or URL, is printed and stops the scan.
			for (String str : fileInfoMap.keySet()) {
				Log.d("测试URL", "测试URL开始准备");
				if (str.equals(taskTag)) {
					// 取出目标SPTransTask
					SPTransTask spTransTask = fileInfoMap.get(str);
					FileDownloader.start(spTransTask.getFileUrl());
					Log.d("测试URL", "测试URL开始" + spTransTask.getFileUrl());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获得文件列表
	public Map<String, SPTransTask> getAllFileInfoMap() {
		// Sends every task's packaged state to that task's peer, then returns the live map. Any
		// exception is swallowed silently and ends the loop early, so peers after the failing
		// entry get no message.
		String json;
		try {
			for (String s : fileInfoMap.keySet()) {
				SPTransTask spTransTask = fileInfoMap.get(s);
				json = jsonUtil.packageFileInfoState(spTransTask);
				messageUtils.sendMessage(spTransTask.getMatchUserInfo()
						.getUserPeer(), json);
			}
		} catch (Exception e) {

		}
		return fileInfoMap;
	}

	// 暂停当前文件
	public void pauseFile(String taskTag) {
		// Status 2 marks the task as paused. Afterwards the peer receives a receive-file state of
		// 0 together with this user's ID and the task tag. If taskTag has no entry, the null task
		// throws, the exception is printed, and nothing is paused or sent.
		String json;
		try {
			// 文件状态改为暂停
			SPTransTask spTransTask = fileInfoMap.get(taskTag);
			spTransTask.setTaskStatu(2);

			this.fileInfoMap.put(taskTag, spTransTask);
			
			// Logs the status and URL of every task after the change, so the pause can be seen
			// against the others.
			for(String url:this.fileInfoMap.keySet()){
				Log.i("ReceiveFileUtil", "getTaskStatu:"+this.fileInfoMap.get(url).getTaskStatu()+"    url:"+this.fileInfoMap.get(url).getFileUrl());
			}
			// 暂停Task
			FileDownloader.pause(spTransTask.getFileUrl());
			// 发送消息到userpeer
			json = jsonUtil.packageReceiveFileState(sharpenIEF.userInfo
					.getUserID(), spTransTask.getTaskTag(), 0);

			messageUtils.sendMessage(spTransTask.getMatchUserInfo()
					.getUserPeer(), json); 

			Log.i("ReceiveFileUtil", "接收方操作文件成功  暂停成功");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 继续暂停的文件
	public void continueFile(String taskTag) {
		// Unlike pause and cancel, this has no try block. An unknown taskTag gives a null task and
		// a NullPointerException reaches the caller, and no message is sent to the peer. Status 1
		// is the same value the downloading callback sets.
		SPTransTask spTransTask = this.fileInfoMap.get(taskTag);
		Log.i("ReceiveFileUtil_continueFile_data","spTransTask:"+spTransTask);
		Log.d("测试URL", "测试URL继续" + spTransTask.getFileUrl());
		// 任务状态设为开始
		spTransTask.setTaskStatu(1);
		this.fileInfoMap.put(spTransTask.getTaskTag(), spTransTask);
		// 开始
		FileDownloader.start(spTransTask.getFileUrl());
		return;
	}

	// 取消当前文件传送
	public void cancelFile(final String taskTag) {
		// Sets status 3, asks the downloader to delete the download (passing true), and sends the
		// peer a receive-file state of 1. The message goes out straight after the delete request,
		// not after it succeeds. The map entry is removed only in the success callback, so a
		// failed delete leaves the task in the map with status 3.
		String json;
		try {
			final SPTransTask spTransTask = this.fileInfoMap.get(taskTag);
			spTransTask.setTaskStatu(3);
			this.fileInfoMap.put(spTransTask.getTaskTag(), spTransTask);
			FileDownloader.delete(spTransTask.getFileUrl(), true,
					new OnDeleteDownloadFileListener() {

						@Override
						public void onDeleteDownloadFilePrepared(
								DownloadFileInfo downloadFileInfo) {
							Log.d("删除文件", "删除文件准备");
						}

						@Override
						public void onDeleteDownloadFileSuccess(
								DownloadFileInfo downloadFileInfo) {
							Log.d("删除文件", "删除文件成功");
							// 删除fileinfoMap中的条目
							fileInfoMap.remove(spTransTask.getTaskTag());

						}

						@Override
						public void onDeleteDownloadFileFailed(
								DownloadFileInfo downloadFileInfo,
								DeleteDownloadFileFailReason failReason) {
							Log.d("删除文件", "删除文件失败");
						}
					});

			json = jsonUtil.packageReceiveFileState(sharpenIEF.userInfo
					.getUserID(), spTransTask.getTaskTag(), 1);
			messageUtils.sendMessage(spTransTask.getMatchUserInfo()
					.getUserPeer(), json);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return;
	}

	// 清除FIle
	public void clearReceiveFileInfoMap() {
		// The map is cleared in place. If it is a map handed in by startReceiveFile or
		// setReceiveFileInfoMap, the caller's map is emptied as well. After unregistering, no
		// callbacks update tasks until initReceiveFile registers the listener again.
		this.fileInfoMap.clear();
		try {

			FileDownloader
					.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return;
	}

	// 恢复Map
	public void setReceiveFileInfoMap(Map<String, SPTransTask> fileInfoMap) {
		// Replaces the reference without copying. Tasks from the new map are updated by later
		// callbacks as long as their URLs match active downloads.
		this.fileInfoMap = fileInfoMap;
	}

	/**
	 * Every callback that touches a task finds it by equal file URL across the whole map, so two
	 * tasks with the same URL are both updated. The callbacks set these status values: 1 while
	 * downloading, 5 when complete, 6 when failed for one of four known reasons, and speed 0
	 * whenever transfer stops.
	 */
	private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
		@Override
		public void onFileDownloadStatusRetrying(
				final DownloadFileInfo downloadFileInfo, int retryTimes) {
			// The first retry is ignored, and only from the second retry on is the temporary file
			// checked.
			if(retryTimes<=1){
				return;
			}
			Log.i("ReceiveFileUtil", "重试次数 retryTimes："+retryTimes);
			long fileSizeLong = downloadFileInfo.getFileSizeLong();
			final File f = new File(downloadFileInfo.getTempFilePath());
			// If the temporary file already holds every byte, for example 4096 of 4096, the
			// download is treated as finished even though the library is retrying. Any other
			// length leaves the retry to the library.
			long length = f.length();
			// 临时文件已完整时按下载成功处理
			if(length==fileSizeLong){
				Log.i("ReceiveFileUtil", "成功状态更改");
			}else{
				return;
			}
			try {
				for (String str : fileInfoMap.keySet()) {
					// 取出目标SPTransTask
					SPTransTask spTransTask = fileInfoMap.get(str);
					if (spTransTask.getFileUrl().equals(
							downloadFileInfo.getUrl())) {
						// pauseFile stops the retrying download and sends the peer a state of 0
						// while setting status 2; the next line then overwrites that status with
						// 5.
						pauseFile(spTransTask.getTaskTag());
						spTransTask.setTaskStatu(5);
						spTransTask.setFileTransSpeed(0);
						int totalSize = (int) downloadFileInfo
								.getFileSizeLong();
						int fileSize = downloadFileInfo.getFileSize();
						// Both sizes describe the whole file, so progress is normally 100, e.g.
						// 4096*100/4096. The 100L forces long arithmetic so the multiplication
						// cannot overflow int. A file size of 0 throws ArithmeticException, which
						// the surrounding catch prints.
						int progress = (int) (totalSize * 100L / fileSize);
						spTransTask.setTransProgress(progress);
						FileDownloader.rename(downloadFileInfo.getUrl(),
								spTransTask.getFileName(), true,
								new OnRenameDownloadFileListener() {

									@Override
									public void onRenameDownloadFilePrepared(
											DownloadFileInfo downloadFileInfo) {
									}

									@Override
									public void onRenameDownloadFileFailed(
											DownloadFileInfo downloadFileInfo,
											RenameDownloadFileFailReason failReason) {
										Log.d("重命名文件", "重命名失败！");
									}

									@Override
									public void onRenameDownloadFileSuccess(
											DownloadFileInfo downloadFileInfo) {
										Log.d("重命名文件", "重命名成功！");
									}
								});
						spTransTask.setFileCurrentSize(fileSizeLong);
						// The library's recorded downloaded size is also set to the full size,
						// matching the complete temporary file.
						downloadFileInfo.setDownloadedSize(fileSizeLong);
						fileInfoMap.put(str, spTransTask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFileDownloadStatusWaiting(
				DownloadFileInfo downloadFileInfo) {
			// 正在等待下载的回调
			for (String str : fileInfoMap.keySet()) {
				// 取出目标SPTransTask
				SPTransTask spTransTask = fileInfoMap.get(str);
				// Waiting resets speed and shown progress to 0 but keeps the byte count already
				// downloaded, so a resumed download keeps its current size.
				if (spTransTask.getFileUrl().equals(downloadFileInfo.getUrl())) {
					spTransTask.setFileTransSpeed(0);
					spTransTask.setTransProgress(0);
					spTransTask.setFileCurrentSize(downloadFileInfo
							.getDownloadedSizeLong()); 
					fileInfoMap.put(str, spTransTask);
				}
			}
		}

		@Override
		public void onFileDownloadStatusPreparing(
				DownloadFileInfo downloadFileInfo) {
			// 准备下载的回调
		}

		@Override
		public void onFileDownloadStatusPrepared(
				DownloadFileInfo downloadFileInfo) {
			// 已经准备完成的回调
		}

		@Override
		public void onFileDownloadStatusDownloading(
				DownloadFileInfo downloadFileInfo, float downloadSpeed,
				long remainingTime) {
			// 将数据写入SPTransTask
			for (String str : fileInfoMap.keySet()) {
				// 取出目标SPTransTask
				SPTransTask spTransTask = fileInfoMap.get(str);
				if (spTransTask.getFileUrl().equals(
						downloadFileInfo.getUrl())) {

					Log.d("DownloadFIleInfo的name",
							"DownloadFIleInfo的name"
									+ downloadFileInfo.getFileName());
					// Each progress callback sets status 1, which also restores a task that
					// continueFile or a retry had changed.
					spTransTask.setTaskStatu(1);
					spTransTask.setFileCurrentSize(downloadFileInfo
							.getDownloadedSizeLong());
					spTransTask.setFileTransSpeed(downloadSpeed);

					// 计算传送进度
					long downloadsize = downloadFileInfo
							.getDownloadedSizeLong();
					long totalSize = spTransTask.getFileTotalSize();
					// Progress uses the task's own total size, not the downloader's. For example,
					// 512 of 2048 bytes gives 512*100/2048 = 25. A total size of 0 throws
					// ArithmeticException, and this callback has no try block to catch it.
					int progress = (int) (downloadsize * 100L / totalSize);
					Log.d("接收文件的百分比", "接收文件的百分比" + progress + "   totalsize"
							+ downloadsize + "     filesize" + totalSize);
					spTransTask.setTransProgress(progress);

					Log.d("接收的数据已经更新！",
							"接收的数据已经更新！filename"
									+ spTransTask.getFileName() + "   文件状态 +"
									+ spTransTask.getTaskStatu()
									+ "   已经发送的大小"
									+ spTransTask.getFileCurrentSize()
									+ "速度    "
									+ spTransTask.getFileTransSpeed());
					fileInfoMap.put(str, spTransTask);
				}
			}
		}

		@Override
		public void onFileDownloadStatusPaused(
				DownloadFileInfo downloadFileInfo) {
			// 下载被暂停的回调
			for (String str : fileInfoMap.keySet()) {
				// 取出目标SPTransTask
				SPTransTask spTransTask = fileInfoMap.get(str);
				if (spTransTask.getFileUrl().equals(
						downloadFileInfo.getUrl())) {
					spTransTask.setFileTransSpeed(0);
					spTransTask.setFileCurrentSize(downloadFileInfo
							.getDownloadedSizeLong());

					// 记录此刻的进度
					int downloadedSize = (int) downloadFileInfo
							.getDownloadedSizeLong();
					int fileSize = downloadFileInfo.getFileSize();
					// Progress is recorded when the pause happens, e.g. 1000 of 4000 bytes gives
					// 25. Both sizes are cast to int before the long multiplication, and a file
					// size of 0 throws from this callback.
					int progress = (int) (downloadedSize * 100L / fileSize);
					Log.i("ReceiveFileUtil", "downloadedSize:" + downloadedSize + "\tfileSize:"
							+ fileSize);
					spTransTask.setTransProgress(progress);
					// 存储
					fileInfoMap.put(str, spTransTask);
				}
			}
		}

		@Override
		public void onFileDownloadStatusCompleted(
				DownloadFileInfo downloadFileInfo) {
			try {
				for (String str : fileInfoMap.keySet()) {
					// 取出目标SPTransTask
					SPTransTask spTransTask = fileInfoMap.get(str);
					if (spTransTask.getFileUrl().equals(
							downloadFileInfo.getUrl())) {
						// Status 5 marks completion. The download is then renamed to the task's
						// file name, and the rename result is only logged.
						spTransTask.setTaskStatu(5);
						spTransTask.setFileTransSpeed(0);
						int totalSize = (int) downloadFileInfo
								.getFileSizeLong();
						int fileSize = downloadFileInfo.getFileSize();
						int progress = (int) (totalSize * 100L / fileSize);
						spTransTask.setTransProgress(progress);
						FileDownloader.rename(downloadFileInfo.getUrl(),
								spTransTask.getFileName(), true,
								new OnRenameDownloadFileListener() {

									@Override
									public void onRenameDownloadFilePrepared(
											DownloadFileInfo downloadFileInfo) {
									}

									@Override
									public void onRenameDownloadFileFailed(
											DownloadFileInfo downloadFileInfo,
											RenameDownloadFileFailReason failReason) {
										Log.d("重命名文件", "重命名失败！");
									}

									@Override
									public void onRenameDownloadFileSuccess(
											DownloadFileInfo downloadFileInfo) {
										Log.d("重命名文件", "重命名成功！");
									}
								});
						spTransTask.setFileCurrentSize(downloadFileInfo
								.getDownloadedSizeLong());
						fileInfoMap.put(str, spTransTask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFileDownloadStatusFailed(String url,
				DownloadFileInfo downloadFileInfo,
				FileDownloadStatusFailReason failReason) {
			try {
				// 下载失败的回调
				String str = failReason.getType();
				// The url parameter is overwritten here but is not used for matching. The loops
				// below compare against downloadFileInfo's URL, so a null downloadFileInfo throws,
				// and the exception is printed by the outer catch.
				url = failReason.getUrl();// 下载失败的下载地址
				// The four known failure types all set status 6, speed 0 and the current
				// downloaded size. Any other type only logs, so its task keeps its last status.
				if (FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(str)) {
					// 下载失败原因：下载文件路径错误
					Log.e("下载失败", "错误原因:下载文件路径错误");
					// 将对应任务状态修改为6
					for (String key : fileInfoMap.keySet()) {
						SPTransTask spTransTask = fileInfoMap.get(key);
						if (spTransTask.getFileUrl().equals(
								downloadFileInfo.getUrl())) {
							spTransTask.setTaskStatu(6);
							spTransTask.setFileTransSpeed(0);
							spTransTask
									.setFileCurrentSize(downloadFileInfo
											.getDownloadedSizeLong());
							int downloadedSize = (int) downloadFileInfo
									.getDownloadedSizeLong();
							int fileSize = downloadFileInfo.getFileSize();
							int progress = (int) (downloadedSize * 100L / fileSize);
							spTransTask.setTransProgress(progress);
							fileInfoMap.put(key, spTransTask);
						}
					}
				} else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL
						.equals(str)) {
					for (String key : fileInfoMap.keySet()) {
						SPTransTask spTransTask = fileInfoMap.get(key);
						if (spTransTask.getFileUrl().equals(
								downloadFileInfo.getUrl())) {
							spTransTask.setTaskStatu(6);
							spTransTask.setFileTransSpeed(0);
							spTransTask
									.setFileCurrentSize(downloadFileInfo
											.getDownloadedSizeLong());

							int downloadedSize = (int) downloadFileInfo
									.getDownloadedSizeLong();
							int fileSize = downloadFileInfo.getFileSize();
							int progress = (int) (downloadedSize * 100L / fileSize);
							spTransTask.setTransProgress(progress);
							fileInfoMap.put(key, spTransTask);
						}
					}
					// 下载失败原因：本地存储空间不足
					Log.e("下载失败", "错误原因:本地存储空间不足");
				} else if (FileDownloadStatusFailReason.TYPE_NETWORK_DENIED
						.equals(str)) {
					// 下载失败原因：无法访问网络
					for (String key : fileInfoMap.keySet()) {
						SPTransTask spTransTask = fileInfoMap.get(key);
						if (spTransTask.getFileUrl().equals(
								downloadFileInfo.getUrl())) {
							spTransTask.setTaskStatu(6);
							spTransTask.setFileTransSpeed(0);
							spTransTask
									.setFileCurrentSize(downloadFileInfo
											.getDownloadedSizeLong());
							int downloadedSize = (int) downloadFileInfo
									.getDownloadedSizeLong();
							// Unlike the other failure branches, this one divides by the task's
							// own total size instead of the downloader's file size.
							int fileSize = (int) spTransTask.getFileTotalSize();
							int progress = (int) (downloadedSize * 100L / fileSize);
							spTransTask.setTransProgress(progress);
							fileInfoMap.put(key, spTransTask);
						}
					}
					Log.e("下载失败", "错误原因:无法访问网络");
				} else if (FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT
						.equals(str)) {
					// 下载失败原因：连接超时
					for (String key : fileInfoMap.keySet()) {
						// 取出目标SPTransTask
						SPTransTask spTransTask = fileInfoMap.get(key);
						// This only logs which URL is null; the comparison below still runs, and a
						// null task URL throws. The outer catch then prints that exception.
						if (spTransTask.getFileUrl() == null
								|| downloadFileInfo.getUrl() == null) {
							Log.i("NullPointerException",
									"spTransTask.getFileUrl()="
											+ spTransTask.getFileUrl()
											+ "     downloadFileInfo.getUrl():"
											+ downloadFileInfo.getUrl());
						}
						if (spTransTask.getFileUrl().equals(
								downloadFileInfo.getUrl())) {
							spTransTask.setTaskStatu(6);
							spTransTask.setFileTransSpeed(0);
							spTransTask
									.setFileCurrentSize(downloadFileInfo
											.getDownloadedSizeLong());

							int downloadedSize = (int) downloadFileInfo
									.getDownloadedSizeLong();
							int fileSize = downloadFileInfo.getFileSize();
							int progress = (int) (downloadedSize * 100L / fileSize);
							spTransTask.setTransProgress(progress);
							fileInfoMap.put(key, spTransTask);
						}
					}
					Log.e("下载失败", "错误原因:连接超时");
				}// 未知错误
				else {
					Log.e("下载失败", "错误原因:未知");
				}
				// The failure message is logged for every type, including the unknown ones.
				String message = failReason.getMessage();
				Log.i("错误00000", message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};



}

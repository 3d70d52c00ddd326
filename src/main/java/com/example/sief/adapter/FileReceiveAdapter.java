/*
 * Shows a list of SPTransTask objects as item_file_transmit rows for incoming transfers, with file
 * name, transferred and total size, sender with speed, a progress bar, a status label and a
 * thumbnail. getView inflates a row and caches its child views in a ViewHolder stored as the
 * view's tag only when no recycled view is passed. On every call it then rewrites the row from the
 * task at that position. The task list is held by reference, so changes to it appear when rows are
 * bound again.
 */
package com.example.sief.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.sief.R;
import com.example.sief.pa.SPTransTask;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 文件接收适配器
 */
@SuppressWarnings("unused")
public class FileReceiveAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<SPTransTask> data;

	/*
	 * 适配器数据和上下文的初始化
	 * 
	 * @param context 上下文
	 * 
	 * @param su 传输任务列表
	 */
	public FileReceiveAdapter(Context context, List<SPTransTask> su) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		data = su;
	}

	@Override
	public int getCount() {
		if (data != null) {
			return data.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the task, so a caller that wants the task must index
		// the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Child views are looked up once per inflated row, and a recycled view brings its holder
		// back through the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_file_transmit, null);
			holder.mFileName = (TextView) convertView
					.findViewById(R.id.textView_file_name);
			holder.mMbps = (TextView) convertView
					.findViewById(R.id.textView_mbps);
			holder.mSendStart = (TextView) convertView
					.findViewById(R.id.textView_send_state);
			holder.mObject = (TextView) convertView
					.findViewById(R.id.textview_object);
			holder.mFilePhoto = (ImageView) convertView
					.findViewById(R.id.image_photo);
			holder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mFileName.setText(data.get(position).getFileName());
		// 设置文件流量
		holder.mMbps
				.setText(changeFileSizeType(data.get(position)
						.getFileCurrentSize())
						+ "/"
						+ changeFileSizeType(data.get(position)
								.getFileTotalSize()));

		// In the text set below, the speed is multiplied by 1024 before changeFileSizeType formats
		// it as bytes. The (long) cast binds before the multiply, so a speed of 2048 becomes
		// 2097152 bytes and shows as "2.0MB/S".
		Log.i("FileReceiveAdapter_getView",
				(data.get(position).getMatchUserInfo() == null) ? "matchUserInfo==null"
						: "");
		// A task with no matched user shows no sender name.
		holder.mObject.setText("来自："
				+ (data.get(position).getMatchUserInfo() == null ? ""
						: data.get(position).getMatchUserInfo().getUserName())
				+ "        速度"
				+ changeFileSizeType((long) data.get(position).getFileTransSpeed()
						* 1024L)
				+ "/S");
		// 初始化TaskTag
		holder.taskTag = data.get(position).getTaskTag();
		// Tag and status are copied onto the holder at every bind, so a view found later through
		// its tag names the task it shows now, not the one it was first created for.
		holder.taskStatu = data.get(position).getTaskStatu();

		// The bar runs from 0 to 100, so getTransProgress is read as a percentage.
		holder.mProgressBar.setMax(100);
		holder.mProgressBar.setProgress(data.get(position).getTransProgress());
		// 传输状态设置
		switch (data.get(position).getTaskStatu()) {
		// A status outside 0 to 6 matches no case and leaves the label unchanged, so a recycled
		// row keeps the text of an earlier task.
		case 0:
			// 等待接收
			holder.mSendStart.setText("等待接收");
			break;
		case 1:
			// 正在接收
			holder.mSendStart.setText("正在接收");
			break;
		case 2:
			// 暂停
			holder.mSendStart.setText("暂停");
			break;
		case 3:
			// 取消
			holder.mSendStart.setText("取消");
			break;
		case 4:
			// 拒绝
			holder.mSendStart.setText("拒绝");
			break;
		case 5:
			// 接收完成
			holder.mSendStart.setText("接收完成");
			break;
		case 6:
			// 失败
			holder.mSendStart.setText("失败");
			break;
		}
		holder.mFilePhoto.setImageBitmap(data.get(position).getFileThumnail());
		return convertView;
	}

	// 格式化文件大小 精确到小数点后两位
	private static double FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		double fileSizeLong = Double.valueOf(df.format((double) fileS
				/ (1024 * 1024)));
		return fileSizeLong;
	}

	/**
	 * Picks the largest step of 1024 the size reaches: G from 1073741824 bytes, MB from 1048576,
	 * KB from 1024, and plain bytes below that. The float quotient is printed unrounded, so 1536
	 * gives "1.5KB", 1000000 gives "976.5625KB" and 500 gives "500B".
	 */
	private String changeFileSizeType(long fileSize) {
		String fileSizeType = null;
		if (fileSize >= 0X40000000) {
			fileSizeType = String.valueOf((float) fileSize / (0X40000000))
					+ "G";
		} else if (fileSize >= 0X100000) {
			fileSizeType = String.valueOf((float) fileSize / (0X100000))
					+ "MB";
		} else if (fileSize >= 0X400) {
			fileSizeType = String.valueOf((float) fileSize / (0X400)) + "KB";
		} else {
			fileSizeType = String.valueOf(fileSize) + "B";
		}
		return fileSizeType;
	}

	public class ViewHolder {
		/* 文件名 */
		TextView mFileName;

		/* 已传输大小/总大小 */
		TextView mMbps;

		/* 传输状态 */
		TextView mSendStart;

		/* 发送方及速度 */
		TextView mObject;

		/* 图片缩略 */
		ImageView mFilePhoto;

		/* 进度条 */
		ProgressBar mProgressBar;

		/* 用于取消，挂起指定的任务，依据Task判断传输任务 */
		public String taskTag;
		public int taskStatu;
	}

}

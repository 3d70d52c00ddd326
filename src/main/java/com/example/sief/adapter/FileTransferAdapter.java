/*
 * Shows a list of SPTransTask objects as item_file_transmit rows for outgoing transfers, with file
 * name, transferred and total size, recipient name, a progress bar, a status label and a
 * thumbnail. getView inflates a row and caches its child views in a ViewHolder tag only when no
 * recycled view is passed. On every call it then rewrites the row's fields from the task at that
 * position.
 */
package com.example.sief.adapter;

import android.content.Context;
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
 * 文件发送适配器
 *
 */
@SuppressWarnings("unused")
public class FileTransferAdapter extends BaseAdapter {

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
	public FileTransferAdapter(Context context, List<SPTransTask> su) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = su;
	}

	@Override
	public int getCount() {
		// A null task list counts as zero rows instead of failing.
		if (this.data != null) {
			return this.data.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the task; getItemId below gives 0 for every row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are found once per inflated row; recycled rows recover them from the tag set
		// below.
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
			holder.progressBar = (ProgressBar) convertView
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

		// The maximum is reset to 100 at each bind, so progress is read as a percentage from 0 to
		// 100.
		holder.progressBar.setMax(100);
		holder.progressBar.setProgress(data.get(position).getTransProgress());
		// Every task in the list must carry a matched user, since its name is read here with no
		// null check, unlike the receive adapter.
		holder.mObject.setText("发送给：" + data.get(position).getMatchUserInfo().getUserName());
		// 初始化TaskTag
		holder.taskTag = data.get(position).getTaskTag();
		// Copied at each bind so that a holder reached through a view's tag identifies the task
		// that row currently shows.
		holder.taskStatu = data.get(position).getTaskStatu();
		// 传输状态设置
		switch (data.get(position).getTaskStatu()) {
		// Any status other than 0 to 6 sets no text, leaving whatever label the recycled row last
		// had.
		case 0:
			// 等待发送
			holder.mSendStart.setText("等待发送");
			break;
		case 1:
			// 正在发送
			holder.mSendStart.setText("正在发送");
			break;
		case 2:
			// 暂停
			holder.mSendStart.setText("暂停");
			break;
		case 3:
			// 取消发送
			holder.mSendStart.setText("取消发送");
			break;
		case 4:
			// 拒绝发送
			holder.mSendStart.setText("拒绝发送");
			break;
		case 5:
			// 发送完成
			holder.mSendStart.setText("发送完成");
			break;
		case 6:
			// 失败
			holder.mSendStart.setText("失败");
			break;
		}
		// 设置图片缩略图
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
	 * Divides by the largest unit of 1024 the size reaches and prints the float as it is, so
	 * 3145728 gives "3.0MB", 2048 gives "2.0KB" and 1023 gives "1023B".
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

		/* 发送状态 */
		TextView mSendStart;

		/* 发送对象 */
		TextView mObject;

		/* 图片缩略 */
		ImageView mFilePhoto;

		/* 进度条 */
		ProgressBar progressBar;

		/* 用于取消，挂起指定的任务，依据Task判断传输任务 */
		public String taskTag;

		public int taskStatu;

	}

}

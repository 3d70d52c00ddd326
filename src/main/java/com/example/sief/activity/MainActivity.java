/*
 * Lists the peer users known to the shared SharpenIEF instance and lets the user pick some as file
 * recipients, or, in receive mode, just watch and wait for incoming files. The launching intent
 * supplies name, uuid, state and a Base64 photo; init turns these into the local identity that a
 * background thread then passes to init and initInformation. A broadcast receiver, registered in
 * onResume and unregistered in onPause, turns device join and exit broadcasts into handler
 * messages that rebuild the adapter. A file info broadcast switches to ReceiveFileActivity once,
 * gated by the static isIntent flag.
 */
package com.example.sief.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.example.sief.R;
import com.example.sief.adapter.UserInfoAdapter;
import com.example.sief.java.util.BroadCastUtil;
import com.example.sief.pa.SPUserInfo;
import com.example.sief.pa.SharpenIEF;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity
{
	public UserInfoAdapter adapter;
	private List<SPUserInfo> userInfolist = new ArrayList<SPUserInfo>();
	private ListView listview;
	private LayoutInflater inflater;
	private String name;
	private String uuid;
	private Bitmap bitmap;
	private DevBroadcastReceiver devBroadcastReceiver;
	public SharpenIEF realization = SharpenIEF.getInstance();
	private Button btnChooseFile;
	/**
	 * True when the intent's state is "receive"; passed to every UserInfoAdapter built here.
	 */
	private Boolean states = false;
	private String state;
	private Button mBack;
	/**
	 * Static, so it outlives this activity: it is set false after the first jump to
	 * ReceiveFileActivity and set true again by ReceiveFileActivity.onBackPressed, so repeated
	 * file info broadcasts open only one receive screen.
	 */
	public static Boolean isIntent = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);

		init();

		// init must run first, because it reads the name, uuid and bitmap from the intent that
		// this thread hands to initInformation.
		new Thread(new Runnable() {

			@Override
			public void run() {
				realization.init(MainActivity.this);
				realization.initInformation(name, uuid, bitmap);

			}
		}).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so device and file broadcasts
		// are only handled while this screen is in the foreground.
		registerDevActiveBroadcast();
	}

	public void init() {
		listview = (ListView) findViewById(R.id.listView_file);
		mBack = (Button) findViewById(R.id.btn_back);

		inflater = LayoutInflater.from(this);
		userInfolist.clear();
		btnChooseFile = (Button) findViewById(R.id.btn_send);

		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		uuid = intent.getStringExtra("uuid");
		state = intent.getStringExtra("state");

		// Only "receive" hides the send button and sets states; any other value, including a
		// missing one, keeps send mode.
		if ("receive".equals(state)) {
			btnChooseFile.setVisibility(View.GONE);
			states = true;

		}

		adapter = new UserInfoAdapter(inflater, userInfolist, states);
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		Log.d("Main", "Main name + uuid" + name + uuid);
		String st = intent.getStringExtra("photo");
		// The photo extra arrives as Base64 text, is decoded to bytes, then to the Bitmap later
		// passed to initInformation.
		byte[] b = Base64.decode(st, Base64.DEFAULT);
		bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

		btnChooseFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				List<SPUserInfo> onSelectInfos = adapter
						.getSelectUserInfoList();

				// Moves on only when at least one user is checked; the selection is handed over
				// through the shared receiveList field, which File_TransferActivity later passes
				// to initSendFile, and this screen then finishes.
				if (onSelectInfos.size() != 0) {
					Intent intent = new Intent(MainActivity.this,
							ChooseFile.class);
					realization.receiveList = onSelectInfos;
					startActivity(intent);
					finish();
				}

			}
		});

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					userInfolist.clear();
					// Takes the same steps as onBackPressed, clearing the list and stopping the
					// scan, but without calling the super method.
					realization.stopScanOthers();
					finish();
				} catch (Exception ec) {
					ec.printStackTrace();
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** 注册广播侦听用户在线情况 */
	private void registerDevActiveBroadcast() {

		try {
			devBroadcastReceiver = new DevBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BroadCastUtil.ACTION_DEVICE_ACCESS);
			intentFilter.addAction(BroadCastUtil.ACTION_DEVICE_EXIT);
			intentFilter.addAction(BroadCastUtil.ACTION_FILE_INFO);
			registerReceiver(devBroadcastReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * 退出
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		try {
			userInfolist.clear();
			realization.stopScanOthers();
			finish();
			super.onBackPressed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * 暂停
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(devBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears pending join and exit messages so none reach the handler after the activity is
		// gone.
		stateHandler.removeCallbacksAndMessages(null);
	}

	Handler stateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			List<SPUserInfo> cbSelectUserInfo;
			// Cases 1 and 2 do the same thing: reload the full user array and build a new adapter,
			// passing in the currently checked users; any other what is ignored.
			switch (msg.what) {
			// device joined
			case 1:
				userInfolist = realization.getAllUserInfoArray();
				cbSelectUserInfo = adapter.getSelectUserInfoList();
				adapter = new UserInfoAdapter(inflater, userInfolist, states,
						cbSelectUserInfo);
				listview.setAdapter(adapter);
				break;
			// device left
			case 2:
				userInfolist = realization.getAllUserInfoArray();

				cbSelectUserInfo = adapter.getSelectUserInfoList();

				adapter = new UserInfoAdapter(inflater, userInfolist, states,
						cbSelectUserInfo);
				listview.setAdapter(adapter);

				break;

			}

		}
	};

	class DevBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Counts file info broadcasts for the log line only.
		 */
		int i = 0;

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Join and exit become messages 1 and 2 for stateHandler; the third action in the
			// filter is the file info case below.
			if (BroadCastUtil.ACTION_DEVICE_ACCESS.equals(action)) {
				Message message = new Message();
				message.what = 1;
				stateHandler.sendMessage(message);

			} else if (BroadCastUtil.ACTION_DEVICE_EXIT.equals(action)) {
				Message message = new Message();
				message.what = 2;

				stateHandler.sendMessage(message);
			} else if (BroadCastUtil.ACTION_FILE_INFO.equals(action)) {

				Log.d("收到了跳转广播" + i, "收到了跳转广播" + isIntent);
				i++;

				// Only the first file info broadcast opens ReceiveFileActivity and finishes this
				// screen; later ones just log until isIntent is set back to true.
				if (isIntent) {
					Intent mintent = new Intent(MainActivity.this,
							ReceiveFileActivity.class);
					startActivity(mintent);

					isIntent = false;
					finish();
				}

			}

		}
	}
}

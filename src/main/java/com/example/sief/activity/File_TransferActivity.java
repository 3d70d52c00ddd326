/*
 * Shows the outgoing file transfers for a list of file paths passed in the launching intent, and
 * lets the user pause, continue or cancel each one. onCreate registers a completion callback with
 * the shared SharpenIEF instance, binds the adapter to the data list, starts a once-a-second
 * refresh through stateHandler, and runs initSendFile on a background thread with the recipients
 * MainActivity stored in receiveList. Each refresh and each completion callback rebuild data from
 * the send map held by that shared instance, so the list only mirrors that map. Back clears the
 * shared transfer info and stops scanning before finishing.
 */
package com.example.sief.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.example.sief.R;
import com.example.sief.adapter.FileTransferAdapter;
import com.example.sief.java.util.SendFileUtil;
import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SharpenIEF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class File_TransferActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	/**
	 * Passed to initSendFile as the working directory.
	 */
	String workDir = "data/data/com.example.sief";
    private ListView listView ;
    private FileTransferAdapter adapter;
    private Button button;
    private SharpenIEF sharpen = SharpenIEF.getInstance();
    /**
     * Replaced by the map from getSendFileInfoMap on every refresh and on completion; the empty
     * map set here only fills the field until the first tick.
     */
    private Map<String, SPTransTask> fileInfoMap = new ConcurrentHashMap<String, SPTransTask>();
    /**
     * The list object handed to the adapter in onCreate; it is always cleared and refilled in
     * place rather than reassigned, so that same object is the one updated.
     */
    private List<SPTransTask> data = new ArrayList<SPTransTask>();
    Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 11 is the only handled what; it reschedules itself every 1000 ms, so the
            // list is polled once a second until onDestroy removes pending messages.
            switch (msg.what){
                case 11:
                    data.clear();
                    fileInfoMap = sharpen.getSendFileInfoMap();
                    for(String key : fileInfoMap.keySet()){
                        data.add(fileInfoMap.get(key));
                    } //遍历以显示初次的时候有几个未完成文件

                    // onCreate assigns adapter before it sends the first 11, so in the normal
                    // order this null check does not fire.
                    if(adapter == null){
                        adapter = new FileTransferAdapter(File_TransferActivity.this, data);
                    }
                    adapter.notifyDataSetChanged();
                    stateHandler.sendEmptyMessageDelayed(11, 1000);
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Given to sharpen.setFileSendPlan; start, progress and error only defer to the base
     * FileSendPlan, so only completion changes this screen.
     */
    SendFileUtil.FileSendPlan fileSendPlan = new SendFileUtil.FileSendPlan() {
    	
    	/*发送完成*/
    	@Override
    	public void fileSendSucceed() {
    		
    		// This runs on whatever thread reports completion, not the UI thread, so the list is
    		// rebuilt on the UI thread, as the refresh tick does, and no task is added twice.
    		fileInfoMap = sharpen.getSendFileInfoMap();
    		Log.d("fileInfoMap.size", "fileInfoMap.size" + fileInfoMap.size() );
                        runOnUiThread(new Runnable() {

  					  @Override
  					  public void run() {
  						data.clear();
  						for(String key : fileInfoMap.keySet()){
  							data.add(fileInfoMap.get(key));
  						}
  						adapter.notifyDataSetChanged();
  					  }
  				  });

            // A second runOnUiThread after the list rebuild above; both run in posting order on
            // the UI thread, so the toast follows the refreshed list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(File_TransferActivity.this, "文件发送完成", Toast.LENGTH_SHORT).show();
                }
            });

    		
    	}

    	/*发送开始*/
    	@Override
    	public void fileSendStart() {
    		super.fileSendStart();
    	}

    	/*发送进度*/
    	@Override
    	public void fileSendPlan(int progress) {
    		super.fileSendPlan(progress);
    	}

    	/*发送失败*/
    	@Override
    	public void fileSendError() {
    		super.fileSendError();
    	}
    	
	};

    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transmit);
        listView = (ListView) findViewById(R.id.listView_file);
        button=(Button)findViewById(R.id.btn_start_receive);

        button.setVisibility(View.GONE);
        
        // The caller must supply a "files" string list or getStringArrayList fails here.
        Bundle mBundle = this.getIntent().getExtras();
		final List<String> filelist = mBundle.getStringArrayList("files");
        
        // Registered before the send thread below is started, so the callback is in place before
        // initSendFile runs.
        sharpen.setFileSendPlan(fileSendPlan);
 
        adapter = new FileTransferAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter.notifyDataSetChanged();
        // The first refresh is sent at once; later ones follow every second from the handler
        // itself.
        stateHandler.sendEmptyMessage(11);

        // initSendFile runs off the UI thread; it reads sharpen.receiveList, which MainActivity
        // sets to the checked users before opening the file chooser.
        new Thread() {
			@Override
			public void run() {
				sharpen.initSendFile(sharpen.receiveList, filelist, workDir);// 主要函数

			}
		}.start();

    }
    



	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file__transfer, menu);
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

    @Override
    public void onBackPressed(){
        // Clears the shared transfer info and stops scanning before finishing; the pending refresh
        // ticks are dropped later in onDestroy.
        sharpen.clearFileInfoList();
        sharpen.stopScanOthers();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row's ViewHolder comes from the view tag and carries the task status and the tag
        // that addresses the task; statuses other than 1 and 2 are ignored on tap.
        FileTransferAdapter.ViewHolder holder = (FileTransferAdapter.ViewHolder) view.getTag();
        // 1: in progress -> pause, 2: paused -> continue
        switch (holder.taskStatu){
            case 1:
                sharpen.pauseSendFile(holder.taskTag);
                break;
            case 2:
                sharpen.continueSendFile(holder.taskTag);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        final FileTransferAdapter.ViewHolder holder = (FileTransferAdapter.ViewHolder) view.getTag();
        // Rows at status 5 get no dialog; every other status gets a confirmation. Returning true
        // consumes the long press, so no click follows it.
        if(holder.taskStatu != 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("确认取消文件？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The status is read when confirm is pressed, not when the dialog opened, and
                    // only statuses 0 to 3 are cancelled.
                    switch (holder.taskStatu){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            sharpen.cancelSendFile(holder.taskTag);
                            break;
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the self-rescheduling 11 messages so polling stops once the activity is destroyed.
        stateHandler.removeCallbacksAndMessages(null);
    }
}

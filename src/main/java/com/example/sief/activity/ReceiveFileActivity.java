/*
 * Shows incoming file transfers held by the shared SharpenIEF instance and lets the user start
 * receiving, then pause, continue or cancel each task. Before start, a handler tick (message 2)
 * polls the pending receive map once a second. Pressing start cancels that loop, calls
 * startReceiveFile for every key, and switches to a tick (message 1) that polls the real-time
 * receive map and starts tasks still at status 0. The data list is cleared and refilled in place
 * on each tick, so the adapter built in onCreate keeps showing it. Back clears the shared file
 * info, stops scanning and sets MainActivity.isIntent back to true, so a later file broadcast can
 * open this screen again.
 */
package com.example.sief.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.example.sief.R;
import com.example.sief.adapter.FileReceiveAdapter;
import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SharpenIEF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiveFileActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private ListView listView ;
    private FileReceiveAdapter adapter;
    private Button button;
    private Button back;
    /**
     * Holds whichever map the latest tick read: the pending receive map before start, the
     * real-time map after. loadData and the start button iterate this reference.
     */
    private Map<String, SPTransTask> fileInfoMap = new ConcurrentHashMap<String, SPTransTask>();
    private SharpenIEF sharpen = SharpenIEF.getInstance();
    private DevBroadcastReceiver devBroadcastReceiver;
    /**
     * Gates loadData in message 1; it is set once start is pressed and recomputed from the
     * button's visibility in onResume.
     */
    private boolean isLoaded = false;
    private List<SPTransTask> data = new ArrayList<SPTransTask>();
    Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages 1 and 2 are two separate self-rescheduling loops; the start button removes
            // all pending messages before sending 1, so the message 2 loop ends when the message 1
            // loop begins.
            switch (msg.what){
                // refresh from the real-time receive map
                case 1:
                    // After start, the list reflects the real-time receive map; while isLoaded is
                    // true, every tick also starts any task still at status 0.
                    data.clear();
                    fileInfoMap = sharpen.getRealTimeReceiveFileInfoMap();
                    for(String key : fileInfoMap.keySet()){
                        data.add(fileInfoMap.get(key));
                    }

                    // adapter is set in onCreate before any tick is queued, so in the normal order
                    // this null check does not fire.
                    if(adapter == null){
                        adapter = new FileReceiveAdapter(ReceiveFileActivity.this, data);
                    }
                    if(isLoaded) {
                        loadData();
                    }
                    adapter.notifyDataSetChanged();
                    stateHandler.sendEmptyMessageDelayed(1, 1000);
                    break;
                // refresh from the pending receive map
                case 2:
                    data.clear();
                    // Before start, only the list is refreshed; no task is started from this case.
                    fileInfoMap = sharpen.getReceiveFileInfoMap();
                    for(String key : fileInfoMap.keySet()){
                        data.add(fileInfoMap.get(key));
                    }
                    adapter.notifyDataSetChanged();

                    stateHandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                default:
                    break;
            }
        }

        // Walks the map read by the current tick and starts each task whose status is 0. An
        // exception ends the walk for this tick silently, and because the catch is inside
        // loadData, the tick still reschedules and tries again a second later.
        public void loadData(){
            try {
                for(String key : fileInfoMap.keySet()){
                    SPTransTask spTransTask = fileInfoMap.get(key);
                    if(spTransTask.getTaskStatu() == 0) {
                        sharpen.startReceiveFile(key, fileInfoMap);
                    }
                }
            }catch (Exception ex){

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transmit);
        listView = (ListView) findViewById(R.id.listView_file);
        button = (Button) findViewById(R.id.btn_start_receive);
        back=(Button)findViewById(R.id.btn_back);


        // The list is filled from the pending receive map right away, so rows show before the
        // first tick, which is only sent after a 1000 ms delay.
        fileInfoMap = sharpen.getReceiveFileInfoMap();

        for(String key : fileInfoMap.keySet()){
            data.add(fileInfoMap.get(key));
        }
        adapter = new FileReceiveAdapter(this, data);
        listView.setAdapter(adapter);

        stateHandler.sendEmptyMessageDelayed(2,1000);


        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        Log.d("是否开始接收", "是否开始接收" + isLoaded);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button is what onResume later reads to restore isLoaded, so the hide
                // must stay in this handler.
                button.setVisibility(View.GONE);
                // Removes the pending message 2 so the pending-map loop stops before the real-time
                // loop starts.
                stateHandler.removeCallbacksAndMessages(null);
                try{
                    for(String key : fileInfoMap.keySet()){
                        // startReceiveFile is called with the pending map for every key; if one
                        // call throws, the catch skips the rest, including sending message 1 and
                        // setting isLoaded, while the button stays hidden.
                        sharpen.startReceiveFile(key,fileInfoMap);
                        Log.i("ReceiveFileActivity",fileInfoMap.get(key).toString());
                    }
                    stateHandler.sendEmptyMessage(1);
                    // isLoaded is set after the first tick is queued; the queued tick only runs
                    // after this click handler returns, so it already sees true.
                    isLoaded = true;
                }catch (Exception ex){

                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed so the on-screen back button and the system back key
                // share the same cleanup.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen keeps automatic starting of status 0 tasks once start has been
        // pressed (the start button is hidden then).
        isLoaded = button.getVisibility() != View.VISIBLE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.receive_file, menu);
        return true;
    }
    /**
     * 注册
     */
    private void registerDevActiveBroadcast(){
    devBroadcastReceiver = new DevBroadcastReceiver();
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        sharpen.clearFileInfoList();
        sharpen.stopScanOthers();
        // Sets back to true the flag MainActivity checks before opening this screen, so the next
        // file info broadcast there can open it again.
        MainActivity.isIntent=true;
        finish();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row's ViewHolder comes from the view tag and carries the task status and the tag
        // passed to the pause and continue calls.
        FileReceiveAdapter.ViewHolder holder = (FileReceiveAdapter.ViewHolder) view.getTag();
        // 1: in progress -> pause, 2: paused -> continue
        switch (holder.taskStatu){
            case 1:
                sharpen.pauseReceiveFile(holder.taskTag);
                break;
            case 2:
                sharpen.continueReceiveFile(holder.taskTag);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        final FileReceiveAdapter.ViewHolder holder = (FileReceiveAdapter.ViewHolder) view.getTag();
        // Rows at status 5 get no dialog; on confirm only statuses 0 to 3 are cancelled, read from
        // the holder when confirm is pressed. Returning true consumes the long press.
        if(holder.taskStatu != 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("确认取消文件？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (holder.taskStatu){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            sharpen.cancelReceiveFile(holder.taskTag);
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
    /**
     * 广播
     */
    class DevBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes whichever tick loop is pending, 1 or 2, so polling stops with the activity.
        stateHandler.removeCallbacksAndMessages(null);
    }
}

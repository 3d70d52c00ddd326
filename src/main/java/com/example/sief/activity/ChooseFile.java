/*
 * Lets the user pick files on external storage to send. openFolder fills a multiple-choice list
 * with one folder's entries, and onItemClick either opens a folder or checks and unchecks a file
 * by its absolute path in checkedFiles. The send button hands that list to File_TransferActivity
 * and closes this screen. checkedFiles outlives folder changes, so openFolder checks again the
 * rows whose paths are already in it.
 */
package com.example.sief.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.sief.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses external storage: a tap on a folder opens it, a tap on a file checks or unchecks it;
 * 发送 hands the checked files to File_TransferActivity for the users in SharpenIEF.receiveList.
 */
public class ChooseFile extends Activity implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Index-parallel to the adapter's rows: onItemClick reads files[position], so it is replaced
	 * together with the adapter.
	 */
	private File[] files = new File[0];
	/**
	 * Absolute paths in the order they were checked; sent as the "files" extra.
	 */
	private ArrayList<String> checkedFiles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_file);
		listView = (ListView) findViewById(R.id.listView_file);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when no file is checked, as in MainActivity.
				if (checkedFiles.size() != 0) {
					Intent intent = new Intent(ChooseFile.this, File_TransferActivity.class);
					intent.putStringArrayListExtra("files", checkedFiles);
					startActivity(intent);
					finish();
				}
			}
		});
		// Browsing starts at the storage root.
		openFolder(Environment.getExternalStorageDirectory());
	}

	private void openFolder(File folder) {
		File[] list = folder.listFiles();
		// listFiles gives null for an unreadable folder; an empty array then shows an empty list
		// instead of failing.
		files = list == null ? new File[0] : list;
		// File sorts by pathname, so within one folder rows come in name order, e.g. "docs" before
		// "notes.pdf".
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// A trailing "/" marks folders on screen.
			names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
		}
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		// A new adapter starts with no checks, so the checks are restored from the paths kept
		// across folders.
		for (int i = 0; i < files.length; i++) {
			listView.setItemChecked(i, checkedFiles.contains(files[i].getAbsolutePath()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files[position];
		if (file.isDirectory()) {
			openFolder(file);
			return;
		}
		String path = file.getAbsolutePath();
		// remove returns true when the path was there, which makes a second tap uncheck; otherwise
		// the path is added.
		if (!checkedFiles.remove(path)) {
			checkedFiles.add(path);
		}
		// The row's check is set from checkedFiles, so the screen shows what will be sent.
		listView.setItemChecked(position, checkedFiles.contains(path));
	}
}

/*
 * Opens MainActivity from either button with the extras it reads: the device model as the name, a
 * fresh random UUID, the bundled default photo as Base64 PNG, and the state "receive" or "send".
 */
package com.example.sief.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.example.sief.R;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * The app's start: 发送 or 接收 opens MainActivity with this phone's name, a new id and the
 * default photo.
 */
public class LauncherActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_receive).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The photo is encoded on every tap; PNG is lossless, so the quality 100 has no effect.
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		BitmapFactory.decodeResource(getResources(), R.drawable.imgbg)
				.compress(Bitmap.CompressFormat.PNG, 100, photo);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("name", Build.MODEL);
		// A new id on each tap, so each session announces a different user id.
		intent.putExtra("uuid", UUID.randomUUID().toString());
		intent.putExtra("photo", Base64.encodeToString(photo.toByteArray(), Base64.DEFAULT));
		// Any view other than the receive button yields "send".
		intent.putExtra("state", v.getId() == R.id.btn_receive ? "receive" : "send");
		startActivity(intent);
	}
}

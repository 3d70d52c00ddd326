/*
 * Checks both launcher buttons: 发送 must start MainActivity with state "send", the model name, a
 * parseable UUID and a decodable photo. 接收 must start it with "receive"; opened from that intent,
 * MainActivity hides its send button and starts discovery under the given id.
 */
package com.example.sief;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import com.example.sief.activity.LauncherActivity;
import com.example.sief.activity.MainActivity;
import com.example.sief.pa.SharpenIEF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The launcher opens MainActivity in send or receive mode with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@After
	public void leave() {
		// Stops the discovery MainActivity started, so no node outlives the test.
		SharpenIEF.getInstance().stopScanOthers();
	}

	@Test
	public void sendAndReceiveOpenMainActivityWithTheirExtras() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		launcher.findViewById(R.id.btn_send).performClick();
		Intent send = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), send.getComponent().getClassName());
		assertEquals("send", send.getStringExtra("state"));
		assertEquals(Build.MODEL, send.getStringExtra("name"));
		// fromString throws on a malformed id, which fails the test.
		UUID.fromString(send.getStringExtra("uuid"));
		byte[] photo = Base64.decode(send.getStringExtra("photo"), Base64.DEFAULT);
		// decodeByteArray returns null for bytes that are not an image.
		assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));

		launcher.findViewById(R.id.btn_receive).performClick();
		Intent receive = shadowOf(launcher).getNextStartedActivity();
		assertEquals("receive", receive.getStringExtra("state"));
		// Robolectric only records started activities, so the captured intent is built into a real
		// MainActivity here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, receive).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.btn_send).getVisibility());
		// Discovery has begun once SharpenIEF's user info carries the uuid extra as its id.
		Peer.waitFor("discovery", () -> SharpenIEF.getInstance().userInfo != null
				&& receive.getStringExtra("uuid").equals(SharpenIEF.getInstance().userInfo.getUserID()));
	}
}

package com.example.sief;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.sief.activity.LauncherActivity;
import com.example.sief.activity.MainActivity;
import com.example.sief.java.util.JsonUtil;
import com.example.sief.pa.SPUserInfo;
import com.example.sief.pa.SharpenIEF;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zeromq.czmq.Zmsg;
import org.zeromq.zyre.Zyre;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

/**
 * The other phone of a test, a second zyre node announcing itself as the app does, and the
 * helpers that drive the app as a user does while its main looper runs.
 */
public class Peer {
	public final Zyre node;
	public final SPUserInfo info = new SPUserInfo();
	/** The peers this one sees: added on ENTER, removed on EXIT. */
	public final Set<String> present = new CopyOnWriteArraySet<String>();
	/**
	 * Written by the receiving thread and read by the test thread.
	 */
	private final List<String> whispers = new CopyOnWriteArrayList<String>();

	public Peer(String name) {
		node = new Zyre(name);
		info.setUserName(name);
		info.setUserID("id-" + name);
		// The app whispers to this uuid.
		info.setUserPeer(node.uuid());
		info.setUserPhoto(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.imgbg));
		// Zyre sends headers as the node starts, so this must come before start.
		node.setHeader("userInfo", new JsonUtil().packageUserInfo(info));
		node.start();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Zmsg msg;
				// recv gives null once the node is stopped, which ends the thread.
				while ((msg = node.recv()) != null) {
					// A zyre event's frames: the type, the sender's uuid, its name, then for
					// WHISPER the body.
					String type = msg.popstr();
					String peer = msg.popstr();
					msg.popstr();
					if ("ENTER".equals(type)) {
						present.add(peer);
					} else if ("EXIT".equals(type)) {
						present.remove(peer);
					} else if ("WHISPER".equals(type)) {
						whispers.add(msg.popstr());
					}
				}
			}
		});
		// A daemon thread doesn't keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** The whispered commands of this cmd received so far. */
	public List<JSONObject> received(int cmd) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (String whisper : whispers) {
				JSONObject json = new JSONObject(whisper);
				if (json.getInt("cmd") == cmd) {
					list.add(json);
				}
			}
		} catch (JSONException e) {
			// A whisper that isn't JSON fails the test.
			throw new AssertionError(e);
		}
		return list;
	}

	/** Whether a cmd 4 or 5 with this task tag and operate code has come. */
	public boolean receivedOperate(int cmd, String taskTag, int operate) {
		for (JSONObject json : received(cmd)) {
			if (json.optString("taskTag").equals(taskTag) && json.optInt("operate") == operate) {
				return true;
			}
		}
		return false;
	}

	/** The launcher's 发送 or 接收, and MainActivity as it opens; waits until this peer sees the app. */
	public static ActivityController<MainActivity> startMain(boolean receive, Peer... peers) {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		launcher.get().findViewById(receive ? R.id.btn_receive : R.id.btn_send).performClick();
		// Robolectric only records the started intent; MainActivity is built from it here.
		final Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor("discovery", new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				SPUserInfo me = SharpenIEF.getInstance().userInfo;
				// A peer id set means the app's node has started.
				return me != null && intent.getStringExtra("uuid").equals(me.getUserID()) && me.getUserPeer() != null;
			}
		});
		for (final Peer peer : peers) {
			// Each peer has to see the app's ENTER before it can whisper to it.
			waitFor("the app's ENTER", new BooleanSupplier() {
				@Override
				public boolean getAsBoolean() {
					return peer.present.contains(appPeer());
				}
			});
		}
		return main;
	}

	public static String appPeer() {
		return SharpenIEF.getInstance().userInfo.getUserPeer();
	}

	/** Runs the main looper, its clock going on, until the condition holds (20 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, true, condition);
	}

	/** As above; with runLooper false, what the app posts to the main looper stays queued meanwhile. */
	public static void waitFor(String what, boolean runLooper, BooleanSupplier condition) {
		// Wall-clock time: 20000 ms, 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			if (runLooper) {
				// Advances the looper's clock by 100 ms, running what is due, delayed posts
				// included.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			try {
				// Gives the network threads real time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The shown row of the list whose texts hold this text; fails when there is none. */
	public static View row(ListView list, String text) {
		// Runs pending posts first so the shown rows are current.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text + " in " + text(list));
	}

	/** Waits until a row shows this name and the text. */
	public static void waitForRow(ListView list, String name, String text) {
		waitFor(name + " showing " + text, () -> text(list).contains(name) && text(row(list, name)).contains(text));
	}

	/** A tap on the row that shows this text. */
	public static void click(ListView list, String text) {
		View row = row(list, text);
		// Rows are reused, so the adapter position comes from the view, not from its index among
		// the children.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on the row that shows this text, then 确认 in the dialog it opens. */
	public static void longClickAndConfirm(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		// The listener is called directly; the id is not used by the tests.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("确认", confirm.getText().toString());
		confirm.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text a view shows, its children's included. */
	public static String text(View view) {
		if (view instanceof TextView) {
			// Each text ends in "|" so a match can stop at a whole text, as "User0|" against
			// "User10|".
			return ((TextView) view).getText() + "|";
		}
		StringBuilder text = new StringBuilder();
		// Only visible groups add their children's texts.
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}

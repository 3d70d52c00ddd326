/*
 * Tests the send side from choosing to controlling transfers. chooseTwoFiles checks Bob in
 * MainActivity, opens a docs folder in ChooseFile and checks two files; send then opens
 * File_TransferActivity and waits for Bob's two cmd 2 announcements. Tests fetch the served files
 * over HTTP, whisper Bob's progress reports and receiver commands, tap rows, and check the cmd 4
 * commands Bob gets. leave stops Bob, clears the app's send list and stops discovery.
 */
package com.example.sief;

import static com.example.sief.Peer.waitFor;
import static com.example.sief.Peer.waitForRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;

import com.example.sief.activity.ChooseFile;
import com.example.sief.activity.File_TransferActivity;
import com.example.sief.activity.MainActivity;
import com.example.sief.java.util.JsonUtil;
import com.example.sief.java.util.SendFileUtil;
import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SharpenIEF;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Choosing users and files, sending them, and the sender's controls. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
	private Peer peer;
	private File folder;
	private ListView list;

	@After
	public void leave() {
		peer.node.stop();
		// Clears the files the app sent, so the next test starts with an empty send list.
		SharpenIEF.getInstance().clearFileInfoList();
		SharpenIEF.getInstance().stopScanOthers();
	}

	/** Bob checked in MainActivity, 发送, then in ChooseFile the folder docs opened, two files checked, 发送. */
	private Intent chooseTwoFiles() throws IOException {
		// Opened in ChooseFile by tapping "docs/".
		folder = new File(Environment.getExternalStorageDirectory(), "docs");
		folder.mkdirs();
		// 4096 and 2048 zero bytes; the announced sizes and the fetched bytes are checked against
		// these files.
		Files.write(new File(folder, "notes.pdf").toPath(), new byte[4096]);
		Files.write(new File(folder, "song.mp3").toPath(), new byte[2048]);
		peer = new Peer("Bob");
		MainActivity main = Peer.startMain(false, peer).get();
		ListView users = (ListView) main.findViewById(R.id.listView_file);
		waitFor("Bob in the list", () -> Peer.text(users).contains("Bob|"));
		// Bob must be checked, or MainActivity's 发送 has no recipient.
		Peer.row(users, "Bob").findViewById(R.id.checkBox_state).performClick();
		main.findViewById(R.id.btn_send).performClick();
		Intent choose = shadowOf(main).getNextStartedActivity();
		assertEquals(ChooseFile.class.getName(), choose.getComponent().getClassName());
		ChooseFile chooser = Robolectric.buildActivity(ChooseFile.class, choose).setup().get();
		ListView files = (ListView) chooser.findViewById(R.id.listView_file);
		Peer.click(files, "docs/");
		Peer.click(files, "notes.pdf");
		Peer.click(files, "song.mp3");
		chooser.findViewById(R.id.btn_send).performClick();
		return shadowOf(chooser).getNextStartedActivity();
	}

	/** The transfer screen for both files, once Bob has both announcements. */
	private void send() throws IOException {
		File_TransferActivity activity = Robolectric.buildActivity(File_TransferActivity.class, chooseTwoFiles()).setup().get();
		list = (ListView) activity.findViewById(R.id.listView_file);
		// One cmd 2 announcement per file.
		waitFor("two announcements", () -> peer.received(2).size() == 2);
		waitFor("both rows", () -> Peer.text(list).contains("notes.pdf|") && Peer.text(list).contains("song.mp3|"));
	}

	/**
	 * Commands and reports about a file refer to it by the taskTag from its announcement.
	 */
	private String tagOf(String fileName) throws Exception {
		for (JSONObject file : peer.received(2)) {
			if (file.getString("fileName").equals(fileName)) {
				return file.getString("taskTag");
			}
		}
		throw new AssertionError(fileName + " not announced");
	}

	/** Bob's progress report (cmd 6) of a task. */
	private void report(String taskTag, int statu, long currentSize) {
		SPTransTask task = new SPTransTask();
		task.setTaskTag(taskTag);
		task.setTaskStatu(statu);
		task.setFileCurrentSize(currentSize);
		// 4096 is notes.pdf's size, so 1024 of it shows as 1.0KB/4.0KB.
		task.setFileTotalSize(4096);
		peer.node.whispers(Peer.appPeer(), new JsonUtil().packageFileInfoState(task));
	}


	private static byte[] fetch(String path) throws Exception {
		// Up to 51 tries 100 ms apart, about 5 s, as port 25481 may not be listening yet.
		for (int tries = 0; ; tries++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:25481" + path).openConnection();
				try (InputStream in = connection.getInputStream()) {
					return in.readAllBytes();
				}
			} catch (IOException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void chooseUsersAndFiles() throws Exception {
		Intent send = chooseTwoFiles();
		assertEquals(File_TransferActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(Arrays.asList(new File(folder, "notes.pdf").getAbsolutePath(), new File(folder, "song.mp3").getAbsolutePath()),
				send.getStringArrayListExtra("files"));
		// MainActivity left the checked user in SharpenIEF.receiveList.
		assertEquals("Bob", SharpenIEF.getInstance().receiveList.get(0).getUserName());
	}

	@Test
	public void sendAnnouncesServesAndFollowsEachFile() throws Exception {
		send();
		for (JSONObject file : peer.received(2)) {
			File original = new File(folder, file.getString("fileName"));
			assertEquals(original.length(), file.getLong("fileSize"));
			// The announced URL is the start of the task tag.
			assertTrue(file.getString("taskTag").startsWith(file.getString("URL")));
			// The served bytes equal the file's.
			assertArrayEquals(Files.readAllBytes(original.toPath()), fetch(new URL(file.getString("URL")).getPath()));
		}
		waitFor("the toast", () -> "文件发送完成".equals(ShadowToast.getTextOfLatestToast()));
		// The row names the recipient.
		assertTrue(Peer.text(Peer.row(list, "notes.pdf")).contains("发送给：Bob"));
		report(tagOf("notes.pdf"), 1, 1024);
		waitForRow(list, "notes.pdf", "正在发送|1.0KB/4.0KB|");
	}

	@Test
	public void tapPausesOrContinuesAndLongPressCancels() throws Exception {
		send();
		String tag = tagOf("notes.pdf");
		report(tag, 1, 1024);
		waitForRow(list, "notes.pdf", "正在发送");
		Peer.click(list, "notes.pdf");
		// A tap on a sending row sends Bob cmd 4 with operate 0, the pause.
		waitFor("pause", () -> peer.receivedOperate(4, tag, 0));
		// The row shows 暂停 only after Bob reports status 2.
		report(tag, 2, 1024);
		waitForRow(list, "notes.pdf", "暂停");
		Peer.click(list, "notes.pdf");
		waitFor("continue", () -> peer.receivedOperate(4, tag, 2));
		// After confirming, Bob gets operate 1 and the row is removed.
		Peer.longClickAndConfirm(list, "notes.pdf");
		waitFor("cancel", () -> peer.receivedOperate(4, tag, 1));
		waitFor("the row gone", () -> !Peer.text(list).contains("notes.pdf"));
	}

	@Test
	public void receiversPauseAndCancelShowOnTheRow() throws Exception {
		send();
		String tag = tagOf("song.mp3");
		JsonUtil json = new JsonUtil();
		// Bob's own pause (operate 0), then cancel (operate 1), must each show on the sender's
		// row.
		peer.node.whispers(Peer.appPeer(), json.packageReceiveFileState(peer.info.getUserID(), tag, 0));
		waitForRow(list, "song.mp3", "暂停");
		peer.node.whispers(Peer.appPeer(), json.packageReceiveFileState(peer.info.getUserID(), tag, 1));
		waitForRow(list, "song.mp3", "取消发送");
	}

	@Test
	public void thumbnailsFollowTheFileType() throws Exception {
		peer = new Peer("Bob");
		Peer.startMain(false, peer);
		SendFileUtil sendFileUtil = SharpenIEF.getInstance().getSendUtil();
		File image = new File(Environment.getExternalStorageDirectory(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A PNG gets a 240 by 240 thumbnail of the picture itself, so its centre stays red.
		Bitmap thumbnail = sendFileUtil.equalsFileType(image.getPath());
		assertEquals(240, thumbnail.getWidth());
		assertEquals(240, thumbnail.getHeight());
		assertEquals(Color.RED, thumbnail.getPixel(120, 120));
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		String[] suffixes = { "pdf", "apk", "xyz" };
		int[] icons = { R.drawable.kuaichuan_fileicon_pdf, R.drawable.kuaichuan_fileicon_apk, R.drawable.kuaichuan_fileicon_other };
		for (int i = 0; i < suffixes.length; i++) {
			File file = new File(Environment.getExternalStorageDirectory(), "file." + suffixes[i]);
			file.createNewFile();
			// sameAs compares pixels; an unknown suffix such as "xyz" gets the generic icon.
			assertTrue(suffixes[i], BitmapFactory.decodeResource(resources, icons[i]).sameAs(sendFileUtil.equalsFileType(file.getPath())));
		}
	}
}

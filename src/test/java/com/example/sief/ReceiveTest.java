/*
 * Tests receiving files end to end. A Peer named Carol whispers file announcements to the app in
 * receive mode, and a local HttpServer serves one fixed random body for every file. Each test
 * drives ReceiveFileActivity with its button, taps, long presses or Carol's whispered commands,
 * then checks row texts, the files under /mnt/sdcard/spfile and the whispers Carol got back. The
 * server's gate can freeze a download half way, so pause, continue and cancel arrive while bytes
 * are still due. leave opens the gate, stops the server, activity and peer, and deletes the test's
 * files.
 */
package com.example.sief;

import static com.example.sief.Peer.waitFor;
import static com.example.sief.Peer.waitForRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ListView;

import com.example.sief.activity.MainActivity;
import com.example.sief.activity.ReceiveFileActivity;
import com.example.sief.java.util.JsonUtil;
import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SharpenIEF;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Receiving an announced file, the receiver's controls and the sender's. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	/**
	 * Received files land here; cleanup and noFileOf scan it by name prefix.
	 */
	private static final File SPFILE = new File("/mnt/sdcard/spfile");
	/**
	 * 64 KiB body, the same bytes on each run from seed 7, compared byte for byte with the saved
	 * files.
	 */
	private final byte[] body = new byte[64 * 1024];
	{
		new Random(7).nextBytes(body);
	}
	private Peer sender;
	private Server server;
	private ActivityController<ReceiveFileActivity> controller;
	private ReceiveFileActivity activity;
	private ListView list;

	/** Serves the body on 127.0.0.1, from a Range's start when asked; with the gate shut it holds half way. */
	static class Server {
		final HttpServer http;
		/**
		 * With shut false the count is dropped at once, so await never blocks; otherwise writes
		 * stop at half until countDown.
		 */
		final CountDownLatch gate = new CountDownLatch(1);
		/**
		 * The Range header of each request, "null" when absent; tests count requests and check
		 * that a resumed one asks for bytes.
		 */
		final List<String> ranges = new CopyOnWriteArrayList<String>();

		Server(final byte[] body, boolean shut) throws IOException {
			if (!shut) {
				gate.countDown();
			}
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.setExecutor(Executors.newCachedThreadPool());
			http.createContext("/", exchange -> {
				String range = exchange.getRequestHeaders().getFirst("Range");
				ranges.add(String.valueOf(range));
				// Keeps the first number before "-": "bytes=32768-" gives 32768.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
				if (range != null) {
					exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				}
				// 206 for a range, with the remaining length: from 32768 that is 32768 bytes.
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				try (OutputStream out = exchange.getResponseBody()) {
					// 1 KiB chunks 10 ms apart, 64 chunks in all; from byte 32768 on, each chunk
					// first waits up to 30 s for the gate.
					for (int i = from; i < body.length; i += 1024) {
						if (i >= body.length / 2) {
							gate.await(30, TimeUnit.SECONDS);
						}
						out.write(body, i, Math.min(1024, body.length - i));
						out.flush();
						Thread.sleep(10);
					}
				} catch (Exception e) {
					// the app stopped reading
				}
			});
			http.start();
		}

		String url(String name) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name + "-part";
		}
	}

	@After
	public void leave() {
		// Opens the gate first so handler threads still writing are not left waiting 30 s.
		server.gate.countDown();
		server.http.stop(0);
		if (activity != null) {
			activity.onBackPressed();
		}
		sender.node.stop();
		// Deletes only files named for these tests, partial files included.
		for (File file : SPFILE.listFiles()) {
			if (file.getName().startsWith("sieftest-")) {
				file.delete();
			}
		}
	}

	/** Carol's announcement (cmd 2) of one file of this size to the app. */
	private void offer(String name, long size) {
		// Both the task tag and the URL are the server URL, which is how pause, cancel and the
		// task map refer to this file.
		SPTransTask task = new SPTransTask(name, server.url(name), 0,
				BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.kuaichuan_fileicon_other),
				"", "/sdcard/" + name, size, 0L, 0.0F, 0, "0", sender.info, server.url(name));
		// Whispered straight to the app's zyre peer.
		sender.node.whispers(Peer.appPeer(), new JsonUtil().packageFileTask(task));
	}

	/** Carol announces the files to the app in receive mode, which opens ReceiveFileActivity. */
	private void open(String... names) throws IOException {
		sender = new Peer("Carol");
		MainActivity main = Peer.startMain(true, sender).get();
		for (String name : names) {
			offer(name, body.length);
		}
		final Intent[] next = new Intent[1];
		// MainActivity starts ReceiveFileActivity on an announcement; the recorded intent is kept
		// to build that activity by hand.
		waitFor("ReceiveFileActivity", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		// Waits for every announcement so the screen opens with a row for each file.
		waitFor("every announcement", () -> SharpenIEF.getInstance().getReceiveFileInfoMap().size() == names.length);
		controller = Robolectric.buildActivity(ReceiveFileActivity.class, next[0]).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.listView_file);
		for (String name : names) {
			// Each row names Carol as the sender.
			assertTrue(Peer.text(Peer.row(list, name)).contains("来自：Carol"));
		}
	}

	/** As open, then 开始接收. */
	private void announce(String... names) throws IOException {
		open(names);
		activity.findViewById(R.id.btn_start_receive).performClick();
	}

	/**
	 * A prefix match, so partial files of the name count too.
	 */
	private static boolean noFileOf(String name) {
		for (File file : SPFILE.listFiles()) {
			if (file.getName().startsWith(name)) {
				return false;
			}
		}
		return true;
	}

	private void whisperOperate(String name, int operate) {
		sender.node.whispers(Peer.appPeer(), new JsonUtil().packageSendFileState(sender.info.getUserID(), server.url(name), operate));
	}

	@Test
	public void announcedFileIsReceivedUnderItsOwnName() throws Exception {
		server = new Server(body, false);
		// A name with non-ASCII characters and a space must be saved unchanged.
		announce("sieftest-报告 1.bin");
		waitForRow(list, "sieftest-报告 1.bin", "接收完成");
		assertArrayEquals(body, Files.readAllBytes(new File(SPFILE, "sieftest-报告 1.bin").toPath()));
		waitFor("a report of the finished file", () -> {
			for (JSONObject report : sender.received(6)) {
				// Carol must get a cmd 6 report with taskStatu 5 and the full size.
				if (report.optInt("taskStatu") == 5 && report.optLong("fileCurrentSize") == body.length) {
					return true;
				}
			}
			return false;
		});
		// Left for a moment and back: a file announced then is received as well, its size over 2 GiB
		// (only the body is served).
		controller.pause().stop().restart().start().resume();
		// 3 GiB overflows an int, so the size must be carried as a long; only the 64 KiB body is
		// served, yet the row still completes.
		offer("sieftest-报告 2.bin", 3L << 30);
		waitForRow(list, "sieftest-报告 2.bin", "接收完成");
	}

	@Test
	public void tapPausesAndContinuesLongPressCancels() throws Exception {
		// Gate shut, so both downloads stall half way and stay in 正在接收.
		server = new Server(body, true);
		announce("sieftest-a.bin", "sieftest-b.bin");
		waitForRow(list, "sieftest-a.bin", "正在接收");
		waitForRow(list, "sieftest-b.bin", "正在接收");
		Peer.click(list, "sieftest-a.bin");
		// A tap sends Carol cmd 5 with operate 0 for a's URL.
		waitFor("cmd 5 pause", () -> sender.receivedOperate(5, server.url("sieftest-a.bin"), 0));
		waitForRow(list, "sieftest-a.bin", "暂停");
		Peer.longClickAndConfirm(list, "sieftest-b.bin");
		waitFor("cmd 5 cancel", () -> sender.receivedOperate(5, server.url("sieftest-b.bin"), 1));
		// The cancelled file is deleted and its row removed.
		waitFor("b deleted", () -> noFileOf("sieftest-b.bin") && !Peer.text(list).contains("sieftest-b.bin"));
		// The gate opens before continuing, so a can finish.
		server.gate.countDown();
		Peer.click(list, "sieftest-a.bin");
		waitForRow(list, "sieftest-a.bin", "接收完成");
		assertArrayEquals(body, Files.readAllBytes(new File(SPFILE, "sieftest-a.bin").toPath()));
	}

	@Test
	public void sendersCommandsPauseContinueAndCancel() throws Exception {
		server = new Server(body, true);
		announce("sieftest-c.bin");
		String pause = new JsonUtil().packageSendFileState(sender.info.getUserID(), server.url("sieftest-c.bin"), 0);
		// The command parses back to the sender's id, which the app matches against the task.
		assertEquals(sender.info.getUserID(), new JsonUtil().analysisJson(pause).getMatchUserInfo().getUserID());
		waitForRow(list, "sieftest-c.bin", "正在接收");
		whisperOperate("sieftest-c.bin", 0);
		waitForRow(list, "sieftest-c.bin", "暂停");
		// Paused after a single request, with its partial file kept.
		waitFor("the download stopped", () -> server.ranges.size() == 1 && !noFileOf("sieftest-c.bin-part.temp"));
		whisperOperate("sieftest-c.bin", 2);
		// The continue makes a second request that resumes with a byte range.
		waitFor("the download going on from its bytes", () -> server.ranges.size() == 2 && server.ranges.get(1).startsWith("bytes="));
		waitForRow(list, "sieftest-c.bin", "正在接收");
		// The cancel comes while bytes flow, a progress callback queued; the main looper runs once it is handled.
		server.gate.countDown();
		// With the looper stopped, this waits until a progress callback sits queued on it.
		waitFor("a progress callback queued", false, () -> !shadowOf(Looper.getMainLooper()).isIdle());
		whisperOperate("sieftest-c.bin", 1);
		// The cancel must be handled off the main looper: status 3 and the files removed while the
		// progress callback is still queued.
		waitFor("the cancel handled", false, () -> {
			SPTransTask task = SharpenIEF.getInstance().getReceiveFileUtil().fileInfoMap.get(server.url("sieftest-c.bin"));
			return noFileOf("sieftest-c.bin") && task != null && task.getTaskStatu() == 3;
		});
		// After the queued progress runs, the row must still read 取消.
		waitForRow(list, "sieftest-c.bin", "取消");
		assertTrue(noFileOf("sieftest-c.bin"));
	}

	@Test
	public void sendersCancelBeforeStartLeavesTheOtherFiles() throws Exception {
		server = new Server(body, false);
		// As in the app's first session: the receive helper keeps a map of its own until 开始接收.
		SharpenIEF.getInstance().getReceiveFileUtil().setReceiveFileInfoMap(new ConcurrentHashMap<String, SPTransTask>());
		open("sieftest-d.bin", "sieftest-e.bin");
		// Carol cancels d before 开始接收 is pressed.
		whisperOperate("sieftest-d.bin", 1);
		waitForRow(list, "sieftest-d.bin", "取消");
		activity.findViewById(R.id.btn_start_receive).performClick();
		// e is still received after the start.
		waitForRow(list, "sieftest-e.bin", "接收完成");
	}

	@Test
	public void unansweredUrlFails() throws Exception {
		server = new Server(body, false);
		// Stopped before announcing, so the download's connection is refused.
		server.http.stop(0);
		announce("sieftest-gone.bin");
		waitForRow(list, "sieftest-gone.bin", "失败");
	}
}

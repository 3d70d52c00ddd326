/*
 * Drives MainActivity's user list against Peer nodes: a peer appears as its announcement arrives
 * and disappears when its node stops. A check must stay with its user while ListView reuses row
 * views during scrolls, receive mode hides check boxes, and 返回 makes the app's node leave. Each
 * test stores a peer in the field so leave can stop it along with the app's discovery.
 */
package com.example.sief;

import static com.example.sief.Peer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.example.sief.activity.MainActivity;
import com.example.sief.pa.SPUserInfo;
import com.example.sief.pa.SharpenIEF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Nearby users come and go in MainActivity's list; 返回 leaves the network. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private Peer peer;

	@After
	public void leave() {
		// Stops the test's node and the app's discovery, so the next test starts on a quiet
		// network.
		peer.node.stop();
		SharpenIEF.getInstance().stopScanOthers();
	}

	@Test
	public void peersShowAsTheyComeAndGo() {
		MainActivity main = Peer.startMain(false).get();
		ListView list = (ListView) main.findViewById(R.id.listView_file);
		peer = new Peer("Alice");
		// Peer.text ends each TextView's text with "|", so this matches a name row followed by its
		// id row.
		waitFor("Alice in the list", () -> Peer.text(list).contains("Alice|id-Alice|"));
		assertEquals(View.VISIBLE, Peer.row(list, "Alice").findViewById(R.id.checkBox_state).getVisibility());
		// Once the node stops, the app sees it leave and the list must empty.
		peer.node.stop();
		waitFor("Alice gone", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void aCheckStaysWithItsUserWhenRowsAreReused() {
		List<Peer> others = new ArrayList<Peer>();
		// Twelve users need more rows than the screen shows, so scrolling makes ListView reuse row
		// views.
		for (int i = 0; i < 12; i++) {
			others.add(new Peer("User" + i));
		}
		peer = others.get(0);
		try {
			MainActivity main = Peer.startMain(false, others.toArray(new Peer[0])).get();
			ListView list = (ListView) main.findViewById(R.id.listView_file);
			waitFor("everyone in the list", () -> list.getAdapter().getCount() == 12);
			// The "|" keeps "User10" and "User11" from matching.
			Peer.row(list, "User0|").findViewById(R.id.checkBox_state).performClick();
			// Scrolls down, then back up; after each, every shown row must be checked exactly when
			// it shows User0.
			for (int by : new int[] { 1000, -1000 }) {
				list.scrollListBy(by);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				for (int i = 0; i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					assertEquals(Peer.text(row), Peer.text(row).startsWith("User0|"), ((CheckBox) row.findViewById(R.id.checkBox_state)).isChecked());
				}
			}
			// The adapter's selection holds User0's id alone.
			assertEquals(Arrays.asList(peer.info.getUserID()), main.adapter.getSelectUserInfoList().stream().map(SPUserInfo::getUserID).collect(Collectors.toList()));
		} finally {
			for (Peer other : others) {
				other.node.stop();
			}
		}
	}

	@Test
	public void receiveModeRowsHaveNoCheckBox() {
		peer = new Peer("Alice");
		MainActivity main = Peer.startMain(true, peer).get();
		ListView list = (ListView) main.findViewById(R.id.listView_file);
		waitFor("Alice in the list", () -> Peer.text(list).contains("Alice|"));
		// In receive mode the check box is GONE, not just unchecked.
		assertEquals(View.GONE, Peer.row(list, "Alice").findViewById(R.id.checkBox_state).getVisibility());
	}

	@Test
	public void backLeavesTheNetwork() {
		peer = new Peer("Alice");
		MainActivity main = Peer.startMain(false, peer).get();
		// Read before the back press, while the app's user info still holds its peer id.
		String app = Peer.appPeer();
		main.findViewById(R.id.btn_back).performClick();
		assertTrue(main.isFinishing());
		// Peer's present set drops the app's uuid when the EXIT arrives.
		waitFor("the app's EXIT", () -> !peer.present.contains(app));
	}
}

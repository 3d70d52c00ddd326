/*
 * Checks a Zcertstore backed by a folder, under Robolectric: a certificate file written to a
 * temporary folder is found by its public key, an unknown key yields a certificate whose self is
 * 0, a certificate inserted into a second, empty store can then be found there, and a closed store
 * has self 0.
 */
package org.zeromq.czmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The certificate store of a folder, over czmq. */
@RunWith(RobolectricTestRunner.class)
public class ZcertstoreTest {
	private static final String KEY = "sG1Jo+0<{xzeZn={yg[[E:&*Tqpms@9Oe<C4ulqT";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void looksUpInsertsPrintsAndCloses() throws Exception {
		File certs = folder.newFolder("certs");
		Files.write(new File(certs, "peer.crt").toPath(),
				("metadata\ncurve\n    public-key = \"" + KEY + "\"\n").getBytes(StandardCharsets.UTF_8));
		Zcertstore store = new Zcertstore(certs.getPath());
		Zcert cert = store.lookup(KEY);
		assertNotEquals(0, cert.self);
		assertEquals(0, store.lookup("no such key").self);

		Zcertstore second = new Zcertstore(folder.newFolder("empty").getPath());
		// The empty folder must not know KEY before the insert, so the next assertion shows that
		// the insert itself made the certificate findable.
		assertEquals(0, second.lookup(KEY).self);
		second.insert(cert);
		assertNotEquals(0, second.lookup(KEY).self);
		second.print();
		Zcertstore.test(false);

		second.close();
		store.close();
		assertEquals(0, store.self);
	}
}

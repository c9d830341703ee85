package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class CryptedStorageTest {

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	@Test
	public void readsBackWhatItWroteWithItsKeyOnly() throws Exception {
		String path = new File(mDir.getRoot(), "store").getPath();
		// The key is given as bytes; the same bytes are needed to read the file back.
		CryptedStorage s = new CryptedStorage(path, "key-of-the-user".getBytes("UTF-8"));
		s.setBin(1, new byte[] {1, 2, 3});
		// Non-ASCII text checks that strings survive the round trip.
		s.setString(2, "Zeitung äöü");
		s.setBool(3, true);
		s.setString(4, "dropped");
		// Unset before the save, so key 4 is not written, as the null read below shows.
		s.unsetString(4);
		assertTrue(s.save());

		CryptedStorage same = new CryptedStorage(path, "key-of-the-user".getBytes("UTF-8"));
		// A new instance reads everything from the file alone.
		assertTrue(same.load());
		assertArrayEquals(new byte[] {1, 2, 3}, same.getBin(1));
		assertEquals("Zeitung äöü", same.getString(2));
		assertTrue(same.getBool(3, false));
		assertNull(same.getString(4));

		CryptedStorage other = new CryptedStorage(path, "key-of-another".getBytes("UTF-8"));
		// The wrong key fails to load, and no value is readable.
		assertFalse(other.load());
		assertNull(other.getString(2));
		// A missing file makes load return false rather than throw.
		assertFalse(new CryptedStorage(new File(mDir.getRoot(), "none").getPath(), "key-of-the-user".getBytes("UTF-8")).load());
	}
}

/*
 * Tests both pool kinds that createPool picks from. With a pool path set it returns the
 * file-backed FiledMemoryPoolDivisible, and with 64 MiB of available memory set it returns the
 * native FiledMemoryPoolInDivisible. roundTrip runs the same writes and reads on either kind.
 * After each test, the two system properties named by the pool's constants are cleared, so a
 * setting does not carry into the next test.
 */
package org.zaltefen.arh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both pool kinds, as createPool picks them. */
public class FiledMemoryPoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty(FiledMemoryPool.PROP_POOL_AVAILABLE_MEMORY);
		System.clearProperty(FiledMemoryPool.PROP_POOL_PATH);
	}

	/** Puts bytes across block edges and reads them back every way the pool offers. */
	private static void roundTrip(FiledMemoryPool pool) throws Exception {
		// Byte i holds the low 8 bits of i, so every later read can be checked by arithmetic; for
		// example, offset 998 holds 998 - 768 = 230.
		for (int i = 0; i < 1000; i++)
			pool.put(i, (byte) i);
		pool.write(1000, 3, new byte[] { 7, 8, 9 });
		pool.fill(1003, 1010, (byte) 5);
		assertEquals((byte) 200, pool.get(200));
		// Offsets 256 to 259 hold 0, 1, 2 and 3, which read little-endian as 0x03020100.
		assertEquals(0x03020100, pool.readIntLittleEndian(256));
		// Offsets 255 and 256 hold 0xff and 0x00, so the short is 0x00ff, and its low byte is
		// compared.
		assertEquals(0x00ff, pool.readShortLittleEndian(255) & 0xff);
		assertEquals((short) 0x0201, pool.readShortLittleEndian(1));
		byte[] six = new byte[6];
		// Offsets 253 to 258 cross 256, where the stored values wrap from 255 to 0.
		assertEquals(6, pool.read6(253, six));
		assertArrayEquals(new byte[] { (byte) 253, (byte) 254, (byte) 255, 0, 1, 2 }, six);
		byte[] n = new byte[4];
		assertEquals(4, pool.readN(998, 4, n));
		// Offsets 998 and 999 hold 230 and 231 from the loop, while 1000 and 1001 hold 7 and 8
		// from write.
		assertArrayEquals(new byte[] { (byte) 230, (byte) 231, 7, 8 }, n);
		byte[] r = new byte[5];
		assertEquals(5, pool.read(1002, 5, r));
		// 1002 holds the 9 from write, and 1003 to 1006 hold the 5 from fill.
		assertArrayEquals(new byte[] { 9, 5, 5, 5, 5 }, r);
		// A negative offset reads no bytes, while an offset past all written data returns -1.
		assertEquals(0, pool.readN(-1, 4, n));
		assertEquals(-1, pool.read(4000, 200, new byte[200]));
	}

	@Test
	public void filePoolKeepsBytesAndItsFileIsDeleted() throws Exception {
		File poolFile = new File(tmp.getRoot(), "ArchiDroid/pool.tmp");
		// The path sits in a subfolder that does not exist yet; deletePoolFile must remove that
		// subfolder as well as the file.
		FiledMemoryPool.setPoolPath(poolFile.getPath());
		FiledMemoryPool pool = FiledMemoryPool.createPool(4096);
		assertTrue(pool instanceof FiledMemoryPoolDivisible);
		roundTrip(pool);
		assertTrue(poolFile.exists());
		FiledMemoryPool.deletePoolFile();
		assertFalse(poolFile.exists());
		assertFalse(poolFile.getParentFile().exists());
	}

	@Test
	public void filePoolKeepsBytesAcrossNewBlocksAndFlash() throws Exception {
		FiledMemoryPool.setPoolPath(new File(tmp.getRoot(), "pool.tmp").getPath());
		FiledMemoryPool pool = FiledMemoryPool.createPool(4096);
		pool.put(1, (byte) 9);
		pool.put(768, (byte) 1); // a block past the file's end, after block 0 was written
		// A byte never written reads as 0.
		assertEquals(0, pool.get(769));
		pool.put(300, (byte) 7);
		// After flash, bytes written both before and after it read back unchanged.
		pool.flash();
		assertEquals(7, pool.get(300));
		assertEquals(9, pool.get(1));
		pool.close();
	}

	@Test
	public void nativePoolWhenMemoryIsEnough() throws Exception {
		// 64 MiB of available memory is enough for createPool to pick the native in-memory kind.
		FiledMemoryPool.setAvailableMemory(64L * 1024 * 1024);
		FiledMemoryPool pool = FiledMemoryPool.createPool(4096);
		assertTrue(pool instanceof FiledMemoryPoolInDivisible);
		roundTrip(pool);
		// A call into the native library checks that it is loaded and answers.
		assertEquals("archlib-jni", new ArchlibJni().stringFromJNI());
		pool.close();
	}
}

package de.brirovio.unrar.crc;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** The unrar package's SHA-1 gives the standard digests. */
public class SHATest {

	private static String hex(Long[] digest) {
		StringBuilder sb = new StringBuilder();
		for (Long word : digest)
			sb.append(String.format("%08x", word));
		return sb.toString();
	}

	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void handsOffDigestIsStandard() {
		SHA sha = new SHA(true);
		sha.hash_process("abc".getBytes(), 3);
		Long[] digest = new Long[5];
		sha.hash_final(digest);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(digest));
	}

	/** 512 MiB is 2^32 bits, past what the low word of the bit count holds. */
	@Test
	public void digestCountsLengthsPast512MiB() throws Exception {
		SHA sha = new SHA(false); // rewrites the data it hashes, so each chunk is new
		MessageDigest standard = MessageDigest.getInstance("SHA-1");
		for (int i = 0; i < 512; i++) {
			standard.update(new byte[1 << 20]);
			sha.hash_process(new byte[1 << 20], 1 << 20);
		}
		Long[] digest = new Long[5];
		sha.hash_final(digest);
		assertEquals(hex(standard.digest()), hex(digest));
	}
}

/*
 * Each writer walks the map in its iteration order, so a LinkedHashMap fixes the entry order, and
 * encodes text as UTF-8. zip, 7z and tar go through java.util.zip and commons-compress. rar
 * assembles RAR 4 bytes by hand in memory: block() frames each header, le() writes its
 * little-endian fields, and encrypt() prepares file data when a password is given.
 */
package org.zaltefen.archidroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writes small archives for the tests. Entries map a name to its text; a name ending in "/" is a
 * folder.
 */
public final class Archives {

	public static void zip(File out, Map<String, String> entries) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
		for (Map.Entry<String, String> e : entries.entrySet()) {
			// A key ending in "/" names a folder entry as zip has it, and its empty text writes no
			// bytes.
			zip.putNextEntry(new ZipEntry(e.getKey()));
			zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
	}

	static void sevenZ(File out, Map<String, String> entries, SevenZMethod method) throws IOException {
		SevenZOutputFile sevenZ = new SevenZOutputFile(out);
		sevenZ.setContentCompression(method);
		for (Map.Entry<String, String> e : entries.entrySet()) {
			SevenZArchiveEntry entry = new SevenZArchiveEntry();
			// 7z names carry no trailing slash; the folder flag is set on its own.
			entry.setName(e.getKey().replaceAll("/$", ""));
			entry.setDirectory(e.getKey().endsWith("/"));
			sevenZ.putArchiveEntry(entry);
			sevenZ.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			sevenZ.closeArchiveEntry();
		}
		sevenZ.close();
	}

	/** A tar, gzipped when the name ends in gz, bzip2ed when it ends in bz2. */
	static void tar(File out, Map<String, String> entries) throws IOException {
		OutputStream os = new FileOutputStream(out);
		// Matching the last letters alone catches .tgz and .tar.gz as well as .tbz2 and .tar.bz2.
		if (out.getName().endsWith("gz"))
			os = new GZIPOutputStream(os);
		else if (out.getName().endsWith("bz2"))
			os = new BZip2CompressorOutputStream(os);
		TarArchiveOutputStream tar = new TarArchiveOutputStream(os);
		for (Map.Entry<String, String> e : entries.entrySet()) {
			byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
			// A key ending in "/" makes TarArchiveEntry a folder entry.
			TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		tar.close();
	}

	static void gz(File out, String text) throws IOException {
		OutputStream os = new GZIPOutputStream(new FileOutputStream(out));
		os.write(text.getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	static void bz2(File out, String text) throws IOException {
		OutputStream os = new BZip2CompressorOutputStream(new FileOutputStream(out));
		os.write(text.getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	/**
	 * A RAR 4 archive of stored entries; with a password each file's data is AES-128 encrypted
	 * with the RAR 3 key derivation. encryptedHeaders marks the main header as encrypting the
	 * headers that follow, and writes none.
	 */
	public static void rar(File out, Map<String, String> entries, String password, boolean encryptedHeaders) throws Exception {
		ByteArrayOutputStream rar = new ByteArrayOutputStream();
		// The fixed marker comes first and, unlike the blocks after it, carries no CRC of its own.
		rar.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		rar.write(block(0x73, encryptedHeaders ? 0x0080 : 0, new byte[6]));
		for (Map.Entry<String, String> e : entries.entrySet()) {
			// With encrypted headers no file blocks are written at all, whatever the map holds.
			if (encryptedHeaders)
				break;
			// RAR names use backslashes and no trailing slash: "d/x.txt" becomes "d\x.txt" and
			// "rd/" becomes "rd".
			String name = e.getKey().replaceAll("/$", "").replace('/', '\\');
			boolean dir = e.getKey().endsWith("/");
			byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
			CRC32 crc = new CRC32();
			crc.update(data);
			byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
			// Folders and unprotected files are stored as they are; the CRC above always covers
			// the plain bytes.
			byte[] packed = password == null || dir ? data : encrypt(data, password, salt);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Packed and unpacked sizes differ once padding is added: 9 plain bytes encrypt to 16,
			// giving 16 here and 9 below.
			le(head, packed.length, 4);
			le(head, data.length, 4);
			head.write(2); // Win32
			le(head, crc.getValue(), 4);
			le(head, 0x21 << 25 | 1 << 21, 4); // 2001-01-01
			head.write(29);
			head.write(0x30); // stored
			// US_ASCII makes the length a byte count; a character outside ASCII is written as '?'.
			byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
			le(head, nameBytes.length, 2);
			le(head, dir ? 0x10 : 0x20, 4);
			head.write(nameBytes);
			int flags = 0x8000 | (dir ? 0xe0 : 0);
			// Only an encrypted file carries the salt, right after its name.
			if (password != null && !dir) {
				head.write(salt);
				flags |= 0x0404;
			}
			rar.write(block(0x74, flags, head.toByteArray()));
			rar.write(packed);
		}
		rar.write(new byte[] { (byte) 0xc4, 0x3d, 0x7b, 0x00, 0x40, 0x07, 0x00 });
		FileOutputStream os = new FileOutputStream(out);
		os.write(rar.toByteArray());
		os.close();
	}

	/**
	 * A block is its 2-byte CRC, type, 2-byte flags and 2-byte size, then rest. The size counts
	 * all 7 leading bytes, so a 6-byte body gives 13, and the CRC is the low 16 bits of CRC-32
	 * over everything after the CRC field.
	 */
	private static byte[] block(int type, int flags, byte[] rest) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type);
		le(b, flags, 2);
		le(b, rest.length + 7, 2);
		b.write(rest);
		CRC32 crc = new CRC32();
		crc.update(b.toByteArray());
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		le(whole, crc.getValue() & 0xffff, 2);
		whole.write(b.toByteArray());
		return whole.toByteArray();
	}

	/**
	 * Writes the low byte first; ByteArrayOutputStream keeps only the low 8 bits of each int, so
	 * 0x1234 in 2 bytes gives 0x34, 0x12.
	 */
	private static void le(ByteArrayOutputStream b, long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			b.write((int) (value >>> (8 * i)));
	}

	/** RAR 3 encryption: SHA-1 key derivation over password (UTF-16LE) and salt, AES-128-CBC. */
	private static byte[] encrypt(byte[] data, String password, byte[] salt) throws Exception {
		byte[] pw = password.getBytes(StandardCharsets.UTF_16LE);
		byte[] seed = new byte[pw.length + salt.length];
		System.arraycopy(pw, 0, seed, 0, pw.length);
		System.arraycopy(salt, 0, seed, pw.length, salt.length);
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		byte[] iv = new byte[16];
		// Each of the 0x40000 rounds adds the seed and a 3-byte little-endian round number. On
		// every 0x4000th round a clone supplies the last byte of its digest as one IV byte, 16 in
		// all, while the running hash goes on.
		for (int i = 0; i < 0x40000; i++) {
			sha.update(seed);
			sha.update(new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16) });
			if (i % 0x4000 == 0)
				iv[i / 0x4000] = ((MessageDigest) sha.clone()).digest()[19];
		}
		byte[] digest = sha.digest();
		byte[] key = new byte[16];
		// Each 4-byte word of the digest is reversed: digest bytes 0 to 3 become key bytes 3 to 0.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				key[i * 4 + j] = digest[i * 4 + 3 - j];
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// NoPadding needs whole blocks, so zeros fill up to a multiple of 16: 9 bytes become 16
		// and 16 stay 16.
		byte[] padded = new byte[(data.length + 15) / 16 * 16];
		System.arraycopy(data, 0, padded, 0, data.length);
		return aes.doFinal(padded);
	}
}

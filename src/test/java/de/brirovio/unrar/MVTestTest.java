/*
 * Builds a zip, a bzip2 tar and a password-protected RAR at run time, runs the MVTest harness on
 * each, and checks the files it leaves under testdata; the After method removes those files, the
 * folders and the RAR.
 */
package de.brirovio.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.After;
import org.junit.Test;
import org.zaltefen.archidroid.Archives;

/** The developer harness extracts real archives into testdata/ of the working folder. */
public class MVTestTest {

	private final File testdata = new File("testdata");
	private final File rar = new File("c:\\Debug2.rar");

	@After
	public void clean() throws Exception {
		// Children come before their folders, since File.delete removes only empty folders; a
		// missing file just makes delete return false.
		for (File f : new File[] { new File(testdata, "d/z.txt"), new File(testdata, "d"), new File(testdata, "t.txt"),
				new File(testdata, "r.txt"), new File(testdata, "rd"), testdata, rar })
			f.delete();
	}

	@Test
	public void harnessExtractsZipTarBz2AndTheRarOfMain() throws Exception {
		File zip = File.createTempFile("harness", ".zip");
		Map<String, String> zipped = new LinkedHashMap<String, String>();
		zipped.put("d/z.txt", "zipped");
		Archives.zip(zip, zipped);
		MVTest.testZip(zip.getPath());
		assertEquals("zipped", new String(Files.readAllBytes(new File(testdata, "d/z.txt").toPath())));

		File tbz = File.createTempFile("harness", ".tar.bz2");
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(Files.newOutputStream(tbz.toPath())));
		TarArchiveEntry entry = new TarArchiveEntry("t.txt");
		// The size must be set before putArchiveEntry and match the three bytes written after it.
		entry.setSize(3);
		tar.putArchiveEntry(entry);
		tar.write("tar".getBytes());
		tar.closeArchiveEntry();
		tar.close();
		MVTest.testTAR(tbz.getPath());
		assertEquals("tar", new String(Files.readAllBytes(new File(testdata, "t.txt").toPath())));

		Map<String, String> rared = new LinkedHashMap<String, String>();
		rared.put("rd/", "");
		rared.put("r.txt", "rar 12345");
		// Plain headers with data under password 12345; the "rd/" key becomes a folder entry,
		// which the last assertions expect main to create.
		Archives.rar(rar, rared, "12345", false);
		MVTest.main(new String[0]);
		assertTrue(new File(testdata, "rd").isDirectory());
		assertEquals("rar 12345", new String(Files.readAllBytes(new File(testdata, "r.txt").toPath())));
	}
}

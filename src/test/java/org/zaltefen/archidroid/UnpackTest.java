/*
 * Unpacks archives through the unpack screen, with its tasks run inline. Every supported archive
 * type is built with the same content, a folder d holding a.txt plus b.txt, and each test checks
 * the extracted files, the log, the progress counter and the buttons. Further tests cover bad
 * paths and damaged files, gz and bz2 files holding a single entry, and whether the rar and 7z
 * unpackers, called directly, leave files open. The last tests unpack only what is checked in the
 * content chooser activity.
 */
package org.zaltefen.archidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Unpacking whole archives, its errors, and a selection from the content tree. */
@RunWith(RobolectricTestRunner.class)
public class UnpackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * "d/" with empty text is a folder entry. The LinkedHashMap keeps insertion order, so d is
	 * added before d/a.txt and b.txt.
	 */
	private final Map<String, String> content = Screens.entries("d/", "", "d/a.txt", "alpha", "b.txt", "bee");

	/**
	 * Picks the builder by name: .rar, or .7z with LZMA2 when the name starts with "lzma2" and
	 * LZMA otherwise. Any name containing ".t" goes to the tar builder, which covers a.tar,
	 * a.tar.gz, a.tgz, a.tar.bz2 and a.tbz2. Everything else, such as a.zip, a.jar or a.apk, goes
	 * to the zip builder.
	 */
	private File archive(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		if (name.endsWith(".rar"))
			Archives.rar(f, content, null, false);
		else if (name.endsWith(".7z"))
			Archives.sevenZ(f, content, name.startsWith("lzma2") ? SevenZMethod.LZMA2 : SevenZMethod.LZMA);
		else if (name.contains(".t"))
			Archives.tar(f, content);
		else
			Archives.zip(f, content);
		return f;
	}

	@Test
	public void everyArchiveTypeUnpacksWhole() throws Exception {
		for (String name : new String[] { "a.zip", "a.jar", "a.apk", "a.rar", "lzma.7z", "lzma2.7z", "a.tar",
				"a.tar.gz", "a.tgz", "a.tar.bz2", "a.tbz2" }) {
			File out = tmp.newFolder();
			mainActivity a = Screens.unpackScreen(archive(name).getPath(), out.getPath());
			a.findViewById(R.id.button1).performClick();
			List<String> counters = new ArrayList<String>();
			// Running the main looper one task at a time, and reading the counter after each,
			// captures intermediate values that a single idle would overwrite.
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				counters.add(((TextView) a.findViewById(R.id.textProgrCounter)).getText().toString());
			}
			assertEquals(name, "alpha", Screens.read(new File(out, "d/a.txt")));
			assertEquals(name, "bee", Screens.read(new File(out, "b.txt")));
			String log = Screens.log(a);
			// Each extracted file gets a log line with its absolute path followed by ": ", and the
			// log must also contain "done".
			assertTrue(name, log.contains(new File(out, "b.txt").getAbsolutePath() + ": ") && log.contains("done"));
			assertTrue(name, log.contains("Unpacking completed"));
			// The content has three entries, two of them files, so the first step reads 1/3 when
			// the folder is counted and 1/2 when it is not.
			assertTrue(name + counters, counters.contains("1/3") || counters.contains("1/2"));
			assertTrue(name, a.findViewById(R.id.button1).isEnabled());
		}
	}

	private File[] gzAndBz2() throws Exception {
		File gz = new File(tmp.getRoot(), "notes.txt.gz");
		Archives.gz(gz, "gzip text");
		File bz = new File(tmp.getRoot(), "list.txt.bz2");
		Archives.bz2(bz, "bzip2 text");
		return new File[] { gz, bz };
	}

	@Test
	public void gzAndBz2UnpackIntoTheOutputFolder() throws Exception {
		// Both inputs share one output folder; the final check shows that nothing was written next
		// to the inputs in the temporary root.
		File out = tmp.newFolder();
		for (File in : gzAndBz2()) {
			String log = Screens.press(Screens.unpackScreen(in.getPath(), out.getPath()), R.id.button1);
			assertTrue(log, log.contains("Unpacking completed"));
		}
		assertEquals("gzip text", Screens.read(new File(out, "notes.txt")));
		assertEquals("bzip2 text", Screens.read(new File(out, "list.txt")));
		assertFalse(new File(tmp.getRoot(), "notes.txt").exists() || new File(tmp.getRoot(), "list.txt").exists());
	}

	@Test
	public void archivesAndUnpackedFilesAreClosed() throws Exception {
		for (String name : new String[] { "a.rar", "a.7z" }) {
			File in = archive(name), out = tmp.newFolder();
			// The output path on the screen is left empty, because the unpacker is given out
			// directly.
			mainActivity a = Screens.unpackScreen(in.getPath(), "");
			ArchiveUnpacker unpacker = name.endsWith(".rar")
					? new RarArchiveUnpacker(a, a.new DoTask(), in.getPath(), out.getPath(), false, null)
					: new Z7ArchiveUnpacker(a, a.new DoTask(), in.getPath(), out.getPath());
			// Screens.isOpen scans /proc/self/fd, so these checks only work on Linux.
			unpacker.getListContent();
			assertFalse(name, Screens.isOpen(in));
			unpacker.unpack();
			assertFalse(name, Screens.isOpen(in) || Screens.isOpen(new File(out, "b.txt")));
		}
	}

	@Test
	public void badInputOrOutputIsReportedAndButtonsComeBack() throws Exception {
		File zip = archive("a.zip");
		File other = tmp.newFile("a.doc");
		// The cases are: blank input; a missing file; a folder given as input; an output folder
		// under a regular file, which cannot be created; and a .doc file, an unsupported type.
		String[][] cases = { { " ", tmp.getRoot().getPath(), "No input file is given" },
				{ new File(tmp.getRoot(), "none.zip").getPath(), tmp.getRoot().getPath(), "The input file does not exist or is a folder" },
				{ tmp.getRoot().getPath(), tmp.getRoot().getPath(), "The input file does not exist or is a folder" },
				{ zip.getPath(), new File(other, "sub").getPath(), "The output folder cannot be written" },
				{ other.getPath(), tmp.getRoot().getPath(), "This file type is not supported" } };
		for (String[] c : cases) {
			mainActivity a = Screens.unpackScreen(c[0], c[1]);
			String log = Screens.press(a, R.id.button1);
			assertEquals(c[2], Screens.dialogMessage());
			assertTrue(log, log.contains("Error while unpacking"));
			assertTrue(a.findViewById(R.id.button1).isEnabled());
			assertTrue(a.findViewById(R.id.see_archive_button).isEnabled());
		}
	}

	@Test
	public void damagedArchivesStopWithAnError() throws Exception {
		for (String name : new String[] { "bad.zip", "bad.7z", "bad.tar", "bad.rar" }) {
			File f = tmp.newFile(name);
			// The input is 100 copies of "no archive ", 1100 bytes of text that do not form an
			// archive of any of these types.
			java.nio.file.Files.write(f.toPath(), new String(new char[100]).replace("\0", "no archive ").getBytes());
			mainActivity a = Screens.unpackScreen(f.getPath(), tmp.newFolder().getPath());
			String log = Screens.press(a, R.id.button1);
			assertTrue(name + log, log.contains("Error while unpacking"));
			// Only the tar case must add "The archive may be corrupted"; rar must show some dialog
			// but is exempt from the generic message.
			assertTrue(name + log, !name.endsWith(".tar") || log.contains("The archive may be corrupted"));
			assertTrue(name, Screens.dialogMessage() != null);
			assertTrue(name, name.endsWith(".rar") || Screens.dialogMessage().equals("The process stopped with an error"));
			assertTrue(name, a.findViewById(R.id.button1).isEnabled());
		}
	}

	@Test
	public void checkedFolderOfTheContentTreeIsAllThatUnpacks() throws Exception {
		for (String name : new String[] { "a.zip", "a.rar", "a.7z", "a.tar" }) {
			File out = tmp.newFolder();
			mainActivity a = Screens.unpackScreen(archive(name).getPath(), out.getPath());
			// The button starts the chooser for a result. Robolectric does not launch it, so the
			// recorded intent is used to build a real UA_ContentChooserActivity.
			Screens.press(a, R.id.see_archive_button);
			IntentForResult tree = shadowOf(a).getNextStartedActivityForResult();
			UA_ContentChooserActivity ua = Robolectric.buildActivity(UA_ContentChooserActivity.class, tree.intent).setup().get();
			UA_ContentArrayAdapter rows = (UA_ContentArrayAdapter) ua.getListAdapter();
			assertEquals(name, "d", rows.getItem(0).getName());
			assertEquals(name, "b.txt", rows.getItem(1).getName());
			// The select button stays off until some row is checked.
			assertFalse(ua.findViewById(R.id.selectButton).isEnabled());
			((CheckBox) rows.getView(0, null, ua.getListView()).findViewById(R.id.checkBox1)).setChecked(true);
			// Checking row 0, the folder d, turns selection on.
			assertTrue(ua.findViewById(R.id.selectButton).isEnabled());
			ua.findViewById(R.id.selectButton).performClick();
			Intent result = shadowOf(ua).getResultIntent();
			// The chooser's result is handed back to the screen, which starts the unpack; idle
			// lets it run.
			shadowOf(a).receiveResult(tree.intent, Activity.RESULT_OK, result);
			Screens.idle();
			assertEquals(name, "alpha", Screens.read(new File(out, "d/a.txt")));
			// b.txt was not checked, so it must not be extracted.
			assertFalse(name, new File(out, "b.txt").exists());
		}
	}

	@Test
	public void gzAndBz2ContentViewUnpacksItsEntry() throws Exception {
		for (File in : gzAndBz2()) {
			mainActivity a = Screens.unpackScreen(in.getPath(), tmp.getRoot().getPath());
			Screens.press(a, R.id.see_archive_button);
			IntentForResult tree = shadowOf(a).getNextStartedActivityForResult();
			UA_ContentChooserActivity ua = Robolectric.buildActivity(UA_ContentChooserActivity.class, tree.intent).setup().get();
			UA_ContentArrayAdapter rows = (UA_ContentArrayAdapter) ua.getListAdapter();
			// A gz or bz2 file shows exactly one row, its single entry.
			assertEquals(1, rows.getCount());
			((CheckBox) rows.getView(0, null, ua.getListView()).findViewById(R.id.checkBox1)).setChecked(true);
			ua.findViewById(R.id.selectButton).performClick();
			shadowOf(a).receiveResult(tree.intent, Activity.RESULT_OK, shadowOf(ua).getResultIntent());
			Screens.idle();
			assertTrue(Screens.log(a).contains("Unpacking completed"));
		}
		assertEquals("gzip text", Screens.read(new File(tmp.getRoot(), "notes.txt")));
		assertEquals("bzip2 text", Screens.read(new File(tmp.getRoot(), "list.txt")));
	}
}

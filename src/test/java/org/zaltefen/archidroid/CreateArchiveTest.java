/*
 * createScreen fills in the archive name and output folder, then sends a content list through
 * CA_ContentChooserActivity as if a chooser had returned it. It leaves that screen with Back so
 * that the list reaches the create screen. setting() writes preferences straight to the default
 * SharedPreferences. The tests then press Create and read the archive back with zip4j or
 * commons-compress, or unpack it again through the main screen. The temporary folder holds
 * src/docs/a.txt, src/top.txt and the empty output folder out.
 */
package org.zaltefen.archidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The create-archive screen, its settings and its errors. */
@RunWith(RobolectricTestRunner.class)
public class CreateArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File docs, top, out;

	@Before
	public void files() throws Exception {
		docs = tmp.newFolder("src", "docs");
		Files.write(new File(docs, "a.txt").toPath(), "alpha".getBytes());
		// top.txt sits beside docs, so both content paths become top-level names in the archive.
		top = new File(docs.getParentFile(), "top.txt");
		Files.write(top.toPath(), "top".getBytes());
		out = tmp.newFolder("out");
	}

	private CreateArchiveActivity createScreen(String name, String... content) {
		// AsyncTasks then run on the calling thread, so the work happens during the press instead
		// of on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		CreateArchiveActivity c = Robolectric.buildActivity(CreateArchiveActivity.class).setup().get();
		Screens.type(c, R.id.ca_ArchiveNameEditText, name);
		Screens.type(c, R.id.outPathEditText, out.getPath());
		// the content list: chooser's result into the content screen, then Back
		c.findViewById(R.id.ca_EditContentArchive).performClick();
		IntentForResult list = shadowOf(c).getNextStartedActivityForResult();
		CA_ContentChooserActivity ca = Robolectric.buildActivity(CA_ContentChooserActivity.class, list.intent).setup().get();
		ca.findViewById(R.id.btnPlus).performClick();
		IntentForResult chooser = shadowOf(ca).getNextStartedActivityForResult();
		shadowOf(ca).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(FileChooserActivity.RES_PATH, new ArrayList<String>(Arrays.asList(content))));
		// Back ends the content screen with its list as the result, which is handed to the create
		// screen next.
		ca.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(c).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(ca).getResultIntent());
		return c;
	}

	private void setting(int key, Object value) {
		// The key is a string resource id resolved through the application; a Boolean goes in as a
		// boolean and any other value is cast to String.
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
				org.robolectric.RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			e.putBoolean(org.robolectric.RuntimeEnvironment.getApplication().getString(key), (Boolean) value);
		else
			e.putString(org.robolectric.RuntimeEnvironment.getApplication().getString(key), (String) value);
		// commit writes at once, so the next Create already reads the new value.
		e.commit();
	}

	private static List<String> zipNames(File zip) throws Exception {
		ZipFile z = new ZipFile(zip);
		List<String> names = new ArrayList<String>();
		// zip4j returns a raw list, hence the cast; folder names end in "/".
		for (Object h : z.getFileHeaders())
			names.add(((FileHeader) h).getFileName());
		return names;
	}

	@Test
	public void zipHoldsTheListedFilesAndFoldersRecursively() throws Exception {
		CreateArchiveActivity c = createScreen("made", docs.getPath(), top.getPath());
		String log = Screens.press(c, R.id.ca_CreateButton);
		assertTrue(log, log.contains("Archive created"));
		List<String> names = zipNames(new File(out, "made.zip"));
		assertTrue(names.toString(), names.containsAll(Arrays.asList("docs/", "docs/a.txt", "top.txt")));
		// Exactly three entries: src, the parent folder of the listed paths, is not stored.
		assertEquals(3, names.size());
	}

	@Test
	public void zipCounterMovesAndReachesItsMaximum() throws Exception {
		// 300000 bytes give the task enough work that the counter shows middle values, not just
		// the end.
		Files.write(top.toPath(), new byte[300000]);
		CreateArchiveActivity c = createScreen("counted", top.getPath());
		c.findViewById(R.id.ca_CreateButton).performClick();
		List<String> counter = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Main-looper tasks run one at a time so that each counter text is recorded; running them
		// all at once would leave only the last.
		while (!looper.isIdle()) {
			looper.runOneTask();
			counter.add(((TextView) c.findViewById(R.id.textProgrCounter)).getText().toString());
		}
		assertTrue(counter.toString(), counter.contains("50/100"));
		assertTrue(counter.toString(), counter.contains("100/100"));
	}

	@Test
	public void settingsScreenOpensAndTarTypesAreStandard() throws Exception {
		CreateArchiveActivity c = createScreen("made", docs.getPath(), top.getPath());
		c.findViewById(R.id.ca_set_preference_button).performClick();
		Intent settings = shadowOf(c).getNextStartedActivity();
		CA_PreferenceActivity p = Robolectric.buildActivity(CA_PreferenceActivity.class, settings).setup().get();
		assertTrue(p.findPreference(c.getString(R.string.ca_pr_key_zipSplit)) != null);
		// Each preference value with the archive name it must produce: 2 plain tar, 3 gzip, 4
		// bzip2.
		String[][] types = { { "2", "made.tar" }, { "3", "made.tar.gz" }, { "4", "made.tar.bz2" } };
		for (String[] t : types) {
			setting(R.string.ca_pr_key_type_archive, t[0]);
			Screens.press(c, R.id.ca_CreateButton);
			// CompressorStreamFactory guesses the format from leading bytes it marks and resets,
			// which needs a stream with mark support.
			InputStream in = new java.io.BufferedInputStream(Files.newInputStream(new File(out, t[1]).toPath()));
			if (!t[0].equals("2"))
				in = new CompressorStreamFactory().createCompressorInputStream(in);
			TarArchiveInputStream tar = new TarArchiveInputStream(in);
			List<String> names = new ArrayList<String>();
			TarArchiveEntry e;
			while ((e = tar.getNextTarEntry()) != null) {
				// Tar folder names end in "/", which is stripped so the folder compares as "docs".
				names.add(e.getName().replaceAll("/$", ""));
				if (e.getName().equals("docs/a.txt"))
					assertEquals("alpha", new String(org.apache.commons.compress.utils.IOUtils.toByteArray(tar)));
			}
			// The entries must also come in this order, the folder before its file.
			assertEquals(t[1], Arrays.asList("docs", "docs/a.txt", "top.txt"), names);
		}
	}

	@Test
	public void encryptedZipOpensOnlyWithItsPassword() throws Exception {
		// Each crypto method gets its own archive name, so the second pass does not meet the first
		// archive.
		for (String method : new String[] { "1", "2" }) {
			setting(R.string.ca_pr_key_crypto_method, method);
			CreateArchiveActivity c = createScreen("locked" + method, top.getPath());
			Screens.setPassword(c, true, "pw");
			Screens.press(c, R.id.ca_CreateButton);
			File zip = new File(out, "locked" + method + ".zip");
			assertTrue(new ZipFile(zip).isEncrypted());
			File plain = tmp.newFolder();
			mainActivity a = Screens.unpackScreen(zip.getPath(), plain.getPath());
			// Without the password, unpacking stops and the log asks for one; with it, top.txt
			// comes out.
			assertTrue(Screens.press(a, R.id.button1).contains("password required"));
			Screens.setPassword(a, true, "pw");
			Screens.press(a, R.id.button1);
			assertEquals("top", Screens.read(new File(plain, "top.txt")));
		}
	}

	@Test
	public void splitZipHasPartsOfTheSetSizeAndUnpacksAgain() throws Exception {
		// Random bytes from the fixed seed 1 do not shrink even at level 9, so 250000 bytes fill
		// .z01 and .z02 at 100000 each and leave the rest to parts.zip.
		byte[] big = new byte[250000];
		new Random(1).nextBytes(big);
		Files.write(top.toPath(), big);
		setting(R.string.ca_pr_key_zipSplit, true);
		setting(R.string.ca_pr_key_splitLength, "5000");
		setting(R.string.ca_pr_key_compression_level, "9");
		Screens.press(createScreen("parts", top.getPath()), R.id.ca_CreateButton);
		assertEquals(100000, new File(out, "parts.z01").length());
		assertEquals(100000, new File(out, "parts.z02").length());
		assertTrue(new File(out, "parts.zip").exists());
		File again = tmp.newFolder();
		// Unpacking the .zip of the set must give back every byte of the original.
		Screens.press(Screens.unpackScreen(new File(out, "parts.zip").getPath(), again.getPath()), R.id.button1);
		assertTrue(Arrays.equals(big, Files.readAllBytes(new File(again, "top.txt").toPath())));
	}

	@Test
	public void emptyContentOrPasswordIsRefused() throws Exception {
		// With no content the dialog refuses before anything is written.
		Screens.press(createScreen("none"), R.id.ca_CreateButton);
		assertEquals("The content list is empty", Screens.dialogMessage());
		CreateArchiveActivity c = createScreen("nopw", top.getPath());
		Screens.setPassword(c, true, "");
		String log = Screens.press(c, R.id.ca_CreateButton);
		assertEquals("Protection is on but the password is empty", Screens.dialogMessage());
		assertTrue(log, log.contains("Error while creating the archive"));
		// A refused password leaves no archive and the button enabled again for another try.
		assertFalse(new File(out, "nopw.zip").exists());
		assertTrue(c.findViewById(R.id.ca_CreateButton).isEnabled());
	}

	@Test
	public void existingNameAsksAndRewriteReplacesItsParts() throws Exception {
		File old = new File(out, "made.zip");
		Files.write(old.toPath(), "old".getBytes());
		// A stale part of the same name checks that replacing also removes the parts.
		Files.write(new File(out, "made.z01").toPath(), "old part".getBytes());
		CreateArchiveActivity c = createScreen("made", top.getPath());
		Screens.press(c, R.id.ca_CreateButton);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("An archive with this name already exists. Replace it?", shadowOf(confirm).getMessage().toString());
		// Declining leaves the old archive untouched, as checked after Screens.idle.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertEquals("old", Screens.read(old));
		Screens.press(c, R.id.ca_CreateButton);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertFalse(new File(out, "made.z01").exists());
		assertEquals(Arrays.asList("top.txt"), zipNames(old));
	}
}

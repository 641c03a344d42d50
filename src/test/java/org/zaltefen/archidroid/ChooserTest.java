/*
 * Each test builds activities with Robolectric from the intents the previous screen started and
 * hands each result back by hand through receiveResult. The temporary folder holds the folder sub,
 * the zip b.zip with a folder and one file in it, and the 2048-byte c.txt. The tests cover input
 * file picking, output folder selection, the content list of the create screen and the browser
 * over an archive's entry tree.
 */
package org.zaltefen.archidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The file, content and archive-tree choosers. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File sub, zip, text;

	@Before
	public void files() throws Exception {
		sub = tmp.newFolder("sub");
		zip = new File(tmp.getRoot(), "b.zip");
		Archives.zip(zip, Screens.entries("d/", "", "d/x.txt", "x"));
		text = tmp.newFile("c.txt");
		// 2048 bytes make the size shown in the row "Size:2.0KB".
		Files.write(text.toPath(), new byte[2048]);
	}

	private static FileChooserActivity chooser(IntentForResult started) {
		return Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
	}

	private static View row(ListAdapter rows, int position) {
		// With no view to reuse, the adapter builds a new row.
		return rows.getView(position, null, null);
	}

	@Test
	public void inputFileIsPickedByTappingItsRow() {
		mainActivity a = Screens.unpackScreen(text.getPath(), "");
		a.findViewById(R.id.fileChooseInButton).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		FileChooserActivity c = chooser(started);
		ListAdapter rows = c.getListAdapter();
		// Row 0 is ".." for going up, followed in this test's order by the folder and then the two
		// files.
		assertEquals("..", ((Option) rows.getItem(0)).getName());
		assertEquals(Arrays.asList("sub", "b.zip", "c.txt"), Arrays.asList(((Option) rows.getItem(1)).getName(),
				((Option) rows.getItem(2)).getName(), ((Option) rows.getItem(3)).getName()));
		assertTrue(((Option) rows.getItem(3)).getData().endsWith("Size:2.0KB"));
		assertEquals(R.drawable.file_zip, shadowOf(((ImageView) row(rows, 2).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.folder, shadowOf(((ImageView) row(rows, 1).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		// Picking the input file needs no select button: tapping a row returns it, here b.zip at
		// position 2.
		assertEquals(View.GONE, c.findViewById(R.id.selectButton).getVisibility());
		c.getListView().performItemClick(null, 2, 2);
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertEquals(zip.getPath(), ((TextView) a.findViewById(R.id.inPathEditText)).getText().toString());
	}

	@Test
	public void outputFolderIsCheckedAndSelectedAfterGoingUpAndDown() throws Exception {
		tmp.newFolder("sub2");
		mainActivity a = Screens.unpackScreen("", sub.getPath());
		a.findViewById(R.id.fileChooseOutButton).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		FileChooserActivity c = chooser(started);
		// The chooser opens on the folder already typed as the output path.
		assertEquals("Folder: sub", ((TextView) c.findViewById(R.id.txtCurPath)).getText().toString());
		c.findViewById(R.id.btnUp).performClick();
		assertEquals("Folder: " + tmp.getRoot().getName(), ((TextView) c.findViewById(R.id.txtCurPath)).getText().toString());
		assertEquals(3, c.getListAdapter().getCount()); // "..", sub, sub2: no files in folder mode
		// Row 0 ".." leads above the temporary root, and the root's name in that listing leads
		// back down.
		c.getListView().performItemClick(null, 0, 0);
		c.getListView().performItemClick(null, indexOf(c.getListAdapter(), tmp.getRoot().getName()), 0);
		// Select stays disabled until some row is checked.
		assertFalse(c.findViewById(R.id.selectButton).isEnabled());
		View checked = row(c.getListAdapter(), indexOf(c.getListAdapter(), "sub"));
		((CheckBox) checked.findViewById(R.id.checkBox1)).setChecked(true);
		assertTrue(c.findViewById(R.id.selectButton).isEnabled());
		// Rebinding the checked row's view to sub2 must keep the selection on sub, which the
		// returned path shows.
		c.getListAdapter().getView(indexOf(c.getListAdapter(), "sub2"), checked, null); // the row view is recycled
		c.findViewById(R.id.selectButton).performClick();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertEquals(sub.getPath(), ((TextView) a.findViewById(R.id.outPathEditText)).getText().toString());
	}

	/**
	 * Linear search by shown name; -1 when no row has it.
	 */
	private static int indexOf(ListAdapter rows, String name) {
		for (int i = 0; i < rows.getCount(); i++)
			if (((Option) rows.getItem(i)).getName().equals(name))
				return i;
		return -1;
	}

	@Test
	public void contentListTakesSeveralPathsAndDeletesCheckedRows() {
		// The content screen starts from an empty list.
		CA_ContentChooserActivity ca = Robolectric.buildActivity(CA_ContentChooserActivity.class,
				new Intent().putStringArrayListExtra(CA_ContentChooserActivity.RES_PATH, new ArrayList<String>())).setup().get();
		ca.findViewById(R.id.btnPlus).performClick();
		IntentForResult plus = shadowOf(ca).getNextStartedActivityForResult();
		// DEFAULT_PATH is added so that the chooser opens on the temporary root.
		FileChooserActivity c = Robolectric.buildActivity(FileChooserActivity.class,
				new Intent(plus.intent).putExtra(FileChooserActivity.DEFAULT_PATH, tmp.getRoot().getPath())).setup().get();
		ListAdapter rows = c.getListAdapter();
		((CheckBox) row(rows, indexOf(rows, "sub")).findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) row(rows, indexOf(rows, "c.txt")).findViewById(R.id.checkBox1)).setChecked(true);
		// Both checked rows come back together and are listed in the order sub, c.txt.
		c.findViewById(R.id.selectButton).performClick();
		shadowOf(ca).receiveResult(plus.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		CA_ContentArrayAdapter list = (CA_ContentArrayAdapter) ca.getListAdapter();
		assertEquals(Arrays.asList(sub.getPath(), text.getPath()), list.getContent());
		// Delete is disabled while no list row is checked.
		assertFalse(ca.findViewById(R.id.btnDelete).isEnabled());
		((CheckBox) list.getView(0, null, null).findViewById(R.id.checkBox1)).setChecked(true);
		// Deleting removes the checked first row, sub, so the result keeps only c.txt.
		ca.findViewById(R.id.btnDelete).performClick();
		ca.findViewById(R.id.selectButton).performClick();
		assertEquals(Arrays.asList(text.getPath()),
				shadowOf(ca).getResultIntent().getStringArrayListExtra(CA_ContentChooserActivity.RES_PATH));
	}

	@Test
	public void archiveTreeGoesIntoFoldersAndBackUp() {
		// One string per entry, as the test reads them: "0_d" appears as the folder d and
		// "1_2048_d/x.txt" as a 2.0KB file inside it.
		ArrayList<String> content = new ArrayList<String>(Arrays.asList("1_5_top.txt", "0_d", "1_2048_d/x.txt"));
		Intent intent = new Intent().putExtra(UA_ContentChooserActivity.RES_NAME_ARCHIVE, "b.zip")
				.putStringArrayListExtra(UA_ContentChooserActivity.RES_PATH_TREE, content);
		// A saved state flagged as started still gives the full root list of two rows.
		Bundle restarted = new Bundle(); // saved state of a process that was since restarted
		restarted.putBoolean("is started", true);
		assertEquals(2, Robolectric.buildActivity(UA_ContentChooserActivity.class, intent).setup(restarted).get().getListAdapter().getCount());
		UA_ContentChooserActivity ua = Robolectric.buildActivity(UA_ContentChooserActivity.class, intent).setup().get();
		TextView label = (TextView) ua.findViewById(R.id.txtCurPath);
		assertEquals("b.zip", label.getText().toString());
		// At the root the label shows the archive name, and the folder d is the first row.
		assertEquals("d", ((Option) ua.getListAdapter().getItem(0)).getName());
		ua.getListView().performItemClick(null, 0, 0);
		assertEquals("d", label.getText().toString());
		assertEquals("..", ((Option) ua.getListAdapter().getItem(0)).getName());
		assertEquals("2.0KB", ((Option) ua.getListAdapter().getItem(1)).getData());
		// Going up from d brings back the archive name and the two root rows.
		ua.findViewById(R.id.btnUp).performClick();
		assertEquals("b.zip", label.getText().toString());
		assertEquals(2, ua.getListAdapter().getCount());
	}
}

/*
 * Robolectric tests of the launcher activity. The first builds it with no intent, checks the
 * unpack screen's starting state, then picks the createArchive menu item and checks which activity
 * is started. The second builds it with a VIEW intent carrying a file URI and checks that the
 * URI's path lands in the input field.
 */
package org.zaltefen.archidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the unpack screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsUnpackScreenAndMenuOpensCreateScreen() {
		mainActivity activity = Robolectric.buildActivity(mainActivity.class).setup().get();
		assertEquals("Unpack archive", activity.getTitle().toString());
		// The input path starts empty, while the output path starts with some non-empty default.
		assertEquals("", ((EditText) activity.findViewById(R.id.inPathEditText)).getText().toString());
		assertTrue(((EditText) activity.findViewById(R.id.outPathEditText)).getText().length() > 0);
		assertTrue(activity.findViewById(R.id.button1).isEnabled());
		assertTrue(activity.findViewById(R.id.see_archive_button).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.set_pass_button).getVisibility());
		assertEquals("", ((TextView) activity.findViewById(R.id.textViewOut)).getText().toString());

		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; the popup is
		// never shown.
		activity.onCreateOptionsMenu(new PopupMenu(activity, activity.findViewById(R.id.button1)).getMenu());
		shadowOf(activity).clickMenuItem(R.id.createArchive);
		// getNextStartedActivity returns the first intent recorded by startActivity; if none were
		// recorded it returns null, and getComponent then throws.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreateArchiveActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void viewIntentFillsInputPath() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/docs/a.zip"));
		mainActivity activity = Robolectric.buildActivity(mainActivity.class, view).setup().get();
		assertEquals("/sdcard/docs/a.zip", ((EditText) activity.findViewById(R.id.inPathEditText)).getText().toString());
	}
}

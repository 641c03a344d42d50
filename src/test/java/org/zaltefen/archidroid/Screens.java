package org.zaltefen.archidroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app's screens as a user does. */
final class Screens {

	/** The unpack screen, its tasks run inline when a button starts them. */
	static mainActivity unpackScreen(String in, String out) {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		mainActivity a = Robolectric.buildActivity(mainActivity.class).setup().get();
		type(a, R.id.inPathEditText, in);
		type(a, R.id.outPathEditText, out);
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Presses the button and lets the task and its messages run; returns the log. */
	static String press(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		return log(a);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String log(Activity a) {
		return ((TextView) a.findViewById(R.id.textViewOut)).getText().toString();
	}

	/** Opens the password dialog with the key button, sets the box and the text, presses Ok. */
	static void setPassword(Activity a, boolean on, String password) {
		a.findViewById(R.id.set_pass_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.password_checkBox)).setChecked(on);
		((EditText) d.findViewById(R.id.password_edit_text)).setText(password);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** name, text, name, text...; a name ending in "/" is a folder. */
	static Map<String, String> entries(String... nameText) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < nameText.length; i += 2)
			m.put(nameText[i], nameText[i + 1]);
		return m;
	}

	/** Whether this process holds the file open (Linux's /proc). */
	static boolean isOpen(File f) throws IOException {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(f.getCanonicalPath()))
				return true;
		return false;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}

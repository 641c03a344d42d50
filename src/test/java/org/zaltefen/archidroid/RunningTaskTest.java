/*
 * Tests a run that is still in progress. The input is a named pipe made with mkfifo, so the unpack
 * blocks until the test writes into the pipe, and meanwhile the test can press back, hide the
 * screen or recreate it. Unlike Screens.unpackScreen, these tests keep the real AsyncTask
 * executor, so the task runs on a background thread. The test polls by sleeping and idling the
 * main looper so that the task's posted messages reach the views. startRun must come first because
 * it sets the pipe that finishRun and the back test write to.
 */
package org.zaltefen.archidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A run in progress. The input is a named pipe, so the task's unpacker waits on it until the
 * test writes the archive.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by startRun; each test makes its own pipe inside its own temporary folder.
	 */
	private File pipe;

	/** Starts unpacking from the pipe on a real background thread and waits until it runs. */
	private ActivityController<mainActivity> startRun() throws Exception {
		return startRun("piped.txt.gz");
	}

	private ActivityController<mainActivity> startRun(String pipeName) throws Exception {
		pipe = new File(tmp.getRoot(), pipeName);
		// mkfifo must exit with 0, so the test needs a system that provides that command.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		ActivityController<mainActivity> controller = Robolectric.buildActivity(mainActivity.class).setup();
		mainActivity a = controller.get();
		Screens.type(a, R.id.inPathEditText, pipe.getPath());
		Screens.type(a, R.id.outPathEditText, tmp.getRoot().getPath());
		a.findViewById(R.id.button1).performClick();
		// The loop has no timeout, so a run that never shows the progress layout makes the test
		// hang.
		while (a.findViewById(R.id.Progress_lay).getVisibility() != View.VISIBLE) {
			Thread.sleep(10);
			Screens.idle();
		}
		return controller;
	}

	/**
	 * Writes the archive into the pipe and waits until the task's last message enables the unpack
	 * button again; the task sends it after its notifications.
	 */
	private void finishRun(mainActivity a) throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(gz);
		zip.write("through the pipe".getBytes());
		zip.close();
		// On a FIFO, opening for writing blocks until a reader opens it, so this write waits until
		// the task's unpacker is reading.
		Files.write(pipe.toPath(), gz.toByteArray());
		// The loop gives up after 500 rounds of 10 ms, about 5 s, without failing; the callers'
		// own asserts catch a run that never ends.
		for (int i = 0; i < 500 && !a.findViewById(R.id.button1).isEnabled(); i++) {
			Thread.sleep(10);
			Screens.idle();
		}
	}

	/** A tar is read twice, to count its entries and to unpack them; the exit comes between. */
	@Test
	public void backOpensExitDialogAndExitStopsAndCloses() throws Exception {
		// The pipe is named .tar so that the run takes the tar path, which reads its input twice.
		mainActivity a = startRun("piped.tar").get();
		File tar = new File(tmp.newFolder(), "a.tar");
		Archives.tar(tar, Screens.entries("a.txt", "alpha", "b.txt", "bee"));
		// The first write serves the counting pass.
		Files.write(pipe.toPath(), Files.readAllBytes(tar.toPath()));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unpacking is still running. Stop it and exit?", shadowOf(exit).getMessage().toString());
		// The negative button keeps the run going and leaves the screen open.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(a.isFinishing());
		// The second write unblocks the unpacking pass after the exit, so the background task can
		// reach its end instead of staying blocked on the pipe.
		Files.write(pipe.toPath(), Files.readAllBytes(tar.toPath()));
		CountDownLatch taskEnded = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so the countDown runs only after
		// the unpack task has finished; the test then waits up to 10 s for it.
		AsyncTask.SERIAL_EXECUTOR.execute(taskEnded::countDown);
		assertTrue(taskEnded.await(10, TimeUnit.SECONDS));
		// After the stop, nothing is extracted and no completion is logged.
		assertFalse(new File(tmp.getRoot(), "a.txt").exists());
		assertFalse(Screens.log(a).contains("Unpacking completed"));
	}

	@Test
	public void runStateSavedWithoutItsTaskLeavesTheButtonsOn() {
		Bundle saved = new Bundle();
		// The saved state claims a run is started, but no task exists, so the screen must come up
		// idle with its buttons enabled.
		saved.putBoolean("is started", true);
		mainActivity a = Robolectric.buildActivity(mainActivity.class).setup(saved).get();
		assertTrue(a.findViewById(R.id.button1).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.Progress_lay).getVisibility());
	}

	@Test
	public void hiddenScreenGetsNotificationsClearedOnReturn() throws Exception {
		ActivityController<mainActivity> controller = startRun();
		// Pausing and stopping hides the screen while the task is still blocked on the pipe.
		controller.pause().stop();
		finishRun(controller.get());
		NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Unpacking completed", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
		// Returning to the screen must clear the notification posted while it was hidden.
		controller.restart().resume();
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	public void rotationKeepsTheTaskTheLogAndTheProgress() throws Exception {
		ActivityController<mainActivity> controller = startRun();
		String before = Screens.log(controller.get());
		// recreate rebuilds the activity as a configuration change does. The earlier log is
		// trimmed so that a trailing line break does not have to match.
		controller.recreate();
		mainActivity rotated = controller.get();
		assertTrue(Screens.log(rotated).startsWith(before.trim()));
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.Progress_lay).getVisibility());
		assertFalse(rotated.findViewById(R.id.button1).isEnabled());
		finishRun(rotated);
		// piped.txt.gz is unpacked as piped.txt into the output folder, which is the temporary
		// root.
		assertEquals("through the pipe", Screens.read(new File(tmp.getRoot(), "piped.txt")));
		assertTrue(rotated.findViewById(R.id.button1).isEnabled());
	}
}

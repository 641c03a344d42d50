/*
 * Builds encrypted archives in a temporary folder, opens the unpack screen through the Screens
 * helpers, sets a password with the key-button dialog and presses unpack. Each test then checks
 * the extracted file, the log text and the message of the latest alert dialog. The archive kinds
 * covered are zip4j zips with standard and AES encryption and rar. The cases are the right
 * password, no password, a wrong password, and a rar whose headers are encrypted.
 */
package org.zaltefen.archidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageButton;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Password-protected zip (standard and AES) and rar archives through the unpack screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * TemporaryFolder gives each test its own empty folder and deletes it when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one archive holding secret.txt with the text "hidden", encrypted with the password
	 * "right" by the given Zip4jConstants method. The AES strength is set every time but is only
	 * used by the AES method. The file name carries the method number, so both zips can exist
	 * together. The plain file is deleted because TemporaryFolder.newFile throws if the name
	 * already exists, and that would make a second call fail.
	 */
	private File zip(int method) throws Exception {
		File plain = tmp.newFile("secret.txt");
		java.nio.file.Files.write(plain.toPath(), "hidden".getBytes());
		File zip = new File(tmp.getRoot(), "p" + method + ".zip");
		ZipParameters zp = new ZipParameters();
		zp.setEncryptFiles(true);
		zp.setEncryptionMethod(method);
		zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zp.setPassword("right");
		new ZipFile(zip).addFile(plain, zp);
		plain.delete();
		return zip;
	}

	private File rar() throws Exception {
		File rar = new File(tmp.getRoot(), "p.rar");
		// The last argument is false here, while rarWithEncryptedHeadersIsRefused passes true to
		// get a rar with encrypted headers.
		Archives.rar(rar, Screens.entries("secret.txt", "hidden"), "right", false);
		return rar;
	}

	@Test
	public void rightPasswordUnpacksEveryKind() throws Exception {
		// All three archives are built before the loop starts, and each pass gets a fresh output
		// folder, so a file found there can only come from that pass.
		for (File archive : new File[] { zip(Zip4jConstants.ENC_METHOD_STANDARD), zip(Zip4jConstants.ENC_METHOD_AES), rar() }) {
			File out = tmp.newFolder();
			mainActivity a = Screens.unpackScreen(archive.getPath(), out.getPath());
			Screens.setPassword(a, true, "right");
			// Once a password is set, the key button must show the key10_1 drawable; the shadow
			// reports which resource the drawable was created from.
			assertEquals(R.drawable.key10_1, shadowOf(((ImageButton) a.findViewById(R.id.set_pass_button)).getDrawable()).getCreatedFromResId());
			Screens.press(a, R.id.button1);
			assertEquals(archive.getName(), "hidden", Screens.read(new File(out, "secret.txt")));
		}
	}

	@Test
	public void missingPasswordAsksForItAndOkReopensTheDialog() throws Exception {
		for (File archive : new File[] { zip(Zip4jConstants.ENC_METHOD_AES), rar() }) {
			File out = tmp.newFolder();
			mainActivity a = Screens.unpackScreen(archive.getPath(), out.getPath());
			// No password is set, so the unpack runs without one.
			String log = Screens.press(a, R.id.button1);
			assertTrue(log, log.contains("password required"));
			assertEquals("The archive is encrypted: a password is required. Set it and try again.", Screens.dialogMessage());
			assertFalse(new File(out, "secret.txt").exists());
			AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
			// Pressing OK on the error message must open the password dialog; that dialog is
			// recognised by its password_checkBox.
			message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.idle();
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.password_checkBox) != null);
			assertTrue(a.findViewById(R.id.button1).isEnabled());
		}
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		// A wrong password must be reported in the log and in a dialog for all three kinds.
		for (File archive : new File[] { zip(Zip4jConstants.ENC_METHOD_STANDARD), zip(Zip4jConstants.ENC_METHOD_AES), rar() }) {
			mainActivity a = Screens.unpackScreen(archive.getPath(), tmp.newFolder().getPath());
			Screens.setPassword(a, true, "wrong");
			String log = Screens.press(a, R.id.button1);
			assertTrue(archive.getName() + log, log.contains("wrong password"));
			assertEquals("The password is wrong. Set the right one and try again.", Screens.dialogMessage());
		}
	}

	@Test
	public void rarWithEncryptedHeadersIsRefused() throws Exception {
		File rar = new File(tmp.getRoot(), "h.rar");
		// true builds the rar with encrypted headers.
		Archives.rar(rar, Screens.entries("secret.txt", "hidden"), "right", true);
		mainActivity a = Screens.unpackScreen(rar.getPath(), tmp.newFolder().getPath());
		Screens.setPassword(a, true, "right");
		String log = Screens.press(a, R.id.button1);
		assertTrue(log, log.contains("The archive has encrypted headers and cannot be opened"));
		assertEquals("The archive has encrypted headers and cannot be opened", Screens.dialogMessage());
	}
}

/*
 * Robolectric tests for GmailAttachmentDownloadActivity, which is opened with an ACTION_VIEW Uri.
 * The screen shows the attachment's name, size and output folder. Saving runs off the main thread
 * and reports by toast, asks before overwriting, and then turns the buttons into Open file and
 * Close. The output folder comes from the "filepath" preference, chosen through FileDialog, or by
 * default external storage. waitFor idles the main looper between polls, so that toasts and
 * dialogs posted by the save thread run. click compares against a toast count taken beforehand, so
 * an older toast with the same text can't satisfy it.
 */
package com.gartenia.gmailattach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GmailAttachmentDownloadActivityTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Plays the mail app: the attachment's name, with a folder in front of it. */
	public static class MailProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
			c.addRow(new Object[]{"attachments/report.pdf"});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private File attachment(String name, int size) throws Exception {
		File f = new File(tmp.getRoot(), name);
		byte[] data = new byte[size];
		// The bytes cycle through a to z, so a shifted or cut copy won't compare equal.
		for(int i = 0; i < size; i++) data[i] = (byte)('a' + i % 26);
		Files.write(f.toPath(), data);
		return f;
	}

	private static GmailAttachmentDownloadActivity launch(Uri uri) {
		return Robolectric.buildActivity(GmailAttachmentDownloadActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 polls of 10 ms, about five seconds; the assertion after the loop fails if the
		// condition never held.
		for(int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Clicks, then waits for the save thread's toast. */
	private static void click(View v, String toast) throws Exception {
		int shown = ShadowToast.shownToastCount();
		v.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown && toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void save(Activity a, String toast) throws Exception {
		click(a.findViewById(R.id.saveButton), toast);
	}

	private static String outFolder() {
		// The default output folder shown when no folder was chosen.
		return Environment.getExternalStorageDirectory().toString();
	}

	@Test
	public void opensAFileAttachment() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(attachment("notes.txt", 3000)), "text/plain");
		// The view intent must resolve to this activity through the manifest.
		assertEquals(GmailAttachmentDownloadActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity a = Robolectric.buildActivity(GmailAttachmentDownloadActivity.class, intent).setup().get();
		assertEquals("notes.txt", text(a, R.id.fileName));
		// 3000 / 1024 = 2.9297, shown with two decimals as "2.93 KB".
		assertEquals("2.93 KB", text(a, R.id.fileSize));
		assertEquals(outFolder(), text(a, R.id.currentFolder));
		// The ad banner is added as the first child of the adview container.
		assertTrue(((LinearLayout)a.findViewById(R.id.adview)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void opensAContentAttachment() {
		Robolectric.setupContentProvider(MailProvider.class, "mail");
		Uri uri = Uri.parse("content://mail/attachment/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				() -> new FilterInputStream(new ByteArrayInputStream(new byte[700])) { public int available() { return 0; } });
		Activity a = launch(uri);
		assertEquals("report.pdf", text(a, R.id.fileName));
		assertEquals("700.0 B", text(a, R.id.fileSize));
	}

	@Test
	public void showsSizesInBKbAndMb() throws Exception {
		// Sizes under 1024 are shown in bytes with one decimal; 2048 is 2.00 KB, and 1572864 = 1.5
		// × 1048576 is 1.50 MB.
		assertEquals("512.0 B", text(launch(Uri.fromFile(attachment("a", 512))), R.id.fileSize));
		assertEquals("2.00 KB", text(launch(Uri.fromFile(attachment("b", 2048))), R.id.fileSize));
		assertEquals("1.50 MB", text(launch(Uri.fromFile(attachment("c", 1572864))), R.id.fileSize));
	}

	@Test
	public void unreadableDataClosesTheScreen() {
		Activity a = launch(Uri.fromFile(new File(tmp.getRoot(), "missing.txt")));
		// An attachment that can't be read shows this toast and closes the screen.
		assertEquals("Your GMail version is not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void savesTheAttachmentUnderTheEditedName() throws Exception {
		File in = attachment("notes.txt", 3000);
		GmailAttachmentDownloadActivity a = launch(Uri.fromFile(in));
		((TextView)a.findViewById(R.id.fileName)).setText("copy.txt");
		save(a, "File saved!");
		File out = new File(outFolder(), "copy.txt");
		assertEquals(new String(Files.readAllBytes(in.toPath())), new String(Files.readAllBytes(out.toPath())));
		// A weight of 1 means the progress bar is full.
		assertEquals(1f, ((LinearLayout.LayoutParams)a.findViewById(R.id.fileProgress).getLayoutParams()).weight, 0f);
		assertEquals("Open file", text(a, R.id.saveButtonText));
		assertEquals("Close", text(a, R.id.cancelButtonText));
		assertEquals(View.GONE, a.findViewById(R.id.selectFolder).getVisibility());
	}

	@Test
	public void anEmptyContentStreamIsCopiedFromThePath() throws Exception {
		File in = attachment("notes.txt", 3000);
		// The content stream is empty, yet 3000 bytes are saved, so the copy is read from the file
		// path.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(in), () -> new ByteArrayInputStream(new byte[0]));
		save(launch(Uri.fromFile(in)), "File saved!");
		assertEquals(3000, new File(outFolder(), "notes.txt").length());
	}

	@Test
	public void anUnwritableFolderIsReported() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("gmailattachment", 0).edit()
				.putString("filepath", tmp.getRoot() + "/missing").commit();
		Activity a = launch(Uri.fromFile(attachment("notes.txt", 30)));
		save(a, "Please specify a valid output location or file name");
		assertEquals("Save", text(a, R.id.saveButtonText));
	}

	@Test
	public void asksBeforeOverwriting() throws Exception {
		File existing = new File(outFolder(), "notes.txt");
		Files.write(existing.toPath(), "old".getBytes());
		Activity a = launch(Uri.fromFile(attachment("notes.txt", 3000)));
		a.findViewById(R.id.saveButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("File already exists!", shadowOf(no).getTitle());
		// Declining leaves the existing file untouched.
		no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("old", new String(Files.readAllBytes(existing.toPath())));

		a.findViewById(R.id.saveButton).performClick();
		// The test waits for a second dialog, not the one already answered.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != no);
		// Accepting overwrites the file with the 3000-byte attachment.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), "File saved!");
		assertEquals(3000, existing.length());
	}

	@Test
	public void opensTheSavedFile() throws Exception {
		Activity a = launch(Uri.fromFile(attachment("notes.txt", 30)));
		save(a, "File saved!");
		// After a save, the same button opens the file; the type comes from the .txt extension.
		a.findViewById(R.id.saveButton).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(outFolder(), "notes.txt")), view.getData());
		assertEquals("text/plain", view.getType());

		// This app takes any type, so only a file of no known type finds no application.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity unknown = launch(Uri.fromFile(attachment("notes.qqq", 30)));
		save(unknown, "File saved!");
		unknown.findViewById(R.id.saveButton).performClick();
		assertEquals("No applications found to handle this file type", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosesTheFolderInFileDialog() throws Exception {
		File downloads = new File(outFolder(), "Downloads");
		downloads.mkdir();
		Activity a = launch(Uri.fromFile(attachment("notes.txt", 30)));
		a.findViewById(R.id.selectFolder).performClick();
		// The folder is picked in a real FileDialog built from the captured request Intent.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FileDialog.class.getName(), started.getComponent().getClassName());
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, started).setup().get();
		// The row is found through paths, since its position depends on the sort.
		dialog.getListView().performItemClick(null, dialog.paths.indexOf(downloads.getPath()), 0);
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		// The dialog's code and Intent are delivered back as the activity result.
		shadowOf(a).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals(downloads.getPath(), text(a, R.id.currentFolder));

		Activity next = launch(Uri.fromFile(attachment("notes.txt", 30)));
		// The chosen folder is remembered for the next launch.
		assertEquals(downloads.getPath(), text(next, R.id.currentFolder));
		shadowOf(next).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", "/a"));
		// A cancelled result, with an empty Intent or with none, must leave the folder as it was.
		shadowOf(next).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
		shadowOf(next).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals(downloads.getPath(), text(next, R.id.currentFolder));
	}

	@Test
	public void cancelClosesTheScreen() throws Exception {
		Activity a = launch(Uri.fromFile(attachment("notes.txt", 30)));
		a.findViewById(R.id.cancelButton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void buttonsShowTheOverlayWhilePressed() throws Exception {
		Activity a = launch(Uri.fromFile(attachment("notes.txt", 30)));
		int[][] buttons = {{R.id.saveButton, R.id.saveButtonImage}, {R.id.cancelButton, R.id.cancelButtonImage}, {R.id.selectFolder, R.id.selectFolderImage}};
		for(int[] b : buttons) {
			ImageView image = (ImageView)a.findViewById(b[1]);
			// Pressing a button shows the overlay image, and releasing it restores the normal one.
			a.findViewById(b[0]).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(R.drawable.button_overlay, shadowOf(image.getDrawable()).getCreatedFromResId());
			a.findViewById(b[0]).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals(R.drawable.button, shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}
}

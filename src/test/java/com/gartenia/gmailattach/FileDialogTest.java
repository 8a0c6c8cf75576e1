/*
 * Robolectric tests that drive FileDialog in a temporary folder holding one subfolder, sub, and
 * one file, a.txt. They tap rows and click buttons, then check the path label, each row's text
 * with its icon kind, the result code and the RESULT_PATH extra. openAtRoot creates those entries
 * before opening, since the listing is read once in onCreate.
 */
package com.gartenia.gmailattach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

	/**
	 * A new folder is made for each test and deleted after it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static FileDialog open(Intent intent) {
		// setup runs create, start and resume, so the first listing is already built.
		return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
	}

	private FileDialog openAtRoot() throws Exception {
		new File(tmp.getRoot(), "sub").mkdir();
		new File(tmp.getRoot(), "a.txt").createNewFile();
		return open(new Intent().putExtra("START_PATH", tmp.getRoot().getPath()).putExtra("CAN_SELECT_DIR", true));
	}

	private static String path(FileDialog d) {
		return ((TextView)d.findViewById(R.id.path)).getText().toString();
	}

	/** Each row's text, with the drawable that it shows. */
	private static List<String> rows(FileDialog d) {
		List<String> rows = new ArrayList<String>();
		for(int i = 0; i < d.getListAdapter().getCount(); i++) {
			View row = d.getListAdapter().getView(i, null, d.getListView());
			// getCreatedFromResId tells which drawable the adapter set; anything but the folder
			// icon is reported as a file.
			int image = shadowOf(((ImageView)row.findViewById(R.id.fdrowimage)).getDrawable()).getCreatedFromResId();
			rows.add(((TextView)row.findViewById(R.id.fdrowtext)).getText() + (image == R.drawable.folder ? " folder" : " file"));
		}
		return rows;
	}

	private static void tap(FileDialog d, int position) {
		// A null view is enough, since onListItemClick uses only the position.
		d.getListView().performItemClick(null, position, 0);
	}

	@Test
	public void browsesFoldersAndSelectsAFile() throws Exception {
		FileDialog d = openAtRoot();
		assertEquals("Location: " + tmp.getRoot(), path(d));
		// "../" comes first, then the folders, then the files.
		assertEquals(Arrays.asList("../ folder", "sub folder", "a.txt file"), rows(d));
		tap(d, 1);
		assertEquals("Location: " + tmp.getRoot() + "/sub", path(d));
		// sub is empty, so only its "../" row remains.
		assertEquals(Arrays.asList("../ folder"), rows(d));
		tap(d, 0);
		assertEquals("Location: " + tmp.getRoot(), path(d));
		// Back in the root, folderCount is 2, so row 2 is a.txt and tapping it selects the file.
		tap(d, 2);
		assertEquals("Location: " + tmp.getRoot() + "/a.txt", path(d));
		d.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(tmp.getRoot() + "/a.txt", shadowOf(d).getResultIntent().getStringExtra("RESULT_PATH"));
		assertTrue(d.isFinishing());
	}

	@Test
	public void createsANewFolder() throws Exception {
		FileDialog d = openAtRoot();
		// The New button has no id, so it is found as the second child of the select row.
		View newButton = ((LinearLayout)d.findViewById(R.id.fdLinearLayoutSelect)).getChildAt(1);
		newButton.performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.fdLinearLayoutCreate).getVisibility());
		d.findViewById(R.id.fdButtonCancel).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.fdLinearLayoutSelect).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.fdLinearLayoutCreate).getVisibility());

		newButton.performClick();
		// With an empty name, Create does nothing and the dialog stays open.
		d.findViewById(R.id.fdButtonCreate).performClick();
		assertFalse(d.isFinishing());
		((TextView)d.findViewById(R.id.fdEditTextFile)).setText("Photos");
		d.findViewById(R.id.fdButtonCreate).performClick();
		assertTrue(new File(tmp.getRoot(), "Photos").isDirectory());
		// The answer is the listed folder joined with the typed name.
		assertEquals(tmp.getRoot() + "/Photos", shadowOf(d).getResultIntent().getStringExtra("RESULT_PATH"));

		// With no START_PATH the dialog lists "/"; MODE_OPEN hides the New button.
		FileDialog openMode = open(new Intent().putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN));
		assertEquals(View.GONE, ((LinearLayout)openMode.findViewById(R.id.fdLinearLayoutSelect)).getChildAt(1).getVisibility());
	}

	@Test
	public void anUnreadableFolderKeepsTheList() throws Exception {
		FileDialog d = openAtRoot();
		// As root, chmod does not stop reading: a folder removed after it was listed can't be read.
		new File(tmp.getRoot(), "sub").delete();
		// Row 1 still holds sub's path from the earlier listing, so showFolder fails and a toast
		// is shown.
		tap(d, 1);
		assertEquals("Can't read folder", ShadowToast.getTextOfLatestToast());
		assertEquals("Location: " + tmp.getRoot(), path(d));
		// The three rows from before are kept.
		assertEquals(3, rows(d).size());

		FileDialog fallback = open(new Intent().putExtra("START_PATH", tmp.getRoot() + "/sub"));
		// A START_PATH that can't be listed falls back to "/".
		assertEquals("Location: /", path(fallback));
	}

	@Test
	public void backAnswersNoFolder() throws Exception {
		FileDialog d = openAtRoot();
		d.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		// The result Intent exists but carries no RESULT_PATH.
		assertNull(shadowOf(d).getResultIntent().getStringExtra("RESULT_PATH"));
		assertTrue(d.isFinishing());
	}
}

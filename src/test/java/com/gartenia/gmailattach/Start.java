/*
 * Hand-run Robolectric test that opens the screen on the file named by the attachment system
 * property. It then prints each visible TextView that has an id, by its resource entry name,
 * followed by the latest toast if there is one. print walks the view tree depth-first.
 */
package com.gartenia.gmailattach;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, run by hand (see README): a mail app hands the file named by -Dattachment to
 * the screen, which is then printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// getAbsoluteFile turns a relative -Dattachment path into a full file Uri; without the
		// property, new File(null) throws NullPointerException.
		Uri uri = Uri.fromFile(new File(System.getProperty("attachment")).getAbsoluteFile());
		Activity a = Robolectric.buildActivity(GmailAttachmentDownloadActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		print(a, a.findViewById(R.id.main_layout));
		if(ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(Activity a, View v) {
		// A hidden group hides all of its children, so the whole subtree is skipped.
		if(v.getVisibility() != View.VISIBLE) return;
		// Views without an id have no entry name, so only their children are printed.
		if(v instanceof TextView && v.getId() != View.NO_ID)
			System.out.println(a.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView)v).getText());
		if(v instanceof ViewGroup) for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++) print(a, ((ViewGroup)v).getChildAt(i));
	}
}

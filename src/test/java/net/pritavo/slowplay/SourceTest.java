/*
 * Checks how a video is chosen: the recent list and the Gallery and camcorder buttons in the
 * source dialog, a content URI resolved through a local provider, BACK with no video, the market
 * and help intents, and the player's error. The source helper commits what Host.later() returns
 * and then launches, so the test starts with the source dialog open. Answers from started
 * activities go back through Host.answer, and loading is awaited with Host.until and
 * Host.prepared. The file helper reads the chosen name from Pref and releases it at once.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Gallery;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 3, choosing a video; job 19, help and market; job 20, the player's error. */
@RunWith(RobolectricTestRunner.class)
public class SourceTest {

	private ActivityController<SlowPlayStart> c_ = null;

	@After public void close() {
		Host.close(c_);
	}

	/** The gallery's content provider, as the host's part: it knows one video. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; a test sets it before
		 * setupContentProvider.
		 */
		static String path_ = null;
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query, whatever its URI or selection, gives one row with path_ in the DATA column.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path_ });
			return c;
		}
		@Override public String getType(Uri uri) { return "video/mp4"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A later start with no video chosen yet: the source dialog is open. */
	private Gallery source() {
		// Committed before the launch so the first-run dialogs are skipped.
		Host.later().commit();
		c_ = Host.launch();
		assertEquals("Select video source", shadowOf(Host.dialog()).getTitle().toString());
		return Host.dialog().findViewById(R.id.recent);
	}

	private String file() {
		// Pref keeps only the file name, while the recent list shows full paths.
		String f = Pref.getInstance(c_.get()).file();
		Pref.releaseInstance();
		return f;
	}

	@Test public void recentListAndGalleryFileLoad() {
		File recent = Host.sample(), gone = Host.sample(), picked = Host.sample();
		// Both files enter the recent list, and gone is then deleted, so the list must drop
		// entries whose file is missing.
		Host.range(gone, 0, 0);
		Host.range(recent, 0, 0);
		gone.delete();
		Gallery gal = source();
		assertEquals(1, gal.getAdapter().getCount());
		assertEquals(recent.getPath(), gal.getAdapter().getItem(0));
		gal.performItemClick(null, 0, 0);
		// Item 0 is recent's path; clicking it loads that file and the dialog closes once it is
		// prepared.
		assertTrue(Host.until(() -> Host.prepared(c_.get())));
		assertEquals(recent.getName(), file());
		assertFalse(Host.dialog().isShowing());

		// The source button opens the dialog again; Gallery asks for any video.
		c_.get().findViewById(R.id.source).performClick();
		Host.idle();
		Host.dialog().findViewById(R.id.gallery).performClick();
		Intent asked = Host.answer(c_, Activity.RESULT_OK, Host.video(picked));
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("video/*", asked.getType());
		// Waits for the new name too, since prepared can still hold from the first video.
		assertTrue(Host.until(() -> Host.prepared(c_.get()) && picked.getName().equals(file())));
	}

	@Test public void galleryContentUriCamcorderAndBack() {
		File video = Host.sample();
		Media.path_ = video.getPath();
		Robolectric.setupContentProvider(Media.class, "media.test");
		source();
		Host.dialog().findViewById(R.id.camcorder).performClick();
		// Cancelling the capture keeps the source dialog open for the Gallery click below.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, Host.answer(c_, Activity.RESULT_CANCELED, null).getAction());

		Host.dialog().findViewById(R.id.gallery).performClick();
		// The content URI is turned into a file through the provider's DATA column.
		Host.answer(c_, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/video/1")));
		assertTrue(Host.until(() -> Host.prepared(c_.get())));
		assertEquals(video.getName(), file());
		// Clears the chosen file so the reopened dialog has no video, which BACK below needs.
		Pref.getInstance(c_.get()).init("");
		Pref.releaseInstance();

		// BACK in the source dialog with no video closes the app.
		c_.get().findViewById(R.id.source).performClick();
		Host.idle();
		Host.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no video to return to, BACK in the source dialog finishes the activity.
		assertTrue(c_.get().isFinishing());
	}

	@Test public void helpAndMarketIntents() {
		c_ = Host.launch();
		((AlertDialog)Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The positive button on the dialog shown at launch starts a view intent for the market.
		Intent market = shadowOf(c_.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=net.pritavo.slowplaylvl", market.getDataString());

		shadowOf(c_.get()).clickMenuItem(R.id.menu_help);
		assertEquals("http://www.help.example/help-en/net-pritavo-slowplay/v1",
			shadowOf(c_.get()).getNextStartedActivity().getDataString());
	}

	@Test public void playerErrorClearsTheVideoAndAsksForAnother() {
		c_ = Host.loaded(Host.sample());
		// Robolectric's shadow fires the player's error listener as if playback had failed.
		shadowOf(Host.player(c_.get())).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.idle();
		AlertDialog error = (AlertDialog)Host.dialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());
		// The error clears the chosen file before the dialog is answered.
		assertEquals("", file());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Select video source", shadowOf(Host.dialog()).getTitle().toString());
		// The error path starts no activity; OK only reopens the source dialog.
		assertNull(shadowOf(c_.get()).getNextStartedActivity());
	}
}

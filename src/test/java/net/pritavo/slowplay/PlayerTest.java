/*
 * Tests playback controls on a loaded 2 s sample. It covers taps, double taps and the repeat
 * toggle against a stored range, frame steps with the dial, markers set by buttons, long presses
 * and dragging, and seeking with the progress bar. It also covers pinch resizing, mute and BACK
 * keys, and snapshot saving. load optionally writes a range to DB, then launches through
 * Host.loaded and keeps the activity and its VideoPlayer in fields that each test uses; close ends
 * them after every test. Positions are read from the MediaPlayer behind the view, and waits run
 * the main looper in step with real time through Host.until and Host.run.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Jobs 5 and 7 to 12: play, frame step, range, seek, pinch, mute and keys, snapshot. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private ActivityController<SlowPlayStart> c_ = null;
	private SlowPlay a_ = null;
	private VideoPlayer video_ = null;

	@After public void close() {
		Host.close(c_);
	}

	private void load(int from, int to) {
		File video = Host.sample();
		// A to of 0 stores no range, so the whole video is played.
		if (to > 0) {
			Host.range(video, from, to);
		}
		c_ = Host.loaded(video);
		a_ = c_.get();
		video_ = a_.findViewById(R.id.video);
	}

	/**
	 * DB is released before returning, so the shared instance is left as found; the asserts then
	 * read values from the returned object.
	 */
	private DB db() {
		DB db = DB.getInstance(a_);
		DB.releaseInstance();
		return db;
	}

	@Test public void tapsAndButtonsPlayPauseStopAndRangeEndRepeats() {
		load(200, 600);
		View flicker = a_.findViewById(R.id.flicker);
		// Loading starts playback; a tap pauses, a double tap stops at the range start.
		assertTrue(video_.isPlaying());
		// Down and up at the same point make a tap; the 400 ms wait comes before the paused state
		// is checked.
		Host.touch(flicker, 100, 100, 100, 100);
		Host.run(400);
		assertFalse(video_.isPlaying());
		Host.touch(flicker, 100, 100, 100, 100);
		Host.run(60);
		// Two taps 60 ms apart form a double tap, which stops and seeks to the range start at 200
		// ms.
		Host.touch(flicker, 100, 100, 100, 100);
		Host.run(400);
		assertEquals(200, Host.player(a_).getCurrentPosition(), 10);

		// At the range end playback stops and goes back to the start, unless it repeats.
		a_.findViewById(R.id.play).performClick();
		Host.idle();
		// Playing from 200 ms reaches the range end at 600 ms, then stops and returns to 200.
		assertTrue(Host.until(() -> !video_.isPlaying()));
		assertEquals(200, Host.player(a_).getCurrentPosition(), 10);
		a_.findViewById(R.id.repeat).performClick();
		a_.findViewById(R.id.play).performClick();
		Host.run(1000);
		assertTrue(db().repeat());
		assertTrue(video_.isPlaying());
		// With repeat on, 1000 ms of a 200 to 600 ms range has wrapped, so the position stays
		// below 700.
		assertTrue(Host.player(a_).getCurrentPosition() < 700);
		a_.findViewById(R.id.stop).performClick();
		Host.idle();
		assertFalse(video_.isPlaying());
	}

	@Test public void dialStepsFramesOnAnOverlay() {
		load(0, 0);
		// At speed 50 the copy is 4000 ms, so each 40 ms frame of the source spans 80 ms of it.
		Host.speed(c_, 50);
		a_.findViewById(R.id.frame).performClick();
		Host.idle();
		Dial dial = a_.findViewById(R.id.rightdial);
		assertEquals(View.VISIBLE, dial.getVisibility());
		int[] at = new int[2];
		dial.getLocationOnScreen(at);
		float x = at[0] + dial.getWidth() / 2f, y = at[1] + dial.getHeight() / 2f;
		// A quarter turn clockwise is three steps of 30 degrees.
		Host.touch(dial, x + 40, y, x, y + 40, x, y + 40);
		assertFalse(video_.isPlaying());
		ViewGroup parent = (ViewGroup)video_.getParent();
		// The ImageView placed right after the video in its parent is the overlay that shows the
		// stepped frame.
		assertTrue(parent.getChildAt(parent.indexOfChild(video_) + 1) instanceof ImageView);
		int pos = video_.getCurrentFramePos();
		assertEquals(Host.player(a_).getCurrentPosition(), pos);
		// From below the centre to its left is another quarter turn clockwise on screen, where y
		// grows downward, so three more frames are added.
		Host.touch(dial, x, y + 40, x - 40, y, x - 40, y);
		// One frame is 40 ms of the original, 80 ms of the copy at half speed.
		assertEquals(pos + 3 * 80, video_.getCurrentFramePos());
	}

	@Test public void markersByButtonsLongPressAndDragStoreTheRange() {
		load(0, 0);
		// The loaded video started by itself, so this click pauses it.
		a_.findViewById(R.id.play).performClick();
		// The markers take the position that the Adjuster reports from the paused player.
		video_.seekTo(500);
		// ctime shows the position in the form 0h 00m 00.500s once the Adjuster has reported it.
		assertTrue(Host.until(() -> Host.text(a_, R.id.ctime).equals("0h 00m 00.500s")));
		a_.findViewById(R.id.startpos).performClick();
		video_.seekTo(1500);
		assertTrue(Host.until(() -> Host.text(a_, R.id.ctime).equals("0h 00m 01.500s")));
		a_.findViewById(R.id.stoppos).performClick();
		// The start and end marker buttons stored the two positions shown in ctime.
		assertEquals(500, db().from());
		assertEquals(1500, db().to());
		assertEquals("0h 00m 00.500s", Host.text(a_, R.id.ftime));
		assertEquals("0h 00m 01.500s", Host.text(a_, R.id.ttime));
		assertEquals("0h 00m 01.500s", Host.text(a_, R.id.ctime));

		a_.findViewById(R.id.startpos).performLongClick();
		a_.findViewById(R.id.stoppos).performLongClick();
		// Long presses on the markers reset the range to the whole video, 0 to 2000 ms.
		assertEquals(0, db().from());
		assertEquals(2000, db().to());

		// Dragging the end marker to the middle of the bar.
		VideoSeeker seeker = a_.findViewById(R.id.seeker);
		// end is 2 px inside the bar's right edge, where the end marker sits after the reset; mid
		// is half the width.
		float y = seeker.getHeight() / 2f, end = seeker.getWidth() - 2, mid = seeker.getWidth() / 2f;
		Host.touch(seeker, end, y, mid, y, mid, y);
		// Half the bar maps to about half of 2000 ms.
		assertEquals(1000, db().to(), 60);
		assertTrue(Host.text(a_, R.id.ttime).startsWith("0h 00m 0"));
		// Laid out again, the bar keeps the dragged marker.
		seeker.requestLayout();
		Host.run(100);
		// After a new layout the bar's own end still equals the stored one.
		assertEquals(db().to(), seeker.to());
	}

	@Test public void draggingTheBarSeeks() throws Exception {
		load(0, 0);
		a_.findViewById(R.id.play).performClick();
		Host.idle();
		assertFalse(video_.isPlaying());
		SeekBar bar = a_.findViewById(R.id.progress);
		// Padding is left out of the track width, so x1 at three quarters of it maps to 1500 of
		// 2000 ms.
		float y = bar.getHeight() / 2f, w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x0 = bar.getPaddingLeft(), x1 = x0 + w * 3 / 4;
		long t = SystemClock.uptimeMillis();
		// Down and move are sent without an up, so the finger stays on the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
		Host.idle();
		// Playback runs while the finger is down, and the Adjuster's next tick seeks to the finger.
		assertTrue(video_.isPlaying());
		assertTrue(Host.until(() -> Host.player(a_).getCurrentPosition() >= 1500));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
		Host.idle();
		assertFalse(video_.isPlaying());
		// Lifting the finger pauses the player at about 1500 ms.
		assertEquals(1500, Host.player(a_).getCurrentPosition(), 100);

		// The surface goes while the Adjuster waits for the player's lock.
		Thread adjuster = (Thread)Host.get(VideoPlayer.class, "adjuster_", video_);
		Throwable[] died = { null };
		adjuster.setUncaughtExceptionHandler((th, e) -> died[0] = e);
		// The test thread holds lock_, so the Adjuster blocks on it; hasQueuedThread confirms it
		// is waiting before the surface is destroyed.
		ReentrantLock lock = (ReentrantLock)Host.get(VideoPlayer.class, "lock_", video_);
		lock.lock();
		assertTrue(Host.until(() -> lock.hasQueuedThread(adjuster)));
		video_.surfaceDestroyed(video_.getHolder());
		lock.unlock();
		adjuster.join(2000);
		// The join, then an empty died, show that the Adjuster ended or went on without an
		// uncaught exception after the surface went.
		assertNull(died[0]);
	}

	@Test public void pinchResizesTheVideo() {
		load(0, 0);
		Host.run(100);
		// The sample is 160x120, so the layout keeps width at 4/3 of height within 2 px.
		assertEquals(video_.getLayoutParams().height * 4 / 3, video_.getLayoutParams().width, 2);
		int width = video_.getWidth();
		View flicker = a_.findViewById(R.id.flicker);
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		MotionEvent.PointerProperties[] id = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		id[1].id = 1;
		long t = SystemClock.uptimeMillis();
		// Each row gives x and y for finger 0, then for finger 1; the two-finger span starts at
		// 400 px and moves shrink it to 360 and then 180.
		float[][] spans = { { 100, 50, 100, 50 }, { 100, 50, 100, 450 }, { 100, 70, 100, 430 }, { 100, 160, 100, 340 },
			{ 100, 160, 100, 340 } };
		// The second finger's down and up carry pointer index 1 shifted into the action.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int i = 0; i < actions.length; i++) {
			at[0].x = spans[i][0]; at[0].y = spans[i][1]; at[1].x = spans[i][2]; at[1].y = spans[i][3];
			// The first down has one pointer and every later event has two, with ids 0 and 1.
			flicker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], i == 0 ? 1 : 2, id, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		Host.run(100);
		// Pinching from 360 to 180 pixels halves the span, and the video shrinks by a quarter.
		assertEquals(width * 3 / 4, video_.getWidth(), 2);
	}

	@Test public void muteAllAndBackKeys() {
		load(0, 0);
		AudioManager am = (AudioManager)a_.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(a_).clickMenuItem(R.id.menu_mute);
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		// A long press on the video toggles it back.
		long t = SystemClock.uptimeMillis();
		a_.findViewById(R.id.flicker).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The finger is held down 800 ms with no up, which the flicker takes as a long press.
		Host.run(800);
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
		a_.findViewById(R.id.mute).performClick();
		Host.idle();
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));

		// The menu hid the panels: a short BACK shows them and hides them again; a long one asks to exit.
		View seeker = a_.findViewById(R.id.seekerpanel);
		// Opening the menu earlier hid the seeker panel.
		assertEquals(View.GONE, seeker.getVisibility());
		back(false);
		assertEquals(View.VISIBLE, seeker.getVisibility());
		back(false);
		assertEquals(View.GONE, seeker.getVisibility());
		back(true);
		AlertDialog exit = (AlertDialog)Host.dialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Confirming exit leaves the music stream unmuted and finishes the activity.
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(a_.isFinishing());
	}

	/**
	 * Sends BACK as the system would: down, an optional long-press callback with the same down
	 * event, then up.
	 */
	private void back(boolean longpress) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a_.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		if (longpress) {
			a_.onKeyLongPress(KeyEvent.KEYCODE_BACK, down);
		}
		a_.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	@Test public void snapshotBeforeAnyVideoEndsItsScreen() {
		// No PATH or FILE is stored, so the launch has no last video and shows the source dialog.
		Host.later().commit();
		c_ = Host.launch();
		a_ = c_.get();
		// A touch outside the source dialog closes it with no video chosen.
		Host.dialog().cancel();
		shadowOf(a_).clickMenuItem(R.id.menu_edit);
		Host.idle();
		Host.click(a_, 2, "Snapshot");
		// With no video loaded, the snapshot screen's button leads back to page 0.
		Host.click(a_, 3, "Snapshot");
		ViewFlipper vf = a_.findViewById(R.id.flipper);
		assertTrue(Host.until(() -> vf.getDisplayedChild() == 0));
	}

	@Test public void snapshotSavesTheFrameInEachFormat() throws Exception {
		load(0, 0);
		a_.findViewById(R.id.play).performClick();
		shadowOf(a_).clickMenuItem(R.id.menu_edit);
		Host.idle();
		Host.click(a_, 2, "Snapshot");
		int pos = video_.getCurrentFramePos();
		Pref pref = Pref.getInstance(a_);
		// Robolectric's retriever only returns a frame that was registered for this path at pos *
		// 1000 microseconds.
		ShadowMediaMetadataRetriever.addFrame(pref.tmpfilepath(), pos * 1000L, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
		// Robolectric's Bitmap writes WEBP as PNG, so only the other two heads are checked.
		String[][] formats = { { "png", "\u0089PNG" }, { "jpeg", "\u00ff\u00d8" }, { "webp", "" } };
		// The button at each index selects the format in the same row of formats.
		int[] buttons = { R.id.png, R.id.jpeg, R.id.webp };
		for (int i = 0; i < buttons.length; i++) {
			String[] f = formats[i];
			a_.findViewById(buttons[i]).performClick();
			Host.click(a_, 3, "Snapshot");
			String saved = Host.saved();
			// The expected name is the video's file name, an underscore, the frame position and
			// the format's extension.
			File file = new File(pref.snapshotpath(), pref.file() + "_" + pos + "." + f[0]);
			assertEquals(pref.snapshotpath() + "/" + file.getName(), saved);
			byte[] head = Files.readAllBytes(file.toPath());
			// ISO-8859-1 maps each byte to one char, so the head is compared byte for byte.
			assertEquals(f[1], new String(head, 0, f[1].length(), "ISO-8859-1"));
			((AlertDialog)Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The dialog is dismissed and the snapshot screen opened again, so each round starts
			// from the same state.
			Host.click(a_, 2, "Snapshot");
		}
		// Releases the Pref taken before the loop.
		Pref.releaseInstance();
	}
}

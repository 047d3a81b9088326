/*
 * Drives the edit screens through the flipper's pages, clicking buttons by their label with
 * Host.click and checking the saved files with ffprobe. Each test writes a range of 500 to 1500 ms
 * for a 2 s sample, loads it, and opens the edit menu. Clipping and cut out must each save about
 * 1000 ms; extract writes audio and video tracks that compose joins into one file. Info fills a
 * report text. Pref is taken in edit and released in close, before the activity ends.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Jobs 13 to 17: clipping, cutout, extract, compose and info, run by the MP4Box replacement. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

	private ActivityController<SlowPlayStart> c_ = null;
	private Pref pref_ = null;

	@After public void close() {
		// Released first; Host.close then also clears Pref's shared instance fields.
		Pref.releaseInstance();
		Host.close(c_);
	}

	private void edit() {
		edit(Host.sample());
	}

	/** video loaded with the range 0.5 s to 1.5 s, and the edit menu open. */
	private void edit(File video) {
		// The range goes into DB before launch, so the loaded video already has it.
		Host.range(video, 500, 1500);
		c_ = Host.loaded(video);
		pref_ = Pref.getInstance(c_.get());
		shadowOf(c_.get()).clickMenuItem(R.id.menu_edit);
		// Idling runs the menu click's queued work before the test looks for buttons on page 2.
		Host.idle();
	}

	@Test public void clippingSavesTheRange() {
		edit();
		// A locale whose decimal mark is a comma.
		Locale before = Locale.getDefault();
		// With a comma as decimal mark, the clip must still come out about 1000 ms long.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Page 2 is the edit menu and page 4 the clipping screen; each has a button labelled
			// Clipping.
			Host.click(c_.get(), 2, "Clipping");
			Host.click(c_.get(), 4, "Clipping");
			String saved = Host.saved();
			assertTrue(saved, saved.startsWith(pref_.clippingpath()));
			assertEquals(1000, Host.duration(saved), 100);
			// One file lands in the clipping folder, and the media scanner is handed the export
			// path.
			assertEquals(1, new File(pref_.clippingpath()).list().length);
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(pref_.expath()));
		}
		finally {
			// Restored in finally so a failure does not leave later tests in the German locale.
			Locale.setDefault(before);
		}
	}

	@Test public void cutoutSavesAllButTheRange() {
		edit();
		Host.click(c_.get(), 2, "Cut out");
		Host.click(c_.get(), 5, "Cut out");
		String saved = Host.saved();
		// Cut out saves under the source's own file name, and what remains of 2000 ms after
		// removing 1000 ms is about 1000 ms.
		assertEquals(pref_.cutoutpath() + pref_.file(), saved);
		assertEquals(1000, Host.duration(saved), 150);
		// Cut out writes nothing into the clipping folder.
		assertEquals(0, new File(pref_.clippingpath()).list().length);
	}

	@Test public void extractIsLicensedAndItsTracksCompose() throws Exception {
		File video = Host.sample(), spaced = new File(video.getParent(), "my run.mp4");
		assertTrue(video.renameTo(spaced));
		edit(spaced);
		// The space in the source name becomes an underscore in the track files' names.
		String safe = "my_run.mp4";
		Host.click(c_.get(), 2, "Extract");
		// The menu's Extract button shows the licence dialog, so the test presses the button on
		// page 6 directly.
		assertEquals("No license", shadowOf(Host.dialog()).getTitle().toString());

		// Behind the licence gate: the extract screen's own button.
		Host.click(c_.get(), 6, "Extract");
		assertEquals(pref_.audiotrackpath() + safe, Host.saved());
		// Selecting the video track before extracting again writes the second file.
		c_.get().findViewById(R.id.videotrack).performClick();
		Host.click(c_.get(), 6, "Extract");
		assertEquals(pref_.videotrackpath() + safe, Host.saved());
		assertEquals("audio", Host.probe(pref_.audiotrackpath() + safe, "stream=codec_type"));
		assertEquals("video", Host.probe(pref_.videotrackpath() + safe, "stream=codec_type"));

		// Behind the gate of compose: its lists as compose() fills them.
		Method list = Mediator.class.getDeclaredMethod("setFileList", int.class, String.class);
		// setFileList is private, so it is called by reflection to fill both track lists from
		// their folders.
		list.setAccessible(true);
		Mediator m = Mediator.getInstance(c_.get());
		list.invoke(m, R.id.audio_track, pref_.audiotrackpath());
		list.invoke(m, R.id.video_track, pref_.videotrackpath());
		m.releaseInstance();
		((EditText)c_.get().findViewById(R.id.compose_file)).setText("mix");
		((CheckBox)c_.get().findViewById(R.id.open_composed)).setChecked(true);
		Host.click(c_.get(), 7, "Compose");
		String mix = pref_.composepath() + "mix.mp4";
		assertEquals(mix, Host.saved());
		// The test does not rely on stream order: replacing "audio\nvideo" with the other order
		// makes either order compare equal.
		assertEquals("video\naudio", Host.probe(mix, "stream=codec_type").replace("audio\nvideo", "video\naudio"));
		// The box was checked, so the composed video is the one loaded now.
		Host.until(() -> "mix.mp4".equals(pref_.file()) && Host.prepared(c_.get()));
		// The working copy is named after the composed file, with .tmp added, in tmppath.
		assertEquals(pref_.tmppath() + "mix.mp4.tmp", pref_.tmpfilepath());
	}

	@Test public void infoShowsTheReport() {
		edit();
		Host.click(c_.get(), 2, "Info");
		TextView info = c_.get().findViewById(R.id.inforesult);
		// The report arrives after the click returns, so the test waits for non-empty text.
		Host.until(() -> info.getText().length() > 0);
		String report = info.getText().toString();
		assertTrue(report, report.contains("Video: h264"));
		assertTrue(report, report.contains("Audio: aac"));
	}
}

/*
 * Tests DB as the store of per-video settings. Loading a video gives it a row with speed 100 and
 * its 2000 ms length as duration and range end, and repeat and range start survive pause and
 * resume. The second test checks that getRecent lists paths newest first and drops deleted files.
 * It also reads back a path containing an apostrophe.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings database, through DB as the app uses it (jobs 4 and 21). */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

	private ActivityController<SlowPlayStart> c_ = null;

	@After public void close() {
		// The second test never launches the activity, so c_ stays null and only DB is released.
		if (c_ != null) {
			Host.close(c_);
		}
		DB.releaseInstance();
	}

	@Test public void loadingInsertsRowAndPauseResumeKeepsIt() {
		File video = Host.sample();
		c_ = Host.loaded(video);
		DB db = DB.getInstance(c_.get());
		assertEquals(video.getPath(), db.path());
		assertEquals(100, db.speed());
		assertEquals(2000, db.to());
		assertEquals(2000, db.duration());

		db.repeat(true);
		((SeekerPanel)c_.get().findViewById(R.id.seekerpanel)).from(500);
		c_.pause().stop();
		// Reading another path while stopped resets from to 0; the asserts after resume show the
		// loaded video's own row was read back.
		db.read("/elsewhere.mp4");
		assertEquals(0, db.from());
		c_.restart().resume();
		Host.until(() -> Host.prepared(c_.get()));
		assertEquals(video.getPath(), db.path());
		assertTrue(db.repeat());
		assertEquals(500, db.from());
		assertEquals(2000, db.to());
	}

	@Test public void recentIsNewestFirstWithoutGoneFilesAndQuotesWork() throws Exception {
		DB db = DB.getInstance(RuntimeEnvironment.getApplication());
		File a = Host.sample(), b = new File(a.getParent(), "it's.mp4"), gone = Host.sample();
		Files.copy(a.toPath(), b.toPath());
		for (File f : new File[] { a, gone, b }) {
			db.read(f.getPath());
			db.speed(50);
			db.write();
			// Writes are spaced more than a second apart so the newest-first order has distinct
			// times to go by.
			Thread.sleep(1100);
		}
		gone.delete();
		// b was written last and gone was deleted, which leaves b then a.
		assertArrayEquals(new String[] { b.getPath(), a.getPath() }, db.getRecent());
		db.read(b.getPath());
		// The path with a quote reads back its stored speed of 50, and the list still holds two
		// entries.
		assertEquals(50, db.speed());
		assertEquals(2, db.getRecent().length);
	}
}

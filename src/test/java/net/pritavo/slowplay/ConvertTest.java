/*
 * Tests the speed conversion of the working copy that the player plays. Loading makes a copy with
 * the source's byte size and 2000 ms length. Each speed change rescales that copy in place (4000
 * ms at 50, 1000 at 200, 2000 back at 100), and the byte size ends where it began. A second test
 * calls the private convert by reflection on a non-video file and on a missing path, and expects 0
 * and an unchanged file.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 6, the speed change, with the native convert of the video copy. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

	private ActivityController<SlowPlayStart> c_ = null;

	@After public void close() {
		Host.close(c_);
	}

	/**
	 * Pref is taken and released within the helper, so it leaves the shared instance as it found
	 * it.
	 */
	private String copy() {
		Pref pref = Pref.getInstance(c_.get());
		String path = pref.tmpfilepath();
		Pref.releaseInstance();
		return path;
	}

	@Test public void speedChangeRescalesTheCopyInPlace() throws Exception {
		File video = Host.sample();
		c_ = Host.loaded(video);
		File copy = new File(copy());
		long size = copy.length();
		assertEquals(video.length(), size);
		assertEquals(2000, Host.duration(copy.getPath()), 50);

		Host.speed(c_, 50);
		// At speed 50 the length doubles: 2000 * 100 / 50 = 4000 ms, both in the file and in the
		// player.
		assertEquals(4000, Host.duration(copy.getPath()), 50);
		assertEquals(4000, ((VideoPlayer)c_.get().findViewById(R.id.video)).getDuration(), 50);
		assertEquals(40f, (Float)Host.get(Mediator.class, "frame_", Mediator.getInstance(c_.get())), 0.5f);
		// Each getInstance here is paired with this release.
		Mediator.getInstance(c_.get()).releaseInstance();

		// The reused copy keeps its speed across pause and resume.
		c_.pause().stop().restart().resume();
		// After the lifecycle round trip the player reloads the copy; waiting for prepared keeps
		// the checks below from racing that reload.
		Host.until(() -> Host.prepared(c_.get()));
		assertEquals(4000, Host.duration(copy.getPath()), 50);
		DB db = DB.getInstance(c_.get());
		assertEquals(50, db.speed());
		// The stored range end follows the converted length, 4000 ms, within 2.
		assertEquals(4000, db.to(), 2);
		DB.releaseInstance();

		Host.speed(c_, 200);
		assertEquals(1000, Host.duration(copy.getPath()), 50);
		Host.speed(c_, 100);
		assertEquals(2000, Host.duration(copy.getPath()), 50);
		// After 50, 200 and back to 100 the copy has the same byte count it had when first made.
		assertEquals(size, copy.length());
	}

	@Test public void unreadableFileIsLeftAsItIs() throws Exception {
		c_ = Host.launch();
		File junk = File.createTempFile("junk", ".mp4");
		Files.write(junk.toPath(), "not a movie".getBytes());
		Method convert = Mediator.class.getDeclaredMethod("convert", String.class, int.class, int.class);
		convert.setAccessible(true);
		Mediator m = Mediator.getInstance(c_.get());
		// The two ints are 100 and 50, as for a change from full to half speed; 0 is expected both
		// for unreadable content and for a path that does not exist.
		assertEquals(0f, (float)convert.invoke(m, junk.getPath(), 100, 50), 0f);
		assertEquals(0f, (float)convert.invoke(m, junk.getPath() + ".gone", 100, 50), 0f);
		m.releaseInstance();
		assertEquals("not a movie", new String(Files.readAllBytes(junk.toPath())));
	}
}

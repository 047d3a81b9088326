package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The native audio engine kept in step with the video by VideoPlayer.Adjuster (jobs 4 and 5). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	private ActivityController<SlowPlayStart> c_ = null;

	@After public void close() {
		Host.close(c_);
	}

	private Object audio(String name) throws Exception {
		Method m = VideoPlayer.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(c_.get().findViewById(R.id.video));
	}

	@Test public void audioAdvancesAtHalfRateAndFollowsTheVideo() throws Exception {
		c_ = Host.loaded(Host.sample());
		Host.speed(c_, 50);
		VideoPlayer v = c_.get().findViewById(R.id.video);
		// A loaded video starts by itself; the play button pauses it, and then plays it again.
		assertTrue(v.isPlaying());
		c_.get().findViewById(R.id.play).performClick();
		Host.idle();
		assertFalse(v.isPlaying());
		assertFalse((Boolean)audio("audioPlaying"));
		c_.get().findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(v.isPlaying());
		assertTrue((Boolean)audio("audioPlaying"));
		int a0 = (Integer)audio("audioPosition");
		Host.run(1000);
		int a1 = (Integer)audio("audioPosition");
		assertEquals(500, a1 - a0, 120);
		assertEquals(Host.player(c_.get()).getCurrentPosition() * 0.5, a1, 110);
	}
}

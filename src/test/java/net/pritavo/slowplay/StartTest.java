/*
 * Checks the first start and the guidance screen. A launch shows the ad banner, then the
 * sound-capability dialog with the announcement above it; OK and Cancel on them lead to the source
 * dialog. A restart instead starts Guidance for a result, and its do-not-show box, sent back
 * through Host.answer, turns guidance off in Pref.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1, the first start, and job 2, the guidance screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private ActivityController<SlowPlayStart> c_ = null;

	@After public void close() {
		Host.close(c_);
	}

	@Test public void firstStartShowsAdSoundCapabilityAnnouncementThenSource() {
		c_ = Host.launch();
		AdView ad = c_.get().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// "Ad" is the text the stub AdView's loadAd sets.
		assertEquals("Ad", ad.getText().toString());

		// The announcement lies over the sound-capability dialog, which states the engine's range.
		AlertDialog announce = (AlertDialog)Host.dialog();
		assertEquals("Welcome to SlowPlay", shadowOf(announce).getTitle().toString());
		// Shown first, so it is index 0 while the later announcement lies on top.
		AlertDialog sound = (AlertDialog)ShadowDialog.getShownDialogs().get(0);
		assertEquals("Sound capability", shadowOf(sound).getTitle().toString());
		String message = ((TextView)sound.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("50 % to 200 %"));
		assertTrue(message, message.contains("license"));

		sound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK on the sound dialog, then Cancel on the announcement, turns the sound-capability
		// setting off.
		announce.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals("Select video source", shadowOf(Host.dialog()).getTitle().toString());
		assertFalse(Pref.getInstance(c_.get()).soundCapability());
		Pref.releaseInstance();
	}

	@Test public void announcementOnceThenGuidanceWhoseCheckBoxTurnsItOff() {
		c_ = Host.launch();
		assertTrue(Host.dialog().isShowing());
		// A return to the activity after stopping shows no announcement again and starts Guidance
		// for a result.
		c_.pause().stop().restart().resume();
		Host.idle();
		Intent started = shadowOf(c_.get()).peekNextStartedActivityForResult().intent;
		assertEquals(Guidance.class.getName(), started.getComponent().getClassName());

		ActivityController<Guidance> g = Robolectric.buildActivity(Guidance.class, started).setup();
		// Guidance reports OK as soon as it opens; the checkbox and Cancel turn that into
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(g.get()).getResultCode());
		g.get().findViewById(R.id.do_not_show).performClick();
		g.get().findViewById(R.id.cancel_button).performClick();
		assertTrue(g.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(g.get()).getResultCode());

		// Feeding that result back must turn guidance off in Pref.
		Host.answer(c_, shadowOf(g.get()).getResultCode(), null);
		assertFalse(Pref.getInstance(c_.get()).guidance());
		Pref.releaseInstance();
		// Without guidance and video the next resume asks for the source.
		assertNull(shadowOf(c_.get()).peekNextStartedActivityForResult());
		assertEquals("Select video source", shadowOf(Host.dialog()).getTitle().toString());
	}
}

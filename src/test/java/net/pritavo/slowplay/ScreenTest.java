/*
 * Checks under Robolectric the main activity's layout and options menu, the preference activity it
 * starts and the translation list it starts. Each test launches SlowPlayStart through Host and
 * keeps the controller in c_ so that the @After method can hand it to Host.close. Screens reached
 * from the menu are built from the intent that Robolectric's shadow recorded as started, so they
 * see the same extras the app put in. Every Pref.getInstance is followed by Pref.releaseInstance,
 * so the tests leave Pref's references as they found them.
 */
package net.pritavo.slowplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import shoozhoo.libandrotranslation.TranslationListActivity;

/** The main screen's views and menu, the settings screen (job 18) and the translation list. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Stays null until a test launches, so close passes null to Host.close when a launch never
	 * happened.
	 */
	private ActivityController<SlowPlayStart> c_ = null;

	@After public void close() {
		Host.close(c_);
	}

	@Test public void mainScreenHoldsPanelsFlipperAndMenu() {
		c_ = Host.launch();
		SlowPlay a = c_.get();
		assertTrue(a.findViewById(R.id.video) instanceof VideoPlayer);
		OpePanel panel = a.findViewById(R.id.opepanel);
		// Each of these ids must resolve inside the OpePanel itself, not just somewhere in the
		// activity.
		for (int id : new int[] { R.id.seekerpanel, R.id.flicker, R.id.speedpanel, R.id.actionpanel,
			R.id.leftdial, R.id.rightdial, R.id.speedbar, R.id.seeker, R.id.progress, R.id.play }) {
			assertNotNull(panel.findViewById(id));
		}
		// The flipper's children follow Mediator's FLIPPER_* order.
		ViewFlipper vf = a.findViewById(R.id.flipper);
		assertEquals(9, vf.getChildCount());
		// Entry i is looked up in child i + 3, so child 3 must hold format, 6 tracktype, 7
		// audio_track and 8 inforesult; zero entries (children 4 and 5) and children 0 to 2 go
		// unchecked.
		int[] marks = { R.id.format, 0, 0, R.id.tracktype, R.id.audio_track, R.id.inforesult };
		for (int i = 0; i < marks.length; i++) {
			if (marks[i] != 0) {
				assertNotNull(vf.getChildAt(i + 3).findViewById(marks[i]));
			}
		}
		// The flipper starts on its first child.
		assertEquals(0, vf.getDisplayedChild());

		// RoboMenu is an in-memory Menu, so calling onCreateOptionsMenu directly inflates into it
		// without any action bar.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		for (int id : new int[] { R.id.menu_edit, R.id.menu_mute, R.id.menu_preference, R.id.menu_help,
			R.id.menu_translation }) {
			assertNotNull(menu.findItem(id));
		}
	}

	@Test public void preferenceScreenShowsRangeLocksPitchAndHandsChangesToPref() {
		c_ = Host.launch();
		// clickMenuItem goes through the activity's item handling, which is expected to start
		// PrefActivity rather than change anything in place.
		shadowOf(c_.get()).clickMenuItem(R.id.menu_preference);
		Intent started = shadowOf(c_.get()).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), started.getComponent().getClassName());
		// Snapshot of what Host.get reports for Pref's reference_ before the preference screen
		// exists, compared at the end.
		Object held = Host.get(Pref.class, "reference_", null);

		// setup runs create, start and resume, so the preferences are fully bound before they are
		// read.
		ActivityController<PrefActivity> p = Robolectric.buildActivity(PrefActivity.class, started).setup();
		CheckBoxPreference rate = (CheckBoxPreference)p.get().findPreference("PLAYBACKRATE");
		assertTrue(rate.getSummary().toString().contains("50 % to 200 %"));
		CheckBoxPreference pitch = (CheckBoxPreference)p.get().findPreference("PLAYBACKPITCH");
		assertFalse(pitch.isEnabled());
		assertTrue(pitch.getSummary().toString().contains("license"));

		((CheckBoxPreference)p.get().findPreference("ACTION")).setChecked(true);
		// Pause is where the screen hands its values to Pref, so the main activity's Pref sees the
		// checked ACTION box only after this call.
		p.pause();
		assertTrue(Pref.getInstance(c_.get()).action());
		Pref.releaseInstance();
		// Leaving, coming back and leaving again gives back just the one reference it took.
		p.resume().pause();
		// A second resume and pause must not leave Pref holding more than it did before the screen
		// opened.
		assertEquals(held, Host.get(Pref.class, "reference_", null));
	}

	@Test public void translationListMailsEnteredTranslation() {
		c_ = Host.launch();
		shadowOf(c_.get()).clickMenuItem(R.id.menu_translation);
		Intent started = shadowOf(c_.get()).getNextStartedActivity();
		TranslationListActivity t = Robolectric.buildActivity(TranslationListActivity.class, started).setup().get();

		ListView list = t.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String)list.getAdapter().getItem(i));
		}
		assertTrue(rows.contains("Edit: Edit"));
		// Rows are "name: value", so a listed app_name would mean the ignore patterns sent by the
		// app were not applied.
		assertFalse(rows.toString(), rows.toString().contains("app_name"));

		int edit = rows.indexOf("Edit: Edit");
		// The position goes to onListItemClick, which opens a dialog titled with that resource
		// name.
		list.performItemClick(null, edit, edit);
		AlertDialog d = (AlertDialog)Host.dialog();
		((EditText)shadowOf(d).getView()).setText("Bearbeiten");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the queued button click run before the menu reads the stored translations.
		Host.idle();
		Menu menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		// Item 0 is the only item the list adds, Send.
		t.onOptionsItemSelected(menu.getItem(0));

		Intent mail = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:translation@mail.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("SlowPlay"));
		// One "name=value" line per entered translation; Edit is the only one here.
		assertEquals("Edit=Bearbeiten\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}

/*
 * Checks two helpers under Robolectric. FrenchToast is reused for a new text and length, after
 * cancel, and with a string resource, and each shown text is read back from ShadowToast.
 * StackTrace.print, once ErrorReport.setup(true) has switched reporting on, must log the calling
 * method's name under its tag.
 */
package net.pritavo.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Toast;

import net.pritavo.slowplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The toast and the stack trace that the app's messages and debug reports go through. */
@RunWith(RobolectricTestRunner.class)
public class LibsTest {

	@Test public void toastShowsAgainWithItsContextAndAfterCancel() {
		Context c = RuntimeEnvironment.getApplication();
		FrenchToast t = new FrenchToast(c, "first", Toast.LENGTH_SHORT);
		t.show("second", Toast.LENGTH_LONG);
		assertEquals("second", ShadowToast.getTextOfLatestToast());
		t.cancel();
		// The same toast object is shown again after cancel, so a cancelled FrenchToast stays
		// usable.
		t.show("third");
		assertEquals("third", ShadowToast.getTextOfLatestToast());
		t.cancel();
		t.show(R.string.NoFrame);
		assertEquals(c.getString(R.string.NoFrame), ShadowToast.getTextOfLatestToast());
	}

	@Test public void stackTraceIsTheCallersOwn() {
		ErrorReport.setup(true);
		try {
			StackTrace.print();
			// The first print's log lines are cleared, so the assertion only sees what printHere
			// produced.
			ShadowLog.clear();
			printHere();
			assertTrue(ShadowLog.getLogsForTag("<< StackTrace >>").stream().anyMatch(l -> l.msg.contains("Method=printHere")));
		}
		finally {
			// Reporting is switched off in finally, so a failed assertion does not leave it on for
			// later tests.
			ErrorReport.setup(false);
		}
	}

	/**
	 * A separate caller gives the trace a method name, printHere, that is distinct from the test
	 * method's.
	 */
	private static void printHere() {
		StackTrace.print();
	}
}

/*
 * Shows the settings screen from the preference XML and fills two checkboxes from the shared Pref.
 * The rate summary gets the stored rate range, and pitch is enabled only from API 14 when
 * license() is true. onPause reloads Pref before releasing it, so the last write keeps the edits
 * this screen saved.
 */
package net.pritavo.slowplay;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import net.pritavo.libs.Res;

public class PrefActivity extends PreferenceActivity {
	private final String Tag = "PrefActivity";

	private Pref pref_ = null;

	private Res res_ = null;

	private CheckBoxPreference rate_ = null;
	private CheckBoxPreference pitch_ = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load preferences from xml resource
		this.addPreferencesFromResource(R.xml.preference);

		// keep screen on
		getListView().setKeepScreenOn(true);

		// Holds one Pref reference, which onPause releases and onResume takes again.
		pref_ = Pref.getInstance(this);
		res_ = new Res(this);

		// These keys match Pref's, because both use the default SharedPreferences.
		rate_ = (CheckBoxPreference) findPreference("PLAYBACKRATE");
		pitch_ = (CheckBoxPreference) findPreference("PLAYBACKPITCH");

		// fill the rate range into the summary
		rate_.setSummary(String.format(rate_.getSummary().toString(), pref_.minrate(), pref_.maxrate()));

		// Each pitch summary inserts the platform release through %s.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pitch_.setSummary(String.format(Res.getString("PlaybackPitchSummaryNG"), Build.VERSION.RELEASE));
			pitch_.setEnabled(false);
		} else if (!pref_.license()) {
			pitch_.setSummary(String.format(Res.getString("PlaybackPitchSummaryNoLicense"), Build.VERSION.RELEASE));
			pitch_.setEnabled(false);
		} else {
			pitch_.setSummary(String.format(Res.getString("PlaybackPitchSummaryOK"), Build.VERSION.RELEASE));
			pitch_.setEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
		if (pref_ == null) pref_ = Pref.getInstance(this);
    }

    @Override
    public void onPause() {
		// Reads back the values the screen just saved, so the write in releaseInstance does not
		// overwrite them with old copies.
		pref_.read();

		Pref.releaseInstance();
		pref_ = null;

		super.onPause();
    }
}

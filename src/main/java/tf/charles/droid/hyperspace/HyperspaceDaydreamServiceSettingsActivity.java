package tf.charles.droid.hyperspace;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings shared by the activity and the daydream, read back by HyperspaceController.start().
 */
public class HyperspaceDaydreamServiceSettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; every preference comes from
	 * this one XML.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

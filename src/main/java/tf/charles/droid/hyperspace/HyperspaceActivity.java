/*
 * Full-screen activity hosting the hyperspace view through a controller, with an overlay of
 * settings and gift buttons. The overlay hides five seconds after creation and after each time it
 * is shown; a tap on the view shows it, and a tap while it is shown closes the activity. The
 * controller is started in onStart and onResume and asked to stop in onPause and onStop.
 */
package tf.charles.droid.hyperspace;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class HyperspaceActivity extends Activity {

	private HyperspaceController controller;
	private Handler handler = new Handler();
	/**
	 * Parent of the settings button, used as the container of both buttons.
	 */
	private View controls = null;
	private ImageView settingsButton = null;
	private ImageView giftButton = null;

	private void hideControlsLater() {
		// Drops any earlier hide, so the controls stay 5 s after the latest show.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Hiding the buttons also reapplies fullscreen mode through the controller.
				controls.setVisibility(View.GONE);
				controller.applyFullscreen();
			}
		}, 5000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hyperspace_daydream);
		final FrameLayout root = findViewById(R.id.hyperspaceRoot);
		settingsButton = findViewById(R.id.btnSettings);
		giftButton = findViewById(R.id.btnGift);
		controls = (View) settingsButton.getParent();

		controller = new HyperspaceController(this, root, getWindow());
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(HyperspaceActivity.this,
						HyperspaceDaydreamServiceSettingsActivity.class));
			}
		});
		giftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://donate.example/gift"));
				startActivity(browserIntent);
			}
		});
		// A first tap reveals the controls; a second tap within five seconds closes the activity.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controls.getVisibility() == View.VISIBLE)
					finish();
				else {
					controls.setVisibility(View.VISIBLE);
					hideControlsLater();
				}
			}
		});
		root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					// The system bars are visible: show the controls for a while.
					controls.setVisibility(View.VISIBLE);
					hideControlsLater();
				}
			}
		});
		hideControlsLater();
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.requestStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.start();
		
		// Read on each resume, so a change made in the settings activity applies on return; the
		// default is a string resource parsed as a boolean, where anything but "true", ignoring
		// case, gives false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean giftVisible = prefs.getBoolean(getString(R.string.pref_gift_btn_key),
				Boolean.parseBoolean(getString(R.string.pref_gift_btn_default)));
		giftButton.setVisibility(giftVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		controller.requestStop();
	}
}

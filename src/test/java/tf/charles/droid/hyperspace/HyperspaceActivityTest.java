/*
 * Drives HyperspaceActivity under Robolectric through its launch, settings and gift paths,
 * checking the star view that Frames pulls out of hyperspaceRoot. Frames arrive in real time, so
 * each test judges motion by comparing position strings before and after Frames.awaitFrame.
 * Preferences go to the default shared preferences and are read back when an activity starts, so a
 * value stored before setup changes what the next activity builds.
 */
package tf.charles.droid.hyperspace;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.hyperspace.HyperspaceView;

@RunWith(RobolectricTestRunner.class)
public class HyperspaceActivityTest {

	/** The app's start: the launcher activity shows the running star field and its controls. */
	@Test
	public void launchShowsRunningFieldAndControls() throws Exception {
		ActivityController<HyperspaceActivity> launch = Robolectric.buildActivity(HyperspaceActivity.class).setup();
		HyperspaceActivity activity = launch.get();
		HyperspaceView view = Frames.view(activity);
		// The first awaited frame sets a baseline. A second frame that differs shows the field
		// keeps animating rather than being drawn once.
		String frame = Frames.awaitFrame(view);
		// With no star count stored, the field holds 100 stars.
		assertEquals(100, view.getStarField().size());
		assertNotEquals(frame, Frames.awaitFrame(view));

		View root = activity.findViewById(R.id.hyperspaceRoot);
		// The controls are reached through the settings button's parent, so visibility is checked
		// on the whole bar rather than one button.
		View controls = (View) activity.findViewById(R.id.btnSettings).getParent();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Five seconds of main-looper time with no touch hides the bar.
		ShadowLooper.idleMainLooper(5, SECONDS);
		assertEquals(View.GONE, controls.getVisibility());
		root.performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// The bars showing again 3 s later: the controls stay 5 s from then, not from the tap.
		ShadowLooper.idleMainLooper(3, SECONDS);
		// Dispatching 0 reports the system bars as shown, which restarts the 5 s countdown. Tap at
		// t=0 and bars at t=3 give a hide at t=8, not t=5: still visible at t=6, gone at t=8.
		root.dispatchSystemUiVisibilityChanged(0);
		ShadowLooper.idleMainLooper(3, SECONDS);
		assertEquals(View.VISIBLE, controls.getVisibility());
		ShadowLooper.idleMainLooper(2, SECONDS);
		assertEquals(View.GONE, controls.getVisibility());

		// Idling the looper and sleeping 100 ms lets any frame already under way finish. After
		// that, positions must not change over 300 ms, which shows the timer stopped.
		launch.pause().stop();
		ShadowLooper.idleMainLooper();
		Thread.sleep(100);
		String stopped = Frames.positions(view);
		Thread.sleep(300);
		assertEquals(stopped, Frames.positions(view));
		launch.start().resume();
		// Restarting and resuming must bring the motion back.
		assertNotEquals(stopped, Frames.awaitFrame(view));

		// The first tap only shows the controls. A second tap while they are shown finishes the
		// activity.
		root.performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		root.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsButtonOpensEveryPreferenceAndTheFieldUsesThem() throws Exception {
		HyperspaceActivity activity = Robolectric.setupActivity(HyperspaceActivity.class);
		activity.findViewById(R.id.btnSettings).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The settings button starts the settings screen by explicit component.
		assertEquals(HyperspaceDaydreamServiceSettingsActivity.class.getName(), started.getComponent().getClassName());

		// The settings activity is built from the intent the button sent.
		PreferenceActivity settings = Robolectric.buildActivity(HyperspaceDaydreamServiceSettingsActivity.class, started).setup().get();
		// Every string resource whose name ends in _key must have a preference on the settings
		// screen, so a key added without one fails here.
		for (Field key : R.string.class.getFields())
			if (key.getName().endsWith("_key"))
				assertNotNull(key.getName(), settings.findPreference(settings.getString(key.getInt(null))));
		((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_starcount_key))).setText("42");

		HyperspaceView view = Frames.view(Robolectric.setupActivity(HyperspaceActivity.class));
		Frames.awaitFrame(view);
		assertEquals(42, view.getStarField().size());
	}

	@Test
	public void giftButtonOpensTheGiftAddressAndHidesWithItsPreference() {
		ActivityController<HyperspaceActivity> launch = Robolectric.buildActivity(HyperspaceActivity.class).setup();
		View gift = launch.get().findViewById(R.id.btnGift);
		gift.performClick();
		Intent started = shadowOf(launch.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The gift button sends ACTION_VIEW with the configured address as its data.
		assertEquals("https://donate.example/gift", started.getDataString());

		// Turning the gift preference off and then pausing and resuming hides the button. The
		// preference is therefore applied on resume, not only when the activity is created.
		Frames.put(R.string.pref_gift_btn_key, false);
		launch.pause().resume();
		assertEquals(View.GONE, gift.getVisibility());
	}
}

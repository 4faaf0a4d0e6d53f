package tf.charles.droid.hyperspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.hyperspace.HyperspaceView;

/**
 * Test helpers: the preferences, the star view that the controller puts in hyperspaceRoot, and
 * the frames that its timer draws.
 */
final class Frames {

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static HyperspaceView view(Activity activity) {
		return (HyperspaceView) ((FrameLayout) activity.findViewById(R.id.hyperspaceRoot)).getChildAt(0);
	}

	/** Every star's position, read from a copy as HyperspaceView.onDraw reads them. */
	static String positions(HyperspaceView view) {
		return String.valueOf(view.getStarField() == null ? null : new ArrayList<>(view.getStarField()));
	}

	/** Waits for the next frame (5 s at most), then returns the positions it left. */
	static String awaitFrame(HyperspaceView view) throws InterruptedException {
		String before = positions(view);
		for (int i = 0; i < 500 && before.equals(positions(view)); i++)
			Thread.sleep(10);
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		return positions(view);
	}
}

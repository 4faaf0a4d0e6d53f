package tf.charles.droid.hyperspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.hyperspace.HyperspaceView;

/**
 * Test helpers: the preferences, the star view that the controller puts in hyperspaceRoot, and
 * the frames that its timer draws.
 */
final class Frames {

	/** Stores a preference under the key that the given key string names. */
	static void put(int key, Object value) {
		// Writes the same default preferences that a newly created activity reads.
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Booleans are stored as booleans; any other value must be a String, or the cast throws.
		if (value instanceof Boolean)
			editor.putBoolean(context.getString(key), (Boolean) value);
		else
			editor.putString(context.getString(key), (String) value);
		// commit, not apply, so the value is on disk before the next activity in the test reads
		// it.
		editor.commit();
	}

	static HyperspaceView view(Activity activity) {
		// The star view is always the first child of hyperspaceRoot.
		return (HyperspaceView) ((FrameLayout) activity.findViewById(R.id.hyperspaceRoot)).getChildAt(0);
	}

	/** Every star's position, read from a copy as HyperspaceView.onDraw reads them. */
	static String positions(HyperspaceView view) {
		// A field that is not yet built gives "null", so awaitFrame can compare before the first
		// frame.
		return String.valueOf(view.getStarField() == null ? null : new ArrayList<>(view.getStarField()));
	}

	/** Waits for the next frame (5 s at most), then returns the positions it left. */
	static String awaitFrame(HyperspaceView view) throws InterruptedException {
		String before = positions(view);
		// 500 tries of 10 ms make the 5 s limit; when nothing changes it returns the old positions
		// without failing.
		for (int i = 0; i < 500 && before.equals(positions(view)); i++)
			Thread.sleep(10);
		Thread.sleep(50);
		// Runs whatever the frame left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return positions(view);
	}

	/** A canvas that keeps what the stars draw on it. */
	static class Drawn extends Canvas {
		int bitmaps;
		final List<Float> circles = new ArrayList<>();
		final List<float[]> lines = new ArrayList<>();
		final List<String> texts = new ArrayList<>();
		/** x, y and text size of each text. */
		final List<float[]> textAt = new ArrayList<>();

		/**
		 * None of these overrides calls super, so nothing is painted; each only records its
		 * arguments.
		 */
		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles.add(radius);
		}

		/**
		 * Only this overload is counted; other drawBitmap forms are not.
		 */
		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			bitmaps++;
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines.add(new float[] { startX, startY, stopX, stopY });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			textAt.add(new float[] { x, y, paint.getTextSize() });
		}
	}
}

/*
 * Checks the stars that the preferences set up, and the StarField rules of spacing, cropping,
 * wrapping and replacement. Most tests store preferences, launch an activity with the speed source
 * off, and stop it so the field holds still. They then draw the view onto a Frames.Drawn canvas
 * and inspect the recorded circles, lines, texts and bitmaps. The last test builds a StarField
 * directly with no activity.
 */
package tf.charles.droid.hyperspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.hyperspace.HyperspaceView;
import app.hyperspace.Vector3;
import starfield.ClockStar;
import starfield.LensFlareStar;
import starfield.Star;
import starfield.StreakStar;

/** The stars as the preferences set them up, and the star field's rules. */
@RunWith(RobolectricTestRunner.class)
public class StarFieldTest {

	/** The view of a launched activity after its first frame, with the animation stopped. */
	private static HyperspaceView stopped() throws InterruptedException {
		// With the speed source off and the activity stopped, nothing moves between the test's own
		// draws and changes.
		Frames.put(R.string.pref_speedprovider_key, "None");
		ActivityController<HyperspaceActivity> launch = Robolectric.buildActivity(HyperspaceActivity.class).setup();
		HyperspaceView view = Frames.view(launch.get());
		Frames.awaitFrame(view);
		launch.pause().stop();
		ShadowLooper.idleMainLooper();
		Thread.sleep(100);
		return view;
	}

	private static Frames.Drawn draw(HyperspaceView view) {
		Frames.Drawn drawn = new Frames.Drawn();
		view.draw(drawn);
		return drawn;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Star> List<T> stars(StarField field, Class<T> type) {
		List<T> stars = new ArrayList<>();
		for (Star star : field)
			if (type.isInstance(star))
				stars.add((T) star);
		return stars;
	}

	/** The hour that the clock shows when the local time is the given hour of the day. */
	private static String hourShownAt(int hour, HyperspaceView view) {
		// The GMT offset (hour - utc + 24) % 24 makes the local hour equal the given hour. For
		// example, utc 20 and hour 13 give GMT+17:00, and 20 + 17 = 37, which is 13.
		int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (hour - utc + 24) % 24)));
		// The clock's text is the first and only text drawn.
		String time = draw(view).texts.get(0);
		assertTrue(time, time.matches("\\d\\d:\\d\\d"));
		return time.substring(0, 2);
	}

	@Test
	public void clockShowsTheTimeInEitherFormAtItsSizeOrPinned() throws Exception {
		Frames.put(R.string.pref_clock_key, true);
		Frames.put(R.string.pref_clock12h_key, true);
		Frames.put(R.string.pref_clockpin_key, true);
		Frames.put(R.string.pref_clocksize_key, "50");
		HyperspaceView view = stopped();
		StarField field = view.getStarField();
		assertEquals(1, stars(field, ClockStar.class).size());
		TimeZone zone = TimeZone.getDefault();
		// TimeZone.setDefault is JVM-wide, so the finally block restores the zone for later tests.
		try {
			// In 12-hour form, 0 shows as 12 and 13 as 01. In 24-hour form they show as 00 and 13.
			assertEquals("12", hourShownAt(0, view));
			assertEquals("01", hourShownAt(13, view));
			field.setClock12h(false);
			assertEquals("00", hourShownAt(0, view));
			assertEquals("13", hourShownAt(13, view));
		} finally {
			TimeZone.setDefault(zone);
		}

		ClockStar clock = stars(field, ClockStar.class).get(0);
		float[] near = draw(view).textAt.get(0);
		// While pinned, moving the clock 2 deeper changes neither its spot nor its size, and the
		// size equals the clocksize preference, 50.
		clock.translate(0, 0, 2);
		assertArrayEquals(near, draw(view).textAt.get(0), 0);
		assertEquals(50, near[2], 0);
		// Unpinned, the text is smaller than 50, shrinks further with depth, and shifts in x.
		field.setClockPin(false);
		near = draw(view).textAt.get(0);
		clock.translate(0, 0, 2);
		float[] far = draw(view).textAt.get(0);
		assertTrue(near[2] < 50 && far[2] < near[2] && near[0] != far[0]);
		view.setClockSize(1);
		assertEquals(10, draw(view).textAt.get(0)[2], 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cometDriftsIsReplacedAndShowsWhileTheFieldIsSlow() throws Exception {
		Frames.put(R.string.pref_comet_key, true);
		HyperspaceView view = stopped();
		StarField field = view.getStarField();
		List<LensFlareStar> comets = stars(field, LensFlareStar.class);
		assertEquals(1, comets.size());
		LensFlareStar comet = comets.get(0);
		// The expected position is computed from the comet and its direction with a 0.1 step
		// before updateDebris moves it. Vector3 string forms are compared.
		String drifted = new Vector3(comet, new Vector3(comet.getDirection(), 0.1)).toString();
		field.updateDebris();
		assertEquals(drifted, comet.toString());

		// The comet's bitmap is drawn at z = -0.1 but not at -0.2.
		view.setSpeedVector(new Vector3(0, 0, -0.2));
		assertEquals(0, draw(view).bitmaps);
		view.setSpeedVector(new Vector3(0, 0, -0.1));
		assertEquals(1, draw(view).bitmaps);
		// Streaks of random length: without it, none reaches past x = 770 of the flare.
		Bitmap flare = ReflectionHelpers.getField(comet, "flareBitmap");
		// Records the rightmost column that holds any pixel with nonzero alpha.
		int reach = 0;
		for (int x = 0; x < flare.getWidth(); x++)
			for (int y = 0; y < flare.getHeight(); y++)
				if (Color.alpha(flare.getPixel(x, y)) > 0)
					reach = x;
		assertTrue(reach > 770);

		// Pushing the comet 100 further makes updateDebris replace it with a new instance, so
		// there is still exactly one comet.
		comet.translate(0, 0, 100);
		field.updateDebris();
		comets = stars(field, LensFlareStar.class);
		assertEquals(1, comets.size());
		assertNotSame(comet, comets.get(0));
	}

	@Test
	public void starsTakeRandomHuesOrTheFixedColourAtFullBrightness() throws Exception {
		Frames.put(R.string.pref_coloredstars_key, false);
		// A fixed colour of #808000 is drawn at full brightness as yellow. An unparsable colour
		// gives white. Coloured stars give many distinct hues.
		Frames.put(R.string.pref_fixedstarcolor_key, "#808000");
		StarField field = stopped().getStarField();
		assertEquals(Set.of(Color.YELLOW), colours(field));
		field.setFixedColor("no colour");
		field.reset();
		assertEquals(Set.of(Color.WHITE), colours(field));
		field.setColoredStars(true);
		field.reset();
		assertTrue(colours(field).size() > 10);
	}

	private static Set<Integer> colours(StarField field) {
		Set<Integer> colours = new HashSet<>();
		for (StreakStar star : stars(field, StreakStar.class))
			colours.add(star.getColor());
		return colours;
	}

	@Test
	public void sizesFromThePreferencesReachTheFieldAndTheView() throws Exception {
		Frames.put(R.string.pref_starcount_key, "40");
		Frames.put(R.string.pref_depth_key, "20");
		Frames.put(R.string.pref_widthmultiplicator_key, "3");
		Frames.put(R.string.pref_starsize_key, "30");
		Frames.put(R.string.pref_lightspeedamplifier_key, "2");
		HyperspaceView view = stopped();
		StarField field = view.getStarField();
		assertEquals(40, field.size());
		double deepest = 0;
		double widest = 0;
		for (Star star : field) {
			deepest = Math.max(deepest, star.getZ());
			widest = Math.max(widest, Math.abs(star.getX()) / star.getZ());
		}
		// With a depth of 20 and a width multiplier of 3, some star lies deeper than 15 and some
		// lies wider than 1.3 times its depth.
		assertTrue(deepest > 15 && widest > 1.3);
		// Index 0 is the nearest star, as the spacing test shows. Its circle radius is starsize ×
		// size / z.
		StreakStar nearest = (StreakStar) field.get(0);
		assertEquals(30 * nearest.getSize() / nearest.getZ(), draw(view).circles.get(0), 1e-3);

		// The streak drawn with an amplifier of 2 must be longer than the one drawn with a factor
		// of 1 at the same speed.
		view.setSpeedVector(new Vector3(0, 0, -0.2));
		float[] longer = draw(view).lines.get(0);
		view.setLightSpeedFactor(1);
		float[] shorter = draw(view).lines.get(0);
		assertTrue(Math.hypot(longer[2] - longer[0], longer[3] - longer[1]) > Math.hypot(shorter[2] - shorter[0], shorter[3] - shorter[1]));
	}

	@Test
	public void fieldRulesSpaceReplaceCropAndWrapTheStars() {
		StarField field = new StarField();
		field.setStarCount(4);
		field.setClock(true);
		field.setComet(true);
		field.reset();
		// Four stars are spaced at z = 2, 4, 6, 8, which is 2 + 2i. The clock and the comet are
		// not counted in the star count.
		for (int i = 0; i < 4; i++)
			assertEquals(2 + 2 * i, field.get(i).getZ(), 0);

		// The stars are copied first because applyForce changes the field. Every star moved to z =
		// -100 is cropped, and the counts come back to 4 streak stars, 1 clock and 1 comet.
		List<Star> behind = new ArrayList<>(field);
		for (Star star : behind)
			star.translate(0, 0, -100);
		field.applyForce(Star.class, new Vector3(0, 0, 0), StarField.EdgeMode.CROP);
		for (Star star : behind)
			assertFalse(field.contains(star));
		assertEquals(4, stars(field, StreakStar.class).size());
		assertEquals(1, stars(field, ClockStar.class).size());
		assertEquals(1, stars(field, LensFlareStar.class).size());

		Star star = stars(field, StreakStar.class).get(0);
		star.setX(1000);
		// Under CROP a star at x = 1000 is removed.
		field.applyForce(StreakStar.class, new Vector3(0, 0, 0), StarField.EdgeMode.CROP);
		assertFalse(field.contains(star));
		star = stars(field, StreakStar.class).get(0);
		star.setX(1000);
		// A factor of 0 moves nothing, so only the edge rule acts. Under OVERFLOW the star stays
		// in the field and lands at x = -1.5·z.
		field.moveAll(new Vector3(0, 1, 0), 0, StarField.EdgeMode.OVERFLOW);
		assertTrue(field.contains(star));
		assertEquals(-1.5 * star.getZ(), star.getX(), 1e-9);

		Vector3 vector = new Vector3(1, 2, 3);
		// The axis (0, 0.6, 0.8) has unit length, and the rotation keeps the length at √(1 + 4 +
		// 9) = √14.
		vector.rotateAround(new Vector3(0, 0.6, 0.8), 1);
		assertEquals(Math.sqrt(14), vector.length(), 1e-9);
	}
}

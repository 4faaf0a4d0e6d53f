/*
 * Checks how HyperspaceController.start() reacts to the speed source, rotation and full-screen
 * preferences, using Robolectric's shadow location and sensor managers. Each test stores
 * preferences through Frames and then launches a fresh activity. It reads the z part of the view's
 * speed vector, where a positive speed s shows up as z = -s/35. The helpers sample that z over
 * about a second. They also feed flat-lying compass readings and measure each star's angle about
 * the Y axis to detect a turn.
 */
package tf.charles.droid.hyperspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.hyperspace.HyperspaceView;
import starfield.Star;

/** What HyperspaceController.start() does with the speed, rotation and full-screen settings. */
@RunWith(RobolectricTestRunner.class)
public class HyperspaceControllerTest {

	/**
	 * These are the system UI visibility bits that full-screen mode must all set and windowed mode
	 * must leave all clear.
	 */
	private static final int IMMERSIVE = 0x1707;

	/**
	 * These are per-test fields. Robolectric gives each test a fresh application, so the shadowed
	 * managers start empty.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	private static HyperspaceView launch() throws InterruptedException {
		// Waiting for one frame makes sure start() has run and the speed source is connected
		// before any assertion.
		HyperspaceView view = Frames.view(Robolectric.setupActivity(HyperspaceActivity.class));
		Frames.awaitFrame(view);
		return view;
	}

	/** The z of the view's speed vector over about a second of frames. */
	private static Set<Double> speeds(HyperspaceView view) throws InterruptedException {
		// The loop takes 30 samples 35 ms apart, about 1.05 s in all. The set keeps only distinct
		// values, so a single element means the speed never changed.
		Set<Double> speeds = new HashSet<>();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(35);
			speeds.add(view.getSpeedVector().getZ());
		}
		return speeds;
	}

	/** True when the speed walks at random within 0..100. */
	private static boolean simulates(HyperspaceView view) throws InterruptedException {
		Set<Double> speeds = speeds(view);
		// Every sample must lie between -100/35 and 0, which is a speed of 0 to 100 scaled by
		// 1/35. More than one distinct value shows the speed is walking rather than fixed.
		for (double z : speeds)
			assertTrue(z >= -100 / 35d && z <= 0);
		return speeds.size() > 1;
	}

	@Test
	public void gpsSpeedDrivesTheStars() throws Exception {
		// GPS needs both the fine-location permission and an enabled provider here.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Frames.put(R.string.pref_speedprovider_key, "GPS");
		HyperspaceView view = launch();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(70);
		shadowOf(locations).simulateLocation(location);
		ShadowLooper.idleMainLooper();
		Frames.awaitFrame(view);
		// A GPS speed of 70 becomes z = -70/35 = -2.
		assertEquals(-2, view.getSpeedVector().getZ(), 0);
	}

	@Test
	public void simulationServesItsOwnChoiceAndGpsThatCannotRunOnEveryStart() throws Exception {
		Frames.put(R.string.pref_speedprovider_key, "Simulation");
		assertTrue(simulates(launch()));

		// Here GPS is chosen but the permission was never granted, so the speed must still be
		// simulated.
		Frames.put(R.string.pref_speedprovider_key, "GPS");
		assertTrue(simulates(launch()));

		// With permission granted but the provider off, the simulation must be used both at first
		// start and again after stop and restart.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<HyperspaceActivity> launch = Robolectric.buildActivity(HyperspaceActivity.class).setup();
		HyperspaceView view = Frames.view(launch.get());
		Frames.awaitFrame(view);
		assertTrue(simulates(view));
		launch.pause().stop();
		ShadowLooper.idleMainLooper();
		launch.start().resume();
		assertTrue(simulates(view));
	}

	@Test
	public void constantStepsWithoutRotationAndAnyOtherValueStandsStill() throws Exception {
		addCompass();
		Frames.put(R.string.pref_rotation_key, true);
		Frames.put(R.string.pref_speedprovider_key, "Constant");
		// Constant mode gives z = -1 in every sample. No sensor listener is registered even with a
		// compass present and rotation on.
		assertEquals(Set.of(-1d), speeds(launch()));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		Frames.put(R.string.pref_rotation_key, false);
		Frames.put(R.string.pref_speedprovider_key, "None");
		HyperspaceView view = launch();
		// Set.of(-0d) compares with Double.equals, so z must be exactly negative zero; a positive
		// zero would fail. Any speed value other than those handled above stands still.
		assertEquals(Set.of(-0d), speeds(view));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		Frames.Drawn drawn = new Frames.Drawn();
		view.draw(drawn);
		// At rest each star draws one circle and no streak lines.
		assertEquals(view.getStarField().size(), drawn.circles.size());
		assertTrue(drawn.lines.isEmpty());
	}

	@Test
	public void compassTurnsTheFieldByTheChangeOfAzimuth() throws Exception {
		addCompass();
		Frames.put(R.string.pref_rotation_key, true);
		Frames.put(R.string.pref_speedprovider_key, "None");
		Frames.put(R.string.pref_framerate_key, "1");
		HyperspaceView view = launch();
		List<Star> stars = new ArrayList<>();
		// Only stars with |x| < z/2 are kept. Their atan2 angles then stay near 0, well away from
		// the ±π wrap, so the 0.1 tolerance in assertTurned means something.
		for (Star star : view.getStarField())
			if (Math.abs(star.getX()) < star.getZ() / 2)
				stars.add(star);

		// The first reading only sets the starting azimuth, so the field must not turn.
		azimuth(0.2);
		double[] before = angles(stars);
		Frames.awaitFrame(view);
		assertTurned(before, angles(stars), 0);

		// Going from 0.2 to 0.5 must turn the field by the difference, 0.3 rad.
		azimuth(0.5);
		before = angles(stars);
		Frames.awaitFrame(view);
		assertTurned(before, angles(stars), 0.3);
	}

	@Test
	public void fullScreenSetsTheWindowFlags() {
		Frames.put(R.string.pref_fullscreen_key, true);
		Activity on = Robolectric.setupActivity(HyperspaceActivity.class);
		// Full screen sets FLAG_FULLSCREEN and all the immersive bits. With full screen off,
		// neither is set.
		assertTrue((on.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(IMMERSIVE, on.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);

		Frames.put(R.string.pref_fullscreen_key, false);
		Activity off = Robolectric.setupActivity(HyperspaceActivity.class);
		assertEquals(0, off.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(0, off.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
	}

	private void addCompass() {
		// Both sensors are registered so that getDefaultSensor finds them in azimuth().
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** A device lying flat, its top towards the given azimuth. */
	private void azimuth(double azimuth) {
		// Gravity along +z alone means the device lies flat.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, 9.81f }).build());
		// The horizontal magnetic part (-sin a, cos a) is the north vector turned by a; for a = 0
		// it points along +y. The -40 vertical part plays no part in the heading.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
				.setValues(new float[] { (float) -Math.sin(azimuth), (float) Math.cos(azimuth), -40 }).build());
	}

	/** Each star's angle about the Y axis. */
	private static double[] angles(List<Star> stars) {
		double[] angles = new double[stars.size()];
		for (int i = 0; i < angles.length; i++)
			angles[i] = Math.atan2(stars.get(i).getX(), stars.get(i).getZ());
		return angles;
	}

	/** A turn about -Y by the given angle, give or take the field's own slow drift. */
	private static void assertTurned(double[] before, double[] after, double angle) {
		// More than ten stars keep the check from passing with almost nothing to compare. The 0.1
		// tolerance absorbs the field's own drift during a frame.
		assertTrue(before.length > 10);
		for (int i = 0; i < before.length; i++)
			assertEquals(before[i] - angle, after[i], 0.1);
	}
}

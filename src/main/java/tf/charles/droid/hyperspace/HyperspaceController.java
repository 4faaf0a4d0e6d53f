/*
 * Animates a hyperspace starfield inside a container view. start reads user preferences into a
 * StarField and a HyperspaceView, applies fullscreen, resets the field and schedules a fixed-rate
 * timer. Each tick runs updateFrame on a new thread; it rotates and pushes the stars under the
 * controller's lock, then posts an invalidate to the handler so the view repaints on the handler's
 * thread. Star speed comes from GPS fixes, a random-walk simulation, a constant or zero.
 * Accelerometer and magnetometer readings can turn heading changes into rotation of the field.
 * stop, reached through requestStop, cancels the timer and releases GPS, simulation and sensors;
 * start does nothing while the started flag is set.
 */
package tf.charles.droid.hyperspace;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import app.hyperspace.HyperspaceView;
import app.hyperspace.Vector3;
import starfield.ClockStar;
import starfield.StreakStar;

public class HyperspaceController {
	private StarField starField;
	private final Window window;
	private final FrameLayout container;
	private final Context context;
	private HyperspaceView starView;
	/**
	 * startAnimation cancels the previous timer before creating one, and stopAnimation sets this
	 * to null, so at most one timer is held here.
	 */
	private Timer animTimer = null;
	private int frameRate;
	/**
	 * Each coordinate is in [0, 1), and the vector is fixed for the controller's life; updateFrame
	 * turns the whole field around this axis by a small angle every frame.
	 */
	private Vector3 viewOrigin;
	/**
	 * Metres per second from GPS fixes, 35 in constant mode, or a random walk within [0, 100] in
	 * simulation; updateFrame divides it by 35 to get the per-frame z step of streak stars.
	 */
	private double speed;
	private double speedVelocity;
	private long lastFrameTime;
	/**
	 * Scales elapsed milliseconds to the rotation angle; with the further 0.001 in updateFrame, a
	 * 50 ms frame gives 0.02 * 50 * 0.001 = 0.001.
	 */
	private double timeScale = 20d / 1000d;
	/**
	 * Random-walk offset kept within [-3, 3]; divided by 35 it becomes the z push on the clock
	 * star, at most about 0.086 per frame.
	 */
	private double bob;
	private double bobVelocity;
	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread, and both
	 * the repaint and stop run there.
	 */
	private Handler handler;
	private boolean started = false;
	/**
	 * startGps and startSimulation each call the other source's stop method before setting their
	 * own flag.
	 */
	private boolean gpsActive = false;
	private boolean simulating = false;
	private boolean fullscreen = false;
	private LocationManager locationManager = null;
	private LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// getSpeed reports metres per second; the frame thread reads this field on its next
			// tick.
			speed = location.getSpeed();
		}
	};
	private SensorManager sensorManager = null;
	/**
	 * Both arrays must be non-null before updateFrame derives a heading from them.
	 */
	private float[] accelerometerValues = null;
	private float[] magnetometerValues = null;
	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The framework reuses the event's array, so a copy is kept for the frame thread.
				accelerometerValues = event.values.clone();
			} else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magnetometerValues = event.values.clone();
			}
		}
	};
	/**
	 * Sentinel meaning no heading has been recorded yet; see the check in updateFrame.
	 */
	private double lastAzimuth = Double.MAX_VALUE;
	
	/**
	 * Builds the view and the tap handler but starts nothing; start must be called to read
	 * preferences and animate.
	 */
	public HyperspaceController(Context context, FrameLayout container, Window window) {
		this.starField = new StarField();
		this.viewOrigin = new Vector3(Math.random(), Math.random(), Math.random());
		this.speed = 0d;
		this.speedVelocity = 0d;
		this.bob = 0d;
		this.bobVelocity = 0d;
		this.lastFrameTime = 0L;
		this.context = context;
		this.container = container;
		this.window = window;
		// A tap anywhere on the container finishes the hosting Activity or DreamService; with any
		// other context type the click throws.
		this.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(HyperspaceController.this.context instanceof Activity)
					((Activity)HyperspaceController.this.context).finish();
				else if(HyperspaceController.this.context instanceof DreamService)
					((DreamService)HyperspaceController.this.context).finish();
				else
					throw new RuntimeException("kill this ! " + context.getClass().getName());
			}
		});
		this.starView = new HyperspaceView(context);
		this.container.addView(starView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.handler = new Handler();
	}
	
	/**
	 * Holds the lock for the whole setup, and frame threads need the same lock, so no frame runs
	 * against half-applied preferences.
	 */
	public synchronized void start() {
		Log.i("HSC", "start");
		if(started) {
			return;
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// Numeric preferences are stored as strings and parsed here, and each default comes
			// from a string resource.
			frameRate = Integer.parseInt(sharedPref.getString(getStringRes(R.string.pref_framerate_key), getStringRes(R.string.pref_framerate_default)));
			starField.setStarCount(Integer.parseInt(sharedPref.getString(getStringRes(R.string.pref_starcount_key), getStringRes(R.string.pref_starcount_default))));
			starField.setDepth(Integer.parseInt(sharedPref.getString(getStringRes(R.string.pref_depth_key), getStringRes(R.string.pref_depth_default))));
			starField.setWidthMultiplier(Double.parseDouble(sharedPref.getString(getStringRes(R.string.pref_widthmultiplicator_key), getStringRes(R.string.pref_widthmultiplicator_default))));
			starField.setColoredStars(sharedPref.getBoolean(getStringRes(R.string.pref_coloredstars_key), Boolean.parseBoolean(getStringRes(R.string.pref_coloredstars_default))));
			starField.setFixedColor(sharedPref.getString(getStringRes(R.string.pref_fixedstarcolor_key), getStringRes(R.string.pref_fixedstarcolor_default)));
			starField.setClock(sharedPref.getBoolean(getStringRes(R.string.pref_clock_key), Boolean.parseBoolean(getStringRes(R.string.pref_clock_default))));
			starField.setClock12h(sharedPref.getBoolean(getStringRes(R.string.pref_clock12h_key), Boolean.parseBoolean(getStringRes(R.string.pref_clock12h_default))));
			starField.setClockPin(sharedPref.getBoolean(getStringRes(R.string.pref_clockpin_key), Boolean.parseBoolean(getStringRes(R.string.pref_clockpin_default))));
			starField.setComet(sharedPref.getBoolean(getStringRes(R.string.pref_comet_key), Boolean.parseBoolean(getStringRes(R.string.pref_comet_default))));
			starView.setLightSpeedFactor(Double.parseDouble(sharedPref.getString(getStringRes(R.string.pref_lightspeedamplifier_key), getStringRes(R.string.pref_lightspeedamplifier_default))));
			starView.setStarSizeMultiplier(Double.parseDouble(sharedPref.getString(getStringRes(R.string.pref_starsize_key), getStringRes(R.string.pref_starsize_default))));
			starView.setClockSize(Double.parseDouble(sharedPref.getString(getStringRes(R.string.pref_clocksize_key), getStringRes(R.string.pref_clocksize_default))));
			starView.setFieldDepth(starField.getDepth());
			
			// Boolean defaults are resource strings, compared with "true" ignoring case.
			fullscreen = sharedPref.getBoolean(getStringRes(R.string.pref_fullscreen_key), getStringRes(R.string.pref_fullscreen_default).equalsIgnoreCase("true"));
			applyFullscreen();
			
			// reset must follow the setters, because it lays out stars from starCount, depth and
			// the clock and comet flags.
			starField.reset();
			
			// The timer starts before a speed source is chosen, so until then speed keeps the
			// value from any earlier run.
			startAnimation();
			
			started = true;
			
			String speedType = sharedPref.getString(getStringRes(R.string.pref_speedprovider_key), getStringRes(R.string.pref_speedprovider_default));
			boolean withSensor = sharedPref.getBoolean(getStringRes(R.string.pref_rotation_key), getStringRes(R.string.pref_rotation_default).equalsIgnoreCase("true"));
			
			// controle des permissions
			if (speedType.equalsIgnoreCase("GPS") &&
					(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							|| getLocationManager() == null)) {
				// If GPS is chosen but permission is missing or the provider is off, the mode
				// falls back to "Simulation", which the branch below matches through its "sim"
				// prefix.
				speedType = "Simulation";
			}
			
			if(speedType.equalsIgnoreCase("GPS")) {
				startGps();
			} else if(speedType.toLowerCase().startsWith("sim")) {
				startSimulation();
			} else if(speedType.toLowerCase().startsWith("constant")) {
				// 35 / 35 gives streak stars a z step of -1 per frame, and in this mode the
				// sensors are turned off whatever the preference says.
				speed = 35;
				withSensor = false;
			} else {
				// Any other value leaves the streak stars with no forward push.
				speed = 0;
			}
			
			if(withSensor) {
				startSensors();
			} else {
				// Unregisters listeners that an earlier run may have left registered.
				stopSensors();
			}
			
			return;
		}
	}
	
	private String getStringRes(int ident) {
		return context.getString(ident);
	}

	/**
	 * Returns null when the service is missing or the GPS provider is disabled; the manager is
	 * kept, and the provider is checked again on every call.
	 */
	public synchronized LocationManager getLocationManager() {
		if(locationManager != null) return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? locationManager : null;
		else {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if(locationManager == null) {
				return null;
			} else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return null;
			}
			return locationManager;
		}
	}
	
	/**
	 * On the first call, a missing accelerometer or magnetometer sets sensorManager back to null
	 * and returns, so the next start looks them up again; listeners are registered only when both
	 * exist.
	 */
	private synchronized void startSensors() {
		Sensor accelerometer = null;
		Sensor magnetometer = null;
		if(sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager == null) {
				Log.e("GYRO", "Aucun sensor-manager disponible");
				return;
			}
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(accelerometer == null) {
				Log.e("GYRO", "Accéléromètre non disponible");
				sensorManager = null;
				return;
			} else {
				magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if(magnetometer == null) {
					Log.e("GYRO", "Magnétomètre non disponible");
					sensorManager = null;
					return;
				}
			}
		} else {
			// manager kept from an earlier start: both sensors are known to exist
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
		Log.i("HSC", "start sensors");
	}
	
	private synchronized void stopSensors() {
		if(sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
			Log.i("HSC", "stop sensors");
		}
	}
	
	private synchronized void startGps() {
		stopSimulation();
		if(!gpsActive) {
			LocationManager lm = getLocationManager();
			if(lm == null) return;
			// Removing first keeps the listener from being registered twice; updates are requested
			// every 10 ms with no minimum distance.
			lm.removeUpdates(locationListener);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0f, locationListener);
			Log.i("HSC", "start GPS");
			gpsActive = true;
		}
	}
	
	private synchronized void stopGps() {
		if(gpsActive) {
			LocationManager lm = getLocationManager();
			if(lm == null) return;
			else {
				Log.i("HSC", "stop GPS");
				lm.removeUpdates(locationListener);
				gpsActive = false;
			}
		}
	}
	
	/**
	 * May be called from any thread: stop runs later on the handler's thread, after work already
	 * queued there.
	 */
	public void requestStop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				stop();
			}
		});
	}
	
	private synchronized void stop() {
		Log.i("HSC", "stop");
		// The timer is cancelled first so no new frame threads are created while the speed sources
		// and sensors are released.
		stopAnimation();
		stopGps();
		stopSimulation();
		stopSensors();
		started = false;
	}
	
	@SuppressWarnings("deprecation")
	public void applyFullscreen() {
		// Only adds flags: with fullscreen off nothing is cleared, so flags set earlier stay on
		// the window.
		if(fullscreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
	
	/**
	 * Calls stopAnimation first, so a restart replaces the timer instead of running two.
	 */
	private synchronized void startAnimation() {
		stopAnimation();
		Log.i("HSC", "start anim");
		animTimer = new Timer();
		// Each tick starts a new thread for the frame so the timer thread is never held, and
		// overlapping frames wait on the controller lock. The first tick comes after 100 ms and
		// the period is max(20, 1000 / frameRate): 30 gives 33 ms and 60 gives 20 ms.
		animTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						updateFrame();
						// The repaint is put ahead of other pending handler messages.
						handler.postAtFrontOfQueue(new Runnable() {
							@Override
							public void run() {
								starView.invalidate();
							}
						});
					}		
				}.start();
			}
		}, 100, Math.max(20, 1000 / frameRate));
		// Reset here so the first frame's elapsed time is about the 100 ms start delay, not the
		// gap since a previous run.
		lastFrameTime = System.currentTimeMillis();
	}
	
	private synchronized void stopAnimation() {
		if(animTimer != null) {
			animTimer.cancel();
			// purge drops the cancelled task from the timer's queue.
			animTimer.purge();
			animTimer = null;
			Log.i("HSC", "stop anim");
		}
	}
	
	private synchronized void startSimulation() {
		stopGps();
		if(!simulating) {
			simulating = true;
			Log.i("HSC", "start simul");
		}
	}
	
	private synchronized void stopSimulation() {
		if(simulating) {
			simulating = false;
			Log.i("HSC", "stop simulation");
		}
	}
	
	/**
	 * Each call adds a uniform kick in [-0.5, 0.5) to the velocity; reaching ±3 clamps the offset
	 * and zeroes the velocity so it stops pushing past the edge.
	 */
	private synchronized void updateBob() {
		double acc = Math.random() - 0.5;
		bobVelocity += acc;
		bob += bobVelocity;
		if(bob < -3) {
			bob = -3;
			bobVelocity = 0;
		} else if(bob > 3) {
			bob = 3;
			bobVelocity = 0;
		}
	}
	
	/**
	 * Same random walk as the bob, within [0, 100]: for example, speed 99.8 with velocity 0.5
	 * would become 100.3, so it is clamped to 100 and the velocity is zeroed.
	 */
	private synchronized void updateSpeed() {
		if(!simulating) return;
		double acc = Math.random() - 0.5;
		speedVelocity += acc;
		speed += speedVelocity;
		if(speed < 0) {
			speed = 0;
			speedVelocity = 0;
		} else if(speed > 100) {
			speed = 100;
			speedVelocity = 0;
		}
	}
	
	private void updateFrame() {
		synchronized (this) {
			long now = System.currentTimeMillis();
			// Elapsed milliseconds times 0.02 times 0.001: a 33 ms frame gives an angle of
			// 0.00066.
			double dt = timeScale * (now - lastFrameTime) * 0.001;
			// OVERFLOW passes stars that leave their bounds to keepInBounds instead of respawning
			// them.
			starField.moveAll(viewOrigin, dt, StarField.EdgeMode.OVERFLOW);
			if(accelerometerValues != null && magnetometerValues != null) {
				float[] R = new float[9];
				// getRotationMatrix combines gravity and magnetic field, and getOrientation puts
				// the azimuth, in radians, into element 0.
				SensorManager.getRotationMatrix(R, null, accelerometerValues, magnetometerValues);
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				double currentAzimuth = orientation[0];
				// no rotation until a first azimuth has been recorded
				if(Double.MAX_VALUE - lastAzimuth > 1d) {
					// Turns the field about the negative y axis by the change in heading since the
					// previous frame.
					starField.moveAll(new Vector3(0, -1, 0), currentAzimuth - lastAzimuth, StarField.EdgeMode.OVERFLOW);
				}
				lastAzimuth = currentAzimuth;
			}
			updateBob();
			Vector3 bobForce = new Vector3(0, 0, bob / 35d);
			// With CROP, a clock that drifts out of its bounds is removed and respawned instead of
			// being held in place.
			starField.applyForce(ClockStar.class, bobForce, StarField.EdgeMode.CROP);
			starField.updateDebris();
			if(simulating) updateSpeed();
			// The absolute value, negated, always moves stars toward the viewer, so z decreases: a
			// speed of 70 gives a step of -2 per frame.
			Vector3 starSpeedVector = new Vector3(0, 0, -Math.abs(speed / 35d));
			starField.applyForce(StreakStar.class, starSpeedVector, StarField.EdgeMode.CROP);
			lastFrameTime = now;
			// The field and speed vector are handed over inside the lock; the repaint comes from
			// the invalidate posted after this returns.
			starView.setStarField(starField);
			starView.setSpeedVector(starSpeedVector);
		}
	}
}

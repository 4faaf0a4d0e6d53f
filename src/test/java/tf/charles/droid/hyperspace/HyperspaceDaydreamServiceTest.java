/*
 * Runs HyperspaceDaydreamService the way the system runs a dream, with the test standing in for
 * the dream manager. A dynamic proxy replaces the service's dream manager field and captures the
 * intent passed to startDreamActivity. That intent then builds the DreamActivity that hosts the
 * dream's window. The test checks the controls are hidden, the field animates, a tap ends the
 * dream, destroying the host stops the frames, and the dream metadata names the settings activity.
 */
package tf.charles.droid.hyperspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import app.hyperspace.HyperspaceView;

@RunWith(RobolectricTestRunner.class)
public class HyperspaceDaydreamServiceTest {

	/** The dream as the system runs it: the test does the dream manager's part of the host. */
	@Test
	public void dreamShowsRunsAndStopsTheField() throws Exception {
		HyperspaceDaydreamService service = Robolectric.setupService(HyperspaceDaydreamService.class);
		Intent[] dreamActivity = new Intent[1];
		// The proxy records only the startDreamActivity intent and returns null from every call.
		// It must be set before attach, which is when the service asks for the host activity.
		ReflectionHelpers.setField(service, "mDreamManager", Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
				new Class<?>[] { IDreamManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("startDreamActivity"))
						dreamActivity[0] = (Intent) args[0];
					return null;
				}));
		// Binding with SERVICE_INTERFACE returns the dream binder. Attaching through it starts the
		// dream as the system would.
		IDreamService.Stub.asInterface(service.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
				.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
					@Override
					public void sendResult(Bundle data) {
					}
				});
		// Attach posts its work to the main looper, so the looper is idled before the captured
		// intent is read.
		ShadowLooper.idleMainLooper();
		ActivityController<DreamActivity> dream = Robolectric.buildActivity(DreamActivity.class, dreamActivity[0]).setup();

		// The dream hides the whole control bar, reached through the settings button's parent.
		assertEquals(View.GONE, ((View) service.findViewById(R.id.btnSettings).getParent()).getVisibility());
		View root = service.findViewById(R.id.hyperspaceRoot);
		HyperspaceView view = (HyperspaceView) ((FrameLayout) root).getChildAt(0);
		String frame = Frames.awaitFrame(view);
		assertNotEquals(frame, Frames.awaitFrame(view));

		// A tap on the root ends the dream by finishing its host activity.
		root.performClick();
		assertTrue(dream.get().isFinishing());
		// Destroying the host must stop the timer. After idling and a 100 ms settle, positions
		// must not change over 300 ms.
		dream.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		Thread.sleep(100);
		String stopped = Frames.positions(view);
		Thread.sleep(300);
		assertEquals(stopped, Frames.positions(view));

		// The settings activity is read from the service's manifest metadata the same way the
		// system reads it.
		assertEquals(new ComponentName(service, HyperspaceDaydreamServiceSettingsActivity.class),
				DreamService.getDreamMetadata(service, service.getPackageManager().getServiceInfo(
						new ComponentName(service, HyperspaceDaydreamService.class), PackageManager.GET_META_DATA)).settingsActivity);
	}
}

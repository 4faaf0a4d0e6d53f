/*
 * Runs the same hyperspace layout as a screensaver dream, with the button overlay always hidden.
 * The dream is interactive so taps reach the view, where a click ends the dream; the controller
 * starts when dreaming starts and is asked to stop when it stops.
 */
package tf.charles.droid.hyperspace;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.dreams.DreamService;
import android.view.View;
import android.widget.FrameLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class HyperspaceDaydreamService extends DreamService {

	private FrameLayout root;
	private HyperspaceController controller;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Without interactive mode, any touch would end the dream before the click listener saw
		// it.
		setInteractive(true);
		setFullscreen(true);
		setScreenBright(true);

		setContentView(R.layout.hyperspace_daydream);
		root = findViewById(R.id.hyperspaceRoot);
		View controls = (View) findViewById(R.id.btnSettings).getParent();
		controls.setVisibility(View.GONE);
		
		// Created on attach, so it exists before onDreamingStarted calls start.
		controller = new HyperspaceController(this, root, getWindow());
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		controller.start();
	}

	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();
		controller.requestStop();
	}
}

/*
 * Renders a star field onto the view's canvas. onDraw copies the StarField's stars into a list and
 * skips null stars and stars with negative z. It projects each remaining star onto a square
 * centred on the view and passes the screen point to that star's own draw method. Stars are drawn
 * only after setStarField has supplied a field. Of the stored settings, onDraw reads only the star
 * field. The speed vector, light-speed factor, size multiplier, clock size and depth are simply
 * held for callers of the getters.
 */
package app.hyperspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import starfield.ClockStar;
import starfield.Star;
import tf.charles.droid.hyperspace.StarField;

public class HyperspaceView extends View {

	//--- Private variables -----------------------------------------------

	private StarField starField = null;

	private Vector3 speedVector = null;

	private double lightSpeedFactor = 1.0D;

	private double starSizeMultiplier = 10.0D;

	private double clockSize = 1.0D;
	
	private int fieldDepth = 8;

	//--- Constructor -----------------------------------------------------

	public HyperspaceView(Context context) {
		super(context);
	}

	//--- Getters ---------------------------------------------------------

	public double getClockSize() {
		return clockSize;
	}

	public int getFieldDepth() {
		return fieldDepth;
	}

	public double getLightSpeedFactor() {
		return lightSpeedFactor;
	}

	public Vector3 getSpeedVector() {
		return speedVector;
	}

	public StarField getStarField() {
		return starField;
	}

	public double getStarSizeMultiplier() {
		return starSizeMultiplier;
	}

	//--- Observers -------------------------------------------------------

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// An unset star field makes drawing a no-op apart from the base class's own drawing.
		if (starField == null) {
			return;
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStrokeCap(Cap.ROUND);

		float offsetX = 0f;
		float offsetY = 0f;
		// Half the longer side, so the projection square covers the whole view: a 400 by 800 view
		// gives size 400.
		float size = Math.max(getWidth(), getHeight()) / 2.0f;

		// A negative offset shifts the oversized square so its centre matches the view's centre:
		// for 400 by 800, offsetX is -200 and the centre lands at -200 + 400 = 200.
		if (getWidth() < getHeight()) {
			offsetX = (getWidth() - getHeight()) / 2;
		}
		if (getHeight() < getWidth()) {
			offsetY = (getHeight() - getWidth()) / 2;
		}

		// The loop walks a copy taken at this point rather than the field itself.
		List<Star> stars = new ArrayList<Star>(starField);
		for (Star star : stars) {
			if (star == null) {
				continue;
			}
			// Stars with negative depth are behind the viewer and are not drawn.
			if (star.getZ() < 0.0D) {
				continue;
			}
			double starZoom = star.getZ();
			// With clock pinning on, clock stars are projected at the field's near distance
			// instead of their own depth, so their scale does not follow their z.
			if (starField.isClockPin()) {
				if (star instanceof ClockStar) {
					starZoom = starField.getNearDistance();
				}
			}
			// Perspective projection onto the centred square canvas
			float x = offsetX + size + (float) (star.getX() * size / (starZoom + 1.0D));
			// Example: with size 400, x 0.5 and zoom 1, the star lands 0.5 * 400 / 2 = 100 pixels
			// right of centre. Since z is at least 0 here, the divisor is at least 1 for ordinary
			// stars.
			float y = offsetY + size + (float) (star.getY() * size / (starZoom + 1.0D));
			star.draw(this, canvas, x, y);
		}
	}

	//--- Setters ---------------------------------------------------------

	public void setClockSize(double clockSize) {
		this.clockSize = clockSize;
	}

	public void setFieldDepth(int fieldDepth) {
		this.fieldDepth = fieldDepth;
	}
	
	public void setLightSpeedFactor(double lightSpeedFactor) {
		this.lightSpeedFactor = lightSpeedFactor;
	}

	public void setSpeedVector(Vector3 speedVector) {
		this.speedVector = speedVector;
	}

	public void setStarField(StarField starField) {
		this.starField = starField;
	}

	public void setStarSizeMultiplier(double starSizeMultiplier) {
		this.starSizeMultiplier = starSizeMultiplier;
	}

}

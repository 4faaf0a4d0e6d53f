package starfield;

import android.graphics.Canvas;

import app.hyperspace.HyperspaceView;
import app.hyperspace.Vector3;

/** A Star. It has a position, maybe a color, maybe a texture. Not much more. */
public abstract class Star extends Vector3 {
	/**
	 * The Vector3 coordinates are the star's position in field space.
	 */
	protected Star(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * x and y are the projected screen coordinates the star is drawn at.
	 */
	public abstract void draw(HyperspaceView view, Canvas c, float x, float y);
}

/*
 * Draws a star either as a soft colored dot or, once the view's speed vector is longer than 0.1,
 * as a stack of lines from its screen point toward the projection of its position moved by the
 * scaled speed. The radius grows with the size multiplier and star size and shrinks with depth;
 * setColor always stores the color at full brightness.
 */
package starfield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import app.hyperspace.HyperspaceView;
import app.hyperspace.Vector3;

public class StreakStar extends Star {
	private int color = Color.WHITE;
	private double size;

	public StreakStar(double x, double y, double z, double size) {
		super(x, y, z);
		this.size = size;
	}

	@Override
	public void draw(HyperspaceView view, Canvas c, float x, float y) {
		final Vector3 endSpeed;
		if (view.getSpeedVector() != null
				&& view.getSpeedVector().length() > 0.1) {
			endSpeed = new Vector3(view.getSpeedVector(),
					view.getLightSpeedFactor());
		} else {
			endSpeed = null;
		}

		float radius = (float) (view.getStarSizeMultiplier() * getSize() / getZ());

		int color = getColor();

		final Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStrokeCap(Cap.ROUND);

		// The streak narrows by this fraction of the radius per step.
		float inverseDistanceSize = 10f;

		// Projection maps into a square of side max(width, height) centered on the view: for 1080
		// by 1920, xOffset is -420, yOffset 0 and halfBounds 960.
		final float xOffset = view.getWidth() < view.getHeight() ? (view
				.getWidth() - view.getHeight()) / 2 : 0f;
		final float yOffset = view.getHeight() < view.getWidth() ? (view
				.getHeight() - view.getWidth()) / 2 : 0f;
		final float halfBounds = Math.max(view.getWidth(), view.getHeight()) / 2f;
		if (endSpeed != null) {
			// Extend the end of the line by the lightspeed factor.
			final float widthShrinkPerPixel = radius / inverseDistanceSize;
			final float[] hsv = new float[3];
			do {
				final Vector3 endOfLine = new Vector3(this, endSpeed);
				float endXPoint = Float.MAX_VALUE, endYPoint = Float.MAX_VALUE;
				// An end point at or behind depth 0.00001 keeps Float.MAX_VALUE, far off screen.
				if (endOfLine.getZ() >= 0.00001) {
					endYPoint = yOffset + halfBounds
							+ (float) (halfBounds * endOfLine.getY() / endOfLine
									.getZ());
					endXPoint = xOffset + halfBounds
							+ (float) (halfBounds * endOfLine.getX() / endOfLine
									.getZ());
				}
				p.setStrokeWidth(radius * 2);
				p.setStyle(Style.STROKE);
				p.setColor(color);
				c.drawLine(x, y, endXPoint, endYPoint, p);
				// Each pass narrows by a tenth of the starting radius and drops saturation by
				// half, at least 0.08, so narrower lines drawn on top turn whiter; a radius of 5
				// gives at most nine passes, and a white star stops after one.
				radius -= widthShrinkPerPixel;

				Color.colorToHSV(color, hsv);
				hsv[1] -= Math.max(hsv[1]*.5, 0.08);
				color = Color.HSVToColor(hsv);
			} while (radius > 1f && color != Color.WHITE);
		} else {
			// Solid white core to half the radius, the star color at three quarters, transparent
			// at the edge.
			p.setShader(new RadialGradient(x, y, radius,
					new int[] { Color.WHITE, Color.WHITE, color, 0x00000000 },
					new float[] { 0f, 0.5f, 0.75f, 1f }, Shader.TileMode.CLAMP));
			p.setColor(color);
			p.setStyle(Style.FILL);
			c.drawCircle(x, y, radius, p);
			p.setShader(null);
		}
	}

	public int getColor() {
		return color;
	}

	public double getSize() {
		return size;
	}

	/**
	 * The resulting color keeps the hue and saturation of the given color,
	 * with value 1.
	 */
	public void setColor(int color) {
		float[] colorHsv = new float[3];
		Color.colorToHSV(color, colorHsv);
		colorHsv[2] = 1f;
		this.color = Color.HSVToColor(colorHsv);
	}
}

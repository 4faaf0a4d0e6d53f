/*
 * Draws a star as a lens flare: a white glow with long white streaks and short bluish streaks,
 * built once into a cached bitmap and then rotated, scaled and placed at the star's screen
 * position. Each star gets a random direction at construction, which sets both the flare's
 * orientation and its size. Nothing is drawn while the view's speed vector is longer than 0.1.
 */
package starfield;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import app.hyperspace.HyperspaceView;
import app.hyperspace.Vector3;

public class LensFlareStar extends Star {
	private Vector3 direction;
	private Bitmap flareBitmap = null;

	public LensFlareStar(double x, double y, double z) {
		super(x, y, z);

		// Random direction.
		direction = new Vector3(Math.random() - 0.5, Math.random() - 0.5,
				Math.random() - 0.5);
		// Passes the reciprocal of the length as the factor, rescaling the random vector, whose
		// components each lie in [-0.5, 0.5), toward unit length.
		direction = new Vector3(direction, 1 / direction.length());
	}

	@Override
	public void draw(HyperspaceView view, Canvas c, float x, float y) {
		if (view.getSpeedVector() != null
				&& view.getSpeedVector().length() > 0.1)
			return;

		final Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStrokeCap(Cap.ROUND);
		p.setStyle(Style.FILL);
		p.setDither(true);

		final int GLOW_SIZE = 120;
		final float CENTER = GLOW_SIZE / 2f;
		// Built on the first draw and kept, so every later draw reuses it and the random streak
		// angles and bluish hue stay fixed for this star.
		if (flareBitmap == null) {
			float[] colorHsv = new float[3];
			Color.colorToHSV(Color.WHITE, colorHsv);
			final int color = Color.HSVToColor(60, colorHsv);

			// A glow.
			final Bitmap glow = Bitmap.createBitmap(GLOW_SIZE, GLOW_SIZE,
					Bitmap.Config.ARGB_8888);
			// Color with alpha 60 from the center to half of radius 40, fading to transparent at
			// 40; the circle of radius 60 is clamped transparent past that.
			p.setShader(new RadialGradient(CENTER, CENTER, CENTER * 2f / 3f,
					new int[] { color, color, 0x00000000 }, new float[] { 0.0f,
							.5f, 1.0f }, Shader.TileMode.CLAMP));
			new Canvas(glow).drawCircle(CENTER, CENTER, CENTER, p);

			// A streak across the horizontally ("top") of the glow.
			final int STREAK_WIDTH = GLOW_SIZE * 7;
			final Bitmap streak = Bitmap.createBitmap(STREAK_WIDTH, GLOW_SIZE,
					Bitmap.Config.ARGB_8888);
			p.setShader(new LinearGradient(CENTER, 0, STREAK_WIDTH - GLOW_SIZE, 0,
					color, 0x00000000, Shader.TileMode.CLAMP));
			new Canvas(streak).drawOval(new RectF(0, 0, streak.getWidth(),
					streak.getHeight()), p);

			// A streak from the center of the glow, out to one side.
			final int SHORT_STREAK_WIDTH = GLOW_SIZE * 4;
			final Bitmap shortStreak = Bitmap.createBitmap(SHORT_STREAK_WIDTH,
					GLOW_SIZE / 4, Bitmap.Config.ARGB_8888);
			// Bluish.
			colorHsv[0] = 200 + (float) Math.random() * 70f;
			colorHsv[1] = 0.8f;
			colorHsv[2] = 1.0f;
			final int shortStreakColor = Color.HSVToColor(
					(int) (60 + Math.random() * 30), colorHsv);
			p.setShader(new LinearGradient(CENTER, 0, SHORT_STREAK_WIDTH - GLOW_SIZE,
					0, shortStreakColor, 0x00000000, Shader.TileMode.CLAMP));
			new Canvas(shortStreak).drawOval(new RectF(0, 0,
					shortStreak.getWidth(), shortStreak.getHeight()), p);

			// Make the whole flare.
			flareBitmap = Bitmap.createBitmap(GLOW_SIZE * 10, GLOW_SIZE * 15,
					Bitmap.Config.ARGB_8888);
			final Canvas flareCanvas = new Canvas(flareBitmap);
			// Clears the last streak gradient so the paint composites the pieces without a shader.
			p.setShader(null);
			// Seven short streaks, stretched 0.8 to 1.3 times in width and turned between -65 and
			// -15 degrees about (60, 15), all start near x 40 at the bitmap's vertical middle.
			for (int i = 0; i < 7; ++i) {
				final Matrix m = new Matrix();
				m.preScale((float) (Math.random() * .5) + .8f, 1);
				// postRotate keeps the random length that preScale gave the streak.
				m.postRotate((float) (Math.random() - 0.5) * 50f - 40f, CENTER,
						CENTER / 4f);
				m.postTranslate(GLOW_SIZE / 3, flareBitmap.getHeight() / 2);
				flareCanvas.drawBitmap(shortStreak, m, p);
			}
			for (int i = 0; i < 15; ++i) {
				final Matrix m = new Matrix();
				m.preScale((float) (Math.random() * .5) + .8f, 1);
				// Long streaks only tilt between -7.5 and 7.5 degrees.
				m.postRotate((float) (Math.random() - 0.5) * 15f, CENTER, CENTER);
				m.postTranslate(GLOW_SIZE / 3, flareBitmap.getHeight() / 2);
				flareCanvas.drawBitmap(streak, m, p);
			}
			// Places the glow so its center lands at (60, 960), the pivot used when the whole
			// flare is rotated below.
			flareCanvas.drawBitmap(glow, 0, flareBitmap.getHeight() / 2, p);
		}

		// Distance-sized.
		final Matrix m = new Matrix();
		// Example: a direction z of 0 and a star z of 2 give 0.5; a star z under 0.1 counts as
		// 0.1, so the scale is at most 20.
		final float scale = (float) ((1f - (float) direction.getZ())
				* (1.0 / Math.max(getZ(), 0.1)));

		// Rotation.
		final Vector3 dirFrom = new Vector3(direction.getX(), direction.getY(),
				0);
		// Angle of the direction's xy projection, via acos of its normalized x, minus 180; a
		// direction along +x gives -180 degrees.
		m.preRotate((float) Math.toDegrees(Math.acos(new Vector3(dirFrom,
				1 / dirFrom.length()).getX())) - 180f,
				CENTER, flareBitmap.getHeight() / 2 + CENTER);

		// Scaled and centered on its position.
		m.postScale((float) direction.getX() * scale,
				(float) direction.getY() * scale);
		// The scale above uses the direction's signed x and y, so negative components mirror the
		// flare; this shift then subtracts half the bitmap height from y.
		m.postTranslate(x, y - flareBitmap.getHeight() / 2);
		c.drawBitmap(flareBitmap, m, p);
	}


	/**
	 * Returns the field itself, not a copy.
	 */
	public Vector3 getDirection() {
		return direction;
	}
}

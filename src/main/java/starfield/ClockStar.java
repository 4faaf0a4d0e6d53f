package starfield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Calendar;

import app.hyperspace.HyperspaceView;

public class ClockStar extends Star {
	public ClockStar(double x, double y, double z) {
		super(x, y, z);
	}

	@Override
	public void draw(HyperspaceView view, Canvas c, float x, float y) {
		final String timeString;
		final Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR is 0..11: twelve-hour mode shows its 0 (noon and midnight) as 12.
		if (view.getStarField().isClock12h()) {
			timeString = String.format("%02d:%02d",
					(calendar.get(Calendar.HOUR) + 11) % 12 + 1, calendar.get(Calendar.MINUTE));
		} else {
			timeString = String.format("%02d:%02d",
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
		}

		// A depth-sized clock scales linearly from 1 at z=0 down to 0 at the far plane.
		double timeSize = view.getStarField().isClockPin() ? 1
				: ((view.getFieldDepth() - getZ()) / view
						.getFieldDepth());
		final Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStrokeCap(Cap.ROUND);
		p.setStyle(Style.FILL);
		p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		// The text size never drops below 10 so a distant clock stays readable.
		p.setTextSize(Math.max((float) (view.getClockSize() * timeSize), 10f));
		Rect bounds = new Rect();
		p.getTextBounds(timeString, 0, timeString.length(), bounds);
		// The text y is its baseline: half the bounds width left and half the height down centers
		// the text around x and y.
		c.drawText(timeString, x - bounds.width() / 2, y + bounds.height() / 2,
				p);
	}
}

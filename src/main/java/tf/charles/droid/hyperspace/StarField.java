/*
 * Holds the animation's stars as a list that it fills, moves and recycles in place. reset lays out
 * streak stars evenly in depth, plus an optional clock and lens-flare debris. moveAll rotates
 * every star, applyForce translates stars of one class, and updateDebris drifts the debris along
 * its own direction. A star that passes behind the viewer (z < 0) or leaves its lateral bounds, or
 * a non-streak star pushed beyond nearDistance + depth, is removed, and respawn appends a fresh
 * star of the same class.
 */
package tf.charles.droid.hyperspace;

import android.graphics.Color;

import java.util.ArrayList;

import app.hyperspace.Vector3;
import starfield.ClockStar;
import starfield.LensFlareStar;
import starfield.Star;
import starfield.StreakStar;

public class StarField extends ArrayList<Star>{
	private int starCount;
	private int depth;
	/**
	 * Fixed at 2 with no setter; reset spawns stars from z = 2 up to 2 + depth.
	 */
	private double nearDistance;
	private double widthMultiplier;
	private boolean coloredStars;
	private int fixedColor;
	private boolean clock;
	private boolean clock12h;
	private boolean clockPin;
	private boolean comet;
	
	public static enum EdgeMode {
		/**
		 * CROP removes an out-of-bounds star and respawns it; OVERFLOW hands it to the star's
		 * keepInBounds.
		 */
		CROP, OVERFLOW
	}

	public StarField() {
		starCount = 100;
		depth = 8;
		nearDistance = 2;
		widthMultiplier = 1.5d;
		coloredStars = true;
		fixedColor = Color.WHITE;
		clock = false;
		clock12h = false;
		clockPin = false;
		comet = false;
	}
	
	private void addClock(double depth) {
		// The clock spawns within 0.2 of the star spread, near the centre.
		double spread = scaleByWidth(depth) * 2 * 0.2d;
		ClockStar clockStar = new ClockStar((Math.random() * 0.4 + 0.01) * (Math.random() > 0.5 ? 1 : -1) * spread,
				(Math.random() * 0.4 + 0.01) * (Math.random() > 0.5 ? 1 : -1) * spread, depth);
		add(clockStar);
	}
	
	private void addDebris() {
		// Debris starts at a random z in [0, depth / 2), below 4 with the default depth of 8. Its
		// x and y are then set to half the lateral spread at that z, along the x/y part of its
		// direction scaled by 1 / length.
		LensFlareStar ovni = new LensFlareStar(0, 0, Math.random() * depth / 2);
		Vector3 dir = new Vector3(ovni.getDirection().getX(), ovni.getDirection().getY(), 0);
		dir = new Vector3(dir, 1d / dir.length());
		double spread = scaleByWidth(ovni.getZ());
		ovni.setX(spread * dir.getX() / 2);
		ovni.setY(spread * dir.getY() / 2);
		add(ovni);
	}
	
	/**
	 * Star classes not listed here are not replaced, so the list shrinks by one. For LensFlareStar
	 * the depth argument is ignored, because addDebris picks its own z.
	 */
	private void respawn(Class<? extends Star> type, double depth) {
		if(type.equals(StreakStar.class)) {
			addStar(depth);
		} else if(type.equals(ClockStar.class)) {
			addClock(depth);
		} else if(type.equals(LensFlareStar.class)) {
			addDebris();
		}
	}

	private void addStar(double depth) {
		double spread = scaleByWidth(depth) * 2;
		// For example, at z = 10 with width 1.5 the spread is 30, so |x| and |y| fall in [0.3,
		// 12.3), each with its own random sign; the fourth argument is drawn from [0.5, 1.5).
		StreakStar streakStar = new StreakStar((Math.random() * 0.4 + 0.01) * (Math.random() > 0.5 ? 1 : -1) * spread,
				(Math.random() * 0.4 + 0.01) * (Math.random() > 0.5 ? 1 : -1) * spread, depth, Math.random() + 0.5);
		// Colored stars get a whole-number hue from 0 to 199, saturation in [0.6, 0.8) and full
		// value.
		streakStar.setColor(coloredStars ?
				Color.HSVToColor(new float[] {(int) (Math.random() * 200), (float) (Math.random() * 0.2) + 0.6f, 1}) :
				getFixedColor());
		add(streakStar);
	}
	
	private double scaleByWidth(double starZ) {
		return starZ * widthMultiplier;
	}

	public void reset() {
		this.clear();
		for(int i = 0; i < starCount; i++) {
			// With the defaults (100 stars, depth 8) the stars sit at z = 2, 2.08, … 9.92.
			addStar(nearDistance + depth * i / (double)starCount);
		}
		if(clock) addClock(nearDistance);
		if(comet) addDebris();
	}

	public void moveAll(Vector3 rotationAxis, double angle, EdgeMode mode) {
		// Removing at index i and then decrementing i keeps the next star from being skipped;
		// respawn appends, and size is read again each pass, so the replacement is also rotated
		// later in the same loop.
		for(int i = 0; i < this.size(); i++) {
			Star star = this.get(i);
			star.rotateAround(rotationAxis, angle);
			if(star.getZ() < 0) {
				this.remove(i);
				i--;
				// Stars rotated behind the viewer return at the far plane, z = 10 with the
				// defaults.
				respawn(star.getClass(), nearDistance + depth);
			} else {
				double maxSpread = scaleByWidth(star.getZ());
				// The clock keeps to 35% of the lateral extent allowed to stars.
				if(star instanceof ClockStar) maxSpread *= 0.35;
				switch(mode) {
				case OVERFLOW:
					star.keepInBounds(-maxSpread, maxSpread, -maxSpread, maxSpread);
					break;
				case CROP:
					if(star.isOutside(-maxSpread, maxSpread, -maxSpread, maxSpread)) {
						this.remove(i);
						i--;
						respawn(star.getClass(), nearDistance + depth);
					}
					break;
				}
			}
		}
	}

	public int getDepth() {
		return depth;
	}

	public int getFixedColor() {
		return fixedColor;
	}

	public double getNearDistance() {
		return nearDistance;
	}

	public boolean isClock12h() {
		return clock12h;
	}

	public boolean isClockPin() {
		return clockPin;
	}

	public void setClock12h(boolean clock12h) {
		this.clock12h = clock12h;
	}
	
	public void setClockPin(boolean clockPin) {
		this.clockPin = clockPin;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setWidthMultiplier(double widthMultiplier) {
		this.widthMultiplier = widthMultiplier;
	}

	public void setFixedColor(String value) {
		int color = Color.WHITE;
		// Any failure to parse falls back to white: "#FF0000" gives red, and "bogus" gives white.
		try {
			color = Color.parseColor(value);
		} catch(Throwable t) {}
		this.fixedColor = color;
	}

	public void setStarCount(int starCount) {
		this.starCount = starCount;
	}
	
	public void setClock(boolean value) {
		clock = value;
	}
	
	public void setColoredStars(boolean coloredStars) {
		this.coloredStars = coloredStars;
	}
	
	public void setComet(boolean comet) {
		this.comet = comet;
	}
	
	public void updateDebris() {
		for(int i = 0; i < this.size(); i++) {
			Star ovni = this.get(i);
			if(ovni instanceof LensFlareStar) {
				// move
				LensFlareStar ovniCast = (LensFlareStar) ovni;
				// Each call moves the debris along its direction with factor 0.1.
				ovniCast.translateBy(new Vector3(ovniCast.getDirection(), 0.1));
				
				// respawn
				if(ovni.getZ() < 0) {
					this.remove(i);
					i--;
					respawn(ovni.getClass(), depth);
				} else if(ovni.getZ() > nearDistance + depth && !(ovni instanceof StreakStar)) { // si trop loin
					this.remove(i);
					i--;
					respawn(ovni.getClass(), nearDistance);
				} else { // sinon, test de sortir du cadre
					// Debris may go twice as far sideways as other stars before it is replaced.
					double maxSpread = scaleByWidth(ovni.getZ()) * 2; 
					if(ovni.isOutside(-maxSpread, maxSpread, -maxSpread, maxSpread)) {
						this.remove(i);
						i--;
						addDebris();
					}
				}				
			}
		}
	}

	public void applyForce(Class<? extends Star> starClass, Vector3 force, EdgeMode mode) {
		for(int i = 0; i < this.size(); i++) {
			Star star = this.get(i);
			// isAssignableFrom also matches subclasses of starClass.
			if(starClass.isAssignableFrom(star.getClass())) {
				star.translateBy(force);
				if(star.getZ() < 0) { // si passé derrière nous
					this.remove(i);
					i--;
					// Stars pushed behind the viewer come back at z = depth, 8 by default, not at
					// the far plane used by moveAll.
					respawn(star.getClass(), depth);
				} else if(star.getZ() > nearDistance + depth && !(star instanceof StreakStar)) { // si trop loin
					this.remove(i);
					i--;
					respawn(star.getClass(), nearDistance);
				} else { // sinon, test de sortir du cadre
					double maxSpread = scaleByWidth(star.getZ());
					if(star instanceof ClockStar) maxSpread *= 0.35;
					switch(mode) {
					case OVERFLOW:
						star.keepInBounds(-maxSpread, maxSpread, -maxSpread, maxSpread);
						break;
					case CROP:
						if(star.isOutside(-maxSpread, maxSpread, -maxSpread, maxSpread)) {
							this.remove(i);
							i--;
							respawn(star.getClass(), nearDistance + depth);
						}
						break;
					}
				}
			}
		}
	}
}

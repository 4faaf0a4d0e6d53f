/*
 * A mutable three-component vector of doubles. Its constructors build scaled or summed copies,
 * while translate, translateBy and rotateAround change it in place. isOutside and keepInBounds
 * test and wrap only x and y against a rectangle and ignore z.
 */
package app.hyperspace;

import java.text.DecimalFormat;

public class Vector3 {
	private double x, y, z;

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Scales each component, for example (1, 2, 3) with factor 2 gives (2, 4, 6).
	 */
	public Vector3(Vector3 vector, double factor) {
		this(vector.x * factor, vector.y * factor, vector.z * factor);
	}

	/**
	 * Component-wise sum of the two vectors.
	 */
	public Vector3(Vector3 vector1, Vector3 vector2) {
		this(vector1.x + vector2.x, vector1.y + vector2.y, vector1.z + vector2.z);
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/**
	 * Borders count as inside, and z is never checked.
	 */
	public boolean isOutside(double minX, double maxX, double minY, double maxY) {
		if (this.x < minX) {
			return true;
		}
		if (this.x > maxX) {
			return true;
		}
		if (this.y < minY) {
			return true;
		}
		if (this.y > maxY) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps a coordinate to the opposite edge only once it passes an edge by more than a twentieth
	 * of the range. For 0..100 the drift is 5, so x = -6 becomes 100 while x = -4 stays.
	 */
	public void keepInBounds(double minX, double maxX, double minY, double maxY) {
		double drift = Math.abs(maxX - minX) / 20.0D;
		if (x < minX - drift) {
			x = maxX;
		} else if (x > maxX + drift) {
			x = minX;
		}
		drift = Math.abs(maxY - minY) / 20.0D;
		if (y < minY - drift) {
			y = maxY;
		} else if (y > maxY + drift) {
			y = minY;
		}
	}

	/**
	 * Uses Rodrigues' Rotation Formula.
	 * 
	 * @param around
	 *            axis to rotate around
	 * @param angle
	 *            angle in radians
	 */
	public void rotateAround(Vector3 around, double angle) {
		// The formula expects a unit-length axis, and the method does not normalise it.
		double dotProduct = x * around.x + y * around.y + z * around.z;
		double cosP = Math.cos(angle);
		double sinP = Math.sin(angle);
		double newX = dotProduct * around.x * (1 - cosP) + x * cosP + (-around.z * y + around.y * z) * sinP;
		double newY = dotProduct * around.y * (1 - cosP) + y * cosP + (around.z * x - around.x * z) * sinP;
		double newZ = around.z * dotProduct * (1 - cosP) + z * cosP + (-around.y * x + around.x * y) * sinP;
		// All three results are computed before any assignment so each formula uses the original
		// x, y and z.
		x = newX;
		y = newY;
		z = newZ;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void translate(double dx, double dy, double dz) {
		x += dx;
		y += dy;
		z += dz;
	}

	public void translateBy(Vector3 speedVector) {
		translate(speedVector.x, speedVector.y, speedVector.z);
	}

	public String toString() {
		// Three decimals per component, e.g. [1.000;-0.500;2.250] in a locale that uses a dot.
		DecimalFormat df = new DecimalFormat("0.000");
		return "[" + df.format(x) + ";" + df.format(y) + ";" + df.format(z) + "]";
	}

}

/*
 * Holds a single fixed integer resource id as a compile-time constant.
 */
package app.ids.extra;

public final class ExtraIds {
	public final static int resourceId = 0x7f0900b1;
}

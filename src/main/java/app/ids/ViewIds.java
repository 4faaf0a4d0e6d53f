/*
 * Holds fixed integer view ids for an action button, footer and title.
 */
package app.ids;

public final class ViewIds {
	public final static int actionButtonId = 0x7f090056;
	public final static int footerViewId = 0x7f09008e;
	public final static int titleViewId = 0x7f0900b4;
}

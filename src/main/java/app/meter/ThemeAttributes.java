/*
 * Holds two public constant arrays of three integer attribute resource ids each.
 */
package app.meter;

public final class ThemeAttributes
{
	/* Attribute resource ids */
	public static final int[] ATTRS_PRIMARY = new int[] {
		2130969088,
		2130969261,
		2130969368
	};
	public static final int[] ATTRS_SECONDARY = new int[] {
		2130968952,
		2130969087,
		2130969260
	};
}

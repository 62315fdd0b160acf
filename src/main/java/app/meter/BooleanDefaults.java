/*
 * Holds one shared Boolean default, false, as a public constant.
 */
package app.meter;

public final class BooleanDefaults
{
	/* Defaults */
	public static final Boolean DEFAULT = false;
}

/*
 * Four int constants: lowLimit and lowLimitCopy equal 122, while highLimit and highLimitNoOffset
 * equal 99.
 */
package app.crypto.params;

public class Limits {
   public static final int lowLimit = (int)Math.round(123.00000000000001) - 1;
   public static final int lowLimitCopy = lowLimit;
   public static final int highLimit = (int)Math.round(99) + 1 - 1;
   public static final int highLimitNoOffset = highLimit - 1 + 1;
}

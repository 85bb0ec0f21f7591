/*
 * Decrements an integer, throwing a NullPointerException when it is zero.
 */
package app.util;

public abstract class IntMath {
  public static int decrement(int value) {
    if (value == 0) throw null;
    return value - 1;
  }
}

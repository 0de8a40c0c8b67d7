package com.bradetro.j2me.maths;

/**
 * Fixed point with 10 fractional bits: 1.0 is 1024, so 1.5 is 1536 and fromFixed(1536) is 1.
 */
public class FixedMath {
  
  // convert int to fixed-point representation
  public static final int toFixed(int value) {
    return value << 10;
  }

  // convert fixed-point to int
  public static final int fromFixed(int value) {
    return value >> 10;
  }

  // multiply two fixed-point values
  public static final int multiply(int a, int b) {
    // The raw product must fit in an int before the shift; operands beyond about 2^21 each
    // overflow.
    return (a * b) >> 10;
  }

  // divide two fixed-point values
  public static final int divide(int a, int b) {
    // A zero divisor throws ArithmeticException.
    return (a << 10) / b;
  }

}

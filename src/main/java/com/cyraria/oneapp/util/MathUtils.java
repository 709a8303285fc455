package com.cyraria.oneapp.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Scaling helpers: dec is a power-of-ten exponent, and a negative dec keeps that many decimal
 * places with HALF_UP rounding.
 */
public class MathUtils
{
  /**
   * return operation number - don't use of field value increased is of type float, use this for updating
   * integer and dec value only
   */
  public static BigDecimal increaseVal(BigDecimal value, double dec, double newValue)
  {
    int decToUse = 0;
    if (dec < 0)
    {
      decToUse = (int) Math.abs(dec);
    }
    // For example, newValue 1.25 with dec -2 gives 0.0125, rounded at scale 2 to 0.01.
    double dchange = newValue * Math.pow(10, dec);
    return value.add(new BigDecimal(dchange).setScale(decToUse, RoundingMode.HALF_UP));
  }
  public static BigDecimal decreaseVal(BigDecimal value, int dec, double newValue)
  {
    int decToUse = 0;
    if (dec < 0)
    {
      decToUse = Math.abs(dec);
    }
    double dchange = newValue * Math.pow(10, dec);
    return value.subtract(new BigDecimal(dchange).setScale(decToUse, RoundingMode.HALF_UP));
  }

  /**
   * will return correct operation number to be stored in a transaction
   */
  public static BigDecimal calculateChangeVal(int dec, double qty)
  {
    int decToUse = 0;
    if (dec < 0)
    {
      decToUse = Math.abs(dec);
    }
    return BigDecimal.valueOf(qty).scaleByPowerOfTen(dec).setScale(decToUse, RoundingMode.HALF_UP);
  }

  /**
   * Returns {@code value} as an {@code int}.
   *
   * @param value a {@code long} value
   * @return {@code value} converted to {@code int}
   * @throws ArithmeticException if {@code value} does not fit in an {@code int}
   */
  public static int toIntExact(long value) {
    // Narrowing keeps only the low 32 bits, so a mismatch with the original long means it did not
    // fit.
    int result = (int)value;
    if (result != value) {
      throw new ArithmeticException("integer overflow");
    }
    return result;
  }
}

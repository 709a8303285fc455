package com.cyraria.oneapp.util;

import com.cyraria.oneapp.nfc.exceptions.InvalidSignatureException;

public class FingerprintUtils {
  /**
   * exp1 and exp2 must equal the signature mapped through the unsigned arithmetic below and must
   * be bitwise complements, summing to -1. Any failure, including internal errors, surfaces as
   * InvalidSignatureException.
   */
  public static void checkSignature(int exp1, int exp2, int signature) throws InvalidSignatureException {
    // just wrap Integer.MIN_VALUE to long value to enable unsigned operation.
    final long Integer_MIN_VALUE = (long) Integer.MIN_VALUE;
    final long Integer_MAX_VALUE = (long) Integer.MAX_VALUE;
    final long MAX_UNSIGNED_VALUE = Integer_MAX_VALUE - Integer_MIN_VALUE; // this is same as unsigned value 0xFFFFFFFF

    // Shifts the signed range onto 0..0xFFFFFFFF: MIN_VALUE maps to 0 and -1 maps to 0x7FFFFFFF.
    long signature_u = signature - Integer_MIN_VALUE;  // convert signature to unsigned number
    long mod1 = MAX_UNSIGNED_VALUE - signature_u;

    try {
      if(mod1 < 0 || signature_u < 0) throw new IllegalStateException("Algorithm error detected!");
      if(mod1 + signature_u != MAX_UNSIGNED_VALUE) throw new IllegalStateException("Algorithm error detected!");

      // toIntExact turns an out-of-range result into an ArithmeticException, which the catch below
      // rethrows as InvalidSignatureException.
      int exp1NewState = MathUtils.toIntExact(Integer_MAX_VALUE - mod1);
      int exp2NewState = MathUtils.toIntExact(Integer_MAX_VALUE - signature_u);
      if (exp1NewState != exp1 || exp2NewState != exp2) {
        throw new InvalidSignatureException("Signatures do not match! Card is tampered!");
      }

      // now final check should be: exp1 + exp2 should be exactly -1 in two's complement automatically.
      int sum = exp1 + exp2;
      if(sum != -1) {
        throw new InvalidSignatureException("Sum of card values should always equal to 0xFFFFFFFF. Card is tampered!");
      }
    }
    catch (Exception ex) {
      throw new InvalidSignatureException(ex.getMessage());
    }
  }
}

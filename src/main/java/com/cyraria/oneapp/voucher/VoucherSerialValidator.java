/*
 * Static helpers for voucher serials: one turns a format string into the lengths of its runs of
 * repeated characters, and one derives a two-letter checksum from a serial string. The checksum is
 * the CRC32 of the string's ASCII bytes taken modulo 675, written in base 26, with each base-26
 * digit mapped to a letter from A to Z and padded to two letters. pow and convertToLetterCode are
 * the private steps of that calculation.
 */
package com.cyraria.oneapp.voucher;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.lang3.StringUtils;

public class VoucherSerialValidator
{
   private static final Charset ASCII = Charset.forName("ASCII");

   /**
    * Parse Voucher Serial format to it's levels.<br />
    * <br />For example:<br>
    * given AAAAAABCDE format number, result should be:<br/>
    * [6, 1, 1, 1, 1]<br />
    * @param serialFormat voucher serial format, AAAAAABCDE
    * @param validate not used
    * @return array of ints, at least 2 elements.
    */
   public static int[] parseVoucherSerialFormat(String serialFormat, boolean validate)
   {
      Objects.requireNonNull(serialFormat, "format string cannot be null!"); // throws NPE
      List<Integer> resultList = new ArrayList<>();
      Character lastChar = null;
      int counterToken = 0;

      // Only consecutive equal characters form a run, so "AABAA" yields [2,1,2]; an empty format
      // adds nothing and fails the size check below.
      for (int i = 0; i < serialFormat.length(); i++)
      {
         char currentChar = serialFormat.charAt(i);
         if (lastChar == null)
         {
            lastChar = currentChar;
            counterToken = 1;
         }
         else
         {
            if (lastChar.equals(currentChar))
            {
               counterToken++;
            }
            else
            {
               lastChar = currentChar;
               resultList.add(counterToken);
               counterToken = 1;
            }
         }
      }
      if (counterToken > 0)
         resultList.add(counterToken);

      if (resultList.size() < 2)
         throw new IllegalArgumentException("Invalid voucher serial format " + serialFormat + "! Serial should contain at least 2 parts [LEVEL0][SIGNATURE]");
      return toArray(resultList);
   }

   public static String calculateChecksum(String token)
   {
      byte[] bytes = token.getBytes(ASCII);
      Checksum checksum = new CRC32();
      checksum.update(bytes, 0, bytes.length);
      // pow(26, 2) - 1 is 675, so the remainder lies in 0..674 and always fits in two base-26
      // digits.
      int remainder = (int)(checksum.getValue() % (pow(26, 2) - 1));
      return convertToLetterCode(remainder, 2);
   }

   private static String convertToLetterCode(int number, int length)
   {
      // Long.toString with radix 26 gives digits 0-9 and then lowercase a-p, which are uppercased
      // here; e.g. 27 becomes "11", and 5 is padded to "05".
      String s = StringUtils.leftPad(Long.toString(number, 26).toUpperCase(Locale.US), length, '0');
      char[] array = s.toCharArray();
      for (int i = 0; i < array.length; i++)
      {
         // Adding 17 maps '0'-'9' to 'A'-'J', and adding 10 maps 'A'-'P' to 'K'-'Z', so "05"
         // becomes "AF", and 674, which is "PO" in base 26, becomes "ZY".
         if((array[i] >= '0') && (array[i] <= '9')) array[i] += 17;
         else array[i] += 10;
      }
      s = new String(array);
      return s;
   }

   private static int checkNonNegative(String name, int n)
   {
      if (n < 0)
      {
         throw new IllegalArgumentException(name + " (" + n + ") must be >= 0");
      }
      return n;
   }

   private static int pow(int k, int p)
   {
      checkNonNegative("exponent", p);
      switch (k) {
         case 0:
            return (p == 0) ? 1 : 0;
         case 1:
            return 1;
         case -1:
            return ((p & 1) == 0 ? 1 : -1);
         case 2:
            return (p < 32) ? (1 << p) : 0;
         case -2: {
            if (p < 32) {
               return ((p & 1) == 0 ? 1 : -1) << p;
            } else {
               return 0;
            }
         }
         // Exponentiation by squaring: for k 26 and p 2, the even bit multiplies by 1, k becomes
         // 676, p becomes 1, and 676 is returned; products wrap on int overflow.
         default: {
            int result = 1;
            while (p != 0) {
               if (p == 1) {
                  return k * result;
               }
               result *= ((p & 1) == 0 ? 1 : k);
               k *= k;
               p = p >> 1;
            }
            return result;
         }
      }
   }

   private static int[] toArray(List<Integer> digits)
   {
      int[] result = new int[digits.size()];
      for (int i = 0; i < result.length; i++)
      {
         result[i] = digits.get(i);
      }
      return result;
   }
}

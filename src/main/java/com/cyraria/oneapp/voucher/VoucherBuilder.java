/*
 * Turns either a bare numeric serial or a scanned barcode string into a Voucher, using a format
 * string whose character runs give the digit count of each level followed by the signature length.
 * The constructor parses the format once and keeps the level lengths and their total. Both build
 * methods cut the serial digits into parts level by level and stop when the digits run out, so
 * shorter serials yield fewer parts. Barcode input is also cleaned, split into digits and
 * checksum, and checked against the checksum computed from the serial.
 */
package com.cyraria.oneapp.voucher;

import android.content.Context;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VoucherBuilder
{
   private Context context;
   private int[] levelDigits;
   private int signatureDigits;
   private int serialDigits;
   private String formatText;

   public static final Pattern CLEANUP_PATTERN = Pattern.compile("[\\s-]");
   private static final Pattern CHECKSUM_PATTERN = Pattern.compile("(\\d+)(\\w+)");

   public VoucherBuilder(Context context, String formatString)
   {
      this.context = context;

      // E.g. format "AAAAAABCDE" yields [6,1,1,1,1]: signatureDigits 1, levelDigits [6,1,1,1],
      // serialDigits 9, and formatText length 10.
      int[] rawFormat = VoucherSerialValidator.parseVoucherSerialFormat(formatString, true);
      signatureDigits = rawFormat[rawFormat.length - 1];
      this.levelDigits = Arrays.copyOfRange(rawFormat, 0, rawFormat.length - 1);
      for (int i : levelDigits)
      {
         serialDigits += i;
      }
      this.formatText = formatString;
   }

   public Voucher buildFromSerialWithoutSignatureAndChecksum(long serial) throws UIException
   {
      String rawSerial = Long.toString(serial);
      if (rawSerial.length() > serialDigits)
      {
         throw new UIException(context.getString(R.string.voucher_builder_voucher_serial_is_invalid, rawSerial));
      }
      List<String> parts = new ArrayList<>();
      int offset = 0;
      // With levels [6,1,1,1], serial 12345678 gives parts "123456", "7", "8"; the fourth level is
      // left out.
      for (int part : levelDigits)
      {
         if (offset >= rawSerial.length())
            break;
         // A serial that ends partway through a level, e.g. 7 digits with levels [6,2], is invalid.
         if (offset + part > rawSerial.length())
         {
            throw new UIException(context.getString(R.string.voucher_builder_voucher_serial_is_invalid, rawSerial));
         }
         parts.add(rawSerial.substring(offset, offset + part));
         offset = offset + part;
      }
      Voucher voucher = new Voucher();
      voucher.serial = serial;
      voucher.parts = parts;
      voucher.signature = null;
      voucher.leaflet = null;
      return voucher;
   }

   public Voucher buildFromBarcode(String barcode) throws UIException
   {
      Voucher voucher = new Voucher();
      // Whitespace and dashes are dropped first, so "123456-7-8-9-2-AF" becomes "1234567892AF";
      // the greedy digit group then takes all leading digits and the rest becomes the checksum.
      String cleanBarcode = CLEANUP_PATTERN.matcher(barcode).replaceAll("");
      Matcher matcher = CHECKSUM_PATTERN.matcher(cleanBarcode);
      if (!matcher.matches())
      {
         throw new UIException(context.getString(R.string.voucher_builder_voucher_serial_is_invalid, barcode));
      }
      String rawSerial = matcher.group(1);
      String rawChecksum = matcher.group(2);
      if (rawSerial.length() > this.formatText.length())
      {
         throw new UIException(context.getString(R.string.voucher_builder_voucher_serial_is_invalid, barcode));
      }
      boolean leaflet = false;
      // Only a digit run exactly as long as the whole format carries a signature; with format
      // "AAAAAABCDE", 10 digits means the last digit is the signature and the first 9 are the
      // serial.
      if (rawSerial.length() == this.formatText.length())
      {
         leaflet = true;
      }
      String rawSignature = null;
      if (leaflet)
      {
         rawSignature = rawSerial.substring(rawSerial.length() - signatureDigits);
         rawSerial = rawSerial.substring(0, rawSerial.length() - signatureDigits);
      }
      // The checksum is computed over the serial without the signature, the same input
      // Voucher.getChecksum uses.
      String serialChecksum = VoucherSerialValidator.calculateChecksum(rawSerial);
      if (!StringUtils.equals(serialChecksum, rawChecksum))
      {
         throw new UIException(context.getString(R.string.voucher_builder_voucher_serial_is_invalid, barcode));
      }

      List<String> parts = new ArrayList<>();
      int offset = 0;
      for (int part : levelDigits)
      {
         if (offset >= rawSerial.length())
            break;
         parts.add(rawSerial.substring(offset, offset + part));
         offset = offset + part;
      }

      voucher.serial = Long.parseLong(rawSerial);
      voucher.signature = rawSignature != null ? Integer.parseInt(rawSignature) : null;
      voucher.leaflet = leaflet;
      voucher.parts = parts;
      return voucher;
   }

   public int[] getLevelDigits()
   {
      return levelDigits;
   }

   public int getSignatureDigits()
   {
      return signatureDigits;
   }
}

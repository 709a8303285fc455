/*
 * Holds one parsed voucher: its numeric serial, that serial split into level parts, and an
 * optional signature and leaflet flag. The checksum is not stored; it is recomputed from the
 * serial on each request. Equality and hashing use the serial alone, so two vouchers with the same
 * serial but different signatures are equal.
 */
package com.cyraria.oneapp.voucher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Voucher implements Serializable
{
   Integer signature;
   Boolean leaflet;
   Long serial;
   List<String> parts = new ArrayList<>();

   /**
    * Package-private, so instances come from code in this package, such as VoucherBuilder, which
    * fills the fields directly.
    */
   Voucher()
   {

   }

   public Integer getSignature()
   {
      return signature;
   }

   public Boolean isLeaflet()
   {
      return leaflet;
   }

   public Long getSerial()
   {
      return serial;
   }

   public String getSerialAsString()
   {
      return Long.toString(serial);
   }

   public String getChecksum()
   {
      return VoucherSerialValidator.calculateChecksum(getSerialAsString());
   }

   public List<String> getParts()
   {
      return parts;
   }

   public String toDashedSerial()
   {
      return StringUtils.join(parts, "-");
   }

   @Override
   public String toString()
   {
      String s = toDashedSerial();
      if (signature != null)
      {
         s = s + "-" + Integer.toString(signature);
      }
      // The checksum covers only the serial digits, not the signature, matching how
      // buildFromBarcode checks it.
      s = s + "-" + getChecksum();
      return s;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof Voucher)
      {
         return Objects.equals(this.serial, ((Voucher)obj).serial);
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(serial);
   }
}

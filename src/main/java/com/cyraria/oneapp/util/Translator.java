/*
 * Looks up string resources by name and formats amounts as currency, both in the context's current
 * configuration locale. getMessage returns null when no string has that name, since getIdentifier
 * then gives 0; number returns null for null and trims its output.
 */
package com.cyraria.oneapp.util;

import android.content.Context;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Translator {
    private final Context ctx;

    public Translator(Context ctx) {
        this.ctx = ctx;
    }
    public String getMessage(String identifier) {
        int id = ctx.getResources().getIdentifier(identifier,"string", ctx.getPackageName());
        if(id == 0) return null;
        return ctx.getString(id);
    }
    public Locale getLocale() {
        return ctx.getResources().getConfiguration().locale;
    }
    public String number(BigDecimal b) {
        if(b==null) return null;
        return ((DecimalFormat) NumberFormat.getCurrencyInstance(getLocale())).format(b).trim();
    }
}

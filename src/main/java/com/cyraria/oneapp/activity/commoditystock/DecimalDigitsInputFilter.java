package com.cyraria.oneapp.activity.commoditystock;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits an amount field to the number of decimals allowed by the unit type. An edit is refused
 * when the text it would produce has more digits after the decimal separator than allowed; with
 * zero decimal places no separator is accepted at all.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int decimalPlaces;

    public DecimalDigitsInputFilter(int decimalPlaces) {
        // A negative count makes no sense for a unit type and is treated as "no decimals".
        this.decimalPlaces = Math.max(0, decimalPlaces);
    }

    /**
     * Checks the text as it would be after the edit, so typing, pasting and replacing a selection
     * are handled alike. Returns null to accept the edit, or an empty replacement to refuse it.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text after the edit is the kept head of dest, the inserted slice of source and the
        // kept tail. For example, "12.3" with "4" typed at the end becomes "12.34".
        StringBuilder result = new StringBuilder(dest.length() - (dend - dstart) + (end - start));
        result.append(dest, 0, dstart);
        result.append(source, start, end);
        result.append(dest, dend, dest.length());

        int separator = indexOfDecimalSeparator(result);
        if (separator < 0) {
            // Without a separator the text is a whole number, which every decimal count allows.
            return null;
        }
        // With zero decimal places the separator itself is refused.
        if (decimalPlaces == 0 || result.length() - separator - 1 > decimalPlaces
                || indexOfDecimalSeparator(result.subSequence(separator + 1, result.length())) >= 0) {
            // With 2 places, "12.345" is refused because it has 3 digits after the separator. A
            // second separator, as in "1.2,3", is refused too, since only the first one counts as
            // the decimal point.
            return "";
        }
        return null;
    }

    /**
     * Position of the first decimal separator, or -1. The locale keyboard may offer a comma
     * instead of a point, so both count.
     */
    private static int indexOfDecimalSeparator(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == ',') {
                return i;
            }
        }
        return -1;
    }
}

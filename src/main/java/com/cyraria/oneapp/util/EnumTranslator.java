/*
 * Looks up a translated label for any enum constant through Translator and returns null for a null
 * value.
 */
package com.cyraria.oneapp.util;

import android.content.Context;

import java.util.Locale;

public class EnumTranslator {

    private final Translator translator;

    public EnumTranslator(Context context) {
        this.translator = new Translator(context);
    }

    public String getLocalizedString(Enum<?> enumValue) {
        if (enumValue == null) {
            return null;
        } else {
            // The key is the lower-cased simple class name and constant name joined by an
            // underscore, so Status.IN_PROGRESS gives status_in_progress; Locale.US keeps the
            // lower-casing the same under any device locale.
            String key = enumValue.getClass().getSimpleName().toLowerCase(Locale.US) + "_" + enumValue.name().toLowerCase(Locale.US);
            return translator.getMessage(key);
        }
    }
}

package com.cyraria.oneapp.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;

import java.util.Locale;

public class LanguageHelper {
    /**
     * Given a Context and a desired language code:
     *     - Set the application's default locale
     *     - Return a new context that re-created from the configuration provided, whose
     *       locale is set to the desired value
     * If not provided, the default language "en" is used
     *
     * @param context to be updated (can be converted to that of the Activity by the caller)
     * @param lang desired language code.
     * @return the new context with the provided language code, if not null or undefined
     */
    public static Context setLanguageLocale(
            Context context, String lang)
    {
        // A null or empty code falls back to "en".
        lang = TextUtils.isEmpty(lang) ? "en" : lang;

        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);

        // Saved as given so getSavedLanguageCode returns it next time, unless the database holds a
        // forced language.
        prefs.edit().putString("language", lang).apply();

        // Lowercasing applies only to the Locale; the stored preference keeps the original case.
        String languageToLoad = lang.toLowerCase();
        Locale locale = new Locale(languageToLoad);
        // This changes the process-wide default locale, not just this context.
        Locale.setDefault(locale);

        // On N and later a new context is returned and the caller must use it. On older versions
        // the shared Resources are updated in place and the same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The context that will be returned by this method
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            context = context.createConfigurationContext(configuration);
        }
        else
        {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            // Layout direction can only be set from JELLY_BEAN_MR1 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
            }
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    /**
     * Utility method used to recover the language code, if it was saved
     * @param context used as the parameter for getSharedPreferences
     * @return the forced language from the database, or the one saved in the Shared Preferences, or
     *     - The current system-wide language code (translated to lowercase)
     */
    public static String getSavedLanguageCode(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Precedence is the forced language from the database, then the saved preference, then the
        // system language.
        String language = getSavedLanguageCodeFromDB(context);
        if (TextUtils.isEmpty(language)) {
            language = sharedPrefs.getString("language", null);
            if(language == null) {
                language = Locale.getDefault().getLanguage().toLowerCase();
            }
        }
        return language;
    }

    /**
     * Retrieves the forced language from the database (if DB is available)
     * @param context : Any of the different context types utilized in getting this info
     * @return
     *  null if the context or application context cannot be cast to RedRoseApp
     *  null if the DB is not available
     *  the forced language from the database otherwise
     */
    public static String getSavedLanguageCodeFromDB(Context context){
        if(context == null ) return null;
        Context applicationContext = context.getApplicationContext();
        // Returns null when the application is not a RedRoseApp, which also covers a null
        // application context.
        if(applicationContext == null || !(applicationContext instanceof RedRoseApp)) return null;

        SQLiteAppDatabaseWrapper db = ((RedRoseApp)applicationContext).getAppDb();

        if(db == null) return null;
        return ClientSettingRepository.getForcedLanguage(db);
    }

    /**
     * Utility that initializes the locale for the provided context based on the current language
     * configuration saved from a prior session, if applicable
     * @param context app context used for initialization
     * @return context for which locale has been initialized based on saved preference
     */
     public static Context setLocale( Context context) {
        // Re-applies the code resolved by getSavedLanguageCode, which also writes it back to the
        // preferences.
        return setLanguageLocale(context, getSavedLanguageCode(context));
    }
}

/*
 * Formats dates and times for display in the locale taken from the app's resources through
 * Translator. All nine Joda formatters are built once in the constructor, so a later locale change
 * only shows in a new TimeUtil. Each method returns null for a null argument; for a Date it prints
 * the instant from getTime in the formatter's time zone, which is the default zone as none is set
 * here. The short, medium, long and full styles differ only in how much detail the locale pattern
 * shows.
 */
package com.cyraria.oneapp.util;

import android.content.Context;

import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtil {
    private final Translator translator;
    private final DateTimeFormatter shortDateFormat;
    private final DateTimeFormatter mediumDateFormat;
    private final DateTimeFormatter longDateFormat;
    private final DateTimeFormatter fullDateFormat;
    private final DateTimeFormatter shortDateTimeFormat;
    private final DateTimeFormatter mediumDateTimeFormat;
    private final DateTimeFormatter longDateTimeFormat;
    private final DateTimeFormatter fullDateTimeFormat;

    private final DateTimeFormatter mediumTimeFormat;

    public TimeUtil(Context ctx) {
        this.translator = new Translator(ctx);
        // The locale is read once here and stays fixed for this instance.
        Locale locale = translator.getLocale();
        shortDateFormat = DateTimeFormat.shortDate().withLocale(locale);
        mediumDateFormat = DateTimeFormat.mediumDate().withLocale(locale);
        longDateFormat = DateTimeFormat.longDate().withLocale(locale);
        fullDateFormat = DateTimeFormat.fullDate().withLocale(locale);

        shortDateTimeFormat = DateTimeFormat.shortDateTime().withLocale(locale);
        mediumDateTimeFormat = DateTimeFormat.mediumDateTime().withLocale(locale);
        longDateTimeFormat = DateTimeFormat.longDateTime().withLocale(locale);
        fullDateTimeFormat = DateTimeFormat.fullDateTime().withLocale(locale);

        mediumTimeFormat = DateTimeFormat.mediumTime().withLocale(locale);
    }

    public String shortDateTime(Date d){
        if(d == null){
            return null;
        }
        return shortDateTimeFormat.print(d.getTime());
    }
    public String mediumDateTime(Date d){
        if(d == null){
            return null;
        }
        return mediumDateTimeFormat.print(d.getTime());
    }
    public String longDateTime(Date d){
        if(d == null){
            return null;
        }
        return longDateTimeFormat.print(d.getTime());
    }

    public String fullDateTime(Date d){
        if(d == null){
            return null;
        }
        return fullDateTimeFormat.print(d.getTime());
    }
    public String shortDate(Date d){
        if(d == null){
            return null;
        }
        return shortDateFormat.print(d.getTime());
    }
    /**
     * A LocalDate has no time or zone, so it is printed as is, with no zone conversion.
     */
    public String mediumDate(LocalDate d){
        if(d == null){
            return null;
        }
        return mediumDateFormat.print(d);
    }
    public String mediumDate(Date d){
        if(d == null){
            return null;
        }
        return mediumDateFormat.print(d.getTime());
    }
    public String longDate(Date d){
        if(d == null){
            return null;
        }
        return longDateFormat.print(d.getTime());
    }
    public String fullDate(Date d){
        if(d == null){
            return null;
        }
        return fullDateFormat.print(d.getTime());
    }
    public String mediumTime(Date d){
        if(d == null){
            return null;
        }
        // Only a medium style exists for time alone; there is no short, long or full time variant
        // here.
        return mediumTimeFormat.print(d.getTime());
    }
}

/*
 * Holds the e-distribution history page's selection state (activity, date, sale and the day's
 * smart-card sales) on top of the shared sales holder. That state is created lazily with the
 * current moment as the selected date. The date is kept as a Date and read back either as a
 * "dd.MM.yyyy" string or as the localized "today" label.
 */
package com.cyraria.oneapp.activity.sales.models.edistribution;

import android.content.Context;
import android.text.format.DateUtils;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EDistributionDataHolder extends SalesDataHolder implements Serializable {
    private EDistributionHistoryPageData mHistoryPageData;

    public EDistributionDataHolder(RedRoseApp app) {
        super(app);
    }

    /**
     * The page data is created on the first call only, so the default date is the moment of that
     * call; later calls return the same instance.
     */
    public EDistributionHistoryPageData getmHistoryPageData() {
        if (mHistoryPageData == null) {
            mHistoryPageData = new EDistributionDataHolder.EDistributionHistoryPageData().setSelectedDate(new Date());
        }
        return mHistoryPageData;
    }


    /**
     * As an inner class, each instance keeps a reference to its enclosing holder, so serializing
     * it also serializes that holder.
     */
    public class EDistributionHistoryPageData implements Serializable {
        public ActivityDesc selectedActivity;
        public Date selectedDate;
        public Sales selectedSales;
        public List<Sales> smarCardSalesOfTheSelectedDay;
        private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        public EDistributionHistoryPageData setSelectedDate(Date date) {
            this.selectedDate = date;
            return this;
        }
        public EDistributionHistoryPageData setSelectedDate(String date) {
            try {
                // A string that doesn't match "dd.MM.yyyy" makes the parse throw; the trace is
                // printed and the previous date stays.
                this.selectedDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return this;
        }

        public String getSelectedDateOriginalString() {
            return formatter.format(selectedDate);
        }
        public String getSelectedDateString(Context context) {
            // selectedDate must be non-null here; the lazy getter guarantees that only until the
            // public field is overwritten.
            if (DateUtils.isToday(selectedDate.getTime()))
                return context.getString(R.string.today);
            return formatter.format(selectedDate);
        }

    }
}

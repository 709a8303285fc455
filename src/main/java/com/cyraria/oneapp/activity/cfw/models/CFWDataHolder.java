/*
 * Holds the state that CFW screens share: the chosen site, a captured image, beneficiary and
 * biometric identifiers, scanner mode, clock-in/out data, the NFC checkout result, biometric
 * templates and history-page selections. The whole holder is Serializable so it can be carried as
 * one object. The image is kept through ProxyBitmap for that reason. clearAfterSiteData and
 * clearData each reset a different subset of fields, so a caller picks the one that matches what
 * must survive.
 */
package com.cyraria.oneapp.activity.cfw.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.CFW2ClockInOutRaw;
import com.cyraria.oneapp.entities.CFW2Site;
import com.cyraria.oneapp.entities.ProxyBitmap;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.nfc.NFCCardReader2;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CFWDataHolder implements Serializable {
    private CFW2Site selectedSite;
    private ProxyBitmap savedImage;
    private String beneficiaryID;
    private String beneficiaryName;
    private String bioID;
    private BiometricScannerMode biometricScannerMode;

    //not to include in clearAfterSiteData
    private CFW2ClockInOutRaw mCfw2ClockInOutRaw;
    /**
     * Created lazily by getHistoryPageData. Like the clock-in/out data, clearAfterSiteData leaves
     * it untouched.
     */
    private HistoryPageData historyPageData;

    public NFCCardReader2.InitialCheckoutReadResult mInitialCheckoutReadResult;

    public ArrayList<BiometricInfoCompact2> biometricTemplates;

    /**
     * Non-static inner class, so each instance belongs to one CFWDataHolder and is serialized
     * together with it.
     */
    public class HistoryPageData implements Serializable{
        public Date selectedDate;
        public ActivityDesc selectedActivity;
        /**
         * One fixed day.month.year pattern both parses text dates and prints them back, so the two
         * methods round-trip.
         */
        private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        public HistoryPageData setSelectedDate(Date date) {
            this.selectedDate = date;
            return this;
        }

        /**
         * Text that does not match the pattern has its ParseException swallowed and keeps the
         * previous selectedDate, so a bad string is a silent no-op.
         */
        public HistoryPageData setSelectedDate(String dateAsText) {
            try {
                selectedDate = formatter.parse(dateAsText);
            } catch (ParseException ignored) {
            }
            return this;
        }

        /**
         * Requires selectedDate to be set; instances created by getHistoryPageData always have it.
         */
        public String getSelectedDateOriginalString() {
            return formatter.format(selectedDate);
        }

        /**
         * Shows the localized word for today on the current day; otherwise it uses the locale's
         * short date format rather than the fixed pattern.
         */
        public String getSelectedDateString(Context context) {
            if (DateUtils.isToday(selectedDate.getTime())) {
                return context.getString(R.string.today);
            } else {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                return dateFormat.format(selectedDate);
            }
        }
    }

    /**
     * Resets only the per-beneficiary capture fields. selectedSite, scanner mode, clock-in/out
     * data, history data, NFC result and templates all keep their values, so another beneficiary
     * can be processed at the same site.
     */
    public void clearAfterSiteData() {
        savedImage = null;
        beneficiaryID = null;
        beneficiaryName = null;
        bioID = null;
    }

    public HistoryPageData getHistoryPageData() {
        // The first access creates the page data preselected to the current date.
        if (historyPageData == null)
            historyPageData = new HistoryPageData().setSelectedDate(new Date());
        return historyPageData;
    }

    public CFW2Site getSelectedSite() {
        return selectedSite;
    }

    public void setSelectedSite(CFW2Site selectedSite) {
        this.selectedSite = selectedSite;
    }

    public Bitmap getSavedImage() {
        if (savedImage == null)
            return null;
        return savedImage.getBitmap();
    }

    /**
     * A null bitmap clears the image. Otherwise the bitmap is wrapped in ProxyBitmap, because
     * Bitmap itself is not Serializable.
     */
    public void setSavedImage(Bitmap savedImage) {
        if (savedImage == null)
            this.savedImage = null;
        else
            this.savedImage = new ProxyBitmap(savedImage);
    }

    public CFWDataHolder() {
        clearData();
    }

    /**
     * Only the selected site is reset here; every other field keeps its value.
     */
    public void clearData() {
        selectedSite = null;
    }

    public String getBeneficiaryID() {
        return beneficiaryID;
    }

    public void setBeneficiaryID(String beneficiaryID) {
        this.beneficiaryID = beneficiaryID;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public String getBioID() {
        return bioID;
    }

    public void setBioID(String bioID) {
        this.bioID = bioID;
    }

    public CFW2ClockInOutRaw getmCfw2ClockInOutRaw() {
        return mCfw2ClockInOutRaw;
    }

    public void setmCfw2ClockInOutRaw(CFW2ClockInOutRaw mCfw2ClockInOutRaw) {
        this.mCfw2ClockInOutRaw = mCfw2ClockInOutRaw;
    }

    public BiometricScannerMode getBiometricScannerMode() {
        return biometricScannerMode;
    }

    public void setBiometricScannerMode(BiometricScannerMode biometricScannerMode) {
        this.biometricScannerMode = biometricScannerMode;
    }
}

/*
 * Carries the state of one checkout across screens: the card read result, commodity lookups, the
 * chosen activity and item, and the Sales being built. The constructor seeds currentSales through
 * createInitialSales, and the line helpers edit and sum its lines without updating its stored
 * total. The activity filters read initialCheckoutReadResult, which must be assigned before they
 * or resolveBuyerName are called, and look up each wallet's ActivityDesc in the app database.
 * History page state is created lazily on first access.
 */
package com.cyraria.oneapp.activity.sales.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.sales.fragments.PinCodeFragment;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.SalesBasketRepository2;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.SalesStatus;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.util.NoActivityAvailableException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SalesDataHolder implements Serializable {
    private SalesHistoryPageData salesHistoryPageData;
    public NFCCardReader2.InitialCheckoutReadResult initialCheckoutReadResult;
    public List<SalesBasketItemHeader> allCommodities;
    public HashMap<String, List<SalesBasketItemHeader>> itemHashByCategory;
    public HashMap<String, List<SalesBasketItemHeader>> itemHashByBarcode;
    public com.cyraria.oneapp.entities.pseudo.ActivityDesc selectedActivity;
    public Location loc = new Location();
    public boolean partialCheckout = false;
    public PinCodeFragment.PinCodeParameters pinCodePageParameters;
    public com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader selectedSalesItem;

    public Sales currentSales;

    public SalesHistoryPageData getSalesHistoryPageData() {
        // Created on first access with the current date selected, so callers never receive null.
        if (salesHistoryPageData==null) {
            salesHistoryPageData =
                    new SalesHistoryPageData().setSelectedDate(new Date());
        }
        return salesHistoryPageData;
    }

    public SalesDataHolder(RedRoseApp app) {
        currentSales = createInitialSales(app);
    }

    public void removeSalesline(SalesLine sl) {
        List<SalesLine> lines = currentSales.getSalesLines();
        int idx = -1;
        for (int i=0;i<lines.size();i++) {
            // Matches by id ignoring case and removes only the first match; an unknown id leaves
            // the list unchanged, and the sales total is not adjusted.
            if (lines.get(i).getId().equalsIgnoreCase(sl.getId())) {
                idx = i;
                break;
            }
        }

        if (idx>-1)
            lines.remove(idx);
    }

    public String resolveBuyerName() {
        return initialCheckoutReadResult.nameSurname;
    }

    public BigDecimal getTotalAmountFromCurrentSalesLines() {
        // An empty line list yields ZERO; the sum is not written back to currentSales.
        BigDecimal sum = BigDecimal.ZERO;
        for (SalesLine sl : currentSales.getSalesLines()) {
            sum = sum.add(sl.getTotalPrice());
        }
        return sum;
    }

    /**
     * Collects activities whose card wallet has a positive balance and matches programType, while
     * building a diagnostic log of the US long date-time, chip id and extension, holder name, and
     * a line for each wallet rejected for balance or a missing vendor basket. When both the wallet
     * and the request are SmartCard, the logged-in vendor must also have that activity. If nothing
     * qualifies, the log becomes the message of NoActivityAvailableException.
     */
    public List<ActivityDesc> filterActivityDescByProgramTypeWithPositiveBalance(RedRoseApp app, ProgramType programType) throws NoActivityAvailableException {
        Set<Map.Entry<String, NFCCardReader2.WalletData>> sourceMap = this.initialCheckoutReadResult.walletValueAtCheckoutStart.entrySet();
        List<ActivityDesc> availableActivities = new ArrayList();
        StringBuilder errorLogBuilder = new StringBuilder();
        DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
        errorLogBuilder.append(dateTimeFormatter.format(new Date()) + "\n");
        errorLogBuilder.append(initialCheckoutReadResult.chipIdAtCheckoutStart + "-" + initialCheckoutReadResult.chipIdExtensionAtCheckoutStart + "\n");
        errorLogBuilder.append(initialCheckoutReadResult.nameSurname + "\n");

        HashSet<String> allActivitiesOfVendor = null;
        for (Map.Entry<String, NFCCardReader2.WalletData> s : sourceMap) {
            String activityId = s.getKey();
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb(), activityId, false);

            if (s.getValue().getAvailableAmount().compareTo(BigDecimal.ZERO)<=0) {
                // wallets without a positive balance are only logged
                errorLogBuilder.append("[" + ad.getActivityNumericId() + "] " + ad.getProgramName() + " " + s.getValue().getAvailableAmount().toPlainString() + "\n");
                continue;
            }

            if (ad.getProgramType()== ProgramType.SmartCard && programType == ProgramType.SmartCard) {
                // Vendor activity ids are fetched once per call, only when the first qualifying
                // SmartCard wallet is reached, and kept in a set for lookups.
                if (allActivitiesOfVendor==null) {
                    List<String> acIDs = SalesBasketRepository2.findActivityIdByVendor(app.getDb(), app.getLoginInfo().getMemberId());
                    allActivitiesOfVendor = new HashSet<String>(acIDs);
                }
                if (allActivitiesOfVendor.contains(activityId)) {
                    availableActivities.add(ad);
                }
                else
                {
                    if (s.getValue().getAvailableAmount().compareTo(BigDecimal.ZERO)>0) {
                        errorLogBuilder.append("[" + ad.getActivityNumericId() + "] " + ad.getProgramName() + " [No Sales Basket Defined For Vendor]\n");
                    }
                }
            }
            else if (ad.getProgramType()==programType)
                availableActivities.add(ad);
        }

        if (availableActivities.size()==0) {
            errorLogBuilder.append("Card has no related wallet for this program type [" + programType.getLogValue() + "].\n");
            throw new NoActivityAvailableException(errorLogBuilder.toString());
        }
        return availableActivities;
    }

    /**
     * Returns the activity of every wallet on the card, in the map's iteration order, without
     * checking balance or program type; throws only when the card reports no wallets.
     */
    public List<ActivityDesc> getAllActivitiesWithPositiveBalance(RedRoseApp app) throws NoActivityAvailableException {
        Set<Map.Entry<String, NFCCardReader2.WalletData>> sourceMap = this.initialCheckoutReadResult.walletValueAtCheckoutStart.entrySet();
        List<ActivityDesc> availableActivities = new ArrayList();
        for(Map.Entry<String, NFCCardReader2.WalletData> s : sourceMap) {
            String activityId = s.getKey();
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb(), activityId, false);
            availableActivities.add(ad);
        }
        if (availableActivities.size()==0)
            throw new NoActivityAvailableException();
        return availableActivities;
    }

    /**
     * Builds a fresh Planned sale with a random UUID id, zero total, empty mutable line and
     * payment lists, no buyer, the logged-in member as shop, and the uploaded flag false.
     */
    public static Sales createInitialSales(RedRoseApp app) {
        Sales s = new Sales();
        s.setTraceData(TransactionTraceData.createTraceData(app));
        s.setId(UUID.randomUUID().toString());
        // One timestamp feeds both the version and the sales date so they match exactly.
        Long t = System.currentTimeMillis();
        s.setVersion(new Timestamp(t));
        s.setSalesDate(new Date(t));
        s.setTotalAmount(BigDecimal.ZERO);
        s.setSalesStatus(SalesStatus.Planned);
        s.setSalesPayments(new ArrayList<>());
        s.setSalesLines(new ArrayList<>());
        s.setBuyer_id(null);
        s.setShop_id(app.getLoginInfo().getMemberId());
        s.setUploaded(false);
        return s;
    }

    /**
     * Being a non-static inner class, each instance holds its outer SalesDataHolder, which
     * serialization writes out along with it.
     */
    public class SalesHistoryPageData implements Serializable {
        public Date selectedDate;
        public List<Sales> smarCardSalesOfTheSelectedDay;
        public Sales selectedSales;
        public ActivityDesc selectedActivity;

        /**
         * The dd.MM.yyyy pattern in the default zone is shared by parsing and both string getters,
         * so getSelectedDateOriginalString returns text in the form the String setter accepts.
         */
        private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        public SalesHistoryPageData setSelectedDate(Date selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        public SalesHistoryPageData setSelectedDate(String selectedDateOrigialStr) {
            try {
                // On a parse failure the stack trace is printed and the previous date is kept;
                // both setters return this for chaining.
                this.selectedDate = formatter.parse(selectedDateOrigialStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return this;
        }

        public String getSelectedDateOriginalString() {
            return formatter.format(selectedDate);
        }

        public String getSelectedDateString(Context ctx) {
            // Shows the localized today string when the date falls on the device's current day,
            // otherwise the dd.MM.yyyy form.
            if (DateUtils.isToday(selectedDate.getTime()))
                return ctx.getString(R.string.today);
            else
                return formatter.format(selectedDate);
        }
    }
}

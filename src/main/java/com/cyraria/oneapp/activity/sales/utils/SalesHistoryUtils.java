/*
 * Filters one day's sales for the history screens. It finds the activities of given program types
 * that the payments refer to, keeps the sales paid by smart card, and sums one activity's (or
 * every activity's) payment amounts per unit type. Each amount is rounded to its activity's
 * decimal places before being added to a SalesAndTotalContainer. The methods are static
 * synchronized, so calls from different threads run one at a time on the class lock.
 */
package com.cyraria.oneapp.activity.sales.utils;

import androidx.annotation.NonNull;

import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesPayment;
import com.cyraria.oneapp.entities.SalesPaymentSmartCard;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class SalesHistoryUtils {
    @NonNull
    public static synchronized List<ActivityDesc> filterActivitiesRelatedToSalesByProgramType(
            SQLiteUserDatabaseWrapper db,
            @NonNull List<Sales> salesByDate,
            @NonNull ProgramType[] programTypes) {

        // Indexes the activities by id so each payment is matched with one map lookup; if two
        // activities share an id, the later one wins.
        List<ActivityDesc> activityDescsOfProgramType = ActivityDescRepository.findActivityDescs(db, null, programTypes, true, null);

        HashMap<String, ActivityDesc> activityDescsOfProgramTypeMap = new HashMap<>();
        for (ActivityDesc activityDesc: activityDescsOfProgramType) {
            activityDescsOfProgramTypeMap.put(activityDesc.getId(), activityDesc);
        }

        // Keyed by id, so an activity referred to by several payments or sales appears only once
        // in the result.
        HashMap<String, ActivityDesc> filteredActivitiesMap = new HashMap<>();
        for (Sales sales : salesByDate) {
            for (SalesPayment payment: sales.getSalesPayments()) {
                ActivityDesc activityDesc = activityDescsOfProgramTypeMap.get(payment.getActivity_id());
                if (activityDesc != null) {
                    filteredActivitiesMap.put(activityDesc.getId(), activityDesc);
                }
            }
        }

        List<ActivityDesc> filteredList = new ArrayList<>(filteredActivitiesMap.values());
        Collections.sort(filteredList, new Comparator<ActivityDesc>() {
            @Override
            public int compare(ActivityDesc o1, ActivityDesc o2) {
                // Orders by each activity's toString value; ObjectUtils.compare puts a null before
                // any non-null string.
                return ObjectUtils.compare(o1 == null ? null : o1.toString(),
                        o2 == null ? null : o2.toString());
            }
        });

        return filteredList;
    }

    @NonNull
    public static synchronized List<Sales> filterSalesWithSalesPaymentSmartCard(@NonNull List<Sales> salesByDate) {
        List<Sales> filteredSalesList = new ArrayList<>();
        for (Sales sales : salesByDate) {
            // The break stops at the first smart-card payment, so a sale with several of them is
            // added once, and input order is kept.
            for (SalesPayment payment: sales.getSalesPayments()) {
                if (payment instanceof SalesPaymentSmartCard) {
                    filteredSalesList.add(sales);
                    break;
                }
            }
        }
        return filteredSalesList;
    }

    @NonNull
    public static synchronized SalesAndTotalContainer filterSalesByActivity(SQLiteUserDatabaseWrapper db,
                                                                            @NonNull List<Sales> filteredSalesByActivity,
                                                                            @NonNull ActivityDesc activityDesc) {
        SalesAndTotalContainer container = new SalesAndTotalContainer();

        // With an id, only payments of that activity count; without one, every payment of every
        // given sale counts.
        if (activityDesc.getId() != null) {
            HashMap<String, Sales> filteredSalesHashMap = new HashMap<>();
            // One scale for all matching payments: with 2 decimal places, 1.005 becomes 1.01 under
            // HALF_UP.
            int decimalPlaces = activityDesc.getDistributedPartUnitType().getUnitType().getDecimalPlaces();
            for (Sales sales: filteredSalesByActivity) {
                for (SalesPayment payment: sales.getSalesPayments()) {
                    if (payment.getActivity_id().equals(activityDesc.getId())) {
                        // Keyed by sales id, so a sale with several payments for this activity is
                        // listed once; the list built from the map has no defined order.
                        filteredSalesHashMap.put(sales.getId(), sales);
                        BigDecimal amount = payment.getAmount().setScale(decimalPlaces, RoundingMode.HALF_UP);
                        container.addToTotal(sales.getUnitType(), amount);
                    }
                }
            }
            container.filteredSalesByActivity = new ArrayList<>(filteredSalesHashMap.values());
        } else {
            // A copy: the caller sorts the container's list on the main thread while the page's
            // day list may be walked by the next filter task.
            container.filteredSalesByActivity = new ArrayList<>(filteredSalesByActivity);
            for (Sales sales: filteredSalesByActivity) {
                for (SalesPayment payment: sales.getSalesPayments()) {
                    // Each payment is rounded to its own activity's decimal places, found by a
                    // lookup per payment. When no activity is found it is rounded to a whole
                    // number, so 2.5 becomes 3.
                    int decimalPlaces = 0;
                    try {
                        List<ActivityDesc> activityDescs = ActivityDescRepository.findActivityDescs(db, payment.getActivity_id(), null, true, null);
                        if (null != activityDescs && activityDescs.size() > 0) {
                            decimalPlaces = activityDescs.get(0).getDistributedPartUnitType().getUnitType().getDecimalPlaces();
                        }
                    } finally {
                        BigDecimal amount = payment.getAmount().setScale(decimalPlaces, RoundingMode.HALF_UP);
                        container.addToTotal(sales.getUnitType(), amount);
                    }
                }
            }
        }

        return container;
    }

    /**
     * Holds the filtered sales and a running total per unit type; a unit type gets an entry on its
     * first addToTotal.
     */
    public static class SalesAndTotalContainer {
        public List<Sales> filteredSalesByActivity;
        private HashMap<UnitType, BigDecimal> totalsByUnitType;

        public SalesAndTotalContainer() {
            totalsByUnitType = new HashMap<>();
        }

        public void addToTotal(@NonNull UnitType unitType, @NonNull BigDecimal amount) {
            // A unit type with no total yet starts from zero, so 1.50 and then 2.25 for one unit
            // type give 3.75.
            BigDecimal currentTotal = totalsByUnitType.get(unitType);
            if (null == currentTotal) currentTotal = BigDecimal.ZERO;
            amount = currentTotal.add(amount);
            totalsByUnitType.put(unitType, amount);
        }

        public List<UnitType> getAvailableUnitTypesFromTotalInfo() {
            // A new list of the unit types that have totals, in the hash map's unspecified order.
            return new ArrayList<>(totalsByUnitType.keySet());
        }

        public BigDecimal getTotalByUnitType(UnitType inUnitType) {
            BigDecimal totalByUnitType = totalsByUnitType.get(inUnitType);
            // A unit type never added reports zero, not null.
            return null == totalByUnitType ? BigDecimal.ZERO : totalByUnitType;
        }
    }
}

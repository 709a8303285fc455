/*
 * Base class for the sales page fragments that reaches the host activity through interfaces: sales
 * data through ISalesDataProvider, location through ILocationDataProvider and a handler through
 * IHandlerProvider. Each getter returns null, and sendToParentActivityHandler does nothing, when
 * the host does not implement the matching interface. clearSalesBasket first carries the balances
 * left by paid smart-card payments back into the wallet map, then starts a fresh Sales for the
 * next basket.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.interfaces.IHandlerProvider;
import com.cyraria.oneapp.activity.sales.interfaces.ILocationDataProvider;
import com.cyraria.oneapp.activity.sales.interfaces.ISalesDataProvider;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesPayment;
import com.cyraria.oneapp.entities.SalesPaymentSmartCard;
import com.cyraria.oneapp.nfc.NFCCardReader2;

public abstract class BaseSalesFragment extends BasePageFragment {

    @Override
    public SalesDataHolder getSalesData() {
        // instanceof is also false when getActivity() returns null, so a detached fragment gets
        // null here.
        if (this.getActivity() instanceof ISalesDataProvider) {
            ISalesDataProvider dataProvider = (ISalesDataProvider) this.getActivity();
            return dataProvider.getSalesDataHolder();
        }
        return null;
    }

    public void clearSalesBasket() {
        if (this.getActivity() instanceof ISalesDataProvider) {
            ISalesDataProvider dataProvider = (ISalesDataProvider) this.getActivity();
            SalesDataHolder salesDataHolder = dataProvider.getSalesDataHolder();
            if (salesDataHolder != null) {
                Sales currentSales = salesDataHolder.currentSales;
                // A finished smart-card payment leaves the card's value after the sale in the
                // wallet data, so the next sale starts from the card as it now is.
                NFCCardReader2.InitialCheckoutReadResult read = salesDataHolder.initialCheckoutReadResult;
                // With no read result, no wallet map or no payments the carry-over is skipped, but
                // a new Sales is still created below.
                if (read != null && read.walletValueAtCheckoutStart != null && currentSales.getSalesPayments() != null) {
                    for (SalesPayment payment : currentSales.getSalesPayments()) {
                        NFCCardReader2.WalletData old = read.walletValueAtCheckoutStart.get(payment.getActivity_id());
                        // Payments are skipped when their activity has no wallet entry, when they
                        // are not smart-card payments, or when they carry no raw slot data.
                        if (old == null || !(payment instanceof SalesPaymentSmartCard)
                                || ((SalesPaymentSmartCard) payment).getRawSlotDataAP() == null)
                            continue;
                        SalesPaymentSmartCard pay = (SalesPaymentSmartCard) payment;
                        // The new entry keeps the old initial and final values and wallet ID, and
                        // takes the raw slot data and remaining balance from the payment; a
                        // payment that left 7 on the card makes this entry's balance 7.
                        read.walletValueAtCheckoutStart.put(payment.getActivity_id(), new NFCCardReader2.WalletData(
                                pay.getRawSlotDataAP(), old.getInitialDecVal(), old.getFinalDecVal(),
                                pay.getRemainingBalance(), old.getWalletIDOnChip()));
                    }
                }
                // The holder always gets a new Sales once it exists, whether or not any wallet
                // entry was replaced.
                salesDataHolder.currentSales = SalesDataHolder.createInitialSales(getApp());
            }
        }
    }

    public LocationHelper getLocationHelper() {
        if (this.getActivity() instanceof ILocationDataProvider) {
            ILocationDataProvider dataProvider = (ILocationDataProvider) this.getActivity();
            return dataProvider.getLocationHelper();
        }
        return null;
    }

    public Location getLocationData() {
        if (this.getActivity() instanceof ILocationDataProvider) {
            ILocationDataProvider dataProvider = (ILocationDataProvider) this.getActivity();
            return dataProvider.getLocationData();
        }
        return null;
    }

    /**
     * When the host does not implement IHandlerProvider, the runnable is dropped without being
     * run.
     */
    public void sendToParentActivityHandler(Runnable runnable) {
        if (this.getActivity() instanceof IHandlerProvider) {
            IHandlerProvider handlerProvider = (IHandlerProvider) this.getActivity();
            handlerProvider.sendToHandler(runnable);
        }
    }

}

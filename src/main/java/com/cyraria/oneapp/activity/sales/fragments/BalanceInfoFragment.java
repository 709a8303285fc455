/*
 * Shows the customer's name, the card wallet balance for the selected activity, the basket total
 * and the balance left after that total, all read from the SalesDataHolder that the host activity
 * provides. setData fills the four text views on every resume and again whenever a BasketEvent
 * with state 4 arrives over the EventBus. The fragment is registered on the bus only between
 * onStart and onStop, so events posted while it is stopped do not reach it. Card reads are ignored
 * on this page.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.BasketEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BalanceInfoFragment extends BaseSalesFragment implements IPage {

    TextView cutomerName;
    TextView customerBalance;
    TextView salesTotal;
    TextView remaining;

    public BalanceInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_balance_info, container, false);
        cutomerName = v.findViewById(R.id.cutomerName);
        salesTotal = v.findViewById(R.id.salesTotal);
        remaining = v.findViewById(R.id.remaining);
        customerBalance = v.findViewById(R.id.customerBalance);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the registration balanced across
        // start/stop cycles.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    public void setData() {
        SalesDataHolder salesDataHolder = getSalesData();
        // The wallet comes from the map filled at checkout start, keyed by the selected activity's
        // id; clearSalesBasket replaces this entry after a smart-card payment, so the next sale
        // shows the card's post-sale value.
        NFCCardReader2.WalletData currentWallet = salesDataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(salesDataHolder.selectedActivity.getId());

        cutomerName.setText(salesDataHolder.initialCheckoutReadResult.nameSurname);
        String activityUnitTypeName = salesDataHolder.selectedActivity.getDistributedPartUnitType().getUnitType().toString();
        // toPlainString prints the amount without exponent notation, so a value of 1E+2 shows as
        // "100", followed by the activity's unit type name.
        customerBalance.setText(currentWallet.getAvailableAmount().toPlainString() + " " + activityUnitTypeName);

        BigDecimal totalPrice = salesDataHolder.getTotalAmountFromCurrentSalesLines();
        salesTotal.setText(totalPrice.toPlainString() + " " + activityUnitTypeName);
        // The remaining amount is computed by the wallet from the basket total; BasketFragment
        // refuses checkout when this value is negative.
        remaining.setText(currentWallet.getRemainingAmount(totalPrice).toPlainString() + " " + activityUnitTypeName);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public FragmentType getType() {
        return FragmentType.BALANCE_INFO_SUB_FRAME;
    }

    /**
     * MAIN delivers the event on the main thread, where the text views may be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasketChanged(BasketEvent event) {
        // state 4: an item was deleted from the basket
        if (event.state == 4) {
            setData();
        }
    }

    @Override
    public void onCardRead(NFCCardReader2 nfcCardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
        //ignore
    }
}

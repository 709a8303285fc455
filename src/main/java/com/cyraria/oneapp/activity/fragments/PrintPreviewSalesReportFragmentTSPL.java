/*
 * Sales print-preview page that hands printing to a TSPL print helper instead of rendering pages
 * itself. onCreateView creates the helper with the hosting activity and app. Both the print button
 * and a PrintControlEvent with state 100 ask it to print the post-sales slip for the current sales
 * data. The fragment listens on the default EventBus only between onResume and onPause, so print
 * events posted while it is paused do not reach it.
 */
package com.cyraria.oneapp.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.activity.sales.fragments.BaseSalesFragment;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.events.PrintControlEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.TSPLPrintHelper;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrintPreviewSalesReportFragmentTSPL extends BaseSalesFragment implements IPage {

    private static final String TAG = "PRINT_TAG";
    LinearLayout contentFrame;

    Button printButton;
    FrameLayout progress;
    TextView progressStatus;
    TSPLPrintHelper mTsplPrintHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_print_preview, container, false);

        contentFrame = view.findViewById(R.id.contentFrame);
        printButton = view.findViewById(R.id.printButton);
        progress = view.findViewById(R.id.progress);
        progressStatus = view.findViewById(R.id.progressStatus);


        // Must exist before the button or an event can trigger printing; both paths share this one
        // instance.
        mTsplPrintHelper = new TSPLPrintHelper((AppCompatActivity)getActivity(), getApp());

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTsplPrintHelper.printPostSalesSlip(getSalesData(), null);
            }
        });
        return view;
    }



    @Override
    public void onCardRead(NFCCardReader2 cardData) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException {

    }

    @Override
    public FragmentType getType() {
        return FragmentType.PRINT_PREVIEW_SALES_REPORT;
    }

    @Override
    public RedRoseApp getApp() {
        return (RedRoseApp) getActivity().getApplication();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so registration follows the resume/pause cycle
        // and the subscriber is not registered twice.
        EventBus.getDefault().register(this); //register the event
    }

    @Override
    public void onPause() {
        // unregister the event.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Event subscriber method, to get the event control command method
     * use {@link ThreadMode} MAIN_ORDERED to queue the task to run in first in first out fashion
     *
     * @param event - Subscribing event
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPrintCommand(PrintControlEvent event) {
        // Only state 100 triggers a print; other states are ignored here.
        if (event.state == 100) {
            mTsplPrintHelper.printPostSalesSlip(getSalesData(), null);
        }
    }

}

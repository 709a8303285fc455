/*
 * Shows the result of a completed checkout (the balance at checkout start, the sale total and the
 * remaining amount) and prints sales slips through the TSPL print helper. Printing runs as a loop.
 * tryPrint prints one copy while printedCopyCount is below slipCopiesToPrint, and each
 * PrintStatusEvent in state 8 increments the count and schedules the next tryPrint until the
 * target is reached. The fragment receives EventBus events only between onResume and onPause. Both
 * leaving buttons clear the basket and post a CheckoutEvent.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CheckoutEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.events.PrintStatusEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.TSPLPrintHelper;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PostCheckoutFragment extends BaseSalesFragment implements IPage{
    private final static String TAG = "PostCheckoutFragment";

    TSPLPrintHelper mTsplPrintHelper;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

    //Printing vars
    int printedCopyCount = 0;
    /**
     * The target copy count. It is reloaded from client settings in onCreateView and set to 1 for
     * a reprint.
     */
    int slipCopiesToPrint = 0;
    /**
     * A 1-based label printed on each slip when copy numbers are enabled. Reprints do not reset
     * it, so it keeps counting up.
     */
    int currentCopy = 1;

    /**
     * Read from client settings in onCreateView. It decides whether tryPrint passes a copy-number
     * parameter.
     */
    boolean showPrintSlipCopyCountOnPostCheckout = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two counters are saved. slipCopiesToPrint is reloaded from settings in
        // onCreateView, which runs before onViewStateRestored, so a recreated page always goes
        // back to the configured copy count.
        outState.putInt("printedCopyCount", printedCopyCount);
        outState.putInt("currentCopy", currentCopy);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation, so the field defaults remain.
        if (savedInstanceState != null){
            printedCopyCount = savedInstanceState.getInt("printedCopyCount", 0);
            currentCopy = savedInstanceState.getInt("currentCopy", 1);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_postcheckout, container, false);
        cutomerName = (TextView)view.findViewById(R.id.cutomerName);
        salesTotal = (TextView)view.findViewById(R.id.salesTotal);
        remaining = (TextView)view.findViewById(R.id.remaining);
        customerBalance = (TextView)view.findViewById(R.id.customerBalance);

        completeCheckoutButton = (Button)view.findViewById(R.id.completeCheckoutButton);
        printReceiptAgainButton = (Button)view.findViewById(R.id.printReceiptAgainButton);
        newSalesButton = (Button)view.findViewById(R.id.newSalesButton);
        progressFrame = (FrameLayout)view.findViewById(R.id.printProgressFrame);
        progressMessage = (TextView)view.findViewById(R.id.printProgressMessage);
        // A main-looper handler, used for the delayed next print and for hiding the progress
        // frame.
        handler = new Handler(getActivity().getMainLooper());
        //Set defaults
        slipCopiesToPrint = ClientSettingRepository.getSlipCopiesToPrint(getApp().getAppDb());
        // Built with this activity and the app. Each tryPrint hands it the current sales data.
        mTsplPrintHelper = new TSPLPrintHelper((AppCompatActivity)getActivity(), getApp());

        setListeners();

        showPrintSlipCopyCountOnPostCheckout = ClientSettingRepository.getShowPrintSlipCopyCountOnPostCheckout(getApp().getAppDb());

        // Consuming every touch on the visible frame keeps the buttons underneath from being
        // pressed while printing is in progress.
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; //do not allow touch when frame is visible
            }
        });

        return view;
    }

    TextView cutomerName;
    TextView salesTotal;
    TextView remaining;
    TextView customerBalance;

    Button completeCheckoutButton;
    Button printReceiptAgainButton;
    Button newSalesButton;


    FrameLayout progressFrame;
    TextView progressMessage;

    Handler handler;

    public void setListeners(){
        // The two leaving actions differ only in the CheckoutEvent code they post: 2 here and 4
        // for a new sale.
        completeCheckoutButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                clearSalesBasket();
                EventBus.getDefault().post(new CheckoutEvent(2, getType()));
            }
        });

        printReceiptAgainButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                //Print a single copy of the receipt again.
                slipCopiesToPrint = 1;
                // Resetting the count lets tryPrint's guard pass exactly once.
                printedCopyCount = 0;
                progressMessage.setText(R.string.processing);
                tryPrint();
            }
        });

        newSalesButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                clearSalesBasket();
                EventBus.getDefault().post(new CheckoutEvent(4, getType()));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so print status events that arrive while
        // paused are not handled.
        EventBus.getDefault().register(this);
        //Set sales data
        setData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. When the configured count is positive, the user confirms before
        // printing. If all copies are already printed, tryPrint only hides the frame after 2
        // seconds.
        if(slipCopiesToPrint > 0){
            DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                    "Print", "Click OK to start sales receipt printing.", new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View v) {
                            tryPrint();
                        }
                    });
        }
    }

    public void setData(){
        SalesDataHolder salesData = getSalesData();

        // Every figure comes from the checkout-start wallet snapshot for the selected activity and
        // the current sales lines, each followed by the activity's unit type.
        NFCCardReader2.WalletData walletDataBP = salesData.initialCheckoutReadResult.walletValueAtCheckoutStart.get(salesData.selectedActivity.getId());
        String unit = salesData.selectedActivity.getDistributedPartUnitType().getUnitType().toString();
        customerBalance.setText(walletDataBP.getAvailableAmount().toPlainString() + " " + unit);

        BigDecimal total = salesData.getTotalAmountFromCurrentSalesLines();
        salesTotal.setText(total.toPlainString() + " " + unit);
        remaining.setText(walletDataBP.getRemainingAmount(total).toPlainString()  + " " + unit);

    }

    /**
     * Card reads are ignored on this page.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    @Override
    public void onPause(){
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public FragmentType getType(){
        return FragmentType.SALES_POST_CHECKOUT_PAGE;
    }

    public void tryPrint(){
        // With two copies to print: count 0 prints, state 8 raises it to 1 and prints again, and
        // the next state 8 raises it to 2. That reaches the else branch, which hides the frame
        // after 2 seconds.
        if(slipCopiesToPrint > printedCopyCount){
            HashMap<String, String> mapParams = null;
            if(showPrintSlipCopyCountOnPostCheckout){
                mapParams = new HashMap<String, String>();
                // Post-increment, so the first slip is labelled with copy 1 and the next with copy
                // 2.
                mapParams.put("EX_PARAM_SLIP_COPY_NO", getString(R.string.printer_print_copy) + " " + currentCopy++);
            }
            mTsplPrintHelper.printPostSalesSlip(getSalesData(), mapParams);
        }else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressFrame.setVisibility(View.GONE);
                }
            }, 2000);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintStatusEvent(PrintStatusEvent e){
        // Runs on the main thread because the handler updates views. States not listed here are
        // ignored.
        switch (e.state){
            case 1:
                progressMessage.setText("Printing taking longer please wait.");
                break;
            case 8:
                //A copy was printed, continue with the next one.
                printedCopyCount++;
                // Waits 1.5 seconds before attempting the next copy.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryPrint();
                    }
                }, 1500);
                break;
            case 9:
                // Printing stops here. If isFail is set, the printer status decoded from the
                // status bytes is shown; otherwise the user is asked to retry manually.
                progressFrame.setVisibility(View.GONE);
                if(e.isFail) {
                    TSPLPrintHelper.PrinterStatus status = new TSPLPrintHelper.PrinterStatus(e.statusBytes);
                    DialogHelper.showFailDialog((AppCompatActivity)getActivity(), getString(R.string.dialog_title_generic_error), status + "");
                }
                else {
                    DialogHelper.showFailDialog((AppCompatActivity)getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.printer_error_printing_failed_retry_manually));
                }
                break;
            case 10:
                if(e.statusBytes != null) {
                    TSPLPrintHelper.PrinterStatus status = new TSPLPrintHelper.PrinterStatus(e.statusBytes);
                    // Appends to the current message rather than replacing it, so repeated status
                    // events accumulate.
                    progressMessage.append(" STT[" + status.mPrinterMessageStatus.name() + "]");
                }
                break;
            case 41:
                progressMessage.setText("Uploading Font..");
                break;
            case 51:
                progressMessage.setText("Uploading Logo..");
                break;
            case 61:
                // Shows the copy about to print, using a 1-based number out of the target count.
                progressMessage.setText("Printing Copy " + (printedCopyCount + 1) + "/" + slipCopiesToPrint);
                break;
            case 7:
                progressFrame.setVisibility(View.VISIBLE);
                break;
            case 3:

                // Hides the overlay before reporting that no paired Bluetooth printer was found.
                progressFrame.setVisibility(View.GONE);
                DialogHelper.showFailDialog((AppCompatActivity)getActivity(), getString(R.string.dialog_title_generic_error), "No paired bluetooth printer found!");
                break;
            default:
                break;
        }
    }
}

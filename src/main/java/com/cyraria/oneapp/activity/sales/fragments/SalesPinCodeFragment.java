/*
 * Shows a sales PIN entry page, with an optional balance panel above it. getInstance packs the PIN
 * parameters and the showInfo flag into the arguments Bundle, and onCreate reads them back; if no
 * parameters are found, it posts a PincodeResultEvent with value 4 and this page's type on the
 * default EventBus. onCreateView then fills the layout's containers with child fragments.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.PincodeResultEvent;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SalesPinCodeFragment extends BaseSalesFragment implements IPage {

    private static final String PAGE_PIN_PARAMS = "PAGE_PIN_PARAMS";
    private static final String PAGE_INFO_PARAMS = "PAGE_INFO_PARAMS";

    PinCodeFragment.PinCodeParameters mPageParameters;

    boolean showInfo = false;

    public SalesPinCodeFragment() {
        // Required empty public constructor
    }

    /**
     * A null parameters argument yields null instead of a fragment, so callers must check the
     * result. Keeping both values in the arguments Bundle lets the framework restore them when it
     * recreates the fragment.
     */
    public static SalesPinCodeFragment getInstance(PinCodeFragment.PinCodeParameters parameters, boolean showInfo) {
        if(parameters == null) return null;
        SalesPinCodeFragment newInstance = new SalesPinCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable(PAGE_PIN_PARAMS, parameters);
        args.putBoolean(PAGE_INFO_PARAMS, showInfo);
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPageParameters = (PinCodeFragment.PinCodeParameters) getArguments().getSerializable(PAGE_PIN_PARAMS);
            showInfo = getArguments().getBoolean(PAGE_INFO_PARAMS);
        }
        // Runs after the arguments are read, so it catches both a missing Bundle and a Bundle
        // without parameters.
        if (mPageParameters == null) {
            EventBus.getDefault().post(new PincodeResultEvent(4, getType()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sales_pincode, container, false);

        // When showInfo is false, nothing is placed in the info container.
        if(showInfo) {
            BalanceInfoFragment infoFragment = new BalanceInfoFragment();
            loadFragment(R.id.infoContainer, infoFragment);
        }

        PinCodeFragment pinCodeFragment = PinCodeFragment.getInstance(mPageParameters);
        loadFragment(R.id.pinCodeContainer, pinCodeFragment);
        return rootView;
    }

    /**
     * Uses the child fragment manager, so the children belong to this fragment. A null fragment
     * leaves the started transaction uncommitted, and the container is not changed.
     */
    private void loadFragment(int viewId, Fragment fragment){
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if(fragment != null) {
            fragmentTransaction.replace(viewId, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public FragmentType getType() {
        return FragmentType.SALES_PIN_CODE_PAGE;
    }

    /**
     * Left empty, so card reads delivered while this page is shown have no effect here.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader2) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
    }

}

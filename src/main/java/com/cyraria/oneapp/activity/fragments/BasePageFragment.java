/*
 * Gives page fragments helpers that delegate to the hosting activity; most check its type with
 * instanceof first, so an unsupported host makes the call a no-op or yields null. NFC tag gating,
 * navigation, sales data and session resets live in the activity, not the fragment.
 */
package com.cyraria.oneapp.activity.fragments;

import androidx.fragment.app.Fragment;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.cfw.interfaces.CFWDataProvider;
import com.cyraria.oneapp.activity.interfaces.INavigator;
import com.cyraria.oneapp.activity.sales.interfaces.ISalesDataProvider;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;

@Deprecated
public abstract class BasePageFragment extends Fragment {

    public void allowNFCTag() {
        if(getActivity() instanceof NFCReceiverActivity)
            ((NFCReceiverActivity)getActivity()).allowNFCTag();
    }

    public void blockNFCTag() {
        if(getActivity() instanceof NFCReceiverActivity)
            ((NFCReceiverActivity)getActivity()).blockNFCTag();
    }

    public void navigateToFirstPage() {
        if(getActivity() instanceof INavigator)
            ((INavigator)getActivity()).navigateToFirstPage();
    }

    public RedRoseApp getApp() {
        // Needs an attached fragment whose application is a RedRoseApp, since nothing is
        // type-checked here.
        return ((RedRoseApp)getActivity().getApplication());
    }

    public SalesDataHolder getSalesData() {
        if(getActivity() instanceof ISalesDataProvider)
            return ((ISalesDataProvider)getActivity()).getSalesDataHolder();

        return null;
    }

    public synchronized void resetSessionData() {
        // Sales takes precedence: a host implementing both interfaces gets only its sales data
        // reset.
        if (getActivity() instanceof ISalesDataProvider) {
            ((ISalesDataProvider)getActivity()).resetSalesData();
        }
        else if (getActivity() instanceof CFWDataProvider) {
            ((CFWDataProvider) getActivity()).resetData();
        }
    }
}

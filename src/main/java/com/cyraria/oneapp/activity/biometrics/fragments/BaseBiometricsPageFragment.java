/*
 * Base class for biometrics pages that reaches its host activity through optional interfaces for
 * NFC tag blocking, a shared BiometricsDataHolder, and a handler for posting work. Each helper
 * checks the activity's type first. When the host lacks the interface, the call does nothing, or
 * returns null in the case of the data holder.
 */
package com.cyraria.oneapp.activity.biometrics.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.interfaces.IBiometricsDataHolder;
import com.cyraria.oneapp.activity.interfaces.IHandlerProvider;
import com.cyraria.oneapp.activity.models.BiometricsDataHolder;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;

public abstract class BaseBiometricsPageFragment extends Fragment {

    public RedRoseApp getApp(){
        // getActivity is null while the fragment is detached, so call this only while attached.
        return (RedRoseApp) getActivity().getApplication();
    }

    public void blockNFCTag(){
        FragmentActivity activity = getActivity();
        if(activity instanceof NFCReceiverActivity){
            ((NFCReceiverActivity) activity).blockNFCTag();
        }
    }

    public void allowNFCTag(){
        FragmentActivity activity = getActivity();
        if(activity instanceof NFCReceiverActivity){
            ((NFCReceiverActivity) activity).allowNFCTag();
        }
    }

    public BiometricsDataHolder getBiometricsDataHolder(){
        if(getActivity() instanceof IBiometricsDataHolder){
            return ((IBiometricsDataHolder) getActivity()).getBiometricsDataHolder();
        }else {
            return null;
        }
    }

    public void resetBiometricsData(){
        if(getActivity() instanceof IBiometricsDataHolder){
            ((IBiometricsDataHolder) getActivity()).resetBiometricsDataHolder();
        }
    }

    /**
     * The runnable goes to the activity's handler, and if the activity is not an IHandlerProvider
     * it is dropped without running.
     */
    public void sendToHandler(Runnable r){
        if(getActivity() instanceof IHandlerProvider){
            ((IHandlerProvider) getActivity()).sendToHandler(r);
        }
    }

}

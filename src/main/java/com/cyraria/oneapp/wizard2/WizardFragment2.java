package com.cyraria.oneapp.wizard2;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;

/**
 * Base for wizard pages, which must be hosted by a WizardActivity2 and read their page definition
 * from the fragment arguments.
 */
public abstract class WizardFragment2<PageData extends Serializable> extends Fragment {
    public static String FRAGMENT_ARG_DEFINITION = "definition";
    private WizardFragmentDefinition definition;
    private View autoSoftKeyboardPopupOnView;
    protected Handler handler = new Handler();

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     *
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * <p>Any saved state originally given to {@link #setArguments} can be
     * retrieved during this call.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check is against BaseActivity, but getWizardActivity casts to WizardActivity2, so
        // any other host fails there with a ClassCastException.
        if (!(getActivity() instanceof BaseActivity)) {
            throw new IllegalStateException("Programming error detected, " +
                    WizardFragment2.class.getSimpleName() + " can only be used within activities extending " + BaseActivity.class.getSimpleName() + "!");
        }
        // This assumes arguments were set by navigatePageTo. When they are missing, getArguments
        // returns null and this throws.
        this.definition = (WizardFragmentDefinition) getArguments().getSerializable(FRAGMENT_ARG_DEFINITION);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getWizardActivity().onWizardFragmentCreated(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.autoSoftKeyboardPopupOnView != null) {
            //show soft keyboard on target view
            ComponentHelper.showSoftKeyboardPopupOnView(this.autoSoftKeyboardPopupOnView);
        }
    }

    protected PageData getPageData() {
        // Page data is keyed by definition, which compares by name only, so two pages with the
        // same name share one slot. The unchecked cast fails only where the value is used.
        return (PageData) getWizardActivity().getFragmentDataMap().get(definition);
    }

    protected void setPageData(PageData pageData) {
        // Data goes into the activity's map, so it survives page changes and is saved with the
        // activity state.
        getWizardActivity().getFragmentDataMap().put(definition, pageData);
    }

    public WizardActivity2 getWizardActivity() {
        return (WizardActivity2) super.getActivity();
    }

    public RedRoseApp getApp() {
        return getWizardActivity().getApp();
    }

    public WizardFragmentDefinition getDefinition() {
        return definition;
    }

    public View getAutoSoftKeyboardPopupOnView() {
        return autoSoftKeyboardPopupOnView;
    }

    public void setAutoSoftKeyboardPopupOnView(View autoSoftKeyboardPopupOnView) {
        this.autoSoftKeyboardPopupOnView = autoSoftKeyboardPopupOnView;
    }

    public void onBackPressed() {

    }

    public WizardFragment2 thiz() {
        return this;
    }
}

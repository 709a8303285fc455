/*
 * Base activity for a multi-page wizard: a subclass registers page definitions in order, and
 * navigation swaps one page fragment at a time into a container view, looking each page up by name
 * in that registry. Each page's entered data lives in a map keyed by definition, shared with the
 * fragments and saved with the location and current page when the activity is recreated. The
 * subclass must call initialize before registering pages, because registration and fragment lookup
 * need the container id and onResume needs the location helper it builds. Next and previous clicks
 * from a page reach the before/after hooks, whose defaults move one step in registration order.
 */
package com.cyraria.oneapp.wizard2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class WizardActivity2 extends BaseActivity {
    /**
     * Page data per definition; keys compare by name only, so definitions read back on restore
     * still find their data. Fragments read and write it through getPageData/setPageData, and the
     * constraint helper exposes it to expressions.
     */
    private LinkedHashMap<WizardFragmentDefinition, Serializable> fragmentDataMap;
    private Location loc;
    private LocationHelper locationHelper;
    private LocationHelper.LocationCaptureContext locationMode;
    private ImageView gpsLightImage;
    /**
     * Registered definitions by name, in registration order; that order is the page sequence used
     * by next and previous navigation.
     */
    private LinkedHashMap<String, WizardFragmentDefinition> fragmentRegistry;
    /**
     * Container view id for pages; null until initialize runs, and registerFragment refuses to
     * work before then.
     */
    private Integer fragmentContentFrameId = null;
    /**
     * Last page whose replace transaction has run; it is set only in onPageSwitched, so a
     * navigation still pending is not what gets saved.
     */
    private WizardFragmentDefinition currentPage;

    public WizardActivity2() {
        this.fragmentDataMap = new LinkedHashMap<WizardFragmentDefinition, Serializable>();
        this.loc = new Location();
        this.fragmentRegistry = new LinkedHashMap<String, WizardFragmentDefinition>();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //save loc
        savedInstanceState.putSerializable("loc", loc);
        //save fragment data map
        savedInstanceState.putSerializable("fragmentData", new FragmentDataWrapper(this.fragmentDataMap));
        //save current page
        savedInstanceState.putSerializable("currentPage", this.currentPage);
    }

    /**
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //register all possible wizard fragments
        registerFragments();
        if (savedInstanceState != null) {
            //restore all persistent data elements.
            this.loc = (Location) savedInstanceState.getSerializable("loc");
            // registerFragments has already run above, so any initialize call made from it has set
            // locationMode and gpsLightImage, which this helper is rebuilt with around the
            // restored loc.
            locationHelper = new LocationHelper(getApp(), thiz(), locationMode, gpsLightImage, this.loc);
            // The wrapper holds the map itself, not a copy; a missing wrapper gives an empty map.
            FragmentDataWrapper wrapper = (FragmentDataWrapper) savedInstanceState.getSerializable("fragmentData");
            this.fragmentDataMap = wrapper == null ? new LinkedHashMap<WizardFragmentDefinition, Serializable>() : wrapper.fragmentDataMap;
            this.currentPage = (WizardFragmentDefinition) savedInstanceState.getSerializable("currentPage");
            // The saved page wins over the default; with neither, no page is shown.
            if (this.currentPage != null) {
                navigatePageTo(currentPage);
            } else if (getDefaultFragment() != null) {
                navigatePageTo(getDefaultFragment());
            }
        } else {
            //the wizard just activated, reset all data content
            resetWizardData();
            if (getDefaultFragment() != null) {
                navigatePageTo(getDefaultFragment());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requires initialize to have run; until then locationHelper is null here.
        locationHelper.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationHelper.detach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the activity through the framework;
        // the page decides, and with no active page nothing happens.
        if (getActiveFragment() != null) {
            //propagate backpress to the active fragment
            getActiveFragment().onBackPressed();
        }
    }

    /**
     * Called only on a fresh start; the map is cleared in place, so anyone holding it sees it
     * emptied.
     */
    protected void resetWizardData() {
        this.getFragmentDataMap().clear();
    }

    public LinkedHashMap<WizardFragmentDefinition, Serializable> getFragmentDataMap() {
        return fragmentDataMap;
    }

    /**
     * Serializable holder saved under "fragmentData"; it keeps a reference to the map passed in,
     * and onCreate takes the map back out of it.
     */
    public static class FragmentDataWrapper implements Serializable {
        private LinkedHashMap<WizardFragmentDefinition, Serializable> fragmentDataMap;

        public FragmentDataWrapper(LinkedHashMap<WizardFragmentDefinition, Serializable> fragmentDataMap) {
            this.fragmentDataMap = fragmentDataMap;
        }
    }

    /**
     * Sets the container for wizard pages, starts location capture and, if a home button is given,
     * asks for confirmation before leaving the wizard.
     */
    public void initialize(Integer fragmentContentFrameId, LocationHelper.LocationCaptureContext locationMode, ImageView gpsLightImage, ImageButton homeButton) {
        this.fragmentContentFrameId = fragmentContentFrameId;
        // The helper is given this.loc. When restore in onCreate replaces loc, the helper is built
        // again with the restored object so both refer to the same object.
        this.locationMode = locationMode;
        this.gpsLightImage = gpsLightImage;
        locationHelper = new LocationHelper(getApp(), thiz(), locationMode, gpsLightImage, this.loc);
        // Without a home button no exit confirmation is installed.
        if (homeButton != null) {
            homeButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
                @Override
                public void internalOnClick(View v) {
                    //prompt for back
                    DialogHelper.showMessageDialog(
                            thiz(),
                            getString(R.string.dialog_title_warning),
                            getString(R.string.you_will_loose_data_are_you_sure),
                            //on yes button click
                            new DialogHelper.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog can be answered after the activity is already
                                    // closing; finishing again is skipped then.
                                    if (!isFinishing() && !isDestroyed()) {
                                        thiz().finish();
                                    }
                                }
                            },
                            new DialogHelper.OnDialogButtonClickListener()
                    );
                }
            });
        }
    }

    protected abstract void registerFragments();

    /**
     * Requires initialize first; names must be non-blank and unique, so a second definition with a
     * used name throws instead of replacing the first.
     */
    protected void registerFragment(WizardFragmentDefinition definition) {
        if (fragmentContentFrameId == null) {
            throw new IllegalStateException("Please call BaseActivity.initialize first!");
        }
        if (StringUtils.isBlank(definition.getName())) {
            throw new IllegalArgumentException("name should be non null and unique identifier for the fragment");
        }
        if (fragmentRegistry.containsKey(definition.getName())) {
            throw new IllegalStateException("A fragment with name " + definition.getName() + " already registered on this activity!");
        }
        fragmentRegistry.put(definition.getName(), definition);
    }

    /**
     * Steps back in registration order, clamped at the first page: with pages a, b, c and b
     * active, idx is 0 and a is shown, while with a active idx is -1, is clamped to 0 and
     * navigatePageTo does nothing. An active fragment must exist.
     */
    protected void navigateToPreviousFragment() {
        List<String> keys = new ArrayList<String>(this.fragmentRegistry.keySet());
        int idx = keys.indexOf(getActiveFragment().getDefinition().getName()) - 1;
        if (idx < 0) {
            idx = 0;
        }
        navigatePageTo(fragmentRegistry.get(keys.get(idx)));
    }

    /**
     * Steps forward, clamped at the last page: with a, b, c and c active, idx 3 becomes 2 and
     * nothing changes. A name missing from the registry gives indexOf -1, so this goes to the
     * first page.
     */
    protected void navigateToNextFragment() {
        List<String> keys = new ArrayList<String>(this.fragmentRegistry.keySet());
        int idx = keys.indexOf(getActiveFragment().getDefinition().getName()) + 1;
        if (idx >= keys.size()) {
            idx = keys.size() - 1;
        }
        navigatePageTo(fragmentRegistry.get(keys.get(idx)));
    }

    /**
     * Does nothing when the target page, compared by name, is already shown. The registered
     * definition is used rather than the argument, so only the argument's name matters.
     */
    protected void navigatePageTo(WizardFragmentDefinition definition) {
        if (getActiveFragment() == null || !getActiveFragment().getDefinition().equals(definition)) {
            WizardFragmentDefinition def = this.fragmentRegistry.get(definition.getName());
            if (def == null) {
                throw new IllegalStateException("Fragment " + definition.getName() + " is not registered! " +
                        "Please register your fragment by calling BaseActivity.registerFragment on activity create!");
            }
            try {
                // The fragment class is created by reflection, so it needs an accessible
                // no-argument constructor; failures become IllegalStateException.
                WizardFragment2 fragment = (WizardFragment2) def.getFragmentClazz().newInstance();
                Bundle bundle = new Bundle();
                // The fragment reads its definition back from this argument in its onCreate and
                // uses it as its key into the page data map.
                bundle.putSerializable(WizardFragment2.FRAGMENT_ARG_DEFINITION, def);
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentContentFrameId, fragment);
                // commit only schedules the replace; currentPage changes once it actually runs, so
                // code right after navigatePageTo still sees the old page.
                fragmentTransaction.runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        WizardActivity2.this.onPageSwitched(def);
                    }
                });
                fragmentTransaction.commit();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns null before any page has been committed; needs the container id from initialize,
     * since the Integer is unboxed here.
     */
    public WizardFragment2 getActiveFragment() {
        return (WizardFragment2) getSupportFragmentManager().findFragmentById(this.fragmentContentFrameId);
    }

    public Location getLoc() {
        return loc;
    }

    /**
     * Only required and optional modes are checked; any other mode passes. Required throws when
     * either coordinate is missing; optional never throws but fills missing coordinates from the
     * last known fix, with accuracy set to -1.0f instead of the fix's own, and leaves them unset
     * if no fix is known.
     */
    protected void validateGPS() throws UIException {
        if (locationHelper.getLocationCaptureMode() == LocationCaptureMode.required) {
            if (loc.getLatitude() == null || loc.getLongitude() == null) {
                throw new UIException(getString(R.string.location_could_not_be_grabbed));
            }
        } else if (locationHelper.getLocationCaptureMode() == LocationCaptureMode.optional) {
            if (loc.getLatitude() == null || loc.getLongitude() == null) {
                android.location.Location lastKnownLocation = LocationUtil2.getLastKnownLocation(thiz());
                if (lastKnownLocation != null) {
                    loc.setLatitude(lastKnownLocation.getLatitude());
                    loc.setLongitude(lastKnownLocation.getLongitude());
                    loc.setAltitude(lastKnownLocation.getAltitude());
                    loc.setLocationAccuracy(-1.0f);
                }
            }
        }
    }

    protected void onPageSwitched(WizardFragmentDefinition definition) {
        this.currentPage = definition;
    }

    protected abstract WizardFragmentDefinition getDefaultFragment();

    public void onWizardFragmentCreated(WizardFragment2 wizardFragment2) {

    }

    /**
     * Default moves one page back; an override can throw UIException to stay on the page, and the
     * page shows the message in an error dialog.
     */
    public void onBeforePreviousClicked(WizardFragment2 wizardFragment2) throws UIException {
        navigateToPreviousFragment();
    }

    public void onAfterPreviousClicked(WizardFragment2 wizardFragment2) {

    }

    /**
     * Default moves one page forward. The page calls this before its own saveElements, which still
     * runs on the outgoing page because the replace is committed later.
     */
    public void onBeforeNextClicked(WizardFragment2 wizardFragment2) throws UIException {
        navigateToNextFragment();
    }

    public void onAfterNextClicked(WizardFragment2 wizardFragment2) {

    }
}

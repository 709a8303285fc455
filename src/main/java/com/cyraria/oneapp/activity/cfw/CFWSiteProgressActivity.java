/*
 * Hosts the CFW site flow: one content frame shows either the site list or the site progress page,
 * and the page fragments reach a shared data holder, location object and location helper through
 * the CFWDataProvider methods. Page changes come from bus events posted by the fragments and from
 * the exit and back buttons, and all of them go through navigateTo. The holder, current page and
 * location are kept in the saved-state bundle and restored in onCreate before the location helper
 * is built. The helper is attached only between onResume and onPause, and bus events arrive only
 * between onStart and onStop.
 */
package com.cyraria.oneapp.activity.cfw;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.activity.cfw.fragments.BaseCFWFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWSiteListFragment;
import com.cyraria.oneapp.activity.cfw.fragments.CFWSiteProgressFragment;
import com.cyraria.oneapp.activity.cfw.interfaces.CFWDataProvider;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IImageRecorder;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneappx.components.ComponentHelper;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFWSiteProgressActivity extends BaseActivity implements CFWDataProvider, IImageRecorder {
    /**
     * Shared per-screen state that fragments fetch through getDataHolder; fragments that look it
     * up on each use, as the shown ones do, see a replacement made by resetData or by a restore.
     */
    CFWDataHolder dataHolder;
    private static Logger logger = LoggerFactory.getLogger(CFWSiteProgressActivity.class);

    private ImageButton exitButton;
    private FragmentManager fragmentManager;
    private FragmentType currentPage;
    private FrameLayout contentFrame;
    private AutofitTextView lblDeviceTraceInfo;
    private ImageView btn_redrose;
    private ImageView btnGPSFix;
    private Location loc = new Location();
    private LocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh holder is made first so the field is set even when no saved state exists; a
        // restored holder replaces it below.
        resetData();
        setContentView(R.layout.activity_cfw_site_progress);
        fragmentManager = getSupportFragmentManager();
        contentFrame = findViewById(R.id.contentFrame);
        lblDeviceTraceInfo = findViewById(R.id.lblDeviceTraceInfo);
        btn_redrose = findViewById(R.id.btn_redrose);
        btnGPSFix = findViewById(R.id.btnGPSFix);
        exitButton = (ImageButton) findViewById(R.id.exitButton);


            // Restore rules: with no bundle, the site list opens. A bundle without a holder gets a
            // new holder and the list page, dropping any saved page. A holder without a page also
            // opens the list. For example, a bundle with a holder and CFW_SITE_PROGRESS reopens
            // the progress page on the restored data.
            if (savedInstanceState != null) {
                dataHolder = (CFWDataHolder) savedInstanceState.getSerializable("dataHolder");
                currentPage = (FragmentType) savedInstanceState.getSerializable("currentPage");
                loc = (Location) savedInstanceState.getSerializable("location");
                if (dataHolder == null){
                    dataHolder = new CFWDataHolder();
                    currentPage = FragmentType.CFW_SITE_LIST;
                }else {
                    if (currentPage == null){
                        currentPage = FragmentType.CFW_SITE_LIST;
                    }
                }
            }else {
                currentPage = FragmentType.CFW_SITE_LIST;
            }
            // Built after the restore, so the helper fills the loc object that is kept.
            locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.cfw, btnGPSFix, loc);

        // Not added to the back stack; the page replaces whatever sits in the content frame,
        // including a fragment the FragmentManager restored itself.
        navigateTo(currentPage,false,0);
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is attached only while the activity is resumed, and detach runs before
        // super.onPause.
        locationHelper.attach();
    }

    @Override
    protected void onPause() {
        locationHelper.detach();
        super.onPause();
    }




    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, and the holder and location are stored
        // as Serializable, so their classes must stay serializable.
        outState.putSerializable("currentPage",currentPage);
        outState.putSerializable("dataHolder",dataHolder);
        outState.putSerializable("location",loc);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so CFW events posted while the activity is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void setListeners() {


        // The exit button calls onBackPressed, so it follows the same page-dependent rules as the
        // system back key.
        exitButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(){
            @Override
            public void internalOnClick(View btn) {

                onBackPressed();
            }
        });


    }



    /**
     * Does not call super, so the system never finishes the activity by itself. With no fragment,
     * or a non-IPage fragment, in the frame, the press is ignored. The site list finishes the
     * activity, and the progress page asks for confirmation before returning to the list. Any
     * other page type does nothing.
     */
    @Override
    public void onBackPressed() {

        Fragment frag = fragmentManager.findFragmentById(R.id.contentFrame);
        if (frag == null){
            return;
        }
        if (!(frag instanceof IPage)){
            return;
        }

        IPage currentFragment = (IPage) frag;
            FragmentType type = currentFragment.getType();
            switch (type) {
                case CFW_SITE_LIST:
                    finish();
                    break;
                case CFW_SITE_PROGRESS:
                    DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_are_you_sure),
                            getString(R.string.utility_dialog_there_is_unsaved_data), new DialogHelper.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Navigation back to the list happens only from this first
                                    // button's listener.
                                    navigateTo(FragmentType.CFW_SITE_LIST, true, 0);
                                }
                            }, new DialogHelper.OnDialogButtonClickListener());
                    break;

            }

    }

    /**
     * Builds a new fragment for the list or progress type and swaps it into the content frame; for
     * any other type frag stays null and no transaction is committed.
     */
    private void navigateTo(FragmentType fragmentType, boolean addToBackStack, int enterAnim) {
        final FragmentType page = fragmentType;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        BaseCFWFragment frag = null;
        switch (fragmentType) {
            case CFW_SITE_LIST:
                frag = new CFWSiteListFragment();
                break;
            case CFW_SITE_PROGRESS:
                frag = new CFWSiteProgressFragment();
                break;
        }


        if (frag != null) {
            ft.replace(R.id.contentFrame, frag);
            ft.commit();
            ft.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    currentPage = page;
                }
            });
        }
    }


    /**
     * Delivered on the main thread, where the fragment transactions and dialogs below must run.
     * State 4 opens the progress page, and states 3, 2 and 50 return to the site list, with 3 also
     * showing a success dialog. Other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CFWEvent evt){
        if (evt.state == 4){
            navigateTo(FragmentType.CFW_SITE_PROGRESS,false,0);
        }else if (evt.state == 3){
            navigateTo(FragmentType.CFW_SITE_LIST,false,0);
            DialogHelper.showMessageDialog(this,getString(R.string.dialog_title_success),"Site Progress Saved");
        }else if (evt.state == 2){
            navigateTo(FragmentType.CFW_SITE_LIST,false,0);
        }else if (evt.state == 50){
            navigateTo(FragmentType.CFW_SITE_LIST,false,0);
        }

    }

    @Override
    public CFWDataHolder getDataHolder() {
        return dataHolder;
    }

    /**
     * Replaces the holder instead of clearing it, so code still holding the old object keeps its
     * old values.
     */
    @Override
    public void resetData() {
        dataHolder = new CFWDataHolder();
    }

    @Override
    public Location getLocationData() {
        return loc;
    }

    @Override
    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    /**
     * The bitmap is stored on the holder, so a later resetData discards it together with the rest
     * of the site data.
     */
    @Override
    public void saveImage(Bitmap image) {
        getDataHolder().setSavedImage(image);
    }

}

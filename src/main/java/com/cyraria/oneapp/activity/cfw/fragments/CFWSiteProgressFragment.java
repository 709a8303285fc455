/*
 * Records a progress percentage for the site selected earlier, whose name is shown. The value is
 * stored as a CFW2SiteProgress with the device id, the logged-in member, an optional location and
 * the saved image if one exists. Save posts a CFWEvent with state 3 once the record is written,
 * while cancel posts state 2. While started, the fragment also listens on EventBus and marks the
 * picture as ready on an event with state 60.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.ProgressSpinnerAdapter;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.CFW2SiteProgressRepository;
import com.cyraria.oneapp.entities.CFW2Site;
import com.cyraria.oneapp.entities.CFW2SiteProgress;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CFWSiteProgressFragment extends BaseCFWFragment implements IPage {


    /**
     * pictureReady switches to the ready text in green when a state 60 event arrives.
     */
    TextView siteName, pictureReady;
    Button capture;
    Button save, cancel;
    Handler handler;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    Spinner progressSpinner;
    ProgressSpinnerAdapter adapter;
    public CFWSiteProgressFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cfw_site_progress, container, false);
        siteName = (TextView) view.findViewById(R.id.siteName);
        capture = (Button) view.findViewById(R.id.capture);
        save = (Button) view.findViewById(R.id.save);
        cancel = (Button) view.findViewById(R.id.cancel);
        progressSpinner = (Spinner) view.findViewById(R.id.progressSpinner);
        pictureReady = (TextView) view.findViewById(R.id.pictureReady);
        handler = new Handler();
        setListeners();
        return view;
    }

    public void setListeners() {
        cancel.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                EventBus.getDefault().post(new CFWEvent(2));
            }
        });
        save.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View view) {
                saveData();
            }
        });


    }

    /**
     * Checks the chosen progress, resolves the location by capture mode, then builds and saves the
     * record. A rejected case shows a dialog and returns before anything is stored.
     */
    private synchronized void saveData() {
        ProgressSpinnerAdapter.ProgressItem item =
                (ProgressSpinnerAdapter.ProgressItem) progressSpinner
                        .getSelectedItem();
        // A zero selection is refused with a dialog.
        if (item.value.intValue() == 0) {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(),
                    getString(R.string.dialog_title_generic_error),
                    "Progress must be bigger than zero!");
            return;
        }
        CFW2Site site = getCFWData().getSelectedSite();
        // The item value becomes a whole-number BigDecimal, so a selected 25 is stored as 25.
        BigDecimal progress = new BigDecimal(item.value.intValue());
        Location location = getLocationData();

        // In required mode, a missing latitude or longitude aborts the save.
        if (getLocationHelper().getLocationCaptureMode() == LocationCaptureMode.required) {
            if (location.getLatitude() == null || location.getLongitude() == null) {
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(),
                        getString(R.string.error_title_location_failure),
                        getString(R.string.error_message_could_not_grap_location));
                return;
            }
        } else if (getLocationHelper().getLocationCaptureMode() == LocationCaptureMode.optional) {
            // Fall back to the last known position when no fix is available
            if (location.getLatitude() == null || location.getLongitude() == null) {
                // When no last-known fix exists, the location keeps no coordinates and is still
                // attached.
                android.location.Location loc = LocationUtil2.getLastKnownLocation(getActivity());
                if (loc != null) {
                    location.setLatitude(loc.getLatitude());
                    location.setLongitude(loc.getLongitude());
                    location.setAltitude(loc.getAltitude());
                    // Accuracy is set to -1 rather than taken from the last-known fix.
                    location.setLocationAccuracy(-1f);
                }

            }
        } else {
            // Any other capture mode stores no location at all.
            location = null;
        }

        CFW2SiteProgress cfw2SiteProgress = new CFW2SiteProgress();
        // A fresh random id is used each time, so every save creates a new record.
        cfw2SiteProgress.setId(UUID.randomUUID().toString());
        if (location != null) {
            cfw2SiteProgress.setLocation(location);
        }
        cfw2SiteProgress.setCfwSite_id(site.getId());
        cfw2SiteProgress.setCreationDate(new Date());
        cfw2SiteProgress.setDeviceUID(Utils.getDeviceUID(getActivity()));
        Bitmap img = getCFWData().getSavedImage();
        // The image is attached only if the shared CFW data holds a saved bitmap, which is
        // converted to bytes first.
        if(img != null){
            Image image = new Image();
            image.setImage(Utils.imageToBytes(img));
            cfw2SiteProgress.setImage(image);
        }
        cfw2SiteProgress.setLoggedBy_id(getApp().getLoginInfo().getMemberId());
        cfw2SiteProgress.setProgress(progress);
        CFW2SiteProgressRepository.saveCFW2SiteProgress(getApp().getDb(), cfw2SiteProgress);
        // Posted only after the record has been passed to the repository.
        EventBus.getDefault().post(new CFWEvent(3));
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    /**
     * Runs on each resume, so the site name and a new spinner adapter built with "%" and 100 are
     * set again every time.
     */
    public void setData() {
        CFW2Site site = getCFWData().getSelectedSite();
        siteName.setText(site.getName());
        adapter = ProgressSpinnerAdapter.getInstance(getActivity(), "%", 100);
        progressSpinner.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        // Registered from onStart to onStop, so events posted while the fragment is stopped are
        // not received here.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN thread mode delivers the event on the main thread even though SaveTask posts it from a
     * worker thread, and the view updates need the main thread. Events with other states are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCaptureEvent(CFWEvent event) {
        if (event.state == 60) {
            pictureReady.setText(R.string.ready);
            pictureReady.setTextColor(Color.GREEN);
        }
    }

    @Override
    public void onCardRead(NFCCardReader2 reader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public FragmentType getType() {
        return FragmentType.CFW_SITE_PROGRESS;
    }
}

/*
 * Installs the shared base layout on an activity, wires its GPS-fix and exit buttons, and keeps
 * the location being captured for that activity. The constructor sets the content view and creates
 * a LocationHelper bound to the current loc. It also registers application-wide lifecycle
 * callbacks that act only for the owning activity: they restore loc from saved state, attach the
 * location helper on resume, detach it on pause, save loc, and unregister on destroy. validateGPS
 * then checks loc against the helper's capture mode.
 */
package com.cyraria.oneappx.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;

public class BaseLayoutHelper implements IBaseLayout {

    private Activity activity;

    private Location loc = new Location();

    private LocationHelper locationHelper;
    private ImageView btnGPSFix;
    private ImageButton exitButton;

    private RedRoseApp app;

    public BaseLayoutHelper(RedRoseApp rrApp, Activity activity,
                            LocationHelper.LocationCaptureContext captureContext){
        // The layout is set first because the button lookups below and getContentView both search
        // it.
        activity.setContentView(R.layout.rrcomp_base_layout);

        this.activity = activity;
        this.app = rrApp;

        this.btnGPSFix = activity.findViewById(R.id.btnGPSFix);
        this.exitButton = activity.findViewById(R.id.exitButton);

        // The helper receives this instance's loc object, so a restore that replaces loc builds
        // the helper again.
        this.locationHelper = new LocationHelper(rrApp, activity, captureContext, btnGPSFix, loc);

        // The callbacks are registered on the application, so they see every activity; each one
        // compares against the owning activity before acting.
        rrApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if(BaseLayoutHelper.this.activity == activity ){
                    // Only a recreated activity has saved state, and the restored loc object
                    // replaces the one this helper started with.
                    if(savedInstanceState != null){
                        loc = (Location) savedInstanceState.getSerializable("loc");
                        locationHelper = new LocationHelper(rrApp, activity, captureContext, btnGPSFix, loc);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if(BaseLayoutHelper.this.activity == activity ){
                    BaseLayoutHelper.this.locationHelper.attach();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if(BaseLayoutHelper.this.activity == activity ) {
                    BaseLayoutHelper.this.locationHelper.detach();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if(BaseLayoutHelper.this.activity == activity ){
                    // Stored under the key that onActivityCreated reads back, which requires
                    // Location to be serializable.
                    outState.putSerializable("loc", loc);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Unregisters once the owning activity is destroyed.
                if(BaseLayoutHelper.this.activity == activity ){
                    rrApp.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });

        this.exitButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                    DialogHelper.showMessageDialog((AppCompatActivity) activity, activity.getString(R.string.dialog_title_warning), activity.getString(R.string.you_will_loose_data_are_you_sure), new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Guards against finishing again when the confirmation arrives after
                            // the activity is already closing.
                            if(!activity.isFinishing() && !activity.isDestroyed()) {
                                activity.finish();
                            }
                        }
                    }, new DialogHelper.OnDialogButtonClickListener());
            }
        });
    }

    @Override
    public Location getLoc() {
        return this.loc;
    }

    @Override
    public void setLoc(Location loc) {
        this.loc = loc;
    }

    @Override
    public ViewGroup getContentView() {
        // Looked up on each call in the layout set by the constructor.
        return this.activity.findViewById(R.id.contentFrame);
    }

    /**
     * Returns true only when loc already has both latitude and longitude and the mode is required
     * or optional. In required mode, a missing coordinate throws a UIException with the localized
     * message. In optional mode, a missing coordinate is filled from the last known fix when one
     * exists, but the call still returns false, so a second call would return true. Any other mode
     * returns false. Example: optional mode, latitude null, last fix at 10.5, 20.25 gives loc
     * 10.5, 20.25 with accuracy -1 and a false result.
     */
    @Override
    public boolean validateGPS() throws UIException {

        if(this.locationHelper.getLocationCaptureMode() == LocationCaptureMode.required){
            if(this.loc.getLatitude() == null || this.loc.getLongitude() == null){
                throw new UIException(this.activity.getString(R.string.location_could_not_be_grabbed));
            }
            return true;
        }
        else if(this.locationHelper.getLocationCaptureMode() == LocationCaptureMode.optional){

            if (this.loc.getLatitude() == null || this.loc.getLongitude() == null){

                // Fall back to the last known location, marked with an unknown accuracy
                android.location.Location lastKnownLocation = LocationUtil2.getLastKnownLocation(activity);
                // With no last known fix, loc stays empty and the method falls through to false.
                if(lastKnownLocation != null){
                    this.loc.setLatitude(lastKnownLocation.getLatitude());
                    this.loc.setLongitude(lastKnownLocation.getLongitude());
                    this.loc.setAltitude(lastKnownLocation.getAltitude());
                    this.loc.setLocationAccuracy(-1.0f);
                }

            }
            else{
                return true;
            }
        }

        return false;
   }
}

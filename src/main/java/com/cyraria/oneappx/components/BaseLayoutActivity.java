/*
 * Activity base that hands its layout, location state and GPS validation to a BaseLayoutHelper and
 * forwards each IBaseLayout call to it; subclasses supply the location capture context.
 */
package com.cyraria.oneappx.components;

import android.os.Bundle;
import android.view.ViewGroup;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.util.UIException;

public abstract class BaseLayoutActivity extends BaseActivity implements IBaseLayout {

    private BaseLayoutHelper baseLayoutHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is built before super.onCreate so that its lifecycle callback is registered
        // in time to receive this activity's onActivityCreated with the saved state. Because of
        // this order, getCaptureContext runs before the superclass setup.
        this.baseLayoutHelper = new BaseLayoutHelper(getApp(), this, getCaptureContext());
        super.onCreate(savedInstanceState);
    }

    protected abstract LocationHelper.LocationCaptureContext getCaptureContext();

    @Override
    public Location getLoc() {
        return this.baseLayoutHelper.getLoc();
    }

    @Override
    public void setLoc(Location loc) {
        this.baseLayoutHelper.setLoc(loc);
    }

    @Override
    public boolean validateGPS() throws UIException {
        return this.baseLayoutHelper.validateGPS();
    }

    @Override
    public ViewGroup getContentView() {
        return this.baseLayoutHelper.getContentView();
    }

}

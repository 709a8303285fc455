/*
 * IntentService base whose getApp casts the Application to RedRoseApp, so the running application
 * must be that class.
 */
package com.cyraria.oneapp.service;

import android.app.IntentService;

import com.cyraria.oneapp.RedRoseApp;

public abstract class BaseIntentService extends IntentService {
    public BaseIntentService(String name) {
        super(name);
    }

    public RedRoseApp getApp(){
        return (RedRoseApp) getApplication();
    }
}

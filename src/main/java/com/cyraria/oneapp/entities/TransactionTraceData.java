/*
 * Records where and from what device a transaction came: a location, a source description, the
 * device IP address and a device UID. createTraceData fills all four from the running app in one
 * call.
 */
package com.cyraria.oneapp.entities;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.Utils;

import java.io.Serializable;

public class TransactionTraceData implements Serializable {

    private Location location;
    private String transactionSource;
    private String ipAddress;
    private String sourceUid;

    public static TransactionTraceData createTraceData(RedRoseApp app) {
        TransactionTraceData traceData = new TransactionTraceData();

        android.location.Location deviceLocation = LocationUtil2.getLastKnownLocation(app);
        // When no last known location is available, the location stays null, while the other three
        // fields are still set.
        if (deviceLocation != null) {
            Location location = new Location();
            location.setLocationAccuracy(-1.0F);
            location.altitude = deviceLocation.getAltitude();
            location.latitude = deviceLocation.getLatitude();
            location.longitude = deviceLocation.getLongitude();

            traceData.setLocation(location);
        }
        traceData.setIpAddress(Utils.getIPAddress(true));
        traceData.setSourceUid(Utils.getDeviceUID(app));
        // Builds a string of the form "OneApp [ <version>] <model> <android version>", with a
        // space after the opening bracket and none before the closing one.
        traceData.setTransactionSource("OneApp [ " + app.getVersionText() + "] " + Utils
                .getDeviceModel() + " " + Utils.getAndroidVersion());

        return traceData;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getTransactionSource() {
        return transactionSource;
    }

    public void setTransactionSource(String transactionSource) {
        this.transactionSource = transactionSource;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSourceUid() {
        return sourceUid;
    }

    public void setSourceUid(String sourceUid) {
        this.sourceUid = sourceUid;
    }
}

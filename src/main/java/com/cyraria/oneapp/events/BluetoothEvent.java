/*
 * Bluetooth event whose int state is one of the STATE_ codes below. Extra values travel in a
 * string-keyed map, read back one key at a time or listed through a copy of the key set.
 */
package com.cyraria.oneapp.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothEvent extends BaseEvent
{
    public static final int STATE_BTSPP_CONNECTING = 10;
    public static final int STATE_BTSPP_CONNECTED = 11;
    public static final int STATE_BTSPP_BARCODE_READ = 12;
    public static final int STATE_BTSPP_CONNECTION_FAILED = 13;
    public static final int STATE_BT_READER_DEVICE_LIST = 20;

    public static final String PARAM_PAIRED_DEVICES_NAMES = "PAIRED_DEVICES_NAMES";
    public static final String PARAM_SOURCE_DATA = "SOURCE_DATA";

    private HashMap<String, Object> params = new HashMap<>();

    public BluetoothEvent(int status, String key, Object object) {
        super(status);

        setParams(key, object);
    }

    public BluetoothEvent(int status) {
        super(status);
    }

    /**
     * Storing under a key that is already present replaces its earlier value.
     */
    public void setParams(String key, Object object) {
        this.params.put(key,object);
    }

    public Object getParam(String key) {
        return this.params.get(key);
    }

    /**
     * Returns a new list, so changing it leaves the map untouched.
     */
    public List<String> getParamList() {
        return new ArrayList<>(this.params.keySet());
    }
}

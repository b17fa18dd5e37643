package com.lorbetia.android;

import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * A device found by the scan, with the service UUID to connect to. JS picks one by its device
 * name.
 */
public class BluetoothConnectionTarget {

    private final BluetoothDevice mBluetoothDevice;
    private final String mServiceUuid;

    public BluetoothConnectionTarget(BluetoothDevice bluetoothDevice, String serviceUuid) {
        mBluetoothDevice = bluetoothDevice;
        mServiceUuid = serviceUuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getServiceUuid() {
        return mServiceUuid;
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", mBluetoothDevice.getName());
        map.putString("serviceUuid", mServiceUuid);
        return map;
    }
}

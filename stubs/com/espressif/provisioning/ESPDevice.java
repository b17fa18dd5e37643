// Stand-in for the BLE provisioning library and for the device it talks to, neither of which can
// be had here: only what ProvisioningModule uses. The connection runs on Android's real GATT API;
// the device's answers are computed from the Wi-Fi networks that Android's WifiManager reports.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class ESPDevice {

    private final Context mContext;
    /** The device answers later, as it would over the air. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private boolean mConnected;

    ESPDevice(Context context) {
        mContext = context;
    }

    /**
     * This stub ignores serviceUuid and reports connected as soon as GATT connects; the library
     * uses that UUID to find the provisioning service on the device before it reports the
     * connection.
     */
    public void connectBLEDevice(BluetoothDevice device, String serviceUuid) {
        mGatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                EventBus.getDefault().post(new DeviceConnectionEvent(connected ? 1 : mConnected ? 3 : 2));
                mConnected = connected;
            }
        });
    }

    public void disconnectDevice() {
        mConnected = false;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    public void scanNetworks(WiFiScanListener listener) {
        mHandler.post(() -> {
            if (!mConnected) {
                listener.onWiFiScanFailed(new IllegalStateException("Device is not connected"));
                return;
            }
            ArrayList<WiFiAccessPoint> accessPoints = new ArrayList<>();
            for (ScanResult network : networksInRange()) {
                accessPoints.add(new WiFiAccessPoint(network.SSID, security(network), network.level));
            }
            listener.onWifiListReceived(accessPoints);
        });
    }

    public void provision(String ssid, String password, ProvisionListener listener) {
        mHandler.post(() -> {
            if (!mConnected) {
                listener.createSessionFailed(new IllegalStateException("Device is not connected"));
                return;
            }
            listener.wifiConfigSent();
            listener.wifiConfigApplied();
            ScanResult network = null;
            for (ScanResult candidate : networksInRange()) {
                if (candidate.SSID.equals(ssid)) {
                    network = candidate;
                }
            }
            if (network == null) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
            } else if (security(network) != 0 && password.length() < 8) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
            } else {
                listener.deviceProvisioningSuccess();
            }
        });
    }

    /**
     * The device answers on the endpoint with the bytes it received.
     */
    public void sendDataToCustomEndPoint(String path, byte[] data, ResponseListener listener) {
        mHandler.post(() -> {
            if (!mConnected) {
                listener.onFailure(new IllegalStateException("Device is not connected"));
                return;
            }
            listener.onSuccess(data.clone());
        });
    }

    private Iterable<ScanResult> networksInRange() {
        return ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getScanResults();
    }

    private static int security(ScanResult network) {
        String capabilities = network.capabilities;
        if (capabilities.contains("WPA2") || capabilities.contains("WPA3") || capabilities.contains("RSN")) {
            return 3;
        }
        if (capabilities.contains("WPA")) {
            return 2;
        }
        return capabilities.contains("WEP") ? 1 : 0;
    }
}

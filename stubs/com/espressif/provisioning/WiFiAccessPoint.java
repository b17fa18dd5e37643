// Stand-in for the BLE provisioning library, which no registry here serves: only what
// ProvisioningModule uses.
package com.espressif.provisioning;

/**
 * A network that the device sees. Security: 0 open, 1 WEP, 2 WPA, 3 WPA2 or later.
 */
public class WiFiAccessPoint {

    private final String mWifiName;
    private final int mSecurity;
    private final int mRssi;

    public WiFiAccessPoint(String wifiName, int security, int rssi) {
        mWifiName = wifiName;
        mSecurity = security;
        mRssi = rssi;
    }

    public String getWifiName() {
        return mWifiName;
    }

    public int getSecurity() {
        return mSecurity;
    }

    public int getRssi() {
        return mRssi;
    }
}

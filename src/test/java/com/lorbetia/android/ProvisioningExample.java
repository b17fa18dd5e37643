/*
 * Drives ProvisioningModule through a full session, from device scan to disconnect, with
 * Robolectric shadows playing the adapter, BLE scanner, GATT and Wi-Fi manager, and prints the
 * ordered host.log at the end. Its static helpers set up the module and the radio state, and
 * ProvisioningModuleTest reuses them. ESPDevice and ESPProvisionManager post their answers to the
 * main looper, which in Robolectric's default paused mode runs only when the test idles it. So
 * each device call is followed by idle(), and the device scan by passScanPeriod().
 */
package com.lorbetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.espressif.provisioning.ESPProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole flow as an app runs it, with the radio and the device played by Robolectric and
 * stubs/. Run it with: mvn -B test -Dtest=ProvisioningExample
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningExample {

    /**
     * The 16-bit UUID 0x00FF that advertise puts in the scan record, written out in the Bluetooth
     * base UUID form in which a parsed ScanRecord reports it.
     */
    static final String SERVICE_UUID = "000000ff-0000-1000-8000-00805f9b34fb";

    /** The module as React Native gets it, with Bluetooth on and the app's permissions granted. */
    static ProvisioningModule createModule(ReactHost host) {
        Application app = RuntimeEnvironment.getApplication();
        // Granting all three lets the module's permission checks pass; tests deny one again to
        // reach a rejection.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        // The package builds exactly one module, so the first entry is it.
        return (ProvisioningModule) new ProvisioningPackage().createNativeModules(host).get(0);
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A device in range, advertising SERVICE_UUID when withService is true. */
    static BluetoothDevice advertise(String name, String address, boolean withService) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // One "complete list of 16-bit service UUIDs" field holding 0x00FF, or none.
        byte[] record = withService ? new byte[]{3, 0x03, (byte) 0xFF, 0x00} : new byte[0];
        // The length byte 3 counts the type byte and the two UUID bytes, which are little-endian.
        // An empty record carries no service UUID, so that device is not listed as a target.
        shadowOf(adapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0));
        return device;
    }

    /** The Wi-Fi networks that Android reports in range. */
    static void networksInRange(String... ssidAndCapabilities) {
        List<android.net.wifi.ScanResult> networks = new ArrayList<>();
        // Arguments come as SSID, capabilities pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last i + 1.
        for (int i = 0; i < ssidAndCapabilities.length; i += 2) {
            android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
            network.SSID = ssidAndCapabilities[i];
            network.capabilities = ssidAndCapabilities[i + 1];
            // i steps by 2, so the first network gets -40 and the second -42, the rssi values the
            // Wi-Fi scan test expects.
            network.level = -40 - i;
            networks.add(network);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(networks);
    }

    static void passScanPeriod() {
        // Moves the main looper's clock past the scan period so the delayed scan completion runs
        // and BT_SCAN_COMPLETE is emitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ESPProvisionManager.SCAN_PERIOD_MS));
    }

    static void idle() {
        // Runs the work already due on the main looper, such as the device answers that ESPDevice
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void provisionADevice() {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());
        ProvisioningModule module = createModule(host);
        BluetoothDevice mill = advertise("Mill_A1B2", "11:22:33:44:55:66", true);
        // Advertises the service but lacks the Mill_ name, so the scan result leaves it out.
        advertise("Headphones", "66:55:44:33:22:11", true);

        module.startScanningForDevices(host.promise("startScanningForDevices"));
        passScanPeriod();
        module.connectToDevice("Mill_A1B2", host.promise("connectToDevice"));
        // The GATT callback exists only once connectToDevice has led to connectGatt, so the
        // connection can be simulated only after that call.
        shadowOf(mill).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        networksInRange("Home", "[WPA2-PSK-CCMP][ESS]", "Cafe", "[ESS]");
        module.startScanningForNetworks(host.promise("startScanningForNetworks"));
        idle();
        module.connectToNetwork("Home", "correct horse", host.promise("connectToNetwork"));
        idle();
        module.requestCustomProvisioningStatus("AQI=", host.promise("requestCustomProvisioningStatus"));
        idle();
        module.disconnectDevice(host.promise("disconnectDevice"));

        host.log.forEach(System.out::println);
    }
}

/*
 * Checks ProvisioningModule by the exact, ordered host.log of promise settlements and JS events
 * that each scenario produces. setUp gives every test a fresh host, a module with Bluetooth on and
 * the three permissions granted, and a started activity that is not the host's current one until
 * onHostResume. Tests then change adapter support or state, SDK level, location providers or
 * permissions. They answer the module's prompts through host.onActivityResult and the latest alert
 * dialog. The scan, connect and Wi-Fi helpers come from ProvisioningExample.
 */
package com.lorbetia.android;

import static com.lorbetia.android.ProvisioningExample.SERVICE_UUID;
import static com.lorbetia.android.ProvisioningExample.adapter;
import static com.lorbetia.android.ProvisioningExample.advertise;
import static com.lorbetia.android.ProvisioningExample.idle;
import static com.lorbetia.android.ProvisioningExample.networksInRange;
import static com.lorbetia.android.ProvisioningExample.passScanPeriod;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningModuleTest {

    /**
     * The connection target map for Mill_A1B2, as a JavaOnlyMap prints in the log.
     */
    private static final String TARGET = "{deviceName=Mill_A1B2, serviceUuid=" + SERVICE_UUID + "}";

    private ReactHost host;
    private ProvisioningModule module;
    private Activity activity;

    @Before
    public void setUp() {
        host = new ReactHost(RuntimeEnvironment.getApplication());
        module = ProvisioningExample.createModule(host);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void scan() {
        module.startScanningForDevices(host.promise("scan"));
    }

    /**
     * Leaves a connected Mill_A1B2 and clears the log, so assertions start after its scan resolve,
     * BT_SCAN_COMPLETE, connect resolve and DEVICE_CONNECTED.
     */
    private BluetoothDevice connectToScannedDevice() {
        BluetoothDevice mill = advertise("Mill_A1B2", "11:22:33:44:55:66", true);
        scan();
        passScanPeriod();
        module.connectToDevice("Mill_A1B2", host.promise("connect"));
        shadowOf(mill).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        host.log.clear();
        return mill;
    }

    private ShadowActivity.IntentForResult nextScreen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void belowAndroid12(boolean locationOn) {
        // SDK 30 is Android 11, which puts the module on its pre-Android 12 location checks.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        // With the network provider off, the GPS argument alone decides whether a location
        // provider is enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private void clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This also proves that the latest dialog is the location prompt before it is clicked.
        assertEquals("Location services need to be enabled", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets work posted by the click handler run before the test goes on.
        idle();
    }

    @Test
    public void packageCreatesTheModuleThatJsCalls() {
        List<NativeModule> modules = new ProvisioningPackage().createNativeModules(host);
        assertEquals(1, modules.size());
        assertEquals("ProvisioningModule", modules.get(0).getName());
        assertTrue(new ProvisioningPackage().createViewManagers(host).isEmpty());
    }

    @Test
    public void scanReportsMillDevicesThatAdvertiseAService() {
        advertise("Mill_A1B2", "11:22:33:44:55:66", true);
        advertise("Mill_NOUUID", "11:22:33:44:55:77", false);
        advertise("Headphones", "66:55:44:33:22:11", true);
        scan();
        // A second scan while one runs also resolves, yet the active scan count stays at one,
        // because the scan is restarted rather than added.
        scan();
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
        passScanPeriod();
        // Mill_NOUUID lacks the service and Headphones lacks the name, so one target is reported,
        // once, when the scan period ends.
        assertEquals(List.of("scan resolve {status=ok}", "scan resolve {status=ok}",
                "BT_SCAN_COMPLETE {connectionTargets=[" + TARGET + "]}"), host.log);
    }

    @Test
    public void scanWithoutAnAdapterRejects() {
        // Without Bluetooth support the scan rejects BT_NO_DEVICE at once and starts nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        scan();
        assertEquals(List.of("scan reject BT_NO_DEVICE"), host.log);
    }

    @Test
    public void scanFailureFromTheRadioIsAnEventAndAllowsANewScan() {
        scan();
        // Any error code from the scanner's callback ends that scan and is emitted as
        // BT_SCAN_FAILED with no body; the promise had already resolved.
        shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanFailed(2);
        scan();
        assertEquals(List.of("scan resolve {status=ok}", "BT_SCAN_FAILED", "scan resolve {status=ok}"), host.log);
        // The failed scan was stopped, so only the new one is active.
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void bluetoothPromptResumesTheScanForTheSamePromise() {
        shadowOf(adapter()).setEnabled(false);
        host.onHostResume(activity);
        // With Bluetooth off and an activity resumed, the scan asks the system to enable Bluetooth
        // and leaves its promise unsettled.
        scan();
        ShadowActivity.IntentForResult request = nextScreen();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(host.log.isEmpty());

        shadowOf(adapter()).setEnabled(true);
        host.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null);
        // A repeated result for the same request settles nothing more: the log holds one resolve.
        host.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null);
        passScanPeriod();
        // No device advertises in this test, so the resumed scan completes with an empty target
        // list.
        assertEquals(List.of("scan resolve {status=ok}", "BT_SCAN_COMPLETE {connectionTargets=[]}"), host.log);
    }

    @Test
    public void bluetoothPromptRefusals() {
        shadowOf(adapter()).setEnabled(false);
        // Before onHostResume there is no current activity to start the request from.
        scan();
        host.onHostResume(activity);
        scan();
        host.onActivityResult(activity, nextScreen().requestCode, Activity.RESULT_CANCELED, null);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the enable request fails to start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        scan();
        assertEquals(List.of("scan reject BT_ENABLE_MISSING_ACTIVITY", "scan reject BT_NOT_ENABLED",
                "scan reject BT_ENABLE_FAILED"), host.log);
    }

    @Test
    public void locationPromptBelowAndroid12ReRunsTheScanAfterSettings() {
        belowAndroid12(false);
        host.onHostResume(activity);
        scan();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = nextScreen();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());

        // Still off: the dialog comes back for the same promise.
        host.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Location is turned on before the second settings result, so the re-run scan passes and
        // resolves the original promise.
        belowAndroid12(true);
        host.onActivityResult(activity, nextScreen().requestCode, Activity.RESULT_CANCELED, null);
        // Neither the dialogs nor the settings screens settle the promise; only the final
        // successful scan does.
        assertEquals(List.of("scan resolve {status=ok}"), host.log);
    }

    @Test
    public void locationChecksBelowAndroid12ComeFirstAndRefuse() {
        belowAndroid12(false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location off, no adapter and no fine location permission, the permission rejection
        // wins, so the location checks run before the Bluetooth ones.
        scan();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Permission and adapter are back, but no activity is resumed, so the location prompt has
        // nothing to show on.
        scan();
        host.onHostResume(activity);
        scan();
        // The negative button rejects LOCATION_ENABLE_CANCELLED.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Back or a tap outside the dialog cancels it too.
        scan();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The positive button then tries to open location settings, which cannot start, giving
        // LOCATION_ENABLE_FAILED.
        scan();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("scan reject LOCATION_PERMISSION_MISSING", "scan reject LOCATION_ENABLE_MISSING_ACTIVITY",
                "scan reject LOCATION_ENABLE_CANCELLED", "scan reject LOCATION_ENABLE_CANCELLED",
                "scan reject LOCATION_ENABLE_FAILED"), host.log);
    }

    @Test
    public void stopEndsARunningScan() {
        scan();
        module.stopScanningForDevices(host.promise("stop"));
        // From Android 12 on, a scan runs without location permission, and it stops the same way.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scan();
        module.stopScanningForDevices(host.promise("stop"));
        // Both scans were stopped before their period ended, so passing it emits no
        // BT_SCAN_COMPLETE.
        passScanPeriod();
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(List.of("scan resolve {status=ok}", "stop resolve {status=ok}",
                "scan resolve {status=ok}", "stop resolve {status=ok}"), host.log);
    }

    @Test
    public void connectReportsTheConnectionAndItsLoss() {
        BluetoothDevice mill = advertise("Mill_A1B2", "11:22:33:44:55:66", true);
        scan();
        passScanPeriod();
        host.log.clear();
        // connect resolves as soon as the connection starts; the GATT outcome arrives later as an
        // event.
        module.connectToDevice("Mill_A1B2", host.promise("connect"));
        shadowOf(mill).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // A drop after a connection was made is DEVICE_DISCONNECTED.
        shadowOf(mill).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        module.connectToDevice("Mill_A1B2", host.promise("connect"));
        // A failure before any connection was made is DEVICE_CONNECTION_FAILED instead.
        shadowOf(mill).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("connect resolve {status=ok}", "DEVICE_CONNECTED", "DEVICE_DISCONNECTED",
                "connect resolve {status=ok}", "DEVICE_CONNECTION_FAILED"), host.log);
    }

    @Test
    public void connectToAnotherDeviceReportsTheNewConnection() {
        BluetoothDevice other = advertise("Mill_C3D4", "11:22:33:44:55:88", true);
        BluetoothDevice replaced = connectToScannedDevice();
        // No new scan is needed: Mill_C3D4 was advertised before the scan in
        // connectToScannedDevice, so it is already a target.
        module.connectToDevice("Mill_C3D4", host.promise("connect"));
        // The replaced device reports its disconnect only after the new connection has started.
        shadowOf(replaced).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The replaced device's disconnect adds no event; the one DEVICE_DISCONNECTED comes from
        // the new device.
        assertEquals(List.of("connect resolve {status=ok}", "DEVICE_CONNECTED", "DEVICE_DISCONNECTED"), host.log);
    }

    @Test
    public void connectToAnUnknownNameDisconnectsTheCurrentDeviceAndRejects() {
        connectToScannedDevice();
        // An unknown name rejects DEVICE_UNKNOWN and leaves the old device disconnected.
        module.connectToDevice("Mill_GONE", host.promise("connect"));
        module.startScanningForNetworks(host.promise("networks"));
        idle();
        // A device object still exists, so the network scan resolves and then fails with
        // ESPDevice's not-connected message. When no device was ever created, the call rejects
        // DEVICE_DISCONNECTED instead.
        assertEquals(List.of("connect reject DEVICE_UNKNOWN", "networks resolve {status=ok}",
                "WIFI_SCAN_FAILED {message=Device is not connected}"), host.log);
    }

    @Test
    public void disconnectTellsWhetherADeviceExisted() {
        module.disconnectDevice(host.promise("disconnect"));
        assertEquals(List.of("disconnect resolve false"), host.log);
        connectToScannedDevice();
        module.disconnectDevice(host.promise("disconnect"));
        // connectToScannedDevice clears the log, so this assertion sees only the second
        // disconnect.
        assertEquals(List.of("disconnect resolve true"), host.log);
    }

    @Test
    public void deviceCallsWithoutADeviceReject() {
        module.startScanningForNetworks(host.promise("networks"));
        module.connectToNetwork("Home", "correct horse", host.promise("provision"));
        module.requestCustomProvisioningStatus("AQI=", host.promise("status"));
        // Before any device is created all three reject at once, so no idle is needed.
        assertEquals(List.of("networks reject DEVICE_DISCONNECTED", "provision reject DEVICE_DISCONNECTED",
                "status reject DEVICE_DISCONNECTED"), host.log);
    }

    @Test
    public void deviceScansWifiNetworks() {
        connectToScannedDevice();
        networksInRange("Home", "[WPA2-PSK-CCMP][ESS]", "Old", "[WEP]");
        module.startScanningForNetworks(host.promise("networks"));
        idle();
        // WPA2 gives security 3 and WEP gives 1, the levels -40 and -42 come from networksInRange,
        // and the numbers are logged as doubles.
        assertEquals(List.of("networks resolve {status=ok}", "WIFI_SCAN_COMPLETE {accessPoints=["
                + "{security=3.0, rssi=-40.0, ssid=Home}, {security=1.0, rssi=-42.0, ssid=Old}]}"), host.log);
    }

    @Test
    public void provisioningSucceedsOnlyForANetworkInRangeWithAValidPassword() {
        connectToScannedDevice();
        networksInRange("Home", "[WPA2-PSK-CCMP][ESS]");
        module.connectToNetwork("Home", "correct horse", host.promise("provision"));
        module.connectToNetwork("Home", "short", host.promise("provision"));
        module.connectToNetwork("Away", "correct horse", host.promise("provision"));
        idle();
        // All three promises resolve at once, and each call's three events then follow in call
        // order when idle runs the posted answers. "short" has five characters, under the eight
        // that a secured network needs, and Away is not in range.
        assertEquals(List.of("provision resolve {status=ok}", "provision resolve {status=ok}", "provision resolve {status=ok}",
                "WIFI_CONFIG_SENT", "WIFI_CONFIG_APPLIED", "PROVISIONING_COMPLETE",
                "WIFI_CONFIG_SENT", "WIFI_CONFIG_APPLIED", "WIFI_AUTH_FAILED",
                "WIFI_CONFIG_SENT", "WIFI_CONFIG_APPLIED", "WIFI_NETWORK_NOT_FOUND"), host.log);
    }

    @Test
    public void customStatusRoundTripsBase64AndRejectsOtherText() {
        connectToScannedDevice();
        module.requestCustomProvisioningStatus("AQI=", host.promise("status"));
        module.requestCustomProvisioningStatus("not base64!", host.promise("status"));
        idle();
        // The malformed text rejects synchronously with java.util.Base64's message, which gives
        // the refused character, the space, in hex. The good request's event comes only after
        // idle.
        assertEquals(List.of("status resolve {status=ok}",
                "status reject java.lang.IllegalArgumentException: Illegal base64 character 20",
                "CUSTOM_PROVISIONING_STATUS_RECEIVED {status=AQI=}"), host.log);
    }
}

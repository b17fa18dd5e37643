/*
 * Bridges JavaScript calls to the Espressif provisioning library so the phone can find BLE devices
 * by name prefix, connect to one with security level 1, scan Wi-Fi networks through it, send Wi-Fi
 * credentials and query a custom endpoint. Most React methods resolve their promise once the work
 * has started, and the outcome arrives later as a named event sent through mJsEventEmitter.
 * Scanning first checks location (below Android 12) and then Bluetooth. If a system screen is
 * needed, its result comes back to the activity listener, which reruns the scan with the saved
 * promise. A scan fills the name-to-target map that connectToDevice reads. Connection events come
 * over EventBus while the module is registered, and a counter drops disconnects from replaced
 * devices.
 */
package com.lorbetia.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.WiFiAccessPoint;
import com.espressif.provisioning.listeners.BleScanListener;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import io.sentry.Hint;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProvisioningModule extends ReactContextBaseJavaModule {

    /**
     * Passed to the event emitter and to every LoggingPromise this class creates.
     */
    private static final String TAG = "MillProvisioningModule";
    /**
     * Given to searchBleEspDevices as the name prefix for the BLE search.
     */
    private static final String DEVICE_PREFIX = "Mill_";
    /**
     * Name of the device-side custom endpoint that requestCustomProvisioningStatus writes to.
     */
    private static final String CUSTOM_STATUS_ENDPOINT = "chewie-custom-data";

    /**
     * Request codes let onActivityResult tell the Bluetooth and location screens apart; results
     * with any other code are ignored.
     */
    private static final int ENABLE_BLUETOOTH_REQUEST = 351078;
    private static final int ENABLE_LOCATION_REQUEST = 678923;

    /**
     * Application context rather than the React context; used for system services and for getting
     * the provision manager.
     */
    private final Context mContext;
    /**
     * Carries every asynchronous outcome to JavaScript as a named event.
     */
    private final JSEventEmitter mJsEventEmitter;

    /**
     * Empty until the first scan starts, and replaced at the start of each scan. connectToDevice
     * reads it by name.
     */
    private HashMap<String, BluetoothConnectionTarget> mConnectionTargetsByDeviceName = new HashMap<>();
    /**
     * True from the start of a BLE search until scanCompleted, onFailure, scanStartFailed or
     * stopScanningForDevices clears it; while true, another start call resolves without starting a
     * second search.
     */
    private boolean mIsScanning = false;
    /**
     * Disconnect events still due from devices that connectToDevice replaced while listening.
     * onDeviceEvent skips them, as they do not concern the new connection.
     */
    private int mReplacedDeviceDisconnects = 0;

    /**
     * Holds the promise while a system screen is open; set just before launching and cleared in
     * onActivityResult. Null means nothing is pending, so stray results are ignored.
     */
    private LoggingPromise mEnableBluetoothPromise;
    private LoggingPromise mEnableLocationPromise;

    /**
     * The listener field is already set here, because instance field initialisers run right after
     * super(context); registering it routes system-screen results to this module.
     */
    ProvisioningModule(ReactApplicationContext context) {
        super(context);
        mContext = context.getApplicationContext();
        mJsEventEmitter = new JSEventEmitter(context, TAG);
        context.addActivityEventListener(mActivityEventListener);
    }

    /**
     * Builds the {status: "ok"} value that started or skipped operations resolve with.
     */
    private WritableMap statusOk() {
        WritableMap map = Arguments.createMap();
        map.putString("status", "ok");
        return map;
    }

    /**
     * Only fine location counts, so a user who granted coarse location alone is treated as missing
     * the permission.
     */
    private boolean hasLocationPermissions() {
        return ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if either provider is on; for example, network location on with GPS off still returns
     * true.
     */
    private boolean isLocationEnabled() {

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the system prompt to turn Bluetooth on; the promise stays open until onActivityResult
     * either restarts the scan with it or rejects it. With no foreground activity it rejects at
     * once.
     */
    public void requestEnableBluetooth(LoggingPromise promise) {

        Activity currentActivity = getCurrentActivity();

        if(currentActivity == null) {
            promise.reject(Events.BT_ENABLE_MISSING_ACTIVITY.name());
            return;
        }

        try {
            // Stored before anything in the try can throw, so the catch block can reject and clear
            // this same field.
            mEnableBluetoothPromise = promise;
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            currentActivity.startActivityForResult(enableBluetoothIntent, ENABLE_BLUETOOTH_REQUEST);
        } catch(Exception e) {
            Hint hint = new Hint();
            hint.set("requestEnableBluetoothFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            mEnableBluetoothPromise.reject(Events.BT_ENABLE_FAILED.name());
            mEnableBluetoothPromise = null;
        }
    }

    /**
     * Asks through a dialog before opening location settings. Only "Open settings" stores the
     * promise for onActivityResult; Cancel and dismissal reject it straight away, so it is settled
     * once in every path.
     */
    public void requestEnableLocation(LoggingPromise promise) {

        Activity currentActivity = getCurrentActivity();

        if(currentActivity == null) {
            promise.reject(Events.LOCATION_ENABLE_MISSING_ACTIVITY.name());
            return;
        }

        new AlertDialog.Builder(currentActivity)
                .setMessage("Location services need to be enabled")
                .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Stored only on this path, so a settings result that arrives later
                            // finds the promise it should settle.
                            mEnableLocationPromise = promise;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            currentActivity.startActivityForResult(intent, ENABLE_LOCATION_REQUEST);
                        } catch (Exception e) {
                            mEnableLocationPromise.reject(Events.LOCATION_ENABLE_FAILED.name());
                            mEnableLocationPromise = null;
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        promise.reject(Events.LOCATION_ENABLE_CANCELLED.name());
                    }
                })
                // Back or a tap outside the dialog cancels it like the Cancel button.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        promise.reject(Events.LOCATION_ENABLE_CANCELLED.name());
                    }
                })
                .show();
    }

    /**
     * Settles the promise saved by requestEnableBluetooth or requestEnableLocation once the user
     * returns from the system screen.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

            // Both the code and a pending promise must match, so a second delivery after the field
            // is cleared does nothing.
            if ((requestCode == ENABLE_BLUETOOTH_REQUEST) && mEnableBluetoothPromise != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // Rerunning the full scan with the same promise repeats every check; the scan
                    // then resolves that promise or rejects it.
                    startScanningForDevices(mEnableBluetoothPromise);
                } else {
                    mEnableBluetoothPromise.reject(Events.BT_NOT_ENABLED.name());
                }
                // Cleared after either branch so that no later result can settle the promise
                // again.
                mEnableBluetoothPromise = null;
            }

            if ((requestCode == ENABLE_LOCATION_REQUEST) && mEnableLocationPromise != null) {
                // The result code is not checked here; the rerun scan decides. If location is
                // still off, requestEnableLocation shows the dialog again for the same promise.
                startScanningForDevices(mEnableLocationPromise);
                mEnableLocationPromise = null;
            }
        }
    };

    /**
     * EventBus refuses a second registration of the same subscriber, hence the check.
     */
    private void startListeningForEventsIfNotListening() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void stopListeningForEventsIfListening() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            // The counter resets only on an actual unregister, since stale disconnects can no
            // longer reach this module afterwards.
            mReplacedDeviceDisconnects = 0;
        }
    }

    /**
     * React entry point. It wraps the promise so the overload below can also be re-entered from
     * onActivityResult with an already wrapped promise.
     */
    @ReactMethod
    public void startScanningForDevices(Promise promise) {
        startScanningForDevices(new LoggingPromise(promise, TAG));
    }

    /**
     * Checks run in order: an active scan, then location (below Android 12 only), then Bluetooth
     * hardware, then Bluetooth on. A check that opens a system screen returns without settling the
     * promise, and that screen's handler settles it later.
     */
    public void startScanningForDevices(LoggingPromise promise) {
        try {
            if(mIsScanning) {
                promise.resolve(statusOk());
                return;
            }

            // Build.VERSION_CODES.S is API 31, so on Android 12 and later both location checks are
            // skipped.
            if (isBeforeAndroid12()){
                if(!hasLocationPermissions()) {
                    promise.reject(Events.LOCATION_PERMISSION_MISSING.name());
                    return;
                }

                if(!isLocationEnabled()) {
                    requestEnableLocation(promise);
                    return;
                }
            }

            BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // A null adapter means the phone has no Bluetooth hardware, so no prompt can help.
            if(bluetoothAdapter == null) {
                promise.reject(Events.BT_NO_DEVICE.name());
                return;
            }

            if(!bluetoothAdapter.isEnabled()) {
                requestEnableBluetooth(promise);
                return;
            }

            // Set before the search starts so that overlapping calls return early; each terminal
            // callback below clears it.
            mIsScanning = true;
            // A new map drops the targets from the previous scan, so connectToDevice only finds
            // devices seen by this scan so far.
            mConnectionTargetsByDeviceName = new HashMap<>();

            ESPProvisionManager.getInstance(mContext).searchBleEspDevices(DEVICE_PREFIX, new BleScanListener() {
                @Override
                public void scanStartFailed() {
                    Sentry.captureMessage("searchBleEspDevicesScanStartFailed");
                    mIsScanning = false;
                    mJsEventEmitter.sendEvent(Events.BT_START_SCAN_FAILED.name());
                }

                @Override
                public void onPeripheralFound(BluetoothDevice device, ScanResult scanResult) {
                    // Keeps only the first advertised service UUID and skips devices that
                    // advertise none; that UUID is used later as the BLE service to connect to.
                    List<ParcelUuid> uuids = Objects.requireNonNull(scanResult.getScanRecord()).getServiceUuids();
                    if (uuids == null || uuids.size() == 0) return;

                    String uuid = uuids.get(0).toString();
                    BluetoothConnectionTarget connectionTarget = new BluetoothConnectionTarget(device, uuid);

                    String deviceName = device.getName();

                    // Keyed by name, so a name seen twice keeps the latest device. Unnamed devices
                    // are skipped because connectToDevice can only look targets up by name.
                    if (deviceName != null) {
                        mConnectionTargetsByDeviceName.put(deviceName, connectionTarget);
                    }
                }

                @Override
                public void scanCompleted() {
                    // Reports every collected target in one BT_SCAN_COMPLETE event; the HashMap
                    // gives no defined order.
                    mIsScanning = false;
                    WritableArray connectionTargetArray = Arguments.createArray();
                    mConnectionTargetsByDeviceName.values()
                            .forEach(ct -> connectionTargetArray.pushMap(ct.toWritableMap()));

                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putArray("connectionTargets", connectionTargetArray);
                    mJsEventEmitter.sendEvent(Events.BT_SCAN_COMPLETE.name(), resultMap);
                }

                @Override
                public void onFailure(Exception e) {
                    mIsScanning = false;
                    Hint hint = new Hint();
                    hint.set("searchBleEspDevicesOnFailure", hint.getViewHierarchy());
                    Sentry.captureException(e, hint);
                    e.printStackTrace();
                    mJsEventEmitter.sendEvent(Events.BT_SCAN_FAILED.name());
                }
            });

            // Resolves once the search is requested; success or failure is reported only through
            // the listener's events.
            promise.resolve(statusOk());
        } catch (Exception e) {
            Hint hint = new Hint();
            hint.set("startScanningForDevicesFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * Resolves ok whether or not a scan was running, so JavaScript can call this at any time.
     */
    @ReactMethod
    public void stopScanningForDevices(Promise promise) {

        LoggingPromise lPromise = new LoggingPromise(promise, TAG);

        try {
            if(!mIsScanning) {
                lPromise.resolve(statusOk());
                return;
            }

            // Cleared before stopping, so the flag is already false even when the stop below is
            // skipped or throws.
            mIsScanning = false;

            // As when starting, location permission is needed only below Android 12.
            if(isBeforeAndroid12() && !hasLocationPermissions()) {
                lPromise.resolve(statusOk());
                return;
            }

            ESPProvisionManager.getInstance(mContext).stopBleScan();
            lPromise.resolve(statusOk());
        } catch (Exception e) {
            Hint hint = new Hint();
            hint.set("stopScanningForDevicesFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            lPromise.reject(e);
        }
    }

    /**
     * Drops any current device first, then finds the target saved by the last scan and starts a
     * BLE connection with security level 1. Resolving means only that connecting began. The result
     * comes later as DEVICE_CONNECTED or DEVICE_CONNECTION_FAILED through onDeviceEvent.
     */
    @ReactMethod
    public void connectToDevice(String deviceName, Promise promise) {

        LoggingPromise lPromise = new LoggingPromise(promise, TAG);

        try {
            ESPProvisionManager provisionManager = ESPProvisionManager.getInstance(mContext);

            if(provisionManager.getEspDevice() != null) {
                provisionManager.getEspDevice().disconnectDevice();
            }

            BluetoothConnectionTarget connectionTarget = mConnectionTargetsByDeviceName.get(deviceName);

            if(connectionTarget == null) {
                lPromise.reject(Events.DEVICE_UNKNOWN.name());
                return;
            }

            // Still listening means a device disconnected above will report that later.
            if (EventBus.getDefault().isRegistered(this)) {
                // Example: connected to A and still registered, connecting to B raises the count
                // to 1; A's disconnect event is then swallowed and the count drops to 0, so B's
                // events pass through.
                mReplacedDeviceDisconnects++;
            }

            // Registered before connecting so the connect event cannot arrive before this module
            // listens.
            startListeningForEventsIfNotListening();

            provisionManager
                    .createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1)
                    .connectBLEDevice(connectionTarget.getBluetoothDevice(), connectionTarget.getServiceUuid());

            lPromise.resolve(statusOk());
        } catch (Exception e) {
            // Unregistering on failure also resets the counter, so the next attempt starts clean.
            stopListeningForEventsIfListening();
            Hint hint = new Hint();
            hint.set("connectToDeviceFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            lPromise.reject(e);
        }
    }

    /**
     * Resolves true if a device was present and has been told to disconnect, false if there was
     * none.
     */
    @ReactMethod
    public void disconnectDevice(Promise promise) {

        try {
            ESPProvisionManager provisionManager = ESPProvisionManager.getInstance(mContext);

            if(provisionManager.getEspDevice() != null) {
                // Listening stops before the disconnect, so the disconnect this call causes is not
                // sent on as an event.
                stopListeningForEventsIfListening();
                provisionManager.getEspDevice().disconnectDevice();
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }

        } catch (Exception e) {
            Hint hint = new Hint();
            hint.set("disconnectDeviceFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * Type 1 becomes DEVICE_CONNECTED. Types 2 and 3 become DEVICE_CONNECTION_FAILED and
     * DEVICE_DISCONNECTED and end listening. Other types are ignored.
     */
    @Subscribe
    public void onDeviceEvent(DeviceConnectionEvent event) {
        // Any event other than type 1 is consumed while stale disconnects are owed, but connect
        // events are never dropped.
        if (event.getEventType() != 1 && mReplacedDeviceDisconnects > 0) {
            mReplacedDeviceDisconnects--;
            return;
        }
        switch (event.getEventType()) {
            case 1:
                mJsEventEmitter.sendEvent(Events.DEVICE_CONNECTED.name());
                break;
            case 2:
                mJsEventEmitter.sendEvent(Events.DEVICE_CONNECTION_FAILED.name());
                // Unregistering here also resets the stale-disconnect count.
                stopListeningForEventsIfListening();
                break;
            case 3:
                mJsEventEmitter.sendEvent(Events.DEVICE_DISCONNECTED.name());
                stopListeningForEventsIfListening();
                break;
            default:
                break;
        }
    }

    /**
     * Needs a device from connectToDevice and rejects with DEVICE_DISCONNECTED if there is none.
     * The networks found arrive as WIFI_SCAN_COMPLETE, an accessPoints array of ssid, security and
     * rssi entries.
     */
    @ReactMethod
    public void startScanningForNetworks(Promise promise) {

        LoggingPromise lPromise = new LoggingPromise(promise, TAG);

        try {
            ESPProvisionManager provisionManager = ESPProvisionManager.getInstance(mContext);
            ESPDevice device = provisionManager.getEspDevice();

            if (device == null) {
                lPromise.reject(Events.DEVICE_DISCONNECTED.name());
                return;
            }

            device.scanNetworks(new WiFiScanListener() {
                @Override
                public void onWifiListReceived(ArrayList<WiFiAccessPoint> list) {
                    WritableArray apArray = Arguments.createArray();

                    list.forEach(accessPoint -> {
                        WritableMap ap = Arguments.createMap();
                        ap.putString("ssid", accessPoint.getWifiName());
                        ap.putInt("security", accessPoint.getSecurity());
                        ap.putInt("rssi", accessPoint.getRssi());
                        apArray.pushMap(ap);
                    });

                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putArray("accessPoints", apArray);
                    mJsEventEmitter.sendEvent(Events.WIFI_SCAN_COMPLETE.name(), resultMap);
                }

                @Override
                public void onWiFiScanFailed(Exception e) {
                    Hint hint = new Hint();
                    hint.set("onWifiScanFailed", hint.getViewHierarchy());
                    Sentry.captureException(e, hint);
                    mJsEventEmitter.sendEvent(Events.WIFI_SCAN_FAILED.name(), e);
                }
            });

            lPromise.resolve(statusOk());
        } catch (Exception e) {
            Hint hint = new Hint();
            hint.set("startScanningForNetworksFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            lPromise.reject(e);
        }
    }

    /**
     * Sends the credentials to the current device. Each stage the library reports is turned into
     * its own event; every stage that carries an exception also goes to Sentry and passes that
     * exception to the emitter.
     */
    @ReactMethod
    public void connectToNetwork(String ssid, String password, Promise promise) {

        LoggingPromise lPromise = new LoggingPromise(promise, TAG);

        try {
            ESPProvisionManager provisionManager = ESPProvisionManager.getInstance(mContext);
            ESPDevice device = provisionManager.getEspDevice();

            if (device == null) {
                lPromise.reject(Events.DEVICE_DISCONNECTED.name());
                return;
            }

            device.provision(ssid, password, new ProvisionListener() {

                @Override
                public void createSessionFailed(Exception e) {
                    Hint hint = new Hint();
                    hint.set("createSessionFailed", hint.getViewHierarchy());
                    Sentry.captureException(e, hint);
                    mJsEventEmitter.sendEvent(Events.CREATE_PROVISIONING_SESSION_FAILED.name(), e);
                }

                @Override
                public void wifiConfigSent() {
                    mJsEventEmitter.sendEvent(Events.WIFI_CONFIG_SENT.name());
                }

                @Override
                public void wifiConfigFailed(Exception e) {
                    Hint hint = new Hint();
                    hint.set("wifiConfigFailed", hint.getViewHierarchy());
                    Sentry.captureException(e, hint);
                    mJsEventEmitter.sendEvent(Events.WIFI_CONFIG_FAILED.name(), e);
                }

                @Override
                public void wifiConfigApplied() {
                    mJsEventEmitter.sendEvent(Events.WIFI_CONFIG_APPLIED.name());
                }

                @Override
                public void wifiConfigApplyFailed(Exception e) {
                    Hint hint = new Hint();
                    hint.set("wifiConfigApplyFailed", hint.getViewHierarchy());
                    Sentry.captureException(e, hint);
                    mJsEventEmitter.sendEvent(Events.WIFI_CONFIG_APPLY_FAILED.name(), e);
                }

                @Override
                public void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason failureReason) {

                    // Maps the reasons the device reports to events; any reason not listed is
                    // dropped without an event.
                    switch (failureReason) {
                        case AUTH_FAILED:
                            mJsEventEmitter.sendEvent(Events.WIFI_AUTH_FAILED.name());
                            break;
                        case NETWORK_NOT_FOUND:
                            mJsEventEmitter.sendEvent(Events.WIFI_NETWORK_NOT_FOUND.name());
                            break;
                        case DEVICE_DISCONNECTED:
                            mJsEventEmitter.sendEvent(Events.DEVICE_DISCONNECTED.name());
                            break;
                        case UNKNOWN:
                            mJsEventEmitter.sendEvent(Events.PROVISIONING_UNKNOWN_ERROR.name());
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void deviceProvisioningSuccess() {
                    mJsEventEmitter.sendEvent(Events.PROVISIONING_COMPLETE.name());
                }

                @Override
                public void onProvisioningFailed(Exception e) {
                    Hint hint = new Hint();
                    hint.set("onProvisioningFailed", hint.getViewHierarchy());
                    Sentry.captureException(e, hint);
                    mJsEventEmitter.sendEvent(Events.PROVISIONING_FAILED.name(), e);
                }
            });

            lPromise.resolve(statusOk());
        } catch (Exception e) {
            Hint hint = new Hint();
            hint.set("connectToNetworkFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            lPromise.reject(e);
        }
    }

    /**
     * The message must be Base64 text. It is decoded to raw bytes, for example "AQI=" to bytes 1
     * and 2. Invalid Base64 or a null message throws inside the try and rejects the promise. The
     * reply is sent as CUSTOM_PROVISIONING_STATUS_RECEIVED.
     */
    @ReactMethod
    public void requestCustomProvisioningStatus(String message, Promise promise) {

        LoggingPromise lPromise = new LoggingPromise(promise, TAG);

        try {
            ESPProvisionManager provisionManager = ESPProvisionManager.getInstance(mContext);
            ESPDevice device = provisionManager.getEspDevice();

            if (device == null) {
                lPromise.reject(Events.DEVICE_DISCONNECTED.name());
                return;
            }

            byte[] data = Base64.getDecoder().decode(message.getBytes());

            device.sendDataToCustomEndPoint(CUSTOM_STATUS_ENDPOINT, data, new ResponseListener() {

                @Override
                public void onSuccess(byte[] returnData) {
                    // The reply is Base64-encoded again, so JavaScript gets text; that output is
                    // ASCII, so the default charset in new String does not change it.
                    byte[] encoded = Base64.getEncoder().encode(returnData);
                    WritableMap map = Arguments.createMap();
                    map.putString("status", new String(encoded));
                    mJsEventEmitter.sendEvent(Events.CUSTOM_PROVISIONING_STATUS_RECEIVED.name(), map);
                }

                @Override
                public void onFailure(Exception e) {
                    Hint hint = new Hint();
                    hint.set("sendDataToCustomEndpointOnFailure", hint.getViewHierarchy());
                    e.printStackTrace();
                    Sentry.captureException(e, hint);
                    mJsEventEmitter.sendEvent(Events.CUSTOM_PROVISIONING_STATUS_FAILED.name(), e);
                }
            });

            lPromise.resolve(statusOk());
        } catch (Exception e) {
            Hint hint = new Hint();
            hint.set("requestCustomProvisioningStatusFailed", hint.getViewHierarchy());
            Sentry.captureException(e, hint);
            e.printStackTrace();
            lPromise.reject(e);
        }
    }

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    @Override
    public String getName() {
        return "ProvisioningModule";
    }

    private boolean isBeforeAndroid12() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    /**
     * Constants reach JavaScript through name(), either as event names or as rejection codes, so
     * renaming one changes the string JavaScript has to match.
     */
    private enum Events {

        // -- BT events --
        BT_SCAN_COMPLETE,
        BT_SCAN_FAILED,
        BT_START_SCAN_FAILED,
        BT_NO_DEVICE,
        /**
         * Rejection code used when the user declines the Bluetooth prompt.
         */
        BT_NOT_ENABLED,

        BT_ENABLE_MISSING_ACTIVITY,
        BT_ENABLE_FAILED,

        // -- location events --
        LOCATION_PERMISSION_MISSING,

        LOCATION_ENABLE_MISSING_ACTIVITY,
        LOCATION_ENABLE_FAILED,
        /**
         * Used as the rejection code for both the Cancel button and dismissing the dialog.
         */
        LOCATION_ENABLE_CANCELLED,

        // -- device connection events --
        DEVICE_CONNECTED,
        DEVICE_CONNECTION_FAILED,
        /**
         * Also the rejection code when a Wi-Fi or custom-status call finds no current device.
         */
        DEVICE_DISCONNECTED,

        // -- wifi scan events --
        WIFI_SCAN_COMPLETE,
        WIFI_SCAN_FAILED,
        WIFI_NETWORK_NOT_FOUND,

        // -- provisioning events --
        CREATE_PROVISIONING_SESSION_FAILED,
        WIFI_CONFIG_SENT,
        WIFI_CONFIG_FAILED,
        WIFI_CONFIG_APPLIED,
        WIFI_CONFIG_APPLY_FAILED,
        PROVISIONING_COMPLETE,
        PROVISIONING_FAILED,
        WIFI_AUTH_FAILED,
        PROVISIONING_UNKNOWN_ERROR,
        /**
         * Rejection code from connectToDevice when the name is not among the targets of the latest
         * scan.
         */
        DEVICE_UNKNOWN,

        CUSTOM_PROVISIONING_STATUS_FAILED,
        /**
         * Carries the device's reply as Base64 text under "status".
         */
        CUSTOM_PROVISIONING_STATUS_RECEIVED,

    }
}

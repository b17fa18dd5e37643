// Stand-in for the BLE provisioning library, which no registry here serves: only what
// ProvisioningModule uses. The scan runs on Android's real BLE scanner.
package com.espressif.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.BleScanListener;

import java.util.Collections;

public class ESPProvisionManager {

    /** How long a scan runs before scanCompleted. */
    public static final long SCAN_PERIOD_MS = 10000;

    private static ESPProvisionManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ESPDevice mEspDevice;
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;
    private Runnable mScanCompletion;

    private ESPProvisionManager(Context context) {
        mContext = context;
    }

    /**
     * One manager for the application.
     */
    public static synchronized ESPProvisionManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new ESPProvisionManager(application);
        }
        return sInstance;
    }

    /**
     * Both arguments are ignored in this stub, which gives every call a new ESPDevice on the
     * stored application context and makes it the one getEspDevice returns; the library instead
     * builds the device for the transport and security type it is given.
     */
    public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        mEspDevice = new ESPDevice(mContext);
        return mEspDevice;
    }

    public ESPDevice getEspDevice() {
        return mEspDevice;
    }

    /**
     * Reports each device whose name starts with the prefix, then scanCompleted after
     * SCAN_PERIOD_MS on the main looper.
     */
    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.scanStartFailed();
            return;
        }
        stopBleScan();
        mScanner = scanner;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                if (name != null && name.startsWith(prefix)) {
                    listener.onPeripheralFound(result.getDevice(), result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopBleScan();
                listener.onFailure(new RuntimeException("BLE scan failed with error code " + errorCode));
            }
        };
        mScanCompletion = () -> {
            stopBleScan();
            listener.scanCompleted();
        };
        // One empty filter matches every device.
        mScanner.startScan(Collections.singletonList(new ScanFilter.Builder().build()),
                new ScanSettings.Builder().build(), mScanCallback);
        mHandler.postDelayed(mScanCompletion, SCAN_PERIOD_MS);
    }

    public void stopBleScan() {
        if (mScanCallback != null) {
            mScanner.stopScan(mScanCallback);
            mScanCallback = null;
        }
        mHandler.removeCallbacks(mScanCompletion);
    }
}

// Replacement for Espressif's ESP provisioning library: scans for BLE devices through Android's
// BluetoothLeScanner for a fixed period, reporting each result, then the scan's end.
package com.espressif.provisioning.device_scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.BleScanListener;

public class BleScanner {
    private static final long SCAN_PERIOD_MS = 5000;

    private final Context context;
    private final BleScanListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            listener.onPeripheralFound(result.getDevice(), result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            listener.onFailure(new RuntimeException("BLE scan failed with error " + errorCode));
        }
    };

    public BleScanner(Context context, BleScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startScan() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.scanStartFailed();
            return;
        }
        scanner.startScan(callback);
        handler.postDelayed(() -> {
            scanner.stopScan(callback);
            listener.scanCompleted();
        }, SCAN_PERIOD_MS);
    }
}

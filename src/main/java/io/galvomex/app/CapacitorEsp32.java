/*
 * Provisions ESP devices over BLE for the web layer: it scans for advertising devices, connects to
 * one chosen by name, asks it to scan Wi-Fi networks, and sends it Wi-Fi credentials. Each plugin
 * method resolves its call at once, and the real outcomes arrive later as listener events named
 * scanResults, deviceConnectionState, wifiScanResults and deviceWifiConnectionState. The scan map
 * filled by the BLE listener feeds connect, and the ESPDevice that connect creates is needed by
 * both Wi-Fi methods. The connected flag becomes true only through an EventBus connection event,
 * so disconnect depends on that event having arrived.
 */
package io.galvomex.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.WiFiAccessPoint;
import com.espressif.provisioning.device_scanner.BleScanner;
import com.espressif.provisioning.listeners.BleScanListener;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.WiFiScanListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "CapacitorEsp32",
        permissions = {
                @Permission(strings = { Manifest.permission.BLUETOOTH_SCAN }, alias = "BLUETOOTH_SCAN" ),
                @Permission(strings = { Manifest.permission.BLUETOOTH_CONNECT }, alias = "BLUETOOTH_CONNECT" )
        }
)
public class CapacitorEsp32 extends Plugin {

    private static final String TAG = CapacitorEsp32.class.getSimpleName();

    private BluetoothAdapter bleAdapter;
    // Set true only by a connected event and false by a disconnected or failed event or by
    // disconnect; disconnect reads it to decide whether to tear down the link.
    private boolean connected = false;
    // Null until connect runs, and the Wi-Fi methods reject while it is null; each connect
    // replaces it with a new object.
    private ESPDevice espDevice;

    // Request code for the Bluetooth permission prompt; handleRequestPermissionsResult resolves
    // the saved call only when this code comes back.
    static final int REQUEST_BLUETOOTH_SCAN = 12345;

    private boolean setup = false;

    // Creates the scan map and scanner and registers for EventBus events; the setup flag stops a
    // repeated load from registering this object a second time.
    public void load() {
        if (!setup) {
            espScanResult = new HashMap<>();

            // bleScanListener is a field initializer, so it already exists when the scanner is
            // built here.
            bleScanner = new BleScanner(getContext(), bleScanListener);
            EventBus.getDefault().register(this);
        }
        setup = true;
    }

    @Override
    protected void handleOnDestroy() {
        // Pairs with the registration in load so EventBus no longer delivers events to this
        // plugin.
        EventBus.getDefault().unregister(this);
    }

    // Runs on the main thread and maps the three connection event types to deviceConnectionState
    // payloads while keeping the connected flag in step; any other event type sends nothing.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceConnectionEvent event) {

        Log.d(TAG, "ON Device Prov Event RECEIVED : " + event.getEventType());
        JSObject ret = new JSObject();

        switch (event.getEventType()) {

            case ESPConstants.EVENT_DEVICE_CONNECTED:
                Log.e(TAG, "Device Connected Event Received");
                ret.put("event", "connected");
                connected = true;

                notifyListeners("deviceConnectionState", ret);
                break;

            case ESPConstants.EVENT_DEVICE_DISCONNECTED:
                Log.e(TAG, "Device Disconnected Event Received");
                ret.put("event", "disconnected");
                connected = false;

                notifyListeners("deviceConnectionState", ret);
                break;


            case ESPConstants.EVENT_DEVICE_CONNECTION_FAILED:
                Log.e(TAG, "Device connection failed Event Received");
                ret.put("event", "connectionFailed");
                connected = false;

                notifyListeners("deviceConnectionState", ret);
                break;
        }
    }

    // When permissions are already held it resolves with result true at once; otherwise the saved
    // call is settled later in handleRequestPermissionsResult.
    @PluginMethod()
    public void setup(PluginCall call) {
        // Request permission
        if (!hasRequiredPermissions()) {
            saveCall(call);
            pluginRequestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, REQUEST_BLUETOOTH_SCAN);
        }
        else {
            JSObject ret = new JSObject();
            ret.put("result", true);
            call.resolve(ret);
        }
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }

        // A single denied entry rejects the saved call, even if the other permission was granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.reject("User denied permission");
                return;
            }
        }


        // Resolving the call depending on the request code
        if(requestCode == REQUEST_BLUETOOTH_SCAN) {
            JSObject ret = new JSObject();
            ret.put("result", true);
            savedCall.resolve(ret);
        }
    }

    // Clearing first means connect can only match devices from the latest scan. The call resolves
    // before any device is found, and the list arrives through scanResults when scanCompleted
    // fires.
    @PluginMethod()
    public void scan(PluginCall call) {
        espScanResult.clear();
        bleScanner.startScan();

        JSObject ret = new JSObject();
        ret.put("result", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void connect(PluginCall call) {
        // deviceKey is passed unchanged to connectBLEDevice; the second element of the scanned
        // pair is not used here.
        String serviceKey = call.getString("deviceKey");
        String deviceName = call.getString("name");

        // The name must match a key from the last scan; an unknown name is rejected.
        Pair<BluetoothDevice, String> scanned = espScanResult.get(deviceName);
        if (scanned == null) {
            call.reject("Device not found");
            return;
        }
        // Uses BLE transport with security type 1, and replaces any device object from an earlier
        // connect.
        espDevice = new ESPDevice(getContext(), ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1);
        espDevice.connectBLEDevice(scanned.first, serviceKey);

        JSObject ret = new JSObject();
        // connected true here only means the attempt was started; success or failure comes through
        // deviceConnectionState.
        ret.put("connected", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void disconnect(PluginCall call) {
        // If no connected event was received, nothing is torn down and the call still resolves
        // with result true.
        if (connected) {
            espDevice.disconnectDevice();
            connected = false;
        }

        JSObject ret = new JSObject();
        ret.put("result", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void wifi_scan(PluginCall call) {

        // Needs connect to have run first, or the call is rejected. The result is sent through
        // "wifiScanResults", and a failed scan only logs, so JS gets no event.
        if (espDevice == null) {
            call.reject("No device connected");
            return;
        }
        espDevice.scanNetworks(new WiFiScanListener() {
            @Override
            public void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList) {
                Log.e(TAG, "onWifiListReceived");

                JSONArray result = new JSONArray();

                // Each access point becomes an object with ssid, rssi and security, in the order
                // the device reported them.
                for (WiFiAccessPoint info : wifiList) {
                    JSObject newNetwork = new JSObject();
                    newNetwork.put("ssid", info.getWifiName());
                    newNetwork.put("rssi", info.getRssi());
                    newNetwork.put("security", info.getSecurity());

                    result.put(newNetwork);
                }

                JSObject ret = new JSObject();
                ret.put("result", result);

                notifyListeners("wifiScanResults", ret);
            }

            @Override
            public void onWiFiScanFailed(Exception e) {
                Log.e(TAG, "onWiFiScanFailed");
                e.printStackTrace();
            }
        });

        JSObject ret = new JSObject();
        ret.put("result", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void wifi_connect(PluginCall call) {
        String ssid = call.getString("ssid");
        String password = call.getString("password");

        if (espDevice == null) {
            call.reject("No device connected");
            return;
        }
        espDevice.provision(ssid, password, new ProvisionListener() {
            // One payload object serves every callback of this provisioning run; each callback
            // overwrites its event key before notifying.
            JSObject ret = new JSObject();

            @Override
            public void createSessionFailed(Exception e) {
                Log.e(TAG, "createSessionFailed");
                ret.put("event", "createSessionFailed");
                notifyListeners("deviceWifiConnectionState", ret);
            }

            @Override
            public void wifiConfigSent() {
                Log.e(TAG, "wifiConfigSent");
                ret.put("event", "wifiConfigSent");
                notifyListeners("deviceWifiConnectionState", ret);
            }

            @Override
            public void wifiConfigFailed(Exception e) {
                Log.e(TAG, "wifiConfigFailed");
                ret.put("event", "wifiConfigFailed");
                notifyListeners("deviceWifiConnectionState", ret);
            }

            @Override
            public void wifiConfigApplied() {
                Log.e(TAG, "wifiConfigApplied");
                ret.put("event", "wifiConfigApplied");
                notifyListeners("deviceWifiConnectionState", ret);
            }

            @Override
            public void wifiConfigApplyFailed(Exception e) {
                Log.e(TAG, "wifiConfigApplyFailed");
                ret.put("event", "wifiConfigApplyFailed");
                notifyListeners("deviceWifiConnectionState", ret);
            }

            @Override
            public void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason failureReason) {
                Log.e(TAG, "provisioningFailedFromDevice");
                // The four listed failure reasons map to distinct event names; a reason outside
                // these cases sends no event.
                switch (failureReason) {
                    case AUTH_FAILED:
                        Log.e(TAG, "auth failed");
                        ret.put("event", "provisioningFailedAuth");
                        notifyListeners("deviceWifiConnectionState", ret);
                        break;

                    case NETWORK_NOT_FOUND:
                        Log.e(TAG, "network not found");
                        ret.put("event", "provisioningFailedNetworkNotFound");
                        notifyListeners("deviceWifiConnectionState", ret);
                        break;

                    case DEVICE_DISCONNECTED:
                        Log.e(TAG, "device disconnected");
                        ret.put("event", "provisioningFailedDeviceDisconnected");
                        notifyListeners("deviceWifiConnectionState", ret);
                        break;

                    case UNKNOWN:
                        Log.e(TAG, "unknown error");
                        ret.put("event", "provisioningFailedUnknown");
                        notifyListeners("deviceWifiConnectionState", ret);
                        break;
                }
            }

            @Override
            public void deviceProvisioningSuccess() {
                Log.e(TAG, "deviceProvisioningSuccessful");
                ret.put("event", "provisioningSuccess");
                notifyListeners("deviceWifiConnectionState", ret);
            }

            @Override
            public void onProvisioningFailed(Exception e) {
                Log.e(TAG, "onProvisioningFailed");
                ret.put("event", "provisioningFailed");
                notifyListeners("deviceWifiConnectionState", ret);
            }
        });

        JSObject ret = new JSObject();
        ret.put("result", true);
        call.resolve(ret);
    }

    private BleScanner bleScanner;
    // Keyed by advertised device name and holding the device with its first service UUID; a later
    // device with the same name replaces the earlier entry.
    private HashMap<String, Pair<BluetoothDevice, String>> espScanResult;

    private BleScanListener bleScanListener = new BleScanListener() {

        @Override
        public void scanStartFailed() {
            // A failed scan start is only logged, so JS receives no scanResults event.
            Log.d(TAG, "scanStartFailed");
        }

        @Override
        public void onPeripheralFound(BluetoothDevice device, ScanResult scanResult) {

            // Stays empty when the advertisement lists no service UUIDs; otherwise only the first
            // listed UUID is kept.
            String serv = "";
            if (scanResult.getScanRecord().getServiceUuids() != null && !scanResult.getScanRecord().getServiceUuids().isEmpty()) {
                serv = scanResult.getScanRecord().getServiceUuids().get(0).toString();
            }

            // Reading the device name needs BLUETOOTH_CONNECT, so without it the found device is
            // not recorded.
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Example: two boards both advertising the same name in one scan leave only the one
            // seen last in the map.
            espScanResult.put(device.getName(), Pair.create(device, serv));
        }

        @Override
        public void scanCompleted() {
            Log.d(TAG, "scanCompleted");

            JSONArray bleDevices = new JSONArray();
            for (Map.Entry<String, Pair<BluetoothDevice, String>> entry : espScanResult.entrySet()) {

                JSONObject item = new JSONObject();
                try {

                    // Without BLUETOOTH_CONNECT this returns before notifying, so JS gets no
                    // scanResults for this scan; a JSONException ends the method the same way.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // device is the name read again from the BluetoothDevice, and key is the first
                    // service UUID kept at discovery.
                    item.put("device", entry.getValue().first.getName());
                    item.put("key", entry.getValue().second);
                    bleDevices.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            JSObject ret = new JSObject();
            ret.put("result", bleDevices);
            notifyListeners("scanResults", ret);
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    };
}

// Replacement for Espressif's ESP provisioning library: a device reached over BLE. It talks to
// the ESP32 stand-in (esp32.Esp32StandIn) that answers at the Bluetooth device's address. Its
// answers come on the main thread after the call has returned, as a real device's would.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import esp32.Esp32StandIn;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ESPDevice {
    private final Handler answers = new Handler(Looper.getMainLooper());
    private Esp32StandIn device;

    public ESPDevice(Context context, ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
    }

    /** Posts EVENT_DEVICE_CONNECTED when a device at that address advertises serviceUuid. */
    public void connectBLEDevice(BluetoothDevice bluetoothDevice, String serviceUuid) {
        String address = bluetoothDevice.getAddress();
        answers.post(() -> {
            Esp32StandIn found = Esp32StandIn.at(address);
            if (found != null && found.serviceUuid.equals(serviceUuid)) {
                device = found;
                EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_CONNECTED));
            } else {
                EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_CONNECTION_FAILED));
            }
        });
    }

    public void disconnectDevice() {
        answers.post(() -> {
            device = null;
            EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_DISCONNECTED));
        });
    }

    public void scanNetworks(WiFiScanListener listener) {
        answers.post(() -> {
            if (device == null) {
                listener.onWiFiScanFailed(new IllegalStateException("No device connected"));
                return;
            }
            ArrayList<WiFiAccessPoint> wifiList = new ArrayList<>();
            for (Esp32StandIn.Network network : device.networks.values()) {
                wifiList.add(new WiFiAccessPoint(network.ssid, network.rssi, network.security));
            }
            listener.onWifiListReceived(wifiList);
        });
    }

    /** Sends the credentials; the device reports success, an unknown network or a wrong password. */
    public void provision(String ssid, String password, ProvisionListener listener) {
        answers.post(() -> {
            if (device == null) {
                listener.createSessionFailed(new IllegalStateException("No device connected"));
                return;
            }
            listener.wifiConfigSent();
            listener.wifiConfigApplied();
            Esp32StandIn.Network network = device.networks.get(ssid);
            if (network == null) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
            } else if (!network.password.equals(password)) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
            } else {
                listener.deviceProvisioningSuccess();
            }
        });
    }
}

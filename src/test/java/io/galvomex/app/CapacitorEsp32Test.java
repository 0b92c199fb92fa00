/*
 * Drives the CapacitorEsp32 plugin through Page's bridge under Robolectric, with the ESPDevice and
 * BleScanner replacements answering for the hardware. Before each test, Bluetooth is turned on,
 * the scan and connect permissions are granted and an Esp32StandIn that sees two Wi-Fi networks is
 * placed at ADDRESS. The scan helper starts a plugin scan, hands one advertisement to every
 * registered scan callback, moves the clock past the scan period and returns the list from the
 * first scanResults event. The connect, Wi-Fi scan and provisioning tests scan first and then
 * address the device by the name PROV_01 that the scan reported.
 */
package io.galvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.getcapacitor.JSObject;

import esp32.Esp32StandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CapacitorEsp32Test {
    private static final String ADDRESS = "24:0A:C4:00:00:01";
    // The 16-bit service UUID 0x182A, as the device advertises it and as Android spells it out.
    private static final byte[] ADVERTISEMENT = { 3, 3, 0x2A, 0x18 };
    private static final String KEY = "0000182a-0000-1000-8000-00805f9b34fb";

    private final Page page = new Page();
    private final BluetoothAdapter adapter = page.activity.getSystemService(BluetoothManager.class).getAdapter();

    @Before
    public void turnOnBluetoothAndPlaceTheDevice() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Esp32StandIn.place(ADDRESS, KEY).sees("Home", -40, 3, "secret").sees("Cafe", -70, 0, "");
    }

    private boolean resolvedTrue(String method, String options) {
        // Works only for calls that answered during Page's settle. A pending call makes Page.call
        // return null, and the chain then throws.
        return page.call("CapacitorEsp32", method, options).getJSObject("data").getBool("result");
    }

    private List<String> events(String listener) {
        List<String> events = new ArrayList<>();
        for (JSObject event : page.events(listener)) {
            events.add(event.getString("event"));
        }
        return events;
    }

    /** Scans, lets the radio see the device, and waits out the scan period. */
    private JSONArray scan() throws JSONException {
        String listener = page.listen("CapacitorEsp32", "scanResults");
        assertTrue(resolvedTrue("scan", "{}"));
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("PROV_01");
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -50, 0);
        // The shadow scanner keeps the callback that BleScanner.startScan registered, so each
        // registered callback gets the result here as the radio would deliver it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // BleScanner stops after 5000 ms. Advancing 10 s makes its delayed stop-and-complete task
        // due, and settle then runs it on the main looper.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        page.settle();
        return page.events(listener).get(0).getJSONArray("result");
    }

    private boolean connect(String deviceKey) {
        return page.call("CapacitorEsp32", "connect", "{\"name\":\"PROV_01\",\"deviceKey\":\"" + deviceKey + "\"}")
                .getJSObject("data").getBool("connected");
    }

    private String rejection(String method, String options) {
        return page.call("CapacitorEsp32", method, options).getJSObject("error").getString("message");
    }

    @Test
    public void setupResolvesWhenBluetoothIsGranted() {
        assertTrue(resolvedTrue("setup", "{}"));
    }

    @Test
    public void scanReportsTheDeviceAndItsServiceKey() throws Exception {
        JSONArray devices = scan();

        assertEquals(1, devices.length());
        assertEquals("PROV_01", devices.getJSONObject(0).getString("device"));
        assertEquals(KEY, devices.getJSONObject(0).getString("key"));
    }

    @Test
    public void connectWithTheDevicesKeyConnectsAndDisconnectDisconnects() throws Exception {
        scan();
        String listener = page.listen("CapacitorEsp32", "deviceConnectionState");

        // PROV_02 never appeared in the scan, so the call is rejected. The final event list shows
        // that this rejection emits no connection event.
        assertEquals("Device not found", rejection("connect", "{\"name\":\"PROV_02\",\"deviceKey\":\"" + KEY + "\"}"));
        assertTrue(connect("wrong"));
        assertTrue(connect(KEY));
        assertTrue(resolvedTrue("disconnect", "{}"));

        assertEquals(List.of("connectionFailed", "connected", "disconnected"), events(listener));
    }

    @Test
    public void wifiScanSendsTheNetworksTheDeviceSees() throws Exception {
        scan();
        // Before any connect, Wi-Fi scanning is rejected rather than resolved with an empty list.
        assertEquals("No device connected", rejection("wifi_scan", "{}"));
        connect(KEY);
        String listener = page.listen("CapacitorEsp32", "wifiScanResults");

        // The call resolves at once. The networks arrive afterwards as a wifiScanResults event.
        assertTrue(resolvedTrue("wifi_scan", "{}"));

        JSONArray networks = page.events(listener).get(0).getJSONArray("result");
        assertEquals(2, networks.length());
        assertEquals("Home", networks.getJSONObject(0).getString("ssid"));
        assertEquals(-40, networks.getJSONObject(0).getInt("rssi"));
        assertEquals(3, networks.getJSONObject(0).getInt("security"));
    }

    @Test
    public void wifiConnectReportsEachProvisioningStage() throws Exception {
        scan();
        assertEquals("No device connected", rejection("wifi_connect", "{\"ssid\":\"Home\",\"password\":\"secret\"}"));
        connect(KEY);
        String listener = page.listen("CapacitorEsp32", "deviceWifiConnectionState");

        assertTrue(resolvedTrue("wifi_connect", "{\"ssid\":\"Home\",\"password\":\"secret\"}"));
        assertTrue(resolvedTrue("wifi_connect", "{\"ssid\":\"Home\",\"password\":\"wrong\"}"));
        assertTrue(resolvedTrue("wifi_connect", "{\"ssid\":\"Office\",\"password\":\"secret\"}"));

        assertEquals(List.of("wifiConfigSent", "wifiConfigApplied", "provisioningSuccess",
                "wifiConfigSent", "wifiConfigApplied", "provisioningFailedAuth",
                "wifiConfigSent", "wifiConfigApplied", "provisioningFailedNetworkNotFound"), events(listener));
    }
}

/*
 * Exercises the CapacitorWifi plugin against Robolectric's shadow WifiManager and
 * ConnectivityManager: echo, the location permission, scan results delivered by broadcast, the
 * current SSID, and connecting to and disconnecting from a network. The test sets state on the two
 * services held in its fields and expects the plugin, which runs in the same activity, to read it.
 * Connect stays pending until the test fires a network callback itself.
 */
package io.galvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CapacitorWifiTest {
    private final Page page = new Page();
    private final WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = page.activity.getSystemService(ConnectivityManager.class);

    @Test
    public void echoReturnsTheValue() {
        assertEquals("hi", page.call("CapacitorWifi", "echo", "{\"value\":\"hi\"}").getJSObject("data").getString("value"));
    }

    @Test
    public void setPermissionsResolvesAtOnceWhenGranted() {
        // With ACCESS_FINE_LOCATION already granted, setPermissions answers within the call.
        // PermissionResultsTest covers the dialog case.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertTrue(page.call("CapacitorWifi", "setPermissions", "{}").getJSObject("data").getBool("result"));
    }

    @Test
    public void scanResultsBroadcastSendsTheScanResultsOnlyWithPermission() throws Exception {
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.BSSID = "00:11:22:33:44:55";
        home.frequency = 2412;
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        home.timestamp = 42;
        shadowOf(wifi).setScanResults(List.of(home));
        // The results list is fixed on the shadow, and startScan returns true, which the plugin
        // resolves as result true.
        shadowOf(wifi).setStartScanSucceeds(true);
        String listener = page.listen("CapacitorWifi", "scanResults");

        assertTrue(page.call("CapacitorWifi", "scan", "{}").getJSObject("data").getBool("result"));
        // This broadcast arrives before location is granted, so no scanResults event is emitted.
        page.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        page.settle();
        assertTrue(page.events(listener).isEmpty());

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        page.settle();
        // After the grant, the same broadcast delivers the list, with each ScanResult field copied
        // under its Android name.
        JSONObject scan = page.events(listener).get(0).getJSONArray("result").getJSONObject(0);
        assertEquals("Home", scan.getString("SSID"));
        assertEquals("00:11:22:33:44:55", scan.getString("BSSID"));
        assertEquals(2412, scan.getInt("frequency"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", scan.getString("capabilities"));
        assertEquals(42, scan.getLong("timestamp"));

        // When startScan returns false, the call resolves with result false rather than rejecting.
        shadowOf(wifi).setStartScanSucceeds(false);
        assertFalse(page.call("CapacitorWifi", "scan", "{}").getJSObject("data").getBool("result"));
    }

    @Test
    public void getCurrentSSIDDropsTheQuotes() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android wraps SSIDs in quotes. The plugin is expected to return "Home" without them.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(wifi).setConnectionInfo(info);

        assertEquals("Home", page.call("CapacitorWifi", "getCurrentSSID", "{}").getJSObject("data").getString("ssid"));
    }

    @Test
    public void connectBindsTheProcessAndDisconnectDropsIt() {
        String options = "{\"ssid\":\"ESP\",\"bssid\":\"00:11:22:33:44:55\",\"timeoutMs\":5000}";
        // Null means connect is still pending. Exactly one network callback is registered, and
        // firing onAvailable on it is what completes the call.
        assertNull(page.call("CapacitorWifi", "connect", options));
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(network);
        page.settle();

        assertEquals("wifi available", page.answer("1").getJSObject("data").getString("value"));
        assertEquals(network, connectivity.getBoundNetworkForProcess());

        assertTrue(page.call("CapacitorWifi", "disconnect", "{}").getJSObject("data").getBool("result"));
        // Disconnect must both unregister the callback and clear the process binding.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectIsRejectedWhenTheNetworkIsUnavailable() {
        // The 10 ms timeout is never waited out: onUnavailable is fired directly, and the call
        // rejects with success false.
        page.call("CapacitorWifi", "connect", "{\"ssid\":\"ESP\",\"bssid\":\"00:11:22:33:44:55\",\"timeoutMs\":10}");
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();
        page.settle();

        JSObject answer = page.answer("1");
        assertFalse(answer.getBool("success"));
        assertEquals("wifi unavailable", answer.getJSObject("error").getString("message"));
    }
}

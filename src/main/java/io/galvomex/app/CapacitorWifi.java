/*
 * Exposes Wi-Fi operations to the Capacitor web layer: scanning, reading the current SSID,
 * requesting fine location access, and joining or leaving a specific access point. Scanning runs
 * in two stages: scan only asks the system to start a scan, and the receiver registered in load
 * later pushes the results to JavaScript listeners as a "scanResults" event. connect adds its
 * network callback to networkCallbacks, and disconnect unregisters and replaces that list, so load
 * must have run before connect. setPermissions saves its call, which
 * handleRequestPermissionsResult settles once the activity forwards the permission result.
 */
package io.galvomex.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin name is the key JavaScript uses to reach these methods, and hasRequiredPermissions in
 * setPermissions checks the location permission declared here.
 */
@CapacitorPlugin(
        name = "CapacitorWifi",
        permissions = {
                @Permission(
                        alias = "ACCESS_FINE_LOCATION",
                        strings = { Manifest.permission.ACCESS_FINE_LOCATION }
                )
        }
)
public class CapacitorWifi extends Plugin {
    ConnectivityManager connectivityManager;

    // Holds every callback that connect has registered and not yet released, so that disconnect
    // can unregister them all.
    List<ConnectivityManager.NetworkCallback> networkCallbacks;

    private static final String TAG = "CapacitorWifi";

    // Passed to pluginRequestPermissions and compared in handleRequestPermissionsResult; only a
    // result carrying this code resolves the saved call with success.
    public static final int REQUEST_FINE_LOCATION_CODE = 12345;

    private String addedSSID;

    // Guards load so a repeated call neither registers a second receiver nor discards callbacks
    // already stored.
    private boolean loaded = false;

    // Kept in a field so that handleOnDestroy unregisters the same receiver instance that load
    // registered.
    private BroadcastReceiver wifiScanReceiver;

    @Override
    public void load() {
        if (!loaded) {
            this.networkCallbacks = new ArrayList<>();

            wifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    Log.v(TAG, "In onReceive, success");
                    // Fires for every results-available broadcast the system sends, not only for
                    // scans started through scan.
                    getScanResults();
                }
            };

            bridge.getContext().registerReceiver(wifiScanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            loaded = true;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Receiver registration is tied to the bridge context, so it is released here when the
        // plugin is destroyed.
        bridge.getContext().unregisterReceiver(wifiScanReceiver);
    }


    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    // Copies five fields of each scan result into a JSON array and emits it under "result".
    // Nothing is emitted when location permission is missing. If any single entry fails to
    // serialize, the whole batch is dropped. An empty result list still emits an event holding an
    // empty array.
    private void getScanResults() {
        WifiManager wifiManager = (WifiManager) bridge.getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        JSONArray scanResInfo = new JSONArray();

        if (ActivityCompat.checkSelfPermission(getContext(),
                                               Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List< ScanResult > results = wifiManager.getScanResults();

        for( ScanResult scan : results) {
            JSONObject scanInfo = new JSONObject();
            try {
                scanInfo.put("SSID", scan.SSID);
                scanInfo.put("BSSID", scan.BSSID);
                scanInfo.put("frequency", scan.frequency);
                scanInfo.put("capabilities", scan.capabilities);
                scanInfo.put("timestamp", scan.timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            scanResInfo.put(scanInfo);
        }
        JSObject ret = new JSObject();
        ret.put("result", scanResInfo);
        notifyListeners("scanResults", ret);
    }


    // Looks up the saved network id for an SSID using an exact, case-sensitive comparison with
    // each stored SSID string. When several entries match, the last one wins. Returns -1 when
    // nothing matches or location permission is missing.
    private int ssidToNetworkId(final String ssid) {

        int currentNetworkId = -1;

        WifiManager wifiManager = (WifiManager)bridge.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (ActivityCompat.checkSelfPermission(getContext(),
                                               Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        List< WifiConfiguration > knownNetworks = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration n : knownNetworks ) {
            if( n.SSID != null && n.SSID.equals( ssid ) ) {
                currentNetworkId = n.networkId;
            }
        }
        return currentNetworkId;
    }


    // The running maximum starts at 0, so negative priorities yield 0. For example, priorities 3,
    // 7 and 5 yield 7. Returns -1 without location permission.
    private int getMaxWifiPriority( WifiManager wifiManager ) {
        if (ActivityCompat.checkSelfPermission(getContext(),
                                               Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        int maxPriority = 0;
        List< WifiConfiguration > list = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration i : list ) {
            if( i.priority > maxPriority ) {
                maxPriority = i.priority;
            }
        }
        Log.d(TAG, "WifiWizard: Found max WiFi priority of " + maxPriority);
        return maxPriority;
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        // The activity forwards every permission result here, so this method returns early when no
        // call is waiting.
        PluginCall savedCall = this.getSavedCall();
        if (savedCall == null) {
            // No stored plugin call for the permissions request result
            return;
        }

        // A single denied entry rejects the call, even when other permissions in the same request
        // were granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.reject("User denied permission");
                return;
            }
        }

        // When every permission is granted but the request code differs, the saved call is neither
        // resolved nor rejected.
        if (requestCode == REQUEST_FINE_LOCATION_CODE) {
            JSObject ret = new JSObject();
            ret.put("result", true);
            savedCall.resolve(ret);
        }
    }

    @PluginMethod
    public void getCurrentSSID(PluginCall call) {

        WifiManager wifiManager = (WifiManager)bridge.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        JSObject jsonConnectionInfo = new JSObject();
        // Strips every double quote, because the platform returns UTF-8 SSIDs wrapped in quotes;
        // for example, "\"Lab\"" becomes Lab.
        jsonConnectionInfo.put("ssid", wifiInfo.getSSID().replaceAll("\"", ""));
        call.resolve( jsonConnectionInfo);
    }

    @PluginMethod
    public void setPermissions(PluginCall call) {

        // When the permission is already held, the call resolves immediately and no system dialog
        // is shown.
        if(hasRequiredPermissions()){
            JSObject ret = new JSObject();
            ret.put("result", true);
            call.resolve(ret);
            return;
        }

        // Saving the call must happen before the request, because the result arrives later through
        // handleRequestPermissionsResult.
        saveCall(call);

        String[] permissionArray = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        pluginRequestPermissions(permissionArray, REQUEST_FINE_LOCATION_CODE);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        WifiManager wifiManager = (WifiManager)bridge.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The return value only says whether the scan request was accepted. Actual results arrive
        // later through the receiver, and both outcomes resolve with a boolean rather than
        // rejecting.
        boolean success = wifiManager.startScan();
        if (success) {
            // scan success handling
            JSObject ret = new JSObject();
            ret.put("result", true);
            call.resolve(ret);
        } else {
            // scan failure
            // handling
            JSObject ret = new JSObject();
            ret.put("result", false);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        ConnectivityManager connManager = (ConnectivityManager) bridge.getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (this.networkCallbacks != null) {
            for (ConnectivityManager.NetworkCallback callback : this.networkCallbacks) {
                connManager.unregisterNetworkCallback(callback);
            }
        }
        // Replaced with a fresh list so that a later disconnect does not unregister the same
        // callbacks a second time.
        this.networkCallbacks = new ArrayList<ConnectivityManager.NetworkCallback>();

        // Passing null undoes the binding made in onAvailable, so the process's sockets return to
        // the default network.
        connManager.bindProcessToNetwork(null);

        JSObject ret = new JSObject();
        ret.put("result", true);
        call.resolve(ret);
    }
    
    @PluginMethod
    public void connect(PluginCall call) {
        String ssid = call.getString("ssid");
        String bssid = call.getString("bssid");
        // call.getInt returns an Integer, so a missing timeoutMs fails when it is unboxed into the
        // int.
        int timeout = call.getInt("timeoutMs");

        ConnectivityManager connManager = (ConnectivityManager) bridge.getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        wifiConfig.networkId = this.ssidToNetworkId(ssid);
        Log.d(TAG, "WifiWizard: setting networkId = " + wifiConfig.networkId);

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding the whole process sends the app's traffic through this access point,
                // even though the request does not require internet capability.
                connManager.bindProcessToNetwork(network);
                JSObject ret = new JSObject();
                ret.put("value", "wifi available");
                call.resolve(ret);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // Called when no matching network appears within timeoutMs, or when the request
                // cannot be met.
                call.reject("wifi unavailable");
            }
        };

        // MacAddress.fromString throws on a malformed bssid, so the caller must supply a
        // colon-separated MAC address.
        NetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setBssid(MacAddress.fromString(bssid))
                        .build();

        // Wi-Fi network without internet capability, bound to the given SSID/BSSID
        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();

        // The callback is stored before the request is made so that disconnect can release it
        // whether or not the network ever becomes available.
        this.networkCallbacks.add(networkCallback);
        connManager.requestNetwork(request, networkCallback, timeout);
    }
}

/*
 * Lets the web layer check, request and open settings for four named permission groups, each
 * mapping to one or more Android manifest permissions and a settings screen. load fills a static
 * table of these groups, and every plugin method looks names up in it. requestPermission uses no
 * result callback: it keeps the call alive and stores it, and handleOnResume settles it when the
 * activity comes back, reporting whether every permission of the group is granted and how long the
 * request took.
 */
package io.galvomex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@CapacitorPlugin(
        name = "CapacitorPermissions"
)
public class CapacitorPermissions extends Plugin {

    private static final String TAG = CapacitorEsp32.class.getSimpleName();

    /**
     * Has the same value as the Esp32 plugin's request code; the outcome here is read in
     * handleOnResume rather than by request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 12345;

    /**
     * These four fields hold one pending request between requestPermission and the next resume and
     * are cleared once it is resolved; a second request before a resume overwrites them.
     */
    private boolean isRequestingPermission = false;
    private long requestPermissionStartTime = 0;
    private String[] savedRequestPermissionPermissions;
    private PluginCall savedRequestPermissionCall;

    /**
     * Static, so the table is shared by all instances of this plugin class.
     */
    private static final Map<String, CapacitorPermission> permissions = new HashMap<>();

    private boolean setup = false;

    public void load() {
        if (setup) {
            return;
        }
        permissions.put("Notifications", new CapacitorPermission(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                Settings.ACTION_APP_NOTIFICATION_SETTINGS
        ));
        permissions.put("Bluetooth", new CapacitorPermission(
                new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        ));
        permissions.put("Location", new CapacitorPermission(
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        ));
        permissions.put("Camera", new CapacitorPermission(
                new String[] { Manifest.permission.CAMERA },
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        ));
        setup = true;
    }

    /**
     * Takes a group name, not a manifest permission; an unknown or null name gives false, and a
     * group counts as granted only when every one of its manifest entries is.
     */
    private boolean isPermissionGranted(String permission) {
        if (!permissions.containsKey(permission)) {
            return false;
        }
        for (int i = 0; i < Objects.requireNonNull(permissions.get(permission)).manifest.length; i++) {
            if (ActivityCompat.checkSelfPermission(getContext(), Objects.requireNonNull(permissions.get(permission)).manifest[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @PluginMethod()
    public void checkPermission(PluginCall call) {
        String permission = call.getString("permission");
        JSObject result = new JSObject();
        result.put("granted", isPermissionGranted(permission));
        call.resolve(result);
    }

    @PluginMethod()
    public void requestPermission(PluginCall call) {
        String permission = call.getString("permission");
        if (!permissions.containsKey(permission)) {
            call.reject("Unknown permission");
            return;
        }
        String[] manifestPermissions = Objects.requireNonNull(permissions.get(permission)).manifest;
        isRequestingPermission = true;
        savedRequestPermissionCall = call;
        savedRequestPermissionPermissions = manifestPermissions;
        requestPermissionStartTime = System.nanoTime();
        ActivityCompat.requestPermissions(getActivity(), manifestPermissions, PERMISSION_REQUEST_CODE);
        // Keeping the call alive lets handleOnResume resolve it after this method has returned.
        call.setKeepAlive(true);
    }

    @Override
    protected void handleOnResume() {
        // if 500ms elapsed since call to requestPermission, consider that permission was requested
        if (isRequestingPermission) {
            long currentTime = System.nanoTime();
            long elapsed = currentTime - requestPermissionStartTime;
            JSObject result = new JSObject();
            boolean granted = true;
            // granted stays true only if all permissions of the group are held; for example,
            // Bluetooth with scan granted and connect denied yields false.
            for (int i = 0; i < savedRequestPermissionPermissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(getContext(), savedRequestPermissionPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            result.put("granted", granted);
            // 500000000 ns is 0.5 s, so a resume 0.3 s after the request gives prompted false and
            // one after 2 s gives true.
            result.put("prompted", elapsed > 500000000L);
            savedRequestPermissionCall.resolve(result);
            savedRequestPermissionCall = null;
            isRequestingPermission = false;
            requestPermissionStartTime = 0;
            savedRequestPermissionPermissions = null;
        }
        super.handleOnResume();
    }

    @PluginMethod()
    public void openSettings(PluginCall call) {
        String permission = call.getString("permission");
        Intent intent;
        // Notifications opens the app notification settings, naming the app through a package
        // extra; other known groups open their stored action with a package URI, and an unknown
        // name falls back to the app details screen.
        if (permissions.containsKey(permission) && permissions.get(permission).action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        else {
            if (permissions.containsKey(permission)) {
                intent = new Intent(Objects.requireNonNull(permissions.get(permission)).action);
            }
            else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        // Resolves as soon as the screen is launched, without waiting for the user to return.
        call.resolve();
    }

    /**
     * Pairs the manifest permissions of one group with the settings action that openSettings
     * launches for it.
     */
    private class CapacitorPermission {
        String name;
        String[] manifest;
        String action;

        public CapacitorPermission(String[] manifest, String action) {
            this.manifest = manifest;
            this.action = action;
        }
    }
}

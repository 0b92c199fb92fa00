/*
 * Checks the CapacitorPermissions plugin: which Android permissions a permission name needs, how a
 * request gets its answer when the app resumes after the dialog, and which settings page each name
 * opens. Every call sends {"permission": name} through Page.
 */
package io.galvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacitorPermissionsTest {
    private final Page page = new Page();

    private JSObject call(String method, String permission) {
        return page.call("CapacitorPermissions", method, "{\"permission\":\"" + permission + "\"}");
    }

    @Test
    public void checkPermissionNeedsEveryAndroidPermissionOfTheName() {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth maps to both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so granting only SCAN still
        // answers false.
        assertFalse(call("checkPermission", "Bluetooth").getJSObject("data").getBool("granted"));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(call("checkPermission", "Bluetooth").getJSObject("data").getBool("granted"));
        assertFalse(call("checkPermission", "Microphone").getJSObject("data").getBool("granted"));
    }

    @Test
    public void requestPermissionAnswersOnTheNextResume() throws InterruptedException {
        // Null means the request is still pending. It is answered only when the activity resumes.
        assertNull(call("requestPermission", "Camera"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);

        // Pausing, waiting 600 ms, granting CAMERA and resuming is how the plugin sees a dialog
        // that was answered, so both granted and prompted come back true. Callback "1" is this
        // Page's first call.
        page.app.pause();
        // The plugin reads the real clock: a dialog keeps the user for more than half a second.
        Thread.sleep(600);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.app.resume();
        page.settle();

        JSObject answer = page.answer("1").getJSObject("data");
        assertTrue(answer.getBool("granted"));
        assertTrue(answer.getBool("prompted"));

        call("requestPermission", "Location");
        // An immediate pause and resume falls under the half-second, so prompted is false as well
        // as granted.
        page.app.pause().resume();
        page.settle();
        answer = page.answer("2").getJSObject("data");
        assertFalse(answer.getBool("granted"));
        assertFalse(answer.getBool("prompted"));
    }

    @Test
    public void requestPermissionRejectsAnUnknownName() {
        assertEquals("Unknown permission", call("requestPermission", "Microphone").getJSObject("error").getString("message"));
    }

    @Test
    public void openSettingsOpensTheNotificationOrTheAppDetailsPage() {
        // Notifications opens the app's notification settings with the package as an extra. Any
        // other name, such as Camera, opens the app-details page through a package: URI.
        assertTrue(call("openSettings", "Notifications").getBool("success"));
        Intent notifications = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("io.galvomex.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        call("openSettings", "Camera");
        Intent details = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:io.galvomex.app"), details.getData());
    }
}

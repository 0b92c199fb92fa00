/*
 * Plays Android's permission controller for calls that need a dialog, since this test grants
 * nothing beforehand. answerDialog builds the result intent the controller would send, granting or
 * denying every requested permission, and delivers it to the activity. CapacitorEsp32 setup and
 * CapacitorWifi setPermissions each stay pending until then, resolving true on a grant and
 * rejecting on a denial.
 */
package io.galvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android's answer to the permission dialog reaches the plugin call that asked for it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionResultsTest {
    private final Page page = new Page();

    /** Answers the permission dialog that the call opened, as Android's permission controller does. */
    private JSObject answerDialog(String callbackId, int grant) {
        // Reuses the names from the last request, so the grants array has one entry per name, in
        // the same order.
        String[] permissions = shadowOf(page.activity).getLastRequestedPermission().requestedPermissions;
        int[] grants = new int[permissions.length];
        Arrays.fill(grants, grant);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        // Takes the dialog's started-for-result intent so that receiveResult can match the answer
        // to that request.
        Intent dialog = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(dialog, Activity.RESULT_OK, answer);
        page.settle();
        return page.answer(callbackId);
    }

    @Test
    public void setupAndSetPermissionsSettleOnTheDialogsAnswer() {
        // Callback ids run 1 to 4 because Page numbers its calls in order.
        assertNull(page.call("CapacitorEsp32", "setup", "{}"));
        assertTrue(answerDialog("1", PackageManager.PERMISSION_GRANTED).getJSObject("data").getBool("result"));

        page.call("CapacitorEsp32", "setup", "{}");
        assertEquals("User denied permission", answerDialog("2", PackageManager.PERMISSION_DENIED).getJSObject("error").getString("message"));

        assertNull(page.call("CapacitorWifi", "setPermissions", "{}"));
        assertTrue(answerDialog("3", PackageManager.PERMISSION_GRANTED).getJSObject("data").getBool("result"));

        page.call("CapacitorWifi", "setPermissions", "{}");
        assertEquals("User denied permission", answerDialog("4", PackageManager.PERMISSION_DENIED).getJSObject("error").getString("message"));
    }
}

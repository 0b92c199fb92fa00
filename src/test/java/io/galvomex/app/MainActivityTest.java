/*
 * Starting MainActivity through Page must register all three plugins on the Capacitor bridge and
 * leave the WebView never over-scrolling.
 */
package io.galvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePluginsAndStopsOverScroll() {
        Page page = new Page();

        for (String plugin : new String[] { "CapacitorWifi", "CapacitorEsp32", "CapacitorPermissions" }) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin).getInstance());
        }
        assertEquals(WebView.OVER_SCROLL_NEVER, page.activity.getBridge().getWebView().getOverScrollMode());
    }
}

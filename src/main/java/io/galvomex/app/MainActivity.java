package io.galvomex.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is built there and
        // only loads plugins it already knows.
        this.registerPlugin(CapacitorWifi.class);
        this.registerPlugin(CapacitorEsp32.class);
        this.registerPlugin(CapacitorPermissions.class);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs in onStart, after onCreate has created the bridge's WebView.
        getBridge().getWebView().setOverScrollMode( WebView.OVER_SCROLL_NEVER);
    }
}

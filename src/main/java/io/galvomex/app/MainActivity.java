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

    // The bridge hands permission results only to legacy @NativePlugin plugins, so the saved calls
    // of these two are settled here; each ignores a result when it holds no saved call.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((CapacitorWifi) getBridge().getPlugin("CapacitorWifi").getInstance()).handleRequestPermissionsResult(requestCode, permissions, grantResults);
        ((CapacitorEsp32) getBridge().getPlugin("CapacitorEsp32").getInstance()).handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

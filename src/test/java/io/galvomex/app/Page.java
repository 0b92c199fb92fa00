package io.galvomex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page: starts MainActivity as Android does, posts the page's bridge messages
 * to Capacitor's "androidBridge" interface and reads what the bridge sends back to the page.
 */
final class Page {
    final ActivityController<MainActivity> app;
    final MainActivity activity;
    private final ShadowWebView webView;
    private final MessageHandler bridge;
    private final List<JSObject> received = new ArrayList<>();
    private String lastScript;
    private int callbacks = 0;

    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, so the bridge and its plugins exist on return.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        webView = shadowOf(activity.getBridge().getWebView());
        // Posting to this interface is how the page's calls enter Capacitor.
        bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Calls a plugin method as the page does; returns the call's answer, or null while it has none. */
    JSObject call(String plugin, String method, String options) {
        // Ids count up from 1 per Page across call and listen, which is why tests read answers as
        // "1", "2" and so on.
        String callbackId = String.valueOf(++callbacks);
        // options is spliced in as raw text, so it must already be a JSON object.
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return answer(callbackId);
    }

    /** Adds a listener for a plugin's event, as the page's addListener does; returns its id. */
    String listen(String plugin, String eventName) {
        call(plugin, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        // call has just used this id; the listener's events come back under the same callbackId.
        return String.valueOf(callbacks);
    }

    /** The data of every event that reached the listener so far. */
    List<JSObject> events(String listener) {
        List<JSObject> events = new ArrayList<>();
        for (JSObject message : received) {
            if (listener.equals(message.getString("callbackId"))) {
                events.add(message.getJSObject("data"));
            }
        }
        return events;
    }

    /** The last answer for a callback id, or null. */
    JSObject answer(String callbackId) {
        // The last message wins, since a kept call can answer more than once.
        JSObject answer = null;
        for (JSObject message : received) {
            if (callbackId.equals(message.getString("callbackId"))) {
                answer = message;
            }
        }
        return answer;
    }

    /** Runs the plugin thread and the main thread until both are idle, keeping each message. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only Capacitor's plugin thread is run, and only while it is alive.
                if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Taken before draining, so a round that ran main tasks is followed by another pass
            // over the plugin thread.
            busy = !main.isIdle();
            while (!main.isIdle()) {
                main.runOneTask();
                // Only the last evaluated script is visible, so tasks run one at a time and the
                // script is read after each; a task that evaluates two scripts loses the first.
                String script = webView.getLastEvaluatedJavascript();
                // A reference check: the same String instance means nothing new was evaluated.
                if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                    received.add(parse(script));
                }
                lastScript = script;
            }
        }
    }

    private static JSObject parse(String script) {
        try {
            // The JSON payload is the text between the first '(' and the last ')'.
            return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        } catch (JSONException e) {
            // A payload that is not JSON fails the test, with the script as the message.
            throw new AssertionError(script, e);
        }
    }
}

package com.drademex.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the phone would and plays the web UI's part: a message to the bridge's
 * JavaScript interface, the answer read back from what the bridge sends to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected MainActivity activity;
    protected Bridge bridge;
    private int proximoId = 0;

    @Before
    public void iniciarApp() {
        // the device's WebView, which the bridge checks before it starts
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the whole start of the activity, so the bridge exists when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Sends a call as the web UI does and returns the bridge's answer: {success, data | error}. */
    protected JSONObject chamar(String plugin, String metodo, String opcoes) throws Exception {
        return resposta(enviar(plugin, metodo, opcoes));
    }

    /** The message of a rejected call's answer. */
    protected static String erro(JSONObject resposta) throws Exception {
        assertFalse(resposta.getBoolean("success"));
        return resposta.getJSONObject("error").getString("message");
    }

    /** Sends a call as the web UI does and returns its callback id. */
    protected String enviar(String plugin, String metodo, String opcoes) throws Exception {
        // Ids start at "1" in each test, so a test's first call can be awaited by that id.
        String id = String.valueOf(++proximoId);
        JSONObject mensagem = new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metodo).put("options", new JSONObject(opcoes));
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(mensagem.toString());
        return id;
    }

    /** Runs what the plugins' thread and then the main thread have queued. */
    protected void esperar() {
        // Background loopers run first because work done there posts its result to the main
        // looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the last answer that the bridge sent to the WebView for this callback. */
    protected JSONObject resposta(String callbackId) throws Exception {
        // Plugins may answer from other threads, so this waits in real time: up to 1000 rounds of
        // 10 ms, about 10 seconds, before failing.
        for (int vez = 0; vez < 1000; vez++) {
            esperar();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // The prefix "window.Capacitor.fromNative(" is 28 characters; cutting it and the
                // final ")" leaves the JSON of the answer.
                JSONObject dados = new JSONObject(js.substring(28, js.length() - 1));
                // Only the last evaluated script is seen, so a later message to the WebView hides
                // an earlier answer.
                if (callbackId.equals(dados.getString("callbackId"))) return dados;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + callbackId);
    }
}

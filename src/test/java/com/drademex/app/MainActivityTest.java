/*
 * Checks what starting MainActivity sets up: the NativeUi and Gallery plugins answer calls, the
 * WebView loaded the bridge's app URL, and the window draws edge to edge behind transparent status
 * and navigation bars with no contrast scrim.
 */
package com.drademex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Window;

import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {

    @Test
    public void startRegistersThePluginsLoadsThePageAndDrawsBehindTransparentBars() throws Exception {
        assertNotNull(bridge.getPlugin("NativeUi"));
        assertNotNull(bridge.getPlugin("Gallery"));
        // A successful call shows the plugin is registered and also reachable through the bridge's
        // message path.
        assertTrue(chamar("NativeUi", "getInsets", "{}").getBoolean("success"));
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());

        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        // Not fitting system windows lets content draw under the bars; the web UI then gets the
        // insets from NativeUi.
        assertFalse(window.getDecorView().getFitsSystemWindows());
        assertFalse(window.isStatusBarContrastEnforced());
        assertFalse(window.isNavigationBarContrastEnforced());
    }
}

/*
 * Exercises the NativeUi plugin through the bridge. It covers insets reported in dp both as an
 * answer and as an insetsChanged event, the system bar icon style, and battery-optimization
 * exemption read from PowerManager and requested through the system settings screen. It also
 * covers starting and stopping the ConexaoService foreground service. isentar marks the app's
 * package as exempt in the shadow PowerManager, so one test can see both states.
 */
package com.drademex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

public class NativeUiPluginTest extends BridgeTestBase {

    /**
     * At 440dpi one dp is 2.75 px, so 66 px is 24 dp at the top, 132 px is 48 dp at the bottom,
     * and 33 px of cutout is 12 dp at the left.
     */
    @Test
    @Config(qualifiers = "440dpi")
    public void insetsPassIsAnsweredInDpAndNotifiedToListeners() throws Exception {
        // This is the first call, so it gets callback id "1", and events for this listener are
        // sent under that same id.
        chamar("NativeUi", "addListener", "{\"eventName\":\"insetsChanged\"}");
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 66, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 132))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(33, 0, 0, 0))
            .build());

        // Read before the next call, because resposta only sees the last JavaScript the WebView
        // evaluated.
        JSONObject evento = resposta("1").getJSONObject("data");
        JSONObject insets = chamar("NativeUi", "getInsets", "{}").getJSONObject("data");
        assertEquals("{\"top\":24,\"bottom\":48,\"left\":12,\"right\":0}", insets.toString());
        // The event carries the same values that getInsets answers.
        assertEquals(insets.toString(), evento.toString());
    }

    @Test
    public void barIconsAreLightByDefaultAndDarkOnRequest() throws Exception {
        WindowInsetsControllerCompat barras =
            new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        // lightIcons false asks for dark icons, which the controller reports as a light appearance
        // for both bars.
        assertTrue(chamar("NativeUi", "setSystemBarsAppearance", "{\"lightIcons\":false}").getBoolean("success"));
        assertTrue(barras.isAppearanceLightStatusBars());
        assertTrue(barras.isAppearanceLightNavigationBars());

        // Empty options fall back to light icons, so the light appearance flags are cleared.
        chamar("NativeUi", "setSystemBarsAppearance", "{}");
        assertFalse(barras.isAppearanceLightStatusBars());
        assertFalse(barras.isAppearanceLightNavigationBars());
    }

    @Test
    public void batteryExemptionIsReadFromPowerManager() throws Exception {
        assertFalse(chamar("NativeUi", "bateriaIsenta", "{}").getJSONObject("data").getBoolean("isento"));
        isentar();
        assertTrue(chamar("NativeUi", "bateriaIsenta", "{}").getJSONObject("data").getBoolean("isento"));
    }

    @Test
    public void askingForExemptionOpensTheSystemScreenOnlyWhenNotExempt() throws Exception {
        // When the app is not exempt, the answer is pedido and the settings screen is opened for
        // this app's package URI.
        assertTrue(chamar("NativeUi", "pedirIsencaoDeBateria", "{}").getJSONObject("data").getBoolean("pedido"));
        Intent tela = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, tela.getAction());
        assertEquals("package:com.drademex.app", tela.getDataString());

        isentar();
        // When the app is already exempt, the answer is isento and no activity is started.
        assertTrue(chamar("NativeUi", "pedirIsencaoDeBateria", "{}").getJSONObject("data").getBoolean("isento"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void askingForExemptionIsRejectedWhenNoScreenCanOpen() throws Exception {
        // Makes startActivity fail when no activity resolves the intent, which the plugin turns
        // into TELA_INDISPONIVEL.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("TELA_INDISPONIVEL", erro(chamar("NativeUi", "pedirIsencaoDeBateria", "{}")));
    }

    @Test
    public void keepingTheConnectionStartsTheForegroundService() throws Exception {
        assertTrue(chamar("NativeUi", "manterConexaoAtiva", "{}").getJSONObject("data").getBoolean("ativo"));
        Intent pedido = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ConexaoService.class.getName(), pedido.getComponent().getClassName());
        assertEquals("com.drademex.app.INICIAR_CONEXAO", pedido.getAction());
        // The start intent must resolve to a declared service, not only name the class.
        assertNotNull(activity.getPackageManager().resolveService(pedido, 0));

        // Runs the service with the captured intent. It must go foreground with notification id
        // 4321 on the low-importance drademex-conexao channel. The notification must be ongoing,
        // and tapping it must open MainActivity.
        ConexaoService servico = Robolectric.buildService(ConexaoService.class, pedido).create().startCommand(0, 1).get();
        ShadowService sombra = shadowOf(servico);
        Notification notificacao = sombra.getLastForegroundNotification();
        assertEquals(4321, sombra.getLastForegroundNotificationId());
        assertEquals("drademex-conexao", notificacao.getChannelId());
        assertEquals("DradeMex ativo", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notificacao.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_drademex, notificacao.getSmallIcon().getResId());
        Intent aoTocar = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), aoTocar.getComponent().getClassName());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("drademex-conexao").getImportance());
    }

    @Test
    public void stoppingTheConnectionRemovesTheNotificationAndStopsTheService() throws Exception {
        assertTrue(chamar("NativeUi", "pararConexaoAtiva", "{}").getBoolean("success"));
        Intent parar = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.drademex.app.PARAR_CONEXAO", parar.getAction());

        // A started service is needed so that the stop intent has foreground state to undo.
        ServiceController<ConexaoService> ativo = Robolectric.buildService(ConexaoService.class,
            new Intent(ConexaoService.ACAO_INICIAR)).create().startCommand(0, 1);
        // The second start command carries the stop action. It must leave the foreground, remove
        // the notification and stop the service.
        ativo.withIntent(parar).startCommand(0, 2);
        assertTrue(shadowOf(ativo.get()).isForegroundStopped());
        assertTrue(shadowOf(ativo.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(ativo.get()).isStoppedBySelf());

        // a stop that reaches a service that was not running stops it without a notification
        ConexaoService parado = Robolectric.buildService(ConexaoService.class, parar).create().startCommand(0, 1).get();
        assertTrue(shadowOf(parado).isStoppedBySelf());
        assertNull(shadowOf(parado).getLastForegroundNotification());
    }

    /**
     * Only the app's own package is exempted, and this is the package named in the settings
     * intent.
     */
    private void isentar() {
        PowerManager pm = activity.getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.drademex.app", true);
    }
}

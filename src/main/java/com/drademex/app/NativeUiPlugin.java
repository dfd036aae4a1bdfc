package com.drademex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ajustes da interface nativa que o webview não faz sozinho: áreas seguras
 * (barras do sistema) para o DOM, aparência dos ícones das barras, isenção
 * de otimização de bateria e o serviço que mantém a conexão ativa.
 */
@CapacitorPlugin(name = "NativeUi")
public class NativeUiPlugin extends Plugin {

  private static final String EVENT_INSETS_CHANGED = "insetsChanged";

  private int lastTop = 0;
  private int lastBottom = 0;
  private int lastLeft = 0;
  private int lastRight = 0;

  private JSObject buildInsetsPayload() {
    JSObject ret = new JSObject();
    ret.put("top", lastTop);
    ret.put("bottom", lastBottom);
    ret.put("left", lastLeft);
    ret.put("right", lastRight);
    return ret;
  }

  @Override
  public void load() {
    View content = getActivity().findViewById(android.R.id.content);
    // Without the content view, no listener is installed and all insets stay 0.
    if (content == null) return;

    ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
      // máscara de tipos: barras do sistema e recorte da tela
      Insets bars = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // converte de pixels para dp
      float density = getActivity().getResources().getDisplayMetrics().density;
      // The density guard prevents dividing by zero.
      if (density <= 0) density = 1f;

      // Values are rounded to dp; for example, 66 px at density 2.75 becomes 24 dp.
      lastTop = Math.round(bars.top / density);
      lastBottom = Math.round(bars.bottom / density);
      lastLeft = Math.round(bars.left / density);
      lastRight = Math.round(bars.right / density);

      // avisa no mesmo formato que o getInsets devolve
      notifyListeners(EVENT_INSETS_CHANGED, buildInsetsPayload(), true);

      // devolve intacto, para as views abaixo continuarem recebendo os insets
      return windowInsets;
    });

    // pede uma primeira passagem dos insets
    ViewCompat.requestApplyInsets(content);
  }

  @PluginMethod
  public void getInsets(PluginCall call) {
    // The last cached values are returned, which stay 0 until the first insets pass arrives.
    call.resolve(buildInsetsPayload());
  }

  // ─── Bateria (isenção de restrição) ──────────────────────────────────────

  @PluginMethod
  public void bateriaIsenta(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("isento", estaIsentoDaBateria());
    call.resolve(ret);
  }

  @PluginMethod
  public void pedirIsencaoDeBateria(PluginCall call) {
    if (estaIsentoDaBateria()) {
      JSObject ret = new JSObject();
      ret.put("isento", true);
      call.resolve(ret);
      return;
    }
    try {
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      // The settings screen needs the package URI to know which app to exempt.
      i.setData(Uri.parse("package:" + getContext().getPackageName()));
      // The call resolves with pedido true as soon as the screen opens, not when the user decides.
      // The UI must check bateriaIsenta again afterwards.
      getActivity().startActivity(i);
      JSObject ret = new JSObject();
      ret.put("pedido", true);
      call.resolve(ret);
    } catch (Throwable t) {
      call.reject("TELA_INDISPONIVEL");
    }
  }

  private boolean estaIsentoDaBateria() {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager counts as not exempt.
    return pm != null
      && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  /**
   * Ícones claros ou escuros nas duas barras do sistema.
   */
  @PluginMethod
  public void setSystemBarsAppearance(PluginCall call) {
    // A missing lightIcons defaults to true.
    boolean claros = Boolean.TRUE.equals(call.getBoolean("lightIcons", true));
    // Window changes must run on the UI thread, so the call resolves only after the change has
    // been applied.
    getBridge().executeOnMainThread(() -> {
      Window window = getActivity().getWindow();
      View decorView = window.getDecorView();
      WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
      // ícones claros: aparência "light" das barras desligada
      controller.setAppearanceLightStatusBars(!claros);
      controller.setAppearanceLightNavigationBars(!claros);
      call.resolve();
    });
  }

  /** Mantém o processo vivo com o serviço de primeiro plano. */
  @PluginMethod
  public void manterConexaoAtiva(PluginCall call) {
    try {
      // This can throw on newer Android versions when starting a foreground service from the
      // background is not allowed; that case becomes a rejection.
      ConexaoService.iniciar(getContext());
      JSObject ret = new JSObject();
      ret.put("ativo", true);
      call.resolve(ret);
    } catch (Throwable t) {
      call.reject("NAO_FOI_POSSIVEL_MANTER: " + t.getClass().getSimpleName());
    }
  }

  /** Para o serviço que mantém a conexão. */
  @PluginMethod
  public void pararConexaoAtiva(PluginCall call) {
    try {
      ConexaoService.parar(getContext());
      call.resolve();
    } catch (Throwable t) {
      call.reject("NAO_FOI_POSSIVEL_PARAR: " + t.getClass().getSimpleName());
    }
  }
}

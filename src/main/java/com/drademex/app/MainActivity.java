package com.drademex.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Ponto de entrada do app. Aqui só registramos os plugins nativos extras
 * e deixamos as barras do sistema transparentes.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Registro de plugins ANTES do super: o Bridge é montado dentro do
    // onCreate do BridgeActivity.
    registerPlugin(NativeUiPlugin.class);
    registerPlugin(GalleryPlugin.class);
    super.onCreate(savedInstanceState);

    Window window = getWindow();
    // o conteúdo desenha por trás das barras, que ficam transparentes
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);

    // setStatusBarContrastEnforced and setNavigationBarContrastEnforced exist only from Android 10
    // on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // sem o contraste forçado pelo sistema, para as barras ficarem
      // realmente transparentes
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
  }
}

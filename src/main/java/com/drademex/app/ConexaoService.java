package com.drademex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Serviço de primeiro plano que mantém o processo do app vivo para
 * continuar recebendo mensagens.
 */
public class ConexaoService extends Service {

    private static final String CANAL = "drademex-conexao";
    private static final int ID_NOTIFICACAO = 4321;

    static final String ACAO_INICIAR = "com.drademex.app.INICIAR_CONEXAO";
    static final String ACAO_PARAR = "com.drademex.app.PARAR_CONEXAO";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // pedido de parada vindo do plugin
        if (intent != null && ACAO_PARAR.equals(intent.getAction())) {
            // A stop intent can itself create the service when it was not running; in that case it
            // stops again right away without ever going to the foreground.
            pararDeVez();
            // não reinicia sozinho se o sistema o matar
            return START_NOT_STICKY;
        }

        criarCanal();
        // After startForegroundService on Android 8+, the service must call startForeground within
        // a short time or the system ends the app, so this runs on every start that is not a stop.
        startForeground(ID_NOTIFICACAO, montarNotificacao());

        // o sistema recria o serviço se matar o processo
        return START_STICKY;
    }

    /**
     * Builds the persistent notification that startForeground requires while the service stays in
     * the foreground.
     */
    private Notification montarNotificacao() {
        // tocar na notificação volta para o próprio app
        Intent abrir = new Intent(this, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE is mandatory from Android 12 on.
        PendingIntent aoTocar = PendingIntent.getActivity(
            this, 0, abrir, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CANAL)
            .setContentTitle("DradeMex ativo")
            .setContentText("Recebendo mensagens dos clientes")
            .setSmallIcon(R.drawable.ic_stat_drademex)
            // prioridade mínima: a notificação fica discreta
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(aoTocar)
            .build();
    }

    private void criarCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating the channel only once keeps any importance the user changed, since the system
        // lets the user own an existing channel's settings.
        if (nm == null || nm.getNotificationChannel(CANAL) != null) return;
        // IMPORTANCE_LOW keeps the notification silent. The builder's PRIORITY_MIN only has an
        // effect below Android 8.
        NotificationChannel canal = new NotificationChannel(
            CANAL, "Conexão ativa", NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Mantém o DradeMex recebendo mensagens com a tela virada para baixo.");
        nm.createNotificationChannel(canal);
    }

    private void pararDeVez() {
        // remove a notificação antes de encerrar
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ─── Controle de fora (chamado pelo plugin nativo) ──────────────────────

    public static void iniciar(Context contexto) {
        Intent intent = new Intent(contexto, ConexaoService.class);
        intent.setAction(ACAO_INICIAR);
        // Android 8+ rejects startService for a service that must run in the foreground while the
        // app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contexto.startForegroundService(intent);
        } else {
            contexto.startService(intent);
        }
    }

    public static void parar(Context contexto) {
        Intent intent = new Intent(contexto, ConexaoService.class);
        intent.setAction(ACAO_PARAR);
        // Plain startService is enough here because the stop path never calls startForeground.
        contexto.startService(intent);
    }
}

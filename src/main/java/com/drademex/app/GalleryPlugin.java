/*
 * Reads the device's images through MediaStore a page at a time, attaching a small base64 JPEG
 * preview to each, and downloads an image URL into a pending MediaStore entry that is published
 * only once the copy finishes. Both kinds of work run on one background thread, so they are
 * handled one at a time, in the order they arrive. Each entry point checks the read permission or
 * the URL before queueing. Any failure on the worker thread becomes a rejection of the same call.
 * Which permission counts for reading depends on the Android version.
 */
package com.drademex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lê as fotos da galeria do telefone, com miniaturas já reduzidas, e salva
 * imagens baixadas na galeria pública.
 */
@CapacitorPlugin(
    name = "Gallery",
    permissions = {
        @Permission(alias = GalleryPlugin.ALIAS_MEDIA, strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = GalleryPlugin.ALIAS_STORAGE, strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class GalleryPlugin extends Plugin {

    // These must match the aliases in the @CapacitorPlugin annotation, because permissionAlias()
    // returns one of them to look up the permission state.
    static final String ALIAS_MEDIA = "photos";
    static final String ALIAS_STORAGE = "storage";

    // lado da miniatura, em pixels, e qualidade do JPEG gerado
    private static final int TAMANHO_MINIATURA = 256;
    // JPEG quality on the 0 to 100 scale used by Bitmap.compress, which trades preview size
    // against detail.
    private static final int QUALIDADE_MINIATURA = 72;

    // uma só thread para a leitura da galeria e os downloads
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ─── Métodos que a interface chama ──────────────────────────────────────

    @PluginMethod
    public void getPhotos(PluginCall call) {
        // The permission is checked on the calling thread, so a denied call is rejected at once
        // and never waits in the executor queue.
        if (!hasPermission()) {
            call.reject("PERMISSION_DENIED");
            return;
        }

        // Since the executor has a single thread, a gallery read queued behind a slow download
        // waits until that download finishes or times out.
        executor.execute(() -> {
            try {
                lerFotos(call);
            } catch (Throwable t) {
                // Throwable e não Exception: OutOfMemoryError não é Exception
                call.reject("GALERIA_FALHOU: " + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? " - " + t.getMessage() : ""));
            }
        });
    }

    @PluginMethod
    public void checkAccess(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("granted", hasPermission());
        call.resolve(resposta);
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (hasPermission()) {
            JSObject resposta = new JSObject();
            resposta.put("granted", true);
            call.resolve(resposta);
            return;
        }
        // The method name "accessCallback" is given as a string, so renaming that method breaks
        // how the dialog's result is delivered.
        requestPermissionForAlias(permissionAlias(), call, "accessCallback");
    }

    // This runs after the permission dialog closes and reports the state found at that point,
    // whether it was granted or refused.
    @PermissionCallback
    private void accessCallback(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("granted", hasPermission());
        call.resolve(resposta);
    }

    /**
     * Baixa uma imagem e a salva na galeria pública, em Imagens/DradeMex,
     * via MediaStore, sem pedir permissão. Exige Android 10 ou mais novo.
     */
    @PluginMethod
    public void salvarImagem(PluginCall call) {
        String url = call.getString("url");
        // When no name is given, the timestamp in the default name keeps it unique per call, e.g.
        // DradeMex_1700000000000.jpg.
        String nome = call.getString("nome", "DradeMex_" + System.currentTimeMillis() + ".jpg");
        // Only missing or empty URLs are caught here; a malformed URL fails later inside new
        // URL(...) and ends up in the SALVAR_FALHOU rejection.
        if (url == null || url.isEmpty()) {
            call.reject("URL_VAZIA");
            return;
        }
        executor.execute(() -> {
            try {
                baixarParaGaleria(call, url, nome);
            } catch (Throwable t) {
                call.reject("SALVAR_FALHOU: " + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? " - " + t.getMessage() : ""));
            }
        });
    }

    // Every early return below still reaches the finally block, so the connection is closed on
    // each path.
    private void baixarParaGaleria(PluginCall call, String url, String nome) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // RELATIVE_PATH e IS_PENDING só existem a partir do Android 10
            call.reject("PRECISA_ANDROID_10");
            return;
        }

        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        // This allows 20 seconds to connect and 30 seconds without data while reading, so a
        // stalled server ends in an IOException instead of holding the single worker thread.
        conexao.setConnectTimeout(20_000);
        conexao.setReadTimeout(30_000);
        conexao.setInstanceFollowRedirects(true);
        conexao.connect();
        try {
            int status = conexao.getResponseCode();
            // Only 200 is accepted; any other final status, such as 204 or 404, is rejected as
            // HTTP_<code>.
            if (status != HttpURLConnection.HTTP_OK) {
                call.reject("HTTP_" + status);
                return;
            }

            String mime = conexao.getContentType();
            // A missing or non-image type falls back to JPEG, so "text/html" or null is stored as
            // "image/jpeg" while the display name keeps its own extension.
            if (mime == null || !mime.startsWith("image/")) mime = "image/jpeg";

            ContentValues valores = new ContentValues();
            valores.put(MediaStore.Images.Media.DISPLAY_NAME, nome);
            valores.put(MediaStore.Images.Media.MIME_TYPE, mime);
            valores.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/DradeMex");
            // esconde a foto dos outros apps até terminar de gravar
            valores.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = getContext().getContentResolver();
            // A null Uri means MediaStore did not create the row, and no data has been written
            // yet.
            Uri destino = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);
            if (destino == null) {
                call.reject("GALERIA_RECUSOU");
                return;
            }

            try (InputStream entrada = conexao.getInputStream();
                 OutputStream saida = resolver.openOutputStream(destino)) {
                byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = entrada.read(buffer)) != -1) {
                    saida.write(buffer, 0, lidos);
                }
            } catch (IOException | RuntimeException e) {
                // a cópia falhou: apaga a entrada pendente para não deixar uma foto parcial escondida
                resolver.delete(destino, null, null);
                // Rethrowing sends the error to the catch in salvarImagem, which rejects the call,
                // and the finally block below still disconnects.
                throw e;
            }

            // The values are cleared so the update changes only IS_PENDING and does not resend the
            // name, type or path.
            valores.clear();
            valores.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(destino, valores, null, null);

            JSObject resposta = new JSObject();
            resposta.put("salvo", true);
            resposta.put("pasta", "Imagens/DradeMex");
            call.resolve(resposta);
        } finally {
            conexao.disconnect();
        }
    }

    // ─── Leitura da galeria ─────────────────────────────────────────────────

    private void lerFotos(PluginCall call) {
        int tamanho = call.getInt("limit", 30);
        // The page size is clamped to 1..100 and the offset is raised to at least 0, so limit 500
        // becomes 100, limit 0 becomes 1 and offset -5 becomes 0.
        tamanho = Math.max(1, Math.min(tamanho, 100));
        int deslocamento = call.getInt("offset", 0);
        deslocamento = Math.max(0, deslocamento);

        String[] colunas = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED
        };

        JSArray fotos = new JSArray();
        boolean temMais;
        // The query has no filter and is sorted newest-modified first, so offsets are counted in
        // that order.
        try (Cursor cursor = getContext().getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            colunas,
            null,
            null,
            MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        )) {
            if (cursor == null) {
                call.reject("QUERY_FAILED");
                return;
            }

            // A missing column throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            int colId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int colNome = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int colMime = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            int colLargura = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            int colAltura = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
            int colTamanho = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

            temMais = false;
            // If the offset is past the last row, this returns false, and the result is an empty
            // list with hasMore false.
            if (cursor.moveToPosition(deslocamento)) {
                int lidas = 0;
                do {
                    long id = cursor.getLong(colId);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    JSObject foto = new JSObject();
                    foto.put("id", String.valueOf(id));
                    foto.put("uri", uri.toString());
                    // a miniatura pode vir nula; a foto continua na lista
                    // com a `uri`
                    foto.put("thumb", miniatura(uri));
                    foto.put("name", cursor.getString(colNome));
                    foto.put("mimeType", cursor.getString(colMime));
                    foto.put("width", cursor.getInt(colLargura));
                    foto.put("height", cursor.getInt(colAltura));
                    foto.put("size", cursor.getLong(colTamanho));
                    fotos.put(foto);
                    lidas++;

                    // With 45 images, limit 30 and offset 0, the 30th row is at position 29 and is
                    // not last, so hasMore is true. Offset 30 then reads 15 rows and the loop
                    // stops at moveToNext, so hasMore stays false.
                    if (lidas >= tamanho) {
                        temMais = !cursor.isLast();
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            // A failure on any row rejects the whole page, and the photos already collected are
            // discarded.
            call.reject("Erro ao ler a galeria: " + t.getClass().getSimpleName()
                + (t.getMessage() != null ? " - " + t.getMessage() : ""));
            return;
        }

        JSObject resposta = new JSObject();
        resposta.put("photos", fotos);
        resposta.put("hasMore", temMais);
        call.resolve(resposta);
    }

    // This returns a data URL, or null on Android 9 and lower or when decoding or compression
    // fails.
    private String miniatura(Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        Bitmap bmp = null;
        try {
            // The Size is a requested bound, and the provider may return a bitmap of different
            // dimensions.
            bmp = getContext().getContentResolver().loadThumbnail(
                uri,
                new Size(TAMANHO_MINIATURA, TAMANHO_MINIATURA),
                null
            );
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, QUALIDADE_MINIATURA, saida);
            // NO_WRAP keeps the base64 text on a single line so the data URL is valid.
            return "data:image/jpeg;base64," + Base64.encodeToString(saida.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            // Throwable: um OutOfMemoryError na galeria não pode cair a tela
        } finally {
            // libera o bitmap em qualquer caso
            if (bmp != null) bmp.recycle();
        }
        return null;
    }

    // ─── Permissão ──────────────────────────────────────────────────────────

    private boolean hasPermission() {
        return getPermissionState(permissionAlias()) == PermissionState.GRANTED;
    }

    private String permissionAlias() {
        // On Android 13 and higher the READ_MEDIA_IMAGES alias is used; older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ALIAS_MEDIA : ALIAS_STORAGE;
    }
}

/*
 * Drives the Gallery plugin through the bridge the way the web UI does. It covers asking for
 * READ_MEDIA_IMAGES, reading the media store a page at a time with thumbnails, and saving a
 * downloaded image. galeria fills the store with rows whose ids and modification times both run
 * 1..n, so newest first means ids in descending order. servir starts a one-shot local HTTP server
 * that holds back the body until salvo sees the new store entry, and it records that entry's
 * IS_PENDING value at that moment. salvo reads the single entry, pending rows included. The server
 * is stopped after each test.
 */
package com.drademex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class GalleryPluginTest extends BridgeTestBase {

    private static final String IMAGENS = Manifest.permission.READ_MEDIA_IMAGES;
    private HttpServer servidor;
    /**
     * Written on the HTTP server's thread and read on the test thread, hence volatile; it stays
     * null if the entry never appeared.
     */
    private volatile String pendenteDuranteEscrita;

    @After
    public void pararServidor() {
        if (servidor != null) servidor.stop(0);
    }

    /**
     * The first checkAccess is false because nothing is granted yet. A denied dialog answers false
     * and a granted one answers true. Once access is held, requestAccess answers true without a
     * new system request, so the last recorded request stays the same object.
     */
    @Test
    public void accessIsAskedOfTheSystemAndAnsweredAfterTheUsersChoice() throws Exception {
        assertFalse(chamar("Gallery", "checkAccess", "{}").getJSONObject("data").getBoolean("granted"));
        assertFalse(escolher(false));
        assertTrue(escolher(true));
        assertTrue(chamar("Gallery", "checkAccess", "{}").getJSONObject("data").getBoolean("granted"));

        PermissionsRequest ultimo = shadowOf(activity).getLastRequestedPermission();
        assertTrue(chamar("Gallery", "requestAccess", "{}").getJSONObject("data").getBoolean("granted"));
        assertEquals(ultimo, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Native graphics let the PNG written to photo 3 be real image data that the plugin can decode
     * into a JPEG thumbnail.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosAreReadNewestFirstWithThumbnailsOnlyWithAccess() throws Exception {
        // Checked before any grant: without the permission the call is rejected rather than
        // returning an empty list.
        assertEquals("PERMISSION_DENIED", erro(chamar("Gallery", "getPhotos", "{}")));

        shadowOf(activity.getApplication()).grantPermissions(IMAGENS);
        // Photos 1..3 exist but only photo 3 gets image bytes, so it alone can have a thumbnail.
        galeria(3);
        Bitmap imagem = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream saida = activity.getContentResolver().openOutputStream(foto(3))) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        // With 3 photos and limit 2 the page is ids 3 and 2, and hasMore is true because photo 1
        // remains.
        JSONObject pagina = chamar("Gallery", "getPhotos", "{\"limit\":2}").getJSONObject("data");
        assertTrue(pagina.getBoolean("hasMore"));
        JSONArray fotos = pagina.getJSONArray("photos");
        JSONObject foto = fotos.getJSONObject(0);
        assertEquals("3", foto.getString("id"));
        assertEquals(foto(3).toString(), foto.getString("uri"));
        assertEquals("foto3.png", foto.getString("name"));
        assertEquals("image/png", foto.getString("mimeType"));
        // Width, height and size come from the store row (size 3 * 1000 = 3000), not from the
        // written PNG.
        assertEquals(40, foto.getInt("width"));
        assertEquals(30, foto.getInt("height"));
        assertEquals(3000, foto.getLong("size"));
        // The thumb is a base64 JPEG data URI, even though the source photo is a PNG.
        assertTrue(foto.getString("thumb").startsWith("data:image/jpeg;base64,/9j/"));
        // a photo with no thumbnail stays in the list without one
        assertEquals("2", fotos.getJSONObject(1).getString("id"));
        assertTrue(fotos.getJSONObject(1).isNull("thumb"));

        // Offset 2 skips ids 3 and 2 in newest-first order, leaving only id 1.
        assertEquals("[1]", ids(chamar("Gallery", "getPhotos", "{\"limit\":2,\"offset\":2}")));
    }

    /**
     * With 101 photos, limit 500 is cut to 100 and hasMore stays true. Limit 0 and offset -5 still
     * return one photo from the start, the newest (101). Offset 100 reaches the oldest (1). Offset
     * 1 with limit 100 takes exactly the remaining 100, so hasMore is false. Offset 101 with the
     * default limit gives an empty page.
     */
    @Test
    public void pagingClampsLimitAndOffset() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(IMAGENS);
        galeria(101);
        JSONObject cheia = chamar("Gallery", "getPhotos", "{\"limit\":500}").getJSONObject("data");
        assertEquals(100, cheia.getJSONArray("photos").length());
        assertTrue(cheia.getBoolean("hasMore"));
        assertEquals("[101]", ids(chamar("Gallery", "getPhotos", "{\"limit\":0,\"offset\":-5}")));
        assertEquals("[1]", ids(chamar("Gallery", "getPhotos", "{\"limit\":100,\"offset\":100}")));
        assertFalse(chamar("Gallery", "getPhotos", "{\"limit\":100,\"offset\":1}").getJSONObject("data").getBoolean("hasMore"));
        assertEquals("[]", ids(chamar("Gallery", "getPhotos", "{\"offset\":101}")));
    }

    /**
     * The answer names the folder as "Imagens/DradeMex" while the store holds "Pictures/DradeMex".
     * The entry is pending ("1") while the body is still unsent, and not pending ("0") once saving
     * ends.
     */
    @Test
    public void savedImageIsDownloadedIntoPicturesDradeMexPendingUntilWritten() throws Exception {
        byte[] imagem = {1, 2, 3, 4, 5};
        JSONObject resposta = chamar("Gallery", "salvarImagem", "{\"url\":\"" + servir(200, "image/png", imagem) + "\",\"nome\":\"gato.png\"}");
        assertTrue(resposta.getJSONObject("data").getBoolean("salvo"));
        assertEquals("Imagens/DradeMex", resposta.getJSONObject("data").getString("pasta"));

        ContentValues salvo = salvo();
        assertEquals("gato.png", salvo.getAsString(Media.DISPLAY_NAME));
        assertEquals("image/png", salvo.getAsString(Media.MIME_TYPE));
        assertEquals("Pictures/DradeMex", salvo.getAsString(Media.RELATIVE_PATH));
        assertEquals("1", pendenteDuranteEscrita);
        assertEquals("0", salvo.getAsString(Media.IS_PENDING));
        // The stored file must hold exactly the served bytes.
        try (InputStream entrada = activity.getContentResolver().openInputStream(foto(salvo.getAsLong(Media._ID)))) {
            assertArrayEquals(imagem, entrada.readAllBytes());
        }
    }

    /**
     * A text/plain Content-Type and no nome give an image/jpeg entry named DradeMex_ followed by
     * digits and .jpg.
     */
    @Test
    public void savedImageWithoutTypeOrNameIsAJpegNamedByTime() throws Exception {
        chamar("Gallery", "salvarImagem", "{\"url\":\"" + servir(200, "text/plain", new byte[] {9}) + "\"}");
        ContentValues salvo = salvo();
        assertEquals("image/jpeg", salvo.getAsString(Media.MIME_TYPE));
        assertTrue(salvo.getAsString(Media.DISPLAY_NAME).matches("DradeMex_\\d+\\.jpg"));
    }

    /**
     * An empty url is rejected as URL_VAZIA and a 404 as HTTP_404, and neither leaves an entry in
     * the store.
     */
    @Test
    public void savingIsRejectedWithoutUrlOrOnAnotherStatus() throws Exception {
        assertEquals("URL_VAZIA", erro(chamar("Gallery", "salvarImagem", "{\"url\":\"\"}")));
        assertEquals("HTTP_404", erro(chamar("Gallery", "salvarImagem", "{\"url\":\"" + servir(404, "text/plain", new byte[0]) + "\"}")));
        assertNull(salvo());
    }

    /** Answers the system's permission dialog as the user would and returns requestAccess's answer. */
    private boolean escolher(boolean permitir) throws Exception {
        // Sent without waiting, because the answer only comes after the permission result is
        // dispatched below.
        String id = enviar("Gallery", "requestAccess", "{}");
        esperar();
        PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {IMAGENS}, pedido.requestedPermissions);
        // Granting before the result is dispatched makes the plugin's own permission check agree
        // with the reported result.
        if (permitir) shadowOf(activity.getApplication()).grantPermissions(IMAGENS);
        // Delivers the dialog's outcome the way the platform returns a permission request result
        // to the activity, using the request code that the plugin used.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", pedido.requestCode,
            Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                    new int[] {permitir ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        return resposta(id).getJSONObject("data").getBoolean("granted");
    }

    /** Feeds the media store with n images, photo i modified at time i, inserted oldest first. */
    private void galeria(int n) {
        // Each insert must get id i. This holds only on an empty store, which every test starts
        // with.
        for (int i = 1; i <= n; i++) {
            ContentValues linha = new ContentValues();
            linha.put(Media.DISPLAY_NAME, "foto" + i + ".png");
            linha.put(Media.MIME_TYPE, "image/png");
            linha.put(Media.WIDTH, 40);
            linha.put(Media.HEIGHT, 30);
            linha.put(Media.SIZE, i * 1000);
            // DATE_MODIFIED = i is what puts photo n first and photo 1 last.
            linha.put(Media.DATE_MODIFIED, i);
            assertEquals(foto(i), activity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, linha));
        }
    }

    private static Uri foto(long id) {
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Serves one answer on 127.0.0.1; an image's body is sent only once the store holds its entry. */
    private String servir(int status, String tipo, byte[] corpo) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            troca.getResponseHeaders().set("Content-Type", tipo);
            // A length of -1 tells HttpServer there is no body, which is used for the empty 404
            // answer.
            troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
            long limite = System.currentTimeMillis() + 5000;
            ContentValues entrada;
            // Only a 200 answer waits, and at most 5 seconds, for the store entry. Error answers
            // never create one, so waiting for them would only burn the time limit.
            while ((entrada = salvo()) == null && status == 200 && System.currentTimeMillis() < limite) {
                Thread.yield();
            }
            if (entrada != null) pendenteDuranteEscrita = entrada.getAsString(Media.IS_PENDING);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        // The context "/" answers any path, so "/imagem" is just the name the plugin sees.
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/imagem";
    }

    /** The one entry of the media store, pending or not, or null when there is none. */
    private ContentValues salvo() {
        Bundle tambemPendentes = new Bundle();
        // Without MATCH_INCLUDE a pending entry would not be returned, and the server could not
        // see the entry while the download is still running.
        tambemPendentes.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        try (Cursor cursor = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, tambemPendentes, null)) {
            // Only the first row is read; each test expects the store to hold at most one entry.
            if (!cursor.moveToFirst()) return null;
            ContentValues linha = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, linha);
            return linha;
        }
    }

    /**
     * Joins the answer's photo ids as "[a,b]" with no spaces, or "[]" for an empty page, so paging
     * can be compared as one string.
     */
    private static String ids(JSONObject resposta) throws Exception {
        JSONArray fotos = resposta.getJSONObject("data").getJSONArray("photos");
        StringBuilder ids = new StringBuilder("[");
        for (int i = 0; i < fotos.length(); i++) ids.append(i > 0 ? "," : "").append(fotos.getJSONObject(i).getString("id"));
        return ids.append("]").toString();
    }
}

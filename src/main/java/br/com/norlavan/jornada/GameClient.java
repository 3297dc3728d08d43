/*
 * Serves every request of the game WebView from the app's www asset folder instead of the network,
 * and reports page progress to the activity. Navigation may reach only the root page of the game
 * host. Other paths on that host are mapped by Assets to a file and MIME type, and audio and video
 * are served in byte ranges so players can seek. The two Runnables from the activity are its only
 * link back: ready after paint or load, and restore after a main-frame error or renderer loss.
 */
package br.com.norlavan.jornada;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Restringe a navegação à origem do jogo e serve os arquivos locais com CSP e intervalos de bytes. */
final class GameClient extends WebViewClient {
    /**
     * Sent only with HTML responses. It limits scripts, fonts and connections to the game origin,
     * which this client serves, and blocks plugins, frames and form posts.
     */
    private static final String POLICY = "default-src 'none'; script-src 'self'; "
            + "style-src 'self' 'unsafe-inline'; font-src 'self'; img-src 'self' data: blob:; "
            + "media-src 'self' blob:; connect-src 'self'; object-src 'none'; "
            + "base-uri 'none'; form-action 'none'; frame-src 'none'";

    private final AssetManager assets;
    private final Runnable ready;
    private final Runnable restore;

    GameClient(AssetManager assets, Runnable ready, Runnable restore) {
        this.assets = assets;
        this.ready = ready;
        this.restore = restore;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning true cancels the navigation, so links to other hosts or paths, or with any
        // query string, do nothing.
        return !Assets.isGame(uri.getScheme(), uri.getEncodedAuthority())
                || !"/".equals(uri.getEncodedPath())
                || uri.getEncodedQuery() != null;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Both this and onPageFinished run ready; the activity's callback does nothing once its
        // cover is gone, so the repeat is harmless.
        ready.run();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ready.run();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource errors are ignored. restore is posted, not run, so the activity tears this
        // WebView down only after the callback returns.
        if (request.isForMainFrame()) {
            view.post(restore);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        restore.run();
        // Returning true tells WebView the renderer loss was handled, so the app process is not
        // killed.
        return true;
    }

    private static WebResourceResponse error(int status, String reason, Map<String, String> headers) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                headers, new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getEncodedPath();
        String method = request.getMethod();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");

        // Only the game host without a query string is served; anything else gets 403 and never
        // reaches the network.
        if (!Assets.isGame(uri.getScheme(), uri.getEncodedAuthority())
                || uri.getEncodedQuery() != null) {
            return error(403, "Forbidden", headers);
        }
        // Pedidos de sala fora do quadro principal seguem para a rede.
        if (!request.isForMainFrame() && Assets.isRoom(path, method)) {
            return null;
        }
        String filename = Assets.filename(path);
        String mime = filename == null ? null : Assets.mime(filename);
        if (mime == null || (!"GET".equals(method) && !"HEAD".equals(method))) {
            return error(404, "Not Found", headers);
        }

        String asset = "www/" + filename;
        boolean head = "HEAD".equals(method);
        boolean media = mime.startsWith("audio/") || mime.startsWith("video/");
        if (mime.equals("text/html")) {
            headers.put("Content-Security-Policy", POLICY);
        }
        // Mídia aceita intervalos de bytes; o trecho pedido é lido do asset para a memória.
        try {
            if (media) {
                headers.put("Accept-Ranges", "bytes");
                try (AssetFileDescriptor file = assets.openFd(asset)) {
                    // openFd gives the stored length. It throws for compressed assets, and that
                    // IOException ends in 404.
                    int length = (int) file.getLength();
                    String range = null;
                    // Header names are matched case-insensitively, and the last match wins.
                    for (Map.Entry<String, String> item : request.getRequestHeaders().entrySet()) {
                        if ("Range".equalsIgnoreCase(item.getKey())) {
                            range = item.getValue();
                        }
                    }
                    // HEAD skips Range parsing and gets the full 200 headers with Content-Length.
                    int[] interval = head ? null : Assets.range(range, length);
                    if (interval != null) {
                        if (interval.length == 0) {
                            headers.put("Content-Range", "bytes */" + length);
                            return error(416, "Range Not Satisfiable", headers);
                        }
                        int start = interval[0];
                        int end = interval[1];
                        // Example: length 1000 and bytes=200-499 read 300 bytes from offset 200
                        // and send Content-Range bytes 200-499/1000.
                        byte[] data = new byte[end - start + 1];
                        try (DataInputStream stream =
                                new DataInputStream(assets.open(asset, AssetManager.ACCESS_RANDOM))) {
                            // A short skip means the stream ended before start; the IOException
                            // becomes 404.
                            if (stream.skipBytes(start) != start) {
                                throw new IOException("Intervalo incompleto");
                            }
                            stream.readFully(data);
                        }
                        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
                        headers.put("Content-Length", String.valueOf(data.length));
                        return new WebResourceResponse(mime, null, 206, "Partial Content",
                                headers, new ByteArrayInputStream(data));
                    }
                    headers.put("Content-Length", String.valueOf(length));
                }
            }
            // HEAD gets an empty body but keeps every header, including Content-Length for media.
            InputStream body = head ? new ByteArrayInputStream(new byte[0])
                    : assets.open(asset, AssetManager.ACCESS_STREAMING);
            String charset = mime.startsWith("text/") || mime.equals("image/svg+xml") ? "UTF-8" : null;
            return new WebResourceResponse(mime, charset, 200, "OK", headers, body);
        } catch (IOException ausente) {
            return error(404, "Not Found", headers);
        }
    }
}

/*
 * Each job of the app, run through the activity as a device starts it: the LAUNCHER intent, a
 * WebView package installed, and the GameClient the activity set on its WebView serving the real
 * assets. Robolectric's WebView runs no JavaScript, so its callbacks are driven from here.
 */
package br.com.norlavan.jornada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JornadaActivityTest {
    /**
     * Drives the lifecycle steps that cicloDeVidaPausaParaELibera replays (pause, stop, destroy);
     * tela is the activity it built.
     */
    private ActivityController<JornadaActivity> controle;
    private JornadaActivity tela;

    /**
     * Runs before every test so the activity finds a WebView package; semWebViewOfereceRetomar
     * clears it again afterwards to reach the no-WebView path.
     */
    @Before
    public void instalaWebView() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webview);
    }

    /**
     * Starts from the intent the package manager resolves for the launcher, as a device does, and
     * setup() carries the activity through create, start and resume. Each test calls this itself,
     * so it can first change preferences or the WebView package.
     */
    private void abrir() {
        Context app = RuntimeEnvironment.getApplication();
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controle = Robolectric.buildActivity(JornadaActivity.class, lancador).setup();
        tela = controle.get();
    }

    /**
     * The activity's own root is the first child of the content frame; the WebView and the loading
     * cover are both children of that root.
     */
    private ViewGroup raiz() {
        return (ViewGroup) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Scans the root's children instead of using a fixed index, since the cover sits above the
     * WebView and is later removed. Returns null once the activity has dropped its WebView, as
     * after an error screen.
     */
    private WebView jogo() {
        for (int i = 0; i < raiz().getChildCount(); i++) {
            if (raiz().getChildAt(i) instanceof WebView) {
                return (WebView) raiz().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Read back from the shadow, so every test drives the very GameClient instance the activity
     * installed.
     */
    private GameClient cliente() {
        return (GameClient) shadowOf(jogo()).getWebViewClient();
    }

    /** O texto da tela de retomar, ou null quando ela não está à vista. */
    private String aviso() {
        TextView message = tela.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The cover is the last child, stacked above the WebView, and its text must equal
     * R.string.loading to tell it from the WebView itself.
     */
    private boolean carregando() {
        View capa = raiz().getChildAt(raiz().getChildCount() - 1);
        return capa instanceof TextView
                && tela.getString(R.string.loading).equals(((TextView) capa).getText().toString());
    }

    /**
     * A zero overlap with systemBars() means the activity asked to hide both the status and
     * navigation bars.
     */
    private boolean barrasVisiveis() {
        int visiveis = tela.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visiveis & WindowInsets.Type.systemBars()) != 0;
    }

    private boolean marcado() {
        return tela.getPreferences(Context.MODE_PRIVATE).contains(LaunchGuard.KEY);
    }

    /**
     * Hand-built request, since the test has no real page making one. The principal flag sets
     * isForMainFrame, which decides how GameClient treats the same URL (see the room test).
     * Headers may be null for navigation checks.
     */
    private static WebResourceRequest pedido(String method, String url, boolean principal,
            Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return principal;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    /**
     * Always a subresource request, with a Range header only when one is given. A null result is
     * WebViewClient's signal to let the WebView fetch the URL itself.
     */
    private WebResourceResponse servir(String method, String url, String range) {
        Map<String, String> headers = range == null
                ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        return cliente().shouldInterceptRequest(jogo(), pedido(method, url, false, headers));
    }

    private static byte[] corpo(WebResourceResponse resposta) throws IOException {
        return resposta.getData().readAllBytes();
    }

    /**
     * Expected bytes are read from the source asset folder, relative to the module directory the
     * tests run in, so responses are compared with the shipped files.
     */
    private static byte[] arquivo(String nome) throws IOException {
        return Files.readAllBytes(Paths.get("src/main/assets/www", nome));
    }

    /**
     * The main looper is paused under Robolectric, so posted and delayed work (such as the
     * HELP_AFTER timer) runs only when its clock is advanced here; Duration.ZERO runs just what is
     * already due.
     */
    private static void esperar(Duration tempo) {
        shadowOf(Looper.getMainLooper()).idleFor(tempo);
    }

    @Test
    public void lancadorAbreOJogoSobACapa() {
        abrir();
        assertEquals(tela.getColor(R.color.night), ((ColorDrawable) raiz().getBackground()).getColor());
        assertEquals(R.mipmap.launcher, tela.getApplicationInfo().icon);
        assertTrue(tela.getDrawable(R.mipmap.launcher).getIntrinsicWidth() > 0);
        assertEquals(Assets.START, shadowOf(jogo()).getLastLoadedUrl());
        assertTrue(carregando());
        assertTrue(marcado());
        assertFalse(barrasVisiveis());
        // Showing the bars by hand and then regaining focus must hide them again.
        tela.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        tela.onWindowFocusChanged(true);
        assertFalse(barrasVisiveis());
    }

    @Test
    public void servePaginaComCabecalhos() throws IOException {
        abrir();
        WebResourceResponse pagina = servir("GET", Assets.START, null);
        assertEquals(200, pagina.getStatusCode());
        assertEquals("text/html", pagina.getMimeType());
        assertEquals("UTF-8", pagina.getEncoding());
        Map<String, String> headers = pagina.getResponseHeaders();
        assertTrue(headers.get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals("no-store", headers.get("Cache-Control"));
        assertEquals("nosniff", headers.get("X-Content-Type-Options"));
        assertEquals("no-referrer", headers.get("Referrer-Policy"));
        assertArrayEquals(arquivo("index.html"), corpo(pagina));

        // HEAD must carry exactly the GET headers but an empty body.
        WebResourceResponse cabeca = servir("HEAD", Assets.START, null);
        assertEquals(200, cabeca.getStatusCode());
        assertEquals(headers, cabeca.getResponseHeaders());
        assertEquals(0, corpo(cabeca).length);
    }

    @Test
    public void recusaOutraOrigemENomeProibido() {
        abrir();
        assertEquals(403, servir("GET", "https://outro.example/", null).getStatusCode());
        // A query string is refused like a foreign origin (403), while a deeper path under musica
        // and an unsupported method give 404.
        assertEquals(403, servir("GET", Assets.START + "?x=1", null).getStatusCode());
        assertEquals(404, servir("GET", Assets.START + "musica/a/b.mp3", null).getStatusCode());
        assertEquals(404, servir("DELETE", Assets.START, null).getStatusCode());
        // Nome aceito pelo padrão, mas sem arquivo nos assets.
        assertEquals(404, servir("GET", Assets.START + "app.js", null).getStatusCode());
    }

    @Test
    public void serveMidiaEmIntervalos() throws IOException {
        abrir();
        byte[] tema = arquivo("musica/tema.mp3");
        String url = Assets.START + "musica/tema.mp3";
        WebResourceResponse inteira = servir("GET", url, null);
        assertEquals(200, inteira.getStatusCode());
        assertEquals("bytes", inteira.getResponseHeaders().get("Accept-Ranges"));
        assertEquals(String.valueOf(tema.length), inteira.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(tema, corpo(inteira));

        // The range end is inclusive, so 100-199 is 100 bytes, matching copyOfRange(100, 200) with
        // its exclusive end.
        WebResourceResponse trecho = servir("GET", url, "bytes=100-199");
        assertEquals(206, trecho.getStatusCode());
        assertEquals("bytes 100-199/" + tema.length, trecho.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(tema, 100, 200), corpo(trecho));

        WebResourceResponse alem = servir("GET", url, "bytes=" + tema.length + "-");
        assertEquals(416, alem.getStatusCode());
        assertEquals("bytes */" + tema.length, alem.getResponseHeaders().get("Content-Range"));

        // HEAD ignores the Range header and answers 200 with no body.
        WebResourceResponse cabeca = servir("HEAD", url, "bytes=100-199");
        assertEquals(200, cabeca.getStatusCode());
        assertEquals(0, corpo(cabeca).length);
    }

    @Test
    public void navegaSoNaRaizDoJogo() {
        abrir();
        // False lets the WebView load the root itself; true blocks the load for another origin,
        // any path below the root and a query string.
        assertFalse(cliente().shouldOverrideUrlLoading(jogo(), pedido("GET", Assets.START, true, null)));
        String[] foras = {"https://outro.example/", Assets.START + "sala", Assets.START + "?x=1"};
        for (String fora : foras) {
            assertTrue(fora, cliente().shouldOverrideUrlLoading(jogo(), pedido("GET", fora, true, null)));
        }
    }

    @Test
    public void salaVaiParaARedeSoForaDoQuadroPrincipal() {
        abrir();
        String sala = Assets.START + "api/room";
        // From a subresource the room call goes to the network (null); as a main-frame load the
        // same URL is answered 404.
        assertNull(servir("POST", sala, null));
        WebResourceRequest principal = pedido("POST", sala, true, Collections.emptyMap());
        assertEquals(404, cliente().shouldInterceptRequest(jogo(), principal).getStatusCode());
    }

    @Test
    public void paginaProntaTiraCapaEMarcador() {
        abrir();
        cliente().onPageCommitVisible(jogo(), Assets.START);
        cliente().onPageFinished(jogo(), Assets.START);
        // Only the WebView remains once the cover is removed, and the marker is cleared, so the
        // later help timer finds nothing to show.
        assertEquals(1, raiz().getChildCount());
        assertFalse(marcado());
        esperar(Duration.ofMillis(LaunchGuard.HELP_AFTER));
        assertNull(aviso());
    }

    @Test
    public void erroDoQuadroPrincipalOfereceRetomar() {
        abrir();
        // An error on a subresource leaves the cover in place; only a main-frame error swaps to
        // the retry screen, drops the WebView and clears the marker. Idling runs whatever the
        // client posted before each check.
        cliente().onReceivedError(jogo(), pedido("GET", Assets.START + "app.js", false, null), null);
        esperar(Duration.ZERO);
        assertTrue(carregando());

        cliente().onReceivedError(jogo(), pedido("GET", Assets.START, true, null), null);
        esperar(Duration.ZERO);
        assertEquals(tela.getString(R.string.error), aviso());
        assertNull(jogo());
        assertFalse(marcado());
    }

    @Test
    public void rendererPerdidoOfereceRetomar() {
        abrir();
        // Returning true tells the system the app dealt with the lost renderer, so the process is
        // not killed; the retry screen is already up without idling.
        assertTrue(cliente().onRenderProcessGone(jogo(), null));
        assertEquals(tela.getString(R.string.error), aviso());
        assertNull(jogo());
    }

    @Test
    public void cargaLentaOfereceRetomarAteAPaginaChegar() {
        abrir();
        esperar(Duration.ofMillis(LaunchGuard.HELP_AFTER));
        assertEquals(tela.getString(R.string.slow), aviso());
        cliente().onPageFinished(jogo(), Assets.START);
        assertNull(aviso());
        assertEquals(1, raiz().getChildCount());
    }

    @Test
    public void inicioInterrompidoNaoCarrega() {
        // getPreferences on this activity reads the file named after the class, so a marker five
        // minutes old looks like an unfinished start inside the 15-minute window and blocks
        // loading.
        RuntimeEnvironment.getApplication().getSharedPreferences("JornadaActivity", Context.MODE_PRIVATE)
                .edit().putLong(LaunchGuard.KEY, System.currentTimeMillis() - 5 * 60_000L).commit();
        abrir();
        assertEquals(tela.getString(R.string.interrupted), aviso());
        assertNull(jogo());
    }

    @Test
    public void semWebViewOfereceRetomar() {
        // Clearing the package after the @Before step stands for a device with no WebView
        // installed.
        ShadowWebView.setCurrentWebViewPackage(null);
        abrir();
        assertEquals(tela.getString(R.string.webview), aviso());
        assertNull(jogo());
    }

    @Test
    public void retomarAbreNovoWebViewEIgnoraOAntigo() {
        abrir();
        WebView antigo = jogo();
        // The client is kept from the first WebView, so the later calls prove that callbacks
        // naming the old WebView change nothing on the new attempt.
        GameClient cliente = cliente();
        esperar(Duration.ofSeconds(10));
        cliente.onRenderProcessGone(antigo, null);
        tela.findViewById(R.id.retry).performClick();
        assertNotSame(antigo, jogo());
        assertEquals(Assets.START, shadowOf(jogo()).getLastLoadedUrl());
        assertTrue(marcado());
        // A espera da tentativa anterior não conta para a nova.
        esperar(Duration.ofSeconds(20));
        assertTrue(carregando());

        cliente.onPageFinished(antigo, Assets.START);
        cliente.onRenderProcessGone(antigo, null);
        assertTrue(carregando());
        assertTrue(marcado());
    }

    @Test
    public void navegadorAbreOJogoOuAvisa() {
        abrir();
        cliente().onRenderProcessGone(jogo(), null);
        tela.findViewById(R.id.browser).performClick();
        Intent aberto = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aberto.getAction());
        assertEquals(Assets.START, aberto.getDataString());
        assertTrue(aberto.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With activity checks on, startActivity fails when no activity resolves, and the second
        // tap must fall back to the missing_browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tela.findViewById(R.id.browser).performClick();
        assertEquals(tela.getString(R.string.missing_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voltarPerguntaAPaginaUmaVez() {
        abrir();
        cliente().onPageFinished(jogo(), Assets.START);
        tela.onBackPressed();
        // The page is asked through JavaScript whether it handles back; a second press while the
        // answer is pending starts no new evaluation, so the callback stays the same.
        assertTrue(shadowOf(jogo()).getLastEvaluatedJavascript().contains("cuboVoltar"));
        Object pergunta = shadowOf(jogo()).getLastEvaluatedJavascriptCallback();
        tela.onBackPressed();
        assertSame(pergunta, shadowOf(jogo()).getLastEvaluatedJavascriptCallback());
        // "true" means the page took the back step and the task stays; "false" sends the task to
        // the background.
        shadowOf(jogo()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(tela).isTaskMovedToBack());

        tela.onBackPressed();
        shadowOf(jogo()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(tela).isTaskMovedToBack());
    }

    @Test
    public void voltarComCapaOuSemJogo() {
        abrir();
        // With the cover still shown the task goes to the background; once the WebView is gone
        // back finishes the activity.
        tela.onBackPressed();
        assertTrue(shadowOf(tela).isTaskMovedToBack());
        cliente().onRenderProcessGone(jogo(), null);
        tela.onBackPressed();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void cicloDeVidaPausaParaELibera() {
        abrir();
        WebView webView = jogo();
        cliente().onPageFinished(webView, Assets.START);
        controle.pause();
        // Pausing first runs the page's save script and then pauses the WebView.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("cuboGuardar"));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controle.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Any stored value, here 1, must be removed when the activity stops, and destroy must take
        // the WebView out of the layout and destroy it.
        tela.getPreferences(Context.MODE_PRIVATE).edit().putLong(LaunchGuard.KEY, 1L).commit();
        controle.pause().stop();
        assertFalse(marcado());
        controle.destroy();
        assertNull(jogo());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}

/*
 * The rules GameClient rests on: host check, asset names, MIME types and Range parsing.
 */
package br.com.norlavan.jornada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scheme and host are matched without regard to case, a host that carries a port is refused even
 * when the port is 443, and plain http is refused even for the game host; a room call needs both
 * the path and POST.
 */
public class AssetsTest {
    @Test
    public void origemSoDoJogo() {
        assertTrue(Assets.isGame("HTTPS", "Jogo.Example"));
        assertFalse(Assets.isGame("https", "jogo.example:443"));
        assertFalse(Assets.isGame("http", Assets.HOST));
        assertTrue(Assets.isRoom("/api/room", "POST"));
        assertFalse(Assets.isRoom("/api/room", "GET"));
    }

    @Test
    public void nomesAceitos() {
        // Names come back relative, with "/" mapped to index.html; a path in another folder, a
        // name in different case, a ".." step or a null path gives null.
        assertEquals("index.html", Assets.filename("/"));
        assertEquals("app.js", Assets.filename("/app.js"));
        assertEquals("musica/tema.mp3", Assets.filename("/musica/tema.mp3"));
        assertNull(Assets.filename("/fotos/a.png"));
        assertNull(Assets.filename("/App.js"));
        assertNull(Assets.filename("/../a.js"));
        assertNull(Assets.filename(null));
    }

    @Test
    public void tiposPelaExtensao() {
        // The extension is matched ignoring case, and an extension with no known type gives null.
        assertEquals("audio/mpeg", Assets.mime("musica/tema.MP3"));
        assertNull(Assets.mime("dados.json"));
    }

    @Test
    public void intervalosDoComentario() {
        // Ends are inclusive and clamped to the length: "-300" of 1000 bytes is 1000-300 =
        // 700..999 and "900-5000" becomes 900..999. An empty array marks a range that cannot be
        // met (a start at or past the length, a zero suffix, a start too big for an int), while
        // null marks a header that is not taken at all.
        assertArrayEquals(new int[]{200, 499}, Assets.range("bytes=200-499", 1000));
        assertArrayEquals(new int[]{700, 999}, Assets.range("bytes=-300", 1000));
        assertArrayEquals(new int[]{900, 999}, Assets.range("bytes=900-", 1000));
        assertArrayEquals(new int[]{0, 999}, Assets.range("bytes=-5000", 1000));
        assertArrayEquals(new int[]{900, 999}, Assets.range("bytes=900-5000", 1000));
        assertArrayEquals(new int[0], Assets.range("bytes=1000-", 1000));
        assertArrayEquals(new int[0], Assets.range("bytes=-0", 1000));
        assertArrayEquals(new int[0], Assets.range("bytes=99999999999-", 1000));
        assertNull(Assets.range("bytes=1-2,5-6", 1000));
        assertNull(Assets.range("bytes=-", 1000));
        assertNull(Assets.range(null, 1000));
    }
}
